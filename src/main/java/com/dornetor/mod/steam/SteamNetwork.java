/*
 * Finds the chain of connected nodes (shafts, corners, gearboxes, belts) leading from a steam
 * engine's output point, and limits its size by the number of working engines. update floods
 * outward from outputPos and picks up any other engine whose output point lies inside the flood.
 * Among the working engines, the one with the smallest packed position leads, and only the leader
 * writes POWERED into the nodes. Two static maps, shared by all dimensions through GlobalPos keys,
 * record the nodes each engine switched on and the engine that owns each output point. release
 * clears both for a removed engine and switches its nodes off.
 */
package com.dornetor.mod.steam;

import com.dornetor.mod.mining.Machine;
import com.dornetor.mod.mining.MachineBlock;
import com.dornetor.mod.mining.MachineBlockEntity;
import com.dornetor.mod.mining.MachineShapes;
import com.dornetor.mod.mining.MachineSpots;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/** Паровая сеть: обход нод от выхода двигателя и лимит её длины.
 * Момент бежит по валам, углам, редукторам и лентам. */
public final class SteamNetwork {
    private SteamNetwork() {}

    /** нод сети на один работающий двигатель */
    public static final int MAX = 32;

    /** какие ноды заряжены каким двигателем */
    private static final java.util.Map<net.minecraft.core.GlobalPos, java.util.Set<BlockPos>> POWERED = new java.util.HashMap<>();
    /** обратная карта: точка выхода вала → двигатель, чья это точка входа в сеть */
    private static final java.util.Map<net.minecraft.core.GlobalPos, BlockPos> OUTPUTS = new java.util.HashMap<>();

    /** блок, в который двигатель отдаёт момент: точка модели двигателя, переведённая в мир */
    public static BlockPos outputPos(MachineBlockEntity engine) {
        // A fixed point in the engine's model space is rotated by its facing into world
        // coordinates. containing() then floors it to the block that holds that point.
        net.minecraft.world.phys.Vec3 w = MachineSpots.toWorld(engine.getBlockPos(), engine.facing(), new float[]{20.5f, 14f, 6f});
        return net.minecraft.core.BlockPos.containing(w);
    }

    /** вал — вдоль оси, угол — по двум граням, редуктор и лента — во все стороны */
    public static boolean connects(net.minecraft.world.level.block.state.BlockState st, Direction d) {
        // A shaft joins only along its axis: AXIS X accepts EAST and WEST and rejects the other
        // four faces.
        if (st.getBlock() instanceof ShaftBlock) return st.getValue(ShaftBlock.AXIS) == d.getAxis();
        if (st.getBlock() instanceof CornerBlock) {
            return st.getValue(CornerBlock.FACE_A) == d || st.getValue(CornerBlock.FACE_B) == d;
        }
        if (st.getBlock() instanceof GearboxBlock) return true;
        if (st.getBlock() instanceof BeltBlock) return true;
        return false;
    }

    /**
     * True for any of the four network block types, whatever their orientation. connects decides
     * which of their faces join.
     */
    public static boolean node(net.minecraft.world.level.block.state.BlockState st) {
        return st.getBlock() instanceof ShaftBlock || st.getBlock() instanceof CornerBlock
                || st.getBlock() instanceof GearboxBlock
                || st.getBlock() instanceof BeltBlock;
    }

    /** лимит нод для данного числа двигателей */
    public static int capacity(int engines) { return MAX * Math.max(1, engines); }

    /** двигатель убран — снимаем заряд с его сети */
    public static void release(ServerLevel level, BlockPos engine) {
        // remove returns the nodes this engine had switched on. The result is null if it never ran
        // update and empty if it was a follower.
        java.util.Set<BlockPos> before = POWERED.remove(net.minecraft.core.GlobalPos.of(level.dimension(), engine));
        // Drops every output point owned by this engine, so later floods no longer count it.
        OUTPUTS.entrySet().removeIf(e -> e.getValue().equals(engine) && e.getKey().dimension().equals(level.dimension()));
        if (before != null) for (BlockPos p : before) setPowered(level, p, false);
    }

