// Stand-in for Minecraft (net.minecraft.world.level.levelgen.synth.ImprovedNoise): holds only what this mod calls.
package net.minecraft.world.level.levelgen.synth;

import net.minecraft.util.RandomSource;

/** Perlin noise over a permutation drawn from the random source. */
public final class ImprovedNoise {
    private final byte[] p = new byte[256];
    public final double xo;
    public final double yo;
    public final double zo;

    public ImprovedNoise(RandomSource random) {
        xo = random.nextDouble() * 256.0;
        yo = random.nextDouble() * 256.0;
        zo = random.nextDouble() * 256.0;
        for (int i = 0; i < 256; i++) p[i] = (byte) i;
        for (int i = 0; i < 256; i++) {
            int j = random.nextInt(256 - i);
            byte b = p[i];
            p[i] = p[i + j];
            p[i + j] = b;
        }
    }

    private int perm(int i) {
        return p[i & 255] & 255;
    }

    private static double grad(int hash, double x, double y, double z) {
        int h = hash & 15;
        double u = h < 8 ? x : y;
        double v = h < 4 ? y : h == 12 || h == 14 ? x : z;
        return ((h & 1) == 0 ? u : -u) + ((h & 2) == 0 ? v : -v);
    }

    private static double fade(double t) {
        return t * t * t * (t * (t * 6.0 - 15.0) + 10.0);
    }

    private static double lerp(double t, double a, double b) {
        return a + t * (b - a);
    }

    /** Noise in about -1..1 at a point. */
    public double noise(double x, double y, double z) {
        double dx = x + xo, dy = y + yo, dz = z + zo;
        int X = (int) Math.floor(dx), Y = (int) Math.floor(dy), Z = (int) Math.floor(dz);
        dx -= X;
        dy -= Y;
        dz -= Z;
        double u = fade(dx), v = fade(dy), w = fade(dz);
        int a = perm(X) + Y, aa = perm(a) + Z, ab = perm(a + 1) + Z;
        int b = perm(X + 1) + Y, ba = perm(b) + Z, bb = perm(b + 1) + Z;
        return lerp(w,
                lerp(v, lerp(u, grad(perm(aa), dx, dy, dz), grad(perm(ba), dx - 1, dy, dz)),
                        lerp(u, grad(perm(ab), dx, dy - 1, dz), grad(perm(bb), dx - 1, dy - 1, dz))),
                lerp(v, lerp(u, grad(perm(aa + 1), dx, dy, dz - 1), grad(perm(ba + 1), dx - 1, dy, dz - 1)),
                        lerp(u, grad(perm(ab + 1), dx, dy - 1, dz - 1), grad(perm(bb + 1), dx - 1, dy - 1, dz - 1))));
    }
}
