/*
 * Runs the server side of ship cannons and of cannons placed in the world: it resolves which
 * cannon block a player is using, clamps the requested aim, relays it to nearby clients, and
 * spawns a cannonball with smoke, flame and sound. Player aim and fire both go through target,
 * which finds the cannon either in a ship's block map or in the level. fireAi skips that lookup
 * and works out its own aim toward a point. pivot, baseYaw, dir and start are the shared geometry.
 * The static LAST map holds the last shot time of each cannon, so a player and an AI using the
 * same ship cannon share one cooldown.
 */
package com.dornetor.mod.ship;

import com.dornetor.mod.FoxBlocks;
import com.dornetor.mod.FoxItems;
import com.dornetor.mod.entity.CannonballEntity;
import com.dornetor.mod.network.CannonAimPacket;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Canons de navire : visée relayée à tous les joueurs proches, puis tir d'un boulet
 * dans la direction de la visée (par un joueur ou par une IA).
 */
public final class Cannons {

    /**
     * Game time of the last shot for each cannon key, in the format built by target and fireAi;
     * entries are only added or overwritten here.
     */
    private static final Map<String, Long> LAST = new HashMap<>();

    /** Recharge en ticks. */
    public static final int RELOAD = 60;
    /** Amplitude de rotation horizontale autorisée (° depuis la face du canon). */
    public static final float MAX_YAW = 40f;
    /** Butée basse / haute de l'élévation. */
    public static final float MIN_PITCH = -15f;
    public static final float MAX_PITCH = 25f;
    /**
     * Launch speed of a tier 1 ball; each higher tier adds 12 %, so tier 2 gives 2.3 × 1.12 =
     * 2.576 and tier 3 gives 2.852.
     */
    public static final float SPEED = 2.3f;
    /** Distance maximale entre les yeux du joueur et le canon. */
    public static final float REACH = 4.5f;

    private Cannons() {}

    /**
     * Only the three cannonball items count; any other stack, including an empty one, is rejected.
     */
    public static boolean isAmmo(ItemStack s) {
        return s.is(FoxItems.CANNONBALL.get()) || s.is(FoxItems.CANNONBALL_FIRE.get())
                || s.is(FoxItems.CANNONBALL_POISON.get());
    }

    /** Type de dégâts d'un projectile selon l'item boulet. */
    public static ShipDamage.Ammo ammoOf(ItemStack s) {
        // Any other stack, even a non-ammo one, falls through to NORMAL, so callers check isAmmo
        // first.
        if (s.is(FoxItems.CANNONBALL_FIRE.get())) return ShipDamage.Ammo.FIRE;
        if (s.is(FoxItems.CANNONBALL_POISON.get())) return ShipDamage.Ammo.POISON;
        return ShipDamage.Ammo.NORMAL;
    }

    /**
     * Search order is main hand, then offhand, then the main inventory list; the live stack is
     * returned so that shrinking it removes the ball from the player.
     */
    public static ItemStack findAmmo(Player p) {
        if (isAmmo(p.getMainHandItem())) return p.getMainHandItem();
        if (isAmmo(p.getOffhandItem())) return p.getOffhandItem();
        for (ItemStack s : p.getInventory().items) if (isAmmo(s)) return s;
        return ItemStack.EMPTY;
    }

    // --- géométrie commune ---

    /** Passé au monde si le navire est connu (suit ses mouvements), sinon ancré au bloc. */
    public static Vec3 pivot(ShipEntity ship, BlockPos cell) {
        // The point sits 0.60 above the cell's bottom centre; on a ship it goes through toWorld,
        // so it follows the ship's position and rotation.
        return ship != null
                ? ship.toWorld(cell.getX(), cell.getY() + 0.60, cell.getZ())
                : Vec3.atBottomCenterOf(cell).add(0, 0.60, 0);
    }

    /** Azimut de base du canon dans le monde (0° = gueule au sud du navire). */
    public static float baseYaw(ShipEntity ship, Direction facing) {
        // The cannon face's angle plus the ship's own yaw, or the face alone for a world cannon.
        return facing.toYRot() + (ship != null ? ship.getYRot() : 0);
    }

