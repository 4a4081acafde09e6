// Stand-in for Minecraft (net.minecraft.server.packs.resources.IoSupplier): holds only what this mod calls.
package net.minecraft.server.packs.resources;

import java.io.IOException;

@FunctionalInterface
public interface IoSupplier<T> {
    T get() throws IOException;
}
