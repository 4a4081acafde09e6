// Stand-in for Minecraft (net.minecraft.world.entity.SlotAccess): holds only what this mod calls.
package net.minecraft.world.entity;

public interface SlotAccess {
}
