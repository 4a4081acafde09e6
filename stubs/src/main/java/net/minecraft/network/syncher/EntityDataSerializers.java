// Stand-in for Minecraft (net.minecraft.network.syncher.EntityDataSerializers): holds only what this mod calls.
package net.minecraft.network.syncher;

public class EntityDataSerializers {
}
