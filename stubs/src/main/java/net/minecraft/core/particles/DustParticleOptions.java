// Stand-in for Minecraft (net.minecraft.core.particles.DustParticleOptions): holds only what this mod calls.
package net.minecraft.core.particles;

import org.joml.Vector3f;

public class DustParticleOptions implements net.minecraft.core.particles.ParticleOptions {
    private final Vector3f color;
    private final float scale;

    public DustParticleOptions(Vector3f color, float scale) {
        this.color = color;
        // The scale is kept exactly as given here, while Minecraft clamps it to between 0.01 and
        // 4.
        this.scale = scale;
    }

    public Vector3f getColor() { return color; }
    public float getScale() { return scale; }
    @Override public ParticleType<DustParticleOptions> getType() { return ParticleTypes.DUST; }
}
