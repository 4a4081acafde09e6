/*
 * Holds the per-door state of the lock door and drives its animation from synced timestamps. The
 * server tick runs in a fixed order: on the first tick it corrects the facing from nearby blocks
 * and then fills the door parts, and every 40 ticks after that it makes sure one interaction
 * entity exists. Key insertion, open/close and shake calls update fields and timestamps, and each
 * one goes through sync(), which saves the state and pushes it to clients. On the client, the
 * animation controller compares the game time with movedAt and shakeAt to pick a clip. Everything
 * except shakeAt is written to disk; shakeAt travels only in the client update tag.
 */
package com.dornetor.mod.faille;

import com.dornetor.mod.FoxBlocks;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * The lock door's state, persisted per instance: key count, unlocked state, the UUID of the
 * invisible interaction entity, the move and shake timestamps, and the animation controller
 * that picks closed/opening/opened/closing/shake every frame from {@code level.getGameTime()}.
 */
public class LockDoorBlockEntity extends BlockEntity implements GeoBlockEntity {
    /** Door in its resting state: closed. */
    private static final RawAnimation CLOSED = RawAnimation.begin().thenLoop("animation.lock_door.closed");
    /** Just after the door was moved open: opening, then open. */
    private static final RawAnimation OPENING =
            RawAnimation.begin().thenPlay("animation.lock_door.open").thenLoop("animation.lock_door.opened");
    /** A door that has been open for a while: open, no opening animation. */
    private static final RawAnimation OPENED = RawAnimation.begin().thenLoop("animation.lock_door.opened");
    /** Just after the door was moved shut: closing, then closed. */
    private static final RawAnimation CLOSING =
            RawAnimation.begin().thenPlay("animation.lock_door.close").thenLoop("animation.lock_door.closed");
    /** Locked door pushed: a short shake, then closed again. */
    private static final RawAnimation SHAKE =
            RawAnimation.begin().thenPlay("animation.lock_door.shake").thenLoop("animation.lock_door.closed");

    /** How long right after a move still counts as "it just moved": plays the traveling pose. */
    private static final long MOVE_WINDOW_TICKS = 50;

    /** How long a shake plays. */
    private static final long SHAKE_TICKS = 12;

    /**
     * GeckoLib's per-instance animation state, returned by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Set on the first server tick so the orientation fix and part filling run only once; it is
     * saved, so they are not redone after a reload.
     */
    private boolean filled;
    /**
     * Becomes true in insertKey once keysIn reaches keysNeeded, or through setUnlocked; insertKey
     * never clears it.
     */
    private boolean unlocked;
    /** The invisible clickable interaction entity of the door; null until first spawn. */
    private java.util.UUID interaction;
    /** How many keys this door needs. */
    private int keysNeeded = 1;
    /** How many keys have been inserted so far; the door unlocks at keysNeeded. */
    private int keysIn;
    /** Bit i set = key #i was inserted from behind. */
    private int keysBack;
    /** The door family this instance renders as. */
    private String style = "moss";
    /**
     * Only stored, saved and synced in this class; nothing here reads it except the accessor.
     */
    private boolean solid;
    /** When the last animated move happened, or -1. */
    private long movedAt = -1L;
    /** When the door last shook, or -1. */
    private long shakeAt = -1L;

    public LockDoorBlockEntity(BlockPos pos, BlockState state) {
        super(FoxBlocks.LOCK_DOOR_BE.get(), pos, state);
    }

    /* ── Server tick: build parts, ensure interaction ──────────────────────── */

