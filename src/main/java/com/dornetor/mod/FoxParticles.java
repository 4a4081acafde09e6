/*
 * Declares the mod's two particle types, frost breath and frost snowflake, in a deferred register
 * under the foxdeathmod namespace. The two holders only resolve after register has attached that
 * register to the mod event bus.
 */
package com.dornetor.mod;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Particules de la mod. */
public final class FoxParticles {
    private FoxParticles() {}

    public static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(Registries.PARTICLE_TYPE, "foxdeathmod");

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> FROST_BREATH =
            PARTICLES.register("frost_breath", () -> new SimpleParticleType(true));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> FROST_SNOWFLAKE =
            PARTICLES.register("frost_snowflake", () -> new SimpleParticleType(true));

    /**
     * This must run during mod construction, before the registry events fire, or neither particle
     * type is ever created.
     */
    public static void register(IEventBus bus) {
        PARTICLES.register(bus);
    }
}
