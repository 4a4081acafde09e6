// Stand-in for Minecraft (net.minecraft.client.Minecraft): holds only what this mod calls.
package net.minecraft.client;

public class Minecraft {
}
