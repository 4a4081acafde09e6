// Stand-in for Minecraft (net.minecraft.util.valueproviders.ConstantFloat): holds only what this mod calls.
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

public class ConstantFloat {
    private final float value;

    private ConstantFloat(float value) { this.value = value; }

    public static ConstantFloat of(float value) { return new ConstantFloat(value); }

    public float getValue() { return value; }
    public float sample(RandomSource random) { return value; }

    @Override
    public String toString() { return Float.toString(value); }
}
