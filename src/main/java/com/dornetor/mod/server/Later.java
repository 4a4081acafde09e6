/*
 * Runs callbacks a given number of server ticks later, using a counter that onServerTick advances
 * once per tick. run and the tick handler both work on the task list under the class lock, so
 * tasks can be scheduled from any thread. Due tasks run after the lock is released, so a task may
 * schedule another, which then runs on a later tick.
 */
package com.dornetor.mod.server;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Exécute des tâches différées d'un certain nombre de ticks serveur (au moins un).
 */
public final class Later {
    private Later() {}

    private record Task(int at, Runnable run) {}

    private static final List<Task> TASKS = new ArrayList<>();
    private static int tick;

    public static synchronized void run(int delayTicks, Runnable r) {
        // Delays below 1 are raised to 1, so a task never runs in the tick that scheduled it. For
        // example, at tick 10 a delay of 0 runs at tick 11.
        TASKS.add(new Task(tick + Math.max(1, delayTicks), r));
    }

    /**
     * Une tâche qui plante est journalisée, sans arrêter le serveur.
     **/
    public static void onServerTick(ServerTickEvent.Post event) {
        List<Task> due = new ArrayList<>();
        synchronized (Later.class) {
            tick++;
            TASKS.removeIf(t->{
               if (t.at() > tick) return false;
               due.add(t);
               return true;
            });
        }
        for (Task t : due) {
            try {
                t.run().run();
            } catch (Exception e) {
               LogUtils.getLogger().warn("[Later] tâche différée en erreur", e);
            }
        }
    }
}
