// Stand-in for Minecraft (net.minecraft.world.entity.ai.navigation.AmphibiousPathNavigation): holds only what this mod calls.
package net.minecraft.world.entity.ai.navigation;

public class AmphibiousPathNavigation extends net.minecraft.world.entity.ai.navigation.PathNavigation {
}
