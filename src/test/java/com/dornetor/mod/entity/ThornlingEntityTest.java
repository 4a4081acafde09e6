/*
 * Puts a thornling six blocks east of a fully healed player and expects that, within 60 ticks, it
 * is the player's last attacker, the player has lost health, and a trigger_anim payload has gone
 * out. Health is restored at the end.
 */
package com.dornetor.mod.entity;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.FoxEntities;

import host.Booted;
import host.Start;

import java.util.List;

import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

class ThornlingEntityTest {
    @Test
    void aThornlingHuntsAndBitesTheNearestPlayer() {
        Start s = Booted.get();
        s.input("tick 35");
        s.client.setScreen(null);
        ServerLevel level = s.server.overworld();
        s.player.teleportTo(level, 160.5, 64, 40.5, 0, 0);
        // Full health first, so any loss in the 60 ticks can only come from this bite.
        s.player.setHealth(s.player.getMaxHealth());
        ThornlingEntity t = FoxEntities.THORNLING.get().create(level);
        t.moveTo(166.5, 64, 40.5, 0, 0);
        level.addFreshEntity(t);
        List<String> seen = s.input("tick 60");
        // The position in the message shows where the thornling got to if it never bit.
        assertTrue(s.player.getLastHurtByMob() == t && s.player.getHealth() < s.player.getMaxHealth(), "" + t.position());
        assertTrue(seen.contains("[payload] foxdeathmod:trigger_anim"), "" + seen);
        t.discard();
        s.player.setHealth(s.player.getMaxHealth());
    }
}
