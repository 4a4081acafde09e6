// Stand-in for Minecraft (net.minecraft.world.entity.EquipmentSlotGroup): holds only what this mod calls.
package net.minecraft.world.entity;

public enum EquipmentSlotGroup {
    ;
}
