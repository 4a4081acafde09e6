// Stand-in for the Simple Voice Chat API (de.maxhenkel.voicechat.api.packets.StaticSoundPacket): holds only what this mod calls.
package de.maxhenkel.voicechat.api.packets;

public interface StaticSoundPacket {
    java.util.UUID getChannelId();

    byte[] getOpusEncodedData();

    interface Builder {
        Builder channelId(java.util.UUID channelId);

        StaticSoundPacket build();
    }
}
