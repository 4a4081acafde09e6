/*
 * Drives two hostile mobs from their spawn eggs and checks the effect entity each leaves: a
 * necromancer's summon circle with a skeleton grunt beside it, and a bandit's smoke cloud.
 * spawnAndWait places the mob with the egg, ticks until an effect entity of the asked class stands
 * in a 24 × 10 × 24 box around the spot, and returns the only one there. Each test then ticks that
 * entity's LIFETIME, expects it removed, and discards the custom mobs left in the box.
 */
package com.dornetor.mod.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.FoxItems;

import host.Booted;
import host.Start;

import java.util.List;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** The necromancer's summon circle and the bandit's smoke cloud: spawned by their mob, gone after their lifetime. */
class EffectMobsTest {
    /**
     * Box spans x and z ±12 around the column and y 60 to 70, enough for the mob and its effect at
     * ground level 64.
     */
    static <T extends Entity> List<T> near(Start s, Class<T> c, int x, int z) {
        return s.server.overworld().getEntitiesOfClass(c, new AABB(x - 12, 60, z - 12, x + 12, 70, z + 12));
    }

    /** Places the egg's mob 4 blocks from the player, then ticks until an effect mob of class c shows. */
    static <T extends Entity> T spawnAndWait(Start s, ItemStack egg, Class<T> c, int x, int z) {
        s.input("tick 35");
        s.client.setScreen(null);
        // Invulnerable only while waiting, so the hostile mob cannot kill the player before its
        // effect shows; it is reset before the assertions.
        s.player.getAbilities().invulnerable = true;
        // The player stands at z + 4.5, four blocks south of the centre of the block the egg is
        // used on.
        s.player.teleportTo(s.server.overworld(), x + 0.5, 64, z + 4.5, 0, 0);
        s.player.setItemInHand(InteractionHand.MAIN_HAND, egg);
        // Uses the egg on the block at y 63, so the mob appears on its top at y 64.
        s.input("use " + x + " 63 " + z);
        // Up to 20 rounds of 10 ticks, 200 ticks in all, stopping as soon as one entity of class c
        // is in the box.
        for (int i = 0; i < 20 && near(s, c, x, z).isEmpty(); i++) s.input("tick 10");
        s.player.getAbilities().invulnerable = false;
        // Exactly one: a second circle or cloud in the box fails here.
        assertEquals(1, near(s, c, x, z).size());
        return near(s, c, x, z).get(0);
    }

    @Test
    void theNecromancerRaisesAGruntInASummonCircle() {
        Start s = Booted.get();
        SummonCircleEntity circle = spawnAndWait(s, new ItemStack(FoxItems.NECROMANCER_SPAWN_EGG.get()), SummonCircleEntity.class, 40, 40);
        assertTrue(near(s, CustomMobEntity.class, 40, 40).stream().anyMatch(m -> m.getMobType() == CustomMobType.SKELETON_GRUNT));
        // After LIFETIME ticks the circle must be gone on its own.
        s.input("tick " + SummonCircleEntity.LIFETIME);
        assertTrue(circle.isRemoved());
        near(s, CustomMobEntity.class, 40, 40).forEach(Entity::discard);
    }

    @Test
    void theBanditsGasBombLeavesASmokeCloud() {
        Start s = Booted.get();
        SmokeCloudEntity smoke = spawnAndWait(s, new ItemStack(FoxItems.SKELETON_BANDIT_SPAWN_EGG.get()), SmokeCloudEntity.class, 70, 40);
        s.input("tick " + SmokeCloudEntity.LIFETIME);
        assertTrue(smoke.isRemoved());
        near(s, CustomMobEntity.class, 70, 40).forEach(Entity::discard);
    }
}
