// Stand-in for Minecraft (net.minecraft.world.entity.ambient.AmbientCreature): holds only what this mod calls.
package net.minecraft.world.entity.ambient;

public abstract class AmbientCreature extends net.minecraft.world.entity.Mob {
}
