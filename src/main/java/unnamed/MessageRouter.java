/*
 * Routes inbound message headers to handlers registered per message type, and forwards outbound
 * packets to a single listener. The handler map is guarded by locking on the map itself.
 */
package unnamed;

import java.util.HashMap;

public class MessageRouter {
    private PacketListener listener;
    private HashMap<Short, MessageHandler> handlers;

    public MessageRouter() {
        this.handlers = new HashMap<>();
    }

    public void setHandler(Short type, MessageHandler handler) {
        synchronized (handlers) {
            // A null handler removes any entry for the type, so one call covers both registering
            // and unregistering.
            if (handler == null) {
                handlers.remove(type);
            } else {
                handlers.put(type, handler);
            }
        }
    }

    public void setListener(PacketListener listener) {
        this.listener = listener;
    }

    /**
     * The argument is not used; whatever listener is set gets cleared.
     */
    public void clearListener(PacketListener listener) {
        this.listener = null;
    }

    public void dispatchMessage(MessageHeader message) {
        MessageHandler handler;
        assert message != null;

        // Only the lookup runs under the lock, so the handler runs outside it and can itself call
        // setHandler.
        synchronized (handlers) {
            handler = handlers.get(message.getMessageType());
        }

        if (handler != null) {
            handler.onMessage(message);
        } else {
            Logger.warn("Unhandled server message with type : " + message);
        }
    }

    public void sendPacket(Packet packet) {
        // Packets are dropped when no listener is set.
        if (listener != null) {
            listener.onPacket(packet);
        }
    }
}
