package com.dornetor.mod;
import com.dornetor.mod.item.armor.ArcherArmorItem;
import com.dornetor.mod.item.armor.DuelistArmorItem;
import com.dornetor.mod.item.armor.PaladinArmorItem;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/*
 * Declares the mod's item registry and the texture paths for its armor, and registers the
 * paladin, archer and duelist armor pieces and the duelist rapiers and revolvers.
 */
public class FoxItems {
    /**
     * Every item here is registered under the "foxdeathmod" namespace, and the texture locations
     * below repeat that same string. If one is renamed, the others must change with it, or the
     * item IDs and the armor textures will point to different namespaces.
     */
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("foxdeathmod");

    // ── TEKSTURY ─────────────────────────────────────────────────
    private static final ResourceLocation PALADIN_DIAMOND_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/paladin_diamond.png");
    /**
     * The texture constants sit above the items that use them. Java rejects a simple-name
     * reference to a static field declared further down, even inside a lambda, so a new texture
     * must be declared before its first use.
     */
    private static final ResourceLocation PALADIN_NETHERITE_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/paladin_netherite.png");

    // ── PALADIN ──────────────────────────────────────────────────
    public static final DeferredItem<PaladinArmorItem> DIAMOND_PALADIN_BOOTS =
            ITEMS.register("diamond_paladin_boots", () -> new PaladinArmorItem(
                    FoxArmorMaterials.PALADIN_DIAMOND, ArmorItem.Type.BOOTS,
                    new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(33)),
                    PALADIN_DIAMOND_TEX));

    /**
     * Durability is set on the properties separately from the armor material. Changing
     * FoxArmorMaterials does not change how long a piece lasts, so both must be kept in step by
     * hand.
     */
    public static final DeferredItem<PaladinArmorItem> NETHERITE_PALADIN_HELMET =
            ITEMS.register("netherite_paladin_helmet", () -> new PaladinArmorItem(
                    FoxArmorMaterials.PALADIN_NETHERITE, ArmorItem.Type.HELMET,
                    new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(37)),
                    PALADIN_NETHERITE_TEX));
    /**
     * All four netherite paladin pieces share one texture file. The slot passed in (HELMET,
     * CHESTPLATE and so on) decides which part the armor model draws.
     */
    public static final DeferredItem<PaladinArmorItem> NETHERITE_PALADIN_CHESTPLATE =
            ITEMS.register("netherite_paladin_chestplate", () -> new PaladinArmorItem(
                    FoxArmorMaterials.PALADIN_NETHERITE, ArmorItem.Type.CHESTPLATE,
                    new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(37)),
                    PALADIN_NETHERITE_TEX));
    public static final DeferredItem<PaladinArmorItem> NETHERITE_PALADIN_LEGGINGS =
            ITEMS.register("netherite_paladin_leggings", () -> new PaladinArmorItem(
                    FoxArmorMaterials.PALADIN_NETHERITE, ArmorItem.Type.LEGGINGS,
                    new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(37)),
                    PALADIN_NETHERITE_TEX));
    public static final DeferredItem<PaladinArmorItem> NETHERITE_PALADIN_BOOTS =
            ITEMS.register("netherite_paladin_boots", () -> new PaladinArmorItem(
                    FoxArmorMaterials.PALADIN_NETHERITE, ArmorItem.Type.BOOTS,
                    new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(37)),
                    PALADIN_NETHERITE_TEX));

    // ── ARCHER ───────────────────────────────────────────────────
    private static final ResourceLocation ARCHER_IRON_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/archer_iron.png");
    private static final ResourceLocation ARCHER_GOLD_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/archer_gold.png");
    private static final ResourceLocation ARCHER_DIAMOND_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/archer_diamond.png");
    private static final ResourceLocation ARCHER_NETHERITE_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/archer_netherite.png");

    /**
     * The multipliers 15, 7, 33 and 37 for iron, gold, diamond and netherite match the ones
     * vanilla armor uses. Each set therefore wears out at the same rate as the plain armor of its
     * tier.
     */
    public static final DeferredItem<ArcherArmorItem> IRON_ARCHER_HELMET =
            ITEMS.register("iron_archer_helmet", () -> new ArcherArmorItem(
                    FoxArmorMaterials.ARCHER_IRON, ArmorItem.Type.HELMET,
                    new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(15)),
                    ARCHER_IRON_TEX));
    public static final DeferredItem<ArcherArmorItem> IRON_ARCHER_CHESTPLATE =
            ITEMS.register("iron_archer_chestplate", () -> new ArcherArmorItem(
                    FoxArmorMaterials.ARCHER_IRON, ArmorItem.Type.CHESTPLATE,
                    new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(15)),
                    ARCHER_IRON_TEX));
    public static final DeferredItem<ArcherArmorItem> IRON_ARCHER_LEGGINGS =
            ITEMS.register("iron_archer_leggings", () -> new ArcherArmorItem(
                    FoxArmorMaterials.ARCHER_IRON, ArmorItem.Type.LEGGINGS,
                    new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(15)),
                    ARCHER_IRON_TEX));
    public static final DeferredItem<ArcherArmorItem> IRON_ARCHER_BOOTS =
            ITEMS.register("iron_archer_boots", () -> new ArcherArmorItem(
                    FoxArmorMaterials.ARCHER_IRON, ArmorItem.Type.BOOTS,
                    new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(15)),
                    ARCHER_IRON_TEX));

    public static final DeferredItem<ArcherArmorItem> GOLD_ARCHER_HELMET =
            ITEMS.register("gold_archer_helmet", () -> new ArcherArmorItem(
                    FoxArmorMaterials.ARCHER_GOLD, ArmorItem.Type.HELMET,
                    new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(7)),
                    ARCHER_GOLD_TEX));
    public static final DeferredItem<ArcherArmorItem> GOLD_ARCHER_CHESTPLATE =
            ITEMS.register("gold_archer_chestplate", () -> new ArcherArmorItem(
                    FoxArmorMaterials.ARCHER_GOLD, ArmorItem.Type.CHESTPLATE,
                    new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(7)),
                    ARCHER_GOLD_TEX));
    public static final DeferredItem<ArcherArmorItem> GOLD_ARCHER_LEGGINGS =
            ITEMS.register("gold_archer_leggings", () -> new ArcherArmorItem(
                    FoxArmorMaterials.ARCHER_GOLD, ArmorItem.Type.LEGGINGS,
                    new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(7)),
                    ARCHER_GOLD_TEX));
    public static final DeferredItem<ArcherArmorItem> GOLD_ARCHER_BOOTS =
            ITEMS.register("gold_archer_boots", () -> new ArcherArmorItem(
                    FoxArmorMaterials.ARCHER_GOLD, ArmorItem.Type.BOOTS,
                    new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(7)),
                    ARCHER_GOLD_TEX));

    public static final DeferredItem<ArcherArmorItem> DIAMOND_ARCHER_HELMET =
            ITEMS.register("diamond_archer_helmet", () -> new ArcherArmorItem(
                    FoxArmorMaterials.ARCHER_DIAMOND, ArmorItem.Type.HELMET,
                    new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(33)),
                    ARCHER_DIAMOND_TEX));
    public static final DeferredItem<ArcherArmorItem> DIAMOND_ARCHER_CHESTPLATE =
            ITEMS.register("diamond_archer_chestplate", () -> new ArcherArmorItem(
                    FoxArmorMaterials.ARCHER_DIAMOND, ArmorItem.Type.CHESTPLATE,
                    new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(33)),
                    ARCHER_DIAMOND_TEX));
    public static final DeferredItem<ArcherArmorItem> DIAMOND_ARCHER_LEGGINGS =
            ITEMS.register("diamond_archer_leggings", () -> new ArcherArmorItem(
                    FoxArmorMaterials.ARCHER_DIAMOND, ArmorItem.Type.LEGGINGS,
                    new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(33)),
                    ARCHER_DIAMOND_TEX));
    public static final DeferredItem<ArcherArmorItem> DIAMOND_ARCHER_BOOTS =
            ITEMS.register("diamond_archer_boots", () -> new ArcherArmorItem(
                    FoxArmorMaterials.ARCHER_DIAMOND, ArmorItem.Type.BOOTS,
                    new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(33)),
                    ARCHER_DIAMOND_TEX));

    public static final DeferredItem<ArcherArmorItem> NETHERITE_ARCHER_HELMET =
            ITEMS.register("netherite_archer_helmet", () -> new ArcherArmorItem(
                    FoxArmorMaterials.ARCHER_NETHERITE, ArmorItem.Type.HELMET,
                    new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(37)),
                    ARCHER_NETHERITE_TEX));
    public static final DeferredItem<ArcherArmorItem> NETHERITE_ARCHER_CHESTPLATE =
            ITEMS.register("netherite_archer_chestplate", () -> new ArcherArmorItem(
                    FoxArmorMaterials.ARCHER_NETHERITE, ArmorItem.Type.CHESTPLATE,
                    new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(37)),
                    ARCHER_NETHERITE_TEX));
    public static final DeferredItem<ArcherArmorItem> NETHERITE_ARCHER_LEGGINGS =
            ITEMS.register("netherite_archer_leggings", () -> new ArcherArmorItem(
                    FoxArmorMaterials.ARCHER_NETHERITE, ArmorItem.Type.LEGGINGS,
                    new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(37)),
                    ARCHER_NETHERITE_TEX));
    public static final DeferredItem<ArcherArmorItem> NETHERITE_ARCHER_BOOTS =
            ITEMS.register("netherite_archer_boots", () -> new ArcherArmorItem(
                    FoxArmorMaterials.ARCHER_NETHERITE, ArmorItem.Type.BOOTS,
                    new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(37)),
                    ARCHER_NETHERITE_TEX));

    // ── DŁUELISTA — broń w linii ─────────────────────────────────
    public static final DeferredItem<SwordItem> IRON_DUELIST_RAPIER = ITEMS.registerItem("iron_duelist_rapier",
            props -> new SwordItem(Tiers.IRON,
                    props.attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4f))));
    public static final DeferredItem<SwordItem> IRON_DUELIST_REVOLVER = ITEMS.registerItem("iron_duelist_revolver",
            props -> new SwordItem(Tiers.IRON,
                    props.attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4f))));
    public static final DeferredItem<SwordItem> GOLD_DUELIST_RAPIER = ITEMS.registerItem("gold_duelist_rapier",
            props -> new SwordItem(Tiers.GOLD,
                    props.attributes(SwordItem.createAttributes(Tiers.GOLD, 3, -2.4f))));
    public static final DeferredItem<SwordItem> GOLD_DUELIST_REVOLVER = ITEMS.registerItem("gold_duelist_revolver",
            props -> new SwordItem(Tiers.GOLD,
                    props.attributes(SwordItem.createAttributes(Tiers.GOLD, 3, -2.4f))));
    public static final DeferredItem<SwordItem> DIAMOND_DUELIST_RAPIER = ITEMS.registerItem("diamond_duelist_rapier",
            props -> new SwordItem(Tiers.DIAMOND,
                    props.attributes(SwordItem.createAttributes(Tiers.DIAMOND, 3, -2.4f))));
    public static final DeferredItem<SwordItem> DIAMOND_DUELIST_REVOLVER = ITEMS.registerItem("diamond_duelist_revolver",
            props -> new SwordItem(Tiers.DIAMOND,
                    props.attributes(SwordItem.createAttributes(Tiers.DIAMOND, 3, -2.4f))));
    public static final DeferredItem<SwordItem> NETHERITE_DUELIST_RAPIER = ITEMS.registerItem("netherite_duelist_rapier",
            props -> new SwordItem(Tiers.NETHERITE,
                    props.attributes(SwordItem.createAttributes(Tiers.NETHERITE, 3, -2.4f))));
    public static final DeferredItem<SwordItem> NETHERITE_DUELIST_REVOLVER = ITEMS.registerItem("netherite_duelist_revolver",
            props -> new SwordItem(Tiers.NETHERITE,
                    props.attributes(SwordItem.createAttributes(Tiers.NETHERITE, 3, -2.4f))));

    // ── DŁUELISTA — zbroja ───────────────────────────────────────
    private static final ResourceLocation DUELIST_IRON_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/duelist_iron.png");
    private static final ResourceLocation DUELIST_GOLD_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/duelist_gold.png");
    private static final ResourceLocation DUELIST_DIAMOND_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/duelist_diamond.png");
    private static final ResourceLocation DUELIST_NETHERITE_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/duelist_netherite.png");

    /**
     * Duelist armor uses the same per-tier multipliers as the archer armor. If one set's
     * durability is tuned, the other does not follow.
     */
    public static final DeferredItem<DuelistArmorItem> IRON_DUELIST_HELMET =
            ITEMS.register("iron_duelist_helmet", () -> new DuelistArmorItem(
                    FoxArmorMaterials.DUELIST_IRON, ArmorItem.Type.HELMET,
                    new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(15)),
                    DUELIST_IRON_TEX));
    public static final DeferredItem<DuelistArmorItem> IRON_DUELIST_CHESTPLATE =
            ITEMS.register("iron_duelist_chestplate", () -> new DuelistArmorItem(
                    FoxArmorMaterials.DUELIST_IRON, ArmorItem.Type.CHESTPLATE,
                    new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(15)),
                    DUELIST_IRON_TEX));
    public static final DeferredItem<DuelistArmorItem> IRON_DUELIST_LEGGINGS =
            ITEMS.register("iron_duelist_leggings", () -> new DuelistArmorItem(
                    FoxArmorMaterials.DUELIST_IRON, ArmorItem.Type.LEGGINGS,
                    new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(15)),
                    DUELIST_IRON_TEX));
    public static final DeferredItem<DuelistArmorItem> IRON_DUELIST_BOOTS =
            ITEMS.register("iron_duelist_boots", () -> new DuelistArmorItem(
                    FoxArmorMaterials.DUELIST_IRON, ArmorItem.Type.BOOTS,
                    new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(15)),
                    DUELIST_IRON_TEX));

    public static final DeferredItem<DuelistArmorItem> GOLD_DUELIST_HELMET =
            ITEMS.register("gold_duelist_helmet", () -> new DuelistArmorItem(
                    FoxArmorMaterials.DUELIST_GOLD, ArmorItem.Type.HELMET,
                    new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(7)),
                    DUELIST_GOLD_TEX));
    public static final DeferredItem<DuelistArmorItem> GOLD_DUELIST_CHESTPLATE =
            ITEMS.register("gold_duelist_chestplate", () -> new DuelistArmorItem(
                    FoxArmorMaterials.DUELIST_GOLD, ArmorItem.Type.CHESTPLATE,
                    new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(7)),
                    DUELIST_GOLD_TEX));
    public static final DeferredItem<DuelistArmorItem> GOLD_DUELIST_LEGGINGS =
            ITEMS.register("gold_duelist_leggings", () -> new DuelistArmorItem(
                    FoxArmorMaterials.DUELIST_GOLD, ArmorItem.Type.LEGGINGS,
                    new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(7)),
                    DUELIST_GOLD_TEX));
    public static final DeferredItem<DuelistArmorItem> GOLD_DUELIST_BOOTS =
            ITEMS.register("gold_duelist_boots", () -> new DuelistArmorItem(
                    FoxArmorMaterials.DUELIST_GOLD, ArmorItem.Type.BOOTS,
                    new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(7)),
                    DUELIST_GOLD_TEX));

    public static final DeferredItem<DuelistArmorItem> DIAMOND_DUELIST_HELMET =
            ITEMS.register("diamond_duelist_helmet", () -> new DuelistArmorItem(
                    FoxArmorMaterials.DUELIST_DIAMOND, ArmorItem.Type.HELMET,
                    new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(33)),
                    DUELIST_DIAMOND_TEX));
    /**
     * A multiplier of 33 gives the diamond chestplate 16*33 = 528 uses and the leggings 15*33 =
     * 495.
     */
    public static final DeferredItem<DuelistArmorItem> DIAMOND_DUELIST_CHESTPLATE =
            ITEMS.register("diamond_duelist_chestplate", () -> new DuelistArmorItem(
                    FoxArmorMaterials.DUELIST_DIAMOND, ArmorItem.Type.CHESTPLATE,
                    new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(33)),
                    DUELIST_DIAMOND_TEX));
    public static final DeferredItem<DuelistArmorItem> DIAMOND_DUELIST_LEGGINGS =
            ITEMS.register("diamond_duelist_leggings", () -> new DuelistArmorItem(
                    FoxArmorMaterials.DUELIST_DIAMOND, ArmorItem.Type.LEGGINGS,
                    new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(33)),
                    DUELIST_DIAMOND_TEX));
    public static final DeferredItem<DuelistArmorItem> DIAMOND_DUELIST_BOOTS =
            ITEMS.register("diamond_duelist_boots", () -> new DuelistArmorItem(
                    FoxArmorMaterials.DUELIST_DIAMOND, ArmorItem.Type.BOOTS,
                    new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(33)),
                    DUELIST_DIAMOND_TEX));

    public static final DeferredItem<DuelistArmorItem> NETHERITE_DUELIST_HELMET =
            ITEMS.register("netherite_duelist_helmet", () -> new DuelistArmorItem(
                    FoxArmorMaterials.DUELIST_NETHERITE, ArmorItem.Type.HELMET,
                    new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(37)),
                    DUELIST_NETHERITE_TEX));
    public static final DeferredItem<DuelistArmorItem> NETHERITE_DUELIST_CHESTPLATE =
            ITEMS.register("netherite_duelist_chestplate", () -> new DuelistArmorItem(
                    FoxArmorMaterials.DUELIST_NETHERITE, ArmorItem.Type.CHESTPLATE,
                    new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(37)),
                    DUELIST_NETHERITE_TEX));
    public static final DeferredItem<DuelistArmorItem> NETHERITE_DUELIST_LEGGINGS =
            ITEMS.register("netherite_duelist_leggings", () -> new DuelistArmorItem(
                    FoxArmorMaterials.DUELIST_NETHERITE, ArmorItem.Type.LEGGINGS,
                    new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(37)),
                    DUELIST_NETHERITE_TEX));
    public static final DeferredItem<DuelistArmorItem> NETHERITE_DUELIST_BOOTS =
            ITEMS.register("netherite_duelist_boots", () -> new DuelistArmorItem(
                    FoxArmorMaterials.DUELIST_NETHERITE, ArmorItem.Type.BOOTS,
                    new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(37)),
                    DUELIST_NETHERITE_TEX));
}
