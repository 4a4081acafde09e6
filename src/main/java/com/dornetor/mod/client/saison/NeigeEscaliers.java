/*
 * Winter snow on stairs, drawn on the client. The server lays one snow layer on the ground of the
 * quartier in winter (Saisons), but a snow layer cannot stand on a stair, so stairs stay bare.
 * Once a second the client tick collects the stairs around the player that stand in the winter
 * biome with open sky above them; each frame those treads get the vanilla snow-layer model,
 * scaled to the tread: a bottom stair has a low tread and a high one, an upside-down stair one
 * full top.
 */
package com.dornetor.mod.client.saison;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.common.NeoForge;

/** Neige sur les escaliers du quartier en hiver (rendu client seulement). */
public final class NeigeEscaliers {

    /** Le biome d'hiver du quartier (voir {@code Saisons.Saison.HIVER}). */
    private static final ResourceKey<Biome> HIVER = ResourceKey.create(Registries.BIOME,
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "quartier_hiver"));
    /** Rayon horizontal et vertical du balayage autour du joueur (blocs). */
    private static final int RADIUS = 16, HEIGHT = 8;
    private static final int SCAN_EVERY = 20;

    /** Stairs to snow, replaced whole by each scan. */
    private static volatile List<BlockPos> stairs = List.of();
    private static int ticks;

    private NeigeEscaliers() {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener(NeigeEscaliers::onClientTick);
        NeoForge.EVENT_BUS.addListener(NeigeEscaliers::onRenderLevel);
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        if (++ticks % SCAN_EVERY != 0) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            stairs = List.of();
            return;
        }
        List<BlockPos> found = new ArrayList<>();
        BlockPos c = mc.player.blockPosition();
        for (BlockPos p : BlockPos.betweenClosed(c.offset(-RADIUS, -HEIGHT, -RADIUS), c.offset(RADIUS, HEIGHT, RADIUS))) {
            if (!(mc.level.getBlockState(p).getBlock() instanceof StairBlock)) continue;
            if (!mc.level.canSeeSky(p.above()) || !mc.level.getBiome(p).is(HIVER)) continue;
            found.add(p.immutable());
        }
        stairs = found;
    }

    private static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        List<BlockPos> list = stairs;
        Minecraft mc = Minecraft.getInstance();
        if (list.isEmpty() || mc.level == null) return;
        Vec3 cam = event.getCamera().getPosition();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        BlockState snow = Blocks.SNOW.defaultBlockState();
        for (BlockPos p : list) {
            BlockState st = mc.level.getBlockState(p);
            // The stair may have been broken since the last scan.
            if (!(st.getBlock() instanceof StairBlock)) continue;
            int light = LevelRenderer.getLightColor(mc.level, p.above());
            pose.pushPose();
            pose.translate(p.getX() - cam.x, p.getY() - cam.y, p.getZ() - cam.z);
            if (st.getValue(StairBlock.HALF) == Half.TOP) {
                tread(pose, buffers, snow, light, 0F, 1F, 0F, 1F, 1F);
            } else {
                // The high half of a bottom stair is on its facing side, the low half opposite.
                Direction f = st.getValue(StairBlock.FACING);
                float hx = f == Direction.EAST ? 0.5F : 0F, hz = f == Direction.SOUTH ? 0.5F : 0F;
                float sx = f.getAxis() == Direction.Axis.X ? 0.5F : 1F, sz = f.getAxis() == Direction.Axis.Z ? 0.5F : 1F;
                tread(pose, buffers, snow, light, hx, 1F, hz, sx, sz);
                float lx = f == Direction.WEST ? 0.5F : 0F, lz = f == Direction.NORTH ? 0.5F : 0F;
                tread(pose, buffers, snow, light, lx, 0.5F, lz, sx, sz);
            }
            pose.popPose();
        }
        buffers.endBatch();
    }

    /** Une couche de neige posée à (x, y, z) dans le bloc, réduite à sx × sz. */
    private static void tread(PoseStack pose, MultiBufferSource buffers, BlockState snow, int light,
                              float x, float y, float z, float sx, float sz) {
        pose.pushPose();
        pose.translate(x, y, z);
        pose.scale(sx, 1F, sz);
        Minecraft.getInstance().getBlockRenderer().renderSingleBlock(snow, pose, buffers, light,
                OverlayTexture.NO_OVERLAY, ModelData.EMPTY, null);
        pose.popPose();
    }
}
