/*
 * Exercises the mob test arena's buttons, which are Interaction entities that /summon places with
 * arena tags. Clicking an arena_spawn button whose tags name a spider with a skeleton passenger
 * should bring both into the arena box, with the rider tagged arena_live. Clicking an arena_back
 * button should then empty the arena. The game mode saved at the start is restored at the end, and
 * every Interaction within 300 blocks is discarded.
 */
package com.dornetor.mod.server.survie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Booted;
import host.Start;

import java.util.List;

import net.minecraft.world.entity.Interaction;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** The mob test arena's buttons, Interaction entities tagged and placed with /summon as an admin does. */
class TestArenaTest {
    private final Start s = Booted.get();

    @Test
    void aSpawnButtonWhoseMobCarriesARiderBringsBothAndTheBackButtonClearsThem() {
        s.input("tick 35");
        s.client.setScreen(null);
        GameType mode = s.player.gameMode.getGameModeForPlayer();
        // The arena box runs x -126..-93, y -60..-30, z -136..-95, and spawned mobs are looked for
        // there.
        AABB arena = new AABB(-126, -60, -136, -93, -30, -95);
        // One tag names the mob and another holds its extra NBT; the escaped quotes become
        // Passengers:[{id:"minecraft:skeleton"}] inside the tag.
        s.input("/summon minecraft:interaction 3 64 3 {Tags:[\"arena_spawn\",\"arena_mob=minecraft:spider\","
                + "\"arena_nbt={Passengers:[{id:\\\"minecraft:skeleton\\\"}]}\"]}");
        // The click point is half a block above the summon point, so it lands inside the
        // interaction's default one-block box.
        List<String> shown = s.input("click 3 64.5 3");
        assertTrue(shown.contains("[action bar] Arène : entity.minecraft.spider — bouton Retour derrière toi."), shown.toString());
        List<Skeleton> riders = s.player.serverLevel().getEntitiesOfClass(Skeleton.class, arena);
        // Exactly one skeleton means the passenger was spawned once, together with its spider.
        assertEquals(1, riders.size());
        assertTrue(riders.get(0).getVehicle() instanceof Spider && riders.get(0).getTags().contains("arena_live"));
        // The way back: a back button beside the player empties the arena, rider included.
        s.input("/summon minecraft:interaction -109.5 -57 -98 {Tags:[\"arena_back\"]}");
        // The same half-block offset is used to hit the back button.
        s.input("click -109.5 -56.5 -98");
        assertTrue(s.player.serverLevel().getEntitiesOfClass(Skeleton.class, arena).isEmpty());
        assertTrue(s.player.serverLevel().getEntitiesOfClass(Spider.class, arena).isEmpty());
        // The mode saved before the clicks is put back.
        s.player.setGameMode(mode);
        s.player.serverLevel().getEntitiesOfClass(Interaction.class, s.player.getBoundingBox().inflate(300)).forEach(e -> e.discard());
    }
}
