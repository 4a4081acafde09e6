/*
 * Tracks other players on ship decks. apply stores each player's latest ship-local target in
 * RIDERS and stamps it with the now counter. tick advances that counter, moves each tracked remote
 * player toward a smoothed local pose converted to world space, and drops entries after 100 ticks
 * without a packet. walk reports a foot speed for animation, and pose forwards ship pose packets
 * to the matching ship.
 */
package com.dornetor.mod.client.ship;

import com.dornetor.mod.network.ShipDeckPackets;
import com.dornetor.mod.network.ShipPosePackets;
import com.dornetor.mod.ship.ShipCollisions;
import com.dornetor.mod.ship.ShipEntity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Клиент: позы ЧУЖИХ игроков над палубой. Сервер шлёт их позу в координатах
 * корабля ({@link ShipDeckPackets.Down}); мы каждый тик сглаженно переносим её
 * в позицию сущности обычным {@code setPos}. Своего игрока не трогаем, только
 * {@link RemotePlayer}, не сидящих в транспорте.
 */
public final class ShipDeckRiders {
    private ShipDeckRiders() {}

    /**
     * Per-player record keyed by entity id: the latest ship-local target, the smoothed local pose
     * (null until the next tick seeds it), the horizontal step per tick, and the now value of the
     * last packet.
     */
    private static final class Rider {
        int ship;
        Vec3 target;        // ship-local, последний пакет
        Vec3 local;         // ship-local, сглаженная поза
        float walk;         // скорость ног, м/тик — дёрнет ванильную анимацию шага
        int seen;
    }

    private static final Map<Integer, Rider> RIDERS = new HashMap<>();
    /**
     * Counts tick calls, not game time, and is only compared against Rider.seen.
     */
    private static int now;

    public static void apply(ShipDeckPackets.Down p) {
        // A negative ship id means the player is no longer on a deck, so the record is forgotten.
        if (p.ship() < 0) {
            RIDERS.remove(p.player());
            return;
        }
        Rider r = RIDERS.computeIfAbsent(p.player(), k -> new Rider());
        Vec3 t = new Vec3(p.x(), p.y(), p.z());
        // On a new ship or a first packet, local is cleared so the next tick seeds it from the
        // entity's current position rather than interpolating out of the old ship's frame.
        if (r.ship != p.ship() || r.local == null) {
            // новый корабль (или первый пакет) — без интерполяции к чужому полу
            r.ship = p.ship();
            r.local = null;
        }
        r.target = t;
        r.seen = now;
    }

    /** Клиент: сглаженная поза на корабле → позиция сущности игрока; заодно
     *  скорость шага для ванильной анимации. Устаревших (100 тиков без пакета)
     *  и пропавших забываем. */
    public static void tick() {
        now++;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            RIDERS.clear();
            return;
        }
        for (Iterator<Map.Entry<Integer, Rider>> it = RIDERS.entrySet().iterator(); it.hasNext();) {
            Map.Entry<Integer, Rider> en = it.next();
            Rider r = en.getValue();
            Entity e = mc.level.getEntity(en.getKey());
            Entity s = mc.level.getEntity(r.ship);
            // Drops riders whose entity is gone or is not a remote player, whose ship is gone, who
            // went 100 ticks without a packet, or who are riding something.
            if (!(e instanceof RemotePlayer) || !(s instanceof ShipEntity ship)
                    || now - r.seen > 100 || e.isPassenger()) {
                it.remove();
                continue;
            }
            if (r.local == null) r.local = ship.toLocal(e.position());
            // сглаживание: полшага на тик, скачком — если отстали больше чем на 4 блока
            Vec3 prev = r.local;
            Vec3 d = r.target.subtract(r.local);
            // Closes half the gap each tick: from 0 toward target 2 it goes to 1, then 1.5. A gap
            // over 4 blocks (squared length over 16) jumps straight to the target.
            r.local = d.lengthSqr() > 16 ? r.target : r.local.add(d.scale(0.5));
            r.walk = (float) Math.hypot(r.local.x - prev.x, r.local.z - prev.z);
            // Steps under 0.02 count as standing.
            if (r.walk < 0.02F) r.walk = 0F; // дрожь сглаживания — стоит
            Vec3 w = ship.toWorld(r.local.x, r.local.y, r.local.z);
            e.setPos(w.x, w.y, w.z);
        }
    }

    public static void pose(ShipPosePackets.Down p) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null && mc.level.getEntity(p.ship()) instanceof ShipEntity ship)
            ship.poseReceived(p);
    }

    /**
     * Скорость ног на борту, м/тик: для трекаемых — из сглаженного шага,
     * для прочих чужих игроков над палубой — из их сдвига относительно
     * корабля за тик.
     * {@code -1} — не на корабле, обычная ванильная логика.
     */
    public static float walk(Entity e) {
        Rider r = RIDERS.get(e.getId());
        // A tracked rider not yet seeded reports 0 rather than falling back to the vanilla path.
        if (r != null) return r.local == null ? 0F : r.walk;
        if (!(e instanceof RemotePlayer)) return -1F;
        for (ShipEntity s : e.level().getEntitiesOfClass(ShipEntity.class,
                e.getBoundingBox().inflate(32))) {
            // Uses the first ship within 32 blocks whose deck the player is over, with margin 3
            // passed to overDeck.
            if (!ShipCollisions.overDeck(s, e, s.getX(), s.getY(), s.getZ(), s.getYRot(), 3)) continue;
            // Compares this tick's position in the ship's current frame with last tick's position
            // in its previous frame, so the ship's own motion cancels out and only walking
            // remains.
            Vec3 now = ShipEntity.toLocal(s.getX(), s.getY(), s.getZ(), s.getYRot(), e.position());
            Vec3 before = ShipEntity.toLocal(s.xo, s.yo, s.zo, s.yRotO,
                    new Vec3(e.xo, e.yo, e.zo));
            float w = (float) Math.hypot(now.x - before.x, now.z - before.z);
            // Speeds under 0.04 read as 0 and are capped at 0.3.
            return w < 0.04F ? 0F : Math.min(w, 0.3F); // клиент дрожит позой корабля
        }
        return -1F;
    }
}
