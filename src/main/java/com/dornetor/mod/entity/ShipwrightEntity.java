/*
 * Shows a fixed ship-carpenter NPC: a villager locked to master-level fisherman, named,
 * invulnerable, with no AI and never despawned. Clicking it with the main hand only shows an
 * action-bar message and never opens trading.
 */
package com.dornetor.mod.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerData;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Maître charpentier : villageois pêcheur figé (sans IA, invulnérable, jamais despawn) qui
 * répond par un message quand on lui parle.
 */
public class ShipwrightEntity extends Villager {

    public ShipwrightEntity(EntityType<? extends Villager> type, Level level) {
        super(type, level);
        // These flags are set on every construction, including when loading from disk, so a saved
        // entity always regains them.
        setCustomName(Component.literal("Maître charpentier"));
        setCustomNameVisible(true);
        setInvulnerable(true);
        setNoAi(true);
        setPersistenceRequired();
    }

    @Override
    public void setVillagerData(VillagerData data) {
        // Every incoming villager data is forced to fisherman at level 5, so neither spawning nor
        // loading can change its profession.
        super.setVillagerData(data.setProfession(VillagerProfession.FISHERMAN).setLevel(5));
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Off-hand clicks are passed on, so each click shows the message only once.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (player instanceof ServerPlayer sp) {
            // The true flag shows the text above the hotbar rather than in chat. Only the server
            // sends it, which avoids a duplicate.
            sp.displayClientMessage(Component.literal(
                    "§6Maître charpentier : §7« Le chantier se prépare, reviens bientôt ! »"), true);
        }
        // The click is consumed on both sides, so the usual villager trade screen never opens.
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }
}
