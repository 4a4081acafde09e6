// Stand-in for Minecraft (net.minecraft.client.resources.sounds.Sound): holds only what this mod calls.
package net.minecraft.client.resources.sounds;

public class Sound {
    public enum Type {
        ;
    }
}
