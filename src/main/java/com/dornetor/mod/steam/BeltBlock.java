/*
 * Defines the conveyor belt block: its placement and shape, the look shared by a whole line, and
 * the player and entity interactions that load, unload or ride the belt. BeltBlockEntity does the
 * carrying, using the server and client tickers this block supplies. After a belt is placed or
 * removed, refreshLine runs on the server and walks the straight run of belts with the same facing
 * to set their LEGS, END_FRONT and END_BACK values. Items get on through clicks or by item
 * entities touching the belt, and come off through an empty-hand click or when the block breaks.
 */
package com.dornetor.mod.steam;

import com.dornetor.mod.FoxBlocks;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Tapis roulant : entraîné par la vapeur, il transporte un objet à la fois vers le tapis
 * suivant, une boîte d'alimentation ou le sol.
 *
 * <p>Les pieds et les bouts de la ligne se calculent seuls, et la ligne se recale quand
 * on pose ou casse un tapis.
 */
public class BeltBlock extends BaseEntityBlock {
    /**
     * The direction items travel, taken from the placing player's horizontal facing.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /** Tapis entraîné par la vapeur. */
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
    /** Pieds visibles : un tapis sur trois, plus le dernier de la ligne. */
    public static final BooleanProperty LEGS = BooleanProperty.create("legs");
    /** Bout de sortie visible (dernier tapis de la ligne). */
    public static final BooleanProperty END_FRONT = BooleanProperty.create("end_front");
    /** Bord d'alimentation visible (premier tapis de la ligne). */
    public static final BooleanProperty END_BACK = BooleanProperty.create("end_back");

    public static final MapCodec<BeltBlock> CODEC = simpleCodec(BeltBlock::new);
    /** Hauteur de la face supérieure : où roulent les items. */
    public static final double TOP = 0.75;

