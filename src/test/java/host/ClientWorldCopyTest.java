/*
 * Checks that the client the start drives mirrors the server. It covers a block set and cleared by
 * command, a summoned pig's id, UUID, move and removal, and a test ship boarded at its helm and
 * steered forward. It also covers the player's place, permission, effects, health and hotbar slot.
 * Each check changes the server side, lets ticks pass, then reads the client copy; the screen is
 * cleared after each test.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.FoxBlocks;
import com.dornetor.mod.ship.ShipEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** What the client that the start plays learns from the server: blocks, entities, its player's place, rights, effects, health, held slot. */
class ClientWorldCopyTest {
    private final Start s = Booted.get();

    @AfterEach
    void clean() {
        s.client.setScreen(null);
    }

    @Test
    void blocksAndEntitiesNearThePlayerReachTheClientWorld() {
        assertTrue(s.client.level.getBlockState(new BlockPos(7, 63, 7)).is(Blocks.GRASS_BLOCK));
        s.input("/setblock 7 64 7 minecraft:stone");
        assertTrue(s.client.level.getBlockState(new BlockPos(7, 64, 7)).is(Blocks.STONE));
        s.input("/setblock 7 64 7 minecraft:air");
        assertTrue(s.client.level.getBlockState(new BlockPos(7, 64, 7)).isAir());
        s.input("/summon minecraft:pig 8 64 8");
        // The pig is found on the server within a block of 8, 64, 8; get(0) fails the test if none
        // was summoned.
        Entity pig = s.server.overworld().getEntities((Entity) null, new net.minecraft.world.phys.AABB(new BlockPos(8, 64, 8)).inflate(1),
                e -> e.getType() == net.minecraft.world.entity.EntityType.PIG).get(0);
        Entity copy = s.client.level.getEntity(pig.getId());
        assertNotNull(copy);
        assertEquals(pig.getUUID(), copy.getUUID());
        pig.teleportTo(9.5, 64, 8.5);
        // Four ticks let the move reach the client copy.
        s.tick(4);
        assertEquals(9.5, copy.getX(), 1e-6);
        pig.discard();
        s.tick(1);
        assertNull(s.client.level.getEntity(pig.getId()));
    }

    @Test
    void devAtTheHelmOfATestShipSteersItWithTheForwardKey() {
        var level = s.server.overworld();
        // Lays a 13 by 13 sheet of water at y 63 around the spawn for the ship to float on; grass
        // is put back at the end.
        for (int x = -6; x <= 6; x++) for (int z = -6; z <= 6; z++) level.setBlock(new BlockPos(x, 63, z), Blocks.WATER.defaultBlockState(), 3);
        s.input("/navire essai chaloupe");
        ShipEntity ship = (ShipEntity) s.client.level.getEntities((Entity) null, s.client.player.getBoundingBox().inflate(8),
                e -> e instanceof ShipEntity).get(0);
        // The helm's place among the ship's blocks, which toWorld turns into world coordinates.
        BlockPos helm = ship.blocks().entrySet().stream().filter(e -> e.getValue().is(FoxBlocks.SHIP_HELM.get())).findFirst().get().getKey();
        Vec3 at = ship.toWorld(helm.getX(), helm.getY() + 0.5, helm.getZ());
        // Dev stands a block and a half behind the helm, looking at it, and right-clicks.
        s.player.teleportTo(level, at.x, at.y + 0.5, at.z + 1.5, 180, (float) Math.toDegrees(Math.atan2(2.12, 1.5)));
        // Right-clicks from the spot just set, where yaw 180 faces negative z toward the helm and
        // the pitch atan2(2.12, 1.5), about 54.7 degrees, looks down.
        s.input("key key.use");
        s.tick(2);
        assertEquals(ship, s.client.player.getVehicle());
        // The starting z is read from the server's entity, which the forward key must move.
        double z = level.getEntity(ship.getId()).getZ();
        s.client.options.keyUp.setDown(true);
        s.tick(30);
        s.client.options.keyUp.setDown(false);
        // After 30 ticks of the forward key, the ship must have gone more than a block toward
        // positive z.
        assertTrue(level.getEntity(ship.getId()).getZ() > z + 1);
        s.player.stopRiding();
        s.input("/navire retirer");
        for (int x = -6; x <= 6; x++) for (int zz = -6; zz <= 6; zz++) level.setBlock(new BlockPos(x, 63, zz), Blocks.GRASS_BLOCK.defaultBlockState(), 3);
    }

    @Test
    void theClientPlayerHasTheServersPlaceRightsEffectsHealthAndHeldSlot() {
        s.player.teleportTo(3.5, 70, -2.5);
        assertEquals(70, s.client.player.getY(), 1e-6);
        assertEquals(s.player.getId(), s.client.player.getId());
        assertEquals(s.player.getPermissionLevel(), s.client.player.getPermissionLevel());
        assertTrue(s.client.player.hasPermissions(2));
        s.input("/effect give Dev minecraft:speed 10 1");
        s.tick(1);
        assertEquals(1, s.client.player.getEffect(MobEffects.MOVEMENT_SPEED).getAmplifier());
        s.player.removeEffect(MobEffects.MOVEMENT_SPEED);
        // A generic hit of 3 takes health below the full 20, and the client must show the same
        // value.
        s.player.hurt(s.player.damageSources().generic(), 3);
        s.tick(1);
        assertNull(s.client.player.getEffect(MobEffects.MOVEMENT_SPEED));
        assertEquals(s.player.getHealth(), s.client.player.getHealth());
        assertTrue(s.client.player.getHealth() < 20);
        s.player.setHealth(20);
        // key.hotbar.2 selects slot index 1, and key.hotbar.1 returns to 0.
        s.input("key key.hotbar.2");
        s.tick(1);
        assertEquals(1, s.player.getInventory().selected);
        s.input("key key.hotbar.1");
        s.tick(1);
        assertEquals(0, s.player.getInventory().selected);
    }
}
