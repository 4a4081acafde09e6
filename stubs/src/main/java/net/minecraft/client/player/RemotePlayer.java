// Stand-in for Minecraft (net.minecraft.client.player.RemotePlayer): holds only what this mod calls.
package net.minecraft.client.player;

public class RemotePlayer extends net.minecraft.client.player.AbstractClientPlayer {
}
