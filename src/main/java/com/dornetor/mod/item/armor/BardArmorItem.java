/*
 * Binds Bard armor pieces to BardArmorRenderer; each constructor argument passes straight to
 * ClassArmorItem, which keeps the texture and performs the GeckoLib setup.
 */
package com.dornetor.mod.item.armor;

import com.dornetor.mod.client.armor.BardArmorRenderer;

import java.util.function.Supplier;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;

/** Armure de la classe Bard, rendue par {@link BardArmorRenderer}. */
public class BardArmorItem extends ClassArmorItem {
    public BardArmorItem(Holder<ArmorMaterial> material, ArmorItem.Type type, Properties props, ResourceLocation texture) {
        super(material, type, props, texture);
    }

    @Override
    protected Supplier<HumanoidModel<?>> renderer() {
        // Nothing is built here; ClassArmorItem's provider calls get() on its first armor render
        // and reuses the result.
        return BardArmorRenderer::new;
    }
}
