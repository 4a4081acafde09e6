/*
 * Places a ship's missing blocks gradually instead of all at once. start maps plan-local positions
 * to world positions for the dock and facing, keeps those whose block type differs, groups them
 * into layers of ascending Y and queues a Job. onTick places one layer per job every STEP ticks
 * and drops the job after its last layer, while cancel drops it early.
 */
package com.dornetor.mod.ship;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Pose progressive des blocs d'un navire, par tranches de Y ascendantes.
 *  Les blocs déjà en place ne sont pas reposés. */
@EventBusSubscriber(modid = "foxdeathmod")
public final class ShipBuilds {
    private ShipBuilds() {}

    private static final int STEP = 3; // ticks entre deux tranches

    /**
     * next[0] is the index of the next layer to place, and next[1] counts the ticks since the last
     * layer.
     */
    private record Job(ServerLevel level, BlockPos dock, List<List<Map.Entry<BlockPos, BlockState>>> layers, int[] next) {}
    private static final List<Job> JOBS = new ArrayList<>();

    public static void start(ServerLevel level, BlockPos dock, Direction f,
                             ShipPlans.Plan plan, Map<BlockPos, BlockState> blocks) {
        // Blocs manquants seulement, orientés, triés par Y (ordre de pose naturel).
        List<Map.Entry<BlockPos, BlockState>> todo = new ArrayList<>();
        for (var en : blocks.entrySet()) {
            BlockPos w = ShipPlans.toWorld(dock, f, en.getKey());
            BlockState want = en.getValue().rotate(ShipPlans.rotation(f));
            // Only the block type is compared, so a block of the right type with another
            // orientation is left as it is.
            if (!level.getBlockState(w).is(want.getBlock())) todo.add(Map.entry(w, want));
        }
        todo.sort(Comparator.comparingInt(e -> e.getKey().getY()));
        List<List<Map.Entry<BlockPos, BlockState>>> layers = new ArrayList<>();
        int y = Integer.MIN_VALUE;
        for (var e : todo) {
            // Entries are sorted by Y, so a new layer opens whenever Y changes: Y values 64, 64,
            // 65 give two layers.
            if (e.getKey().getY() != y) { layers.add(new ArrayList<>()); y = e.getKey().getY(); }
            layers.get(layers.size() - 1).add(e);
        }
        // When nothing is missing no job is queued, so every queued layer holds at least one
        // entry.
        if (!layers.isEmpty()) JOBS.add(new Job(level, dock.immutable(), layers, new int[]{0, 0}));
    }

    /** Arrête la pose en cours pour ce poste. */
    public static int cancel(ServerLevel level, BlockPos dock) {
        int n = 0;
        Iterator<Job> it = JOBS.iterator();
        // Levels are matched by identity and docks by position; the number of jobs removed is
        // returned.
        while (it.hasNext()) { Job j = it.next(); if (j.level() == level && j.dock().equals(dock)) { it.remove(); n++; } }
        return n;
    }

    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post e) {
        Iterator<Job> it = JOBS.iterator();
        while (it.hasNext()) {
            Job j = it.next();
            // The counter is incremented before the check, so with STEP 3 layers are placed on the
            // third, sixth and ninth tick after queuing.
            if (++j.next()[1] < STEP) continue;
            j.next()[1] = 0;
            List<Map.Entry<BlockPos, BlockState>> layer = j.layers().get(j.next()[0]++);
            for (var en : layer) {
                BlockPos p = en.getKey();
                j.level().setBlock(p, en.getValue(), Block.UPDATE_ALL);
                if (j.level().random.nextFloat() < 0.35f)
                    j.level().sendParticles(ParticleTypes.CLOUD, p.getX() + 0.5, p.getY() + 0.6, p.getZ() + 0.5,
                            1, 0.2, 0.1, 0.2, 0.01);
            }
            // Plays one sound per layer rather than per block, at the middle entry (index 2 of
            // five) and with the first block's place sound.
            BlockPos mid = layer.get(layer.size() / 2).getKey();
            BlockState s = layer.get(0).getValue();
            j.level().playSound(null, mid, s.getSoundType().getPlaceSound(), SoundSource.BLOCKS, 0.8f,
                    0.9f + j.level().random.nextFloat() * 0.2f);
            if (j.next()[0] >= j.layers().size()) it.remove();
        }
    }
}
