// Stand-in for Minecraft (net.minecraft.core.NonNullList): holds only what this mod calls.
package net.minecraft.core;

public class NonNullList<E> extends java.util.ArrayList<E> {
}
