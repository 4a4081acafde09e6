/*
 * Moves a ship built from many blocks as one entity. A map from local positions to block states is
 * shifted and turned around the entity's position. The side that drives each tick runs drive and
 * settle and then sends its pose. That side is the pilot's client, or the server when no player
 * steers. Other clients either replay the pilot's poses or ease toward the server position and the
 * synced yaw. Clicks on local cells go through use to storage, doors, rigging, anchor or helm.
 * Synced entity data carries the shared state: woods, doors, sails, anchor, rudder, wind and rest
 * height. Blocks, storages and beds go to NBT, and the block list goes once in spawn data.
 */
package com.dornetor.mod.ship;

import com.dornetor.mod.FoxBlocks;
import com.dornetor.mod.FoxEntities;
import com.dornetor.mod.entity.KrakenEvent;
import com.dornetor.mod.inventory.BarrelLinks;
import com.dornetor.mod.network.ShipPosePackets;
import com.dornetor.mod.server.map.MapPresence;
import com.dornetor.mod.story.StoryNet;
import com.dornetor.mod.story.server.StoryServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Le navire : une entité qui porte la liste des blocs qui le composent (positions locales)
 * et les déplace d'un seul tenant. Le joueur qui prend la barre monte dessus.
 */
public class ShipEntity extends Entity implements net.neoforged.neoforge.entity.IEntityWithComplexSpawn {

    /**
     * Les blocs du navire, repérés par leur position locale.
     */
    final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
    /**
     * Containers for chests and barrels, keyed by local cell. storageFor creates them on first
     * use. They are saved with 27 slots and always reloaded with 27 slots.
     */
    final Map<BlockPos, SimpleContainer> storages = new HashMap<>();
    final Map<BlockPos, int[]> furnaces = new HashMap<>();
    /**
     * Maps a player UUID to a local bed cell. On load, each entry also records this ship's UUID in
     * ShipStations.RESPAWN for that player.
     */
    final Map<UUID, BlockPos> beds = new HashMap<>();

    /** Les blocs courants du navire (bois appliqués). */
    public Map<BlockPos, BlockState> blocks() {
        // Returns the map the entity itself uses, not a copy.
        return blocks;
    }

    /**
     * Local cell of the helm block. setStructure sets it to the last helm block in iteration
     * order, and it stays ZERO when there is none. Riders are placed and dismounted one block
     * behind it along local z.
     */
    BlockPos helm = BlockPos.ZERO;
    /**
     * When set and no player rides, drive steers with aiTurn as the turn input. setAiHelm always
     * resets aiTurn to 0.
     */
    boolean aiHelm;
    float aiTurn;
    /** Vitesse de lacet visée quand l'IA tient la barre ; NaN = barre normale. */
    public float introTurn = Float.NaN;
    /** Plafond de vitesse ; NaN = vitesse normale. */
    public float introMax = Float.NaN;

    // --- Route scriptée ---
    // Le navire suit une courbe de Catmull-Rom, le cap tourné vers un point un peu en avant.
    // null = pas de route.
    private List<net.minecraft.world.phys.Vec3> scriptPts;
    /**
     * scriptLen[i] is the distance from the first densified point to point i. So scriptLen[0] is 0
     * and the last entry is the total route length.
     */
    private double[] scriptLen;  // distance cumulée le long de la polyline (densifiée)
    /**
     * Distance travelled along the route. scriptStep never lets it pass the total length.
     */
    private double scriptS;
    /** Vitesse de croisière le long de la route scriptée. */
    public float scriptSpeed = 0.30F;
    /** Route scriptée terminée ? */
    public boolean scriptDone;
    // --- Glissé scripté : déplacement lissé (smoothstep) vers un point, cap interpolé.
    //     null = pas de glissé. ---
    private net.minecraft.world.phys.Vec3 glideFrom, glideTo;
    /**
     * Start and target headings of a glide. The target is stored unwrapped so that the lerp turns
     * the short way.
     */
    private float glideYaw0, glideYaw1;
    /**
     * glideT counts ticks done out of glideN.
     */
    private int glideT, glideN;
    private Runnable glideEnd;

    /**
     * True from glideTo until the last glideStep clears the target.
     */
    public boolean gliding() { return glideTo != null; }

    /** Glisse le navire jusqu'à (x,z) avec le cap {@code yaw} (y gardé) en {@code ticks} ticks (10 au moins). */
    public void glideTo(net.minecraft.world.phys.Vec3 to, float yaw, int ticks, Runnable onEnd) {
        // Position and heading are captured now, so the glide always starts from where the ship is
        // when it is called.
        glideFrom = position();
        glideTo = to;
        glideYaw0 = getYRot();
        // Adding the wrapped difference picks the shortest turn. For example, from 170° toward
        // -170° the difference wraps to 20°, so glideYaw1 is 190° and the ship turns 20° rather
        // than 340°.
        glideYaw1 = glideYaw0 + net.minecraft.util.Mth.wrapDegrees(yaw - glideYaw0);
        glideT = 0;
        // There are at least 10 ticks, which also keeps the division in glideStep away from zero.
        glideN = Math.max(10, ticks);
        glideEnd = onEnd;
        // Clearing the route means a finished glide does not hand control back to an old route.
        scriptPts = null;  // annule une route éventuelle
    }

    /**
     * One glide tick. The linear fraction f goes through smoothstep, so the ship starts and stops
     * gently. For example, f = 0.25 gives e = 0.15625 and f = 0.5 gives e = 0.5. y is never
     * changed.
     */
    private void glideStep() {
        glideT++;
        float f = Math.min(1f, (float) glideT / glideN);
        float e = f * f * (3f - 2f * f);  // smoothstep
        double x = net.minecraft.util.Mth.lerp(e, glideFrom.x, glideTo.x);
        double z = net.minecraft.util.Mth.lerp(e, glideFrom.z, glideTo.z);
        float yaw = net.minecraft.util.Mth.lerp(e, glideYaw0, glideYaw1);
        // yawVel/speed déduits du mouvement
        yawVel = net.minecraft.util.Mth.wrapDegrees(yaw - getYRot());
        speed = (float) Math.hypot(x - getX(), z - getZ());
        setYRot(yaw);
        setPos(x, getY(), z);
        // The target and callback are cleared before the callback runs. The callback can then
        // start a new glide or route without it being wiped afterwards.
        if (glideT >= glideN) {
            Runnable cb = glideEnd;
            glideTo = null;
            glideEnd = null;
            speed = 0f;
            yawVel = 0f;
            if (cb != null) cb.run();
        }
    }

    /** Trace une route lissée (Catmull-Rom) sur les points XZ donnés ; 1re/dernière répétées en extrémités. */
    public void followPath(List<net.minecraft.world.phys.Vec3> pts, float speed) {
        // Densifies the control points into a Catmull-Rom polyline in the XZ plane and restarts
        // travel from its start. pts must not be empty, because the last point is always read. A
        // single point gives a one-point route that scriptStep ends at once.
        List<net.minecraft.world.phys.Vec3> d = new ArrayList<>();
        int n = pts.size();
        // Each pair p1→p2 is one curve segment. The neighbours are clamped at the ends, so the
        // first segment uses p1 as p0 and the last uses p2 as p3.
        for (int i = 0; i + 1 < n; i++) {
            net.minecraft.world.phys.Vec3 p0 = pts.get(Math.max(0, i - 1)), p1 = pts.get(i),
                    p2 = pts.get(i + 1), p3 = pts.get(Math.min(n - 1, i + 2));
            // Samples per segment keep about 1.5 blocks between steps, with at least two. For
            // example, a 9-block segment gives 6 samples, while 2 blocks gives int(1.33) = 1,
            // raised to 2.
            int sub = Math.max(2, (int) (p1.distanceTo(p2) / 1.5));  // ~1.5 bloc entre pas
            for (int k = 0; k < sub; k++) {
                // t runs over [0, 1) only, so a point shared by two segments is never added twice.
                // The route's last point is added after the loop.
                double t = (double) k / sub, t2 = t * t, t3 = t2 * t;
                // This is the uniform Catmull-Rom cubic. At t = 0 it gives exactly p1, so the
                // curve passes through every control point. y is set to 0 because only XZ is
                // followed.
                double x = 0.5 * (2 * p1.x + (-p0.x + p2.x) * t + (2 * p0.x - 5 * p1.x + 4 * p2.x - p3.x) * t2
                        + (-p0.x + 3 * p1.x - 3 * p2.x + p3.x) * t3);
                double z = 0.5 * (2 * p1.z + (-p0.z + p2.z) * t + (2 * p0.z - 5 * p1.z + 4 * p2.z - p3.z) * t2
                        + (-p0.z + 3 * p1.z - 3 * p2.z + p3.z) * t3);
                d.add(new net.minecraft.world.phys.Vec3(x, 0, z));
            }
        }
        d.add(new net.minecraft.world.phys.Vec3(pts.get(n - 1).x, 0, pts.get(n - 1).z));
        double[] len = new double[d.size()];
        // Running total of segment lengths. For example, points 1.5 blocks apart give 0, 1.5, 3.0
        // and so on.
        for (int i = 1; i < d.size(); i++) len[i] = len[i - 1] + d.get(i).distanceTo(d.get(i - 1));
        scriptPts = d;
        scriptLen = len;
        scriptS = 0;
        scriptSpeed = speed;
        scriptDone = false;
    }

    /**
     * Maps an arc length to a point. It clamps to the ends, binary-searches the segment that
     * contains s, and interpolates linearly inside it.
     */
    private net.minecraft.world.phys.Vec3 scriptAt(double s) {
        int n = scriptPts.size();
        if (s <= 0) return scriptPts.get(0);
        if (s >= scriptLen[n - 1]) return scriptPts.get(n - 1);
        int lo = 0, hi = n - 1;
        // The loop keeps scriptLen[lo] <= s < scriptLen[hi] and ends when lo and hi are next to
        // each other.
        while (hi - lo > 1) { int m = (lo + hi) >>> 1; if (scriptLen[m] <= s) lo = m; else hi = m; }
        double seg = scriptLen[hi] - scriptLen[lo];
        // Two identical points give a zero-length segment. t is then 0 instead of a division by
        // zero.
        double t = seg < 1e-6 ? 0 : (s - scriptLen[lo]) / seg;
        net.minecraft.world.phys.Vec3 a = scriptPts.get(lo), b = scriptPts.get(hi);
        return new net.minecraft.world.phys.Vec3(a.x + (b.x - a.x) * t, 0, a.z + (b.z - a.z) * t);
    }

