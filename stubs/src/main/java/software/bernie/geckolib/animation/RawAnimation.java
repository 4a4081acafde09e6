// Stand-in for GeckoLib (software.bernie.geckolib.animation.RawAnimation): holds only what this mod calls.
package software.bernie.geckolib.animation;

public class RawAnimation {
}
