// Stand-in for Minecraft (net.minecraft.client.resources.DefaultPlayerSkin): holds only what this mod calls.
package net.minecraft.client.resources;

public class DefaultPlayerSkin {
}
