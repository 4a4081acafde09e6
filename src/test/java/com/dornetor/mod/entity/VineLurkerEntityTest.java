/*
 * Hangs a vine lurker three blocks above and one block north of the player, waits up to 40 ticks
 * for it to land and slow the player, then makes the player jump and expects upward speed below
 * 0.1 after one tick. The finally block clears jumping, effects, motion and invulnerability and
 * discards the lurker whatever the outcome.
 */
package com.dornetor.mod.entity;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.FoxEntities;

import host.Booted;
import host.Start;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffects;

import org.junit.jupiter.api.Test;

class VineLurkerEntityTest {
    @Test
    void aPlayerUnderTheLurkerWhenItLandsCannotJump() {
        Start s = Booted.get();
        s.input("tick 35");
        s.client.setScreen(null);
        ServerLevel level = s.server.overworld();
        VineLurkerEntity lurker = FoxEntities.VINE_LURKER.get().create(level);
        try {
            // Invulnerable so the lurker's landing cannot kill the player.
            s.player.getAbilities().invulnerable = true;
            s.player.teleportTo(level, 230.5, 64, 81.5, 0, 0);
            lurker.moveTo(230.5, 67, 80.5, 0, 0);
            lurker.hang();
            level.addFreshEntity(lurker);
            // Stops at the first tick on which the player has slowness, or after 40 ticks.
            for (int i = 0; i < 40 && !s.player.hasEffect(MobEffects.MOVEMENT_SLOWDOWN); i++) s.input("tick 1");
            s.input("walk 0 -0.1 0");
            s.player.setJumping(true);
            s.input("tick 1");
            // Both conditions must hold: slowed, and a jump that gives less than 0.1 of upward
            // speed.
            assertTrue(s.player.hasEffect(MobEffects.MOVEMENT_SLOWDOWN) && s.player.getDeltaMovement().y < 0.1, "" + s.player.getDeltaMovement());
        } finally {
            s.player.setJumping(false);
            s.player.removeAllEffects();
            s.player.setDeltaMovement(0, 0, 0);
            s.player.getAbilities().invulnerable = false;
            lurker.discard();
        }
    }
}
