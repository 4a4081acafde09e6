// Stand-in for Minecraft (net.minecraft.core.NonNullList): holds only what this mod calls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

public class NonNullList<E> extends java.util.ArrayList<E> {
    private NonNullList() { }

    public static <E> NonNullList<E> create() { return new NonNullList<>(); }

    /**
     * Unlike Minecraft, whose withSize list has a fixed size, the list made here can still grow
     * and shrink.
     */
    public static <E> NonNullList<E> withSize(int size, E fill) {
        Objects.requireNonNull(fill);
        NonNullList<E> l = new NonNullList<>();
        l.addAll(Collections.nCopies(size, fill));
        return l;
    }

    @Override
    public E set(int i, E e) { return super.set(i, Objects.requireNonNull(e)); }

    @Override
    public boolean add(E e) { return super.add(Objects.requireNonNull(e)); }

    @Override
    public void add(int i, E e) { super.add(i, Objects.requireNonNull(e)); }
}
