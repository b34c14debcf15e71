/* Stand-in for the server's packet layer: a listener for packets both ways. */
package dev.arbiter.libs.packetevents.api.event;

public abstract class PacketListenerAbstract {

    /** Listeners are called in registration order; the priority is not used. */
    protected PacketListenerAbstract(PacketListenerPriority priority) {
    }

    public void onPacketReceive(PacketReceiveEvent event) {
    }

    public void onPacketSend(PacketSendEvent event) {
    }
}
