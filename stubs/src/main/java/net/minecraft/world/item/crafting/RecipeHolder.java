// Stand-in for Minecraft (net.minecraft.world.item.crafting.RecipeHolder): holds only what this mod calls.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;

public record RecipeHolder<T extends Recipe<?>>(ResourceLocation id, T value) {
}
