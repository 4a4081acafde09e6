// Stand-in for Minecraft (net.minecraft.server.level.ServerPlayer): holds only what this mod calls.
package net.minecraft.server.level;

public class ServerPlayer extends net.minecraft.world.entity.player.Player {
}
