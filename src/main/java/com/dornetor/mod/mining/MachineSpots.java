/*
 * Turns machine reference points given in model pixels into block-local and world positions, and
 * block-local positions back into pixels. toLocal adds an 8-pixel shift to x and z, divides
 * everything by 16, negates x, then turns x and z about the block centre by the angle that
 * rotation returns for the facing; y is only scaled. toModel undoes these steps in reverse order,
 * and toWorld offsets toLocal's result by the main block. The per-machine tables come from
 * Map.ofEntries, so the maps cannot be modified, and get returns null for a missing machine, as
 * INPUT2 does for all but seven.
 */
package com.dornetor.mod.mining;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/**
 * Координаты точек машин в модельных пикселях и их перевод в координаты
 * блока ({@link #toLocal}), обратно ({@link #toModel}) и в мир ({@link #toWorld})
 * с учётом поворота по FACING.
 */
public final class MachineSpots {
    /** Сдвиг начала модельных координат, в пикселях. */
    private static final float SHIFT_X = 8.0F;
    /**
     * Same 8-pixel offset on the z axis: toLocal adds it before scaling and toModel subtracts it
     * after scaling, so the two methods must change together or round trips stop matching. Unlike
     * x, z is not negated, so before rotation model z grows in the same direction as the block's
     * local z.
     */
    private static final float SHIFT_Z = 8.0F;

    /**
     * No instances: every member is static and shared by all callers.
     */
    private MachineSpots() {}

    /** Градусы Y-вращения по FACING (N 0, E 270, S 180, W 90). */
    public static float rotation(Direction facing) {
        // toLocal and toModel both take their angle from here through Math.toRadians, and that
        // shared value keeps toModel the inverse of toLocal. Going NORTH, EAST, SOUTH, WEST, each
        // step is a quarter turn, with EAST at 270 rather than 90. This table together with the
        // signs of the sine terms below fixes which way points turn.
        return switch (facing) {
            case SOUTH -> 180f;
            case WEST -> 90f;
            case EAST -> 270f;
            // NORTH and any other constant, including UP and DOWN, fall here and leave points
            // unrotated. A null facing throws NullPointerException when the switch runs.
            default -> 0f;
        };
    }

    /** Точка в модельных пикселях → повёрнутый [0,1]³ блока (y — высота модели). */
    public static Vec3 toLocal(Direction facing, float[] p) {
        // p must hold at least three values (x, y, z in pixels). Extra values are ignored, fewer
        // throw ArrayIndexOutOfBoundsException, and a null array, such as the result of a table
        // lookup for a machine with no entry, throws NullPointerException. The shift is added
        // before dividing and x is then negated, so model x = -8 gives 0, the block's centre line,
        // and model x = 0 gives -0.5 before the turn.
        double x = -(p[0] + SHIFT_X) / 16.0;
        // Height is only scaled, 16 pixels to one block, so a point above 16 pixels lies above the
        // main block: CRUSH at 25 gives y = 1.5625.
        double y = p[1] / 16.0;
        double z = (p[2] + SHIFT_Z) / 16.0;
        // The angle is recomputed on every call, and toModel must use the same facing for its
        // inverse to hold.
        double a = Math.toRadians(rotation(facing));
        // These two lines turn (x, z) about the vertical axis with the matrix [cos, sin; -sin,
        // cos]. Worked with CRUSH {0, 25, -2}: x = -0.5, z = 0.375. NORTH (0°) keeps them, giving
        // local (0, 1.5625, 0.875). EAST (270°, cos 0, sin -1) gives rx = -0.375 and rz = -0.5, so
        // (0.125, 1.5625, 0.0). SOUTH gives (1.0, 1.5625, 0.125) and WEST gives (0.875, 1.5625,
        // 1.0).
        double rx = x * Math.cos(a) + z * Math.sin(a);
        // Math.sin and Math.cos of 90, 180 and 270 degrees are not exact zeros, so results can
        // carry errors near 1e-16. Compare outputs with a tolerance, not with equality.
        double rz = -x * Math.sin(a) + z * Math.cos(a);
        // Only the horizontal part is moved back from the centre. The result is not clamped, so
        // points outside the block footprint leave [0,1]. For example, BLAST_FURNACE OUT at z =
        // -20 pixels gives local z = -0.25 when facing NORTH.
        return new Vec3(0.5 + rx, y, 0.5 + rz);
    }

