// Stand-in for NeoForge (net.neoforged.neoforge.event.entity.player.PlayerInteractEvent): holds only what this mod calls.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.ICancellableEvent;

/** The level and the held stack are given by whoever fires the event. */
public class PlayerInteractEvent extends PlayerEvent {
    private final Level level;
    private final InteractionHand hand;
    private final BlockPos pos;
    private final ItemStack itemStack;
    private InteractionResult cancellationResult = InteractionResult.PASS;

    public PlayerInteractEvent(Player player, Level level, InteractionHand hand, BlockPos pos, ItemStack itemStack) {
        super(player);
        this.level = level;
        this.hand = hand;
        this.pos = pos;
        this.itemStack = itemStack;
    }

    public Level getLevel() {
        return level;
    }

    public InteractionHand getHand() {
        return hand;
    }

    public BlockPos getPos() {
        return pos;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    public InteractionResult getCancellationResult() {
        return cancellationResult;
    }

    public void setCancellationResult(InteractionResult result) {
        this.cancellationResult = result;
    }

    public static class EntityInteract extends PlayerInteractEvent implements ICancellableEvent {
        private final Entity target;

        public EntityInteract(Player player, Level level, InteractionHand hand, Entity target, ItemStack itemStack) {
            // This stub passes a null position, so getPos() gives null; NeoForge's EntityInteract
            // gives the target's block position.
            super(player, level, hand, null, itemStack);
            this.target = target;
        }

        public Entity getTarget() {
            return target;
        }
    }

    public static class EntityInteractSpecific extends PlayerInteractEvent implements ICancellableEvent {
        private final Entity target;

        public EntityInteractSpecific(Player player, Level level, InteractionHand hand, Entity target,
                ItemStack itemStack) {
            // This stub gives a null position here as well, where NeoForge uses the target's block
            // position.
            super(player, level, hand, null, itemStack);
            this.target = target;
        }

        public Entity getTarget() {
            return target;
        }
    }

    public static class LeftClickBlock extends PlayerInteractEvent implements ICancellableEvent {
        private final Action action;

        public LeftClickBlock(Player player, Level level, BlockPos pos, Action action, ItemStack itemStack) {
            super(player, level, InteractionHand.MAIN_HAND, pos, itemStack);
            this.action = action;
        }

        public Action getAction() {
            return action;
        }

        public enum Action {
            START, STOP, CLIENT_HOLD, ABORT
        }
    }

    public static class RightClickBlock extends PlayerInteractEvent implements ICancellableEvent {
        public RightClickBlock(Player player, Level level, InteractionHand hand, BlockPos pos, ItemStack itemStack) {
            super(player, level, hand, pos, itemStack);
        }
    }

    public static class RightClickItem extends PlayerInteractEvent implements ICancellableEvent {
        public RightClickItem(Player player, Level level, InteractionHand hand, ItemStack itemStack) {
            // This stub gives a null position for RightClickItem, where NeoForge gives the
            // player's block position.
            super(player, level, hand, null, itemStack);
        }
    }
}
