/*
 * Implements a pacifist, invulnerable NPC mob whose behaviour comes from a server-side
 * NpcDefinition. Its identifier, appearance and label reach clients as JSON strings in synced
 * entity data. applyDefinition copies a definition into synced data, attributes, name and
 * equipment. About once a second, customServerAiStep switches the active schedule slot, and the
 * goals read the effective mode and anchor through mode(), effMode() and hx()/hy()/hz()/hyaw().
 * The patrol, wander, sleep and static goals share patrolIndex, stuckTicks, asleep and the talk
 * focus, so a slot or definition change resets them. Both sides reparse the synced JSON into
 * clientAppearance/clientLabel, which size the hitbox from the .geo.json model and choose GeckoLib
 * animations by name.
 */
package com.dornetor.mod.entity.npc;

import com.dornetor.mod.paths.Chemins;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.OpenDoorGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.loading.object.BakedAnimations;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Every goal is an inner class that reads this entity's fields directly. def stays null until
 * applyDefinition runs and is never set on clients, which is why the goals test it through mode().
 */
public class FoxNpcEntity extends PathfinderMob implements GeoEntity {

    /**
     * Written from definition.id by applyDefinition and read through getNpcId, including by
     * broadcastToPlayer when deciding who may see this entity.
     */
    private static final EntityDataAccessor<String> DATA_NPC_ID =
            SynchedEntityData.defineId(FoxNpcEntity.class, EntityDataSerializers.STRING);
    /**
     * Holds the appearance JSON as text, with a default of "{}". Each change is reparsed in
     * onSyncedDataUpdated and triggers refreshDimensions, so the hitbox follows the model.
     */
    private static final EntityDataAccessor<String> DATA_APPEARANCE =
            SynchedEntityData.defineId(FoxNpcEntity.class, EntityDataSerializers.STRING);
    /** Étiquette synchronisée avec les clients (JSON : nom…). */
    private static final EntityDataAccessor<String> DATA_LABEL =
            SynchedEntityData.defineId(FoxNpcEntity.class, EntityDataSerializers.STRING);

    /**
     * One GeckoLib cache per entity instance, handed back by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /** Définition serveur (autorité). Null côté client. */
    private NpcDefinition def;

    /** Joueur que le PNJ regarde quand il parle (serveur). */
    private UUID talkingTo;
    /**
     * Game time after which focusedPlayer drops the focus; focus(null) sets it to 0.
     */
    private long talkUntil;
    /** Étape courante de la patrouille (serveur). */
    private int patrolIndex = 0;
    /**
     * Direction of travel for non-looping patrols, which walk out to the last point and back
     * again.
     */
    private boolean patrolForward = true;
    /**
     * Game time until which PatrolGoal.tick returns at once, used to pause on points that have
     * waitSeconds.
     */
    private long patrolWaitUntil = 0;
    /**
     * Shared by PatrolGoal and SleepGoal: counts ticks with almost no horizontal motion, and past
     * 200 the goal teleports the NPC to its target.
     */
    private int stuckTicks = 0;

    /** Créneau d’emploi du temps actif (serveur). */
    private NpcDefinition.Slot slot;
    /** Dormant donné en prop (couché sur la couchette). */
    private boolean asleep;

    /** Miroir client de la peau (synchronisé via DATA_APPEARANCE). */
    private JsonObject clientAppearance = new JsonObject();
    /**
     * Mirror of DATA_LABEL, replaced on every change; it becomes an empty object if the text does
     * not parse.
     */
    private JsonObject clientLabel = new JsonObject();

    /**
     * Si non null, ce PNJ n'est visible que par ce joueur ; chez les autres il est
     * masqué. Null = commun à tous.
     */
    private UUID viewer;

    /**
     * Only checked in broadcastToPlayer; null makes the NPC visible to everyone again.
     */
    public void setViewer(UUID who) { this.viewer = who; }

    public UUID viewer() { return viewer; }

    /**
     * Three filters in order: a private viewer other than this player hides it, then the
     * registry's per-player hidden check, and only then the vanilla rule.
     */
    @Override
    public boolean broadcastToPlayer(ServerPlayer player) {
        if (viewer != null && !viewer.equals(player.getUUID())) return false;
        if (NpcRegistry.hiddenFor(getNpcId(), player.getUUID())) return false;
        return super.broadcastToPlayer(player);
    }

