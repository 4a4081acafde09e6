// Stand-in for GeckoLib (software.bernie.geckolib.GeckoLibConstants): holds only what this mod calls.
package software.bernie.geckolib;

public class GeckoLibConstants {
}
