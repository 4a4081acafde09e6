// Stand-in for Minecraft (net.minecraft.client.KeyMapping): holds only what this mod calls.
package net.minecraft.client;

public class KeyMapping {
}
