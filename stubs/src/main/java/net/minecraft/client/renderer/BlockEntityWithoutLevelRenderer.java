// Stand-in for Minecraft (net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer): holds only what this mod calls.
package net.minecraft.client.renderer;

public class BlockEntityWithoutLevelRenderer {}
