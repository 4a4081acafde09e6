// Stand-in for Minecraft (net.minecraft.world.item.TridentItem): holds only what this mod calls.
package net.minecraft.world.item;

public class TridentItem extends net.minecraft.world.item.Item {
}
