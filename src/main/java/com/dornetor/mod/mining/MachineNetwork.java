/*
 * Walks cable networks breadth-first over six faces, staying inside loaded chunks and under a
 * shared visit cap. scan backs producers and producersAndMark. It starts from the neighbours of a
 * machine's footprint and returns the controller positions of generators reached through cables or
 * touching the footprint directly. producersAndMark then lets a caller predicate set the powered
 * flag on every collected cable. survey is a separate walk for inspection: it also lists consumer
 * machines and counts cables.
 */
package com.dornetor.mod.mining;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Réseau 3D de câblage : un flood-fill des blocs "conducteurs" ({@link CableBlock},
 * 6-connectés) à partir d'une machine, qui collecte les GÉNÉRATEURS accessibles par
 * le câble... ET marque chaque câble alimenté.
 *
 * <p>Le marquage {@link CableBlock#POWERED} n'est écrit que s'il change : une seule mise
 * à jour à l'allumage/extinction, pas un flux continu de mises à jour.
 */
public final class MachineNetwork {
    // LARGE pour atteindre toutes les unités d'un réseau ; seules les positions dont le
    // chunk est CHARGÉ sont parcourues.
    private static final int MAX_NODES = 512;

    private MachineNetwork() {}

    /**
     * Générateurs câblés accessibles depuis le FOOTPRINT d'une unité. On part de toutes
     * les faces de ce footprint, pas du seul contrôleur.
     */
    public static List<BlockPos> producers(Level level, List<BlockPos> footprint) {
        // Passes no cable list, so cables are walked but not collected.
        return scan(level, footprint, null);
    }

    /** Comme {@link #producers(Level, List)} mais met aussi les câbles du réseau à jour. */
    public static List<BlockPos> producersAndMark(Level level, List<BlockPos> footprint, Predicate<List<BlockPos>> powered) {
        // scan fills this with every cable reached, in visiting order.
        List<BlockPos> cables = new ArrayList<>();
        List<BlockPos> prod = scan(level, footprint, cables);
        // The predicate sees only the generator controllers and yields one powered state for every
        // cable in this network.
        boolean on = powered.test(prod);
        for (BlockPos c : cables) {
            BlockState st = level.getBlockState(c);
            // Compares first so an unchanged cable is not rewritten; flag 2 sends the change to
            // clients without neighbour updates.
            if (st.getBlock() instanceof CableBlock && st.getValue(CableBlock.POWERED) != on) {
                level.setBlock(c, st.setValue(CableBlock.POWERED, on), 2);
            }
        }
        return prod;
    }

    /** Résultat d'une INSPECTION : le réseau tel que la simulation le voit. */
    public record Survey(List<BlockPos> producers, List<BlockPos> consumers, int cables) {}

    /**
     * Inspecte le réseau autour d'un point : un bloc de machine (ramené à son contrôleur)
     * ou un bloc câble. Flood-fill par les câbles, limité aux chunks déjà chargés. Sépare
     * les machines trouvées en GÉNÉRATEURS et CONSOMMATEURS.
     */
    public static Survey survey(Level level, BlockPos start) {
        java.util.Set<BlockPos> seen = new java.util.HashSet<>();
        java.util.Set<BlockPos> prod = new java.util.LinkedHashSet<>();
        java.util.Set<BlockPos> cons = new java.util.LinkedHashSet<>();
        java.util.ArrayDeque<BlockPos> queue = new java.util.ArrayDeque<>();
        int cables = 0;
        BlockState st0 = level.getBlockState(start);
        if (st0.getBlock() instanceof MachineBlock) {
            // Une machine : on la classe producteur/consommateur et on part des faces de
            // ses 4 pièces (comme producers).
            BlockPos main = MachineBlock.mainPos(st0, start);
            (st0.getBlock() instanceof MachineBlock mb && mb.machine().producer() ? prod : cons).add(main);
            for (int part = 0; part < 4; part++) {
                BlockPos p = MachineBlock.partPos(main, st0.getValue(MachineBlock.FACING), part);
                // Marking the four pieces as seen keeps the walk from reclassifying the starting
                // machine.
                seen.add(p);
                for (net.minecraft.core.Direction d : net.minecraft.core.Direction.values()) queue.add(p.relative(d));
            }
        } else {
            queue.add(start);
        }
        // The cap counts every visited position, including non-cable and unloaded ones, so a walk
        // can stop before 512 cables.
        while (!queue.isEmpty() && seen.size() < MAX_NODES) {
            BlockPos at = queue.poll();
            // seen.add runs before the load check, so unloaded positions are recorded and never
            // read.
            if (!seen.add(at) || !level.isLoaded(at)) continue;
            BlockState st = level.getBlockState(at);
            if (st.getBlock() instanceof CableBlock) {
                cables++;
                for (net.minecraft.core.Direction d : net.minecraft.core.Direction.values()) queue.add(at.relative(d));
            } else if (CableBlock.powered(st)) {
                BlockPos main = MachineBlock.mainPos(st, at);
                (((MachineBlock) st.getBlock()).machine().producer() ? prod : cons).add(main);
            }
            // autre bloc non-câble = GAP : on ne traverse pas.
        }
        // The linked sets keep discovery order and drop controllers reached through several
        // pieces.
        return new Survey(new ArrayList<>(prod), new ArrayList<>(cons), cables);
    }

    private static List<BlockPos> scan(Level level, List<BlockPos> footprint, List<BlockPos> cablesOut) {
        // own keeps the machine's own pieces out of the result, and seeding seen with them stops
        // the walk from re-entering them.
        java.util.Set<BlockPos> own = new java.util.HashSet<>(footprint);
        java.util.Set<BlockPos> seen = new java.util.HashSet<>(footprint);
        java.util.Set<BlockPos> out = new java.util.LinkedHashSet<>();
        java.util.ArrayDeque<BlockPos> queue = new java.util.ArrayDeque<>();
        for (BlockPos p : footprint)
            for (net.minecraft.core.Direction d : net.minecraft.core.Direction.values()) queue.add(p.relative(d));

        while (!queue.isEmpty() && seen.size() < MAX_NODES) {
            BlockPos at = queue.poll();
            // seen.add runs first, so skipped positions still count toward MAX_NODES.
            if (!seen.add(at) || own.contains(at) || !level.isLoaded(at)) continue;
            BlockState st = level.getBlockState(at);
            if (st.getBlock() instanceof CableBlock) {
                if (cablesOut != null) cablesOut.add(at);
                for (net.minecraft.core.Direction d : net.minecraft.core.Direction.values()) queue.add(at.relative(d));
            } else if (st.getBlock() instanceof MachineBlock mb && mb.machine().producer()) {
                // Un générateur VOISIN (câblé) : dédup par le contrôleur, jamais une pièce.
                out.add(MachineBlock.mainPos(st, at));
            }
        }
        // Consumer machines and non-cable blocks are dead ends; only producer controllers are
        // returned.
        return new ArrayList<>(out);
    }
}
