// Stand-in for GeckoLib (software.bernie.geckolib.util.GeckoLibUtil): holds only what this mod calls.
package software.bernie.geckolib.util;

public class GeckoLibUtil {
}
