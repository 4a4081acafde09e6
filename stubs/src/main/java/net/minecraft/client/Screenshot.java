// Stand-in for Minecraft (net.minecraft.client.Screenshot): holds only what this mod calls.
package net.minecraft.client;

public class Screenshot {
}
