/*
 * Brings a player's tamed animals, and a dragon mount the player owns, along across a teleport.
 * prepare must be called before the move: it collects eligible pets within 48 blocks and dismounts
 * the player. The Runnable it returns must run after the move: it teleports each pet to the
 * player's new level and position and remounts the player on the mount.
 */
package com.dornetor.mod.server;

import com.dornetor.mod.drakonin.DrakoninEntity;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.phys.Vec3;

public final class PetFollow {
    private static final double RANGE = 48.0;

    private PetFollow() {}

    /* Relève les animaux apprivoisés du joueur autour de lui (ni en laisse, ni passagers, ni assis
     * sur ordre, sauf la monture Drakonin du joueur). Le Runnable renvoyé, à lancer après la
     * téléportation du joueur, les replace autour de lui et le remet en selle. */
    public static Runnable prepare(ServerPlayer owner) {
        ServerLevel from = owner.serverLevel();
        // The mount is remembered only if the vehicle is a DrakoninEntity owned by this player.
        DrakoninEntity mount = owner.getVehicle() instanceof DrakoninEntity d && d.isOwnedBy(owner) ? d : null;
        // The mount is kept even when ordered to sit; other pets that are sitting, leashed or
        // riding something are left behind.
        List<TamableAnimal> pets = from.getEntitiesOfClass(TamableAnimal.class,
                owner.getBoundingBox().inflate(RANGE),
                e -> e.isAlive() && e.isTame() && e.isOwnedBy(owner)
                        && !e.isLeashed() && !e.isPassenger()
                        && (e == mount || !e.isOrderedToSit()));
        // With no pets, nothing is changed; the player is not dismounted and the Runnable does
        // nothing.
        if (pets.isEmpty()) return () -> {};

        // descendre de la monture avant le voyage, on la remonte à l'arrivée
        if (mount != null) owner.stopRiding();
        return () -> {
            // charger le chunk d'arrivée avant d'y placer les animaux
            ServerLevel dest = owner.serverLevel();
            Vec3 at = owner.position();
            dest.getChunkAt(BlockPos.containing(at));
            int i = 0;
            for (TamableAnimal pet : pets) {
                // Pets that died or were removed between prepare and the Runnable are skipped.
                if (!pet.isAlive() || pet.isRemoved()) continue;
                // The mount goes to the player's exact position; the others form a ring of radius
                // 2.5 at angle i times 2.1 radians. For example, i = 0 gives an offset of (2.5, 0)
                // and i = 1 gives about (-1.26, 2.16). The index still advances for the mount.
                Vec3 p = pet == mount ? at : at.add(Math.cos(i * 2.1) * 2.5, 0, Math.sin(i * 2.1) * 2.5);
                i++;
                // Fall distance is reset so a pet that had been falling takes no fall damage after
                // arriving.
                pet.fallDistance = 0f;
                boolean ok = pet.teleportTo(dest, p.x, p.y, p.z, Set.of(), owner.getYRot(), 0f);
                // remonter seulement si la monture est bien arrivée dans le niveau du joueur
                if (ok && pet == mount) {
                    Entity arrived = pet.level() == dest ? pet : dest.getEntity(pet.getUUID());
                    if (arrived != null && arrived.isAlive()) owner.startRiding(arrived, true);
                }
            }
        };
    }
}
