/*
 * Gathers the ways seeds enter the game: a block-break hook that may drop seeds, and a chest loot
 * modifier that adds them. Listeners also empty the villager and wandering-trader trade lists and
 * cancel interactions with villager-type entities. register must be called once with the mod bus.
 * It attaches the codec register, calls VanillaCropsOff.register and adds the gameplay listeners
 * to the game bus. Every seed choice goes through randomCrop, which filters by farming level,
 * climate zone and shadow form and never picks jute, hemp or cotton.
 */
package com.dornetor.mod.farming;

import com.dornetor.mod.bridge.ServerBridge;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.loot.LootModifier;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.village.VillagerTradesEvent;
import net.neoforged.neoforge.event.village.WandererTradesEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Sources de graines pour la culture :
 *  - champignons brisés et coffres → graines ;
 *  - échanges des PNJ et du Wandering Trader fermés.
 */
public final class SeedSources {

    private SeedSources() {}

    /**
     * SERIALIZERS attaches to the mod bus, while the four gameplay listeners go on
     * NeoForge.EVENT_BUS.
     */
    public static void register(IEventBus modBus) {
        SERIALIZERS.register(modBus);
        VanillaCropsOff.register();
        NeoForge.EVENT_BUS.addListener(SeedSources::onBreak);
        NeoForge.EVENT_BUS.addListener(SeedSources::onWanderer);
        NeoForge.EVENT_BUS.addListener(SeedSources::onVillager);
        NeoForge.EVENT_BUS.addListener(SeedSources::onTraderClick);
    }

    /** Variété au hasard parmi celles débloquées au niveau de culture donné. */
    static CropKind randomCrop(RandomSource rnd, int farming) {
        // Unfiltered call, so the result is null only when no eligible kind unlocks at this level.
        CropKind k = randomCrop(rnd, farming, null, null);
        // For example, at farming 0, if every kind unlocks at level 1 or above, this returns
        // ONION.
        return k != null ? k : CropKind.ONION; // repli si aucune variété n'est disponible
    }

    /** Variété au hasard — filtrée par zone climatique et par forme ombre (null = pas de filtre). */
    static CropKind randomCrop(RandomSource rnd, int farming, CropClimate.Zone zone, Boolean shadow) {
        // jute, chanvre et coton sont exclus
        List<CropKind> ok = new ArrayList<>();
        // A null shadow accepts every form, true keeps only SHADOW crops and false excludes them.
        // A null zone skips the climate check.
        for (CropKind k : CropKind.values()) {
            if (k.unlockLevel() <= farming && k != CropKind.JUTE && k != CropKind.HEMP && k != CropKind.COTTON
                    && (shadow == null || (k.form == CropKind.Form.SHADOW) == shadow)
                    && (zone == null || CropClimate.zones(k).contains(zone)))
                ok.add(k);
        }
        // Uniform pick among the matching kinds. The null returned for an empty list must be
        // handled by callers.
        return ok.isEmpty() ? null : ok.get(rnd.nextInt(ok.size()));
    }

    private static boolean isGrass(BlockState s) {
        return s.is(Blocks.SHORT_GRASS) || s.is(Blocks.TALL_GRASS) || s.is(Blocks.FERN) || s.is(Blocks.LARGE_FERN);
    }

    private static void onBreak(BlockEvent.BreakEvent e) {
        // Ignores players in creative mode and anything that is not a server player.
        if (!(e.getPlayer() instanceof ServerPlayer p) || p.isCreative()) return;
        BlockState s = e.getState();
        boolean grass = false;
        boolean dry = false;
        boolean shroom = s.is(Blocks.BROWN_MUSHROOM) || s.is(Blocks.RED_MUSHROOM);
        // Every block that is not a brown or red mushroom returns here.
        if (!grass && !dry && !shroom) return;
        if (!(e.getLevel() instanceof Level level)) return;
        // la pratique augmente la chance
        int farming = ServerBridge.farmingLevel(p.getUUID());
        // A mushroom break starts at 0.08 and gains 0.001 per farming level. At level 20 that is
        // 0.08 + 0.02 = 0.10, a 10% roll.
        float chance = (grass ? 0.05f : dry ? 0.10f : 0.08f) + farming * 0.001f;
        if (level.random.nextFloat() >= chance) return;
        // Farming is raised to at least 1, so a level-0 player still draws level-1 crops. Passing
        // shroom as the shadow filter limits mushroom drops to shadow-form kinds that grow in the
        // climate zone at the broken position.
        CropKind k = randomCrop(level.random, Math.max(1, farming),
                CropClimate.at(level, e.getPos()), shroom);
        // No drop when the zone and shadow filters leave nothing. Otherwise one seed item pops out
        // at the broken block.
        if (k != null) Block.popResource(level, e.getPos(), FarmingData.seeds(k, 1, 1));
    }

