// Stand-in for Minecraft (net.minecraft.server.MinecraftServer): holds only what this mod calls.
package net.minecraft.server;

public class MinecraftServer extends net.minecraft.util.thread.ReentrantBlockableEventLoop<net.minecraft.server.TickTask> {
}