    /** Обратное преобразование повёрнутого [0,1]³ блока → модельные пиксели. */
    public static float[] toModel(Direction facing, Vec3 local) {
        // Centres the horizontal coordinates first, because toLocal turned them about (0.5, 0.5).
        // y needs no centring because it was never rotated.
        double rx = local.x - 0.5, rz = local.z - 0.5;
        double a = Math.toRadians(rotation(facing));
        // Applies the transposed matrix [cos, -sin; sin, cos], which inverts the turn in toLocal.
        // Traced for EAST with local (0.125, 1.5625, 0.0): rx = -0.375 and rz = -0.5, so x = -0.5
        // and z = 0.375.
        double x = rx * Math.cos(a) - rz * Math.sin(a);
        // For NORTH (angle 0) both lines reduce to x = rx and z = rz.
        double z = rx * Math.sin(a) + rz * Math.cos(a);
        // Reverses the scaling and shifts with pixel x = -16x - 8 and z = 16z - 8, so the trace
        // above returns {0, 25, -2}. Values are narrowed to float, so a round trip matches only to
        // float precision plus the trigonometric error noted in toLocal.
        return new float[] { (float) (-x * 16.0 - SHIFT_X), (float) (local.y * 16.0), (float) (z * 16.0 - SHIFT_Z) };
    }

    /** Абсолютная мировая точка относительно главного блока машины. */
    public static Vec3 toWorld(BlockPos main, Direction facing, float[] p) {
        // Adds the integer corner of the main block to the local point. For example, main at (10,
        // 64, -5) facing NORTH with CRUSH gives (10, 65.5625, -4.125). Any failure on a short or
        // null p comes from toLocal.
        return toLocal(facing, p).add(main.getX(), main.getY(), main.getZ());
    }

    /** Точка дробления, в модельных пикселях. */
    public static final float[] CRUSH = { 0.0f, 25.0f, -2.0f };

