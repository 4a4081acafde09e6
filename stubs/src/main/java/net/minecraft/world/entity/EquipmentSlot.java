// Stand-in for Minecraft (net.minecraft.world.entity.EquipmentSlot): holds only what this mod calls.
package net.minecraft.world.entity;

public enum EquipmentSlot implements net.minecraft.util.StringRepresentable {
    ;
    public enum Type {
        ;
    }
}
