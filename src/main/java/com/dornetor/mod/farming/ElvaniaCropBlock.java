/*
 * Implements one crop block that every species shares, with the species-specific rules taken from
 * the CropKind it is built with. Random ticks check light and hydration, then grow and setAge
 * advance AGE and keep a tall plant's upper half in step with its lower half. Vines grow in place
 * and fall back to a trellis when they lose support. The block entity sits on the lower half, or
 * on each vine block, and supplies the quality level, rarity, boost and the wild and showcase
 * flags. Growth, gilding, harvest and drops all read those values through rootPos, lowerPos or the
 * clicked position. Every harvest path ends in harvestNow, which drops the yield, resets the age
 * and reports XP and quest progress.
 */
package com.dornetor.mod.farming;

import com.dornetor.mod.FoxBlocks;
import com.dornetor.mod.bridge.ServerBridge;
import com.dornetor.mod.item.EvolutiveTools;
import com.dornetor.mod.potion.FoxEffects;
import com.dornetor.mod.potion.HerboEffects;
import com.dornetor.mod.server.survie.SurvieQuests;
import com.dornetor.mod.talent.JobTalents;
import com.mojang.serialization.MapCodec;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Bloc de culture partagé par toutes les espèces : croissance, récolte et, pour les plantes
 * hautes, l'extension en deux moitiés.
 */
public class ElvaniaCropBlock extends Block implements EntityBlock, BonemealableBlock {

    /**
     * Growth stage: 0 is the seed and RIPE (3) is harvestable; it also indexes LOWER_SHAPES, so
     * that array must keep one entry per value.
     */
    public static final IntegerProperty AGE = IntegerProperty.create("age", 0, 3);
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;
    /** Orientation (0-3) de la plante. */
    public static final IntegerProperty ROT = IntegerProperty.create("rot", 0, 3);
    /** Nombre de plants sur le même pot (1-5). */
    public static final IntegerProperty PLANTS = IntegerProperty.create("plants", 1, 5);
    /** Plant doré : particules dorées et récolte qui rend en plus le produit doré. */
    public static final BooleanProperty GOLDEN = BooleanProperty.create("golden");
    /**
     * When true, getFluidState reports a water source and updateShape keeps scheduling water
     * ticks; AQUATIC crops count as hydrated only through this flag.
     */
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    /** Stade mûr (récoltable). */
    public static final int RIPE = 3;
    /** Seuil d'âge à partir duquel une plante haute s'étend sur deux blocs. */
    public static final int TALL = 2;

    /** Silhouette 16px par stade (graine, pousse, adulte, mûr). */
    private static final VoxelShape[] LOWER_SHAPES = {
            Block.box(5, 0, 5, 11, 6, 11),
            Block.box(3, 0, 3, 13, 12, 13),
            Block.box(2, 0, 2, 14, 16, 14),
            Block.box(2, 0, 2, 14, 16, 14)
    };
    /** Vigne : plan Est-Ouest le long du treillis. */
    private static final VoxelShape VINE_SHAPE = Block.box(1, 0, 6, 15, 16, 10);
    /** Âge maximum d'une vigne. */
    public static final int VINE_MAX = 3;
    /**
     * Outline for crops that are not tall once they reach TALL or later, so they never draw the
     * full 16px silhouette.
     */
    private static final VoxelShape SHORT_SHAPE = Block.box(2, 0, 2, 14, 14, 14);
    /**
     * Outline for every non-vine upper half, whatever its age.
     */
    private static final VoxelShape UPPER_SHAPE = Block.box(2, 0, 2, 14, 14, 14);

    /**
     * Species descriptor; its form, tall flag, soil test, regrowAge, produce and sounds steer
     * nearly every branch below.
     */
    private final CropKind kind;
    /**
     * Built on the first codec() call and then cached; the lambda captures kind, so a block
     * decoded through it keeps the same species.
     */
    private MapCodec<ElvaniaCropBlock> codec;

    /**
     * The default state is a dry, non-golden, lower-half seed with one plant; all six properties
     * must already be registered by createBlockStateDefinition for these setValue calls to
     * succeed.
     */
    public ElvaniaCropBlock(BlockBehaviour.Properties props, CropKind kind) {
        super(props);
        this.kind = kind;
        registerDefaultState(stateDefinition.any()
                .setValue(AGE, 0)
                .setValue(HALF, DoubleBlockHalf.LOWER)
                .setValue(ROT, 0)
                .setValue(WATERLOGGED, false)
                .setValue(PLANTS, 1)
                .setValue(GOLDEN, false));
    }

    public CropKind kind() {
        return kind;
    }

