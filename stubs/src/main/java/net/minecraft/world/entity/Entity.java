// Stand-in for Minecraft (net.minecraft.world.entity.Entity): holds only what this mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentType;

public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final EntityType<?> type;
    private int id = NEXT_ID.getAndIncrement();
    private UUID uuid = UUID.randomUUID();
    private Level level;
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    private double x, y, z;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot, xRot;
    public double xo, yo, zo, xOld, yOld, zOld;
    public float yRotO, xRotO;
    public int tickCount;
    public float fallDistance;
    public boolean hurtMarked;
    public boolean noPhysics;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    protected boolean hasImpulse;
    public int invulnerableTime;
    private boolean onGround;
    private boolean noGravity, silent, invisible, invulnerable, shiftKeyDown, customNameVisible;
    private int remainingFireTicks, ticksFrozen;
    private Pose pose = Pose.STANDING;
    private final Set<String> tags = new LinkedHashSet<>();
    private Component customName;
    private CompoundTag persistentData;
    private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();
    /** The saved attachments read by load and not yet asked for (each is decoded when first asked for). */
    private CompoundTag savedAttachments = new CompoundTag();
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private RemovalReason removalReason;
    private EntityDimensions dimensions;
    private AABB bb;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0, 0, 0);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(CompoundTag tag);

    protected abstract void addAdditionalSaveData(CompoundTag tag);

    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    public EntityType<?> getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public String getStringUUID() {
        return uuid.toString();
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    public MinecraftServer getServer() {
        return level.getServer();
    }

    public DamageSources damageSources() {
        return level.damageSources();
    }

    public RandomSource getRandom() {
        return random;
    }

    // ---- position and movement

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public double getX(double scale) {
        return x + getBbWidth() * scale;
    }

    public double getY(double scale) {
        return y + getBbHeight() * scale;
    }

    public double getZ(double scale) {
        return z + getBbWidth() * scale;
    }

    public double getEyeY() {
        return y + getEyeHeight();
    }

    public float getEyeHeight() {
        return dimensions.eyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, getEyeY(), z);
    }

    /**
     * Ignores partialTick and returns the current eye position, unlike the game, which
     * interpolates between the previous and current position. As a result, pick also casts from
     * the entity's current position.
     */
    public Vec3 getEyePosition(float partialTick) {
        return getEyePosition();
    }

    public Vec3 getPosition(float partialTick) {
        return new Vec3(xo + (x - xo) * partialTick, yo + (y - yo) * partialTick, zo + (z - zo) * partialTick);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockY() {
        return (int) Math.floor(y);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    public net.minecraft.world.level.ChunkPos chunkPosition() {
        return new net.minecraft.world.level.ChunkPos(blockPosition());
    }

    /** The block the entity looks at within distance (outline shapes, fluids too when asked). */
    public net.minecraft.world.phys.HitResult pick(double distance, float partialTick, boolean hitFluids) {
        Vec3 from = getEyePosition(partialTick);
        Vec3 look = getViewVector(partialTick);
        Vec3 to = new Vec3(from.x + look.x * distance, from.y + look.y * distance, from.z + look.z * distance);
        return level.clip(new net.minecraft.world.level.ClipContext(from, to, net.minecraft.world.level.ClipContext.Block.OUTLINE,
                hitFluids ? net.minecraft.world.level.ClipContext.Fluid.ANY : net.minecraft.world.level.ClipContext.Fluid.NONE, this));
    }

    public BlockPos getOnPos() {
        return BlockPos.containing(x, y - 0.2, z);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.bb = makeBoundingBox();
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public void setOldPosAndRot() {
        xo = xOld = x;
        yo = yOld = y;
        zo = zOld = z;
        yRotO = yRot;
        xRotO = xRot;
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
    }

    public void moveTo(double x, double y, double z) {
        moveTo(x, y, z, yRot, xRot);
    }

    public void moveTo(Vec3 pos) {
        moveTo(pos.x, pos.y, pos.z);
    }

    public void moveTo(BlockPos pos, float yRot, float xRot) {
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, xRot);
    }

    public void absMoveTo(double x, double y, double z, float yRot, float xRot) {
        moveTo(x, y, z, yRot, xRot);
    }

    public void teleportTo(double x, double y, double z) {
        moveTo(x, y, z);
        for (Entity p : passengers) {
            positionRider(p);
        }
    }

    /** Moves the entity to the given place; into another level it goes as a copy made from its saved data. */
    public boolean teleportTo(net.minecraft.server.level.ServerLevel level, double x, double y, double z,
            Set<RelativeMovement> relative, float yRot, float xRot) {
        if (level == this.level) {
            moveTo(x, y, z, yRot, xRot);
            return true;
        }
        Entity copy = type.create(level);
        if (copy == null) {
            return false;
        }
        CompoundTag tag = new CompoundTag();
        saveWithoutId(tag);
        copy.load(tag);
        copy.moveTo(x, y, z, yRot, xRot);
        setRemoved(RemovalReason.CHANGED_DIMENSION);
        level.addFreshEntity(copy);
        return true;
    }

    public void syncPacketPositionCodec(double x, double y, double z) {
        this.xOld = x;
        this.yOld = y;
        this.zOld = z;
    }

    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        setPos(x, y, z);
        setRot(yRot, xRot);
    }

    /** Moves by delta, stopped by blocks that block motion: lands on them, or bumps into them sideways. */
    public void move(MoverType type, Vec3 delta) {
        if (noPhysics) {
            setPos(x + delta.x, y + delta.y, z + delta.z);
            return;
        }
        double nx = x + delta.x, ny = y + delta.y, nz = z + delta.z;
        horizontalCollision = false;
        if ((delta.x != 0.0 || delta.z != 0.0) && solidAt(nx, y + 0.01, nz)) {
            nx = x;
            nz = z;
            horizontalCollision = true;
        }
        verticalCollision = false;
        boolean ground = false;
        if (delta.y <= 0.0 && solidAt(nx, ny - 1.0E-3, nz)) {
            ny = Math.floor(ny - 1.0E-3) + topOf(BlockPos.containing(nx, ny - 1.0E-3, nz));
            ground = true;
            verticalCollision = true;
        } else if (delta.y > 0.0 && solidAt(nx, ny + getBbHeight(), nz)) {
            ny = y;
            verticalCollision = true;
        }
        setPos(nx, ny, nz);
        BlockPos below = getOnPos();
        checkFallDamage(delta.y, ground, level.getBlockState(below), below);
        onGround = ground;
        if (verticalCollision) {
            setDeltaMovement(deltaMovement.x, 0.0, deltaMovement.z);
        }
        // As the game does after a move: the block stood on, then the blocks the box is inside.
        if (ground) level.getBlockState(below).getBlock().stepOn(level, below, level.getBlockState(below), this);
        AABB box = getBoundingBox().deflate(1.0E-7);
        for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            level.getBlockState(p).entityInside(level, p.immutable(), this);
        }
    }

    /** A point is solid below the top of the collision shape of a block that blocks motion. */
    private boolean solidAt(double px, double py, double pz) {
        BlockPos p = BlockPos.containing(px, py, pz);
        return level.getBlockState(p).blocksMotion() && !level.getBlockState(p).getCollisionShape(level, p).isEmpty()
                && py - p.getY() < topOf(p);
    }

    private double topOf(BlockPos p) {
        return level.getBlockState(p).getCollisionShape(level, p).max(Direction.Axis.Y);
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public void push(double x, double y, double z) {
        setDeltaMovement(deltaMovement.x + x, deltaMovement.y + y, deltaMovement.z + z);
        hasImpulse = true;
    }

    /**
     * Differs from the game. The game first skips pairs with noPhysics or riding the same vehicle,
     * and divides by sqrt(d) a second time (capped at 1). Here the push is dx / sqrt(d) * 0.05.
     * With dx = d = 4 that gives 0.1 here against 0.05 in the game.
     */
    public void push(Entity other) {
        double dx = other.getX() - x;
        double dz = other.getZ() - z;
        double d = Math.max(Math.abs(dx), Math.abs(dz));
        if (d >= 0.01) {
            d = Math.sqrt(d);
            dx = dx / d * 0.05;
            dz = dz / d * 0.05;
            if (!isVehicle() && isPushable()) {
                push(-dx, 0, -dz);
            }
            if (!other.isVehicle() && other.isPushable()) {
                other.push(dx, 0, dz);
            }
        }
    }

    public void moveRelative(float speed, Vec3 input) {
        double len = Math.sqrt(input.x * input.x + input.y * input.y + input.z * input.z);
        if (len < 1.0E-7) {
            return;
        }
        double s = speed / Math.max(1.0, len);
        double ix = input.x * s, iy = input.y * s, iz = input.z * s;
        double sin = Math.sin(yRot * Math.PI / 180), cos = Math.cos(yRot * Math.PI / 180);
        push(ix * cos - iz * sin, iy, iz * cos + ix * sin);
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    protected void setRot(float yRot, float xRot) {
        setYRot(yRot % 360.0F);
        setXRot(xRot % 360.0F);
    }

    public float getYHeadRot() {
        return 0.0F;
    }

    public void setYHeadRot(float rot) {
    }

    public void setYBodyRot(float rot) {
    }

    public float getViewYRot(float partialTick) {
        return partialTick == 1.0F ? yRot : yRotO + (yRot - yRotO) * partialTick;
    }

    public float getViewXRot(float partialTick) {
        return partialTick == 1.0F ? xRot : xRotO + (xRot - xRotO) * partialTick;
    }

    protected Vec3 calculateViewVector(float xRot, float yRot) {
        double f = xRot * Math.PI / 180, g = -yRot * Math.PI / 180;
        double h = Math.cos(g), i = Math.sin(g), j = Math.cos(f), k = Math.sin(f);
        return new Vec3(i * j, -k, h * j);
    }

    public Vec3 getViewVector(float partialTick) {
        return calculateViewVector(getViewXRot(partialTick), getViewYRot(partialTick));
    }

    public Vec3 getLookAngle() {
        return calculateViewVector(xRot, yRot);
    }

    public Direction getDirection() {
        return Direction.fromYRot(yRot);
    }

    public double distanceToSqr(double ox, double oy, double oz) {
        double dx = x - ox, dy = y - oy, dz = z - oz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 v) {
        return distanceToSqr(v.x, v.y, v.z);
    }

    public double distanceToSqr(Entity e) {
        return distanceToSqr(e.getX(), e.getY(), e.getZ());
    }

    public float distanceTo(Entity e) {
        return (float) Math.sqrt(distanceToSqr(e));
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public float maxUpStep() {
        return 0.0F;
    }

    // ---- size

    public EntityDimensions getDimensions(Pose pose) {
        return getDefaultDimensions(pose);
    }

    protected EntityDimensions getDefaultDimensions(Pose pose) {
        return type.getDimensions();
    }

    public void refreshDimensions() {
        dimensions = getDimensions(pose);
        bb = makeBoundingBox();
    }

    protected AABB makeBoundingBox() {
        if (dimensions == null) {
            return new AABB(x, y, z, x, y, z);
        }
        double w = dimensions.width() / 2.0;
        return new AABB(x - w, y, z - w, x + w, y + dimensions.height(), z + w);
    }

    public AABB getBoundingBox() {
        return bb;
    }

    public void setBoundingBox(AABB bb) {
        this.bb = bb;
    }

    public AABB getBoundingBoxForCulling() {
        return getBoundingBox();
    }

    public float getBbWidth() {
        return dimensions.width();
    }

    public float getBbHeight() {
        return dimensions.height();
    }

    public Pose getPose() {
        return pose;
    }

    public void setPose(Pose pose) {
        this.pose = pose;
    }

    // ---- flags

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean down) {
        this.shiftKeyDown = down;
    }

    /**
     * Reads the shift-key flag directly, unlike the game, which checks for Pose.CROUCHING.
     */
    public boolean isCrouching() {
        return shiftKeyDown;
    }

    public boolean isSpectator() {
        return false;
    }

    /**
     * Checks only the fluid in the block containing the entity's feet at the moment of the call.
     * The game instead returns a flag it refreshes during the tick from the fluids touching the
     * bounding box.
     */
    public boolean isInWater() {
        return isWaterAt(blockPosition());
    }

    public boolean isInLava() {
        net.minecraft.world.level.material.FluidState fluid = level.getFluidState(blockPosition());
        return fluid.is(net.minecraft.world.level.material.Fluids.LAVA) || fluid.is(net.minecraft.world.level.material.Fluids.FLOWING_LAVA);
    }

    public boolean isUnderWater() {
        return isWaterAt(BlockPos.containing(x, getEyeY(), z));
    }

    private boolean isWaterAt(BlockPos pos) {
        net.minecraft.world.level.material.FluidState fluid = level.getFluidState(pos);
        return fluid.is(net.minecraft.world.level.material.Fluids.WATER) || fluid.is(net.minecraft.world.level.material.Fluids.FLOWING_WATER);
    }

    /**
     * Always 0 in this stub, unlike the game, which returns how high the given fluid reaches on
     * the entity.
     */
    public double getFluidHeight(net.minecraft.tags.TagKey<?> fluid) {
        return 0.0;
    }

    public boolean fireImmune() {
        return type.fireImmune();
    }

    public boolean isOnFire() {
        return !fireImmune() && remainingFireTicks > 0;
    }

    public int getRemainingFireTicks() {
        return remainingFireTicks;
    }

    public void setRemainingFireTicks(int ticks) {
        this.remainingFireTicks = ticks;
    }

    public void igniteForSeconds(float seconds) {
        igniteForTicks(Math.round(seconds * 20.0F));
    }

    public void igniteForTicks(int ticks) {
        if (remainingFireTicks < ticks) {
            remainingFireTicks = ticks;
        }
    }

    public void clearFire() {
        remainingFireTicks = 0;
    }

    public int getTicksFrozen() {
        return ticksFrozen;
    }

    public void setTicksFrozen(int ticks) {
        this.ticksFrozen = ticks;
    }

    public int getTicksRequiredToFreeze() {
        return 140;
    }

    public boolean isPickable() {
        return false;
    }

    public boolean isPushable() {
        return false;
    }

    public boolean isPushedByFluid() {
        return true;
    }

    public boolean canBeCollidedWith() {
        return false;
    }

    public boolean isAttackable() {
        return true;
    }

    public boolean canBeHitByProjectile() {
        return isAlive() && isPickable();
    }

    public float getPickRadius() {
        return 0.0F;
    }

    public boolean isPassengerOfSameVehicle(Entity other) {
        return getRootVehicle() == other.getRootVehicle();
    }

    public boolean skipAttackInteraction(Entity attacker) {
        return false;
    }

    /** Whether blocks may not be placed where this entity stands. */
    public boolean blocksBuilding;
    private boolean swimming;

    public boolean blocksBuilding() {
        return blocksBuilding;
    }

    public boolean isSwimming() {
        return swimming;
    }

    public void setSwimming(boolean swimming) {
        this.swimming = swimming;
    }

    /** Whether this entity's name is shown above it. */
    public boolean shouldShowName() {
        return isCustomNameVisible() && getCustomName() != null;
    }

    /** Turns the head towards the yaw over the given ticks (at once here). */
    public void lerpHeadTo(float yaw, int steps) {
        setYHeadRot(yaw);
    }

    /** Whether the given entity is this one (a part entity also answers for its parent). */
    public boolean is(Entity entity) {
        return this == entity;
    }

    public boolean isIgnoringBlockTriggers() {
        return false;
    }

    public boolean isControlledByLocalInstance() {
        return getControllingPassenger() instanceof Player p ? p.isLocalPlayer() : isEffectiveAi();
    }

    /** Whether this side moves the entity itself: the server, unless a mob's AI is off. */
    public boolean isEffectiveAi() {
        return !level.isClientSide;
    }

    public boolean shouldRenderAtSqrDistance(double distance) {
        double d = getBoundingBox().getSize() * 64.0;
        return distance < d * d;
    }

    public boolean broadcastToPlayer(ServerPlayer player) {
        return true;
    }

    public void startSeenByPlayer(ServerPlayer player) {
    }

    public void stopSeenByPlayer(ServerPlayer player) {
    }

    public boolean isAlliedTo(Entity other) {
        return false;
    }

    public boolean shouldBeSaved() {
        return type.canSerialize() && (removalReason == null || removalReason.shouldSave());
    }

    public void handleEntityEvent(byte id) {
    }

    public ItemStack getPickResult() {
        return null;
    }

    // ---- tags, names, data

    public Set<String> getTags() {
        return tags;
    }

    public boolean addTag(String tag) {
        return tags.size() < 1024 && tags.add(tag);
    }

    public boolean removeTag(String tag) {
        return tags.remove(tag);
    }

    public Component getCustomName() {
        return customName;
    }

    public void setCustomName(Component name) {
        this.customName = name;
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    public boolean isCustomNameVisible() {
        return customNameVisible;
    }

    public void setCustomNameVisible(boolean visible) {
        this.customNameVisible = visible;
    }

    protected Component getTypeName() {
        return type.getDescription();
    }

    public Component getName() {
        return customName != null ? customName : getTypeName();
    }

    public Component getDisplayName() {
        return getName();
    }

    public String getScoreboardName() {
        return getStringUUID();
    }

    public void sendSystemMessage(Component message) {
    }

    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }

    @SuppressWarnings("unchecked")
    public <T> T getData(Supplier<AttachmentType<T>> type) {
        AttachmentType<T> t = type.get();
        return (T) attachments.computeIfAbsent(t, k -> savedOrDefault(t));
    }

    /** The value this entity's saved data holds for that attachment (then forgotten there), else its default. */
    private <T> T savedOrDefault(AttachmentType<T> type) {
        var key = net.neoforged.neoforge.registries.NeoForgeRegistries.ATTACHMENT_TYPES.getKey(type);
        if (key != null && type.serializer() != null && savedAttachments.contains(key.toString())) {
            var value = type.serializer().parse(nbtOps(), savedAttachments.get(key.toString())).result();
            savedAttachments.remove(key.toString());
            if (value.isPresent()) return value.get();
        }
        return type.createDefault(this);
    }

    /** NBT, with the level's registries when it has them (items and other registry entries in the data). */
    private com.mojang.serialization.DynamicOps<net.minecraft.nbt.Tag> nbtOps() {
        RegistryAccess registries = level == null ? null : level.registryAccess();
        return registries == null ? net.minecraft.nbt.NbtOps.INSTANCE : registries.createSerializationContext(net.minecraft.nbt.NbtOps.INSTANCE);
    }

    /** The attachments that have a serializer, by their registry id, as NeoForge saves them ("neoforge:attachments"). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private CompoundTag saveAttachments() {
        CompoundTag out = savedAttachments.copy();
        for (Map.Entry<AttachmentType<?>, Object> e : attachments.entrySet()) {
            var key = net.neoforged.neoforge.registries.NeoForgeRegistries.ATTACHMENT_TYPES.getKey(e.getKey());
            com.mojang.serialization.Codec codec = e.getKey().serializer();
            if (key == null || codec == null) continue;
            codec.encodeStart(nbtOps(), e.getValue()).result().ifPresent(t -> out.put(key.toString(), (net.minecraft.nbt.Tag) t));
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    public <T> T setData(Supplier<AttachmentType<T>> type, T value) {
        return (T) attachments.put(type.get(), value);
    }

    public <T> T getData(AttachmentType<T> type) {
        return getData(() -> type);
    }

    public <T> T setData(AttachmentType<T> type, T value) {
        return setData(() -> type, value);
    }

    // ---- passengers

    public List<Entity> getPassengers() {
        return List.copyOf(passengers);
    }

    /** This entity, then its passengers and theirs, depth first. */
    public java.util.stream.Stream<Entity> getSelfAndPassengers() {
        return java.util.stream.Stream.concat(java.util.stream.Stream.of(this),
                passengers.stream().flatMap(Entity::getSelfAndPassengers));
    }

    public Entity getFirstPassenger() {
        return passengers.isEmpty() ? null : passengers.get(0);
    }

    public boolean hasPassenger(Entity e) {
        return passengers.contains(e);
    }

    public boolean isVehicle() {
        return !passengers.isEmpty();
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public Entity getRootVehicle() {
        Entity e = this;
        while (e.vehicle != null) {
            e = e.vehicle;
        }
        return e;
    }

    public LivingEntity getControllingPassenger() {
        return null;
    }

    protected boolean canAddPassenger(Entity passenger) {
        return passengers.isEmpty();
    }

    protected boolean canRide(Entity vehicle) {
        return true;
    }

    public boolean startRiding(Entity vehicle) {
        return startRiding(vehicle, false);
    }

    public boolean startRiding(Entity vehicle, boolean force) {
        if (vehicle == this || vehicle == this.vehicle) {
            return false;
        }
        if (!force && (!canRide(vehicle) || !vehicle.canAddPassenger(this))) {
            return false;
        }
        if (isPassenger()) {
            stopRiding();
        }
        this.vehicle = vehicle;
        vehicle.addPassenger(this);
        vehicle.positionRider(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) {
            Entity v = vehicle;
            vehicle = null;
            v.removePassenger(this);
            Vec3 at = v.getDismountLocationForPassenger(this instanceof LivingEntity le ? le : null);
            if (at != null) {
                setPos(at);
            }
        }
    }

    public void ejectPassengers() {
        for (Entity p : List.copyOf(passengers)) {
            p.stopRiding();
        }
    }

    protected void addPassenger(Entity passenger) {
        passengers.add(passenger);
    }

    protected void removePassenger(Entity passenger) {
        passengers.remove(passenger);
    }

    public boolean shouldRiderSit() {
        return true;
    }

    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        return new Vec3(x, getBoundingBox().maxY, z);
    }

    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dims, float scale) {
        return new Vec3(0.0, dims.height(), 0.0);
    }

    public void positionRider(Entity passenger) {
        positionRider(passenger, Entity::setPos);
    }

    protected void positionRider(Entity passenger, MoveFunction move) {
        if (hasPassenger(passenger)) {
            Vec3 at = getPassengerAttachmentPoint(passenger, dimensions, 1.0F);
            move.accept(passenger, x + at.x, y + at.y, z + at.z);
        }
    }

    // ---- life cycle

    public void tick() {
        baseTick();
    }

    /**
     * Only stores the previous position and rotation and counts down the timers. Unlike the game,
     * burning deals no damage here, and there is no lava, portal or freezing handling.
     */
    public void baseTick() {
        xo = xOld = x;
        yo = yOld = y;
        zo = zOld = z;
        yRotO = yRot;
        xRotO = xRot;
        tickCount++;
        if (remainingFireTicks > 0) {
            remainingFireTicks--;
        }
        if (invulnerableTime > 0) {
            invulnerableTime--;
        }
    }

    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) {
            return false;
        }
        markHurt();
        return false;
    }

    public boolean isInvulnerableTo(DamageSource source) {
        return isRemoved() || invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    protected void markHurt() {
        hurtMarked = true;
    }

    public InteractionResult interact(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        return false;
    }

    /**
     * On landing this calls causeFallDamage directly. The game goes through the landed-on block's
     * fallOn, so blocks that soften or cancel fall damage have no effect in this stub.
     */
    protected void checkFallDamage(double y, boolean onGround, net.minecraft.world.level.block.state.BlockState state, BlockPos pos) {
        if (onGround) {
            if (fallDistance > 0.0F) {
                causeFallDamage(fallDistance, 1.0F, damageSources().fall());
            }
            fallDistance = 0.0F;
        } else if (y < 0.0) {
            fallDistance -= (float) y;
        }
    }

    /**
     * Does nothing in this stub, unlike the game, which plays the sound at the entity unless it is
     * silent.
     */
    public void playSound(SoundEvent sound, float volume, float pitch) {
    }

    public SoundSource getSoundSource() {
        return SoundSource.NEUTRAL;
    }

    public ItemEntity spawnAtLocation(ItemStack stack) {
        return spawnAtLocation(stack, 0.0F);
    }

    public ItemEntity spawnAtLocation(ItemStack stack, float yOffset) {
        if (stack.isEmpty() || level.isClientSide) {
            return null;
        }
        ItemEntity item = new ItemEntity(level, x, y + yOffset, z, stack);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
        return item;
    }

    public void kill() {
        remove(RemovalReason.KILLED);
    }

    public void remove(RemovalReason reason) {
        setRemoved(reason);
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void setRemoved(RemovalReason reason) {
        if (removalReason == null) {
            removalReason = reason;
        }
        if (level != null) {
            level.removeEntity(this);
        }
        if (reason.shouldDestroy()) {
            ejectPassengers();
            stopRiding();
        }
        onRemovedFromLevel();
    }

    public void onRemovedFromLevel() {
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    // ---- saving

    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.put("Pos", doubles(x, y, z));
        tag.put("Motion", doubles(deltaMovement.x, deltaMovement.y, deltaMovement.z));
        tag.putFloat("YRot", yRot);
        tag.putFloat("XRot", xRot);
        tag.putFloat("FallDistance", fallDistance);
        tag.putInt("Fire", remainingFireTicks);
        tag.putBoolean("OnGround", onGround);
        tag.putBoolean("Invulnerable", invulnerable);
        // Stored as a string here, while the game writes "UUID" as an int array. Data saved by
        // this stub and by the game therefore does not read back the same way.
        tag.putString("UUID", uuid.toString());
        if (customName != null) {
            // Only the plain text of the name is kept, and load rebuilds it as a literal
            // component, so styling is lost. The game saves the whole serialized component.
            tag.putString("CustomName", customName.getString());
        }
        tag.putBoolean("CustomNameVisible", customNameVisible);
        tag.putBoolean("Silent", silent);
        tag.putBoolean("NoGravity", noGravity);
        tag.putBoolean("Invisible", invisible);
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : tags) {
                list.add(StringTag.valueOf(t));
            }
            tag.put("Tags", list);
        }
        if (persistentData != null) {
            tag.put("NeoForgeData", persistentData.copy());
        }
        CompoundTag attached = saveAttachments();
        if (!attached.isEmpty()) {
            tag.put("neoforge:attachments", attached);
        }
        addAdditionalSaveData(tag);
        if (isVehicle()) {
            ListTag list = new ListTag();
            for (Entity p : passengers) {
                CompoundTag pt = new CompoundTag();
                if (p.saveAsPassenger(pt)) {
                    list.add(pt);
                }
            }
            tag.put("Passengers", list);
        }
        return tag;
    }

    private static ListTag doubles(double... values) {
        ListTag list = new ListTag();
        for (double v : values) {
            list.add(net.minecraft.nbt.DoubleTag.valueOf(v));
        }
        return list;
    }

    public boolean save(CompoundTag tag) {
        if (isPassenger()) {
            return false;
        }
        return saveAsPassenger(tag);
    }

    public boolean saveAsPassenger(CompoundTag tag) {
        if (removalReason != null && !removalReason.shouldSave() || !type.canSerialize()) {
            return false;
        }
        tag.putString("id", type.getKeyString());
        saveWithoutId(tag);
        return true;
    }

    public void load(CompoundTag tag) {
        ListTag pos = tag.getList("Pos", 6);
        ListTag motion = tag.getList("Motion", 6);
        if (pos.size() == 3) {
            setPos(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
        }
        if (motion.size() == 3) {
            setDeltaMovement(motion.getDouble(0), motion.getDouble(1), motion.getDouble(2));
        }
        setYRot(tag.getFloat("YRot"));
        setXRot(tag.getFloat("XRot"));
        setOldPosAndRot();
        fallDistance = tag.getFloat("FallDistance");
        remainingFireTicks = tag.getInt("Fire");
        onGround = tag.getBoolean("OnGround");
        invulnerable = tag.getBoolean("Invulnerable");
        if (tag.contains("UUID")) {
            uuid = UUID.fromString(tag.getString("UUID"));
        }
        customName = tag.contains("CustomName") ? Component.literal(tag.getString("CustomName")) : null;
        customNameVisible = tag.getBoolean("CustomNameVisible");
        silent = tag.getBoolean("Silent");
        noGravity = tag.getBoolean("NoGravity");
        invisible = tag.getBoolean("Invisible");
        tags.clear();
        ListTag list = tag.getList("Tags", 8);
        for (int i = 0; i < list.size(); i++) {
            tags.add(list.getString(i));
        }
        if (tag.contains("NeoForgeData")) {
            persistentData = tag.getCompound("NeoForgeData").copy();
        }
        if (tag.contains("neoforge:attachments")) {
            attachments.clear();
            savedAttachments = tag.getCompound("neoforge:attachments").copy();
        }
        readAdditionalSaveData(tag);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", x=" + Math.round(x * 100) / 100.0
                + ", y=" + Math.round(y * 100) / 100.0 + ", z=" + Math.round(z * 100) / 100.0 + "]";
    }

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() {
            return destroy;
        }

        public boolean shouldSave() {
            return save;
        }
    }

    @FunctionalInterface
    public interface MoveFunction {
        void accept(Entity entity, double x, double y, double z);
    }
}