    /** Точка входа сырья. */
    public static final Map<Machine, float[]> INPUT = Map.ofEntries(
        Map.entry(Machine.SAWMILL, new float[]{ 12.5f, 8.6f, 12.5f }),
        Map.entry(Machine.WOOD_KILN, new float[]{ -1.5f, 6.3f, -14.5f }),
        Map.entry(Machine.CARPENTER_BENCH, new float[]{ 2.0f, 17.3f, -2.5f }),
        Map.entry(Machine.TAILOR_BENCH, new float[]{ -2.0f, 16.6f, -3.0f }),
        Map.entry(Machine.TANNER_BENCH, new float[]{ -2.0f, 16.6f, -3.0f }),
        Map.entry(Machine.WIRE_BENCH, new float[]{ -2.0f, 16.6f, -3.0f }),
        Map.entry(Machine.LATHE_PRESS, new float[]{ -2.0f, 16.6f, -3.0f }),
        Map.entry(Machine.ASSEMBLY_BENCH, new float[]{ -2.0f, 16.6f, -3.0f }),
        Map.entry(Machine.PRECISION_BENCH, new float[]{ -2.0f, 16.6f, -3.0f }),
        Map.entry(Machine.STEAM_WORKSHOP, new float[]{ -2.0f, 16.6f, -3.0f }),
        Map.entry(Machine.STEAM_ENGINE, new float[]{ -12.0f, 6.0f, -14.0f }),
        Map.entry(Machine.INCUBATOR, new float[]{ 13.0f, 6.6f, -13.0f }),
        Map.entry(Machine.GREENHOUSE, new float[]{ 0.0f, 13.0f, 2.0f }),
        Map.entry(Machine.PREPARER, new float[]{ 2.0f, 15.2f, -4.0f }),
        Map.entry(Machine.ALEMBIC, new float[]{ -12.5f, 8.8f, 11.5f }),
        Map.entry(Machine.FLASK_MIXER, new float[]{ -11.0f, 16.6f, -11.0f }),
        Map.entry(Machine.ATHANOR, new float[]{ 12.5f, 7.5f, -12.5f }),
        Map.entry(Machine.CRUSHER, new float[]{ 0.0f, 30.0f, 0.0f }),
        Map.entry(Machine.SMELTER, new float[]{ 10.0f, 9.5f, -13.5f }),
        Map.entry(Machine.ALLOY_FURNACE, new float[]{ -10.0f, 31.5f, 2.0f }),
        Map.entry(Machine.BLAST_FURNACE, new float[]{ -8.5f, 50.5f, 0.0f }),
        Map.entry(Machine.CONVERTER, new float[]{ 0.0f, 28.0f, 0.0f }),
        Map.entry(Machine.BLOWER, new float[]{ 0.0f, 40.0f, 0.0f }),
        Map.entry(Machine.FORGE, new float[]{ 8.5f, 17.5f, -8.5f }),
        Map.entry(Machine.QUENCH_TANK, new float[]{ -3.0f, 17.5f, 0.0f }),
        Map.entry(Machine.ELECTROLYZER, new float[]{ -7.0f, 26.5f, 2.0f }),
        Map.entry(Machine.COAL_GENERATOR, new float[]{ -10.0f, 6.0f, -14.0f }),
        Map.entry(Machine.SOLAR_PANEL, new float[]{ 0.0f, 20.0f, 0.0f }),
        Map.entry(Machine.SPINNING_WHEEL, new float[]{ -8.5f, 26.0f, 4.0f }),
        Map.entry(Machine.WEAVING_LOOM, new float[]{ 14.0f, 11.0f, 12.0f }),
        Map.entry(Machine.ARCANE_INFUSER, new float[]{ 0.0f, 17.0f, 0.0f }),
        Map.entry(Machine.TEXTILE_PRESS, new float[]{ -11.0f, 11.5f, -11.5f }),
        Map.entry(Machine.ELECTRIC_WEAVER, new float[]{ 0.0f, 14.0f, 9.0f }),
        Map.entry(Machine.DRYING_RACK, new float[]{ -9.5f, 7.0f, -12.0f }),
        Map.entry(Machine.TANNING_VAT, new float[]{ -10.0f, 7.5f, -12.0f }),
        Map.entry(Machine.CURRYING_PRESS, new float[]{ -11.0f, 11.5f, 13.0f }),
        Map.entry(Machine.LAMINATION_PRESS, new float[]{ -11.0f, 8.5f, -12.0f })
    );

    /** Вторая точка входа у машин с двумя входами. */
    public static final Map<Machine, float[]> INPUT2 = Map.ofEntries(
        Map.entry(Machine.ALLOY_FURNACE, new float[]{ 10.0f, 31.5f, 2.0f }),
        Map.entry(Machine.BLAST_FURNACE, new float[]{ 8.5f, 50.5f, 0.0f }),
        Map.entry(Machine.TEXTILE_PRESS, new float[]{ 11.0f, 10.0f, -11.5f }),
        Map.entry(Machine.ELECTRIC_WEAVER, new float[]{ -11.0f, 7.5f, -12.0f }),
        Map.entry(Machine.DRYING_RACK, new float[]{ 12.5f, 9.5f, -12.5f }),
        Map.entry(Machine.CURRYING_PRESS, new float[]{ 11.0f, 10.5f, 13.0f }),
        Map.entry(Machine.LAMINATION_PRESS, new float[]{ 10.5f, 7.5f, -12.5f })
    );

