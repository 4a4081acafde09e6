/*
 * Registers two client-side frost particle kinds, a breath and a snowflake, that share one
 * particle class and differ only in base size and base lifetime. Each registration hands a
 * provider the animated sprite set, and the provider builds a particle with the spawn position,
 * velocity and those two parameters. The particle randomises its lifetime, size and starting
 * rotation once, then on each tick spins, advances its sprite frame and fades.
 */
package com.dornetor.mod.client.particle;

import com.dornetor.mod.FoxParticles;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

/**
 * Particules de givre : souffle (grand quad, vie courte) et flocon (petit quad, vie plus longue).
 * La vélocité de départ est reprise telle quelle, sans gravité ni collision.
 */
public final class FrostParticles {

    private FrostParticles() {
    }

    /**
     * Breath gets a large quad and a short base life (16 ticks); snowflake gets a smaller quad and
     * a longer base life (24 ticks).
     */
    public static void register(RegisterParticleProvidersEvent e) {
        e.registerSpriteSet(FoxParticles.FROST_BREATH.get(),
                sprites -> new FrostParticles.Provider(sprites, 1.6f, 16));
        e.registerSpriteSet(FoxParticles.FROST_SNOWFLAKE.get(),
                sprites -> new FrostParticles.Provider(sprites, 0.6f, 24));
    }

    private record Provider(SpriteSet sprites, float size, int life)
            implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level,
                                       double x, double y, double z, double vx, double vy, double vz) {
            return new FrostParticles.Frost(level, x, y, z, vx, vy, vz, sprites, size, life);
        }
    }

    private static final class Frost extends TextureSheetParticle {
        private final SpriteSet sprites;

        Frost(ClientLevel level, double x, double y, double z, double vx, double vy, double vz,
              SpriteSet sprites, float size, int life) {
            super(level, x, y, z, vx, vy, vz);
            this.sprites = sprites;
            // The spawn velocity is written back after the base constructor so it is used exactly
            // as passed.
            this.xd = vx;
            this.yd = vy;
            this.zd = vz;
            this.gravity = 0.0f;
            // The base particle tick multiplies velocity by this factor each tick, so motion slows
            // even without gravity.
            this.friction = 0.92f;
            this.hasPhysics = false;
            // Adds up to a third of the base life: with 16, nextInt(6) gives a lifetime of 16 to
            // 21 ticks; with 24, nextInt(9) gives 24 to 32.
            this.lifetime = life + this.random.nextInt(life / 3 + 1);
            // Scales the base size by 0.8 to 1.2, so a breath quad of 1.6 ends up between 1.28 and
            // 1.92.
            this.quadSize = size * (0.8f + this.random.nextFloat() * 0.4f);
            this.roll = this.oRoll = this.random.nextFloat() * 6.28f;
            // The lifetime must be set before this call because the frame is chosen from age
            // relative to lifetime.
            setSpriteFromAge(sprites);
        }

        @Override
        public void tick() {
            super.tick();
            setSpriteFromAge(this.sprites);
            // Storing the previous roll before adding 0.05 rad lets rendering interpolate a smooth
            // spin between ticks.
            this.oRoll = this.roll;
            this.roll += 0.05f;
            float life = (float) this.age / (float) this.lifetime;
            // Alpha stays at 1 for the first 40% of the life, then falls linearly to 0.4 at the
            // end (1.4 - 1.0), so the particle never becomes fully transparent.
            this.alpha = Math.min(1.0f, 1.4f - life);
        }

        @Override
        public ParticleRenderType getRenderType() {
            return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
        }
    }

}
