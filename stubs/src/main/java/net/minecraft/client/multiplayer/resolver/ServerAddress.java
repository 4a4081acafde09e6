// Stand-in for Minecraft (net.minecraft.client.multiplayer.resolver.ServerAddress): holds only what this mod calls.
package net.minecraft.client.multiplayer.resolver;

public class ServerAddress {
}
