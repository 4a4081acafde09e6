// Stand-in for Minecraft (net.minecraft.client.resources.sounds.AbstractSoundInstance): holds only what this mod calls.
package net.minecraft.client.resources.sounds;

public abstract class AbstractSoundInstance implements net.minecraft.client.resources.sounds.SoundInstance {
}
