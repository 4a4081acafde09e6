// Stand-in for GeckoLib (software.bernie.geckolib.animatable.client.GeoRenderProvider): holds only what this mod calls.
package software.bernie.geckolib.animatable.client;

public interface GeoRenderProvider {
    GeoRenderProvider DEFAULT = new GeoRenderProvider() { };

    // The provider a GeckoLib item hands out, asked once per item as GeckoLib does at client start.
    static GeoRenderProvider of(net.minecraft.world.item.Item item) {
        return RenderProviders.of(item);
    }

    default net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer getGeoItemRenderer() {
        return null;
    }

    default <T extends net.minecraft.world.entity.LivingEntity> net.minecraft.client.model.HumanoidModel<?> getGeoArmorRenderer(
            T livingEntity, net.minecraft.world.item.ItemStack itemStack,
            net.minecraft.world.entity.EquipmentSlot equipmentSlot, net.minecraft.client.model.HumanoidModel<T> original) {
        return null;
    }
}

final class RenderProviders {
    private static final java.util.Map<net.minecraft.world.item.Item, GeoRenderProvider> BY_ITEM = new java.util.concurrent.ConcurrentHashMap<>();

    private RenderProviders() {
    }

    static GeoRenderProvider of(net.minecraft.world.item.Item item) {
        // Each item's provider is built on its first lookup and then reused; an item that is not a
        // GeoItem, or that hands out no provider, gets DEFAULT.
        return BY_ITEM.computeIfAbsent(item, i -> {
            if (!(i instanceof software.bernie.geckolib.animatable.GeoItem geo)) {
                return GeoRenderProvider.DEFAULT;
            }
            java.util.List<GeoRenderProvider> out = new java.util.ArrayList<>();
            geo.createGeoRenderer(out::add);
            return out.isEmpty() ? GeoRenderProvider.DEFAULT : out.get(0);
        });
    }
}
