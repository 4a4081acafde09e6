// Stand-in for Minecraft (net.minecraft.client.model.Model): holds only what this mod calls.
package net.minecraft.client.model;

public abstract class Model {
}
