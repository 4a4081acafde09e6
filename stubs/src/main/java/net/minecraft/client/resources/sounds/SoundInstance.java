// Stand-in for Minecraft (net.minecraft.client.resources.sounds.SoundInstance): holds only what this mod calls.
package net.minecraft.client.resources.sounds;

public interface SoundInstance {
    public enum Attenuation {
        ;
    }
}
