/*
 * Each frame, picks the map table group to show, paints the map around it into an off-screen
 * texture, and lets table renderers lay that texture over the group. onFrame runs first. It
 * promotes the land table positions collected during the last frame, then chooses the nearest ship
 * within 40 blocks that carries tables, or else the nearest land group. It sizes the view and
 * texture from that group and calls paint. LandRenderer reports positions for the next frame and
 * draws the plate at the chosen corner, and liveAt tells a caller holding a ship and a corner
 * whether that group is the painted one.
 */
package com.dornetor.mod.client.ship;

import com.dornetor.mod.FoxBlocks;
import com.dornetor.mod.client.map.BakedTiles;
import com.dornetor.mod.client.map.DioramaView;
import com.dornetor.mod.client.map.MapClouds;
import com.dornetor.mod.ship.ShipEntity;
import com.dornetor.mod.ship.ShipMapTableBlock;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.lwjgl.opengl.GL11;

/** Live map table. Each frame the map around the nearest ship table group
 *  (or, without one, the nearest land table group) is painted into a texture
 *  with the same {@link BakedTiles} and {@link MapClouds} drawing as the map
 *  view, and that texture is laid over the table top. */
@EventBusSubscriber(modid = "foxdeathmod", value = Dist.CLIENT)
public final class MapTable {
    private MapTable() {}