    /** Avance sur la route (y gardé), le cap tournant d'au plus 2,2° par tick. */
    private void scriptStep() {
        // Arrival counts as within 0.02 blocks of the end. It sets scriptDone and stops speed and
        // turning, but keeps the route.
        double total = scriptLen[scriptLen.length - 1];
        double left = total - scriptS;
        if (left <= 0.02) {
            scriptDone = true;
            speed = 0;
            yawVel = 0;
            return;
        }
        // allure : douce, encore plus lente au départ et à l'approche de l'arrivée
        double v = scriptSpeed * net.minecraft.util.Mth.clamp(left / 14.0, 0.12, 1.0)
                * net.minecraft.util.Mth.clamp(scriptS / 6.0 + 0.25, 0.25, 1.0);
        // Pace is scriptSpeed times two factors. The end factor clamp(left / 14, 0.12, 1) slows
        // the last 14 blocks. The start factor clamp(s / 6 + 0.25, 0.25, 1) reaches full speed
        // after 4.5 blocks. For example, at speed 0.30 the first tick moves 0.075.
        scriptS = Math.min(total, scriptS + v);
        net.minecraft.world.phys.Vec3 p = scriptAt(scriptS);
        // Heading aims 2.5 blocks ahead. Near the end that point clamps onto the last one, so the
        // direction can shrink to nothing, which the check below handles.
        net.minecraft.world.phys.Vec3 ahead = scriptAt(scriptS + 2.5);
        double dx = ahead.x - p.x, dz = ahead.z - p.z;
        float yaw = getYRot();
        if (dx * dx + dz * dz > 1e-4) {
            // atan2(-dx, dz) is the yaw whose forward vector (-sin, cos) points along (dx, dz).
            // This is the same convention drive uses, with yaw 0 facing +z.
            float want = (float) Math.toDegrees(Math.atan2(-dx, dz));
            // virage doux : tourne progressivement vers le cap demandé (jamais de lacet serré)
            yaw += net.minecraft.util.Mth.clamp(net.minecraft.util.Mth.wrapDegrees(want - yaw), -2.2f, 2.2f);
        }
        // The heading may lag the curve by up to 2.2° per tick, while the position always sits
        // exactly on it.
        yawVel = net.minecraft.util.Mth.wrapDegrees(yaw - getYRot());
        speed = (float) v;
        setYRot(yaw);
        // y is kept, so the ship's height stays with settle and its other callers.
        setPos(p.x, getY(), p.z);
    }

    /** Un coup qui fait vaciller le navire — envoyé aussi au pilote. */
    public void jolt(float yawDeg, float speedMul) {
        // Adds a heading kick and scales speed.
        yawVel += yawDeg;
        speed *= speedMul;
        // The pilot's client computes the motion, so on the server the same jolt is also sent to
        // the controlling player as a JSON text message.
        if (!level().isClientSide && getControllingPassenger() instanceof ServerPlayer sp) {
            StoryNet.send(sp, "ship.jolt", "{\"id\":" + getId() + ",\"y\":" + yawDeg + ",\"s\":" + speedMul + "}");
        }
    }

    /** Applique un à-coup (vaciller) localement. */
    public void applyJolt(float yawDeg, float speedMul) {
        // Same effect as jolt, but nothing is sent. It is the local half that runs where the ship
        // is actually driven.
        yawVel += yawDeg;
        speed *= speedMul;
    }

    /** Un navire pirate détruit libère son équipage. */
    @Override
    public void remove(Entity.RemovalReason reason) {
        // Crews are disbanded only on the server and only for reasons that destroy the entity, not
        // for unloading.
        if (!level().isClientSide && reason.shouldDestroy() && PirateCrew.isPirate(this)) {
            PirateCrew.disband(this);
        }
        super.remove(reason);
    }

    /** Identifiant du plan dont vient le bateau. */
    String planId = "chaloupe";
    /** Le propriétaire du bateau. */
    UUID owner;
    /** Le point d'amarrage du bateau ; null sur les vieux bateaux. */
    BlockPos dock;
    /** Rayon horizontal du navire (recalculé à la pose des blocs). */
    float radius = 6f;
    double[] itemPose;

    /**
     * True when ShipRigging found at least one mast in the last setStructure. Sail logic in drive
     * needs this and a non-motor plan.
     */
    boolean sails;

    /** Vitesse courante vers l'avant. */
    float speed;

    /** Dommages (voir {@link ShipDamage}). */
    private final ShipDamage damage = new ShipDamage(this);

    /** Le pont (voir {@link ShipDeck}). */
    private final ShipDeck deck = new ShipDeck(this);

    public ShipDeck deck() { return deck; }

    public ShipDamage damage() {
        return damage;
    }

    /** Dernier tick client où le navire a été mis à jour. */
    public int tickedAt = Integer.MIN_VALUE;

    /** Poses reçues d'un pilote, rejouées chez les autres clients. */
    private final ShipPlayback playback = new ShipPlayback();

    /** Pose reçue d'un pilote : ignorée si l'on conduit soi-même. */
    public void poseReceived(ShipPosePackets.Down p) {
        // The pilot already has its own pose. The echo relayed by the server would only pull it
        // backwards.
        if (isControlledByLocalInstance()) return; // on est le pilote : on n'écoute que soi-même
        // The local client tick is passed so the playback can time the poses against this client's
        // clock.
        playback.add(p.source(), p.stamp(), p.x(), p.y(), p.z(), p.yaw(), ShipCollisions.clientTick);
    }

    /** Pose envoyée par le pilote : retransmise à tous les joueurs qui suivent le navire,
     *  avec la barre et la vitesse de lacet. */
    public void poseFromDriver(ServerPlayer p, ShipPosePackets.Up u) {
        // Accepted only from the player who is steering right now, and only with finite
        // coordinates and yaw. Anything else is dropped without a reply.
        if (getControllingPassenger() != p || !Double.isFinite(u.x()) || !Double.isFinite(u.z())
                || !Float.isFinite(u.yaw())) return;
        // Relays the pose with the pilot's entity id as the source. Server-driven poses use -1
        // instead.
        PacketDistributor.sendToPlayersTrackingEntity(this,
                new ShipPosePackets.Down(getId(), p.getId(), u.stamp(), u.x(), u.y(), u.z(), u.yaw()));
        // La barre et la vitesse de virage du pilote, bornées ; valeurs non finies ignorées.
        if (Float.isFinite(u.rudder()) && Float.isFinite(u.yawVel())) {
            // Rudder is clamped to [-1, 1] and turn rate to ±8 degrees per tick before they reach
            // the other clients.
            entityData.set(DATA_RUDDER, net.minecraft.util.Mth.clamp(u.rudder(), -1f, 1f));
            yawVel = net.minecraft.util.Mth.clamp(u.yawVel(), -8f, 8f);
            entityData.set(DATA_YAWVEL, yawVel);
        }
    }

    // --- interpolation du déplacement ---
    private int lerpSteps;
    /**
     * Target of the vanilla interpolation, used when no pilot poses are being replayed. lerpSteps
     * counts the ticks left to reach it.
     */
    private double lerpX, lerpY, lerpZ;
    private float lerpYRot;

    public ShipEntity(EntityType<? extends ShipEntity> type, Level level) {
        super(type, level);
        // Vanilla movement and collision are skipped. The ship moves only through setPos, against
        // the world tests in blockedAt and overlap.
        this.noPhysics = true;
        this.blocksBuilding = false;
    }

    /** Cases sèches à l'intérieur de la coque (voir {@link ShipDry}). */
    private java.util.Set<BlockPos> dryCells = java.util.Set.of();

    /**
     * Empty until setStructure computes the interior. Set.of() cannot be modified.
     */
    public java.util.Set<BlockPos> dryCells() {
        return dryCells;
    }

    /** Les planches de coque marquées dans le plan ; déduites du plan si elles manquent. */
    final Set<BlockPos> hullMarks = new HashSet<>();

    public Set<BlockPos> hullMarks() {
        return hullMarks;
    }

    /**
     * Fills hullMarks from the plan's hull list when it is empty. Plan positions become local by
     * subtracting the pivot, and only cells the ship really has are kept. tick calls this every 20
     * server ticks, so an unknown plan or an empty hull list is simply tried again.
     */
    private void ensureHullMarks() {
        if (!hullMarks.isEmpty()) return;
        ShipPlans.Plan p = ShipPlans.get(planId);
        if (p == null || p.hull().isEmpty()) return;
        for (BlockPos m : p.hull()) {
            BlockPos local = m.subtract(p.pivot());
            if (blocks.containsKey(local)) hullMarks.add(local);
        }
    }

    /** Les blocs tels que bâtis, avant toute conversion du bois. */
    final Map<BlockPos, BlockState> built = new LinkedHashMap<>();

    /** Incrémenté à chaque changement des blocs : le rendu se reconstruit. */
    public int blocksVersion;

    /** Vitesse de recul sous voile repliée. */
    private static final float REVERSE_SPEED = -0.04f;

    /** Blocs de contour testés pour les collisions (en cache). */
    private List<BlockPos> skin;

    /** Bois choisi par famille de blocs (synchronisé, sauvegardé). */
    public CompoundTag woods() {
        return entityData.get(DATA_WOODS);
    }

    /** Ce qui a été bâti (avant toute conversion). */
    public Map<BlockPos, BlockState> builtBlocks() {
        return built;
    }

    /** Change le bois d'une famille (null = bois d'origine) et reconvertit la coque. */
    public void setWood(String familyKey, String woodId) {
        // The tag is copied first. Synced data only sends a value that differs from the current
        // one, so changing the stored tag in place would never reach clients.
        CompoundTag t = woods().copy();
        if (woodId == null) t.remove(familyKey);
        else t.putString(familyKey, woodId);
        entityData.set(DATA_WOODS, t); // synchronise, et le callback côté client convertit
        // The server converts right away. Clients convert when the synced change reaches
        // onSyncedDataUpdated.
        applyWoods();
    }

    /** (Ré)applique les bois : repart des blocs bâtis puis convertit. */
    void applyWoods() {
        // Rebuilds every block from its built state. Repeated wood changes therefore never stack
        // on an already converted block.
        CompoundTag w = woods();
        for (BlockPos p : new ArrayList<>(blocks.keySet())) {
            // The first time a cell is seen, its current state becomes its built state. After that
            // the built copy is the source.
            BlockState orig = built.computeIfAbsent(p.immutable(), k -> blocks.get(p));
            String[] fam = WoodSwap.familyOf(orig);
            // getString returns an empty string for a missing key, so a family with no choice
            // keeps its built block.
            String to = fam == null ? null : w.getString(WoodSwap.key(fam));
            blocks.put(p, to == null || to.isEmpty() ? orig : WoodSwap.convert(orig, to));
        }
        // Renderers watch this counter.
        blocksVersion++; // force le rendu à se reconstruire
    }

    /**
     * While held at the dock, drive keeps speed and turn at zero, and settle moves five times
     * faster.
     */
    public boolean dockHold() {
        return entityData.get(DATA_DOCK_HOLD);
    }

    public void setDockHold(boolean on) {
        entityData.set(DATA_DOCK_HOLD, on);
    }

    /**
     * Stores the waterline height that settle steers toward.
     */
    public void dockY(double y) {
        entityData.set(DATA_REST_Y, (float) y);
    }

    public double restY() {
        // NaN means not yet fixed, and the current y is reported in its place.
        float r = entityData.get(DATA_REST_Y);
        return Float.isNaN(r) ? getY() : r;
    }

    /** Pose les blocs du navire : rayon, barre, voiles, cases sèches et dommages en découlent. */
    void setStructure(Map<BlockPos, BlockState> b) {
        // Replaces the whole structure. It resets built to the same blocks, so callers must apply
        // woods again afterwards. Reading saves and spawn data does this.
        blocks.clear();
        blocks.putAll(b);
        built.clear();
        built.putAll(b);
        // Radius is the largest horizontal distance to a block's outer corner, plus 0.5. For
        // example, a block at (3, 0, -4) gives hypot(3.5, 4.5) ≈ 5.70 and a radius of 6.20. The
        // starting value of 1 means the radius is never below 1.5.
        float r = 1f;
        for (BlockPos p : b.keySet()) {
            r = Math.max(r, (float) Math.hypot(Math.abs(p.getX()) + 0.5, Math.abs(p.getZ()) + 0.5));
            if (b.get(p).is(FoxBlocks.SHIP_HELM.get())) helm = p;
        }
        radius = r + 0.5f;
        // Sails, dry cells and damage data are all derived from the new map, so they never survive
        // a rebuild unchanged.
        sails = !ShipRigging.masts(b).isEmpty();
        dryCells = ShipDry.interior(blocks);
        damage.analyze(b);
    }

