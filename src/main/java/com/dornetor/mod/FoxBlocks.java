/*
 * Declares every block of the mod and the block-entity types tied to them, through two NeoForge
 * deferred registers under the "foxdeathmod" namespace, grouped by feature: dungeon markers and
 * traps, crops and wild herbs, ores and woods, cooking stations and machines, ship parts,
 * transmission parts and district banners. Each static field holds a deferred holder whose
 * supplier builds the block only when the registry event fires, so no Block object exists while
 * this class is being initialised. Block-entity suppliers call get() on the block holders they
 * serve, which works because they also run during registration, and blocks are registered before
 * block-entity types. Small private factories share the property presets used by each family of
 * blocks. Nothing reaches the game until register is given the mod event bus.
 */
package com.dornetor.mod;

import com.dornetor.mod.block.PlayerShopBlock;
import com.dornetor.mod.block.PlayerShopBlockEntity;
import com.dornetor.mod.block.QuartierBannerBlock;
import com.dornetor.mod.cartes.TablePavillonsBlock;
import com.dornetor.mod.cubees.CubeeAltarBlock;
import com.dornetor.mod.dungeon.atelier.DonjonCoinBlock;
import com.dornetor.mod.dungeon.atelier.DonjonInterrupteurBlock;
import com.dornetor.mod.dungeon.atelier.DonjonMurBlock;
import com.dornetor.mod.faille.CrumbleBlocks;
import com.dornetor.mod.faille.DartBlocks;
import com.dornetor.mod.faille.DoorPartBlock;
import com.dornetor.mod.faille.DungeonMarkerBlock;
import com.dornetor.mod.faille.FailleBlock;
import com.dornetor.mod.faille.HazardBlocks;
import com.dornetor.mod.faille.LavaFallBlocks;
import com.dornetor.mod.faille.LockDoorBlock;
import com.dornetor.mod.faille.LockDoorBlockEntity;
import com.dornetor.mod.faille.PendulumTrapBlock;
import com.dornetor.mod.faille.SpikeTrapBlock;
import com.dornetor.mod.farming.BoilingStandBlock;
import com.dornetor.mod.farming.BoilingStandBlockEntity;
import com.dornetor.mod.farming.ConsecrationFeastBlock;
import com.dornetor.mod.farming.CookingTableBlock;
import com.dornetor.mod.farming.CookingTableBlockEntity;
import com.dornetor.mod.farming.CropKind;
import com.dornetor.mod.farming.ElvaniaCropBlock;
import com.dornetor.mod.farming.ElvaniaCropBlockEntity;
import com.dornetor.mod.farming.FusionAltarBlock;
import com.dornetor.mod.farming.FusionAltarBlockEntity;
import com.dornetor.mod.farming.GourdFruitBlock;
import com.dornetor.mod.farming.Station;
import com.dornetor.mod.farming.TrellisBlock;
import com.dornetor.mod.farming.WildHerbBlock;
import com.dornetor.mod.loot.LootChestBlock;
import com.dornetor.mod.loot.LootChestBlockEntity;
import com.dornetor.mod.mining.CableBlock;
import com.dornetor.mod.mining.Machine;
import com.dornetor.mod.mining.MachineBlock;
import com.dornetor.mod.mining.MachineBlockEntity;
import com.dornetor.mod.ship.DryDockBlock;
import com.dornetor.mod.ship.DryDockBlockEntity;
import com.dornetor.mod.ship.ShipAnchorBlock;
import com.dornetor.mod.ship.ShipBarrelBlock;
import com.dornetor.mod.ship.ShipBowBlock;
import com.dornetor.mod.ship.ShipCannonBlock;
import com.dornetor.mod.ship.ShipClothBlockEntity;
import com.dornetor.mod.ship.ShipDockBlock;
import com.dornetor.mod.ship.ShipDockBlockEntity;
import com.dornetor.mod.ship.ShipDoorBlock;
import com.dornetor.mod.ship.ShipFlagBlock;
import com.dornetor.mod.ship.ShipHelmBlock;
import com.dornetor.mod.ship.ShipMapTableBlock;
import com.dornetor.mod.ship.ShipMastBlock;
import com.dornetor.mod.ship.ShipPulleyBlock;
import com.dornetor.mod.ship.ShipSailBlock;
import com.dornetor.mod.steam.BeltBlock;
import com.dornetor.mod.steam.BeltBlockEntity;
import com.dornetor.mod.steam.CornerBlock;
import com.dornetor.mod.steam.GearboxBlock;
import com.dornetor.mod.steam.PortBlock;
import com.dornetor.mod.steam.ShaftBlock;
import com.dornetor.mod.upgrade.UpgradeAltarBlock;
import com.dornetor.mod.world.DeskBellBlock;
import com.dornetor.mod.world.ParcelPostBlock;
import com.dornetor.mod.world.ParcelPostBlockEntity;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DropExperienceBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Blocs + block entities du mod.
 */
public class FoxBlocks {

