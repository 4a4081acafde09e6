// Stand-in for Minecraft (net.minecraft.client.sounds.SoundBufferLibrary): holds only what this mod calls.
package net.minecraft.client.sounds;

public class SoundBufferLibrary {
}
