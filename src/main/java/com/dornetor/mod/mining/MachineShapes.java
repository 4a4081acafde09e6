/*
 * Builds and caches the collision and selection shapes of each machine from its Bedrock geometry
 * JSON. The shapes are built once per machine and facing. cubes() reads the model's cubes once per
 * machine, replacing each rotated cube by the bounding box of its rotated corners. build() then
 * turns those boxes for the facing with MachineSpots.toLocal, rasterizes them into an 8x8x8
 * occupancy grid per column part and layer, and turns the filled cells back into merged boxes. All
 * public queries go through the synchronized data(), which builds a facing's Data the first time
 * it is asked for.
 */
package com.dornetor.mod.mining;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Generates, from the machine model ("geo" file), the
 * collision / selection shapes of the machine.
 *
 * Method: the model cubes are rasterized into an 8x8x8 grid per
 * 1x1x1 column block (1/8 resolution). For each layer and each column,
 * the occupied grid runs are turned into boxes and merged, so each layer
 * is empty wherever the model has no mesh.
 */
public final class MachineShapes {

    private MachineShapes() {}

    /** Grid resolution and fill threshold (a cell counts as soon as about a third is occupied). */
    private static final int RES = 8;
    /**
     * Overlap fractions from different boxes are added up, so two boxes each covering 0.2 of a
     * cell give 0.4 and the cell counts as filled.
     */
    private static final double FILL = 0.35;
    /** Maximum number of layers per column. */
    public static final int MAX_LAYERS = 4;

    /**
     * parts is indexed [part][layer] with shapes local to one column block; whole is the union
     * moved to each column's offset; layers is the highest non-empty layer plus one, never below
     * 1.
     */
    private record Data(VoxelShape[][] parts, VoxelShape whole, int layers) { }

    /** Cache per machine and orientation. */
    private static final Map<Machine, Map<Direction, Data>> CACHE = new EnumMap<>(Machine.class);
    /** Parsed cubes of the model (min/max), orientation-independent. */
    private static final Map<Machine, List<double[]>> CUBES = new EnumMap<>(Machine.class);

    /** The shape of the {@code layer}-th layer of part {@code part}, when facing {@code facing}. */
    public static VoxelShape shape(Machine m, Direction facing, int part, int layer) {
        Data d = data(m, facing);
        // Layers at or above the computed span return empty even though the array holds a shape
        // for them; part must be 0 to 3 or the array access throws.
        return layer < d.layers ? d.parts[part][layer] : Shapes.empty();
    }

    /** The union of all the shapes of a machine (for the surrounding box). */
    public static VoxelShape whole(Machine m, Direction facing) {
        return data(m, facing).whole;
    }

    /** The machine vertical span (= number of usable layers). */
    public static int layers(Machine m) {
        // Reads the NORTH entry, building and caching it if needed, so the span is the one
        // computed for that facing.
        return data(m, Direction.NORTH).layers;
    }

    /** Whether this layer actually contains geometry for this column.
     *  Layer 0 is always considered present. */
    public static boolean present(Machine m, Direction facing, int part, int layer) {
        // For layer 0, build() puts a floor under an empty ground layer, so its shape is never
        // empty anyway.
        return layer == 0 || layer < layers(m) && shape(m, facing, part, layer).isEmpty() == false;
    }

    /**
     * The class lock guards both EnumMaps, which are not thread-safe. build() runs inside the
     * inner computeIfAbsent and calls cubes(), which re-enters the same lock and only changes
     * CUBES, not the map being computed.
     */
    private static synchronized Data data(Machine m, Direction facing) {
        return CACHE.computeIfAbsent(m, k -> new EnumMap<>(Direction.class))
                .computeIfAbsent(facing, f -> build(m, f));
    }

