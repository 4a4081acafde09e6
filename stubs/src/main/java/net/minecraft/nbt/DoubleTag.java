// Stand-in for Minecraft (net.minecraft.nbt.DoubleTag): holds only what this mod calls.
package net.minecraft.nbt;

public class DoubleTag extends NumericTag {
    private final double data;

    private DoubleTag(double data) { this.data = data; }

    /**
     * Gives a new tag on each call; the game shares one zero tag.
     */
    public static DoubleTag valueOf(double v) { return new DoubleTag(v); }

    @Override public Number getAsNumber() { return data; }
    @Override public byte getId() { return TAG_DOUBLE; }
    @Override protected String suffix() { return "d"; }
    @Override public void write(java.io.DataOutput out) throws java.io.IOException { out.writeDouble(data); }
}
