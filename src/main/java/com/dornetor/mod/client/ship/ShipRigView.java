/*
 * Builds the rig render state for a ship from values kept per ship that trail the ship's own
 * deployment and flag. state() may be called every frame, but it only moves the values when the
 * ship's tickCount changes, so smoothing runs at game-tick rate whatever the frame rate. Because
 * the map uses weak keys, an entry is dropped once its ship is no longer referenced elsewhere.
 */
package com.dornetor.mod.client.ship;

import com.dornetor.mod.ship.ShipEntity;
import com.dornetor.mod.ship.ShipRigging;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;

/**
 * Pont client du gréement : donne le {@link RigRenderer.State} d'affichage d'un navire.
 *
 * <p><b>Lissage.</b> On garde par navire une valeur affichée du déploiement (global et par
 * mât) et du pavillon, rapprochée de la valeur du navire à vitesse bornée
 * (0,04/tick pour les voiles, 0,03/tick pour le pavillon) plutôt que d'afficher des sauts.
 */
public final class ShipRigView {
    private ShipRigView() {}

    /** Valeurs affichées, rattrapées à vitesse bornée (clé faible : pas de fuite). */
    private static final class Shown {
        /**
         * -1 means not yet set; the first call to state() replaces it.
         */
        float deploy = -1f, flag = -1f;
        /**
         * Long.MIN_VALUE cannot equal any int tickCount, so the first call always takes a step.
         */
        long tick = Long.MIN_VALUE;
        final Map<BlockPos, Float> masts = new HashMap<>();
    }
    private static final Map<ShipEntity, Shown> SHOWN = new WeakHashMap<>();

    /**
     * État de rendu lissé du navire.
     *
     * @param wind force de vent
     * @param time horloge de rendu transmise au rendu du gréement
     * @return état de rendu lissé
     */
    public static RigRenderer.State state(ShipEntity ship, float wind, float time, float partialTick) {
        Shown s = SHOWN.computeIfAbsent(ship, k -> new Shown());
        float target = ship.deploy();
        float flag = ship.flagUp() ? 1f : 0f;
        if (s.deploy < 0f) { s.deploy = target; s.flag = flag; }   // 1re frame : s'affiche tout de suite
        // Une fois par tick de jeu : rapprocher les valeurs affichées de la cible à vitesse
        // bornée, sans jamais la dépasser.
        if (s.tick != ship.tickCount) {
            s.tick = ship.tickCount;
            // At 0.04 per tick, going from 0 to 1 takes 25 ticks.
            s.deploy += Mth.clamp(target - s.deploy, -0.04f, 0.04f);
            // Même lissage pour chaque mât, vers son propre déploiement
            for (ShipRigging.Mast m : ShipRigging.masts(ship.blocks())) {
                float want = ship.deploy(m.foot());
                Float cur = s.masts.get(m.foot());
                s.masts.put(m.foot(),
                    cur == null ? want : cur + Mth.clamp(want - cur, -0.04f, 0.04f));
            }
            // At 0.03 per tick, hoisting the flag fully takes about 34 ticks.
            s.flag += Mth.clamp(flag - s.flag, -0.03f, 0.03f);
        }
        // Map.copyOf hands the renderer a copy that later ticks do not change.
        return new RigRenderer.State(s.deploy, s.flag, wind, ship.sail(), ship.flag(), time, Map.copyOf(s.masts));
    }
}
