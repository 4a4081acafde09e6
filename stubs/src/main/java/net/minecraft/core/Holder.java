// Stand-in for Minecraft (net.minecraft.core.Holder): holds only what this mod calls.
package net.minecraft.core;

public interface Holder<T> {
    public static class Reference<T> implements net.minecraft.core.Holder<T> {
    }
}
