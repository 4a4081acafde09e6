/*
 * Spawns a skeleton pirate ship near a player-steered ship far out at sea. `shipTick` runs each
 * tick for a ship and checks cheap conditions before it scans the world or rolls the dice. It
 * records a per-ship cooldown and then calls `emerge`. `emerge` tries up to 16 points on a ring
 * around the player, builds the ship from a pirate plan and sets it 8 blocks under the surface,
 * flagged as rising. `surface` and `depth` probe water columns for both steps.
 */
package com.dornetor.mod.ship;

import com.dornetor.mod.FoxEntities;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Rencontres en mer : navires squelettes montant des profondeurs près d'un
 *  navire joueur au large. */
public final class PirateEvent {
    private PirateEvent() {}

    /**
     * Maps a player ship's UUID to the game time of its last encounter roll that succeeded. Only
     * this class uses it, and it keeps entries only in memory.
     */
    private static final Map<UUID, Long> LAST = new HashMap<>();
    /**
     * 18000 ticks at 20 ticks per second is 15 minutes.
     */
    public static final int COOLDOWN = 18000; // 15 min par navire joueur
    /** Une chance sur CHANCE par tick éligible. */
    public static final int CHANCE = 45;

    /** Tirage par tick d'un navire piloté : loin du port (128 blocs), en eau
     *  profonde, sans autre pirate à 160 blocs, hors délai de recharge. */
    public static void shipTick(ShipEntity s, BlockPos dock) {
        if (!(s.level() instanceof ServerLevel sl)
                || s.getControllingPassenger() == null
                || PirateCrew.isPirate(s)) return;
        if (!MerEvents.pirates(s)) return;
        // Compares squared distances, so 128 squared stands for 128 blocks; a ship with no dock
        // skips this check.
        if (dock != null && dock.distSqr(s.blockPosition()) < 128f * 128f) return;
        long now = sl.getGameTime();
        Long last = LAST.get(s.getUUID());
        if (last != null && now - last < COOLDOWN) return;
        // Requires at least 10 blocks of water under the ship.
        if (depth(sl, s.blockPosition()) < 10) return;
        for (ShipEntity o : sl.getEntitiesOfClass(ShipEntity.class, s.getBoundingBox().inflate(160)))
            if (PirateCrew.isPirate(o)) return;
        if (sl.random.nextInt(CHANCE) != 0) return; // coup de dés manqué
        // The cooldown is recorded before `emerge`, so an attempt that finds no spawn point still
        // uses up the 15 minutes.
        LAST.put(s.getUUID(), now);
        emerge(sl, s.position(), s.getYRot());
    }

    public static boolean emerge(ServerLevel sl, Vec3 near, float yawHint) {
        ShipPlans.Plan plan = ShipPlans.get("sloop_3_pirate");
        // Without the preferred plan, it takes the last plan in `ALL`'s iteration order whose id
        // contains "pirate".
        if (plan == null) // repli sur tout plan pirate
            for (ShipPlans.Plan pl : ShipPlans.ALL.values())
                if (pl.id().contains("pirate")) plan = pl;
        if (plan == null) return false;
        for (int tries = 0; tries < 16; tries++) {
            // The angle is the yaw plus 60 to 299 degrees, which leaves out a 120 degree cone
            // ahead of the player. The radius is 42 to 53 blocks.
            double a = Math.toRadians(yawHint + 60 + sl.random.nextInt(240)), r = 42 + sl.random.nextInt(12); // au large, hors collision joueur
            // Offsets by (-sin, cos) of the angle, the same direction Minecraft uses for a yaw, so
            // an extra angle of 0 would mean straight ahead.
            BlockPos at = BlockPos.containing(near.x - Math.sin(a) * r, near.y + 2, near.z + Math.cos(a) * r);
            int surface = surface(sl, at);
            if (surface == Integer.MIN_VALUE) continue;
            // The spawn point needs at least 12 blocks of water below the surface, more than the
            // 10 the player ship needs.
            if (depth(sl, new BlockPos(at.getX(), surface, at.getZ())) < 12) continue;
            // plan recentré sur son pivot, canons compris
            Map<BlockPos, BlockState> local = new LinkedHashMap<>();
            // Shifts every block so the plan's pivot becomes the origin of the structure.
            for (var en : plan.withCannons(true).entrySet())
                local.put(en.getKey().subtract(plan.pivot()), en.getValue());
            ShipEntity ship = new ShipEntity(FoxEntities.SHIP.get(), sl);
            ship.setStructure(local);
            ship.planId = plan.id();
            // voiles et pavillon du plan
            String[] style = ShipPlans.STYLE.get(plan.id());
            if (style != null) {
                if (style[0] != null) ship.setSail(style[0]);
                if (style[1] != null) ship.setFlag(style[1]);
                if ("true".equals(style[2])) ship.setFlagUp(true);
            }
            // Faces the player: `atan2` gives the math angle, and subtracting 90 turns it into a
            // Minecraft yaw. For a player due +x, the result is -90, which faces +x. The yaw is
            // then rounded to a multiple of 90.
            float yaw = (float) Math.toDegrees(Math.atan2(near.z - at.getZ(), near.x - at.getX())) - 90f;
            ship.moveTo(at.getX() + 0.5, surface - 8, at.getZ() + 0.5, Math.round(yaw / 90f) * 90f, 0); // quille bien sous l'eau
            ship.dockY(surface); // niveau visé pour la remontée
            PirateCrew.mark(ship);
            // Stores the target surface level and a rising flag in the entity's persistent data.
            ship.getPersistentData().putDouble("PirSurface", surface);
            ship.getPersistentData().putBoolean("PirRising", true);
            sl.addFreshEntity(ship);
            // Warns every player within 96 blocks of the player ship's position.
            for (Player p : sl.getEntitiesOfClass(Player.class, new AABB(near, near).inflate(96)))
                p.displayClientMessage(Component.literal("§4☠ Un navire squelette surgit des profondeurs !"), true);
            return true;
        }
        return false;
    }

    /** Niveau de l'eau libre dans la colonne (en partant de 8 blocs au-dessus
     *  du point), sinon Integer.MIN_VALUE. */
    static int surface(ServerLevel sl, BlockPos p) {
        // Scans down from 8 blocks above the point, capped at 2 below the build limit. The first
        // non-air block decides: water counts only if air is directly above it, and anything else
        // rejects the column.
        for (int y = Math.min(sl.getMaxBuildHeight() - 2, p.getY() + 8); y > sl.getMinBuildHeight(); y--) {
            BlockPos b = new BlockPos(p.getX(), y, p.getZ());
            if (sl.getFluidState(b).is(Fluids.WATER))
                return sl.getBlockState(b.above()).isAir() ? y : Integer.MIN_VALUE; // eau couverte : refusée
            if (!sl.getBlockState(b).isAir()) return Integer.MIN_VALUE;
        }
        return Integer.MIN_VALUE;
    }

    /** Nombre de blocs d'eau sous le point, sur 40 blocs au plus (0 = à terre). */
    static int depth(ServerLevel sl, BlockPos p) {
        int n = 0;
        BlockPos.MutableBlockPos m = p.mutable();
        // Counts water blocks over 40 levels at most. It stops at the first solid block below
        // counted water, while air and blocks met before any water are passed over. For example,
        // 15 water blocks on stone give 15.
        for (int y = p.getY(); y > p.getY() - 40; y--) {
            m.setY(y);
            if (sl.getFluidState(m).is(Fluids.WATER)) n++;
            else if (n > 0 && !sl.getBlockState(m).isAir()) return n;
        }
        return n;
    }
}
