/*
 * Lays out and drives a holographic machine panel on the server side. A Frame turns the panel into
 * a vertical world-space rectangle, placed beside or above a machine or floating on the player's
 * crosshair, and turns gaze rays into panel-local pixels. Those pixels are matched against a
 * cached list of El rectangles per machine and tier. click resolves an element id into an action
 * on the MachineBlockEntity: its input, fuel and output containers, recipe choice, list page,
 * count and queue. use opens or closes panels, and through OPEN_BY it closes a player's earlier
 * panel before opening a new one.
 */
package com.dornetor.mod.mining;

import com.dornetor.mod.item.BagItem;
import com.dornetor.mod.ship.DockPanel;
import com.dornetor.mod.ship.DryDockBlockEntity;
import com.dornetor.mod.ship.DryDockPanel;
import com.dornetor.mod.ship.ShipDockBlockEntity;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Holographic machine panel.
 * One panel described in panel-local PIXELS ; the server hit-tests
 * the player's gaze against the same geometry and maps (px,py) back
 * to these element ids.
 *
 * Frame plane, size, pitch and the element layout below are defined
 * here, so hit-tests and drawing share one geometry.
 */
public final class HoloPanel {
    private HoloPanel() {}

    /** One panel pixel, in world meters (176 px wide). */
    public static final double PX = 0.01;
    /**
     * Panel width in pixels; with PX this gives every frame a width of 176 × 0.01 = 1.76 m.
     */
    public static final int W = 176;

    /** Panel sides. */
    public static final int NONE = 0;
    public static final int LEFT = 1;
    public static final int RIGHT = 2;
    public static final int ABOVE = 3;
    public static final int FRONT = 4;

    public static final double REACH = 6.0;
    public static final double KEEP = 7.0;
    public static final int IDLE_TICKS = 1200;
    public static final int MAX_COUNT = 16;

    // ==== player <-> mod logic (server side) ====

    /**
     * The machine each player last opened a panel on, so opening a
     * new one closes the previous one.
     */
    private static final java.util.Map<java.util.UUID, net.minecraft.core.BlockPos> OPEN_BY =
            new java.util.HashMap<>();

    /** Client-side positions with an open panel. */
    public static final java.util.Set<net.minecraft.core.BlockPos> CLIENT_OPEN =
            new java.util.HashSet<>();

    /** Which machines get a panel : any machine kind except NONE,
     * no generator but the steam engine, and not the carpenter bench. */
    public static boolean uses(Machine m) {
        // Also checked by click and hasList, so a machine failing it gets neither element clicks
        // nor the recipe list.
        return m.kind != Machine.Kind.NONE
                && (m.kind != Machine.Kind.GENERATOR || m == Machine.STEAM_ENGINE)
                && m != Machine.CARPENTER_BENCH;
    }

    /** A frame : the panel rectangle as a plane in WORLD space. */
    public record Frame(Vec3 center, Vec3 right, Vec3 up, Vec3 normal, double w, double h) {
        /** World point of panel-local pixel (px,py), y down. */
        public Vec3 at(double px, double py) {
            // px walks along right from the top-left corner and py walks down, hence the subtract.
            // at(0,0) is topLeft and at(W, h/PX) is the bottom-right corner.
            return topLeft().add(right.scale(px * PX)).subtract(up.scale(py * PX));
        }

        public Vec3 topLeft() {
            // Half the width back along right and half the height up along up from the center.
            return center.subtract(right.scale(w / 2)).add(up.scale(h / 2));
        }

        /**
         * Ray hit-test : null, or {px, py, t}.
         */
        public double[] pick(Vec3 eye, Vec3 dir, double reach) {
            return pick(eye, dir, reach, 0);
        }

