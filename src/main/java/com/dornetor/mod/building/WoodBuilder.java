/*
 * Reads a JSON list of block definitions from the mod's resources and registers one block and one
 * block item per entry, along with a creative tab that shows those items in list order. init
 * parses each entry into an id, a deco flag, an optional flip mode and a list of 0-16 boxes. It
 * then queues a supplier that later builds a plain Block, a Deco or a FlipDeco. Deco precomputes
 * outline shapes for the four horizontal facings in its constructor, and FlipDeco adds a HALF
 * state that swaps in a second, flipped shape set.
 */
package com.dornetor.mod.building;

import com.dornetor.mod.FoxBlocks;
import com.dornetor.mod.FoxItems;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.MapCodec;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Builds all "Wood Builder" blocks from data/foxdeathmod/wood_builder.json:
 *
 *   - Full blocks ("deco" false): plain Block with a map color / sound picked from the id.
 *   - Decorations ("boxes" = [[minX,minY,minZ,maxX,maxY,maxZ], ...], 0-16):
 *     custom HorizontalDirectionalBlock with a per-facing voxel shape.
 *   - Flippable decos ("flip"): also get a HALF property (TOP/BOTTOM); the TOP shape is
 *     mirrored along X when "flip" is "x", otherwise vertically.
 *
 * Shapes are pre-computed for the 4 horizontal facings. Everything is registered through
 * the deferred registers of this mod.
 */
public final class WoodBuilder {
    private WoodBuilder() {}

    /** Every block item of the mod, in JSON order (also used by the creative tab). */
    public static final List<DeferredHolder<Item, BlockItem>> ITEMS = new ArrayList<>();

