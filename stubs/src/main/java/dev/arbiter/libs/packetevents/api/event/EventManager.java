/* Stand-in for the server's packet layer: the listeners that see each packet. */
package dev.arbiter.libs.packetevents.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EventManager {

    private final List<PacketListenerAbstract> listeners = new CopyOnWriteArrayList<>();

    public PacketListenerAbstract registerListener(PacketListenerAbstract listener) {
        listeners.add(listener);
        return listener;
    }

    public void unregisterListener(PacketListenerAbstract listener) {
        listeners.remove(listener);
    }

    public void unregisterAllListeners() {
        listeners.clear();
    }

    /** Hands a packet to every listener, in the order they registered, as the pipeline would. */
    public void callEvent(ProtocolPacketEvent event) {
        for (PacketListenerAbstract listener : listeners) {
            if (event instanceof PacketReceiveEvent receive) listener.onPacketReceive(receive);
            else listener.onPacketSend((PacketSendEvent) event);
        }
    }
}
