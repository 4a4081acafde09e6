// Stand-in for Minecraft (net.minecraft.client.player.Input): holds only what this mod calls.
package net.minecraft.client.player;

public class Input {
}
