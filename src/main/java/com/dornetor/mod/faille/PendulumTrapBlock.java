/*
 * Runs a swinging pendulum trap whose blade position is a pure function of game time and block
 * position, so the server's hit test and the animated rendering need no shared state. angle() adds
 * a per-position phase to a sine swing; the server-only ticker turns that angle into a blade point
 * below the pivot every third tick, hurts living entities in a box around it, flings them in the
 * swing direction, and plays a periodic chain sound. The block has no shape or collision.
 */
package com.dornetor.mod.faille;

import com.dornetor.mod.FoxBlocks;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * The Faille's swinging pendulum trap: a blade hangs from a pivot at the top of the block and
 * swings along the block's facing. Living entities near the blade are hurt and flung in the
 * swing direction; creative and spectator players are ignored.
 *
 * <p>The block has no shape or collision and renders through GeckoLib; the block entity
 * computes the blade position from the game time on the server and runs the hit test.
 */
public class PendulumTrapBlock extends BaseEntityBlock {
    /**
     * The vanilla horizontal facing property; it fixes the axis the blade swings along.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    /** Full swing period in world ticks. */
    public static final int PERIOD = 44;

    /** Maximum swing angle from vertical, in radians (68°). */
    public static final double AMPLITUDE = Math.toRadians(68.0);

    /** Distance from the pivot to the blade, in blocks. */
    public static final double ARM = 2.7;

    /**
     * Not read by the tick below; the hit damage comes from TrapDamage.of instead.
     */
    public static final float DAMAGE = 7f;

    /**
     * Built lazily on the first codec() call and reused after that.
     */
    private MapCodec<PendulumTrapBlock> codec;

    public PendulumTrapBlock(BlockBehaviour.Properties props) {
        super(props);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    /**
     * The blade's angle from vertical for a given world time. Each pendulum carries a small
     * deterministic phase offset (from its position) so a row of them never swings in lockstep.
     */
    public static double angle(BlockPos pos, double t) {
        // Phase from a 4-bit hash of the position, scaled to the period; for example, pos (1, y,
        // 2) gives 7+26 = 33, then 33 & 15 = 1, so the phase is 1/16 * 44 = 2.75 ticks.
        double phase = ((pos.getX() * 7 + pos.getZ() * 13) & 0xF) / 16.0 * PERIOD;
        // Sine swing: when t + phase is a quarter period (11 ticks), the blade is at the full 68°;
        // at 0 or 22 ticks it hangs straight down.
        return AMPLITUDE * Math.sin(2 * Math.PI * (t + phase) / PERIOD);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        if (codec == null) codec = simpleCodec(PendulumTrapBlock::new);
        return codec;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Drawn by the animated block-entity renderer rather than as a static block model.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    /** The swing plane rotates with the block. */
    @Override
    protected BlockState rotate(BlockState state, Rotation rot) {
        return state.setValue(FACING, rot.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is handled as the rotation that the mirror implies for the current facing.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    /** No physical shape or collision; only the blade hurts. */
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return Shapes.empty();
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return Shapes.empty();
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The nested trap entity class, not Minecraft's entity class.
        return new Entity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Clients get no ticker; only the server runs hits and sounds.
        return level.isClientSide ? null
                : createTickerHelper(type, FoxBlocks.PENDULUM_TRAP_BE.get(), Entity::serverTick);
    }

    /**
     * The trap's block entity: every 3 ticks it computes the blade position from the facing
     * and the time-derived angle and hurts living entities around it.
     */
    public static class Entity extends BlockEntity implements GeoBlockEntity {
        private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

        public Entity(BlockPos pos, BlockState state) {
            super(FoxBlocks.PENDULUM_TRAP_BE.get(), pos, state);
        }

        static void serverTick(Level level, BlockPos pos, BlockState state, Entity be) {
            long t = level.getGameTime();
            // Work runs only on every third tick.
            if (t % 3 != 0) return;
            Direction f = state.getValue(FACING);
            double ang = angle(pos, t);
            // Blade position: the pivot at the top of the block, swung forward/back along the
            // facing axis, at ARM below the pivot when hanging upright.
            Vec3 pivot = new Vec3(pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5);
            // Unit vector of the facing on the horizontal plane; the blade swings along it.
            Vec3 along = new Vec3(f.getStepX(), 0, f.getStepZ());
            // When the angle is 0, the blade sits ARM below the pivot, at y + 1 - 2.7 = y - 1.7,
            // which is under the trap block.
            Vec3 blade = pivot
                    .add(along.scale(Math.sin(ang) * ARM))
                    .add(0, -Math.cos(ang) * ARM, 0);
            // A small box around the blade.
            AABB box = new AABB(blade, blade).inflate(0.9, 0.7, 0.9);
            for (LivingEntity hit : level.getEntitiesOfClass(LivingEntity.class, box,
                    e -> !(e instanceof Player p
                            && (p.isCreative() || p.isSpectator())))) {
                // Damage is 30% of max health with a floor of 28; hurt returns false when no
                // damage was applied, for example during invulnerability, and in that case there
                // is no fling or sound.
                if (hit.hurt(level.damageSources().generic(), TrapDamage.of(hit, 0.3f, 28f))) {
                      // Fling them along the swing plane, in the direction the blade is moving.
                    double side = Math.cos(2 * Math.PI * (t + ((pos.getX() * 7 + pos.getZ() * 13) & 0xF) / 16.0
                            * PERIOD) / PERIOD) >= 0 ? 1 : -1;
                    // Horizontal push of 0.9 along the swing direction, plus a small upward kick.
                    hit.push(along.x * 0.9 * side, 0.35, along.z * 0.9 * side);
                    level.playSound(null, hit.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP,
                            SoundSource.BLOCKS, 1f, 0.6f);
                }
            }
            // An idle clank so the rhythm can be heard.
            if (t % 22 == 0) {
                // This is reached only when t is also a multiple of 3, so the clank actually
                // sounds every 66 ticks.
                level.playSound(null, pos, SoundEvents.CHAIN_STEP,
                        SoundSource.BLOCKS, 0.5f, 0.5f);
            }
        }

        /**
         * No controllers are registered here, and the tick does not touch animation.
         */
        @Override public void registerControllers(AnimatableManager.ControllerRegistrar c) {}
        @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
    }
}
