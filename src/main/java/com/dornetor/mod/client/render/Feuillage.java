/*
 * Adds vegetation geometry to baked block models by wrapping them when models are baked. Leaves
 * get crossed planes pushed toward their open sides, grass blocks get small tufts on top, and
 * short grass and fern get one more upright plane. At bake time onBake swaps each matching state's
 * model for an Extra subclass. When chunks are built, getModelData computes a per-position
 * direction mask and stores it under ON, and getQuads uses that mask to pick one of VARIANTS
 * precomputed quad lists and append it. The lists are built lazily from fixed seeds and shared
 * through CACHE, and CACHE and LIT_ABOVE are emptied at every bake.
 */
package com.dornetor.mod.client.render;

import com.dornetor.mod.client.ElvaniaSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.SnowyDirtBlock;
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
 * Géométrie végétale ajoutée aux modèles vanilla : plans croisés sur les faces
 * exposées des feuilles, touffes sur grass_block, plan supplémentaire dans
 * l'herbe courte et la fougère.
 *
 * Les BakedModel vanilla sont enveloppés (BakedModelWrapper) et les quads
 * supplémentaires sont ajoutés dans getQuads.
 */
@EventBusSubscriber(modid = "foxdeathmod", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class Feuillage {

    /**
     * Per-position mask that getModelData stores and getQuads reads; it is only written when
     * non-zero, so an absent value means no extra quads.
     */
    private static final ModelProperty<Integer> ON = new ModelProperty<>();
    /** Nombre de variantes pré-cuites par clé de cache. */
    private static final int VARIANTS = 16;

    /**
     * Tableaux de sommets des quads cuits avec la direction UP (touffes du gazon).
     */
    public static final Set<int[]> LIT_ABOVE = ConcurrentHashMap.newKeySet();

    /** Variantes de quads cuites, par sprite, teinte et masque. */
    private static final Map<String, List<BakedQuad>[]> CACHE = new ConcurrentHashMap<>();

    private Feuillage() {}

    public static boolean enabled() {
        // Read on every call, so the setting only takes effect on the next getModelData pass,
        // which is why refresh must rebuild the chunks after it changes.
        return ElvaniaSettings.get().feuillage;
    }

    /** Reconstruit le rendu des chunks. */
    public static void refresh() {
        var mc = Minecraft.getInstance();
        if (mc.levelRenderer != null) {
            // Marks every chunk for rebuild, which makes getModelData run again and pick up a
            // changed setting or mask; without a level renderer there is nothing to rebuild.
            mc.levelRenderer.allChanged();
        }
    }

    /**
     * Enveloppe les modèles des feuilles, de grass_block, de l'herbe courte et de la fougère.
     */
    @SubscribeEvent
    public static void onBake(ModelEvent.ModifyBakingResult e) {
        // Both caches hold quads tied to the previous atlas sprites, so they must be emptied
        // before any new quads are built from the freshly baked models.
        LIT_ABOVE.clear();
        CACHE.clear();
        var models = e.getModels();
        // Tous les blocs de feuilles enregistrés.
        for (Block b : BuiltInRegistries.BLOCK) {
            if (b instanceof LeavesBlock) {
                wrap(models, b, Leaves::new);
            }
        }
        // Modèle de l'herbe pour les touffes.
        BakedModel grass = models.get(BlockModelShaper.stateToModelLocation(Blocks.SHORT_GRASS.defaultBlockState()));
        wrap(models, Blocks.GRASS_BLOCK, base -> new Tufts(base, grass));
        wrap(models, Blocks.SHORT_GRASS, Bushy::new);
        wrap(models, Blocks.FERN, Bushy::new);
    }

    /**
     * Replaces the model of every block state with make(base); states with no model are left
     * alone.
     */
    private static void wrap(Map<ModelResourceLocation, BakedModel> models, Block b,
                             Function<BakedModel, BakedModel> make) {
        for (BlockState st : b.getStateDefinition().getPossibleStates()) {
            ModelResourceLocation key = BlockModelShaper.stateToModelLocation(st);
            BakedModel base = models.get(key);
            // Skipping models that are already Extra stops a model from being wrapped twice and
            // stacking its extra quads.
            if (base != null && !(base instanceof Extra)) {
                models.put(key, make.apply(base));
            }
        }
    }

    /** Base : passe la géométrie vanilla et y AJOUTE nos quads. */
    abstract static class Extra extends BakedModelWrapper<BakedModel> {
        Extra(BakedModel base) {
            super(base);
        }

        /**
         * Returns VARIANTS quad lists for the given mask, or null when no sprite can be found; an
         * empty list in a slot means that variant adds nothing.
         */
        @Nullable
        abstract List<BakedQuad>[] variants(BlockState state, int mask);

        /** Masque des directions où on met du feuillage. */
        abstract int wants(BlockAndTintGetter level, BlockPos pos, BlockState state);

        @Override
        public ModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData data) {
            // The wrapped model's data is kept and only extended, so whatever the base model puts
            // in it is still passed on.
            data = super.getModelData(level, pos, state, data);
            if (!enabled()) {
                return data;
            }
            int m = wants(level, pos, state);
            // A zero mask leaves the data unchanged, so getQuads finds no ON value and returns the
            // vanilla quads alone.
            return m == 0 ? data : data.derive().with(ON, m).build();
        }

        @Override
        public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource rand,
                                        ModelData data, @Nullable RenderType rt) {
            // Vanilla quads are always fetched first, so every early return below still renders
            // the base block.
            List<BakedQuad> base = super.getQuads(state, side, rand, data, rt);
            Integer m = data.get(ON);
            // Ajout seulement sur la liste sans face (side == null), hors passe solid.
            if (side != null || state == null || m == null || m == 0
                    || rt == RenderType.solid()) {
                return base;
            }
            var vs = variants(state, m);
            if (vs == null) {
                return base;
            }
            // The variant depends only on the RandomSource handed in, so the same random state
            // always draws the same decoration.
            List<BakedQuad> ex = vs[rand.nextInt(VARIANTS)];
            if (ex.isEmpty()) {
                return base;
            }
            // A new list is built rather than adding to base, because the base list belongs to the
            // wrapped model.
            List<BakedQuad> out = new ArrayList<>(base.size() + ex.size());
            out.addAll(base);
            out.addAll(ex);
            return out;
        }

        /** Premier quad du modèle d'origine, pour en prendre le sprite et la teinte. */
        BakedQuad sample(BlockState state, @Nullable Direction face) {
            // A fixed seed and empty model data make this return the same first quad on every
            // call, so the sprite and tint that form the cache key stay stable.
            List<BakedQuad> q = originalModel.getQuads(state, face, RandomSource.create(42L), ModelData.EMPTY, null);
            return q.isEmpty() ? null : q.get(0);
        }
    }

    // =====================================================================
    // Feuilles : géométrie vanilla intacte + plans croisés décalés vers les
    // faces exposées, avec le sprite arrondi s'il existe.
    // =====================================================================

    static final class Leaves extends Extra {
        Leaves(BakedModel base) {
            super(base);
        }

        @Override
        int wants(BlockAndTintGetter level, BlockPos pos, BlockState state) {
            // One mutable position is reused for all six neighbours to avoid allocating a BlockPos
            // per direction.
            BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
            int mask = 0;
            for (Direction d : Direction.values()) {
                BlockState o = level.getBlockState(m.setWithOffset(pos, d));
                // Ni contre d'autres feuilles, ni contre un bloc qui occulte.
                if (!(o.getBlock() instanceof LeavesBlock) && !o.canOcclude()) {
                    // Each open side sets the bit at its 3D data value (DOWN 0, UP 1, NORTH 2,
                    // SOUTH 3, WEST 4, EAST 5); for example, open above and east gives 0b100010 =
                    // 34, and a leaf fully enclosed by leaves or occluding blocks gives 0.
                    mask |= 1 << d.get3DDataValue();
                }
            }
            return mask;
        }

        @Override
        @Nullable
        List<BakedQuad>[] variants(BlockState state, int mask) {
            // The top face is preferred for the sprite and tint; if the model has no UP quad, the
            // first quad with no face is used instead.
            BakedQuad s = sample(state, Direction.UP);
            if (s == null) {
                s = sample(state, null);
            }
            if (s == null) {
                return null;
            }
            final TextureAtlasSprite base = s.getSprite();
            final int tint = s.getTintIndex();
            // The mask is part of the key because it sets the offset, so up to 64 arrays can exist
            // for one sprite and tint.
            return CACHE.computeIfAbsent("f|" + base.contents().name() + "|" + System.identityHashCode(base)
                    + "|" + tint + "|" + mask, k -> {
                TextureAtlasSprite sp = round(base);
                List<BakedQuad>[] out = new List[VARIANTS];
                // Décalage vers les faces exposées.
                double ox = 0, oy = 0, oz = 0;
                // The steps of all open sides are summed per axis, and opposite open sides cancel;
                // with UP and EAST open this gives ox = 1, oy = 1, oz = 0.
                for (Direction d : Direction.values()) {
                    if ((mask >> d.get3DDataValue() & 1) != 0) {
                        ox += d.getStepX();
                        oy += d.getStepY();
                        oz += d.getStepZ();
                    }
                }
                // Each axis stays within [-1, 1] and is then scaled, so the centre moves at most
                // 0.20 horizontally or 0.16 vertically; the example above becomes (0.20, 0.16, 0).
                // With all six sides open it becomes (0, 0, 0).
                ox = Math.max(-1, Math.min(1, ox)) * 0.20;
                oy = Math.max(-1, Math.min(1, oy)) * 0.16;
                oz = Math.max(-1, Math.min(1, oz)) * 0.20;
                for (int v = 0; v < VARIANTS; v++) {
                    // The seed depends only on the variant index, so variant v has the same shape
                    // for every leaf type and mask; only the offset, sprite and tint differ.
                    var r = new Random(9001L * (v + 1));
                    List<BakedQuad> qs = new ArrayList<>();
                    double cx = 0.5 + ox + (r.nextDouble() - 0.5) * 0.16;
                    double cy = 0.5 + oy + (r.nextDouble() - 0.5) * 0.12;
                    double cz = 0.5 + oz + (r.nextDouble() - 0.5) * 0.16;
                    // 1) 2 plans croisés, légèrement inclinés.
                    double yaw = r.nextDouble() * Math.PI;
                    for (int k2 = 0; k2 < 2; k2++) {
                        double a = yaw + k2 * Math.PI / 2.0;
                        double tilt = Math.toRadians(-14 + r.nextDouble() * 28);
                        double[] e1 = {Math.cos(a), 0, Math.sin(a)};
                        double[] n = {-Math.sin(a), 0, Math.cos(a)};
                        // e2 is a unit vector perpendicular to e1, tilted from vertical by up to
                        // 14 degrees either way along the horizontal normal n, so each plane stays
                        // square and leans slightly.
                        double[] e2 = {n[0] * Math.sin(tilt), Math.cos(tilt), n[2] * Math.sin(tilt)};
                        // With a half-size of 0.86 to 0.98, each plane is 1.72 to 1.96 blocks
                        // wide, so it reaches past the edges of the block.
                        plane(qs, sp, tint, cx, cy, cz, e1, e2, 0.86 + r.nextDouble() * 0.12, 0, 1, 0, 1, null, false);
                    }
                    // 2) Un plan oblique supplémentaire.
                    double b = r.nextDouble() * Math.PI * 2;
                    double lean = Math.toRadians(15 + r.nextDouble() * 20);
                    double[] e1 = {Math.cos(b), 0, Math.sin(b)};
                    // Also a unit vector perpendicular to e1, but lifted only 15 to 35 degrees
                    // above horizontal, so this plane lies mostly flat across the leaf block.
                    double[] e2 = {-Math.sin(b) * Math.cos(lean), Math.sin(lean), Math.cos(b) * Math.cos(lean)};
                    plane(qs, sp, tint, cx, cy, cz, e1, e2, 0.86 + r.nextDouble() * 0.12, 0, 1, 0, 1, null, false);
                    // Copied into an immutable list because the array is shared through CACHE by
                    // every block using this key.
                    out[v] = List.copyOf(qs);
                }
                return out;
            });
        }

        /** Sprite arrondi correspondant (cf. FeuillesRondes), sinon le sprite d'origine. */
        private static TextureAtlasSprite round(TextureAtlasSprite base) {
            // Any failure while reading the atlas falls back to the original sprite, so leaves are
            // never left without a texture.
            try {
                var atlas = Minecraft.getInstance().getModelManager()
                        .getAtlas(net.minecraft.client.renderer.texture.TextureAtlas.LOCATION_BLOCKS);
                var r = atlas.getSprite(FeuillesRondes.roundOf(base.contents().name()));
                // Both a null result and the missing-texture sprite count as no rounded sprite.
                return r == null || r.contents().name().equals(
                        net.minecraft.client.renderer.texture.MissingTextureAtlasSprite.getLocation()) ? base : r;
            } catch (Exception e) {
                return base;
            }
        }
    }

    // =====================================================================
    // Touffes : plans croisés posés sur la face du dessus de grass_block.
    // =====================================================================

    static final class Tufts extends Extra {
        /**
         * The unwrapped short-grass model, whose particle sprite is used for tufts when there is
         * no dedicated tuft sprite; it may be null if the model map had no entry.
         */
        private final BakedModel grass;

        Tufts(BakedModel base, BakedModel grass) {
            super(base);
            this.grass = grass;
        }

        @Override
        public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource rand,
                                        ModelData data, @Nullable RenderType rt) {
            // Unlike Extra.getQuads, the original model is queried directly, because the UP list
            // is replaced rather than added to.
            Integer m = data.get(ON);
            if (state == null || m == null || m == 0
                    || rt == RenderType.solid()
                    || (side != null && side != Direction.UP)) {
                return originalModel.getQuads(state, side, rand, data, rt);
            }
            var vs = variants(state, m);
            if (vs == null) {
                return originalModel.getQuads(state, side, rand, data, rt);
            }
            if (side == Direction.UP) {
                // The UP list is replaced entirely by the tuft quads, so the vanilla top face is
                // not returned here.
                return vs[rand.nextInt(VARIANTS)];
            }
            // null (intérieur du cube) : rejouer aussi la face UP vanilla.
            List<BakedQuad> up = originalModel.getQuads(state, Direction.UP, rand, data, rt);
            List<BakedQuad> base = originalModel.getQuads(state, null, rand, data, rt);
            if (up.isEmpty()) {
                return base;
            }
            List<BakedQuad> out = new ArrayList<>(base.size() + up.size());
            out.addAll(base);
            out.addAll(up);
            return out;
        }

        @Override
        int wants(BlockAndTintGetter level, BlockPos pos, BlockState state) {
            // grass_block enneigé : pas de touffes.
            if (state.hasProperty(SnowyDirtBlock.SNOWY) && state.getValue(SnowyDirtBlock.SNOWY)) {
                return 0;
            }
            // The mask is 1 or 0: tufts only when the block above is air and the grass block is
            // not snowy.
            return level.getBlockState(pos.above()).isAir() ? 1 : 0;
        }

        @Override
        @Nullable
        List<BakedQuad>[] variants(BlockState state, int mask) {
            if (grass == null) {
                return null;
            }
            BakedQuad top = sample(state, Direction.UP);
            // With no top quad the tint falls back to index 0.
            int tint = top == null ? 0 : top.getTintIndex(); // conserve la teinte de la face du dessus
            // Sprite de touffes dédié s'il est dans l'atlas, sinon celui de l'herbe courte.
            TextureAtlasSprite own = null;
            try {
                var a = Minecraft.getInstance().getModelManager()
                        .getAtlas(net.minecraft.client.renderer.texture.TextureAtlas.LOCATION_BLOCKS);
                // A failed atlas lookup leaves own null, so the short-grass sprite path below is
                // taken.
                own = a.getSprite(FeuillesRondes.TUFTS_SPRITE);
                if (own.contents().name().equals(
                        net.minecraft.client.renderer.texture.MissingTextureAtlasSprite.getLocation())) {
                    own = null;
                }
            } catch (Exception ignored) {}
            final TextureAtlasSprite tuftSp = own;
            final TextureAtlasSprite sp = grass.getParticleIcon(ModelData.EMPTY);
            if (tuftSp != null) {
                // Sprite dédié : une touffe (2 plans croisés) sur 2 variantes,
                // UV pris dans une bande de FeuillesRondes.
                return CACHE.computeIfAbsent("t2|" + System.identityHashCode(tuftSp) + "|" + tint, k -> {
                    @SuppressWarnings("unchecked")
                    List<BakedQuad>[] out = new List[VARIANTS];
                    for (int v = 0; v < VARIANTS; v++) {
                        var r = new Random(7717L * (v + 3));
                        List<BakedQuad> qs = new ArrayList<>();
                        // Only variants 0 and 1 get a tuft; the other 14 stay empty, so roughly
                        // one pick in eight shows one.
                        if (v < 2) {
                            int b = r.nextInt(3);
                            int hmax = FeuillesRondes.wideMax(b);
                            double hw = 0.35 + r.nextDouble() * 0.05;
                            // Height and UV height both come from hmax, so texels stay square
                            // vertically; with hmax = 5, h = 0.3125 blocks and v spans 5/16 ending
                            // at the bottom of the chosen band.
                            double h = hmax / 16.0;
                            float v1 = (FeuillesRondes.BAND_BOTTOM[b] + 1) / 16.0f;
                            float v0 = v1 - hmax / 16.0f;
                            double cx = 0.5 + (r.nextDouble() - 0.5) * 0.10;
                            double cz = 0.5 + (r.nextDouble() - 0.5) * 0.10;
                            double yaw = r.nextDouble() * Math.PI;
                            for (int k2 = 0; k2 < 2; k2++) {
                                double a = yaw + k2 * Math.PI / 2.0;
                                double[] e1 = {Math.cos(a), 0, Math.sin(a)};
                                double[] e2 = {0, 1, 0};
                                // The base sits at y = 1.0, the top of the grass block, and each
                                // plane is 0.70 to 0.80 wide.
                                planeBox(qs, tuftSp, tint, cx, 1.0, cz, e1, e2, hw, h,
                                        0f, 1f, v0, v1, Direction.UP, true);
                            }
                        }
                        out[v] = List.copyOf(qs);
                    }
                    return out;
                });
            }
            return CACHE.computeIfAbsent("t|" + sp.contents().name() + "|" + System.identityHashCode(sp)
                    + "|" + tint, k -> {
                @SuppressWarnings("unchecked")
                List<BakedQuad>[] out = new List[VARIANTS];
                for (int v = 0; v < VARIANTS; v++) {
                    var r = new Random(7717L * (v + 3));
                    List<BakedQuad> qs = new ArrayList<>();
                    // Variants 0 to 1 get two tufts, 2 to 6 get one and 7 to 15 none, so 9 of 16
                    // picks are bare; each tuft adds 4 quads, two crossed planes with a front and
                    // back each.
                    int n = v < 2 ? 2 : (v < 7 ? 1 : 0); // 2 touffes sur 2 variantes, 1 sur 5, aucune sinon
                    for (int t = 0; t < n; t++) {
                        // Tuft feet spread up to 0.3 from the centre, so a tuft can stand anywhere
                        // between 0.2 and 0.8 on each axis.
                        double cx = 0.5 + (r.nextDouble() - 0.5) * 0.6;
                        double cz = 0.5 + (r.nextDouble() - 0.5) * 0.6;
                        double h = 0.18 + r.nextDouble() * 0.14;
                        double hw = 0.16 + r.nextDouble() * 0.08;
                        // Touffe = 2 plans verticaux croisés, du sol vers le haut.
                        double yaw = r.nextDouble() * Math.PI;
                        for (int k2 = 0; k2 < 2; k2++) {
                            double a = yaw + k2 * Math.PI / 2.0;
                            double[] e1 = {Math.cos(a), 0, Math.sin(a)};
                            double[] e2 = {0, 1, 0};
                            // Only part of the sprite is sampled (u 0.10 to 0.90, v 0.12 to 0.72).
                            planeBox(qs, sp, tint, cx, 1.0, cz, e1, e2, hw, h, 0.10f, 0.90f, 0.12f, 0.72f, Direction.UP, true);
                        }
                    }
                    out[v] = List.copyOf(qs);
                }
                return out;
            });
        }
    }

    // =====================================================================
    // Herbe courte et fougère : un plan vertical supplémentaire.
    // =====================================================================

    static final class Bushy extends Extra {
        Bushy(BakedModel base) {
            super(base);
        }

        @Override
        int wants(BlockAndTintGetter level, BlockPos pos, BlockState state) {
            // Always 1, so every short grass and fern gets ON set and may receive a variant.
            return 1;
        }

        @Override
        @Nullable
        List<BakedQuad>[] variants(BlockState state, int mask) {
            BakedQuad s = sample(state, null);
            if (s == null) {
                return null;
            }
            final TextureAtlasSprite sp = s.getSprite();
            final int tint = s.getTintIndex();
            return CACHE.computeIfAbsent("b|" + sp.contents().name() + "|" + System.identityHashCode(sp)
                    + "|" + tint, k -> {
                @SuppressWarnings("unchecked")
                List<BakedQuad>[] out = new List[VARIANTS];
                for (int v = 0; v < VARIANTS; v++) {
                    var r = new Random(5153L * (v + 5));
                    List<BakedQuad> qs = new ArrayList<>();
                    // The yaw stays within ±15 degrees, so the extra plane is close to the x axis.
                    double yaw = r.nextDouble() * Math.PI / 6 - Math.PI / 12.0;
                    // Un plan vertical, sur une variante sur deux.
                    for (int k2 = 0; k2 < (v % 2 == 0 ? 1 : 0); k2++) {
                        double a = yaw + k2 * Math.PI / 2.0;
                        double h = 0.85 + r.nextDouble() * 0.30, cx = 0.5 + (r.nextDouble() - 0.5) * 0.20,
                                cz = 0.5 + (r.nextDouble() - 0.5) * 0.20;
                        double[] e1 = {Math.cos(a), 0, Math.sin(a)};
                        double[] e2 = {0, 1, 0};
                        // Stands from y = 0 and is 0.92 wide; h lies between 0.85 and 1.15 and is
                        // capped at 1.0, so the plane never rises above the block.
                        planeBox(qs, sp, tint, cx, 0.0, cz, e1, e2, 0.46, Math.min(1.0, h), 0f, 1f, 0f, 1f, null, false);
                    }
                    out[v] = List.copyOf(qs);
                }
                return out;
            });
        }
    }

    // =====================================================================
    // Construction et cuissons des quads
    // =====================================================================

    static void plane(List<BakedQuad> out, TextureAtlasSprite sp, int tint, double cx, double cy, double cz,
                      double[] e1, double[] e2, double hs, float u0, float u1, float v0, float v1,
                      @Nullable Direction light, boolean ao) {
        double[][] p = new double[4][];
        // Corner signs along (e1, e2) give top-left, bottom-left, bottom-right and top-right,
        // matching the UV order in both; the plane is a square of side 2 × hs centred on (cx, cy,
        // cz).
        double[][] sg = {{-1, 1}, {-1, -1}, {1, -1}, {1, 1}};
        for (int i = 0; i < 4; i++) {
            p[i] = new double[]{cx + (sg[i][0] * e1[0] + sg[i][1] * e2[0]) * hs, cy + (sg[i][0] * e1[1] + sg[i][1] * e2[1]) * hs,
                    cz + (sg[i][0] * e1[2] + sg[i][1] * e2[2]) * hs};
        }
        both(out, sp, tint, p, u0, u1, v0, v1, light, ao);
    }

    /** Plan d'une hauteur QUELCONQUE (touffes 3D du gazon), centré au pied. */
    static void planeBox(List<BakedQuad> out, TextureAtlasSprite sp, int tint, double cx, double y0, double cz,
                         double[] e1, double[] e2, double hw, double h, float u0, float u1, float v0, float v1,
                         @Nullable Direction light, boolean ao) {
        // The bottom edge runs along e1 from centre − hw to centre + hw at y0, and the top edge is
        // the same edge moved by h along e2, so the foot of the plane sits on the given point.
        double[][] p = {
                {cx - e1[0] * hw + e2[0] * h, y0 - e1[1] * hw + e2[1] * h, cz - e1[2] * hw + e2[2] * h}, // haut-
                {cx - e1[0] * hw, y0 - e1[1] * hw, cz - e1[2] * hw},                                       // bas-
                {cx + e1[0] * hw, y0 + e1[1] * hw, cz + e1[2] * hw},                                       // bas+
                {cx + e1[0] * hw + e2[0] * h, y0 + e1[1] * hw + e2[1] * h, cz + e1[2] * hw + e2[2] * h}  // haut+
        };
        both(out, sp, tint, p, u0, u1, v0, v1, light, ao);
    }

    /** Les 2 faces (recto + verso) avec le UV demandé. */
    private static void both(List<BakedQuad> out, TextureAtlasSprite sp, int tint, double[][] p,
                             float u0, float u1, float v0, float v1, @Nullable Direction light, boolean ao) {
        //  0:haut-(u0,v0) 1:bas-(u0,v1) 2:bas+(u1,v1) 3:haut+(u1,v0)
        float[][] uv = {{u0, v0}, {u0, v1}, {u1, v1}, {u1, v0}};
        // The front uses corners 0,1,2,3 and the back the reverse order, which flips the winding,
        // so the plane shows from both sides under back-face culling.
        out.add(quad(sp, tint, p, uv, new int[]{0, 1, 2, 3}, light, ao));
        out.add(quad(sp, tint, p, uv, new int[]{3, 2, 1, 0}, light, ao));
    }

    private static BakedQuad quad(TextureAtlasSprite sp, int tint, double[][] p, float[][] uv, int[] order,
                                  @Nullable Direction light, boolean ao) {
        // Sans direction imposée : direction la plus proche de la normale géométrique.
        double[] a = p[order[0]], b = p[order[1]], c = p[order[2]];
        double ux = b[0] - a[0], uy = b[1] - a[1], uz = b[2] - a[2];
        double vx = c[0] - a[0], vy = c[1] - a[1], vz = c[2] - a[2];
        // The cross product of (b − a) and (c − a) gives the geometric normal of the face, which
        // is opposite for the reversed back face.
        double nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
        double len = Math.sqrt(nx * nx + ny * ny + nz * nz);
        // A collapsed quad has zero length, so len is set to 1 to avoid dividing by zero.
        if (len < 1e-9) {
            len = 1;
        }
        nx /= len;
        ny /= len;
        nz /= len;
        // An explicit light direction wins; otherwise the nearest axis to the normal is used as
        // the quad's face direction.
        Direction dir = light != null ? light : Direction.getNearest((float) nx, (float) ny, (float) nz);
        var bk = new net.neoforged.neoforge.client.model.pipeline.QuadBakingVertexConsumer();
        bk.setSprite(sp);
        bk.setTintIndex(tint);
        bk.setDirection(dir);
        // Pas d'ombrage directionnel.
        bk.setShade(false);
        bk.setHasAmbientOcclusion(ao);
        for (int i : order) {
            // Every vertex gets white colour, lightmap (0, 0) and an upward normal whatever the
            // plane's tilt; UVs are mapped from the 0..1 range into the sprite's atlas region.
            bk.addVertex((float) p[i][0], (float) p[i][1], (float) p[i][2])
                    .setColor(0xFFFFFFFF)
                    .setUv(sp.getU(uv[i][0]), sp.getV(uv[i][1]))
                    .setUv2(0, 0)
                    .setNormal(0, 1, 0);
        }
        BakedQuad q = bk.bakeQuad();
        // Quads orientés UP : mémorisés dans LIT_ABOVE.
        if (light == Direction.UP) {
            // Only quads baked with light == UP are recorded, which here means the grass tufts.
            LIT_ABOVE.add(q.getVertices());
        }
        return q;
    }

}
