// Stand-in for Minecraft (net.minecraft.world.food.FoodData): holds only what this mod calls.
package net.minecraft.world.food;

public class FoodData {
}
