/*
 * Bakes a ship's block map into per-block lists of quads once, in the constructor, and replays
 * them each frame in render with one translation per block. Culling checks only the ship's own
 * blocks through Getter, so faces touching another ship block are dropped and outward faces are
 * kept. Blocks that are not plain models, and the ship anchor, are only collected in special.
 * Blocks matched by skip are dropped altogether. The mesh does not follow later changes to the
 * map, so a changed ship needs a new ShipMesh.
 */
package com.dornetor.mod.client.ship;

import com.dornetor.mod.FoxBlocks;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.client.RenderTypeHelper;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * Ship blocks baked to quads once, then drawn with a plain pose offset per block.
 */
public final class ShipMesh {
    /**
     * One quad with its tint already turned into colour multipliers; untinted quads carry 1, 1, 1.
     */
    private record Face(BakedQuad quad, float r, float g, float b) {}
    /** Quads of one block, grouped by the render-type batch they belong in. */
    private record Part(BlockPos at, Map<RenderType, List<Face>> faces) {}
    /**
     * Only blocks that kept at least one quad after culling are listed here.
     */
    private final List<Part> parts = new ArrayList<>();
    /** Blocks not drawn from a baked model (other render shapes, the anchor) — the caller draws these. */
    public final List<Map.Entry<BlockPos, BlockState>> special = new ArrayList<>();

    public ShipMesh(Map<BlockPos, BlockState> blocks, Predicate<BlockState> skip) {
        Minecraft mc = Minecraft.getInstance();
        BlockRenderDispatcher br = mc.getBlockRenderer();
        BlockColors colors = mc.getBlockColors();
        // Face culling sees only the ship's own blocks.
        BlockGetter getter = new Getter(blocks);
        RandomSource rand = RandomSource.create();
        for (var e : blocks.entrySet()) {
            var s = e.getValue();
            if (skip.test(s)) continue;
            // Blocks with a non-model shape, and the anchor, go to special with their position and
            // are not baked.
            if (s.getRenderShape() != RenderShape.MODEL || s.is(FoxBlocks.SHIP_ANCHOR.get()))
                { special.add(e); continue; }
            BlockPos o = e.getKey();
            BakedModel model = br.getBlockModel(s);
            // Keys are compared by reference, so render types that map to the same entity render
            // type object share one list.
            Map<RenderType, List<Face>> map = new IdentityHashMap<>();
            // A fixed seed makes random model variants come out the same on every build. It is
            // reset before each face direction too, so every direction draws the same variant.
            rand.setSeed(42);
            for (RenderType rt : model.getRenderTypes(s, rand, ModelData.EMPTY)) {
                // Batch under the entity render type matching the model's chunk render type.
                RenderType ert = RenderTypeHelper.getEntityRenderType(rt, false);
                List<Face> faces = map.computeIfAbsent(ert, k -> new ArrayList<>());
                for (Direction d : DIRS) {
                    // Skip faces hidden by a neighbouring ship block; null holds the unculled quads.
                    if (d != null && !Block.shouldRenderFace(s, getter, o, d, o.relative(d))) continue;
                    rand.setSeed(42);
                    for (BakedQuad q : model.getQuads(s, d, rand, ModelData.EMPTY, rt)) {
                        float r = 1, g = 1, b = 1;
                        if (q.isTinted()) {
                            // The colour is requested without a level or position. The packed RGB
                            // is then split into 0..1 floats; for example, 0xFF8000 gives r=1,
                            // g≈0.502, b=0.
                            int c = colors.getColor(s, null, null, q.getTintIndex());
                            r = (c >> 16 & 0xff) / 255f; g = (c >> 8 & 0xff) / 255f; b = (c & 0xff) / 255f;
                        }
                        faces.add(new Face(q, r, g, b));
                    }
                }
            }
            // Drops render types whose quads were all culled, and a block with nothing left gives
            // no Part.
            map.values().removeIf(List::isEmpty);
            if (!map.isEmpty()) parts.add(new Part(o, map));
        }
    }
    /**
     * The six faces, plus null, which getQuads uses for quads not tied to a face.
     */
    private static final Direction[] DIRS = { Direction.DOWN, Direction.UP, Direction.NORTH,
            Direction.SOUTH, Direction.WEST, Direction.EAST, null };

    public void render(PoseStack pose, MultiBufferSource buffers, int light) {
        // The buffer is fetched again only when the render type differs from the previous entry,
        // across blocks as well as within one block.
        RenderType last = null; VertexConsumer vc = null;
        for (Part p : parts) {
            pose.pushPose();
            // The x and z shift of half a block centres each model on its integer local
            // coordinates, while y stays at the block's base.
            pose.translate(p.at().getX() - 0.5, p.at().getY(), p.at().getZ() - 0.5);
            var last2 = pose.last();
            for (var e : p.faces().entrySet()) {
                if (e.getKey() != last) { last = e.getKey(); vc = buffers.getBuffer(last); }
                for (Face f : e.getValue())
                    vc.putBulkData(last2, f.quad(), f.r(), f.g(), f.b(), 1, light, OverlayTexture.NO_OVERLAY);
            }
            pose.popPose();
        }
    }

    /**
     * A read-only view of the ship's blocks for face culling: missing positions are air, and it
     * has no block entities and no fluids.
     */
    private record Getter(Map<BlockPos, BlockState> blocks) implements BlockGetter {
        @Override public BlockEntity getBlockEntity(BlockPos p) { return null; }
        @Override public BlockState getBlockState(BlockPos p) {
            var s = blocks.get(p);
            return s == null ? Blocks.AIR.defaultBlockState() : s;
        }
        @Override public FluidState getFluidState(BlockPos p) { return Fluids.EMPTY.defaultFluidState(); }
        /**
         * Reports a build range of 384 blocks starting at -64.
         */
        @Override public int getHeight() { return 384; }
        @Override public int getMinBuildHeight() { return -64; }
    }
}
