/*
 * Defines a single-stack item with a GeckoLib model whose page animation loops forever. Its
 * renderer is built lazily on first use and then reused. The tooltip adds one line after the
 * default ones.
 */
package com.dornetor.mod.item;

import com.dornetor.mod.client.item.GrimoireRenderer;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public class GrimoireItem extends Item implements GeoItem {

    /**
     * Public value given at construction and stored unchanged; nothing in this class reads it.
     */
    public final String mat;
    /**
     * GeckoLib keeps this item's animation state in this cache; getAnimatableInstanceCache must
     * return this same instance.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public GrimoireItem(String mat, Item.Properties props) {
        super(props.stacksTo(1));
        this.mat = mat;
    }

    @Override public void createGeoRenderer(Consumer<GeoRenderProvider> c) {
        c.accept(new GeoRenderProvider() {
            private BlockEntityWithoutLevelRenderer renderer;
            // Built on first request and cached in the provider, so each provider creates only one
            // renderer.
            @Override public BlockEntityWithoutLevelRenderer getGeoItemRenderer() {
                if (renderer == null) renderer = GrimoireRenderer.create();
                return renderer;
            }
        });
    }

    @Override public void registerControllers(AnimatableManager.ControllerRegistrar r) {
        // A controller named pages with a transition time of 0 always loops the idle animation,
        // whatever the item's state.
        r.add(new AnimationController<>(this, "pages", 0, state ->
                state.setAndContinue(RawAnimation.begin().thenLoop("animation.mage_grimoire.idle"))
        ));
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> out, TooltipFlag flag) {
        // Keeps the default tooltip lines and appends the spell line after them.
        super.appendHoverText(stack, ctx, out, flag);
        out.add(Component.literal("Sorts du livre : feu, givre ou arcanes").withStyle(ChatFormatting.AQUA));
    }
}
