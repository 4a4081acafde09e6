// Stand-in for Minecraft (net.minecraft.client.MouseHandler): holds only what this mod calls.
package net.minecraft.client;

public class MouseHandler {
}
