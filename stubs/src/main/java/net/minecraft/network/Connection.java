// Stand-in for Minecraft (net.minecraft.network.Connection): holds only what this mod calls.
package net.minecraft.network;

public class Connection {
}
