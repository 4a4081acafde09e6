/*
 * Each test starts from the flooded area laid by ready(). It runs commands through chat(), which
 * keeps only chat and action-bar lines, and then inspects the ships or kraken entities found in
 * the sea box. The tests cover the test ship's life from launch to removal, a rising pirate ship,
 * the one-kraken rule, a kraken killed at the surface, and chalk marks written to a JSON file.
 * Cleanup discards every non-player entity in the box.
 */
package com.dornetor.mod.ship;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.FoxItems;
import com.dornetor.mod.entity.KrakenEntity;
import com.dornetor.mod.entity.KrakenTentacleEntity;

import host.Booted;
import host.Start;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The admin's test ship commands (/navire) and the kraken called on a ship (/kraken), on a sea laid at x 1140..1260. */
class ShipTestCommandTest {
    private final Start s = Booted.get();
    private final net.minecraft.server.level.ServerLevel level = s.server.overworld();
    /**
     * Spans the laid water with 40 blocks to spare on x and z, from y 0 to 120.
     */
    private final AABB sea = new AABB(1100, 0, -100, 1300, 120, 100);

    @BeforeEach
    void ready() {
        s.input("tick 35");
        s.client.setScreen(null);
        // Deep water (y 45..62) all around the player, as the pirate ship needs 12 blocks of it ~48 blocks away.
        for (BlockPos p : BlockPos.betweenClosed(1140, 45, -60, 1260, 63, 60))
            level.setBlock(p, p.getY() == 63 ? Blocks.AIR.defaultBlockState() : Blocks.WATER.defaultBlockState(), 2);
        s.player.teleportTo(1200.5, 64, 0.5);
    }

    private List<String> chat(String line) {
        // Dropping every other kind of harness line lets tests compare exact lists, as with the
        // unknown-plan reply.
        return s.input(line).stream().filter(l -> l.startsWith("[chat] ") || l.startsWith("[action bar] ")).toList();
    }

    private List<ShipEntity> ships() {
        return level.getEntitiesOfClass(ShipEntity.class, sea);
    }

    @Test
    void aTestShipIsPutOnTheWaterFilledRepairedAndRemoved() {
        // An unknown plan gives exactly one chat line and no ship.
        assertEquals(List.of("[chat] §cPlan inconnu : nope"), chat("/navire essai nope"));
        assertTrue(chat("/navire essai chaloupe").contains("[chat] §6Navire d'essai « Chaloupe » à l'eau §7— /navire reparer, /navire retirer"));
        ShipEntity ship = ships().get(0);
        assertEquals("chaloupe", ship.planId);
        assertEquals(s.player.getUUID(), ship.owner);
        // The test ship sits at y 62, the top layer of the laid water.
        assertEquals(62.0, ship.getY());
        // An argument of 30 gives a water damage of 0.3, so the command reads it as a percentage;
        // the float is compared with a tolerance of 1e-4.
        chat("/navire eau 30");
        assertEquals(0.3f, ship.damage().water(), 1e-4);
        assertTrue(chat("/navire reparer").contains("[chat] Navire remis à neuf"));
        assertEquals(0f, ship.damage().water());
        assertTrue(chat("/navire retirer").contains("[chat] Navire d'essai retiré"));
        assertTrue(ship.isRemoved());
        // Once the only test ship is gone, a second removal finds none within 64 blocks.
        assertTrue(chat("/navire retirer").contains("[chat] Pas de navire d'essai (sans poste) à moins de 64 blocs"));
    }

    @Test
    void aSkeletonShipRisesFromTheDeepAndComesToThePlayer() {
        assertTrue(chat("/navire pirate").contains("[action bar] §4☠ Un navire squelette surgit des profondeurs !"));
        ShipEntity ship = ships().get(0);
        assertEquals("sloop_3_pirate", ship.planId);
        // The pirate ship starts below y 62 with its PirRising flag set in the entity's persistent
        // data.
        assertTrue(ship.getY() < 62 && ship.getPersistentData().getBoolean("PirRising"));
        s.input("tick 100");
        // After 100 ticks it has reached the surface and switched to the "approche" mode.
        assertEquals(62.0, ship.getY());
        assertEquals("approche", ship.getPersistentData().getString("PirMode"));
        ship.discard();
    }

    @Test
    void theKrakenComesUnderTheNearestShipOnlyOnce() {
        // With no ship yet on the water, /kraken refuses.
        assertTrue(chat("/kraken").contains("[chat] §cAucun navire à moins de 64 blocs (mets-en un à l'eau)"));
        chat("/navire essai chaloupe");
        assertTrue(chat("/kraken").contains("[action bar] §3Les eaux s'assombrissent… quelque chose remue sous la coque."));
        assertEquals(1, level.getEntitiesOfClass(KrakenEntity.class, sea).size());
        // A second call while one kraken is present is refused, so the count above stays 1.
        assertTrue(chat("/kraken").contains("[chat] §cUn kraken est déjà là"));
        assertTrue(chat("tick 100").contains("[action bar] §cLE KRAKEN ! Tranchez ses tentacules !"));
        // Discards the ship, the kraken and anything else it spawned in the box, keeping players.
        level.getEntitiesOfClass(Entity.class, sea, e -> !(e instanceof net.minecraft.world.entity.player.Player)).forEach(Entity::discard);
    }

    @Test
    void aKrakenKilledAtTheSurfaceRaisesNoMoreArms() {
        chat("/navire essai chaloupe");
        chat("/kraken");
        KrakenEntity k = level.getEntitiesOfClass(KrakenEntity.class, sea).get(0);
        try {
            // Keeps the player alive through the few hundred ticks the kraken is active.
            s.player.getAbilities().invulnerable = true;
            k.finale();
            // Its first hit taken is the tick it surfaces; the roar that regrows an arm comes 150 ticks later.
            for (int i = 0; i < 200 && !k.hurt(level.damageSources().playerAttack(s.player), 1); i++) s.input("tick 1");
            // 140 ticks after the first hit is still before the 150-tick roar, so the killing blow
            // comes first.
            s.input("tick 140");
            k.hurt(level.damageSources().playerAttack(s.player), 10000);
            // Sixty ticks let the death run its course, so the kraken is removed and no tentacle
            // is left.
            s.input("tick 60");
            assertTrue(k.isRemoved());
            assertEquals(List.of(), level.getEntitiesOfClass(KrakenTentacleEntity.class, sea));
        } finally {
            s.player.getAbilities().invulnerable = false;
            level.getEntitiesOfClass(Entity.class, sea, e -> !(e instanceof net.minecraft.world.entity.player.Player)).forEach(Entity::discard);
        }
    }

    @Test
    void chalkMarksOnAShipInTheMakingAreExported() throws Exception {
        // Stands outside the sea box, so the water laid for the other tests is not involved.
        s.player.teleportTo(1300.5, 64, 200.5);
        s.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(FoxItems.SHIP_CHALK.get()));
        assertTrue(s.input("use 1302 63 200 up").contains("[action bar] §6Zone de brèche marquée §7(navire en construction, 1 autour)"));
        assertTrue(chat("/navire marques").contains(
                "[chat] §6" + ShipWorldMarks.all(level).size() + " zones de brèche des navires en construction relevées §7(ship_marks/monde.json)"));
        String json = Files.readString(FMLPaths.CONFIGDIR.get().resolve("dornetor/ship_marks/monde.json"));
        // The JSON file under the config directory must hold the marked block as a [x,y,z] array.
        assertTrue(json.contains("[1302,63,200]"), json);
        s.input("use 1302 63 200 up");
        s.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }
}
