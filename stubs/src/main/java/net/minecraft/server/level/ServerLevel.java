// Stand-in for Minecraft (net.minecraft.server.level.ServerLevel): holds only what this mod calls.
package net.minecraft.server.level;

public class ServerLevel extends net.minecraft.world.level.Level implements net.minecraft.world.level.ServerLevelAccessor {
}
