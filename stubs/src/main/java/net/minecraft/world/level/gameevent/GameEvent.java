// Stand-in for Minecraft (net.minecraft.world.level.gameevent.GameEvent): holds only what this mod calls.
package net.minecraft.world.level.gameevent;

public class GameEvent {
}