    /** Direction world de la visée (convention azimut/élévation de Minecraft). */
    public static Vec3 dir(float worldYaw, float pitch) {
        float y = worldYaw * Mth.DEG_TO_RAD, p = pitch * Mth.DEG_TO_RAD;
        // Yaw 0 and pitch 0 give (0, 0, 1), i.e. +Z; yaw -90 gives (1, 0, 0); positive pitch
        // raises y.
        return new Vec3(-Mth.sin(y) * Mth.cos(p), Mth.sin(p), Mth.cos(y) * Mth.cos(p));
    }

    /** Point de départ du boulet : pivot + 1,5 bloc dans la direction de tir. */
    public static Vec3 start(Vec3 pivot, Vec3 dir) {
        return pivot.add(dir.scale(1.5));
    }

    /**
     * Resolved cannon: ship is null for a world block, key indexes LAST, and tier scales speed and
     * power.
     */
    private record Target(ShipEntity ship, BlockPos cell, Direction facing, String key, int tier) {}

    /** Canon visé par le joueur : navire ou monde selon le flag envoyé. */
    private static Target target(ServerPlayer p, int shipId, BlockPos cell) {
        ShipEntity ship = null;
        BlockState st;
        if (shipId >= 0) {
            // A shipId of zero or more means the cell lives in that ship's block map; a negative
            // id reads the block from the level.
            if (!(p.level().getEntity(shipId) instanceof ShipEntity s)) return null;
            ship = s;
            st = s.blocks.get(cell);
        } else {
            st = p.level().getBlockState(cell);
        }
        // Null is returned for a missing ship, an empty cell, a block that is not a cannon, or a
        // pivot more than 4.5 blocks from the eyes.
        if (st == null || !st.is(FoxBlocks.SHIP_CANNON.get())) return null;
        // Garde anti-triche : le canon doit être à portée.
        if (pivot(ship, cell).distanceToSqr(p.getEyePosition()) > REACH * REACH) return null;
        // Ship cannons are keyed by ship UUID and packed cell, world cannons by a "w" prefix, so
        // the two kinds never collide.
        String key = ship != null
                ? ship.getUUID() + "/" + cell.asLong()
                : "w" + cell.asLong();
        return new Target(ship, cell, st.getValue(HorizontalDirectionalBlock.FACING), key,
                st.getValue(ShipCannonBlock.TIER));
    }

    /** Applique et relaie la visée. */
    public static void aim(ServerPlayer p, int shipId, BlockPos cell, float yaw, float pitch) {
        Target t = target(p, shipId, cell);
        if (t == null) return;
        // Nothing is stored on the server; the clamped relative yaw and pitch only go out in the
        // packet.
        CannonAimPacket pk = new CannonAimPacket(shipId, cell,
                Mth.clamp(yaw, -MAX_YAW, MAX_YAW), Mth.clamp(pitch, MIN_PITCH, MAX_PITCH));
        if (t.ship() != null) {
            PacketDistributor.sendToPlayersTrackingEntity(t.ship(), pk);
        } else {
            // World cannons have no tracking entity, so the packet goes to players within 64
            // blocks of the cell.
            PacketDistributor.sendToPlayersNear((ServerLevel) p.level(), p,
                    cell.getX(), cell.getY(), cell.getZ(), 64.0, pk);
        }
    }