    /** Точка выхода результата. */
    public static final Map<Machine, float[]> OUT = Map.ofEntries(
        Map.entry(Machine.SAWMILL, new float[]{ -10.0f, 7.2f, -13.0f }),
        Map.entry(Machine.WOOD_KILN, new float[]{ 0.0f, 19.8f, -5.0f }),
        Map.entry(Machine.CARPENTER_BENCH, new float[]{ 11.0f, 8.2f, -13.5f }),
        Map.entry(Machine.TAILOR_BENCH, new float[]{ -10.5f, 9.2f, -13.0f }),
        Map.entry(Machine.TANNER_BENCH, new float[]{ -10.5f, 7.5f, -13.0f }),
        Map.entry(Machine.WIRE_BENCH, new float[]{ -10.5f, 9.2f, -13.0f }),
        Map.entry(Machine.LATHE_PRESS, new float[]{ -10.5f, 9.2f, -13.0f }),
        Map.entry(Machine.ASSEMBLY_BENCH, new float[]{ -10.5f, 9.2f, -13.0f }),
        Map.entry(Machine.PRECISION_BENCH, new float[]{ -10.5f, 9.2f, -13.0f }),
        Map.entry(Machine.STEAM_WORKSHOP, new float[]{ -10.5f, 9.2f, -13.0f }),
        Map.entry(Machine.STEAM_ENGINE, new float[]{ -12.0f, 6.0f, -14.0f }),
        Map.entry(Machine.INCUBATOR, new float[]{ 0.0f, 8.5f, -14.6f }),
        Map.entry(Machine.GREENHOUSE, new float[]{ -11.0f, 7.0f, -11.0f }),
        Map.entry(Machine.PREPARER, new float[]{ -11.0f, 4.5f, -12.5f }),
        Map.entry(Machine.ALEMBIC, new float[]{ 8.0f, 4.0f, -12.0f }),
        Map.entry(Machine.FLASK_MIXER, new float[]{ 10.5f, 14.5f, -11.0f }),
        Map.entry(Machine.ATHANOR, new float[]{ -11.0f, 10.0f, -13.0f }),
        Map.entry(Machine.CRUSHER, new float[]{ 0.0f, 5.5f, -17.0f }),
        Map.entry(Machine.SMELTER, new float[]{ -9.0f, 6.0f, -13.5f }),
        Map.entry(Machine.ALLOY_FURNACE, new float[]{ 0.0f, 6.2f, -13.0f }),
        Map.entry(Machine.BLAST_FURNACE, new float[]{ 0.0f, 5.5f, -20.0f }),
        Map.entry(Machine.CONVERTER, new float[]{ 0.0f, 5.5f, -14.5f }),
        Map.entry(Machine.BLOWER, new float[]{ 0.0f, 40.0f, 0.0f }),
        Map.entry(Machine.FORGE, new float[]{ 1.0f, 5.0f, -14.5f }),
        Map.entry(Machine.QUENCH_TANK, new float[]{ 12.0f, 3.5f, -6.0f }),
        Map.entry(Machine.ELECTROLYZER, new float[]{ 0.0f, 6.2f, -11.5f }),
        Map.entry(Machine.COAL_GENERATOR, new float[]{ -10.0f, 6.0f, -14.0f }),
        Map.entry(Machine.SOLAR_PANEL, new float[]{ 0.0f, 20.0f, 0.0f }),
        Map.entry(Machine.SPINNING_WHEEL, new float[]{ -9.5f, 7.5f, -11.5f }),
        Map.entry(Machine.WEAVING_LOOM, new float[]{ 0.0f, 15.0f, -8.0f }),
        Map.entry(Machine.ARCANE_INFUSER, new float[]{ -10.0f, 5.5f, -12.5f }),
        Map.entry(Machine.TEXTILE_PRESS, new float[]{ 0.0f, 10.5f, 0.0f }),
        Map.entry(Machine.ELECTRIC_WEAVER, new float[]{ 0.0f, 13.8f, -7.0f }),
        Map.entry(Machine.DRYING_RACK, new float[]{ 0.0f, 20.0f, -5.5f }),
        Map.entry(Machine.TANNING_VAT, new float[]{ 10.0f, 7.0f, -12.0f }),
        Map.entry(Machine.CURRYING_PRESS, new float[]{ 0.0f, 5.8f, -12.5f }),
        Map.entry(Machine.LAMINATION_PRESS, new float[]{ 0.0f, 10.5f, 0.0f })
    );

