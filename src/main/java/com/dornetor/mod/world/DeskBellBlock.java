/*
 * Defines a small bell block. When used with an empty hand on the server, it plays a high bell
 * note and a note particle, then passes the user and the position to HANDLER if one is set. The
 * client side only reports success.
 */
package com.dornetor.mod.world;

import com.mojang.serialization.MapCodec;

import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Tischglocke: spielt beim Benutzen einen Glockenton mit Noten-Partikel und
 * ruft serverseitig den optionalen {@link #HANDLER} auf.
 */
public class DeskBellBlock extends Block {

    /**
     * Codec built from the constructor; codec() returns it so the block type can be serialised.
     */
    public static final MapCodec<DeskBellBlock> CODEC = simpleCodec(DeskBellBlock::new);

    /** Hitbox der Glocke: 7 breit, 6.5 hoch. */
    private static final VoxelShape SHAPE = Block.box(4.5, 0.0, 4.5, 11.5, 6.5, 11.5);

    /**
     * Optionaler Haken, der beim Benutzen serverseitig mit dem Spieler und der
     * Position der Glocke aufgerufen wird. Ist keiner gesetzt, bleibt es bei
     * Klang und Partikeln.
     */
    public static volatile BiConsumer<ServerPlayer, BlockPos> HANDLER;

    public DeskBellBlock(BlockBehaviour.Properties p) { super(p); }

    @Override protected MapCodec<? extends Block> codec() { return CODEC; }

    @Override
    protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) {
        return SHAPE;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState s, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // Klang und Partikel gibt es auch ohne gesetzten Handler.
        if (!level.isClientSide) {
            // A null player sends the sound to everyone nearby, the user included; pitch 1.7
            // raises the bell note.
            level.playSound(null, pos, SoundEvents.NOTE_BLOCK_BELL.value(),
                    SoundSource.BLOCKS, 1.0f, 1.7f);
            ((ServerLevel) level).sendParticles(ParticleTypes.NOTE,
                    pos.getX() + 0.5, pos.getY() + 0.75, pos.getZ() + 0.5,
                    0, 0.6, 0.0, 0.0, 1.0);
            // HANDLER is read once into a local, so a concurrent reset to null between the check
            // and the call cannot cause a NullPointerException; only ServerPlayer users reach it.
            BiConsumer<ServerPlayer, BlockPos> handler = HANDLER;
            if (handler != null && player instanceof ServerPlayer sp) {
                handler.accept(sp, pos);
            }
        }
        // Gives SUCCESS on the client so the hand swings, and CONSUME on the server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
