// Stand-in for Minecraft (net.minecraft.server.TickTask): holds only what this mod calls.
package net.minecraft.server;

public class TickTask {
}