    private static void setPowered(ServerLevel level, BlockPos p, boolean on) {
        // Unloaded positions are skipped rather than loaded, and their POWERED value stays as it
        // was.
        if (!level.isLoaded(p)) return;
        BlockState st = level.getBlockState(p);
        // Writes only when the block is still a node with the flag and the value differs. Flag 2
        // syncs clients without notifying neighbours.
        if (node(st) && st.hasProperty(net.minecraft.world.level.block.state.properties.BlockStateProperties.POWERED)
                && st.getValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.POWERED) != on) {
            level.setBlock(p, st.setValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.POWERED, on), 2);
        }
    }

    /**
     * Перезаливает сеть двигателя. Лимит умножается на число работающих
     * двигателей в сети.
     *
     * @return число нод сети; меньше нуля — сеть длиннее лимита и не заряжается
     */
    public static int update(ServerLevel level, MachineBlockEntity engine, boolean running) {
        net.minecraft.core.GlobalPos key = net.minecraft.core.GlobalPos.of(level.dimension(), engine.getBlockPos());
        BlockPos out = outputPos(engine);
        // Registered before the flood. The flood also meets this engine's own output, and the
        // engine loop skips it.
        OUTPUTS.put(net.minecraft.core.GlobalPos.of(level.dimension(), out), engine.getBlockPos());
        // Insertion-ordered, so nodes are switched on in flood order from the output outward.
        java.util.Set<BlockPos> found = new java.util.LinkedHashSet<>();
        java.util.Set<BlockPos> engines = new java.util.HashSet<>();
        collect(level, engine, out, found, engines);
        // лимит растёт за каждый работающий двигатель, но заряжает сеть
        // один — с меньшей позицией
        long me = engine.getBlockPos().asLong();
        boolean leader = true;
        // force counts working engines: this one if running, plus each other loaded, working steam
        // engine found in the flood.
        int force = running ? 1 : 0;
        for (BlockPos e : engines) {
            // Unloaded engines are neither counted nor able to take the lead.
            if (e.equals(engine.getBlockPos()) || !level.isLoaded(e)) continue;
            if (level.getBlockEntity(e) instanceof com.dornetor.mod.mining.MachineBlockEntity o
                    && o.machine() == com.dornetor.mod.mining.Machine.STEAM_ENGINE && o.working()) {
                force++;
                // Only working engines can take the lead: at asLong 500, this engine becomes a
                // follower if a working engine sits at 300.
                if (e.asLong() < me) leader = false;
            }
        }
        // 40 nodes with force 1 exceed 32 and the network counts as too long; with force 2 the
        // limit is 64 and it fits. A force of 0 still uses a limit of 32.
        boolean tooMany = found.size() > MAX * Math.max(1, force);
        // The nodes this engine switched on last time; empty if it was not leader then.
        java.util.Set<BlockPos> before = POWERED.getOrDefault(key, java.util.Set.of());
        if (!leader) {
            // заряжает лидер, остальные двигатели сеть не трогают
            POWERED.put(key, java.util.Set.of());
            return tooMany ? -1 : found.size();
        }
        // Powered only with at least one working engine and a node count within the limit.
        boolean on = force > 0 && !tooMany;
        // Switches off last run's nodes that left the network, or all of them when the network is
        // off.
        for (BlockPos p : before) {
            if (on && found.contains(p)) continue;
            setPowered(level, p, false);
        }
        // setPowered skips nodes already on, so a repeated update writes only the nodes that
        // changed.
        if (on) for (BlockPos p : found) setPowered(level, p, true);
        // Stores found itself, so the next call compares against exactly what was switched on.
        POWERED.put(key, on ? found : java.util.Set.of());
        return tooMany ? -1 : found.size();
    }

    /** BFS по нодам, начиная с точки выхода двигателя */
    private static void collect(ServerLevel level, MachineBlockEntity engine, BlockPos out,
                                Set<BlockPos> found, Set<BlockPos> engines) {
        // Computed first, so the flood never steps back into the engine's own blocks.
        Set<BlockPos> foot = footprint(level, engine);
        // точка выхода должна прилегать к корпусу двигателя и быть нодой,
        // соединённой в его сторону, иначе сети нет
        Direction toEngine = null;
        // If the output touches the hull on several sides, the last match in Direction.values()
        // order is used.
        for (Direction d : Direction.values()) if (foot.contains(out.relative(d))) toEngine = d;
        var os = level.getBlockState(out);
        // Without hull contact, a node, or a connection toward the engine, found stays empty and
        // update powers nothing.
        if (toEngine == null || !node(os) || !connects(os, toEngine)) return;

        ArrayDeque<BlockPos> todo = new ArrayDeque<>();
        found.add(out);
        todo.add(out);
        // обход ограничен 4×MAX нодами, чтобы огромная сеть не съела тик
        while (!todo.isEmpty() && found.size() <= MAX * 4) {
            BlockPos p = todo.poll();
            // Any node that is an engine's output point adds that engine, including this engine at
            // the start.
            BlockPos other = OUTPUTS.get(net.minecraft.core.GlobalPos.of(level.dimension(), p));
            if (other != null) engines.add(other);
            var st = level.getBlockState(p);
            for (Direction d : Direction.values()) {
                if (!connects(st, d)) continue;
                BlockPos n = p.relative(d);
                // The hull is excluded as well as nodes already seen. The loop checks the size
                // once per polled node, so found can end a few nodes over 4×MAX.
                if (found.contains(n) || foot.contains(n)) continue;
                var ns = level.getBlockState(n);
                // Both sides must agree: an X-axis shaft next to a Y-axis shaft joins neither.
                if (!node(ns) || !connects(ns, d.getOpposite())) continue;
                // ленты друг над другом не соединяются
                if (st.getBlock() instanceof BeltBlock && ns.getBlock() instanceof BeltBlock
                        && d.getAxis().isVertical()) continue;
                found.add(n);
                todo.add(n);
            }
        }
    }

    /** блоки корпуса самого двигателя */
    private static Set<BlockPos> footprint(ServerLevel level, MachineBlockEntity engine) {
        Set<BlockPos> s = new HashSet<>();
        BlockPos main = engine.getBlockPos();
        Direction f = engine.facing();
        // Scans 4 parts per layer over every layer of the engine shape. It keeps only steam-engine
        // blocks whose main position is this engine, so blocks belonging to a neighbouring engine
        // are excluded.
        for (int l = 0; l < MachineShapes.layers(Machine.STEAM_ENGINE); l++)
            for (int p = 0; p < 4; p++) {
                BlockPos at = MachineBlock.partPos(main, f, p).above(l);
                BlockState st = level.getBlockState(at);
                if (st.getBlock() instanceof MachineBlock mb && mb.machine() == Machine.STEAM_ENGINE
                        && MachineBlock.mainPos(st, at).equals(main))
                    s.add(at);
            }
        return s;
    }

}