    /** The "Wood Builder" creative tab (icon = first item). */
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "foxdeathmod");

    /**
     * The icon and display lambdas read ITEMS only when the tab is built, so they see whatever
     * init appended; with an empty list the icon falls back to oak planks.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB = TABS.register("wood_builder_tab",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.foxdeathmod.wood_builder"))
                    .icon(() -> ITEMS.isEmpty()
                            ? new ItemStack(Items.OAK_PLANKS)
                            : ITEMS.get(0).get().getDefaultInstance())
                    .displayItems((params, out) -> ITEMS.forEach(i -> out.accept(i.get())))
                    .build());

    /**
     * Guards init; it is never reset, so a second call does nothing even if the first failed.
     */
    private static boolean done;

    /** Reads the JSON and registers all blocks/items; only the first call has an effect. */
    public static void init(IEventBus bus) {
        if (done) return;
        // Set before any parsing, so a missing or broken file is not read again on a later call.
        done = true;
        TABS.register(bus);
        try (InputStream in = WoodBuilder.class
                .getResourceAsStream("/data/foxdeathmod/wood_builder.json")) {
            // The tab is already registered at this point, so it still exists, empty, with the oak
            // plank icon.
            if (in == null) return; // no list -> nothing to register
            JsonArray arr = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonArray();
            for (JsonElement el : arr) {
                JsonObject o = el.getAsJsonObject();
                String id = o.get("id").getAsString();
                boolean deco = o.get("deco").getAsBoolean();
                // A present "flip" wins over "deco" at construction time; with "deco" false, boxes
                // stays empty and both shapes become full cubes.
                String flip = o.has("flip") ? o.get("flip").getAsString() : null;
                List<double[]> boxes = new ArrayList<>();
                if (deco) {
                    for (JsonElement b : o.getAsJsonArray("boxes")) {
                        JsonArray a = b.getAsJsonArray();
                        boxes.add(new double[] { a.get(0).getAsDouble(), a.get(1).getAsDouble(),
                                a.get(2).getAsDouble(), a.get(3).getAsDouble(),
                                a.get(4).getAsDouble(), a.get(5).getAsDouble() });
                    }
                }
                // Map color and sound are derived from the wood type in the id.
                MapColor color = id.contains("crimson") ? MapColor.CRIMSON_STEM
                        : id.contains("warped") ? MapColor.WARPED_STEM
                        : id.contains("dark_oak") ? MapColor.COLOR_BROWN
                        : (id.contains("birch") || id.contains("pale_oak")) ? MapColor.SAND
                        : MapColor.WOOD;
                // The checks are ordered, so the first match wins; for example, "crimson_planks"
                // gets CRIMSON_STEM color and NETHER_WOOD sound, while an id matching none gets
                // WOOD and the plain wood sound.
                SoundType sound = id.contains("bamboo") ? SoundType.BAMBOO_WOOD
                        : id.contains("cherry") ? SoundType.CHERRY_WOOD
                        : (id.contains("crimson") || id.contains("warped")) ? SoundType.NETHER_WOOD
                        : SoundType.WOOD;
                // The supplier runs later, when the registry fires, and captures color, sound,
                // boxes and flip from this iteration; it builds fresh Properties on each call.
                DeferredBlock<Block> holder = FoxBlocks.BLOCKS.register(id, () -> {
                    BlockBehaviour.Properties p = BlockBehaviour.Properties.of()
                            .mapColor(color).strength(2.0f, 3.0f).sound(sound)
                            .instrument(NoteBlockInstrument.BASS);
                    // Only the exact string "x" selects the X mirror; any other flip value gives
                    // the vertical mirror.
                    if (flip != null) return new FlipDeco(p.noOcclusion(), boxes, flip.equals("x"));
                    if (deco) return new Deco(p.noOcclusion(), boxes);
                    return new Block(p);
                });
                // The item supplier calls holder.get(), so the block must already be registered
                // when item suppliers run.
                ITEMS.add(FoxItems.ITEMS.register(id, () -> new BlockItem(holder.get(), new Item.Properties())));
            }
        } catch (Exception e) {
            // Any exception aborts the remaining entries, but entries queued before it stay
            // registered.
            LogUtils.getLogger().error("[Wood Builder] liste illisible", e);
        }
    }

    // ── Decoration block: multi-part boxes, 4 cached shapes per facing ─────────
    public static class Deco extends HorizontalDirectionalBlock {
        /**
         * Shapes for HALF BOTTOM, or for plain decos, keyed by facing; filled once in the
         * constructor and only read afterwards.
         */
        protected final Map<Direction, VoxelShape> shapes = new EnumMap<>(Direction.class);
        /**
         * Mirrored shapes used by FlipDeco for HALF TOP; a plain Deco builds them too, with
         * mirrorX false.
         */
        protected final Map<Direction, VoxelShape> flippedShapes = new EnumMap<>(Direction.class);
        protected final List<double[]> boxes;

        public Deco(BlockBehaviour.Properties p, List<double[]> boxes) {
            this(p, boxes, false);
        }

        /**
         * createBlockStateDefinition runs inside super(p), before subclass fields are assigned, so
         * the FACING and HALF properties exist when the default state is set here.
         */
        protected Deco(BlockBehaviour.Properties p, List<double[]> boxes, boolean mirrorX) {
            super(p);
            this.boxes = boxes;
            registerDefaultState(stateDefinition.any().setValue(FACING, Direction.SOUTH));
            for (Direction d : Direction.Plane.HORIZONTAL) {
                VoxelShape s = Shapes.empty();
                VoxelShape f = Shapes.empty();
                for (double[] b : boxes) {
                    s = Shapes.or(s, rotated(b, d));
                    // Mirror X maps x0..x1 to 16-x1..16-x0, for example 2..5 to 11..14; the
                    // vertical flip maps y0..y1 to 16-y1..16-y0, for example 0..2 to 14..16.
                    double[] fb = mirrorX
                            ? new double[] { 16 - b[3], b[1], b[2], 16 - b[0], b[4], b[5] }
                            : new double[] { b[0], 16 - b[4], b[2], b[3], 16 - b[1], b[5] };
                    f = Shapes.or(f, rotated(fb, d));
                }
                // A deco with no boxes falls back to a full cube, so getShape never returns an
                // empty outline.
                shapes.put(d, s.isEmpty() ? Shapes.block() : s.optimize());
                flippedShapes.put(d, f.isEmpty() ? Shapes.block() : f.optimize());
            }
        }

        /** Rotates a [x0,y0,z0,x1,y1,z1] box (0-16) from SOUTH to the given facing. */
        private static VoxelShape rotated(double[] b, Direction d) {
            // Only x and z change; the y range passes through unchanged. For example,
            // [0,0,0,16,8,4] against the north edge becomes x 12..16 for WEST, z 12..16 for NORTH
            // and x 0..4 for EAST.
            double x1 = b[0], z1 = b[2], x2 = b[3], z2 = b[5];
            double nx1, nx2, nz1, nz2;
            // The facings are quarter-turns about the block centre; the min/max pairs are swapped
            // after negation so each min stays below its max.
            switch (d) {
                case WEST -> { nx1 = 16 - z2; nx2 = 16 - z1; nz1 = x1; nz2 = x2; }
                case NORTH -> { nx1 = 16 - x2; nx2 = 16 - x1; nz1 = 16 - z2; nz2 = 16 - z1; }
                case EAST -> { nx1 = z1; nx2 = z2; nz1 = 16 - x2; nz2 = 16 - x1; }
                default -> { nx1 = x1; nx2 = x2; nz1 = z1; nz2 = z2; }
            }
            return Block.box(nx1, b[1], nz1, nx2, b[4], nz2);
        }

        @Override protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
            // Rebuilds with this instance's box list and no mirror flag.
            return simpleCodec(p -> new Deco(p, boxes));
        }
        @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
            b.add(FACING);
        }
        @Override public BlockState getStateForPlacement(BlockPlaceContext ctx) {
            // FACING is the player's horizontal look direction, so a SOUTH-authored box faces the
            // placer's direction.
            return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection());
        }
        @Override protected VoxelShape getShape(BlockState st, BlockGetter level, BlockPos pos, CollisionContext ctx) {
            return shapes.get(st.getValue(FACING));
        }
        /**
         * Returning true lets skylight pass through every deco, whatever boxes it has.
         */
        @Override protected boolean propagatesSkylightDown(BlockState st, BlockGetter level, BlockPos pos) {
            return true;
        }
    }

    // ── Flipped deco: adds a HALF (TOP/BOTTOM) state selecting the flipped shape ──
    public static class FlipDeco extends Deco {
        /**
         * Uses the shared vanilla HALF property, so the state is stored as TOP or BOTTOM like
         * stairs and trapdoors.
         */
        public static final EnumProperty<Half> HALF = BlockStateProperties.HALF;
        /**
         * Kept only so codec() can rebuild the block with the same mirror mode.
         */
        private final boolean mirrorX;

        public FlipDeco(BlockBehaviour.Properties p, List<double[]> boxes, boolean mirrorX) {
            super(p, boxes, mirrorX);
            this.mirrorX = mirrorX;
            // Builds on the default already set by Deco, so the default stays FACING SOUTH and now
            // also has HALF BOTTOM.
            registerDefaultState(defaultBlockState().setValue(HALF, Half.BOTTOM));
        }
        @Override protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
            return simpleCodec(p -> new FlipDeco(p, boxes, mirrorX));
        }
        @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
            b.add(FACING, HALF);
        }
        @Override public BlockState getStateForPlacement(BlockPlaceContext ctx) {
            // A player looking up when placing gets the flipped version (TOP).
            boolean up = ctx.getPlayer() != null && ctx.getPlayer().getXRot() < 0;
            // The parent sets FACING first; only HALF is added here.
            return super.getStateForPlacement(ctx).setValue(HALF, up ? Half.TOP : Half.BOTTOM);
        }
        @Override protected VoxelShape getShape(BlockState st, BlockGetter level, BlockPos pos, CollisionContext ctx) {
            // Both maps hold all four horizontal facings, so the lookup always finds a shape.
            return (st.getValue(HALF) == Half.TOP ? flippedShapes : shapes).get(st.getValue(FACING));
        }
    }
}
