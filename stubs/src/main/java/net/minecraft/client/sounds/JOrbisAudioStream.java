// Stand-in for Minecraft (net.minecraft.client.sounds.JOrbisAudioStream): holds only what this mod calls.
package net.minecraft.client.sounds;

public class JOrbisAudioStream implements net.minecraft.client.sounds.AudioStream {
}
