// Stand-in for Minecraft (net.minecraft.nbt.StringTag): holds only what this mod calls.
package net.minecraft.nbt;

public class StringTag implements Tag {
    private final String data;

    private StringTag(String data) { this.data = java.util.Objects.requireNonNull(data); }

    public static StringTag valueOf(String v) { return new StringTag(v); }

    @Override public byte getId() { return TAG_STRING; }
    @Override public Tag copy() { return this; }
    @Override public String getAsString() { return data; }
    @Override public void write(java.io.DataOutput out) throws java.io.IOException { out.writeUTF(data); }

    /** The string quoted for SNBT. */
    public static String quoteAndEscape(String s) {
        // Always double quotes; the game picks single quotes when the text's first quote is a
        // double one.
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    @Override public boolean equals(Object o) { return o instanceof StringTag s && s.data.equals(data); }
    @Override public int hashCode() { return data.hashCode(); }
    @Override public String toString() { return quoteAndEscape(data); }
}
