/*
 * Draws the world-space build guide of a ship dock's selected plan: chalk decals on marked blocks,
 * fading green boxes on freshly placed blocks, red boxes on wrong or foreign solid blocks, and
 * translucent ghosts of missing blocks. render() resolves the plan and its frame, then reuses a
 * per-dock Scan held in SCANS. scan() rebuilds that Scan at most every 10 game ticks, when the
 * plan changes, or after invalidate(). Static client-side maps keyed by dock position carry state
 * between frames: LAYER holds the chosen layer, KNOWN and FLASH detect live placements, and INFO
 * publishes the latest counts for other client code.
 */
package com.dornetor.mod.client.ship;

import com.dornetor.mod.ship.DockFrames;
import com.dornetor.mod.ship.ShipDockBlockEntity;
import com.dornetor.mod.ship.ShipPlans;
import com.dornetor.mod.ship.ShipSailBlock;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Instances hold no state; the constructor ignores its context, and every dock shares the static
 * maps below.
 */
public class ShipDockRenderer implements BlockEntityRenderer<ShipDockBlockEntity> {

    /**
     * Packed light passed to every label and ghost draw, so they do not vary with the world light
     * at their cell.
     */
    private static final int LIGHT = 15728880;
    /** Étage de valisation par stèle ; -2 = toutes, -1 = auto, sinon y local. Côté client (joueur). */
    private static final Map<BlockPos, Integer> LAYER = new java.util.HashMap<>();
    /** Blocs déjà valisés par stèle — pour détecter la pose en direct. */
    private static final Map<BlockPos, java.util.Set<BlockPos>> KNOWN = new java.util.HashMap<>();
    /** Pose en direct détectée (bloc → instant) couvert par l'écho. */
    private static final Map<BlockPos, Long> FLASH = new java.util.HashMap<>();

    /** Mesures brutes du plan affiché par stèle. */
    public record Info(ShipPlans.Plan plan, java.util.Map<net.minecraft.world.level.block.Block, int[]> counts,
            int done, int wrong, int extra, String layer, boolean ship) {}
    /** Dernières mesures par stèle, mises à jour au rendu. Client pur. */
    public static final java.util.Map<BlockPos, Info> INFO = new java.util.HashMap<>();

    public ShipDockRenderer(BlockEntityRendererProvider.Context ctx) {}

    /**
     * Steps the shown layer by dir through the cycle -2 (all), -1 (auto), then 0 to the top layer,
     * wrapping at both ends. With a top layer of 3, going down from -2 gives -3, which wraps to 3,
     * and going up from 3 gives 4, which wraps to -2. A null or unknown plan id does nothing.
     */
    public static void scrollLayer(BlockPos dock, String planId, int dir) {
        ShipPlans.Plan p = planId == null ? null : ShipPlans.get(planId);
        if (p == null) return;
        // Highest local Y among the plan blocks, or 0 for an empty plan.
        int max = p.blocks().keySet().stream().mapToInt(BlockPos::getY).max().orElse(0);
        int cur = LAYER.getOrDefault(dock, -2) + dir;
        if (cur < -2) cur = max;
        if (cur > max) cur = -2;
        LAYER.put(dock.immutable(), cur);
        invalidate(dock); // recalcul immédiat (l'écho réagit de suite)
    }

    /* --- label de taille de coque au-dessus du poste --- */

    private static final String[] SIZE_LABEL = {"NON MARQUÉ", "PÊCHE", "JUSQU'AU SLOOP", "JUSQU'À LA BRIGANTINE"};
    /**
     * Indexed in parallel with SIZE_LABEL by the clamped hull size.
     */
    private static final int[] SIZE_COLOR = {0xFFB0B0B0, 0xFF8FE07A, 0xFF7FC4F0, 0xFFF0C070};

    private static final double NEAR = 40.0;
    private static final double GHOST_R = 24.0;

