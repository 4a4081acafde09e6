// Stand-in for Minecraft (net.minecraft.nbt.IntTag): holds only what this mod calls.
package net.minecraft.nbt;

public class IntTag extends NumericTag {
    private final int data;

    private IntTag(int data) { this.data = data; }

    /**
     * Gives a new tag on each call; the game caches small values.
     */
    public static IntTag valueOf(int v) { return new IntTag(v); }

    @Override public Number getAsNumber() { return data; }
    @Override public byte getId() { return TAG_INT; }
    @Override protected String suffix() { return ""; }
    @Override public void write(java.io.DataOutput out) throws java.io.IOException { out.writeInt(data); }
}