    /**
     * Static fields initialise top to bottom, and every later field calls BLOCKS.register, so this
     * declaration has to stay first. A block field moved above it would see null and fail class
     * initialisation with a NullPointerException. Each name passed to BLOCKS.register must be
     * unique within this register.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("foxdeathmod");

    /**
     * A destroy time of -1 means survival players cannot break the block, and a resistance of
     * 3,600,000 means explosions cannot remove it. With no loot table it drops nothing, and the
     * spawn predicate that always returns false stops mobs from spawning on it. The preset matches
     * marker(), but here the block is built from DonjonCoinBlock instead of a plain Block.
     */
    public static final DeferredBlock<Block> DONJON_COIN = BLOCKS.register("donjon_coin",
            () -> new DonjonCoinBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_LIGHT_BLUE)
                    .strength(-1.0F, 3_600_000.0F).noLootTable().sound(SoundType.STONE)
                    .isValidSpawn((s, l, p, e) -> false)));

    // Marqueurs du kit de donjon (atelier) : couleur vive, incassables, sans butin, aucun spawn.
    public static final DeferredBlock<Block> DONJON_PORTE =
            marker("donjon_porte", MapColor.COLOR_GREEN);
    /**
     * marker() builds a plain Block, so these markers have no behaviour of their own. Only their
     * registry name and map colour tell them apart. DONJON_MONSTRE and DONJON_PIEGE both use
     * COLOR_RED, so the two look the same on a map.
     */
    public static final DeferredBlock<Block> DONJON_COFFRE =
            marker("donjon_coffre", MapColor.GOLD);
    public static final DeferredBlock<Block> DONJON_MONSTRE =
            marker("donjon_monstre", MapColor.COLOR_RED);
    public static final DeferredBlock<Block> DONJON_ELITE =
            marker("donjon_elite", MapColor.COLOR_PURPLE);
    public static final DeferredBlock<Block> DONJON_BOSS =
            marker("donjon_boss", MapColor.CRIMSON_NYLIUM);
    public static final DeferredBlock<Block> DONJON_TONNEAU =
            marker("donjon_tonneau", MapColor.WOOD);
    public static final DeferredBlock<Block> DONJON_MINERAI =
            marker("donjon_minerai", MapColor.STONE);
    public static final DeferredBlock<Block> DONJON_ARENE =
            marker("donjon_arene", MapColor.COLOR_ORANGE);
    public static final DeferredBlock<Block> DONJON_RECOMPENSE =
            marker("donjon_recompense", MapColor.COLOR_MAGENTA);
    public static final DeferredBlock<Block> DONJON_PIEGE =
            marker("donjon_piege", MapColor.COLOR_RED);

    // Blocs de la salle-puzzle : mur, trappe, interrupteur. Indestructibles en survie.
    // Gérés par dungeon/atelier/.
    public static final DeferredBlock<Block> DONJON_MUR = BLOCKS.register("donjon_mur",
            () -> new DonjonMurBlock(BlockBehaviour.Properties.of().mapColor(MapColor.SAND)
                    .strength(-1.0F, 3_600_000.0F).noLootTable().sound(SoundType.STONE)
                    .isValidSpawn((s, l, p, e) -> false)));
    /**
     * The trap is built from the same DonjonMurBlock class as the wall and differs only in map
     * colour and registry name. Any code that must treat trap and wall differently therefore has
     * to compare block identity, since an instanceof check cannot separate them.
     */
    public static final DeferredBlock<Block> DONJON_TRAPPE = BLOCKS.register("donjon_trappe",
            () -> new DonjonMurBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_CYAN)
                    .strength(-1.0F, 3_600_000.0F).noLootTable().sound(SoundType.STONE)
                    .isValidSpawn((s, l, p, e) -> false)));
    /**
     * The switch uses the same unbreakable, no-loot, no-spawn preset as the wall and the trap, but
     * its own DonjonInterrupteurBlock class.
     */
    public static final DeferredBlock<Block> DONJON_INTERRUPTEUR = BLOCKS.register("donjon_interrupteur",
            () -> new DonjonInterrupteurBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_LIGHT_GREEN)
                    .strength(-1.0F, 3_600_000.0F).noLootTable().sound(SoundType.STONE)
                    .isValidSpawn((s, l, p, e) -> false)));

    /**
     * The first BLOCK_ENTITIES.register call is PLAYER_SHOP_BE below, so this declaration must
     * come before it. A block-entity field moved above this line would find the register still
     * null. Block-entity ids live in a registry separate from blocks, so reusing a block name such
     * as "player_shop" here causes no clash.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "foxdeathmod");

    /** Boutique joueur — incassable, sans butin. */
    public static final DeferredHolder<Block, PlayerShopBlock> PLAYER_SHOP = BLOCKS.register("player_shop",
            () -> new PlayerShopBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD)
                    .strength(-1.0F, 3_600_000.0F).noOcclusion().noLootTable().sound(SoundType.WOOD)));

    /**
     * The game checks each block entity against the list of blocks given to of(), so this type is
     * valid only on PLAYER_SHOP. build(null) attaches no data-fixer type. PLAYER_SHOP.get() works
     * here only because the supplier runs at block-entity registration, after the block exists;
     * the same call in a plain field initialiser would fail.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PlayerShopBlockEntity>> PLAYER_SHOP_BE
            = BLOCK_ENTITIES.register("player_shop",
                    () -> BlockEntityType.Builder.of(PlayerShopBlockEntity::new, PLAYER_SHOP.get()).build(null));

    // ---- Ferme : plants Élyania + cuisson (cf. com.dornetor.mod.farming) ----

    // Plants Élyania : un bloc par {@link CropKind}, une seule BE pour tous (CROP_BE).
    public static final DeferredHolder<Block, ElvaniaCropBlock> TOMATO_CROP = crop("tomato_crop", CropKind.TOMATO);
    /**
     * crop() builds a separate block for each call, using the shared crop preset. The CropKind
     * passed in goes to the constructor and also picks the ripe light level. The registry name and
     * the kind are separate arguments, so nothing checks that they match.
     */
    public static final DeferredHolder<Block, ElvaniaCropBlock> CARROT_CROP = crop("carrot_crop", CropKind.CARROT);
    public static final DeferredHolder<Block, ElvaniaCropBlock> ANCIENT_WHEAT_CROP = crop("ancient_wheat_crop", CropKind.ANCIENT_WHEAT);
    public static final DeferredHolder<Block, ElvaniaCropBlock> CHILI_CROP = crop("chili_crop", CropKind.CHILI);
    public static final DeferredHolder<Block, ElvaniaCropBlock> MOONBERRY_CROP = crop("moonberry_crop", CropKind.MOONBERRY);
    public static final DeferredHolder<Block, ElvaniaCropBlock> CORN_CROP = crop("corn_crop", CropKind.CORN);
    public static final DeferredHolder<Block, ElvaniaCropBlock> GRAPE_CROP = crop("grape_crop", CropKind.GRAPE);
    public static final DeferredHolder<Block, ElvaniaCropBlock> HOPS_CROP = crop("hops_crop", CropKind.HOPS);
    /**
     * This pumpkin crop is its own block, separate from the PUMPKIN_FRUIT gourd block declared
     * further down, although both are tied to CropKind.PUMPKIN.
     */
    public static final DeferredHolder<Block, ElvaniaCropBlock> PUMPKIN_CROP = crop("pumpkin_crop", CropKind.PUMPKIN);
    public static final DeferredHolder<Block, ElvaniaCropBlock> MELON_CROP = crop("melon_crop", CropKind.MELON);
    public static final DeferredHolder<Block, ElvaniaCropBlock> STRAWBERRY_CROP = crop("strawberry_crop", CropKind.STRAWBERRY);
    public static final DeferredHolder<Block, ElvaniaCropBlock> BLUEBERRY_CROP = crop("blueberry_crop", CropKind.BLUEBERRY);
    public static final DeferredHolder<Block, ElvaniaCropBlock> SWEET_POTATO_CROP = crop("sweet_potato_crop", CropKind.SWEET_POTATO);
    public static final DeferredHolder<Block, ElvaniaCropBlock> RADISH_CROP = crop("radish_crop", CropKind.RADISH);
    public static final DeferredHolder<Block, ElvaniaCropBlock> ONION_CROP = crop("onion_crop", CropKind.ONION);
    public static final DeferredHolder<Block, ElvaniaCropBlock> GARLIC_CROP = crop("garlic_crop", CropKind.GARLIC);
    public static final DeferredHolder<Block, ElvaniaCropBlock> LETTUCE_CROP = crop("lettuce_crop", CropKind.LETTUCE);
    public static final DeferredHolder<Block, ElvaniaCropBlock> BASIL_CROP = crop("basil_crop", CropKind.BASIL);
    public static final DeferredHolder<Block, ElvaniaCropBlock> THYME_CROP = crop("thyme_crop", CropKind.THYME);
    public static final DeferredHolder<Block, ElvaniaCropBlock> LEMON_CROP = crop("lemon_crop", CropKind.LEMON);
    public static final DeferredHolder<Block, ElvaniaCropBlock> PEACH_CROP = crop("peach_crop", CropKind.PEACH);
    public static final DeferredHolder<Block, ElvaniaCropBlock> PEAR_CROP = crop("pear_crop", CropKind.PEAR);
    public static final DeferredHolder<Block, ElvaniaCropBlock> RICE_CROP = crop("rice_crop", CropKind.RICE);
    public static final DeferredHolder<Block, ElvaniaCropBlock> CAVE_MUSHROOM_CROP = crop("cave_mushroom_crop", CropKind.CAVE_MUSHROOM);
    public static final DeferredHolder<Block, ElvaniaCropBlock> ROSEHEART_CROP = crop("roseheart_crop", CropKind.ROSEHEART);
    public static final DeferredHolder<Block, ElvaniaCropBlock> TITAN_ROOT_CROP = crop("titan_root_crop", CropKind.TITAN_ROOT);
    public static final DeferredHolder<Block, ElvaniaCropBlock> EMBER_FLOWER_CROP = crop("ember_flower_crop", CropKind.EMBER_FLOWER);
    public static final DeferredHolder<Block, ElvaniaCropBlock> MOON_SAGE_CROP = crop("moon_sage_crop", CropKind.MOON_SAGE);
    public static final DeferredHolder<Block, ElvaniaCropBlock> GOLD_CLOVER_CROP = crop("gold_clover_crop", CropKind.GOLD_CLOVER);
    public static final DeferredHolder<Block, ElvaniaCropBlock> WIND_MOSS_CROP = crop("wind_moss_crop", CropKind.WIND_MOSS);
    public static final DeferredHolder<Block, ElvaniaCropBlock> TRUFFLE_CROP = crop("truffle_crop", CropKind.TRUFFLE);
    public static final DeferredHolder<Block, ElvaniaCropBlock> HEMP_CROP = crop("hemp_crop", CropKind.HEMP);
    public static final DeferredHolder<Block, ElvaniaCropBlock> JUTE_CROP = crop("jute_crop", CropKind.JUTE);
    public static final DeferredHolder<Block, ElvaniaCropBlock> COTTON_CROP = crop("cotton_crop", CropKind.COTTON);
    /**
     * Crops declared after this line, from PRICKLY_PEAR to DREAM_VEIL, also belong to CROP_BE. Any
     * new crop must be added to that list too, otherwise its block is not a valid holder for
     * ElvaniaCropBlockEntity.
     */
    public static final DeferredHolder<Block, ElvaniaCropBlock> DATE_CROP = crop("date_crop", CropKind.DATE);
    // Herbes sauvages : le chanvre sans lumière, les autres avec la lumière donnée.
    public static final DeferredHolder<Block, WildHerbBlock> WILD_HEMP = BLOCKS.register("wild_hemp", () ->
            new WildHerbBlock(CropKind.HEMP, BlockBehaviour.Properties.of().mapColor(MapColor.PLANT)
                    .noCollission().instabreak().sound(SoundType.GRASS).offsetType(net.minecraft.world.level.block.state.BlockBehaviour.OffsetType.XZ)
                    .pushReaction(net.minecraft.world.level.material.PushReaction.DESTROY)));
    /**
     * The light passed to wildHerb is fixed for every state of the herb, here 3, within the game's
     * 0 to 15 range. This herb shares CropKind.HEART_FLOWER with HEART_FLOWER_CROP declared
     * further down.
     */
    public static final DeferredHolder<Block, WildHerbBlock> WILD_HEART_FLOWER =
            wildHerb("wild_heart_flower", CropKind.HEART_FLOWER, 3);
    public static final DeferredHolder<Block, WildHerbBlock> WILD_BLOOD_ROOT =
            wildHerb("wild_blood_root", CropKind.BLOOD_ROOT, 4);
    /**
     * DREAM_VEIL gets light 6, and DAWN_LIGHT and ETHER_MUSHROOM get the highest herb value here,
     * 7.
     */
    public static final DeferredHolder<Block, WildHerbBlock> WILD_DREAM_VEIL =
            wildHerb("wild_dream_veil", CropKind.DREAM_VEIL, 6);
    public static final DeferredHolder<Block, WildHerbBlock> WILD_DAWN_LIGHT =
            wildHerb("wild_dawn_light", CropKind.DAWN_LIGHT, 7);
    public static final DeferredHolder<Block, WildHerbBlock> WILD_MIST_THORN =
            wildHerb("wild_mist_thorn", CropKind.MIST_THORN, 4);
    public static final DeferredHolder<Block, WildHerbBlock> WILD_FROST_BELL =
            wildHerb("wild_frost_bell", CropKind.FROST_BELL, 5);
    public static final DeferredHolder<Block, WildHerbBlock> WILD_ETHER_MUSHROOM =
            wildHerb("wild_ether_mushroom", CropKind.ETHER_MUSHROOM, 7);
    /**
     * Jute and cotton pass light 0 through the helper. That gives the same properties as
     * WILD_HEMP's inline builder, which sets no lightLevel at all, so the three fibre herbs glow
     * the same.
     */
    public static final DeferredHolder<Block, WildHerbBlock> WILD_JUTE =
            wildHerb("wild_jute", CropKind.JUTE, 0);
    public static final DeferredHolder<Block, WildHerbBlock> WILD_COTTON =
            wildHerb("wild_cotton", CropKind.COTTON, 0);
    /**
     * Declaration order among crops has no effect on behaviour. What matters is that each crop
     * holder appears in the CROP_BE valid-block list.
     */
    public static final DeferredHolder<Block, ElvaniaCropBlock> PRICKLY_PEAR_CROP = crop("prickly_pear_crop", CropKind.PRICKLY_PEAR);
    public static final DeferredHolder<Block, ElvaniaCropBlock> SORGHUM_CROP = crop("sorghum_crop", CropKind.SORGHUM);
    public static final DeferredHolder<Block, ElvaniaCropBlock> CHICKPEA_CROP = crop("chickpea_crop", CropKind.CHICKPEA);
    public static final DeferredHolder<Block, ElvaniaCropBlock> SESAME_CROP = crop("sesame_crop", CropKind.SESAME);
    public static final DeferredHolder<Block, ElvaniaCropBlock> POMEGRANATE_CROP = crop("pomegranate_crop", CropKind.POMEGRANATE);
    public static final DeferredHolder<Block, ElvaniaCropBlock> ALOE_CROP = crop("aloe_crop", CropKind.ALOE);
    public static final DeferredHolder<Block, ElvaniaCropBlock> SAFFRON_CROP = crop("saffron_crop", CropKind.SAFFRON);
    public static final DeferredHolder<Block, ElvaniaCropBlock> CACAO_CROP = crop("cacao_crop", CropKind.CACAO);
    public static final DeferredHolder<Block, ElvaniaCropBlock> BANANA_CROP = crop("banana_crop", CropKind.BANANA);
    public static final DeferredHolder<Block, ElvaniaCropBlock> PINEAPPLE_CROP = crop("pineapple_crop", CropKind.PINEAPPLE);
    public static final DeferredHolder<Block, ElvaniaCropBlock> COFFEE_CROP = crop("coffee_crop", CropKind.COFFEE);
    public static final DeferredHolder<Block, ElvaniaCropBlock> PEANUT_CROP = crop("peanut_crop", CropKind.PEANUT);
    public static final DeferredHolder<Block, ElvaniaCropBlock> MILLET_CROP = crop("millet_crop", CropKind.MILLET);
    public static final DeferredHolder<Block, ElvaniaCropBlock> RYE_CROP = crop("rye_crop", CropKind.RYE);
    public static final DeferredHolder<Block, ElvaniaCropBlock> CABBAGE_CROP = crop("cabbage_crop", CropKind.CABBAGE);
    public static final DeferredHolder<Block, ElvaniaCropBlock> SUGAR_BEET_CROP = crop("sugar_beet_crop", CropKind.SUGAR_BEET);
    public static final DeferredHolder<Block, ElvaniaCropBlock> TURNIP_CROP = crop("turnip_crop", CropKind.TURNIP);
    public static final DeferredHolder<Block, ElvaniaCropBlock> LINGONBERRY_CROP = crop("lingonberry_crop", CropKind.LINGONBERRY);
    public static final DeferredHolder<Block, ElvaniaCropBlock> SNOW_MUSHROOM_CROP = crop("snow_mushroom_crop", CropKind.SNOW_MUSHROOM);
    /**
     * These cultivated forms share their CropKind with the wild herbs above. Unlike the herbs,
     * their light is not constant: it is kind.ripeLight only when ripe, 10 when golden, and 0
     * otherwise.
     */
    public static final DeferredHolder<Block, ElvaniaCropBlock> HEART_FLOWER_CROP = crop("heart_flower_crop", CropKind.HEART_FLOWER);
    public static final DeferredHolder<Block, ElvaniaCropBlock> FROST_BELL_CROP = crop("frost_bell_crop", CropKind.FROST_BELL);
    public static final DeferredHolder<Block, ElvaniaCropBlock> MIST_THORN_CROP = crop("mist_thorn_crop", CropKind.MIST_THORN);
    public static final DeferredHolder<Block, ElvaniaCropBlock> DAWN_LIGHT_CROP = crop("dawn_light_crop", CropKind.DAWN_LIGHT);
    public static final DeferredHolder<Block, ElvaniaCropBlock> BLOOD_ROOT_CROP = crop("blood_root_crop", CropKind.BLOOD_ROOT);
    public static final DeferredHolder<Block, ElvaniaCropBlock> ETHER_MUSHROOM_CROP = crop("ether_mushroom_crop", CropKind.ETHER_MUSHROOM);
    public static final DeferredHolder<Block, ElvaniaCropBlock> DREAM_VEIL_CROP = crop("dream_veil_crop", CropKind.DREAM_VEIL);

    // ---- Minage / métaux (cf. com.dornetor.mod.mining) ----
    public static final DeferredHolder<Block, Block> TIN_ORE = ore("tin_ore", 0, 4, false);
    /**
     * For the same ore, deep=true raises hardness from 3.0 to 4.5 and switches map colour and
     * sound to deepslate. Resistance stays 3.0 and the experience range stays the same, here 0 to
     * 4.
     */
    public static final DeferredHolder<Block, Block> DEEPSLATE_TIN_ORE = ore("deepslate_tin_ore", 0, 4, true);
    public static final DeferredHolder<Block, Block> SILVER_ORE = ore("silver_ore", 1, 5, false);
    public static final DeferredHolder<Block, Block> DEEPSLATE_SILVER_ORE = ore("deepslate_silver_ore", 1, 5, true);
    public static final DeferredHolder<Block, Block> COBALT_ORE = ore("cobalt_ore", 2, 6, false);
    public static final DeferredHolder<Block, Block> DEEPSLATE_COBALT_ORE = ore("deepslate_cobalt_ore", 2, 6, true);
    public static final DeferredHolder<Block, Block> MANGANESE_ORE = ore("manganese_ore", 2, 6, false);
    public static final DeferredHolder<Block, Block> DEEPSLATE_MANGANESE_ORE = ore("deepslate_manganese_ore", 2, 6, true);
    /**
     * Infernite and etherite have no deepslate variant. UniformInt.of(7, 11) means a mined
     * etherite block drops between 7 and 11 experience, both ends included. Tin drops between 0
     * and 4, so some tin blocks give none.
     */
    public static final DeferredHolder<Block, Block> INFERNITE_ORE = ore("infernite_ore", 4, 8, false);
    public static final DeferredHolder<Block, Block> ETHERITE_ORE = ore("etherite_ore", 7, 11, false);

    // ---- Arbres de monde (troncs / planches / feuilles propres) ----
    public static final DeferredHolder<Block, Block> MAPLE_LOG = log("maple_log", MapColor.COLOR_RED);
    /**
     * Planks reuse their log's map colour, while leaves can differ: maple leaves are orange next
     * to a red log and plank pair.
     */
    public static final DeferredHolder<Block, Block> MAPLE_PLANKS = planks("maple_planks", MapColor.COLOR_RED);
    public static final DeferredHolder<Block, Block> MAPLE_LEAVES = leaves("maple_leaves", MapColor.COLOR_ORANGE);
    public static final DeferredHolder<Block, Block> PALM_LOG = log("palm_log", MapColor.SAND);
    public static final DeferredHolder<Block, Block> PALM_PLANKS = planks("palm_planks", MapColor.SAND);
    public static final DeferredHolder<Block, Block> PALM_LEAVES = leaves("palm_leaves", MapColor.SAND);
    public static final DeferredHolder<Block, Block> SILVER_FIR_LOG = log("silver_fir_log", MapColor.SNOW);
    public static final DeferredHolder<Block, Block> SILVER_FIR_PLANKS = planks("silver_fir_planks", MapColor.SNOW);
    public static final DeferredHolder<Block, Block> SILVER_FIR_LEAVES = leaves("silver_fir_leaves", MapColor.SNOW);
    public static final DeferredHolder<Block, Block> SHADEWOOD_LOG = log("shadewood_log", MapColor.COLOR_PURPLE);
    public static final DeferredHolder<Block, Block> SHADEWOOD_PLANKS = planks("shadewood_planks", MapColor.COLOR_PURPLE);
    public static final DeferredHolder<Block, Block> SHADEWOOD_LEAVES = leaves("shadewood_leaves", MapColor.COLOR_PURPLE);
    public static final DeferredHolder<Block, Block> VOIDWOOD_LOG = log("voidwood_log", MapColor.COLOR_CYAN);
    public static final DeferredHolder<Block, Block> VOIDWOOD_PLANKS = planks("voidwood_planks", MapColor.COLOR_CYAN);
    public static final DeferredHolder<Block, Block> VOIDWOOD_LEAVES = leaves("voidwood_leaves", MapColor.COLOR_CYAN);
    /**
     * This is a plain Block with no class of its own. The one-argument strength(0.6F) sets both
     * hardness and explosion resistance to 0.6.
     */
    public static final DeferredHolder<Block, Block> HUMUS = BLOCKS.register("humus",
            () -> new Block(BlockBehaviour.Properties.of().mapColor(MapColor.DIRT)
                    .strength(0.6F).sound(SoundType.ROOTED_DIRT)));

    // ---- Fruits de courge (citrouille / melon) : lumière 10 s'ils sont dorés ----
    public static final DeferredHolder<Block, GourdFruitBlock> PUMPKIN_FRUIT = BLOCKS.register("pumpkin_fruit",
            () -> new GourdFruitBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_ORANGE)
                    .strength(1.0F).noLootTable()
                    .lightLevel(st -> st.getValue(GourdFruitBlock.GOLDEN) ? 10 : 0)
                    .sound(SoundType.WOOD).pushReaction(PushReaction.DESTROY),
                    () -> CropKind.PUMPKIN, 1, 2));
    /**
     * Melon fruit uses the same preset as pumpkin fruit; only the colour, the CropKind supplier
     * and the two trailing constructor ints differ (3 and 5 against 1 and 2). The light function
     * reads GourdFruitBlock.GOLDEN, so GourdFruitBlock's state definition must declare that
     * property, or the state lookup throws when light levels are computed.
     */
    public static final DeferredHolder<Block, GourdFruitBlock> MELON_FRUIT = BLOCKS.register("melon_fruit",
            () -> new GourdFruitBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_LIGHT_GREEN)
                    .strength(1.0F).noLootTable()
                    .lightLevel(st -> st.getValue(GourdFruitBlock.GOLDEN) ? 10 : 0)
                    .sound(SoundType.WOOD).pushReaction(PushReaction.DESTROY),
                    () -> CropKind.MELON, 3, 5));
    /**
     * forceSolidOff makes every trellis state report as not solid, whatever its shape. With no
     * loot table and noOcclusion it drops nothing and does not hide neighbouring faces.
     */
    public static final DeferredHolder<Block, TrellisBlock> TRELLIS = BLOCKS.register("trellis",
            () -> new TrellisBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD)
                    .strength(0.5F).noOcclusion().noLootTable().forceSolidOff()
                    .sound(SoundType.BAMBOO_WOOD)));

    /**
     * One block-entity type serves every crop block. It is registered under the id "tomato_crop",
     * and saved block entities store this type id, so renaming it would stop existing crop
     * entities in saved worlds from loading. The list below must hold every crop holder declared
     * above; a missing one makes its block an invalid host for ElvaniaCropBlockEntity.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ElvaniaCropBlockEntity>> CROP_BE =
            BLOCK_ENTITIES.register("tomato_crop",
                    () -> BlockEntityType.Builder.of(ElvaniaCropBlockEntity::new,
                            TOMATO_CROP.get(), CARROT_CROP.get(), ANCIENT_WHEAT_CROP.get(),
                            CHILI_CROP.get(), MOONBERRY_CROP.get(), CORN_CROP.get(), GRAPE_CROP.get(),
                            HOPS_CROP.get(), PUMPKIN_CROP.get(), MELON_CROP.get(),
                            STRAWBERRY_CROP.get(), BLUEBERRY_CROP.get(), SWEET_POTATO_CROP.get(),
                            RADISH_CROP.get(), ONION_CROP.get(), GARLIC_CROP.get(), LETTUCE_CROP.get(),
                            BASIL_CROP.get(), THYME_CROP.get(), LEMON_CROP.get(), PEACH_CROP.get(),
                            PEAR_CROP.get(), RICE_CROP.get(), CAVE_MUSHROOM_CROP.get(),
                            TRUFFLE_CROP.get(), ROSEHEART_CROP.get(), TITAN_ROOT_CROP.get(),
                            EMBER_FLOWER_CROP.get(), MOON_SAGE_CROP.get(), GOLD_CLOVER_CROP.get(),
                            WIND_MOSS_CROP.get(), HEMP_CROP.get(), HEART_FLOWER_CROP.get(),
                            FROST_BELL_CROP.get(), MIST_THORN_CROP.get(), DAWN_LIGHT_CROP.get(),
                            BLOOD_ROOT_CROP.get(), ETHER_MUSHROOM_CROP.get(), DREAM_VEIL_CROP.get(),
                            JUTE_CROP.get(), COTTON_CROP.get(),
                            DATE_CROP.get(), PRICKLY_PEAR_CROP.get(), SORGHUM_CROP.get(),
                            CHICKPEA_CROP.get(), SESAME_CROP.get(), POMEGRANATE_CROP.get(),
                            ALOE_CROP.get(), SAFFRON_CROP.get(),
                            CACAO_CROP.get(), BANANA_CROP.get(), PINEAPPLE_CROP.get(),
                            COFFEE_CROP.get(), PEANUT_CROP.get(),
                            MILLET_CROP.get(), RYE_CROP.get(), CABBAGE_CROP.get(),
                            SUGAR_BEET_CROP.get(), TURNIP_CROP.get(), LINGONBERRY_CROP.get(),
                            SNOW_MUSHROOM_CROP.get()).build(null));

    // ---- Festin de consécration + autel de fusion ----
    public static final DeferredHolder<Block, ConsecrationFeastBlock> CONSECRATION_FEAST =
            BLOCKS.register("consecration_feast",
                    () -> new ConsecrationFeastBlock(BlockBehaviour.Properties.of()
                            .mapColor(MapColor.GOLD).strength(0.5F).noOcclusion().noLootTable()
                            .sound(SoundType.WOOD).pushReaction(PushReaction.DESTROY)));
    /**
     * The altar can be broken (hardness 1.5, resistance 3.0), but it has no loot table, so the
     * loot system gives no item when it is broken.
     */
    public static final DeferredHolder<Block, FusionAltarBlock> FUSION_ALTAR = BLOCKS.register("fusion_altar",
            () -> new FusionAltarBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD)
                    .strength(1.5F, 3.0F).noOcclusion().noLootTable().sound(SoundType.WOOD)));
    /**
     * Bound only to FUSION_ALTAR, so no other block can hold a FusionAltarBlockEntity.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FusionAltarBlockEntity>> FUSION_ALTAR_BE =
            BLOCK_ENTITIES.register("fusion_altar",
                    () -> BlockEntityType.Builder.of(FusionAltarBlockEntity::new, FUSION_ALTAR.get()).build(null));

    // ---- Stations de cuisson ----
    public static final DeferredHolder<Block, CookingTableBlock> COOKING_TABLE = station("cooking_table", Station.COOKING);

    /** Station d'alchimie — même bloc que la table de cuisson, lumière 5. */
    public static final DeferredHolder<Block, CookingTableBlock> ALCHEMY_TABLE = station("alchemy_table", Station.ALCHEMY);

    /**
     * Both stations are CookingTableBlock instances built by station(), so a single entity type
     * covers them. The Station value given to each block is the only thing that sets them apart.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CookingTableBlockEntity>> COOKING_TABLE_BE =
            BLOCK_ENTITIES.register("cooking_table",
                    () -> BlockEntityType.Builder.of(CookingTableBlockEntity::new,
                            COOKING_TABLE.get(), ALCHEMY_TABLE.get()).build(null));

    // ---- Vaisseau : quai, cale sèche, barre ----
    public static final DeferredHolder<Block, ShipDockBlock> SHIP_DOCK = BLOCKS.register("ship_dock",
            () -> new ShipDockBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD)
                    .strength(2.0F).sound(SoundType.WOOD).noOcclusion()));

    /** Cale sèche (cf. {@link DryDockBlock}). */
    public static final DeferredHolder<Block, DryDockBlock> DRY_DOCK = BLOCKS.register("dry_dock",
            () -> new DryDockBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD)
                    .strength(2.0F).sound(SoundType.WOOD).noOcclusion()));

    /**
     * The helm breaks slightly faster than the dock and dry dock (1.5 against 2.0). It is also
     * listed in SHIP_CLOTH_BE.
     */
    public static final DeferredHolder<Block, ShipHelmBlock> SHIP_HELM = BLOCKS.register("ship_helm",
            () -> new ShipHelmBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD)
                    .strength(1.5F).sound(SoundType.WOOD).noOcclusion()));

    // ---- Voiles par taille ----
    public static final DeferredHolder<Block, ShipSailBlock> SHIP_SAIL = BLOCKS.register("ship_sail",
            () -> new ShipSailBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOL)
                    .strength(0.8F).sound(SoundType.WOOL).noOcclusion().noCollission(),
                    5, 3));

    /**
     * The two trailing ints go up one step per sail size: 4 and 2 for small, 5 and 3 for the
     * standard sail, 6 and 4 for large. All three sails have no collision, so entities pass
     * through them.
     */
    public static final DeferredHolder<Block, ShipSailBlock> SHIP_SAIL_SMALL = BLOCKS.register("ship_sail_small",
            () -> new ShipSailBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOL)
                    .strength(0.8F).sound(SoundType.WOOL).noOcclusion().noCollission(),
                    4, 2));

    public static final DeferredHolder<Block, ShipSailBlock> SHIP_SAIL_LARGE = BLOCKS.register("ship_sail_large",
            () -> new ShipSailBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOL)
                    .strength(0.8F).sound(SoundType.WOOL).noOcclusion().noCollission(),
                    6, 4));

    /**
     * The bow also has no collision and no occlusion, like the sails.
     */
    public static final DeferredHolder<Block, ShipBowBlock> SHIP_BOW = BLOCKS.register("ship_bow",
            () -> new ShipBowBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD)
                    .strength(1.5F).sound(SoundType.WOOD).noOcclusion().noCollission()));

    // ---- Cloche de comptoir ----
    public static final DeferredHolder<Block, DeskBellBlock> DESK_BELL = BLOCKS.register("desk_bell",
            () -> new DeskBellBlock(BlockBehaviour.Properties.of().mapColor(MapColor.GOLD)
                    .strength(1.0F, 3_600_000.0F).sound(SoundType.METAL).noOcclusion()));

    // ---- Table des pavillons ----
    public static final DeferredHolder<Block, TablePavillonsBlock> TABLE_PAVILLONS = BLOCKS.register("table_pavillons",
            () -> new TablePavillonsBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD)
                    .strength(2.0F, 3_600_000.0F).sound(SoundType.WOOD).noOcclusion()));

    // ---- Autel d'amélioration ----
    public static final DeferredHolder<Block, UpgradeAltarBlock> UPGRADE_ALTAR = BLOCKS.register("upgrade_altar",
            () -> new UpgradeAltarBlock(BlockBehaviour.Properties.of().mapColor(MapColor.DEEPSLATE)
                    .strength(3.5F, 3_600_000.0F).sound(SoundType.DEEPSLATE_BRICKS).noOcclusion()
                    .lightLevel(s -> 6)));

    // ---- Poste à colis ----
    public static final DeferredHolder<Block, ParcelPostBlock> PARCEL_POST = BLOCKS.register("parcel_post",
            () -> new ParcelPostBlock(BlockBehaviour.Properties.of().mapColor(MapColor.STONE)
                    .strength(1.2F, 3_600_000.0F).sound(SoundType.STONE).noOcclusion()));
    /**
     * Parcel post blocks are the only valid host for this type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ParcelPostBlockEntity>> PARCEL_POST_BE =
            BLOCK_ENTITIES.register("parcel_post",
                    () -> BlockEntityType.Builder.of(ParcelPostBlockEntity::new, PARCEL_POST.get()).build(null));

    /**
     * This field sits well below SHIP_DOCK. Its position only needs to come after BLOCK_ENTITIES,
     * because SHIP_DOCK.get() runs later, during registration.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ShipDockBlockEntity>> SHIP_DOCK_BE =
            BLOCK_ENTITIES.register("ship_dock",
                    () -> BlockEntityType.Builder.of(ShipDockBlockEntity::new, SHIP_DOCK.get()).build(null));

    // ---- Baril de cale ----
    public static final DeferredHolder<Block, ShipBarrelBlock> SHIP_BARREL = BLOCKS.register("ship_barrel",
            () -> new ShipBarrelBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD)
                    .strength(2.5F).sound(SoundType.WOOD).ignitedByLava()));

    // ---- Équipement du vaisseau : canon, drapeau, mâts, poulie, ancre ----
    public static final DeferredHolder<Block, ShipCannonBlock> SHIP_CANNON = BLOCKS.register("ship_cannon",
            () -> new ShipCannonBlock(BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                    .strength(3.0F).sound(SoundType.METAL).noOcclusion()));
    /**
     * The flag has a normal collision box, unlike the sails, and it still belongs to
     * SHIP_CLOTH_BE.
     */
    public static final DeferredHolder<Block, ShipFlagBlock> SHIP_FLAG = BLOCKS.register("ship_flag",
            () -> new ShipFlagBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD)
                    .strength(0.8F).sound(SoundType.WOOD).noOcclusion()));
    /**
     * One ShipMastBlock class serves all three masts; only the Size constant passed to it differs,
     * and the properties are identical.
     */
    public static final DeferredHolder<Block, ShipMastBlock> SHIP_MAST_SMALL = BLOCKS.register("ship_mast_small",
            () -> new ShipMastBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD)
                    .strength(1.5F).sound(SoundType.WOOD).noOcclusion(), ShipMastBlock.Size.SMALL));
    public static final DeferredHolder<Block, ShipMastBlock> SHIP_MAST_MEDIUM = BLOCKS.register("ship_mast_medium",
            () -> new ShipMastBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD)
                    .strength(1.5F).sound(SoundType.WOOD).noOcclusion(), ShipMastBlock.Size.MEDIUM));
    public static final DeferredHolder<Block, ShipMastBlock> SHIP_MAST_LARGE = BLOCKS.register("ship_mast_large",
            () -> new ShipMastBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD)
                    .strength(1.5F).sound(SoundType.WOOD).noOcclusion(), ShipMastBlock.Size.LARGE));
    /**
     * The pulley is listed in SHIP_CLOTH_BE.
     */
    public static final DeferredHolder<Block, ShipPulleyBlock> SHIP_PULLEY = BLOCKS.register("ship_pulley",
            () -> new ShipPulleyBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD)
                    .strength(1.0F).sound(SoundType.WOOD).noOcclusion()));
    /**
     * The anchor uses the chain sound and is missing from the SHIP_CLOTH_BE list, so it cannot
     * hold a ShipClothBlockEntity.
     */
    public static final DeferredHolder<Block, ShipAnchorBlock> SHIP_ANCHOR = BLOCKS.register("ship_anchor",
            () -> new ShipAnchorBlock(BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                    .strength(1.5F).sound(SoundType.CHAIN).noOcclusion()));

    /**
     * One entity type is shared by eleven blocks: three sails, the flag, the bow, three masts, the
     * helm, the pulley and the cannon. A new ship block that needs this entity must be added to
     * this list.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ShipClothBlockEntity>> SHIP_CLOTH_BE =
            BLOCK_ENTITIES.register("ship_cloth",
                    () -> BlockEntityType.Builder.of(ShipClothBlockEntity::new,
                            SHIP_SAIL.get(), SHIP_SAIL_SMALL.get(), SHIP_SAIL_LARGE.get(), SHIP_FLAG.get(),
                            SHIP_BOW.get(), SHIP_MAST_SMALL.get(), SHIP_MAST_MEDIUM.get(), SHIP_MAST_LARGE.get(),
                            SHIP_HELM.get(), SHIP_PULLEY.get(), SHIP_CANNON.get()).build(null));

    // ---- Porte de vaisseau (bloc principal + partie sans butin) ----
    public static final DeferredHolder<Block, ShipDoorBlock> SHIP_DOOR = BLOCKS.register("ship_door",
            () -> new ShipDoorBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD)
                    .strength(3.0F).sound(SoundType.WOOD).noOcclusion()));
    /**
     * The part has the same properties as the main door plus noLootTable. Breaking a part yields
     * no item through loot, while the main door keeps its default loot table.
     */
    public static final DeferredHolder<Block, ShipDoorBlock.Part> SHIP_DOOR_PART = BLOCKS.register("ship_door_part",
            () -> new ShipDoorBlock.Part(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD)
                    .strength(3.0F).sound(SoundType.WOOD).noOcclusion().noLootTable()));
    /**
     * DoorBE is valid only on the main SHIP_DOOR block, never on SHIP_DOOR_PART.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ShipDoorBlock.DoorBE>> SHIP_DOOR_BE =
            BLOCK_ENTITIES.register("ship_door",
                    () -> BlockEntityType.Builder.of(ShipDoorBlock.DoorBE::new, SHIP_DOOR.get()).build(null));

    // ---- Bannières de quartier : une normale et une XXL par quartier ----
    public static final Map<String, DeferredHolder<Block, QuartierBannerBlock>> QUARTIER_BANNERS = new LinkedHashMap<>();

    static {
        // This loop runs during class initialisation, after QUARTIER_BANNERS exists, and registers
        // two blocks per district, so n districts give 2n banners. LinkedHashMap keeps insertion
        // order, so later iteration over the map follows QUARTIERS with each normal banner before
        // its XXL one.
        for (String q : QuartierBannerBlock.QUARTIERS) {
            // The loop variable q is new on each pass, so each supplier keeps its own district
            // name even though the block is only built later, at registration. For a district
            // string d, the map key is d and the registry id is banniere_d.
            QUARTIER_BANNERS.put(q, BLOCKS.register("banniere_" + q,
                    () -> new QuartierBannerBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOL)
                            .strength(0.8F).sound(SoundType.WOOL).noOcclusion().noCollission(), q)));
            // The XXL banner has the same properties as the normal one but passes an extra float
            // to the constructor. For district d its key is d_xxl and its id is banniere_d_xxl. A
            // repeated district name would register the same id twice.
            QUARTIER_BANNERS.put(q + "_xxl", BLOCKS.register("banniere_" + q + "_xxl",
                    () -> new QuartierBannerBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOL)
                            .strength(0.8F).sound(SoundType.WOOL).noOcclusion().noCollission(), q, 3.846154F)));
        }
    }

    /**
     * The supplier reads every map value, normal and XXL, and calls get() on each, so this single
     * type is valid on all banner blocks. The map is already full by then, because the static
     * block ran during class initialisation, long before the registry event.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<QuartierBannerBlock.BE>> QUARTIER_BANNER_BE =
            BLOCK_ENTITIES.register("quartier_banner",
                    () -> BlockEntityType.Builder.of(QuartierBannerBlock.BE::new,
                            QUARTIER_BANNERS.values().stream().map(DeferredHolder::get).toArray(Block[]::new))
                            .build(null));

    // ---- Table des cartes du vaisseau ----
    public static final DeferredHolder<Block, ShipMapTableBlock> SHIP_MAP_TABLE = BLOCKS.register("ship_map_table",
            () -> new ShipMapTableBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD)
                    .strength(2.0F).sound(SoundType.WOOD).noOcclusion()));
    /**
     * The entity class is nested in ShipMapTableBlock and bound only to SHIP_MAP_TABLE.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ShipMapTableBlock.ShipMapTableBlockEntity>> SHIP_MAP_TABLE_BE =
            BLOCK_ENTITIES.register("ship_map_table",
                    () -> BlockEntityType.Builder.of(ShipMapTableBlock.ShipMapTableBlockEntity::new,
                            SHIP_MAP_TABLE.get()).build(null));

    /**
     * The barrel's nested Be class is valid only on SHIP_BARREL, which is declared far above this
     * field.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ShipBarrelBlock.Be>> SHIP_BARREL_BE =
            BLOCK_ENTITIES.register("ship_barrel",
                    () -> BlockEntityType.Builder.of(ShipBarrelBlock.Be::new, SHIP_BARREL.get()).build(null));
    /**
     * Bound only to DRY_DOCK, with its entity class kept separate from the wet dock's
     * ShipDockBlockEntity.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DryDockBlockEntity>> DRY_DOCK_BE =
            BLOCK_ENTITIES.register("dry_dock",
                    () -> BlockEntityType.Builder.of(DryDockBlockEntity::new, DRY_DOCK.get()).build(null));

    // ---- Réchaud d'ébullition ----
    public static final DeferredHolder<Block, BoilingStandBlock> BOILING_STAND = BLOCKS.register("boiling_stand",
            () -> new BoilingStandBlock(BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                    .strength(2.0F, 3.0F).noOcclusion().noLootTable()
                    .lightLevel(s -> 13).sound(SoundType.LANTERN)
                    .pushReaction(PushReaction.BLOCK)));
    /**
     * BOILING_STAND has no loot table and a fixed light of 13, and it cannot be pushed by pistons;
     * this type is valid only on it.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BoilingStandBlockEntity>> BOILING_STAND_BE =
            BLOCK_ENTITIES.register("boiling_stand",
                    () -> BlockEntityType.Builder.of(BoilingStandBlockEntity::new, BOILING_STAND.get()).build(null));

    // ---- Machines (cf. {@link Machine}, MachineBlockEntity) : une BE partagée (MACHINE_BE) ----
    public static final DeferredHolder<Block, MachineBlock> CRUSHER = machine(Machine.CRUSHER, MapColor.WOOD, SoundType.WOOD, 0);
    /**
     * machine() takes the registry id from Machine.SMELTER.id, so the name lives in the enum
     * rather than here. The smelter glows at light 11, the highest machine value here, shared with
     * ALLOY_FURNACE and FORGE.
     */
    public static final DeferredHolder<Block, MachineBlock> SMELTER = machine(Machine.SMELTER, MapColor.COLOR_RED, SoundType.STONE, 11);
    public static final DeferredHolder<Block, MachineBlock> ALLOY_FURNACE = machine(Machine.ALLOY_FURNACE, MapColor.DEEPSLATE, SoundType.DEEPSLATE_BRICKS, 11);
    /**
     * The blast furnace shares the alloy furnace's deepslate colour and sound but glows a little
     * less, at light 9.
     */
    public static final DeferredHolder<Block, MachineBlock> BLAST_FURNACE = machine(Machine.BLAST_FURNACE, MapColor.DEEPSLATE, SoundType.DEEPSLATE_BRICKS, 9);
    public static final DeferredHolder<Block, MachineBlock> CONVERTER = machine(Machine.CONVERTER, MapColor.METAL, SoundType.METAL, 9);
    public static final DeferredHolder<Block, MachineBlock> BLOWER = machine(Machine.BLOWER, MapColor.WOOD, SoundType.WOOD, 0);
    public static final DeferredHolder<Block, MachineBlock> FORGE = machine(Machine.FORGE, MapColor.COLOR_RED, SoundType.STONE, 11);
    public static final DeferredHolder<Block, MachineBlock> QUENCH_TANK = machine(Machine.QUENCH_TANK, MapColor.METAL, SoundType.METAL, 0);
    /**
     * The electrolyzer uses metal colour and sound with light 6. Its registry id comes from
     * Machine.ELECTROLYZER.id.
     */
    public static final DeferredHolder<Block, MachineBlock> ELECTROLYZER = machine(Machine.ELECTROLYZER, MapColor.METAL, SoundType.METAL, 6);
    public static final DeferredHolder<Block, MachineBlock> COAL_GENERATOR = machine(Machine.COAL_GENERATOR, MapColor.METAL, SoundType.METAL, 9);
    public static final DeferredHolder<Block, MachineBlock> SOLAR_PANEL = machine(Machine.SOLAR_PANEL, MapColor.COLOR_BLUE, SoundType.METAL, 0);
    // Textile.
    public static final DeferredHolder<Block, MachineBlock> SPINNING_WHEEL = machine(Machine.SPINNING_WHEEL, MapColor.WOOD, SoundType.WOOD, 0);
    public static final DeferredHolder<Block, MachineBlock> WEAVING_LOOM = machine(Machine.WEAVING_LOOM, MapColor.WOOD, SoundType.WOOD, 0);
    /**
     * The arcane infuser is the only machine here with the amethyst sound, with purple map colour
     * and light 7.
     */
    public static final DeferredHolder<Block, MachineBlock> ARCANE_INFUSER = machine(Machine.ARCANE_INFUSER, MapColor.COLOR_PURPLE, SoundType.AMETHYST, 7);
    public static final DeferredHolder<Block, MachineBlock> TEXTILE_PRESS = machine(Machine.TEXTILE_PRESS, MapColor.METAL, SoundType.METAL, 0);
    public static final DeferredHolder<Block, MachineBlock> ELECTRIC_WEAVER = machine(Machine.ELECTRIC_WEAVER, MapColor.METAL, SoundType.METAL, 3);
    // Ferme — traitements.
    public static final DeferredHolder<Block, MachineBlock> DRYING_RACK = machine(Machine.DRYING_RACK, MapColor.WOOD, SoundType.WOOD, 7);
    public static final DeferredHolder<Block, MachineBlock> TANNING_VAT = machine(Machine.TANNING_VAT, MapColor.WOOD, SoundType.WOOD, 0);
    public static final DeferredHolder<Block, MachineBlock> CURRYING_PRESS = machine(Machine.CURRYING_PRESS, MapColor.WOOD, SoundType.WOOD, 0);
    public static final DeferredHolder<Block, MachineBlock> LAMINATION_PRESS = machine(Machine.LAMINATION_PRESS, MapColor.METAL, SoundType.METAL, 3);
    public static final DeferredHolder<Block, MachineBlock> INCUBATOR = machine(Machine.INCUBATOR, MapColor.WOOD, SoundType.WOOD, 6);
    /**
     * The greenhouse mixes wood map colour with the glass sound and emits no light.
     */
    public static final DeferredHolder<Block, MachineBlock> GREENHOUSE = machine(Machine.GREENHOUSE, MapColor.WOOD, SoundType.GLASS, 0);
    public static final DeferredHolder<Block, MachineBlock> PREPARER = machine(Machine.PREPARER, MapColor.WOOD, SoundType.WOOD, 0);
    // Alchimie — alambic, mélangeur de flasques, athanor.
    public static final DeferredHolder<Block, MachineBlock> ALEMBIC = machine(Machine.ALEMBIC, MapColor.COLOR_ORANGE, SoundType.COPPER, 7);
    /**
     * The flask mixer uses wood colour and sound with light 5, against light 7 for the alembic
     * above it.
     */
    public static final DeferredHolder<Block, MachineBlock> FLASK_MIXER = machine(Machine.FLASK_MIXER, MapColor.WOOD, SoundType.WOOD, 5);
    public static final DeferredHolder<Block, MachineBlock> ATHANOR = machine(Machine.ATHANOR, MapColor.COLOR_BLACK, SoundType.STONE, 9);
    // Bois — scierie + four à bois.
    public static final DeferredHolder<Block, MachineBlock> SAWMILL = machine(Machine.SAWMILL, MapColor.WOOD, SoundType.WOOD, 0);
    /**
     * The wood kiln is the only wood-sounding machine with light 7 apart from the drying rack.
     */
    public static final DeferredHolder<Block, MachineBlock> WOOD_KILN = machine(Machine.WOOD_KILN, MapColor.WOOD, SoundType.WOOD, 7);
    // Établis + machine à vapeur.
    public static final DeferredHolder<Block, MachineBlock> CARPENTER_BENCH = machine(Machine.CARPENTER_BENCH, MapColor.WOOD, SoundType.WOOD, 0);
    public static final DeferredHolder<Block, MachineBlock> TAILOR_BENCH = machine(Machine.TAILOR_BENCH, MapColor.WOOD, SoundType.WOOD, 0);
    public static final DeferredHolder<Block, MachineBlock> TANNER_BENCH = machine(Machine.TANNER_BENCH, MapColor.WOOD, SoundType.WOOD, 0);
    /**
     * The steam engine is built the same way as the other machines, as a MachineBlock with light
     * 9, so it also needs a place in the MACHINE_BE list.
     */
    public static final DeferredHolder<Block, MachineBlock> STEAM_ENGINE = machine(Machine.STEAM_ENGINE, MapColor.METAL, SoundType.METAL, 9);
    // Métallurgie (cf. {@link Machine}).
    public static final DeferredHolder<Block, MachineBlock> WIRE_BENCH = machine(Machine.WIRE_BENCH, MapColor.WOOD, SoundType.WOOD, 0);
    public static final DeferredHolder<Block, MachineBlock> LATHE_PRESS = machine(Machine.LATHE_PRESS, MapColor.METAL, SoundType.METAL, 0);
    public static final DeferredHolder<Block, MachineBlock> ASSEMBLY_BENCH = machine(Machine.ASSEMBLY_BENCH, MapColor.WOOD, SoundType.WOOD, 0);
    public static final DeferredHolder<Block, MachineBlock> PRECISION_BENCH = machine(Machine.PRECISION_BENCH, MapColor.WOOD, SoundType.WOOD, 0);
    /**
     * The steam workshop is the last machine and also closes the MACHINE_BE list; a machine added
     * after it must be added there as well.
     */
    public static final DeferredHolder<Block, MachineBlock> STEAM_WORKSHOP = machine(Machine.STEAM_WORKSHOP, MapColor.METAL, SoundType.METAL, 0);

    // ---- Transmission : arbre, tapis, renvoi d'angle, boîte de vitesses, ports ----
    public static final DeferredHolder<Block, ShaftBlock> TRANSMISSION_SHAFT = BLOCKS.register("transmission_shaft",
            () -> new ShaftBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD)
                    .strength(1.5F).sound(SoundType.WOOD).noOcclusion()));
    /**
     * The belt uses gray map colour and the wool sound, unlike the wooden shaft, corner and
     * gearbox.
     */
    public static final DeferredHolder<Block, BeltBlock> CONVEYOR_BELT = BLOCKS.register("conveyor_belt",
            () -> new BeltBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_GRAY)
                    .strength(1.5F).sound(SoundType.WOOL).noOcclusion()));
    /**
     * The corner block has its own entity type, CORNER_BE, declared below.
     */
    public static final DeferredHolder<Block, CornerBlock> SHAFT_CORNER = BLOCKS.register("shaft_corner",
            () -> new CornerBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD)
                    .strength(1.5F).sound(SoundType.WOOD).noOcclusion()));
    /**
     * The gearbox is a little harder (2.0) than the other transmission parts (1.5).
     */
    public static final DeferredHolder<Block, GearboxBlock> GEARBOX = BLOCKS.register("gearbox",
            () -> new GearboxBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD)
                    .strength(2.0F).sound(SoundType.WOOD).noOcclusion()));
    /**
     * Input and output ports are the same PortBlock class with the same properties. This false
     * argument, against true for BELT_OUTPUT, is the only difference.
     */
    public static final DeferredHolder<Block, PortBlock> BELT_INPUT = BLOCKS.register("belt_input",
            () -> new PortBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD)
                    .strength(1.5F).sound(SoundType.WOOD).noOcclusion(), false));
    /**
     * true marks the output port of the pair.
     */
    public static final DeferredHolder<Block, PortBlock> BELT_OUTPUT = BLOCKS.register("belt_output",
            () -> new PortBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD)
                    .strength(1.5F).sound(SoundType.WOOD).noOcclusion(), true));

    /**
     * The corner entity class is nested in CornerBlock and bound only to SHAFT_CORNER.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CornerBlock.BE>> CORNER_BE =
            BLOCK_ENTITIES.register("shaft_corner",
                    () -> BlockEntityType.Builder.of(CornerBlock.BE::new, SHAFT_CORNER.get()).build(null));
    /**
     * The gearbox entity class is nested in GearboxBlock and bound only to GEARBOX.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GearboxBlock.BE>> GEARBOX_BE =
            BLOCK_ENTITIES.register("gearbox",
                    () -> BlockEntityType.Builder.of(GearboxBlock.BE::new, GEARBOX.get()).build(null));
    /**
     * Registered under the output port's name; its valid-block list holds BELT_OUTPUT.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PortBlock.BE>> PORT_BE =
            BLOCK_ENTITIES.register("belt_output",
                    () -> BlockEntityType.Builder.of(PortBlock.BE::new, BELT_OUTPUT.get()).build(null));
    /**
     * The shaft entity type is registered under the shaft block's own name, "transmission_shaft".
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ShaftBlock.BE>> SHAFT_BE =
            BLOCK_ENTITIES.register("transmission_shaft",
                    () -> BlockEntityType.Builder.of(ShaftBlock.BE::new, TRANSMISSION_SHAFT.get()).build(null));
    /**
     * BeltBlockEntity is a top-level class, unlike the nested BE classes of the other transmission
     * parts.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BeltBlockEntity>> BELT_BE =
            BLOCK_ENTITIES.register("conveyor_belt",
                    () -> BlockEntityType.Builder.of(BeltBlockEntity::new, CONVEYOR_BELT.get()).build(null));

    /** Câble (cf. CableBlock). */
    public static final DeferredHolder<Block, CableBlock> CABLE = BLOCKS.register("cable",
            () -> new CableBlock(BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                    .strength(0.6F).noOcclusion().sound(SoundType.COPPER)));

    /**
     * One type, registered as "mining_machine", serves all 37 MachineBlock instances declared
     * above. Any new machine() field must be added to this list, or its block cannot hold a
     * MachineBlockEntity. Renaming the id would stop saved machine entities from loading.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MachineBlockEntity>> MACHINE_BE =
            BLOCK_ENTITIES.register("mining_machine",
                    () -> BlockEntityType.Builder.of(MachineBlockEntity::new,
                            CRUSHER.get(), SMELTER.get(), ALLOY_FURNACE.get(), BLAST_FURNACE.get(),
                            CONVERTER.get(), BLOWER.get(), FORGE.get(), QUENCH_TANK.get(),
                            ELECTROLYZER.get(), COAL_GENERATOR.get(), SOLAR_PANEL.get(),
                            SPINNING_WHEEL.get(), WEAVING_LOOM.get(),
                            ARCANE_INFUSER.get(), TEXTILE_PRESS.get(), ELECTRIC_WEAVER.get(),
                            DRYING_RACK.get(), TANNING_VAT.get(), CURRYING_PRESS.get(),
                            LAMINATION_PRESS.get(), INCUBATOR.get(), GREENHOUSE.get(), PREPARER.get(),
                            ALEMBIC.get(), FLASK_MIXER.get(), ATHANOR.get(), SAWMILL.get(),
                            WOOD_KILN.get(), CARPENTER_BENCH.get(), TAILOR_BENCH.get(), TANNER_BENCH.get(), STEAM_ENGINE.get(),
                            WIRE_BENCH.get(), LATHE_PRESS.get(), ASSEMBLY_BENCH.get(), PRECISION_BENCH.get(), STEAM_WORKSHOP.get())
                            .build(null));

    /** Autel des cubées (cf. {@link CubeeAltarBlock}) — incassable, lumière 9. */
    public static final DeferredHolder<Block, CubeeAltarBlock> CUBEE_ALTAR = BLOCKS.register("cubee_altar",
            () -> new CubeeAltarBlock(unbreakable(MapColor.QUARTZ, SoundType.AMETHYST)
                    .noOcclusion().lightLevel(s -> 9)));

    /**
     * The marker sets no map colour or sound. air() makes its states count as air, replaceable
     * lets any placed block overwrite it, and it has no collision or loot, so it works as an
     * invisible placeholder for code to find. The holder is typed as plain Block, so callers get
     * DungeonMarkerBlock methods only by casting.
     */
    public static final DeferredHolder<Block, Block> DUNGEON_MARKER = BLOCKS.register("dungeon_marker",
            () -> new DungeonMarkerBlock(BlockBehaviour.Properties.of().noCollission()
                    .noLootTable().replaceable().air()));

    // ── Donjon signature : blocs de la Faille (cf. com.dornetor.mod.faille) ──
    public static final DeferredHolder<Block, Block> DOOR_PART = BLOCKS.register("door_part",
            () -> new DoorPartBlock(unbreakable(MapColor.WOOD, SoundType.WOOD).noOcclusion()));
    /**
     * The lock door is unbreakable and cannot be pushed by pistons, through unbreakable(). It is
     * the only block valid for LOCK_DOOR_BE.
     */
    public static final DeferredHolder<Block, LockDoorBlock> LOCK_DOOR = BLOCKS.register("lock_door",
            () -> new LockDoorBlock(unbreakable(MapColor.WOOD, SoundType.WOOD).noOcclusion()));
    /**
     * The pendulum trap has no collision box, so whatever harm it does has to come from its block
     * or entity code rather than from being walked into.
     */
    public static final DeferredHolder<Block, PendulumTrapBlock> PENDULUM_TRAP = BLOCKS.register("pendulum_trap",
            () -> new PendulumTrapBlock(unbreakable(MapColor.METAL, SoundType.CHAIN).noOcclusion().noCollission()));
    /**
     * The spike trap keeps a normal collision box, unlike the pendulum.
     */
    public static final DeferredHolder<Block, SpikeTrapBlock> SPIKE_TRAP = BLOCKS.register("spike_trap",
            () -> new SpikeTrapBlock(unbreakable(MapColor.STONE, SoundType.STONE).noOcclusion()));
    /**
     * The dart plate is not built with unbreakable(): it breaks at hardness 1.0 and keeps the
     * default piston reaction. It still has no loot table, while the shooter it pairs with cannot
     * be broken.
     */
    public static final DeferredHolder<Block, Block> DART_PLATE = BLOCKS.register("dart_plate",
            () -> new DartBlocks.Plate(BlockBehaviour.Properties.of().mapColor(MapColor.STONE)
                    .sound(SoundType.STONE).strength(1.0F).noOcclusion().noLootTable()));
    public static final DeferredHolder<Block, Block> DART_SHOOTER = BLOCKS.register("dart_shooter",
            () -> new DartBlocks.Shooter(unbreakable(MapColor.STONE, SoundType.STONE)));
    /**
     * The crumble slab is unbreakable by players through the usual preset; any crumbling has to
     * come from CrumbleBlocks.Slab itself.
     */
    public static final DeferredHolder<Block, Block> CRUMBLE_SLAB = BLOCKS.register("crumble_slab",
            () -> new CrumbleBlocks.Slab(unbreakable(MapColor.STONE, SoundType.STONE)));
    /**
     * The gap uses the same air-like preset as DUNGEON_MARKER (no collision, no loot, counts as
     * air), without replaceable.
     */
    public static final DeferredHolder<Block, Block> CRUMBLE_GAP = BLOCKS.register("crumble_gap",
            () -> new CrumbleBlocks.Gap(BlockBehaviour.Properties.of().noCollission().noLootTable().air()));
    /**
     * The flame vent has a fixed light of 6 in every state, whatever the vent is doing.
     */
    public static final DeferredHolder<Block, HazardBlocks.FlameVent> FLAME_VENT = BLOCKS.register("flame_vent",
            () -> new HazardBlocks.FlameVent(unbreakable(MapColor.STONE, SoundType.STONE)
                    .lightLevel(s -> 6)));
    /**
     * The lava spout has a fixed light of 7 and the netherite block sound.
     */
    public static final DeferredHolder<Block, LavaFallBlocks.Spout> LAVA_SPOUT = BLOCKS.register("lava_spout",
            () -> new LavaFallBlocks.Spout(unbreakable(MapColor.COLOR_BLACK, SoundType.NETHERITE_BLOCK)
                    .lightLevel(s -> 7)));
    /**
     * The falling lava shows full light 15, has no collision and does not occlude. noLootTable
     * repeats what unbreakable() already sets.
     */
    public static final DeferredHolder<Block, LavaFallBlocks.Fall> MOLTEN_FALL = BLOCKS.register("molten_fall",
            () -> new LavaFallBlocks.Fall(unbreakable(MapColor.FIRE, SoundType.STONE)
                    .noOcclusion().noCollission().noLootTable().lightLevel(s -> 15)));
    /**
     * The spore shroom gives a dim fixed light of 3 and uses the fungus sound.
     */
    public static final DeferredHolder<Block, HazardBlocks.SporeShroom> SPORE_SHROOM = BLOCKS.register("spore_shroom",
            () -> new HazardBlocks.SporeShroom(unbreakable(MapColor.COLOR_BROWN, SoundType.FUNGUS)
                    .lightLevel(s -> 3)));
    /**
     * The rift has the strongest light among the unbreakable dungeon blocks apart from the lava
     * fall, at 12.
     */
    public static final DeferredHolder<Block, FailleBlock> FAILLE = BLOCKS.register("faille",
            () -> new FailleBlock(unbreakable(MapColor.COLOR_PURPLE, SoundType.AMETHYST)
                    .noOcclusion().lightLevel(s -> 12)));

    /**
     * Unlike the dungeon blocks, the loot chest can be broken (2.5) and keeps its default loot
     * table.
     */
    public static final DeferredHolder<Block, LootChestBlock> LOOT_CHEST = BLOCKS.register("loot_chest",
            () -> new LootChestBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD)
                    .strength(2.5F).sound(SoundType.WOOD).noOcclusion()));

    /**
     * Each Faille block entity below is bound to exactly one block, using the block's own name as
     * the type id.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<LootChestBlockEntity>> LOOT_CHEST_BE =
            BLOCK_ENTITIES.register("loot_chest", () -> BlockEntityType.Builder.of(
                    LootChestBlockEntity::new, LOOT_CHEST.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<LockDoorBlockEntity>> LOCK_DOOR_BE =
            BLOCK_ENTITIES.register("lock_door", () -> BlockEntityType.Builder.of(
                    LockDoorBlockEntity::new, LOCK_DOOR.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PendulumTrapBlock.Entity>> PENDULUM_TRAP_BE =
            BLOCK_ENTITIES.register("pendulum_trap", () -> BlockEntityType.Builder.of(
                    PendulumTrapBlock.Entity::new, PENDULUM_TRAP.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SpikeTrapBlock.Entity>> SPIKE_TRAP_BE =
            BLOCK_ENTITIES.register("spike_trap", () -> BlockEntityType.Builder.of(
                    SpikeTrapBlock.Entity::new, SPIKE_TRAP.get()).build(null));
    /**
     * The entity classes here are nested in their block classes, so the holder type names the
     * nested Entity class.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<HazardBlocks.FlameVent.Entity>> FLAME_VENT_BE =
            BLOCK_ENTITIES.register("flame_vent", () -> BlockEntityType.Builder.of(
                    HazardBlocks.FlameVent.Entity::new, FLAME_VENT.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<LavaFallBlocks.Spout.Entity>> LAVA_SPOUT_BE =
            BLOCK_ENTITIES.register("lava_spout", () -> BlockEntityType.Builder.of(
                    LavaFallBlocks.Spout.Entity::new, LAVA_SPOUT.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<HazardBlocks.SporeShroom.Entity>> SPORE_SHROOM_BE =
            BLOCK_ENTITIES.register("spore_shroom", () -> BlockEntityType.Builder.of(
                    HazardBlocks.SporeShroom.Entity::new, SPORE_SHROOM.get()).build(null));
    /**
     * FailleBlock.Entity is valid only on FAILLE, the last block-entity type in this class.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FailleBlock.Entity>> FAILLE_BE =
            BLOCK_ENTITIES.register("faille", () -> BlockEntityType.Builder.of(
                    FailleBlock.Entity::new, FAILLE.get()).build(null));

    // Marqueur de donjon : incassable, sans butin, aucun spawn de créature.
    private static DeferredBlock<Block> marker(String id, MapColor color) {
        // Each call registers a new holder under id, so marker ids must not repeat. The returned
        // block is a plain Block with the unbreakable, no-loot, no-spawn preset and only the given
        // colour.
        return BLOCKS.register(id, () -> new Block(BlockBehaviour.Properties.of().mapColor(color)
                .strength(-1.0F, 3_600_000.0F).noLootTable().sound(SoundType.STONE)
                .isValidSpawn((s, l, p, e) -> false)));
    }

    /** Plant Élyania (cf. ElvaniaCropBlock). */
    private static DeferredHolder<Block, ElvaniaCropBlock> crop(String name, CropKind kind) {
        // The light function calls getValue on GOLDEN, AGE and HALF, so ElvaniaCropBlock's state
        // definition must declare all three or the lookup throws. Golden wins over age. For a kind
        // whose ripeLight is n, a lower half at age 3 gives n, the upper half gives 0, so a
        // two-block plant lights from one block only, and any age below 3 gives 0. randomTicks
        // makes the block receive random ticks, and pistons break it.
        return BLOCKS.register(name, () -> new ElvaniaCropBlock(BlockBehaviour.Properties.of()
                .mapColor(MapColor.PLANT).noCollission().instabreak().noOcclusion().noLootTable()
                .randomTicks()
                // Doré = 10 ; mûr (âge 3, moitié basse) = lumière propre au type ; sinon 0.
                .lightLevel(s -> s.getValue(ElvaniaCropBlock.GOLDEN) ? 10
                        : s.getValue(ElvaniaCropBlock.AGE) == 3
                                && s.getValue(ElvaniaCropBlock.HALF) == DoubleBlockHalf.LOWER
                                ? kind.ripeLight : 0)
                .sound(SoundType.CROP).pushReaction(PushReaction.DESTROY), kind));
    }

    /** Herbe sauvage (cf. WildHerbBlock) avec sa lumière propre. */
    private static DeferredHolder<Block, WildHerbBlock> wildHerb(String id, CropKind kind, int light) {
        // offsetType XZ shifts each herb sideways by a fixed amount based on its position, as
        // vanilla grass does. The light value is captured once and applies to every state of the
        // herb.
        return BLOCKS.register(id, () -> new WildHerbBlock(kind,
                BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).noCollission().instabreak()
                        .sound(SoundType.GRASS).offsetType(BlockBehaviour.OffsetType.XZ)
                        .pushReaction(PushReaction.DESTROY).lightLevel(s -> light)));
    }

    /**
     * xpMin and xpMax are the inclusive bounds of the experience dropped when the ore is mined.
     * deep picks the deepslate variant of hardness, colour and sound.
     */
    private static DeferredHolder<Block, Block> ore(String id, int xpMin, int xpMax, boolean deep) {
        // requiresCorrectToolForDrops means the block drops nothing unless it is mined with a tool
        // that counts as correct for it. Explosion resistance is always 3.0, for both the stone
        // and the deepslate variant.
        return BLOCKS.register(id, () -> new DropExperienceBlock(UniformInt.of(xpMin, xpMax),
                BlockBehaviour.Properties.of()
                        .mapColor(deep ? MapColor.DEEPSLATE : MapColor.STONE)
                        .requiresCorrectToolForDrops()
                        .strength(deep ? 4.5F : 3.0F, 3.0F)
                        .sound(deep ? SoundType.DEEPSLATE : SoundType.STONE)));
    }

    /**
     * RotatedPillarBlock gives the log an axis property, so it can lie along X, Y or Z like
     * vanilla logs.
     */
    private static DeferredHolder<Block, Block> log(String id, MapColor color) {
        // The one-argument strength(2.0F) sets both hardness and resistance to 2.0. The bass
        // instrument changes the sound of a note block placed on top, and lava can set the log on
        // fire.
        return BLOCKS.register(id, () -> new RotatedPillarBlock(BlockBehaviour.Properties.of()
                .mapColor(color).instrument(NoteBlockInstrument.BASS)
                .strength(2.0F).sound(SoundType.WOOD).ignitedByLava()));
    }

    private static DeferredHolder<Block, Block> planks(String id, MapColor color) {
        // Planks share the log's hardness of 2.0 but have a higher explosion resistance, 3.0, set
        // by the two-argument strength.
        return BLOCKS.register(id, () -> new Block(BlockBehaviour.Properties.of()
                .mapColor(color).instrument(NoteBlockInstrument.BASS)
                .strength(2.0F, 3.0F).sound(SoundType.WOOD).ignitedByLava()));
    }

    private static DeferredHolder<Block, Block> leaves(String id, MapColor color) {
        // Random ticks drive LeavesBlock's decay logic. The predicates that always return false
        // stop mobs from spawning on the leaves, keep them from suffocating entities or blocking
        // view, and stop them from conducting redstone. Pistons break them rather than push them.
        return BLOCKS.register(id, () -> new LeavesBlock(BlockBehaviour.Properties.of()
                .mapColor(color).strength(0.2F).randomTicks().sound(SoundType.GRASS).noOcclusion()
                .isValidSpawn((s, g, p, e) -> false).isSuffocating((s, g, p) -> false)
                .isViewBlocking((s, g, p) -> false).ignitedByLava()
                .pushReaction(PushReaction.DESTROY).isRedstoneConductor((s, g, p) -> false)));
    }

    /**
     * Both stations are built here; the station argument feeds both the constructor and the light
     * function.
     */
    private static DeferredHolder<Block, CookingTableBlock> station(String name, Station station) {
        // Light is 5 for Station.ALCHEMY and 0 for any other station. The block has no loot table,
        // and pistons cannot push it.
        return BLOCKS.register(name, () -> new CookingTableBlock(BlockBehaviour.Properties.of()
                .mapColor(MapColor.WOOD).strength(2.0F, 3.0F).noOcclusion().noLootTable()
                .lightLevel(s -> station == Station.ALCHEMY ? 5 : 0)
                .sound(SoundType.WOOD).pushReaction(PushReaction.BLOCK), station));
    }

    /**
     * The light level is a fixed per-machine value that applies to every state, whatever the
     * machine is doing.
     */
    private static DeferredHolder<Block, MachineBlock> machine(Machine m, MapColor color,
                                                               SoundType sound, int light) {
        // The registry id comes from m.id, so two Machine constants with the same id would clash
        // at registration. Every machine shares hardness 3.0, resistance 6.0, no loot table and a
        // piston reaction of BLOCK.
        return BLOCKS.register(m.id, () -> new MachineBlock(BlockBehaviour.Properties.of()
                .mapColor(color).strength(3.0F, 6.0F).noOcclusion().noLootTable()
                .lightLevel(s -> light).sound(sound).pushReaction(PushReaction.BLOCK), m));
    }

    /** Propriétés incassables, sans butin, non poussables. */
    private static BlockBehaviour.Properties unbreakable(MapColor c, SoundType s) {
        // A fresh Properties object is made on each call, so callers that chain noOcclusion or
        // lightLevel onto it do not affect one another. Every caller calls this inside its
        // supplier, so the object is built at registration time.
        return BlockBehaviour.Properties.of().mapColor(c).strength(-1.0F, 3_600_000.0F)
                .noLootTable().sound(s).pushReaction(PushReaction.BLOCK);
    }

    /**
     * Must be called once with the mod event bus during mod construction. Until the registers are
     * attached and the registry event has fired, get() on any holder here fails.
     */
    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
        // Both registers need their own listener; attaching only BLOCKS would leave every
        // block-entity type unregistered and their holders unresolvable.
        BLOCK_ENTITIES.register(modEventBus);
    }
}
