/*
 * Drives a dry dock. On command it raises a gate one notch at a time, then drains the basin one
 * horizontal layer per step from the top down while lowering the held ship in step, keeps it dry,
 * and later refills the basin and lowers the gate again. serverTick is the only driver: it
 * advances a shared timer and, depending on state, calls moveGate, drainLayer, fillLayer and
 * followShip. start and refill only switch the state, from IDLE and DRY respectively. Drained
 * positions and their original states are kept per layer so that filling can restore them. The
 * same entity also hosts a holographic panel whose open or closed state reaches clients through
 * changed() and the update tag.
 */
package com.dornetor.mod.ship;

import com.dornetor.mod.FoxBlocks;
import com.dornetor.mod.client.mining.HoloOrbit;
import com.dornetor.mod.mining.HoloHost;
import com.dornetor.mod.mining.HoloPanel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Cale sèche — logique du bassin. La porte monte cran par cran, puis le bassin s'assèche
 * couche par couche, du haut vers le bas, et le navire descend d'autant.
 * Le remplissage fait l'inverse : l'eau revient, puis la porte redescend.
 */
public class DryDockBlockEntity extends BlockEntity implements HoloHost {
    /**
     * Cycle order: IDLE, RAISING, DRAINING, DRY, then FILLING, LOWERING and back to IDLE; the
     * value is saved as a plain int under "State".
     */
    public static final int IDLE = 0, RAISING = 1, DRAINING = 2, DRY = 3, FILLING = 4, LOWERING = 5;

    /**
     * With the default lift of 8, the gate takes 8 × 10 = 80 ticks to close and as long to open.
     */
    private static final int GATE_TICKS = 10; // un cran de porte
    /**
     * A 5-layer basin therefore drains in 150 ticks and refills in 150 ticks.
     */
    private static final int LAYER_TICKS = 30; // un cran de bassin
    /**
     * A gate cell left empty by a move becomes water if its Y is at or below this value, and air
     * otherwise.
     */
    private static final int SEA = 62;

    /**
     * Corners of the gate and basin boxes, inclusive; loadAdditional sorts them so that each min
     * is at most its max on every axis, which every loop over them relies on.
     */
    BlockPos gateMin, gateMax, basinMin, basinMax;
    int lift = 8; // nombre de crans de levée de la porte

    /**
     * gateOff is the number of notches the gate is currently raised (0..lift); timer counts ticks
     * since the last phase change; layer is how many basin layers are currently dry.
     */
    int state = IDLE, gateOff, timer, layer;
    UUID ship;
    /**
     * NaN means no ship start height has been recorded; followShip then does nothing.
     */
    double shipY0 = Double.NaN;

    public DryDockBlockEntity(BlockPos pos, BlockState state) {
        super(FoxBlocks.DRY_DOCK_BE.get(), pos, state);
    }

    // --- accessible au panneau -------------------------------------------
    public int state() { return state; }
    public int layer() { return layer; }
    /**
     * Inclusive count of basin Y levels, for example Y 55..59 gives 5; only basinMin is tested for
     * null.
     */
    public int layers() { return basinMin == null ? 0 : basinMax.getY() - basinMin.getY() + 1; }
    public int gateOff() { return gateOff; }
    public int lift() { return lift; }
    public UUID ship() { return ship; }
    public boolean configured() { return gateMin != null && gateMax != null
            && basinMin != null && basinMax != null; }

    /** Premier navire présent dans le volume du bassin (élargi de 6 blocs en hauteur). */
    ShipEntity shipInBasin() {
        if (!configured() || level == null) return null;
        // The box spans from basinMin's corner to the far corner of basinMax, then grows 6 blocks
        // both up and down, so a ship floating above the basin is still found.
        AABB box = new AABB(Vec3.atLowerCornerOf(basinMin),
                Vec3.atLowerCornerOf(basinMax).add(1, 1, 1)).inflate(0, 6, 0);
        // Returns the first ship not yet removed, in the order the level lists them; if two ships
        // overlap the basin, only one is taken.
        for (ShipEntity s : level.getEntitiesOfClass(ShipEntity.class, box)) if (!s.isRemoved()) return s;
        return null;
    }

    /** Navire suivi par la cale, côté serveur. */
    ShipEntity trackedShip() {
        // Always null on the client, so ship movement happens only on the server.
        if (ship == null || !(level instanceof ServerLevel sl)) return null;
        return sl.getEntity(ship) instanceof ShipEntity s ? s : null;
    }