    /** Texte en batch plein-monde (lisible à travers la coque). */
    private static void sizeLabel(ShipDockBlockEntity be, PoseStack pose, MultiBufferSource buffers, Minecraft mc) {
        // Clamps maxSize into 0..3 so it always indexes both arrays; a value of 7 shows the last
        // entry and a negative one shows the first.
        int ms = Math.max(0, Math.min(3, be.maxSize()));
        var font = mc.font;
        pose.pushPose();
        pose.translate(0.5, 1.75, 0.5);
        // Turns the text toward the camera; the negative Y scale then keeps glyphs upright,
        // because font space grows downward.
        pose.mulPose(mc.getEntityRenderDispatcher().cameraOrientation());
        pose.scale(0.03f, -0.03f, 0.03f);
        String a = "Poste d'amarrage", b = SIZE_LABEL[ms];
        org.joml.Matrix4f m = pose.last().pose();
        // Each line is centred by shifting it left by half its width; the title sits one text row
        // above the size line at y 0.
        font.drawInBatch(a, -font.width(a) / 2f, -11f, 0xFFE8E0D0, false, m, buffers,
                net.minecraft.client.gui.Font.DisplayMode.SEE_THROUGH, 0x90000000, LIGHT);
        font.drawInBatch(b, -font.width(b) / 2f, 0f, SIZE_COLOR[ms], false, m, buffers,
                net.minecraft.client.gui.Font.DisplayMode.SEE_THROUGH, 0x90000000, LIGHT);
        pose.popPose();
    }

