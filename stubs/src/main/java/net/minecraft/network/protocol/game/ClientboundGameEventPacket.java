// Stand-in for Minecraft (net.minecraft.network.protocol.game.ClientboundGameEventPacket): holds only what this mod calls.
package net.minecraft.network.protocol.game;

/** A world event (weather and the like) with one number. */
public class ClientboundGameEventPacket implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    public static final Type START_RAINING = new Type(1, "start_raining");
    public static final Type STOP_RAINING = new Type(2, "stop_raining");
    public static final Type RAIN_LEVEL_CHANGE = new Type(7, "rain_level_change");
    public static final Type THUNDER_LEVEL_CHANGE = new Type(8, "thunder_level_change");

    private final Type event;
    private final float param;

    public ClientboundGameEventPacket(Type event, float param) {
        this.event = event;
        this.param = param;
    }

    public Type getEvent() {
        return event;
    }

    public float getParam() {
        return param;
    }

    @Override
    public String toString() {
        return "game event: " + event.name + " " + param;
    }

    public static class Type {
        final int id;
        final String name;

        public Type(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }
}
