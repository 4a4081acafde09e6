// Stand-in for NeoForge (net.neoforged.neoforge.event.level.BlockEvent): holds only what this mod calls.
package net.neoforged.neoforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.common.ItemAbility;

public abstract class BlockEvent extends net.neoforged.bus.api.Event {
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState state;

    public BlockEvent(LevelAccessor level, BlockPos pos, BlockState state) {
        this.level = level;
        this.pos = pos;
        this.state = state;
    }

    public LevelAccessor getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockState getState() {
        return state;
    }

    /** A player is about to break the block; cancelling keeps it. */
    public static class BreakEvent extends BlockEvent implements ICancellableEvent {
        private final Player player;

        public BreakEvent(Level level, BlockPos pos, BlockState state, Player player) {
            super(level, pos, state);
            this.player = player;
        }

        public Player getPlayer() {
            return player;
        }
    }

    /** An entity placed a block; cancelling takes it back. */
    public static class EntityPlaceEvent extends BlockEvent implements ICancellableEvent {
        private final Entity entity;
        private final BlockState placedAgainst;

        public EntityPlaceEvent(LevelAccessor level, BlockPos pos, BlockState placedBlock, BlockState placedAgainst,
                Entity entity) {
            super(level, pos, placedBlock);
            this.placedAgainst = placedAgainst;
            this.entity = entity;
        }

        public Entity getEntity() {
            return entity;
        }

        public BlockState getPlacedBlock() {
            return getState();
        }

        public BlockState getPlacedAgainst() {
            return placedAgainst;
        }
    }

    /** A fluid is about to turn a block into another one. */
    public static class FluidPlaceBlockEvent extends BlockEvent implements ICancellableEvent {
        private BlockState newState;

        public FluidPlaceBlockEvent(LevelAccessor level, BlockPos pos, BlockState newState) {
            // This stub passes the new state to the base class, so getState() gives the new block;
            // in NeoForge, getState() gives the block the fluid is about to replace.
            super(level, pos, newState);
            this.newState = newState;
        }

        public BlockState getNewState() {
            return newState;
        }

        public void setNewState(BlockState newState) {
            this.newState = newState;
        }
    }

    /** A tool changes a block (till, strip, flatten...). */
    public static class BlockToolModificationEvent extends BlockEvent implements ICancellableEvent {
        private final Player player;
        private final ItemAbility itemAbility;
        private final boolean simulated;

        public BlockToolModificationEvent(LevelAccessor level, BlockPos pos, BlockState state, Player player,
                ItemAbility itemAbility, boolean simulated) {
            super(level, pos, state);
            this.player = player;
            this.itemAbility = itemAbility;
            this.simulated = simulated;
        }

        public Player getPlayer() {
            return player;
        }

        public ItemAbility getItemAbility() {
            return itemAbility;
        }

        public boolean isSimulated() {
            return simulated;
        }
    }
}
