/*
 * Checks that the figures /zombie info announces for level 20 match the zombies that /zombie
 * spawns. Two elite LevelZombieEntity near the player must have 286 max and current health, 94.8
 * attack damage, the elite name and the elvania_tier_2 tag. /zombie tuer then removes them.
 */
package com.dornetor.mod.server.survie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.entity.LevelZombieEntity;

import host.Booted;
import host.Start;

import java.util.List;

import net.minecraft.world.entity.ai.attributes.Attributes;

import org.junit.jupiter.api.Test;

class ZombieCommandsTest {
    @Test
    void levelledZombiesHaveTheHealthAndDamageTheyAnnounce() {
        Start s = Booted.get();
        s.player.teleportTo(-200.5, 64, 1200.5);
        assertTrue(s.input("/zombie info 20").contains("[chat] Niv. 20 (T2) : 114.5 PV, 63.2 dégâts — élite 286 PV, 94.8 dégâts"));
        assertTrue(s.input("/zombie 20 2 elite").contains("[chat] 2 zombie(s) niv. 20 élite : 286 PV, 94.8 dégâts par coup"));
        // The count of 2 relies on no other level zombies standing within 6 blocks of this spot.
        List<LevelZombieEntity> zs = s.server.overworld().getEntitiesOfClass(LevelZombieEntity.class, s.player.getBoundingBox().inflate(6));
        assertEquals(2, zs.size());
        for (LevelZombieEntity z : zs) {
            assertEquals(286, z.getMaxHealth());
            assertEquals(286, z.getHealth());
            // The damage is compared as a double with a 1e-9 tolerance.
            assertEquals(94.8, z.getAttributeValue(Attributes.ATTACK_DAMAGE), 1e-9);
            assertEquals("Zombie élite · Niv. 20", z.getCustomName().getString());
            assertTrue(z.getTags().contains("elvania_tier_2"));
        }
        assertTrue(s.input("/zombie tuer").contains("[chat] 2 zombie(s) retiré(s)"));
    }
}