    /** Точка дыма. */
    public static final Map<Machine, float[]> SMOKE = Map.ofEntries(
        Map.entry(Machine.SAWMILL, new float[]{ 0.0f, 20.0f, 0.0f }),
        Map.entry(Machine.WOOD_KILN, new float[]{ 8.5f, 41.0f, 6.5f }),
        Map.entry(Machine.CARPENTER_BENCH, new float[]{ 0.0f, 24.0f, 0.0f }),
        Map.entry(Machine.TAILOR_BENCH, new float[]{ 0.0f, 24.0f, 0.0f }),
        Map.entry(Machine.TANNER_BENCH, new float[]{ 0.0f, 24.0f, 0.0f }),
        Map.entry(Machine.WIRE_BENCH, new float[]{ 0.0f, 24.0f, 0.0f }),
        Map.entry(Machine.LATHE_PRESS, new float[]{ 0.0f, 24.0f, 0.0f }),
        Map.entry(Machine.ASSEMBLY_BENCH, new float[]{ 0.0f, 24.0f, 0.0f }),
        Map.entry(Machine.PRECISION_BENCH, new float[]{ 0.0f, 24.0f, 0.0f }),
        Map.entry(Machine.STEAM_WORKSHOP, new float[]{ 0.0f, 24.0f, 0.0f }),
        Map.entry(Machine.STEAM_ENGINE, new float[]{ -10.5f, 46.0f, -0.5f }),
        Map.entry(Machine.INCUBATOR, new float[]{ 0.0f, 38.0f, 0.0f }),
        Map.entry(Machine.GREENHOUSE, new float[]{ 0.0f, 33.0f, 2.0f }),
        Map.entry(Machine.PREPARER, new float[]{ 0.0f, 28.0f, 0.0f }),
        Map.entry(Machine.ALEMBIC, new float[]{ -6.5f, 26.0f, 0.5f }),
        Map.entry(Machine.FLASK_MIXER, new float[]{ 0.0f, 22.0f, -4.0f }),
        Map.entry(Machine.ATHANOR, new float[]{ 0.0f, 36.0f, 0.0f }),
        Map.entry(Machine.CRUSHER, new float[]{ 0.0f, 32.0f, 0.0f }),
        Map.entry(Machine.SMELTER, new float[]{ 8.5f, 45.0f, 9.5f }),
        Map.entry(Machine.ALLOY_FURNACE, new float[]{ 0.0f, 33.0f, 2.0f }),
        Map.entry(Machine.BLAST_FURNACE, new float[]{ 0.0f, 64.0f, 0.0f }),
        Map.entry(Machine.CONVERTER, new float[]{ 0.0f, 36.0f, 0.0f }),
        Map.entry(Machine.BLOWER, new float[]{ 0.0f, 40.0f, 0.0f }),
        Map.entry(Machine.FORGE, new float[]{ -6.0f, 48.0f, 6.0f }),
        Map.entry(Machine.QUENCH_TANK, new float[]{ -3.0f, 19.0f, 0.0f }),
        Map.entry(Machine.ELECTROLYZER, new float[]{ 0.0f, 30.0f, 2.0f }),
        Map.entry(Machine.COAL_GENERATOR, new float[]{ -9.0f, 43.0f, 10.0f }),
        Map.entry(Machine.SOLAR_PANEL, new float[]{ 0.0f, 22.0f, 0.0f }),
        Map.entry(Machine.SPINNING_WHEEL, new float[]{ 0.0f, 30.0f, 0.0f }),
        Map.entry(Machine.WEAVING_LOOM, new float[]{ 0.0f, 30.0f, 0.0f }),
        Map.entry(Machine.ARCANE_INFUSER, new float[]{ 0.0f, 26.0f, 0.0f }),
        Map.entry(Machine.TEXTILE_PRESS, new float[]{ 0.0f, 36.0f, 0.0f }),
        Map.entry(Machine.ELECTRIC_WEAVER, new float[]{ 0.0f, 26.0f, 0.0f }),
        Map.entry(Machine.DRYING_RACK, new float[]{ 0.0f, 14.0f, 2.0f }),
        Map.entry(Machine.TANNING_VAT, new float[]{ 0.0f, 20.0f, 3.0f }),
        Map.entry(Machine.CURRYING_PRESS, new float[]{ 0.0f, 22.0f, 0.0f }),
        Map.entry(Machine.LAMINATION_PRESS, new float[]{ 0.0f, 40.0f, 0.0f })
    );

