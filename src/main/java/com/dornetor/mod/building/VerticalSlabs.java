/*
 * Registers a vertical slab for each vanilla wood: a half block standing against one side, with a
 * horizontal FACING that points from the slab toward the side it fills. Each slab copies the
 * properties of its wood's planks and gets a block item of the same id, listed in the building
 * blocks tab. init attaches the two deferred registers and the tab listener to the mod bus; the
 * done flag makes later calls no-ops.
 */
package com.dornetor.mod.building;

import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Dalles verticales : une par bois vanilla ({@code <bois>_vertical_slab}), mêmes propriétés que
 * les planches du bois.
 */
public final class VerticalSlabs {
    private VerticalSlabs() {}

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("foxdeathmod");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("foxdeathmod");

    /** Les objets, dans l'ordre des bois (aussi l'ordre de l'onglet). */
    public static final List<DeferredItem<BlockItem>> SLAB_ITEMS = new ArrayList<>();

    /** Bois vanilla et leurs planches, source des propriétés. */
    private static final Map<String, Block> WOODS = new java.util.LinkedHashMap<>();
    static {
        WOODS.put("oak", Blocks.OAK_PLANKS);
        WOODS.put("spruce", Blocks.SPRUCE_PLANKS);
        WOODS.put("birch", Blocks.BIRCH_PLANKS);
        WOODS.put("jungle", Blocks.JUNGLE_PLANKS);
        WOODS.put("acacia", Blocks.ACACIA_PLANKS);
        WOODS.put("dark_oak", Blocks.DARK_OAK_PLANKS);
        WOODS.put("mangrove", Blocks.MANGROVE_PLANKS);
        WOODS.put("cherry", Blocks.CHERRY_PLANKS);
        WOODS.put("bamboo", Blocks.BAMBOO_PLANKS);
        WOODS.put("crimson", Blocks.CRIMSON_PLANKS);
        WOODS.put("warped", Blocks.WARPED_PLANKS);
    }

    private static boolean done;

    /** Enregistre les dalles et leurs objets sur le bus du mod, une seule fois. */
    public static void init(IEventBus bus) {
        if (done) return;
        done = true;
        WOODS.forEach((wood, planks) -> {
            // The supplier copies the planks only at registration, when the vanilla block exists.
            DeferredBlock<Slab> block = BLOCKS.register(wood + "_vertical_slab",
                    () -> new Slab(BlockBehaviour.Properties.ofFullCopy(planks)));
            SLAB_ITEMS.add(ITEMS.registerSimpleBlockItem(wood + "_vertical_slab", block));
        });
        BLOCKS.register(bus);
        ITEMS.register(bus);
        bus.addListener(VerticalSlabs::creativeTab);
    }

    private static void creativeTab(BuildCreativeModeTabContentsEvent e) {
        if (e.getTabKey() == CreativeModeTabs.BUILDING_BLOCKS) SLAB_ITEMS.forEach(i -> e.accept(i.get()));
    }

    // ── La dalle verticale : un demi-bloc contre la face FACING ─────────────────
    public static class Slab extends HorizontalDirectionalBlock {
        public static final MapCodec<Slab> CODEC = simpleCodec(Slab::new);

        /** Demi-bloc du côté de FACING : NORTH remplit z 0..8, SOUTH z 8..16, etc. */
        private static final Map<Direction, VoxelShape> SHAPES = new EnumMap<>(Direction.class);
        static {
            SHAPES.put(Direction.NORTH, Block.box(0, 0, 0, 16, 16, 8));
            SHAPES.put(Direction.SOUTH, Block.box(0, 0, 8, 16, 16, 16));
            SHAPES.put(Direction.WEST, Block.box(0, 0, 0, 8, 16, 16));
            SHAPES.put(Direction.EAST, Block.box(8, 0, 0, 16, 16, 16));
        }

        public Slab(BlockBehaviour.Properties p) {
            super(p);
            registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
        }

        @Override protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }

        @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
            b.add(FACING);
        }

        @Override public BlockState getStateForPlacement(BlockPlaceContext ctx) {
            // Against a wall the slab sits on the clicked side; on a floor or ceiling it sits on
            // the far side, the way the player looks.
            Direction face = ctx.getClickedFace();
            Direction side = face.getAxis().isHorizontal() ? face.getOpposite() : ctx.getHorizontalDirection();
            return defaultBlockState().setValue(FACING, side);
        }

        @Override protected VoxelShape getShape(BlockState st, BlockGetter level, BlockPos pos, CollisionContext ctx) {
            return SHAPES.get(st.getValue(FACING));
        }
    }
}
