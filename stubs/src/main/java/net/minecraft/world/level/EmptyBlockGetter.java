// Stand-in for Minecraft (net.minecraft.world.level.EmptyBlockGetter): holds only what this mod calls.
package net.minecraft.world.level;

public class EmptyBlockGetter {
}
