/*
 * Sends a server-side request naming an entity, an animation controller and an animation to every
 * player tracking that entity, so their clients can play it.
 */
package com.dornetor.mod.yokibird;

import com.dornetor.mod.network.TriggerAnimPacket;

import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.PacketDistributor;

/** Côté serveur : déclenche une animation chez les joueurs qui suivent l'entité. */
final class YokibirdNet {
    private YokibirdNet() {}

    /**
     * Called on the client, it does nothing.
     */
    static void trigger(Entity entity, String controller, String anim) {
        if (entity.level().isClientSide) return;
        PacketDistributor.sendToPlayersTrackingEntity(entity,
                new TriggerAnimPacket(entity.getId(), controller, anim));
    }
}
