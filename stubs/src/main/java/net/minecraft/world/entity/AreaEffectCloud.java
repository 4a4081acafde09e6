// Stand-in for Minecraft (net.minecraft.world.entity.AreaEffectCloud): holds only what this mod calls.
package net.minecraft.world.entity;

public class AreaEffectCloud extends net.minecraft.world.entity.Entity {
}
