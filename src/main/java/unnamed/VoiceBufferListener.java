package unnamed;

/**
 * Receives buffer lifecycle events from StreamingSessionManager.
 */
public interface VoiceBufferListener {
    public void onBufferAdded(Conversation buffer);
    public void onBufferRemoved(Conversation buffer);
    public void onBufferPending(Conversation buffer);
}
