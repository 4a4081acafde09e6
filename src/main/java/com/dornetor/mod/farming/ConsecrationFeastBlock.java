/*
 * The Consecration Feast once it is set down: it stands like a cake with four portions. Each right
 * click by a player eats one portion, which gives that player every effect of the feast (strength
 * II and resistance II for 5 minutes, regeneration II, absorption IV); the last portion removes the
 * block. Since every portion carries the full effects, the dish is meant to be shared.
 */
package com.dornetor.mod.farming;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Festin de la Consécration : se pose comme un gâteau, 4 parts, une par clic droit ; chaque part
 * donne tous les effets du plat.
 */
public class ConsecrationFeastBlock extends Block {

    public static final MapCodec<ConsecrationFeastBlock> CODEC = simpleCodec(ConsecrationFeastBlock::new);
    /** Parts déjà mangées (0 = festin entier, 3 = dernière part). */
    public static final IntegerProperty BITES = IntegerProperty.create("bites", 0, 3);

    /** 5 minutes, la durée des effets principaux du plat. */
    private static final int LONG = 6000;

    /** Plateau qui se vide d'un quart à chaque part, le long de X. */
    private static final VoxelShape[] SHAPES = {
            Block.box(1, 0, 1, 15, 8, 15),
            Block.box(4.5, 0, 1, 15, 8, 15),
            Block.box(8, 0, 1, 15, 8, 15),
            Block.box(11.5, 0, 1, 15, 8, 15)};

    public ConsecrationFeastBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(BITES, 0));
    }

    @Override
    protected MapCodec<? extends Block> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(BITES); }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPES[state.getValue(BITES)];
    }

    /** Une part par clic : tous les effets, puis le festin diminue (ou disparaît). */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level.isClientSide) return InteractionResult.SUCCESS;
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, LONG, 1));
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, LONG, 1));
        player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 600, 1));
        player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 2400, 3));
        level.playSound(null, pos, SoundEvents.GENERIC_EAT, SoundSource.PLAYERS, 1.0F, 1.0F);
        level.gameEvent(player, GameEvent.EAT, pos);
        int bites = state.getValue(BITES);
        if (bites < 3) {
            level.setBlock(pos, state.setValue(BITES, bites + 1), Block.UPDATE_ALL);
        } else {
            // La dernière part emporte le plateau.
            level.removeBlock(pos, false);
            level.gameEvent(player, GameEvent.BLOCK_DESTROY, pos);
        }
        return InteractionResult.CONSUME;
    }
}
