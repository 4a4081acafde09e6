// Stand-in for GeckoLib (software.bernie.geckolib.renderer.GeoArmorRenderer): holds only what this mod calls.
package software.bernie.geckolib.renderer;

public class GeoArmorRenderer<T extends net.minecraft.world.item.Item & software.bernie.geckolib.animatable.GeoItem> extends net.minecraft.client.model.HumanoidModel<net.minecraft.world.entity.LivingEntity> implements software.bernie.geckolib.renderer.GeoRenderer<T> {
}
