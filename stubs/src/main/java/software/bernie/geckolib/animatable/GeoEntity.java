// Stand-in for GeckoLib (software.bernie.geckolib.animatable.GeoEntity): holds only what this mod calls.
package software.bernie.geckolib.animatable;

public interface GeoEntity extends GeoAnimatable {
    @Override
    default double getTick(Object entity) {
        return ((net.minecraft.world.entity.Entity) entity).tickCount;
    }

    // Client and server share one process in the stand-in, so the trigger reaches the entity's own manager.
    default void triggerAnim(String controllerName, String animName) {
        net.minecraft.world.entity.Entity entity = (net.minecraft.world.entity.Entity) this;
        getAnimatableInstanceCache().getManagerForId(entity.getId()).tryTriggerAnimation(controllerName, animName);
    }

    default void stopTriggeredAnimation(String controllerName) {
        net.minecraft.world.entity.Entity entity = (net.minecraft.world.entity.Entity) this;
        getAnimatableInstanceCache().getManagerForId(entity.getId()).stopTriggeredAnimation(controllerName);
    }
}
