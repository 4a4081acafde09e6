/*
 * Builds a player double from NBT with an Owner UUID, as a summon command with that tag would, and
 * places it at 130.5, 64, 40.5. After 40 ticks with the player three blocks east, the double must
 * report that owner through owner(), be alive and still lie within 0.1 block of where it was
 * placed.
 */
package com.dornetor.mod.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.entity.npc.PlayerDoubleEntity;

import host.Booted;
import host.Start;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class PlayerDoubleEntityTest {
    @Test
    void aDoubleSummonedWithAnOwnerKeepsItAndStaysPut() {
        Start s = Booted.get();
        s.input("tick 35");
        s.client.setScreen(null);
        ServerLevel level = s.server.overworld();
        // As /summon foxdeathmod:player_double ~ ~ ~ {Owner:[I;...]} does.
        CompoundTag nbt = new CompoundTag();
        nbt.putString("id", "foxdeathmod:player_double");
        // putUUID writes the UUID as an int array, the same form as the [I;...] in the command.
        nbt.putUUID("Owner", s.player.getUUID());
        // The callback positions the entity before it is added; loadEntityRecursive returns what
        // the callback returns.
        Entity e = EntityType.loadEntityRecursive(nbt, level, en -> { en.moveTo(130.5, 64, 40.5, 0, 0); return en; });
        level.addFreshEntity(e);
        s.player.teleportTo(level, 133.5, 64, 40.5, 0, 0);
        s.input("tick 40");
        PlayerDoubleEntity d = (PlayerDoubleEntity) e;
        assertEquals(s.player.getUUID(), d.owner());
        // 0.1 block of drift at most over 40 ticks: the double stays put.
        assertTrue(d.isAlive() && d.position().distanceTo(new Vec3(130.5, 64, 40.5)) < 0.1, "" + d.position());
        e.discard();
    }
}
