package com.dornetor.mod.drakonin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Booted;
import host.Start;

import java.util.List;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.Test;

/** /drakonin, the mount key (I, which sends /monture) and riding. */
class DrakoninMountTest {
    static <T extends Entity> List<T> near(Start s, Class<T> type) {
        return s.server.overworld().getEntitiesOfClass(type, s.player.getBoundingBox().inflate(5));
    }

    @Test
    void theKeyStoresAndCallsBackTheLinkedMountAndAnOwnedAdultIsRidden() {
        Start s = Booted.get();
        s.input("tick 35");
        s.client.setScreen(null);
        s.player.teleportTo(100.5, 64, 1100.5);
        s.input("/drakonin oublier");
        assertTrue(s.input("/drakonin fire lie").contains("[chat] Drakonin de feu invoqué."));
        DrakoninBabyEntity baby = near(s, DrakoninBabyEntity.class).get(0);
        s.input("key key.foxdeathmod.drakonin_toggle");
        assertTrue(s.input("tick").contains("[action bar] Bébé Drakonin de feu est rangé. Touche I pour le rappeler."));
        assertFalse(baby.isAlive());
        s.input("key key.foxdeathmod.drakonin_toggle");
        s.input("tick");
        List<DrakoninBabyEntity> back = near(s, DrakoninBabyEntity.class);
        assertEquals(1, back.size());
        assertNotSame(baby, back.get(0));
        assertTrue(back.get(0).isOwnedBy(s.player));

        s.input("/drakonin fire adulte");
        DrakoninEntity adult = near(s, DrakoninEntity.class).get(0);
        adult.interact(s.player, InteractionHand.MAIN_HAND);
        assertSame(adult, s.player.getVehicle());
        s.player.stopRiding();
        adult.discard();
        back.get(0).discard();
        s.input("/drakonin oublier");
    }
}
