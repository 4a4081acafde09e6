// Stand-in for Minecraft (net.minecraft.world.entity.Entity): holds only what this mod calls.
package net.minecraft.world.entity;

public abstract class Entity {
    public enum RemovalReason {
        ;
    }
}
