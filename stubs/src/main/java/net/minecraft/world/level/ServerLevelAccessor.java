// Stand-in for Minecraft (net.minecraft.world.level.ServerLevelAccessor): holds only what this mod calls.
package net.minecraft.world.level;

public interface ServerLevelAccessor extends net.minecraft.world.level.LevelAccessor {
    /** The server level behind this accessor; in this stand-in the server level is its own accessor. */
    default net.minecraft.server.level.ServerLevel getLevel() {
        return (net.minecraft.server.level.ServerLevel) this;
    }
}
