/*
 * A portal block with no outline or collision, driven by the ticks of its block entity. On the
 * server, every 40 ticks the block entity respawns the linked invisible interaction over the veil
 * if it is missing. Every 5 ticks it sends each player whose box overlaps a narrowed copy of the
 * veil through use(). use() applies a per-player cooldown, then picks a return trip, a trip to a
 * set destination, leaving an instance or entering one, based on the dimension, the EXIT property
 * and the block entity's fields. The block entity saves its fields to NBT and sends the full tag
 * to clients, which only draw particles.
 */
package com.dornetor.mod.faille;

import com.dornetor.mod.FoxBlocks;
import com.dornetor.mod.world.WorldTravel;
import com.mojang.serialization.MapCodec;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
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
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * La Faille : bloc animé sans forme ni collision, dont le voile portail fait
 * entrer (ou sortir) le joueur par simple contact.
 */
public class FailleBlock extends BaseEntityBlock {

    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /** Vrai pour la Faille de sortie, faux pour celle d'entrée. */
    public static final BooleanProperty EXIT = BooleanProperty.create("exit");
    /**
     * Last accepted use per player UUID, as level game time. It is static, so every Faille block
     * in every level shares one timer per player.
     */
    private static final Map<UUID, Long> COOLDOWN = new HashMap<>();

    /**
     * Built on the first call to codec() and then reused by this block instance.
     */
    private MapCodec<FailleBlock> codec;

    public FailleBlock(BlockBehaviour.Properties p) {
        super(p);
        // A freshly placed block faces north and is an entry Faille unless a caller changes the
        // state.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(EXIT, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        if (codec == null) codec = simpleCodec(FailleBlock::new);
        return codec;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(FACING, EXIT);
    }

