/*
 * Spawns a peacock three blocks from a standing player and, after 60 ticks, expects it more than
 * 4.5 blocks away. It then kills the peacock into a corpse that is still alive and dresses it with
 * the skinning knife until it is removed. The drops must hold a stack of at least two feathers and
 * exactly one chicken item entity, and the knife's max damage must be 400; drops and knife are
 * cleared at the end.
 */
package com.dornetor.mod.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.FoxEntities;
import com.dornetor.mod.FoxItems;

import host.Booted;
import host.Start;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class PeacockEntityTest {
    @Test
    void aPeacockShiesAwayThenFallsAndIsDressedWithTheKnife() {
        Start s = Booted.get();
        s.input("tick 35");
        s.client.setScreen(null);
        ServerLevel level = s.server.overworld();
        s.player.teleportTo(level, 100.5, 64, 40.5, 0, 0);
        PeacockEntity peacock = FoxEntities.PEACOCK.get().create(level);
        peacock.moveTo(103.5, 64, 40.5, 0, 0);
        level.addFreshEntity(peacock);
        // Sixty ticks give the peacock time to move off from three blocks to beyond 4.5.
        s.input("tick 60");
        // Keeps away from a player who is not sneaking.
        assertTrue(peacock.distanceTo(s.player) > 4.5, "" + peacock.position());

        peacock.hurt(level.damageSources().playerAttack(s.player), 100);
        // Corpse and alive at once: the killing blow leaves the entity in the world instead of
        // making it die.
        assertTrue(peacock.isCorpse() && peacock.isAlive());
        s.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(FoxItems.SKINNING_KNIFE.get()));
        while (!peacock.isRemoved()) peacock.interact(s.player, InteractionHand.MAIN_HAND);
        List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, peacock.getBoundingBox().inflate(2));
        assertTrue(drops.stream().anyMatch(d -> d.getItem().is(Items.FEATHER) && d.getItem().getCount() >= 2));
        // Counts item entities, not items: the chicken must come as a single drop.
        assertEquals(1, drops.stream().filter(d -> d.getItem().is(Items.CHICKEN)).count());
        // The knife in hand reports 400 as its max damage.
        assertEquals(400, s.player.getMainHandItem().getMaxDamage());
        drops.forEach(ItemEntity::discard);
        s.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }
}
