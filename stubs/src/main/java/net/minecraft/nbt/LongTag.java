// Stand-in for Minecraft (net.minecraft.nbt.LongTag): holds only what this mod calls.
package net.minecraft.nbt;

public class LongTag extends NumericTag {
    private final long data;

    private LongTag(long data) { this.data = data; }

    /**
     * Gives a new tag on each call; the game caches small values.
     */
    public static LongTag valueOf(long v) { return new LongTag(v); }

    @Override public Number getAsNumber() { return data; }
    @Override public byte getId() { return TAG_LONG; }
    @Override protected String suffix() { return "L"; }
    @Override public void write(java.io.DataOutput out) throws java.io.IOException { out.writeLong(data); }
}
