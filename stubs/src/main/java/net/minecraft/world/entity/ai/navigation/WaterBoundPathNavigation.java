// Stand-in for Minecraft (net.minecraft.world.entity.ai.navigation.WaterBoundPathNavigation): holds only what this mod calls.
package net.minecraft.world.entity.ai.navigation;

public class WaterBoundPathNavigation extends net.minecraft.world.entity.ai.navigation.PathNavigation {
}
