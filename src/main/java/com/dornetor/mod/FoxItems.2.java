package com.dornetor.mod;
import com.dornetor.mod.item.armor.AssassinArmorItem;
import com.dornetor.mod.item.armor.ClericArmorItem;
import com.dornetor.mod.item.armor.WarriorArmorItem;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.level.block.entity.BannerPatternLayers;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public class FoxItems {

    /**
     * Every item below is registered under this namespace, so item IDs read "foxdeathmod:<name>".
     * The register must be attached to the mod event bus before registration fires, or none of
     * these holders will resolve.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("foxdeathmod");

    /**
     * These texture paths are full paths under the mod namespace, including the "textures/" folder
     * and ".png" extension, not the short form that vanilla expands. Renaming an asset file means
     * updating its path here.
     */
    private static final ResourceLocation ASSASSIN_IRON_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/assassin_iron.png");
    private static final ResourceLocation ASSASSIN_GOLD_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/assassin_gold.png");
    private static final ResourceLocation ASSASSIN_DIAMOND_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/assassin_diamond.png");
    private static final ResourceLocation ASSASSIN_NETHERITE_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/assassin_netherite.png");
    private static final ResourceLocation CLERIC_IRON_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/cleric_iron.png");
    private static final ResourceLocation CLERIC_GOLD_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/cleric_gold.png");
    private static final ResourceLocation CLERIC_DIAMOND_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/cleric_diamond.png");
    private static final ResourceLocation CLERIC_NETHERITE_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/cleric_netherite.png");
    /**
     * The warrior set has a texture constant only for iron, in line with the single warrior item
     * registered below.
     */
    private static final ResourceLocation WARRIOR_IRON_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/warrior_iron.png");

    // ── МАГ: Коса Жнеца (только Netherite) ──

    public static final DeferredItem<SwordItem> NETHERITE_MAGE_SCYTHE = ITEMS.registerItem(
            "netherite_mage_scythe",
            p -> new SwordItem(Tiers.NETHERITE, p.attributes(SwordItem.createAttributes(Tiers.NETHERITE, 3, -2.4f)))
    );

    // ── ВОИН: Паладинское Оружие (Железо, Золото, Алмаз, Незерит) ──

    // Iron
    public static final DeferredItem<SwordItem> IRON_PALADIN_GREATSWORD = ITEMS.registerItem(
            "iron_paladin_greatsword",
            p -> new SwordItem(Tiers.IRON, p.attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4f)))
    );
    public static final DeferredItem<SwordItem> IRON_PALADIN_MACE = ITEMS.registerItem(
            "iron_paladin_mace",
            p -> new SwordItem(Tiers.IRON, p.attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4f)))
    );

    public static final DeferredItem<ShieldItem> IRON_PALADIN_SHIELD = ITEMS.registerItem(
            "iron_paladin_shield",
            p -> new ShieldItem(p.durability(Tiers.IRON.getUses()).component(DataComponents.BANNER_PATTERNS, BannerPatternLayers.EMPTY))
    );

    // Gold
    public static final DeferredItem<SwordItem> GOLD_PALADIN_GREATSWORD = ITEMS.registerItem(
            "gold_paladin_greatsword",
            p -> new SwordItem(Tiers.GOLD, p.attributes(SwordItem.createAttributes(Tiers.GOLD, 3, -2.4f)))
    );
    public static final DeferredItem<SwordItem> GOLD_PALADIN_MACE = ITEMS.registerItem(
            "gold_paladin_mace",
            p -> new SwordItem(Tiers.GOLD, p.attributes(SwordItem.createAttributes(Tiers.GOLD, 3, -2.4f)))
    );

    public static final DeferredItem<ShieldItem> GOLD_PALADIN_SHIELD = ITEMS.registerItem(
            "gold_paladin_shield",
            p -> new ShieldItem(p.durability(Tiers.GOLD.getUses()).component(DataComponents.BANNER_PATTERNS, BannerPatternLayers.EMPTY))
    );

    // Diamond
    public static final DeferredItem<SwordItem> DIAMOND_PALADIN_GREATSWORD = ITEMS.registerItem(
            "diamond_paladin_greatsword",
            p -> new SwordItem(Tiers.DIAMOND, p.attributes(SwordItem.createAttributes(Tiers.DIAMOND, 3, -2.4f)))
    );
    public static final DeferredItem<SwordItem> DIAMOND_PALADIN_MACE = ITEMS.registerItem(
            "diamond_paladin_mace",
            p -> new SwordItem(Tiers.DIAMOND, p.attributes(SwordItem.createAttributes(Tiers.DIAMOND, 3, -2.4f)))
    );

    public static final DeferredItem<ShieldItem> DIAMOND_PALADIN_SHIELD = ITEMS.registerItem(
            "diamond_paladin_shield",
            p -> new ShieldItem(p.durability(Tiers.DIAMOND.getUses()).component(DataComponents.BANNER_PATTERNS, BannerPatternLayers.EMPTY))
    );

    // Netherite
    public static final DeferredItem<SwordItem> NETHERITE_PALADIN_GREATSWORD = ITEMS.registerItem(
            "netherite_paladin_greatsword",
            p -> new SwordItem(Tiers.NETHERITE, p.attributes(SwordItem.createAttributes(Tiers.NETHERITE, 3, -2.4f)))
    );
    public static final DeferredItem<SwordItem> NETHERITE_PALADIN_MACE = ITEMS.registerItem(
            "netherite_paladin_mace",
            p -> new SwordItem(Tiers.NETHERITE, p.attributes(SwordItem.createAttributes(Tiers.NETHERITE, 3, -2.4f)))
    );

    public static final DeferredItem<ShieldItem> NETHERITE_PALADIN_SHIELD = ITEMS.registerItem(
            "netherite_paladin_shield",
            p -> new ShieldItem(p.durability(Tiers.NETHERITE.getUses()).component(DataComponents.BANNER_PATTERNS, BannerPatternLayers.EMPTY))
    );

    // ── АССАСИН ARMOR (Iron, Gold, Diamond, Netherite) ──

    public static final DeferredItem<AssassinArmorItem> IRON_ASSASSIN_HOOD = ITEMS.register("iron_assassin_hood",
            () -> new AssassinArmorItem(FoxArmorMaterials.ASSASSIN_IRON, ArmorItem.Type.HELMET,
                    new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(15)),
                    ASSASSIN_IRON_TEX));

    public static final DeferredItem<AssassinArmorItem> IRON_ASSASSIN_CHESTPLATE = ITEMS.register("iron_assassin_chestplate",
            () -> new AssassinArmorItem(FoxArmorMaterials.ASSASSIN_IRON, ArmorItem.Type.CHESTPLATE,
                    new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(15)),
                    ASSASSIN_IRON_TEX));
    public static final DeferredItem<AssassinArmorItem> IRON_ASSASSIN_LEGGINGS = ITEMS.register("iron_assassin_leggings",
            () -> new AssassinArmorItem(FoxArmorMaterials.ASSASSIN_IRON, ArmorItem.Type.LEGGINGS,
                    new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(15)),
                    ASSASSIN_IRON_TEX));
    public static final DeferredItem<AssassinArmorItem> IRON_ASSASSIN_BOOTS = ITEMS.register("iron_assassin_boots",
            () -> new AssassinArmorItem(FoxArmorMaterials.ASSASSIN_IRON, ArmorItem.Type.BOOTS,
                    new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(15)),
                    ASSASSIN_IRON_TEX));

    public static final DeferredItem<AssassinArmorItem> GOLD_ASSASSIN_HOOD = ITEMS.register("gold_assassin_hood",
            () -> new AssassinArmorItem(FoxArmorMaterials.ASSASSIN_GOLD, ArmorItem.Type.HELMET,
                    new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(7)),
                    ASSASSIN_GOLD_TEX));
    public static final DeferredItem<AssassinArmorItem> GOLD_ASSASSIN_CHESTPLATE = ITEMS.register("gold_assassin_chestplate",
            () -> new AssassinArmorItem(FoxArmorMaterials.ASSASSIN_GOLD, ArmorItem.Type.CHESTPLATE,
                    new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(7)),
                    ASSASSIN_GOLD_TEX));
    public static final DeferredItem<AssassinArmorItem> GOLD_ASSASSIN_LEGGINGS = ITEMS.register("gold_assassin_leggings",
            () -> new AssassinArmorItem(FoxArmorMaterials.ASSASSIN_GOLD, ArmorItem.Type.LEGGINGS,
                    new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(7)),
                    ASSASSIN_GOLD_TEX));
    public static final DeferredItem<AssassinArmorItem> GOLD_ASSASSIN_BOOTS = ITEMS.register("gold_assassin_boots",
            () -> new AssassinArmorItem(FoxArmorMaterials.ASSASSIN_GOLD, ArmorItem.Type.BOOTS,
                    new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(7)),
                    ASSASSIN_GOLD_TEX));

    public static final DeferredItem<AssassinArmorItem> DIAMOND_ASSASSIN_HOOD = ITEMS.register("diamond_assassin_hood",
            () -> new AssassinArmorItem(FoxArmorMaterials.ASSASSIN_DIAMOND, ArmorItem.Type.HELMET,
                    new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(33)),
                    ASSASSIN_DIAMOND_TEX));
    public static final DeferredItem<AssassinArmorItem> DIAMOND_ASSASSIN_CHESTPLATE = ITEMS.register("diamond_assassin_chestplate",
            () -> new AssassinArmorItem(FoxArmorMaterials.ASSASSIN_DIAMOND, ArmorItem.Type.CHESTPLATE,
                    new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(33)),
                    ASSASSIN_DIAMOND_TEX));
    public static final DeferredItem<AssassinArmorItem> DIAMOND_ASSASSIN_LEGGINGS = ITEMS.register("diamond_assassin_leggings",
            () -> new AssassinArmorItem(FoxArmorMaterials.ASSASSIN_DIAMOND, ArmorItem.Type.LEGGINGS,
                    new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(33)),
                    ASSASSIN_DIAMOND_TEX));
    public static final DeferredItem<AssassinArmorItem> DIAMOND_ASSASSIN_BOOTS = ITEMS.register("diamond_assassin_boots",
            () -> new AssassinArmorItem(FoxArmorMaterials.ASSASSIN_DIAMOND, ArmorItem.Type.BOOTS,
                    new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(33)),
                    ASSASSIN_DIAMOND_TEX));

    public static final DeferredItem<AssassinArmorItem> NETHERITE_ASSASSIN_HOOD = ITEMS.register("netherite_assassin_hood",
            () -> new AssassinArmorItem(FoxArmorMaterials.ASSASSIN_NETHERITE, ArmorItem.Type.HELMET,
                    new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(37)),
                    ASSASSIN_NETHERITE_TEX));
    public static final DeferredItem<AssassinArmorItem> NETHERITE_ASSASSIN_CHESTPLATE = ITEMS.register("netherite_assassin_chestplate",
            () -> new AssassinArmorItem(FoxArmorMaterials.ASSASSIN_NETHERITE, ArmorItem.Type.CHESTPLATE,
                    new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(37)),
                    ASSASSIN_NETHERITE_TEX));
    public static final DeferredItem<AssassinArmorItem> NETHERITE_ASSASSIN_LEGGINGS = ITEMS.register("netherite_assassin_leggings",
            () -> new AssassinArmorItem(FoxArmorMaterials.ASSASSIN_NETHERITE, ArmorItem.Type.LEGGINGS,
                    new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(37)),
                    ASSASSIN_NETHERITE_TEX));
    public static final DeferredItem<AssassinArmorItem> NETHERITE_ASSASSIN_BOOTS = ITEMS.register("netherite_assassin_boots",
            () -> new AssassinArmorItem(FoxArmorMaterials.ASSASSIN_NETHERITE, ArmorItem.Type.BOOTS,
                    new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(37)),
                    ASSASSIN_NETHERITE_TEX));

    // ── КЛЕРИК ARMOR (Iron, Gold, Diamond, Netherite) ──

    public static final DeferredItem<ClericArmorItem> IRON_CLERIC_HELMET = ITEMS.register("iron_cleric_helmet",
            () -> new ClericArmorItem(FoxArmorMaterials.CLERIC_IRON, ArmorItem.Type.HELMET,
                    new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(15)),
                    CLERIC_IRON_TEX));
    public static final DeferredItem<ClericArmorItem> IRON_CLERIC_CHESTPLATE = ITEMS.register("iron_cleric_chestplate",
            () -> new ClericArmorItem(FoxArmorMaterials.CLERIC_IRON, ArmorItem.Type.CHESTPLATE,
                    new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(15)),
                    CLERIC_IRON_TEX));
    public static final DeferredItem<ClericArmorItem> IRON_CLERIC_LEGGINGS = ITEMS.register("iron_cleric_leggings",
            () -> new ClericArmorItem(FoxArmorMaterials.CLERIC_IRON, ArmorItem.Type.LEGGINGS,
                    new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(15)),
                    CLERIC_IRON_TEX));
    public static final DeferredItem<ClericArmorItem> IRON_CLERIC_BOOTS = ITEMS.register("iron_cleric_boots",
            () -> new ClericArmorItem(FoxArmorMaterials.CLERIC_IRON, ArmorItem.Type.BOOTS,
                    new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(15)),
                    CLERIC_IRON_TEX));

    public static final DeferredItem<ClericArmorItem> GOLD_CLERIC_HELMET = ITEMS.register("gold_cleric_helmet",
            () -> new ClericArmorItem(FoxArmorMaterials.CLERIC_GOLD, ArmorItem.Type.HELMET,
                    new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(7)),
                    CLERIC_GOLD_TEX));
    public static final DeferredItem<ClericArmorItem> GOLD_CLERIC_CHESTPLATE = ITEMS.register("gold_cleric_chestplate",
            () -> new ClericArmorItem(FoxArmorMaterials.CLERIC_GOLD, ArmorItem.Type.CHESTPLATE,
                    new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(7)),
                    CLERIC_GOLD_TEX));
    public static final DeferredItem<ClericArmorItem> GOLD_CLERIC_LEGGINGS = ITEMS.register("gold_cleric_leggings",
            () -> new ClericArmorItem(FoxArmorMaterials.CLERIC_GOLD, ArmorItem.Type.LEGGINGS,
                    new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(7)),
                    CLERIC_GOLD_TEX));
    public static final DeferredItem<ClericArmorItem> GOLD_CLERIC_BOOTS = ITEMS.register("gold_cleric_boots",
            () -> new ClericArmorItem(FoxArmorMaterials.CLERIC_GOLD, ArmorItem.Type.BOOTS,
                    new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(7)),
                    CLERIC_GOLD_TEX));

    public static final DeferredItem<ClericArmorItem> DIAMOND_CLERIC_HELMET = ITEMS.register("diamond_cleric_helmet",
            () -> new ClericArmorItem(FoxArmorMaterials.CLERIC_DIAMOND, ArmorItem.Type.HELMET,
                    new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(33)),
                    CLERIC_DIAMOND_TEX));
    public static final DeferredItem<ClericArmorItem> DIAMOND_CLERIC_CHESTPLATE = ITEMS.register("diamond_cleric_chestplate",
            () -> new ClericArmorItem(FoxArmorMaterials.CLERIC_DIAMOND, ArmorItem.Type.CHESTPLATE,
                    new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(33)),
                    CLERIC_DIAMOND_TEX));
    public static final DeferredItem<ClericArmorItem> DIAMOND_CLERIC_LEGGINGS = ITEMS.register("diamond_cleric_leggings",
            () -> new ClericArmorItem(FoxArmorMaterials.CLERIC_DIAMOND, ArmorItem.Type.LEGGINGS,
                    new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(33)),
                    CLERIC_DIAMOND_TEX));
    public static final DeferredItem<ClericArmorItem> DIAMOND_CLERIC_BOOTS = ITEMS.register("diamond_cleric_boots",
            () -> new ClericArmorItem(FoxArmorMaterials.CLERIC_DIAMOND, ArmorItem.Type.BOOTS,
                    new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(33)),
                    CLERIC_DIAMOND_TEX));

    public static final DeferredItem<ClericArmorItem> NETHERITE_CLERIC_HELMET = ITEMS.register("netherite_cleric_helmet",
            () -> new ClericArmorItem(FoxArmorMaterials.CLERIC_NETHERITE, ArmorItem.Type.HELMET,
                    new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(37)),
                    CLERIC_NETHERITE_TEX));
    public static final DeferredItem<ClericArmorItem> NETHERITE_CLERIC_CHESTPLATE = ITEMS.register("netherite_cleric_chestplate",
            () -> new ClericArmorItem(FoxArmorMaterials.CLERIC_NETHERITE, ArmorItem.Type.CHESTPLATE,
                    new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(37)),
                    CLERIC_NETHERITE_TEX));
    public static final DeferredItem<ClericArmorItem> NETHERITE_CLERIC_LEGGINGS = ITEMS.register("netherite_cleric_leggings",
            () -> new ClericArmorItem(FoxArmorMaterials.CLERIC_NETHERITE, ArmorItem.Type.LEGGINGS,
                    new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(37)),
                    CLERIC_NETHERITE_TEX));
    public static final DeferredItem<ClericArmorItem> NETHERITE_CLERIC_BOOTS = ITEMS.register("netherite_cleric_boots",
            () -> new ClericArmorItem(FoxArmorMaterials.CLERIC_NETHERITE, ArmorItem.Type.BOOTS,
                    new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(37)),
                    CLERIC_NETHERITE_TEX));

    // ── ВОИН ARMOR ──
    public static final DeferredItem<WarriorArmorItem> IRON_WARRIOR_HELMET = ITEMS.register("iron_warrior_helmet",
            () -> new WarriorArmorItem(FoxArmorMaterials.WARRIOR_IRON, ArmorItem.Type.HELMET,
                    new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(15)),
                    WARRIOR_IRON_TEX));

}
