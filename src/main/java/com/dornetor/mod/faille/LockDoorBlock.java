/*
 * Builds a multi-block locked door. One main block holds the state and block entity, and DOOR_PART
 * fillers take the other cells of a 1x2, 3x4 or 5x6 rectangle centred sideways on it. cells and
 * box work out that rectangle from FACING and SIZE. open removes the fillers and sets OPEN; close
 * puts them back unless a living entity stands in the frame. click chooses between closing,
 * opening, counting keys or refusing, and expects the main block's position and current state.
 */
package com.dornetor.mod.faille;

import com.dornetor.mod.FoxBlocks;
import com.dornetor.mod.FoxItems;
import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Porte de donjon verrouillée : 3x4, 1x2 ou 5x6 blocs selon SIZE.
 *
 * Le bloc MEMBRE (unique) porte l'état (facing, open, ...) et le bloc-entité. Les autres cellules
 * reçoivent des blocs DOOR_PART qui disparaissent à l'ouverture et reviennent à la fermeture.
 *
 * Interaction :
 * - porte BOSS : s'ouvre une fois déverrouillée, ou en mode créatif ;
 * - sinon, une ou plusieurs clés de donjon : insérées, elles ouvrent la porte. Sans clé, la serrure grince.
 * - porte ouverte : elle se referme, sauf si quelqu'un se tient dans l'embrasure.
 */
public class LockDoorBlock extends BaseEntityBlock {

    /**
     * These properties are set on the main block only; fillers are placed with DOOR_PART's default
     * state.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    public static final BooleanProperty BOSS = BooleanProperty.create("boss");
    public static final BooleanProperty OPEN = BooleanProperty.create("open");
    /** 0 = porte 3x4, 1 = porte 1x2, 2 = porte 5x6. */
    public static final IntegerProperty SIZE = IntegerProperty.create("size", 0, 2);