    /**
     * 12 of 16 pixels tall, so the top face sits at TOP = 0.75.
     */
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 12, 16);

    public BeltBlock(BlockBehaviour.Properties p) {
        super(p);
        // The defaults describe a lone belt: it is both the first and the last of its line, so it
        // shows legs and both ends.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH)
                .setValue(POWERED, false).setValue(LEGS, true)
                .setValue(END_FRONT, true).setValue(END_BACK, true));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(FACING, POWERED, LEGS, END_FRONT, END_BACK);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The player's horizontal look direction becomes FACING, so the belt carries items away
        // from whoever placed it.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection());
    }

    @Override
    protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) {
        return SHAPE;
    }

    @Override
    protected RenderShape getRenderShape(BlockState s) {
        return RenderShape.MODEL;
    }

    /**
     * True only for a belt with exactly this facing; a belt turned any other way ends the line.
     */
    private static boolean aligned(Level level, BlockPos p, Direction facing) {
        BlockState s = level.getBlockState(p);
        return s.getBlock() instanceof BeltBlock && s.getValue(FACING) == facing;
    }

    /**
     * Recale les pieds et les bouts de toute la ligne droite qui passe par ce tapis. À
     * appeler après la pose ou la casse d'un tapis.
     */
    public static void refreshLine(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof BeltBlock)) {
            return;
        }
        Direction facing = state.getValue(FACING);
        // The backward walk stops after 64 steps and the forward pass after 128, so a longer run
        // is only partly recalculated.
        BlockPos start = pos;
        // Remonte jusqu'au premier tapis de la ligne…
        for (int i = 0; i < 64 && aligned(level, start.relative(facing.getOpposite()), facing); i++) {
            start = start.relative(facing.getOpposite());
        }
        // …puis recale tous les tapis vers l'avant.
        BlockPos p = start;
        // i counts belts from the first one: END_BACK is set only at i = 0, and legs go on every
        // third belt and on the last. In a run of five, legs appear at i = 0, 3 and 4.
        for (int i = 0; i < 128; i++) {
            BlockState s = level.getBlockState(p);
            boolean front = !aligned(level, p.relative(facing), facing);
            BlockState want = s.setValue(END_BACK, i == 0)
                    .setValue(END_FRONT, front)
                    .setValue(LEGS, i % 3 == 0 || front);
            // Block states are shared instances, so comparing references detects a change, and
            // belts that are already right are not written again. UPDATE_CLIENTS only sends the
            // new state to clients.
            if (want != s) {
                level.setBlock(p, want, Block.UPDATE_CLIENTS);
            }
            // The first belt with no aligned belt in front ends the walk, so that belt carries
            // END_FRONT.
            if (front) {
                return;
            }
            p = p.relative(facing);
        }
    }

    // La pose et la casse recalent la ligne, côté serveur seulement.
    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {
        super.onPlace(state, level, pos, old, moved);
        // old.is(this) skips state changes of a belt that was already there, such as refreshLine's
        // own setBlock calls or a POWERED change; without it, those writes would start refreshLine
        // again from inside refreshLine.
        if (!level.isClientSide && !old.is(this)) {
            refreshLine(level, pos);
        }
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BeltBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level,
            BlockState state, BlockEntityType<T> type) {
        // createTickerHelper gives no ticker unless type is BELT_BE. The client ticker only
        // predicts motion for display, while the server ticker moves items and hands them off.
        return createTickerHelper(type, FoxBlocks.BELT_BE.get(), level.isClientSide
                ? (lvl, p, st, be) -> BeltBlockEntity.clientTick(lvl, p, st, be)
                : (lvl, p, st, be) -> BeltBlockEntity.serverTick(lvl, p, st, be));
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity e) {
        if (e instanceof ItemEntity ie) {
            // L'item qui passe sur le tapis y est posé tout seul.
            if (!level.isClientSide && ie.isAlive()
                    && level.getBlockEntity(pos) instanceof BeltBlockEntity be) {
                // The entity's position is projected onto the belt axis, and a single item is
                // split off its stack, only when the belt is empty.
                float at = be.along(ie.position());
                if (be.freeAt(at)) {
                    ItemStack s = ie.getItem();
                    be.put(s.split(1), at);
                    if (s.isEmpty()) {
                        ie.discard();
                    } else {
                        // Writes the reduced stack back to the entity so its stored item, and what
                        // clients see, shows the new count.
                        ie.setItem(s.copy());
                    }
                }
            }
        } else if (state.getValue(POWERED) && e instanceof LivingEntity
                && e.getY() >= pos.getY() + TOP - 0.1) {
            // Tapis en marche : les mobs / joueurs debout sur la bande sont tirés avec.
            // Le seuil de hauteur évite d'entraîner ceux qui longent la face du tapis.
            Direction facing = state.getValue(FACING);
            // Only while powered, and only for living entities whose feet are at least TOP − 0.1 =
            // 0.65 above the block base. Each call adds 0.025 along the belt: facing east adds
            // +0.025 to X, facing north −0.025 to Z.
            e.setDeltaMovement(e.getDeltaMovement().add(
                    facing.getStepX() * 0.025, 0, facing.getStepZ() * 0.025));
        }
    }

    @Override
    public void stepOn(Level level, BlockPos pos, BlockState state, Entity e) {
        // Marcher sur le tapis compte comme être dedans.
        entityInside(state, level, pos, e);
        super.stepOn(level, pos, state, e);
    }

    // Clic avec un objet : le pose sur le tapis. Un seul objet par tapis.
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
            BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // An empty hand passes through to useWithoutItem, which unloads the belt.
        if (stack.isEmpty()) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // Montage : tapis, boîtes et arbres doivent pouvoir être posés les uns contre
        // les autres, donc on laisse passer le clic.
        if (stack.getItem() instanceof BlockItem bi
                && (bi.getBlock() instanceof BeltBlock
                        || bi.getBlock() instanceof PortBlock
                        || bi.getBlock() instanceof ShaftBlock
                        || bi.getBlock() instanceof CornerBlock
                        || bi.getBlock() instanceof GearboxBlock)) {
            return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }
        if (!level.isClientSide
                && level.getBlockEntity(pos) instanceof BeltBlockEntity be) {
            // The item starts where the click landed, clamped by along so it never starts at the
            // exit.
            float at = be.along(hit.getLocation());
            if (be.freeAt(at)) {
                // Only one item goes onto the belt, and creative players keep their stack.
                be.put(stack.copyWithCount(1), at);
                if (!player.getAbilities().instabuild) {
                    stack.shrink(1);
                }
            } else {
                // The true flag shows the message on the action bar instead of in chat.
                player.displayClientMessage(Component
                        .literal("Un seul objet par tapis"), true);
            }
        }
        // The client reports success without changing anything; on the server the result consumes
        // the click.
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit) {
        // Unloading runs on the server only; stacks that do not fit in the inventory are dropped
        // at the player.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof BeltBlockEntity be) {
            int n = 0;
            for (ItemStack s : be.takeAll()) {
                n += s.getCount();
                if (!player.getInventory().add(s)) {
                    player.drop(s, false);
                }
            }
            // When nothing was taken, the message reports whether the belt is powered instead.
            player.displayClientMessage(Component.literal(n > 0
                    ? "Repris : " + n
                    : state.getValue(POWERED)
                            ? "Tapis entraîné par la vapeur"
                            : "Tapis à l'arrêt : relie-le au volant d'une machine à vapeur (arbre de transmission)"),
                    true);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState now, boolean moved) {
        // Only a real removal, not a state change of this belt, spills the carried item and splits
        // the line.
        if (!now.is(this)) {
            if (level.getBlockEntity(pos) instanceof BeltBlockEntity be) {
                for (ItemStack s : be.takeAll()) {
                    popResource(level, pos, s);
                }
            }
            // The item is taken out before super, because super removes the block entity.
            super.onRemove(state, level, pos, now, moved);
            if (!level.isClientSide) {
                // La ligne est coupée : recaler les voisins de chaque côté (refreshLine
                // ne fait rien si le voisin n'est pas un tapis).
                Direction facing = state.getValue(FACING);
                // On the front neighbour, refreshLine walks back to a new first belt and gives it
                // END_BACK; on the back neighbour, it marks that belt as the new last one.
                refreshLine(level, pos.relative(facing));
                refreshLine(level, pos.relative(facing.getOpposite()));
            }
            return;
        }
        super.onRemove(state, level, pos, now, moved);
    }
}
