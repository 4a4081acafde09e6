// Stand-in for Minecraft (net.minecraft.world.entity.ai.navigation.GroundPathNavigation): holds only what this mod calls.
package net.minecraft.world.entity.ai.navigation;

public class GroundPathNavigation extends net.minecraft.world.entity.ai.navigation.PathNavigation {
}
