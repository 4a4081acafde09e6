// Stand-in for Minecraft (net.minecraft.world.level.block.SupportType): holds only what this mod calls.
package net.minecraft.world.level.block;

public class SupportType {
}
