// Stand-in for Minecraft (net.minecraft.stats.Stats): holds only what this mod calls.
package net.minecraft.stats;

public class Stats {
}
