// Stand-in for Minecraft (net.minecraft.world.level.block.ButtonBlock): holds only what this mod calls.
package net.minecraft.world.level.block;

public class ButtonBlock extends net.minecraft.world.level.block.Block {
}
