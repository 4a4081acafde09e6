// Stand-in for Minecraft (net.minecraft.client.OptionInstance): holds only what this mod calls.
package net.minecraft.client;

public class OptionInstance<T> {
}
