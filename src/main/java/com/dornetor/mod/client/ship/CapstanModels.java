/*
 * Registers three standalone block models so the model manager bakes them, then draws them through
 * one helper with the cutout render type, untinted and without overlay. render draws the windlass
 * base and then the top turned about the block's vertical centre; carriage draws the cannon model
 * with the cannon's default state.
 */
package com.dornetor.mod.client.ship;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;

/**
 * Baked models of the anchor windlass: the base + a part that pivots
 * around the block center, plus the cannon carriage model.
 */
@EventBusSubscriber(modid = "foxdeathmod", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CapstanModels {
    private CapstanModels() {}

    /**
     * Standalone ids are not tied to any block state, so they are registered in onRegister to be
     * found by getModel.
     */
    private static final ModelResourceLocation BASE = ModelResourceLocation.standalone(
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "block/ship_anchor_base"));
    private static final ModelResourceLocation TOP = ModelResourceLocation.standalone(
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "block/ship_anchor_top"));
    private static final ModelResourceLocation CARRIAGE = ModelResourceLocation.standalone(
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "block/ship_cannon"));

    /**
     * Runs on the mod event bus during model loading, before any draw call looks these models up.
     */
    @SubscribeEvent
    public static void onRegister(final ModelEvent.RegisterAdditional e) {
        e.register(BASE);
        e.register(TOP);
        e.register(CARRIAGE);
    }

    /** The cannon carriage model, drawn with the cannon's default state. */
    public static void carriage(final PoseStack pose, final MultiBufferSource buffers, final int light) {
        // The default state only feeds the model renderer; the carriage is drawn without a state
        // of its own.
        draw(pose, buffers, light,
                com.dornetor.mod.FoxBlocks.SHIP_CANNON.get()
                        .defaultBlockState(), CARRIAGE);
    }

    /** Renders the base, then the top part turned by `angle` degrees
     *  around the block's vertical center axis. */
    public static void render(final PoseStack pose, final MultiBufferSource buffers, final int light,
                              final BlockState state, final float angle) {
        draw(pose, buffers, light, state, BASE);
        // Push and pop keep the rotation from leaking into the caller's pose.
        pose.pushPose();
        // Moving the origin to the block centre, rotating, then moving back turns the top about
        // the vertical line x = z = 0.5 instead of the block corner.
        pose.translate(0.5, 0, 0.5);
        pose.mulPose(Axis.YP.rotationDegrees(angle));
        pose.translate(-0.5, 0, -0.5);
        draw(pose, buffers, light, state, TOP);
        pose.popPose();
    }

    private static void draw(final PoseStack pose, final MultiBufferSource buffers, final int light,
                             final BlockState state, final ModelResourceLocation id) {
        final BakedModel m = Minecraft.getInstance().getModelManager().getModel(id);
        // Colour factors 1, 1, 1 leave the model untinted; light is passed through from the
        // caller.
        Minecraft.getInstance().getBlockRenderer().getModelRenderer().renderModel(
                pose.last(), buffers.getBuffer(RenderType.cutout()), state, m, 1, 1, 1,
                light, OverlayTexture.NO_OVERLAY, net.neoforged.neoforge.client.model.data.ModelData.EMPTY,
                RenderType.cutout());
    }
}
