/*
 * Density function that depends only on horizontal distance from a centre point: 1 within radius
 * inner, 0 from outer on, and a smoothstep curve between them. MAP_CODEC reads the centre as
 * optional, defaulting to 0,0, and requires both radii. register must be given the mod bus so the
 * "radial" type exists before world generation data is decoded.
 */
package com.dornetor.mod.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.registries.Registries;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Fonction de densité RADIALE : 1 jusqu'à {@code inner}, 0 au-delà de
 * {@code outer}, avec une transition SMOOTHSTEP entre les deux.
 * Type enregistré sous "foxdeathmod:radial".
 */
public record RadialDensity(double centerX, double centerZ,
                            double inner, double outer)
        implements DensityFunction.SimpleFunction {

    public static final MapCodec<RadialDensity> MAP_CODEC =
            RecordCodecBuilder.mapCodec(i -> i.group(
                    Codec.DOUBLE.optionalFieldOf("center_x", 0.0)
                            .forGetter(RadialDensity::centerX),
                    Codec.DOUBLE.optionalFieldOf("center_z", 0.0)
                            .forGetter(RadialDensity::centerZ),
                    Codec.DOUBLE.fieldOf("inner")
                            .forGetter(RadialDensity::inner),
                    Codec.DOUBLE.fieldOf("outer")
                            .forGetter(RadialDensity::outer)
            ).apply(i, RadialDensity::new));

    public static final KeyDispatchDataCodec<RadialDensity> CODEC =
            KeyDispatchDataCodec.of(MAP_CODEC);

    private static final DeferredRegister<MapCodec<? extends DensityFunction>>
            TYPES = DeferredRegister.create(
            Registries.DENSITY_FUNCTION_TYPE, "foxdeathmod");

    static {
        // The entry is added when the class loads, which always happens before register(bus) can
        // run.
        TYPES.register("radial", () -> MAP_CODEC);
    }

    public static void register(IEventBus bus) {
        TYPES.register(bus);
    }

    @Override
    public double compute(DensityFunction.FunctionContext ctx) {
        // Y is ignored, so the value is constant down every column.
        double dx = ctx.blockX() - centerX;
        double dz = ctx.blockZ() - centerZ;
        double d = Math.sqrt(dx * dx + dz * dz);
        if (d <= inner) return 1.0;
        if (d >= outer) return 0.0;
        // t runs from 1 at inner to 0 at outer. With inner=100, outer=200 and d=150, t=0.5 and the
        // result is 0.25·2=0.5; at d=175, t=0.25 and the result is 0.15625.
        double t = 1.0 - (d - inner) / (outer - inner);
        return t * t * (3.0 - 2.0 * t);
    }

    /**
     * minValue and maxValue declare the 0..1 range that compute returns.
     */
    @Override
    public double minValue() { return 0.0; }

    @Override
    public double maxValue() { return 1.0; }

    @Override
    public KeyDispatchDataCodec<? extends DensityFunction> codec() {
        return CODEC;
    }
}
