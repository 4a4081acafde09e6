// Stand-in for Minecraft (net.minecraft.world.phys.shapes.Shapes): holds only what this mod calls.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    public static VoxelShape empty() { return EMPTY; }
    public static VoxelShape block() { return BLOCK; }

    /**
     * Minecraft throws IllegalArgumentException when a min exceeds its max; here AABB quietly
     * swaps them.
     */
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return create(new AABB(x1, y1, z1, x2, y2, z2));
    }

    /**
     * Keeps boxes thinner than 1.0E-7; Minecraft gives the empty shape for them.
     */
    public static VoxelShape create(AABB b) { return new VoxelShape(List.of(b)); }

    public static VoxelShape or(VoxelShape a, VoxelShape... more) {
        // Only appends box lists; Minecraft joins the shapes, merging overlapping boxes.
        List<AABB> out = new ArrayList<>(a.toAabbs());
        for (VoxelShape s : more) out.addAll(s.toAabbs());
        return new VoxelShape(out);
    }

    /** How far the box can move along the axis, up to wanted, before it hits one of the shapes. */
    public static double collide(Direction.Axis axis, AABB box, Iterable<VoxelShape> shapes, double wanted) {
        for (VoxelShape s : shapes) {
            for (AABB o : s.toAabbs()) {
                if (Math.abs(wanted) < 1.0E-7) return 0;
                boolean overlap = switch (axis) {
                    case X -> box.maxY > o.minY && box.minY < o.maxY && box.maxZ > o.minZ && box.minZ < o.maxZ;
                    case Y -> box.maxX > o.minX && box.minX < o.maxX && box.maxZ > o.minZ && box.minZ < o.maxZ;
                    case Z -> box.maxX > o.minX && box.minX < o.maxX && box.maxY > o.minY && box.minY < o.maxY;
                };
                if (!overlap) continue;
                double bMin = axis.choose(box.minX, box.minY, box.minZ), bMax = axis.choose(box.maxX, box.maxY, box.maxZ);
                double oMin = axis.choose(o.minX, o.minY, o.minZ), oMax = axis.choose(o.maxX, o.maxY, o.maxZ);
                if (wanted > 0 && bMax <= oMin + 1.0E-7) wanted = Math.min(wanted, oMin - bMax);
                else if (wanted < 0 && bMin >= oMax - 1.0E-7) wanted = Math.max(wanted, oMax - bMin);
            }
        }
        return wanted;
    }
}
