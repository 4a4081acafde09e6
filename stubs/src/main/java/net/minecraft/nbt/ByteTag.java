// Stand-in for Minecraft (net.minecraft.nbt.ByteTag): holds only what this mod calls.
package net.minecraft.nbt;

public class ByteTag extends NumericTag {
    private final byte data;

    private ByteTag(byte data) { this.data = data; }

    /**
     * Gives a new tag on each call; the game returns cached instances.
     */
    public static ByteTag valueOf(byte v) { return new ByteTag(v); }

    @Override public Number getAsNumber() { return data; }
    @Override public byte getId() { return TAG_BYTE; }
    @Override protected String suffix() { return "b"; }
    @Override public void write(java.io.DataOutput out) throws java.io.IOException { out.writeByte(data); }
}
