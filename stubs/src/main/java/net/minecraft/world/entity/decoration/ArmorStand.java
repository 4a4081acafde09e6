// Stand-in for Minecraft (net.minecraft.world.entity.decoration.ArmorStand): holds only what this mod calls.
package net.minecraft.world.entity.decoration;

public class ArmorStand extends net.minecraft.world.entity.LivingEntity {
}
