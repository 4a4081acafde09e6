// Stand-in for Minecraft (net.minecraft.world.level.levelgen.structure.BoundingBox): holds only what this mod calls.
package net.minecraft.world.level.levelgen.structure;

public class BoundingBox {
}
