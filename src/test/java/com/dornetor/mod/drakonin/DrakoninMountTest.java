/*
 * Raises a summoned baby into an adult by feeding it five treats. The first test stores that adult
 * with the mount key and recalls it. It then checks the recalled mount's type and owner, and rides
 * it. The second test mounts the adult and teleports the rider to the Nether between
 * PetFollow.prepare and the returned runnable. It expects the player to be riding a Drakonin in
 * the Nether after that. Both tests discard the mount and run /drakonin oublier at the end.
 */
package com.dornetor.mod.drakonin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.FoxItems;
import com.dornetor.mod.server.PetFollow;

import host.Booted;
import host.Start;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/** /drakonin, a baby raised into the player's mount, the mount key (I, which sends /monture) and riding. */
class DrakoninMountTest {
    /**
     * Only adults within 5 blocks of the player count, so a stored or far-away mount makes this
     * list empty.
     */
    static List<DrakoninEntity> adults(Start s) {
        return s.server.overworld().getEntitiesOfClass(DrakoninEntity.class, s.player.getBoundingBox().inflate(5));
    }

    @Test
    void aRaisedDrakoninIsStoredAndCalledBackWithTheKeyThenRidden() {
        Start s = Booted.get();
        s.input("tick 35");
        s.client.setScreen(null);
        s.player.teleportTo(100.5, 64, 1100.5);
        s.input("/drakonin oublier");
        assertTrue(s.input("/drakonin water lie").contains("[chat] Drakonin des eaux invoqué."));
        DrakoninBabyEntity baby = s.server.overworld().getEntitiesOfClass(DrakoninBabyEntity.class, s.player.getBoundingBox().inflate(5)).get(0);
        s.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(FoxItems.DRAKONIN_TREAT.get(), 5));
        // Five treats are given one by one, each taken from the stack of 5 in hand; after the
        // fifth the baby is gone and an adult stands in its place.
        for (int i = 0; i < 5; i++) baby.interact(s.player, InteractionHand.MAIN_HAND);
        assertFalse(baby.isAlive());
        DrakoninEntity grown = adults(s).get(0);
        s.input("key key.foxdeathmod.drakonin_toggle");
        // The first key press stores the mount: the entity is removed and no adult is left nearby.
        assertTrue(s.input("tick").contains("[action bar] Drakonin des eaux est rangé. Touche I pour le rappeler."));
        assertFalse(grown.isAlive());
        assertEquals(List.of(), adults(s));
        s.input("key key.foxdeathmod.drakonin_toggle");
        s.input("tick");
        // The second press spawns a new entity, which keeps the stored water type and owner.
        DrakoninEntity back = adults(s).get(0);
        assertEquals(DrakoninType.WATER, back.getDrakoninType());
        assertTrue(back.isOwnedBy(s.player));
        // Interacting with one's own adult mounts it.
        back.interact(s.player, InteractionHand.MAIN_HAND);
        assertSame(back, s.player.getVehicle());
        s.player.stopRiding();
        back.discard();
        s.input("/drakonin oublier");
    }

    @Test
    void theRiderIsBackOnItsMountAfterATeleportToAnotherLevel() {
        Start s = Booted.get();
        s.input("tick 35");
        s.client.setScreen(null);
        s.player.teleportTo(100.5, 64, 1120.5);
        s.input("/drakonin oublier");
        s.input("/drakonin fire lie");
        DrakoninBabyEntity baby = s.server.overworld().getEntitiesOfClass(DrakoninBabyEntity.class, s.player.getBoundingBox().inflate(5)).get(0);
        s.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(FoxItems.DRAKONIN_TREAT.get(), 5));
        for (int i = 0; i < 5; i++) baby.interact(s.player, InteractionHand.MAIN_HAND);
        adults(s).get(0).interact(s.player, InteractionHand.MAIN_HAND);
        // As the recall stone does it: the pets are gathered, the player moves, then the pets follow.
        ServerLevel nether = s.server.getLevel(Level.NETHER);
        // prepare is called before the teleport, and the runnable it returns is run after it, in
        // that order.
        Runnable pets = PetFollow.prepare(s.player);
        s.player.teleportTo(nether, 100.5, 64, 1120.5, 0, 0);
        pets.run();
        try {
            assertTrue(s.player.getVehicle() instanceof DrakoninEntity d && d.level() == nether, String.valueOf(s.player.getVehicle()));
        } finally {
            // The vehicle is read before stopRiding, because that call clears it; the player then
            // goes back to the overworld.
            var mount = s.player.getVehicle();
            s.player.stopRiding();
            if (mount != null) mount.discard();
            s.player.teleportTo(s.server.overworld(), 0.5, 64, 0.5, 0, 0);
            s.input("/drakonin oublier");
        }
    }
}
