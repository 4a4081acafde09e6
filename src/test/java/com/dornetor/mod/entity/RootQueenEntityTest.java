/*
 * Builds a ruins rift, clears every non-player entity from its padded bounds, then loads a root
 * queen tagged with the rift's id and faille_boss, scales her and records her UUID as the
 * instance's boss. She must stay dormant with no one near, wake with an animation and boss-bar
 * payload once the player stands five blocks away, and within 200 ticks have MAX_BROOD thornlings
 * that carry the rift tag and target the player. A killing blow must set the instance to CLEARED
 * and remove the brood at once, and the queen within 60 ticks.
 */
package com.dornetor.mod.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.faille.FailleBuilder;
import com.dornetor.mod.faille.FailleManager;

import host.Booted;
import host.Start;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class RootQueenEntityTest {
    @Test
    void theQueenWakesCallsHerBroodAndHerFallClearsTheRift() {
        Start s = Booted.get();
        s.input("tick 35");
        s.client.setScreen(null);
        s.input("/faille creer ruines");
        ServerLevel dim = FailleManager.dimension(s.server);
        // reduce keeps the last element, taken as the rift just created.
        FailleManager.Instance inst = FailleManager.all(s.server).stream().reduce((a, b) -> b).orElseThrow();
        // Padded by 8 blocks so entities just outside the bounds are cleared and counted too.
        AABB arena = AABB.of(inst.bounds).inflate(8);
        // Removes whatever the rift spawned, so later counts see only the queen's brood.
        dim.getEntities((Entity) null, arena, e -> !(e instanceof Player)).forEach(Entity::discard);
        // The boss as FailleBuilder.spawnBoss puts it on the rift's boss marker.
        BlockPos at = inst.arrival;
        CompoundTag nbt = new CompoundTag();
        nbt.putString("id", "foxdeathmod:root_queen");
        ListTag tags = new ListTag();
        // The faille_<id> tag ties an entity to this instance; the brood is later checked for the
        // same tag.
        tags.add(StringTag.valueOf("faille_" + inst.id));
        tags.add(StringTag.valueOf("faille_boss"));
        nbt.put("Tags", tags);
        RootQueenEntity queen = (RootQueenEntity) EntityType.loadEntityRecursive(nbt, dim,
                en -> { en.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, 0); return en; });
        dim.addFreshEntity(queen);
        FailleBuilder.scale(queen, 5);
        // Set by hand, since the queen was spawned by the test and not by the builder.
        inst.boss = queen.getUUID();
        s.input("tick 20");
        // Twenty ticks with the player elsewhere must leave her asleep.
        assertTrue(queen.isDormant());

        // Invulnerable so the brood cannot kill the player during the fight.
        s.player.getAbilities().invulnerable = true;
        s.player.teleportTo(dim, queen.getX() + 5, queen.getY(), queen.getZ(), 0, 0);
        List<String> woke = s.input("tick 20");
        assertFalse(queen.isDormant());
        assertTrue(woke.contains("[payload] foxdeathmod:trigger_anim") && woke.contains("[payload] foxdeathmod:boss_bar"), "" + woke);
        // The brood is counted in the tick she calls it, before a fall or a trap of the rift can take one.
        List<ThornlingEntity> brood = List.of();
        // Counts after every single tick and stops once MAX_BROOD are present, or after 200 ticks.
        for (int tick = 0; tick < 200 && brood.size() < RootQueenEntity.MAX_BROOD; tick++) {
            s.input("tick 1");
            brood = dim.getEntitiesOfClass(ThornlingEntity.class, arena);
        }
        assertEquals(RootQueenEntity.MAX_BROOD, brood.size());
        assertTrue(brood.stream().allMatch(t -> t.getTags().contains("faille_" + inst.id) && t.getTarget() == s.player));

        // 100000 damage kills her in one blow.
        queen.hurt(dim.damageSources().playerAttack(s.player), 100000);
        assertEquals("CLEARED", inst.state);
        // Checked with no tick in between, so the brood is removed within the kill itself.
        assertTrue(brood.stream().allMatch(Entity::isRemoved));
        s.input("tick 60");
        assertTrue(queen.isRemoved());
        s.player.getAbilities().invulnerable = false;
        // Invulnerability dropped and the player sent back to the overworld at 0.5, 64, 0.5.
        s.player.teleportTo(s.server.overworld(), 0.5, 64, 0.5, 0, 0);
    }
}