    public float radius() {
        return radius;
    }

    public BlockState blockAtLocal(double x, double y, double z) {
        // Blocks are centred on whole x and z, so adding 0.5 before flooring rounds to the nearest
        // cell. y is floored because a block spans [y, y+1). For example, x = 2.4 gives cell 2 and
        // x = 2.6 gives cell 3.
        return blocks.get(new BlockPos(Mth.floor(x + 0.5), Mth.floor(y), Mth.floor(z + 0.5)));
    }

    public static Vec3 toWorld(double ox, double oy, double oz, float yaw, double lx, double ly, double lz) {
        // This rotates by -yaw. With yaw 90, local (lx, lz) maps to world offset (-lz, lx), so
        // local +z becomes world -x. That matches the forward vector (-sin, cos) in drive.
        double a = Math.toRadians(-yaw);
        double c = Math.cos(a);
        double s = Math.sin(a);
        return new Vec3(ox + lx * c + lz * s, oy + ly, oz - lx * s + lz * c);
    }

    /**
     * This is the exact inverse of toWorld: it subtracts the origin and applies the transposed
     * rotation. toLocal(toWorld(l)) therefore gives l back, up to rounding.
     */
    public static Vec3 toLocal(double ox, double oy, double oz, float yaw, Vec3 w) {
        double a = Math.toRadians(-yaw);
        double c = Math.cos(a);
        double s = Math.sin(a);
        double dx = w.x - ox;
        double dz = w.z - oz;
        return new Vec3(dx * c - dz * s, w.y - oy, dx * s + dz * c);
    }

    public Vec3 toWorld(double lx, double ly, double lz) {
        return toWorld(getX(), getY(), getZ(), getYRot(), lx, ly, lz);
    }

    public Vec3 toLocal(Vec3 w) {
        return toLocal(getX(), getY(), getZ(), getYRot(), w);
    }

    public static Vec3 rotate(Vec3 v, float yaw, boolean toWorld) {
        // Rotation only, with no translation. toWorld = true gives the same turn as toWorld, and
        // false gives the same as toLocal.
        double a = Math.toRadians(toWorld ? (double) -yaw : yaw);
        double c = Math.cos(a);
        double s = Math.sin(a);
        return new Vec3(v.x * c + v.z * s, v.y, -v.x * s + v.z * c);
    }

    @Override
    public LivingEntity getControllingPassenger() {
        // Only a player can steer. Any other first passenger leaves the ship without a controller.
        return getFirstPassenger() instanceof Player p ? p : null;
    }

    @Override
    public void tick() {
        if (level().isClientSide) {
            // Client pitch eases 25% of the way toward the synced value each tick. For example,
            // going toward 4° from 0° gives 1, 1.75, 2.31 and so on. pitchO keeps the previous
            // value for the partial-tick lerp.
            pitchO = pitchC;
            pitchC += (entityData.get(DATA_PITCH) - pitchC) * 0.25f;
        }
        // The pose before the tick is needed to detect motion for ice breaking and the yaw change
        // passed to the rider.
        double px = getX();
        getY();
        double pz = getZ();
        float pyaw = getYRot();
        super.tick();
        if (!level().isClientSide && tickCount % 20 == 0) ensureHullMarks();
        if (!level().isClientSide) ShipStations.tick(this);
        // By vanilla's rule, a player-steered ship is local only on that player's client, and an
        // unsteered ship is local on the server. When this client first takes control, it starts
        // from the synced rudder and turn rate so the wheel does not jump.
        boolean local = isControlledByLocalInstance();
        // Prise de main locale : on repart de la barre et du lacet synchronisés.
        if (local && !wasLocal && level().isClientSide) {
            rudderLocal = entityData.get(DATA_RUDDER);
            yawVel = entityData.get(DATA_YAWVEL);
        }
        wasLocal = local;
        if (local) {
            // Any pending vanilla interpolation is dropped so it cannot pull the driven ship back.
            lerpSteps = 0;
            // Moves the packet position codec's base to the current position.
            syncPacketPositionCodec(getX(), getY(), getZ());
            drive();
            settle();
            // The driver does not replay poses, so stale queued poses are discarded.
            playback.reset();
            if (level().isClientSide) {
                // The client pilot sends its pose with its tick as the stamp, and the server
                // validates it in poseFromDriver. When the server drives, it broadcasts directly
                // with source -1.
                PacketDistributor.sendToServer(new ShipPosePackets.Up(getId(), tickCount, getX(), getY(), getZ(),
                        getYRot(), rudderLocal, yawVel));
            } else {
                PacketDistributor.sendToPlayersTrackingEntity(this,
                        new ShipPosePackets.Down(getId(), -1, tickCount, getX(), getY(), getZ(), getYRot()));
            }
        } else if (level().isClientSide && playback.active(ShipCollisions.clientTick)) {
            // This is a non-driving client replaying a pilot's poses. step can return null, and
            // then the pose is left unchanged for this tick.
            double[] q = playback.step(ShipCollisions.clientTick);
            if (q != null) {
                setPos(q[0], q[1], q[2]);
                setYRot(Mth.wrapDegrees((float) q[3]));
            }
            lerpSteps = 0;
        } else {
            // Vanilla path. lerpTo sets 3 steps, so k goes 1/3, then 1/2, then 1, and the third
            // tick lands exactly on the target. Yaw also eases toward the synced server yaw, by
            // 1/3 per tick when no lerp is pending.
            double k = lerpSteps > 0 ? 1.0 / lerpSteps : 1.0 / 3.0;
            if (lerpSteps > 0) {
                setPos(getX() + (lerpX - getX()) * k, getY() + (lerpY - getY()) * k, getZ() + (lerpZ - getZ()) * k);
                lerpSteps--;
            }
            if (level().isClientSide) {
                setYRot(getYRot() + Mth.wrapDegrees(entityData.get(DATA_YAW) - getYRot()) * (float) k);
            }
        }
        // The server publishes its yaw every tick. It publishes turn rate only when it drives,
        // because otherwise poseFromDriver has already set it from the pilot.
        if (!level().isClientSide) {
            entityData.set(DATA_YAW, getYRot());
            if (local) entityData.set(DATA_YAWVEL, yawVel);
        } else {
            // Client tick of the last update, compared against ShipCollisions.clientTick.
            tickedAt = ShipCollisions.clientTick;
        }
        ShipPlans.Plan plan = ShipPlans.get(planId);
        // Ice is broken only on the server, and only when the ship moved or turned this tick.
        if (plan != null && plan.icebreaker() && !level().isClientSide
                && (getX() != px || getZ() != pz || getYRot() != pyaw)) {
            breakIce();
        }
        if (plan != null && (plan.motor() || !plan.smoke().isEmpty()) && level().isClientSide) motorFx(plan);
        if (level().isClientSide && windActive()) windFx();
        // Kraken and pirate checks run every 400 ticks, 200 ticks apart, so one of them comes up
        // every 200 ticks.
        if (!level().isClientSide && tickCount % 400 == 0) KrakenEvent.shipTick(this, dock);
        if (!level().isClientSide && tickCount % 400 == 200) PirateEvent.shipTick(this, dock);
        // The first non-sinking server tick that finds no rest height adopts the current y as the
        // waterline.
        if (!level().isClientSide && Float.isNaN(entityData.get(DATA_REST_Y)) && !damage.sinking()) {
            entityData.set(DATA_REST_Y, (float) getY());
        }
        if (!level().isClientSide) {
            ShipRigging.tick(this);
            MapPresence.shipSeen(this);
            damage.tick();
        }
        // Pirate crew logic runs only while no player is steering.
        if (!level().isClientSide && PirateCrew.isPirate(this) && getControllingPassenger() == null) {
            PirateCrew.tick(this);
        }
        // Collects this tick's yaw change from any source: driving, playback or lerp.
        // positionRider applies it to the rider and then clears it.
        dYaw += Mth.wrapDegrees(getYRot() - pyaw);
        if (!damage.sinking()) ShipItems.carry(this);
        deck.tick();
    }

