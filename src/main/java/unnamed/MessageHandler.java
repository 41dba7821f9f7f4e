/*
 * Callback that receives one inbound message header routed by type.
 */
package unnamed;

public interface MessageHandler {
    void onMessage(MessageHeader message);
}
