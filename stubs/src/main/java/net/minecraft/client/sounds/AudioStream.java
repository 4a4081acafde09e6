// Stand-in for Minecraft (net.minecraft.client.sounds.AudioStream): holds only what this mod calls.
package net.minecraft.client.sounds;

public interface AudioStream {
}
