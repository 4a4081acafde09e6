/*
 * Defines a harvestable gourd fruit block whose state carries a quality from 1 to 5, a horizontal
 * facing and a golden flag. When a non-creative player breaks it on the server, it drops produce
 * scaled by quality and one extra golden produce if golden, then advances the harvest quest and
 * grants farming XP. Each instance is bound to a crop kind and a yield range through its
 * constructor. On the client, golden fruits emit particles each display tick.
 */
package com.dornetor.mod.farming;

import com.dornetor.mod.bridge.ServerBridge;
import com.mojang.serialization.MapCodec;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class GourdFruitBlock extends Block {
    public static final IntegerProperty QUALITY = IntegerProperty.create("quality", 1, 5);
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Hitbox du fruit de courge : 12 px de large (2→14 px), du sol jusqu'à 11 px de haut.
     */
    private static final VoxelShape SHAPE = Block.box(2, 0, 2, 14, 11, 14);

    /**
     * Supplier, so the crop kind is resolved only when it is needed, at harvest time.
     */
    private final Supplier<CropKind> kind;
    private final int minYield, maxYield;
    /**
     * Built lazily and cached per instance, because the codec must recreate a block with this
     * instance's kind and yield range.
     */
    private MapCodec<GourdFruitBlock> codec;

    public GourdFruitBlock(Properties props, Supplier<CropKind> kind, int minYield, int maxYield) {
        super(props);
        this.kind = kind; this.minYield = minYield; this.maxYield = maxYield;
        registerDefaultState(this.stateDefinition.any()
                .setValue(QUALITY, 1).setValue(FACING, Direction.NORTH)
                .setValue(GOLDEN, false));
    }

    /**
     * Shares the property object with ElvaniaCropBlock. It is static, so it is already initialized
     * when the constructor's registerDefaultState uses it.
     */
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty GOLDEN = ElvaniaCropBlock.GOLDEN;

    @Override
    protected MapCodec<? extends Block> codec() {
        // simpleCodec only supplies Properties, so the lambda captures the other constructor
        // arguments.
        if (codec == null) codec = simpleCodec(p -> new GourdFruitBlock(p, kind, minYield, maxYield));
        return codec;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(QUALITY, FACING, GOLDEN); }

    @Override protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return SHAPE; }

    @Override
    public BlockState playerWillDestroy(net.minecraft.world.level.Level level, BlockPos pos, BlockState state, Player player) {
        // Drops, quest progress and XP happen only on the server and only for non-creative
        // players; super still runs in every case.
        if (!level.isClientSide && !player.isCreative()) {
            // Le rendement dépend de la qualité : chaque niveau ajoute un fruit de plus.
            int base = minYield + level.getRandom().nextInt((maxYield - minYield) + 1);
            // Quality 1 adds nothing; for example a base of 2 at quality 4 drops 2 + 3 = 5.
            int count = base + (state.getValue(QUALITY) - 1);
            popResource(level, pos, FarmingData.withQuality(new ItemStack(kind.get().produce(), count), state.getValue(QUALITY)));
            // Fruit doré : 1 produit doré en plus.
            if (state.getValue(GOLDEN)) {
                popResource(level, pos, FarmingData.withQuality(FarmingData.goldenProduce(kind.get(), 1), state.getValue(QUALITY)));
                level.playSound(null, pos, net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME,
                        net.minecraft.sounds.SoundSource.BLOCKS, 1f, 1.5f);
            }
            com.dornetor.mod.server.survie.SurvieQuests.progress(player.getUUID(), "harvest", kind.get().id, 1);
            // XP grows by 2 per quality level on top of the crop's harvestXp.
            ServerBridge.notifyFarming(player.getUUID(), "harvest", kind.get().harvestXp + 2 * state.getValue(QUALITY));
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    /** Reflet doré : paillettes et étincelles autour du fruit quand il est doré. */
    @Override
    public void animateTick(BlockState state, net.minecraft.world.level.Level level, BlockPos pos, net.minecraft.util.RandomSource rnd) {
        // Non-golden fruits emit nothing.
        if (!state.getValue(GOLDEN)) return;
        // One dust particle on every call, spread over the inner 0.7 of the block horizontally.
        level.addParticle(new net.minecraft.core.particles.DustParticleOptions(
                        new org.joml.Vector3f(1f, 0.82f, 0.25f), 0.9f),
                pos.getX() + 0.15 + rnd.nextDouble() * 0.7, pos.getY() + rnd.nextDouble() * 0.8,
                pos.getZ() + 0.15 + rnd.nextDouble() * 0.7, 0, 0.02, 0);
        // Waxing sparkles on roughly one call in four.
        if (rnd.nextFloat() < 0.25f) {
            level.addParticle(net.minecraft.core.particles.ParticleTypes.WAX_ON,
                    pos.getX() + 0.5, pos.getY() + 0.7, pos.getZ() + 0.5, 0, 0.03, 0);
        }
    }
}
