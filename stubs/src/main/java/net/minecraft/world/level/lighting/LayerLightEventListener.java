// Stand-in for Minecraft (net.minecraft.world.level.lighting.LayerLightEventListener): holds only what this mod calls.
package net.minecraft.world.level.lighting;

@FunctionalInterface
public interface LayerLightEventListener {
    int getLightValue(net.minecraft.core.BlockPos pos);
}
