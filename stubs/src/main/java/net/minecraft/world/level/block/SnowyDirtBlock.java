// Stand-in for Minecraft (net.minecraft.world.level.block.SnowyDirtBlock): holds only what this mod calls.
package net.minecraft.world.level.block;

public class SnowyDirtBlock {
}
