// Stand-in for Minecraft (net.minecraft.server.TickTask): holds only what this mod calls.
package net.minecraft.server;

/** Work queued on the server, tagged with the tick it was meant for. */
public class TickTask implements Runnable {
    private final int tick;
    private final Runnable runnable;

    public TickTask(int tick, Runnable runnable) {
        this.tick = tick;
        this.runnable = runnable;
    }

    public int getTick() {
        return tick;
    }

    @Override
    public void run() {
        runnable.run();
    }
}
