// Stand-in for Minecraft (net.minecraft.world.ContainerHelper): holds only what this mod calls.
package net.minecraft.world;

public class ContainerHelper {
}
