/*
 * Lets an NPC open doors, trapdoors and fence gates in its way and closes them behind it. The
 * caller invokes tick on every tick of the walk and passes the target. tick probes the two blocks
 * just ahead, opens closed ones and records them with the game time, then closes recorded ones
 * that are old enough and far enough from the NPC. Each instance keeps its own record, and
 * closeAll shuts everything it recorded.
 */
package com.dornetor.mod.paths;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;

/**
 * Portes pour les PNJ : on appelle [tick] pendant qu'un PNJ marche vers une
 * cible ; les portes devant lui sont ouvertes pour de bon (état OPEN, son de
 * porte), et celles qu'il a ouvertes se referment une fois qu'il s'en est
 * éloigné.
 *
 * Portes en fer non concernées (pas ouvrables à la main) ; les trappes et
 * barrières suivent le même mécanisme (propriété OPEN).
 */
public final class Doors {

    /** Délai minimal (en ticks) avant de refermer une porte ouverte. */
    private static final long TTL = 30;

    /** porte ouverte (coordonnées de la partie basse) → instant d'ouverture. */
    private final Map<BlockPos, Long> opened = new HashMap<>();

    /** À appeler chaque tick d'un PNJ [npc] marchant vers [toward]. */
    public void tick(ServerLevel lv, Mob npc, Vec3 toward) {
        // 1. La ou les portes d'en face : ouverture pour de bon.
        Vec3 d = toward.subtract(npc.position());
        // Uses horizontal distance only, so when the target is straight above or below (under
        // 0.001) nothing is opened.
        double len = Math.hypot(d.x, d.z);
        if (len > 0.001) {
            // Probes 0.9 blocks ahead along the horizontal direction to the target.
            Vec3 ahead = npc.position().add(d.x / len * 0.9, 0, d.z / len * 0.9);
            // Probes 0.2 above the feet so it lands in the block the NPC walks into, not in the
            // floor.
            BlockPos feet = BlockPos.containing(ahead.x, npc.getY() + 0.2, ahead.z);
            open(lv, feet);
            open(lv, feet.above()); // et le bloc au-dessus
        }
        // 2. Fermeture des portes ouvertes depuis assez longtemps et laissées derrière.
        long now = lv.getGameTime();
        var it = opened.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            // Closes a door only after more than 30 ticks, and only once the NPC is over 2.5
            // blocks from its centre (compared squared, 6.25). This keeps a door from shutting on
            // an NPC that is still passing through.
            if (now - e.getValue() > TTL
                    && npc.position().distanceToSqr(Vec3.atCenterOf(e.getKey())) > 2.5 * 2.5) {
                set(lv, e.getKey(), false);
                it.remove();
            }
        }
    }

    /** Referme toutes les portes ouvertes. */
    public void closeAll(ServerLevel lv) {
        for (BlockPos p : opened.keySet()) set(lv, p, false);
        opened.clear();
    }

    private void open(ServerLevel lv, BlockPos p) {
        BlockState s = lv.getBlockState(p);
        // Doors whose type can't be opened by hand, such as iron ones, are left alone.
        boolean door = s.getBlock() instanceof DoorBlock db && db.type().canOpenByHand();
        boolean other = (s.getBlock() instanceof TrapDoorBlock && !s.is(Blocks.IRON_TRAPDOOR))
                || s.getBlock() instanceof FenceGateBlock;
        if ((!door && !other) || !s.hasProperty(BlockStateProperties.OPEN)
                || s.getValue(BlockStateProperties.OPEN)) return;
        // Upper halves are keyed by their lower half, so a two-block door is recorded once.
        if (door && s.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER) p = p.below();
        if (opened.containsKey(p)) return;
        set(lv, p, true);
        opened.put(p, lv.getGameTime());
    }

    /** Ouvre/ferme : API porte pour les portes, sinon état OPEN + son. */
    private static void set(ServerLevel lv, BlockPos p, boolean open) {
        BlockState s = lv.getBlockState(p);
        // Re-reads the block, so a block that was broken or already toggled in the meantime is
        // left alone.
        if (!s.hasProperty(BlockStateProperties.OPEN)
                || s.getValue(BlockStateProperties.OPEN) == open) return;
        if (s.getBlock() instanceof DoorBlock db) {
            db.setOpen(null, lv, s, p, open); // propage tout seul à l'autre moitié
        } else {
            // Flags 10 send the change to clients and force an immediate re-render. The sound is
            // played separately because setBlock makes none.
            lv.setBlock(p, s.setValue(BlockStateProperties.OPEN, open), 10);
            boolean gate = s.getBlock() instanceof FenceGateBlock;
            lv.playSound(null, p, open
                    ? (gate ? SoundEvents.FENCE_GATE_OPEN : SoundEvents.WOODEN_TRAPDOOR_OPEN)
                    : (gate ? SoundEvents.FENCE_GATE_CLOSE : SoundEvents.WOODEN_TRAPDOOR_CLOSE),
                    SoundSource.BLOCKS, 0.8f, 1f);
        }
    }
}