    public LockDoorBlock(BlockBehaviour.Properties p) {
        super(p);
        // A new door defaults to a closed, non-boss 3x4 door facing north.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(BOSS, false)
                .setValue(OPEN, false)
                .setValue(SIZE, 0));
    }

    private MapCodec<LockDoorBlock> codec;

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        if (codec == null) codec = simpleCodec(LockDoorBlock::new);
        return codec;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(FACING, BOSS, OPEN, SIZE);
    }

    /** Largeur (nombre de colonnes impair, porte rectangulaire) selon la taille de la porte. */
    public static int width(int size) {
        // Any size other than 1 or 2 falls back to 3 wide by 4 high; the widths are odd, so the
        // main block sits in the middle column.
        return size == 1 ? 1 : (size == 2 ? 5 : 3);
    }

    /** Hauteur (blocs) selon la taille de la porte. */
    public static int height(int size) {
        return size == 1 ? 2 : (size == 2 ? 6 : 4);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Rendu assuré par le bloc-entité.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rot) {
        return state.setValue(FACING, rot.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is turned into the rotation that maps FACING to its mirror image, which in
        // turn rotates only FACING.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    // Aucun contour de sélection ; collision pleine tant que la porte est fermée.
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return Shapes.empty();
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return state.getValue(OPEN) ? Shapes.empty() : Shapes.block();
    }

    /** Toutes les cellules d'une porte de taille par défaut, depuis le membre. */
    public static List<BlockPos> cells(BlockPos main, Direction facing) {
        return cells(main, facing, 0);
    }

    /** Les cellules occupées par une porte de taille donnée, depuis le membre. */
    public static List<BlockPos> cells(BlockPos main, Direction facing, int size) {
        // The door spans sideways along facing's clockwise direction and upward from the main
        // block. hw is half the width rounded down. For size 0, hw = 1 and h = 4, so columns −1, 0
        // and +1 each get heights 0..3. That gives twelve cells, listed column by column from the
        // bottom, with the main block at offset 0, 0.
        Direction along = facing.getClockWise();
        int hw = width(size) / 2;
        int h = height(size);
        List<BlockPos> out = new ArrayList<>();
        for (int k = -hw; k <= hw; k++) {
            for (int dy = 0; dy < h; dy++) {
                out.add(main.relative(along, k).above(dy));
            }
        }
        return out;
    }

    /** AABB englobante d'une porte de taille par défaut. */
    public static AABB box(BlockPos main, Direction facing) {
        return box(main, facing, 0);
    }

    /** AABB englobante d'une porte de taille donnée : pour repérer ceux qui s'y tiennent. */
    public static AABB box(BlockPos main, Direction facing, int size) {
        // This is the same rectangle as cells, as one box. min/max are needed because the
        // clockwise direction may point toward negative X or Z, and +1 reaches the far faces of
        // the end blocks. Example: facing north gives east, so size 0 with the main block at (10,
        // 64, 5) yields (9, 64, 5) to (12, 68, 6).
        Direction along = facing.getClockWise();
        int hw = width(size) / 2;
        int h = height(size);
        BlockPos a = main.relative(along, -hw);
        BlockPos b = main.relative(along, hw).above(h - 1);
        return new AABB(
                Math.min(a.getX(), b.getX()), a.getY(), Math.min(a.getZ(), b.getZ()),
                Math.max(a.getX(), b.getX()) + 1, b.getY() + 1, Math.max(a.getZ(), b.getZ()) + 1);
    }

    /** Etat des cellules secondaires d'une porte fermee. */
    static void fillParts(Level level, BlockPos main, BlockState state) {
        // Overwrites every non-main cell with a filler, whatever block is there, with full updates
        // so clients and neighbours see it.
        for (BlockPos p : cells(main, state.getValue(FACING), state.getValue(SIZE))) {
            if (!p.equals(main)) level.setBlock(p, FoxBlocks.DOOR_PART.get().defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    /** Ouvre la porte : le membre porte le mouvement, les cellules secondaires disparaissent. */
    public static void open(Level level, BlockPos main, BlockState state) {
        for (BlockPos p : cells(main, state.getValue(FACING), state.getValue(SIZE))) {
            // Only filler blocks are cleared; anything else in a cell stays.
            if (!p.equals(main) && level.getBlockState(p).is(FoxBlocks.DOOR_PART.get())) {
                level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        // The main block stays the same block, so onRemove does not discard the block entity's
        // interaction on this state change.
        level.setBlock(main, state.setValue(OPEN, true), Block.UPDATE_ALL);
        // On retient le déverrouillage : la porte se rouvrira ensuite sans clé.
        if (level.getBlockEntity(main) instanceof LockDoorBlockEntity be) {
            be.setUnlocked(true);
            be.moved();
        }
        level.playSound(null, main, SoundEvents.IRON_DOOR_OPEN, SoundSource.BLOCKS, 1.2f, 0.6f);
        level.playSound(null, main, SoundEvents.CHAIN_BREAK, SoundSource.BLOCKS, 1f, 0.8f);
    }

    /**
     * Referme la porte : reposent les cellules secondaires qui matérialisent sa zone de collision.
     * Refuse (retourne false) si quelqu'un se tient dans l'embrasure — la porte n'écrase jamais.
     */
    public static boolean close(Level level, BlockPos main, BlockState state) {
        AABB gap = box(main, state.getValue(FACING), state.getValue(SIZE));
        // Any living entity overlapping the rectangle, main cell included, blocks closing, and
        // nothing is changed then.
        if (!level.getEntitiesOfClass(LivingEntity.class, gap).isEmpty()) return false;

        // Fillers go back first, then OPEN is cleared on the main block, which restores its full
        // collision.
        fillParts(level, main, state);
        level.setBlock(main, state.setValue(OPEN, false), Block.UPDATE_ALL);
        if (level.getBlockEntity(main) instanceof LockDoorBlockEntity be) {
            be.moved();
        }
        level.playSound(null, main, SoundEvents.IRON_DOOR_CLOSE, SoundSource.BLOCKS, 1.2f, 0.6f);
        return true;
    }

    /** Clic droit : ouvre, referme, insère une clé, ou fait grincer la serrure. */
    public static void click(Level level, BlockPos pos, BlockState state, Player player, ItemStack held) {
        // An open door is always closed on click, whatever the player holds; a message appears
        // only if someone is in the way.
        if (state.getValue(OPEN)) {
            if (!close(level, pos, state)) {
                player.displayClientMessage(Component.literal("Quelqu'un se tient dans l'embrasure."), true);
            }
            return;
        }

        // A missing block entity is tolerated: such a door counts as needing one key with none
        // inserted.
        LockDoorBlockEntity be = level.getBlockEntity(pos) instanceof LockDoorBlockEntity lb ? lb : null;
        // Order matters: an unlocked door, boss or not, opens without consuming anything, before
        // any boss or key check.
        if (be != null && be.unlocked()) { open(level, pos, state); return; }
        if (state.getValue(BOSS) && player.isCreative()) { open(level, pos, state); return; }

        if (state.getValue(BOSS)) {
            // Inside the Faille dimension the refusal text comes from the theme at this position;
            // elsewhere a fixed message is used.
            String msg = level.dimension().equals(FailleManager.DIM)
                    ? FailleTheme.at(level, pos).gateLocked()
                    : "Fermée : il reste des gardiens à vaincre dans le donjon.";
            player.displayClientMessage(Component.literal(msg), true);
            level.playSound(null, pos, SoundEvents.CHAIN_HIT, SoundSource.BLOCKS, 0.8f, 0.6f);
            if (be != null) be.shake();
            return;
        }

        // Example: a door needing 3 keys with 1 inserted shows 1/3 when clicked without a key; a
        // single-key door gets the singular message instead.
        int need = be == null ? 1 : be.keysNeeded();
        int in = be == null ? 0 : be.keysIn();
        if (!held.is(FoxItems.DUNGEON_KEY.get())) {
            FailleTheme ft = FailleTheme.at(level, pos);
            player.displayClientMessage(Component.literal(
                            need > 1
                                    ? "Verrouillée : " + in + "/" + need + " " + ft.keys()
                                    + " dans les serrures."
                                    : "Verrouillée. Il faut la " + ft.key() + "."),
                    true);
            // Le métal qui grince.
            level.playSound(null, pos, SoundEvents.CHAIN_HIT, SoundSource.BLOCKS, 0.8f, 0.9f);
            if (be != null) be.shake();
            return;
        }

        // La clé se brise dans la serrure — en créatif elle n'est pas consommée.
        if (!player.isCreative()) held.shrink(1);
        // The key is taken before insertKey reports whether it was the last one; without a block
        // entity, one key always opens. While keys are still missing, only the new count is shown
        // and the door stays closed.
        boolean done = be == null || be.insertKey(player);
        if (!done) {
            player.displayClientMessage(Component.literal(
                            "Une clé tourne : " + be.keysIn() + "/" + need + "."),
                    true);
            level.playSound(null, pos, SoundEvents.IRON_TRAPDOOR_OPEN, SoundSource.BLOCKS, 0.8f, 1.4f);
            return;
        }
        // The last key goes through open, which also marks the door unlocked for later clicks.
        open(level, pos, state);
        player.displayClientMessage(Component.literal(need > 1
                        ? "La dernière clé tourne : la porte s'ouvre."
                        : "La clé se brise dans la serrure : la porte s'ouvre."),
                true);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // The block entity's interaction is discarded only when another block replaces this one; a
        // change such as toggling OPEN keeps newState on this block and skips it.
        if (!newState.is(this) && level.getBlockEntity(pos) instanceof LockDoorBlockEntity be) be.discardInteraction();
        super.onRemove(state, level, pos, newState, moved);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new LockDoorBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The block entity ticks only on the server; clients get no ticker.
        return level.isClientSide ? null : createTickerHelper(type, FoxBlocks.LOCK_DOOR_BE.get(),
                (l, p, s, be) -> LockDoorBlockEntity.serverTick(l, p, s, be));
    }
}