    /**
     * Builds the codec lazily instead of in the constructor, and the cached instance is reused on
     * every later call.
     */
    @Override
    protected MapCodec<? extends Block> codec() {
        if (codec == null) {
            codec = simpleCodec(p -> new ElvaniaCropBlock(p, kind));
        }
        return codec;
    }

    /**
     * Every property the constructor sets must be added here; setValue throws for a property that
     * the state definition does not contain.
     */
    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(AGE, HALF, ROT, WATERLOGGED, PLANTS, GOLDEN);
    }

    /**
     * Only valid for states that carry HALF, so callers check the block type first when the state
     * may belong to another block.
     */
    public static boolean isUpper(BlockState state) {
        return state.getValue(HALF) == DoubleBlockHalf.UPPER;
    }

    /** Moitié basse d'une culture (identité si déjà basse). */
    public static BlockPos lowerPos(BlockState state, BlockPos pos) {
        return isUpper(state) ? pos.below() : pos;
    }

    /**
     * Bloc-racine : descend sous les moitiés hautes jusqu'à la base (là où vit la
     * {@link ElvaniaCropBlockEntity}), sur 8 blocs au plus.
     */
    public static BlockPos rootPos(BlockGetter level, BlockState state, BlockPos pos) {
        // A lower half is already its own root, so the walk only starts for upper halves.
        if (!isUpper(state)) return pos;
        BlockPos p = pos.below();
        for (int i = 0; i < 8; i++) {
            BlockState b = level.getBlockState(p);
            // The first block below that is not an upper crop half is the root; for example an
            // upper half at y=70 over a lower half at y=69 returns y=69 after one read.
            if (!(b.getBlock() instanceof ElvaniaCropBlock) || !isUpper(b)) return p;
            p = p.below();
        }
        // After eight upper halves in a row the loop stops and returns the ninth block down
        // without checking it.
        return p;
    }

    private boolean isVine() {
        return kind.form == CropKind.Form.VINE;
    }

    /**
     * The registered trellis block's default state, which replaces a dead or broken vine.
     */
    private BlockState trellis() {
        return FoxBlocks.TRELLIS.get().defaultBlockState();
    }

    /** Hauteur (en blocs) de la pile de vigne jusqu'à cette position, bornée à 8. */
    public int vineHeight(BlockGetter level, BlockPos pos) {
        int h = 1;
        BlockPos p = pos;
        // Counts matching blocks straight down until the cap; for a vine occupying y=64, 65 and
        // 66, a call at 66 reads 65 and 64 and returns 3.
        while (h < 8 && level.getBlockState(p.below()).is(this)) { h++; p = p.below(); }
        return h;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // Vines use one flat east-west plane at every age, and non-vine upper halves use one fixed
        // box.
        if (isVine()) return VINE_SHAPE;
        if (isUpper(state)) return UPPER_SHAPE;
        int age = state.getValue(AGE);
        // For example a crop that is not tall at age 3 uses SHORT_SHAPE, while a tall crop at age
        // 1 uses LOWER_SHAPES[1].
        return !kind.tall && age >= TALL ? SHORT_SHAPE : LOWER_SHAPES[age];
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // An empty collision shape lets entities pass through crops, while getShape still gives
        // the outline used for targeting.
        return Shapes.empty();
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Non-vine upper halves get no block entity and every lookup for them goes to lowerPos;
        // each vine block gets its own entity.
        return isUpper(state) && !isVine() ? null : new ElvaniaCropBlockEntity(pos, state);
    }

    /** Sol cultivable : terre labourée. */
    public static boolean isSoil(BlockState below) {
        // Accepts any FarmBlock subclass, whatever its moisture.
        return below.getBlock() instanceof FarmBlock;
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        // A waterlogged crop reports a still water source, which is what makes AQUATIC crops count
        // as immersed.
        return state.getValue(WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(state);
    }

    private boolean lightOk(LevelReader level, BlockPos pos) {
        // The second argument 0 means no sky darkening is subtracted, so only the block and sky
        // light values at pos matter.
        int b = level.getRawBrightness(pos, 0);
        // SHADOW crops need brightness 6 or less and all others need 9 or more, so at brightness 7
        // or 8 no crop passes.
        return kind.form == CropKind.Form.SHADOW ? b <= 6 : b >= 9;
    }

    /**
     * Vrai si la plante est hydratée : les formes ombre et cactus s'en passent, l'aquatique doit
     * être immergée, les autres demandent un labour humide.
     */
    public static boolean isHydrated(LevelReader level, BlockPos lower) {
        BlockState plant = level.getBlockState(lower);
        // If lower does not hold a crop of this class, the farmland check below still decides the
        // result.
        if (plant.getBlock() instanceof ElvaniaCropBlock c) {
            if (c.kind.form == CropKind.Form.SHADOW || c.kind.form == CropKind.Form.CACTUS) return true;
            if (c.kind.form == CropKind.Form.AQUATIC) return plant.getValue(WATERLOGGED);
        }
        BlockState soil = level.getBlockState(lower.below());
        // Any moisture above 0 counts; freshly tilled, dry farmland with MOISTURE 0 fails.
        return soil.getBlock() instanceof FarmBlock && soil.getValue(FarmBlock.MOISTURE) > 0;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // An upper half only needs a crop of this same block below it; soil is checked on the
        // lower half alone.
        if (isUpper(state)) {
            BlockState below = level.getBlockState(pos.below());
            // La vigne peut empiler ses moitiés hautes ; les autres plantes n'en ont qu'une.
            return below.is(this) && (isVine() || !isUpper(below));
        }
        BlockState below = level.getBlockState(pos.below());
        // Sol accepté par l'espèce, ou sol naturel pour une plante sauvage.
        if (kind.acceptsSoil(below)) return true;
        // Ground that the species does not accept still holds a plant when it is natural wild soil
        // and an existing block entity at pos is flagged wild; with no crop entity present the
        // instanceof test fails.
        return WildCrops.wildSoil(below) && level.getBlockEntity(pos) instanceof ElvaniaCropBlockEntity be && be.wild();
    }

    /** Le joueur tient-il une houe en diamant, en netherite ou une houe évolutive ? */
    static boolean evoHoe(Player player) {
        // Only the main hand is read, so a hoe in the off hand never counts.
        Item it = player.getMainHandItem().getItem();
        if (it == Items.DIAMOND_HOE || it == Items.NETHERITE_HOE) return true;
        return EvolutiveTools.isEvo(it) && EvolutiveTools.kindOf(it) == EvolutiveTools.Kind.HOE;
    }

    /** Indice discret en barre d'action (non intrusif). */
    private static void hint(Player player, String s) {
        // The true argument sends the message to the action bar instead of the chat.
        player.displayClientMessage(Component.literal(s).withStyle(ChatFormatting.YELLOW), true);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction dir, BlockState neighbor,
            LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Re-schedules the water tick on every neighbour change so that water around a waterlogged
        // crop keeps updating.
        if (state.getValue(WATERLOGGED)) level.scheduleTick(pos, Fluids.WATER, Fluids.WATER.getTickDelay(level));
        if (isUpper(state)) {
            // Vigne sans support : sa graine tombe et il reste le treillis.
            if (isVine() && dir == Direction.DOWN && !neighbor.is(this)) {
                if (level instanceof ServerLevel sl && sl.getBlockEntity(pos) instanceof ElvaniaCropBlockEntity be) {
                    popResource(sl, pos, FarmingData.seeds(kind, be.level(), 1));
                }
                return trellis();
            }
            // A non-vine upper half disappears when the block below is gone, belongs to another
            // block, or is itself an upper half.
            if (!isVine() && dir == Direction.DOWN && (!neighbor.is(this) || isUpper(neighbor))) {
                return Blocks.AIR.defaultBlockState();
            }
        } else {
            // Support retiré → la plante rend sa graine et part (la vigne laisse son treillis).
            if (dir == Direction.DOWN && !kind.acceptsSoil(neighbor)
                    && !(WildCrops.wildSoil(neighbor)
                            && level.getBlockEntity(pos) instanceof ElvaniaCropBlockEntity w && w.wild())) {
                if (level instanceof ServerLevel sl && sl.getBlockEntity(pos) instanceof ElvaniaCropBlockEntity be) {
                    popResource(sl, pos, FarmingData.seeds(kind, be.level(), 1));
                }
                return isVine() ? trellis() : Blocks.AIR.defaultBlockState();
            }
            // A tall plant at age TALL or more whose upper half is gone falls back to age 1; its
            // next growth step to TALL places a new upper half.
            if (kind.tall && dir == Direction.UP && state.getValue(AGE) >= TALL
                    && (!neighbor.is(this) || !isUpper(neighbor))) {
                // Moitié haute retirée : repasse en tige unique.
                return state.setValue(AGE, 1);
            }
        }
        return super.updateShape(state, dir, neighbor, level, pos, neighborPos);
    }

    /** Tique tant que la plante n'est pas mûre ; une gourde mûre continue (fruits). */
    @Override
    protected boolean isRandomlyTicking(BlockState state) {
        // Vines tick until VINE_MAX; other crops tick only on the lower half, and only while
        // unripe, except gourds, which keep ticking to produce fruit.
        if (isVine()) return state.getValue(AGE) < VINE_MAX;
        return !isUpper(state)
                && (state.getValue(AGE) < RIPE || kind.form == CropKind.Form.GOURD);
    }

    /**
     * Reads the showcase flag from the entity at pos, or for a non-vine upper half from the entity
     * on the block below.
     */
    private boolean showcase(BlockGetter level, BlockState state, BlockPos pos) {
        if (level.getBlockEntity(pos) instanceof ElvaniaCropBlockEntity be && be.showcase()) return true;
        return !isVine() && isUpper(state)
                && level.getBlockEntity(pos.below()) instanceof ElvaniaCropBlockEntity be && be.showcase();
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Plante de vitrine : figée, pas de croissance ni de gourde.
        if (showcase(level, state, pos)) return;
        if (isVine()) {
            // Vigne : lumière et racine hydratée requises.
            if (level.getRawBrightness(pos, 0) >= 9 && isHydrated(level, rootPos(level, state, pos))) {
                // Le boost du BlockEntity rend la pousse plus fréquente.
                float vb = level.getBlockEntity(pos) instanceof ElvaniaCropBlockEntity vbe ? vbe.boost() : 0f;
                // The chance is 0.35 × (1 + boost); for example a boost of 0.5 gives 0.525 per
                // tick.
                if (random.nextFloat() < 0.35f * (1f + vb)) {
                    if (state.getValue(AGE) < VINE_MAX) {
                        // Raises AGE directly instead of going through grow, so this path never
                        // rolls or sets the golden flag.
                        level.setBlock(pos, state.setValue(AGE, state.getValue(AGE) + 1), Block.UPDATE_CLIENTS);
                    }
                }
            }
            return;
        }
        // Non-vine crops only tick on the lower half, so pos is the lower half for both the light
        // and the hydration test.
        if (!lightOk(level, pos) || !isHydrated(level, pos)) return;
        // A ripe gourd no longer ages; each qualifying tick has a 35% chance to try placing a
        // fruit beside it.
        if (kind.form == CropKind.Form.GOURD && state.getValue(AGE) >= RIPE) {
            if (random.nextFloat() < 0.35f) placeGourd(level, pos, random);
            return;
        }
        // Buisson : deux plants collés s'étouffent.
        if (kind.form == CropKind.Form.BUSH && crowded(level, pos)) return;
        // Les effets d'herboristerie modulent la chance de pousse.
        float chance = (kind.form == CropKind.Form.SHRUB ? 0.18f : 0.35f) * HerboEffects.growthFactor(level, pos);
        // Le boost du BlockEntity s'y ajoute.
        if (level.getBlockEntity(pos) instanceof ElvaniaCropBlockEntity gbe) chance *= (1f + gbe.boost());
        if (random.nextFloat() < chance) grow(level, pos, state);
    }

    /** Un voisin horizontal est-il aussi une culture (étouffement des buissons) ? */
    public static boolean crowded(LevelReader level, BlockPos pos) {
        // Any adjacent ElvaniaCropBlock of any species counts, upper halves included; diagonals
        // and other heights do not.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            if (level.getBlockState(pos.relative(d)).getBlock() instanceof ElvaniaCropBlock) return true;
        }
        return false;
    }

    private void placeGourd(ServerLevel level, BlockPos pos, RandomSource random) {
        // Only one random side is tried per call; if that spot is unsuitable nothing happens until
        // a later tick.
        Direction d = Direction.Plane.HORIZONTAL.getRandomDirection(random);
        BlockPos at = pos.relative(d);
        BlockState below = level.getBlockState(at.below());
        // The target must be air and stand on a sturdy top face or on farmland.
        if (level.getBlockState(at).isAir() && (below.isFaceSturdy(level, at.below(), Direction.UP)
                || below.getBlock() instanceof FarmBlock)) {
            // The plant's quality level is clamped to the fruit's 1–5 range, so 7 becomes 5 and 0
            // becomes 1; without a crop entity it defaults to 1.
            int q = level.getBlockEntity(pos) instanceof ElvaniaCropBlockEntity be ? be.level() : 1;
            // PUMPKIN yields the pumpkin fruit, and every other gourd kind yields the melon fruit.
            Block fruit = kind == CropKind.PUMPKIN ? FoxBlocks.PUMPKIN_FRUIT.get() : FoxBlocks.MELON_FRUIT.get();
            level.setBlock(at, fruit.defaultBlockState()
                    .setValue(GourdFruitBlock.QUALITY, Math.max(1, Math.min(5, q)))
                    .setValue(GourdFruitBlock.FACING, d.getOpposite())
                    .setValue(GourdFruitBlock.GOLDEN,
                            // Le fruit peut naître doré, sauf en vitrine.
                            level.getBlockEntity(pos) instanceof ElvaniaCropBlockEntity gbe
                                    && !gbe.showcase() && (random.nextFloat() < FarmingData.goldenChance(gbe.rarity()))),
                    Block.UPDATE_ALL);
            level.playSound(null, at, SoundEvents.WOOD_PLACE, SoundSource.BLOCKS, 0.8f, 0.8f);
            // La plante revient à son âge de repousse.
            setAge(level, pos, level.getBlockState(pos), kind.regrowAge);
            return;
        }
    }

    /** Tirage d'un plant doré (jamais pour les gourdes, ni côté client, ni en vitrine). */
    private boolean rollGolden(Level level, BlockPos lower) {
        // Gourds and client-side calls always return false, so the golden flag can only be rolled
        // on the server.
        if (kind.form == CropKind.Form.GOURD || level.isClientSide) return false;
        // Needs a non-showcase crop entity at lower; the chance then comes from its rarity.
        if (level.getBlockEntity(lower) instanceof ElvaniaCropBlockEntity be && !be.showcase()) {
            return level.random.nextFloat() < FarmingData.goldenChance(be.rarity());
        }
        return false;
    }

    /** Dore une plante mûre et sa moitié haute éventuelle. */
    public void makeGolden(Level level, BlockPos lower) {
        BlockState st = level.getBlockState(lower);
        // Does nothing unless lower holds this block at RIPE or later, so unripe or replaced
        // plants are never gilded.
        if (!st.is(this) || st.getValue(AGE) < RIPE) return;
        level.setBlock(lower, st.setValue(GOLDEN, true), Block.UPDATE_CLIENTS);
        BlockState up = level.getBlockState(lower.above());
        // The upper half, if present, is gilded too so both halves draw the golden particles.
        if (up.is(this) && isUpper(up)) level.setBlock(lower.above(), up.setValue(GOLDEN, true), Block.UPDATE_CLIENTS);
    }

    private void grow(Level level, BlockPos lower, BlockState lowerState) {
        int age = lowerState.getValue(AGE);
        if (isVine()) {
            // Vigne : monte d'un âge à la fois jusqu'au plafond, sans moitié haute.
            if (age < VINE_MAX) {
                // A vine only rolls for gold on the step that brings it to RIPE or later; younger
                // steps write GOLDEN false.
                boolean golden = age + 1 >= RIPE && rollGolden(level, lower);
                level.setBlock(lower, lowerState.setValue(AGE, age + 1).setValue(GOLDEN, golden), Block.UPDATE_CLIENTS);
            }
            return;
        }
        // A ripe non-vine plant is not aged further; ripe gourds make fruit only through
        // placeGourd.
        if (age >= RIPE) return;
        int next = age + 1;
        // A tall crop reaching TALL needs a replaceable block above; if it is blocked the method
        // returns and the plant stays at its current age.
        if (kind.tall && next == TALL) {
            BlockPos up = lower.above();
            if (!level.getBlockState(up).canBeReplaced()) return;
            // Aquatic crops need real air above, so water above blocks the upper half even though
            // water can be replaced.
            if (kind.form == CropKind.Form.AQUATIC && !level.getBlockState(up).isAir()) return;
            // Set the LOWER half FIRST so the upper half's canSurvive (which reads below) holds.
            // The block entity stays on the lower; the upper is a state-only mirror.
            level.setBlock(lower, lowerState.setValue(AGE, next), Block.UPDATE_CLIENTS);
            // The upper half copies the lower state, including GOLDEN and the other properties,
            // but is forced dry and marked UPPER.
            level.setBlock(up, lowerState.setValue(AGE, next)
                    .setValue(HALF, DoubleBlockHalf.UPPER)
                    .setValue(WATERLOGGED, false), Block.UPDATE_ALL);
        } else {
            // All other steps, including a tall crop going from TALL to RIPE, go through setAge,
            // which also updates the existing upper half.
            setAge(level, lower, lowerState, next);
        }
    }

    /** Fait pousser la plante jusqu'à un stade donné (au plus mûr). */
    public void growTo(Level level, BlockPos lower, int target) {
        // Three calls to grow are enough to take a plant from 0 to 3; for example target 2 on a
        // seed runs two steps, and a step that cannot grow leaves the age unchanged until the loop
        // ends.
        for (int i = 0; i < 3; i++) {
            BlockState st = level.getBlockState(lower);
            // Stops as soon as the block is no longer this crop or has reached the lower of target
            // and the cap for its form.
            if (!st.is(this) || st.getValue(AGE) >= Math.min(target, isVine() ? VINE_MAX : RIPE)) return;
            grow(level, lower, st);
        }
    }

    private void setAge(Level level, BlockPos lower, BlockState lowerState, int age) {
        // The golden flag is only rolled at RIPE or later and is written as false otherwise, so
        // any reset below RIPE removes the gilding.
        boolean golden = age >= RIPE && rollGolden(level, lower);
        level.setBlock(lower, lowerState.setValue(AGE, age).setValue(GOLDEN, golden), Block.UPDATE_CLIENTS);
        BlockState up = level.getBlockState(lower.above());
        if (up.is(this) && isUpper(up)) {
            // At TALL or later the upper half mirrors the new age and gilding; below TALL it is
            // removed with a full update.
            if (age >= TALL) {
                level.setBlock(lower.above(), up.setValue(AGE, age).setValue(GOLDEN, golden), Block.UPDATE_CLIENTS);
            } else {
                // Sous l'âge haut, la moitié haute n'a plus lieu d'être.
                level.setBlock(lower.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
    }

    @Override
    public boolean isValidBonemealTarget(LevelReader level, BlockPos pos, BlockState state) {
        // For vines RIPE and VINE_MAX are both 3, so the same age test covers both forms.
        return state.getValue(AGE) < RIPE && !showcase(level, state, pos);
    }

    @Override
    public boolean isBonemealSuccess(Level level, RandomSource random, BlockPos pos, BlockState state) {
        // Bonemeal always succeeds, so every valid use reaches performBonemeal and advances one
        // step.
        return true;
    }

    @Override
    public void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state) {
        if (isVine()) {
            // La vigne pousse depuis sa propre position.
            grow(level, pos, state);
            return;
        }
        // A click on a non-vine upper half is redirected to the lower half, which holds the age
        // and the block entity.
        BlockPos lower = lowerPos(state, pos);
        BlockState ls = level.getBlockState(lower);
        if (ls.is(this)) grow(level, lower, ls);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit) {
        // Vitrine : ni récolte ni cueillette.
        if (showcase(level, state, pos)) {
            // The message is shown on the server side only, and the client still gets a success
            // result.
            if (!level.isClientSide) player.displayClientMessage(Component
                    .literal("Plant de vitrine : il ne se récolte pas.")
                    .withStyle(ChatFormatting.GRAY), true);
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        // Plante sauvage : seule la casse rend sa graine.
        if (level.getBlockEntity(isVine() ? pos : lowerPos(state, pos)) instanceof ElvaniaCropBlockEntity w && w.wild()) {
            if (!level.isClientSide) hint(player, kind.plantName + " sauvage : casse-la pour récupérer sa graine.");
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        // Mûre (hors gourde) : la houe cueille. Sans houe, simple indice.
        if (state.getValue(AGE) >= RIPE && kind.form != CropKind.Form.GOURD) {
            if (!evoHoe(player)) {
                if (!level.isClientSide) {
                    hint(player, "Il faut une houe en diamant (ou ta houe évolutive) pour récolter "
                            + kind.plantName.toLowerCase() + ".");
                }
                return InteractionResult.sidedSuccess(level.isClientSide);
            }
            BlockPos lower = isVine() ? pos : lowerPos(state, pos);
            if (level.getBlockEntity(lower) instanceof ElvaniaCropBlockEntity be) {
                // The client only reports success; the actual harvest runs on the server, which
                // returns CONSUME.
                if (level.isClientSide) return InteractionResult.SUCCESS;
                harvestNow(level, pos, state, lower, be, player);
                return InteractionResult.CONSUME;
            }
        }
        // Unripe plants and gourds fall through to PASS so that item or other interactions can
        // proceed.
        return InteractionResult.PASS;
    }

    /**
     * Récolte à distance, avec les garde-fous du clic (houe requise, vitrine, sauvage, gourde).
     * Vrai si la plante a été récoltée.
     */
    public boolean harvest(Level level, BlockPos pos, BlockState state, Player player) {
        // Same checks as a click, in a different order and without hints; unlike a click, it also
        // refuses non-vine upper halves and silently skips wild plants.
        if (level.isClientSide) return false;
        if (showcase(level, state, pos)) return false;
        if (!evoHoe(player)) return false;
        if (state.getValue(AGE) < RIPE || kind.form == CropKind.Form.GOURD) return false;
        if (!isVine() && isUpper(state)) return false;
        BlockPos lower = isVine() ? pos : lowerPos(state, pos);
        if (level.getBlockEntity(lower) instanceof ElvaniaCropBlockEntity be && !be.wild()) {
            harvestNow(level, pos, state, lower, be, player);
            return true;
        }
        return false;
    }

    /**
     * Fait pousser la plante d'un cran, comme la poudre d'os. Refusé pour les moitiés hautes et
     * les plantes sauvages. Vrai si appliqué.
     */
    public boolean vivify(ServerLevel level, BlockPos pos, BlockState state) {
        // Lets vine halves through but refuses non-vine upper halves, then reuses the bonemeal
        // check and action for one growth step.
        if (!isVine() && isUpper(state)) return false;
        if (!isValidBonemealTarget(level, pos, state)) return false;
        if (level.getBlockEntity(isVine() ? pos : lowerPos(state, pos)) instanceof ElvaniaCropBlockEntity be && be.wild()) {
            return false;
        }
        performBonemeal(level, level.random, pos, state);
        return true;
    }

    /**
     * Récolte effective : rendement selon qualité et talents, produit doré si la plante l'est,
     * graine éventuelle, repousse, son, XP de métier et progression des quêtes.
     */
    private void harvestNow(Level level, BlockPos pos, BlockState state, BlockPos lower,
            ElvaniaCropBlockEntity be, Player player) {
        RandomSource rnd = level.random;
        // Rendement : qualité, puis bonus de talent de métier.
        int n = FarmingData.cropYield(kind, rnd, be.level(), be.rarity());
        n += JobTalents.harvestBonus(player, rnd);
        // Stores the harvester's growth talent on the entity; randomTick later multiplies the
        // growth chance by 1 plus this boost.
        be.setBoost(JobTalents.growBoost(player));
        boolean harvester = player.hasEffect(FoxEffects.HARVEST);
        // The HARVEST effect adds one item before the abundance bonus is computed, so that bonus
        // sees the larger n.
        if (harvester) n++;
        n += HerboEffects.bonus(player, FoxEffects.ABUNDANCE, 0.05f, n, rnd);
        popResource(level, pos, FarmingData.withQuality(new ItemStack(kind.produce(), n), be.level()));
        // Plante dorée : le produit doré s'ajoute à la récolte.
        if (level.getBlockState(lower).getValue(GOLDEN)) {
            // Tomatoes use their own golden item, and every other kind uses the generic golden
            // product.
            ItemStack gold = kind == CropKind.TOMATO
                                ? FarmingData.goldenTomato(1)
                                : FarmingData.goldenProduce(kind, 1);
            popResource(level, pos, FarmingData.withQuality(gold, be.level()));
            level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 1.0f, 1.5f);
        }
        // The bonus seed chance is 12%, or 24% under the HARVEST effect.
        if (rnd.nextFloat() < 0.12f * (harvester ? 2 : 1)) {
            popResource(level, pos, FarmingData.seeds(kind, be.level(), 1));
        }
        if (isVine()) {
            // Vigne cueillie : retour à l'âge de repousse, la tige reste.
            level.setBlock(pos, state.setValue(AGE, kind.regrowAge).setValue(GOLDEN, false), Block.UPDATE_CLIENTS);
        } else {
            // Retour à l'âge de repousse ; la dorure est retirée sauf nouveau tirage.
            setAge(level, lower, level.getBlockState(lower), kind.regrowAge);
        }
        level.playSound(null, pos, kind.harvestSound, SoundSource.BLOCKS, 1.0f, 0.9f + rnd.nextFloat() * 0.2f);
        // Farming XP is harvestXp plus twice the quality level; for example 5 and level 3 give 11.
        ServerBridge.notifyFarming(player.getUUID(), "harvest", kind.harvestXp + 2 * be.level());
        SurvieQuests.progress(player.getUUID(), "harvest", kind.id, 1);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Vines are handled on their own because each vine block carries its own entity and is
        // replaced by a trellis rather than removed.
        if (!level.isClientSide && isVine()) {
            // Vigne cassée : la graine revient seulement avec la bonne houe.
            if (!player.isCreative() && level.getBlockEntity(pos) instanceof ElvaniaCropBlockEntity be) {
                if (evoHoe(player)) {
                    popResource(level, pos, FarmingData.seeds(kind, be.level(), 1));
                } else {
                    hint(player, "Sans houe en diamant (ou évolutive), la graine se perd.");
                }
            }
            return super.playerWillDestroy(level, pos, state, player);
        }
        if (!level.isClientSide) {
            BlockPos lower = lowerPos(state, pos);
            // La graine revient pour une plante sauvage ou avec la bonne houe.
            if (!player.isCreative() && level.getBlockEntity(lower) instanceof ElvaniaCropBlockEntity seedBe) {
                // Wild plants always return their seed; cultivated plants return it only with the
                // required hoe.
                if (!seedBe.wild() && !evoHoe(player)) {
                    hint(player, "Sans houe en diamant (ou évolutive), la graine se perd.");
                } else {
                    popResource(level, pos, FarmingData.seeds(kind, seedBe.level(), 1));
                }
            }
            BlockState lowerState = level.getBlockState(lower);
            // Moitié haute cassée : la moitié basse part aussi, sans butin.
            if (isUpper(state) && lowerState.is(this)) {
                level.levelEvent(player, 2001, lower, Block.getId(lowerState));
                level.setBlock(lower, Blocks.AIR.defaultBlockState(), Block.UPDATE_SUPPRESS_DROPS | Block.UPDATE_ALL);
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    /** Une vigne cassée laisse son treillis à la place. */
    @Override
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos,
            Player player, boolean willHarvest, FluidState fluid) {
        // Non-vines keep the default removal; vines run playerWillDestroy themselves and then turn
        // into a trellis instead of air.
        if (!isVine()) return super.onDestroyedByPlayer(state, level, pos, player, willHarvest, fluid);
        playerWillDestroy(level, pos, state, player);
        // The client uses an immediate update and the server a normal full update; the setBlock
        // result tells whether the replacement happened.
        return level.setBlock(pos, trellis(), level.isClientSide ? Block.UPDATE_ALL_IMMEDIATE : Block.UPDATE_ALL);
    }

    /** Particules : étincelles dorées (plante dorée), lueur à maturité, éclat de rareté. */
    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Golden sparkles appear on both halves; upper halves then return early so that the glow
        // and rarity effects come only from the lower half.
        if (state.getValue(GOLDEN)) {
            for (int g = 0; g < 2; g++) {
                level.addParticle(new DustParticleOptions(new Vector3f(1f, 0.82f, 0.25f), 0.9f),
                        pos.getX() + 0.15 + random.nextDouble() * 0.7, pos.getY() + random.nextDouble(),
                        pos.getZ() + 0.15 + random.nextDouble() * 0.7, 0, 0.02, 0);
            }
            if (random.nextFloat() < 0.25f) {
                level.addParticle(ParticleTypes.WAX_ON,
                        pos.getX() + 0.2 + random.nextDouble() * 0.6,
                        pos.getY() + 0.3 + random.nextDouble() * 0.7,
                        pos.getZ() + 0.2 + random.nextDouble() * 0.6, 0, 0.03, 0);
            }
        }
        if (isUpper(state)) return;
        int age = state.getValue(AGE);
        // A tall plant at TALL or later spreads rarity particles over 1.8 blocks so they cover
        // both halves.
        double top = kind.tall && age >= TALL ? 1.8 : 0.8;
        // Plante lumineuse mûre : particules de lueur.
        if (kind.ripeLight > 0 && age >= RIPE && random.nextFloat() < 0.12f) {
            level.addParticle(ParticleTypes.END_ROD,
                    pos.getX() + 0.2 + random.nextDouble() * 0.6,
                    pos.getY() + 0.3 + random.nextDouble() * 0.5,
                    pos.getZ() + 0.2 + random.nextDouble() * 0.6, 0, 0.004, 0);
        }
        // Rarity below 3, or no crop entity at pos, gives no rarity effect.
        if (!(level.getBlockEntity(pos) instanceof ElvaniaCropBlockEntity be) || be.rarity() < 3) return;
        // Éclat coloré selon la rareté, plus fréquent pour les plus rares.
        if (random.nextFloat() > (be.rarity() >= 4 ? 0.3f : 0.15f)) return;
        int c = FarmingData.RARITY_COLORS[be.rarity()];
        // The colour is unpacked from a 0xRRGGBB int into 0–1 channels; for example 0xFF8000
        // becomes (1.0, 0.502, 0.0).
        level.addParticle(new DustParticleOptions(new Vector3f(
                        ((c >> 16) & 0xff) / 255f, ((c >> 8) & 0xff) / 255f, (c & 0xff) / 255f), 0.6f),
                pos.getX() + 0.2 + random.nextDouble() * 0.6, pos.getY() + 0.2 + random.nextDouble() * top,
                pos.getZ() + 0.2 + random.nextDouble() * 0.6, 0, 0.02, 0);
    }
}
