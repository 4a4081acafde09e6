package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** What the client that the start plays learns from the server: blocks, entities, its player's place, rights, effects, health, held slot. */
class ClientWorldCopyTest {
    private final Start s = Booted.get();

    @Test
    void blocksAndEntitiesNearThePlayerReachTheClientWorld() {
        assertTrue(s.client.level.getBlockState(new BlockPos(7, 63, 7)).is(Blocks.GRASS_BLOCK));
        s.input("/setblock 7 64 7 minecraft:stone");
        assertTrue(s.client.level.getBlockState(new BlockPos(7, 64, 7)).is(Blocks.STONE));
        s.input("/setblock 7 64 7 minecraft:air");
        assertTrue(s.client.level.getBlockState(new BlockPos(7, 64, 7)).isAir());
        s.input("/summon minecraft:pig 8 64 8");
        Entity pig = s.server.overworld().getEntities((Entity) null, new net.minecraft.world.phys.AABB(new BlockPos(8, 64, 8)).inflate(1),
                e -> e.getType() == net.minecraft.world.entity.EntityType.PIG).get(0);
        Entity copy = s.client.level.getEntity(pig.getId());
        assertNotNull(copy);
        assertEquals(pig.getUUID(), copy.getUUID());
        pig.teleportTo(9.5, 64, 8.5);
        s.tick(4);
        assertEquals(9.5, copy.getX(), 1e-6);
        pig.discard();
        s.tick(1);
        assertNull(s.client.level.getEntity(pig.getId()));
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
        s.player.hurt(s.player.damageSources().generic(), 3);
        s.tick(1);
        assertNull(s.client.player.getEffect(MobEffects.MOVEMENT_SPEED));
        assertEquals(s.player.getHealth(), s.client.player.getHealth());
        assertTrue(s.client.player.getHealth() < 20);
        s.player.setHealth(20);
        s.input("key key.hotbar.2");
        s.tick(1);
        assertEquals(1, s.player.getInventory().selected);
        s.input("key key.hotbar.1");
        s.tick(1);
        assertEquals(0, s.player.getInventory().selected);
    }
}
