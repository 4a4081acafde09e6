// Stand-in for Minecraft (net.minecraft.server.level.ServerPlayerGameMode): holds only what this mod calls.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.GameType;

/** How a server player acts on the world: its game mode and block breaking. */
public class ServerPlayerGameMode {
    private final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() {
        return player.getGameMode();
    }

    /** Breaks the block as the player would (break event first; drops unless creative). */
    public boolean destroyBlock(BlockPos pos) {
        return player.serverLevel().destroyBlock(pos, !player.isCreative(), player);
    }
}