    public static void serverTick(Level level, BlockPos pos, BlockState state, LockDoorBlockEntity be) {
        // First-tick setup only; filled is persisted, so a reloaded door skips this block.
        if (!be.filled) {
            be.filled = true;
            // Orientation is corrected first, before the parts fill in, from the
            // surrounding geometry.
            state = be.fixOrientation(level, pos, state);
            // Parts are filled only for a closed door, and after the facing fix, so they follow
            // the corrected orientation.
            if (!state.getValue(LockDoorBlock.OPEN)) {
                LockDoorBlock.fillParts(level, pos, state);
            }
            // Marks the entity dirty so the new filled flag, and any rotation, gets saved.
            be.setChanged();
        }
        // Every 40 ticks the interaction entity is looked up again, so a lost or failed one is
        // respawned within that interval.
        if (level.getGameTime() % 40 == 0 && level instanceof ServerLevel sl) {
            be.ensureInteraction(sl, state);
        }
    }

    /**
     * Turns the door a quarter clockwise when that fits the surroundings better: for each
     * orientation, the blocks one row above the origin just past both ends of the door count
     * as wall and the blocks directly in front of and behind it count as passage. If the turned
     * orientation scores higher (wall minus passage), the state is rotated and written back.
     */
    private BlockState fixOrientation(Level level, BlockPos origin, BlockState state) {
        Direction facing = state.getValue(LockDoorBlock.FACING);
        Direction hinge = facing.getClockWise();
        int span = LockDoorBlock.width(state.getValue(LockDoorBlock.SIZE));
        // Offset one block past the end of the door; for example, width 3 gives 3/2+1 = 2 and
        // width 4 gives 3.
        int v = span / 2 + 1;
        // Wall score for the current facing: the blocks at distance v along the hinge axis on both
        // sides, one row up.
        int ns = solid(level, origin.relative(hinge, v).above())
                + solid(level, origin.relative(hinge, -v).above());
        // Passage score for the current facing: the blocks directly in front of and behind the
        // origin, one row up.
        int ew = solid(level, origin.relative(facing).above())
                + solid(level, origin.relative(facing.getOpposite()).above());
        // The same two scores for the door turned a quarter.
        int nsSeg = solid(level, origin.relative(facing, v).above())
                + solid(level, origin.relative(facing.getOpposite(), v).above());
        // Passage score for the turned facing, taken along the hinge axis.
        int ewSeg = solid(level, origin.relative(hinge).above())
                + solid(level, origin.relative(hinge.getOpposite()).above());
        // The comparison is strict, so on a tie the door keeps its current facing.
        if ((ns - ew) < (nsSeg - ewSeg)) {
            BlockState fixed = state.setValue(LockDoorBlock.FACING, hinge);
            // Flag 3 updates neighbours and notifies clients.
            level.setBlock(origin, fixed, 3);
            // The rotated state is returned so serverTick fills the parts with the corrected
            // facing.
            return fixed;
        }
        return state;
    }

    /** 1 when the block is solid-rendering or a door part, else 0. */
    private static int solid(Level level, BlockPos pos) {
        BlockState bs = level.getBlockState(pos);
        // Door parts count as wall even when they are not solid-rendering, so neighbouring doors
        // count toward the score.
        return bs.isSolidRender(level, pos) || bs.is(FoxBlocks.DOOR_PART.get()) ? 1 : 0;
    }

    /**
     * Spawn the one interaction entity this door owns unless it still exists, sized to the
     * door's box and tagged with the door's position.
     */
    private void ensureInteraction(ServerLevel sl, BlockState state) {
        // Nothing is spawned when the stored UUID still resolves to an entity in this level; a
        // null UUID or an entity that can't be found leads to a new spawn.
        if (interaction != null && sl.getEntity(interaction) != null) return;
        int size = state.getValue(LockDoorBlock.SIZE);
        AABB hb = LockDoorBlock.box(worldPosition, state.getValue(LockDoorBlock.FACING), size);
        // The entity is centred horizontally on the door's box, stands on its bottom, takes the
        // door's width and height, and gets a name string built from the packed block position.
        Entity e = FailleInteract.spawnInteraction(sl, hb.getCenter().x, hb.minY, hb.getCenter().z,
                LockDoorBlock.width(size), LockDoorBlock.height(size), "faille_door_" + worldPosition.asLong());
        // A failed spawn leaves the UUID null, so the next 40-tick check tries again.
        interaction = e == null ? null : e.getUUID();
        setChanged();
    }

