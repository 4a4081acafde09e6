/*
 * Neither hazard keeps a timer. Each server tick, its block entity derives its state from the
 * level's game time plus a phase computed from the block's X and Z. Nearby blocks are therefore
 * staggered, and timing survives reloads. The block classes only supply a lazily cached codec,
 * model rendering, the block entity and a server-only ticker. All sounds, particles, damage and
 * clouds come from the nested Entity.serverTick methods.
 */
package com.dornetor.mod.faille;

import com.dornetor.mod.FoxBlocks;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Les deux pièges ambiants des failles :
 *
 * <ul>
 *   <li>{@link FlameVent} — un évent qui crache des flammes {@code 25/120} ticks, avec une phase
 *       dérivée de sa position ; il brûle les vivants dans la colonne au-dessus de lui.</li>
 *   <li>{@link SporeShroom} — un champignon qui, tous les {@value SporeShroom#PERIOD} ticks et si
 *       un joueur est proche, libère un nuage de spores empoisonnées au sol.</li>
 * </ul>
 */
public final class HazardBlocks {

    private HazardBlocks() {
    }

    // ─── ÉVENT À BRAISES ──────────────────────────────────────────────────────

    public static class FlameVent extends BaseEntityBlock {
        /** Cycle commun : 120 ticks ; l'évent crache pendant {@link #ON}. */
        public static final int PERIOD = 120;
        public static final int ON = 25;
        /**
         * Built on the first call and then cached on this block instance.
         */
        private MapCodec<FlameVent> codec;

        public FlameVent(BlockBehaviour.Properties p) {
            super(p);
        }

        @Override
        protected MapCodec<? extends BaseEntityBlock> codec() {
            if (codec == null) {
                codec = simpleCodec(FlameVent::new);
            }
            return codec;
        }

        @Override
        protected RenderShape getRenderShape(BlockState state) {
            return RenderShape.MODEL;
        }

        /** L'évent crache-t-il à {@code time} ? Phase dérivée de la position : 4 déphasages. */
        public static boolean active(BlockPos pos, long time) {
            // (3x + 7z) & 3 is always 0..3, even for negative coordinates, giving offsets 0, 30,
            // 60 or 90. Example: x=1, z=2 gives 17 & 3 = 1, so the phase is 30.
            long phase = (((pos.getX() * 3 + pos.getZ() * 7) & 3) * 30L);
            // floorMod keeps the value in 0..119, and the vent is active for the first 25 of
            // those. Example: with phase 30 at time 0, 30 ≥ 25, so the vent is off.
            return Math.floorMod(time + phase, PERIOD) < ON;
        }

        @Override
        public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new Entity(pos, state);
        }

        @Override
        public @Nullable <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                                BlockEntityType<T> type) {
            // Client levels get no ticker, so every effect is produced server-side and sent to
            // clients.
            return level.isClientSide ? null : createTickerHelper(type, FoxBlocks.FLAME_VENT_BE.get(),
                (tickLevel, tickPos, tickState, tickEntity) -> Entity.serverTick(tickLevel, tickPos, tickState, tickEntity));
        }

        public static class Entity extends BlockEntity {
            /** État au tick précédent : le souffle se joue au début de chaque phase active. */
            private boolean wasOn;

            public Entity(BlockPos pos, BlockState state) {
                super(FoxBlocks.FLAME_VENT_BE.get(), pos, state);
            }

            static void serverTick(Level level, BlockPos pos, BlockState state, Entity be) {
                if (!(level instanceof ServerLevel s)) return;
                long t = level.getGameTime();
                boolean on = active(pos, t);
                if (on && !be.wasOn) { // front montant : le souffle, AVANT que ça brûle
                    level.playSound(null, pos, SoundEvents.FIRECHARGE_USE, SoundSource.BLOCKS, 0.8f, 0.8f);
                }
                // Stored before the early return so that off ticks also reset the edge detection.
                be.wasOn = on;
                if (!on) {
                    // Éteint : un filet de fumée rare.
                    if (t % 10 == 0L) {
                        s.sendParticles(ParticleTypes.SMOKE, pos.getX() + 0.5, pos.getY() + 1.05, pos.getZ() + 0.5,
                            1, 0.10, 0.05, 0.10, 0.01);
                    }
                    return;
                }
                if (t % 2 == 0L) {
                    s.sendParticles(ParticleTypes.FLAME, pos.getX() + 0.5, pos.getY() + 1.10, pos.getZ() + 0.5,
                        6, 0.15, 0.60, 0.15, 0.08);
                    s.sendParticles(ParticleTypes.LAVA, pos.getX() + 0.5, pos.getY() + 1.30, pos.getZ() + 0.5,
                        1, 0.10, 0.40, 0.10, 0.0);
                }
                // Any 25 consecutive ticks contain exactly 5 multiples of 5, so each active phase
                // deals exactly 5 hits.
                if (t % 5 != 0L) return;
                // Colonne de 3 blocs au-dessus de l'évent : brûle les vivants hors créatif/spectateur.
                net.minecraft.world.phys.AABB zone = new net.minecraft.world.phys.AABB(
                        pos.getX() + 0.15, pos.getY() + 1.0, pos.getZ() + 0.15,
                        pos.getX() + 0.85, pos.getY() + 4.0, pos.getZ() + 0.85);
                // Entities only need to overlap the box: 0.7 wide, from the vent's top up 3
                // blocks.
                for (net.minecraft.world.entity.LivingEntity e : level.getEntitiesOfClass(
                        net.minecraft.world.entity.LivingEntity.class, zone,
                        en -> !(en instanceof net.minecraft.world.entity.player.Player p
                                && (p.isCreative() || p.isSpectator())))) {
                    // Dégâts via TrapDamage, puis 3 s de feu.
                    e.hurt(level.damageSources().inFire(), com.dornetor.mod.faille.TrapDamage.of(e, 0.08f, 12f));
                    // Fire is applied again on every hit, so staying in the column keeps the burn
                    // going.
                    e.igniteForSeconds(3f);
                }
            }
        }
    }

    // ─── CHAMPIGNON DES SPORES ────────────────────────────────────────────────

    public static class SporeShroom extends BaseEntityBlock {
        /** Période entre deux éjections, en ticks. */
        public static final int PERIOD = 140;
        /**
         * Built on the first call and then cached on this block instance.
         */
        private MapCodec<SporeShroom> codec;

        public SporeShroom(BlockBehaviour.Properties p) {
            super(p);
        }

        @Override
        protected MapCodec<? extends BaseEntityBlock> codec() {
            if (codec == null) {
                codec = simpleCodec(SporeShroom::new);
            }
            return codec;
        }

        @Override
        protected RenderShape getRenderShape(BlockState state) {
            return RenderShape.MODEL;
        }

        @Override
        public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new Entity(pos, state);
        }

        @Override
        public @Nullable <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                                BlockEntityType<T> type) {
            return level.isClientSide ? null : createTickerHelper(type, FoxBlocks.SPORE_SHROOM_BE.get(),
                (tickLevel, tickPos, tickState, tickEntity) -> Entity.serverTick(tickLevel, tickPos, tickState, tickEntity));
        }

        /**
         * Durée du nuage éjecté ({@value HIT_DURATION} ticks) : rayon 3,2, poison IV 8 s et
         * lenteur 3 s.
         */
        private static final int HIT_DURATION = 60;

        public static class Entity extends BlockEntity {
            public Entity(BlockPos pos, BlockState state) {
                super(FoxBlocks.SPORE_SHROOM_BE.get(), pos, state);
            }

            static void serverTick(Level level, BlockPos pos, BlockState state, Entity be) {
                if (!(level instanceof ServerLevel s)) return;
                long t = level.getGameTime();
                // Phase dérivée de la position : les champignons ne crachent pas tous ensemble.
                long phase = ((pos.getX() * 5 + pos.getZ() * 3) & 7) * 17L;
                // floorMod keeps c in 0..139 even when t + phase is negative.
                long c = Math.floorMod(t + phase, PERIOD);
                // Only one tick per cycle can eject. If no eligible player is near on that tick,
                // the cycle passes without a cloud.
                if (c == 0L) {
                    // Aucun joueur (hors créatif/spectateur) à moins de 7 blocs : pas d'éjection.
                    if (level.getNearestPlayer(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 7.0,
                            e -> e instanceof Player p && !p.isCreative() && !p.isSpectator()) == null) {
                        return;
                    }
                    // Sol sous le champignon : jusqu'à 6 blocs vers le bas, arrêt sur un bloc
                    // plein ou un stipe.
                    BlockPos ground = pos.below();
                    // Stops at the first solid-render block or stem, or after 6 steps; the search
                    // starts one below, so ground is at most 7 blocks under the shroom.
                    for (int k = 0;
                         k < 6
                         && !level.getBlockState(ground).isSolidRender(level, ground)
                         && !level.getBlockState(ground).is(net.minecraft.world.level.block.Blocks.MUSHROOM_STEM);
                         k++) {
                        ground = ground.below();
                    }
                    // Puis on descend à travers le stipe éventuel.
                    while (level.getBlockState(ground).is(
                            net.minecraft.world.level.block.Blocks.MUSHROOM_STEM)) {
                        ground = ground.below();
                    }
                    // The cloud is centred on the shroom's X/Z, one block above the ground found,
                    // so it rests on top of that block.
                    AreaEffectCloud cloud = new AreaEffectCloud(level, pos.getX() + 0.5,
                        ground.getY() + 1, pos.getZ() + 0.5);
                    cloud.setRadius(3.2f);        // env. 6 blocs de large
                    cloud.setRadiusOnUse(0.0f);   // ne rétrécit pas en touchant
                    cloud.setDuration(HIT_DURATION);
                    cloud.setWaitTime(5);         // mord presque aussitôt
                    cloud.setParticle(ParticleTypes.SPORE_BLOSSOM_AIR);
                    cloud.addEffect(new MobEffectInstance(MobEffects.POISON, 160, 3));
                    cloud.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 0));
                    level.addFreshEntity(cloud);
                    level.playSound(null, pos, SoundEvents.PUFFER_FISH_BLOW_OUT, SoundSource.BLOCKS, 1f, 0.6f);
                    s.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR, pos.getX() + 0.5, pos.getY() + 1.2, pos.getZ() + 0.5,
                        40, 1.2, 0.6, 1.2, 0.02);
                    // c is 0 here, which also satisfies c % 20 == 0; returning keeps the
                    // falling-spore particle off the ejection tick.
                    return;
                }
                // Within one cycle this matches c = 20, 40, …, 120, so six falling spores appear
                // between ejections.
                if (c % 20L == 0L) {
                    // Entre deux éjections : une spore qui tombe toutes les 20 ticks.
                    s.sendParticles(ParticleTypes.FALLING_SPORE_BLOSSOM, pos.getX() + 0.5, pos.getY() + 1.1, pos.getZ() + 0.5,
                        1, 0.30, 0.10, 0.30, 0.0);
                }
            }
        }
    }
}
