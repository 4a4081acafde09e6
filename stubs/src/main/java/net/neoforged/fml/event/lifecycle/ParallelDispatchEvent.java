// Stand-in for NeoForge (net.neoforged.fml.event.lifecycle.ParallelDispatchEvent): holds only what this mod calls.
package net.neoforged.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** A setup event; work handed to enqueueWork runs on the main thread (here: at once, in order). */
public abstract class ParallelDispatchEvent extends Event implements IModBusEvent {
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        try {
            work.run();
            return CompletableFuture.completedFuture(null);
        } catch (RuntimeException e) {
            System.err.println("[setup] enqueued work failed: " + e);
            e.printStackTrace();
            return CompletableFuture.failedFuture(e);
        }
    }
}
