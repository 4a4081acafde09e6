// Stand-in for GeckoLib (software.bernie.geckolib.cache.GeckoLibCache): holds only what this mod calls.
package software.bernie.geckolib.cache;

public class GeckoLibCache {
}
