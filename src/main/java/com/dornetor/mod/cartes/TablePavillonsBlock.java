/*
 * Builds a two-by-two table out of four real blocks of this type, each storing in ROT which
 * quarter it is, and ties the table to TablesDeJeu through its anchor corner. Placement works out
 * the anchor from the click and facing, checks all four cells, and gives the clicked block its
 * quarter's ROT; setPlacedBy then fills in the other three. The rot 0 quarter registers the table
 * in onPlace. Breaking any quarter removes the others and unregisters the table, and
 * right-clicking any quarter opens the game stored under the shared anchor.
 */
package com.dornetor.mod.cartes;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Table de Pavillons — cadre 2×2 dont les 4 quarts sont de vrais blocs.
 * Clic droit → la table de jeu associée (TablesDeJeu).
 */
public class TablePavillonsBlock extends Block {

    public static final MapCodec<TablePavillonsBlock> CODEC = simpleCodec(TablePavillonsBlock::new);
    /** Quatre orientations (décalage du quart par rapport au point d'ancrage). */
    public static final IntegerProperty ROT = IntegerProperty.create("rot", 0, 3);

    /** Largeur du cadre, en blocs. */
    public static final int W = 2;
    /** Décalage (dx, dz) de chaque rot → l'ancrage est le coin « 0,0 ». */
    private static final int[][] OFF = {{0,0},{1,0},{1,1},{0,1}};

    /**
     * Each quarter pairs the shared tabletop slab with one leg.
     */
    private static final VoxelShape TOP = box(0, 12, 0, 16, 13.6, 16);
    private static final VoxelShape[] SHAPES = new VoxelShape[4];
    static {
        // Each leg sits in the corner of its cell that matches OFF for that rot, so the four legs
        // stand at the outer corners of the frame: rot 0 at low x and z, rot 2 at high x and z.
        SHAPES[0] = Shapes.or(TOP, box(1.5, 0, 1.5, 3.5, 12, 3.5));
        SHAPES[1] = Shapes.or(TOP, box(12.5, 0, 1.5, 14.5, 12, 3.5));
        SHAPES[2] = Shapes.or(TOP, box(12.5, 0, 12.5, 14.5, 12, 14.5));
        SHAPES[3] = Shapes.or(TOP, box(1.5, 0, 12.5, 3.5, 12, 14.5));
    }

    public TablePavillonsBlock(BlockBehaviour.Properties p) {
        super(p);
        registerDefaultState(stateDefinition.any().setValue(ROT, 0));
    }

    @Override
    protected MapCodec<? extends Block> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(ROT);
    }

    @Override
    protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) {
        return SHAPES[s.getValue(ROT)];
    }

    /** Coin d'ancrage (minimum) d'une table posée, à partir d'un bloc du cadre. */
    public static BlockPos origin(BlockPos pos, BlockState s) {
        // Subtracts the quarter's offset: a rot 2 quarter at (10, 64, 5) gives the anchor (9, 64,
        // 4). All four quarters of one table map to the same anchor.
        int[] d = OFF[s.getValue(ROT)];
        return pos.offset(-d[0], 0, -d[1]);
    }

    /**
     * Inverse of OFF. Placement never reaches the fallback 0, because originFor keeps each clicked
     * offset at 0 or 1.
     */
    private static int rotAt(int dx, int dz) {
        for (int r = 0; r < 4; r++) {
            if (OFF[r][0] == dx && OFF[r][1] == dz) return r;
        }
        return 0;
    }

    /** Coin d'ancrage tel que le clic soit un quart d'angle, le cadre partant vers l'avant et la droite. */
    private static BlockPos originFor(BlockPos clicked, Direction facing) {
        // Takes the minimum of the clicked cell and its neighbours forward and to the right.
        // Facing north, right is east, so the anchor is one block north of the click. The click is
        // then at offset (0, 1) and becomes rot 3.
        Direction right = facing.getClockWise();
        BlockPos c = clicked;
        BlockPos f = clicked.relative(facing);
        BlockPos r = clicked.relative(right);
        return new BlockPos(
            Math.min(c.getX(), Math.min(f.getX(), r.getX())),
            clicked.getY(),
            Math.min(c.getZ(), Math.min(f.getZ(), r.getZ())));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        Level level = ctx.getLevel();
        BlockPos clicked = ctx.getClickedPos();
        BlockPos o = originFor(clicked, ctx.getHorizontalDirection());
        // The clicked cell always counts as free because the placement itself fills it. Every
        // other cell must be replaceable and have no living entity inside its one-block box.
        for (int[] d : OFF) {
            BlockPos q = o.offset(d[0], 0, d[1]);
            boolean free = q.equals(clicked) || level.getBlockState(q).canBeReplaced(ctx);
            if (!free || (!q.equals(clicked) && !level.getEntitiesOfClass(LivingEntity.class, new AABB(q)).isEmpty())) {
                // Only the server sends the message, shown above the hotbar; returning null
                // cancels the placement.
                if (!level.isClientSide && ctx.getPlayer() != null) {
                    ctx.getPlayer().displayClientMessage(
                        Component.literal("La table de Pavillons fait 2 × 2 blocs : pas assez de place ici."), true);
                }
                return null;
            }
        }
        return defaultBlockState().setValue(ROT, rotAt(clicked.getX() - o.getX(), clicked.getZ() - o.getZ()));
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only the server fills the three other quarters. Flag 3 updates neighbours and sends the
        // change to clients, and each setBlock runs onPlace for its quarter.
        if (level.isClientSide) return;
        BlockPos o = origin(pos, state);
        for (int r = 0; r < 4; r++) {
            BlockPos q = o.offset(OFF[r][0], 0, OFF[r][1]);
            if (!q.equals(pos)) level.setBlock(q, defaultBlockState().setValue(ROT, r), 3);
        }
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {
        super.onPlace(state, level, pos, old, moving);
        // Only the rot 0 quarter registers, and only on a fresh placement, so ajouter runs once
        // per table whichever cell was clicked.
        if (level.isClientSide || old.is(this) || state.getValue(ROT) != 0) return;
        if (level instanceof ServerLevel sl) TablesDeJeu.ajouter(sl, pos, W);
    }

    /**
     * Static guard shared by every table and level. It is set while one quarter removes its
     * siblings, so their own onRemove calls skip the cascade and the extra retirer.
     */
    private static boolean removing = false;

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // A newState of this same block is a state change, not a removal, so nothing is torn down.
        if (!level.isClientSide && !newState.is(this) && !removing && level instanceof ServerLevel sl) {
            BlockPos o = origin(pos, state);
            removing = true;
            try {
                for (int r = 0; r < 4; r++) {
                    BlockPos q = o.offset(OFF[r][0], 0, OFF[r][1]);
                    if (!q.equals(pos) && level.getBlockState(q).is(this)) level.removeBlock(q, false);
                }
            } finally {
                // Reset in finally so that an exception while removing a sibling cannot leave
                // later removals disabled.
                removing = false;
            }
            TablesDeJeu.retirer(sl, o);
        }
        super.onRemove(state, level, pos, newState, moving);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide && level instanceof ServerLevel sl && player instanceof ServerPlayer sp) {
            // Any quarter resolves to the same anchor, so all four open the same game table.
            TablesDeJeu.utiliser(sl, origin(pos, state), sp);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
