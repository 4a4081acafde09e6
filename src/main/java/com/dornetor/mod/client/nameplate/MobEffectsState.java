/*
 * Holds, per entity id, the status effects the server reports, turned from id strings into
 * registry holders so the overlay can look up their icons. sync builds a fresh map on the side and
 * publishes it with one volatile write, so get never sees a half-built map. Ids that fail to parse
 * or resolve are dropped, and get falls back to an empty list.
 */
package com.dornetor.mod.client.nameplate;

import com.dornetor.mod.network.MobEffectsPacket;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;

/**
 * Synchronise (depuis le serveur) les effets de statut visibles au-dessus des têtes, par entité.
 * Les entrées portent des identifiants d'effets, résolus ici en {@link MobEffect} pour obtenir
 * leurs sprites.
 */
public final class MobEffectsState {

    /**
     * Replaced whole on each sync and never changed afterwards; volatile makes the new map visible
     * to readers at once.
     */
    private static volatile Map<Integer, List<Holder<MobEffect>>> byEntity = Collections.emptyMap();

    private MobEffectsState() {}

    /** Remplace l'état courant par les entrées reçues. */
    public static void sync(List<MobEffectsPacket.Entry> entries) {
        Map<Integer, List<Holder<MobEffect>>> next = new HashMap<>();
        for (MobEffectsPacket.Entry e : entries) {
            if (e.effectIds().isEmpty()) continue;
            List<Holder<MobEffect>> holders = e.effectIds().stream()
                    .map(ResourceLocation::tryParse)
                    .filter(java.util.Objects::nonNull)
                    // Holder.Reference -> Holder : type explicite sur le mapping.
                    .map(rl -> BuiltInRegistries.MOB_EFFECT.getHolder(rl)
                            .<Holder<MobEffect>>map(h -> h).orElse(null))
                    .filter(java.util.Objects::nonNull)
                    .toList();
            // An entity whose ids all fail to resolve gets no entry, the same as one with none.
            if (!holders.isEmpty()) next.put(e.entityId(), holders);
        }
        byEntity = next;
    }

    /** Les effets d'une entité (liste vide si aucun). */
    public static List<Holder<MobEffect>> get(int entityId) {
        return byEntity.getOrDefault(entityId, Collections.emptyList());
    }
}
