/*
 * Scales job XP for a player under the Savoir-Faire effect and returns any other amount unchanged.
 */
package com.dornetor.mod.item;

import com.dornetor.mod.potion.FoxEffects;

import net.minecraft.server.level.ServerPlayer;

/**
 * Booster temporaire d'XP de métier : le buff « Savoir-Faire » double l'XP reçue.
 * Appelé avec le montant de base, le remplace.
 */
public final class JobXpBooster {
    public static final double BONUS   = 1.00;  // +100% → XP ×2
    public static final int    MINUTES = 30;

    private JobXpBooster() {}

    /** XP de base modifiée selon le buff (si actif). */
    public static long boost(ServerPlayer p, long baseXp) {
        if (baseXp <= 0 || p == null || !p.hasEffect(FoxEffects.SAVOIR_FAIRE)) return baseXp;
        // With BONUS at 1.0 the factor is 2, so a base of 37 XP becomes round(74.0) = 74.
        return Math.round(baseXp * (1.0 + BONUS));
    }
}
