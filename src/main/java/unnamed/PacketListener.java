package unnamed;

/**
 * Receives each packet passed to MessageRouter.sendPacket.
 */
public interface PacketListener {
    void onPacket(Packet packet);
}
