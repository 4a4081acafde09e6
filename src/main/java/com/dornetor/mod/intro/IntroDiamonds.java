/*
 * Places and regrows the diamond ores of the starting cave in the intro dimension. The first time
 * the server ticks with players in that level, load reads the cached canonical positions from JSON
 * or picks new ones around ROOM, avoiding dungeon zones. It then writes diamond ore only at those
 * island #0 positions. Every 100 ticks onTick offsets each position onto every island, starts a
 * timer in missingSince for any spot without ore, and puts the ore back once the timer reaches
 * REGROW_TICKS and no player is near. Copies on the other islands are created by that same
 * regrowth path.
 */
package com.dornetor.mod.intro;

import com.dornetor.mod.dungeon.NaturalDungeons;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * Les filons de diamant de la grotte de l'île d'apparition : COUNT positions choisies une fois pour
 * toutes près de ROOM (mémorisées en JSON) et répliquées sur chaque île. Un filon miné revient
 * après REGROW_TICKS si aucun joueur n'est à moins de 4 blocs.
 */
@EventBusSubscriber(modid = "foxdeathmod")
public final class IntroDiamonds {
    private IntroDiamonds() {}

    private static final Logger LOG = LogUtils.getLogger();
    /** Centre de la zone de recherche des filons. */
    private static final BlockPos ROOM = new BlockPos(39, 22, -62);
    /**
     * RADIUS is the horizontal half-width of the search box; the vertical half-height is a fixed 6
     * in load.
     */
    private static final int COUNT = 8, RADIUS = 12, REGROW_TICKS = 600;

    /**
     * Stays null until the first load. An error replaces it with an empty list, so load is not
     * retried and onTick then has nothing to check.
     */
    private static List<BlockPos> spots;            // positions canoniques (île #0)
    /**
     * Keys are world positions that already include the island offset; values are readings of the
     * tick counter.
     */
    private static final Map<BlockPos, Integer> missingSince = new HashMap<>();
    /**
     * Own counter, incremented once per server tick, including ticks with no players in the level.
     */
    private static int tick;

