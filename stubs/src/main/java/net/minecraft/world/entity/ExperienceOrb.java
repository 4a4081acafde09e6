// Stand-in for Minecraft (net.minecraft.world.entity.ExperienceOrb): holds only what this mod calls.
package net.minecraft.world.entity;

public class ExperienceOrb extends net.minecraft.world.entity.Entity {
}
