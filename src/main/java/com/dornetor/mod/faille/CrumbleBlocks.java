/*
 * The crumbling floor of the Faille, in two blocks. Slab is a bottom half-slab that players cannot
 * break; a player (not in creative or spectator) walking on it starts a short scheduled tick, and
 * when it runs the slab breaks apart into a Gap. Gap is an invisible, non-colliding block that
 * counts as air, so whoever stands there falls; its own scheduled tick turns it back into a slab
 * once nobody is inside it, which re-arms the trap.
 */
package com.dornetor.mod.faille;

import com.dornetor.mod.FoxBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Sol friable des failles :
 *
 * <ul>
 *   <li>{@link Slab} — la dalle qui s'effrite {@value Slab#DELAY} ticks après qu'on y a marché ;</li>
 *   <li>{@link Gap} — le trou qu'elle laisse, refermé {@value Gap#RESTORE} ticks plus tard.</li>
 * </ul>
 */
public final class CrumbleBlocks {

    private CrumbleBlocks() {
    }

    // ─── DALLE ────────────────────────────────────────────────────────────────

    public static class Slab extends Block {
        /** Ticks entre le premier pas et l'effondrement. */
        public static final int DELAY = 15;

        private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 8, 16);

        public Slab(BlockBehaviour.Properties p) {
            super(p);
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
            return SHAPE;
        }

        @Override
        public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) {
            // A slab already cracking keeps its first countdown.
            if (!level.isClientSide && entity instanceof Player p && !p.isCreative() && !p.isSpectator()
                    && !level.getBlockTicks().hasScheduledTick(pos, this)) {
                level.scheduleTick(pos, this, DELAY);
                level.playSound(null, pos, SoundEvents.GRAVEL_BREAK, SoundSource.BLOCKS, 0.8f, 0.6f);
            }
            super.stepOn(level, pos, state, entity);
        }

        @Override
        protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
            // The break particles and sound of the slab, then the hole.
            level.levelEvent(LevelEvent.PARTICLES_DESTROY_BLOCK, pos, Block.getId(state));
            level.setBlock(pos, FoxBlocks.CRUMBLE_GAP.get().defaultBlockState(), Block.UPDATE_ALL);
            level.scheduleTick(pos, FoxBlocks.CRUMBLE_GAP.get(), Gap.RESTORE);
        }
    }

    // ─── TROU ─────────────────────────────────────────────────────────────────

    public static class Gap extends Block {
        /** Ticks avant que la dalle se reforme. */
        public static final int RESTORE = 100;

        public Gap(BlockBehaviour.Properties p) {
            super(p);
        }

        @Override
        protected RenderShape getRenderShape(BlockState state) {
            return RenderShape.INVISIBLE;
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
            return Shapes.empty();
        }

        @Override
        protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
            // Never closes on someone: it waits while a living entity is in the hole.
            if (!level.getEntitiesOfClass(LivingEntity.class, new AABB(pos)).isEmpty()) {
                level.scheduleTick(pos, this, 20);
                return;
            }
            level.setBlock(pos, FoxBlocks.CRUMBLE_SLAB.get().defaultBlockState(), Block.UPDATE_ALL);
        }
    }
}