    /**
     * The NPC is marked persistent and invulnerable at construction. Door handling is enabled only
     * when the navigation is the ground kind, because only that type exposes the door settings.
     */
    public FoxNpcEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.setPersistenceRequired();
        this.setInvulnerable(true);
        if (this.getNavigation() instanceof GroundPathNavigation nav) {
            nav.setCanOpenDoors(true);
            nav.setCanPassDoors(true);
        }
    }

    /**
     * The goals' walkSpeed() values are multipliers on the 0.25 MOVEMENT_SPEED base. A
     * FOLLOW_RANGE of 64 lets patrol and home targets far from the NPC still be pathed.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 100.0)
                .add(Attributes.MOVEMENT_SPEED, 0.25)
                .add(Attributes.FOLLOW_RANGE, 64.0)
                // Impossible à pousser/déplacer violemment
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
    }

    /**
     * The "{}" defaults make parse return empty objects before any definition arrives, so the
     * client mirrors are never null.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_NPC_ID, "");
        builder.define(DATA_APPEARANCE, "{}");
        builder.define(DATA_LABEL, "{}");
    }

    /**
     * SynchedEntityData.set also calls this hook on the server, so the JSON mirrors are kept on
     * both sides, not just on clients.
     */
    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (DATA_APPEARANCE.equals(key)) {
            this.clientAppearance = parse(this.entityData.get(DATA_APPEARANCE));
            this.refreshDimensions();   // applique la taille du modèle de la peau
        } else if (DATA_LABEL.equals(key)) {
            this.clientLabel = parse(this.entityData.get(DATA_LABEL));
        }
    }

    /**
     * Any failure, whether malformed text or a value that is not an object, yields a fresh empty
     * JsonObject, so callers never get null.
     */
    private static JsonObject parse(String s) {
        try {
            return JsonParser.parseString(s).getAsJsonObject();
        } catch (Exception e) {
            return new JsonObject();
        }
    }

    /** (Ré)applique une définition — appelé par le registre côté serveur. */
    public void applyDefinition(NpcDefinition definition) {
        // Un changement de mode ou de patrouille réinitialise la patrouille ;
        // les autres réglages (peau, nom, scale) s'appliquent à chaud.
        boolean respawnWorthy = this.def == null || !this.def.mode.equals(definition.mode)
                || this.def.patrol.size() != definition.patrol.size()
                || !this.def.patrolPath.equals(definition.patrolPath);
        this.pathPts = null;   // recalcule le chemin pour la nouvelle définition
        // Every call also pushes id, appearance and label to the synced data, so a reapplied
        // definition reaches tracking clients.
        this.def = definition;
        this.entityData.set(DATA_NPC_ID, definition.id);
        this.entityData.set(DATA_APPEARANCE, definition.appearanceJson);
        // The definition's label is written first so that applyOwnName below can read it and patch
        // only its "name"; in the reverse order, this line would erase a personal name.
        this.entityData.set(DATA_LABEL, definition.labelJson());
        // The SCALE attribute can be absent, hence the null check; scale then multiplies the
        // scalable dimensions from getDefaultDimensions.
        AttributeInstance scale = this.getAttribute(Attributes.SCALE);
        if (scale != null) scale.setBaseValue(definition.scale);
        // Pas de nom au-dessus du PNJ : cartouche invisible, nom conservé pour
        // l'étiquette et getName().
        this.setCustomName(Component.literal(definition.name));
        this.setCustomNameVisible(false);
        // Un nom PERSONNEL l'emporte sur le nom d'origine, synchronisé vers les clients.
        String own = this.getPersistentData().getString(NAME_KEY);
        // The personal name lives in the mob's persistent data, so it survives every reapplication
        // of the shared definition.
        if (!own.isEmpty()) applyOwnName(own);
        // Équipement (armure/mains). L'emplacement d'armure animale est ignoré.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.getType() == EquipmentSlot.Type.ANIMAL_ARMOR) continue;
            String itemId = definition.equipment.get(slot);
            ItemStack stack = ItemStack.EMPTY;
            if (itemId != null) {
                // A malformed id makes tryParse return null, and the slot is then left empty.
                ResourceLocation rl = ResourceLocation.tryParse(itemId);
                if (rl != null) {
                    Item item = BuiltInRegistries.ITEM.get(rl);
                    stack = new ItemStack(item);
                }
            }
            // Every non-animal slot is written on each call, so a slot missing from the definition
            // is cleared rather than keeping old gear.
            this.setItemSlot(slot, stack);
            this.setDropChance(slot, 0.0F); // on ne perd jamais l'équipement
        }
        // Changement de comportement : on réinitialise la patrouille proprement.
        if (respawnWorthy) {
            // Only a change of mode, patrol size or drawn path restarts the patrol from the first
            // point; pure cosmetic updates keep the NPC's progress.
            patrolIndex = 0;
            patrolForward = true;
            patrolWaitUntil = 0;
            this.getNavigation().stop();
        }
    }

    public NpcDefinition getDefinition() {
        return def;
    }

    /** Identifiant du PNJ : lu depuis la donnée synchronisée (toujours présent). */
    public String getNpcId() { return this.entityData.get(DATA_NPC_ID); }

    /** Apparence (JSON) lue par le renderer, côté client comme serveur. */
    public JsonObject clientAppearance() { return clientAppearance; }

    /** Étiquette (JSON), côté client. */
    public JsonObject clientLabel() { return clientLabel; }

    /** Clé des données PERSISTANTES (NBT) du nom propre. */
    private static final String NAME_KEY = "dornetor_nom_propre";

    /**
     * Renomme CE PNJ personnellement. Le nom est conservé dans le NBT du mob et
     * le label synchronisé vers les clients. N'affecte PAS la définition commune.
     */
    public void rename(String name) {
        // Stored before it is applied, so later applyDefinition calls find it under NAME_KEY and
        // restore it.
        this.getPersistentData().putString(NAME_KEY, name);
        applyOwnName(name);
    }

    /**
     * Reads the label currently synced, replaces only "name" and writes it back, so the other
     * label fields from the definition are kept; getName() follows through the custom name.
     */
    private void applyOwnName(String name) {
        JsonObject label = parse(this.entityData.get(DATA_LABEL));
        label.addProperty("name", name);
        this.entityData.set(DATA_LABEL, label.toString());
        this.setCustomName(Component.literal(name));
    }

    /** Fait que le PNJ « parle » à un joueur pendant le nombre de ticks donné. */
    public void focus(UUID player, int ticks) {
        // The focus window runs in absolute game time; for example, ticks = 100 at game time 5000
        // keeps the focus until 5100. A null player clears it.
        this.talkingTo = player;
        this.talkUntil = player == null ? 0 : level().getGameTime() + ticks;
        if (player != null) this.getNavigation().stop();
    }

    /**
     * Clears the focus on the spot, which has side effects despite being called from canUse, when
     * it has expired, when the player is not found, or when the player is farther than 20 blocks
     * (400 = 20²).
     */
    private Player focusedPlayer() {
        if (talkingTo == null) return null;
        if (level().getGameTime() > talkUntil) { talkingTo = null; return null; }
        Player p = level().getPlayerByUUID(talkingTo);
        if (p == null || p.distanceToSqr(this) > 400.0) { talkingTo = null; return null; }
        return p;
    }

    // ===== IA =====

    @Override
    protected void registerGoals() {
        // Lower numbers win. TalkGoal, which holds MOVE and LOOK, pre-empts the movement and look
        // goals below it. The three goals at priority 3 never compete, because mode() lets only
        // one of them run for the effective mode.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new TalkGoal());                    // parle au joueur prioritaire
        this.goalSelector.addGoal(2, new OpenDoorGoal(this, true));
        this.goalSelector.addGoal(3, new PatrolGoal());                  // patrouille multi-étapes
        this.goalSelector.addGoal(3, new WanderGoal());                  // errer dans le rayon
        this.goalSelector.addGoal(3, new SleepGoal());                   // dormir sur la couchette
        this.goalSelector.addGoal(4, new ReturnHomeGoal());              // reste à son poste
        this.goalSelector.addGoal(5, new LookAtNearbyPlayerGoal());
        this.goalSelector.addGoal(6, new FaceHomeYawGoal());
        // Volontairement aucun goal d'attaque/cible : « invincible et pacifique ».
    }

    /**
     * The multiplier passed to navigation; for example, def.speed 1.5 gives 1.2. With no
     * definition it uses 0.8.
     */
    private double walkSpeed() {
        return def == null ? 0.8 : 0.8 * def.speed;
    }

    /** Mode effectif : celui du créneau actif (sinon celui de la définition). */
    private String effMode() {
        // When no slot is active this dereferences def, so callers must check def first, as mode()
        // does.
        return slot != null ? slot.mode() : def.mode;
    }

    /** Position d'ancrage effective (celle du créneau actif s'il en donne une). */
    private double hx() { return slot != null && slot.hasPos() ? slot.x() : def.x; }
    private double hy() { return slot != null && slot.hasPos() ? slot.y() : def.y; }
    private double hz() { return slot != null && slot.hasPos() ? slot.z() : def.z; }
    /**
     * A slot overrides the anchor only when hasPos() is true; otherwise the definition's position
     * and yaw apply, so all four accessors need a non-null def.
     */
    private float hyaw() { return slot != null && slot.hasPos() ? slot.yaw() : def.yaw; }

    /**
     * Always false without a definition, which keeps every mode-based goal idle on clients and
     * before applyDefinition.
     */
    private boolean mode(String m) { return def != null && m.equals(effMode()); }

    /** Créneau actif du PNJ. */
    public NpcDefinition.Slot activeSlot() { return slot; }

    /**
     * ~1×/seconde, bascule ce PNJ sur le créneau actif de son emploi du temps.
     */
    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        if (def == null) return;
        // Runs once every 20 ticks, i.e. about once a second, instead of evaluating the schedule
        // each tick.
        if (tickCount % 20 != 0) return;
        // An empty schedule gives a null slot, so effMode and the anchor fall back to the
        // definition.
        NpcDefinition.Slot now = def.schedule.isEmpty() ? null
                : def.activeSlot(level().getDayTime());
        // This is an identity comparison: the reset below happens only when activeSlot returns a
        // different object from the stored one.
        if (now == slot) return;
        slot = now;
        wake(); // change d'activité en se levant
        // Each slot change restarts patrol state and cancels the current path, so the new activity
        // begins from a clean state.
        patrolIndex = 0; patrolForward = true; patrolWaitUntil = 0;
        getNavigation().stop();
    }

    /** Se réveille (quitte la couchette) si assoupi. */
    private void wake() {
        // A no-op unless asleep, so SleepGoal.stop and slot changes can call it freely.
        if (!asleep) return;
        asleep = false;
        // Undoes the sleeping pose and the disabled gravity that SleepGoal set when it turned the
        // NPC into a prop.
        setPose(Pose.STANDING);
        setNoGravity(false);
    }

    /** Regarde le joueur qui lui parle. */
    private final class TalkGoal extends Goal {
        /**
         * Holding MOVE and LOOK blocks the lower-priority patrol, wander, sleep, home and look
         * goals while a talk is running.
         */
        TalkGoal() { setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); }
        @Override public boolean canUse() { return focusedPlayer() != null; }
        @Override public void start() { getNavigation().stop(); }
        /**
         * The head turns toward the player at up to 30° per tick on each axis for as long as the
         * focus lasts.
         */
        @Override public void tick() {
            Player p = focusedPlayer();
            if (p != null) getLookControl().setLookAt(p, 30f, 30f);
        }
    }

    /** Cache : le chemin n'est relu que périodiquement (ni à chaque joueur ni à
     *  chaque tick). */
    private List<NpcDefinition.PatrolPoint> pathPts; private long pathAt;

    /** Points de patrouille effectifs : le chemin dessiné (densifié) s'il y en a
     *  un, sinon les points placés. Recalculé au plus toutes les 10 s. */
    private List<NpcDefinition.PatrolPoint> patrolPts() {
        // A drawn path is resolved only on the server. Clients and definitions with no patrolPath
        // use def.patrol as is, and an empty list is returned when there is no definition.
        if (def == null || def.patrolPath.isEmpty() || level().isClientSide) {
            return def == null ? List.of() : def.patrol;
        }
        long now = level().getGameTime();
        // Cached for 200 ticks (10 s at 20 ticks per second), or rebuilt at once after
        // applyDefinition sets pathPts to null.
        if (pathPts == null || now - pathAt > 200L) {
            // pathAt is set before reading, so a failed or empty read is also kept for 10 s, and
            // def.patrol is used in the meantime.
            pathAt = now;
            List<NpcDefinition.PatrolPoint> out = new ArrayList<>();
            List<Vec3> raw = Chemins.points(level().getServer(),
                    def.patrolPath, level().dimension().location().toString());
            // With fewer than two points, out stays empty and the fallback below returns
            // def.patrol.
            if (raw != null && raw.size() >= 2) {
                List<Vec3> pts = new ArrayList<>(raw);
                // Boucle déjà fermée à la saisie (dernier point = 1er) : on coupe
                // le doublon final.
                if (pts.get(0).distanceToSqr(pts.get(pts.size() - 1)) < 2.25) {
                    // 2.25 is 1.5 blocks squared: an end point that close to the start counts as a
                    // repeat of it.
                    pts.remove(pts.size() - 1);
                }
                // Densifie : des jalons tous les ~3 blocs, sinon une ligne droite
                // n'a que 2 points et le PNJ coupe tout droit sans rejoindre les coins.
                for (Vec3 v : Chemins.dense(pts, 3.0)) {
                    // Densified points carry waitSeconds 0, so a drawn path never pauses at its
                    // waypoints.
                    out.add(new NpcDefinition.PatrolPoint(v.x, v.y, v.z, 0));
                }
            }
            pathPts = out;
        }
        // An empty cached result falls back to the placed points.
        return pathPts.isEmpty() ? def.patrol : pathPts;
    }

    /** Patrouille : va d'étape en étape (boucle ou aller/retour). */
    private final class PatrolGoal extends Goal {
        PatrolGoal() { setFlags(EnumSet.of(Flag.MOVE)); }

        /**
         * Re-evaluated every tick through canContinueToUse, which is affordable only because
         * patrolPts is cached.
         */
        @Override public boolean canUse() { return mode("patrol") && !patrolPts().isEmpty() && focusedPlayer() == null; }
        @Override public boolean canContinueToUse() { return canUse(); }
        /**
         * Running every tick keeps the narrow arrival test below from missing a point the NPC
         * walks through.
         */
        @Override public boolean requiresUpdateEveryTick() { return true; }

        @Override
        public void tick() {
            long now = level().getGameTime();
            if (now < patrolWaitUntil) return; // pause sur l'étape atteinte
            List<NpcDefinition.PatrolPoint> pts = patrolPts();
            // The list can shrink when the path is rebuilt, so an index past the end wraps to the
            // first point instead of throwing.
            if (patrolIndex >= pts.size()) patrolIndex = 0;
            NpcDefinition.PatrolPoint p = pts.get(patrolIndex);

            // Tolérance verticale serrée + X/Z précis : on ne « valide » une étape
            // QUE si le PNJ est vraiment à sa hauteur (pas celle d'un étage voisin).
            double dx = p.x() - getX(), dz = p.z() - getZ();
            // Example: a point at (10, 64, 10) and the NPC at (10.5, 64, 10.5) gives 0.25 + 0.25 =
            // 0.5 < 0.64 with dy 0, so the point counts as reached; the same X/Z one floor up (dy
            // ≥ 2.5) does not.
            boolean here = dx * dx + dz * dz < 0.8 * 0.8 && Math.abs(p.y() - getY()) < 2.5;
            if (here) {
                // Arrivé : on s'arrête net, sinon l'élan l'éloigne du point.
                stuckTicks = 0;
                getNavigation().stop();
                // Seconds are turned into ticks; for example, waitSeconds 3 pauses for 60 ticks,
                // and the index is advanced now so the next point is targeted when the pause ends.
                if (p.waitSeconds() > 0) patrolWaitUntil = now + p.waitSeconds() * 20L;
                advance();
                return;
            }
            // Repath périodique (toutes les 40 ticks ou quand la navigation est finie).
            if (getNavigation().isDone() || tickCount % 40 == 0) {
                // The path is reissued every 40 ticks even while moving, so the route follows
                // changed terrain or a shifted point.
                getNavigation().moveTo(p.x(), p.y(), p.z(), walkSpeed());
            }
            // Bloqué contre un décor ? (vitesse quasi nulle sans être à l'étape).
            if (getDeltaMovement().horizontalDistanceSqr() < 1.0e-4) {
                if (++stuckTicks > 200) { // ~10 s : on le place sur l'étape
                    stuckTicks = 0;
                    // Teleports onto the point with the current rotation, after which the next
                    // tick's arrival test passes.
                    moveTo(p.x(), p.y(), p.z(), getYRot(), getXRot());
                }
            } else {
                // Any real movement restarts the stuck count, so only 200 consecutive motionless
                // ticks trigger the teleport.
                stuckTicks = 0;
            }
        }

        /**
         * With n ≤ 1 the index stays put. A loop wraps with modulo. Otherwise the NPC bounces; for
         * n = 4 the order is 0,1,2,3,2,1,0,1…, with the direction flipping at each end.
         */
        private void advance() {
            int n = patrolPts().size();
            if (n <= 1) return;
            if (def.patrolLoop) {
                patrolIndex = (patrolIndex + 1) % n;
            } else if (patrolForward) {
                if (patrolIndex >= n - 1) { patrolForward = false; patrolIndex--; }
                else patrolIndex++;
            } else {
                if (patrolIndex <= 0) { patrolForward = true; patrolIndex++; }
                else patrolIndex--;
            }
        }

        /**
         * Stops the current path so the NPC does not keep walking after a talk or a mode change
         * takes over.
         */
        @Override public void stop() { getNavigation().stop(); }
    }

    /** S'endort sur la couchette : figé en prop à l'ancrage, couché, sans gravité. */
    private final class SleepGoal extends Goal {
        /**
         * Takes LOOK as well as MOVE, so the look-at-player and face-yaw goals cannot turn a
         * sleeping NPC's head.
         */
        SleepGoal() { setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); }

        /**
         * Both a player's focus and a schedule change end this goal, and stop() then wakes the
         * NPC.
         */
        @Override public boolean canUse() { return mode("sleep") && focusedPlayer() == null; }
        @Override public boolean canContinueToUse() { return canUse(); }
        @Override public boolean requiresUpdateEveryTick() { return true; }

        @Override
        public void tick() {
            // Once asleep the goal does nothing until stop() calls wake.
            if (asleep) return; // déjà endormi : aucun mouvement

            // On marche d'abord vers la couchette ; on ne le place directement
            // que s'il est très loin ou immobilisé depuis ~10 s.
            double d2 = distanceToSqr(hx(), hy(), hz());
            // The NPC counts as on the bed only within one block of the anchor (d2 ≤ 1.0).
            if (d2 > 1.0) {
                if (getNavigation().isDone() || tickCount % 40 == 0) {
                    getNavigation().moveTo(hx(), hy(), hz(), walkSpeed());
                }
                boolean stuck = getDeltaMovement().horizontalDistanceSqr() < 1.0e-4;
                // It is teleported at once when more than 24 blocks away, or after 200 motionless
                // ticks.
                if (d2 > 24.0 * 24.0 || (stuck && ++stuckTicks > 200)) {
                    stuckTicks = 0;
                    moveTo(hx(), hy(), hz(), hyaw(), 0f);
                }
                return;
            }

            // Arrivé sur la couchette : le PNJ devient un prop dormant.
            getNavigation().stop();
            // Gravity is disabled and motion is zeroed before the move, so the NPC, lifted 0.15
            // above the anchor, stays in place rather than falling.
            asleep = true;
            setNoGravity(true);
            setDeltaMovement(Vec3.ZERO);
            moveTo(hx(), hy() + 0.15, hz(), hyaw(), 0f);
            // Body and head both take the anchor yaw, so the lying model faces the stored
            // direction.
            setYBodyRot(hyaw());
            setYHeadRot(hyaw());
            setPose(Pose.SLEEPING);
        }

        /**
         * Ending the goal for any reason restores standing pose and gravity.
         */
        @Override public void stop() { wake(); }
    }

    /** Erre dans le rayon autour du point d'ancrage. */
    private final class WanderGoal extends Goal {
        /**
         * Counts down on each failed canUse; after a success it is reset to 60–199 ticks, which
         * spaces out new wander targets.
         */
        private int cooldown = 0;
        WanderGoal() { setFlags(EnumSet.of(Flag.MOVE)); }

        @Override
        public boolean canUse() {
            if (!mode("wander") || focusedPlayer() != null) return false;
            if (cooldown-- > 0) return false;
            cooldown = 60 + random.nextInt(140);
            return true;
        }

        @Override
        public void start() {
            Vec3 home = new Vec3(hx(), hy(), hz());
            // The search radius is rounded up, for example 5.5 becomes 6 blocks horizontally with
            // 3 vertically; candidates farther than the real radius from the anchor are rejected
            // below.
            int r = (int) Math.ceil(def.wanderRadius);
            // Up to ten random land positions are tried, and the NPC takes the first one inside
            // the circle around the anchor, at 80 % of the walking speed.
            for (int i = 0; i < 10; i++) {
                Vec3 target = LandRandomPos.getPos(FoxNpcEntity.this, r, 3);
                if (target == null) continue;
                if (target.distanceToSqr(home) <= def.wanderRadius * def.wanderRadius) {
                    getNavigation().moveTo(target.x, target.y, target.z, walkSpeed() * 0.8);
                    return;
                }
            }
            // When every try fails and the NPC is already outside its radius, it walks back toward
            // the anchor instead.
            if (distanceToSqr(home) > def.wanderRadius * def.wanderRadius) {
                getNavigation().moveTo(home.x, home.y, home.z, walkSpeed());
            }
        }

        @Override
        public boolean canContinueToUse() {
            // Ends as soon as the path is finished, the mode changes or a player takes the focus.
            return mode("wander") && !getNavigation().isDone() && focusedPlayer() == null;
        }
    }

    /** Reste au poste (mode « static ») : se recale sur l'ancrage si l'on s'en écarte. */
    private final class ReturnHomeGoal extends Goal {
        ReturnHomeGoal() { setFlags(EnumSet.of(Flag.MOVE)); }
        @Override
        public boolean canUse() {
            // Starts only once the NPC has drifted more than 1.2 blocks from its static anchor.
            return mode("static") && focusedPlayer() == null
                    && distanceToSqr(hx(), hy(), hz()) > 1.2 * 1.2;
        }
        @Override
        public void start() { getNavigation().moveTo(hx(), hy(), hz(), walkSpeed()); }
        @Override
        public boolean canContinueToUse() {
            // canUse is rechecked each tick, so getting back within 1.2 blocks ends the goal
            // before the path fully finishes.
            return canUse() && !getNavigation().isDone();
        }
        @Override
        public void stop() {
            // Filet de sécurité : s'il est encore très loin, on le ramène sur place.
            if (def != null && distanceToSqr(hx(), hy(), hz()) > 16.0 * 16.0
                    && !mode("sleep")) {
                // Teleports to the anchor with the stored yaw.
                moveTo(hx(), hy(), hz(), hyaw(), 0f);
            }
        }
    }

    /**
     * Glances at the nearest non-spectator player within 8 blocks, but only while standing still,
     * awake and allowed by def.lookAtPlayers. The glance lasts 60–99 ticks unless the player goes
     * past 10 blocks (100 = 10²) or the NPC starts moving.
     */
    private final class LookAtNearbyPlayerGoal extends Goal {
        private Player target;
        private int time;
        LookAtNearbyPlayerGoal() { setFlags(EnumSet.of(Flag.LOOK)); }

        @Override
        public boolean canUse() {
            if (def == null || !def.lookAtPlayers || !getNavigation().isDone() || asleep) return false;
            target = level().getNearestPlayer(FoxNpcEntity.this, 8.0);
            return target != null && !target.isSpectator();
        }
        @Override
        public boolean canContinueToUse() {
            // time is decremented on every check, so this condition also serves as the duration
            // timer.
            return target != null && target.isAlive() && getNavigation().isDone()
                    && distanceToSqr(target) < 100.0 && time-- > 0;
        }
        @Override
        public void start() { time = 60 + random.nextInt(40); }
        @Override
        public void tick() {
            // The look target is the player's eye height, at up to 20° per tick.
            getLookControl().setLookAt(target.getX(), target.getEyeY(), target.getZ(), 20f, 20f);
        }
    }

    /** En mode statique, fait face à la direction mémorisée. */
    private final class FaceHomeYawGoal extends Goal {
        FaceHomeYawGoal() { setFlags(EnumSet.of(Flag.LOOK)); }
        @Override
        public boolean canUse() {
            // Only when idle within 1.5 blocks of the anchor, so it never fights ReturnHomeGoal's
            // walking.
            return mode("static") && getNavigation().isDone()
                    && distanceToSqr(hx(), hy(), hz()) < 1.5 * 1.5;
        }
        @Override
        public void tick() {
            // Regarde un point à 4 blocs devant lui, selon le yaw mémorisé.
            float rad = hyaw() * ((float) Math.PI / 180F);
            // Projects a point 4 blocks along the stored yaw; for example, yaw 0 looks toward +Z
            // and yaw 90 toward −X.
            double lx = getX() - Mth.sin(rad) * 4.0F;
            double lz = getZ() + Mth.cos(rad) * 4.0F;
            getLookControl().setLookAt(lx, getEyeY(), lz, 10f, 10f);
            // The body turns at most 6° per tick toward the stored yaw, so it settles smoothly
            // instead of snapping.
            setYBodyRot(Mth.approachDegrees(yBodyRot, hyaw(), 6f));
        }
    }

    // ===== Interaction & invincibilité =====

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Only the main-hand call reaches the registry, so one click gives one interaction.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (!this.level().isClientSide && player instanceof ServerPlayer sp) {
            NpcRegistry.onInteract(sp, this);
        }
        // Both sides report success, so the client does not go on to try the item's own use.
        return InteractionResult.sidedSuccess(this.level().isClientSide);
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // Every source is refused except one tagged to bypass invulnerability.
        return !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // A blocked hit whose direct entity is a server player counts as an interaction;
        // projectiles have the projectile as direct entity and are simply ignored.
        if (this.isInvulnerableTo(source)) {
            // Frapper un PNJ revient à interagir avec lui.
            if (!this.level().isClientSide && source.getDirectEntity() instanceof ServerPlayer sp) {
                NpcRegistry.onInteract(sp, this);
            }
            return false;
        }
        // Only damage that bypasses invulnerability reaches vanilla handling.
        return super.hurt(source, amount);
    }

    // ===== Comportements désactivés =====

    @Override public boolean isPushable() { return false; }
    /**
     * Together with push() and knockback resistance 1.0, nothing can displace the NPC except its
     * own navigation and the goals' teleports.
     */
    @Override protected void doPush(Entity entity) {}
    @Override public void push(double x, double y, double z) {}

    @Override public boolean removeWhenFarAway(double distanceSq) { return false; }
    @Override public boolean shouldBeSaved() { return false; }
    @Override public boolean canBeLeashed() { return false; }
    @Override protected boolean shouldDespawnInPeaceful() { return false; }
    @Override public boolean isPersistenceRequired() { return true; }

    /**
     * Item pickup is disabled in both places, so the equipment set by applyDefinition is never
     * replaced.
     */
    @Override protected void pickUpItem(ItemEntity item) {}
    @Override public boolean canPickUpLoot() { return false; }

    /**
     * No ambient sound is given, and the interval is pushed to its maximum.
     */
    @Override protected SoundEvent getAmbientSound() { return null; }
    @Override public int getAmbientSoundInterval() { return Integer.MAX_VALUE; }

    // ===== Taille selon le modèle =====

    @Override
    protected EntityDimensions getDefaultDimensions(Pose pose) {
        // A hitbox is derived from the model only when its size can be read; otherwise the entity
        // type's default dimensions are used.
        float[] wh = clientAppearance == null ? null : modelSize(clientAppearance);
        // Scalable dimensions let the SCALE attribute set in applyDefinition multiply this size.
        if (wh != null) return EntityDimensions.scalable(wh[0], wh[1]);
        return super.getDefaultDimensions(pose);
    }

    /** Largeur/hauteur mises en cache par modèle. */
    private static final Map<String, float[]> MODEL_SIZES = new ConcurrentHashMap<>();

    /**
     * Source des flux de modèle, par clé « ns:chemin ». Si null, repli sur le classpath.
     */
    public static volatile Function<String, InputStream> MODEL_STREAM;

    /**
     * Taille réelle du volume du modèle (.geo.json), convertie en blocs.
     * Renvoie {largeur, hauteur} ou null si illisible.
     */
    static float[] modelSize(JsonObject app) {
        // The model id is normalised to namespace:geo/....geo.json; for example, "mobs/x" becomes
        // <default ns>:geo/mobs/x.geo.json and "ns:x.geo.json" becomes ns:geo/x.geo.json.
        String model = app.has("model") ? app.get("model").getAsString() : "";
        if (model.isBlank()) return null;
        String ns = "foxdeathmod";
        String path = model;
        if (model.contains(":")) {
            ns = model.substring(0, model.indexOf(':'));
            path = model.substring(model.indexOf(':') + 1);
        }
        if (!path.endsWith(".geo.json")) path += ".geo.json";
        if (!path.startsWith("geo/")) path = "geo/" + path;
        String key = ns + ":" + path;
        // Failures are cached too, as empty arrays, so an unreadable model is not read again; the
        // length check turns them into null.
        float[] got = MODEL_SIZES.computeIfAbsent(key, FoxNpcEntity::readModelSize);
        return got.length == 2 ? got : null;
    }

    private static float[] readModelSize(String key) {
        String ns = key.substring(0, key.indexOf(':'));
        String path = key.substring(key.indexOf(':') + 1);
        // The volatile field is read once, so the stream source cannot change between the null
        // check and the call.
        Function<String, InputStream> src = MODEL_STREAM;
        try (InputStream in = src != null ? src.apply(key)
                : FoxNpcEntity.class.getResourceAsStream("/assets/" + ns + "/" + path)) {
            // A missing resource is stored as the failure marker rather than retried.
            if (in == null) return new float[0];
            JsonObject root = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            // Only the first geometry entry is measured.
            JsonObject geo = root.getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
            float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE, maxXZ = 0f;
            if (!geo.has("bones")) return new float[0];
            for (JsonElement be : geo.getAsJsonArray("bones")) {
                JsonObject bone = be.getAsJsonObject();
                if (!bone.has("cubes")) continue;
                for (JsonElement ce : bone.getAsJsonArray("cubes")) {
                    JsonObject c = ce.getAsJsonObject();
                    JsonArray o = c.getAsJsonArray("origin");
                    JsonArray s = c.getAsJsonArray("size");
                    float ox = o.get(0).getAsFloat(), oy = o.get(1).getAsFloat(), oz = o.get(2).getAsFloat();
                    float sx = s.get(0).getAsFloat(), sy = s.get(1).getAsFloat(), sz = s.get(2).getAsFloat();
                    // Coordinates are in model pixels (16 per block). Height spans the lowest
                    // origin to the highest top, and width uses the largest absolute X or Z extent
                    // from the centre.
                    minY = Math.min(minY, oy);
                    maxY = Math.max(maxY, oy + sy);
                    maxXZ = Math.max(maxXZ, Math.max(Math.max(Math.abs(ox), Math.abs(ox + sx)),
                            Math.max(Math.abs(oz), Math.abs(oz + sz))));
                }
            }
            if (maxY <= minY) return new float[0];
            // The bottom is clamped to at most 0, so a model floating above its origin still
            // counts from the ground. Example: cubes spanning y 0–32 with extent 8 give h = 2.0
            // and w = 8·2/16·0.8 = 0.8.
            float h = (maxY - Math.min(0f, minY)) / 16f;
            // Collision plus fine que le volume visuel :
            // ~80 % de la carrure, bornée entre 0,4 et 4 blocs.
            float w = Math.min(4f, Math.max(0.4f, (maxXZ * 2f / 16f) * 0.8f));
            // Height is at least half a block, so a flat model still gets a usable hitbox.
            return new float[]{w, Math.max(0.5f, h)};
        } catch (Exception e) {
            // Any structural surprise, such as a missing origin or size array, is treated as
            // unreadable.
            return new float[0];
        }
    }

    @Override
    protected void updateWalkAnimation(float speed) {
        // Une monture invisible ne marche pas... sauf si « walk » la fait tanguer.
        if (this.level().isClientSide && clientAppearance != null && clientAppearance.has("aboard")) {
            // For an appearance with "aboard", real movement speed is ignored: the walk animation
            // gets a constant 0.13 when "walk" is present, and 0 otherwise.
            speed = clientAppearance.has("walk") ? 0.13f : 0f;
        }
        super.updateWalkAnimation(speed);
    }

    /** Position d'ancrage du PNJ (sa position actuelle sans définition). */
    public BlockPos homePos() {
        // The anchor follows the active slot's position when it has one; without a definition it
        // is just the current block.
        return def == null ? this.blockPosition() : BlockPos.containing(hx(), hy(), hz());
    }

    // ===== GeckoLib =====

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The controller reselects the animation on every frame with a 4-tick blend, and stops
        // when pickAnimation finds none.
        controllers.add(new AnimationController<>(this, "main", 4, state -> {
            String anim = pickAnimation(state.isMoving());
            if (anim == null) return PlayState.STOP;
            return state.setAndContinue(RawAnimation.begin().thenLoop(anim));
        }));
    }

    /** Ressource d'animation (.animation.json), explicite ou déduite du modèle. */
    public ResourceLocation geoAnimationResource() {
        // An explicit "animations" entry wins; otherwise the path is derived from the model, e.g.
        // "fox" becomes animations/fox.animation.json in the default namespace.
        String anim = clientAppearance.has("animations")
                ? clientAppearance.get("animations").getAsString() : "";
        if (anim.isBlank()) {
            String model = clientAppearance.has("model")
                    ? clientAppearance.get("model").getAsString() : "";
            String ns = "";
            int colon = model.indexOf(':');
            if (colon >= 0) {
                ns = model.substring(0, colon + 1);
                model = model.substring(colon + 1);
            }
            // "geo/x.geo.json", as NpcGeoRenderer.modelRes and the editor's model list give it,
            // names the same animations as "x".
            model = model.replace(".geo.json", "");
            if (model.startsWith("geo/")) model = model.substring(4);
            anim = ns + "animations/" + model + ".animation.json";
        }
        // tryParse can return null for an invalid id, which pickAnimation handles by returning
        // null.
        return anim.contains(":")
                ? ResourceLocation.tryParse(anim)
                : ResourceLocation.fromNamespaceAndPath("foxdeathmod", anim);
    }

    /**
     * Choisit l'animation RÉELLE du fichier selon l'état : en mouvement → marche/course,
     * sinon repos (à défaut, la première du fichier). Null si le fichier est introuvable
     * ou si aucune animation de mouvement ne correspond.
     */
    private String pickAnimation(boolean moving) {
        ResourceLocation res = geoAnimationResource();
        if (res == null) return null;
        // Only animations GeckoLib has already loaded are found; a resource it does not know gives
        // null and the animation stops.
        BakedAnimations baked = GeckoLibCache.getBakedAnimations().get(res);
        if (baked == null || baked.animations().isEmpty()) return null;
        // Première passe : nom terminé par le mot ; seconde : nom contenant le mot.
        String[] wanted = moving ? new String[]{"walk", "run", "move"} : new String[]{"idle", "stand"};
        // Keywords are tried in priority order, first as suffixes. Example: with keys
        // "animation.fox.walk_fast" and "animation.fox.run", moving finds no "walk" suffix and
        // returns the run key, and the contains pass is never reached.
        for (String keyword : wanted) {
            for (String key : baked.animations().keySet()) {
                if (key.toLowerCase(Locale.ROOT).endsWith(keyword)) return key;
            }
        }
        for (String keyword : wanted) {
            for (String key : baked.animations().keySet()) {
                if (key.toLowerCase(Locale.ROOT).contains(keyword)) return key;
            }
        }
        // A moving NPC with no matching name plays nothing rather than an unrelated animation.
        if (moving) return null;
        // The idle fallback is whichever key the map's iteration yields first.
        return baked.animations().keySet().iterator().next();
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        // Returns the cache created once per instance at construction.
        return geoCache;
    }
}
