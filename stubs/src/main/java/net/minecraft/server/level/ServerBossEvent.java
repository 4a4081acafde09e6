// Stand-in for Minecraft (net.minecraft.server.level.ServerBossEvent): holds only what this mod calls.
package net.minecraft.server.level;

public class ServerBossEvent extends net.minecraft.world.BossEvent {
}