    /**
     * Y the ship must be placed at so that its lowest block lands on the basin floor, taken from
     * the lowest Y among its local block offsets.
     */
    private double dryY(ShipEntity s) {
        int min = Integer.MAX_VALUE;
        for (BlockPos p : s.blocks().keySet()) min = Math.min(min, p.getY());
        // For example, basinMin Y 50 and a lowest local offset of −2 give 52; a ship with no
        // blocks gives basinMin's Y.
        return basinMin.getY() - (min == Integer.MAX_VALUE ? 0 : min);
    }

    // --- commandes du panneau --------------------------------------------
    void start(ServerPlayer p) {
        // Only an idle dock accepts a start, so pressing again mid-cycle is ignored.
        if (state != IDLE) return;
        ShipEntity s = shipInBasin();
        if (s == null) { msg(p, "§7Amène ton navire dans le bassin"); return; }
        // An owned ship can be docked only by its owner or by a creative player; ships without an
        // owner are open to anyone.
        if (s.owner != null && !s.owner.equals(p.getUUID()) && !p.isCreative()) {
            msg(p, "§cSeul le capitaine de ce navire peut le mettre en cale sèche"); return; }
        // The rest height is recorded so the hull can be lowered proportionally and put back at
        // the same Y when the cycle ends.
        ship = s.getUUID(); shipY0 = s.restY();
        s.setDockHold(true);
        state = RAISING; timer = 0; changed();
        msg(p, "§6La porte se ferme…");
    }

    /** Commande du panneau : noyer le bassin et remettre le navire à l'eau. */
    void refill(ServerPlayer p) {
        // Refilling is allowed only once the basin is fully dry.
        if (state != DRY) return;
        ShipEntity s = trackedShip();
        // If the tracked ship is gone, anyone may refill, so the dock is never left stuck in DRY.
        if (s != null && s.owner != null && !s.owner.equals(p.getUUID()) && !p.isCreative()) {
            msg(p, "§cSeul le capitaine peut remettre le navire à l'eau"); return; }
        state = FILLING; timer = 0; changed();
        msg(p, "§6Le bassin se remplit…");
    }

    // --- animation -------------------------------------------------------

    public static void serverTick(Level level, BlockPos pos, BlockState blockState, DryDockBlockEntity be) {
        // The panel check runs before the configuration test, so an unconfigured dock still closes
        // stale panels.
        be.panelTick();
        if (!be.configured()) return;
        be.timer++;
        switch (be.state) {
            case RAISING -> {
                // Returning here leaves the whole tick, so the gate moves only on multiples of
                // GATE_TICKS.
                if (be.timer % GATE_TICKS != 0) return;
                be.moveGate(+1);
                if (be.gateOff >= be.lift) {
                    // Starting a drain clears any leftover layer record, so the indexes in drained
                    // match layer numbers counted from the top.
                    be.state = DRAINING; be.layer = 0; be.timer = 0;
                    be.drained.clear(); be.drainedStates.clear(); be.changed();
                }
            }
            case DRAINING -> {
                be.followShip();
                // The ship follows every tick, but the water changes only every LAYER_TICKS.
                if (be.timer % LAYER_TICKS != 0) return;
                be.drainLayer();
                be.layer++;
                // layer now equals the count of dry layers; when it reaches layers() the whole
                // basin is dry, and FILLING later counts it back down from there.
                if (be.layer >= be.layers()) {
                    be.state = DRY; be.changed();
                    be.sound(SoundEvents.PLAYER_SPLASH, 0.6f, 0.6f); // tout est sec
                } else be.changed();
            }
            case DRY -> be.followShip(); // maintient la coque au fond du bassin
            case FILLING -> {
                be.followShip();
                if (be.timer % LAYER_TICKS != 0) return;
                be.fillLayer();
                be.layer--;
                // Clamped to zero so that a layer that went below zero cannot make the lowering
                // phase start from a negative value.
                if (be.layer <= 0) { be.layer = 0; be.state = LOWERING; be.timer = 0; }
                be.changed();
            }
            case LOWERING -> {
                be.followShip();
                if (be.timer % GATE_TICKS != 0) return;
                be.moveGate(-1);
                if (be.gateOff <= 0) {
                    ShipEntity s = be.trackedShip();
                    // Puts the hull back at its recorded start height and releases the hold before
                    // the dock forgets the ship.
                    if (s != null) { s.dockY(be.shipY0); s.setDockHold(false); }
                    be.state = IDLE; be.ship = null; be.shipY0 = Double.NaN; be.changed();
                }
            }
        }
    }