    @Override
    public void render(ShipDockBlockEntity be, float partial, PoseStack pose, MultiBufferSource buffers,
            int light, int overlay) {
        // Without a level there is nothing to sample, so it returns before touching any shared
        // map.
        if (be.getLevel() == null) return;
        Minecraft mc = Minecraft.getInstance();
        BlockPos dock = be.getBlockPos();
        // panneau ouvert : signalé aux holos côté client
        if (be.panelUser() != null) com.dornetor.mod.mining.HoloPanel.CLIENT_OPEN.add(dock.immutable());
        else com.dornetor.mod.mining.HoloPanel.CLIENT_OPEN.remove(dock);
        // le holo vivant doit aussi vivre quand le panneau est ouvert/fermant
        if (be.panelUser() != null || be.panelClosing()) {
            // The panel hologram is drawn before any plan check, so it also shows on docks that
            // have no plan.
            DockPanelRenderer.render(be, partial, pose, buffers);
        }
        // label de taille : baguette admin « amarrage » en main
        boolean hold = mc.player != null && com.dornetor.mod.admin.AdminWand.is(mc.player.getMainHandItem(), "amarrage");
        if (hold) sizeLabel(be, pose, buffers, mc);

        Direction postF = be.getBlockState().getValue(HorizontalDirectionalBlock.FACING);
        ShipPlans.Plan plan = be.plan() == null ? null : ShipPlans.get(be.plan());
        // Even without a plan, INFO gets an entry carrying the ship flag and zero counts, so
        // readers do not keep stale plan data.
        if (plan == null) {
            INFO.put(dock.immutable(), new Info(null, java.util.Map.of(), 0, 0, 0, "", be.hasShip()));
            return;
        }
        // The frame supplies the plan origin pd and the ship facing f; every local plan position
        // goes through ShipPlans.toWorld(pd, f, ...) from here on.
        DockFrames.Frame frame = be.frame(plan);
        Direction f = frame.facing();            // orientation du flagship
        BlockPos pd = frame.dock();      // origine du plan dans le monde

        /* Au-delà de 40 blocs du pivot du plan : rien à rendre, le scan en cache est libéré. */
        if (mc.player == null) return;
        net.minecraft.world.phys.Vec3 here0 = net.minecraft.world.phys.Vec3.atCenterOf(
                com.dornetor.mod.ship.ShipPlans.toWorld(pd, f, plan.pivot()));
        // Compares the squared distance against 40 squared, which avoids a square root; once the
        // cached scan is dropped, the next render back in range rescans.
        if (mc.player.position().distanceToSqr(here0) > 1600.0) {
            SCANS.remove(dock);
            return;
        }

        // Marques à la craie : sans navire et craie en main → décal craie sur les blocs marqués
        // du plan (hors air et liquides).
        if (!be.hasShip() && ShipDamageClient.chalkInHand()) {
            var br = mc.getBlockRenderer();
            for (BlockPos lp : be.marks()) {
                BlockPos wp = ShipPlans.toWorld(pd, f, lp);
                BlockState ws = be.getLevel().getBlockState(wp);
                // Cells holding air or a liquid block have no model to decal, so they are skipped.
                if (ws.isAir() || (!ws.getFluidState().isEmpty() && ws.getBlock() instanceof net.minecraft.world.level.block.LiquidBlock)) continue;
                pose.pushPose();
                // Offsets are taken from the dock because the pose stack starts at the dock's
                // block origin.
                pose.translate(wp.getX() - dock.getX(), wp.getY() - dock.getY(), wp.getZ() - dock.getZ());
                // Wraps the MARK buffer with the current pose, so the block model's faces receive
                // the chalk texture instead of their own.
                com.mojang.blaze3d.vertex.SheetedDecalTextureGenerator decal =
                        new com.mojang.blaze3d.vertex.SheetedDecalTextureGenerator(
                                buffers.getBuffer(ShipDamageClient.MARK), pose.last(), 1.0f);
                br.renderSingleBlock(ws, pose, rt -> decal,
                        net.minecraft.client.renderer.LevelRenderer.getLightColor(be.getLevel(), wp),
                        net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY,
                        net.neoforged.neoforge.client.model.data.ModelData.EMPTY, null);
                pose.popPose();
            }
        }

        // Scan mis en cache : recalculé toutes les 10 ticks de jeu ou au changement de plan.
        long gt = be.getLevel().getGameTime();
        Scan sc = SCANS.get(dock);
        // Rescans when there is no cache, the plan object changed, ten ticks have passed, or game
        // time went backwards. Without the gt < tick test, a cache stamped in the future would
        // stay frozen until time caught up.
        if (sc == null || sc.plan != plan || gt - sc.tick >= 10 || gt < sc.tick) {
            sc = scan(be, plan, dock, f);
            sc.tick = gt;
            SCANS.put(dock.immutable(), sc);
        }
        // INFO is refreshed every frame, but with the cached figures, so it can lag the world by
        // up to ten ticks.
        INFO.put(dock.immutable(), sc.info);

        // Corde du poste ; le booléen indique que tous les blocs du plan sont posés.
        DockRope.render(be, plan, frame, sc.info.done() >= plan.blocks().size(), partial, pose, buffers);

        // Rotation matching the ship facing, applied to plan block states so that stairs, logs and
        // similar blocks point the way they will be built.
        Rotation rot = ShipPlans.rotation(f);
        VertexConsumer vc = buffers.getBuffer(Sheets.translucentCullBlockSheet());
        // Every ghost draw, whatever render type it asks for, goes to one translucent buffer
        // through Alpha at 45%; an opaque alpha of 255 becomes 114.
        MultiBufferSource ghost = rt -> new Alpha(vc, 0.45f);
        var br = mc.getBlockRenderer();

        // Wall-clock milliseconds, the same clock used to stamp the FLASH entries.
        long now = System.currentTimeMillis();

        // 1) écho de valisation : flash vert à la pose réelle + briques rouges d'intrusion.
        VertexConsumer lines = buffers.getBuffer(net.minecraft.client.renderer.RenderType.lines());
        // The list of flashing cells comes from the cache, but the fade is worked out each frame
        // from FLASH, so the boxes fade smoothly between scans.
        for (BlockPos wp : sc.flashes) {
            Long fl = FLASH.get(wp);
            if (fl == null) continue;
            // k falls linearly: 700 ms after placement it is 0.5, and at 1400 ms it reaches 0 and
            // the entry is removed.
            float k = 1f - (now - fl) / 1400f;          // ~1,4 s d'estompage
            if (k <= 0f) {
                FLASH.remove(wp);
                continue;
            }
            LevelRenderer.renderLineBox(pose, lines, cell(dock, wp), 0.35f, 1f, 0.4f, k);
        }
        // Wrong and foreign blocks get a steady red box at fixed 0.9 alpha, with no fade.
        for (BlockPos wp : sc.red) {
            LevelRenderer.renderLineBox(pose, lines, cell(dock, wp), 1f, 0.25f, 0.2f, 0.9f);
        }
        // Once a ship exists only the echo boxes remain; no ghosts are drawn.
        if (be.hasShip()) return;

        /* 2) silhouettes translucides des blocs manquants, seulement dans l'étage affiché
           (mode « toutes » : limitées à 24 blocs autour du joueur). */
        int mode = sc.mode;
        net.minecraft.world.phys.Vec3 eye = mc.player.position();
        for (Map.Entry<BlockPos, BlockState> en : sc.missing) {
            BlockPos lp = en.getKey();
            // In a single-layer mode only cells whose local Y equals shown are drawn. In auto mode
            // with no missing hull block, shown is Integer.MAX_VALUE, so no cell matches.
            if (mode != -2 && lp.getY() != sc.shown) continue;
            BlockPos wp = ShipPlans.toWorld(pd, f, lp);
            /* mode « toutes » : rayon de 24 blocs autour du joueur, sinon trop de blocs à rendre. */
            if (mode == -2 && eye.distanceToSqr(net.minecraft.world.phys.Vec3.atCenterOf(wp)) > 576.0) continue;
            Block want = en.getValue().getBlock();
            pose.pushPose();
            pose.translate(wp.getX() - dock.getX(), wp.getY() - dock.getY(), wp.getZ() - dock.getZ());
            // Sail blocks are drawn as a stretched wool panel instead of their own model.
            if (want instanceof ShipSailBlock sb) {
                // Voile : laine blanche aux dimensions sailW/sailH du bloc, orientée selon le navire.
                pose.translate(0.5, 0, 0.5);
                // Rotates about the cell centre by the ship facing, so the panel's width axis
                // follows the hull.
                pose.mulPose(Axis.YP.rotationDegrees(-f.toYRot()));
                // Scaling a unit wool cube gives a thin panel centred on the cell. With sailW 3
                // and sailH 2 it spans x -1.5..1.5 and y -0.5..1.5 around the centre, starting 0.8
                // back along the rotated Z axis.
                pose.translate(-sb.sailW / 2f, 0.5f - sb.sailH / 2f, -0.8);
                pose.scale(sb.sailW, sb.sailH, 0.12f);
                br.renderSingleBlock(net.minecraft.world.level.block.Blocks.WHITE_WOOL.defaultBlockState(), pose,
                        ghost, LIGHT, OverlayTexture.NO_OVERLAY,
                        net.neoforged.neoforge.client.model.data.ModelData.EMPTY, Sheets.translucentCullBlockSheet());
            } else if (want == com.dornetor.mod.FoxBlocks.SHIP_BOW.get()) {
                // Proue : skin déduite des blocs voisins du plan (tournés), puis le modèle de
                // proue orienté selon le navire.
                BlockState sk = BowModels.skinOf(t -> {
                    // Looks up neighbours by the unrotated plan offset t, then rotates the state
                    // found so the skin matches the built ship; an empty neighbour gives null.
                    BlockState s = plan.blocks().get(lp.offset(t[0], t[1], t[2]));
                    return s == null ? null : s.rotate(rot);
                });
                // The skin block is drawn as a full ghost cube first, then the bow model is drawn
                // over it, rotated about the cell centre by the ship facing.
                br.renderSingleBlock(sk, pose, ghost, LIGHT, OverlayTexture.NO_OVERLAY,
                        net.neoforged.neoforge.client.model.data.ModelData.EMPTY, Sheets.translucentCullBlockSheet());
                pose.translate(0.5, 0, 0.5);
                pose.mulPose(Axis.YP.rotationDegrees(-f.toYRot()));
                pose.translate(-0.5, 0, -0.5);
                BowModels.render(pose, ghost, LIGHT, be.bow(), sk);
            } else {
                // Any other missing block is drawn as its own plan state, rotated to the ship
                // facing.
                br.renderSingleBlock(en.getValue().rotate(rot), pose, ghost, LIGHT,
                        OverlayTexture.NO_OVERLAY, net.neoforged.neoforge.client.model.data.ModelData.EMPTY,
                        Sheets.translucentCullBlockSheet());
            }
            pose.popPose();
        }
    }

