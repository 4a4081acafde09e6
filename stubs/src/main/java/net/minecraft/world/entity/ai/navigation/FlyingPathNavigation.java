// Stand-in for Minecraft (net.minecraft.world.entity.ai.navigation.FlyingPathNavigation): holds only what this mod calls.
package net.minecraft.world.entity.ai.navigation;

public class FlyingPathNavigation extends net.minecraft.world.entity.ai.navigation.PathNavigation {
}
