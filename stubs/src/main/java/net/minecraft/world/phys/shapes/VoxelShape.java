// Stand-in for Minecraft (net.minecraft.world.phys.shapes.VoxelShape): holds only what this mod calls.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

/** A shape kept as its list of boxes (block units, 0..1). */
public class VoxelShape {
    private final List<AABB> boxes;

    public VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    public boolean isEmpty() { return boxes.isEmpty(); }
    public List<AABB> toAabbs() { return new ArrayList<>(boxes); }

    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB b = boxes.get(0);
        for (AABB a : boxes) b = b.minmax(a);
        return b;
    }

    public double min(Direction.Axis a) {
        return isEmpty() ? Double.POSITIVE_INFINITY : a.choose(bounds().minX, bounds().minY, bounds().minZ);
    }

    public double max(Direction.Axis a) {
        return isEmpty() ? Double.NEGATIVE_INFINITY : a.choose(bounds().maxX, bounds().maxY, bounds().maxZ);
    }

    public VoxelShape move(double x, double y, double z) {
        List<AABB> out = new ArrayList<>();
        for (AABB a : boxes) out.add(a.move(x, y, z));
        return new VoxelShape(out);
    }

    /**
     * Returns this unchanged; Minecraft's optimize rebuilds the shape with merged boxes.
     */
    public VoxelShape optimize() { return this; }

    /**
     * Emits twelve edges per box, inner ones included; Minecraft traces the merged shape's outline
     * instead.
     */
    public void forAllEdges(EdgeConsumer c) {
        for (AABB b : boxes) {
            double[] xs = {b.minX, b.maxX}, ys = {b.minY, b.maxY}, zs = {b.minZ, b.maxZ};
            for (double y : ys) for (double z : zs) c.consume(b.minX, y, z, b.maxX, y, z);
            for (double x : xs) for (double z : zs) c.consume(x, b.minY, z, x, b.maxY, z);
            for (double x : xs) for (double y : ys) c.consume(x, y, b.minZ, x, y, b.maxZ);
        }
    }

    public interface EdgeConsumer {
        void consume(double x1, double y1, double z1, double x2, double y2, double z2);
    }
}
