/*
 * The dart trap of the Faille, in two blocks. Plate is a thin floor plate: a player (not in
 * creative or spectator) stepping on it sets POWERED and fires every Shooter that FailleBuilder set
 * into the walls around it, then a scheduled tick keeps it pressed while someone stands on it and
 * releases it once they have left. Natural dungeons reuse the plate alone and read POWERED from
 * DungeonEvents to fire their own traps. Shooter is a wall block whose FACING points at the plate;
 * each shot is an arrow tagged faille_dart, whose damage FailleManager.onDartHit sets.
 */
package com.dornetor.mod.faille;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Piège à dards des failles :
 *
 * <ul>
 *   <li>{@link Plate} — la dalle : un joueur qui marche dessus la presse et déclenche les
 *       tireurs qui la visent ;</li>
 *   <li>{@link Shooter} — le tireur encastré dans le mur, tourné vers la dalle.</li>
 * </ul>
 */
public final class DartBlocks {

    private DartBlocks() {
    }

    /** Distance maximale dalle → tireur, comme à la pose (FailleBuilder). */
    static final int REACH = 9;

    /** Only survival and adventure players press a plate, as DungeonEvents' traps target. */
    private static boolean presses(Entity e) {
        return e instanceof Player p && !p.isCreative() && !p.isSpectator();
    }

    // ─── DALLE ────────────────────────────────────────────────────────────────

    public static class Plate extends Block {
        public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
        /** Ticks between checks that someone still stands on a pressed plate. */
        public static final int RECHECK = 10;

        private static final VoxelShape UP = Block.box(1, 0, 1, 15, 1, 15);
        private static final VoxelShape DOWN = Block.box(1, 0, 1, 15, 0.5, 15);
        /** Zone in which a standing player keeps the plate pressed. */
        private static final AABB TOUCH = new AABB(0.0625, 0, 0.0625, 0.9375, 0.25, 0.9375);

        public Plate(BlockBehaviour.Properties p) {
            super(p);
            registerDefaultState(stateDefinition.any().setValue(POWERED, false));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(POWERED);
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
            return state.getValue(POWERED) ? DOWN : UP;
        }

        @Override
        protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
            // Only the press itself fires; a player standing on a pressed plate does nothing more.
            if (level.isClientSide || state.getValue(POWERED) || !presses(entity)) return;
            level.setBlock(pos, state.setValue(POWERED, true), Block.UPDATE_ALL);
            level.playSound(null, pos, SoundEvents.STONE_PRESSURE_PLATE_CLICK_ON, SoundSource.BLOCKS, 0.6f, 0.8f);
            if (level instanceof ServerLevel sl) Shooter.fireAt(sl, pos, entity);
            level.scheduleTick(pos, this, RECHECK);
        }

        @Override
        protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
            if (!state.getValue(POWERED)) return;
            List<Player> on = level.getEntitiesOfClass(Player.class, TOUCH.move(pos), DartBlocks::presses);
            // Stays pressed while someone stands on it, so DungeonEvents keeps seeing POWERED.
            if (!on.isEmpty()) { level.scheduleTick(pos, this, RECHECK); return; }
            level.setBlock(pos, state.setValue(POWERED, false), Block.UPDATE_ALL);
            level.playSound(null, pos, SoundEvents.STONE_PRESSURE_PLATE_CLICK_OFF, SoundSource.BLOCKS, 0.6f, 0.7f);
        }
    }

    // ─── TIREUR ───────────────────────────────────────────────────────────────

    public static class Shooter extends Block {
        public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

        public Shooter(BlockBehaviour.Properties p) {
            super(p);
            registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(FACING);
        }

        @Override
        public BlockState getStateForPlacement(BlockPlaceContext ctx) {
            return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
        }

        @Override
        protected BlockState rotate(BlockState state, Rotation rot) {
            return state.setValue(FACING, rot.rotate(state.getValue(FACING)));
        }

        /**
         * Fires every shooter aimed at the plate: one ray per horizontal side from the block above
         * the plate, up to REACH blocks, stopping at the first block that collides.
         */
        public static void fireAt(ServerLevel level, BlockPos plate, Entity target) {
            BlockPos from = plate.above();
            for (Direction d : Direction.Plane.HORIZONTAL) {
                for (int i = 1; i <= REACH; i++) {
                    BlockPos w = from.relative(d, i);
                    BlockState ws = level.getBlockState(w);
                    if (ws.getCollisionShape(level, w).isEmpty()) continue;
                    if (ws.getBlock() instanceof Shooter && ws.getValue(FACING) == d.getOpposite()) {
                        shoot(level, w, ws.getValue(FACING), target);
                    }
                    break;                                   // premier obstacle : arrêt
                }
            }
        }

        /** Un dard part de la face avant du tireur vers le milieu du corps de la cible. */
        static void shoot(ServerLevel level, BlockPos pos, Direction facing, Entity target) {
            Vec3 o = Vec3.atCenterOf(pos).add(facing.getStepX() * 0.6, 0, facing.getStepZ() * 0.6);
            Vec3 dv = target.getBoundingBox().getCenter().subtract(o);
            Arrow a = new Arrow(level, o.x, o.y, o.z, new ItemStack(Items.ARROW), null);
            a.shoot(dv.x, dv.y, dv.z, 1.8f, 1.5f);
            a.pickup = AbstractArrow.Pickup.DISALLOWED;
            a.addTag("faille_dart");
            level.addFreshEntity(a);
            level.playSound(null, pos, SoundEvents.DISPENSER_LAUNCH, SoundSource.BLOCKS, 1f, 1.2f);
        }
    }
}