    /**
     * Résultat du scan mis en cache par stèle (recalculé toutes les 10 ticks de jeu).
     */
    private static final class Scan {
        /**
         * Compared by identity in render to detect a plan change.
         */
        ShipPlans.Plan plan;
        /**
         * Game time at which this scan was taken.
         */
        long tick;
        /**
         * Layer mode copied from LAYER when the scan was taken; shown is the same value, except in
         * auto mode where it is the resolved layer.
         */
        int mode;
        int shown;
        /**
         * Plan and cannon entries, keyed by local position, whose cells are still empty or
         * replaceable.
         */
        final java.util.List<Map.Entry<BlockPos, BlockState>> missing = new java.util.ArrayList<>();
        /**
         * World positions of wrong blocks on plan cells and of foreign solid blocks inside the
         * plan's extent.
         */
        final java.util.List<BlockPos> red = new java.util.ArrayList<>();
        /**
         * World positions of placed blocks that still had a FLASH entry when the scan was taken.
         */
        final java.util.List<BlockPos> flashes = new java.util.ArrayList<>();
        Info info;
    }

    private static final java.util.Map<BlockPos, Scan> SCANS = new java.util.HashMap<>();

    /**
     * Makes one pass over the plan blocks that counts placed blocks per type, sorts each unplaced
     * cell into a ghost or a red box, and records new placements. Cannons are then added, followed
     * by a sweep of the plan's bounding box for foreign blocks; the layer label is built last.
     */
    private static Scan scan(ShipDockBlockEntity be, ShipPlans.Plan plan, BlockPos dock, Direction f) {
        BlockPos pd = be.frame(plan).dock();
        Scan sc = new Scan();
        sc.plan = plan;
        // The layer is read once per scan; scrollLayer invalidates the cache, so a change takes
        // effect on the next frame.
        int mode = LAYER.getOrDefault(dock, -2);
        int shown = mode;
        int maxY = plan.blocks().keySet().stream().mapToInt(BlockPos::getY).max().orElse(0);

        // On the dock's first scan, every block already in place is recorded without flashing, so
        // they do not all light up together.
        boolean first = !KNOWN.containsKey(dock);
        java.util.Set<BlockPos> known = KNOWN.computeIfAbsent(dock.immutable(), k -> new java.util.HashSet<>());
        long now = System.currentTimeMillis();
        java.util.Map<net.minecraft.world.level.block.Block, int[]> counts = new java.util.LinkedHashMap<>();
        int done = 0, wrong = 0, extra = 0;

        // Stays Integer.MAX_VALUE when no hull block is missing, which the label below shows as
        // finished.
        int lowest = Integer.MAX_VALUE;
        // emprise horizontale du plan ; les étages vont de 0 à maxY.
        int x0 = 99, x1 = -99, z0 = 99, z1 = -99;
        for (Map.Entry<BlockPos, BlockState> en : plan.blocks().entrySet()) {
            BlockPos lp = en.getKey();
            x0 = Math.min(x0, lp.getX());
            x1 = Math.max(x1, lp.getX());
            z0 = Math.min(z0, lp.getZ());
            z1 = Math.max(z1, lp.getZ());
            Block want = en.getValue().getBlock();
            // Index 0 counts placed blocks and index 1 required ones; a plan with 12 planks, 5 of
            // them placed, gives {5, 12}.
            int[] c = counts.computeIfAbsent(want, k -> new int[2]);
            c[1]++;
            BlockPos wp = ShipPlans.toWorld(pd, f, lp);
            BlockState here = be.getLevel().getBlockState(wp);
            // bloc attendu en place : compté « posé », flash s'il vient d'être posé
            if (here.is(want)) {
                c[0]++;
                done++;
                // add returns true only for a cell not yet seen in place, so a block that appears
                // between two scans gets a flash stamp.
                if (known.add(wp.immutable()) && !first) {
                    FLASH.put(wp.immutable(), now);
                }
                // The cell keeps flashing on every scan until render's fade removes its FLASH
                // entry.
                if (FLASH.containsKey(wp)) sc.flashes.add(wp.immutable());
            } else {
                // Forgetting the cell means a block that is broken and then placed again will
                // flash again.
                known.remove(wp);
            // Empty or replaceable cells become ghosts; any other solid block there is a wrong
            // block and gets a red box.
            if (!solid(here)) {
                    sc.missing.add(en);
                    // Only missing hull blocks set the auto layer; cannons do not.
                    lowest = Math.min(lowest, lp.getY());
                } else {
                    sc.red.add(wp.immutable());
                    wrong++;
                }
            }
        }

        /* cannon-ghost : canons manquants dans le même ghost-layer que les blocs de coque. */
        if (be.cannonsUnlocked()) {
            // A cannon cell that does not hold the right block becomes a ghost whatever occupies
            // it, and is never counted as wrong.
            for (Map.Entry<BlockPos, BlockState> en : plan.cannons().entrySet()) {
                if (!be.getLevel().getBlockState(ShipPlans.toWorld(pd, f, en.getKey())).is(en.getValue().getBlock()))
                    sc.missing.add(en);
            }
        }

        // « en cours » (-1) = plus bas étage ayant un bloc de coque manquant.
        if (mode == -1) shown = lowest;

        // blocs solides étrangers dans l'emprise du plan, sur tous les étages, hors poste.
        if (!be.hasShip()) for (int x = x0; x <= x1; x++)
            for (int y = 0; y <= maxY; y++)
                for (int z = z0; z <= z1; z++) {
                    // Sweeps the plan's horizontal extent over layers 0 to maxY. Plan and cannon
                    // cells are skipped, as is the dock itself, so each other solid block adds one
                    // red box and one extra.
                    BlockPos lp = new BlockPos(x, y, z);
                    if (plan.blocks().containsKey(lp) || plan.cannons().containsKey(lp)) continue;
                    BlockPos wp = ShipPlans.toWorld(pd, f, lp);
                    if (wp.equals(dock) || !solid(be.getLevel().getBlockState(wp))) continue;
                    sc.red.add(wp.immutable());
                    extra++;
                }

        sc.mode = mode;
        sc.shown = shown;
        // Example labels: mode 2 with maxY 3 reads "3 / 4"; auto mode with the lowest missing
        // layer at 1 reads "en cours (2)".
        String layer = mode == -2 ? "toutes" : mode == -1
                ? (shown == Integer.MAX_VALUE ? "en cours (finies)" : "en cours (" + (shown + 1) + ")")
                : (mode + 1 + " / " + (maxY + 1));
        sc.info = new Info(plan, counts, done, wrong, extra, layer, be.hasShip());
        return sc;
    }

