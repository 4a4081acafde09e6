// Stand-in for Minecraft (net.minecraft.world.level.levelgen.placement.PlacedFeature): holds only what this mod calls.
package net.minecraft.world.level.levelgen.placement;

public class PlacedFeature {
}
