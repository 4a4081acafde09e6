/*
 * Runs the Faille lava columns on a fixed server-side cycle of game ticks. Each Spout's block
 * entity ticks only on the server and gets its phase from the game time and its position. It fills
 * the air below with Fall blocks during the first 60 ticks of every 160 and removes them for the
 * rest. Whether the block just under the spout is a Fall block is the only state that says a
 * column is standing. Fall blocks have no collision, so entities enter them and get burned.
 */
package com.dornetor.mod.faille;

import com.dornetor.mod.FoxBlocks;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/** Blocs des colonnes de lave de la Faille : le canal (qui les déclenche) et la chute animée. */
public final class LavaFallBlocks {

    private LavaFallBlocks() {}

    /**
     * Canal de lave : à son rythme propre, il déverse une colonne de lave vers le bas
     * (jusqu'à MAX_FALL blocs d'air), puis la retire. Particules et son annoncent l'éruption.
     */
    public static class Spout extends BaseEntityBlock {
        /**
         * All timing is in game ticks: a phase below ON means pouring, ON up to PERIOD means calm,
         * and the last WARN ticks of the calm (130 to 159) are the warning window.
         */
        public static final int PERIOD = 160; // 8 s par cycle
        public static final int ON = 60;      // 3 s de jet, puis 5 s de calme
        public static final int WARN = 30;    // 1,5 s de grésillement avant la giclée
        /**
         * MAX_FALL caps both the column length and every downward scan, so a column never reaches
         * more than 32 blocks under the spout.
         */
        public static final int MAX_FALL = 32;

        public Spout(BlockBehaviour.Properties p) {
            super(p);
        }

        private MapCodec<Spout> codec;

        @Override
        protected MapCodec<? extends BaseEntityBlock> codec() {
            // The codec is built on first request, then cached on this block instance.
            if (codec == null) codec = simpleCodec(Spout::new);
            return codec;
        }

        @Override
        protected RenderShape getRenderShape(BlockState state) {
            return RenderShape.MODEL;
        }

        /** Phase du cycle pour ce canal : décalée d'un quart de période selon la position. */
        public static long phase(BlockPos pos, long t) {
            // The X/Z mix is masked to 0..3, so the offset is 0, 40, 80 or 120 ticks and
            // neighbouring spouts fall into different quarters of the cycle. For example, X=1, Z=0
            // gives 5 & 3 = 1, a 40-tick shift, while X=1, Z=1 gives 16 & 3 = 0. The mask also
            // keeps negative coordinates in range.
            long shift = (((pos.getX() * 5L) + (pos.getZ() * 11L)) & 3L) * 40L;
            // floorMod keeps the result in 0..159; with a shift of 40 at game time 150 the phase
            // is 190 mod 160 = 30, so that spout is pouring.
            return Math.floorMod(t + shift, PERIOD);
        }

        @Nullable
        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new Entity(pos, state);
        }

