/*
 * Checks that a deer corpse keeps both its corpse flag and its count of dressing hits across a
 * save to NBT and a load into a fresh entity. The single interaction before the save uses one hit,
 * so the reloaded deer must report MAX_DRESS_HITS - 1. It is then dressed until it is removed, and
 * beef must lie nearby.
 */
package com.dornetor.mod.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.FoxEntities;

import host.Booted;
import host.Start;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class DeerEntityTest {
    @Test
    void aDeerCorpseIsStillACorpseAfterASaveAndIsDressedToTheEnd() {
        Start s = Booted.get();
        ServerLevel level = s.server.overworld();
        DeerEntity deer = FoxEntities.DEER.get().create(level);
        deer.moveTo(60.5, 64, 60.5, 0, 0);
        level.addFreshEntity(deer);
        deer.hurt(level.damageSources().playerAttack(s.player), 100);
        deer.interact(s.player, InteractionHand.MAIN_HAND);
        CompoundTag tag = new CompoundTag();
        deer.save(tag);
        deer.discard();

        // Loaded back as the world does after a restart.
        DeerEntity back = FoxEntities.DEER.get().create(level);
        // The tag is read with load into an entity the type created, as a world reload does,
        // rather than through loadEntityRecursive.
        back.load(tag);
        level.addFreshEntity(back);
        assertTrue(back.isCorpse());
        // With MAX_DRESS_HITS at 4, for example, the loaded corpse must report 3, because the hit
        // taken before the save was stored.
        assertEquals(DeerEntity.MAX_DRESS_HITS - 1, back.getDressHitsLeft());
        while (!back.isRemoved() && back.getDressHitsLeft() > 0) back.interact(s.player, InteractionHand.MAIN_HAND);
        assertTrue(back.isRemoved());
        List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, back.getBoundingBox().inflate(2));
        assertTrue(drops.stream().anyMatch(d -> d.getItem().is(Items.BEEF)));
        drops.forEach(ItemEntity::discard);
    }
}
