/*
 * Cracks a Drakonin egg five times, with 27 ticks after each crack, saves it to NBT during the
 * hatch countdown, then discards it. An egg loaded again from that tag must hatch within 60 ticks
 * into exactly one baby, found within 6 blocks of the player and owned by them. /drakonin oublier
 * runs before and after the test.
 */
package com.dornetor.mod.drakonin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.FoxEntities;

import host.Booted;
import host.Start;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;

import org.junit.jupiter.api.Test;

/** A Drakonin egg cracked five times hatches into the player's baby. */
class DrakoninEggEntityTest {
    @Test
    void anEggSavedDuringItsHatchCountdownHatchesOnceLoadedAgain() {
        Start s = Booted.get();
        s.input("tick 35");
        s.client.setScreen(null);
        ServerLevel level = s.server.overworld();
        s.player.teleportTo(level, 160.5, 64, 1100.5, 0, 0);
        s.input("/drakonin oublier");
        DrakoninEggEntity egg = FoxEntities.DRAKONIN_EGG.get().create(level);
        egg.moveTo(162.5, 64, 1100.5, 0, 0);
        level.addFreshEntity(egg);
        for (int i = 0; i < 5; i++) {
            egg.interact(s.player, InteractionHand.MAIN_HAND);
            s.input("tick 27");
        }
        CompoundTag saved = new CompoundTag();
        egg.save(saved);
        egg.discard();

        // loadEntityRecursive rebuilds the egg from the saved tag; the identity function adds no
        // passengers, and the rebuilt egg goes back in as a fresh entity.
        level.addFreshEntity(EntityType.loadEntityRecursive(saved, level, e -> e));
        s.input("tick 60");
        // The box around the player is inflated by 6 blocks, which covers the egg spawned 2 blocks
        // away.
        List<DrakoninBabyEntity> babies = level.getEntitiesOfClass(DrakoninBabyEntity.class, s.player.getBoundingBox().inflate(6));
        assertEquals(1, babies.size());
        assertTrue(babies.get(0).isOwnedBy(s.player));
        babies.get(0).discard();
        s.input("/drakonin oublier");
    }
}
