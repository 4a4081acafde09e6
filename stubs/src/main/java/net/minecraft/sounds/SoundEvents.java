// Stand-in for Minecraft (net.minecraft.sounds.SoundEvents): holds only what this mod calls.
package net.minecraft.sounds;

public class SoundEvents {
}
