/*
 * Resolves entity movement against rotating ships by working in each ship's local frame. collide
 * gathers nearby ships, and collideOne converts the entity box and motion into the ship frame
 * through pose, clips them against the ship's block shapes axis by axis with step-up handling,
 * then rotates the result back to world space. The ground, ladder and solidity queries reuse the
 * same local-frame conversion. ON_DECK is shared state that relayDeck writes from player reports
 * and that onDeck and carriedTo read as a recency window in server ticks.
 */
package com.dornetor.mod.ship;

import com.dornetor.mod.network.ShipDeckPackets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Tout ce qui touche une entité et un navire : collisions, escaliers, échelles, marche sur le pont.
 *
 * Le navire tourne sur son axe vertical. On fait donc le calcul dans le repère du navire — on ramène
 * la position de l'entité et son mouvement dans le repère figé, on collisionne avec les vraies formes
 * du navire (VoxelShape, comme le sol : l'escalier reste un escalier), puis on ramène le mouvement
 * dans le repère du monde.
 */
public final class ShipCollisions {
    /** Tick client courant : un navire déjà mis à jour à ce tick est lu à sa position précédente. */
    public static int clientTick;

    /** Position et cap du navire tels que vus par la physique de ce tick. */
    static double[] pose(ShipEntity s) {
        // On the client, a ship whose tickedAt equals clientTick has already moved this tick, so
        // its previous position and yaw are used; this keeps entity and ship on the same tick's
        // pose. On the server the current pose is always used. The array order is x, y, z, yaw.
        boolean moved = s.level().isClientSide && s.tickedAt == clientTick;
        return moved ? new double[]{s.xo, s.yo, s.zo, s.yRotO} : new double[]{s.getX(), s.getY(), s.getZ(), s.getYRot()};
    }

    /** Le joueur a-t-il signalé être sur un pont dans les 20 derniers ticks ? */
    public static boolean onDeck(ServerPlayer p) {
        Integer t = ON_DECK.get(p.getUUID());
        // The elapsed ticks must be under 20: a report at tick 1000 holds up to 1019 and fails at
        // 1020. A player with no entry, never reported or removed by relayDeck, gets false.
        return t != null && p.server.getTickCount() - t < 20;
    }

    /**
     * Le joueur, signalé sur un pont dans les 200 derniers ticks, arrive-t-il sur ce point au-dessus
     * d'un pont de navire ?
     */
    public static boolean carriedTo(ServerPlayer p, Vec3 pos) {
        Integer t = ON_DECK.get(p.getUUID());
        // This window is wider than onDeck's. Because the test is strictly greater, exactly 200
        // elapsed ticks still passes.
        if (t == null || p.server.getTickCount() - t > 200) {
            return false;
        }
        for (ShipEntity s : p.level().getEntitiesOfClass(ShipEntity.class, new AABB(pos, pos).inflate(48))) {
            Vec3 l = s.toLocal(pos);
            // Snaps the local point to a ship cell. Cells are centred on integer x and z, so those
            // are rounded. The y value is floored with a 0.01 upward tolerance.
            int bx = (int) Math.floor(l.x + 0.5), bz = (int) Math.floor(l.z + 0.5);
            int top = (int) Math.floor(l.y + 0.01);
            // Tests four levels from top down to top-3, each with the cell below it. For example,
            // l.y = 5.3 gives top 5 and covers cells 5 down to 1.
            for (int y = top; y >= top - 3; y--) {
                if (s.blocks().containsKey(new BlockPos(bx, y, bz))
                        || s.blocks().containsKey(new BlockPos(bx, y - 1, bz))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Tick serveur du dernier signalement « sur le pont » de chaque joueur. */
    public static final Map<UUID, Integer> ON_DECK = new ConcurrentHashMap<>();

    /**
     * Le joueur a mis le pied sur un pont, ou vient d'en sortir. On le répète aux joueurs qui le suivent.
     */
    public static void relayDeck(ServerPlayer p, ShipDeckPackets.Up u) {
        int ship = u.ship();
        // Contrôle serveur : le joueur doit être proche du navire déclaré, avec une position valide.
        if (ship >= 0) {
            // The report is downgraded to off-deck in three cases: the id is not a ShipEntity in
            // the player's level, the player is farther than radius+10 from the ship (compared
            // squared), or a reported coordinate is NaN or infinite.
            if (!(p.level().getEntity(ship) instanceof ShipEntity s)
                    || p.distanceToSqr(s) > (s.radius() + 10) * (s.radius() + 10)
                    || !Float.isFinite(u.x()) || !Float.isFinite(u.y()) || !Float.isFinite(u.z())) {
                ship = -1;
            }
        }
        if (ship >= 0) {
            ON_DECK.put(p.getUUID(), p.server.getTickCount());
        } else {
            ON_DECK.remove(p.getUUID());
        }
        // The possibly downgraded ship id is relayed with the raw coordinates to players tracking
        // this player, so a rejected claim is broadcast as off-deck.
        PacketDistributor.sendToPlayersTrackingEntity(p,
                new ShipDeckPackets.Down(p.getId(), ship, u.x(), u.y(), u.z()));
    }

    /** Corrige le mouvement {@code mv} (repère du monde) contre les navires proches ; null s'il n'y en a aucun. */
    public static Vec3 collide(Entity e, Vec3 mv) {
        // Null means no ship lies within 56 blocks of the entity box. This is distinct from
        // returning a motion vector.
        List<ShipEntity> ships = e.level().getEntitiesOfClass(ShipEntity.class, e.getBoundingBox().inflate(56));
        if (ships.isEmpty()) {
            return null;
        }
        Vec3 out = mv;
        for (ShipEntity s : ships) {
            // Skips ships farther than sqrt((radius+4)^2+400). For radius 10 that is sqrt(596),
            // about 24.4 blocks.
            if (e.distanceToSqr(s) > (s.radius() + 4F) * (s.radius() + 4F) + 400) {
                continue;
            }
            // Each ship corrects the motion already corrected by earlier ships, so overlapping
            // ships apply in list order.
            out = collideOne(e, s, out);
        }
        return out;
    }

    private static Vec3 collideOne(Entity e, ShipEntity s, Vec3 mv) {
        double[] ps = pose(s);
        float yaw = (float) ps[3];

        // Entity position is the feet centre. The rebuilt box is axis-aligned in the ship frame,
        // not in the world frame.
        Vec3 c = ShipEntity.toLocal(ps[0], ps[1], ps[2], yaw, e.position());
        double hw = e.getBbWidth() / 2;
        AABB box = new AABB(c.x - hw, c.y, c.z - hw, c.x + hw, c.y + e.getBbHeight(), c.z + hw);
        Vec3 m = ShipEntity.rotate(mv, yaw, false);

        // The search region is the box swept by the motion, grown by one block and raised by the
        // step height so the step-up retry can see blocks above.
        AABB reach = box.expandTowards(m).inflate(1).expandTowards(0, e.maxUpStep(), 0);
        List<VoxelShape> shapes = new ArrayList<>();
        for (Map.Entry<BlockPos, BlockState> en : s.blocks().entrySet()) {
            BlockPos o = en.getKey();
            // A ship cell spans x±0.5, y to y+1 and z±0.5 in local space. Every ship block is
            // visited, so the cost grows with ship size.
            if (o.getX() + .5 < reach.minX || o.getX() - .5 > reach.maxX
                    || o.getY() + 1 < reach.minY || o.getY() > reach.maxY
                    || o.getZ() + .5 < reach.minZ || o.getZ() - .5 > reach.maxZ) {
                continue;
            }
            VoxelShape sh = ShipEntity.localShape(o, en.getValue());
            if (!sh.isEmpty()) {
                shapes.add(sh);
            }
        }
        if (shapes.isEmpty()) {
            return mv;
        }

        // Monter un escalier du pied : l'entité enfoncée d'au plus une marche dans une forme est relevée
        double lift = 0;
        // Pre-lift: if the box already overlaps a shape whose top is at most maxUpStep+0.05 above
        // the feet, the box rises by the largest such depth. For example, feet at 3.0 inside a
        // slab topped at 3.5 with maxUpStep 0.6 give a lift of 0.5. The 1e-3 deflate ignores faces
        // that merely touch.
        AABB inner = box.deflate(1e-3);
        AABB box0 = box;
        for (VoxelShape sh : shapes) {
            for (AABB a : sh.toAabbs()) {
                if (a.intersects(inner)) {
                    double d = a.maxY - box.minY;
                    if (d > 0 && d <= e.maxUpStep() + 0.05) {
                        lift = Math.max(lift, d);
                    }
                }
            }
        }
        if (lift > 0) {
            box = box.move(0, lift, 0);
            box0 = box;
            for (VoxelShape sh : shapes) {
                for (AABB a : sh.toAabbs()) {
                    // If the raised box still overlaps something, it would go into a ceiling. The
                    // lift is cancelled and both box and box0 are reset to the original box.
                    if (a.intersects(box.deflate(1e-3))) {
                        lift = 0; // écrasé au plafond : pas de montée
                    }
                }
            }
            if (lift == 0) {
                box = box0 = new AABB(c.x - hw, c.y, c.z - hw, c.x + hw, c.y + e.getBbHeight(), c.z + hw);
            }
        }

        // Y is resolved first, then the horizontal axis with the larger magnitude, then the other
        // one; ties resolve X first. Each step moves the box, so later axes see the updated
        // position.
        double x = m.x, y = m.y, z = m.z;
        if (y != 0) {
            y = Shapes.collide(Direction.Axis.Y, box, shapes, y);
            box = box.move(0, y, 0);
        }
        boolean zFirst = Math.abs(x) < Math.abs(z);
        if (zFirst && z != 0) {
            z = Shapes.collide(Direction.Axis.Z, box, shapes, z);
            box = box.move(0, 0, z);
        }
        if (x != 0) {
            x = Shapes.collide(Direction.Axis.X, box, shapes, x);
            box = box.move(x, 0, 0);
        }
        if (!zFirst && z != 0) {
            z = Shapes.collide(Direction.Axis.Z, box, shapes, z);
        }

        // Escalier : essayer de monter sur l'autre chemin et garder le plus loin horizontalement
        boolean grounded = e.onGround() || m.y < 0 && y != m.y;
        boolean stepTried = false, stepTaken = false;
        // Step-up retry from box0, the pre-collision box after any lift. The box rises as far as
        // maxUpStep allows, moves by the full original horizontal motion, then drops by the rise
        // plus any downward motion.
        if (grounded && (x != m.x || z != m.z) && e.maxUpStep() > 0) {
            stepTried = true;
            double up = Shapes.collide(Direction.Axis.Y, box0, shapes, e.maxUpStep());
            AABB b = box0.move(0, up, 0);
            double sx = Shapes.collide(Direction.Axis.X, b, shapes, m.x);
            b = b.move(sx, 0, 0);
            double sz = Shapes.collide(Direction.Axis.Z, b, shapes, m.z);
            b = b.move(0, 0, sz);
            double down = Shapes.collide(Direction.Axis.Y, b, shapes, -up + Math.min(0, m.y));
            // The stepped path wins only when its horizontal travel is strictly longer, beyond a
            // 1e-7 margin. Then y is the net rise: up 0.6 and down -0.1 leave a 0.5 step.
            if (sx * sx + sz * sz > x * x + z * z + 1e-7) {
                x = sx;
                z = sz;
                y = up + down;
                stepTaken = true;
            }
        }
        // The pre-lift is added to the vertical result so the world motion carries the entity out
        // of the overlapped shape.
        if (lift > 0) {
            y += lift;
        }
        ShipGlitchLog.collision(s, s.tickedAt == clientTick, c, m, x, y, z, lift, e.onGround(), stepTried, stepTaken);

        // When nothing changed, the caller's exact vector is returned instead of a rotated copy.
        // This avoids rounding from the round trip.
        if (x == m.x && y == m.y && z == m.z) {
            return mv;
        }
        return ShipEntity.rotate(new Vec3(x, y, z), yaw, true);
    }

    /** L'entité se tient-elle sur un bloc du navire à cette assiette ? */
    public static boolean standingOn(ShipEntity s, Entity e, double ox, double oy, double oz, float yaw) {
        // Uses the pose passed in by the caller rather than pose(s), so any ship position and yaw
        // can be tested.
        Vec3 l = ShipEntity.toLocal(ox, oy, oz, yaw, e.position());
        double hw = e.getBbWidth() / 2;
        // On teste le centre, les bords et les coins du pied.
        for (double dx : new double[]{-hw, 0, hw}) {
            for (double dz : new double[]{-hw, 0, hw}) {
                double px = l.x + dx, pz = l.z + dz;
                // The cell is taken 0.2 below the feet. The cell under it is also read, for shapes
                // from the lower cell whose top lies near the feet.
                BlockPos k = new BlockPos((int) Math.floor(px + .5), (int) Math.floor(l.y - .2), (int) Math.floor(pz + .5));
                for (BlockPos q : new BlockPos[]{k, k.below()}) {
                    BlockState st = s.blocks().get(q);
                    if (st == null) {
                        continue;
                    }
                    VoxelShape sh = ShipEntity.localShape(q, st);
                    if (sh.isEmpty()) {
                        continue;
                    }
                    for (AABB a : sh.toAabbs()) {
                        // A shape counts as ground when the foot point is inside its footprint
                        // widened by 0.05 and its top is within 0.3 of the feet. For example, feet
                        // at 4.1 over a top at 4.0 pass, a gap of 0.1.
                        if (px >= a.minX - 0.05 && px <= a.maxX + 0.05 && pz >= a.minZ - 0.05 && pz <= a.maxZ + 0.05
                                && l.y - a.maxY > -0.3 && l.y - a.maxY < 0.3) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Le point est-il au-dessus d'un bloc du navire, à au plus {@code depth} blocs sous lui ?
     */
    public static boolean overDeck(ShipEntity s, Entity e, double ox, double oy, double oz, float yaw, double depth) {
        Vec3 l = ShipEntity.toLocal(ox, oy, oz, yaw, e.position());
        int bx = (int) Math.floor(l.x + .5), bz = (int) Math.floor(l.z + .5);
        int top = (int) Math.floor(l.y + 0.01); // petite tolérance au-dessus du bloc
        // depth is a double, so depth 2.5 checks top, top-1 and top-2, each with the cell below
        // it.
        for (int y = top; y >= top - depth; y--) {
            if (s.blocks().containsKey(new BlockPos(bx, y, bz)) || s.blocks().containsKey(new BlockPos(bx, y - 1, bz))) {
                return true;
            }
        }
        return false;
    }

    /** L'entité touche-t-elle un bloc grimpable d'un navire proche, aux pieds ou à hauteur du torse ? */
    public static boolean climbable(Entity e) {
        for (ShipEntity s : e.level().getEntitiesOfClass(ShipEntity.class, e.getBoundingBox().inflate(32))) {
            if (e.distanceToSqr(s) > (s.radius() + 3F) * (s.radius() + 3F) + 64) {
                continue;
            }
            // The client goes through pose so ladder checks match the pose collision uses this
            // tick. The server reads the current pose.
            double[] ps = e.level().isClientSide ? pose(s) : new double[]{s.getX(), s.getY(), s.getZ(), s.getYRot()};
            Vec3 l = ShipEntity.toLocal(ps[0], ps[1], ps[2], (float) ps[3], e.position());
            // Probes the cell 0.05 above the feet and the cell 0.9 above, at torso height.
            for (double dy : new double[]{0.05, 0.9}) {
                BlockState st = s.blocks().get(new BlockPos((int) Math.floor(l.x + .5), (int) Math.floor(l.y + dy),
                        (int) Math.floor(l.z + .5)));
                if (st != null && st.is(BlockTags.CLIMBABLE)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** La boîte (repère du monde) touche-t-elle un bloc d'un navire proche ? */
    public static boolean shipSolid(Entity e, AABB world) {
        return shipSolid(e, world, 0);
    }

    /**
     * Côté client, la boîte n'est solide que si elle touche le navire à la fois à sa position
     * précédente et à sa position courante ; côté serveur, comme {@link #shipSolid(Entity, AABB)}.
     */
    public static boolean shipSolidBoth(Entity e, AABB world) {
        if (!e.level().isClientSide) {
            return shipSolid(e, world, 0);
        }
        // The box must overlap the ship at both its previous and current pose. A box is therefore
        // solid only if it stays blocked across the ship's movement this tick.
        return shipSolid(e, world, 1) && shipSolid(e, world, 2);
    }

    /** @param mode 0 pose de ce tick (client) ou courante (serveur), 1 position précédente, 2 position courante */
    private static boolean shipSolid(Entity e, AABB world, int mode) {
        for (ShipEntity s : e.level().getEntitiesOfClass(ShipEntity.class, world.inflate(40))) {
            if (e.distanceToSqr(s) > (s.radius() + 4F) * (s.radius() + 4F) + 100) {
                continue;
            }
            // Mode 1 is the previous pose and mode 2 the current pose. Mode 0 goes through pose on
            // the client and uses the current pose on the server.
            double[] ps = mode == 1 ? new double[]{s.xo, s.yo, s.zo, s.yRotO}
                    : mode != 2 && e.level().isClientSide ? pose(s)
                    : new double[]{s.getX(), s.getY(), s.getZ(), s.getYRot()};
            Vec3 c = ShipEntity.toLocal(ps[0], ps[1], ps[2], (float) ps[3], world.getCenter());
            double hx = world.getXsize() / 2, hz = world.getZsize() / 2, hy = world.getYsize() / 2;
            // The world box is recentred in ship space with its extents kept. As in collideOne, it
            // is axis-aligned in the ship frame.
            AABB box = new AABB(c.x - hx, c.y - hy, c.z - hz, c.x + hx, c.y + hy, c.z + hz);
            for (Map.Entry<BlockPos, BlockState> en : s.blocks().entrySet()) {
                BlockPos o = en.getKey();
                if (o.getX() + .5 < box.minX || o.getX() - .5 > box.maxX
                        || o.getY() + 1 < box.minY || o.getY() > box.maxY
                        || o.getZ() + .5 < box.minZ || o.getZ() - .5 > box.maxZ) {
                    continue;
                }
                for (AABB a : ShipEntity.localShape(o, en.getValue()).toAabbs()) {
                    // The first overlap with any block shape returns true. AABB.intersects is
                    // strict, so faces that only touch do not count.
                    if (a.intersects(box)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** L'entité est-elle à portée d'un navire ? */
    public static boolean nearShip(Entity e) {
        for (ShipEntity s : e.level().getEntitiesOfClass(ShipEntity.class, e.getBoundingBox().inflate(32))) {
            // The range is sqrt((radius+6)^2+100). For radius 10 that is sqrt(356), about 18.9
            // blocks.
            if (e.distanceToSqr(s) < (s.radius() + 6F) * (s.radius() + 6F) + 100) {
                return true;
            }
        }
        return false;
    }
}
