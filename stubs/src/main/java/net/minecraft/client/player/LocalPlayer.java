// Stand-in for Minecraft (net.minecraft.client.player.LocalPlayer): holds only what this mod calls.
package net.minecraft.client.player;

public class LocalPlayer extends net.minecraft.client.player.AbstractClientPlayer {
}
