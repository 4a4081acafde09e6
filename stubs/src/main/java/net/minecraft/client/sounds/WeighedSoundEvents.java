// Stand-in for Minecraft (net.minecraft.client.sounds.WeighedSoundEvents): holds only what this mod calls.
package net.minecraft.client.sounds;

public class WeighedSoundEvents {
}
