/*
 * Kills a baby deer with a player attack so it becomes a corpse, writes it to NBT, discards it and
 * rebuilds it with EntityType.loadEntityRecursive, checking that the corpse state survives the
 * round trip. Four main-hand interactions on the loaded corpse must then remove it and leave beef
 * within two blocks of its box; the test discards those drops at the end.
 */
package com.dornetor.mod.entity;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.FoxEntities;

import host.Booted;
import host.Start;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class BabyDeerEntityTest {
    @Test
    void aDeerCorpseSavedAndLoadedAgainIsStillDressed() {
        Start s = Booted.get();
        s.input("tick 35");
        s.client.setScreen(null);
        ServerLevel level = s.server.overworld();
        s.player.teleportTo(level, 140.5, 64, 40.5, 0, 0);
        BabyDeerEntity deer = FoxEntities.BABY_DEER.get().create(level);
        deer.moveTo(142.5, 64, 40.5, 0, 0);
        level.addFreshEntity(deer);
        // 100 damage from a player attack; the next assertion shows the deer stays in the world as
        // a corpse instead of dying outright.
        deer.hurt(level.damageSources().playerAttack(s.player), 100);
        assertTrue(deer.isCorpse());
        CompoundTag saved = new CompoundTag();
        deer.save(saved);
        deer.discard();

        // The callback e -> e returns the entity unchanged, so it keeps the position stored in the
        // tag.
        BabyDeerEntity loaded = (BabyDeerEntity) EntityType.loadEntityRecursive(saved, level, e -> e);
        level.addFreshEntity(loaded);
        assertTrue(loaded.isCorpse());
        // The test expects removal after exactly these four interactions, so dressing must finish
        // within four.
        for (int i = 0; i < 4; i++) loaded.interact(s.player, InteractionHand.MAIN_HAND);
        assertTrue(loaded.isRemoved());
        var drops = level.getEntitiesOfClass(ItemEntity.class, loaded.getBoundingBox().inflate(2));
        assertTrue(drops.stream().anyMatch(d -> d.getItem().is(Items.BEEF)));
        drops.forEach(ItemEntity::discard);
    }
}
