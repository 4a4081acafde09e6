// Stand-in for Minecraft (net.minecraft.tags.ItemTags): holds only what this mod calls.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;

public class ItemTags {
    public static final TagKey<net.minecraft.world.item.Item> COALS = create("coals");
    public static final TagKey<net.minecraft.world.item.Item> LEAVES = create("leaves");
    public static final TagKey<net.minecraft.world.item.Item> LOGS = create("logs");
    public static final TagKey<net.minecraft.world.item.Item> PICKAXES = create("pickaxes");
    public static final TagKey<net.minecraft.world.item.Item> PLANKS = create("planks");
    public static final TagKey<net.minecraft.world.item.Item> SAPLINGS = create("saplings");
    public static final TagKey<net.minecraft.world.item.Item> SHOVELS = create("shovels");
    public static final TagKey<net.minecraft.world.item.Item> SWORDS = create("swords");

    private static TagKey<net.minecraft.world.item.Item> create(String name) {
        return TagKey.create(net.minecraft.core.registries.Registries.ITEM, ResourceLocation.withDefaultNamespace(name));
    }
}
