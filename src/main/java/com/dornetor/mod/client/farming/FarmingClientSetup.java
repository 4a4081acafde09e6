/*
 * Registers client-side item model predicates during client setup. The evolutive tools get a tier
 * value, and each crop kind's seeds get a level value, which the model JSON overrides read. The
 * work goes through enqueueWork so that ItemProperties.register runs on the main thread rather
 * than the parallel setup thread.
 */
package com.dornetor.mod.client.farming;

import com.dornetor.mod.FoxItems;
import com.dornetor.mod.farming.CropKind;
import com.dornetor.mod.farming.FarmingData;
import com.dornetor.mod.item.EvolutiveTools;

import java.util.List;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.registries.DeferredItem;

/** Câblage client de l’agriculture. */
public final class FarmingClientSetup {

    /** Prédicat d’item « niveau de la graine » (clé d’override du JSON de modèle). */
    public static final ResourceLocation SEED_LEVEL =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "seed_level");

    private FarmingClientSetup() {}

    /** Enregistre les prédicats d’item : palier des outils évolutifs et niveau des graines. */
    public static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            for (CropKind kind : CropKind.values()) {
                // `tier` : palier de l’outil évolutif, ramené entre 0 et 1 pour les overrides du modèle.
                for (DeferredItem<Item> evo : List.of(FoxItems.EVO_PICKAXE, FoxItems.EVO_AXE,
                        FoxItems.EVO_HOE, FoxItems.EVO_SHOVEL)) {
                    ItemProperties.register(evo.get(),
                            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "tier"),
                            (stack, level, entity, seed) ->
                                    EvolutiveTools.tier(stack) / 5f);
                }
                ItemProperties.register(kind.seeds(), SEED_LEVEL,
                        (stack, level, entity, seed) -> FarmingData.seedLevel(stack) * 0.1f);
            }
        });
    }
}