    /** La coque descend avec le bassin, couche à couche, entre sa hauteur de départ et le fond. */
    private void followShip() {
        // Runs every tick during the active phases and reasserts the hold each time.
        ShipEntity s = trackedShip();
        if (s == null || Double.isNaN(shipY0)) return;
        s.setDockHold(true);
        // low never exceeds the start height, so a ship already lower than the floor position is
        // never lifted.
        double low = Math.min(shipY0, dryY(s));
        // Linear blend by dry fraction; for example shipY0 63, low 55, 2 of 5 layers: 63 + (55 −
        // 63) × 0.4 = 59.8.
        double k = layers() == 0 ? 0 : (double) layer / layers();
        if (state == DRY) k = 1;
        s.dockY(shipY0 + (low - shipY0) * k);
    }

    private void moveGate(int dir) {
        // Current gate span after the notches already applied; each call moves every column of the
        // box by one block.
        int y0 = gateMin.getY() + gateOff, y1 = gateMax.getY() + gateOff;
        for (int x = gateMin.getX(); x <= gateMax.getX(); x++)
        for (int z = gateMin.getZ(); z <= gateMax.getZ(); z++) {
            // The top-down copy writes each state one block higher before its source is
            // overwritten, and the vacated bottom cell is then filled with water or air.
            if (dir > 0) {            // se ferme : tout remonte d'un cran
                // These copies leave out neighbour updates; only the refilled end cell uses flag
                // 3, which includes them.
                for (int y = y1; y >= y0; y--)
                    level.setBlock(new BlockPos(x, y + 1, z), level.getBlockState(new BlockPos(x, y, z)), Block.UPDATE_CLIENTS | Block.UPDATE_INVISIBLE);
                level.setBlock(new BlockPos(x, y0, z), y0 <= SEA ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState(), 3);
            } else {                  // s'ouvre : tout redescend d'un cran
                for (int y = y0; y <= y1; y++)
                    level.setBlock(new BlockPos(x, y - 1, z), level.getBlockState(new BlockPos(x, y, z)), Block.UPDATE_CLIENTS | Block.UPDATE_INVISIBLE);
                level.setBlock(new BlockPos(x, y1, z), y1 <= SEA ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState(), 3);
            }
        }
        // gateOff is updated after the blocks move, so the next call starts from the new position.
        gateOff += dir;
        // Sound and particles are centred on the gate and follow its current raise; splashes never
        // go below SEA + 1.
        Vec3 c = Vec3.atCenterOf(gateMin).add(Vec3.atCenterOf(gateMax)).scale(0.5).add(0, gateOff, 0);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.PISTON_EXTEND, SoundSource.BLOCKS, 1.2f, 0.55f);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 1.0f, 0.6f);
        if (level instanceof ServerLevel sl)
            sl.sendParticles(ParticleTypes.SPLASH, c.x, Math.max(c.y, SEA + 1), c.z,
                    60, (gateMax.getX() - gateMin.getX()) / 2.0, 0.2, 0.6, 0.1);
        changed();
    }

    /** Assèche la couche courante, comptée depuis le haut du bassin. */
    private void drainLayer() {
        // Layer 0 is basinMax's Y, so draining proceeds downward.
        int y = basinMax.getY() - layer;
        List<long[]> ps = new ArrayList<>(); List<BlockState> ss = new ArrayList<>();
        for (int x = basinMin.getX(); x <= basinMax.getX(); x++)
        for (int z = basinMin.getZ(); z <= basinMax.getZ(); z++) {
            BlockPos bp = new BlockPos(x, y, z);
            BlockState s = level.getBlockState(bp);
            // Only cells whose fluid is water are touched; each position is packed as a long in a
            // one-element array, with its original state kept at the same index.
            if (s.getFluidState().is(FluidTags.WATER)) {
                ps.add(new long[]{bp.asLong()}); ss.add(s);
                // Waterlogged blocks keep their block and only lose the water; plain water becomes
                // air.
                BlockState dry = s.hasProperty(BlockStateProperties.WATERLOGGED)
                        ? s.setValue(BlockStateProperties.WATERLOGGED, false) : Blocks.AIR.defaultBlockState();
                level.setBlock(bp, dry, Block.UPDATE_CLIENTS);
            }
        }
        // One entry is added even when nothing was drained, keeping list index equal to layer
        // number.
        drained.add(ps); drainedStates.add(ss);
        Vec3 c = Vec3.atCenterOf(basinMin).add(Vec3.atCenterOf(basinMax)).scale(0.5);
        level.playSound(null, c.x, y, c.z, SoundEvents.BUCKET_FILL, SoundSource.BLOCKS, 1.5f, 0.5f);
        level.playSound(null, c.x, y, c.z, SoundEvents.WATER_AMBIENT, SoundSource.BLOCKS, 1.5f, 0.7f);
    }

    /** Remet la couche asséchée la plus basse (inverse de drainLayer). */
    private void fillLayer() {
        // During filling, layer is the count still dry, so index layer − 1 is the lowest drained
        // layer, the last one added.
        int i = layer - 1;
        if (i >= 0 && i < drained.size()) {
            List<long[]> ps = drained.get(i); List<BlockState> ss = drainedStates.get(i);
            for (int k = 0; k < ps.size(); k++) {
                BlockPos bp = BlockPos.of(ps.get(k)[0]);
                BlockState now = level.getBlockState(bp);
                // A recorded state is restored only where the cell is air or still holds the same
                // block, so blocks placed in the dry basin stay.
                if (now.isAir() || now.getBlock() == ss.get(k).getBlock())
                    level.setBlock(bp, ss.get(k), Block.UPDATE_CLIENTS);
            }
            // Removing the last entry keeps the next fill's index aligned with the lowered layer
            // count.
            drained.remove(i); drainedStates.remove(i);
        } else { // aucune trace de cette couche : on met de l'eau dans les cases vides
            // Fallback when no record exists, for example after drained was lost: water goes into
            // every air cell of that layer.
            int y = basinMax.getY() - Math.max(0, i);
            for (int x = basinMin.getX(); x <= basinMax.getX(); x++)
            for (int z = basinMin.getZ(); z <= basinMax.getZ(); z++) {
                BlockPos bp = new BlockPos(x, y, z);
                if (level.getBlockState(bp).isAir()) level.setBlock(bp, Blocks.WATER.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
        Vec3 c = Vec3.atCenterOf(basinMin).add(Vec3.atCenterOf(basinMax)).scale(0.5);
        level.playSound(null, c.x, basinMax.getY(), c.z, SoundEvents.BUCKET_EMPTY, SoundSource.BLOCKS, 1.5f, 0.5f);
    }

    private void sound(SoundEvent e, float vol, float pitch) {
        level.playSound(null, worldPosition, e, SoundSource.BLOCKS, vol, pitch);
    }

    /**
     * The message is shown in the action bar, not in chat.
     */
    private static void msg(ServerPlayer p, String s) { p.displayClientMessage(Component.literal(s), true); }

    // --- panneau holographique (HoloPanel) --------------------------------
    private UUID panelUser;
    private int panelSide;
    private long panelActive;

    /**
     * cursorX and cursorY are filled by echoCursor; the −1 values mark that no position has been
     * received yet.
     */
    public double cursorX = -1, cursorY = -1; // côté client : dernière position reçue
    public double shownX = -1, shownY = -1;   // côté client : position affichée
    public long cursorAt;                     // côté client : instant du dernier écho de curseur

    // Instants d'ouverture / fermeture du panneau, côté client (-1 = jamais) ;
    // mis à jour par loadAdditional lors d'une ouverture ou d'une fermeture.
    public long panelOpenedAt = -1, panelClosedAt = -1;
    /**
     * Side the panel occupied when it last closed, captured on the client so the closing fade can
     * still be drawn there.
     */
    public int closedSide;

    @Override public UUID panelUser() { return panelUser; }
    public int panelSide() { return panelSide; }
    /**
     * Records the game tick of the last activity; panelTick closes the panel after 1200 idle
     * ticks.
     */
    @Override public void touchPanel() { if (level != null) panelActive = level.getGameTime(); }

    /** Face avant : l'opposé de FACING. */
    public Direction front() {
        return getBlockState().getValue(HorizontalDirectionalBlock.FACING).getOpposite();
    }

    /** Cadre du panneau pour une face : 4 = position reçue (en orbite côté client),
     *  sinon à côté du bloc, sur sa face avant. */
    public HoloPanel.Frame frameFor(int side) {
        // On the client, with a position and a user, a remote panel orbits per HoloOrbit;
        // otherwise it faces the given yaw at the given position.
        if (side == 4 && panelAt != null && level != null && level.isClientSide && panelUser != null)
            return HoloOrbit.frame(panelUser,
                    new AABB(worldPosition), panelAt, 214);
        if (side == 4 && panelAt != null)
            return HoloPanel.frameFacing(new Vec3(panelAt[0], panelAt[1], panelAt[2]),
                    (float) panelAt[3], 214);
        // Non-remote panels sit beside the block's front face; side 4 without a position falls
        // back to side 1.
        return HoloPanel.frameBeside(worldPosition, front(), 1, 1, 214,
                side == 4 ? 1 : side);
    }
    @Override public HoloPanel.Frame panelFrame() {
        return panelUser == null ? null : frameFor(panelSide);
    }
    @Override public String panelElementAt(double px, double py) {
        // Hit-testing walks the same layout the panel draws and returns the first element
        // containing the point, or null.
        for (HoloPanel.El e : DryDockPanel.layout(this)) if (e.contains(px, py)) return e.id();
        return null;
    }
    /** Écho de curseur : mémorise la position et l'instant de réception. */
    @Override public void echoCursor(double x, double y) { cursorX = x; cursorY = y; cursorAt = Util.getMillis(); }

    /** Position et orientation du panneau ouvert à distance (x, y, z, lacet). */
    private double[] panelAt;

    /** Ouvre le panneau à la position reçue (face 4). */
    void openPanelAt(ServerPlayer p, double[] at) { panelAt = at.clone(); openPanel(p, 4); }

    /**
     * Each call replaces the current user, counts as activity, and syncs to clients, which then
     * record the opening time.
     */
    void openPanel(ServerPlayer p, int side) {
        panelUser = p.getUUID();
        panelSide = side;
        touchPanel();
        changed();
    }
    void closePanel() {
        panelUser = null;
        panelSide = 0;
        changed();
    }
    /** Panneau en cours de fermeture (fondu ~0,3 s avant de libérer l'écran physique). */
    public boolean panelClosing() {
        // True for 300 ms after the client saw the panel close.
        return panelUser == null && panelClosedAt >= 0 && Util.getMillis() - panelClosedAt < 300;
    }
    private void panelTick() { // serveur : garde-fous distance + séance oubliée
        // Checked every 10 game ticks and only while someone has the panel open; it relies on a
        // server level.
        if (panelUser == null || level.getGameTime() % 10 != 0) return;
        ServerPlayer p = level.getServer().getPlayerList().getPlayer(panelUser);
        double keep = 7.0;
        // Closes when the user is offline, in another level, more than 7 blocks from the block
        // centre, or idle too long.
        if (p == null || p.level() != level || p.distanceToSqr(Vec3.atCenterOf(worldPosition)) > keep * keep
                || level.getGameTime() - panelActive > 1200L) closePanel();
    }

    void changed() {
        // Marks the entity for saving and pushes a block update, which sends getUpdatePacket's
        // data to clients.
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    // --- persistance / sync ----------------------------------------------
    private static void putPos(CompoundTag tag, String k, BlockPos p) { if (p != null) tag.putIntArray(k, new int[]{p.getX(), p.getY(), p.getZ()}); }
    private static BlockPos getPos(CompoundTag tag, String k) {
        // A missing key gives an empty array, so an absent corner loads as null and leaves the
        // dock unconfigured.
        int[] a = tag.getIntArray(k); return a.length == 3 ? new BlockPos(a[0], a[1], a[2]) : null;
    }

    /**
     * Fields shared by saving and client sync; Drained is left out here so updates stay small.
     */
    private void saveCommon(CompoundTag tag) {
        putPos(tag, "GateMin", gateMin); putPos(tag, "GateMax", gateMax);
        putPos(tag, "BasinMin", basinMin); putPos(tag, "BasinMax", basinMax);
        tag.putInt("Lift", lift); tag.putInt("State", state); tag.putInt("GateOff", gateOff);
        tag.putInt("Layer", layer);
        if (ship != null) tag.putUUID("Ship", ship);
        // Null and NaN values are skipped, and loading maps the missing keys back to null and NaN.
        if (!Double.isNaN(shipY0)) tag.putDouble("ShipY0", shipY0);
        if (panelUser != null) { tag.putUUID("PanelUser", panelUser); tag.putInt("PanelSide", panelSide); }
        if (panelAt != null) { var l = new ListTag();
            for (double d : panelAt) l.add(DoubleTag.valueOf(d)); tag.put("PanelAt", l); }
    }

    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.saveAdditional(tag, reg); saveCommon(tag);
        // Each layer is written as a list of compounds holding the packed position P and block
        // state S, in top-down layer order.
        ListTag layers = new ListTag();
        for (int i = 0; i < drained.size(); i++) {
            ListTag l = new ListTag();
            for (int k = 0; k < drained.get(i).size(); k++) {
                CompoundTag c = new CompoundTag();
                c.putLong("P", drained.get(i).get(k)[0]);
                c.put("S", NbtUtils.writeBlockState(drainedStates.get(i).get(k)));
                l.add(c);
            }
            layers.add(l);
        }
        tag.put("Drained", layers);
    }

    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.loadAdditional(tag, reg);
        gateMin = getPos(tag, "GateMin"); gateMax = getPos(tag, "GateMax");
        basinMin = getPos(tag, "BasinMin"); basinMax = getPos(tag, "BasinMax");
        // Sorting the corners lets the rest of the code treat min and max as true lower and upper
        // bounds, whatever order they were stored in.
        if (gateMin != null && gateMax != null) { // normalise les coins
            BlockPos a = gateMin, b = gateMax;
            gateMin = new BlockPos(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()));
            gateMax = new BlockPos(Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ()));
        }
        if (basinMin != null && basinMax != null) {
            BlockPos a = basinMin, b = basinMax;
            basinMin = new BlockPos(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()));
            basinMax = new BlockPos(Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ()));
        }
        // A missing Lift falls back to the same default of 8 the field starts with.
        lift = tag.contains("Lift") ? tag.getInt("Lift") : 8;
        state = tag.getInt("State"); gateOff = tag.getInt("GateOff"); layer = tag.getInt("Layer");
        ship = tag.hasUUID("Ship") ? tag.getUUID("Ship") : null;
        shipY0 = tag.contains("ShipY0") ? tag.getDouble("ShipY0") : Double.NaN;
        // The previous panel user and side are kept so the client can detect an opening or closing
        // in this update.
        boolean was = panelUser != null; int oldSide = panelSide;
        panelUser = tag.hasUUID("PanelUser") ? tag.getUUID("PanelUser") : null;
        panelSide = tag.getInt("PanelSide");
        if (tag.contains("PanelAt")) { var l = tag.getList("PanelAt", 6); // 6 = TAG_DOUBLE
            // A stored position is replaced only when it has exactly four values; otherwise the
            // previous array stays.
            if (l.size() == 4) panelAt = new double[]{l.getDouble(0), l.getDouble(1), l.getDouble(2), l.getDouble(3)}; }
        // Opening and closing times are set only on the client and only on a change, never by a
        // repeated update.
        if (level != null && level.isClientSide) {
            if (!was && panelUser != null) panelOpenedAt = Util.getMillis();
            if (was && panelUser == null) { panelClosedAt = Util.getMillis(); closedSide = oldSide; }
        }
        // The sync tag carries no Drained key, so client updates leave these lists untouched; a
        // full load replaces them entirely.
        if (tag.contains("Drained")) {
            drained.clear(); drainedStates.clear();
            var lookup = reg.lookupOrThrow(Registries.BLOCK);
            for (Tag lt : tag.getList("Drained", 9)) {
                List<long[]> ps = new ArrayList<>(); List<BlockState> ss = new ArrayList<>();
                for (Tag ct : (ListTag) lt) {
                    CompoundTag c = (CompoundTag) ct;
                    ps.add(new long[]{c.getLong("P")});
                    ss.add(NbtUtils.readBlockState(lookup, c.getCompound("S")));
                }
                drained.add(ps); drainedStates.add(ss);
            }
        }
    }

    /**
     * Sends only the common fields, not the drained-layer record.
     */
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider reg) { var t = new CompoundTag(); saveCommon(t); return t; }
    @Override public Packet<ClientGamePacketListener> getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }

    // Blocs asséchés et leur état d'origine, par couche (du haut vers le bas).
    private final List<List<long[]>> drained = new ArrayList<>();
    /**
     * Parallel to drained: the same outer and inner indexes give the original state for each
     * recorded position.
     */
    private final List<List<BlockState>> drainedStates = new ArrayList<>();
}
