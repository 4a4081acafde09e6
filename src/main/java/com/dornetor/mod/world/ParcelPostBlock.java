/*
 * Implements a post that fills two by two cells with one block type. PART says which quarter a
 * cell is: bx steps to the clockwise side of FACING and by steps up. partPos and mainPos convert
 * between part 0 and the other cells, and placement, removal and right-click all go through them.
 * Only part 0 carries a block entity. Collision shapes for every facing and part are cut once, at
 * class load, from a single north-facing 32-pixel model.
 */
package com.dornetor.mod.world;

import com.dornetor.mod.FoxBlocks;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Borne postale : bloc de 2 de large sur 2 de haut. Parties (part 0..3)
 * placées/cassées ensemble. Clic droit sur n'importe quelle partie →
 * HANDLER avec la position de la partie 0.
 */
public class ParcelPostBlock extends Block implements EntityBlock {
    /** Action au clic droit, appelée côté serveur ; injectée ailleurs. */
    public static volatile BiConsumer<ServerPlayer, BlockPos> HANDLER;

    /**
     * Only part 0 gets ParcelPostBlockEntity; code that reads the label from another part must
     * first go through mainPos.
     */
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return state.getValue(PART) == 0
                ? new ParcelPostBlockEntity(pos, state) : null;
    }

    /**
     * Reuses the horizontal facing property, so FACING never points up or down.
     */
    public static final DirectionProperty FACING =
            HorizontalDirectionalBlock.FACING;
    /**
     * 0 is the main bottom cell, 1 the bottom side, 2 the main top and 3 the top side.
     */
    public static final IntegerProperty PART =
            IntegerProperty.create("part", 0, 3); // part = bx + 2*by
    // Collision sur 32x32 pixels, orientée nord.
    private static final double[][] BOXES = {
            {0.5, 0, 5, 6.5, 2, 11},   // socle bas 6x2x6
            {2, 2, 6.5, 5, 32, 9.5},    // poteau gauche
            {25.5, 0, 5, 31.5, 2, 11},  // socle bas 6x2x6
            {27, 2, 6.5, 30, 32, 9.5},  // poteau droit
            {1, 26, 7, 31, 28, 9},      // poutre haute 30x2x2
            {3.5, 11, 6.85, 28.5, 23.5, 9.15}, // panneau central
            {9.5, 4.25, 7.5, 22.5, 8.75, 8.5}  // détail fin
    };

    // Formes précalculées par direction et par partie.
    private static final Map<Direction, VoxelShape[]> SHAPES =
            new EnumMap<>(Direction.class);
    static {
        // Builds four part shapes for each of the four horizontal facings.
        for (Direction f : Direction.Plane.HORIZONTAL) {
            VoxelShape[] parts = new VoxelShape[4];
            for (int part = 0; part < 4; part++) {
                // dx and dy give this part's 16-pixel window into the model; part 3 gives dx=16
                // and dy=16, the upper side quadrant.
                double dx = (part & 1) * 16, dy = (part >> 1) * 16;
                VoxelShape s = Shapes.empty();
                for (double[] b : BOXES) {
                    // Clips each box to the window, then shifts it to local coordinates. The left
                    // post spans x 2..5 and y 2..32: part 2 keeps x 2..5 and local y 0..16. For
                    // part 1, x gives 0..-11, and the box is skipped.
                    double x0 = Math.max(b[0], dx) - dx,
                            x1 = Math.min(b[3], dx + 16) - dx;
                    double y0 = Math.max(b[1], dy) - dy,
                            y1 = Math.min(b[4], dy + 16) - dy;
                    // Z is never clipped, since the model's depth already fits within 16.
                    if (x1 <= x0 || y1 <= y0) continue;
                    s = Shapes.or(s, rotated(f, x0, y0, b[2], x1, y1, b[5]));
                }
                // partie vide → petite boîte pour éviter une forme vide.
                parts[part] = s.isEmpty()
                        ? Block.box(7, 0, 7, 9, 1, 9) : s;
            }
            // After this loop, getShape can always find a shape for any horizontal facing and
            // part.
            SHAPES.put(f, parts);
        }
    }

    /**
     * Turns a north-facing box about the block's centre column to face f. Y never changes; for
     * EAST, the old z range becomes 16-z1..16-z0 on x, and x becomes z.
     */
    private static VoxelShape rotated(Direction f,
                                      double x0, double y0, double z0,
                                      double x1, double y1, double z1) {
        // rotation horizontale du modèle nord vers 'f'.
        return switch (f) {
            case NORTH -> Block.box(x0, y0, z0, x1, y1, z1);
            case WEST -> Block.box(z0, y0, 16 - x1, z1, y1, 16 - x0);
            case SOUTH -> Block.box(16 - x1, y0, 16 - z1,
                    16 - x0, y1, 16 - z0);
            case EAST -> Block.box(16 - z1, y0, x0, 16 - z0, y1, x1);
            // The static block passes only horizontal facings, so this branch just keeps the north
            // layout.
            default -> Block.box(x0, y0, z0, x1, y1, z1);
        };
    }

    public ParcelPostBlock(BlockBehaviour.Properties props) {
        super(props);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH).setValue(PART, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block,
            BlockState> b) {
        b.add(FACING, PART);
    }

    @Override
    protected VoxelShape getShape(BlockState s, BlockGetter level, BlockPos pos,
                                  CollisionContext ctx) {
        // A plain lookup into the precomputed table, with no shape built per call.
        return SHAPES.get(s.getValue(FACING))[s.getValue(PART)];
    }

    /** Position de la partie 'part' pour un placement principal en part 0. */
    public static BlockPos partPos(BlockPos main, Direction f, int part) {
        // Example: facing NORTH, clockwise is EAST, so part 3 is main.east().above().
        BlockPos p = (part & 1) == 1 ? main.relative(f.getClockWise()) : main;
        return part >= 2 ? p.above() : p;
    }

    /** Retrouve part 0 depuis n'importe quelle partie. */
    public static BlockPos mainPos(BlockState s, BlockPos pos) {
        // A state from another block has no PART and is returned unchanged.
        if (!s.hasProperty(PART)) return pos;
        int part = s.getValue(PART);
        // Undoes partPos: the counter-clockwise step cancels the clockwise one. Part 3 at
        // main.east().above() facing NORTH goes west, then down, back to main.
        BlockPos p = (part & 1) == 1
                ? pos.relative(s.getValue(FACING).getCounterClockWise()) : pos;
        return part >= 2 ? p.below() : p;
    }

    /** Place le bloc complet, parties remplaçables uniquement. */
    public static void place(Level level, BlockPos main, Direction f) {
        BlockState st = FoxBlocks.PARCEL_POST.get().defaultBlockState()
                .setValue(FACING, f);
        // Part 0 is written whatever was there; each other part is written only if its cell is
        // replaceable or already this block, so a blocked cell leaves that part missing.
        level.setBlock(main, st, 3);
        for (int part = 1; part < 4; part++) {
            BlockPos q = partPos(main, f, part);
            if (level.getBlockState(q).canBeReplaced()
                    || level.getBlockState(q).is(st.getBlock()))
                level.setBlock(q, st.setValue(PART, part), 3);
        }
    }

    @Override
    public @org.jetbrains.annotations.Nullable BlockState getStateForPlacement(
            BlockPlaceContext ctx) {
        // Facing is opposite the player's direction, so the model's north-side front faces the
        // placer.
        Direction f = ctx.getHorizontalDirection().getOpposite();
        BlockPos pos = ctx.getClickedPos();
        Level level = ctx.getLevel();
        // toutes les parties doivent tenir (hauteur + remplaçables)
        for (int part = 1; part < 4; part++) {
            BlockPos q = partPos(pos, f, part);
            // Returning null cancels placement if any other part would pass the build limit or
            // land on a cell that cannot be replaced.
            if (q.getY() >= level.getMaxBuildHeight()
                    || !level.getBlockState(q).canBeReplaced(ctx))
                return null;
        }
        return defaultBlockState().setValue(FACING, f);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
                            LivingEntity placer, ItemStack stack) {
        // Runs only on the server; getStateForPlacement has already checked these three cells, so
        // they are written without further tests.
        if (level.isClientSide) return;
        for (int part = 1; part < 4; part++) {
            level.setBlock(partPos(pos, state.getValue(FACING), part),
                    state.setValue(PART, part), 3);
        }
    }

    /** Casse les 3 autres parties ensemble. */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos,
                            BlockState newState, boolean moved) {
        // A change to another state of this same block, such as a rotation, does not remove the
        // other parts.
        if (!newState.is(this)) {
            BlockPos main = mainPos(state, pos);
            Direction f = state.getValue(FACING);
            for (int part = 0; part < 4; part++) {
                BlockPos q = partPos(main, f, part);
                if (q.equals(pos)) continue;
                BlockState st = level.getBlockState(q);
                // Only cells holding this block with the same facing and the expected part are
                // cleared, so a neighbouring post is left intact.
                if (st.is(this) && st.getValue(FACING) == f
                        && st.getValue(PART) == part) {
                    // Flag 35 is 1|2|32: neighbours and clients are notified, and drops are
                    // suppressed. Each cleared cell runs this method again; cells already turned
                    // to air fail the is(this) check, so the chain ends.
                    level.setBlock(q, Blocks.AIR.defaultBlockState(), 35);
                }
            }
        }
        super.onRemove(state, level, pos, newState, moved);
    }

    @Override
    protected BlockState rotate(BlockState s, Rotation r) {
        // Only FACING turns; PART keeps its meaning because partPos offsets are relative to
        // FACING.
        return s.setValue(FACING, r.rotate(s.getValue(FACING)));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState s, Level level,
            BlockPos pos, Player player, BlockHitResult hit) {
        // The client just reports success; the server sends the part-0 position to HANDLER, and
        // while HANDLER is null a click does nothing.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer sp && HANDLER != null) {
            HANDLER.accept(sp, mainPos(s, pos));
        }
        return InteractionResult.CONSUME;
    }
}