    /** Force le recalcul du scan au prochain rendu. */
    static void invalidate(BlockPos dock) {
        // The next render finds no cache for the dock and rescans.
        SCANS.remove(dock);
    }

    /** « Occupé » qui compte comme maçonnerie pour la cellule rouge. */
    private static boolean solid(BlockState s) {
        // Air, any cell with fluid (waterlogged blocks included) and replaceable states count as
        // free; everything else counts as occupied.
        return !s.isAir() && s.getFluidState().isEmpty() && !s.canBeReplaced();
    }

    private static net.minecraft.world.phys.AABB cell(BlockPos dock, BlockPos wp) {
        // The box is inflated by 0.004 so its outline sits just outside the block faces and is not
        // hidden by them.
        return new net.minecraft.world.phys.AABB(
                wp.getX() - dock.getX(), wp.getY() - dock.getY(), wp.getZ() - dock.getZ(),
                wp.getX() - dock.getX() + 1, wp.getY() - dock.getY() + 1, wp.getZ() - dock.getZ() + 1)
                .inflate(0.004);
    }

    @Override
    public boolean shouldRenderOffScreen(ShipDockBlockEntity be) {
        // Keeps drawing when the dock block itself is off-screen, since the ghosts and boxes reach
        // well beyond it.
        return true;
    }

    public int getViewDistance() {
        return 96;
    }

    /**
     * The box is grown by 56 blocks on every side of the dock, so frustum culling does not drop
     * the guide while parts of it are still in view.
     */
    @Override
    public net.minecraft.world.phys.AABB getRenderBoundingBox(ShipDockBlockEntity be) {
        // boîte large : les fantômes et contours du plan débordent largement du poste.
        return new net.minecraft.world.phys.AABB(be.getBlockPos()).inflate(56);
    }

    /**
     * Forwards every vertex attribute unchanged except the colour alpha, which is multiplied by a
     * and truncated to an int.
     */
    record Alpha(VertexConsumer d, float a) implements VertexConsumer {
        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            d.addVertex(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int al) {
            d.setColor(r, g, b, (int) (al * a));
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            d.setUv(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            d.setUv1(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            d.setUv2(u, v);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            d.setNormal(x, y, z);
            return this;
        }
    }
}
