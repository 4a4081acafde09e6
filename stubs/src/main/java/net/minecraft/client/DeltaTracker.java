// Stand-in for Minecraft (net.minecraft.client.DeltaTracker): holds only what this mod calls.
package net.minecraft.client;

/** The fraction of a tick elapsed since the last game tick, as the frame sees it. */
public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);

    float getRealtimeDeltaTicks();

    /** The game's clock: a whole tick per game tick; while paused, the frozen partial tick is answered. */
    class Timer implements DeltaTracker {
        private float partialTick = 1.0F;
        private float pausedPartialTick;
        private float realtimeDeltaTicks = 1.0F;
        private boolean paused;

        public void advance(float partialTick, float realtimeDeltaTicks) {
            this.partialTick = partialTick;
            this.realtimeDeltaTicks = realtimeDeltaTicks;
        }

        public void setPaused(boolean paused) {
            if (paused && !this.paused) {
                pausedPartialTick = partialTick;
            }
            this.paused = paused;
        }

        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            return !runsNormally && paused ? pausedPartialTick : partialTick;
        }

        @Override
        public float getRealtimeDeltaTicks() {
            return realtimeDeltaTicks;
        }
    }
}
