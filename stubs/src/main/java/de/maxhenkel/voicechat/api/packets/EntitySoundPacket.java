// Stand-in for the Simple Voice Chat API (de.maxhenkel.voicechat.api.packets.EntitySoundPacket): holds only what this mod calls.
package de.maxhenkel.voicechat.api.packets;

public interface EntitySoundPacket {
    java.util.UUID getChannelId();

    java.util.UUID getEntityUuid();

    boolean isWhispering();

    float getDistance();

    byte[] getOpusEncodedData();

    interface Builder {
        Builder channelId(java.util.UUID channelId);

        Builder entityUuid(java.util.UUID entityUuid);

        Builder whispering(boolean whispering);

        Builder distance(float distance);

        EntitySoundPacket build();
    }
}
