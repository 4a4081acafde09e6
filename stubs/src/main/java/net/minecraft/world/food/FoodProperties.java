// Stand-in for Minecraft (net.minecraft.world.food.FoodProperties): holds only what this mod calls.
package net.minecraft.world.food;

public class FoodProperties {
}
