// Stand-in for Minecraft (net.minecraft.core.Direction): holds only what this mod calls.
package net.minecraft.core;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.util.RandomSource;

public enum Direction implements net.minecraft.util.StringRepresentable {
    DOWN(0, -1),
    UP(1, -1),
    NORTH(2, 2),
    SOUTH(3, 0),
    WEST(4, 1),
    EAST(5, 3);

    private final int data3d;
    private final int data2d;
    private final Vec3i normal;

    Direction(int data3d, int data2d) {
        this.data3d = data3d;
        this.data2d = data2d;
        this.normal = switch (data3d) {
            case 0 -> new Vec3i(0, -1, 0);
            case 1 -> new Vec3i(0, 1, 0);
            case 2 -> new Vec3i(0, 0, -1);
            case 3 -> new Vec3i(0, 0, 1);
            case 4 -> new Vec3i(-1, 0, 0);
            default -> new Vec3i(1, 0, 0);
        };
    }

    public int getStepX() { return normal.getX(); }
    public int getStepY() { return normal.getY(); }
    public int getStepZ() { return normal.getZ(); }
    public Vec3i getNormal() { return normal; }
    public int get3DDataValue() { return data3d; }
    public int get2DDataValue() { return data2d; }
    public String getName() { return name().toLowerCase(Locale.ROOT); }
    @Override
    public String getSerializedName() { return getName(); }

    public Axis getAxis() {
        return getStepX() != 0 ? Axis.X : getStepY() != 0 ? Axis.Y : Axis.Z;
    }

    public AxisDirection getAxisDirection() {
        return getStepX() + getStepY() + getStepZ() > 0 ? AxisDirection.POSITIVE : AxisDirection.NEGATIVE;
    }

    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP; case UP -> DOWN; case NORTH -> SOUTH;
            case SOUTH -> NORTH; case WEST -> EAST; case EAST -> WEST;
        };
    }

    public Direction getClockWise() {
        return switch (this) {
            case NORTH -> EAST; case EAST -> SOUTH; case SOUTH -> WEST; case WEST -> NORTH;
            default -> throw new IllegalStateException("No clockwise direction for " + this);
        };
    }

    public Direction getCounterClockWise() {
        return switch (this) {
            case NORTH -> WEST; case WEST -> SOUTH; case SOUTH -> EAST; case EAST -> NORTH;
            default -> throw new IllegalStateException("No counter-clockwise direction for " + this);
        };
    }

    public float toYRot() { return (data2d & 3) * 90f; }

    public static Direction from3DDataValue(int v) { return values()[Math.abs(v % 6)]; }

    public static Direction from2DDataValue(int v) {
        // Negative values wrap with floorMod here, so -1 gives EAST; Minecraft takes the absolute
        // remainder, so -1 gives WEST there. fromYRot agrees either way: yaw -90 floors to -1, and
        // Minecraft masks that with & 3 to 3, EAST.
        return switch (Math.floorMod(v, 4)) { case 0 -> SOUTH; case 1 -> WEST; case 2 -> NORTH; default -> EAST; };
    }

    public static Direction fromYRot(double yRot) { return from2DDataValue((int) Math.floor(yRot / 90.0 + 0.5)); }

    public static Direction byName(String name) {
        if (name == null) return null;
        for (Direction d : values()) if (d.getName().equals(name)) return d;
        return null;
    }

    public static Direction fromAxisAndDirection(Axis axis, AxisDirection dir) {
        boolean pos = dir == AxisDirection.POSITIVE;
        return switch (axis) {
            case X -> pos ? EAST : WEST;
            case Y -> pos ? UP : DOWN;
            case Z -> pos ? SOUTH : NORTH;
        };
    }

    public static Direction fromDelta(int dx, int dy, int dz) {
        for (Direction d : values())
            if (d.getStepX() == dx && d.getStepY() == dy && d.getStepZ() == dz) return d;
        return null;
    }

    public static Direction getNearest(double x, double y, double z) {
        Direction best = NORTH;
        // Starting below every dot product means a zero vector gives DOWN, the first value;
        // Minecraft starts at Float.MIN_VALUE with NORTH, so a zero vector gives NORTH there.
        double bestDot = Double.NEGATIVE_INFINITY;
        for (Direction d : values()) {
            double dot = x * d.getStepX() + y * d.getStepY() + z * d.getStepZ();
            if (dot > bestDot) { bestDot = dot; best = d; }
        }
        return best;
    }

    public enum Axis implements net.minecraft.util.StringRepresentable, Predicate<Direction> {
        X, Y, Z;

        public boolean isHorizontal() { return this != Y; }
        public boolean isVertical() { return this == Y; }
        public String getName() { return name().toLowerCase(Locale.ROOT); }
        @Override
        public String getSerializedName() { return getName(); }
        @Override
        public boolean test(Direction d) { return d != null && d.getAxis() == this; }
        public int choose(int x, int y, int z) { return this == X ? x : this == Y ? y : z; }
        public double choose(double x, double y, double z) { return this == X ? x : this == Y ? y : z; }
    }

    public enum AxisDirection {
        POSITIVE(1), NEGATIVE(-1);

        private final int step;

        AxisDirection(int step) { this.step = step; }

        public int getStep() { return step; }
    }

    public enum Plane implements Iterable<Direction>, Predicate<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST),
        VERTICAL(UP, DOWN);

        private final Direction[] faces;

        Plane(Direction... faces) { this.faces = faces; }

        public Direction getRandomDirection(RandomSource r) { return faces[r.nextInt(faces.length)]; }
        public Stream<Direction> stream() { return Arrays.stream(faces); }
        @Override
        public Iterator<Direction> iterator() { return Arrays.asList(faces).iterator(); }
        @Override
        public boolean test(Direction d) { return d != null && Arrays.asList(faces).contains(d); }
    }
}
