// Stand-in for Minecraft (net.minecraft.network.syncher.EntityDataSerializer): holds only what this mod calls.
package net.minecraft.network.syncher;

/** The kind of a synced entity value; copies mutable values so a holder never shares them. */
public interface EntityDataSerializer<T> {
    T copy(T value);

    static <T> EntityDataSerializer<T> immutable() {
        return value -> value;
    }
}
