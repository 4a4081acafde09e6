package com.dornetor.mod;

/**
 * The holders are used through the registry, so several fields here may have no direct reference
 * in code.
 */
@SuppressWarnings("unused")
public class FoxItems {
    /**
     * Every item below is queued on this register under the "foxdeathmod" namespace. The suppliers
     * run only when the register fires, so reading any holder's value before that point fails.
     * Each name must be unique in the namespace, lowercase and free of spaces, or registration
     * rejects it.
     */
    public static final net.neoforged.neoforge.registries.DeferredRegister.Items ITEMS =
            net.neoforged.neoforge.registries.DeferredRegister.createItems("foxdeathmod");

    /**
     * Each texture location carries the full path, including the "textures/" folder and the ".png"
     * suffix. fromNamespaceAndPath throws if the path holds characters that are invalid in a
     * resource location. The namespace repeats the register's mod id and must stay in step with
     * it.
     */
    private static final net.minecraft.resources.ResourceLocation KNIGHT_IRON_TEX =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/knight_iron.png");
    private static final net.minecraft.resources.ResourceLocation KNIGHT_GOLD_TEX =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/knight_gold.png");
    private static final net.minecraft.resources.ResourceLocation KNIGHT_DIAMOND_TEX =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/knight_diamond.png");
    private static final net.minecraft.resources.ResourceLocation KNIGHT_NETHERITE_TEX =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/knight_netherite.png");

    /**
     * There are only three bard textures, matching the three bard armor tiers registered below.
     */
    private static final net.minecraft.resources.ResourceLocation BARD_IRON_TEX =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/bard_iron.png");
    private static final net.minecraft.resources.ResourceLocation BARD_GOLD_TEX =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/bard_gold.png");
    private static final net.minecraft.resources.ResourceLocation BARD_DIAMOND_TEX =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/bard_diamond.png");

