// Stand-in for Minecraft (net.minecraft.world.level.chunk.PalettedContainer): holds only what this mod calls.
package net.minecraft.world.level.chunk;

import java.util.List;
import java.util.function.Predicate;

/** The 4096 values of a section, in y, z, x order. */
public class PalettedContainer<T> {
    private final List<T> values;

    public PalettedContainer(List<T> values) {
        this.values = values;
    }

    public T get(int x, int y, int z) {
        return values.get((y << 8 | z << 4 | x) & 4095);
    }

    public boolean maybeHas(Predicate<T> test) {
        for (T v : values) if (test.test(v)) return true;
        return false;
    }
}
