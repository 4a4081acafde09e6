/*
 * Runs named jobs, each a queue of steps, a little at a time on the server thread. start appends a
 * job to a shared list, and the end-of-tick handler repeatedly runs the head step of the first job
 * within an 8 ms budget. A step returning true is removed and its job stays at the front, while a
 * step returning false sends its job to the back. A job with no steps left is logged and dropped,
 * and a step that throws drops its whole job.
 */
package com.dornetor.mod.util;

import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * File de travaux découpés en étapes.
 * <p>
 * Les étapes s'exécutent au tick de fin de serveur, dans la limite de
 * {@link #BUDGET_MS} ms par tick ; ce qui ne tient pas dans le tick attend le
 * suivant.
 */
@EventBusSubscriber(modid = "foxdeathmod")
public final class StagedWork {

    private static final Logger LOG = LogUtils.getLogger();

    // Temps de travail accordé par tick de serveur.
    public static final long BUDGET_MS = 8;

    /**
     * Ticket de chargement des chunks d'un chantier (expire après 1200 ticks).
     */
    private static final TicketType<ChunkPos> TICKET =
            TicketType.create("dornetor_build",
                    Comparator.comparingLong(ChunkPos::toLong), 1200);

    /**
     * Jobs in round-robin order: the tick handler always works on index 0 and rotates that job to
     * the end when its step is still waiting.
     */
    private static final List<Job> JOBS = new ArrayList<>();

    private StagedWork() {
    }

    public static Job job(String name) {
        return new Job(name);
    }

    /**
     * Suite d'étapes exécutées dans l'ordre ; une étape est terminée quand elle
     * renvoie {@code true}.
     */
    public static final class Job {
        final String name;
        final Deque<BooleanSupplier> steps = new ArrayDeque<>();
        /**
         * Wall-clock start time and count of completed steps, read only by the completion log
         * line.
         */
        long started;
        int done;

        Job(String name) {
            this.name = name;
        }

        /**
         * Étape exécutée en une fois.
         */
        public Job step(Runnable r) {
            return waitUntil(() -> {
                r.run();
                return true;
            });
        }

        public Job steps(List<Runnable> rs) {
            rs.forEach(this::step);
            return this;
        }

        /**
         * Travail qui ne se finit pas d'un coup. La case où il en est vit dans
         * la fermeture : une case oubliée reprend au début à chaque tour et
         * n'avance jamais.
         */
        public Job waitUntil(BooleanSupplier s) {
            steps.add(s);
            return this;
        }

        /**
         * Demande le chargement des chunks couvrant {@code zone}, puis attend
         * qu'ils soient tous en mémoire, une minute au plus.
         */
        public Job preload(ServerLevel level, BoundingBox zone) {
            // A one-element array lets the lambda flip the flag. The first call only places
            // tickets and always returns false, and later calls check loading.
            boolean[] posé = {false};
            // Block to chunk coordinates by shifting 4 bits (16 blocks per chunk). The shift
            // rounds down for negatives, so minX -20 gives chunk -2.
            int cx0 = zone.minX() >> 4, cx1 = zone.maxX() >> 4,
                    cz0 = zone.minZ() >> 4, cz1 = zone.maxZ() >> 4;
            // Passé ce délai, on n'attend plus les chunks manquants.
            long[] fin = {0L};
            // The one-minute deadline is computed when the step first runs, so time spent waiting
            // behind earlier steps does not shorten it.
            return waitUntil(() -> {
                if (!posé[0]) {
                    for (int x = cx0; x <= cx1; x++)
                        for (int z = cz0; z <= cz1; z++) {
                            ChunkPos c = new ChunkPos(x, z);
                            // The ticket is keyed by the chunk position itself, which is what
                            // TICKET's comparator orders by, and it lapses after the type's 1200
                            // ticks.
                            level.getChunkSource().addRegionTicket(TICKET, c, 1, c);
                        }
                    fin[0] = System.currentTimeMillis() + 60000L;
                    posé[0] = true;
                    return false;
                }
                // If any chunk is not yet in memory the step keeps waiting, unless the deadline
                // has passed, in which case it ends anyway with chunks missing.
                for (int x = cx0; x <= cx1; x++)
                    for (int z = cz0; z <= cz1; z++)
                        if (level.getChunkSource().getChunkNow(x, z) == null)
                            return System.currentTimeMillis() > fin[0];
                return true;
            });
        }

        /**
         * Prend place dans la file, derrière les travaux déjà en route.
         */
        public void start() {
            started = System.currentTimeMillis();
            JOBS.add(this);
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post e) {
        if (JOBS.isEmpty()) return;
        long t0 = System.nanoTime(), budget = BUDGET_MS * 1_000_000;

        // Un travail dont l'étape n'est pas finie passe en fin de file ; on
        // s'arrête quand tous attendent ou que le budget est épuisé.
        int sommeil = 0;
        // sommeil counts consecutive jobs rotated without progress. Once it reaches the list size,
        // every job has waited once this tick, so the loop stops instead of spinning. Any finished
        // step resets it to 0.
        while (!JOBS.isEmpty()
                && sommeil < JOBS.size()
                && System.nanoTime() - t0 < budget) {
            Job j = JOBS.get(0);
            BooleanSupplier s = j.steps.peekFirst();
            // A null head means the steps are exhausted and the job is done. Removing it shrinks
            // JOBS.size(), which the sommeil test compares against.
            if (s == null) {
                JOBS.remove(0);
                LOG.info("[Travaux] {} : {} étapes en {} ms", j.name, j.done,
                        System.currentTimeMillis() - j.started);
                continue;
            }
            boolean fini;
            // Catching Throwable keeps one failing step from escaping into the server tick. The
            // rest of that job's steps are discarded with it.
            try {
                fini = s.getAsBoolean();
            } catch (Throwable t) {
                LOG.error("[Travaux] {} : étape en erreur, travail abandonné", j.name, t);
                JOBS.remove(0);
                continue;
            }
            if (fini) {
                j.steps.pollFirst();
                j.done++;
                sommeil = 0;
            } else {
                JOBS.add(JOBS.remove(0));
                sommeil++;
            }
        }
    }
}
