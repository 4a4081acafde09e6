// Stand-in for Minecraft (net.minecraft.nbt.ShortTag): holds only what this mod calls.
package net.minecraft.nbt;

public class ShortTag extends NumericTag {
    private final short data;

    private ShortTag(short data) { this.data = data; }

    /**
     * Always a new object; the game caches small values.
     */
    public static ShortTag valueOf(short v) { return new ShortTag(v); }

    @Override public Number getAsNumber() { return data; }
    @Override public byte getId() { return TAG_SHORT; }
    @Override protected String suffix() { return "s"; }
    @Override public void write(java.io.DataOutput out) throws java.io.IOException { out.writeShort(data); }
}
