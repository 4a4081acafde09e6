package com.dornetor.mod;

import com.dornetor.mod.entity.IronOreNodeEntity;
import com.dornetor.mod.item.BagItem;
import com.dornetor.mod.item.IronOreNodePlacerItem;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Holds every item and creative tab of the mod under the "foxdeathmod" namespace. All fields are
 * static, so loading the class to call register(bus) queues every entry before the registers are
 * attached to the bus.
 */
public class FoxItems {

    /**
     * Each entry only queues a supplier here. The item object is built later, during the registry
     * event, so no DeferredItem may be read with get() during class init.
     */
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("foxdeathmod");

    /**
     * Tabs go in their own register because they belong to a separate built-in registry. Each tab
     * has a stable id, and its title is a translation key that the language files must define.
     */
    public static final DeferredRegister<net.minecraft.world.item.CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "foxdeathmod");

    /**
     * This must stay above VFX_FRAMES. Static fields run in text order, so registerVfxFrames reads
     * this array only after it is set; moved below, the loop would see null and class loading
     * would fail.
     */
    private static final String[] VFX_FRAME_NAMES = buildVfxFrameNames();

    // ── Placers de nœuds de minerai ─────────────────────────────────────────
    public static final DeferredItem<IronOreNodePlacerItem> IRON_ORE_PLACER_SMALL =
            ITEMS.register("iron_ore_node_placer_small",
                    () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.IRON,
                            IronOreNodeEntity.Size.SMALL, new Item.Properties()));

    /**
     * The medium iron placer is also the icon of the mining tab. Removing it means changing that
     * icon supplier.
     */
    public static final DeferredItem<IronOreNodePlacerItem> IRON_ORE_PLACER_MEDIUM =
            ITEMS.register("iron_ore_node_placer_medium",
                    () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.IRON,
                            IronOreNodeEntity.Size.MEDIUM, new Item.Properties()));

    public static final DeferredItem<IronOreNodePlacerItem> IRON_ORE_PLACER_LARGE =
            ITEMS.register("iron_ore_node_placer_large",
                    () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.IRON,
                            IronOreNodeEntity.Size.LARGE, new Item.Properties()));


    /**
     * Placers without a size suffix are the MEDIUM variant of their ore. Registry names are part
     * of saved worlds, so renaming one orphans existing stacks.
     */
    public static final DeferredItem<IronOreNodePlacerItem> GOLD_ORE_PLACER =
            ITEMS.register("gold_ore_node_placer",
                    () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.GOLD,
                            IronOreNodeEntity.Size.MEDIUM, new Item.Properties()));

    public static final DeferredItem<IronOreNodePlacerItem> COPPER_ORE_PLACER =
            ITEMS.register("copper_ore_node_placer",
                    () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.COPPER,
                            IronOreNodeEntity.Size.MEDIUM, new Item.Properties()));

    public static final DeferredItem<IronOreNodePlacerItem> COAL_ORE_PLACER =
            ITEMS.register("coal_ore_node_placer",
                    () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.COAL,
                            IronOreNodeEntity.Size.MEDIUM, new Item.Properties()));

    public static final DeferredItem<IronOreNodePlacerItem> REDSTONE_ORE_PLACER =
            ITEMS.register("redstone_ore_node_placer",
                    () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.REDSTONE,
                            IronOreNodeEntity.Size.MEDIUM, new Item.Properties()));

    // ── LAPIS ──────────────────────────────────────────────────────────────
    public static final DeferredItem<IronOreNodePlacerItem> LAPIS_ORE_PLACER =
            ITEMS.register("lapis_ore_node_placer",
                    () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.LAPIS,
                            IronOreNodeEntity.Size.MEDIUM, new Item.Properties()));

    // ── DIAMOND ────────────────────────────────────────────────────────────
    public static final DeferredItem<IronOreNodePlacerItem> DIAMOND_ORE_PLACER =
            ITEMS.register("diamond_ore_node_placer",
                    () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.DIAMOND,
                            IronOreNodeEntity.Size.MEDIUM, new Item.Properties()));

    // ── EMERALD ────────────────────────────────────────────────────────────
    public static final DeferredItem<IronOreNodePlacerItem> EMERALD_ORE_PLACER =
            ITEMS.register("emerald_ore_node_placer",
                    () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.EMERALD,
                            IronOreNodeEntity.Size.MEDIUM, new Item.Properties()));


    /**
     * Each registry name must be unique within the register. A second registration under the same
     * name is rejected when the entry is added.
     */
    public static final DeferredItem<IronOreNodePlacerItem> GOLD_ORE_PLACER_SMALL =
            ITEMS.register("gold_ore_node_placer_small",
                    () -> new IronOreNodePlacerItem(
                            IronOreNodeEntity.OreType.GOLD,
                            IronOreNodeEntity.Size.SMALL,
                            new Item.Properties()));

    public static final DeferredItem<IronOreNodePlacerItem> GOLD_ORE_PLACER_LARGE =
            ITEMS.register("gold_ore_node_placer_large",
                    () -> new IronOreNodePlacerItem(
                            IronOreNodeEntity.OreType.GOLD,
                            IronOreNodeEntity.Size.LARGE,
                            new Item.Properties()));

    public static final DeferredItem<IronOreNodePlacerItem> COPPER_ORE_PLACER_SMALL =
            ITEMS.register("copper_ore_node_placer_small",
                    () -> new IronOreNodePlacerItem(
                            IronOreNodeEntity.OreType.COPPER,
                            IronOreNodeEntity.Size.SMALL,
                            new Item.Properties()));

    /**
     * Deepslate variants use their own OreType value rather than a flag. Each ore and size pair is
     * a separate item.
     */
    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_LAPIS_ORE_PLACER_MEDIUM =
            ITEMS.register("deepslate_lapis_ore_node_placer_medium",
                    () -> new IronOreNodePlacerItem(
                            IronOreNodeEntity.OreType.DEEPSLATE_LAPIS,
                            IronOreNodeEntity.Size.MEDIUM,
                            new Item.Properties()));

    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_LAPIS_ORE_PLACER_LARGE =
            ITEMS.register("deepslate_lapis_ore_node_placer_large",
                    () -> new IronOreNodePlacerItem(
                            IronOreNodeEntity.OreType.DEEPSLATE_LAPIS,
                            IronOreNodeEntity.Size.LARGE,
                            new Item.Properties()));

    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_DIAMOND_ORE_PLACER_SMALL =
            ITEMS.register("deepslate_diamond_ore_node_placer_small",
                    () -> new IronOreNodePlacerItem(
                            IronOreNodeEntity.OreType.DEEPSLATE_DIAMOND,
                            IronOreNodeEntity.Size.SMALL,
                            new Item.Properties()));

    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_DIAMOND_ORE_PLACER_MEDIUM =
            ITEMS.register("deepslate_diamond_ore_node_placer_medium",
                    () -> new IronOreNodePlacerItem(
                            IronOreNodeEntity.OreType.DEEPSLATE_DIAMOND,
                            IronOreNodeEntity.Size.MEDIUM,
                            new Item.Properties()));

    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_DIAMOND_ORE_PLACER_LARGE =
            ITEMS.register("deepslate_diamond_ore_node_placer_large",
                    () -> new IronOreNodePlacerItem(
                            IronOreNodeEntity.OreType.DEEPSLATE_DIAMOND,
                            IronOreNodeEntity.Size.LARGE,
                            new Item.Properties()));

    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_EMERALD_ORE_PLACER_SMALL =
            ITEMS.register("deepslate_emerald_ore_node_placer_small",
                    () -> new IronOreNodePlacerItem(
                            IronOreNodeEntity.OreType.DEEPSLATE_EMERALD,
                            IronOreNodeEntity.Size.SMALL,
                            new Item.Properties()));

    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_EMERALD_ORE_PLACER_MEDIUM =
            ITEMS.register("deepslate_emerald_ore_node_placer_medium",
                    () -> new IronOreNodePlacerItem(
                            IronOreNodeEntity.OreType.DEEPSLATE_EMERALD,
                            IronOreNodeEntity.Size.MEDIUM,
                            new Item.Properties()));

    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_EMERALD_ORE_PLACER_LARGE =
            ITEMS.register("deepslate_emerald_ore_node_placer_large",
                    () -> new IronOreNodePlacerItem(
                            IronOreNodeEntity.OreType.DEEPSLATE_EMERALD,
                            IronOreNodeEntity.Size.LARGE,
                            new Item.Properties()));

    /**
     * The icon supplier is lazy because the item exists only after registration. Calling get()
     * eagerly here would fail.
     */
    public static final DeferredHolder<net.minecraft.world.item.CreativeModeTab, net.minecraft.world.item.CreativeModeTab> MINAGE_TAB =
            TABS.register("minage_tab", () -> net.minecraft.world.item.CreativeModeTab.builder()
                    .title(net.minecraft.network.chat.Component.translatable("itemGroup.foxdeathmod.minage"))
                    .icon(() -> IRON_ORE_PLACER_MEDIUM.get().getDefaultInstance())
                    .displayItems((params, output) -> {
                        // ── Minerais de base ─────────────────────────────────────────────────
                        output.accept(IRON_ORE_PLACER_SMALL);
                        // The order of accept calls is the display order in the tab. Base ores
                        // come first, then the extra sizes, then the deepslate ones.
                        output.accept(IRON_ORE_PLACER_MEDIUM);
                        output.accept(IRON_ORE_PLACER_LARGE);
                        output.accept(COAL_ORE_PLACER);
                        output.accept(COPPER_ORE_PLACER);
                        output.accept(GOLD_ORE_PLACER);
                        output.accept(REDSTONE_ORE_PLACER);
                        output.accept(LAPIS_ORE_PLACER);
                        output.accept(DIAMOND_ORE_PLACER);
                        output.accept(EMERALD_ORE_PLACER);

                        // ── OR ───────────────────────────────────────────────────────────────
                        output.accept(GOLD_ORE_PLACER_SMALL);
                        // Each DeferredItem given to accept must be a registered item. Accepting
                        // the same item twice in one tab is rejected when the tab contents are
                        // built.
                        output.accept(GOLD_ORE_PLACER_LARGE);

                        // ── CUIVRE ───────────────────────────────────────────────────────────
                        output.accept(COPPER_ORE_PLACER_SMALL);
                        output.accept(COPPER_ORE_PLACER_LARGE);

                        // ── CHARBON ──────────────────────────────────────────────────────────
                        output.accept(COAL_ORE_PLACER_SMALL);
                        output.accept(COAL_ORE_PLACER_LARGE);

                        // ── REDSTONE ─────────────────────────────────────────────────────────
                        output.accept(REDSTONE_ORE_PLACER_SMALL);
                        output.accept(REDSTONE_ORE_PLACER_LARGE);

                        // ── LAPIS ────────────────────────────────────────────────────────────
                        output.accept(LAPIS_ORE_PLACER_SMALL);
                        output.accept(LAPIS_ORE_PLACER_LARGE);

                        // ── DIAMANT ──────────────────────────────────────────────────────────
                        output.accept(DIAMOND_ORE_PLACER_SMALL);
                        output.accept(DIAMOND_ORE_PLACER_LARGE);

                        // ── ÉMERAUDE ─────────────────────────────────────────────────────────
                        output.accept(EMERALD_ORE_PLACER_SMALL);
                        output.accept(EMERALD_ORE_PLACER_LARGE);


                        // ── FER ──────────────────────────────────────────────────────────
                        output.accept(DEEPSLATE_IRON_ORE_PLACER_SMALL);
                        // The deepslate group lists small, medium and large for every ore, unlike
                        // the base group above, where medium appears only once at the top.
                        output.accept(DEEPSLATE_IRON_ORE_PLACER_MEDIUM);
                        output.accept(DEEPSLATE_IRON_ORE_PLACER_LARGE);

                        // ── OR ───────────────────────────────────────────────────────────
                        output.accept(DEEPSLATE_GOLD_ORE_PLACER_SMALL);
                        output.accept(DEEPSLATE_GOLD_ORE_PLACER_MEDIUM);
                        output.accept(DEEPSLATE_GOLD_ORE_PLACER_LARGE);

                        // ── CUIVRE ───────────────────────────────────────────────────────────
                        output.accept(DEEPSLATE_COPPER_ORE_PLACER_SMALL);
                        output.accept(DEEPSLATE_COPPER_ORE_PLACER_MEDIUM);
                        output.accept(DEEPSLATE_COPPER_ORE_PLACER_LARGE);

                        // ── CHARBON ──────────────────────────────────────────────────────────
                        output.accept(DEEPSLATE_COAL_ORE_PLACER_SMALL);
                        output.accept(DEEPSLATE_COAL_ORE_PLACER_MEDIUM);
                        output.accept(DEEPSLATE_COAL_ORE_PLACER_LARGE);

                        // ── REDSTONE ─────────────────────────────────────────────────────────
                        output.accept(DEEPSLATE_REDSTONE_ORE_PLACER_SMALL);
                        output.accept(DEEPSLATE_REDSTONE_ORE_PLACER_MEDIUM);
                        output.accept(DEEPSLATE_REDSTONE_ORE_PLACER_LARGE);

                        // ── LAPIS ────────────────────────────────────────────────────────────
                        output.accept(DEEPSLATE_LAPIS_ORE_PLACER_SMALL);
                        output.accept(DEEPSLATE_LAPIS_ORE_PLACER_MEDIUM);
                        output.accept(DEEPSLATE_LAPIS_ORE_PLACER_LARGE);

                        // ── DIAMANT ──────────────────────────────────────────────────────────
                        output.accept(DEEPSLATE_DIAMOND_ORE_PLACER_SMALL);
                        output.accept(DEEPSLATE_DIAMOND_ORE_PLACER_MEDIUM);
                        output.accept(DEEPSLATE_DIAMOND_ORE_PLACER_LARGE);

                        // ── ÉMERAUDE ─────────────────────────────────────────────────────────
                        output.accept(DEEPSLATE_EMERALD_ORE_PLACER_SMALL);
                        output.accept(DEEPSLATE_EMERALD_ORE_PLACER_MEDIUM);
                        output.accept(DEEPSLATE_EMERALD_ORE_PLACER_LARGE);
                    })
                    .build());

    // =========================================================================
    // ANIMAUX
    // =========================================================================

    public static final DeferredItem<net.minecraft.world.item.SpawnEggItem> DEER_SPAWN_EGG =
            ITEMS.register("deer_spawn_egg", () -> new net.minecraft.world.item.SpawnEggItem(
                    com.dornetor.mod.FoxEntities.DEER.get(),
                    // Biche : brun chaud + panse claire
                    0x6B4423, 0xD9C9A3,
                    new net.minecraft.world.item.Item.Properties()));

    /**
     * The two ints are the egg's base and spot colours as 0xRRGGBB. For example, 0x8C6B4F is red
     * 0x8C, green 0x6B and blue 0x4F. Only the low 24 bits count.
     */
    public static final DeferredItem<net.minecraft.world.item.SpawnEggItem> BABY_DEER_SPAWN_EGG =
            ITEMS.register("baby_deer_spawn_egg", () -> new net.minecraft.world.item.SpawnEggItem(
                    com.dornetor.mod.FoxEntities.BABY_DEER.get(),
                    // Faon plus clair : brun laiteux + duvet crème
                    0x8C6B4F, 0xEFE0C4,
                    new net.minecraft.world.item.Item.Properties()));

    // =========================================================================
    // CREATIVE TAB ANIMAUX
    // =========================================================================

    public static final DeferredHolder<net.minecraft.world.item.CreativeModeTab, net.minecraft.world.item.CreativeModeTab> ANIMAUX_TAB =
            TABS.register("animaux_tab", () -> net.minecraft.world.item.CreativeModeTab.builder()
                    .title(net.minecraft.network.chat.Component.translatable("itemGroup.foxdeathmod.animaux"))
                    .icon(() -> DEER_SPAWN_EGG.get().getDefaultInstance())
                    .displayItems((params, output) -> {
                        // Only these two eggs are in this tab. A new animal egg must be added here
                        // by hand, or it will not appear in any creative tab.
                        output.accept(DEER_SPAWN_EGG);
                        output.accept(BABY_DEER_SPAWN_EGG);
                    })
                    .build());

    // =========================================================================
    // Items
    // =========================================================================

    public static final DeferredItem<com.dornetor.mod.item.CustomMobSpawnEggItem> SKELETON_GRUNT_SPAWN_EGG =
            ITEMS.register("skeleton_grunt_spawn_egg",
                    () -> new com.dornetor.mod.item.CustomMobSpawnEggItem(
                            com.dornetor.mod.entity.CustomMobType.SKELETON_GRUNT,
                            0xC6C6C6, 0x4A4A4A,
                            new net.minecraft.world.item.Item.Properties()));

    /**
     * The hostile mob eggs use CustomMobSpawnEggItem, keyed by CustomMobType instead of an entity
     * holder. Each type should have exactly one egg.
     */
    public static final DeferredItem<com.dornetor.mod.item.CustomMobSpawnEggItem> SKELETON_ARCHER_SPAWN_EGG =
            ITEMS.register("skeleton_archer_spawn_egg",
                    () -> new com.dornetor.mod.item.CustomMobSpawnEggItem(
                            com.dornetor.mod.entity.CustomMobType.SKELETON_ARCHER,
                            0x8B7355, 0x3E2C1C,
                            new net.minecraft.world.item.Item.Properties()));

    public static final DeferredItem<com.dornetor.mod.item.CustomMobSpawnEggItem> SKELETON_BANDIT_SPAWN_EGG =
            ITEMS.register("skeleton_bandit_spawn_egg",
                    () -> new com.dornetor.mod.item.CustomMobSpawnEggItem(
                            com.dornetor.mod.entity.CustomMobType.SKELETON_BANDIT,
                            0x5C3A21, 0x8B0000,
                            new net.minecraft.world.item.Item.Properties()));

    public static final DeferredItem<com.dornetor.mod.item.CustomMobSpawnEggItem> SKELETON_MAGE_SPAWN_EGG =
            ITEMS.register("skeleton_mage_spawn_egg",
                    () -> new com.dornetor.mod.item.CustomMobSpawnEggItem(
                            com.dornetor.mod.entity.CustomMobType.SKELETON_MAGE,
                            0x2E1A47, 0x9B59B6,
                            new net.minecraft.world.item.Item.Properties()));

    public static final DeferredItem<com.dornetor.mod.item.CustomMobSpawnEggItem> SKELETON_SHIELD_BEARER_SPAWN_EGG =
            ITEMS.register("skeleton_shield_bearer_spawn_egg",
                    () -> new com.dornetor.mod.item.CustomMobSpawnEggItem(
                            com.dornetor.mod.entity.CustomMobType.SKELETON_SHIELD_BEARER,
                            0x7A7A7A, 0xC0C0C0,
                            new net.minecraft.world.item.Item.Properties()));

    public static final DeferredItem<com.dornetor.mod.item.CustomMobSpawnEggItem> SKELETON_WARRIOR_SPAWN_EGG =
            ITEMS.register("skeleton_warrior_spawn_egg",
                    () -> new com.dornetor.mod.item.CustomMobSpawnEggItem(
                            com.dornetor.mod.entity.CustomMobType.SKELETON_WARRIOR,
                            0x6B2E0A, 0xD2691E,
                            new net.minecraft.world.item.Item.Properties()));

    public static final DeferredItem<com.dornetor.mod.item.CustomMobSpawnEggItem> NECROMANCER_SPAWN_EGG =
            ITEMS.register("necromancer_spawn_egg",
                    () -> new com.dornetor.mod.item.CustomMobSpawnEggItem(
                            com.dornetor.mod.entity.CustomMobType.NECROMANCER,
                            0x1A1A1A, 0x2ECC71,
                            new net.minecraft.world.item.Item.Properties()));

    public static final DeferredItem<com.dornetor.mod.item.CustomMobSpawnEggItem> SHROOMLING_SPAWN_EGG =
            ITEMS.register("shroomling_spawn_egg",
                    () -> new com.dornetor.mod.item.CustomMobSpawnEggItem(
                            com.dornetor.mod.entity.CustomMobType.SHROOMLING,
                            0x6B4423, 0x8FBC5A,
                            new net.minecraft.world.item.Item.Properties()));

    // =========================================================================
    // Creative Tab
    // =========================================================================

    public static final net.neoforged.neoforge.registries.DeferredHolder<
            net.minecraft.world.item.CreativeModeTab,
            net.minecraft.world.item.CreativeModeTab> MOBS_HOSTILES_TAB =
            TABS.register("mobs_hostiles_tab", () -> net.minecraft.world.item.CreativeModeTab.builder()
                    .title(net.minecraft.network.chat.Component.translatable("itemGroup.foxdeathmod.mobs_hostiles"))
                    .icon(() -> SKELETON_GRUNT_SPAWN_EGG.get().getDefaultInstance())
                    .displayItems((params, output) -> {
                        // This is the tab order of the hostile eggs. It matches their registration
                        // order, but only this list decides the display order.
                        output.accept(SKELETON_GRUNT_SPAWN_EGG);
                        output.accept(SKELETON_ARCHER_SPAWN_EGG);
                        output.accept(SKELETON_BANDIT_SPAWN_EGG);
                        output.accept(SKELETON_MAGE_SPAWN_EGG);
                        output.accept(SKELETON_SHIELD_BEARER_SPAWN_EGG);
                        output.accept(SKELETON_WARRIOR_SPAWN_EGG);
                        output.accept(NECROMANCER_SPAWN_EGG);
                        output.accept(SHROOMLING_SPAWN_EGG);
                    })
                    .build());
    // ── SAC ────────────────────────────────────────────────────────────────
    public static final DeferredItem<BagItem> SAC_EN_TOILE = ITEMS.register("sac_en_toile",
            () -> new BagItem(8, new Item.Properties().stacksTo(1)));

    /**
     * Bags are limited to a stack size of 1, so each bag takes a whole slot.
     */
    public static final DeferredItem<BagItem> GRAND_SAC = ITEMS.register("grand_sac",
            () -> new BagItem(16, new Item.Properties().stacksTo(1)));

    /**
     * The large bag serves as this tab's icon, through a lazy supplier for the same reason as the
     * other tabs.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> SACS_TAB = TABS.register("sacs_tab",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.foxdeathmod.sacs"))
                    .icon(() -> GRAND_SAC.get().getDefaultInstance())
                    .displayItems((params, output) -> {
                        output.accept(SAC_EN_TOILE);
                        output.accept(GRAND_SAC);
                    }).build());

    // ── Frames VFX : un item simple par nom de frame ───────────────────────
    public static final Map<String, DeferredItem<Item>> VFX_FRAMES = registerVfxFrames();

    /**
     * Registers one plain item per frame name and maps the name to its holder. If the name array
     * is empty, the map is empty and nothing is registered. A HashMap keeps no order, so iterating
     * this map does not follow the frame order. Duplicate names are rejected by the register when
     * they are added.
     */
    private static Map<String, DeferredItem<Item>> registerVfxFrames() {
        Map<String, DeferredItem<Item>> map = new HashMap<>();
        for (String name : VFX_FRAME_NAMES)
            map.put(name, ITEMS.registerSimpleItem(name));
        return map;
    }

    /**
     * This must be called once from the mod constructor with the mod event bus. Both registers are
     * attached here, and an entry left unattached never enters the game. Touching this method
     * loads the class, so every static entry above is already queued before ITEMS and TABS
     * subscribe.
     */
    public static void register(IEventBus bus) {
        ITEMS.register(bus);
        TABS.register(bus);
    }
}
