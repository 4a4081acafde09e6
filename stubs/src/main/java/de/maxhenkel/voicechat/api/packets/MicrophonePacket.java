// Stand-in for the Simple Voice Chat API (de.maxhenkel.voicechat.api.packets.MicrophonePacket): holds only what this mod calls.
package de.maxhenkel.voicechat.api.packets;

public interface MicrophonePacket {
    byte[] getOpusEncodedData();

    boolean isWhispering();

    EntitySoundPacket.Builder entitySoundPacketBuilder();

    StaticSoundPacket.Builder staticSoundPacketBuilder();
}
