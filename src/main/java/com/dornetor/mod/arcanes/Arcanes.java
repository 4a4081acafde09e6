/*
 * Runs the server-side logic of a staff that casts eleven spells. use() is the single entry point:
 * when sneaking it cycles the selected spell, otherwise it checks that spell's cooldown and calls
 * one cast method. Each cast method picks its targets at once, broadcasts an ArcanesPacket to
 * nearby clients for the visuals, and usually adds a Running effect to the shared RUNNING list.
 * onServerTick advances every Running once per tick and drops it when its age reaches its life, so
 * all timing is written as checks on age. Per-player selection, cooldown deadlines and last-use
 * time live in static maps keyed by UUID, which the logout, stop and join handlers tidy up.
 */
package com.dornetor.mod.arcanes;

import com.dornetor.mod.FoxItems;
import com.dornetor.mod.entity.TrainingDummyEntity;
import com.dornetor.mod.network.ArcanesPacket;
import com.dornetor.mod.server.Remise;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Les onze arcanes du Bâton des arcanes. */
public final class Arcanes {
    private Arcanes() {}

    /**
     * Order defines each spell's index, which the selection, COOLDOWN, the switch in use(), the
     * HUD array and the 1-based command argument all share; NAMES.length also sizes the per-player
     * cooldown arrays.
     */
    public static final String[] NAMES = {
            "Aube", "Singularité", "Chute d'astre", "Arc-tempête", "Égide",
            "Gouffre", "Gueule", "Prison d'eau", "Étreinte des ronces", "Sillage de givre", "Tranche du vide"};
    /**
     * Cooldowns in game ticks, parallel to NAMES; for example Singularité waits 240 ticks (12 s).
     * Creative players get a quarter by integer division, so 50 becomes 12.
     */
    private static final int[] COOLDOWN = {160, 240, 200, 50, 300, 300, 240, 240, 200, 160, 140};

    /**
     * Selected spell index per player; a missing entry means index 0 (Aube).
     */
    private static final Map<UUID, Integer> SELECTED = new HashMap<>();
    /**
     * Per player, the game time at which each spell is usable again, indexed like NAMES; a zero
     * entry means ready.
     */
    private static final Map<UUID, long[]> READY = new HashMap<>();
    /**
     * Game time of the last accepted use, for the 4-tick debounce in use().
     */
    private static final Map<UUID, Long> LAST_USE = new HashMap<>();
    /**
     * Active timed effects of every caster; onServerTick advances them and several handlers below
     * scan, add to or prune this list.
     */
    private static final List<Running> RUNNING = new ArrayList<>();

    /**
     * Must run once during mod setup: without it nothing ticks, Égide reduces no damage and the
     * command is absent, and a second call would register every listener twice.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(Arcanes::onServerTick);
        NeoForge.EVENT_BUS.addListener(Arcanes::onCommands);
        NeoForge.EVENT_BUS.addListener(Arcanes::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(Arcanes::onLogout);
        NeoForge.EVENT_BUS.addListener(Arcanes::onStopping);
        NeoForge.EVENT_BUS.addListener(Arcanes::onJoin);
    }

    /** Une prison d'eau ne survit au redémarrage du monde que si elle est réellement tenue. */
    private static void onJoin(EntityJoinLevelEvent e) {
        // Client-side joins and entities without Bulle.TAG are ignored.
        if (e.getLevel().isClientSide() || !(e.getEntity().getTags().contains(Bulle.TAG))) return;
        // HELD is static memory, so after a restart it is empty and every tagged entity gets
        // gravity back and loses the tag; an entity that reloads while a prison still holds it
        // keeps both.
        if (!Bulle.HELD.contains(e.getEntity().getUUID())) {
            e.getEntity().setNoGravity(false);
            e.getEntity().removeTag(Bulle.TAG);
        }
    }

    /** Les arcanes durables ne survivent pas à l'arrêt du serveur : les effacements sont réparés proprement. */
    private static void onStopping(ServerStoppingEvent e) {
        // Gouffre.close puts the carved blocks back and Bulle.release restores gravity before the
        // list is dropped; every other effect is simply discarded.
        for (Running r : new ArrayList<>(RUNNING)) {
            if (r instanceof Gouffre g) g.close();
            if (r instanceof Bulle b) b.release();
        }
        // The list is static, so clearing it keeps effects from a stopped server out of the next
        // one started in the same process.
        RUNNING.clear();
    }

