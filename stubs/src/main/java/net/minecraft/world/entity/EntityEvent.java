// Stand-in for Minecraft (net.minecraft.world.entity.EntityEvent): holds only what this mod calls.
package net.minecraft.world.entity;

public class EntityEvent {
    public static final byte DEATH = 3;
    public static final byte POOF = 20;
}
