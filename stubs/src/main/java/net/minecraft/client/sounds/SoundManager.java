// Stand-in for Minecraft (net.minecraft.client.sounds.SoundManager): holds only what this mod calls.
package net.minecraft.client.sounds;

public class SoundManager {
}
