package com.dornetor.mod;

import com.dornetor.mod.item.armor.MageArmorItem;
import com.dornetor.mod.item.armor.PaladinArmorItem;
import com.dornetor.mod.item.armor.WarriorArmorItem;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

// Item registry for the warrior, mage and paladin armor sets, with their texture locations and durability values.
public class FoxItems {

    /**
     * Every field below calls register on this, so it must stay declared first: static fields
     * start in source order, and moving it lower leaves it null when the first register call runs.
     * Entries exist only once this register is attached to the mod event bus, and the namespace
     * must match the mod id so the item ids line up with their assets.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("foxdeathmod");

    // ==================== Armor Textures ====================
    private static final ResourceLocation WARRIOR_IRON_TEX = ResourceLocation.fromNamespaceAndPath("foxdeathmod",
        "textures/armor/warrior_iron.png");
    /**
     * Texture paths are resolved from the assets folder under the foxdeathmod namespace, so a
     * renamed png has to be renamed here too, or the armor renders with the missing-texture
     * pattern. Paths must stay lowercase to be valid resource locations.
     */
    private static final ResourceLocation WARRIOR_GOLD_TEX = ResourceLocation.fromNamespaceAndPath("foxdeathmod",
        "textures/armor/warrior_gold.png");
    private static final ResourceLocation WARRIOR_DIAMOND_TEX = ResourceLocation.fromNamespaceAndPath("foxdeathmod",
        "textures/armor/warrior_diamond.png");
    private static final ResourceLocation WARRIOR_NETHERITE_TEX = ResourceLocation.fromNamespaceAndPath("foxdeathmod",
        "textures/armor/warrior_netherite.png");
    private static final ResourceLocation MAGE_IRON_TEX = ResourceLocation.fromNamespaceAndPath("foxdeathmod",
        "textures/armor/mage_iron.png");
    private static final ResourceLocation MAGE_GOLD_TEX = ResourceLocation.fromNamespaceAndPath("foxdeathmod",
        "textures/armor/mage_gold.png");
    private static final ResourceLocation MAGE_DIAMOND_TEX = ResourceLocation.fromNamespaceAndPath("foxdeathmod",
        "textures/armor/mage_diamond.png");
    private static final ResourceLocation MAGE_NETHERITE_TEX = ResourceLocation.fromNamespaceAndPath("foxdeathmod",
        "textures/armor/mage_netherite.png");
    private static final ResourceLocation PALADIN_IRON_TEX = ResourceLocation.fromNamespaceAndPath("foxdeathmod",
        "textures/armor/paladin_iron.png");
    private static final ResourceLocation PALADIN_GOLD_TEX = ResourceLocation.fromNamespaceAndPath("foxdeathmod",
        "textures/armor/paladin_gold.png");
    private static final ResourceLocation PALADIN_DIAMOND_TEX = ResourceLocation.fromNamespaceAndPath("foxdeathmod",
        "textures/armor/paladin_diamond.png");

