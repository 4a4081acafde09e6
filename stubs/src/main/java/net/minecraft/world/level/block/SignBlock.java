// Stand-in for Minecraft (net.minecraft.world.level.block.SignBlock): holds only what this mod calls.
package net.minecraft.world.level.block;

public class SignBlock extends net.minecraft.world.level.block.BaseEntityBlock {
}