    /**
     * The armor multiplier passed to getDurability is scaled by a per-slot base of 11, 16, 15 and
     * 13 for helmet, chestplate, leggings and boots. For iron at 15 that gives 165, 240, 225 and
     * 195 uses. Change the multiplier in all four pieces of a set together, or one piece will wear
     * out at a different rate from the rest.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.KnightArmorItem> IRON_KNIGHT_HELMET = ITEMS.register("iron_knight_helmet",
            () -> new com.dornetor.mod.item.armor.KnightArmorItem(com.dornetor.mod.FoxArmorMaterials.KNIGHT_IRON, net.minecraft.world.item.ArmorItem.Type.HELMET,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.HELMET.getDurability(15)),
                    KNIGHT_IRON_TEX));

    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.KnightArmorItem> IRON_KNIGHT_CHESTPLATE = ITEMS.register("iron_knight_chestplate",
            () -> new com.dornetor.mod.item.armor.KnightArmorItem(com.dornetor.mod.FoxArmorMaterials.KNIGHT_IRON, net.minecraft.world.item.ArmorItem.Type.CHESTPLATE,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.CHESTPLATE.getDurability(15)),
                    KNIGHT_IRON_TEX));

    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.KnightArmorItem> IRON_KNIGHT_LEGGINGS = ITEMS.register("iron_knight_leggings",
            () -> new com.dornetor.mod.item.armor.KnightArmorItem(com.dornetor.mod.FoxArmorMaterials.KNIGHT_IRON, net.minecraft.world.item.ArmorItem.Type.LEGGINGS,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.LEGGINGS.getDurability(15)),
                    KNIGHT_IRON_TEX));

    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.KnightArmorItem> IRON_KNIGHT_BOOTS = ITEMS.register("iron_knight_boots",
            () -> new com.dornetor.mod.item.armor.KnightArmorItem(com.dornetor.mod.FoxArmorMaterials.KNIGHT_IRON, net.minecraft.world.item.ArmorItem.Type.BOOTS,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.BOOTS.getDurability(15)),
                    KNIGHT_IRON_TEX));
    /**
     * Gold knight armor uses a multiplier of 7, giving 77, 112, 105 and 91 uses across helmet,
     * chestplate, leggings and boots.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.KnightArmorItem> GOLD_KNIGHT_HELMET = ITEMS.register("gold_knight_helmet",
            () -> new com.dornetor.mod.item.armor.KnightArmorItem(com.dornetor.mod.FoxArmorMaterials.KNIGHT_GOLD, net.minecraft.world.item.ArmorItem.Type.HELMET,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.HELMET.getDurability(7)),
                    KNIGHT_GOLD_TEX));

    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.KnightArmorItem> GOLD_KNIGHT_CHESTPLATE = ITEMS.register("gold_knight_chestplate",
            () -> new com.dornetor.mod.item.armor.KnightArmorItem(com.dornetor.mod.FoxArmorMaterials.KNIGHT_GOLD, net.minecraft.world.item.ArmorItem.Type.CHESTPLATE,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.CHESTPLATE.getDurability(7)),
                    KNIGHT_GOLD_TEX));

    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.KnightArmorItem> GOLD_KNIGHT_LEGGINGS = ITEMS.register("gold_knight_leggings",
            () -> new com.dornetor.mod.item.armor.KnightArmorItem(com.dornetor.mod.FoxArmorMaterials.KNIGHT_GOLD, net.minecraft.world.item.ArmorItem.Type.LEGGINGS,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.LEGGINGS.getDurability(7)),
                    KNIGHT_GOLD_TEX));

    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.KnightArmorItem> GOLD_KNIGHT_BOOTS = ITEMS.register("gold_knight_boots",
            () -> new com.dornetor.mod.item.armor.KnightArmorItem(com.dornetor.mod.FoxArmorMaterials.KNIGHT_GOLD, net.minecraft.world.item.ArmorItem.Type.BOOTS,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.BOOTS.getDurability(7)),
                    KNIGHT_GOLD_TEX));
    /**
     * Diamond knight armor uses a multiplier of 33, giving 363, 528, 495 and 429 uses for the four
     * slots.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.KnightArmorItem> DIAMOND_KNIGHT_HELMET = ITEMS.register("diamond_knight_helmet",
            () -> new com.dornetor.mod.item.armor.KnightArmorItem(com.dornetor.mod.FoxArmorMaterials.KNIGHT_DIAMOND, net.minecraft.world.item.ArmorItem.Type.HELMET,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.HELMET.getDurability(33)),
                    KNIGHT_DIAMOND_TEX));

    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.KnightArmorItem> DIAMOND_KNIGHT_CHESTPLATE = ITEMS.register("diamond_knight_chestplate",
            () -> new com.dornetor.mod.item.armor.KnightArmorItem(com.dornetor.mod.FoxArmorMaterials.KNIGHT_DIAMOND, net.minecraft.world.item.ArmorItem.Type.CHESTPLATE,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.CHESTPLATE.getDurability(33)),
                    KNIGHT_DIAMOND_TEX));

    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.KnightArmorItem> DIAMOND_KNIGHT_LEGGINGS = ITEMS.register("diamond_knight_leggings",
            () -> new com.dornetor.mod.item.armor.KnightArmorItem(com.dornetor.mod.FoxArmorMaterials.KNIGHT_DIAMOND, net.minecraft.world.item.ArmorItem.Type.LEGGINGS,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.LEGGINGS.getDurability(33)),
                    KNIGHT_DIAMOND_TEX));

    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.KnightArmorItem> DIAMOND_KNIGHT_BOOTS = ITEMS.register("diamond_knight_boots",
            () -> new com.dornetor.mod.item.armor.KnightArmorItem(com.dornetor.mod.FoxArmorMaterials.KNIGHT_DIAMOND, net.minecraft.world.item.ArmorItem.Type.BOOTS,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.BOOTS.getDurability(33)),
                    KNIGHT_DIAMOND_TEX));
    /**
     * Netherite knight armor uses a multiplier of 37, giving 407, 592, 555 and 481 uses.
     * Durability here is set on the item properties, separately from the KNIGHT_NETHERITE material
     * passed alongside it.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.KnightArmorItem> NETHERITE_KNIGHT_HELMET = ITEMS.register("netherite_knight_helmet",
            () -> new com.dornetor.mod.item.armor.KnightArmorItem(com.dornetor.mod.FoxArmorMaterials.KNIGHT_NETHERITE, net.minecraft.world.item.ArmorItem.Type.HELMET,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.HELMET.getDurability(37)),
                    KNIGHT_NETHERITE_TEX));

    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.KnightArmorItem> NETHERITE_KNIGHT_CHESTPLATE = ITEMS.register("netherite_knight_chestplate",
            () -> new com.dornetor.mod.item.armor.KnightArmorItem(com.dornetor.mod.FoxArmorMaterials.KNIGHT_NETHERITE, net.minecraft.world.item.ArmorItem.Type.CHESTPLATE,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.CHESTPLATE.getDurability(37)),
                    KNIGHT_NETHERITE_TEX));

    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.KnightArmorItem> NETHERITE_KNIGHT_LEGGINGS = ITEMS.register("netherite_knight_leggings",
            () -> new com.dornetor.mod.item.armor.KnightArmorItem(com.dornetor.mod.FoxArmorMaterials.KNIGHT_NETHERITE, net.minecraft.world.item.ArmorItem.Type.LEGGINGS,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.LEGGINGS.getDurability(37)),
                    KNIGHT_NETHERITE_TEX));

    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.KnightArmorItem> NETHERITE_KNIGHT_BOOTS = ITEMS.register("netherite_knight_boots",
            () -> new com.dornetor.mod.item.armor.KnightArmorItem(com.dornetor.mod.FoxArmorMaterials.KNIGHT_NETHERITE, net.minecraft.world.item.ArmorItem.Type.BOOTS,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.BOOTS.getDurability(37)),
                    KNIGHT_NETHERITE_TEX));

    // Рыцарские мечи, копья и алебарды через SwordItem
    public static final net.neoforged.neoforge.registries.DeferredItem<net.minecraft.world.item.SwordItem> IRON_KNIGHT_SWORD = ITEMS.registerItem(
            "iron_knight_sword",
            p -> new net.minecraft.world.item.SwordItem(
                    net.minecraft.world.item.Tiers.IRON,
                    p.attributes(
                            net.minecraft.world.item.SwordItem.createAttributes(net.minecraft.world.item.Tiers.IRON, 3, -2.4f)
                    )
            )
    );

    /**
     * The spear has exactly the same tier, damage bonus and speed as the sword, so the two differ
     * only by registry name. Give it its own values if it should play differently. The arithmetic
     * is the same as for the sword: iron's tier bonus of 2 plus 3 plus the base 1 gives 6 damage,
     * at 1.6 attacks per second.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<net.minecraft.world.item.SwordItem> IRON_KNIGHT_SPEAR = ITEMS.registerItem(
            "iron_knight_spear",
            p -> new net.minecraft.world.item.SwordItem(
                    net.minecraft.world.item.Tiers.IRON,
                    p.attributes(
                            net.minecraft.world.item.SwordItem.createAttributes(net.minecraft.world.item.Tiers.IRON, 3, -2.4f)
                    )
            )
    );

    /**
     * The halberd also shares the sword's numbers exactly. registerItem passes a fresh Properties
     * into each lambda, so attributes set here do not leak into the other weapons.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<net.minecraft.world.item.SwordItem> IRON_KNIGHT_HALBERD = ITEMS.registerItem(
            "iron_knight_halberd",
            p -> new net.minecraft.world.item.SwordItem(
                    net.minecraft.world.item.Tiers.IRON,
                    p.attributes(
                            net.minecraft.world.item.SwordItem.createAttributes(net.minecraft.world.item.Tiers.IRON, 3, -2.4f)
                    )
            )
    );

    /**
     * For gold the tier bonus is 0, so 1 + 3 + 0 gives 4 damage at 1.6 attacks per second. The
     * tier also sets durability and enchantability, so gold weapons break much sooner than iron
     * ones.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<net.minecraft.world.item.SwordItem> GOLD_KNIGHT_SWORD = ITEMS.registerItem(
            "gold_knight_sword",
            p -> new net.minecraft.world.item.SwordItem(
                    net.minecraft.world.item.Tiers.GOLD,
                    p.attributes(
                            net.minecraft.world.item.SwordItem.createAttributes(net.minecraft.world.item.Tiers.GOLD, 3, -2.4f)
                    )
            )
    );

    /**
     * Same stats as the gold sword. Only the registry name differs.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<net.minecraft.world.item.SwordItem> GOLD_KNIGHT_SPEAR = ITEMS.registerItem(
            "gold_knight_spear",
            p -> new net.minecraft.world.item.SwordItem(
                    net.minecraft.world.item.Tiers.GOLD,
                    p.attributes(
                            net.minecraft.world.item.SwordItem.createAttributes(net.minecraft.world.item.Tiers.GOLD, 3, -2.4f)
                    )
            )
    );

    /**
     * Same stats as the gold sword. Only the registry name differs.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<net.minecraft.world.item.SwordItem> GOLD_KNIGHT_HALBERD = ITEMS.registerItem(
            "gold_knight_halberd",
            p -> new net.minecraft.world.item.SwordItem(
                    net.minecraft.world.item.Tiers.GOLD,
                    p.attributes(
                            net.minecraft.world.item.SwordItem.createAttributes(net.minecraft.world.item.Tiers.GOLD, 3, -2.4f)
                    )
            )
    );

    /**
     * For diamond the tier bonus is 3, so 1 + 3 + 3 gives 7 damage at 1.6 attacks per second.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<net.minecraft.world.item.SwordItem> DIAMOND_KNIGHT_SWORD = ITEMS.registerItem(
            "diamond_knight_sword",
            p -> new net.minecraft.world.item.SwordItem(
                    net.minecraft.world.item.Tiers.DIAMOND,
                    p.attributes(
                            net.minecraft.world.item.SwordItem.createAttributes(net.minecraft.world.item.Tiers.DIAMOND, 3, -2.4f)
                    )
            )
    );

    /**
     * Same stats as the diamond sword. Only the registry name differs.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<net.minecraft.world.item.SwordItem> DIAMOND_KNIGHT_SPEAR = ITEMS.registerItem(
            "diamond_knight_spear",
            p -> new net.minecraft.world.item.SwordItem(
                    net.minecraft.world.item.Tiers.DIAMOND,
                    p.attributes(
                            net.minecraft.world.item.SwordItem.createAttributes(net.minecraft.world.item.Tiers.DIAMOND, 3, -2.4f)
                    )
            )
    );

    /**
     * Same stats as the diamond sword. Only the registry name differs.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<net.minecraft.world.item.SwordItem> DIAMOND_KNIGHT_HALBERD = ITEMS.registerItem(
            "diamond_knight_halberd",
            p -> new net.minecraft.world.item.SwordItem(
                    net.minecraft.world.item.Tiers.DIAMOND,
                    p.attributes(
                            net.minecraft.world.item.SwordItem.createAttributes(net.minecraft.world.item.Tiers.DIAMOND, 3, -2.4f)
                    )
            )
    );

    /**
     * For netherite the tier bonus is 4, so 1 + 3 + 4 gives 8 damage at 1.6 attacks per second.
     * The tier passed to SwordItem and the tier passed to createAttributes must match, otherwise
     * durability and damage come from different tiers.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<net.minecraft.world.item.SwordItem> NETHERITE_KNIGHT_SWORD = ITEMS.registerItem(
            "netherite_knight_sword",
            p -> new net.minecraft.world.item.SwordItem(
                    net.minecraft.world.item.Tiers.NETHERITE,
                    p.attributes(
                            net.minecraft.world.item.SwordItem.createAttributes(net.minecraft.world.item.Tiers.NETHERITE, 3, -2.4f)
                    )
            )
    );

    /**
     * Same stats as the netherite sword. Only the registry name differs.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<net.minecraft.world.item.SwordItem> NETHERITE_KNIGHT_SPEAR = ITEMS.registerItem(
            "netherite_knight_spear",
            p -> new net.minecraft.world.item.SwordItem(
                    net.minecraft.world.item.Tiers.NETHERITE,
                    p.attributes(
                            net.minecraft.world.item.SwordItem.createAttributes(net.minecraft.world.item.Tiers.NETHERITE, 3, -2.4f)
                    )
            )
    );

    /**
     * Same stats as the netherite sword. Only the registry name differs.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<net.minecraft.world.item.SwordItem> NETHERITE_KNIGHT_HALBERD = ITEMS.registerItem(
            "netherite_knight_halberd",
            p -> new net.minecraft.world.item.SwordItem(
                    net.minecraft.world.item.Tiers.NETHERITE,
                    p.attributes(
                            net.minecraft.world.item.SwordItem.createAttributes(net.minecraft.world.item.Tiers.NETHERITE, 3, -2.4f)
                    )
            )
    );

    // Бардские инструменты через SwordItem
    public static final net.neoforged.neoforge.registries.DeferredItem<net.minecraft.world.item.SwordItem> IRON_BARD_FLUTE = ITEMS.registerItem(
            "iron_bard_flute",
            p -> new net.minecraft.world.item.SwordItem(
                    net.minecraft.world.item.Tiers.IRON,
                    p.attributes(
                            net.minecraft.world.item.SwordItem.createAttributes(net.minecraft.world.item.Tiers.IRON, 3, -2.4f)
                    )
            )
    );

    /**
     * The bard instruments are plain SwordItems with the same 3 / -2.4 attributes as the knight
     * weapons. For iron that means 6 damage at 1.6 attacks per second. Nothing in this class gives
     * them any behaviour beyond that of a sword.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<net.minecraft.world.item.SwordItem> IRON_BARD_GUITAR = ITEMS.registerItem(
            "iron_bard_guitar",
            p -> new net.minecraft.world.item.SwordItem(
                    net.minecraft.world.item.Tiers.IRON,
                    p.attributes(
                            net.minecraft.world.item.SwordItem.createAttributes(net.minecraft.world.item.Tiers.IRON, 3, -2.4f)
                    )
            )
    );

    /**
     * Same stats as the iron flute. The registry path is spelled "lira", and renaming it would
     * change the item id used in saved worlds and in asset lookups.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<net.minecraft.world.item.SwordItem> IRON_BARD_LIRA = ITEMS.registerItem(
            "iron_bard_lira",
            p -> new net.minecraft.world.item.SwordItem(
                    net.minecraft.world.item.Tiers.IRON,
                    p.attributes(
                            net.minecraft.world.item.SwordItem.createAttributes(net.minecraft.world.item.Tiers.IRON, 3, -2.4f)
                    )
            )
    );

    /**
     * Gold instruments deal 4 damage at 1.6 attacks per second.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<net.minecraft.world.item.SwordItem> GOLD_BARD_FLUTE = ITEMS.registerItem(
            "gold_bard_flute",
            p -> new net.minecraft.world.item.SwordItem(
                    net.minecraft.world.item.Tiers.GOLD,
                    p.attributes(
                            net.minecraft.world.item.SwordItem.createAttributes(net.minecraft.world.item.Tiers.GOLD, 3, -2.4f)
                    )
            )
    );

    /**
     * Same stats as the gold flute.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<net.minecraft.world.item.SwordItem> GOLD_BARD_GUITAR = ITEMS.registerItem(
            "gold_bard_guitar",
            p -> new net.minecraft.world.item.SwordItem(
                    net.minecraft.world.item.Tiers.GOLD,
                    p.attributes(
                            net.minecraft.world.item.SwordItem.createAttributes(net.minecraft.world.item.Tiers.GOLD, 3, -2.4f)
                    )
            )
    );

    /**
     * Same stats as the gold flute.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<net.minecraft.world.item.SwordItem> GOLD_BARD_LIRA = ITEMS.registerItem(
            "gold_bard_lira",
            p -> new net.minecraft.world.item.SwordItem(
                    net.minecraft.world.item.Tiers.GOLD,
                    p.attributes(
                            net.minecraft.world.item.SwordItem.createAttributes(net.minecraft.world.item.Tiers.GOLD, 3, -2.4f)
                    )
            )
    );

    /**
     * Diamond instruments deal 7 damage at 1.6 attacks per second.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<net.minecraft.world.item.SwordItem> DIAMOND_BARD_FLUTE = ITEMS.registerItem(
            "diamond_bard_flute",
            p -> new net.minecraft.world.item.SwordItem(
                    net.minecraft.world.item.Tiers.DIAMOND,
                    p.attributes(
                            net.minecraft.world.item.SwordItem.createAttributes(net.minecraft.world.item.Tiers.DIAMOND, 3, -2.4f)
                    )
            )
    );

    /**
     * Same stats as the diamond flute.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<net.minecraft.world.item.SwordItem> DIAMOND_BARD_GUITAR = ITEMS.registerItem(
            "diamond_bard_guitar",
            p -> new net.minecraft.world.item.SwordItem(
                    net.minecraft.world.item.Tiers.DIAMOND,
                    p.attributes(
                            net.minecraft.world.item.SwordItem.createAttributes(net.minecraft.world.item.Tiers.DIAMOND, 3, -2.4f)
                    )
            )
    );

    /**
     * Same stats as the diamond flute.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<net.minecraft.world.item.SwordItem> DIAMOND_BARD_LIRA = ITEMS.registerItem(
            "diamond_bard_lira",
            p -> new net.minecraft.world.item.SwordItem(
                    net.minecraft.world.item.Tiers.DIAMOND,
                    p.attributes(
                            net.minecraft.world.item.SwordItem.createAttributes(net.minecraft.world.item.Tiers.DIAMOND, 3, -2.4f)
                    )
            )
    );

    /**
     * Netherite instruments deal 8 damage at 1.6 attacks per second. They exist even though no
     * netherite bard armor is registered in this class.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<net.minecraft.world.item.SwordItem> NETHERITE_BARD_FLUTE = ITEMS.registerItem(
            "netherite_bard_flute",
            p -> new net.minecraft.world.item.SwordItem(
                    net.minecraft.world.item.Tiers.NETHERITE,
                    p.attributes(
                            net.minecraft.world.item.SwordItem.createAttributes(net.minecraft.world.item.Tiers.NETHERITE, 3, -2.4f)
                    )
            )
    );

    /**
     * Same stats as the netherite flute.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<net.minecraft.world.item.SwordItem> NETHERITE_BARD_GUITAR = ITEMS.registerItem(
            "netherite_bard_guitar",
            p -> new net.minecraft.world.item.SwordItem(
                    net.minecraft.world.item.Tiers.NETHERITE,
                    p.attributes(
                            net.minecraft.world.item.SwordItem.createAttributes(net.minecraft.world.item.Tiers.NETHERITE, 3, -2.4f)
                    )
            )
    );

    /**
     * Same stats as the netherite flute.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<net.minecraft.world.item.SwordItem> NETHERITE_BARD_LIRA = ITEMS.registerItem(
            "netherite_bard_lira",
            p -> new net.minecraft.world.item.SwordItem(
                    net.minecraft.world.item.Tiers.NETHERITE,
                    p.attributes(
                            net.minecraft.world.item.SwordItem.createAttributes(net.minecraft.world.item.Tiers.NETHERITE, 3, -2.4f)
                    )
            )
    );
    /**
     * Bard armor reuses the knight durability multipliers, 15 for iron, giving 165, 240, 225 and
     * 195 uses. It differs from knight armor only in its material, its class and its texture.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.BardArmorItem> IRON_BARD_HELMET = ITEMS.register("iron_bard_helmet",
            () -> new com.dornetor.mod.item.armor.BardArmorItem(com.dornetor.mod.FoxArmorMaterials.BARD_IRON, net.minecraft.world.item.ArmorItem.Type.HELMET,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.HELMET.getDurability(15)),
                    BARD_IRON_TEX));
    /**
     * The slot type must match in both the constructor and the getDurability call. A mismatch
     * would give this piece another slot's durability.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.BardArmorItem> IRON_BARD_CHESTPLATE = ITEMS.register("iron_bard_chestplate",
            () -> new com.dornetor.mod.item.armor.BardArmorItem(com.dornetor.mod.FoxArmorMaterials.BARD_IRON, net.minecraft.world.item.ArmorItem.Type.CHESTPLATE,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.CHESTPLATE.getDurability(15)),
                    BARD_IRON_TEX));
    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.BardArmorItem> IRON_BARD_LEGGINGS = ITEMS.register("iron_bard_leggings",
            () -> new com.dornetor.mod.item.armor.BardArmorItem(com.dornetor.mod.FoxArmorMaterials.BARD_IRON, net.minecraft.world.item.ArmorItem.Type.LEGGINGS,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.LEGGINGS.getDurability(15)),
                    BARD_IRON_TEX));
    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.BardArmorItem> IRON_BARD_BOOTS = ITEMS.register("iron_bard_boots",
            () -> new com.dornetor.mod.item.armor.BardArmorItem(com.dornetor.mod.FoxArmorMaterials.BARD_IRON, net.minecraft.world.item.ArmorItem.Type.BOOTS,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.BOOTS.getDurability(15)),
                    BARD_IRON_TEX));

    /**
     * Gold bard armor uses a multiplier of 7, giving 77, 112, 105 and 91 uses.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.BardArmorItem> GOLD_BARD_HELMET = ITEMS.register("gold_bard_helmet",
            () -> new com.dornetor.mod.item.armor.BardArmorItem(com.dornetor.mod.FoxArmorMaterials.BARD_GOLD, net.minecraft.world.item.ArmorItem.Type.HELMET,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.HELMET.getDurability(7)),
                    BARD_GOLD_TEX));
    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.BardArmorItem> GOLD_BARD_CHESTPLATE = ITEMS.register("gold_bard_chestplate",
            () -> new com.dornetor.mod.item.armor.BardArmorItem(com.dornetor.mod.FoxArmorMaterials.BARD_GOLD, net.minecraft.world.item.ArmorItem.Type.CHESTPLATE,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.CHESTPLATE.getDurability(7)),
                    BARD_GOLD_TEX));
    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.BardArmorItem> GOLD_BARD_LEGGINGS = ITEMS.register("gold_bard_leggings",
            () -> new com.dornetor.mod.item.armor.BardArmorItem(com.dornetor.mod.FoxArmorMaterials.BARD_GOLD, net.minecraft.world.item.ArmorItem.Type.LEGGINGS,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.LEGGINGS.getDurability(7)),
                    BARD_GOLD_TEX));
    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.BardArmorItem> GOLD_BARD_BOOTS = ITEMS.register("gold_bard_boots",
            () -> new com.dornetor.mod.item.armor.BardArmorItem(com.dornetor.mod.FoxArmorMaterials.BARD_GOLD, net.minecraft.world.item.ArmorItem.Type.BOOTS,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.BOOTS.getDurability(7)),
                    BARD_GOLD_TEX));

    /**
     * Diamond bard armor uses a multiplier of 33, giving 363, 528, 495 and 429 uses. Bard armor is
     * registered here only for iron, gold and diamond.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.BardArmorItem> DIAMOND_BARD_HELMET = ITEMS.register("diamond_bard_helmet",
            () -> new com.dornetor.mod.item.armor.BardArmorItem(com.dornetor.mod.FoxArmorMaterials.BARD_DIAMOND, net.minecraft.world.item.ArmorItem.Type.HELMET,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.HELMET.getDurability(33)),
                    BARD_DIAMOND_TEX));
    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.BardArmorItem> DIAMOND_BARD_CHESTPLATE = ITEMS.register("diamond_bard_chestplate",
            () -> new com.dornetor.mod.item.armor.BardArmorItem(com.dornetor.mod.FoxArmorMaterials.BARD_DIAMOND, net.minecraft.world.item.ArmorItem.Type.CHESTPLATE,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.CHESTPLATE.getDurability(33)),
                    BARD_DIAMOND_TEX));
    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.BardArmorItem> DIAMOND_BARD_LEGGINGS = ITEMS.register("diamond_bard_leggings",
            () -> new com.dornetor.mod.item.armor.BardArmorItem(com.dornetor.mod.FoxArmorMaterials.BARD_DIAMOND, net.minecraft.world.item.ArmorItem.Type.LEGGINGS,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.LEGGINGS.getDurability(33)),
                    BARD_DIAMOND_TEX));
    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.BardArmorItem> DIAMOND_BARD_BOOTS = ITEMS.register("diamond_bard_boots",
            () -> new com.dornetor.mod.item.armor.BardArmorItem(com.dornetor.mod.FoxArmorMaterials.BARD_DIAMOND, net.minecraft.world.item.ArmorItem.Type.BOOTS,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.BOOTS.getDurability(33)),
                    BARD_DIAMOND_TEX));
}
