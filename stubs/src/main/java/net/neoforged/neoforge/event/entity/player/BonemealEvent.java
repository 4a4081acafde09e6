// Stand-in for NeoForge (net.neoforged.neoforge.event.entity.player.BonemealEvent): holds only what this mod calls.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.ICancellableEvent;

public class BonemealEvent extends net.neoforged.bus.api.Event implements ICancellableEvent {
    private final BlockState state;
    private boolean successful;

    public BonemealEvent(BlockState state) {
        this.state = state;
    }

    public BlockState getState() {
        return state;
    }

    /** Marks the bone meal as used up and stops the default growth. */
    public void setSuccessful(boolean successful) {
        this.successful = successful;
        setCanceled(true);
    }

    public boolean isSuccessful() {
        return successful;
    }
}
