// Stand-in for Minecraft (net.minecraft.client.particle.ParticleRenderType): holds only what this mod calls.
package net.minecraft.client.particle;

public class ParticleRenderType {
    public static final ParticleRenderType PARTICLE_SHEET_TRANSLUCENT = new ParticleRenderType("PARTICLE_SHEET_TRANSLUCENT");

    private final String name;

    public ParticleRenderType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