    /** Discard the owned interaction entity. */
    void discardInteraction() {
        // Acts only on the server level and only when a UUID is known; the stored UUID itself is
        // not cleared.
        if (interaction != null && level instanceof ServerLevel sl) {
            Entity e = sl.getEntity(interaction);
            if (e != null) e.discard();
        }
    }

    /** Called on open/close. */
    void moved() {
        // This timestamp starts the MOVE_WINDOW_TICKS window for OPENING/CLOSING; without a level
        // the time falls back to 0.
        movedAt = level == null ? 0 : level.getGameTime();
        // Syncing sends movedAt to clients, which pick the animation from it.
        sync();
    }

    /** Starts the shake animation. */
    public void shake() {
        // Clients play SHAKE for SHAKE_TICKS after this time, and only while the door is closed.
        shakeAt = level == null ? 0 : level.getGameTime();
        sync();
    }

    /** Marks the entity changed and sends a block update to clients. */
    private void sync() {
        setChanged();
        if (level != null) {
            // The block update makes the server send getUpdatePacket, which carries getUpdateTag,
            // including ShakeAt.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    /* ── State accessors ───────────────────────────────────────────────────── */

    public boolean isOpen() {
        // Read from the block state rather than a field, so it always agrees with the OPEN
        // property.
        return getBlockState().getValue(LockDoorBlock.OPEN);
    }

    public boolean unlocked() {
        return unlocked;
    }

    public void setUnlocked(boolean value) {
        unlocked = value;
        sync();
    }

    public int keysNeeded() {
        return keysNeeded;
    }

    /** The door family this instance renders as. */
    public String style() {
        return style;
    }

    public void setStyle(String newStyle) {
        this.style = newStyle;
        sync();
    }

    public boolean solid() {
        return solid;
    }

    public void setSolid(boolean value) {
        this.solid = value;
        sync();
    }

    public int keysIn() {
        return keysIn;
    }

    /** Set how many keys this door needs and reset the inserted count. */
    public void setKeysNeeded(int n) {
        // Clamped to at least 1, so a door can never open with zero keys; the inserted count
        // restarts at 0.
        this.keysNeeded = Math.max(1, n);
        this.keysIn = 0;
        sync();
    }

    /** True when key #{@code index} was inserted from behind the door. */
    public boolean keyBack(int index) {
        // Reads bit index of keysBack; for example, keysBack = 0b101 marks keys 0 and 2 as
        // inserted from behind.
        return ((keysBack >> index) & 1) != 0;
    }

    /**
     * Insert one key on behalf of {@code from}, recording whether it came from behind the door.
     * Returns true when the door is unlocked.
     */
    public boolean insertKey(Player from) {
        // A null player skips the direction check and only counts the key.
        if (from != null) {
            Direction front = getBlockState().getValue(LockDoorBlock.FACING);
            // Player offset from the block centre on the horizontal plane.
            double dx = from.getX() - (worldPosition.getX() + 0.5);
            double dz = from.getZ() - (worldPosition.getZ() + 0.5);
            // Bit for the key about to be inserted, taken before keysIn is incremented; it is
            // capped at bit 2, so the third key and any later ones share one bit.
            int bit = 1 << Math.min(2, keysIn);
            // A negative dot product with the facing means the player is behind the door; for
            // example, facing north (step z = -1) with the player 2 blocks south gives dz = 2, so
            // the product is -2 and the bit is set.
            keysBack = (dx * front.getStepX() + dz * front.getStepZ()) < 0
                    ? keysBack | bit : keysBack & ~bit;
        }
        return insertKey();
    }

    /** Insert one key; returns true when the door is unlocked. */
    public boolean insertKey() {
        // Capped at keysNeeded, so extra insertions never push the count past the requirement.
        keysIn = Math.min(keysNeeded, keysIn + 1);
        // unlocked only ever becomes true here, and an already unlocked door stays unlocked.
        if (keysIn >= keysNeeded) unlocked = true;
        sync();
        return unlocked;
    }

    /* ── Animation ─────────────────────────────────────────────────────────── */

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Transition length 0; the lambda runs on every animation update and returns a clip chosen
        // purely from the current state.
        controllers.add(new AnimationController<>(this, "main", 0, state -> {
            // The client's game time is compared with the server timestamps that arrived through
            // sync.
            long now = level == null ? 0 : level.getGameTime();
            // A movedAt of -1 means no move has happened, so the door shows the resting pose; for
            // example, 30 ticks after a move the door is still within the 50-tick window.
            boolean recentlyMoved = movedAt >= 0 && now - movedAt < MOVE_WINDOW_TICKS;
            // An open door never plays the shake, whatever shakeAt holds.
            if (isOpen()) {
                return state.setAndContinue(recentlyMoved ? OPENING : OPENED);
            }
            // Closed and recently shaken: shake. Otherwise closing or closed.
            if (shakeAt >= 0 && now - shakeAt < SHAKE_TICKS) {
                // SHAKE plays only within 12 ticks of shakeAt; once those pass, the door falls
                // through to CLOSING or CLOSED.
                return state.setAndContinue(SHAKE);
            }
            return state.setAndContinue(recentlyMoved ? CLOSING : CLOSED);
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    /* ── Persistence ───────────────────────────────────────────────────────── */

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.saveAdditional(tag, reg);
        // shakeAt is left out here; it only travels in getUpdateTag.
        tag.putBoolean("Filled", filled);
        tag.putBoolean("Unlocked", unlocked);
        tag.putLong("MovedAt", movedAt);
        tag.putInt("KeysNeeded", keysNeeded);
        tag.putInt("KeysIn", keysIn);
        tag.putInt("KeysBack", keysBack);
        tag.putString("Style", style);
        tag.putBoolean("Solid", solid);
        if (interaction != null) {
            tag.putUUID("Interaction", interaction);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.loadAdditional(tag, reg);
        filled = tag.getBoolean("Filled");
        unlocked = tag.getBoolean("Unlocked");
        // A missing MovedAt becomes -1, so a door loaded without it starts in its resting pose.
        movedAt = tag.contains("MovedAt") ? tag.getLong("MovedAt") : -1;
        // ShakeAt is never on disk; it arrives only in client updates, including block update packets.
        if (tag.contains("ShakeAt")) shakeAt = tag.getLong("ShakeAt");
        // A missing KeysNeeded reads as 0 and is clamped to 1, matching setKeysNeeded.
        keysNeeded = Math.max(1, tag.getInt("KeysNeeded"));
        keysIn = tag.getInt("KeysIn");
        keysBack = tag.getInt("KeysBack");
        // Without a Style key the field keeps its default.
        if (tag.contains("Style")) {
            style = tag.getString("Style");
        }
        solid = tag.getBoolean("Solid");
        // A missing UUID gives null, which makes the next interaction check spawn a new entity.
        interaction = tag.hasUUID("Interaction") ? tag.getUUID("Interaction") : null;
    }

    /** Sync to the client: saved state plus the shake clock. */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider reg) {
        // Starts from the saved fields, so clients get keys, style, unlocked and movedAt as well.
        CompoundTag t = saveWithoutMetadata(reg);
        t.putLong("ShakeAt", shakeAt);
        return t;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider reg) {
        super.handleUpdateTag(tag, reg);
        // ShakeAt is read on top of the inherited handling, and only when present, so other
        // updates leave the client's shake clock unchanged.
        if (tag.contains("ShakeAt")) shakeAt = tag.getLong("ShakeAt");
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet's contents come from getUpdateTag, so block updates also deliver ShakeAt.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
