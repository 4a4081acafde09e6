// Stand-in for Minecraft (net.minecraft.world.BossEvent): holds only what this mod calls.
package net.minecraft.world;

public class BossEvent {
    public enum BossBarColor {
        ;
    }
    public enum BossBarOverlay {
        ;
    }
}
