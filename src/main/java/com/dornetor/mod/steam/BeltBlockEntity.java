/*
 * Holds the single item a belt carries and its position along the belt, moves it each tick while
 * the belt is powered, and hands it off at the far end. The server ticker has the final say: it
 * advances pos and, once past the exit, passes the item to the belt in front, an input port or
 * open floor, then syncs. The client ticker predicts the same motion so the item moves smoothly
 * between syncs. sync sends the saved tag to clients, and loadAdditional merges it with the
 * client's prediction so the item does not visibly jump back.
 */
package com.dornetor.mod.steam;

import com.dornetor.mod.FoxBlocks;
import com.dornetor.mod.mining.HoloPanel;
import com.dornetor.mod.mining.Machine;
import com.dornetor.mod.mining.MachineBlockEntity;
import com.dornetor.mod.mining.MachineRecipes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class BeltBlockEntity extends BlockEntity {
    /** Blocs par tick de jeu : un tapis se traverse en 16 ticks. */
    public static final float SPEED = 1f / 16f;

    private ItemStack item = ItemStack.EMPTY;
    /** Position le long du tapis : 0 = entrée, 1 = sortie. */
    private float pos;
    /**
     * Copy of pos taken at the start of each client tick, and set equal to pos when an item is
     * placed or loaded.
     */
    public float prevPos;

    public BeltBlockEntity(BlockPos p, BlockState state) {
        super(FoxBlocks.BELT_BE.get(), p, state);
    }

    public ItemStack item() {
        return item;
    }

    public float pos() {
        return pos;
    }

    public Direction facing() {
        return getBlockState().getValue(BeltBlock.FACING);
    }

    public boolean powered() {
        return getBlockState().getValue(BeltBlock.POWERED);
    }

    /**
     * Position le long du tapis d'un point monde, bornée à 0..0,9 pour que l'objet
     * posé ne soit jamais déjà en sortie.
     */
    public float along(Vec3 at) {
        // Projects the point's offset from the block centre onto the facing axis, then shifts it
        // into 0..1. Facing east, a hit at x + 0.8 gives 0.3 + 0.5 = 0.8; facing west the same hit
        // gives 0.2; a hit at x + 0.98 is clamped to 0.9.
        Direction facing = facing();
        double a = (at.x - worldPosition.getX() - 0.5) * facing.getStepX()
                + (at.z - worldPosition.getZ() - 0.5) * facing.getStepZ();
        return (float) Math.max(0.0, Math.min(0.9, a + 0.5));
    }

    /** Le tapis ne porte qu'un objet. */
    public boolean freeAt(float at) {
        return item.isEmpty();
    }

    public void put(ItemStack stack, float at) {
        // Silently refused when there is nothing to place or the belt already carries an item.
        if (stack.isEmpty() || !item.isEmpty()) {
            return;
        }
        // Stores a single item and starts both positions at the drop point, so it does not appear
        // to slide in from elsewhere.
        item = stack.copyWithCount(1);
        prevPos = at;
        pos = at;
        sync();
    }

    /** Reprise (clic main vide) : rend tout ce qui roule. */
    public List<ItemStack> takeAll() {
        // Returns at most one stack, handing over the stored instance itself, and syncs even when
        // nothing was carried.
        List<ItemStack> out = new ArrayList<>();
        if (!item.isEmpty()) {
            out.add(item);
        }
        item = ItemStack.EMPTY;
        sync();
        return out;
    }

    // ---------- ticks ----------

    public static void serverTick(Level level, BlockPos p, BlockState state, BeltBlockEntity be) {
        if (be.item.isEmpty() || !state.getValue(BeltBlock.POWERED)) {
            return; // rien à transporter, ou tapis à l'arrêt
        }
        // Capped at 1 + SPEED, so a blocked item tries the hand-off again every tick. From along's
        // maximum of 0.9 the item goes to 0.9625, then 1.025, and is handed off with over = 0.025.
        be.pos = Math.min(1f + SPEED, be.pos + SPEED);
        if (be.pos >= 1f && be.handOff(level, be.pos - 1f)) {
            // Only a completed hand-off is synced; ordinary movement is left to the client's
            // prediction.
            be.sync();
        }
        // pos plafonne sinon : quand la sortie s'ouvre, l'item repart tout de suite.
    }

    public static void clientTick(Level level, BlockPos p, BlockState state, BeltBlockEntity be) {
        // Stops at 1 on the client; the item only leaves once the server's sync arrives.
        be.prevPos = be.pos;
        if (!be.item.isEmpty() && state.getValue(BeltBlock.POWERED)) {
            be.pos = Math.min(1f, be.pos + SPEED);
        }
    }

    /**
     * Sortie de l'item : vers le tapis de devant (sauf s'il nous fait face), vers une
     * boîte d'alimentation tournée vers nous, vers le sol si rien ne bloque, ou reste
     * en bout de tapis si le passage est fermé.
     */
    private boolean handOff(Level level, float over) {
        Direction facing = facing();
        BlockPos front = worldPosition.relative(facing);
        BlockState frontState = level.getBlockState(front);

        // A belt facing back at this one would send the item straight back, so it counts as
        // blocked, the same as a full belt. Straight ahead, the next belt takes the item at the
        // overshoot; joining from the side, it lands at 0.5, the middle of that belt.
        if (frontState.getBlock() instanceof BeltBlock) {
            Direction nextFacing = frontState.getValue(BeltBlock.FACING);
            if (nextFacing == facing.getOpposite()
                    || !(level.getBlockEntity(front) instanceof BeltBlockEntity next)
                    || !next.item.isEmpty()) {
                // Parking at exactly 1 means the next tick reaches 1 + SPEED and tries again.
                pos = 1f;
                return false;
            }
            next.item = item;
            next.pos = next.prevPos = (nextFacing == facing ? over : 0.5f);
            // The receiving belt is synced here; this belt is synced by serverTick after the true
            // return.
            next.sync();
            item = ItemStack.EMPTY;
            return true;
        }

        // Only a port that is not an output and faces back toward this belt takes items.
        if (frontState.getBlock() instanceof PortBlock port
                && !port.output && frontState.getValue(PortBlock.FACING) == facing.getOpposite()) {
            // Boîte d'alimentation : l'objet n'avance que s'il est entièrement accepté.
            ItemStack rest = PortBlock.insert(level, front, frontState, item);
            // The belt lets go only when nothing is left over; any remainder keeps the item parked
            // at the exit.
            if (rest.isEmpty()) {
                item = ItemStack.EMPTY;
                return true;
            }
            pos = 1f;
            return false;
        }

        // Any block in front without a collision shape, air included, lets the item fall out.
        if (frontState.getCollisionShape(level, front).isEmpty()) {
            // Rien devant : l'item est éjecté dans l'axe du tapis.
            Vec3 center = Vec3
                    .atBottomCenterOf(worldPosition).add(
                            facing.getStepX() * 0.75, 0.75, facing.getStepZ() * 0.75);
            // Spawned 0.75 ahead of the centre at belt height, moving 0.08 per tick along the axis
            // with a slight upward push, and it cannot be picked up for 10 ticks.
            ItemEntity ie =
                    new ItemEntity(level, center.x, center.y, center.z,
                            item, facing.getStepX() * 0.08, 0.02, facing.getStepZ() * 0.08);
            ie.setPickUpDelay(10);
            level.addFreshEntity(ie);
            item = ItemStack.EMPTY;
            return true;
        }
        pos = 1f;
        return false;
    }

    /** Insère dans une machine : en entrée si son panneau l'accepte, sinon comme combustible. */
    static ItemStack insertMachine(MachineBlockEntity m, ItemStack stack) {
        // Returns what was not accepted. Items the panel accepts go to the input slots, fuel goes
        // to the fuel box, and anything else comes back untouched.
        Machine machine = m.machine();
        if (HoloPanel.accepts(machine, stack)) {
            return fill(m.input, m.inputSlots(), stack);
        }
        // The blast furnace burns coal only, other machines take any item with a fuel value, and
        // only machines whose fuel flag is set take fuel at all.
        boolean coal = machine == Machine.BLAST_FURNACE
                ? stack.is(Items.COAL)
                : MachineRecipes.fuelValue(stack) > 0;
        if (machine.fuel && coal) {
            return fill(m.fuelBox, m.fuelSlots(), stack);
        }
        return stack;
    }

    private static ItemStack fill(SimpleContainer box, int slots, ItemStack stack) {
        // Works on a copy, so the caller's stack is unchanged and the return value is the
        // remainder.
        ItemStack rest = stack.copy();
        // Slots are visited in order, and an empty slot takes as much as it can before any later
        // matching stack: with slot 0 empty and slot 1 holding 60 coal, 10 coal all go to slot 0.
        for (int i = 0; i < slots && !rest.isEmpty(); i++) {
            ItemStack in = box.getItem(i);
            if (in.isEmpty()) {
                box.setItem(i, rest.split(Math.min(rest.getCount(), rest.getMaxStackSize())));
            } else if (ItemStack.isSameItemSameComponents(in, rest)) {
                // Merges only up to the stack's limit; a full matching stack gives n = 0 and is
                // skipped.
                int n = Math.min(rest.getCount(), in.getMaxStackSize() - in.getCount());
                if (n > 0) {
                    in.grow(n);
                    rest.shrink(n);
                    box.setChanged();
                }
            }
        }
        return rest;
    }

    // ---------- sync ----------

    private void sync() {
        setChanged();
        // setChanged marks the block for saving. On the server, sendBlockUpdated has
        // getUpdatePacket sent to clients tracking this block.
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.loadAdditional(tag, reg);
        ItemStack was = item;
        // A missing Item tag reads as an empty compound, which parses to the empty stack, so an
        // empty belt stays empty.
        item = ItemStack.parseOptional(reg, tag.getCompound("Item"));
        float p = tag.getFloat("Pos");
        // Côté client, on garde la position prédite tant que c'est le même objet et que
        // le serveur n'est ni devant ni trop en retard : pas de retour en arrière visible.
        if (level == null || !level.isClientSide || was.isEmpty()
                || !ItemStack.isSameItem(was, item) || p > pos || pos - p > 0.3f) {
            // Example: the client is at 0.8 and the server sends 0.7, so 0.8 is kept; if the
            // server sends 0.4, the gap of 0.4 exceeds 0.3 and the client snaps to 0.4. The
            // server, a first item or a different item type always takes the tag's value.
            pos = p;
            prevPos = p;
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.saveAdditional(tag, reg);
        if (!item.isEmpty()) {
            tag.put("Item", item.save(reg));
        }
        tag.putFloat("Pos", pos);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider reg) {
        // Clients get the same Item and Pos data as the save when the chunk is sent.
        return saveWithoutMetadata(reg);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet carries getUpdateTag's data and is sent after sync's sendBlockUpdated.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
