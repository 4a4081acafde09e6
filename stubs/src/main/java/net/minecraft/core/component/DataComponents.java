// Stand-in for Minecraft (net.minecraft.core.component.DataComponents): holds only what this mod calls.
package net.minecraft.core.component;

public class DataComponents {
}
