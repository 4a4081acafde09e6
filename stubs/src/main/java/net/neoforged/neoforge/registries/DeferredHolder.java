// Stand-in for NeoForge (net.neoforged.neoforge.registries.DeferredHolder): holds only what this mod calls.
package net.neoforged.neoforge.registries;

public class DeferredHolder<R, T extends R> implements net.minecraft.core.Holder<T> {
}
