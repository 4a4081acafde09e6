// Stand-in for Minecraft (net.minecraft.world.entity.ai.navigation.PathNavigation): holds only what this mod calls.
package net.minecraft.world.entity.ai.navigation;

public class PathNavigation {
}
