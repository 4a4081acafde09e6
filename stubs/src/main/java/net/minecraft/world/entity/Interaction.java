// Stand-in for Minecraft (net.minecraft.world.entity.Interaction): holds only what this mod calls.
package net.minecraft.world.entity;

public class Interaction extends net.minecraft.world.entity.Entity {
}
