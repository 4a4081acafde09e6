// Stand-in for Minecraft (net.minecraft.stats.ServerStatsCounter): holds only what this mod calls.
package net.minecraft.stats;

/** A server player's statistics. */
public class ServerStatsCounter extends StatsCounter {
}
