// Stand-in for Minecraft (net.minecraft.core.HolderSet): holds only what this mod calls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * HolderSet is a concrete class in this stub, unlike Minecraft, where HolderSet is an interface.
 */
public class HolderSet<T> implements Iterable<Holder<T>> {
    private final List<Holder<T>> contents;

    protected HolderSet(List<Holder<T>> contents) { this.contents = new ArrayList<>(contents); }

    @SafeVarargs
    public static <T> HolderSet<T> direct(Holder<T>... holders) { return new HolderSet<>(List.of(holders)); }

    public static <T> HolderSet<T> direct(List<? extends Holder<T>> holders) { return new HolderSet<>(new ArrayList<>(holders)); }

    public int size() { return contents.size(); }
    public Holder<T> get(int i) { return contents.get(i); }
    public boolean contains(Holder<T> h) { return contents.contains(h); }

    @Override
    public Iterator<Holder<T>> iterator() { return contents.iterator(); }
}
