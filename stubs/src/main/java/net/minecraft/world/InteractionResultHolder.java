// Stand-in for Minecraft (net.minecraft.world.InteractionResultHolder): holds only what this mod calls.
package net.minecraft.world;

public class InteractionResultHolder<T> {
}
