package com.dornetor.mod;
import com.dornetor.mod.item.armor.BardArmorItem;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public class FoxItems {
    /**
     * Every item here is created lazily by this register, only when the item registry event fires.
     * The namespace must equal the mod id, or registration fails and item ids and asset paths stop
     * matching. ITEMS has to be attached to the mod event bus, or none of these holders ever
     * resolve.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("foxdeathmod");

    // ================= TEXTURES =================
    private static final ResourceLocation BARD_NETHERITE_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/bard_netherite.png");

    /**
     * Registry names must be unique within the namespace and lowercase. They also form the item id
     * used by model, texture, recipe and lang files, so renaming one orphans those assets and any
     * stacks already saved in worlds. registerItem hands the lambda a fresh Item.Properties, so
     * each item gets its own attributes.
     */
    public static final DeferredItem<SwordItem> IRON_CLERIC_CENSER = ITEMS.registerItem(
            "iron_cleric_censer",
            (props) -> new SwordItem(Tiers.IRON, props.attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4F))));
    public static final DeferredItem<SwordItem> IRON_CLERIC_MACE = ITEMS.registerItem(
            "iron_cleric_mace",
            (props) -> new SwordItem(Tiers.IRON, props.attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4F))));
    public static final DeferredItem<SwordItem> IRON_CLERIC_STAFF = ITEMS.registerItem(
            "iron_cleric_staff",
            (props) -> new SwordItem(Tiers.IRON, props.attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4F))));

    /**
     * Same bonus and speed as iron, with only the tier changed. Gold's tier bonus is 0, so these
     * hit for 1 + 0 + 3 = 4 and keep gold's low durability and high enchantability.
     */
    public static final DeferredItem<SwordItem> GOLD_CLERIC_CENSER = ITEMS.registerItem(
            "gold_cleric_censer",
            (props) -> new SwordItem(Tiers.GOLD, props.attributes(SwordItem.createAttributes(Tiers.GOLD, 3, -2.4F))));
    public static final DeferredItem<SwordItem> GOLD_CLERIC_MACE = ITEMS.registerItem(
            "gold_cleric_mace",
            (props) -> new SwordItem(Tiers.GOLD, props.attributes(SwordItem.createAttributes(Tiers.GOLD, 3, -2.4F))));
    public static final DeferredItem<SwordItem> GOLD_CLERIC_STAFF = ITEMS.registerItem(
            "gold_cleric_staff",
            (props) -> new SwordItem(Tiers.GOLD, props.attributes(SwordItem.createAttributes(Tiers.GOLD, 3, -2.4F))));

    /**
     * Diamond's tier bonus is 3, giving 1 + 3 + 3 = 7 attack damage at 1.6 speed.
     */
    public static final DeferredItem<SwordItem> DIAMOND_CLERIC_CENSER = ITEMS.registerItem(
            "diamond_cleric_censer",
            (props) -> new SwordItem(Tiers.DIAMOND, props.attributes(SwordItem.createAttributes(Tiers.DIAMOND, 3, -2.4F))));
    public static final DeferredItem<SwordItem> DIAMOND_CLERIC_MACE = ITEMS.registerItem(
            "diamond_cleric_mace",
            (props) -> new SwordItem(Tiers.DIAMOND, props.attributes(SwordItem.createAttributes(Tiers.DIAMOND, 3, -2.4F))));
    public static final DeferredItem<SwordItem> DIAMOND_CLERIC_STAFF = ITEMS.registerItem(
            "diamond_cleric_staff",
            (props) -> new SwordItem(Tiers.DIAMOND, props.attributes(SwordItem.createAttributes(Tiers.DIAMOND, 3, -2.4F))));

    /**
     * Netherite's tier bonus is 4, giving 1 + 4 + 3 = 8 attack damage. The tier also supplies
     * netherite durability.
     */
    public static final DeferredItem<SwordItem> NETHERITE_CLERIC_CENSER = ITEMS.registerItem(
            "netherite_cleric_censer",
            (props) -> new SwordItem(Tiers.NETHERITE, props.attributes(SwordItem.createAttributes(Tiers.NETHERITE, 3, -2.4F))));
    public static final DeferredItem<SwordItem> NETHERITE_CLERIC_MACE = ITEMS.registerItem(
            "netherite_cleric_mace",
            (props) -> new SwordItem(Tiers.NETHERITE, props.attributes(SwordItem.createAttributes(Tiers.NETHERITE, 3, -2.4F))));
    public static final DeferredItem<SwordItem> NETHERITE_CLERIC_STAFF = ITEMS.registerItem(
            "netherite_cleric_staff",
            (props) -> new SwordItem(Tiers.NETHERITE, props.attributes(SwordItem.createAttributes(Tiers.NETHERITE, 3, -2.4F))));

    /**
     * Mage weapons share the exact stats of the cleric weapons of the same tier. Only the registry
     * name tells them apart, so any difference in behaviour has to come from elsewhere.
     */
    public static final DeferredItem<SwordItem> IRON_MAGE_LANTERN = ITEMS.registerItem(
            "iron_mage_lantern",
            (props) -> new SwordItem(Tiers.IRON, props.attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4F))));
    public static final DeferredItem<SwordItem> IRON_MAGE_STAFF = ITEMS.registerItem(
            "iron_mage_staff",
            (props) -> new SwordItem(Tiers.IRON, props.attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4F))));
    public static final DeferredItem<SwordItem> IRON_MAGE_SCYTHE = ITEMS.registerItem(
            "iron_mage_scythe",
            (props) -> new SwordItem(Tiers.IRON, props.attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4F))));

    /**
     * register, unlike registerItem, does not supply Properties, so each armor piece builds its
     * own. The supplier only runs during registration. That is why
     * FoxArmorMaterials.BARD_NETHERITE has to be registered and resolvable by then.
     */
    public static final DeferredItem<BardArmorItem> NETHERITE_BARD_HELMET = ITEMS.register(
            "netherite_bard_helmet",
            () -> new BardArmorItem(
                    FoxArmorMaterials.BARD_NETHERITE,
                    ArmorItem.Type.HELMET,
                    new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(37)),
                    BARD_NETHERITE_TEX
            )
    );
    public static final DeferredItem<BardArmorItem> NETHERITE_BARD_CHESTPLATE = ITEMS.register(
            "netherite_bard_chestplate",
            () -> new BardArmorItem(
                    FoxArmorMaterials.BARD_NETHERITE,
                    ArmorItem.Type.CHESTPLATE,
                    new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(37)),
                    BARD_NETHERITE_TEX
            )
    );
    public static final DeferredItem<BardArmorItem> NETHERITE_BARD_LEGGINGS = ITEMS.register(
            "netherite_bard_leggings",
            () -> new BardArmorItem(
                    FoxArmorMaterials.BARD_NETHERITE,
                    ArmorItem.Type.LEGGINGS,
                    new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(37)),
                    BARD_NETHERITE_TEX
            )
    );
    public static final DeferredItem<BardArmorItem> NETHERITE_BARD_BOOTS = ITEMS.register(
            "netherite_bard_boots",
            () -> new BardArmorItem(
                    FoxArmorMaterials.BARD_NETHERITE,
                    ArmorItem.Type.BOOTS,
                    new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(37)),
                    BARD_NETHERITE_TEX
            )
    );

    /**
     * Tabs live in their own registry, so they need a second register with the same namespace. It
     * also has to be attached to the mod event bus, separately from ITEMS.
     */
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "foxdeathmod");

    /**
     * The tab id and the translation key below are independent strings. The key must exist in the
     * lang files, or the raw key is shown as the title.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TISSU_TAB =
            TABS.register("tissu_tab", () ->
                    CreativeModeTab.builder()
                            .title(Component.translatable("itemGroup.foxdeathmod.tissu"))
                            .icon(() -> NETHERITE_MAGE_HAT.get().getDefaultInstance())
                            .displayItems((params, output) -> {

                                // ======== CLERIC ========
                                output.accept(IRON_CLERIC_CENSER);
                                // Items are grouped by class, then by tier from iron to netherite,
                                // then by kind. New tiers or pieces should follow the same order
                                // to keep the layout consistent.
                                output.accept(IRON_CLERIC_MACE);
                                output.accept(IRON_CLERIC_STAFF);

                                output.accept(GOLD_CLERIC_CENSER);
                                output.accept(GOLD_CLERIC_MACE);
                                output.accept(GOLD_CLERIC_STAFF);

                                output.accept(DIAMOND_CLERIC_CENSER);
                                output.accept(DIAMOND_CLERIC_MACE);
                                output.accept(DIAMOND_CLERIC_STAFF);

                                output.accept(NETHERITE_CLERIC_CENSER);
                                output.accept(NETHERITE_CLERIC_MACE);
                                output.accept(NETHERITE_CLERIC_STAFF);

                                // Клерик — броня тоже сюда
                                output.accept(IRON_CLERIC_HELMET);
                                // Cleric armor is listed right after cleric weapons so each class
                                // stays contiguous in the tab.
                                output.accept(IRON_CLERIC_CHESTPLATE);
                                output.accept(IRON_CLERIC_LEGGINGS);
                                output.accept(IRON_CLERIC_BOOTS);

                                output.accept(GOLD_CLERIC_HELMET);
                                output.accept(GOLD_CLERIC_CHESTPLATE);
                                output.accept(GOLD_CLERIC_LEGGINGS);
                                output.accept(GOLD_CLERIC_BOOTS);

                                output.accept(DIAMOND_CLERIC_HELMET);
                                output.accept(DIAMOND_CLERIC_CHESTPLATE);
                                output.accept(DIAMOND_CLERIC_LEGGINGS);
                                output.accept(DIAMOND_CLERIC_BOOTS);

                                output.accept(NETHERITE_CLERIC_HELMET);
                                output.accept(NETHERITE_CLERIC_CHESTPLATE);
                                output.accept(NETHERITE_CLERIC_LEGGINGS);
                                output.accept(NETHERITE_CLERIC_BOOTS);

                                // ======== MAGE ========
                                output.accept(IRON_MAGE_LANTERN);
                                output.accept(IRON_MAGE_STAFF);
                                output.accept(IRON_MAGE_SCYTHE);

                                output.accept(GOLD_MAGE_LANTERN);
                                output.accept(GOLD_MAGE_STAFF);
                                output.accept(GOLD_MAGE_SCYTHE);

                                output.accept(DIAMOND_MAGE_LANTERN);
                                output.accept(DIAMOND_MAGE_STAFF);
                                output.accept(DIAMOND_MAGE_SCYTHE);

                                output.accept(NETHERITE_MAGE_LANTERN);
                                output.accept(NETHERITE_MAGE_STAFF);
                                output.accept(NETHERITE_MAGE_SCYTHE);

                                // --- Mage armor ---
                                // Iron Mage Silk
                                output.accept(IRON_MAGE_HAT);
                                output.accept(IRON_MAGE_CHESTPLATE);
                                output.accept(IRON_MAGE_LEGGINGS);
                                output.accept(IRON_MAGE_BOOTS);

                                // --- Gold Mage Silk ---
                                output.accept(GOLD_MAGE_HAT);
                                output.accept(GOLD_MAGE_CHESTPLATE);
                                output.accept(GOLD_MAGE_LEGGINGS);
                                output.accept(GOLD_MAGE_BOOTS);

                                // --- Diamond Mage Silk ---
                                output.accept(DIAMOND_MAGE_HAT);
                                output.accept(DIAMOND_MAGE_CHESTPLATE);
                                output.accept(DIAMOND_MAGE_LEGGINGS);
                                output.accept(DIAMOND_MAGE_BOOTS);

                                // --- Netherite Mage Silk ---
                                output.accept(NETHERITE_MAGE_HAT);
                                output.accept(NETHERITE_MAGE_CHESTPLATE);
                                output.accept(NETHERITE_MAGE_LEGGINGS);
                                output.accept(NETHERITE_MAGE_BOOTS);

                                // ======== BARD ========
                                output.accept(IRON_BARD_FLUTE);
                                output.accept(IRON_BARD_GUITAR);
                                output.accept(IRON_BARD_LIRA);

                                output.accept(GOLD_BARD_FLUTE);
                                output.accept(GOLD_BARD_GUITAR);
                                output.accept(GOLD_BARD_LIRA);

                                output.accept(DIAMOND_BARD_FLUTE);
                                output.accept(DIAMOND_BARD_GUITAR);
                                output.accept(DIAMOND_BARD_LIRA);

                                output.accept(NETHERITE_BARD_FLUTE);
                                output.accept(NETHERITE_BARD_GUITAR);
                                output.accept(NETHERITE_BARD_LIRA);

                                // Броня барда — тоже сюда
                                output.accept(IRON_BARD_HELMET);
                                output.accept(IRON_BARD_CHESTPLATE);
                                output.accept(IRON_BARD_LEGGINGS);
                                output.accept(IRON_BARD_BOOTS);

                                output.accept(GOLD_BARD_HELMET);
                                output.accept(GOLD_BARD_CHESTPLATE);
                                output.accept(GOLD_BARD_LEGGINGS);
                                output.accept(GOLD_BARD_BOOTS);

                                output.accept(DIAMOND_BARD_HELMET);
                                output.accept(DIAMOND_BARD_CHESTPLATE);
                                output.accept(DIAMOND_BARD_LEGGINGS);
                                output.accept(DIAMOND_BARD_BOOTS);

                                // These four are the bard armor pieces registered above. They
                                // appear last, which keeps the netherite set at the end of the
                                // bard block like every other tier.
                                output.accept(NETHERITE_BARD_HELMET);
                                output.accept(NETHERITE_BARD_CHESTPLATE);
                                output.accept(NETHERITE_BARD_LEGGINGS);
                                output.accept(NETHERITE_BARD_BOOTS);
                            })
                            .build()
            );
    // <<< конец Tissu таба >>>
    // ======================= PLAQUE TAB (Warrior / Paladin / Knight / Berserk) =======================
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> PLAQUE_TAB =
            TABS.register("plaque_tab", () ->
                    CreativeModeTab.builder()
                            .title(Component.translatable("itemGroup.foxdeathmod.plaque"))
                            .icon(() -> NETHERITE_PALADIN_GREATSWORD.get().getDefaultInstance())
                            .displayItems((params, output) -> {

                                // === Berserk Weapons ===
                                output.accept(IRON_BERSERK_BATTLE_AXE);
                                output.accept(IRON_BERSERK_BATTLE_HAMMER);
                                output.accept(IRON_BERSERK_CLAWS);

                                output.accept(GOLD_BERSERK_BATTLE_AXE);
                                output.accept(GOLD_BERSERK_BATTLE_HAMMER);
                                output.accept(GOLD_BERSERK_CLAWS);

                                output.accept(DIAMOND_BERSERK_BATTLE_AXE);
                                output.accept(DIAMOND_BERSERK_BATTLE_HAMMER);
                                output.accept(DIAMOND_BERSERK_CLAWS);

                                output.accept(NETHERITE_BERSERK_BATTLE_AXE);
                                output.accept(NETHERITE_BERSERK_BATTLE_HAMMER);
                                output.accept(NETHERITE_BERSERK_CLAWS);

                                // === Warrior Armor ===
                                output.accept(IRON_WARRIOR_HELMET);
                                output.accept(IRON_WARRIOR_CHESTPLATE);
                                output.accept(IRON_WARRIOR_LEGGINGS);
                                output.accept(IRON_WARRIOR_BOOTS);

                                output.accept(GOLD_WARRIOR_HELMET);
                                output.accept(GOLD_WARRIOR_CHESTPLATE);
                                output.accept(GOLD_WARRIOR_LEGGINGS);
                                output.accept(GOLD_WARRIOR_BOOTS);

                                output.accept(DIAMOND_WARRIOR_HELMET);
                                output.accept(DIAMOND_WARRIOR_CHESTPLATE);
                                output.accept(DIAMOND_WARRIOR_LEGGINGS);
                                output.accept(DIAMOND_WARRIOR_BOOTS);

                                output.accept(NETHERITE_WARRIOR_HELMET);
                                output.accept(NETHERITE_WARRIOR_CHESTPLATE);
                                output.accept(NETHERITE_WARRIOR_LEGGINGS);
                                output.accept(NETHERITE_WARRIOR_BOOTS);

                                // === Paladin Weapons ===
                                output.accept(IRON_PALADIN_GREATSWORD);
                                output.accept(IRON_PALADIN_MACE);
                                // Shields go through output.accept just like weapons. The tab does
                                // not care about item type, only the order of the calls.
                                output.accept(IRON_PALADIN_SHIELD);

                                output.accept(GOLD_PALADIN_GREATSWORD);
                                output.accept(GOLD_PALADIN_MACE);
                                output.accept(GOLD_PALADIN_SHIELD);

                                output.accept(DIAMOND_PALADIN_GREATSWORD);
                                output.accept(DIAMOND_PALADIN_MACE);
                                output.accept(DIAMOND_PALADIN_SHIELD);

                                output.accept(NETHERITE_PALADIN_GREATSWORD);
                                output.accept(NETHERITE_PALADIN_MACE);
                                output.accept(NETHERITE_PALADIN_SHIELD);

                                // === Paladin Armor ===
                                output.accept(IRON_PALADIN_HELMET);
                                output.accept(IRON_PALADIN_CHESTPLATE);
                                output.accept(IRON_PALADIN_LEGGINGS);
                                output.accept(IRON_PALADIN_BOOTS);

                                output.accept(GOLD_PALADIN_HELMET);
                                output.accept(GOLD_PALADIN_CHESTPLATE);
                                output.accept(GOLD_PALADIN_LEGGINGS);
                                output.accept(GOLD_PALADIN_BOOTS);

                                output.accept(DIAMOND_PALADIN_HELMET);
                                output.accept(DIAMOND_PALADIN_CHESTPLATE);
                                output.accept(DIAMOND_PALADIN_LEGGINGS);
                                output.accept(DIAMOND_PALADIN_BOOTS);

                                output.accept(NETHERITE_PALADIN_HELMET);
                                output.accept(NETHERITE_PALADIN_CHESTPLATE);
                                output.accept(NETHERITE_PALADIN_LEGGINGS);
                                output.accept(NETHERITE_PALADIN_BOOTS);

                                // === Knight Weapons ===
                                output.accept(IRON_KNIGHT_SWORD);
                                output.accept(IRON_KNIGHT_SPEAR);
                                output.accept(IRON_KNIGHT_HALBERD);

                                output.accept(GOLD_KNIGHT_SWORD);
                                output.accept(GOLD_KNIGHT_SPEAR);
                                output.accept(GOLD_KNIGHT_HALBERD);

                                output.accept(DIAMOND_KNIGHT_SWORD);
                                output.accept(DIAMOND_KNIGHT_SPEAR);
                                output.accept(DIAMOND_KNIGHT_HALBERD);

                                output.accept(NETHERITE_KNIGHT_SWORD);
                                output.accept(NETHERITE_KNIGHT_SPEAR);
                                output.accept(NETHERITE_KNIGHT_HALBERD);

                                // === Knight Armor ===
                                output.accept(IRON_KNIGHT_HELMET);
                                output.accept(IRON_KNIGHT_CHESTPLATE);
                                output.accept(IRON_KNIGHT_LEGGINGS);
                                output.accept(IRON_KNIGHT_BOOTS);

                                output.accept(GOLD_KNIGHT_HELMET);
                                output.accept(GOLD_KNIGHT_CHESTPLATE);
                                output.accept(GOLD_KNIGHT_LEGGINGS);
                                output.accept(GOLD_KNIGHT_BOOTS);

                                output.accept(DIAMOND_KNIGHT_HELMET);
                                output.accept(DIAMOND_KNIGHT_CHESTPLATE);
                                output.accept(DIAMOND_KNIGHT_LEGGINGS);
                                output.accept(DIAMOND_KNIGHT_BOOTS);

                                output.accept(NETHERITE_KNIGHT_HELMET);
                                output.accept(NETHERITE_KNIGHT_CHESTPLATE);
                                output.accept(NETHERITE_KNIGHT_LEGGINGS);
                                output.accept(NETHERITE_KNIGHT_BOOTS);
                            })
                            .build()
            );
}
