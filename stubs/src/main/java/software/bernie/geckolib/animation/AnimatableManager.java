// Stand-in for GeckoLib (software.bernie.geckolib.animation.AnimatableManager): holds only what this mod calls.
package software.bernie.geckolib.animation;

public class AnimatableManager<T extends software.bernie.geckolib.animatable.GeoAnimatable> {
    private final java.util.Map<String, AnimationController<T>> animationControllers;

    @SuppressWarnings("unchecked")
    public AnimatableManager(software.bernie.geckolib.animatable.GeoAnimatable animatable) {
        ControllerRegistrar registrar = new ControllerRegistrar(new java.util.ArrayList<>());
        animatable.registerControllers(registrar);
        java.util.Map<String, AnimationController<T>> map = new java.util.LinkedHashMap<>();
        for (AnimationController<?> c : registrar.controllers()) {
            map.put(c.getName(), (AnimationController<T>) c);
        }
        this.animationControllers = map;
    }

    public java.util.Map<String, AnimationController<T>> getAnimationControllers() {
        return animationControllers;
    }

    public void tryTriggerAnimation(String animName) {
        for (AnimationController<T> c : animationControllers.values()) {
            if (c.tryTriggerAnimation(animName)) {
                return;
            }
        }
    }

    /**
     * A null controller name matches nothing here, so nothing plays; GeckoLib then tries every
     * controller instead.
     */
    public void tryTriggerAnimation(String controllerName, String animName) {
        AnimationController<T> c = animationControllers.get(controllerName);
        if (c != null) {
            c.tryTriggerAnimation(animName);
        }
    }

    public void stopTriggeredAnimation(String controllerName) {
        AnimationController<T> c = animationControllers.get(controllerName);
        if (c != null) {
            c.stopTriggeredAnimation();
        }
    }

    public record ControllerRegistrar(java.util.List<AnimationController<? extends software.bernie.geckolib.animatable.GeoAnimatable>> controllers) {
        public ControllerRegistrar add(AnimationController<?> controller) {
            controllers.add(controller);
            return this;
        }

        public ControllerRegistrar add(AnimationController<?>... controllers) {
            java.util.Collections.addAll(this.controllers, controllers);
            return this;
        }

        public ControllerRegistrar remove(String name) {
            controllers.removeIf(c -> c.getName().equals(name));
            return this;
        }
    }
}