    // ==================== Warrior Armor ====================
    public static final DeferredItem<WarriorArmorItem> IRON_WARRIOR_CHESTPLATE =
        ITEMS.register("iron_warrior_chestplate", () -> new WarriorArmorItem(FoxArmorMaterials.WARRIOR_IRON, ArmorItem.Type.CHESTPLATE,
            new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(15)), WARRIOR_IRON_TEX));
    /**
     * getDurability multiplies a fixed per-slot base by the factor given: helmet 11, chestplate
     * 16, leggings 15, boots 13. With 15 the iron pieces get 240 for the chestplate, 225 for the
     * leggings and 195 for the boots.
     */
    public static final DeferredItem<WarriorArmorItem> IRON_WARRIOR_LEGGINGS =
        ITEMS.register("iron_warrior_leggings", () -> new WarriorArmorItem(FoxArmorMaterials.WARRIOR_IRON, ArmorItem.Type.LEGGINGS,
            new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(15)), WARRIOR_IRON_TEX));
    public static final DeferredItem<WarriorArmorItem> IRON_WARRIOR_BOOTS =
        ITEMS.register("iron_warrior_boots", () -> new WarriorArmorItem(FoxArmorMaterials.WARRIOR_IRON, ArmorItem.Type.BOOTS,
            new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(15)), WARRIOR_IRON_TEX));

    /**
     * Factor 7 gives the gold pieces 77, 112, 105 and 91 durability for helmet, chestplate,
     * leggings and boots. Changing the factor here leaves the material's own protection values as
     * they are, since durability is set only through these properties.
     */
    public static final DeferredItem<WarriorArmorItem> GOLD_WARRIOR_HELMET =
        ITEMS.register("gold_warrior_helmet", () -> new WarriorArmorItem(FoxArmorMaterials.WARRIOR_GOLD, ArmorItem.Type.HELMET,
            new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(7)), WARRIOR_GOLD_TEX));
    /**
     * The item is built inside a supplier, so the constructor runs when the registry fires, not at
     * class load. The material and texture must already be usable by then, and a new item created
     * outside a supplier would run too early.
     */
    public static final DeferredItem<WarriorArmorItem> GOLD_WARRIOR_CHESTPLATE =
        ITEMS.register("gold_warrior_chestplate", () -> new WarriorArmorItem(FoxArmorMaterials.WARRIOR_GOLD, ArmorItem.Type.CHESTPLATE,
            new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(7)), WARRIOR_GOLD_TEX));
    public static final DeferredItem<WarriorArmorItem> GOLD_WARRIOR_LEGGINGS =
        ITEMS.register("gold_warrior_leggings", () -> new WarriorArmorItem(FoxArmorMaterials.WARRIOR_GOLD, ArmorItem.Type.LEGGINGS,
            new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(7)), WARRIOR_GOLD_TEX));
    public static final DeferredItem<WarriorArmorItem> GOLD_WARRIOR_BOOTS =
        ITEMS.register("gold_warrior_boots", () -> new WarriorArmorItem(FoxArmorMaterials.WARRIOR_GOLD, ArmorItem.Type.BOOTS,
            new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(7)), WARRIOR_GOLD_TEX));

    /**
     * Factor 33 gives the diamond pieces 363, 528, 495 and 429 durability. Every piece of one tier
     * uses the same factor, so a change to a tier has to be made in each of its entries.
     */
    public static final DeferredItem<WarriorArmorItem> DIAMOND_WARRIOR_HELMET =
        ITEMS.register("diamond_warrior_helmet", () -> new WarriorArmorItem(FoxArmorMaterials.WARRIOR_DIAMOND, ArmorItem.Type.HELMET,
            new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(33)), WARRIOR_DIAMOND_TEX));
    /**
     * Registry names must be unique within the namespace. Registering the same name twice makes
     * registration fail, so a copied entry needs its string changed as well as its field name.
     */
    public static final DeferredItem<WarriorArmorItem> DIAMOND_WARRIOR_CHESTPLATE =
        ITEMS.register("diamond_warrior_chestplate", () -> new WarriorArmorItem(FoxArmorMaterials.WARRIOR_DIAMOND, ArmorItem.Type.CHESTPLATE,
            new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(33)), WARRIOR_DIAMOND_TEX));
    public static final DeferredItem<WarriorArmorItem> DIAMOND_WARRIOR_LEGGINGS =
        ITEMS.register("diamond_warrior_leggings", () -> new WarriorArmorItem(FoxArmorMaterials.WARRIOR_DIAMOND, ArmorItem.Type.LEGGINGS,
            new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(33)), WARRIOR_DIAMOND_TEX));
    public static final DeferredItem<WarriorArmorItem> DIAMOND_WARRIOR_BOOTS =
        ITEMS.register("diamond_warrior_boots", () -> new WarriorArmorItem(FoxArmorMaterials.WARRIOR_DIAMOND, ArmorItem.Type.BOOTS,
            new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(33)), WARRIOR_DIAMOND_TEX));

    /**
     * Factor 37 gives the netherite pieces 407, 592, 555 and 481 durability, the highest of the
     * four tiers.
     */
    public static final DeferredItem<WarriorArmorItem> NETHERITE_WARRIOR_HELMET =
        ITEMS.register("netherite_warrior_helmet", () -> new WarriorArmorItem(FoxArmorMaterials.WARRIOR_NETHERITE, ArmorItem.Type.HELMET,
            new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(37)), WARRIOR_NETHERITE_TEX));
    public static final DeferredItem<WarriorArmorItem> NETHERITE_WARRIOR_CHESTPLATE =
        ITEMS.register("netherite_warrior_chestplate", () -> new WarriorArmorItem(FoxArmorMaterials.WARRIOR_NETHERITE, ArmorItem.Type.CHESTPLATE,
            new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(37)), WARRIOR_NETHERITE_TEX));
    public static final DeferredItem<WarriorArmorItem> NETHERITE_WARRIOR_LEGGINGS =
        ITEMS.register("netherite_warrior_leggings", () -> new WarriorArmorItem(FoxArmorMaterials.WARRIOR_NETHERITE, ArmorItem.Type.LEGGINGS,
            new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(37)), WARRIOR_NETHERITE_TEX));
    public static final DeferredItem<WarriorArmorItem> NETHERITE_WARRIOR_BOOTS =
        ITEMS.register("netherite_warrior_boots", () -> new WarriorArmorItem(FoxArmorMaterials.WARRIOR_NETHERITE, ArmorItem.Type.BOOTS,
            new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(37)), WARRIOR_NETHERITE_TEX));

    // ==================== Mage Armor ====================
    public static final DeferredItem<MageArmorItem> IRON_MAGE_HAT =
        ITEMS.register("iron_mage_hat", () -> new MageArmorItem(FoxArmorMaterials.MAGE_IRON, ArmorItem.Type.HELMET,
            new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(15)), MAGE_IRON_TEX));
    public static final DeferredItem<MageArmorItem> IRON_MAGE_CHESTPLATE =
        ITEMS.register("iron_mage_chestplate", () -> new MageArmorItem(FoxArmorMaterials.MAGE_IRON, ArmorItem.Type.CHESTPLATE,
            new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(15)), MAGE_IRON_TEX));
    public static final DeferredItem<MageArmorItem> IRON_MAGE_LEGGINGS =
        ITEMS.register("iron_mage_leggings", () -> new MageArmorItem(FoxArmorMaterials.MAGE_IRON, ArmorItem.Type.LEGGINGS,
            new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(15)), MAGE_IRON_TEX));
    public static final DeferredItem<MageArmorItem> IRON_MAGE_BOOTS =
        ITEMS.register("iron_mage_boots", () -> new MageArmorItem(FoxArmorMaterials.MAGE_IRON, ArmorItem.Type.BOOTS,
            new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(15)), MAGE_IRON_TEX));

    /**
     * Gold mage pieces share the gold factor 7 with the warrior set, so both classes wear out at
     * the same rate within a tier. The class-specific behaviour lives in MageArmorItem and the
     * MAGE_* materials.
     */
    public static final DeferredItem<MageArmorItem> GOLD_MAGE_HAT =
        ITEMS.register("gold_mage_hat", () -> new MageArmorItem(FoxArmorMaterials.MAGE_GOLD, ArmorItem.Type.HELMET,
            new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(7)), MAGE_GOLD_TEX));
    public static final DeferredItem<MageArmorItem> GOLD_MAGE_CHESTPLATE =
        ITEMS.register("gold_mage_chestplate", () -> new MageArmorItem(FoxArmorMaterials.MAGE_GOLD, ArmorItem.Type.CHESTPLATE,
            new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(7)), MAGE_GOLD_TEX));
    public static final DeferredItem<MageArmorItem> GOLD_MAGE_LEGGINGS =
        ITEMS.register("gold_mage_leggings", () -> new MageArmorItem(FoxArmorMaterials.MAGE_GOLD, ArmorItem.Type.LEGGINGS,
            new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(7)), MAGE_GOLD_TEX));
    public static final DeferredItem<MageArmorItem> GOLD_MAGE_BOOTS =
        ITEMS.register("gold_mage_boots", () -> new MageArmorItem(FoxArmorMaterials.MAGE_GOLD, ArmorItem.Type.BOOTS,
            new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(7)), MAGE_GOLD_TEX));

    /**
     * The diamond mage hat gets 33 × 11 = 363 durability, the same as the diamond warrior helmet.
     */
    public static final DeferredItem<MageArmorItem> DIAMOND_MAGE_HAT =
        ITEMS.register("diamond_mage_hat", () -> new MageArmorItem(FoxArmorMaterials.MAGE_DIAMOND, ArmorItem.Type.HELMET,
            new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(33)), MAGE_DIAMOND_TEX));
    public static final DeferredItem<MageArmorItem> DIAMOND_MAGE_CHESTPLATE =
        ITEMS.register("diamond_mage_chestplate", () -> new MageArmorItem(FoxArmorMaterials.MAGE_DIAMOND, ArmorItem.Type.CHESTPLATE,
            new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(33)), MAGE_DIAMOND_TEX));
    public static final DeferredItem<MageArmorItem> DIAMOND_MAGE_LEGGINGS =
        ITEMS.register("diamond_mage_leggings", () -> new MageArmorItem(FoxArmorMaterials.MAGE_DIAMOND, ArmorItem.Type.LEGGINGS,
            new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(33)), MAGE_DIAMOND_TEX));
    public static final DeferredItem<MageArmorItem> DIAMOND_MAGE_BOOTS =
        ITEMS.register("diamond_mage_boots", () -> new MageArmorItem(FoxArmorMaterials.MAGE_DIAMOND, ArmorItem.Type.BOOTS,
            new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(33)), MAGE_DIAMOND_TEX));

    /**
     * Netherite mage items pair MAGE_NETHERITE with MAGE_NETHERITE_TEX. The material, the texture
     * and the name prefix must agree within an entry, because nothing here checks that they match.
     */
    public static final DeferredItem<MageArmorItem> NETHERITE_MAGE_HAT =
        ITEMS.register("netherite_mage_hat", () -> new MageArmorItem(FoxArmorMaterials.MAGE_NETHERITE, ArmorItem.Type.HELMET,
            new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(37)), MAGE_NETHERITE_TEX));
    public static final DeferredItem<MageArmorItem> NETHERITE_MAGE_CHESTPLATE =
        ITEMS.register("netherite_mage_chestplate", () -> new MageArmorItem(FoxArmorMaterials.MAGE_NETHERITE, ArmorItem.Type.CHESTPLATE,
            new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(37)), MAGE_NETHERITE_TEX));
    public static final DeferredItem<MageArmorItem> NETHERITE_MAGE_LEGGINGS =
        ITEMS.register("netherite_mage_leggings", () -> new MageArmorItem(FoxArmorMaterials.MAGE_NETHERITE, ArmorItem.Type.LEGGINGS,
            new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(37)), MAGE_NETHERITE_TEX));
    public static final DeferredItem<MageArmorItem> NETHERITE_MAGE_BOOTS =
        ITEMS.register("netherite_mage_boots", () -> new MageArmorItem(FoxArmorMaterials.MAGE_NETHERITE, ArmorItem.Type.BOOTS,
            new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(37)), MAGE_NETHERITE_TEX));

    // ==================== Paladin Armor ====================
    public static final DeferredItem<PaladinArmorItem> IRON_PALADIN_HELMET =
        ITEMS.register("iron_paladin_helmet", () -> new PaladinArmorItem(FoxArmorMaterials.PALADIN_IRON, ArmorItem.Type.HELMET,
            new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(15)), PALADIN_IRON_TEX));
    public static final DeferredItem<PaladinArmorItem> IRON_PALADIN_CHESTPLATE =
        ITEMS.register("iron_paladin_chestplate", () -> new PaladinArmorItem(FoxArmorMaterials.PALADIN_IRON, ArmorItem.Type.CHESTPLATE,
            new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(15)), PALADIN_IRON_TEX));
    public static final DeferredItem<PaladinArmorItem> IRON_PALADIN_LEGGINGS =
        ITEMS.register("iron_paladin_leggings", () -> new PaladinArmorItem(FoxArmorMaterials.PALADIN_IRON, ArmorItem.Type.LEGGINGS,
            new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(15)), PALADIN_IRON_TEX));
    public static final DeferredItem<PaladinArmorItem> IRON_PALADIN_BOOTS =
        ITEMS.register("iron_paladin_boots", () -> new PaladinArmorItem(FoxArmorMaterials.PALADIN_IRON, ArmorItem.Type.BOOTS,
            new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(15)), PALADIN_IRON_TEX));

    /**
     * Gold paladin pieces use PALADIN_GOLD_TEX. The field type, DeferredItem<PaladinArmorItem>,
     * must match the class the supplier builds, or the assignment will not compile.
     */
    public static final DeferredItem<PaladinArmorItem> GOLD_PALADIN_HELMET =
        ITEMS.register("gold_paladin_helmet", () -> new PaladinArmorItem(FoxArmorMaterials.PALADIN_GOLD, ArmorItem.Type.HELMET,
            new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(7)), PALADIN_GOLD_TEX));
    public static final DeferredItem<PaladinArmorItem> GOLD_PALADIN_CHESTPLATE =
        ITEMS.register("gold_paladin_chestplate", () -> new PaladinArmorItem(FoxArmorMaterials.PALADIN_GOLD, ArmorItem.Type.CHESTPLATE,
            new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(7)), PALADIN_GOLD_TEX));
    public static final DeferredItem<PaladinArmorItem> GOLD_PALADIN_LEGGINGS =
        ITEMS.register("gold_paladin_leggings", () -> new PaladinArmorItem(FoxArmorMaterials.PALADIN_GOLD, ArmorItem.Type.LEGGINGS,
            new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(7)), PALADIN_GOLD_TEX));
    public static final DeferredItem<PaladinArmorItem> GOLD_PALADIN_BOOTS =
        ITEMS.register("gold_paladin_boots", () -> new PaladinArmorItem(FoxArmorMaterials.PALADIN_GOLD, ArmorItem.Type.BOOTS,
            new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(7)), PALADIN_GOLD_TEX));

    /**
     * Diamond paladin pieces reuse factor 33, so the helmet is at 363, the chestplate at 528 and
     * the leggings at 495.
     */
    public static final DeferredItem<PaladinArmorItem> DIAMOND_PALADIN_HELMET =
        ITEMS.register("diamond_paladin_helmet", () -> new PaladinArmorItem(FoxArmorMaterials.PALADIN_DIAMOND, ArmorItem.Type.HELMET,
            new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(33)), PALADIN_DIAMOND_TEX));
    /**
     * The chestplate and the leggings share one texture reference. Which part of the texture a
     * slot draws is left to PaladinArmorItem, which is not decided here.
     */
    public static final DeferredItem<PaladinArmorItem> DIAMOND_PALADIN_CHESTPLATE =
        ITEMS.register("diamond_paladin_chestplate", () -> new PaladinArmorItem(FoxArmorMaterials.PALADIN_DIAMOND, ArmorItem.Type.CHESTPLATE,
            new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(33)), PALADIN_DIAMOND_TEX));
    public static final DeferredItem<PaladinArmorItem> DIAMOND_PALADIN_LEGGINGS =
        ITEMS.register("diamond_paladin_leggings", () -> new PaladinArmorItem(FoxArmorMaterials.PALADIN_DIAMOND, ArmorItem.Type.LEGGINGS,
            new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(33)), PALADIN_DIAMOND_TEX));
}
