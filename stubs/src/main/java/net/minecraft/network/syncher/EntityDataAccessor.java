// Stand-in for Minecraft (net.minecraft.network.syncher.EntityDataAccessor): holds only what this mod calls.
package net.minecraft.network.syncher;

public class EntityDataAccessor<T> {
}
