/*
 * Draws a mooring rope from a dock block to a tie block on a ship, or, when no ship is docked, to
 * where that block would sit in the placed plan. render asks tie() for the plan block to tie to,
 * then places the moving end on the live ship (found by find) or on the plan anchor. It derives a
 * rest length and a sag from the plan anchor and passes the curve to draw. tie() scans the plan
 * for an anchorable block near and below the dock and caches its choice per dock position in the
 * static TIES map, shared by all docks. draw turns the sagging curve into a square tube of quads
 * through corner and vert.
 */
package com.dornetor.mod.client.ship;

import com.dornetor.mod.ship.DockFrames;
import com.dornetor.mod.ship.ShipDockBlockEntity;
import com.dornetor.mod.ship.ShipEntity;
import com.dornetor.mod.ship.ShipFlagBlock;
import com.dornetor.mod.ship.ShipPlans;
import com.dornetor.mod.ship.ShipSailBlock;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractBannerBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.TorchBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Amarre visuel entre le port et le navire : une corde tendue du port
 * jusqu'au bloc d'attache du navire, qui suit sa position et sa rotation,
 * avec un affaissement (sag) quand la corde est détendue.
 */
public final class DockRope {

    private DockRope() {
    }

    private static final ResourceLocation TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod",
                    "textures/block/ship_dock_rope.png");
    /** Rayon de la corde, en blocs. */
    private static final float R = 0.038f;

    /** Hauteur du départ au-dessus du bas du bloc du port. */
    private static final double KNOT_Y = 0.609375;
    /** Marge de longueur = détente. */
    private static final double SLIP = 3.0;

    /** Point d'attache mis en cache pour un port, un plan et un cadre donnés. */
    private record Tie(String plan, BlockPos frameDock,
            Direction facing, BlockPos localPos, float top) {
    }

    /**
     * One entry per dock position, reused only while plan id, frame dock and facing all match;
     * otherwise tie() rescans and overwrites it. An entry with a negative top records that no
     * block qualified, so that scan is not repeated every frame.
     */
    private static final Map<BlockPos, Tie> TIES =
            new HashMap<>();
    /**
     * Sentinel that render tests by identity; tie() maps any cached negative-top entry to this
     * instance instead of returning the entry itself.
     */
    private static final Tie NONE =
            new Tie("", BlockPos.ZERO, Direction.NORTH, BlockPos.ZERO, 0);


    /**
     * Dessine la corde entre le port et le point d'attache : sur le navire
     * s'il y en a un, sinon sur la position d'amarrage du plan complet.
     */
    static void render(ShipDockBlockEntity be, ShipPlans.Plan plan,
            DockFrames.Frame frame, boolean aligned, float partialTick,
            PoseStack pose, MultiBufferSource buf) {
        Level level = be.getLevel();
        // frame is dereferenced below without a check, so the caller must pass a non-null frame
        // whenever plan is non-null.
        if (level == null || plan == null) {
            return;
        }
        BlockPos here = be.getBlockPos();

        Tie tie = tie(be, plan, frame);
        if (tie == NONE) {
            return;
        }
        // Point d'amarrage du plan, au haut du bloc d'attache.
        BlockPos tiePos = ShipPlans.toWorld(frame.dock(),
                frame.facing(), tie.localPos());
        // The anchor is centred on the tie block horizontally and sits at the top of its shape: a
        // block whose shape tops at 0.5 gives Y = tiePos.y + 0.5.
        Vec3 anchorPos = new Vec3(tiePos.getX() + 0.5, tiePos.getY() + tie.top(),
                tiePos.getZ() + 0.5);
        Vec3 dynamic;
        if (!be.hasShip()) {
            // With no ship, the rope is shown only when the caller reports the plan as aligned.
            if (!aligned) {
                return;
            }
            // Sans navire, la corde va au point d'amarrage du plan.
            dynamic = anchorPos;
        } else {
            ShipEntity ship = find(level, be.shipId(), here);
            if (ship == null) {
                return;
            }
            // The ship's block map is keyed relative to the plan pivot, so the plan-local tie
            // position is shifted by the pivot; with no entry at that key there is nothing to tie
            // to.
            BlockPos local = tie.localPos().subtract(plan.pivot());
            if (!ship.blocks().containsKey(local)) {
                return;
            }
            // Le bout mobile suit le navire : position et rotation de vue.
            Vec3 carry = ship.getPosition(partialTick);
            // Interpolated position and view yaw at partialTick let the end follow the ship
            // smoothly between ticks.
            dynamic = ShipEntity.toWorld(carry.x, carry.y, carry.z,
                    ship.getViewYRot(partialTick), local.getX(),
                    local.getY() + tie.top(), local.getZ());
        }

        Vec3 from = new Vec3(here.getX() + 0.5, here.getY() + KNOT_Y,
                here.getZ() + 0.5);
        // Le départ avance de 0,19 bloc vers le navire (sur l'horizontale).
        double fx = dynamic.x - from.x;
        double fz = dynamic.z - from.z;
        // Only the horizontal direction is used; the 0.001 guard avoids dividing by zero when the
        // end is straight above or below the knot.
        double flen = Math.sqrt(fx * fx + fz * fz);
        if (flen > 0.001) {
            from = from.add(fx / flen * 0.19, 0, fz / flen * 0.19);
        }
        // Longueur au repos, calée sur la position d'amarrage du plan ; au-delà
        // de SLIP de plus (ou trop court), la corde n'est pas dessinée.
        double restLength =
                anchorPos.distanceTo(from) * 1.03 + 0.25;
        // Rest length always comes from the plan anchor, not the live ship. Example: anchor 4
        // blocks from the knot gives 4 × 1.03 + 0.25 = 4.37, so the rope vanishes once the span
        // passes 7.37 or drops below 0.3.
        double span = from.distanceTo(dynamic);
        if (span > restLength + DockRope.SLIP
                || span < 0.3) {
            return;
        }
        // Slack rope sags by sqrt(SLIP·span·(rest − span)/8): span 4 and rest 4.37 give
        // sqrt(3·4·0.37/8) ≈ 0.745. A taut rope keeps a fixed 0.03, and any sag is capped at 1.5.
        double sag = span < restLength
                ? Math.sqrt(DockRope.SLIP * span
                        * (restLength - span) / 8)
                : 0.03;
        sag = Math.min(sag, 1.5);

        // Éclairage des deux bouts de la corde.
        int lightA = LevelRenderer.getLightColor(level, here);
        // Light is sampled at the block containing the moving end, so the far end takes the ship's
        // lighting.
        int lightB = LevelRenderer.getLightColor(level,
                BlockPos.containing(dynamic));
        // A no-cull render type keeps the faces visible from inside and outside the tube.
        VertexConsumer vc = buf.getBuffer(RenderType.entityCutoutNoCull(TEX));
        draw(pose, vc, here, from, dynamic, sag, lightA, lightB);
    }

    /**
     * Linear scan of ships within 48 blocks of the dock for a matching UUID; a null id or no match
     * gives null.
     */
    private static ShipEntity find(Level level, UUID id, BlockPos near) {
        if (id == null) {
            return null;
        }
        for (ShipEntity s : level.getEntitiesOfClass(ShipEntity.class,
                new AABB(near).inflate(48))) {
            if (id.equals(s.getUUID())) {
                return s;
            }
        }
        return null;
    }

    /**
     * Le bloc du plan où se nouer : parmi les blocs ancrables de 0 à 3 blocs
     * sous le port, le plus proche à l'horizontale, en favorisant les rails et
     * les blocs hauts. Le résultat est mis en cache par port.
     */
    private static Tie tie(ShipDockBlockEntity be, ShipPlans.Plan plan, DockFrames.Frame pose) {
        BlockPos key = be.getBlockPos();
        Tie kept = TIES.get(key);
        // The cache is valid only for the same plan id, frame dock and facing; a ship plan moved
        // or rotated forces a rescan.
        if (kept != null && kept.plan().equals(plan.id())
                && kept.frameDock().equals(pose.dock())
                && kept.facing() == pose.facing()) {
            return kept.top() < 0 ? NONE : kept;
        }
        BlockPos best = null;
        float bestTop = 1;
        double bestScore = Double.MAX_VALUE;
        for (Map.Entry<BlockPos, BlockState> entry : plan.blocks().entrySet()) {
            BlockState state = entry.getValue();
            BlockPos wp = ShipPlans.toWorld(pose.dock(), pose.facing(),
                    entry.getKey());
            int above = wp.getY() - key.getY();
            // Candidates lie from three blocks below the dock up to the dock's own level and must
            // pass tieable.
            if (above < -3 || above > 0 || !DockRope.tieable(state)) {
                continue;
            }
            double top;
            try {
                // The shape is taken with an empty getter at the origin, so it never depends on
                // the live world; empty shapes and any exception skip the block.
                VoxelShape shape = state.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
                if (shape.isEmpty()) {
                    continue;
                }
                top = Math.min(1, shape.max(Direction.Axis.Y));
            } catch (Exception ignored) {
                continue;
            }
            double dx = wp.getX() - key.getX();
            double dz = wp.getZ() - key.getZ();
            // Score = distance horizontale au port, diminuée pour les rails
            // et pour les attaches hautes.
            double score = Math.sqrt(dx * dx + dz * dz)
                    - (DockRope.rail(state) ? 0.8 : 0)
                    - (above + top) * 0.35;
            // Strict comparison keeps the first of equal scores in the map's iteration order.
            if (score < bestScore) {
                bestScore = score;
                best = entry.getKey();
                bestTop = (float) top;
            }
        }
        // With no candidate, a negative-top entry is cached, so later calls return NONE straight
        // from the cache.
        kept = best == null ? new Tie(plan.id(), pose.dock(), pose.facing(),
                BlockPos.ZERO, -1)
                : new Tie(plan.id(), pose.dock().immutable(), pose.facing(), best.immutable(), bestTop);
        TIES.put(key.immutable(), kept);
        return kept.top() < 0 ? NONE : kept;
    }

    /** Le bloc ancrable : ni décor fin, ni voile, ni drapeau, ni air, ni liquide. */
    private static boolean tieable(BlockState state) {
        Block b = state.getBlock();
        // Thin or decorative blocks, sails and flags are never chosen as tie points.
        if (b instanceof LadderBlock
                || b instanceof SignBlock
                || b instanceof AbstractBannerBlock
                || b instanceof DoorBlock
                || b instanceof TrapDoorBlock
                || b instanceof TorchBlock
                || b instanceof ButtonBlock
                || b instanceof LanternBlock
                || b instanceof ShipSailBlock
                || b instanceof ShipFlagBlock) {
            return false;
        }
        return !state.isAir()
                // Les blocs gorgés d'eau restent ancrables, pas les liquides.
                && (state.getFluidState().isEmpty() || !(state.getBlock() instanceof LiquidBlock));
    }

    /** Garde-corps (barrière, muret, portillon) : attache privilégiée. */
    private static boolean rail(BlockState state) {
        Block b = state.getBlock();
        return b instanceof FenceBlock
                || b instanceof WallBlock
                || b instanceof FenceGateBlock;
    }


    /**
     * Corde à section carrée le long d'une courbe affaissée : chaque segment
     * porte quatre faces, calées dans le repère de la corde (côté, haut), et
     * l'éclairage est interpolé d'un bout à l'autre.
     */
    private static void draw(PoseStack pose, VertexConsumer vc, BlockPos camOrigin, Vec3 from, Vec3 to,
                             double sag, int lightA, int lightB) {
        double length = from.distanceTo(to);
        // Segment count grows with length and is clamped to 10..32: length 4 gives 16 segments,
        // and length 12 gives 36, clamped to 32.
        int segments = Math.max(10, Math.min(32, (int) (length * 2.5) + 6));
        Vec3[] points = new Vec3[segments + 1];
        for (int i = 0; i <= segments; i++) {
            double t = (double) i / segments;
            // A parabola sag·4t(1−t) lowers the midpoint by exactly sag. Points are made relative
            // to the dock block because the block-entity pose starts at that block's origin.
            points[i] = new Vec3(
                    from.x + (to.x - from.x) * t - camOrigin.getX(),
                    from.y + (to.y - from.y) * t - sag * 4 * t * (1 - t) - camOrigin.getY(),
                    from.z + (to.z - from.z) * t - camOrigin.getZ());
        }
        Vec3[] side = new Vec3[segments + 1];
        Vec3[] up = new Vec3[segments + 1];
        Vec3 carryUp = new Vec3(0, 1, 0);
        for (int i = 0; i <= segments; i++) {
            // Central difference for the tangent, one-sided at the two ends.
            Vec3 tangent = points[Math.min(segments, i + 1)]
                    .subtract(points[Math.max(0, i - 1)]).normalize();
            Vec3 s = tangent.cross(carryUp);
            // A vertical tangent makes the cross product with world up vanish, so the X axis is
            // used as the side vector instead.
            if (s.lengthSqr() < 1.0e-6) {
                s = new Vec3(1, 0, 0);
            }
            s = s.normalize();
            side[i] = s;
            up[i] = s.cross(tangent).normalize();
        }
        // Block and sky light are split and interpolated separately along the rope, then repacked
        // for each ring.
        int la = LightTexture.block(lightA);
        int sa = LightTexture.sky(lightA);
        int lb = LightTexture.block(lightB);
        int sb = LightTexture.sky(lightB);
        var last = pose.last();
        double vAt = 0;
        for (int i = 0; i < segments; i++) {
            double dl = points[i].distanceTo(points[i + 1]);
            float v0 = (float) vAt;
            // V advances 3 texture units per block of arc length, so the texture's stretch does
            // not depend on segment count.
            float v1 = (float) (vAt + dl * 3);
            vAt += dl * 3;
            float f0 = (float) i / segments;
            float f1 = (float) (i + 1) / segments;
            int pack0 = LightTexture.pack(Math.round(la + (lb - la) * f0), Math.round(sa + (sb - sa) * f0));
            int pack1 = LightTexture.pack(Math.round(la + (lb - la) * f1), Math.round(sa + (sb - sa) * f1));
            for (int lobe = 0; lobe < 4; lobe++) {
                // The four corners sit at 45°, 135°, 225° and 315° in the (side, up) plane, giving
                // a square cross-section.
                double a0 = Math.PI / 4 + lobe * (Math.PI / 2);
                double a1 = Math.PI / 4 + (lobe + 1) * (Math.PI / 2);
                double c0 = Math.cos(a0);
                double s0 = Math.sin(a0);
                double c1 = Math.cos(a1);
                double s1 = Math.sin(a1);
                // Normale du quad : direction (côté,haut) du milieu
                // de l'arc du lobe, projetée en monde.
                double cm = Math.cos((lobe + 1) * Math.PI / 2);
                double sm = Math.sin((lobe + 1) * Math.PI / 2);
                Vec3 normal = side[i].scale(cm).add(up[i].scale(sm));
                // Each face takes a quarter of the texture's width in U.
                float band0 = lobe * 0.25f;
                float band1 = band0 + 0.25f;
                // Corners go near-start, far-start, far-end, near-end, forming one quad per face
                // and segment.
                vert(vc, last,
                        corner(points[i], side[i], up[i], c0, s0),
                        band0, v0, pack0, normal);
                vert(vc, last,
                        corner(points[i], side[i], up[i], c1, s1),
                        band1, v0, pack0, normal);
                vert(vc, last,
                        corner(points[i + 1], side[i + 1], up[i + 1],
                                c1, s1),
                        band1, v1, pack1, normal);
                vert(vc, last,
                        corner(points[i + 1], side[i + 1], up[i + 1],
                                c0, s0),
                        band0, v1, pack1, normal);
            }
        }
    }

    private static Vec3 corner(Vec3 c, Vec3 s, Vec3 u, double cs, double us) {
        // The radius is scaled by about √2 so a 45° corner lands R along both side and up, making
        // the square's half-width R.
        return c.add(s.scale(cs * R * 1.4142)).add(u.scale(us * R * 1.4142));
    }

    private static void vert(VertexConsumer vc, PoseStack.Pose last,
                             Vec3 p, float u, float v, int packedLight, Vec3 n) {
        // Opaque white colour and no overlay, so the texture and light alone set the look; the
        // normal goes through the pose's normal matrix.
        vc.addVertex(last, (float) p.x, (float) p.y, (float) p.z)
            .setColor(255, 255, 255, 255)
          .setUv(u, v)
          .setOverlay(OverlayTexture.NO_OVERLAY)
          .setLight(packedLight)
          .setNormal(last, (float) n.x, (float) n.y, (float) n.z);
    }


}
