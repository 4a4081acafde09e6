// Stand-in for Minecraft (net.minecraft.world.item.context.UseOnContext): holds only what this mod calls.
package net.minecraft.world.item.context;

public class UseOnContext {
}
