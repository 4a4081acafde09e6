// Stand-in for Minecraft (net.minecraft.sounds.SoundEvent): holds only what this mod calls.
package net.minecraft.sounds;

public class SoundEvent {
}
