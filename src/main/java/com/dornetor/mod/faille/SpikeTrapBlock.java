/*
 * Runs a floor spike trap on a fixed 60-tick cycle. height() maps the game time plus a
 * position-dependent phase, chosen by the PATTERN state, to an extension from 0 to 1. The
 * server-only ticker treats an extension above 0.6 as raised: it plays a piston sound on the
 * rising edge and, every 5 ticks while raised, hurts and lifts living entities in the block above.
 * The block has a full-cube shape.
 */
package com.dornetor.mod.faille;

import com.dornetor.mod.FoxBlocks;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * The Faille's floor-spike trap: a full block that, on a fixed cycle, raises spikes and hurts
 * living entities standing on it, then lowers them again. The phase within the cycle depends
 * on the block position and the pattern, so neighbouring traps are staggered.
 *
 * <p>The block renders through GeckoLib; the block entity runs the cycle on the server, plays
 * a sound when the spikes rise and damages anyone on a raised trap via {@link TrapDamage}.
 */
public class SpikeTrapBlock extends BaseEntityBlock {
    /** Full cycle in ticks. */
    public static final int PERIOD = 60;

    /** End of the raised window within the cycle, in ticks. */
    public static final int UP = 22;

    /** Phase layout: position hash (default), staggered along X, staggered along Z, checkerboard. */
    public static final IntegerProperty PATTERN =
            IntegerProperty.create("pattern", 0, 3);

    /**
     * Not read by the tick below; the hit damage comes from TrapDamage.of instead.
     */
    public static final float DAMAGE = 6f;

    /**
     * Built lazily on the first codec() call and reused after that.
     */
    private MapCodec<SpikeTrapBlock> codec;

    public SpikeTrapBlock(BlockBehaviour.Properties props) {
        super(props);
        // New traps default to the position-hash layout.
        registerDefaultState(stateDefinition.any().setValue(PATTERN, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // PATTERN is the only state property; its range 0–3 picks a case in height().
        builder.add(PATTERN);
    }

    /**
     * Spike extension (0 = hidden, 1 = fully raised) at a world time, using the default layout.
     */
    public static double height(BlockPos pos, double t) {
        // Same as pattern 0.
        return height(pos, t, 0);
    }

    /**
     * Spike extension (0 = hidden, 1 = fully raised) at a world time for the given layout. The
     * layout only chooses the phase offset from the position.
     */
    public static double height(BlockPos pos, double t, int pattern) {
        double phase;
        switch (pattern) {
            // x & 3 gives four offsets of 0, 15, 30 or 45 ticks, repeating every 4 blocks along X.
            case 1 -> phase = (((pos.getX()) & 3) / 4.0) * PERIOD;          // staggered along X
            case 2 -> phase = (((pos.getZ()) & 3) / 4.0) * PERIOD;          // staggered along Z
            // Adjacent blocks differ by half a cycle (0 or 30 ticks), so one rises while its
            // neighbour is down.
            case 3 -> phase = ((((pos.getX() + pos.getZ()) & 1)) / 2.0) * PERIOD; // checkerboard: alternate spikes counter-phase
            // A 3-bit hash gives eight phases spaced 7.5 ticks apart; pattern values outside 1–3
            // land here too.
            default -> phase = ((((pos.getX() * 5 + pos.getZ() * 11) & 7) / 8.0)) * PERIOD;
        }
        // Java's % keeps the sign of the dividend, so the next line moves a negative result back
        // into [0, PERIOD).
        double tt = (t + phase) % PERIOD;
        if (tt < 0) tt += PERIOD;
        // With integer game times, tt = 1 gives 0.5 and tt = 2 to 22 gives 1, so the ticker's 0.6
        // threshold counts tt 2 to 23 as raised, with tt = 23 at 0.8 and tt = 24 at exactly 0.6.
        if (tt < 2) return tt / 2;                       // rise over 2 ticks
        if (tt < UP) return 1;                           // stay raised
        if (tt < UP + 5) return 1 - (tt - UP) / 5.0;     // fold back over 5 ticks
        return 0;                                        // hidden until the next period
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        if (codec == null) codec = simpleCodec(SpikeTrapBlock::new);
        return codec;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Drawn by the animated block-entity renderer rather than as a static block model.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    /** Full block shape. */
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return Shapes.block();
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new Entity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Clients get no ticker; only the server runs the cycle, sound and damage.
        return level.isClientSide ? null
                : createTickerHelper(type, FoxBlocks.SPIKE_TRAP_BE.get(), Entity::serverTick);
    }

    /**
     * Runs the spike cycle: plays a piston sound when the spikes rise and, every 5 ticks while
     * raised, hurts living entities standing on the trap.
     */
    public static class Entity extends BlockEntity implements GeoBlockEntity {
        private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
        /**
         * Not saved, so it starts false after a load and a trap that is already raised plays the
         * rise sound once.
         */
        private boolean wasUp; // for the rising-edge sound

        public Entity(BlockPos pos, BlockState state) {
            super(FoxBlocks.SPIKE_TRAP_BE.get(), pos, state);
        }

        static void serverTick(Level level, BlockPos pos, BlockState state, Entity be) {
            long t = level.getGameTime();
            // Threshold of 0.6 on the extension; see height() for which ticks of the cycle pass
            // it.
            boolean up = height(pos, t, state.getValue(PATTERN)) > 0.6;
            // Rising edge: the sound plays only on the first raised tick of each cycle.
            if (up && !be.wasUp) {
                level.playSound(null, pos, SoundEvents.PISTON_EXTEND,
                        SoundSource.BLOCKS, 0.5f, 1.5f);
            }
            be.wasUp = up;
            // wasUp is updated before this return, so edge detection still works on ticks that
            // skip damage.
            if (!up || t % 5 != 0) return;
              // Hit anyone standing in the block above, except creative and spectator players.
            AABB spikes = new AABB(pos.getX() + 0.1, pos.getY() + 1, pos.getZ() + 0.1, pos.getX() + 0.9, pos.getY() + 2, pos.getZ() + 0.9);
            // The box is the 0.8 x 1 x 0.8 region on top of the trap; creative and spectator
            // players are filtered out.
            for (LivingEntity hit : level.getEntitiesOfClass(LivingEntity.class, spikes,
                    e -> !(e instanceof Player p
                            && (p.isCreative() || p.isSpectator())))) {
                // Damage is 12% of max health with a floor of 18; the lift only happens when the
                // hit lands.
                if (hit.hurt(level.damageSources().generic(), TrapDamage.of(hit, 0.12f, 18f))) {
                    hit.push(0, 0.3, 0);
                }
            }
        }

        /**
         * No controllers are registered here, and the tick does not touch animation.
         */
        @Override public void registerControllers(AnimatableManager.ControllerRegistrar c) {}
        @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
    }
}