    /** Point d'entrée unique (côté serveur, packet ou commande). */
    static void use(ServerPlayer p) {
        // Game time is the clock for both the debounce and the cooldown deadlines.
        long now = p.level().getGameTime();
        Long last = LAST_USE.get(p.getUUID());
        // A second use within 4 ticks is ignored: last 100 and now 103 returns here. The timestamp
        // is stored before the sneak check, so cycling the selection is debounced as well.
        if (last != null && now - last < 4) return;                 // anti double-déclenchement
        LAST_USE.put(p.getUUID(), now);

        int sel = SELECTED.getOrDefault(p.getUUID(), 0);
        if (p.isShiftKeyDown()) {                                   // accroupi : choisir l'arcane
            // Wraps from index 10 back to 0; changing the selection never touches a cooldown.
            sel = (sel + 1) % NAMES.length;
            SELECTED.put(p.getUUID(), sel);
            p.displayClientMessage(Component.literal("§6" + NAMES[sel]), true);
            p.level().playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.AMETHYST_BLOCK_CHIME,
                    SoundSource.PLAYERS, 0.8f, 1.4f);
            sendHud(p);
            return;
        }
        // Prison d'eau déjà tenue : un second clic lance la cible
        if (sel == 7) {
            for (Running r : RUNNING) {
                if (r instanceof Bulle bu && bu.caster.equals(p.getUUID()) && !bu.thrown) {
                    bu.launch(p);
                    return;
                }
            }
        }
        // Created lazily and zero-filled, so a new player has every spell ready.
        long[] ready = READY.computeIfAbsent(p.getUUID(), k -> new long[NAMES.length]);
        // Remaining time is shown in whole seconds rounded up: ready at 300 and now 261 leaves 39
        // ticks, 1.95 s, shown as 2 s.
        if (now < ready[sel]) {
            p.displayClientMessage(Component.literal("§7" + NAMES[sel] + " se recharge ("
                    + (int) Math.ceil((ready[sel] - now) / 20.0) + " s)"), true);
            return;
        }
        // Each cast returns false when it found nothing to act on; the default branch covers index
        // 10.
        boolean ok = switch (sel) {
            case 0 -> castAube(p);
            case 1 -> castSingularite(p);
            case 2 -> castAstre(p);
            case 3 -> castArc(p);
            case 4 -> castEgide(p);
            case 5 -> castGouffre(p);
            case 6 -> castGueule(p);
            case 7 -> castBulle(p);
            case 8 -> castRonces(p);
            case 9 -> castGivre(p);
            default -> castTranche(p);
        };
        // Only a successful cast starts the cooldown, so a failed one can be retried at once.
        if (ok) {
            int cd = COOLDOWN[sel];
            if (p.isCreative()) cd /= 4;
            ready[sel] = now + cd;
        }
        // The HUD is refreshed after every attempt, success or not.
        sendHud(p);
    }

    /**
     * Packs one array for the HUD: d[0] is the selected index, d[1..11] the remaining ticks per
     * spell (clamped at 0), and d[12..22] the full cooldown used as the denominator, with the same
     * creative quarter as use().
     */
    private static void sendHud(ServerPlayer p) {
        long now = p.level().getGameTime();
        long[] ready = READY.computeIfAbsent(p.getUUID(), k -> new long[NAMES.length]);
        double[] d = new double[1 + NAMES.length * 2];
        d[0] = SELECTED.getOrDefault(p.getUUID(), 0);
        for (int i = 0; i < NAMES.length; i++) {
            d[1 + i] = Math.max(0, ready[i] - now);
            d[1 + NAMES.length + i] = p.isCreative() ? COOLDOWN[i] / 4 : COOLDOWN[i];
        }
        // Sent only to this player, unlike the broadcast visuals.
        PacketDistributor.sendToPlayer(p, new ArcanesPacket(6, -1, 0, d));
    }

    // ════════════════════════════════════════════════════════════════════
    //  1 · AUBE — couronne sereine, soins et dégâts aux morts-vivants
    // ════════════════════════════════════════════════════════════════════
    private static boolean castAube(ServerPlayer p) {
        // The centre is fixed at the cast position; the zone does not follow the caster
        // afterwards.
        Vec3 c = p.position();
        ServerLevel lvl = p.serverLevel();
        // The caster is healed once at once, then again by the pulses if still inside the zone.
        heal(p, 4f);
        broadcast(lvl, c, new ArcanesPacket(0, -1, 90, new double[]{c.x, c.y, c.z}));
        sound(lvl, c, SoundEvents.BEACON_ACTIVATE, 1.6f, 1.25f);
        sound(lvl, c, SoundEvents.AMETHYST_BLOCK_RESONATE, 1.2f, 0.8f);
        // Life 80 with a pulse every 10 ticks gives 8 pulses, at ages 0, 10, … 70.
        RUNNING.add(new Running(lvl, p.getUUID(), 80) {
            @Override void tick() {
                if (age % 10 != 0) return;
                for (Player pl : lvl.getEntitiesOfClass(Player.class, new AABB(c, c).inflate(6.5, 3, 6.5))) {
                    // 42.25 is 6.5 squared, so the box is trimmed to a sphere of radius 6.5; every
                    // player inside is healed, not only the caster.
                    if (pl.position().distanceToSqr(c) <= 42.25) heal(pl, 3f);
                }
                for (LivingEntity e : lvl.getEntitiesOfClass(LivingEntity.class, new AABB(c, c).inflate(6.5, 3, 6.5))) {
                    // isInvertedHealAndHarm picks out undead; caster() is null once the caster is
                    // offline, and hurt then deals anonymous magic damage.
                    if (e.isInvertedHealAndHarm() && target(e) && e.position().distanceToSqr(c) <= 42.25) {
                        hurt(e, caster(), 3f);
                    }
                }
                // A chime once per second, at ages 0, 20, 40 and 60.
                if (age % 20 == 0) sound(lvl, c, SoundEvents.AMETHYST_BLOCK_CHIME, 1f, 1.6f);
            }
        });
        return true;
    }
    /**
     * Heals and shows one heart particle above the head; callers only pass players taken from a
     * server level, which the cast relies on.
     */
    private static void heal(Player pl, float amount) {
        pl.heal(amount);
        ((ServerLevel) pl.level()).sendParticles(ParticleTypes.HEART,
                pl.getX(), pl.getY() + 2.1, pl.getZ(), 1, 0.2, 0.1, 0.2, 0d);
    }

    // ════════════════════════════════════════════════════════════════════
    //  2 · SINGULARITÉ — aspire puis repousse
    // ════════════════════════════════════════════════════════════════════
    private static boolean castSingularite(ServerPlayer p) {
        // With air set, the point is pulled 1.2 blocks back from a hit block, then raised 2.4 so
        // the vortex floats above the ground.
        Vec3 c = aim(p, 26, true).add(0, 2.4, 0);
        ServerLevel lvl = p.serverLevel();
        broadcast(lvl, c, new ArcanesPacket(1, -1, 76, new double[]{c.x, c.y, c.z}));
        sound(lvl, c, SoundEvents.BEACON_DEACTIVATE, 2f, 0.5f);
        sound(lvl, c, SoundEvents.PORTAL_TRIGGER, 0.9f, 0.6f);
        // Life 62: ages 0 to 59 pull, age 60 is the implosion, age 61 does nothing.
        RUNNING.add(new Running(lvl, p.getUUID(), 62) {
            @Override void tick() {
                if (age < 60) {
                    // n'aspire que les monstres visés, les objets au sol et les orbes d'XP
                    for (Entity e : lvl.getEntities((Entity) null, new AABB(c, c).inflate(10),
                            x -> x.isAlive())) {
                        // Monsters other than training dummies, dropped items and experience orbs
                        // are pulled; players and everything else are skipped.
                        boolean mob = e instanceof LivingEntity le && target(le) && !(le instanceof TrainingDummyEntity);
                        if (!mob && !(e instanceof ItemEntity)
                                && !(e instanceof ExperienceOrb)) continue;
                        Vec3 to = c.subtract(e.position().add(0, e.getBbHeight() / 2, 0));
                        double dist = to.length();
                        // Entities within 0.4 of the centre are left alone so the direction never
                        // comes from a near-zero vector, and the box corners beyond 10 are
                        // excluded.
                        if (dist < 0.4 || dist > 10) continue;
                        // Pull grows linearly from 0.06 at 10 blocks to 0.28 at the centre; at 5
                        // blocks it is 0.06 + 0.11 = 0.17.
                        double pull = 0.06 + 0.22 * (1 - dist / 10);            // plus fort près du centre
                        // Damping the old velocity by 0.82 each tick keeps repeated pulls from
                        // building up unlimited speed.
                        e.setDeltaMovement(e.getDeltaMovement().scale(0.82).add(to.normalize().scale(pull)));
                        // hurtMarked makes the server send the new velocity to clients; every
                        // spell that moves an entity sets it for that reason.
                        e.hurtMarked = true;
                        // Resetting the fall distance spares pulled entities fall damage when they
                        // land.
                        e.fallDistance = 0;
                        // Monsters within 2.6 of the centre take 2 damage every half second.
                        if (mob && dist < 2.6 && age % 10 == 0) hurt((LivingEntity) e, caster(), 2f);
                    }
                    if (age % 20 == 0) sound(lvl, c, SoundEvents.WARDEN_HEARTBEAT, 2f, 0.5f);
                } else if (age == 60) {                                         // implosion → onde de choc
                    for (LivingEntity e : lvl.getEntitiesOfClass(LivingEntity.class,
                            new AABB(c, c).inflate(6.5))) {
                        if (!target(e)) continue;
                        double dist = e.position().distanceTo(c);
                        if (dist > 6.5) continue;
                        // Damage 14 × (1 − dist/9): 14 at the centre, 7 at 4.5 blocks and about
                        // 3.9 at the 6.5 edge, so it never drops to zero here.
                        hurt(e, caster(), (float) (14 * (1 - dist / 9)));
                        Vec3 out = e.position().subtract(c).normalize();
                        // Fixed upward 0.6 plus 1.3 outward in the horizontal direction from the
                        // centre.
                        e.setDeltaMovement(out.x * 1.3, 0.6, out.z * 1.3);
                        e.hurtMarked = true;
                    }
                    sound(lvl, c, SoundEvents.WARDEN_SONIC_BOOM, 3f, 0.7f);
                    sound(lvl, c, SoundEvents.GENERIC_EXPLODE.value(), 3f, 0.6f);
                }
            }
        });
        return true;
    }

    // ════════════════════════════════════════════════════════════════════
    //  3 · CHUTE D'ASTRE — météore, dégâts et embrasement à l'impact
    // ════════════════════════════════════════════════════════════════════
    private static boolean castAstre(ServerPlayer p) {
        Vec3 t = aim(p, 48, false);
        Vec3 look = p.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0, look.z);
        // Looking straight up or down leaves no horizontal direction, so +X is used.
        if (flat.lengthSqr() < 1e-4) flat = new Vec3(1, 0, 0);
        flat = flat.normalize();
        Vec3 side = new Vec3(-flat.z, 0, flat.x);
        // The meteor starts 36 blocks beyond the target along the view, 11 to the side and 30 up,
        // so it comes in from in front of the caster.
        Vec3 s = t.add(flat.scale(36)).add(side.scale(11)).add(0, 30, 0);
        ServerLevel lvl = p.serverLevel();
        int fall = 28;
        // The visual lasts the 28-tick fall plus 44 ticks of aftermath and gets start, target and
        // fall time.
        broadcast(lvl, t, new ArcanesPacket(2, -1, fall + 44,
                new double[]{s.x, s.y, s.z, t.x, t.y, t.z, fall}));
        sound(lvl, p.position(), SoundEvents.FIRECHARGE_USE, 1.4f, 0.5f);
        sound(lvl, t, SoundEvents.TRIDENT_RIPTIDE_3.value(), 2.5f, 0.5f);
        // Life fall + 1 lets age reach exactly 28, the only tick that acts.
        RUNNING.add(new Running(lvl, p.getUUID(), fall + 1) {
            @Override void tick() {
                if (age != fall) return;
                for (LivingEntity e : lvl.getEntitiesOfClass(LivingEntity.class,
                        new AABB(t, t).inflate(6))) {
                    if (!target(e)) continue;
                    double dist = e.position().distanceTo(t);
                    if (dist > 6) continue;
                    // Damage 18 × (1 − dist/8): 18 at the centre, 9 at 4 blocks, 4.5 at the
                    // 6-block edge.
                    hurt(e, caster(), (float) (18 * (1 - dist / 8)));
                    e.igniteForSeconds(4);
                    Vec3 out = e.position().subtract(t);
                    // An entity exactly at the impact point gets no horizontal push but is still
                    // thrown up by 0.9.
                    out = out.lengthSqr() < 1e-4 ? new Vec3(0, 0, 0) : out.normalize();
                    e.setDeltaMovement(out.x * 0.9, 0.9, out.z * 0.9);
                    e.hurtMarked = true;
                }
                sound(lvl, t, SoundEvents.GENERIC_EXPLODE.value(), 5f, 0.55f);
                sound(lvl, t, SoundEvents.LIGHTNING_BOLT_IMPACT, 3f, 0.6f);
            }
        });
        return true;
    }

    // ════════════════════════════════════════════════════════════════════
    //  4 · ARC-TEMPÊTE — foudre qui rebondit de cible en cible, ralentissement
    // ════════════════════════════════════════════════════════════════════
    private static boolean castArc(ServerPlayer p) {
        ServerLevel lvl = p.serverLevel();
        Vec3 look = p.getLookAngle();
        Vec3 up = new Vec3(0, 1, 0);
        // Right is look × up; a vertical look makes it zero, so +X is used.
        Vec3 right = look.cross(up);
        right = right.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : right.normalize();
        // Start point of the drawn bolt: 0.9 forward, 0.38 right and 0.32 below the eyes.
        Vec3 tip = p.getEyePosition().add(look.scale(0.9)).add(right.scale(0.38)).add(0, -0.32, 0);
        List<Vec3> pts = new ArrayList<>();
        pts.add(tip);
        // A monster in direct line of sight within 26 blocks is taken first.
        LivingEntity first = aimEntity(p, 26);
        if (first == null) {                                    // sinon, le plus proche dans le cône du regard (22 m)
            Vec3 eye = p.getEyePosition();
            // Fallback: within a 22-block box, the nearest monster whose centre lies within about
            // 26° of the view (cosine above 0.9).
            first = lvl.getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(22),
                            e -> target(e) && e.position().add(0, e.getBbHeight() / 2, 0).subtract(eye)
                                    .normalize().dot(look) > 0.9)
                    .stream().min(Comparator.comparingDouble(e -> e.distanceToSqr(p))).orElse(null);
        }
        float dmg = 9f;
        if (first != null) {
            Set<Entity> hit = new HashSet<>();
            LivingEntity cur = first;
            // Chains to at most 6 monsters; each hop takes the nearest monster not yet struck
            // within 8 blocks of the last one.
            while (cur != null && hit.size() < 6) {
                hit.add(cur);
                pts.add(cur.position().add(0, cur.getBbHeight() * 0.55, 0));
                hurt(cur, p, dmg);
                // Slowness with amplifier 3 for 40 ticks on every monster struck.
                cur.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 3));
                sound(lvl, cur.position(), SoundEvents.LIGHTNING_BOLT_IMPACT, 0.7f, 1.5f + hit.size() * 0.08f);
                // Each hop deals 85 % of the last: 9, 7.65, 6.50, 5.53, 4.70, 3.99.
                dmg *= 0.85f;
                LivingEntity from = cur;
                cur = lvl.getEntitiesOfClass(LivingEntity.class, from.getBoundingBox().inflate(8),
                        e -> target(e) && !hit.contains(e)).stream()
                        .min(Comparator.comparingDouble(e -> e.distanceToSqr(from))).orElse(null);
            }
        } else {
            // With no target the bolt is drawn to the aimed point 20 blocks out; the cast still
            // succeeds and starts the cooldown.
            pts.add(aim(p, 20, false));
        }
        // Flattens the points into x, y, z triples for the packet, the start point first.
        double[] d = new double[pts.size() * 3];
        for (int i = 0; i < pts.size(); i++) {
            d[i * 3] = pts.get(i).x;
            d[i * 3 + 1] = pts.get(i).y;
            d[i * 3 + 2] = pts.get(i).z;
        }
        broadcast(lvl, tip, new ArcanesPacket(3, -1, 14, d));
        sound(lvl, tip, SoundEvents.TRIDENT_THUNDER.value(), 0.9f, 1.7f);
        return true;
    }

    // ════════════════════════════════════════════════════════════════════
    //  5 · ÉGIDE — bouclier sphérique qui renvoie les projectiles et repousse les monstres
    // ════════════════════════════════════════════════════════════════════
    private static boolean castEgide(ServerPlayer p) {
        ServerLevel lvl = p.serverLevel();
        // Recasting replaces the caster's shield with a fresh 140-tick one, so each caster has at
        // most one; onIncomingDamage counts on this by stopping at the first match.
        RUNNING.removeIf(r -> r instanceof Egide eg && eg.caster.equals(p.getUUID()));
        // The packet carries the player's entity id so the client can keep the sphere on the
        // player.
        broadcast(lvl, p.position(), new ArcanesPacket(4, p.getId(), 140,
                new double[]{p.getX(), p.getY(), p.getZ()}));
        sound(lvl, p.position(), SoundEvents.BEACON_POWER_SELECT, 1.6f, 1.2f);
        sound(lvl, p.position(), SoundEvents.AMETHYST_CLUSTER_PLACE, 1.5f, 0.7f);
        RUNNING.add(new Egide(lvl, p.getUUID(), 140));
        return true;
    }

    /**
     * Sphere of radius R centred one block above the caster, recomputed every tick so it follows
     * the caster. It reflects incoming projectiles and pushes monsters out.
     */
    private static final class Egide extends Running {
        static final double R = 4.5;
        /**
         * Entity id to the last game time a ripple and sound were made for pushing it.
         */
        private final Map<Integer, Long> pushed = new HashMap<>();      // anti-martelage des poussées
        Egide(ServerLevel lvl, UUID caster, int life) { super(lvl, caster, life); }

        @Override void tick() {
            ServerPlayer p = caster();
            // Setting age to life ends the shield when the caster is offline, dead or in another
            // level; onServerTick then removes it.
            if (p == null || !p.isAlive() || p.level() != lvl) { age = life; return; }
            Vec3 c = p.position().add(0, 1, 0);                         // centre de la sphère
            // rebonds sur les projectiles qui percutent l'enveloppe
            for (Entity e : lvl.getEntities(p, new AABB(c, c).inflate(6.5), x -> x.isAlive())) {
                Vec3 rel = e.position().add(0, e.getBbHeight() / 2, 0).subtract(c);
                double dist = rel.length();
                if (e instanceof Projectile pr) {
                    // Projectiles owned by the caster pass, and reflected ones become the
                    // caster's, so each is turned back once.
                    if (pr.getOwner() == p || dist > 5.7) continue;       // propre tir ou hors de portée
                    Vec3 v = pr.getDeltaMovement();
                    // A projectile whose velocity does not point toward the centre is already
                    // leaving and is skipped.
                    if (v.dot(rel) >= 0) continue;                        // déjà repartis vers l'extérieur
                    Vec3 n = rel.normalize();
                    // Mirror reflection v − 2(v·n)n, slowed to 85 %: v = (0, 0, −1) hitting where
                    // n = (0, 0, 1) becomes (0, 0, 0.85).
                    Vec3 refl = v.subtract(n.scale(2 * v.dot(n))).scale(0.85);
                    pr.setDeltaMovement(refl);
                    pr.setOwner(p);                                       // le projectile renvoyé appartient au porteur
                    pr.hurtMarked = true;
                    // The ripple is drawn on the sphere surface in the direction of the
                    // projectile.
                    ripple(c.add(n.scale(R)), p);
                    sound(lvl, e.position(), SoundEvents.AMETHYST_BLOCK_HIT, 1.2f, 1.3f);
                } else if (e instanceof LivingEntity le && target(le)
                        && !(le instanceof TrainingDummyEntity) && dist < R) {
                    // Monsters inside the sphere are pushed every tick: 0.9 outward horizontally
                    // plus 0.35 up, except training dummies.
                    Vec3 n = new Vec3(rel.x, 0, rel.z);                   // poussée horizontale hors du champ
                    n = n.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : n.normalize();
                    le.setDeltaMovement(n.x * 0.9, 0.35, n.z * 0.9);
                    le.hurtMarked = true;
                    long now = lvl.getGameTime();
                    // The push happens every tick, but the ripple and sound come at most once per
                    // 10 ticks per entity; an unseen entity defaults to 0 and fires at once.
                    if (now - pushed.getOrDefault(le.getId(), 0L) > 10) {
                        pushed.put(le.getId(), now);
                        ripple(c.add(rel.normalize().scale(R)), p);
                        sound(lvl, le.position(), SoundEvents.AMETHYST_BLOCK_HIT, 1f, 0.9f);
                    }
                }
            }
        }

        /**
         * Sends a short visual (kind 5, 14 ticks) at a point on the sphere; also used by
         * onIncomingDamage.
         */
        void ripple(Vec3 at, ServerPlayer p) {
            broadcast(lvl, at, new ArcanesPacket(5, p.getId(), 14,
                    new double[]{at.x, at.y, at.z}));
        }
    }

    // ════════════════════════════════════════════════════════════════════
    //  6 · GOUFFRE — fosse temporaire au point visé, les monstres y glissent puis en sont éjectés
    // ════════════════════════════════════════════════════════════════════
    private static boolean castGouffre(ServerPlayer p) {
        ServerLevel lvl = p.serverLevel();
        Vec3 t = aim(p, 32, false);
        // Starts just below the aimed point, then walks down through at most 4 air blocks to find
        // ground.
        BlockPos c = BlockPos.containing(t.x, t.y - 0.3, t.z);
        for (int i = 0; i < 4 && lvl.getBlockState(c).isAir(); i++) c = c.below();
        // The centre block must be carvable, otherwise the cast fails with a message and no
        // cooldown.
        if (!carvable(lvl, c, lvl.getBlockState(c))) {
            p.displayClientMessage(Component.literal("§7Le Gouffre ne s'ouvre que dans la terre, le sable ou la roche"), true);
            return false;
        }
        Gouffre g = new Gouffre(lvl, p.getUUID(), 110, c);
        // A pit that removed nothing fails silently, also without cooldown.
        if (g.removed.isEmpty()) return false;
        RUNNING.add(g);
        // The carved list is handed to Remise under this pit's key; close() later calls
        // Remise.done with the same key.
        Remise.note(lvl.getServer(), g.key, lvl.dimension(), g.removed);
        Vec3 top = g.top;
        broadcast(lvl, top, new ArcanesPacket(7, -1, 132,
                new double[]{top.x, top.y, top.z, Gouffre.R, g.depth, 110}));
        sound(lvl, top, SoundEvents.WARDEN_EMERGE, 2.5f, 0.6f);
        sound(lvl, top, SoundEvents.GENERIC_EXPLODE.value(), 1.5f, 0.5f);
        sound(lvl, top, SoundEvents.PORTAL_TRIGGER, 1f, 0.5f);
        return true;
    }

    /**
     * Accepts only solid, fluid-free blocks without a block entity, with hardness from 0 to 6
     * inclusive (negative means unbreakable) and from the listed natural terrain. It is checked
     * for the pit centre and again for every block carved.
     */
    static boolean carvable(ServerLevel l, BlockPos q, BlockState st) {
        if (st.isAir() || st.hasBlockEntity() || !st.getFluidState().isEmpty()) return false;
        float h = st.getDestroySpeed(l, q);
        if (h < 0 || h > 6f) return false;                  // indestructible ou trop dur = refus
        return st.is(BlockTags.DIRT) || st.is(BlockTags.SAND)
                || st.is(BlockTags.BASE_STONE_OVERWORLD) || st.is(Blocks.GRAVEL) || st.is(Blocks.CLAY)
                || st.is(Blocks.DIRT_PATH) || st.is(Blocks.FARMLAND) || st.is(Blocks.SNOW_BLOCK)
                || st.is(Blocks.SANDSTONE) || st.is(BlockTags.TERRACOTTA)
                || st.is(BlockTags.COAL_ORES) || st.is(BlockTags.IRON_ORES) || st.is(BlockTags.COPPER_ORES)
                || st.is(Blocks.MOSS_BLOCK) || st.is(Blocks.MUD) || st.is(Blocks.SNOW);
    }

    /**
     * Carves a bowl when built, pulls monsters in while it lasts, then restores the blocks and
     * throws out whatever is still inside. R is the bowl radius and D its depth at the centre.
     */
    private static final class Gouffre extends Running {
        static final double R = 3.4;
        static final int D = 5;
        /**
         * Each entry is {BlockPos, BlockState}, the original state to put back.
         */
        final List<Object[]> removed = new ArrayList<>();          // {BlockPos, BlockState} à restaurer
        final Vec3 top;
        final int depth;
        /**
         * A random key per pit, so several pits can be registered with Remise at once.
         */
        final String key = "gouffre:" + UUID.randomUUID();
        private boolean restored;

        Gouffre(ServerLevel lvl, UUID caster, int life, BlockPos c) {
            // Built with life 111: ages 0 to 109 pull and age 110 closes.
            super(lvl, caster, life + 1);                           // +1 : la fermeture a son propre tick
            int minY = c.getY();
            // A 9 × 9 grid trimmed to the disc of radius 3.4: (3, 1) at 3.16 is carved, (3, 2) at
            // 3.61 is not.
            for (int dx = -4; dx <= 4; dx++) for (int dz = -4; dz <= 4; dz++) {
                double d = Math.hypot(dx, dz);
                if (d > R) continue;
                // Depth follows a half-sphere: 5 at the centre, 5 × √(1 − (2/3.4)²) ≈ 4.04 → 4 at
                // distance 2, ≈ 2.35 → 2 at distance 3, and never less than 1.
                int dep = Math.max(1, (int) Math.round(D * Math.sqrt(1 - (d / R) * (d / R))));
                BlockPos above = c.offset(dx, 1, dz);       // les plantes posées sur le sol sont retirées aussi
                BlockState as = lvl.getBlockState(above);
                // Replaceable non-air blocks on the surface, such as plants, are taken too so
                // nothing floats over the hole.
                if (!as.isAir() && as.canBeReplaced() && as.getFluidState().isEmpty() && !as.hasBlockEntity()) take(above, as);
                for (int dy = 0; dy > -dep; dy--) {
                    BlockPos q = c.offset(dx, dy, dz);
                    BlockState st = lvl.getBlockState(q);
                    // Air does not stop a column; the loop carries on below it.
                    if (st.isAir()) continue;               // déjà vide
                    // The first block that fails carvable ends the column, so nothing under a hard
                    // block is dug.
                    if (!carvable(lvl, q, st)) break;       // barrière « dure » dans cette colonne
                    take(q, st);
                    minY = Math.min(minY, q.getY());
                }
            }
            top = new Vec3(c.getX() + 0.5, c.getY() + 1, c.getZ() + 0.5);
            // Depth is counted from the centre block to the deepest carved block: carving down to
            // c.y − 4 gives 5.
            depth = c.getY() - minY + 1;
        }

        /**
         * Records a fixed copy of the position and the original state, then sets air; the flags
         * update clients and shapes without the neighbour-update flag.
         */
        private void take(BlockPos q, BlockState st) {
            removed.add(new Object[]{q.immutable(), st});
            lvl.setBlock(q, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        }

        @Override void tick() {
            // Every age before life − 1 pulls; the last age closes the pit.
            if (age < life - 1) {
                // tout ce qui est dans le cylindre glisse vers le centre et tombe
                for (LivingEntity e : lvl.getEntitiesOfClass(LivingEntity.class,
                        new AABB(top, top).inflate(R + 2, 4, R + 2))) {
                    if (!target(e) || e instanceof TrainingDummyEntity) continue;
                    // Horizontal pull of 0.07 per tick toward the centre within radius R + 2 =
                    // 5.4, plus a downward push of 0.05 near rim height and 0.12 once below it.
                    Vec3 to = new Vec3(top.x - e.getX(), 0, top.z - e.getZ());
                    double dist = to.length();
                    if (dist > R + 2) continue;
                    Vec3 v = (dist > 0.3 ? to.normalize().scale(0.07) : Vec3.ZERO)
                            .add(0, e.getY() > top.y - 0.6 ? -0.05 : -0.12, 0);
                    e.setDeltaMovement(e.getDeltaMovement().add(v));
                    e.hurtMarked = true;
                    // Monsters below the rim take 2 damage once per second.
                    if (age % 20 == 0 && e.getY() < top.y - 0.5) hurt(e, caster(), 2f);
                }
                if (age % 30 == 0) sound(lvl, top, SoundEvents.PORTAL_AMBIENT, 1.2f, 0.45f);
            } else close();
        }

        /** Ferme la fosse. Idempotent : appelé au dernier tick, mais aussi à l'arrêt du serveur. */
        void close() {
            // The flag makes a second call do nothing, whether it comes from the last tick or from
            // server stop.
            if (restored) return;
            restored = true;
            // Restores from the lowest Y upward.
            removed.sort(Comparator.comparingInt(o -> ((BlockPos) o[0]).getY()));
            for (Object[] o : removed) {
                BlockPos q = (BlockPos) o[0];
                // A spot that is no longer air keeps its current block, and the stored state for
                // it is dropped.
                if (lvl.getBlockState(q).isAir()) {                     // ne pas écraser un bloc posé entre-temps
                    lvl.setBlock(q, (BlockState) o[1], Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                }
            }
            Remise.done(lvl.getServer(), key);
            ServerPlayer cp = caster();
            // Everything still below the rim within 4 blocks across and 6 up or down is moved to
            // just above it; players go through their connection so their rotation is kept.
            for (LivingEntity e : lvl.getEntitiesOfClass(LivingEntity.class,
                    new AABB(top, top).inflate(4, 6, 4))) {
                if (e.getY() >= top.y - 0.2) continue;
                if (e instanceof ServerPlayer sp) {
                    sp.connection.teleport(e.getX(), top.y + 0.1, e.getZ(), sp.getYRot(), sp.getXRot());
                } else e.teleportTo(e.getX(), top.y + 0.1, e.getZ());
                // Only monsters are hurt (12) and launched 0.9 upward; players are only lifted
                // out.
                if (target(e)) {
                    hurt(e, cp, 12f);
                    e.setDeltaMovement(0, 0.9, 0);
                    e.hurtMarked = true;
                }
            }
            sound(lvl, top, SoundEvents.GENERIC_EXPLODE.value(), 2.5f, 0.45f);
            sound(lvl, top, SoundEvents.WARDEN_ATTACK_IMPACT, 2f, 0.6f);
        }
    }

    // ════════════════════════════════════════════════════════════════════
    //  7 · GUEULE — mâchoire qui aspire puis se referme
    // ════════════════════════════════════════════════════════════════════
    private static boolean castGueule(ServerPlayer p) {
        ServerLevel lvl = p.serverLevel();
        Vec3 c = aim(p, 28, false);
        // Jaw radius; the pull reaches R + 0.8 and the bite R + 1.0, so the bite covers a little
        // more than the pull.
        double R = 3;
        broadcast(lvl, c, new ArcanesPacket(8, -1, 58, new double[]{c.x, c.y, c.z, R}));
        sound(lvl, c, SoundEvents.WARDEN_EMERGE, 2f, 0.8f);
        sound(lvl, c, SoundEvents.RAVAGER_ROAR, 1.6f, 0.55f);
        // Life 24: ages 0 to 21 pull, age 22 bites, age 23 does nothing.
        RUNNING.add(new Running(lvl, p.getUUID(), 24) {
            @Override void tick() {
                if (age < 22) {
                    for (LivingEntity e : lvl.getEntitiesOfClass(LivingEntity.class,
                            new AABB(c, c).inflate(R + 1, 3, R + 1),
                            x -> target(x) && !(x instanceof TrainingDummyEntity)
                                    && Math.hypot(x.getX() - c.x, x.getZ() - c.z) < R + 0.8)) {
                        // Pull is 12 % of the horizontal gap, e.g. 0.24 at 2 blocks, with a 0.10
                        // lift from age 10 on.
                        Vec3 v = new Vec3(c.x - e.getX(), 0, c.z - e.getZ()).scale(0.12)
                                .add(0, age >= 10 ? 0.10 : 0, 0);   // aspirés, puis happés
                        // The old velocity is cut to 60 % each tick so entities settle toward the
                        // centre.
                        e.setDeltaMovement(e.getDeltaMovement().scale(0.6).add(v));
                        e.hurtMarked = true;
                        e.fallDistance = 0;
                    }
                    if (age == 10) sound(lvl, c, SoundEvents.EVOKER_PREPARE_ATTACK, 2f, 0.5f);
                } else if (age == 22) {                                 // fermeture des crocs
                    for (LivingEntity e : lvl.getEntitiesOfClass(LivingEntity.class,
                            new AABB(c, c).inflate(R + 1.2, 4, R + 1.2), LivingEntity::isAlive)) {
                        if (!target(e)) continue;
                        if (Math.hypot(e.getX() - c.x, e.getZ() - c.z) > R + 1.0) continue;
                        // Training dummies take the 16 damage and the effects but are not pushed
                        // down.
                        hurt(e, caster(), 16f);
                        if (!(e instanceof TrainingDummyEntity)) {
                            e.setDeltaMovement(0, -0.9, 0);
                            e.hurtMarked = true;
                        }
                        // Slowness with amplifier 3 for 3 s and Weakness with amplifier 1 for 4 s.
                        e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 3));
                        e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 80, 1));
                    }
                    sound(lvl, c, SoundEvents.EVOKER_FANGS_ATTACK, 3f, 0.5f);
                    sound(lvl, c, SoundEvents.WARDEN_ATTACK_IMPACT, 2.5f, 0.7f);
                    sound(lvl, c, SoundEvents.PLAYER_ATTACK_CRIT, 2f, 0.5f);
                }
            }
        });
        return true;
    }

    // ════════════════════════════════════════════════════════════════════
    //  8 · PRISON D'EAU — tenu devant vous, puis projeté
    // ════════════════════════════════════════════════════════════════════
    private static boolean castBulle(ServerPlayer p) {
        ServerLevel lvl = p.serverLevel();
        // Direct line of sight within 24 blocks first, then the nearest monster within about 26°
        // of the view.
        LivingEntity le = aimEntity(p, 24);             // un monstre se capture à vue, sinon dans le cône
        if (le == null) le = coneTarget(p, 22);
        // Fails with a message and no cooldown when there is no target.
        if (le == null) { p.displayClientMessage(Component.literal("§7Vise un monstre pour l'enfermer"), true); return false; }
        int id = le.getId();
        // Any prison already on this entity, from any caster, is released and removed first; a
        // copy is iterated because the list changes inside the loop.
        for (Running r : new ArrayList<>(RUNNING)) {                    // une seule prison par cible
            if (r instanceof Bulle bu && bu.targetId == id) { bu.release(); RUNNING.remove(r); }
        }
        RUNNING.add(new Bulle(lvl, p, le));
        // Bubble radius for the visual, at least 1.1: an entity 0.6 wide and 1.95 tall gives 1.95
        // × 0.72 + 0.35 ≈ 1.75.
        float r = (float) Math.max(1.1, Math.max(le.getBbWidth(), le.getBbHeight()) * 0.72 + 0.35);
        broadcast(lvl, le.position(), new ArcanesPacket(9, id, 200, new double[]{r}));
        sound(lvl, le.position(), SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 1.5f, 0.8f);
        sound(lvl, le.position(), SoundEvents.CONDUIT_ACTIVATE, 1.5f, 1.2f);
        return true;
    }

    /** Le monstre le plus proche dans le cône de vision, à max m au plus. */
    private static LivingEntity coneTarget(ServerPlayer p, double max) {
        // Same choice as the fallback in castArc: within a box of max blocks, the nearest target
        // whose centre lies within about 26° of the view.
        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getLookAngle();
        return p.serverLevel().getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(max),
                e -> target(e) && e.position().add(0, e.getBbHeight() / 2, 0).subtract(eye)
                        .normalize().dot(look) > 0.9)
                .stream().min(Comparator.comparingDouble(e -> e.distanceToSqr(p))).orElse(null);
    }

    /**
     * Holds the target at a fixed distance in front of the caster, deals small damage while held,
     * and once thrown ends on its first collision with a splash that hurts nearby monsters.
     */
    private static final class Bulle extends Running {
        static final String TAG = "dornetor_bulle";
        /** Cibles actuellement dans une prison ; permet de libérer au chargement les entités marquées qui ne sont plus tenues. */
        static final Set<UUID> HELD = new HashSet<>();
        /**
         * The entity id is used to find the target in the level; the UUID is what HELD stores.
         */
        final int targetId;
        UUID targetUuid;
        /**
         * Holding distance, fixed at capture and clamped to 3.5–9 blocks from the eyes.
         */
        final double dist;
        private boolean thrown;
        private int flying;
        /**
         * Last known centre of the target, used as the splash point even after the target is gone.
         */
        Vec3 last;

        Bulle(ServerLevel lvl, ServerPlayer p, LivingEntity e) {
            // Life 140; a held prison ends itself at age life − 2.
            super(lvl, p.getUUID(), 140);                        // 7 s de port, puis d'elle-même
            targetId = e.getId();
            targetUuid = e.getUUID();
            HELD.add(targetUuid);
            // The tag survives saving, so onJoin can find the entity again after a reload.
            e.addTag(TAG);                                          // l'entité coincée se reconnaît après un rechargement
            last = e.position();
            dist = Math.max(3.5, Math.min(9, p.getEyePosition().distanceTo(
                    e.position().add(0, e.getBbHeight() / 2, 0))));
        }

        /**
         * Returns null when the target is gone or dead, which every caller checks.
         */
        LivingEntity held() {
            Entity e = lvl.getEntity(targetId);
            return e instanceof LivingEntity le && le.isAlive() ? le : null;
        }

        @Override void tick() {
            LivingEntity e = held();
            // A missing target ends the prison with no impact and no damage.
            if (e == null) { finish(null, false); return; }              // morte ou absente du monde
            last = e.position().add(0, e.getBbHeight() / 2, 0);
            boolean movable = !(e instanceof TrainingDummyEntity);
            if (!thrown) {
                ServerPlayer c = caster();
                // An offline caster, a caster in another level, or age reaching life − 2 ends the
                // hold with 3 damage, before onServerTick would drop the prison silently.
                if (c == null || c.level() != lvl || age >= life - 2) { finish(e, false); return; }
                if (movable) {
                    // douce traction vers le point visé devant le lanceur
                    Vec3 want = c.getEyePosition().add(c.getLookAngle().scale(dist));
                    // Moves 30 % of the gap to the wanted point per tick, capped at 1.1: a gap of
                    // 5 asks for 1.5 and gets 1.1.
                    Vec3 v = want.subtract(last).scale(0.3);
                    if (v.length() > 1.1) v = v.normalize().scale(1.1);
                    e.setDeltaMovement(v);
                    // Gravity is off only while held; finish, release, launch and onJoin turn it
                    // back on.
                    e.setNoGravity(true);
                    e.hurtMarked = true;
                    e.fallDistance = 0;
                    // Stopping navigation keeps the mob's pathing from fighting the pull.
                    if (e instanceof Mob m) m.getNavigation().stop();
                }
                // Two damage once per second, at ages 10, 30, 50 and so on; training dummies are
                // hurt too.
                if (age % 20 == 10) {
                    hurt(e, c, 2f);
                    sound(lvl, last, SoundEvents.PLAYER_HURT_DROWN, 0.8f, 1.2f);
                }
            } else {                                                // propulsée : attend le premier obstacle
                e.setNoGravity(false);
                e.fallDistance = 0;
                flying++;
                // The first 3 flight ticks ignore contact so the throw does not end on its
                // starting ground; after that any collision ends it with impact, and 45 ticks end
                // it regardless.
                if (flying > 3 && (e.horizontalCollision || e.verticalCollision || e.onGround())
                        || flying > 45) finish(e, true);
            }
        }

        void launch(ServerPlayer p) {
            LivingEntity e = held();
            // A held training dummy cannot be thrown; the click then does nothing.
            if (e == null || e instanceof TrainingDummyEntity) return;   // mannequins : immobiles
            thrown = true;
            flying = 0;
            // At least 50 ticks of life stay, more than the 46-tick flight limit, so the throw
            // always ends in finish: age 120 becomes 90.
            age = Math.min(age, life - 50);                         // le vol dispose d'au moins 50 ticks
            e.setNoGravity(false);
            // Thrown at 1.9 along the caster's view plus 0.25 upward.
            e.setDeltaMovement(p.getLookAngle().scale(1.9).add(0, 0.25, 0));
            e.hurtMarked = true;
            sound(lvl, e.position(), SoundEvents.TRIDENT_THROW.value(), 1.5f, 0.7f);
        }

        /** Relâche la cible sans dégâts ni impact. */
        void release() {
            LivingEntity e = held();
            if (e != null) { e.setNoGravity(false); e.removeTag(TAG); }
            HELD.remove(targetUuid);
            // No damage and no end packet; the callers also remove it from RUNNING themselves.
            age = life;
        }

        /**
         * Ends the prison for good. With impact, every monster within 3.2 of the last point takes
         * damage, 10 for the thrown one and 7 for the others, and is knocked out unless it is a
         * dummy; without it only the held target takes 3.
         */
        void finish(LivingEntity e, boolean impact) {
            age = life;                                             // au prochain tick, la liste l'oublie
            HELD.remove(targetUuid);
            if (e != null) { e.setNoGravity(false); e.removeTag(TAG); }
            Vec3 at = last;
            ServerPlayer c = caster();
            if (impact) {
                for (LivingEntity o : lvl.getEntitiesOfClass(LivingEntity.class,
                        new AABB(at, at).inflate(3.2), x -> target(x))) {
                    hurt(o, c, o == e ? 10f : 7f);
                    Vec3 out = o.position().subtract(at);
                    // A monster exactly at the splash point is pushed straight up.
                    out = out.lengthSqr() < 1e-4 ? new Vec3(0, 1, 0) : out.normalize();
                    if (!(o instanceof TrainingDummyEntity)) {
                        o.setDeltaMovement(out.x * 0.8, 0.5, out.z * 0.8);
                        o.hurtMarked = true;
                    }
                }
            } else if (e != null) hurt(e, c, 3f);
            // Kind 9 with duration 0 and the impact flag closes the bubble visual on clients.
            broadcast(lvl, at, new ArcanesPacket(9, targetId, 0,
                    new double[]{at.x, at.y, at.z, impact ? 1 : 0}));
            sound(lvl, at, SoundEvents.GENERIC_SPLASH, 2f, impact ? 0.6f : 0.9f);
            sound(lvl, at, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 1.6f, 0.7f);
        }
    }

    // ════════════════════════════════════════════════════════════════════
    //  9 · ÉTREINTE DES RONCES — cloue la foule au sol dans une zone
    // ════════════════════════════════════════════════════════════════════
    private static boolean castRonces(ServerPlayer p) {
        ServerLevel lvl = p.serverLevel();
        Vec3 c = aim(p, 28, false);
        // Monsters within 6.5 blocks of the aimed point, in a box 4 blocks up and down.
        List<LivingEntity> mobs = new ArrayList<>(lvl.getEntitiesOfClass(LivingEntity.class,
                new AABB(c, c).inflate(6.5, 4, 6.5), e -> target(e) && e.position().distanceTo(c) < 6.5));
        mobs.sort(Comparator.comparingDouble(e -> e.distanceToSqr(c)));
        // Only the 10 nearest are held; the list is fixed at cast, so monsters arriving later are
        // not affected.
        List<LivingEntity> held = mobs.size() > 10 ? new ArrayList<>(mobs.subList(0, 10)) : mobs;
        // The packet holds the centre followed by the entity ids of the held monsters.
        double[] d = new double[3 + held.size()];
        d[0] = c.x; d[1] = c.y; d[2] = c.z;
        for (int i = 0; i < held.size(); i++) d[3 + i] = held.get(i).getId();
        broadcast(lvl, c, new ArcanesPacket(10, -1, 100, d));
        sound(lvl, c, SoundEvents.ROOTED_DIRT_BREAK, 2f, 0.5f);
        sound(lvl, c, SoundEvents.CHORUS_FLOWER_GROW, 2f, 0.6f);
        // Life 90; rooting starts at age 8 and damage falls at ages 8, 28, 48, 68 and 88, five
        // hits of 3.
        RUNNING.add(new Running(lvl, p.getUUID(), 90) {
            @Override void tick() {
                for (LivingEntity e : held) {
                    if (!e.isAlive()) continue;
                    if (age >= 8 && !(e instanceof TrainingDummyEntity)) {
                        // Horizontal motion and any upward motion are cancelled every tick;
                        // falling is kept. Training dummies are skipped.
                        e.setDeltaMovement(0, Math.min(0, e.getDeltaMovement().y), 0);
                        e.hurtMarked = true;
                        if (e instanceof Mob m) m.getNavigation().stop();
                    }
                    if (age % 20 == 8) {
                        hurt(e, caster(), 3f);
                        // Slowness with amplifier 5 for 30 ticks, renewed with each hit.
                        e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 5));
                        sound(lvl, e.position(), SoundEvents.SWEET_BERRY_BUSH_BREAK, 0.9f, 0.7f);
                    }
                }
            }
        });
        return true;
    }

    // ════════════════════════════════════════════════════════════════════
    // 10 · SILLAGE DE GIVRE — traînée de glace qui gèle et soulève
    // ════════════════════════════════════════════════════════════════════
    private static boolean castGivre(ServerPlayer p) {
        ServerLevel lvl = p.serverLevel();
        Vec3 look = p.getLookAngle();
        Vec3 dir = new Vec3(look.x, 0, look.z);
        dir = dir.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : dir.normalize();
        // la traînée suit le sol sur 18 blocs au plus
        List<Vec3> pts = new ArrayList<>();
        double y = p.getY();
        // Samples 1 to 18 blocks ahead, each snapped to ground near the previous height so the
        // trail follows slopes; it stops at the first sample with no ground.
        for (int i = 1; i <= 18; i++) {
            double x = p.getX() + dir.x * i;
            double z = p.getZ() + dir.z * i;
            Double gy = ground(lvl, x, y, z);
            if (gy == null) break;
            y = gy;
            pts.add(new Vec3(x, y, z));
        }
        // No ground right ahead means the cast fails with no cooldown.
        if (pts.isEmpty()) return false;
        // Packet layout: direction x and z, then one x, y, z triple per point.
        double[] d = new double[2 + pts.size() * 3];
        d[0] = dir.x; d[1] = dir.z;
        for (int i = 0; i < pts.size(); i++) {
            d[2 + i * 3] = pts.get(i).x;
            d[3 + i * 3] = pts.get(i).y;
            d[4 + i * 3] = pts.get(i).z;
        }
        broadcast(lvl, p.position(), new ArcanesPacket(11, -1, 84, d));
        sound(lvl, p.position(), SoundEvents.PLAYER_HURT_FREEZE, 1.5f, 0.6f);
        sound(lvl, p.position(), SoundEvents.TRIDENT_RIPTIDE_1.value(), 1.2f, 1.6f);
        Vec3 fdir = dir;
        // One point per tick, so the front moves one block per tick and the effect ends right
        // after the last one.
        RUNNING.add(new Running(lvl, p.getUUID(), pts.size() + 1) {
            // Entity ids already struck, so each monster is hit only once per trail.
            final Set<Integer> hit = new HashSet<>();
            @Override void tick() {
                if (age >= pts.size()) return;
                Vec3 f = pts.get(age);
                if (age % 2 == 0) sound(lvl, f, SoundEvents.AMETHYST_CLUSTER_BREAK, 1.3f, 1.3f + age * 0.03f);
                for (LivingEntity e : lvl.getEntitiesOfClass(LivingEntity.class,
                        new AABB(f, f).inflate(2, 2.5, 2), x -> target(x))) {
                    if (!hit.add(e.getId())) continue;
                    hurt(e, caster(), 8f);
                    if (!(e instanceof TrainingDummyEntity)) {
                        e.setDeltaMovement(fdir.x * 0.25, 0.75, fdir.z * 0.25);  // soulevés dans le sens de la traînée
                        e.hurtMarked = true;
                    }
                    // Sets the frozen ticks 80 past the freezing threshold.
                    e.setTicksFrozen(e.getTicksRequiredToFreeze() + 80);
                    // Slowness with amplifier 4 for 4 s.
                    e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 80, 4));
                    sound(lvl, e.position(), SoundEvents.GLASS_BREAK, 0.9f, 1.4f);
                }
            }
        });
        return true;
    }

    /** Surface praticable (sol plein + corps libre) dans une marge de marche autour de y, quantifiée au bloc. */
    private static Double ground(ServerLevel l, double x, double y, double z) {
        // The 0.01 keeps a height just below a whole number, such as 63.9999, on the block it
        // stands on.
        int by = (int) Math.floor(y + 0.01);
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        // Tries the same level first, then up 1, down 1, up 2, down 2, down 3 and down 4: the
        // smallest change wins, up before down, so the trail climbs at most 2 and drops at most 4.
        for (int dy : new int[]{0, 1, -1, 2, -2, -3, -4}) {
            BlockPos below = new BlockPos(bx, by + dy - 1, bz);
            BlockPos at = below.above();
            // The block below must have a solid top face and the foot block no collision; the head
            // space is not checked.
            if (l.getBlockState(below).isFaceSturdy(l, below, Direction.UP)
                    && l.getBlockState(at).getCollisionShape(l, at).isEmpty()) {
                // Returns the foot block's Y, a whole number, or null when no candidate fits.
                return (double) (by + dy);
            }
        }
        return null;
    }

    // ════════════════════════════════════════════════════════════════════
    // 11 · TRANCHE DU VIDE — ruée horizontale qui tranche sur son passage
    // ════════════════════════════════════════════════════════════════════
    private static boolean castTranche(ServerPlayer p) {
        ServerLevel lvl = p.serverLevel();
        Vec3 look = p.getLookAngle();
        Vec3 dir = new Vec3(look.x, 0, look.z);
        dir = dir.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : dir.normalize();
        // avance tant que le corps passe sans collision, en montant ou descendant d'un bloc au plus
        Vec3 start = p.position();
        Vec3 end = start;
        double y = start.y;
        // Moves forward in half-block steps up to 14 blocks, trying the caster's own box at the
        // same height, one up and one down, and stops at the first blocked step.
        for (double s = 0.5; s <= 14; s += 0.5) {
            Vec3 found = null;
            for (double dy : new double[]{0, 1, -1}) {
                Vec3 q = new Vec3(start.x + dir.x * s, y + dy, start.z + dir.z * s);
                if (lvl.noCollision(p, p.getBoundingBox().move(q.subtract(start)))) { found = q; break; }
            }
            if (found == null) break;
            y = found.y;
            end = found;
        }
        // Less than 2 blocks of travel fails with a message and no cooldown.
        if (end.distanceTo(start) < 2.0) {
            p.displayClientMessage(Component.literal("§7Pas assez de place devant toi"), true);
            return false;
        }
        // The slash runs one block above the start and end points.
        Vec3 a = start.add(0, 1, 0), b = end.add(0, 1, 0);
        Vec3 ab = b.subtract(a);
        double len2 = ab.lengthSqr();
        List<LivingEntity> cut = new ArrayList<>(lvl.getEntitiesOfClass(LivingEntity.class,
                new AABB(a, b).inflate(2.5), e -> {
                    if (!target(e)) return false;
                    Vec3 m = e.position().add(0, e.getBbHeight() / 2, 0);
                    // Projects the entity centre onto segment a–b, clamped to its ends; within 2.4
                    // of that nearest point it is hit, a capsule around the path. The path is at
                    // least 2 long, so len2 is at least 4 and never zero.
                    double t = Math.max(0, Math.min(1, m.subtract(a).dot(ab) / len2));
                    return m.distanceTo(a.add(ab.scale(t))) < 2.4;
                }));
        // Keeps the first 12 entities returned, not the nearest ones.
        if (cut.size() > 12) cut = new ArrayList<>(cut.subList(0, 12));
        // Packet: start, end, then the ids of the entities cut.
        double[] d = new double[6 + cut.size()];
        d[0] = a.x; d[1] = a.y; d[2] = a.z; d[3] = b.x; d[4] = b.y; d[5] = b.z;
        for (int i = 0; i < cut.size(); i++) d[6 + i] = cut.get(i).getId();
        broadcast(lvl, a, new ArcanesPacket(12, p.getId(), 36, d));
        // le lanceur est téléporté au bout de la trajectoire
        p.connection.teleport(end.x, end.y, end.z, p.getYRot(), p.getXRot());
        p.setDeltaMovement(dir.scale(0.25));
        p.hurtMarked = true;
        p.fallDistance = 0;
        // At least 12 ticks of invulnerability on arrival.
        p.invulnerableTime = Math.max(p.invulnerableTime, 12);  // brève invulnérabilité à l'arrivée
        sound(lvl, a, SoundEvents.ENDERMAN_TELEPORT, 1.2f, 0.6f);
        sound(lvl, b, SoundEvents.PLAYER_ATTACK_SWEEP, 1.6f, 0.5f);
        List<LivingEntity> fcut = cut;
        Vec3 side = dir.cross(new Vec3(0, 1, 0)).lengthSqr() < 1e-4 ? new Vec3(1, 0, 0)
                : dir.cross(new Vec3(0, 1, 0)).normalize();
        // Life 13; the damage only comes at age 12, about 0.6 s after the dash.
        RUNNING.add(new Running(lvl, p.getUUID(), 13) {
            @Override void tick() {
                if (age != 12) return;
                int k = 0;
                for (LivingEntity e : fcut) {
                    if (!e.isAlive()) continue;
                    hurt(e, caster(), 14f);
                    // Alternates sides: the first entity is pushed along +side, the second along
                    // −side, and so on.
                    double sg = k++ % 2 == 0 ? 1 : -1;
                    if (!(e instanceof TrainingDummyEntity)) {
                        e.setDeltaMovement(side.x * 0.45 * sg, 0.35, side.z * 0.45 * sg);
                        e.hurtMarked = true;
                    }
                    sound(lvl, e.position(), SoundEvents.PLAYER_ATTACK_CRIT, 1.3f, 0.7f + k * 0.05f);
                }
                sound(lvl, b, SoundEvents.GLASS_BREAK, 1.2f, 0.5f);
            }
        });
        return true;
    }

    // ════════════════════════════════════════════════════════════════════
    //  utilitaires
    // ════════════════════════════════════════════════════════════════════

    /** Seuls les monstres et les mannequins sont visés, jamais les joueurs. */
    static boolean target(LivingEntity e) {
        // Living monsters and training dummies only; players, passive animals and dead entities
        // are never hit.
        return e.isAlive() && !(e instanceof Player)
                && (e instanceof Enemy || e instanceof TrainingDummyEntity);
    }

    /** Dégâts magiques attribués au lanceur, ou anonymes s'il n'est plus là. */
    private static void hurt(LivingEntity e, ServerPlayer caster, float amount) {
        // Zero or negative amounts do nothing.
        if (amount <= 0) return;
        // Clearing the hurt cooldown lets hits in quick succession, such as chain or pulse damage,
        // all land.
        e.invulnerableTime = 0;
        // Magic damage credited to the caster as both direct and causing entity, or plain magic
        // damage when the caster is null.
        if (caster != null) e.hurt(caster.damageSources().indirectMagic(caster, caster), amount);
        else e.hurt(e.damageSources().magic(), amount);
    }

    /** Point visé (entité ou bloc). air : recule un peu devant le bloc touché. */
    private static Vec3 aim(ServerPlayer p, double max, boolean air) {
        // Casts a block ray up to max, ignoring fluids; a monster before the hit point wins and
        // its feet position is returned.
        Vec3 eye = p.getEyePosition();
        Vec3 end = eye.add(p.getLookAngle().scale(max));
        BlockHitResult bh = p.level().clip(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        Vec3 hit = bh.getType() == HitResult.Type.MISS ? end : bh.getLocation();
        // The entity search stops at the block hit, so monsters behind a wall are not picked.
        LivingEntity le = aimEntity(p, eye.distanceTo(hit));
        if (le != null) return le.position();
        // The pull-back applies only when a block was hit, not at the open end of the ray.
        if (air && bh.getType() != HitResult.Type.MISS) hit = hit.subtract(p.getLookAngle().scale(1.2));
        return hit;
    }

    private static LivingEntity aimEntity(ServerPlayer p, double max) {
        Vec3 eye = p.getEyePosition();
        Vec3 end = eye.add(p.getLookAngle().scale(max));
        BlockHitResult bh = p.level().clip(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        // Shortens the ray to the block hit so no monster behind a wall is picked.
        if (bh.getType() != HitResult.Type.MISS) end = bh.getLocation(); // pas de visée à travers un mur
        // Returns the nearest monster whose box meets the ray, searching a box around the ray
        // widened by 1.2.
        EntityHitResult eh = ProjectileUtil.getEntityHitResult(p.level(), p, eye, end,
                new AABB(eye, end).inflate(1.2), e -> e instanceof LivingEntity le && target(le), 0f);
        return eh == null ? null : (LivingEntity) eh.getEntity();
    }

    private static void broadcast(ServerLevel lvl, Vec3 at, ArcanesPacket pkt) {
        // Sends to every player within 128 blocks in this level, the caster included.
        PacketDistributor.sendToPlayersNear(lvl, null, at.x, at.y, at.z, 128, pkt);
    }

    private static void sound(ServerLevel lvl, Vec3 at, SoundEvent s, float vol, float pitch) {
        // Null player, so everyone nearby hears it, the caster included.
        lvl.playSound(null, at.x, at.y, at.z, s, SoundSource.PLAYERS, vol, pitch);
    }

    // ─── tick serveur ───────────────────────────────────────────────────
    private abstract static class Running {
        final ServerLevel lvl;
        final UUID caster;
        final int life;
        int age;
        Running(ServerLevel lvl, UUID caster, int life) { this.lvl = lvl; this.caster = caster; this.life = life; }
        ServerPlayer caster() { return lvl.getServer().getPlayerList().getPlayer(caster); }
        abstract void tick();
    }

    /**
     * Post phase of each server tick.
     */
    private static void onServerTick(ServerTickEvent.Post e) {
        if (RUNNING.isEmpty()) return;
        // Iterates a copy so effects can be removed from RUNNING during the loop.
        Iterator<Running> it = new ArrayList<>(RUNNING).iterator();
        while (it.hasNext()) {
            Running r = it.next();
            // An exception ends only the effect that threw it; the others keep running.
            try { r.tick(); } catch (Throwable ignored) { r.age = r.life; }
            if (++r.age >= r.life) RUNNING.remove(r);
        }
    }

    /** L'Égide réduit les dégâts entrants du porteur. */
    private static void onIncomingDamage(LivingIncomingDamageEvent e) {
        // Only server players are considered.
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        for (Running r : RUNNING) {
            if (r instanceof Egide eg && eg.caster.equals(p.getUUID())) {
                // The wearer of a shield takes 40 % of any incoming damage: 10 becomes 4.
                e.setAmount(e.getAmount() * 0.4f);
                // l'onde apparaît du côté de la source des dégâts
                Entity src = e.getSource().getEntity();
                Vec3 c = p.position().add(0, 1, 0);
                // The ripple faces the damage source, or the top of the sphere when there is no
                // source entity.
                Vec3 dir = src == null ? new Vec3(0, 1, 0) : src.position().subtract(c);
                eg.ripple(c.add((dir.lengthSqr() < 1e-4 ? new Vec3(0, 1, 0) : dir.normalize()).scale(Egide.R)), p);
                return;
            }
        }
    }

    private static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        UUID id = e.getEntity().getUUID();
        // Selection and debounce are dropped, but READY is kept, so cooldowns survive a reconnect.
        SELECTED.remove(id);
        LAST_USE.remove(id);
        // The player's shield ends and held prisons release their targets; other effects keep
        // running and deal anonymous damage.
        RUNNING.removeIf(r -> r instanceof Egide eg && eg.caster.equals(id));
        for (Running r : new ArrayList<>(RUNNING)) {
            if (r instanceof Bulle b && b.caster.equals(id)) { b.release(); RUNNING.remove(r); }
        }
    }

    private static void onCommands(RegisterCommandsEvent e) {
        // /arcanes needs permission level 2. Alone it gives the staff to the sender, "choisir n"
        // selects spell n (1 to 11) and a player selector gives the staff to those players.
        e.getDispatcher().register(Commands.literal("arcanes")
                .requires(s -> s.hasPermission(2))
                .executes(c -> give(List.of(c.getSource().getPlayerOrException()), c.getSource()))
                .then(Commands.literal("choisir").then(Commands.argument("n",
                                IntegerArgumentType.integer(1, NAMES.length))
                        .executes(c -> {
                            ServerPlayer p = c.getSource().getPlayerOrException();
                            // The argument is 1-based and bounded by NAMES.length, so the index is
                            // always 0 to 10.
                            int n = IntegerArgumentType.getInteger(c, "n") - 1;
                            SELECTED.put(p.getUUID(), n);
                            p.displayClientMessage(Component.literal("§6" + NAMES[n]), true);
                            sendHud(p);
                            return 1;
                        })))
                .then(Commands.argument("joueurs", EntityArgument.players())
                        .executes(c -> give(new ArrayList<>(EntityArgument.getPlayers(c, "joueurs")),
                                c.getSource()))));
    }

    private static int give(List<ServerPlayer> players, CommandSourceStack src) {
        for (ServerPlayer p : players) {
            ItemStack s = new ItemStack(FoxItems.ARCANES_STAFF.get());
            // A full inventory drops the staff at the player's feet instead.
            if (!p.getInventory().add(s)) p.drop(s, false);
            sendHud(p);
        }
        src.sendSuccess(() -> Component.literal("Bâton des arcanes donné à " + players.size() + " joueur(s)"), true);
        // The count of players served is the command result.
        return players.size();
    }
}
