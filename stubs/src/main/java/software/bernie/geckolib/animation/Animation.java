// Stand-in for GeckoLib (software.bernie.geckolib.animation.Animation): holds only what this mod calls.
package software.bernie.geckolib.animation;

public record Animation(String name, double length, LoopType loopType) {
    public static final class LoopType {
        /**
         * DEFAULT never loops here; in GeckoLib it follows the loop setting baked into the
         * animation itself.
         */
        public static final LoopType DEFAULT = new LoopType("default", false, false);
        public static final LoopType PLAY_ONCE = new LoopType("play_once", false, false);
        public static final LoopType HOLD_ON_LAST_FRAME = new LoopType("hold_on_last_frame", false, true);
        public static final LoopType LOOP = new LoopType("loop", true, false);
        private final String name;
        private final boolean loops;
        private final boolean holds;

        private LoopType(String name, boolean loops, boolean holds) {
            this.name = name;
            this.loops = loops;
            this.holds = holds;
        }

        public boolean shouldPlayAgain() {
            return loops;
        }

        public boolean holdsLastFrame() {
            return holds;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