    /** Pilotage : glissé ou route scriptée, sinon barre du joueur ou de l'IA, voiles, ancre et collisions. */
    private void drive() {
        // Order of priority: a glide, then a scripted route (both server-only, and only while not
        // sinking), then a full stop while sinking or held at the dock, and only then steering.
        if (glideTo != null && !level().isClientSide && !damage.sinking()) {
            glideStep();
            return;
        }
        if (scriptPts != null && !level().isClientSide && !damage.sinking()) {
            scriptStep();
            return;
        }
        if (damage.sinking() || dockHold()) {
            speed = 0f;
            yawVel = 0f;
            return;
        }
        float fwd = 0f;
        float turn = 0f;
        if (getControllingPassenger() instanceof Player p) {
            // Forward input comes from the rider's forward/back keys. Strafe input is the rudder
            // command, so positive xxa raises the rudder, which lowers yaw through want below.
            fwd = p.zza;
            turn = p.xxa;
        } else if (aiHelm) {
            turn = aiTurn;
        }
        ShipPlans.Plan plan = ShipPlans.get(planId);
        // An unknown plan falls back to a top speed of 0.3 and a crew of 6.
        float max = plan == null ? 0.3f : plan.speed();
        int crew = plan == null ? 6 : plan.crew();
        int aboard = aboard();
        // Over the crew limit, forward input is ignored and speed decays by 10% per tick. The
        // pilot is told every 40 ticks.
        if (aboard > crew) {
            fwd = 0f;
            speed *= 0.9f;
            if (tickCount % 40 == 0 && getControllingPassenger() instanceof Player p1) {
                p1.displayClientMessage(Component.literal("§cTrop de monde à bord (" + aboard + " / "
                        + crew + ") : le bateau n'avance plus"), true);
            }
        }
        boolean krakenHeld = KrakenEvent.held(this);
        // A held ship gets a top speed of 0 here, and later a quarter of the turn rate.
        if (krakenHeld) {
            max = 0f;
            if (tickCount % 60 == 0 && getControllingPassenger() instanceof Player p1) {
                p1.displayClientMessage(Component.literal("§cLe kraken retient le navire !"), true);
            }
        }
        // A sailing ship (it has masts and no motor) gets its top speed scaled by the mean sail
        // deployment. For example, speed 0.3, deployment 0.5 and wind ×1.6 give 0.24.
        if (sails && (plan == null || !plan.motor())) {
            max *= deploy();
            if (deploy() < 0.02f && fwd > 0f && !anchored() && tickCount % 40 == 0
                    && getControllingPassenger() instanceof Player p1) {
                p1.displayClientMessage(Component.literal("§7La voile est repliée : hisse-la à une roulette du bastingage"),
                        true);
            }
        }
        max *= damage.speedFactor();
        boolean wind = windActive();
        if (wind) max *= 1.6f;
        if (!Float.isNaN(introMax)) max = Math.min(max, introMax);
        // A motor accelerates at 0.014 per tick and other plans at 0.008. A gust triples either
        // value.
        float accel = plan != null && plan.motor() ? 0.014f : 0.008f;
        if (wind) accel *= 3f;
        boolean sailing = sails && (plan == null || !plan.motor());
        if (sailing && fwd < 0f && deploy() >= 0.02f && !anchored() && tickCount % 40 == 0
                && getControllingPassenger() instanceof Player hp) {
            hp.displayClientMessage(Component.literal("§7Pour reculer, replie d'abord la voile (roulette du bastingage)"),
                    true);
        }
        float kick = 0f;
        // The anchor brakes by 10% per tick and snaps below 0.004. Its kick turns the ship away
        // from the side where the anchor was dropped, scaled by speed up to 4.5° at 0.3. An anchor
        // on the centreline follows the current turn direction, or +1 when the ship is not
        // turning.
        if (anchored()) {
            // L'ancre freine et fait virer le navire du côté opposé à l'ancre.
            float side = anchorSide();
            float dir = side != 0f ? -Math.signum(side) : yawVel != 0f ? Math.signum(yawVel) : 1f;
            kick = dir * Mth.clamp(Math.abs(speed) / 0.3f, 0f, 1f) * 4.5f;
            speed *= 0.9f;
            if (Math.abs(speed) < 0.004f) speed = 0f;
        } else if (sailing && deploy() < 0.02f && (fwd < 0f || speed < 0f)) {
            // Sail nearly furled and reversing: the ship backs up by 0.003 per tick down to -0.04.
            // Without a reverse command, negative speed climbs back to 0 by 0.004 per tick.
            if (fwd < 0f) speed = Math.max(REVERSE_SPEED, speed - 0.003f);
            else speed = Math.min(0f, speed + 0.004f);
        } else if (sailing) {
            // Under sail the ship moves without forward input. Acceleration is scaled by 0.4 + 0.6
            // × deployment, so half-set sails give 70% of it. Above the top speed it sheds 0.006
            // per tick.
            if (speed < max) speed = Math.min(max, speed + accel * (0.4f + 0.6f * deploy()));
            else speed = Math.max(max, speed - 0.006f);
            if (Math.abs(speed) < 0.002f && max < 0.002f) speed = 0f;
        } else {
            // Motor or oars: speed only rises on forward input. Reverse reaches -0.08 at 0.012 per
            // tick, coasting loses 1.5% per tick, and speed snaps to 0 under 0.002 with no input.
            if (fwd > 0f) speed = Math.min(max, speed + accel);
            if (speed > max) speed = Math.max(max, speed - 0.006f);
            else if (fwd < 0f) speed = Math.max(-0.08f, speed - 0.012f);
            else speed *= 0.985f;
            if (Math.abs(speed) < 0.002f && fwd == 0f) speed = 0f;
        }
        // Turn rate is 1.6° per tick at 0.12 speed or more. At rest it falls to 35%, so 0.56°,
        // which lets a stopped ship still turn.
        float rate = 1.6f * Mth.clamp(Math.abs(speed) / 0.12f, 0.35f, 1f);
        if (krakenHeld) rate *= 0.25f;
        // The client pilot uses its own rudder, and the server uses the synced one.
        float rudder = level().isClientSide ? rudderLocal : entityData.get(DATA_RUDDER);
        if (getControllingPassenger() instanceof Player || aiHelm) {
            // The rudder does not return to centre on its own: it moves 0.03 per tick of input.
            // When a step would cross zero, it stops at 0 and ignores input for 8 ticks. For
            // example, 0.02 with input -1 gives 0 and a hold.
            if (centerHold > 0) {
                centerHold--;
            } else if (turn != 0f) {
                // En passant par le centre, la barre y marque un temps d'arrêt.
                float next = Mth.clamp(rudder + turn * 0.03f, -1f, 1f);
                if (rudder != 0f && Math.signum(next) != Math.signum(rudder)) {
                    next = 0f;
                    centerHold = 8;
                }
                rudder = next;
            }
        }
        if (level().isClientSide) rudderLocal = rudder;
        else entityData.set(DATA_RUDDER, rudder);
        // Target turn rate. The AI's intro turn rate replaces rudder steering but keeps the anchor
        // kick.
        float want = -rudder * rate + kick;
        if (aiHelm && !Float.isNaN(introTurn)) want = introTurn + kick;
        // Turn rate closes 6% of the gap per tick, or 5% when easing back to 0, and snaps to 0
        // below 0.01.
        yawVel += (want - yawVel) * (want == 0f ? 0.05f : 0.06f);
        if (want == 0f && Math.abs(yawVel) < 0.01f) yawVel = 0f;
        float yaw = getYRot() + yawVel;
        double r = Math.toRadians(yaw);
        // Forward is (-sin, cos) of the new yaw, scaled by speed. Negative speed moves astern.
        Vec3 mv = new Vec3(-Math.sin(r) * speed, 0.0, Math.cos(r) * speed);
        // The proposed pose is tested before anything moves, so a refused step leaves the position
        // unchanged.
        BlockPos contact = blockedAt(getX() + mv.x, getZ() + mv.z, yaw);
        // Déjà coincé : on laisse passer tout mouvement qui n'aggrave pas le chevauchement.
        if (contact != null && blockedAt(getX(), getZ(), getYRot()) != null
                && overlap(getX() + mv.x, getZ() + mv.z, yaw) <= overlap(getX(), getZ(), getYRot())) {
            // A ship that is already stuck may still make any move that does not raise the number
            // of overlapping contour blocks. Without this it could never get free.
            contact = null;
        }
        if (contact != null) {
            float top = plan == null ? 0.3f : plan.speed();
            // Impacts above 0.05 speed deal damage. Force is speed over the plan's top speed. For
            // example, 0.24 against 0.3 gives 0.8. A client pilot passes the impact to
            // ShipNet.sendRam, and the server applies it directly.
            if (Math.abs(speed) > 0.05f) {
                float force = Math.abs(speed) / Math.max(0.05f, top);
                if (!level().isClientSide) damage.ram(contact, force);
                else ShipNet.sendRam(this, contact, force);
            }
            // A blocked ship stops dead. It keeps its new heading only if that heading is free at
            // the current position, and otherwise stops turning.
            speed = 0f;
            if (!blocked(getX(), getZ(), yaw)) setYRot(yaw);
            else yawVel = 0f;
            return;
        }
        setYRot(yaw);
        setPos(getX() + mv.x, getY(), getZ() + mv.z);
    }

    private boolean blocked(double x, double z, float yaw) {
        return blockedAt(x, z, yaw) != null;
    }

    /** Premier bloc de contour qui heurte le monde à cette pose (la glace ne gêne pas un brise-glace). */
    private BlockPos blockedAt(double x, double z, float yaw) {
        // Tests each contour block at mid-height in the world. Air, blocks with an empty collision
        // shape, and ice for an icebreaker plan let the ship through. It returns the first local
        // cell that hits, in contour order.
        ShipPlans.Plan plan = ShipPlans.get(planId);
        boolean ice = plan != null && plan.icebreaker();
        for (BlockPos o : skin()) {
            Vec3 w = toWorld(x, getY(), z, yaw, o.getX(), o.getY() + 0.5, o.getZ());
            BlockPos bp = BlockPos.containing(w);
            BlockState s = level().getBlockState(bp);
            if (s.isAir() || ice && s.is(BlockTags.ICE) || s.getCollisionShape(level(), bp).isEmpty()) continue;
            return o;
        }
        return null;
    }

    /** Nombre de blocs de contour qui chevauchent le monde à cette pose. */
    private int overlap(double x, double z, float yaw) {
        // Counts contour blocks that sit inside solid world blocks. Ice is never counted here,
        // whatever the plan.
        int n = 0;
        for (BlockPos o : skin()) {
            BlockPos bp = BlockPos.containing(toWorld(x, getY(), z, yaw, o.getX(), o.getY() + 0.5, o.getZ()));
            BlockState s = level().getBlockState(bp);
            if (!s.isAir() && !s.is(BlockTags.ICE) && !s.getCollisionShape(level(), bp).isEmpty()) n++;
        }
        return n;
    }

    /**
     * Block count when the contour was last built. A change in size rebuilds the cache.
     */
    private int skinKey = -1;
    /**
     * A ship with this tag refuses every click in use.
     */
    public static final String SCRIPTED_TAG = "dornetor_scripte";
    /**
     * A ship with this tag refuses its anchor and helm to players.
     */
    public static final String INTRO_TAG = "dornetor_intro_tempete";

