// Stand-in for Minecraft (net.minecraft.sounds.SoundSource): holds only what this mod calls.
package net.minecraft.sounds;

public enum SoundSource {
    ;
}