    /** Точка огня. */
    public static final Map<Machine, float[]> FIRE = Map.ofEntries(
        Map.entry(Machine.SAWMILL, new float[]{ 0.0f, 14.0f, 0.0f }),
        Map.entry(Machine.WOOD_KILN, new float[]{ 0.0f, 5.0f, -12.0f }),
        Map.entry(Machine.CARPENTER_BENCH, new float[]{ 0.0f, 17.0f, -2.0f }),
        Map.entry(Machine.TAILOR_BENCH, new float[]{ 0.0f, 17.0f, -2.0f }),
        Map.entry(Machine.TANNER_BENCH, new float[]{ 0.0f, 17.0f, -2.0f }),
        Map.entry(Machine.WIRE_BENCH, new float[]{ 0.0f, 17.0f, -2.0f }),
        Map.entry(Machine.LATHE_PRESS, new float[]{ 0.0f, 17.0f, -2.0f }),
        Map.entry(Machine.ASSEMBLY_BENCH, new float[]{ 0.0f, 17.0f, -2.0f }),
        Map.entry(Machine.PRECISION_BENCH, new float[]{ 0.0f, 17.0f, -2.0f }),
        Map.entry(Machine.STEAM_WORKSHOP, new float[]{ 0.0f, 17.0f, -2.0f }),
        Map.entry(Machine.STEAM_ENGINE, new float[]{ -6.5f, 8.0f, -12.0f }),
        Map.entry(Machine.INCUBATOR, new float[]{ 0.0f, 20.0f, 0.0f }),
        Map.entry(Machine.GREENHOUSE, new float[]{ 0.0f, 16.0f, 2.0f }),
        Map.entry(Machine.PREPARER, new float[]{ -6.5f, 17.0f, -2.5f }),
        Map.entry(Machine.ALEMBIC, new float[]{ -6.5f, 5.0f, -6.0f }),
        Map.entry(Machine.FLASK_MIXER, new float[]{ 0.0f, 16.0f, -4.0f }),
        Map.entry(Machine.ATHANOR, new float[]{ 0.0f, 5.0f, -9.0f }),
        Map.entry(Machine.CRUSHER, new float[]{ 0.0f, 6.0f, -10.0f }),
        Map.entry(Machine.SMELTER, new float[]{ 0.0f, 7.5f, -11.0f }),
        Map.entry(Machine.ALLOY_FURNACE, new float[]{ 0.0f, 6.0f, -10.5f }),
        Map.entry(Machine.BLAST_FURNACE, new float[]{ 0.0f, 7.0f, -14.0f }),
        Map.entry(Machine.CONVERTER, new float[]{ 0.0f, 29.0f, 0.0f }),
        Map.entry(Machine.BLOWER, new float[]{ 0.0f, 40.0f, 0.0f }),
        Map.entry(Machine.FORGE, new float[]{ 8.5f, 18.0f, -8.5f }),
        Map.entry(Machine.QUENCH_TANK, new float[]{ -3.0f, 17.0f, 0.0f }),
        Map.entry(Machine.ELECTROLYZER, new float[]{ 0.0f, 24.0f, 2.0f }),
        Map.entry(Machine.COAL_GENERATOR, new float[]{ -3.0f, 8.0f, -13.0f }),
        Map.entry(Machine.SOLAR_PANEL, new float[]{ 0.0f, 22.0f, 0.0f }),
        Map.entry(Machine.SPINNING_WHEEL, new float[]{ -4.0f, 13.0f, 4.0f }),
        Map.entry(Machine.WEAVING_LOOM, new float[]{ 0.0f, 12.0f, 0.0f }),
        Map.entry(Machine.ARCANE_INFUSER, new float[]{ 0.0f, 17.0f, 0.0f }),
        Map.entry(Machine.TEXTILE_PRESS, new float[]{ 0.0f, 10.0f, 0.0f }),
        Map.entry(Machine.ELECTRIC_WEAVER, new float[]{ 0.0f, 12.0f, 0.0f }),
        Map.entry(Machine.DRYING_RACK, new float[]{ 0.0f, 9.0f, 2.0f }),
        Map.entry(Machine.TANNING_VAT, new float[]{ -1.0f, 15.8f, 3.0f }),
        Map.entry(Machine.CURRYING_PRESS, new float[]{ 0.0f, 16.0f, 0.0f }),
        Map.entry(Machine.LAMINATION_PRESS, new float[]{ 0.0f, 12.0f, 0.0f })
    );

