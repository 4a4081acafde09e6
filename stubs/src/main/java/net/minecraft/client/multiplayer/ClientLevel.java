// Stand-in for Minecraft (net.minecraft.client.multiplayer.ClientLevel): holds only what this mod calls.
package net.minecraft.client.multiplayer;

public class ClientLevel extends net.minecraft.world.level.Level {
}
