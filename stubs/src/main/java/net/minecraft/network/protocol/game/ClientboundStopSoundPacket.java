// Stand-in for Minecraft (net.minecraft.network.protocol.game.ClientboundStopSoundPacket): holds only what this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

/** Stops a sound (or all of a source) on the player's client. */
public class ClientboundStopSoundPacket implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    private final ResourceLocation name;
    private final SoundSource source;

    public ClientboundStopSoundPacket(ResourceLocation name, SoundSource source) {
        this.name = name;
        this.source = source;
    }

    public ResourceLocation getName() {
        return name;
    }

    public SoundSource getSource() {
        return source;
    }

    @Override
    public String toString() {
        return "stop sound: " + name + " (" + source + ")";
    }
}
