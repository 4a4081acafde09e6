// Stand-in for GeckoLib (software.bernie.geckolib.animation.AnimationProcessor): holds only what this mod calls.
package software.bernie.geckolib.animation;

/**
 * This stub only keeps a name-to-bone lookup of the active model, child bones included. Unlike
 * GeckoLib, nothing here applies animation keyframes to those bones.
 */
public class AnimationProcessor<T extends software.bernie.geckolib.animatable.GeoAnimatable> {
    private final java.util.Map<String, software.bernie.geckolib.cache.object.GeoBone> bones = new java.util.LinkedHashMap<>();

    public void setActiveModel(software.bernie.geckolib.cache.object.BakedGeoModel model) {
        bones.clear();
        for (software.bernie.geckolib.cache.object.GeoBone bone : model.topLevelBones()) {
            registerBone(bone);
        }
    }

    private void registerBone(software.bernie.geckolib.cache.object.GeoBone bone) {
        bones.put(bone.getName(), bone);
        for (software.bernie.geckolib.cache.object.GeoBone child : bone.getChildBones()) {
            registerBone(child);
        }
    }

    public java.util.Collection<software.bernie.geckolib.cache.object.GeoBone> getRegisteredBones() {
        return bones.values();
    }

    public software.bernie.geckolib.cache.object.GeoBone getBone(String name) {
        return bones.get(name);
    }
}
