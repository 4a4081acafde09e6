// Stand-in for GeckoLib (software.bernie.geckolib.animation.Animation): holds only what this mod calls.
package software.bernie.geckolib.animation;

public class Animation {
    public static class LoopType {
    }
}