        @Nullable
        @Override
        public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
            // Clients get no ticker, so columns are placed and removed only by the server and
            // reach clients as block updates.
            return level.isClientSide ? null : createTickerHelper(type, FoxBlocks.LAVA_SPOUT_BE.get(),
                    (l, p, s, be) -> Entity.serverTick(l, p, s, be));
        }

        /** Bloc-entité minimal : il ne sert qu'au tick serveur. */
        public static class Entity extends BlockEntity {
            public Entity(BlockPos pos, BlockState state) {
                super(FoxBlocks.LAVA_SPOUT_BE.get(), pos, state);
            }

            static void serverTick(Level level, BlockPos pos, BlockState state, Entity be) {
                if (!(level instanceof ServerLevel sl)) return;
                long gt = level.getGameTime();
                long ph = Spout.phase(pos, gt);
                boolean on = ph < ON;

                // La colonne suit la phase : posée pendant le jet, retirée pendant le calme.
                boolean pour = sl.getBlockState(pos.below()).is(FoxBlocks.MOLTEN_FALL.get());
                // The block under the spout stands for the whole column, so each transition runs
                // once: pour on the first pouring tick, clear on the first calm tick, catching up
                // on the next tick after a reload.
                if (on && !pour) {
                    pour(sl, pos);
                } else if (!on && pour) {
                    clear(sl, pos);
                }

                // Pré-éruption : le trou grésille un peu avant de gicler.
                if (!on && ph >= PERIOD - WARN && ph % 4 == 0) {
                    // In the warning window, particles are sent only on phases divisible by 4
                    // (132, 136 … 156), giving seven small bursts.
                    sl.sendParticles(ParticleTypes.DRIPPING_LAVA,
                            pos.getX() + 0.5, pos.getY() - 0.05, pos.getZ() + 0.5, 2, 0.15, 0.0, 0.15, 0.0);
                }
                if (ph == PERIOD - WARN) {
                    sl.playSound(null, pos, SoundEvents.LAVA_AMBIENT, SoundSource.BLOCKS, 1.2f, 0.7f);
                }

                // Pendant la giclée : bouillonnement au pied de la colonne.
                if (on && ph % 5 == 0) {
                    // This runs at phases 0, 5 … 55, twelve times per jet. The walk follows
                    // contiguous Fall blocks down, at most MAX_FALL, so top ends on the lowest
                    // column block, or on the spout if there is no column.
                    BlockPos top = pos;
                    for (int i = 1; i <= MAX_FALL && sl.getBlockState(top.below()).is(FoxBlocks.MOLTEN_FALL.get()); i++) {
                        top = top.below();
                    }
                    sl.sendParticles(ParticleTypes.LAVA, top.getX() + 0.5, top.getY() + 0.1, top.getZ() + 0.5,
                            1, 0.3, 0.0, 0.3, 0.0);
                    sl.sendParticles(ParticleTypes.SMOKE, top.getX() + 0.5, top.getY() + 0.2, top.getZ() + 0.5,
                            2, 0.3, 0.1, 0.3, 0.01);
                }
            }

            private static void pour(ServerLevel s, BlockPos pos) {
                // Fills downward from just below the spout and stops at the first non-air block,
                // so a 5-block drop gets a 5-block column. UPDATE_CLIENTS sends the change to
                // clients without neighbour updates.
                if (!s.getBlockState(pos.below()).isAir()) return;
                BlockState fall = FoxBlocks.MOLTEN_FALL.get().defaultBlockState();
                for (int i = 1; i <= MAX_FALL; i++) {
                    BlockPos p = pos.below(i);
                    if (!s.getBlockState(p).isAir()) break;
                    s.setBlock(p, fall, Block.UPDATE_CLIENTS);
                }
                s.playSound(null, pos, SoundEvents.BUCKET_EMPTY_LAVA, SoundSource.BLOCKS, 1.4f, 0.7f);
            }

            private static void clear(ServerLevel s, BlockPos pos) {
                // Removes only the contiguous run of Fall blocks directly under the spout, so
                // other blocks in or below the column are left alone.
                for (int i = 1; i <= MAX_FALL; i++) {
                    BlockPos p = pos.below(i);
                    if (!s.getBlockState(p).is(FoxBlocks.MOLTEN_FALL.get())) break;
                    s.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
                s.playSound(null, pos, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 0.6f, 0.7f);
            }
        }
    }

    /** Colonne de lave qui tombe : nue sur 7 pixels, et rien sous le pied. */
    public static class Fall extends Block {
        public Fall(BlockBehaviour.Properties p) {
            super(p);
        }

        private MapCodec<Fall> codec;

        @Override
        protected MapCodec<? extends Block> codec() {
            if (codec == null) codec = simpleCodec(Fall::new);
            return codec;
        }

        /**
         * In pixels, 7 wide and centred, full height; this is only the outline, since collision is
         * empty.
         */
        private static final VoxelShape SHAPE = Block.box(4.5, 0, 4.5, 11.5, 16, 11.5);

        @Override
        protected VoxelShape getShape(BlockState st, BlockGetter level, BlockPos pos, CollisionContext ctx) {
            return SHAPE;
        }

        @Override
        protected VoxelShape getCollisionShape(BlockState st, BlockGetter level, BlockPos pos, CollisionContext ctx) {
            // Having no collision lets entities pass into the column, which is what makes
            // entityInside fire.
            return Shapes.empty();
        }

        @Override
        protected void entityInside(BlockState st, Level level, BlockPos pos, net.minecraft.world.entity.Entity e) {
            // Damage happens only on the server and only to living, non-fire-immune entities;
            // creative and spectator players are skipped next.
            if (level.isClientSide || !(e instanceof LivingEntity le) || le.fireImmune()) return;
            if (le instanceof Player p && (p.isCreative() || p.isSpectator())) return;
            // Lava damage with the amount from TrapDamage.of, then five seconds of burning.
            le.hurt(level.damageSources().lava(), TrapDamage.of(le, 0.10f, 12f));
            le.igniteForSeconds(5.0f);
        }

        @Override
        public void animateTick(BlockState st, Level level, BlockPos pos, RandomSource rnd) {
            // Client visual only: one call in four spawns a falling-lava particle at a random
            // height, within the central 0.3 to 0.7 of the block horizontally.
            if (rnd.nextInt(4) == 0) {
                level.addParticle(ParticleTypes.FALLING_LAVA,
                        pos.getX() + 0.3 + rnd.nextDouble() * 0.4,
                        pos.getY() + rnd.nextDouble(),
                        pos.getZ() + 0.3 + rnd.nextDouble() * 0.4, 0, 0, 0);
            }
        }
    }
}
