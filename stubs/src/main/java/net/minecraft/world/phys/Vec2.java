// Stand-in for Minecraft (net.minecraft.world.phys.Vec2): holds only what this mod calls.
package net.minecraft.world.phys;

public class Vec2 {
    public final float x;
    public final float y;

    public Vec2(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
