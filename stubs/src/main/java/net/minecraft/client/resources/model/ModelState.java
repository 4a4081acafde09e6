// Stand-in for Minecraft (net.minecraft.client.resources.model.ModelState): holds only what this mod calls.
package net.minecraft.client.resources.model;

public interface ModelState {
}
