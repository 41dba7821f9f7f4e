/*
 * Receives conversation buffer events; buffer changes also arrive through onBufferPending.
 */
package unnamed;

public interface VoiceBufferListener {
    public void onBufferAdded(ConversationSummary buffer);
    public void onBufferRemoved(ConversationSummary buffer);
    public void onBufferPending(ConversationSummary buffer);
}