    @Override
    protected RenderShape getRenderShape(BlockState s) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    protected BlockState rotate(BlockState s, Rotation rot) {
        return s.setValue(FACING, rot.rotate(s.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState s, Mirror m) {
        // Mirroring is expressed as the rotation that mirroring would apply to the current facing,
        // so it reuses rotate().
        return s.rotate(m.getRotation(s.getValue(FACING)));
    }

    /** Aucune forme ni collision : l'entrée se fait par contact avec le voile
     * (voir serverTick). */
    @Override
    protected VoxelShape getShape(BlockState s, BlockGetter g, BlockPos pos, CollisionContext c) {
        return Shapes.empty();
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState s, BlockGetter g, BlockPos pos, CollisionContext c) {
        return Shapes.empty();
    }

    /** Le voile portail de la Faille. */
    public static AABB veil(BlockPos pos, Direction facing) {
        // The veil is the box that LockDoorBlock.box gives for this position and facing. The
        // ticker uses it both to place the interaction and to detect contact.
        return LockDoorBlock.box(pos, facing);
    }

    /** Entrée par contact, avec un cooldown de 3 s par joueur. */
    public static void use(ServerPlayer sp, BlockPos pos, BlockState bs) {
        // Cooldown of 60 ticks: if the last use was at tick 100, a touch at 150 is ignored (50 <
        // 60), while a touch at 160 is accepted and stored. The time is stored before any branch
        // runs, so a touch that ends up doing nothing still restarts the cooldown.
        long now = sp.level().getGameTime();
        Long last = COOLDOWN.get(sp.getUUID());
        if (last != null && now - last < 60) return;
        COOLDOWN.put(sp.getUUID(), now);
        ResourceKey<Level> dim = sp.level().dimension();
        // Palier, ou Faille de sortie dans l'Olympe : retour.
        if (WorldTravel.isTier(dim)
            || (dim.equals(WorldTravel.OLYMPE) && bs.getValue(EXIT))) {
            WorldTravel.back(sp);
            return;
        }
        // Faille d'entrée avec une destination assignée : voyage vers cette dimension.
        if (!bs.getValue(EXIT)
            && sp.level().getBlockEntity(pos) instanceof FailleBlock.Entity fe
            && !fe.dest().isEmpty()) {
            WorldTravel.go(sp, "dim:" + fe.dest());
            return;
        }
        // Fallbacks: an exit Faille outside the Olympe leaves the instance. An entry Faille enters
        // one using the block entity's theme, tier and stars. If the block entity is missing,
        // nothing happens, but the cooldown has already been used.
        if (bs.getValue(EXIT)) {
            FailleManager.leave(sp);
        } else if (sp.level().getBlockEntity(pos) instanceof FailleBlock.Entity e) {
            FailleManager.enter(sp, e.theme(), pos, e.tier(), e.stars());
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Retire l'Interaction liée quand la Faille disparaît.
        if (!newState.is(this) && level.getBlockEntity(pos) instanceof FailleBlock.Entity e) {
            e.discardInteraction();
        }
        super.onRemove(state, level, pos, newState, moved);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new FailleBlock.Entity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // createTickerHelper gives a ticker only when the type matches FAILLE_BE. The side check
        // fixes, once per level, whether the particle tick or the server tick runs.
        return createTickerHelper(type, FoxBlocks.FAILLE_BE.get(),
            level.isClientSide
                ? (l, p, s, e) -> Entity.clientTick(l, p, s, e)
                : (l, p, s, e) -> Entity.serverTick(l, p, s, e));
    }

    /** BlockEntity GeckoLib : thème, palier, étoiles et destination de la Faille,
     * synchronisés avec le client. */
    public static class Entity extends BlockEntity implements GeoBlockEntity {

        // Vortex permanent, en boucle.
        private static final RawAnimation SWIRL = RawAnimation.begin().thenLoop("animation.faille.swirl");

        private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
        /**
         * Also the value kept when loaded NBT has no Theme key.
         */
        private String theme = "ruines";
        /** Palier de la brèche (0 à 5). */
        private int tier = 0;
        /** Étoiles de la Faille (1 à 3). */
        private int stars = 1;
        /** Dimension de destination ; vide : la Faille ouvre une instance. */
        private String dest = "";
        /** Interaction invisible liée à la Faille. */
        private UUID interaction;

        public Entity(BlockPos pos, BlockState state) {
            super(FoxBlocks.FAILLE_BE.get(), pos, state);
        }

        public String theme() { return theme; }
        public int tier() { return tier; }
        public String dest() { return dest; }
        /**
         * Only marks the entity for saving. Unlike setTheme, it does not push a block update to
         * clients.
         */
        public void setDest(String d) { dest = d; setChanged(); }
        public int stars() { return stars; }

        /** Fixe le palier (borné à 0–5) et les étoiles (bornées à 1–3). */
        public void setBreach(int tier, int stars) {
            // Values are clamped rather than rejected: setBreach(7, 0) stores tier 5 and stars 1.
            this.tier = Math.max(0, Math.min(5, tier));
            this.stars = Math.max(1, Math.min(3, stars));
            setChanged();
        }

        public void setTheme(String t) {
            theme = t;
            setChanged();
            // level is null until the entity is attached, so the client update is skipped then.
            // Sending the update makes the game send getUpdatePacket to clients.
            if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }

        static void serverTick(Level level, BlockPos pos, BlockState state, Entity e) {
            // Guard so the ServerLevel-only entity lookups below are available.
            if (!(level instanceof ServerLevel sl)) return;
            long t = level.getGameTime();
            // Toutes les 40 ticks, recrée l'Interaction sur le voile si elle a disparu.
            if (t % 40 == 0L && (e.interaction == null || sl.getEntity(e.interaction) == null)) {
                var b = veil(pos, state.getValue(FACING));
                var ent = FailleInteract.spawnInteraction(sl,
                    b.getCenter().x, b.minY, b.getCenter().z, 3.0f, 4.0f, "faille_portal_" + pos.asLong());
                e.interaction = ent == null ? null : ent.getUUID();
                e.setChanged();
            }
            // Toutes les 5 ticks, les joueurs qui touchent le voile (resserré de 0,3
            // sur l'axe du facing) passent par use().
            if (t % 5 != 0L) return;
            Direction f = state.getValue(FACING);
            // deflate shrinks both sides of one horizontal axis by 0.3: the Z axis for north/south
            // facings and the X axis otherwise. A veil 1 block thick along that axis becomes 0.4
            // thick, so players must reach its middle.
            var b = veil(pos, f).deflate(f.getAxis() == Direction.Axis.Z ? 0 : 0.3, 0,
                f.getAxis() == Direction.Axis.Z ? 0.3 : 0);
            // Every player in the level is tested. Repeated hits every 5 ticks are absorbed by the
            // cooldown in use().
            for (ServerPlayer sp : sl.getPlayers(p -> p.getBoundingBox().intersects(b))) {
                use(sp, pos, state);
            }
        }

        static void clientTick(Level level, BlockPos pos, BlockState state, Entity e) {
            // Particules de portail autour du centre du voile, et quelques END_ROD sur ses bords.
            Direction f = state.getValue(FailleBlock.FACING);
            // along is the horizontal direction lying in the veil's plane, at right angles to the
            // facing.
            Direction along = f.getClockWise();
            RandomSource rnd = level.random;
            // Particles are centred two blocks above the block, at the middle of its column.
            double cx = pos.getX() + 0.5, cy = pos.getY() + 2.0, cz = pos.getZ() + 0.5;
            for (int i = 0; i < 3; i++) {
                // Each of 3 particles per tick gets a height offset in ±1.6 and a radius from 1.0
                // to 2.8. The part along the facing is squashed to 60%, and the resulting vector
                // is passed as the particle's motion arguments.
                double y = (rnd.nextDouble() - 0.5) * 3.2;
                double ang = rnd.nextDouble() * Math.PI * 2, r = 1.0 + rnd.nextDouble() * 1.8;
                double ox = Math.cos(ang) * r, oz = Math.sin(ang) * r * 0.6;
                level.addParticle(ParticleTypes.PORTAL, cx, cy + y, cz,
                    along.getStepX() * ox + f.getStepX() * oz, (rnd.nextDouble() - 0.5) * 0.8,
                    along.getStepZ() * ox + f.getStepZ() * oz);
            }
            // About one tick in five, an END_ROD spawns 0.55 to one side along the veil, drifting
            // outward at 5% of that offset and slightly upward.
            if (rnd.nextInt(5) == 0) {
                double y = (rnd.nextDouble() - 0.5) * 3.0;
                double side = rnd.nextBoolean() ? 0.55 : -0.55;
                level.addParticle(ParticleTypes.END_ROD, cx + along.getStepX() * side, cy + y, cz + along.getStepZ() * side,
                    along.getStepX() * side * 0.05, 0.01, along.getStepZ() * side * 0.05);
            }
        }

        /** Éteint l'Interaction liée (cassage de la Faille). */
        void discardInteraction() {
            // Runs only on the server. If the interaction entity is not loaded, nothing is
            // removed.
            if (interaction != null && level instanceof ServerLevel sl) {
                var ent = sl.getEntity(interaction);
                if (ent != null) ent.discard();
            }
        }

        @Override
        public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
            // A single controller named "main" with no transition time, which keeps looping SWIRL.
            controllers.add(new AnimationController<>(this, "main", 0,
                state -> state.setAndContinue(SWIRL)));
        }

        @Override
        public AnimatableInstanceCache getAnimatableInstanceCache() {
            return cache;
        }

        @Override
        protected void saveAdditional(CompoundTag tag, HolderLookup.Provider regs) {
            super.saveAdditional(tag, regs);
            tag.putString("Theme", theme);
            tag.putInt("Tier", tier);
            tag.putString("Dest", dest);
            tag.putInt("Stars", stars);
            // The key is written only when an interaction is linked. loadAdditional reads a
            // missing key back as null.
            if (interaction != null) tag.putUUID("Interaction", interaction);
        }

        @Override
        protected void loadAdditional(CompoundTag tag, HolderLookup.Provider regs) {
            super.loadAdditional(tag, regs);
            if (tag.contains("Theme")) theme = tag.getString("Theme");
            tier = tag.getInt("Tier");
            dest = tag.getString("Dest");
            // Stars is clamped to 1–3 on load and defaults to 1. Tier and Dest use whatever the
            // tag returns when the keys are absent.
            stars = tag.contains("Stars") ? Math.max(1, Math.min(3, tag.getInt("Stars"))) : 1;
            interaction = tag.hasUUID("Interaction") ? tag.getUUID("Interaction") : null;
        }

        @Override
        public CompoundTag getUpdateTag(HolderLookup.Provider regs) {
            // Clients receive every saved field, the interaction UUID included, both at chunk load
            // and through the packet below.
            return saveWithoutMetadata(regs);
        }

        @Override
        public Packet<ClientGamePacketListener> getUpdatePacket() {
            return ClientboundBlockEntityDataPacket.create(this);
        }
    }
}
