// Stand-in for Minecraft's renderer (com.mojang.blaze3d.shaders.AbstractUniform): holds only what this mod calls.
package com.mojang.blaze3d.shaders;

public class AbstractUniform {
    protected final float[] values = new float[16];
    protected int count;

    /**
     * Stores the values here, while Minecraft's AbstractUniform ignores every set call.
     */
    public void set(float x) {
        put(x);
    }

    public void set(float x, float y) {
        put(x, y);
    }

    public void set(float x, float y, float z) {
        put(x, y, z);
    }

    public void set(float x, float y, float z, float w) {
        put(x, y, z, w);
    }

    private void put(float... v) {
        System.arraycopy(v, 0, values, 0, v.length);
        count = v.length;
    }

    public float[] values() {
        return java.util.Arrays.copyOf(values, count);
    }
}
