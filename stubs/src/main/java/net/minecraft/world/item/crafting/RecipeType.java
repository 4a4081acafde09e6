// Stand-in for Minecraft (net.minecraft.world.item.crafting.RecipeType): holds only what this mod calls.
package net.minecraft.world.item.crafting;

public class RecipeType<T> {
}
