/*
 * Drives one seated desk NPC through a server-side state machine: tick() advances the synced STATE
 * each tick, call() starts a trip from the seat to a free tile beside a bell, and release() sends
 * him back to sit down. Home seat, facing and sitting height live in synced entity data, so
 * clients can position and animate him. The server keeps the customer and the computed target
 * tiles in plain fields. Clients only anchor per-state and per-stamp timers from synced data and
 * entity events. Saving keeps just the seat data, and loading always resets him to WORK at the
 * desk.
 */
package com.dornetor.mod.entity.npc;

import com.dornetor.mod.story.server.StoryServer;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Gary, l'agent immobilier. Assis à son bureau, persistant et invulnérable.
 *
 * <p>État piloté côté SERVEUR :
 * <ul>
 *   <li>{@link #WORK} — assis ; tamponne un dossier de temps à autre ;
 *   <li>{@link #STARTLE} — a entendu la sonnette : se fige (~0,7 s) ;
 *   <li>{@link #RISE} — se lève ;
 *   <li>{@link #WALK} — se dirige vers la case de service près de la sonnette ;
 *   <li>{@link #SERVE} — sert le client et le regarde ;
 *   <li>{@link #BACK} / {@link #SIT} — revient près du siège, se rassied.
 * </ul>
 *
 * <p>{@link #call} convoque Gary pour un joueur, {@link #release} le renvoie
 * à son bureau.
 */
public class EstateAgentEntity extends PathfinderMob {

    // états
    public static final int WORK = 0;
    public static final int STARTLE = 1;
    public static final int RISE = 2;
    public static final int WALK = 3;
    public static final int SERVE = 4;
    public static final int BACK = 5;
    public static final int SIT = 6;

    public static final String STORY_ID = "npc_agent";

    /**
     * Durations are in server ticks at 20 per second, so 14 ticks is 0.7 s; each is compared
     * against stateTicks, which setState() resets to 0.
     */
    public static final int STARTLE_TICKS = 14; // ~0,7 s figé
    public static final int RISE_TICKS = 18;    // se lève … puis marche
    public static final int SIT_TICKS = 18;     // … se rassied
    /** Byte d'event : petit « tamp » du tampon (le client synchronise l'anim). */
    public static final byte EVENT_STAMP = 60;

    /**
     * Synced so clients see state changes; onSyncedDataUpdated() uses each change to restart
     * clientAge().
     */
    private static final EntityDataAccessor<Integer> STATE =
            SynchedEntityData.defineId(EstateAgentEntity.class, EntityDataSerializers.INT);
    /**
     * BlockPos.ZERO means no seat has been assigned yet; tick() skips re-seating and the story
     * proxy while home() equals it.
     */
    private static final EntityDataAccessor<BlockPos> HOME =
            SynchedEntityData.defineId(EstateAgentEntity.class, EntityDataSerializers.BLOCK_POS);
    private static final EntityDataAccessor<Float> HOME_YAW =
            SynchedEntityData.defineId(EstateAgentEntity.class, EntityDataSerializers.FLOAT);
    /** Hauteur des fesses AU-DESSUS du bloc du siège (0,5 par défaut). */
    private static final EntityDataAccessor<Float> SEAT_Y =
            SynchedEntityData.defineId(EstateAgentEntity.class, EntityDataSerializers.FLOAT);

    /** Crochet appelé quand Gary arrive à sa case de service. */
    public static volatile Consumer<EstateAgentEntity> ARRIVED;

    /**
     * Server-only ticks spent in the current state; tick() increments it before the switch, so the
     * first tick of a state sees 1.
     */
    private int stateTicks;
    /**
     * Set by call() and cleared by release(), setHome() and loading; it decides whether call()
     * accepts another player.
     */
    private UUID customer;
    /**
     * Both targets are computed once in call(), so later block changes around the bell or seat are
     * not seen until the next call.
     */
    private BlockPos servePos;
    private BlockPos standPos;
    /**
     * Ticks until the next stamp while in WORK; the first comes after 80 ticks, later ones after
     * 120 to 279 ticks.
     */
    private int nextStamp = 80;

    /** {@code tickCount} au dernier changement d'état (côté client) :
     *  {@link #clientAge()} repart donc de 0 dans chaque nouvel état. */
    public int clientStateStart;
    /** {@code tickCount} client du dernier tamp (événement d'entité). */
    public int clientStampStart = -100;

    /** Tic de la dernière rafale de papiers (-1 = aucune). */
    public int lastPaperBurst = -1;

    /**
     * Marks the entity persistent and invulnerable at creation; readAdditionalSaveData() sets
     * invulnerability again after loading.
     */
    public EstateAgentEntity(EntityType<? extends EstateAgentEntity> type, Level level) {
        super(type, level);
        this.setPersistenceRequired();
        this.setInvulnerable(true);
        this.setCustomName(Component.literal("Gary, agent immobilier"));
        this.setCustomNameVisible(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.25D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Defaults describe a seat at ZERO with half-block height; setHome() or loaded data
        // replaces them.
        builder.define(STATE, WORK);
        builder.define(HOME, BlockPos.ZERO);
        builder.define(HOME_YAW, 0.0F);
        builder.define(SEAT_Y, 0.5F);
    }

    @Override
    protected void registerGoals() {
        // État piloté côté serveur dans tick() : aucun goal.
    }

    // ---- accès --------------------------------------------------------------

    public int state() {
        return entityData.get(STATE);
    }

    public BlockPos home() {
        return entityData.get(HOME);
    }

    public float homeYaw() {
        return entityData.get(HOME_YAW);
    }

    public float seatY() {
        return entityData.get(SEAT_Y);
    }

    /** Joueur actuellement servi (null si aucun). */
    public UUID customer() {
        return this.customer;
    }

    /** Assis à son bureau (y compris le début de RISE). */
    public boolean seated() {
        // RISE counts as seated only for its first 11 ticks, so the stand-up animation starts
        // before the yaw lock at the end of tick() is lifted.
        int s = state();
        return s == WORK || s == STARTLE || s == SIT
                || (s == RISE && clientOrServerAge() < 12);
    }

    /** Âge dans l'état courant, côté CLIENT, en tics. */
    public int clientAge() {
        return this.tickCount - clientStateStart;
    }

    /** Âge dans l'état courant : horloge client côté client,
     *  {@link #stateTicks} côté serveur. */
    private int clientOrServerAge() {
        return level().isClientSide ? clientAge() : stateTicks;
    }

    /** Direction du bureau dans le plan horizontal (d'après homeYaw). */
    public Vec3 facing() {
        // Converts degrees to radians and projects onto XZ: yaw 0 gives (0, 0, 1) and yaw 90 gives
        // about (-1, 0, 0).
        float r = homeYaw() * (Mth.PI / 180F);
        return new Vec3(-Mth.sin(r), 0.0, Mth.cos(r));
    }

    private void setState(int s) {
        // Every transition goes through here so stateTicks restarts, which the per-state timers
        // and walkTo()'s first-tick reset rely on.
        this.entityData.set(STATE, s);
        this.stateTicks = 0;
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // ancre l'âge client de l'état à la réception de la nouvelle valeur
        if (STATE.equals(key)) {
            // The client never sees stateTicks, so this tick count is its zero point for
            // clientAge(); it also runs on the server when set() changes the value.
            this.clientStateStart = this.tickCount;
        }
    }

    @Override
    public void handleEntityEvent(byte id) {
        // Only the stamp byte is consumed here; the server sends it from the WORK branch of
        // tick(), and all other ids keep their default handling.
        if (id == EVENT_STAMP) {
            this.clientStampStart = this.tickCount;
        } else {
            super.handleEntityEvent(id);
        }
    }

    /** Spawn ou déplacement du bureau : Gary s'assied à l'instant. */
    public void setHome(BlockPos seat, float yaw) {
        // Yaw is wrapped into -180..180 before storing, and the seat height is measured from the
        // block actually at the seat.
        this.entityData.set(HOME, seat.immutable());
        this.entityData.set(HOME_YAW, Mth.wrapDegrees(yaw));
        // hauteur des fesses selon le bloc du siège
        this.entityData.set(SEAT_Y, (float) seatHeight(this.level().getBlockState(seat),
                seat));
        this.customer = null;
        setState(WORK);
        sitDown();
    }

    /** Hauteur d'assise au-dessus du bas du bloc : escalier/dalle basse à la
     *  demi-brique, sinon le haut de sa collision (au plus 1). */
    private double seatHeight(BlockState state,
            BlockPos pos) {
        // Stairs and bottom slabs sit at half a block; any other block uses the top of its
        // collision shape, capped at 1, and 0 if it has no collision, so a full block gives 1.0.
        if (state.getBlock() instanceof StairBlock) return 0.5;
        if (state.getBlock() instanceof SlabBlock
                && state.getValue(SlabBlock.TYPE)
                        == SlabType.BOTTOM) {
            return 0.5;
        }
        VoxelShape collision =
                state.getCollisionShape(level(), pos);
        return collision.isEmpty() ? 0.0 : Math.min(1.0,
                collision.max(Direction.Axis.Y));
    }

    /** S'installe sur le siège (sans physique, plume en main). */
    private void sitDown() {
        BlockPos h = home();
        // Physics and gravity are turned off so the entity can hover at seat height inside the
        // seat block without falling or being pushed out.
        this.noPhysics = true;
        this.setNoGravity(true);
        this.getNavigation().stop();
        this.setDeltaMovement(Vec3.ZERO);
        this.moveTo(h.getX() + 0.5D, h.getY() + seatY(), h.getZ() + 0.5D,
                homeYaw(), 0.0F);
        this.setYHeadRot(homeYaw());
        this.setYBodyRot(homeYaw());
        this.setItemSlot(EquipmentSlot.MAINHAND,
                new ItemStack(Items.FEATHER));
    }

    // ---- convocation --------------------------------------------------------

    /**
     * Convoque Gary pour {@code player}, qui a sonné à {@code bell}.
     * {@code false} s'il sert déjà un autre joueur.
     */
    public boolean call(ServerPlayer player, BlockPos bell) {
        // A second player is refused while someone is being served; the same player calling again
        // returns true and changes nothing.
        if (this.customer != null && !this.customer.equals(player.getUUID())) {
            return false;
        }
        if (this.customer != null) {
            return true; // déjà en route pour le même client
        }
        // The serving and standing tiles are chosen now, from the current home and bell.
        this.customer = player.getUUID();
        this.servePos = servingSpot(bell);
        this.standPos = standSpot();
        // Only a seated Gary goes through STARTLE and RISE; in any other state he is already
        // standing and heads straight to WALK with the new target.
        if (state() == WORK || state() == SIT) {
            setState(STARTLE); // entendu la sonnette : figé, puis il se lève
            this.level().playSound(null, this.blockPosition(),
                    SoundEvents.VILLAGER_AMBIENT, SoundSource.NEUTRAL, 0.8F, 1.25F);
        } else {
            setState(WALK); // déjà debout : il y va
        }
        return true;
    }

    /** Relâché : revient au bureau et s'y rassied. */
    public void release() {
        this.customer = null;
        // Already seated or sitting down: nothing to undo.
        if (state() == WORK || state() == SIT) {
            return;
        }
        // He has not stood up yet in STARTLE or RISE, so he skips BACK; SIT's first tick moves him
        // onto the seat again.
        if (state() == STARTLE || state() == RISE) {
            // pas encore parti : il se rassied directement
            setState(SIT);
            return;
        }
        setState(BACK);
    }

    /**
     * Case libre voisine de la sonnette (même niveau ou un en dessous), la plus
     * proche du siège. Repli : {@link #standSpot()}.
     */
    private BlockPos servingSpot(BlockPos bell) {
        Level world = level();
        BlockPos h = home();
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        // Checks the 4 horizontal neighbours of the bell, each at bell level and one below (8
        // candidates); the strict < keeps the first candidate on a tie.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            for (int dy = -1; dy <= 0; dy++) {
                BlockPos c = bell.relative(d).above(dy);
                if (standable(world, c)) {
                    double dd = c.distSqr(h);
                    if (dd < bestD) {
                        bestD = dd;
                        best = c;
                    }
                }
            }
        }
        return best != null ? best : standSpot();
    }

    /** Case où il se lève, voisine du siège : les côtés d'abord, puis
     *  derrière, puis devant ; repli au-dessus du siège. */
    private BlockPos standSpot() {
        BlockPos h = home();
        // Direction.fromYRot turns the seat yaw into the desk side; the sides are tried first,
        // then behind, and the desk side last.
        Direction desk = Direction.fromYRot(homeYaw());
        for (Direction d : new Direction[] {desk.getClockWise(), desk.getCounterClockWise(),
                desk.getOpposite(), desk}) {
            // Tries the same level first, then one block lower, so a lower seat next to a step
            // still finds floor.
            for (int dy = 0; dy >= -1; dy--) {
                BlockPos c = h.relative(d).above(dy);
                if (standable(level(), c)) {
                    return c;
                }
            }
        }
        // Used when no neighbour is standable; the block above the seat is not checked.
        return h.above();
    }

    /** Deux blocs d'air libres, un plancher plein dessous. */
    private static boolean standable(Level world, BlockPos feet) {
        // The feet and head blocks must have no collision, and the block below must have some, so
        // half-blocks count as floor but a bare support does not.
        return world.getBlockState(feet).getCollisionShape(world, feet).isEmpty()
                && world.getBlockState(feet.above()).getCollisionShape(world, feet.above()).isEmpty()
                && !world.getBlockState(feet.below()).getCollisionShape(world, feet.below()).isEmpty();
    }

    // ---- cycle --------------------------------------------------------------

    @Override
    public void tick() {
        super.tick();
        // Clients only run the vanilla tick; everything below, including stateTicks and sounds,
        // runs on the server.
        if (this.level().isClientSide) {
            return;
        }
        // Incremented before the switch, so a state set during the previous tick is handled here
        // with stateTicks == 1.
        stateTicks++;

        // Proxy d'histoire annoncé toutes les 30 s.
        if (tickCount % 600 == 40 && !home().equals(BlockPos.ZERO)) {
            // Runs when tickCount % 600 == 40: first at tick 40, then every 600 ticks (30 s), and
            // only once a seat is set.
            StoryServer.ensureProxyNpc(STORY_ID,
                    "Gary", "Agent immobilier", "estate_agent",
                    this.level().dimension().location().toString(),
                    home().getX() + 0.5, home().getY(), home().getZ() + 0.5,
                    getYRot());
        }

        switch (state()) {
            // Snaps him back to the seat if he is more than 0.1 block away (squared distance 0.01)
            // or has physics on again, for example right after loading.
            case WORK -> {
                // replacé sur son siège s'il a dérivé
                if (!home().equals(BlockPos.ZERO)
                        && (this.position().distanceToSqr(
                                Vec3.atBottomCenterOf(home())
                                        .add(0.0, seatY(), 0.0)) > 0.01
                                || !this.noPhysics)) {
                    sitDown();
                }
                // Sends the event first so clients start the animation; stampAt then delays the
                // WOOD_HIT sound, which aiStep() plays after 9 countdown steps.
                if (--nextStamp <= 0) {
                    nextStamp = 120 + this.random.nextInt(160);
                    // le client anime le tamp, le bruit suit quelques tics plus tard
                    this.level().broadcastEntityEvent(this, EVENT_STAMP);
                    stampAt = 9;
                }
            }
            case STARTLE -> {
                // After 14 ticks frozen he moves to RISE; a release() during this time skips
                // straight to SIT.
                if (stateTicks >= STARTLE_TICKS) {
                    setState(RISE);
                }
            }
            case RISE -> {
                // At tick 6 of RISE a page-turn sound plays; at tick 18 standUp() puts him on his
                // standing tile and WALK begins.
                if (stateTicks == 6) {
                    this.level().playSound(null, this.blockPosition(),
                            SoundEvents.BOOK_PAGE_TURN, SoundSource.NEUTRAL, 1.0F, 0.8F);
                }
                if (stateTicks >= RISE_TICKS) {
                    standUp();
                    setState(WALK);
                }
            }
            case WALK -> {
                // The customer may have been cleared by release() while he was walking, in which
                // case he turns back.
                if (customer == null) {
                    setState(BACK); // plus de client
                } else if (walkTo(servePos)) {
                    setState(SERVE);
                    // mains libres pour servir
                    this.setItemSlot(EquipmentSlot.MAINHAND,
                            ItemStack.EMPTY);
                    // The static hook is read once into a local so the null check and the call use
                    // the same value even if another thread swaps it.
                    var arrived = ARRIVED;
                    if (arrived != null) {
                        arrived.accept(this);
                    }
                }
            }
            case SERVE -> {
                // getPlayerByUUID only searches this level, so a player who left or changed
                // dimension counts as gone and triggers release().
                Player p = customer == null ? null : level().getPlayerByUUID(customer);
                if (p == null) {
                    release(); // le client n'est plus là : il remonte seul
                } else {
                    // regarde le client pendant le service
                    this.getLookControl().setLookAt(p, 30.0F, 30.0F);
                    this.getNavigation().stop();
                }
            }
            case BACK -> {
                // standPos may still be null if standUp() never ran, for example when call() found
                // him already standing; standSpot() is then computed again.
                if (walkTo(standPos != null ? standPos : standSpot())) {
                    setState(SIT);
                }
            }
            case SIT -> {
                // On the first tick of SIT he is put back on the seat with physics off and the
                // feather restored, matching sitDown() but without resetting head or body yaw.
                if (stateTicks == 1) {
                    BlockPos h = home();
                    this.noPhysics = true;
                    this.setNoGravity(true);
                    this.getNavigation().stop();
                    this.moveTo(h.getX() + 0.5D, h.getY() + seatY(), h.getZ() + 0.5D,
                            homeYaw(), 0.0F);
                    this.setItemSlot(EquipmentSlot.MAINHAND,
                            new ItemStack(
                                    Items.FEATHER));
                }
                if (stateTicks == 8) {
                    this.level().playSound(null, this.blockPosition(),
                            SoundEvents.BOOK_PAGE_TURN, SoundSource.NEUTRAL, 1.0F, 1.1F);
                }
                // If a customer was set during these 18 ticks, he goes straight to STARTLE again
                // instead of working.
                if (stateTicks >= SIT_TICKS) {
                    setState(customer != null ? STARTLE : WORK);
                }
            }
            default -> {
            }
        }

        // orientation figée tant qu'il est assis
        if (seated()) {
            // Body, head and entity yaw are all forced to the seat yaw each tick while seated,
            // which overrides any look control.
            this.setYRot(homeYaw());
            this.setYBodyRot(homeYaw());
            this.setYHeadRot(homeYaw());
        }
    }

    /** Tics avant le bruit du tampon (-1 = aucun en attente). */
    private int stampAt = -1;

    @Override
    public void aiStep() {
        super.aiStep();
        // le bruit du tampon, quelques tics après l'événement de tamp
        if (!level().isClientSide && stampAt >= 0 && --stampAt == 0) {
            // stampAt is set to 9 in tick(); the pre-decrement makes the sound play on the 9th
            // call here, and the value then stays at 0 until the next stamp.
            level().playSound(null, this.blockPosition(), SoundEvents.WOOD_HIT,
                    SoundSource.NEUTRAL, 0.9F, 0.7F);
        }
    }

    /** Se lève : physique rétablie, placé sur sa case de lever. */
    private void standUp() {
        this.noPhysics = false;
        this.setNoGravity(false);
        if (standPos == null) {
            standPos = standSpot();
        }
        this.moveTo(standPos.getX() + 0.5D, standPos.getY(), standPos.getZ() + 0.5D,
                this.getYRot(), 0.0F);
        this.setOnGround(true);
    }

    private int walkTicks;
    private boolean pathOk;

    /**
     * Returns true once he is placed on the target; a null target counts as reached at once. It
     * relies on stateTicks to reset its own counters, so it should only be called once per tick
     * from one state.
     */
    private boolean walkTo(BlockPos target) {
        if (target == null) {
            return true;
        }
        // stateTicks is 1 on the first tick of WALK or BACK, so each trip starts with fresh
        // counters and physics on.
        if (stateTicks == 1) {
            walkTicks = 0;
            pathOk = false;
            this.noPhysics = false;
            this.setNoGravity(false);
        }
        walkTicks++;
        // Re-tente la recherche de chemin à chaque tic tant qu'elle échoue ;
        // au-delà de 15 tics sans chemin, on passe à la téléportation.
        if (!pathOk) {
            // The path request is repeated every tick until navigation accepts one.
            pathOk = this.getNavigation().moveTo(
                    target.getX() + 0.5D, target.getY(), target.getZ() + 0.5D, 1.0D);
            // After 15 ticks with no path, walkTicks jumps to 999, so the check just below
            // teleports him on this same tick.
            if (!pathOk && walkTicks > 15) {
                walkTicks = 999; // direct à la téléportation
            }
        }
        Vec3 t = Vec3.atBottomCenterOf(target);
        // Arrival means within about 0.59 block (squared distance 0.35) of the target's bottom
        // centre; after 200 ticks (10 s) he is placed there anyway.
        if (this.position().distanceToSqr(t) < 0.35D || walkTicks > 200) {
            // arrivé, ou bloqué trop longtemps : on le pose sur la cible
            this.getNavigation().stop();
            this.moveTo(t.x, t.y, t.z, this.getYRot(), 0.0F);
            return true;
        }
        // navigation terminée sans être arrivé : téléportation au tic suivant
        if (pathOk && this.getNavigation().isDone() && walkTicks > 20) {
            // The path ended short of the target after 20 ticks; setting 999 makes the next call
            // teleport him.
            walkTicks = 999;
        }
        return false;
    }

    // ---- interdiction d'être touché -----------------------------------------

    @Override
    public boolean hurt(DamageSource src, float amount) {
        // Only damage types tagged as bypassing invulnerability reach the normal handling;
        // everything else is ignored and reports no damage.
        if (src.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return super.hurt(src, amount);
        }
        return false;
    }

    @Override
    public boolean isPushable() {
        // Neither being pushed nor pushing others, so other mobs cannot shift him off his seat or
        // serving tile.
        return false;
    }

    @Override
    protected void doPush(Entity entity) {
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    protected InteractionResult mobInteract(Player p,
                                            InteractionHand hand) {
        // Story dialogue comes first when the player has one available for this NPC id; otherwise
        // a short action-bar line is shown.
        if (!this.level().isClientSide && hand == InteractionHand.MAIN_HAND
                && p instanceof ServerPlayer sp
                && StoryServer.hasTalk(sp, STORY_ID)) {
            StoryServer.talkTo(sp, STORY_ID);
            return InteractionResult.SUCCESS;
        }
        // The line depends on the state: at WORK he points to the bell, and in any other state he
        // says he is busy.
        if (!this.level().isClientSide && hand == InteractionHand.MAIN_HAND) {
            String msg = state() == WORK
                    ? "Il ne lève pas les yeux de ses papiers : « La sonnette est sur le comptoir. »"
                    : "« Une chose à la fois, j'arrive ! »";
            p.displayClientMessage(Component.literal(msg)
                    .withStyle(ChatFormatting.GOLD), true);
        }
        return InteractionResult.sidedSuccess(this.level().isClientSide);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Home is stored as a packed long; the state, customer and targets are not saved.
        tag.putLong("AgentHome", home().asLong());
        tag.putFloat("AgentYaw", homeYaw());
        tag.putFloat("AgentSeat", seatY());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("AgentHome")) {
            // Without AgentHome the synced defaults stay, so home remains ZERO and he is not
            // re-seated.
            this.entityData.set(HOME, BlockPos.of(tag.getLong("AgentHome")));
            this.entityData.set(HOME_YAW, tag.getFloat("AgentYaw"));
            // sans hauteur enregistrée : assis à la demi-brique
            // (son état WORK le repose à la prochaine tick)
            this.entityData.set(SEAT_Y, tag.contains("AgentSeat") ? tag.getFloat("AgentSeat") : 0.5F);
        }
        // Set again because loading the base entity data may have changed the invulnerable flag.
        this.setInvulnerable(true);
        this.customer = null;
        // Always restarts in WORK with no customer; since noPhysics is false after loading, the
        // next tick's drift check calls sitDown().
        this.entityData.set(STATE, WORK); // réinitialisé : on se rassied
    }

    /** Agent du rayon dont le siège est le plus proche de {@code pos}. */
    public static EstateAgentEntity nearest(ServerLevel level, BlockPos pos, double radius) {
        // Candidates are entities whose box falls in the cube around pos, but they are ranked by
        // their seat, not their current position; returns null if none is found.
        AABB box = new AABB(pos).inflate(radius);
        EstateAgentEntity best = null;
        double bd = Double.MAX_VALUE;
        for (EstateAgentEntity agent : level.getEntitiesOfClass(EstateAgentEntity.class, box)) {
            // Squared distances are enough for ranking; a strict < keeps the first agent found on
            // a tie.
            double dist = agent.home().distSqr(pos);
            if (dist < bd) {
                bd = dist;
                best = agent;
            }
        }
        return best;
    }
}
