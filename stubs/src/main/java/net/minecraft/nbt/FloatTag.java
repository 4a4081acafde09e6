// Stand-in for Minecraft (net.minecraft.nbt.FloatTag): holds only what this mod calls.
package net.minecraft.nbt;

public class FloatTag extends NumericTag {
    private final float data;

    private FloatTag(float data) { this.data = data; }

    /**
     * Gives a new tag on each call; the game shares one zero tag.
     */
    public static FloatTag valueOf(float v) { return new FloatTag(v); }

    @Override public Number getAsNumber() { return data; }
    @Override public byte getId() { return TAG_FLOAT; }
    @Override protected String suffix() { return "f"; }
    @Override public void write(java.io.DataOutput out) throws java.io.IOException { out.writeFloat(data); }
}
