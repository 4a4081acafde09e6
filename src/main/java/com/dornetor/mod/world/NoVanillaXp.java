/*
 * Cuts players off from vanilla experience on every path: orbs never join a server level, positive
 * XP and level changes are cancelled, and touched orbs are removed. Any values already stored are
 * reset to zero at login.
 */
package com.dornetor.mod.world;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ExperienceOrb;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerXpEvent;

/**
 * Supprime l'XP VANILLE pour les joueurs : le niveau d'XP vanille reste
 * à 0 et n'est plus jamais alimenté (orbes bloquées, gains annulés,
 * niveaux bloqués).
 */
@EventBusSubscriber(modid = "foxdeathmod")
public final class NoVanillaXp {
    private NoVanillaXp() {}

    /** Aucun orbe d'XP n'apparaît dans le monde (mobs, minage, pêche…). */
    @SubscribeEvent
    public static void onOrb(EntityJoinLevelEvent e) {
        // Only server-side joins are cancelled.
        if (!e.getLevel().isClientSide()
                && e.getEntity() instanceof ExperienceOrb) {
            e.setCanceled(true);
        }
    }

    /** Défense en profondeur : tout gain d'XP est annulé. */
    @SubscribeEvent
    public static void onXp(PlayerXpEvent.XpChange e) {
        // Zero and negative amounts still go through; only gains are blocked.
        if (e.getAmount() > 0) e.setCanceled(true);
    }

    @SubscribeEvent
    public static void onLevel(PlayerXpEvent.LevelChange e) {
        // Level losses are left alone.
        if (e.getLevels() > 0) e.setCanceled(true);
    }

    @SubscribeEvent
    public static void onPickup(PlayerXpEvent.PickupXp e) {
        e.setCanceled(true);
        // Discarding the orb keeps it from staying in the world to be touched again.
        e.getOrb().discard();
    }

    /** Remet l'XP vanille à zéro à la connexion. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        // The reset runs only when some field is nonzero, so clean players are left untouched.
        if (p.experienceLevel != 0 || p.experienceProgress != 0f
                || p.totalExperience != 0) {
            p.setExperienceLevels(0);
            p.experienceProgress = 0f;
            p.totalExperience = 0;
            p.setExperiencePoints(0);
        }
    }
}
