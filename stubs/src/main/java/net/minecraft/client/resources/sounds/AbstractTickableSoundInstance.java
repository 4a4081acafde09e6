// Stand-in for Minecraft (net.minecraft.client.resources.sounds.AbstractTickableSoundInstance): holds only what this mod calls.
package net.minecraft.client.resources.sounds;

public abstract class AbstractTickableSoundInstance extends net.minecraft.client.resources.sounds.AbstractSoundInstance {
}
