/*
 * Replaces the block-state models of vanilla glass, stained glass, their panes and the wb window
 * frames with wrappers that repaint faces which join a neighbour. onBake builds each block id and
 * hands it to wrap, which gives every state of that block its own new wrapper instance. At render
 * time getModelData calls the subclass's faces to read the neighbouring states and get six codes,
 * indexed by Direction.get3DDataValue. getQuads reads those codes back from the model data to
 * decide which base quads stay and which faces are rebuilt through quarters. Quarters loads the
 * five sprites once per wrapper and keeps the baked quads in that wrapper's cache.
 */
package com.dornetor.mod.client.render;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

import org.jetbrains.annotations.Nullable;

/**
 * Connected textures for glass, stained glass, their panes and the wb window frames. During
 * {@link ModelEvent.ModifyBakingResult} every baked block-state model of those blocks is wrapped; the wrapper
 * computes per-face quadrant codes from the neighbours in {@code getModelData} and passes them through
 * {@link ModelProperty} to {@code getQuads}, which paints the faces with quadrant sprites.
 */
@EventBusSubscriber(modid = "foxdeathmod", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ConnectedGlass {
    /** The 16 dyes, in vanilla name order. */
    private static final String[] COLORS = {"white", "orange", "magenta", "light_blue", "yellow", "lime", "pink",
            "gray", "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"};

    /**
     * wb wood names; woods whose frame blocks aren't registered are skipped by the registry check in {@link #wrap}.
     */
    private static final String[] WOODS = {"oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove",
            "cherry", "bamboo", "crimson", "warped", "pale_oak", "poplar"};
    /**
     * Crossed with WOODS, this gives 13 x 3 = 39 candidate ids such as wb_oak_window_frame, whose
     * sprites are block/ctm/wb/oak_window_frame_0..4.
     */
    private static final String[] FRAMES = {"window_frame", "window_two_pane_frame", "window_four_pane_frame"};

    /**
     * int[6] per face (3D data value order): -1 no CTM (original face kept), -2 face joined to a neighbour (hidden),
     * 0-624 base-5 {@code tl,tr,bl,br} quadrant codes (0 plain, 1 inner, 2 horizontal join, 3 vertical
     * join, 4 corner).
     */
    private static final ModelProperty<int[]> FACES = new ModelProperty<>();

    private ConnectedGlass() {}

    /**
     * Runs when the baked model map is handed out for changes, so the wrappers it puts in the map
     * are the ones used for rendering.
     */
    @SubscribeEvent
    public static void onBake(ModelEvent.ModifyBakingResult e) {
        Map<ModelResourceLocation, BakedModel> models = e.getModels();

        // glass + every stained variant (+ panes)
        List<String> glass = new ArrayList<>(List.of("glass"));
        for (String c : COLORS) {
            glass.add(c + "_stained_glass");
        }
        // Covers 17 ids (plain glass plus 16 colours); each full block and its pane share one
        // sprite set, because both wrappers get the texture name g.
        for (String g : glass) {
            wrap(models, ResourceLocation.withDefaultNamespace(g), base -> new Glass(base, g));
            wrap(models, ResourceLocation.withDefaultNamespace(g + "_pane"), base -> new Pane(base, g));
        }

        // wb window frames, for every wood that is registered
        for (String w : WOODS) {
            // The texture name drops the wb_ prefix of the block id and uses a wb/ folder instead,
            // so the id wb_oak_window_frame reads sprites named wb/oak_window_frame.
            for (String f : FRAMES) {
                wrap(models, ResourceLocation.fromNamespaceAndPath("foxdeathmod", "wb_" + w + "_" + f),
                        base -> new Frame(base, "wb/" + w + "_" + f));
            }
        }
    }

    /** Replaces every baked state model of {@code id} that isn't already a CTM wrapper (so wrappers never
     * stack). No-op when the block isn't registered. */
    private static void wrap(Map<ModelResourceLocation, BakedModel> models, ResourceLocation id,
            Function<BakedModel, BakedModel> make) {
        // Looking up an unregistered id would not give this block, so the id is skipped instead of
        // wrapping the wrong states.
        if (!BuiltInRegistries.BLOCK.containsKey(id)) {
            return;
        }
        Block b = BuiltInRegistries.BLOCK.get(id);
        // Each state has its own model key, so every state is visited to cover every property
        // combination, such as all pane connection sets.
        for (BlockState st : b.getStateDefinition().getPossibleStates()) {
            ModelResourceLocation key = BlockModelShaper.stateToModelLocation(st);
            BakedModel base = models.get(key);
            // States that have no entry in the map are left alone, and a model that is already a
            // Ctm is not wrapped a second time.
            if (base != null && !(base instanceof Ctm)) {
                models.put(key, make.apply(base));
            }
        }
    }

    /**
     * Common CTM wrapper: stores the face codes from {@link #faces} in the {@link #FACES} model data and bakes
     * (and caches) the quadrant quads for a face on demand. Subclasses define the neighbour predicate, the face
     * codes and which of the original quads are kept.
     */
    abstract static class Ctm extends BakedModelWrapper<BakedModel> {
        /**
         * Sprite base name relative to block/ctm/; CtmQuads.sprites appends _0 to _4.
         */
        private final String tex;
        /** Baked quadrant lists, keyed by depth range, face and code. */
        private final Map<Integer, List<BakedQuad>> cache = new ConcurrentHashMap<>();
        /**
         * Filled on the first call to quarters rather than in the constructor; if two threads get
         * there first, each loads the array and the last write stays.
         */
        private volatile TextureAtlasSprite[] sprites;

        Ctm(BakedModel base, String tex) {
            super(base);
            this.tex = tex;
        }

        /** {@code [6]} face codes; {@code null} = no CTM for this state. */
        abstract int[] faces(BlockAndTintGetter level, BlockPos pos, BlockState state);

        @Override
        public ModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData data) {
            // A null result leaves the incoming data as it was, so getQuads finds no FACES and the
            // subclass falls back to the base quads.
            int[] f = faces(level, pos, state);
            return f == null ? data : data.derive().with(FACES, f).build();
        }

        /** The four quadrant quads of face {@code f} for {@code code}, spanning depth {@code d0..d1}. */
        List<BakedQuad> quarters(Direction f, int code, float d0, float d1) {
            TextureAtlasSprite[] sp = sprites;
            if (sp == null) {
                sprites = sp = CtmQuads.sprites(tex);
            }
            TextureAtlasSprite[] fsp = sp;
            // The key packs the depth range, the face and the code; codes stay below 625, so the
            // multiplier of 1000 keeps them apart. For example, depth 7..9 on face 2 with code 260
            // gives ((7*17+9)*7+2)*1000+260 = 898260, and depth 0..16 on the same face gives
            // 114260.
            return cache.computeIfAbsent(
                    (int) ((d0 * 17F + d1) * 7F + f.get3DDataValue()) * 1000 + code,
                    k -> CtmQuads.bake(f, code, fsp, d0, d1, -1));
        }
    }

    /** Full glass blocks: every culled face becomes quadrant-joined glass of the same block. */
    static final class Glass extends Ctm {
        Glass(BakedModel base, String tex) {
            super(base, tex);
        }

        @Override
        int[] faces(BlockAndTintGetter level, BlockPos pos, BlockState st) {
            // Every face of a full block always gets a code of 0 or more, so getQuads always
            // repaints culled faces; code 0 draws the plain tile on all four quadrants.
            int[] out = new int[6];
            for (Direction f : Direction.values()) {
                // A neighbour joins only if it is the same block and the block beyond it in
                // direction f is not, so the neighbour's own face on that side is still exposed.
                // Glass that is covered in front therefore does not count as a join.
                out[f.get3DDataValue()] = CtmQuads.code(pos, f,
                        p -> level.getBlockState(p).is(st.getBlock())
                                && !level.getBlockState(p.relative(f)).is(st.getBlock()));
            }
            return out;
        }

        @Override
        public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource rand,
                ModelData data, @Nullable RenderType rt) {
            int[] faces = data.get(FACES);
            // Only culled faces are repainted; the list for side null still comes from the base
            // model.
            if (faces != null && side != null) {
                return quarters(side, faces[side.get3DDataValue()], 0F, 16F);
            }
            return super.getQuads(state, side, rand, data, rt);
        }
    }

    /** Glass panes: the two flat faces of a straight pane run become quadrant-joined glass. */
    static final class Pane extends Ctm {
        Pane(BakedModel base, String tex) {
            super(base, tex);
        }

        /** The normal axis of a straight pane: {@code X} = a north/south run, {@code Z} = east/west, else {@code null}. */
        private static Direction.Axis normal(BlockState st) {
            // Any block that is not a CrossCollisionBlock gets null, and that disables CTM for the
            // state.
            if (!(st.getBlock() instanceof CrossCollisionBlock)) {
                return null;
            }
            boolean n = st.getValue(CrossCollisionBlock.NORTH);
            boolean s = st.getValue(CrossCollisionBlock.SOUTH);
            boolean e = st.getValue(CrossCollisionBlock.EAST);
            boolean w = st.getValue(CrossCollisionBlock.WEST);
            // Only a pane connected on exactly two opposite sides counts as straight; T-joins,
            // corners, crosses and lone panes return null and keep their base model.
            if (n && s && !e && !w) {
                return Direction.Axis.X;
            }
            if (e && w && !n && !s) {
                return Direction.Axis.Z;
            }
            return null;
        }

        @Override
        int[] faces(BlockAndTintGetter level, BlockPos pos, BlockState st) {
            Direction.Axis ax = normal(st);
            if (ax == null) {
                return null;
            }
            // -1 on the four edge faces keeps their original quads; only the two flat faces get
            // codes.
            int[] out = {-1, -1, -1, -1, -1, -1};
            // both flat sides of the pane join with same-block panes running the same way
            for (Direction f : new Direction[]{Direction.fromAxisAndDirection(ax, Direction.AxisDirection.NEGATIVE),
                    Direction.fromAxisAndDirection(ax, Direction.AxisDirection.POSITIVE)}) {
                // The neighbour must be the same pane block and also straight along the same axis,
                // so a run meeting a crossing pane stops joining at that pane.
                out[f.get3DDataValue()] = CtmQuads.code(pos, f, p -> {
                    BlockState o = level.getBlockState(p);
                    return o.is(st.getBlock()) && normal(o) == ax;
                });
            }
            return out;
        }

        @Override
        public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource rand,
                ModelData data, @Nullable RenderType rt) {
            int[] faces = data.get(FACES);
            // The base quads are always fetched so that the edge faces, which have no code, can be
            // copied through.
            List<BakedQuad> base = super.getQuads(state, side, rand, data, rt);
            if (faces == null) {
                return base;
            }
            List<BakedQuad> out = new ArrayList<>();
            // The quad's own direction is checked, not side, so this filter works in the list for
            // side null too.
            for (BakedQuad q : base) {
                // original quads are kept only on faces without a CTM code; coded faces are repainted below
                if (faces[q.getDirection().get3DDataValue()] < 0) {
                    out.add(q);
                }
            }
            // Rebuilt faces are added only to the list for side null, so they are never culled
            // against a neighbour. In the per-side lists, the base quads of coded faces are
            // removed and nothing replaces them.
            if (side == null) {
                for (Direction f : Direction.values()) {
                    // coded faces, as the 7..9 centre slice the pane occupies
                    if (faces[f.get3DDataValue()] >= 0) {
                        out.addAll(quarters(f, faces[f.get3DDataValue()], 7F, 9F));
                    }
                }
            }
            return out;
        }
    }

    /**
     * wb window frames: join with same-block frames of the same facing. The two faces along the facing axis get
     * quadrant codes; side faces touching a joined neighbour are hidden.
     */
    static final class Frame extends Ctm {
        Frame(BakedModel base, String tex) {
            super(base, tex);
        }

        @Override
        int[] faces(BlockAndTintGetter level, BlockPos pos, BlockState st) {
            // States without a horizontal FACING return null and keep their base model.
            if (!st.hasProperty(HorizontalDirectionalBlock.FACING)) {
                return null;
            }
            Direction facing = st.getValue(HorizontalDirectionalBlock.FACING);
            // A neighbour that passes o.is(st.getBlock()) is the same block, so it has FACING too
            // and getValue does not fail.
            Predicate<BlockPos> joins = p -> {
                BlockState o = level.getBlockState(p);
                return o.is(st.getBlock()) && o.getValue(HorizontalDirectionalBlock.FACING) == facing;
            };
            // -1 keeps the base quads of a face.
            int[] out = {-1, -1, -1, -1, -1, -1};
            for (Direction f : Direction.values()) {
                // The front and back faces, along the facing axis, are the window surfaces that
                // get quadrant codes; the codes come from neighbours in that face's plane.
                if (f.getAxis() == facing.getAxis()) {
                    out[f.get3DDataValue()] = CtmQuads.code(pos, f, joins);
                } else if (joins.test(pos.relative(f))) {
                    out[f.get3DDataValue()] = -2;
                }
            }
            return out;
        }

        @Override
        public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource rand,
                ModelData data, @Nullable RenderType rt) {
            int[] faces = data.get(FACES);
            List<BakedQuad> base = super.getQuads(state, side, rand, data, rt);
            if (faces == null) {
                return base;
            }
            List<BakedQuad> out = new ArrayList<>();
            for (BakedQuad q : base) {
                // Only -1 keeps a quad; both coded faces (0 or more) and hidden faces (-2) lose
                // their base quads.
                if (faces[q.getDirection().get3DDataValue()] == -1) {
                    out.add(q);
                }
            }
            // As in Pane, the rebuilt front and back faces are only in the list for side null, at
            // depth 7..9.
            if (side == null) {
                for (Direction f : Direction.values()) {
                    // coded faces, as the 7..9 centre slice
                    if (faces[f.get3DDataValue()] >= 0) {
                        out.addAll(quarters(f, faces[f.get3DDataValue()], 7F, 9F));
                    }
                }
            }
            return out;
        }
    }
}
