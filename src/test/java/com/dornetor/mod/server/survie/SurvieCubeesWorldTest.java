/*
 * Checks the Cubee entities the server places in the world: an equipped Cubee that follows the
 * player and joins its attacks, a Cubik opened with its key, and a habitat built from a licence
 * where a Cubee settles. Each test first teleports the player to its own far-off spot, so near
 * does not pick up entities left by another test. Giving, equipping and waiting for asynchronous
 * answers go through SurvieCubeesTest's helpers.
 */
package com.dornetor.mod.server.survie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.FoxItems;
import com.dornetor.mod.client.screen.HabitatScreen;
import com.dornetor.mod.entity.CubeeEntity;
import com.dornetor.mod.entity.CubikEntity;
import com.dornetor.mod.entity.HabitatEntity;
import com.dornetor.mod.network.HabitatActionPacket;

import host.Booted;
import host.Start;

import java.util.List;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

/** Cubees in the world: the equipped follower, the Cubik and the habitat. */
class SurvieCubeesWorldTest {
    static <T extends Entity> T near(Start s, Class<T> type) {
        // Picks the entity of the type closest to the player within 6 blocks of its box, and
        // throws if there is none.
        return s.server.overworld().getEntitiesOfClass(type, s.player.getBoundingBox().inflate(6)).stream()
                .min((a, b) -> Double.compare(a.distanceTo(s.player), b.distanceTo(s.player))).orElseThrow();
    }

    @Test
    void equippedMythicCubeeFollowsAndStrikesWhatThePlayerHits() throws InterruptedException {
        Start s = Booted.get();
        s.player.teleportTo(-100.5, 64, 1100.5);
        int id = SurvieCubeesTest.give(s, "cubee_yeti");
        SurvieCubeesTest.command(s, "/cubees equip 1 " + id, l -> l.contains("équipé"));
        CubeeEntity c = near(s, CubeeEntity.class);
        // The spawned follower carries the id of the equipped instance.
        assertEquals(id, c.getInstanceId());
        // The move is about 14 blocks (10 on x, 10 on z). After 30 ticks the follower must be back
        // within 2.5 blocks.
        s.player.teleportTo(-90.5, 64, 1110.5);
        s.input("tick 30");
        assertTrue(c.isAlive() && c.distanceTo(s.player) < 2.5, c.position().toString());
        Zombie z = EntityType.ZOMBIE.create(s.server.overworld());
        // The zombie stands 2 blocks east of the player's new spot.
        z.moveTo(-88.5, 64, 1110.5, 0, 0);
        s.server.overworld().addFreshEntity(z);
        s.player.attack(z);
        // Health after the player's own hit is the baseline, so any further drop comes from the
        // Cubee.
        float hit = z.getHealth();
        s.input("tick 40");
        assertTrue(z.getHealth() < hit, "the Yeti strikes too");
        z.discard();
        SurvieCubeesTest.command(s, "/cubees unequip 1", l -> l.contains("libéré"));
        // One tick lets the server remove the follower once the slot is freed.
        s.input("tick");
        assertFalse(c.isAlive());
    }

    @Test
    void aCubikOpensWithItsKeyAndGivesACubee() throws InterruptedException {
        Start s = Booted.get();
        s.player.teleportTo(-100.5, 64, 1130.5);
        assertTrue(s.input("/cubik pose bois").contains("[chat] Cubik en bois posé"));
        CubikEntity cubik = near(s, CubikEntity.class);
        s.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // With an empty hand the Cubik refuses and stays shut. The single refusal is the only
        // line.
        List<String> locked = SurvieCubeesTest.await(s, () -> cubik.interact(s.player, InteractionHand.MAIN_HAND), l -> true);
        assertEquals(List.of("[action bar] Il te faut une Clé de Cubik en bois pour l'ouvrir"), locked);
        // The wooden key matches the Cubik placed with "bois".
        s.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(FoxItems.CUBIK_KEYS.get(CubikEntity.Style.WOODEN).get()));
        List<String> told = SurvieCubeesTest.await(s, () -> cubik.interact(s.player, InteractionHand.MAIN_HAND),
                l -> l.startsWith("[action bar] Tu as obtenu : "));
        assertTrue(told.contains("[action bar] Ouverture du Cubik en bois !"), told.toString());
        assertTrue(s.player.getMainHandItem().isEmpty(), "the key is used up");
        // The won Cubee's name is cut from the last line, e.g. "Tu as obtenu : Yeti [Commun]"
        // gives Yeti. The list must then show that name at tier 1.
        String won = told.get(told.size() - 1).replaceAll(".*obtenu : (.*) \\[Commun\\]", "$1");
        assertTrue(s.input("/cubees list").stream().anyMatch(l -> l.matches("\\[chat\\] #\\d+  " + won + " \\[Commun · T1\\]")), won);
        assertTrue(s.input("/cubik retire").contains("[chat] Cubik retiré"));
    }

    @Test
    void aLicenceBuildsAHabitatWhereACubeeSettles() throws InterruptedException {
        Start s = Booted.get();
        s.player.teleportTo(-60.5, 64, 1150.5);
        int id = SurvieCubeesTest.give(s, "cubee_unicorn");
        s.input("/habitat donner desert");
        var inv = s.player.getInventory();
        // Scans from slot 0 for the desert licence just given by /habitat donner.
        int slot = 0;
        while (inv.getItem(slot).getItem() != FoxItems.HABITAT_LICENCES.get(HabitatEntity.Design.DESERT).get()) slot++;
        // The licence is moved out of the inventory into the main hand, so building with it leaves
        // the hand empty.
        s.player.setItemInHand(InteractionHand.MAIN_HAND, inv.removeItemNoUpdate(slot));
        // The habitat is built by using the licence on the ground block at -60 63 1153, just ahead
        // of the player.
        assertTrue(s.input("use -60 63 1153").contains("[action bar] Habitat Désert construit — clic droit dessus pour y installer tes Cubees"));
        assertTrue(s.player.getMainHandItem().isEmpty(), "the licence is used up");
        HabitatEntity h = near(s, HabitatEntity.class);
        // Right-clicking the habitat opens its screen on the client after one tick.
        h.interact(s.player, InteractionHand.MAIN_HAND);
        s.input("tick");
        assertInstanceOf(HabitatScreen.class, s.client.screen);
        String settled = "[action bar] Licorne s'installe dans l'habitat";
        // The packet names the habitat by its entity id and the Cubee by its instance id.
        assertTrue(SurvieCubeesTest.send(s, new HabitatActionPacket(h.getId(), 0, id), settled::equals).contains(settled));
        assertTrue(near(s, CubeeEntity.class).isInhabitant());
        // One inhabitant, out of a capacity of 3.
        assertTrue(s.input("/habitat liste").contains("[chat] Habitat Désert : 1/3 habitants"));
        s.client.setScreen(null);
        // The screen is closed first. Then the habitat is deleted and its entity must be gone.
        assertTrue(s.input("/habitat supprimer").contains("[chat] Habitat supprimé"));
        assertFalse(h.isAlive());
    }
}