        /**
         * Ray hit-test with the left edge stretched by {@code leftPx}
         * pixels : the recipe list hangs off the panel's left side.
         */
        public double[] pick(Vec3 eye, Vec3 dir, double reach, double leftPx) {
            // normal faces the viewer, so a ray that hits the front face has a negative dot
            // product. The -1e-4 margin also rejects rays nearly parallel to the plane, which
            // keeps the division below from blowing up.
            double dn = dir.dot(normal);
            if (dn > -1e-4) return null; // facing away
            // Distance along dir to the plane through center. With a unit dir this is in meters,
            // so it can be compared with reach directly.
            double t = center.subtract(eye).dot(normal) / dn;
            if (t < 0 || t > reach) return null;
            Vec3 d = eye.add(dir.scale(t)).subtract(topLeft());
            // Projects the hit onto the panel axes. py is negated so it grows downward, like the
            // element layout.
            double px = d.dot(right) / PX, py = -d.dot(up) / PX;
            // Inclusive bounds: x from -leftPx to 176, y from 0 to the sheet height in pixels.
            // With leftPx 134 a hit at px = -134 still counts, which is the list's left edge from
            // listX0.
            if (px < -leftPx || py < 0 || px > w / PX || py > h / PX) return null;
            // Besides the pixel pair, the distance t to the hit is returned.
            return new double[] {px, py, t};
        }
    }

    /**
     * Sheet height for this machine : queued machines get the taller
     * sheet for their recipe, count and queue rows.
     */
    public static int height(Machine m) {
        // In meters that is 2.32 m or 1.52 m. The footer rows in rows (222 and 142) stay 10 px
        // inside each sheet.
        return m.queued() ? 232 : 152;
    }

    /**
     * The standard frame of a machine panel on the given side.
     */
    public static Frame frame(BlockPos main, Direction f, Machine m, int side) {
        // The base is always taken as two blocks wide, the same two-block box frontSpot builds
        // from main and its side neighbour.
        return frameBeside(main, f, 2, MachineShapes.layers(m), height(m), side);
    }

    /**
     * Frame generic over the base size ({@code wide} blocks across,
     * {@code tall} blocks high). LEFT/RIGHT stand beside the base,
     * turned toward the front by ANGLE and lifted by LIFT. ABOVE
     * stands upright over the base, facing the front.
     */
    public static Frame frameBeside(BlockPos main, Direction f, int wide, int tall,
                                    int pxH, int side) {
        Vec3 fv = Vec3.atLowerCornerOf(f.getNormal()); // toward the front
        Vec3 sv = Vec3.atLowerCornerOf(MachineBlock.side(f).getNormal()); // toward right
        double w = W * PX, h = pxH * PX;
        // The bottom-center of main pushed half a block forward: the middle of its front face at
        // floor level.
        Vec3 front = Vec3.atBottomCenterOf(main).add(fv.scale(0.5)); // front-bottom edge
        if (side == ABOVE) {
            // Upright over the base, centered across its width.
            Vec3 c = front.add(sv.scale((wide - 1) / 2.0)).add(fv.scale(0.15))
                    .add(0, tall + 0.15 + h / 2, 0);
            return frameOf(c, fv, w, h);
        }
        // Beside the base : the near edge sits GAP past the base's
        // side, the sheet turned by ANGLE and lifted by LIFT.
        Vec3 out = side == LEFT ? sv.scale(-1) : sv;
        // On the left, 0.62 is half a block plus 0.12 past main's left face. On the right, wide -
        // 0.5 + GAP from main's center gives 1.62 for wide 2, i.e. 0.12 beyond the far block's
        // right face.
        Vec3 edge = side == LEFT ? front.subtract(sv.scale(0.62))
                : front.add(sv.scale(wide - 0.5 + GAP));
        double c = Math.cos(ANGLE), s = Math.sin(ANGLE);
        // d and n are out and fv rotated together by ANGLE, so d · n = cs - sc = 0 and they stay
        // perpendicular. The sheet runs outward along d from the near edge and faces forward,
        // turned back toward the machine's side.
        Vec3 d = out.scale(c).add(fv.scale(s));      // the receded side axis
        Vec3 n = fv.scale(c).subtract(out.scale(s)); // the sheet normal
        // Centered half a width along d from the near edge, with its bottom LIFT above main's
        // floor. The base height tall does not affect the side panels.
        return frameOf(edge.add(d.scale(w / 2)).add(0, LIFT + h / 2, 0), n, w, h);
    }

    /**
     * A FREE frame : center and facing given directly, still
     * upright.
     */
    public static Frame frameFacing(Vec3 center, float yaw, int pxH) {
        double r = Math.toRadians(yaw);
        // (-sin, 0, cos) of the yaw is Minecraft's horizontal look direction. Negating it makes
        // the normal point back at whoever looks that way. frontSpot derives yaw with atan2(-x,
        // z), so the two round-trip.
        return frameOf(center, new Vec3(-Math.sin(r), 0, Math.cos(r)).scale(-1),
                W * PX, pxH * PX);
    }

