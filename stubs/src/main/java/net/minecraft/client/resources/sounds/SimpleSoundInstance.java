// Stand-in for Minecraft (net.minecraft.client.resources.sounds.SimpleSoundInstance): holds only what this mod calls.
package net.minecraft.client.resources.sounds;

public class SimpleSoundInstance extends net.minecraft.client.resources.sounds.AbstractSoundInstance {
}