    /**
     * Tir automatique du canon par une IA : vise la cible si elle est à portée et dans
     * l'angle du canon. ~9 s de recharge entre deux salves, dispersion grossière.
     */
    public static boolean fireAi(ShipEntity ship, BlockPos cell, net.minecraft.world.entity.LivingEntity shooter,
                                 Vec3 at) {
        if (!(ship.level() instanceof ServerLevel sl)) return false;
        BlockState st = ship.blocks.get(cell);
        if (st == null || !st.is(FoxBlocks.SHIP_CANNON.get())) return false;
        String key = ship.getUUID() + "/" + cell.asLong();
        long now = sl.getGameTime();
        Long last = LAST.get(key);
        // An AI needs 180 ticks between shots, three times RELOAD, and reads the same LAST entry
        // as players.
        if (last != null && now - last < 180) return false;
        Direction facing = st.getValue(HorizontalDirectionalBlock.FACING);
        int tier = st.getValue(ShipCannonBlock.TIER);
        // The pivot is pushed one block along the face's level direction, the same offset fire
        // uses.
        Vec3 pv = pivot(ship, cell).add(dir(baseYaw(ship, facing), 0).scale(1.0));
        // Distance horizontale jusqu'à la cible.
        double dx = at.x - pv.x, dz = at.z - pv.z;
        double dist = Math.sqrt(dx * dx + dz * dz);
        // Targets closer than 6 or farther than 64 blocks horizontally are skipped without
        // touching the cooldown.
        if (dist < 6 || dist > 64) return false;
        // Converts to the yaw convention of dir: a target due south (dx 0, dz 10) gives 90 - 90 =
        // 0, one due east gives -90.
        float yawTo = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90f;
        float rel = Mth.wrapDegrees(yawTo - baseYaw(ship, facing));
        if (Math.abs(rel) > MAX_YAW) return false;
        float v = SPEED * (1f + 0.12f * (tier - 1));
        // Example at tier 1 and distance 32: v² = 5.29, k ≈ 0.212, half its arcsine ≈ 6.1°, times
        // 1.18 ≈ 7.2°, then the elevation angle to the target is added; capping k at 1 keeps asin
        // defined, giving 45° × 1.18 before the clamp to 25.
        double k = 0.035 * dist / (v * v);              // sin(2θ) = g·d / v²
        float pitch = (float) Math.toDegrees(0.5 * Math.asin(Math.min(1.0, k))) * 1.18f
                + (float) Math.toDegrees(Math.atan2(at.y - pv.y, dist));
        // Random jitter is ±1.5° in pitch and ±2° in yaw, applied before clamping so the shot
        // stays within the cannon's limits.
        pitch = Mth.clamp(pitch + (sl.random.nextFloat() - 0.5f) * 3f, MIN_PITCH, MAX_PITCH);
        rel = Mth.clamp(rel + (sl.random.nextFloat() - 0.5f) * 4f, -MAX_YAW, MAX_YAW);
        // The cooldown starts only once every check has passed.
        LAST.put(key, now);
        PacketDistributor.sendToPlayersTrackingEntity(ship,
                new CannonAimPacket(ship.getId(), cell, rel, pitch));
        Vec3 d = dir(baseYaw(ship, facing) + rel, pitch);
        Vec3 muzzle = pv.add(d.scale(1.3));
        Vec3 start = start(pv, d);
        CannonballEntity ball = new CannonballEntity(sl, shooter);
        // An AI shot always uses a plain cannonball item and uses up no inventory.
        ball.setItem(new ItemStack(FoxItems.CANNONBALL.get()));
        ball.setPos(start.x, start.y, start.z);
        ball.setPower(tier == 3 ? 1.6f : tier == 2 ? 1.3f : 1.0f);
        ball.shoot(d.x, d.y, d.z, v, 1.2f);         // dispersion grossière
        ball.fromShip(ship.getId());
        sl.addFreshEntity(ball);
        sl.sendParticles(net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE,
                muzzle.x, muzzle.y, muzzle.z, 16, 0.25, 0.25, 0.25, 0.05);
        sl.sendParticles(net.minecraft.core.particles.ParticleTypes.FLAME,
                muzzle.x, muzzle.y, muzzle.z, 8, 0.1, 0.1, 0.1, 0.06);
        sl.playSound(null, muzzle.x, muzzle.y, muzzle.z, SoundEvents.GENERIC_EXPLODE.value(),
                net.minecraft.sounds.SoundSource.HOSTILE, 1.8f, 1.35f);
        sl.playSound(null, muzzle.x, muzzle.y, muzzle.z, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST,
                net.minecraft.sounds.SoundSource.HOSTILE, 1.2f, 0.5f);
        return true;
    }

