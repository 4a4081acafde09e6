// Stand-in for Minecraft (net.minecraft.util.thread.ReentrantBlockableEventLoop): holds only what this mod calls.
package net.minecraft.util.thread;

import java.util.ArrayDeque;
import java.util.Queue;

/** A loop of queued tasks, run on the loop's own turn (runAllTasks). */
public class ReentrantBlockableEventLoop<R> implements java.util.concurrent.Executor {
    private final String name;
    private final Queue<Runnable> pending = new ArrayDeque<>();
    private int reentrantCount;

    public ReentrantBlockableEventLoop(String name) { this.name = name; }

    protected ReentrantBlockableEventLoop() { this("Server"); }

    public String name() { return name; }

    protected boolean runningTask() { return reentrantCount != 0; }

    @Override
    public void execute(Runnable task) {
        synchronized (pending) {
            pending.add(task);
        }
    }

    public int getPendingTasksCount() {
        synchronized (pending) {
            return pending.size();
        }
    }

    /** Runs every task queued so far, in order. */
    public void runAllTasks() {
        while (true) {
            Runnable r;
            synchronized (pending) {
                r = pending.poll();
            }
            if (r == null) return;
            reentrantCount++;
            try {
                r.run();
            } finally {
                reentrantCount--;
            }
        }
    }
}
