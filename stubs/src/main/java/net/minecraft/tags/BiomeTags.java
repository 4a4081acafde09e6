// Stand-in for Minecraft (net.minecraft.tags.BiomeTags): holds only what this mod calls.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;

/**
 * Holds the few biome tag keys that are used, each made once at class load in the default
 * namespace.
 */
public class BiomeTags {
    public static final TagKey<net.minecraft.world.level.biome.Biome> IS_BADLANDS = create("is_badlands");
    public static final TagKey<net.minecraft.world.level.biome.Biome> IS_JUNGLE = create("is_jungle");
    public static final TagKey<net.minecraft.world.level.biome.Biome> IS_SAVANNA = create("is_savanna");

    private static TagKey<net.minecraft.world.level.biome.Biome> create(String name) {
        return TagKey.create(net.minecraft.core.registries.Registries.BIOME, ResourceLocation.withDefaultNamespace(name));
    }
}
