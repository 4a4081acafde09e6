/*
 * Draws server-chosen block marks in the world. receive() replaces the whole position set in one
 * assignment. After translucent blocks, render() redraws each marked block's current model through
 * a decal generator into ShipDamageClient.MARK, skipping air, liquids and anything more than 64
 * blocks from the camera. It ends that one batch only when something was drawn.
 */
package com.dornetor.mod.client.ship;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.SheetedDecalTextureGenerator;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * Rend les marques reçues du serveur sur les blocs du monde : le modèle du bloc est
 * redessiné à sa position via un décalque, avec le rendu {@link ShipDamageClient#MARK}.
 */
@EventBusSubscriber(modid = "foxdeathmod", value = Dist.CLIENT)
public final class ShipWorldMarksClient {
    private ShipWorldMarksClient() {}

    /**
     * volatile, and always replaced rather than changed in place, so render() sees one complete
     * set even if receive() runs at the same time.
     */
    private static volatile Set<BlockPos> marks = Set.of();

    /** Remplace les marques par la liste reçue du serveur. */
    public static void receive(JsonObject o) {
        Set<BlockPos> s = new HashSet<>();
        // Each entry is an [x, y, z] array, and repeated positions collapse into one.
        for (JsonElement j : o.getAsJsonArray("m")) {
            JsonArray a = j.getAsJsonArray();
            s.add(new BlockPos(a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt()));
        }
        marks = s;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS || marks.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        Vec3 cam = e.getCamera().getPosition();
        PoseStack pose = e.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        BlockRenderDispatcher br = mc.getBlockRenderer();
        boolean any = false;
        for (BlockPos p : marks) {
            // Compares squared distances, 4096, which avoids a square root for every mark.
            if (p.distToCenterSqr(cam) > 64.0 * 64.0) continue;   // 64 blocs au plus
            BlockState ws = mc.level.getBlockState(p);
            // Air has no model to decorate, and liquids are skipped as well.
            if (ws.isAir() || ws.getBlock() instanceof LiquidBlock) continue;
            pose.pushPose();
            // Position relative à la caméra
            pose.translate(p.getX() - cam.x, p.getY() - cam.y, p.getZ() - cam.z);
            // Décalque posé sur le modèle du bloc
            SheetedDecalTextureGenerator vc = new SheetedDecalTextureGenerator(
                buffers.getBuffer(ShipDamageClient.MARK), pose.last(), 1f);
            // Every render type the model asks for goes to the same decal consumer, so all of its
            // quads are drawn with MARK.
            br.renderSingleBlock(ws, pose, rt -> vc,
                LevelRenderer.getLightColor(mc.level, p), OverlayTexture.NO_OVERLAY,
                ModelData.EMPTY, null);
            pose.popPose();
            any = true;
        }
        // Only the MARK batch is flushed, and only when at least one block was drawn.
        if (any) buffers.endBatch(ShipDamageClient.MARK);
    }
}
