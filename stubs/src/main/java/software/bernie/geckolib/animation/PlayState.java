// Stand-in for GeckoLib (software.bernie.geckolib.animation.PlayState): holds only what this mod calls.
package software.bernie.geckolib.animation;

public enum PlayState {
    CONTINUE, STOP;
}
