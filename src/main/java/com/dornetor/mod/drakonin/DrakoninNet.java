/*
 * Server-side helper that sends animation triggers to every player tracking the entity.
 */
package com.dornetor.mod.drakonin;

import com.dornetor.mod.network.TriggerAnimPacket;

import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.PacketDistributor;

/** Broadcast a named GeckoLib trigger to all players tracking e, so the client plays
 *  the matching {@code triggerableAnim} on this Drakonin (death, spells, dash). */
final class DrakoninNet {
    private DrakoninNet() {}

    static void trigger(Entity e, String controller, String anim) {
        // On the client the call is a no-op, so callers can invoke it from shared code.
        if (e.level().isClientSide) {
            return;
        }
        // target only players tracking the entity
        PacketDistributor.sendToPlayersTrackingEntity(e, new TriggerAnimPacket(e.getId(), controller, anim));
    }
}