    /** Tire le boulet vers la direction réelle de la visée (vérifiée côté serveur). */
    public static void fire(ServerPlayer p, int shipId, BlockPos cell, float yaw, float pitch) {
        Target t = target(p, shipId, cell);
        if (t == null || !(p.level() instanceof ServerLevel sl)) return;
        long now = sl.getGameTime();
        Long last = LAST.get(t.key());
        // The remaining time is rounded up to seconds: 10 ticks after a shot, 50 remain and (50 +
        // 19) / 20 gives 3 s.
        if (last != null && now - last < RELOAD) {
            p.displayClientMessage(net.minecraft.network.chat.Component
                    .literal("§7Le canon recharge… (" + ((RELOAD - (now - last) + 19) / 20) + " s)"), true);
            return;
        }
        ItemStack ammo = findAmmo(p);
        if (ammo.isEmpty()) {
            p.displayClientMessage(net.minecraft.network.chat.Component
                    .literal("§cIl te faut des boulets de canon"), true);
            return;
        }
        // The cooldown is recorded before ammo is consumed, and only after both the reload and
        // ammo checks pass.
        LAST.put(t.key(), now);
        ShipDamage.Ammo kind = ammoOf(ammo);
        // Copie d'un boulet pour l'apparence du projectile.
        ItemStack shown = ammo.copyWithCount(1);
        // The copy is taken first because shrinking the last ball leaves the stack empty; creative
        // players (instabuild) keep their ammo.
        if (!p.getAbilities().instabuild) ammo.shrink(1);

        yaw = Mth.clamp(yaw, -MAX_YAW, MAX_YAW);
        pitch = Mth.clamp(pitch, MIN_PITCH, MAX_PITCH);
        // Same geometry as fireAi: pivot moved one block along the face, then the ball starts 1.5
        // blocks and the effects 1.3 blocks along the aim.
        Vec3 pv = pivot(t.ship(), t.cell()).add(dir(baseYaw(t.ship(), t.facing()), 0).scale(1.0));
        Vec3 d = dir(baseYaw(t.ship(), t.facing()) + yaw, pitch);
        Vec3 muzzle = pv.add(d.scale(1.3));
        Vec3 start = start(pv, d);
        CannonballEntity ball = new CannonballEntity(sl, p);
        ball.setItem(shown);
        ball.setPos(start.x, start.y, start.z);
        ball.setPower(t.tier() == 3 ? 1.6f : t.tier() == 2 ? 1.3f : 1.0f);
        // Player shots use half the AI's spread (0.6 against 1.2).
        ball.shoot(d.x, d.y, d.z, SPEED * (1f + 0.12f * (t.tier() - 1)), 0.6f);
        if (t.ship() != null) ball.fromShip(t.ship().getId());
        sl.addFreshEntity(ball);
        sl.sendParticles(net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE,
                muzzle.x, muzzle.y, muzzle.z, 16, 0.25, 0.25, 0.25, 0.05);
        sl.sendParticles(net.minecraft.core.particles.ParticleTypes.FLAME,
                muzzle.x, muzzle.y, muzzle.z, 8, 0.1, 0.1, 0.1, 0.06);
        // Only fire ammo adds lava particles; poison shots look like normal ones apart from the
        // projectile's item.
        if (kind == ShipDamage.Ammo.FIRE) {
            sl.sendParticles(net.minecraft.core.particles.ParticleTypes.LAVA,
                    muzzle.x, muzzle.y, muzzle.z, 6, 0.1, 0.1, 0.1, 0.0);
        }
        sl.playSound(null, muzzle.x, muzzle.y, muzzle.z, SoundEvents.GENERIC_EXPLODE.value(),
                net.minecraft.sounds.SoundSource.PLAYERS, 1.8f, 1.35f);
        sl.playSound(null, muzzle.x, muzzle.y, muzzle.z, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST,
                net.minecraft.sounds.SoundSource.PLAYERS, 1.2f, 0.5f);
        // Recul : pousse le tireur s'il est au sol.
        if (p.onGround()) {
            // Knockback pushes against the horizontal aim with a small lift, and only while the
            // shooter is on the ground.
            p.push(-d.x * 0.08, 0.02, -d.z * 0.08);
        }
        p.hurtMarked = true;                        // synchronise la vitesse avec le client
    }
}