    /**
     * The painted colour texture is registered under this name, so draw can sample it through a
     * render type.
     */
    private static final ResourceLocation TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod",
                    "dynamic/map_table");
    private static final MapClouds CLOUDS = new MapClouds();
    /**
     * The off-screen target; paint recreates it whenever the needed pixel size changes.
     */
    private static TextureTarget target;

    /**
     * PER_TABLE is the map units shown across one table, and MAX_HALF caps half of the view's
     * longer side. PX_PER_TABLE is texture pixels per table, and MAX_PX caps the texture's longer
     * side.
     */
    private static final float PER_TABLE = 192f;
    private static final float MAX_HALF = 264f;
    private static final int PX_PER_TABLE = 256;
    private static final int MAX_PX = 768;
    // how far the plate reaches past the table edges, in blocks
    private static final float OVER = 0.03f;
    /**
     * These are the groups chosen in onFrame. Both are reset at its start, and at most one is
     * non-null after it.
     */
    private static Group shipGroup;
    private static Group landGroup;

    /**
     * min is the lowest x/z corner, at the y of the group's first table. w and d are the bounding
     * box in blocks along x and z. n counts the tables and can be less than w*d.
     */
    public record Group(BlockPos min, int w, int d, int n) {}

    // -1 until the texture has been painted once
    private static int texId = -1;
    /**
     * The ship whose group is shown; liveAt compares it by identity.
     */
    private static ShipEntity centerShip;
    /**
     * The corner of the chosen land group. It only serves to tell that a land group was found.
     */
    private static BlockPos centerTable;
    // a land table of the chosen group that draws the plate, offset back to the group corner
    private static BlockPos landAnchor;
    // the same for the chosen ship group, in the ship's block-map coordinates
    private static BlockPos shipAnchor;
    // land tables rendered during the previous frame
    private static final Set<BlockPos> LAND = new HashSet<>();
    // filled by the land renderer during this frame, swapped in on the next one
    private static final Set<BlockPos> LAND_NEXT = new HashSet<>();

    /**
     * Wraps the target's colour texture id so the texture manager can hand it out under TEX. load
     * and releaseId do nothing, so the manager never reloads or frees the id; the TextureTarget
     * keeps it.
     */
    private static final class Target extends AbstractTexture {
        Target(int id) { this.id = id; }
        @Override public void load(ResourceManager rm) {}
        @Override public void releaseId() {}
    }

    /**
     * Runs before each frame is rendered, so the texture is painted before the tables draw.
     */
    @SubscribeEvent
    public static void onFrame(RenderFrameEvent.Pre e) {
        Minecraft mc = Minecraft.getInstance();
        // Swaps the two sets: land tables seen last frame become the candidates, and LAND_NEXT
        // starts empty for LandRenderer to refill. A table that stops being rendered drops out
        // after one frame.
        LAND.clear();
        LAND.addAll(LAND_NEXT);
        LAND_NEXT.clear();
        // These are cleared before the early returns. So with no level, no player or a pause
        // screen, liveAt returns null and no land table draws the plate, while the texture stays
        // as last painted.
        centerShip = null;
        centerTable = null;
        landAnchor = null;
        shipAnchor = null;
        shipGroup = null;
        landGroup = null;
        // paused behind a screen: keep the last painted texture
        if (mc.level == null || mc.player == null
                || (mc.isPaused() && mc.screen != null)) return;
        Vec3 me = mc.player.position();
        // The squared 40-block limit is shared by ships and land groups, and a candidate must be
        // strictly nearer than the best so far. The entity search reaches 48 blocks, so ships
        // beyond 40 are listed but never chosen.
        double best = 40 * 40d;
        for (ShipEntity s : mc.level.getEntitiesOfClass(
                ShipEntity.class, mc.player.getBoundingBox().inflate(48))) {
            // Table positions are keys of the ship's block map, so the groups and their corners
            // are in that map's coordinates.
            List<BlockPos> tables = new ArrayList<>();
            for (var en : s.blocks().entrySet())
                if (en.getValue().is(FoxBlocks.SHIP_MAP_TABLE.get()))
                    tables.add(en.getKey());
            // the nearest ship with tables wins; its largest group is the one shown
            if (tables.isEmpty() || s.distanceToSqr(me) >= best) continue;
            // Keeps the group with the most tables; on a tie, the first group from groups stays.
            Group big = null;
            for (Group g : groups(tables))
                if (big == null || g.n() > big.n()) big = g;
            best = s.distanceToSqr(me);
            centerShip = s;
            shipGroup = big;
            shipAnchor = anchor(big, tables);
        }
        // Land groups are tried only when no ship qualified, and they must also beat the 40-block
        // limit. Distance is measured to the centre of the group's bounding box, half a block
        // above its corner.
        if (centerShip == null) {
            for (Group g : groups(LAND)) {
                double gx = g.min().getX() + g.w() / 2.0;
                double gz = g.min().getZ() + g.d() / 2.0;
                double d = me.distanceToSqr(gx, g.min().getY() + 0.5, gz);
                if (d < best) {
                    best = d;
                    landGroup = g;
                    centerTable = g.min();
                }
            }
        }
        if (centerShip == null && centerTable == null) return;
        if (landGroup != null) landAnchor = anchor(landGroup, LAND);
        Group grp = centerShip != null ? shipGroup : landGroup;
        // large groups show less map per table so the view stays within MAX_HALF
        float k = Math.min(1f, MAX_HALF / (PER_TABLE / 2f * Math.max(grp.w(), grp.d())));
        float halfW = (grp.w() + 2 * OVER) * PER_TABLE / 2f * k;
        float halfH = (grp.d() + 2 * OVER) * PER_TABLE / 2f * k;
        // and the texture is capped at MAX_PX along its longer side
        float pk = Math.min(1f, (float) MAX_PX / (PX_PER_TABLE * Math.max(grp.w(), grp.d())));
        int pxW = Math.round(grp.w() * PX_PER_TABLE * pk);
        int pxH = Math.round(grp.d() * PX_PER_TABLE * pk);
        // interpolate the ship position between ticks so the plate does not jitter
        float pt = e.getPartialTick().getGameTimeDeltaPartialTick(true);
        double cx; double cz;
        if (centerShip != null) {
            cx = Mth.lerp(pt, centerShip.xo, centerShip.getX());
            cz = Mth.lerp(pt, centerShip.zo, centerShip.getZ());
        } else {
            // Land tables do not move, so the bounding box centre is used as it is.
            cx = landGroup.min().getX() + landGroup.w() / 2.0;
            cz = landGroup.min().getZ() + landGroup.d() / 2.0;
        }
        // Only halfW is passed: paint derives its scale from it and the pixel width, and the
        // height follows from the pixel aspect.
        paint(mc, cx, cz, halfW, pxW, pxH);
    }

    /**
     * Paints the map around world x cx and z cz over the target's whole pxW by pxH area, then
     * leaves the main render target bound again with its viewport.
     */
    private static void paint(Minecraft mc, double cx, double cz, float halfW, int pxW, int pxH) {
        // On a size change the old buffers are freed and the new target is registered under the
        // same TEX, so draw always samples the current one. Setting texId here is what lets draw
        // start drawing.
        if (target == null || target.width != pxW || target.height != pxH) {
            if (target != null) target.destroyBuffers();
            target = new TextureTarget(pxW, pxH, false, Minecraft.ON_OSX);
            target.setFilterMode(GL11.GL_LINEAR);
            target.setClearColor(0.102f, 0.133f, 0.188f, 1f);
            texId = target.getColorTextureId();
            mc.getTextureManager().register(TEX, new Target(texId));
        }
        target.clear(Minecraft.ON_OSX);
        target.bindWrite(true); // viewport too

        // Sets an orthographic projection in pixels, y running from 0 at the bottom to pxH at the
        // top, plus an identity model-view, so the map drawers' pixel coordinates land directly in
        // the texture.
        RenderSystem.backupProjectionMatrix();
        Matrix4f ortho = new Matrix4f().setOrtho(0, pxW, 0, pxH, -1000f, 1000f);
        RenderSystem.setProjectionMatrix(ortho, VertexSorting.ORTHOGRAPHIC_Z);
        // projection and model-view are both replaced here and both restored below
        Matrix4fStack mv = RenderSystem.getModelViewStack();
        mv.pushMatrix();
        mv.identity();
        RenderSystem.applyModelViewMatrix();

        // Pixels per map unit. For one table this is 256 / (2*101.76) ≈ 1.258.
        float ppu = pxW / (2 * halfW);
        // Turns the world z centre into the map view's vertical coordinate through DioramaView's
        // SIN_E and COS_E, the same way the map view does, so the table and the view show the same
        // picture.
        double centerV = cz * DioramaView.SIN_E - 64f * DioramaView.COS_E;
        Matrix4f m = new Matrix4f();
        // Both draws share the centre, scale, pixel centre and full-texture clip. The clouds are
        // drawn after the tiles so they lie over them.
        BakedTiles.draw(m, cx, centerV, ppu, pxW / 2f, pxH / 2f,
                0, 0, pxW, pxH, 1f, false);
        CLOUDS.draw(m, cx, centerV, ppu, pxW / 2f, pxH / 2f,
                0, 0, pxW, pxH, false);

        // Restores in reverse order of the setup; without this, later world rendering would keep
        // the pixel projection.
        mv.popMatrix();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.restoreProjectionMatrix();
        mc.getMainRenderTarget().bindWrite(true);
    }

    /** The plate: the painted texture as a quad over a {@code w} by {@code d}
     *  table top in block-local coordinates, just above the surface. A yaw
     *  that is not NaN also draws a heading arrow at its centre. */
    public static void draw(PoseStack pose, MultiBufferSource buffers, int light,
                            float yaw, int w, int d) {
        // texId stays -1 until paint has made a target at least once.
        if (texId < 0) return; // nothing painted yet
        VertexConsumer vc = buffers.getBuffer(
                RenderType.entityCutoutNoCull(TEX));
        PoseStack.Pose p = pose.last();
        // The quad sits 0.002 above the block top so it does not z-fight with it, and it reaches
        // OVER past every edge. Texture u runs along x and v along z from the group's min corner.
        float y = 1.002f;
        float q0 = -OVER, bx = w + OVER, bz = d + OVER;
        vc.addVertex(p, q0, y, q0).setColor(0xFFFFFFFF).setUv(0f, 0f)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(p, 0f, 1f, 0f);
        vc.addVertex(p, q0, y, bz).setColor(0xFFFFFFFF).setUv(0f, 1f)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(p, 0f, 1f, 0f);
        vc.addVertex(p, bx, y, bz).setColor(0xFFFFFFFF).setUv(1f, 1f)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(p, 0f, 1f, 0f);
        vc.addVertex(p, bx, y, q0).setColor(0xFFFFFFFF).setUv(1f, 0f)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(p, 0f, 1f, 0f);

        // NaN means no arrow, which is what LandRenderer passes.
        if (Float.isNaN(yaw)) return;
        pose.pushPose();
        // the arrow grows with the square root of the smaller side
        float as = (float) Math.sqrt(Math.min(w, d));
        pose.translate(w / 2f, 0, d / 2f);
        pose.scale(as, 1f, as);
        pose.translate(-0.5f, 0, -0.5f);
        p = pose.last();
        VertexConsumer ar = buffers.getBuffer(RenderType.entityCutoutNoCull(
                ResourceLocation.withDefaultNamespace("textures/block/orange_concrete.png")));
        // Minecraft yaw turns the other way round
        double a = Math.toRadians(-yaw);
        float s = (float) Math.sin(a), c = (float) Math.cos(a);
        // A four-point dart in a unit square: the tip toward +z, two rear corners and a notch.
        // Each point is rotated by the heading, then offset to the square's centre at 0.5, 0.5.
        float[][] pts = {{0, .09f}, {.045f, -.05f}, {0, -.02f}, {-.045f, -.05f}};
        for (float[] q : pts) {
            float x = q[0] * c + q[1] * s, z = -q[0] * s + q[1] * c;
            // Lifted 0.002 above the plate. The uv is fixed at the texture centre, which gives a
            // flat colour.
            ar.addVertex(p, 0.5f + x, y + 0.002f, 0.5f + z).setColor(0xFFFFFFFF)
                    .setUv(0.5f, 0.5f)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(0xF000F0).setNormal(p, 0f, 1f, 0f);
        }
        pose.popPose();
    }

    /** Splits table positions into 4-connected groups with their bounding boxes. */
    public static List<Group> groups(Collection<BlockPos> tables) {
        // In this working copy, duplicates collapse, and each position is removed once it is
        // claimed, so it joins exactly one group. Empty input gives an empty list.
        Set<BlockPos> left = new HashSet<>(tables);
        List<Group> out = new ArrayList<>();
        // A breadth-first flood fill from any remaining table, widening the x/z box as each member
        // is polled.
        while (!left.isEmpty()) {
            BlockPos start = left.iterator().next();
            left.remove(start);
            ArrayDeque<BlockPos> q = new ArrayDeque<>();
            q.add(start);
            int x0 = start.getX(), x1 = x0, z0 = start.getZ(), z1 = z0, n = 0;
            while (!q.isEmpty()) {
                BlockPos c = q.poll();
                n++;
                x0 = Math.min(x0, c.getX());
                x1 = Math.max(x1, c.getX());
                z0 = Math.min(z0, c.getZ());
                z1 = Math.max(z1, c.getZ());
                // Neighbours keep the same y, so tables at different heights never join. For
                // example, (0,0,0), (1,0,0) and (1,0,1) make one group with corner (0,0,0), w 2, d
                // 2 and n 3.
                for (BlockPos nb : new BlockPos[] {
                        c.east(), c.west(), c.north(), c.south() })
                    if (left.remove(nb)) q.add(nb);
            }
            out.add(new Group(new BlockPos(x0, start.getY(), z0),
                    x1 - x0 + 1, z1 - z0 + 1, n));
        }
        return out;
    }

    /** The group's corner table, or else one of its tables (an L-shaped group has none at its corner). */
    private static BlockPos anchor(Group g, Collection<BlockPos> tables) {
        BlockPos m0 = g.min();
        if (tables.contains(m0)) return m0;
        for (BlockPos t : tables)
            if (t.getY() == m0.getY() && t.getX() >= m0.getX() && t.getZ() >= m0.getZ()
                    && t.getX() < m0.getX() + g.w() && t.getZ() < m0.getZ() + g.d()) return t;
        return null;
    }

    /** Land tables: each one reports its position for the next frame, and one
     *  table of the chosen group draws the plate from the group corner. */
    public static class LandRenderer
            implements BlockEntityRenderer<ShipMapTableBlock.ShipMapTableBlockEntity> {
        public LandRenderer(BlockEntityRendererProvider.Context ctx) {}
        /**
         * At least 64 blocks, otherwise the render distance in chunks times 16, so far tables
         * still report themselves.
         */
        @Override public int getViewDistance() {
            return Math.max(64, Minecraft.getInstance().options
                    .getEffectiveRenderDistance() * 16);
        }
        @Override
        public void render(ShipMapTableBlock.ShipMapTableBlockEntity be,
                float pt, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
            // immutable() keeps the set key from changing if the passed position is a mutable
            // instance.
            LAND_NEXT.add(be.getBlockPos().immutable());
            // onFrame chose landGroup this frame from last frame's positions. Only the anchor
            // table draws, and since the pose is moved to the group corner, the plate spans the
            // whole group.
            Group g = landGroup;
            BlockPos a = landAnchor;
            if (g != null && a != null && be.getBlockPos().equals(a)) {
                pose.pushPose();
                pose.translate(g.min().getX() - a.getX(), 0, g.min().getZ() - a.getZ());
                draw(pose, buffers, light, Float.NaN, g.w(), g.d());
                pose.popPose();
            }
        }
    }

    /** The ship group painted this frame if it belongs to this ship and the
     *  table that draws it is at {@code local}, else null. */
    public static Group liveAt(ShipEntity s, BlockPos local) {
        // Checks the ship by identity and the drawing table with equals, against the group chosen this
        // frame.
        return s == centerShip && shipGroup != null && local.equals(shipAnchor)
                ? shipGroup : null;
    }
}
