// Stand-in for GeckoLib (software.bernie.geckolib.animatable.instance.AnimatableInstanceCache): holds only what this mod calls.
package software.bernie.geckolib.animatable.instance;

/**
 * One flag picks shared or per-id managers, whereas GeckoLib makes this class abstract with
 * singleton and instanced subclasses.
 */
public class AnimatableInstanceCache {
    protected final software.bernie.geckolib.animatable.GeoAnimatable animatable;
    private final boolean singleton;
    private final java.util.Map<Long, software.bernie.geckolib.animation.AnimatableManager<?>> managers = new java.util.HashMap<>();

    public AnimatableInstanceCache(software.bernie.geckolib.animatable.GeoAnimatable animatable, boolean singleton) {
        this.animatable = animatable;
        this.singleton = singleton;
    }

    @SuppressWarnings("unchecked")
    public <T extends software.bernie.geckolib.animatable.GeoAnimatable> software.bernie.geckolib.animation.AnimatableManager<T> getManagerForId(long uniqueId) {
        long key = singleton ? 0L : uniqueId;
        return (software.bernie.geckolib.animation.AnimatableManager<T>) managers.computeIfAbsent(key,
                k -> new software.bernie.geckolib.animation.AnimatableManager<>(animatable));
    }
}