    /** Высота подписи над машиной, в модельных пикселях. */
    public static final Map<Machine, Float> LABEL_Y = Map.ofEntries(
        Map.entry(Machine.SAWMILL, 24.0f),
        Map.entry(Machine.WOOD_KILN, 42.0f),
        Map.entry(Machine.CARPENTER_BENCH, 32.0f),
        Map.entry(Machine.TAILOR_BENCH, 32.0f),
        Map.entry(Machine.TANNER_BENCH, 34.0f),
        Map.entry(Machine.WIRE_BENCH, 34.0f),
        Map.entry(Machine.LATHE_PRESS, 34.0f),
        Map.entry(Machine.ASSEMBLY_BENCH, 34.0f),
        Map.entry(Machine.PRECISION_BENCH, 34.0f),
        Map.entry(Machine.STEAM_WORKSHOP, 34.0f),
        Map.entry(Machine.STEAM_ENGINE, 48.0f),
        Map.entry(Machine.INCUBATOR, 40.0f),
        Map.entry(Machine.GREENHOUSE, 35.0f),
        Map.entry(Machine.PREPARER, 31.0f),
        Map.entry(Machine.ALEMBIC, 30.0f),
        Map.entry(Machine.FLASK_MIXER, 28.0f),
        Map.entry(Machine.ATHANOR, 40.0f),
        Map.entry(Machine.CRUSHER, 37.0f),
        Map.entry(Machine.SMELTER, 49.0f),
        Map.entry(Machine.ALLOY_FURNACE, 38.0f),
        Map.entry(Machine.BLAST_FURNACE, 67.0f),
        Map.entry(Machine.CONVERTER, 50.0f),
        Map.entry(Machine.BLOWER, 37.0f),
        Map.entry(Machine.FORGE, 51.0f),
        Map.entry(Machine.QUENCH_TANK, 39.0f),
        Map.entry(Machine.ELECTROLYZER, 41.0f),
        Map.entry(Machine.COAL_GENERATOR, 45.0f),
        Map.entry(Machine.SOLAR_PANEL, 30.0f),
        Map.entry(Machine.SPINNING_WHEEL, 34.0f),
        Map.entry(Machine.WEAVING_LOOM, 34.0f),
        Map.entry(Machine.ARCANE_INFUSER, 30.0f),
        Map.entry(Machine.TEXTILE_PRESS, 42.0f),
        Map.entry(Machine.ELECTRIC_WEAVER, 30.0f),
        Map.entry(Machine.DRYING_RACK, 32.0f),
        Map.entry(Machine.TANNING_VAT, 30.0f),
        Map.entry(Machine.CURRYING_PRESS, 28.0f),
        Map.entry(Machine.LAMINATION_PRESS, 44.0f)
    );
}