    private static synchronized List<double[]> cubes(Machine m) {
        return CUBES.computeIfAbsent(m, k -> {
            List<double[]> out = new ArrayList<>();
            // A missing resource leaves the list empty, and that empty list is cached, so every
            // layer then gets only the ground floor.
            try (InputStream in = MachineShapes.class.getResourceAsStream(
                    "/assets/foxdeathmod/geo/block/" + m.id + ".geo.json")) {
                if (in == null) return out;
                JsonObject root = JsonParser.parseReader(
                        new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                // Only the first geometry entry is read, and bones without a "cubes" array add
                // nothing.
                JsonArray bones = root.getAsJsonArray("minecraft:geometry")
                        .get(0).getAsJsonObject().getAsJsonArray("bones");
                for (JsonElement be : bones) {
                    JsonObject b = be.getAsJsonObject();
                    if (!b.has("cubes")) continue;
                    for (JsonElement ce : b.getAsJsonArray("cubes")) {
                        JsonObject c = ce.getAsJsonObject();
                        double[] origin = vec(c.getAsJsonArray("origin"));
                        double[] size = vec(c.getAsJsonArray("size"));
                        // x and z are shifted by 8 model units and y is kept; the values stay in
                        // model units until build() converts them.
                        double[] lo = {origin[0] - 8.0, origin[1], origin[2] - 8.0};
                        double[] hi = {origin[0] - 8.0 + size[0], origin[1] + size[1],
                                origin[2] - 8.0 + size[2]};
                        // Rotated cubes: we take the bounding box of the rotated corners.
                        if (c.has("rotation")) {
                            double[] rot = vec(c.getAsJsonArray("rotation"));
                            double[] pivot = vec(c.getAsJsonArray("pivot"));
                            // The ±1e9 sentinels are replaced by the first corner.
                            double[] mn = {1e9, 1e9, 1e9}, mx = {-1e9, -1e9, -1e9};
                            for (int i = 0; i < 8; i++) {
                                // Bits 0, 1 and 2 of i choose lo or hi for x, y and z, so i from 0
                                // to 7 visits all eight corners. The pivot gets the same x/z shift
                                // as the cube.
                                double[] corner = rotate(new double[]{((i & 1) == 0 ? lo[0] : hi[0]),
                                        ((i & 2) == 0 ? lo[1] : hi[1]), ((i & 4) == 0 ? lo[2] : hi[2])},
                                        new double[]{pivot[0] - 8.0, pivot[1], pivot[2] - 8.0}, rot);
                                for (int axis = 0; axis < 3; axis++) {
                                    mn[axis] = Math.min(mn[axis], corner[axis]);
                                    mx[axis] = Math.max(mx[axis], corner[axis]);
                                }
                            }
                            lo = mn;
                            hi = mx;
                        }
                        // The test uses the unrotated size, so a 4x1x0.1 cube (volume 0.4) or any
                        // zero-thickness plane is dropped after its rotation has been computed.
                        if (size[0] * size[1] * size[2] < 0.5) continue; // ignore near-empty cubes
                        out.add(new double[]{lo[0], lo[1], lo[2], hi[0], hi[1], hi[2]});
                    }
                }
            } catch (Exception e) {
                // After a parse error the cubes read so far stay in the list, and that partial
                // list is cached for this machine.
                LogUtils.getLogger().warn("Forme de la machine {} : modèle illisible ({})", m.id, e.toString());
            }
            return out;
        });
    }

    /**
     * Needs at least three numeric elements; otherwise it throws, which cubes() catches.
     */
    private static double[] vec(JsonArray a) {
        return new double[]{a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble()};
    }

    /** Bedrock rotation (x then y then z, in degrees) of a point relative to its pivot. */
    private static double[] rotate(double[] v, double[] pv, double[] deg) {
        // The point is moved relative to the pivot, turned about X, then Y, then Z, and moved
        // back. Changing the order changes the result for combined rotations.
        double x = v[0] - pv[0], y = v[1] - pv[1], z = v[2] - pv[2];
        double ax = Math.toRadians(deg[0]), ay = Math.toRadians(deg[1]), az = Math.toRadians(deg[2]);
        double y1 = y * Math.cos(ax) - z * Math.sin(ax), z1 = y * Math.sin(ax) + z * Math.cos(ax);
        y = y1; z = z1;
        double x2 = x * Math.cos(ay) + z * Math.sin(ay), z2 = -x * Math.sin(ay) + z * Math.cos(ay);
        x = x2; z = z2;
        double x3 = x * Math.cos(az) - y * Math.sin(az), y3 = x * Math.sin(az) + y * Math.cos(az);
        x = x3; y = y3;
        return new double[]{x + pv[0], y + pv[1], z + pv[2]};
    }

    private static Data build(Machine m, Direction facing) {
        List<double[]> boxes = new ArrayList<>();
        for (double[] c : cubes(m)) {
            // Each corner is converted on its own and min/max is taken again, because after
            // conversion corner1 may lie above corner2 on an axis.
            Vec3 corner1 = MachineSpots.toLocal(facing, new float[]{(float) c[0], (float) c[1], (float) c[2]});
            Vec3 corner2 = MachineSpots.toLocal(facing, new float[]{(float) c[3], (float) c[4], (float) c[5]});
            boxes.add(new double[]{Math.min(corner1.x, corner2.x), Math.min(corner1.y, corner2.y), Math.min(corner1.z, corner2.z),
                    Math.max(corner1.x, corner2.x), Math.max(corner1.y, corner2.y), Math.max(corner1.z, corner2.z)});
        }

        VoxelShape[][] parts = new VoxelShape[4][MAX_LAYERS];
        VoxelShape whole = Shapes.empty();
        int layers = 1; // an empty ground layer still exists

        double cell = 1.0 / RES; // size of a grid cell
        double vol = cell * cell * cell; // elemental volume of a cell

        for (int part = 0; part < 4; part++) {
            // The part's offset from the origin gives the column's block corner (bx, bz), and the
            // layer index gives its height by.
            BlockPos off = MachineBlock.partPos(BlockPos.ZERO, facing, part);
            for (int layer = 0; layer < MAX_LAYERS; layer++) {
                float[][][] acc = new float[RES][RES][RES]; // occupied fraction of each cell
                double bx = off.getX(), by = layer, bz = off.getZ();
                for (double[] q : boxes) {
                    // The box clipped to the column block.
                    double x0 = Math.max(q[0], bx), x1 = Math.min(q[3], bx + 1);
                    double y0 = Math.max(q[1], by), y1 = Math.min(q[4], by + 1);
                    double z0 = Math.max(q[2], bz), z1 = Math.min(q[5], bz + 1);
                    if (x0 >= x1 || y0 >= y1 || z0 >= z1) continue;
                    // Rasterization: overlap of the box with each cell it visits.
                    for (int i = (int) ((x0 - bx) * RES); i < Math.min(RES, Math.ceil((x1 - bx) * RES)); i++)
                        for (int j = (int) ((y0 - by) * RES); j < Math.min(RES, Math.ceil((y1 - by) * RES)); j++)
                            for (int k = (int) ((z0 - bz) * RES); k < Math.min(RES, Math.ceil((z1 - bz) * RES)); k++) {
                                // Example with bx = 0 and a box from x = 0.1 to 0.3: i runs 0 to
                                // ceil(2.4) - 1 = 2, and cell 0 gets an x overlap of 0.125 - 0.1 =
                                // 0.025, that is 0.2 of the cell width.
                                double cx0 = bx + i * cell, cy0 = by + j * cell, cz0 = bz + k * cell;
                                double ox = Math.min(x1, cx0 + cell) - Math.max(x0, cx0);
                                double oy = Math.min(y1, cy0 + cell) - Math.max(y0, cy0);
                                double oz = Math.min(z1, cz0 + cell) - Math.max(z0, cz0);
                                // Touching faces give a zero overlap and are not counted.
                                if (ox > 0 && oy > 0 && oz > 0)
                                    acc[i][j][k] += (float) (ox * oy * oz / vol);
                            }
                }
                // Conversion into aligned boxes (one run of filled cells along X => one
                // box), merged into a single shape.
                VoxelShape partShape = Shapes.empty();
                // For each (j, k) row, every maximal run of cells along X that reach FILL becomes
                // one box in the column's own 0 to 1 coordinates.
                for (int j = 0; j < RES; j++)
                    for (int k = 0; k < RES; k++)
                        for (int i = 0; i < RES; ) {
                            if (acc[i][j][k] < FILL) { i++; continue; }
                            // i1 stops at the first cell below FILL or at RES, and the loop
                            // resumes there, so each cell is covered once.
                            int i1 = i;
                            while (i1 < RES && acc[i1][j][k] >= FILL) i1++;
                            partShape = Shapes.or(partShape, Shapes.box(
                                    i * cell, j * cell, k * cell,
                                    i1 * cell, (j + 1) * cell, (k + 1) * cell));
                            i = i1;
                        }
                // optimize() merges the many run boxes into a simpler shape.
                partShape = partShape.optimize();
                // An empty ground layer gets a thin floor.
                if (layer == 0 && partShape.isEmpty())
                    partShape = Shapes.box(0, 0, 0, 1, 1.0 / RES, 1);
                parts[part][layer] = partShape;
                // Because of the floor, layer 0 always counts here, so every column adds at least
                // its ground layer to whole.
                if (!partShape.isEmpty()) {
                    layers = Math.max(layers, layer + 1);
                    // Moving the shape by the column offset and layer height puts whole in the
                    // same frame as partPos with BlockPos.ZERO.
                    whole = Shapes.or(whole, partShape.move(bx, by, bz));
                }
            }
        }
        // The Data is created once per facing and then served from CACHE.
        return new Data(parts, whole.optimize(), layers);
    }
}
