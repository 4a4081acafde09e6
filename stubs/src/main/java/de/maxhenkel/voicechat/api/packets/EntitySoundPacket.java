// Stand-in for the Simple Voice Chat API (de.maxhenkel.voicechat.api.packets.EntitySoundPacket): holds only what this mod calls.
package de.maxhenkel.voicechat.api.packets;

public interface EntitySoundPacket {
}
