/*
 * Checks that ent roots spawned on a deer stop it from jumping. After a jump request and one tick,
 * the deer must still be less than half a block above its spawn height of 64.
 */
package com.dornetor.mod.entity;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.FoxEntities;

import host.Booted;
import host.Start;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class EntRootsEntityTest {
    @Test
    void aRootedMobCannotJump() {
        Start s = Booted.get();
        ServerLevel level = s.server.overworld();
        DeerEntity deer = FoxEntities.DEER.get().create(level);
        try {
            deer.moveTo(200.5, 64, 80.5, 0, 0);
            level.addFreshEntity(deer);
            s.input("tick 5");
            // A freshly created ent that was never added to the level is passed as the roots'
            // source.
            EntRootsEntity.spawn(level, FoxEntities.ENT.get().create(level), deer);
            deer.getJumpControl().jump();
            s.input("tick 1");
            assertTrue(deer.getY() < 64.5, "" + deer.position());
        } finally {
            deer.discard();
            level.getEntitiesOfClass(EntRootsEntity.class, new AABB(190, 50, 70, 210, 90, 90)).forEach(EntRootsEntity::discard);
        }
    }
}
