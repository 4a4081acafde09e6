// Stand-in for Minecraft (net.minecraft.world.ContainerListener): holds only what this mod calls.
package net.minecraft.world;

public interface ContainerListener {
    void containerChanged(Container container);
}
