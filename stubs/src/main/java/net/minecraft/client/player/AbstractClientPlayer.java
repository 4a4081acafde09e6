// Stand-in for Minecraft (net.minecraft.client.player.AbstractClientPlayer): holds only what this mod calls.
package net.minecraft.client.player;

public abstract class AbstractClientPlayer extends net.minecraft.world.entity.player.Player {
}
