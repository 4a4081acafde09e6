// Stand-in for Minecraft (net.minecraft.world.item.ArmorItem): holds only what this mod calls.
package net.minecraft.world.item;

public class ArmorItem extends net.minecraft.world.item.Item {
    public enum Type {
        ;
    }
}
