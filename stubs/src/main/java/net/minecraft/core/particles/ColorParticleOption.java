// Stand-in for Minecraft (net.minecraft.core.particles.ColorParticleOption): holds only what this mod calls.
package net.minecraft.core.particles;

public class ColorParticleOption implements net.minecraft.core.particles.ParticleOptions {
    private final ParticleType<ColorParticleOption> type;
    private final int argb;

    private ColorParticleOption(ParticleType<ColorParticleOption> type, int argb) {
        this.type = type;
        this.argb = argb;
    }

    public static ColorParticleOption create(ParticleType<ColorParticleOption> type, int argb) { return new ColorParticleOption(type, argb); }

    @Override public ParticleType<ColorParticleOption> getType() { return type; }
    public float getRed() { return (argb >> 16 & 255) / 255f; }
    public float getGreen() { return (argb >> 8 & 255) / 255f; }
    public float getBlue() { return (argb & 255) / 255f; }
    public float getAlpha() { return (argb >>> 24) / 255f; }
}
