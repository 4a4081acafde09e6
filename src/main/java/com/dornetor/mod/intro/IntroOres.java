/*
 * Restores mined ores in the intro dimension. Each break of a block tagged as ore, except diamond,
 * records its position, block state and the level's game time in GONE. Every 100 server ticks,
 * entries older than REGROW_TICKS are checked: a spot still empty gets its original state back, a
 * spot that has been filled is forgotten, and a spot with a player nearby waits for a later pass.
 */
package com.dornetor.mod.intro;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Dans la dimension d'intro, les minerais minés (hors diamant, géré par IntroDiamonds) reviennent
 * à leur emplacement après REGROW_TICKS, si l'emplacement est resté vide et qu'aucun joueur n'est
 * à moins de NEAR blocs. Au plus 4000 emplacements sont suivis.
 */
@EventBusSubscriber(modid = "foxdeathmod")
public final class IntroOres {
    private IntroOres() {}

    /** ~3 min de minerai volatilisé (les diamants ont leur propre rythme, IntroDiamonds). */
    private static final int REGROW_TICKS = 3600;
    private static final int NEAR = 8;

    /**
     * The exact broken state is kept, so properties such as facing are restored as well.
     */
    private record Gone(BlockState state, long at) {}

    /** Minerais minés de la dimension d'intro, à leur emplacement d'origine, en attente de retour. */
    private static final Map<BlockPos, Gone> GONE = new HashMap<>();

    /**
     * Lowest priority, so cancellations made by other handlers are already visible through
     * isCanceled.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBreak(BlockEvent.BreakEvent e) {
        if (e.isCanceled() || !(e.getLevel() instanceof ServerLevel lv)
                || !lv.dimension().equals(IntroSequence.DIM)) return;
        BlockState st = e.getState();
        // Le diamant a son propre rythme (IntroDiamonds).
        if (!st.is(Tags.Blocks.ORES)
                || st.is(Blocks.DIAMOND_ORE) || st.is(Blocks.DEEPSLATE_DIAMOND_ORE)) return;
        // Past 4000 entries new breaks are not tracked. Breaking again at a tracked position
        // replaces the time.
        if (GONE.size() < 4000)
            GONE.put(e.getPos().immutable(), new Gone(st, lv.getGameTime()));
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent e) {
        GONE.clear();
    }

    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post e) {
        // Runs once every 100 server ticks, on the ticks where the count modulo 100 is 37.
        if (GONE.isEmpty() || e.getServer().getTickCount() % 100 != 37) return;
        ServerLevel lv = e.getServer().getLevel(IntroSequence.DIM);
        if (lv == null) return;
        long now = lv.getGameTime();
        var it = GONE.entrySet().iterator();
        while (it.hasNext()) {
            var en = it.next();
            BlockPos p = en.getKey();
            // Entries that are too recent, or whose chunk is not loaded, stay for a later pass.
            if (now - en.getValue().at() < REGROW_TICKS || !lv.isLoaded(p)) continue;
            BlockState cur = lv.getBlockState(p);
            // Anything other than air or cave air at the spot removes the entry for good.
            if (!cur.isAir() && !cur.is(Blocks.CAVE_AIR)) { it.remove(); continue; }       // emplacement occupé
            boolean near = lv.players().stream().anyMatch(
                    pl -> pl.distanceToSqr(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5) < NEAR * NEAR * 1.0D);
            if (near) continue;   // joueur trop près : on réessaie plus tard
            lv.setBlockAndUpdate(p, en.getValue().state());
            it.remove();
        }
    }
}
