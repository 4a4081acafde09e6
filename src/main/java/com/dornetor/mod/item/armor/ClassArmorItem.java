/*
 * Common base of the nine class armors: a GeckoLib armor piece that keeps its texture (one per
 * class and tier) and hands the client its class's armor renderer, built once per item on first use.
 */
package com.dornetor.mod.item.armor;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public abstract class ClassArmorItem extends ArmorItem implements GeoItem {
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private final ResourceLocation texture;

    protected ClassArmorItem(Holder<ArmorMaterial> material, ArmorItem.Type type, Properties props,
                             ResourceLocation texture) {
        super(material, type, props);
        this.texture = texture;
    }

    /** Texture de la classe et du palier, lue par le modèle GeckoLib. */
    public ResourceLocation getArmorTexture() {
        return texture;
    }

    /** Le rendu GeckoLib de la classe (client seulement). */
    protected abstract Supplier<HumanoidModel<?>> renderer();

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        consumer.accept(new GeoRenderProvider() {
            private HumanoidModel<?> renderer;

            @Override
            public <T extends LivingEntity> HumanoidModel<?> getGeoArmorRenderer(T entity, ItemStack stack,
                    EquipmentSlot slot, HumanoidModel<T> original) {
                if (renderer == null) renderer = renderer().get();
                return renderer;
            }
        });
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
