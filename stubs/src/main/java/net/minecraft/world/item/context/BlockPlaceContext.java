// Stand-in for Minecraft (net.minecraft.world.item.context.BlockPlaceContext): holds only what this mod calls.
package net.minecraft.world.item.context;

public class BlockPlaceContext {
}
