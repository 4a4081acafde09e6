// Stand-in for GeckoLib (software.bernie.geckolib.animatable.client.GeoRenderProvider): holds only what this mod calls.
package software.bernie.geckolib.animatable.client;

public interface GeoRenderProvider {
    default net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer getGeoItemRenderer() {
        return null;
    }

    default <T extends net.minecraft.world.entity.LivingEntity> net.minecraft.client.model.HumanoidModel<?> getGeoArmorRenderer(
            T livingEntity, net.minecraft.world.item.ItemStack itemStack,
            net.minecraft.world.entity.EquipmentSlot equipmentSlot, net.minecraft.client.model.HumanoidModel<T> original) {
        return null;
    }
}
