// Stand-in for Minecraft (net.minecraft.world.entity.Display): holds only what this mod calls.
package net.minecraft.world.entity;

public class Display extends net.minecraft.world.entity.Entity {
    public static class ItemDisplay extends net.minecraft.world.entity.Display {
    }
    public static class TextDisplay extends net.minecraft.world.entity.Display {
    }
}
