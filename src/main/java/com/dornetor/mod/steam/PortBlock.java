/*
 * Connects a container behind the port, opposite FACING, with a belt in front of it. FACING is set
 * to the clicked face on placement. Input ports create no block entity and act only when other
 * code calls the static insert, which puts a stack into that container. Output ports get a
 * server-side ticker that, once every 10 game ticks, takes one item from the container and places
 * it on the belt in front. Multi-block machines are reached through MachineBlock.main and their
 * output container. Other blocks are reached through the NeoForge item-handler capability.
 */
package com.dornetor.mod.steam;

import com.dornetor.mod.FoxBlocks;
import com.dornetor.mod.mining.MachineBlock;
import com.dornetor.mod.mining.MachineBlockEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;

/**
 * Порт: мостик между контейнером за спиной и конвейером перед лицом.
 * Входной порт только кладёт предметы в контейнер (insert), выходной
 * с тиком вынимает их из контейнера и кладёт на ленту.
 */
public class PortBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.FACING;

    /**
     * Set once per block instance. True makes a pulling output port; false makes an input port
     * with no block entity or ticker.
     */
    public final boolean output;

    public PortBlock(Properties p, boolean output) {
        super(p);
        this.output = output;
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override protected MapCodec<? extends BaseEntityBlock> codec() { return simpleCodec(p -> new PortBlock(p, output)); }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(FACING);
    }

    @Override public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The port faces away from the block it was placed against, so container() resolves to
        // that clicked block.
        return defaultBlockState().setValue(FACING, ctx.getClickedFace());
    }

    @Override protected VoxelShape getShape(BlockState st, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // Each case joins a 14×14×4 plate against the back face with a smaller body reaching
        // toward the front. For NORTH the plate sits at z 12–16, the south side, opposite the
        // facing.
        return switch (st.getValue(FACING)) {
            case NORTH -> Shapes.or(Block.box(1, 1, 12, 15, 15, 16), Block.box(4, 3, 3, 12, 11, 12));
            case SOUTH -> Shapes.or(Block.box(1, 1, 0, 15, 15, 4), Block.box(4, 3, 4, 12, 11, 13));
            case WEST -> Shapes.or(Block.box(12, 1, 1, 16, 15, 15), Block.box(3, 3, 4, 12, 11, 12));
            case EAST -> Shapes.or(Block.box(0, 1, 1, 4, 15, 15), Block.box(4, 3, 4, 13, 11, 12));
            case UP -> Shapes.or(Block.box(1, 0, 1, 15, 4, 15), Block.box(4, 4, 4, 12, 13, 12));
            default -> Shapes.or(Block.box(1, 12, 1, 15, 16, 15), Block.box(4, 3, 4, 12, 12, 12));
        };
    }

    @Override protected RenderShape getRenderShape(BlockState st) { return RenderShape.MODEL; }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState st) {
        // Input ports get null, so they never hold a block entity and never tick.
        return output ? new BE(pos, st) : null;
    }

    @Override public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState st, BlockEntityType<T> type) {
        // Returns a ticker only on the server, only for output ports, and only when the requested
        // type is PORT_BE. The double cast adapts the BE-typed lambda to the generic ticker type.
        return level.isClientSide || !output ? null
                : (type == FoxBlocks.PORT_BE.get()
                ? (BlockEntityTicker<T>) (BlockEntityTicker<BE>) (l, pos, s, be) -> BE.serverTick(l, pos, s, be)
                : null);
    }

    /** позиция контейнера за спиной порта */
    public static BlockPos container(BlockPos port, BlockState st) {
        // One block opposite FACING: a port facing EAST at x=5 reads its container at x=4.
        return port.relative(st.getValue(FACING).getOpposite());
    }

    /** кинуть предмет контейнеру: машина → BeltBlockEntity.insertMachine, прочее → ItemHandler cap */
    public static ItemStack insert(Level level, BlockPos port, BlockState st, ItemStack s) {
        BlockPos c = container(port, st);
        BlockState cs = level.getBlockState(c);
        // Machines are multi-block. MachineBlock.main resolves the part at c to the main entity,
        // and a null result returns the whole stack unplaced.
        if (cs.getBlock() instanceof MachineBlock) {
            MachineBlockEntity m = MachineBlock.main(level, cs, c);
            if (m == null) return s;
            return BeltBlockEntity.insertMachine(m, s);
        }
        // The requested side is FACING, which is the container face that touches the port.
        IItemHandler h = level.getCapability(Capabilities.ItemHandler.BLOCK, c, st.getValue(FACING));
        // Returns the remainder: the original stack when there is no handler, otherwise whatever
        // insertItemStacked could not place.
        return h == null ? s : ItemHandlerHelper.insertItemStacked(h, s, false);
    }

    public static class BE extends BlockEntity {
        public BE(BlockPos pos, BlockState st) { super(FoxBlocks.PORT_BE.get(), pos, st); }

        /** раз в 10 тиков вытаскивает один предмет из контейнера и кладёт на ленту перед портом */
        public static void serverTick(Level level, BlockPos pos, BlockState st, BE be) {
            // Adding pos.asLong() staggers the phase between ports, so they don't all fire on the
            // same tick, while each one still acts every 10 ticks.
            if ((level.getGameTime() + pos.asLong()) % 10L != 0) return;
            Direction f = st.getValue(FACING);
            // With no belt block entity in front, the tick returns before it touches the
            // container.
            if (!(level.getBlockEntity(pos.relative(f)) instanceof BeltBlockEntity belt)) return;
            // Position 0 is used when the belt runs the same way the port faces; any other belt
            // direction gets the midpoint 0.5.
            float at = belt.facing() == f ? 0f : 0.5f; // лента уходит от порта — на начало, иначе в середину
            // Checked before extracting, so an item is never removed with nowhere to put it.
            if (!belt.freeAt(at)) return;
            BlockPos c = container(pos, st);
            BlockState cs = level.getBlockState(c);
            ItemStack got = ItemStack.EMPTY;
            if (cs.getBlock() instanceof MachineBlock) {
                MachineBlockEntity m = MachineBlock.main(level, cs, c);
                if (m != null) {
                    // Takes one item from the first non-empty output slot. The loop ends as soon
                    // as got holds something.
                    for (int i = 0; i < m.output.getContainerSize() && got.isEmpty(); i++) {
                        if (!m.output.getItem(i).isEmpty()) got = m.output.removeItem(i, 1);
                    }
                }
            } else {
                IItemHandler h = level.getCapability(Capabilities.ItemHandler.BLOCK, c, f);
                if (h != null) {
                    // simulate=false makes the extraction real. The first slot that yields
                    // anything ends the loop.
                    for (int i = 0; i < h.getSlots() && got.isEmpty(); i++) got = h.extractItem(i, 1, false);
                }
            }
            // got stays EMPTY when the container has nothing to give, and the belt is left
            // unchanged.
            if (!got.isEmpty()) belt.put(got, at);
        }
    }
}
