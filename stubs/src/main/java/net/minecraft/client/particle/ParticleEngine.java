// Stand-in for Minecraft (net.minecraft.client.particle.ParticleEngine): holds only what this mod calls
// (the factory taken by RegisterParticleProvidersEvent.registerSpriteSet).
package net.minecraft.client.particle;

import net.minecraft.core.particles.ParticleOptions;

public class ParticleEngine {
    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }
}