    private static Path file(MinecraftServer s) {
        return s.getWorldPath(LevelResource.ROOT).resolve("dornetor_intro_diamants.json");
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent e) {
        spots = null;
        missingSince.clear();
    }

    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post e) {
        // The pre-increment means checks run on ticks 100, 200 and so on.
        if (++tick % 100 != 0) return;
        try {
            ServerLevel lv = e.getServer().getLevel(IntroSequence.DIM);
            // With nobody in the level, no timers start or end. Timers already running keep
            // counting through that time, because tick still advances.
            if (lv == null || lv.players().isEmpty()) return;
            if (spots == null) spots = load(e.getServer(), lv);
            // Les filons sont répliqués sur CHAQUE île d'apparition.
            List<BlockPos> all = new ArrayList<>();
            // Island k uses the canonical positions shifted by k * SPACING on X.
            for (int k = 0; k < IntroIslands.COUNT; k++)
                for (BlockPos q : spots) all.add(q.offset(IntroIslands.ox(k), 0, 0));
            for (BlockPos p : all) {
                // Unloaded spots are skipped without touching their timer.
                if (!lv.isLoaded(p)) continue;
                // Ore present: any running timer is cleared.
                if (lv.getBlockState(p).is(Blocks.DIAMOND_ORE)) { missingSince.remove(p); continue; }
                // Keeps the tick of the first scan that found the spot empty. Because scans fall
                // on multiples of 100, the ore returns 600 ticks after that scan, or later if a
                // player is near.
                int since = missingSince.computeIfAbsent(p, k -> tick);
                boolean nobody = lv.players().stream()
                        .noneMatch(pl -> pl.distanceToSqr(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5) < 16.0);
                if (tick - since >= REGROW_TICKS && nobody) {
                    lv.setBlockAndUpdate(p, Blocks.DIAMOND_ORE.defaultBlockState());
                    missingSince.remove(p);
                }
            }
        } catch (Exception ex) {
            LOG.warn("[Intro] diamants : {}", ex.toString());
            spots = List.of();
        }
    }

    /** Les filons sont MÉMORISÉS (dornetor_intro_diamants.json), choisis et posés s'ils manquent. */
    private static List<BlockPos> load(MinecraftServer s, ServerLevel lv) throws Exception {
        Path f = file(s);
        List<BlockPos> out = new ArrayList<>();
        // The cache lives in the world folder, so it survives restarts.
        if (Files.exists(f)) {
            for (var el : JsonParser.parseString(
                    Files.readString(f, StandardCharsets.UTF_8)).getAsJsonArray()) {
                var a = el.getAsJsonArray();
                // Each element is a three-number array [x, y, z].
                out.add(new BlockPos(a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt()));
            }
            // Purge des filons situés dans la zone d'un donjon.
            List<BlockPos> bad = out.stream()
                    .filter(z -> NaturalDungeons.inZone(lv, z)).toList();
            // The cache is used as is only if no position lies in a dungeon zone and at least
            // COUNT remain.
            if (bad.isEmpty() && out.size() >= COUNT) return out;   // cache propre : aucun travail
            // Ore at those positions is turned back to stone before they are dropped from the
            // list.
            for (BlockPos p : bad)                                  // retirés de la zone d'abord
                if (lv.getBlockState(p).is(Blocks.DIAMOND_ORE))
                    lv.setBlockAndUpdate(p, Blocks.STONE.defaultBlockState());
            out.removeAll(bad);
            LOG.info("[Intro] {} filon(s) de diamant dans la zone du donjon, déplacé(s) : {}", bad.size(), bad);
            // tombe dans la re-sélection ci-dessous, jusqu'à COUNT filons propres
        }
        // Sélection : pierre naturelle autour de ROOM, hors donjon, au bord d'un vide accessible
        List<BlockPos> cand = new ArrayList<>();
        // A 25 × 13 × 25 box centred on ROOM.
        for (BlockPos p : BlockPos.betweenClosed(ROOM.offset(-RADIUS, -6, -RADIUS), ROOM.offset(RADIUS, 6, RADIUS))) {
            BlockState st = lv.getBlockState(p);
            if (!st.is(BlockTags.BASE_STONE_OVERWORLD)) continue;
            if (NaturalDungeons.inZone(lv, p)) continue;  // hors donjon
            // Il faut un bloc d'air voisin (horizontal) avec, dessous :
            //  - soit un bloc solide ;
            //  - soit un bloc d'air puis un bloc solide.
            boolean ok = false;
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos air = p.relative(d);
                if (!lv.getBlockState(air).isAir()) continue;
                boolean floor1 = lv.getBlockState(air.below()).isSolid();                       // pied au sol
                boolean floor2 = lv.getBlockState(air.below(2)).isSolid()
                        && lv.getBlockState(air.below()).isAir();                               // 1 bloc d'air dessous
                // A neighbour counts as reachable if its air has solid ground directly below, or
                // one more air block and then solid ground.
                if (floor1 || floor2) { ok = true; break; }
            }
            if (ok) cand.add(p.immutable());
        }
        // Nearest to ROOM first, so the closest valid stone wins.
        cand.sort((m, n) -> Double.compare(m.distSqr(ROOM), n.distSqr(ROOM)));
        for (BlockPos c : cand) {
            if (out.size() >= COUNT) break;
            // A squared distance of 16 means 4 blocks: an offset of (4,0,0) is accepted, (3,0,0)
            // is rejected. If candidates run out, fewer than COUNT spots are kept.
            if (out.stream().allMatch(o -> o.distSqr(c) >= 16.0)) out.add(c);   // 4 m d'écart
        }
        JsonArray arr = new JsonArray();
        for (BlockPos p : out) {
            JsonArray a = new JsonArray(); a.add(p.getX()); a.add(p.getY()); a.add(p.getZ());
            arr.add(a);
            // Writes ore only at canonical island #0 positions, including ones kept from the
            // cache.
            lv.setBlockAndUpdate(p, Blocks.DIAMOND_ORE.defaultBlockState());
        }
        // The whole file is rewritten with the final list.
        Files.writeString(f, arr.toString(), StandardCharsets.UTF_8);
        LOG.info("[Intro] {} filons de diamant posés dans la grotte : {}", out.size(), out);
        return out;
    }
}
