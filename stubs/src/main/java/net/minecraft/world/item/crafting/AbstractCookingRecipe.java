// Stand-in for Minecraft (net.minecraft.world.item.crafting.AbstractCookingRecipe): holds only what this mod calls.
package net.minecraft.world.item.crafting;

public class AbstractCookingRecipe {
}