    /**
     * Where a free panel should sit in front of the player, for a
     * machine's box. Null = no clear spot.
     */
    public static double[] frontSpot(net.minecraft.world.level.Level level, BlockPos main,
                                     Direction f, Machine m, net.minecraft.server.level.ServerPlayer p) {
        BlockPos other = main.relative(MachineBlock.side(f));
        // The box spans main and its side neighbour and reaches layers(m) blocks above main's
        // floor.
        AABB box = new AABB(main).minmax(new AABB(other)).setMaxY(main.getY() + MachineShapes.layers(m));
        return frontSpot(level, box, height(m), p);
    }

    /**
     * Where the panel should sit in front of the player for an
     * arbitrary world box : along the crosshair, stepping from the
     * farthest allowed point back toward the player, the first spot
     * that neither overlaps the box nor sits in a block. The height
     * is clamped near eye level. Returns {x, y, z, yaw} or null.
     */
    public static double[] frontSpot(net.minecraft.world.level.Level level, AABB box, int pxH,
                                     net.minecraft.server.level.ServerPlayer p) {
        Vec3 eye = p.getEyePosition(), look = p.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0, look.z);
        // Looking nearly straight up or down leaves no horizontal facing to turn the panel toward.
        if (flat.lengthSqr() < 1e-4) return null;
        // Inside the box or standing on top of it : no spot.
        if (box.contains(p.position()) || p.getY() >= box.maxY - 0.2) return null;
        flat = flat.normalize();
        // The crosshair is clipped against the box within 8 m. from is the distance to the entry
        // point, or to the box center when the crosshair misses it.
        java.util.Optional<Vec3> hit = box.clip(eye, eye.add(look.scale(8)));
        double from = hit.map(v -> v.distanceTo(eye)).orElseGet(() -> eye.distanceTo(box.getCenter()));
        double h = pxH * PX;
        double ground = box.minY;
        float yaw = (float) Math.toDegrees(Math.atan2(-flat.x, flat.z));
        // Starts just short of the box and no farther than 2.6 m, then steps back 0.08 m at a time
        // to 0.55 m. For from = 1.5 that tries 1.47, 1.39 … 0.59, twelve spots. When from is below
        // 0.58 no spot is tried and the result is null.
        for (double t = Math.min(from - 0.03, 2.6); t >= 0.55; t -= 0.08) {
            Vec3 c = eye.add(look.scale(t)); // the crosshair point
            // The clamps run in order and the last one wins. Example: eye.y 65.62, floor 64, sheet
            // 2.32 m: floor bound 65.21, eye bound 65.27, cap 65.87, so y = 65.27.
            double y = Math.max(c.y, ground + h / 2 + 0.05); // above the box's floor
            y = Math.max(y, eye.y - 0.35);  // not far BELOW eye level
            y = Math.min(y, eye.y + 0.25);  // nor far ABOVE
            Vec3 at = new Vec3(c.x, y, c.z);
            Frame fr = frameFacing(at, yaw, pxH);
            // A spot needs no grid sample inside the box and no sample in a solid block or fluid.
            // The horizontal position is the raw crosshair point; only y is clamped.
            if (!touches(fr, box) && blocked(level, fr) <= 0) return new double[]{at.x, at.y, at.z, yaw};
        }
        return null;
    }

    /** Does the panel rectangle overlap the box? Sampled on a coarse
     * grid, the box shrunk a hair so bare contact doesn't count. */
    private static boolean touches(Frame fr, AABB box) {
        // 9 × 9 samples, corners and edges included, spaced 22 px across the sheet.
        AABB b = box.deflate(0.01);
        for (int i = 0; i <= 8; i++)
            for (int j = 0; j <= 8; j++)
                if (b.contains(fr.at(W * i / 8.0, (fr.h() / PX) * j / 8.0))) return true;
        return false;
    }

    /** A pixel plane from its center, its TOWARD-player facing
     * direction and its world size. */
    private static Frame frameOf(Vec3 c, Vec3 n, double w, double h) {
        // up is always world up, so every frame is vertical. Every caller here passes a horizontal
        // n, which keeps up perpendicular to the normal.
        Vec3 up = new Vec3(0, 1, 0);
        n = n.normalize();
        // right = -n × up. For n = (0,0,1), facing a viewer at +z, this gives (1,0,0), which is
        // the viewer's right-hand side.
        return new Frame(c, n.scale(-1).cross(up).normalize(), up, n, w, h);
    }

    /**
     * How many sample points of the frame, nudged slightly toward the
     * viewer, sit inside a block with collision or a fluid.
     */
    private static int blocked(net.minecraft.world.level.Level level, Frame fr) {
        // Counts 5 × 5 samples spaced 44 px across, so the result runs from 0 to 25.
        int n = 0;
        for (int i = 0; i <= 4; i++)
            for (int j = 0; j <= 4; j++) {
                // The 0.04 m nudge toward the viewer decides which block a sample on an exact
                // block boundary falls in.
                Vec3 p = fr.at(W * i / 4.0, (fr.h() / PX) * j / 4.0).add(fr.normal().scale(0.04));
                BlockPos b = BlockPos.containing(p);
                net.minecraft.world.level.block.state.BlockState st = level.getBlockState(b);
                if (!st.getCollisionShape(level, b).isEmpty() || !st.getFluidState().isEmpty()) n++;
            }
        return n;
    }

    /**
     * The best auto-side : the first free side (LEFT, RIGHT, ABOVE),
     * else the one with the fewest blocked points.
     */
    public static int chooseSide(net.minecraft.world.level.Level level, java.util.function.IntFunction<Frame> frames) {
        // best starts at LEFT, so if every side scores 25, LEFT is chosen.
        int best = LEFT, min = Integer.MAX_VALUE;
        for (int s : new int[] {LEFT, RIGHT, ABOVE}) {
            int b = blocked(level, frames.apply(s));
            if (b == 0) return s;
            // Strict comparison keeps the earliest side on a tie. Example: LEFT 3, RIGHT 1, ABOVE
            // 1 gives RIGHT.
            if (b < min) {
                min = b;
                best = s;
            }
        }
        return best;
    }

    public static int chooseSide(net.minecraft.world.level.Level level, BlockPos main, Direction f, Machine m) {
        return chooseSide(level, s -> frame(main, f, m, s));
    }

    /** Yaw of the side panels toward the front. */
    private static final double ANGLE = Math.toRadians(25);
    /** Distance of a side panel's near edge beyond the base's side. */
    private static final double GAP = 0.12;
    /**
     * How far above its base a side panel's bottom edge floats.
     */
    private static final double LIFT = 0.3;

    /**
     * Slot size in pixels, 0.16 m in the world.
     */
    public static final int SLOT = 16;
    // Row pitch : 16 px slot + 2 px rim = 18 px center to center.
    public static final int PITCH = 18;

    // ==== element layout ====

    public enum Kind { IN, FUEL, OUT, BUTTON, QUEUE, PICK }

    /**
     * x and y are the top-left in panel pixels and may be negative for list elements. contains is
     * half-open, so adjacent elements never both claim a point. index is the slot, row or queue
     * position within its kind.
     */
    public record El(String id, Kind kind, int index, int x, int y, int w, int h) {
        public boolean contains(double px, double py) {
            return px >= x && py >= y && px < x + w && py < y + h;
        }
    }

    /** The rows of the panel, in panel-local pixels ; -1 where the
     * machine has no such row. */
    public record Rows(int input, int recipe, int count, int queue, int progress, int output, int footer) {}

    /**
     * Keyed by m.ordinal() * 8 + tier. With the tier clamped to 1..3, no two machine and tier
     * pairs share a key.
     */
    private static final java.util.Map<Integer, java.util.List<El>> LAYOUTS = new java.util.HashMap<>();

    // ---- the recipe list, hanging off the panel's left side ----
    public static final int LIST_W = 128;
    public static final int LIST_GAP = 6; // between the list and the panel
    public static final int LIST_ROWS = 13;
    public static final int LIST_ROW_H = 13;
    /**
     * 13 rows of 13 px from y 28 end at 28 + 169 = 197, just above the list buttons at y 201.
     */
    public static final int LIST_TOP = 28;

    /** Does this machine show the recipe list. */
    public static boolean hasList(Machine m) {
        return m.queued() && uses(m);
    }

    /** How far left of the panel the list starts (0 without a list). */
    public static int leftPx(Machine m) {
        // 128 + 6 = 134 px, the same distance listX0 reports as -134.
        return hasList(m) ? LIST_W + LIST_GAP : 0;
    }

    /** Cached per machine : the most ingredients any of its recipes needs. */
    private static final java.util.Map<Machine, Integer> DISTINCT = new java.util.EnumMap<>(Machine.class);

    /** Panel input slots for a machine at a tier : enough for the
     * tier's buffer or its largest recipe, at most 12. Generators
     * hold no input. */
    public static int inputSlots(Machine m, int tier) {
        if (m.kind == Machine.Kind.GENERATOR) return 0;
        int need = DISTINCT.computeIfAbsent(m, k -> {
            int n = 1;
            for (var a : com.dornetor.mod.mining.MachineRecipes.alloys(k))
                n = Math.max(n, 1 + (a.two() ? 1 : 0) + a.more().size());
            return n;
        });
        // The capped maximum of 12 fills three rows of four slots.
        return Math.min(12, Math.max(Machine.blastSlots(tier), need));
    }

    /** Panel fuel slots : the tier's blastSlots for fuel-burning
     * machines, 0 for every other. */
    public static int fuelSlots(Machine m, int tier) {
        return m.fuel ? Machine.blastSlots(tier) : 0;
    }

    /** Left edge of the fuel grid. */
    public static final int BLAST_COAL_X = 96;

    /** The list's left edge, relative to the panel. */
    public static int listX0() {
        // -134 px: the list sits entirely left of the panel's x = 0.
        return -LIST_W - LIST_GAP;
    }

    public static Rows rows(Machine m) {
        // In the queued layout, three rows of inputs starting at 40 end at 40 + 36 + 16 = 92,
        // before the recipe row at 94.
        return m.queued()
                ? new Rows(40, 94, 123, 142, 164, 198, 222)
                : new Rows(40, -1, -1, -1, 84, 118, 142);
    }

    /** The layout at tier 1. */
    public static java.util.List<El> layout(Machine m) {
        return layout(m, 1);
    }

    /** The panel's elements for a machine at a tier (clamped to 1..3),
     * cached per machine and tier. */
    public static java.util.List<El> layout(Machine m, int tier) {
        // Any tier outside 1..3 is clamped, so tier 0 reuses tier 1's layout and tier 5 reuses
        // tier 3's.
        int t = Math.max(1, Math.min(3, tier));
        return LAYOUTS.computeIfAbsent(m.ordinal() * 8 + t, key -> {
            Rows r = rows(m);
            java.util.List<El> l = new java.util.ArrayList<>();
            // The close button spans x 154..168, inside the 176 px width.
            l.add(new El("close", Kind.BUTTON, 0, 154, 6, 14, 14));
            int n = inputSlots(m, t);
            int nf = fuelSlots(m, t);
            // four slots per row
            for (int i = 0; i < n; i++)
                l.add(new El("in:" + i, Kind.IN, i, 12 + i % 4 * PITCH, r.input() + i / 4 * PITCH, SLOT, SLOT));
            for (int i = 0; i < nf; i++)
                l.add(new El("fuel:" + i, Kind.FUEL, i, BLAST_COAL_X + i % 4 * PITCH, r.input() + i / 4 * PITCH, SLOT, SLOT));
            if (hasList(m)) {
                int x0 = listX0();
                for (int i = 0; i < LIST_ROWS; i++)
                    l.add(new El("pick:" + i, Kind.PICK, i, x0 + 6, LIST_TOP + i * LIST_ROW_H, 116, 12));
                int by = 201;
                l.add(new El("lprev", Kind.BUTTON, 0, x0 + 8, by, 14, 14));
                // x0 + 106 = -28, so lnext ends at -14, inside the list's right side.
                l.add(new El("lnext", Kind.BUTTON, 0, x0 + LIST_W - 22, by, 14, 14));
            }
            if (m.queued()) {
                l.add(new El("prev", Kind.BUTTON, 0, 12, r.recipe(), 14, 24));
                l.add(new El("next", Kind.BUTTON, 0, 150, r.recipe(), 14, 24));
                l.add(new El("minus", Kind.BUTTON, 0, 72, r.count(), 12, 12));
                l.add(new El("plus", Kind.BUTTON, 0, 112, r.count(), 12, 12));
                // One pixel above the count row so the 14 px button centers on the 12 px minus and
                // plus buttons.
                l.add(new El("add", Kind.BUTTON, 0, 130, r.count() - 1, 34, 14));
                for (int i = 0; i < 6; i++)
                    l.add(new El("q:" + i, Kind.QUEUE, i, 44 + i * 20, r.queue(), 18, 16));
            }
            if (m.kind != Machine.Kind.GENERATOR) {
                // The take button sits 12 px above the output row, and the eight slots end at 12 +
                // 7·18 + 16 = 154. Generators get neither.
                l.add(new El("take", Kind.BUTTON, 0, 102, r.output() - 12, 62, 10));
                for (int i = 0; i < 8; i++)
                    l.add(new El("out:" + i, Kind.OUT, i, 12 + i * PITCH, r.output(), SLOT, SLOT));
            }
            return l;
        });
    }

    public static El at(Machine m, double px, double py) {
        return at(m, 1, px, py);
    }

    public static El at(Machine m, int tier, double px, double py) {
        // Linear scan in layout order. A point in the gaps between elements returns null.
        for (El e : layout(m, tier))
            if (e.contains(px, py)) return e;
        return null;
    }

    // ==== open / close / click dispatch ====

    /**
     * A player used a machine : open their panel (in front of them if
     * there is room, else on the best side), or close it if it's
     * theirs, or say who has it open.
     */
    public static void use(MachineBlockEntity be, net.minecraft.server.level.ServerPlayer p) {
        if (be.panelUser() == null) {
            // put returns the player's previous machine. It is closed only when it is a different,
            // loaded position whose machine still lists this player as user, so an unloaded or
            // reassigned machine is left alone.
            net.minecraft.core.BlockPos before = OPEN_BY.put(p.getUUID(), be.getBlockPos());
            if (before != null && !before.equals(be.getBlockPos()) && p.level().isLoaded(before)
                    && p.level().getBlockEntity(before) instanceof MachineBlockEntity old
                    && p.getUUID().equals(old.panelUser())) {
                old.closePanel(); // one at a time
            }
            // Floating in front of the player comes first; only when no clear spot exists does the
            // panel go on a side.
            double[] front = frontSpot(be.getLevel(), be.getBlockPos(), be.facing(), be.machine(), p);
            if (front != null) {
                be.openPanelAt(p, front);
            } else {
                be.openPanel(p, chooseSide(be.getLevel(), be.getBlockPos(), be.facing(), be.machine()));
            }
            sound(be, 1.4f);
        } else if (be.panelUser().equals(p.getUUID())) {
            // A second use by the holder closes the panel. OPEN_BY keeps its entry.
            be.closePanel();
            sound(be, 0.9f);
        } else {
            // null when the holder is offline, which selects the generic wording. The true flag
            // sends the text to the action bar.
            var other = p.server.getPlayerList().getPlayer(be.panelUser());
            p.displayClientMessage(net.minecraft.network.chat.Component.literal(
                    "Utilisée par " + (other == null ? "un autre joueur" : other.getGameProfile().getName())), true);
        }
    }

    /** The chime played when a panel opens or closes. */
    private static void sound(MachineBlockEntity be, float pitch) {
        var pos = be.getBlockPos();
        // A null player means everyone nearby hears it, the user included.
        be.getLevel().playSound(null, pos, net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME,
                net.minecraft.sounds.SoundSource.BLOCKS, 0.6f, pitch);
    }

    /** A quiet click for the panel's elements. */
    private static void tick(MachineBlockEntity be) {
        var pos = be.getBlockPos();
        be.getLevel().playSound(null, pos, net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK.value(),
                net.minecraft.sounds.SoundSource.BLOCKS, 0.12f, 1.6f);
    }

    /** A cursor sample from the panel's user : restarts the idle
     * timer and echoes it to everyone tracking the chunk. */
    public static void cursor(net.minecraft.server.level.ServerPlayer p,
                              net.minecraft.core.BlockPos pos, float x, float y) {
        // Accepts any HoloHost, not only machines, but only from the player it lists as panel
        // user.
        if (!(p.level().getBlockEntity(pos) instanceof HoloHost be)
                || be.panelUser() == null || !be.panelUser().equals(p.getUUID()))
            return;
        // 49 is 7 squared: only cursors within 7 m of the block's center count. At 7.1 m the
        // squared distance is 50.4 and the sample is dropped.
        if (p.distanceToSqr(net.minecraft.world.phys.Vec3.atCenterOf(pos)) > 49) return;
        be.touchPanel(); // idle timer restarted
        // Sent to every player tracking the chunk, the sender included.
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayersTrackingChunk(
                (net.minecraft.server.level.ServerLevel) p.level(),
                new net.minecraft.world.level.ChunkPos(pos),
                new com.dornetor.mod.network.HoloCursorEchoPacket(pos, x, y));
    }

    /**
     * Does the machine TAKE this stack? Never a bag with contents ;
     * SIMPLE machines need a recipe for it, the rest take it if any
     * of their recipes uses it.
     */
    public static boolean accepts(Machine m, ItemStack s) {
        // Empty stacks and bags holding anything are refused for every machine kind.
        if (s.isEmpty() || BagItem.hasContents(s)) return false;
        if (m.kind == Machine.Kind.SIMPLE)
            return MachineRecipes.simpleFor(m, s) != null;
        for (var a : MachineRecipes.alloys(m)) {
            if (MachineZones.uses(a, s)) return true;
        }
        return false;
    }

    /**
     * A click on a panel element, by id. Dry docks and ship docks
     * handle their own panels ; a machine applies it only for its
     * panel's user, within range.
     */
    public static void click(net.minecraft.server.level.ServerPlayer p,
                              net.minecraft.core.BlockPos pos, String id, boolean sneak, boolean attack) {
        // Dock block entities return here, before the owner and distance checks below.
        if (p.level().getBlockEntity(pos) instanceof DryDockBlockEntity dry) {
            DryDockPanel.click(p, dry, id);
            return;
        }
        if (p.level().getBlockEntity(pos) instanceof ShipDockBlockEntity dock) {
            DockPanel.click(p, dock, id, sneak, attack);
            return;
        }
        if (!(p.level().getBlockEntity(pos) instanceof MachineBlockEntity be)
                || !uses(be.machine())) return;
        // Only the panel's current user, within the same 7 m as cursor, may click.
        if (be.panelUser() == null || !be.panelUser().equals(p.getUUID())) return;
        if (p.distanceToSqr(net.minecraft.world.phys.Vec3.atCenterOf(pos)) > 49) return;
        Machine m = be.machine();
        El el = null;
        // Looked up in the layout for the machine's current tier, so a slot id is only found at a
        // tier that has that slot.
        for (El e : layout(m, be.tier())) {
            if (e.id().equals(id)) el = e;
        }
        // Runs before the null check: even an unknown id from the user restarts the idle timer.
        be.touchPanel();
        if (el == null) return;
        // Only the main hand is read. Its stack is the live one, so slot can split it in place.
        ItemStack held = p.getItemInHand(InteractionHand.MAIN_HAND);
        switch (el.kind()) {
            case IN -> slot(be, p, be.input, el.index(), held, sneak, attack,
                    accepts(m, held), "Pas pour " + m.label.toLowerCase());
            case FUEL -> slot(be, p, be.fuelBox, el.index(), held, sneak, attack,
                    // the blast furnace burns coal only
                    m == Machine.BLAST_FURNACE ? held.is(net.minecraft.world.item.Items.COAL)
                            : com.dornetor.mod.mining.MachineRecipes.fuelValue(held) > 0,
                    m == Machine.BLAST_FURNACE ? "Charbon seulement" : "Il faut du charbon");
            // Takes the whole stack in one output slot; an empty slot still gets setChanged.
            case OUT -> {
                ItemStack s = be.output.getItem(el.index());
                if (!s.isEmpty()) give(p, be.output.removeItemNoUpdate(el.index()));
                be.output.setChanged();
            }
            case BUTTON -> {
                switch (id) {
                    case "close" -> {
                        be.closePanel();
                        sound(be, 0.9f);
                        return; // no click sound on close
                    }
                    case "take" -> {
                        for (ItemStack s : be.takeOutput()) give(p, s);
                    }
                    case "prev", "next" -> {
                        var all = MachineRecipes.alloys(m);
                        if (all.isEmpty()) break;
                        // indexOf gives -1 when nothing is selected, so it counts as index 0. With
                        // 5 recipes, "next" then picks index 1 and "prev" wraps by floorMod(-1, 5)
                        // to 4.
                        int i = Math.max(0, all.indexOf(be.selectedRecipe()));
                        be.selectRecipe(all.get(Math.floorMod(i + (id.equals("next") ? 1 : -1), all.size())));
                    }
                    case "lprev" -> be.setListPage(be.listPage() - 1);
                    case "lnext" -> be.setListPage(be.listPage() + 1);
                    case "minus", "plus" -> be.setPanelCount(be.panelCount()
                            + (id.equals("plus") ? 1 : -1) * (sneak ? 5 : 1));
                    case "add" -> {
                        // A full queue still takes more of its last recipe.
                        var r = be.selectedRecipe();
                        if (r == null) break;
                        // Six entries fill the queue, one per q: cell. A full queue still passes
                        // the request on when its last entry's alloy is the selected recipe's
                        // name.
                        if (be.queue().size() >= 6 && !be.queue().get(be.queue().size() - 1).alloy.equals(r.name())) {
                            be.setNote("La file est pleine");
                            break;
                        }
                        MachineBlockEntity.handleQueue(p, pos, r.name(), be.panelCount());
                    }
                    default -> {}
                }
            }
            case QUEUE -> {
                // Cells past the queue's current size are ignored. A filled cell is passed on as
                // "#" plus its index, with count 0.
                if (el.index() < be.queue().size())
                    MachineBlockEntity.handleQueue(p, pos, "#" + el.index(), 0);
            }
            case PICK -> {
                var all = MachineRecipes.alloys(m);
                // Page-relative row to recipe index: page 2, row 4 gives 2 × 13 + 4 = 30. i >= 0
                // keeps a negative page from reading the list.
                int i = be.listPage() * LIST_ROWS + el.index();
                if (i >= 0 && i < all.size()) {
                    var r = all.get(i);
                    // A recipe above the machine's tier is not selected. The note names the tier
                    // it needs instead.
                    if (!be.allows(r)) { // say which tier it needs
                        int t = MachineRecipes.tier(m, r);
                        be.setNote(r.name() + " : " + m.label.toLowerCase(Locale.ROOT) + " T" + t + " requise");
                        break;
                    }
                    be.selectRecipe(r);
                }
            }
            default -> {}
        }
        // Every handled click ends with the quiet click, refusals included; only "close" and
        // unknown ids return first.
        tick(be);
    }

    /** One panel input/fuel slot : put ONE held item in, or crouch to
     * put the whole stack ; attack or an empty hand takes it back.
     * A different item in the slot is swapped out to the player. */
    private static void slot(MachineBlockEntity be, net.minecraft.server.level.ServerPlayer p, SimpleContainer box,
                             int i, ItemStack held, boolean sneak, boolean attack, boolean ok, String refuse) {
        ItemStack in = box.getItem(i);
        // Taking back comes before the acceptance check, so a slot can always be emptied, whatever
        // it holds.
        if (attack || held.isEmpty()) {
            if (!in.isEmpty()) give(p, box.removeItemNoUpdate(i));
            box.setChanged();
            return;
        }
        if (!ok) { be.setNote(refuse); return; }
        // Swaps compare item and components. A stack differing only in components is swapped out
        // rather than merged.
        if (!in.isEmpty() && !ItemStack.isSameItemSameComponents(in, held)) {
            // swap a different item out, send it back to the player
            ItemStack back = box.removeItemNoUpdate(i);
            box.setItem(i, held.split(sneak ? held.getCount() : 1));
            give(p, back);
            return;
        }
        // The limit is the lower of the container's and the item's max stack size. Example: limits
        // 64 and 16 with 10 in the slot leave room for 6.
        int room = Math.min(box.getMaxStackSize(), held.getMaxStackSize()) - in.getCount();
        int n = Math.min(room, sneak ? held.getCount() : 1);
        if (n <= 0) { be.setNote("Case pleine"); return; }
        if (in.isEmpty()) {
            // split takes n items out of the held stack and leaves the rest in the player's hand.
            box.setItem(i, held.split(n));
        } else {
            in.grow(n);
            held.shrink(n);
            // grow mutates the slot's stack in place, so the container has to be told it changed.
            box.setChanged();
        }
    }

    private static void give(net.minecraft.server.level.ServerPlayer p, ItemStack s) {
        if (s.isEmpty()) return;
        // Whatever the inventory cannot hold is dropped at the player's position instead of being
        // lost.
        if (!p.getInventory().add(s)) p.drop(s, false);
    }
}
