// Stand-in for Minecraft (net.minecraft.server.players.GameProfileCache): holds only what this mod calls.
package net.minecraft.server.players;

public class GameProfileCache {
}
