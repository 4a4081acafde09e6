// Stand-in for Minecraft (net.minecraft.nbt.NbtAccounter): holds only what this mod calls.
package net.minecraft.nbt;

/** A read size limit; the stand-in's readers count bytes against it. */
public class NbtAccounter {
    private final long quota;

    public NbtAccounter(long quota) { this.quota = quota; }

    public static NbtAccounter unlimitedHeap() { return new NbtAccounter(Long.MAX_VALUE); }

    public long getQuota() { return quota; }
}
