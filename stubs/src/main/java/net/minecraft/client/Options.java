// Stand-in for Minecraft (net.minecraft.client.Options): holds only what this mod calls.
package net.minecraft.client;

public class Options {
}