    /**
     * The crop is drawn each time the listing creates an offer, with no climate filter. The offer
     * allows 8 uses, gives 2 XP and uses a 0.05 price multiplier.
     */
    private static VillagerTrades.ItemListing seedOffer(int emeralds, int count, int farming) {
        return (trader, rnd) -> new MerchantOffer(
                new ItemCost(Items.EMERALD, emeralds),
                FarmingData.seeds(randomCrop(rnd, farming), 1, count), 8, 2, 0.05f);
    }

    // =====================================================
    // WANDERING TRADER + PNJ : les échanges vanille sont fermés.
    // =====================================================


    private static void onWanderer(WandererTradesEvent e) {
        // With both lists cleared, the wandering trader has no offers at all.
        e.getGenericTrades().clear();
        e.getRareTrades().clear();
    }

    private static void onVillager(VillagerTradesEvent e) {
        // Empties the list for every level of the profession this event covers.
        e.getTrades().values().forEach(java.util.List::clear);
    }

    private static void onTraderClick(PlayerInteractEvent.EntityInteract e) {
        if (e.getTarget() instanceof net.minecraft.world.entity.npc.AbstractVillager) {
            // Cancelled on both sides with SUCCESS, so the trade screen never opens and the click
            // still counts as handled.
            e.setCanceled(true);
            e.setCancellationResult(net.minecraft.world.InteractionResult.SUCCESS);
            // The event fires once per hand on each side, so the action-bar message is limited to
            // the server and the main hand to show it only once.
            if (!e.getLevel().isClientSide && e.getHand() == net.minecraft.world.InteractionHand.MAIN_HAND) {
                e.getEntity().displayClientMessage(Component.literal(
                        "Les échanges sont fermés pour l'instant.").withStyle(
                        ChatFormatting.GRAY), true);
            }
        }
    }

    public static class ChestLoot extends LootModifier {
        public static final MapCodec<ChestLoot> CODEC = RecordCodecBuilder.mapCodec(i -> codecStart(i)
                .apply(i, ChestLoot::new));

        public ChestLoot(LootItemCondition[] conditions) {
            super(conditions);
        }

        @Override
        protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> loot, LootContext ctx) {
            String path = ctx.getQueriedLootTableId().getPath();
            if (!path.startsWith("chests/")) return loot;
            RandomSource rnd = ctx.getRandom();
            // Village chests roll at 0.60, all other chests at 0.30.
            double chance = path.contains("village") ? 0.60 : 0.30;
            if (rnd.nextDouble() >= chance) return loot;
            // Adds 1 to 3 stacks, each holding 1 or 2 seeds.
            int n = 1 + rnd.nextInt(3);
            Vec3 origin = ctx.getParamOrNull(LootContextParams.ORIGIN);
            // The zone comes from the loot origin when there is one; without an origin, climate is
            // not filtered.
            CropClimate.Zone zone = origin == null ? null : CropClimate.at(ctx.getLevel(), BlockPos.containing(origin));
            for (int i = 0; i < n; i++) {
                // Level 50 is used as the unlock threshold. If the zone leaves no match, the
                // unfiltered overload is used, which itself falls back to ONION.
                CropKind k = randomCrop(rnd, 50, zone, null);
                loot.add(FarmingData.seeds(k != null ? k : randomCrop(rnd, 50), 1, 1 + rnd.nextInt(2)));
            }
            return loot;
        }

        @Override
        public MapCodec<? extends IGlobalLootModifier> codec() {
            return CODEC;
        }
    }

    /**
     * Static fields initialise in textual order. This register must stay above CHEST_SEEDS and
     * NO_VANILLA_CROPS, or their register calls would run against null.
     */
    private static final DeferredRegister<MapCodec<? extends IGlobalLootModifier>> SERIALIZERS =
            DeferredRegister.create(NeoForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, "foxdeathmod");

    /** Graines ajoutées aux coffres (chests/*). */
    public static final Supplier<MapCodec<ChestLoot>> CHEST_SEEDS =
            SERIALIZERS.register("chest_seeds", () -> ChestLoot.CODEC);
    /** Retire les cultures vanille des loot tables. */
    public static final Supplier<MapCodec<VanillaCropsOff.StripLoot>> NO_VANILLA_CROPS =
            SERIALIZERS.register("no_vanilla_crops", () -> VanillaCropsOff.StripLoot.CODEC);
}
