// Stand-in for Minecraft (net.minecraft.tags.BlockTags): holds only what this mod calls.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;

/**
 * Holds the block tag keys that are used, each made once at class load under the default
 * namespace; a path with a slash such as "mineable/axe" names a tag file inside a subfolder of the
 * tags folder.
 */
public class BlockTags {
    public static final TagKey<net.minecraft.world.level.block.Block> BASE_STONE_NETHER = create("base_stone_nether");
    public static final TagKey<net.minecraft.world.level.block.Block> BASE_STONE_OVERWORLD = create("base_stone_overworld");
    public static final TagKey<net.minecraft.world.level.block.Block> CANDLES = create("candles");
    public static final TagKey<net.minecraft.world.level.block.Block> CLIMBABLE = create("climbable");
    public static final TagKey<net.minecraft.world.level.block.Block> COAL_ORES = create("coal_ores");
    public static final TagKey<net.minecraft.world.level.block.Block> COPPER_ORES = create("copper_ores");
    public static final TagKey<net.minecraft.world.level.block.Block> DIRT = create("dirt");
    public static final TagKey<net.minecraft.world.level.block.Block> FENCES = create("fences");
    public static final TagKey<net.minecraft.world.level.block.Block> FIRE = create("fire");
    public static final TagKey<net.minecraft.world.level.block.Block> FLOWERS = create("flowers");
    public static final TagKey<net.minecraft.world.level.block.Block> FLOWER_POTS = create("flower_pots");
    public static final TagKey<net.minecraft.world.level.block.Block> ICE = create("ice");
    public static final TagKey<net.minecraft.world.level.block.Block> INCORRECT_FOR_DIAMOND_TOOL = create("incorrect_for_diamond_tool");
    public static final TagKey<net.minecraft.world.level.block.Block> INCORRECT_FOR_IRON_TOOL = create("incorrect_for_iron_tool");
    public static final TagKey<net.minecraft.world.level.block.Block> IRON_ORES = create("iron_ores");
    public static final TagKey<net.minecraft.world.level.block.Block> LEAVES = create("leaves");
    public static final TagKey<net.minecraft.world.level.block.Block> LOGS = create("logs");
    public static final TagKey<net.minecraft.world.level.block.Block> MINEABLE_WITH_AXE = create("mineable/axe");
    public static final TagKey<net.minecraft.world.level.block.Block> MINEABLE_WITH_HOE = create("mineable/hoe");
    public static final TagKey<net.minecraft.world.level.block.Block> MINEABLE_WITH_PICKAXE = create("mineable/pickaxe");
    public static final TagKey<net.minecraft.world.level.block.Block> MINEABLE_WITH_SHOVEL = create("mineable/shovel");
    public static final TagKey<net.minecraft.world.level.block.Block> NEEDS_DIAMOND_TOOL = create("needs_diamond_tool");
    public static final TagKey<net.minecraft.world.level.block.Block> NEEDS_IRON_TOOL = create("needs_iron_tool");
    public static final TagKey<net.minecraft.world.level.block.Block> NEEDS_STONE_TOOL = create("needs_stone_tool");
    public static final TagKey<net.minecraft.world.level.block.Block> SAND = create("sand");
    public static final TagKey<net.minecraft.world.level.block.Block> SAPLINGS = create("saplings");
    public static final TagKey<net.minecraft.world.level.block.Block> SWORD_EFFICIENT = create("sword_efficient");
    public static final TagKey<net.minecraft.world.level.block.Block> TERRACOTTA = create("terracotta");
    public static final TagKey<net.minecraft.world.level.block.Block> TRAPDOORS = create("trapdoors");
    public static final TagKey<net.minecraft.world.level.block.Block> WALLS = create("walls");

    private static TagKey<net.minecraft.world.level.block.Block> create(String name) {
        return TagKey.create(net.minecraft.core.registries.Registries.BLOCK, ResourceLocation.withDefaultNamespace(name));
    }
}
