// Stand-in for Minecraft (net.minecraft.tags.FluidTags): holds only what this mod calls.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;

public class FluidTags {
    public static final TagKey<net.minecraft.world.level.material.Fluid> LAVA = create("lava");
    public static final TagKey<net.minecraft.world.level.material.Fluid> WATER = create("water");

    private static TagKey<net.minecraft.world.level.material.Fluid> create(String name) {
        return TagKey.create(net.minecraft.resources.ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("fluid")), ResourceLocation.withDefaultNamespace(name));
    }
}