    /** Blocs solides du bas de la coque (y ≤ 2) et des flancs. */
    private List<BlockPos> skin() {
        // Contour blocks are solid blocks that are either in the three lowest layers (y ≤ 2) or
        // missing a neighbour on some horizontal side.
        if (skin != null && skinKey == blocks.size()) return skin;
        List<BlockPos> l = new ArrayList<>();
        for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
            BlockPos o = e.getKey();
            BlockState st = e.getValue();
            // Collision is judged from the state alone, at ZERO in an empty getter, because these
            // are ship blocks and not world blocks.
            if (st == null || st.isAir() || st.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).isEmpty()) continue;
            boolean side = !blocks.containsKey(o.east()) || !blocks.containsKey(o.west())
                    || !blocks.containsKey(o.north()) || !blocks.containsKey(o.south());
            // For example, a block at y 5 with all four side neighbours is skipped, while the same
            // block on the rail edge is kept.
            if (o.getY() > 2 && !side) continue;
            l.add(o.immutable());
        }
        skin = l;
        skinKey = blocks.size();
        return l;
    }

    /** Écart de la barre et rotation cumulée à reporter sur le passager ; vitesse de lacet. */
    private float dYaw, yawVel;

    /** Barre du pilote côté client. */
    private float rudderLocal;
    /** Contrôlé localement au tick précédent. */
    private boolean wasLocal;
    /**
     * Ticks left during which rudder input is ignored after the rudder reached centre.
     */
    private int centerHold;

    /**
     * Counts players on board. The rider always counts. Other players must be within radius + 3
     * blocks, between -0.5 and 26 local height, and have a ship block at or up to three cells
     * below their feet. For example, feet at local y 3.0 check y 3, 2, 1 and 0.
     */
    public int aboard() {
        int n = 0;
        for (Player p : level().players()) {
            // Spectators never count.
            if (p.isSpectator() || p.distanceToSqr(this) > (radius + 3) * (radius + 3)) continue;
            if (p.getVehicle() == this) { n++; continue; } // à la barre
            net.minecraft.world.phys.Vec3 l = toLocal(p.position());
            if (l.y < -0.5 || l.y > 26) continue;
            int bx = net.minecraft.util.Mth.floor(l.x + 0.5), bz = net.minecraft.util.Mth.floor(l.z + 0.5);
            int by = net.minecraft.util.Mth.floor(l.y);
            for (int y = by; y >= by - 3; y--) {
                if (blocks.containsKey(new BlockPos(bx, y, bz))) { n++; break; }
            }
        }
        return n;
    }

    /**
     * For each low block (y ≤ 2), checks the world cell at the block and 1.2 blocks further along
     * local +z. Any ice found becomes water, with flag 3 so neighbours update and clients receive
     * the change.
     */
    private void breakIce() {
        for (BlockPos o : blocks.keySet()) {
            if (o.getY() > 2) continue;
            for (double ahead : new double[] {0.0, 1.2}) {
                BlockPos bp = BlockPos.containing(toWorld(o.getX(), o.getY() + 0.5, o.getZ() + ahead));
                BlockState s = level().getBlockState(bp);
                if (s.is(BlockTags.ICE)) {
                    level().levelEvent(net.minecraft.world.level.block.LevelEvent.PARTICLES_DESTROY_BLOCK,
                            bp, Block.getId(s));
                    level().setBlock(bp, Blocks.WATER.defaultBlockState(), 3);
                }
            }
        }
    }

    /** Fumée des cheminées du plan et remous à l'arrière d'un navire à moteur en marche (client). */
    private void motorFx(ShipPlans.Plan plan) {
        // The ship counts as moving above 0.04 blocks per tick, since 0.0016 is 0.04². Each smoke
        // point fires with a 70% chance per tick when moving and 20% when idle. Plan coordinates
        // become local by subtracting the pivot.
        double vx = getX() - xo;
        double vz = getZ() - zo;
        boolean moving = vx * vx + vz * vz > 0.0016;
        for (BlockPos sp : plan.smoke()) {
            if (random.nextFloat() > (moving ? 0.7f : 0.2f)) continue;
            BlockPos l = sp.subtract(plan.pivot());
            net.minecraft.world.phys.Vec3 w = toWorld(l.getX(), l.getY(), l.getZ());
            level().addParticle(net.minecraft.core.particles.ParticleTypes.CAMPFIRE_COSY_SMOKE,
                    w.x, w.y, w.z, (random.nextDouble() - 0.5) * 0.01, 0.05 + random.nextDouble() * 0.03,
                    (random.nextDouble() - 0.5) * 0.01);
        }
        // A running motor sends three splash-and-bubble particles per tick. They come from 0.8
        // blocks past the rearmost local z, across ±1 block.
        if (moving && plan.motor()) {
            int minZ = Integer.MAX_VALUE;
            for (BlockPos o : blocks.keySet()) minZ = Math.min(minZ, o.getZ());
            for (int i = 0; i < 3; i++) {
                net.minecraft.world.phys.Vec3 w = toWorld((random.nextDouble() - 0.5) * 2, 0.9, minZ - 0.8);
                level().addParticle(net.minecraft.core.particles.ParticleTypes.SPLASH, w.x, w.y, w.z, 0, 0.1, 0);
                level().addParticle(net.minecraft.core.particles.ParticleTypes.BUBBLE_POP, w.x, w.y, w.z, 0, 0.02, 0);
            }
        }
    }

    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        // Pendant la relecture des poses d'un pilote, on ignore les positions de vanille.
        if (playback.active(ShipCollisions.clientTick)) return;
        // The step count from vanilla is ignored. Every update is always reached in 3 ticks, as
        // the lerp path in tick expects. During pose playback vanilla targets are ignored
        // altogether.
        this.lerpX = x;
        this.lerpY = y;
        this.lerpZ = z;
        this.lerpYRot = yRot;
        this.lerpSteps = 3;
    }

    /** Cibles d'interpolation. */
    public double lerpTargetX() { return lerpSteps > 0 ? lerpX : getX(); }
    /**
     * Targets report the current position when no lerp is pending. Yaw reports the server's synced
     * heading to clients that are not driving.
     */
    public double lerpTargetY() { return lerpSteps > 0 ? lerpY : getY(); }
    public double lerpTargetZ() { return lerpSteps > 0 ? lerpZ : getZ(); }
    public float lerpTargetYRot() {
        // Pour un navire conduit ailleurs : le cap du serveur ; sinon le cap courant.
        if (level().isClientSide && !isControlledByLocalInstance())
            return entityData.get(DATA_YAW);
        return getYRot();
    }

    @Override
    protected void positionRider(Entity passenger, MoveFunction callback) {
        // The rider stands one block behind the helm along local z, 0.1 blocks up.
        if (!hasPassenger(passenger)) return;
        Vec3 w = toWorld(helm.getX(), helm.getY() + 0.1, helm.getZ() - 1.0);
        callback.accept(passenger, w.x, w.y, w.z);
        // Le passager tourne avec le navire.
        if (dYaw != 0) {
            passenger.setYRot(passenger.getYRot() + dYaw);
            passenger.setYHeadRot(passenger.getYHeadRot() + dYaw);
            if (passenger instanceof net.minecraft.world.entity.LivingEntity living) {
                living.yBodyRot += dYaw;
            }
            dYaw = 0;
        }
    }

    @Override
    public Vec3 getDismountLocationForPassenger(net.minecraft.world.entity.LivingEntity passenger) {
        // Same spot as the riding position, but without the 0.1 lift.
        return toWorld(helm.getX(), helm.getY(), helm.getZ() - 1.0);
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // Only one passenger at a time, and that is the one who can steer.
        return getPassengers().isEmpty();
    }

    @Override
    public boolean isPickable() {
        // The vanilla pick ray ignores the ship. Clicks reach it through use with a local cell.
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The argument is squared, so this means 512 blocks.
        return distance < 512 * 512;
    }

    @Override
    public boolean canBeCollidedWith() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean shouldRiderSit() {
        // non assis : le joueur reste debout à la barre
        return false;
    }

    /**
     * The culling box covers radius blocks on each horizontal side and 1 below to 22 above the
     * origin, so masts stay drawn.
     */
    @Override
    public net.minecraft.world.phys.AABB getBoundingBoxForCulling() {
        // boîte couvrant toute la coque et le gréement
        return new net.minecraft.world.phys.AABB(
                getX() - radius, getY() - 1, getZ() - radius,
                getX() + radius, getY() + 22, getZ() + radius);
    }

    /**
     * Clic d'un joueur sur la case locale {@code o} du navire.
     */
    void use(ServerPlayer player, BlockPos o) {
        // Handles a click on local cell o. The tag check comes first and blocks every action on
        // scripted ships.
        if (getTags().contains(SCRIPTED_TAG)) {
            player.displayClientMessage(Component
                    .literal("Léon tient la barre : laisse-toi porter")
                    .withStyle(net.minecraft.ChatFormatting.GOLD), true);
            return;
        }
        BlockState s = blocks.get(o);
        if (s == null) return;
        // Reach is measured to the cell centre: 64 is 8 squared.
        if (player.distanceToSqr(toWorld(o.getX(), o.getY() + 0.5, o.getZ())) > 64) return; // 8 blocs

        // Held items come before the clicked block. Planks only take over when repair succeeds,
        // and otherwise the click falls through.
        var hand = player.getMainHandItem();
        // Des planches en main : réparation d'une voie d'eau.
        if (hand.is(net.minecraft.tags.ItemTags.PLANKS) && damage.repair(player, o)) return;
        // The bailing bucket is used whatever cell was clicked.
        if (hand.getItem() instanceof BailingBucketItem) {
            ShipBailing.use(player, net.minecraft.world.InteractionHand.MAIN_HAND);
            return;
        }
        // A water bucket used to put out a fire comes back empty, except in creative mode.
        if (hand.is(net.minecraft.world.item.Items.WATER_BUCKET) && damage.extinguish(player, o)) {
            // Le seau revient vide en main.
            if (!player.getAbilities().instabuild) {
                player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND,
                        new net.minecraft.world.item.ItemStack(
                                net.minecraft.world.item.Items.BUCKET));
            }
            return;
        }
        if (s.is(Blocks.JUKEBOX)) {
            ShipMusic.use(this, player, o);
            return;
        }
        // Un poste de l'équipage peut prendre le clic.
        if (ShipStations.use(this, player, o, s)) return;
        // Crew stations get the click before doors and storage. A click on any part of a ship door
        // opens or closes the whole door.
        if (s.getBlock() instanceof ShipDoorBlock || s.getBlock() instanceof ShipDoorBlock.Part) { toggleDoor(o); return; }
        // Portes, trappes et portillons : ouvrables à la main (cf. openable).
        if (openable(s)) { toggleOpenable(o); return; }
        // Chests, barrels and ship barrels open storage. The sound plays at the clicked cell.
        boolean shipBarrel = ShipBarrelBlock.is(s);
        if (s.is(Blocks.BARREL) || s.is(Blocks.CHEST) || shipBarrel) {
            Vec3 bw = toWorld(o.getX(), o.getY() + 0.5, o.getZ());
            level().playSound(null, bw.x, bw.y, bw.z,
                    s.is(Blocks.CHEST) ? SoundEvents.CHEST_OPEN : SoundEvents.BARREL_OPEN,
                    SoundSource.BLOCKS, 0.6f, 0.95f + level().random.nextFloat() * 0.1f);
            // Des tonneaux de navire voisins s'ouvrent ensemble.
            java.util.List<BlockPos> g = shipBarrel
                    ? BarrelLinks.group(o, q ->
                            blocks.containsKey(q) && ShipBarrelBlock.is(blocks.get(q)))
                    : java.util.List.of(o.immutable());
            // Connected ship barrels open as one menu. It stays valid while the ship exists and
            // the player is within radius + 8.
            if (g.size() > 1) {
                BarrelLinks.open(player, g,
                        q -> storageFor(q, blocks.get(q)), o,
                        pl -> !isRemoved() && pl.distanceToSqr(this) < (radius + 8) * (radius + 8),
                        "Cale du navire");
                return;
            }
            SimpleContainer c = storageFor(o, s);
            // A 9-slot container gets a one-row chest menu, and anything else the three-row menu.
            player.openMenu(new SimpleMenuProvider((id, inv, p) -> {
                if (c.getContainerSize() == 9)
                    return new ChestMenu(net.minecraft.world.inventory.MenuType.GENERIC_9x1, id, inv, c, 1);
                return ChestMenu.threeRows(id, inv, c);
            }, Component.literal(shipBarrel ? "Tonneau de navire" : "Cale du navire")));
            return;
        }
        if (s.is(FoxBlocks.SHIP_CANNON.get())) {
            return;
        }
        if (s.is(FoxBlocks.SHIP_PULLEY.get())) {
            ShipRigging.takePulley(this, player, o);
            return;
        }
        // Outside the intro, the anchor goes down or up with each click.
        if (s.is(FoxBlocks.SHIP_ANCHOR.get())) {
            // Intro : l'ancre est interdite, c'est la voile qu'il faut hisser.
            if (getTags().contains(INTRO_TAG)) {
                player.displayClientMessage(Component
                        .literal("Léon : « Pas l'ancre, malheureux ! C'est la roulette de la voile, à côté du grand mât ! »")
                        .withStyle(net.minecraft.ChatFormatting.GOLD), true);
                return;
            }
            toggleAnchor(player, o);
            return;
        }
        if (ShipMastBlock.is(s)) {
            ShipRigging.flagWheel(this, player, o);
            return;
        }
        if (!s.is(FoxBlocks.SHIP_HELM.get())) return;
        // Intro : c'est le capitaine qui tient la barre.
        if (getTags().contains(INTRO_TAG)) {
            player.displayClientMessage(Component
                    .literal("Le capitaine tient la barre : occupe-toi de la voile")
                    .withStyle(net.minecraft.ChatFormatting.GOLD), true);
            return;
        }
        // A player takes the helm only when nobody steers. Otherwise the click does nothing. The
        // hint shown depends on whether the ship sails or rows.
        if (getControllingPassenger() == null) {
            player.startRiding(this);
            StoryServer.event(player, "navire_barre");
            boolean sailing = sails && (ShipPlans.get(planId) == null
                    || !ShipPlans.get(planId).motor());
            player.displayClientMessage(Component.literal(sailing
                    ? "§6Barre : §fQ/D tourner, Maj pour lâcher, H vue capitaine §7— la voile fait avancer, l'ancre arrête"
                    : "§6Barre : §fZ/S avancer, Q/D tourner, Maj pour lâcher, H vue capitaine"), true);
        }
    }

    /** Stockage d'un coffre ou tonneau du navire, créé à la demande (9 cases pour un tonneau de navire, 27 sinon). */
    SimpleContainer storageFor(BlockPos o, BlockState s) {
        // Ship barrels hold 9 slots and every other storage 27. A new container is stored under an
        // immutable copy of the key, so a mutable position cannot corrupt the map.
        int size = s != null && ShipBarrelBlock.is(s) ? 9 : 27;
        SimpleContainer c = storages.get(o.immutable());
        if (c == null) {
            c = new SimpleContainer(size);
            storages.put(o.immutable(), c);
            return c;
        }
        // Un tonneau chargé avec 27 cases revient à 9 si les cases en trop sont vides.
        if (size == 9 && c.getContainerSize() > 9) {
            boolean extra = false;
            for (int i = 9; i < c.getContainerSize(); i++)
                if (!c.getItem(i).isEmpty()) { extra = true; break; }
            if (!extra) {
                SimpleContainer small = new SimpleContainer(9);
                for (int i = 0; i < 9; i++) small.setItem(i, c.getItem(i));
                storages.put(o.immutable(), small);
                return small;
            }
        }
        return c;
    }

    @Override
    public void startSeenByPlayer(net.minecraft.server.level.ServerPlayer player) {
        // A player who starts tracking the ship also gets its damage and deck state.
        super.startSeenByPlayer(player);
        damage.syncTo(player);
        deck.syncTo(player);
    }

    /**
     * Style names for sail, flag and bow. setters turn null into "classique".
     */
    private static final EntityDataAccessor<String> DATA_SAIL =
            SynchedEntityData.defineId(ShipEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> DATA_FLAG =
            SynchedEntityData.defineId(ShipEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> DATA_BOW =
            SynchedEntityData.defineId(ShipEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Float> DATA_DEPLOY =
            SynchedEntityData.defineId(ShipEntity.class, EntityDataSerializers.FLOAT);
    /** Cordes tenues : id du joueur → position de la poulie qu'il tient (long). */
    private static final EntityDataAccessor<CompoundTag> DATA_ROPE =
            SynchedEntityData.defineId(ShipEntity.class, EntityDataSerializers.COMPOUND_TAG);
    /** L'ancre est jetée. */
    private static final EntityDataAccessor<Boolean> DATA_ANCHOR =
            SynchedEntityData.defineId(ShipEntity.class, EntityDataSerializers.BOOLEAN);
    /** Cases ouvertes des portes de navire (« Open ») et des blocs ouvrables (« Vanilla »),
     *  fourneaux allumés (« Lit ») et compteur « V » relevé à chaque publication. */
    private static final EntityDataAccessor<CompoundTag> DATA_DOORS =
            SynchedEntityData.defineId(ShipEntity.class, EntityDataSerializers.COMPOUND_TAG);

    /** Porte (ouvrable à la main), trappe (sauf de fer) ou portillon. */
    static boolean openable(BlockState s) {
        // Only blocks with an OPEN property qualify. Doors count when their type opens by hand
        // (not iron), trapdoors count unless iron, and fence gates count. Every other block is
        // refused.
        net.minecraft.world.level.block.Block b = s.getBlock();
        if (!s.hasProperty(net.minecraft.world.level.block.state.properties.BlockStateProperties.OPEN)) return false;
        if (b instanceof net.minecraft.world.level.block.DoorBlock d) return d.type().canOpenByHand(); // pas le fer
        if (b instanceof net.minecraft.world.level.block.TrapDoorBlock) return !s.is(Blocks.IRON_TRAPDOOR);
        return b instanceof net.minecraft.world.level.block.FenceGateBlock;
    }

    void toggleOpenable(BlockPos o) {
        var OPEN = net.minecraft.world.level.block.state.properties.BlockStateProperties.OPEN;
        BlockState s = blocks.get(o);
        // s must be an openable state. The new value is the opposite of the clicked cell's, and
        // every cell changed here is set to that same value.
        boolean open = !s.getValue(OPEN);
        // Une porte = deux moitiés empilées : on bascule aussi l'autre moitié.
        java.util.List<BlockPos> cells = new java.util.ArrayList<>(java.util.List.of(o));
        // The other half of a door is the cell above a lower half, or below an upper half.
        if (s.getBlock() instanceof net.minecraft.world.level.block.DoorBlock)
            cells.add(s.getValue(net.minecraft.world.level.block.DoorBlock.HALF)
                    == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.LOWER
                    ? o.above() : o.below());
        // Each cell is updated in both blocks and built. Otherwise applyWoods would rebuild from a
        // closed built state.
        for (BlockPos c : cells) {
            BlockState cs = blocks.get(c);
            if (cs != null && cs.hasProperty(OPEN))
                blocks.put(c, cs.setValue(OPEN, open));
            // La copie bâtie suit (sinon une conversion du bois annulerait l'ouverture).
            BlockState bs = built.get(c);
            if (bs != null && bs.hasProperty(OPEN))
                built.put(c, bs.setValue(OPEN, open));
        }
        // Publishing makes the change reach clients through onSyncedDataUpdated.
        publishDoors();
        Vec3 w = toWorld(o.getX(), o.getY() + 0.5, o.getZ());
        SoundEvent snd = s.getBlock() instanceof net.minecraft.world.level.block.FenceGateBlock
                ? (open ? SoundEvents.FENCE_GATE_OPEN : SoundEvents.FENCE_GATE_CLOSE)
                : s.getBlock() instanceof net.minecraft.world.level.block.TrapDoorBlock
                ? (open ? SoundEvents.WOODEN_TRAPDOOR_OPEN : SoundEvents.WOODEN_TRAPDOOR_CLOSE)
                : (open ? SoundEvents.WOODEN_DOOR_OPEN : SoundEvents.WOODEN_DOOR_CLOSE);
        level().playSound(null, w.x, w.y, w.z,
                snd, SoundSource.BLOCKS, 1f, 0.95f + level().random.nextFloat() * 0.1f);
    }

    /** Publie l'état des portes (« Open » : portes de navire ouvertes, « Vanilla » : blocs ouvrables
     *  ouverts, « Lit » : fourneaux allumés), en positions locales encodées en long. */
    void publishDoors() {
        // Builds a complete snapshot every time: open ship doors, open openables and lit furnaces,
        // each as a list of packed local positions.
        net.minecraft.nbt.ListTag l = new net.minecraft.nbt.ListTag();
        net.minecraft.nbt.ListTag v = new net.minecraft.nbt.ListTag();
        var OPEN = net.minecraft.world.level.block.state.properties.BlockStateProperties.OPEN;
        for (java.util.Map.Entry<BlockPos, BlockState> en : blocks.entrySet()) {
            BlockState st = en.getValue();
            if (st.getBlock() instanceof ShipDoorBlock && st.getValue(ShipDoorBlock.OPEN))
                l.add(net.minecraft.nbt.LongTag.valueOf(en.getKey().asLong()));
            if (openable(st) && st.getValue(OPEN))
                v.add(net.minecraft.nbt.LongTag.valueOf(en.getKey().asLong()));
        }
        CompoundTag t = new CompoundTag();
        t.put("Open", l);
        t.put("Vanilla", v);
        net.minecraft.nbt.ListTag lit = new net.minecraft.nbt.ListTag();
        for (java.util.Map.Entry<BlockPos, BlockState> en : blocks.entrySet())
            if (en.getValue().hasProperty(net.minecraft.world.level.block.state.properties.BlockStateProperties.LIT)
                    && en.getValue().getValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.LIT)
                    && en.getValue().getBlock() instanceof net.minecraft.world.level.block.AbstractFurnaceBlock)
                lit.add(net.minecraft.nbt.LongTag.valueOf(en.getKey().asLong()));
        t.put("Lit", lit);
        // V goes up on every publish. The tag then always differs, so it is always sent even when
        // the open lists are unchanged.
        t.putInt("V", entityData.get(DATA_DOORS).getInt("V") + 1); // bump → relève
        entityData.set(DATA_DOORS, t);
    }

    void toggleDoor(BlockPos at) {
        BlockPos m = ShipDoorBlock.masterOf(blocks::get, at);
        if (m == null) return;
        // The door's state is read from its master cell, which setDoor requires.
        setDoor(m, !blocks.get(m).getValue(ShipDoorBlock.OPEN));
        publishDoors(); // → synchronisation de DATA_DOORS → onSyncedDataUpdated le relève chez tous
        Vec3 w = toWorld(m.getX(), m.getY() + 1, m.getZ());
        // The sound follows the state after the toggle, played at the master cell one block up.
        level().playSound(null, w.x, w.y, w.z,
                blocks.get(m).getValue(ShipDoorBlock.OPEN) ? SoundEvents.WOODEN_DOOR_OPEN
                        : SoundEvents.WOODEN_DOOR_CLOSE, SoundSource.BLOCKS, 1f, 0.8f);
    }

    /** Ouvre ou ferme toute une porte de navire (grille 3×3) depuis sa case maître. */
    private void setDoor(BlockPos m, boolean open) {
        BlockState ms = blocks.get(m);
        if (!(ms != null && ms.getBlock() instanceof ShipDoorBlock)) return;
        net.minecraft.core.Direction f = ms.getValue(ShipDoorBlock.FACING);
        // Walks the 3×3 grid from the master in its facing. Only cells that really hold a door
        // block or part are changed.
        for (int row = 0; row < 3; row++) for (int col = 0; col < 3; col++) {
            BlockPos c = ShipDoorBlock.cell(m, f, col, row);
            BlockState cs = blocks.get(c);
            if (cs != null && (cs.getBlock() instanceof ShipDoorBlock
                    || cs.getBlock() instanceof ShipDoorBlock.Part))
                blocks.put(c, cs.setValue(ShipDoorBlock.OPEN, open));
            // La copie bâtie suit (sinon une conversion du bois annulerait l'ouverture).
            BlockState bs = built.get(c);
            if (bs != null && (bs.getBlock() instanceof ShipDoorBlock
                    || bs.getBlock() instanceof ShipDoorBlock.Part))
                built.put(c, bs.setValue(ShipDoorBlock.OPEN, open));
        }
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        // Client only. Woods are reconverted, and door, openable and furnace states are rebuilt
        // from the latest snapshot.
        super.onSyncedDataUpdated(key);
        if (key == DATA_WOODS && level().isClientSide) applyWoods(); // reconvertit les bois
        if (key == DATA_DOORS && level().isClientSide) {
            // Every ship-door master missing from "Open" is closed, so the snapshot alone sets the
            // full state.
            java.util.Set<Long> open = new java.util.HashSet<>();
            for (net.minecraft.nbt.Tag t : entityData.get(DATA_DOORS).getList("Open", net.minecraft.nbt.Tag.TAG_LONG))
                open.add(((net.minecraft.nbt.LongTag) t).getAsLong());
            for (BlockPos m : new java.util.ArrayList<>(blocks.keySet()))
                if (blocks.get(m).getBlock() instanceof ShipDoorBlock)
                    setDoor(m, open.contains(m.asLong()));
            // The starting synced tag is empty and has no "Vanilla" or "Lit" keys. Those passes
            // therefore run only for published snapshots.
            if (entityData.get(DATA_DOORS).contains("Vanilla")) {
                // Blocs ouvrables : OPEN posé case par case, copie bâtie comprise.
                var OPEN = net.minecraft.world.level.block.state.properties.BlockStateProperties.OPEN;
                java.util.Set<Long> van = new java.util.HashSet<>();
                for (net.minecraft.nbt.Tag t : entityData.get(DATA_DOORS).getList("Vanilla", net.minecraft.nbt.Tag.TAG_LONG))
                    van.add(((net.minecraft.nbt.LongTag) t).getAsLong());
                for (BlockPos p : new java.util.ArrayList<>(blocks.keySet())) {
                    BlockState st = blocks.get(p);
                    if (!openable(st)) continue;
                    boolean o = van.contains(p.asLong());
                    blocks.put(p, st.setValue(OPEN, o));
                    BlockState bs = built.get(p);
                    if (bs != null && bs.hasProperty(OPEN)) built.put(p, bs.setValue(OPEN, o));
                }
                blocksVersion++;
            }
            if (entityData.get(DATA_DOORS).contains("Lit")) { // fourneaux allumés ou éteints
                var LIT = net.minecraft.world.level.block.state.properties.BlockStateProperties.LIT;
                java.util.Set<Long> lit = new java.util.HashSet<>();
                for (net.minecraft.nbt.Tag t : entityData.get(DATA_DOORS).getList("Lit", net.minecraft.nbt.Tag.TAG_LONG))
                    lit.add(((net.minecraft.nbt.LongTag) t).getAsLong());
                for (BlockPos p : new java.util.ArrayList<>(blocks.keySet())) {
                    BlockState st = blocks.get(p);
                    // Only furnace-type blocks change. LIT is set from membership in the list.
                    if (!(st.getBlock() instanceof net.minecraft.world.level.block.AbstractFurnaceBlock)) continue;
                    blocks.put(p, st.setValue(LIT, lit.contains(p.asLong())));
                }
                blocksVersion++;
            }
        }
    }

    /** Déploiement de chaque voile, indexé par le pied de son mât. */
    private static final EntityDataAccessor<CompoundTag> DATA_SAILS =
            SynchedEntityData.defineId(ShipEntity.class, EntityDataSerializers.COMPOUND_TAG);
    /** Le pavillon est hissé. */
    private static final EntityDataAccessor<Boolean> DATA_FLAG_UP =
            SynchedEntityData.defineId(ShipEntity.class, EntityDataSerializers.BOOLEAN);
    /** Le cap du serveur, suivi par les clients qui ne conduisent pas. */
    private static final EntityDataAccessor<Float> DATA_YAW =
            SynchedEntityData.defineId(ShipEntity.class, EntityDataSerializers.FLOAT);
    /** x local de l'ancre jetée : le navire vire du côté opposé. */
    private static final EntityDataAccessor<Float> DATA_ANCHOR_SIDE =
            SynchedEntityData.defineId(ShipEntity.class, EntityDataSerializers.FLOAT);
    /** Hauteur de flottaison du navire (NaN = pas encore fixée). */
    private static final EntityDataAccessor<Float> DATA_REST_Y =
            SynchedEntityData.defineId(ShipEntity.class, EntityDataSerializers.FLOAT);
    /** Bois choisi par famille de blocs. */
    private static final EntityDataAccessor<CompoundTag> DATA_WOODS =
            SynchedEntityData.defineId(ShipEntity.class, EntityDataSerializers.COMPOUND_TAG);
    /** Retenu à quai : le navire ne bouge plus. */
    private static final EntityDataAccessor<Boolean> DATA_DOCK_HOLD =
            SynchedEntityData.defineId(ShipEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Rudder in [-1, 1]. The server writes it, or poseFromDriver does from the pilot.
     */
    private static final EntityDataAccessor<Float> DATA_RUDDER =
            SynchedEntityData.defineId(ShipEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Turn rate in degrees per tick, so non-driving clients know how the ship is turning.
     */
    private static final EntityDataAccessor<Float> DATA_YAWVEL =
            SynchedEntityData.defineId(ShipEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Visual pitch in degrees. Clients smooth it through pitchO and pitchC.
     */
    private static final EntityDataAccessor<Float> DATA_PITCH =
            SynchedEntityData.defineId(ShipEntity.class, EntityDataSerializers.FLOAT);
    public float pitchO;
    public float pitchC;
    /** Temps de jeu jusqu'auquel souffle un coup de vent. */
    private static final EntityDataAccessor<Long> DATA_WIND =
            SynchedEntityData.defineId(ShipEntity.class, EntityDataSerializers.LONG);

    /**
     * DATA_WIND holds the game time when the gust ends. The default 0 means no wind.
     */
    public boolean windActive() {
        return level().getGameTime() < entityData.get(DATA_WIND);
    }

    /**
     * A later call replaces the end time, even with a shorter one.
     */
    public void gust(int ticks) {
        entityData.set(DATA_WIND, level().getGameTime() + ticks);
    }

    private void windFx() {
        // Half the ticks spawn one cloud particle inside the ship's area, 2 to 9 blocks up,
        // drifting forward at 0.35.
        if (random.nextInt(2) != 0) return;
        double r = Math.toRadians(getYRot());
        Vec3 p = toWorld((random.nextDouble() - 0.5) * radius, 2.0 + random.nextDouble() * 7.0,
                (random.nextDouble() - 0.5) * radius);
        level().addParticle(ParticleTypes.CLOUD, p.x, p.y, p.z, -Math.sin(r) * 0.35, 0.02, Math.cos(r) * 0.35);
    }

    public void setVisualPitch(float deg) {
        // Changes under 0.05° are not written, which saves a sync for tiny changes.
        if (Math.abs(entityData.get(DATA_PITCH) - deg) > 0.05f) entityData.set(DATA_PITCH, deg);
    }

    public float visualPitch(float partial) {
        return Mth.lerp(partial, pitchO, pitchC);
    }

    /**
     * The pilot's own client shows its local rudder. Everyone else sees the synced one.
     */
    public float rudderShown() {
        return isControlledByLocalInstance() && level().isClientSide ? rudderLocal : entityData.get(DATA_RUDDER);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Style defaults are "classique". Rest height starts as NaN, meaning not yet fixed.
        builder.define(DATA_SAIL, "classique");
        builder.define(DATA_FLAG, "classique");
        builder.define(DATA_BOW, "classique");
        builder.define(DATA_DEPLOY, 0f);
        builder.define(DATA_SAILS, new CompoundTag());
        builder.define(DATA_DOORS, new CompoundTag());
        builder.define(DATA_ROPE, new CompoundTag());
        builder.define(DATA_FLAG_UP, false);
        builder.define(DATA_ANCHOR, false);
        builder.define(DATA_YAW, 0f);
        builder.define(DATA_ANCHOR_SIDE, 0f);
        builder.define(DATA_RUDDER, 0f);
        builder.define(DATA_YAWVEL, 0f);
        builder.define(DATA_REST_Y, Float.NaN);
        builder.define(DATA_PITCH, 0f);
        builder.define(DATA_WOODS, new CompoundTag());
        builder.define(DATA_DOCK_HOLD, false);
        builder.define(DATA_WIND, 0L);
    }

    /** Déploiement moyen des voiles (0–1). */
    public float deploy() {
        // Area-weighted mean of all sails, in [0, 1]. It scales top speed in drive.
        return entityData.get(DATA_DEPLOY);
    }

    public void setAiHelm(boolean on) {
        aiHelm = on;
        aiTurn = 0f;
    }

    /** Déploie toutes les voiles au même niveau. */
    public void hoistAll(float d) {
        // Sets every mast's sail, and each call recomputes the mean. With no masts, the mean is
        // set directly.
        List<ShipRigging.Mast> masts = ShipRigging.masts(blocks);
        for (ShipRigging.Mast m : masts) setDeploy(m.foot(), d);
        if (masts.isEmpty()) setDeploy(d);
    }

    /** Ramène doucement le navire vers sa hauteur de flottaison (plus vite à quai). */
    private void settle() {
        // Moves y toward the waterline minus the sinking offset from damage.settle(). Each tick
        // moves at most 0.012, or 0.06 at the dock. For example, closing 0.5 blocks at sea takes
        // about 42 ticks.
        float rest = entityData.get(DATA_REST_Y);
        if (Float.isNaN(rest) || damage.sinking()) return;
        double k = dockHold() ? 0.06 : 0.012;
        double dy = Mth.clamp(rest - damage.settle() - getY(), -k, k);
        if (Math.abs(dy) > 0.0001) setPos(getX(), getY() + dy, getZ());
    }

    /**
     * Sets only the mean, leaving each sail's value as it is.
     */
    void setDeploy(float d) {
        entityData.set(DATA_DEPLOY, d);
    }

    public float deploy(BlockPos foot) {
        // Keys are the decimal string of the mast foot's packed position. An unknown mast reads 0.
        CompoundTag t = entityData.get(DATA_SAILS);
        String k = Long.toString(foot.asLong());
        return t.contains(k) ? t.getFloat(k) : 0f;
    }

    /** Déploie une voile, puis recalcule le déploiement moyen pondéré par la surface des voiles. */
    void setDeploy(BlockPos foot, float d) {
        // Stores one sail, then recomputes the mean weighted by sail area. For example, areas 12
        // and 4 at deployments 1 and 0 give 12/16 = 0.75. With no masts the mean is d.
        CompoundTag t = entityData.get(DATA_SAILS).copy();
        t.putFloat(Long.toString(foot.asLong()), d);
        entityData.set(DATA_SAILS, t);
        float sum = 0f;
        float area = 0f;
        for (ShipRigging.Mast m : ShipRigging.masts(blocks)) {
            float a = m.size().sailW * m.size().sailH;
            String k = Long.toString(m.foot().asLong());
            sum += a * (t.contains(k) ? t.getFloat(k) : 0f);
            area += a;
        }
        setDeploy(area > 0f ? sum / area : d);
    }

    public Map<Integer, BlockPos> ropeUsers() {
        // Decodes player id keys to pulley cells. Keys that are not numbers are skipped.
        CompoundTag t = entityData.get(DATA_ROPE);
        Map<Integer, BlockPos> m = new HashMap<>();
        for (String k : t.getAllKeys()) {
            try {
                m.put(Integer.parseInt(k), BlockPos.of(t.getLong(k)));
            } catch (NumberFormatException e) {
                // clé illisible : ignorée
            }
        }
        return m;
    }

    public boolean holdsRope(int playerId) {
        return entityData.get(DATA_ROPE).contains(Integer.toString(playerId));
    }

    /**
     * Clears every player's rope at once.
     */
    public void releaseRope() {
        entityData.set(DATA_ROPE, new CompoundTag());
    }

    public BlockPos ropePulley(int playerId) {
        CompoundTag t = entityData.get(DATA_ROPE);
        String k = Integer.toString(playerId);
        return t.contains(k) ? BlockPos.of(t.getLong(k)) : null;
    }

    void setRope(int playerId, BlockPos pulley) {
        // Copied before being changed, so the changed tag differs from the stored one and is sent.
        CompoundTag t = entityData.get(DATA_ROPE).copy();
        if (pulley == null) t.remove(Integer.toString(playerId));
        else t.putLong(Integer.toString(playerId), pulley.asLong());
        entityData.set(DATA_ROPE, t);
    }

    public boolean flagUp() {
        return entityData.get(DATA_FLAG_UP);
    }

    public float anchorSide() {
        return entityData.get(DATA_ANCHOR_SIDE);
    }

    public boolean anchored() {
        return entityData.get(DATA_ANCHOR);
    }

    void toggleAnchor(ServerPlayer player, BlockPos o) {
        // Toggles the anchor. The anchor's local x is recorded even when raising, and drive reads
        // it while the anchor is down.
        boolean down = !anchored();
        entityData.set(DATA_ANCHOR, down);
        entityData.set(DATA_ANCHOR_SIDE, (float) o.getX());
        Vec3 at = toWorld(o.getX(), o.getY() + 0.5, o.getZ());
        level().playSound(null, at.x, at.y, at.z, SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 1.2f, down ? 0.6f : 0.9f);
        level().playSound(null, at.x, at.y, at.z, SoundEvents.CHAIN_BREAK, SoundSource.BLOCKS, 0.8f, down ? 0.5f : 0.8f);
        if (down && level() instanceof ServerLevel sl) {
            // Éclaboussure à l'eau, sur le flanc de l'ancre.
            Vec3 side = toWorld(o.getX() + Math.signum(o.getX()) * 1.5, 0.0, o.getZ());
            // The splash is 1.5 blocks further out on the anchor's side. An anchor at x 0 splashes
            // at its own x.
            level().playSound(null, side.x, getY(), side.z, SoundEvents.GENERIC_SPLASH, SoundSource.BLOCKS, 1.4f, 0.7f);
            sl.sendParticles(ParticleTypes.SPLASH, side.x, getY() + 0.2, side.z, 40, 0.4, 0.1, 0.4, 0.2);
            sl.sendParticles(ParticleTypes.BUBBLE_COLUMN_UP, side.x, getY() - 0.5, side.z, 20, 0.2, 0.3, 0.2, 0.1);
        }
        player.displayClientMessage(Component.literal(down
                ? "§6Ancre jetée §7— le navire s'arrête"
                : "§6Ancre remontée §7— la voile fait avancer"), true);
    }

    void setFlagUp(boolean up) {
        entityData.set(DATA_FLAG_UP, up);
    }

    public boolean hasSails() {
        return sails;
    }

    public String bow() {
        return entityData.get(DATA_BOW);
    }

    public void setBow(String id) {
        // null falls back to "classique", so the synced string is never null.
        entityData.set(DATA_BOW, id == null ? "classique" : id);
    }

    public String flag() {
        return entityData.get(DATA_FLAG);
    }

    public void setFlag(String id) {
        entityData.set(DATA_FLAG, id == null ? "classique" : id);
    }

    public String sail() {
        return entityData.get(DATA_SAIL);
    }

    public void setSail(String id) {
        entityData.set(DATA_SAIL, id == null ? "classique" : id);
    }

    public String planId() {
        return planId;
    }

    public UUID owner() {
        return owner;
    }

    /** Crée un navire depuis un plan (blocs ramenés autour du pivot) ; null si le plan est inconnu. */
    public static ShipEntity fromPlan(ServerLevel level, String id, UUID owner) {
        // Returns null for an unknown plan. Blocks are moved so the plan's pivot becomes local
        // origin. The entity is neither positioned nor added to the level here.
        ShipPlans.Plan plan = ShipPlans.get(id);
        if (plan == null) return null;
        Map<BlockPos, BlockState> local = new LinkedHashMap<>();
        for (Map.Entry<BlockPos, BlockState> en : plan.blocks().entrySet()) {
            local.put(en.getKey().subtract(plan.pivot()), en.getValue());
        }
        // The structure is set before planId. setStructure does not read planId.
        ShipEntity ship = new ShipEntity(FoxEntities.SHIP.get(), level);
        ship.setStructure(local);
        ship.planId = plan.id();
        ship.owner = owner;
        return ship;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Blocks were saved already converted. setStructure copies them into built, the saved
        // Built list then restores the originals, and Woods converts again from those.
        Map<BlockPos, BlockState> b = new LinkedHashMap<>();
        HolderLookup<Block> lookup = level().holderLookup(Registries.BLOCK);
        for (Tag t : tag.getList("Blocks", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            b.put(BlockPos.of(c.getLong("P")), NbtUtils.readBlockState(lookup, c.getCompound("S")));
        }
        // Must come before hull marks and sails, which depend on the block map.
        setStructure(b);
        if (tag.contains("Built")) {
            built.clear();
            for (Tag t : tag.getList("Built", Tag.TAG_COMPOUND)) {
                CompoundTag c = (CompoundTag) t;
                built.put(BlockPos.of(c.getLong("P")), NbtUtils.readBlockState(lookup, c.getCompound("S")));
            }
        }
        if (tag.contains("Woods")) {
            entityData.set(DATA_WOODS, tag.getCompound("Woods"));
            applyWoods();
        }
        entityData.set(DATA_DOCK_HOLD, tag.getBoolean("DockHold"));
        damage.load(tag);
        deck.load(tag, level().registryAccess());
        // Every storage loads with 27 slots, and storageFor later shrinks ship barrels whose extra
        // slots are empty.
        storages.clear();
        for (Tag t : tag.getList("Storages", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            NonNullList<ItemStack> items = NonNullList.withSize(27, ItemStack.EMPTY);
            ContainerHelper.loadAllItems(c, items, level().registryAccess());
            SimpleContainer sc = new SimpleContainer(27);
            for (int i = 0; i < 27; i++) sc.setItem(i, items.get(i));
            storages.put(BlockPos.of(c.getLong("P")), sc);
        }
        planId = tag.getString("Plan");
        beds.clear();
        for (Tag t : tag.getList("Beds", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            beds.put(c.getUUID("U"), BlockPos.of(c.getLong("P")));
            // Each saved bed also records this ship for respawn, keyed by player.
            ShipStations.RESPAWN.put(c.getUUID("U"), getUUID());
        }
        hullMarks.clear();
        for (long l : tag.getLongArray("HullMarks")) hullMarks.add(BlockPos.of(l));
        if (tag.contains("Sail")) setSail(tag.getString("Sail"));
        if (tag.contains("Flag")) setFlag(tag.getString("Flag"));
        if (tag.contains("Bow")) setBow(tag.getString("Bow"));
        // The mean goes first, because a save without per-sail values copies the mean onto each
        // mast.
        setDeploy(tag.getFloat("Deploy"));
        CompoundTag sails = tag.getCompound("Sails");
        // Sans déploiement par voile : chaque voile reprend le déploiement moyen.
        if (sails.isEmpty()) {
            for (ShipRigging.Mast m : ShipRigging.masts(blocks)) {
                sails.putFloat(Long.toString(m.foot().asLong()), deploy());
            }
        }
        entityData.set(DATA_SAILS, sails);
        setFlagUp(tag.getBoolean("FlagUp"));
        entityData.set(DATA_ANCHOR, tag.getBoolean("Anchor"));
        entityData.set(DATA_ANCHOR_SIDE, tag.getFloat("AnchorSide"));
        entityData.set(DATA_RUDDER, tag.getFloat("Rudder"));
        // Without a saved RestY, the value stays NaN and tick adopts the current y.
        if (tag.contains("RestY")) entityData.set(DATA_REST_Y, tag.getFloat("RestY"));
        if (tag.hasUUID("Owner")) owner = tag.getUUID("Owner");
        if (tag.contains("Dock")) dock = BlockPos.of(tag.getLong("Dock"));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Builds the tag that readAdditionalSaveData expects.
        ListTag bedList = new ListTag();
        beds.forEach((u, p) -> {
            CompoundTag c = new CompoundTag();
            c.putUUID("U", u);
            c.putLong("P", p.asLong());
            bedList.add(c);
        });
        tag.put("Beds", bedList);
        damage.save(tag);
        deck.save(tag, level().registryAccess());
        if (!Float.isNaN(entityData.get(DATA_REST_Y))) tag.putFloat("RestY", entityData.get(DATA_REST_Y));
        ListTag list = new ListTag();
        blocks.forEach((p, s) -> {
            CompoundTag c = new CompoundTag();
            c.putLong("P", p.asLong());
            c.put("S", NbtUtils.writeBlockState(s));
            list.add(c);
        });
        tag.put("Blocks", list);
        // Built and Woods are written only when a wood is chosen. Without them, loading takes
        // built from Blocks.
        if (!woods().isEmpty()) {
            ListTag bl = new ListTag();
            built.forEach((p, s) -> {
                CompoundTag c = new CompoundTag();
                c.putLong("P", p.asLong());
                c.put("S", NbtUtils.writeBlockState(s));
                bl.add(c);
            });
            tag.put("Built", bl);
            tag.put("Woods", woods().copy());
        }
        if (dockHold()) tag.putBoolean("DockHold", true);
        ListTag st = new ListTag();
        storages.forEach((p, sc) -> {
            CompoundTag c = new CompoundTag();
            c.putLong("P", p.asLong());
            // Every storage is written as 27 slots, whatever its size.
            NonNullList<ItemStack> items = NonNullList.withSize(27, ItemStack.EMPTY);
            for (int i = 0; i < 27; i++) items.set(i, sc.getItem(i));
            ContainerHelper.saveAllItems(c, items, level().registryAccess());
            st.add(c);
        });
        tag.put("Storages", st);
        // Hull marks are stored as packed local positions in one long array.
        tag.putLongArray("HullMarks", hullMarks.stream().mapToLong(BlockPos::asLong).toArray());
        tag.putString("Plan", planId);
        tag.putString("Sail", sail());
        tag.putString("Flag", flag());
        tag.putString("Bow", bow());
        tag.putFloat("Deploy", deploy());
        tag.put("Sails", entityData.get(DATA_SAILS).copy());
        tag.putBoolean("Anchor", anchored());
        tag.putFloat("AnchorSide", anchorSide());
        tag.putFloat("Rudder", entityData.get(DATA_RUDDER));
        tag.putBoolean("FlagUp", flagUp());
        if (owner != null) tag.putUUID("Owner", owner);
        if (dock != null) tag.putLong("Dock", dock.asLong());
    }

    /** Envoie les blocs bâtis (le client réapplique les bois), le plan et les marques de coque. */
    @Override
    public void writeSpawnData(RegistryFriendlyByteBuf buf) {
        // Spawn data sends each cell with its built state's numeric id, or the current state when
        // there is no built entry, so the client can convert woods itself.
        buf.writeVarInt(blocks.size());
        blocks.forEach((p, s) -> {
            buf.writeLong(p.asLong());
            buf.writeVarInt(Block.getId(built.getOrDefault(p, s)));
        });
        buf.writeUtf(planId);
        buf.writeVarInt(hullMarks.size());
        for (BlockPos m : hullMarks) buf.writeLong(m.asLong());
    }

    @Override
    public void readSpawnData(RegistryFriendlyByteBuf buf) {
        Map<BlockPos, BlockState> b = new LinkedHashMap<>();
        int n = buf.readVarInt();
        for (int i = 0; i < n; i++) {
            b.put(BlockPos.of(buf.readLong()), Block.stateById(buf.readVarInt()));
        }
        setStructure(b);
        // Woods arrive as synced data. If they are already here they are applied now, and
        // otherwise their sync later calls applyWoods.
        if (!woods().isEmpty()) applyWoods();
        planId = buf.readUtf();
        hullMarks.clear();
        // Reading stops at 4096 hull marks, however many were sent.
        int nm = Math.min(buf.readVarInt(), 4096);
        for (int i = 0; i < nm; i++) hullMarks.add(BlockPos.of(buf.readLong()));
    }

    /** Forme de collision d'un bloc placée à sa position locale (blocs centrés en x/z). */
    static VoxelShape localShape(BlockPos o, BlockState s) {
        // The shape is shifted by -0.5 in x and z because local blocks are centred on whole
        // coordinates, matching blockAtLocal's rounding.
        return s.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO)
                .move(o.getX() - 0.5, o.getY(), o.getZ() - 0.5);
    }
}
