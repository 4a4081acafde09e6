// Stand-in for Minecraft (net.minecraft.server.level.TicketType): holds only what this mod calls.
package net.minecraft.server.level;

public class TicketType<T> {
}
