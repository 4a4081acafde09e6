/*
 * Turns one dragon cast into DrakoninSpellEntity instances chosen by the dragon's type. release
 * stores the chosen target in a static field for just the length of the cast; aim, enemies and
 * each spell created during the cast read it, and it is cleared afterwards even if the cast
 * throws. cast computes a facing yaw and a ring centre, then places spells one at a time or in
 * rings through spawn, snapping ring and target points to the ground below them. Server-side only,
 * since the level is cast to ServerLevel.
 */
package com.dornetor.mod.drakonin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Семь заклинаний дракона — файербол, метеор, гейзер, торнадо, каменные шипы,
 * облако яда, корневые ловушки. Это настоящие снаряды/ауры в мире
 * (см. {@link DrakoninSpellEntity}, свой рендер), с целеуказанием / авто-прицелом.
 */
public final class DrakoninSpells {
    private DrakoninSpells() {
    }

    /** цель текущего вызова {@link #release}; вне его — null. */
    static LivingEntity focus;

    /** стреляет заклинание дракона по его стихии; focus — кого бить прицельно. */
    public static void release(DrakoninEntity dragon, Player caster, LivingEntity focus) {
        // A dead target counts as no target, so aiming falls back to the rider, the nearest enemy
        // or the caster.
        DrakoninSpells.focus = focus != null && focus.isAlive() ? focus : null;
        try {
            cast(dragon, caster);
        } finally {
            DrakoninSpells.focus = null;
        }
    }

    private static void cast(DrakoninEntity dragon, Player caster) {
        ServerLevel level = (ServerLevel) dragon.level();
        Vec3 c = dragon.position();
        float yaw = aim(level, dragon, caster);
        // кольца шипов/гейзеров: без ездока и с целью — вокруг цели на земле, иначе вокруг дракона
        Vec3 ringCenter = (dragon.isVehicle() || focus == null) ? c : ground(level, focus.position());
        switch (dragon.getDrakoninType()) {
            case FIRE -> {
                // тройной веер фаерболов (hitscan-искры + урон/огонь на цели)
                for (int i = 0; i < 3; i++) {
                    // Adding 90° turns Minecraft's yaw into the cos/sin angle used here, so the
                    // first sphere sits straight ahead at 4.5 blocks. The others follow at 120°
                    // steps, with delays of 0, 3 and 6 ticks.
                    double ang = Math.toRadians(yaw + 90f + i * 120);
                    spawn(level, DrakoninSpellEntity.Kind.FIRE, caster,
                        c.add(Math.cos(ang) * 4.5, 1.5, Math.sin(ang) * 4.5), Vec3.ZERO, i * 3);
                }
                sound(level, c, SoundEvents.BLAZE_SHOOT, 0.7f);
            }
            case DARK -> {
                // метеоры на цели (или в случайные точки рядом)
                List<LivingEntity> targets = enemies(level, caster, c, 20, 4);
                for (int i = 0; i < 4; i++) {
                    // Up to four real targets get a meteor each. Any left over land at random
                    // ground points within ±8 blocks of the dragon.
                    Vec3 at = i < targets.size()
                        ? targets.get(i).position()
                        : ground(level, c.add((level.random.nextDouble() - 0.5) * 16, 0,
                        (level.random.nextDouble() - 0.5) * 16));
                    // Each meteor starts 20 blocks up, shifted 2 to 4 blocks toward negative x and
                    // z. It falls at 0.9 blocks per tick, and launches are spread 6 ticks apart.
                    Vec3 from = at.add(-4 + level.random.nextDouble() * 2, 20, -4 + level.random.nextDouble() * 2);
                    spawn(level, DrakoninSpellEntity.Kind.METEOR, caster, from,
                        at.subtract(from).normalize().scale(0.9), i * 6);
                }
                sound(level, c, SoundEvents.WITHER_SHOOT, 0.5f);
            }
            case WATER -> {
                // два гейзерных кольца вокруг ringCenter; если это цель — ещё гейзер под ней
                ring(level, DrakoninSpellEntity.Kind.GEYSER, caster, ringCenter, 3.0, 4, yaw, 10);
                // The outer ring has twice as many geysers, offset by half of their 45° spacing so
                // they fall between the inner ones, and it erupts 7 ticks later.
                ring(level, DrakoninSpellEntity.Kind.GEYSER, caster, ringCenter, 6.0, 8, yaw + 22.5f, 17);
                if (ringCenter != c)
                    spawn(level, DrakoninSpellEntity.Kind.GEYSER, caster, ringCenter, Vec3.ZERO, 10);
            }
            case CLOUD -> {
                // два торнадо по курсу
                for (int side = -1; side <= 1; side += 2) {
                    // Pitch 0 keeps the direction level. The tornadoes leave at ±12° from the aim,
                    // starting 2 blocks ahead and moving 0.6 blocks per tick, about 36 blocks over
                    // their 60-tick life.
                    Vec3 dir = Vec3.directionFromRotation(0, yaw + side * 12);
                    spawn(level, DrakoninSpellEntity.Kind.TORNADO, caster, ground(level, c.add(dir.scale(2))),
                        dir.scale(0.6), 0);
                }
                sound(level, c, SoundEvents.BREEZE_SHOOT, 0.6f);
            }
            case VOLCANIC -> {
                // каменные шипы кольцом
                ring(level, DrakoninSpellEntity.Kind.ROCK, caster, ringCenter, 3.0, 4, yaw, 8);
                // Six outer spikes at 60° spacing, shifted 30° to sit between the inner four,
                // rising 7 ticks after them.
                ring(level, DrakoninSpellEntity.Kind.ROCK, caster, ringCenter, 5.0, 6, yaw + 30f, 15);
                if (ringCenter != c)
                    spawn(level, DrakoninSpellEntity.Kind.ROCK, caster, ringCenter, Vec3.ZERO, 8);
            }
            case POISON -> {
                // облака над врагами + кольцо вокруг
                for (LivingEntity e : enemies(level, caster, c, 15, 4))
                    spawn(level, DrakoninSpellEntity.Kind.POISON, caster, ground(level, e.position()), Vec3.ZERO, 0);
                // The ring is placed around the dragon, not around ringCenter.
                ring(level, DrakoninSpellEntity.Kind.POISON, caster, c, 4.0, 4, yaw + 45f, 0);
                sound(level, c, SoundEvents.SPLASH_POTION_BREAK, 0.6f);
            }
            case FOREST -> {
                // корневые ловушки под врагами + кольцо вокруг
                for (LivingEntity e : enemies(level, caster, c, 20, 5))
                    spawn(level, DrakoninSpellEntity.Kind.ROOTS, caster, ground(level, e.position()), Vec3.ZERO, 6);
                ring(level, DrakoninSpellEntity.Kind.ROOTS, caster, c, 3.0, 3, yaw, 6);
                sound(level, c, SoundEvents.ROOTED_DIRT_BREAK, 0.6f);
            }
            case NIGHT -> {
                // теневой рывок к цели
                if (!dragon.isVehicle()) {
                    dragon.setYRot(yaw);
                    dragon.yHeadRot = yaw;
                    dragon.yBodyRot = yaw;
                }
                // авто-наведённая цель важнее самой ближней
                dragon.startDash(focus != null ? focus : enemies(level, caster, c, 20, 1).stream().findFirst().orElse(null));
                level.sendParticles(ParticleTypes.REVERSE_PORTAL, c.x, c.y + 1, c.z, 60, 1, 0.8, 1, 0.1);
                sound(level, c, SoundEvents.PHANTOM_SWOOP, 0.8f);
            }
        }
    }

    /**
     * Priority order: focus target, then the rider's own facing, then the nearest enemy within 20
     * blocks, then the caster's facing. atan2(-dx, dz) matches Minecraft's yaw, where 0 faces +z.
     */
    private static float aim(ServerLevel level, DrakoninEntity dragon, Player caster) {
        if (focus != null) {
            Vec3 d = focus.position().subtract(dragon.position());
            return (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        }
        if (dragon.isVehicle()) return dragon.getYRot();
        List<LivingEntity> near = enemies(level, caster, dragon.position(), 20, 1);
        if (near.isEmpty()) return caster.getYRot();
        Vec3 d = near.get(0).position().subtract(dragon.position());
        return (float) Math.toDegrees(Math.atan2(-d.x, d.z));
    }

    /**
     * Spaces n spells 360/n degrees apart; n = 4 with yaw 0 gives 0°, 90°, 180° and 270°. Each is
     * snapped to the ground, and all share one delay.
     */
    private static void ring(ServerLevel level, DrakoninSpellEntity.Kind kind, Player caster, Vec3 c, double r, int n, float yaw, int delay) {
        for (int i = 0; i < n; i++) {
            double ang = Math.toRadians(yaw + i * 360.0 / n);
            spawn(level, kind, caster, ground(level, c.add(Math.cos(ang) * r, 0, Math.sin(ang) * r)), Vec3.ZERO, delay);
        }
    }

    private static void spawn(ServerLevel level, DrakoninSpellEntity.Kind kind, Player caster, Vec3 pos, Vec3 vel, int delay) {
        if (pos != null)
            DrakoninSpellEntity.create(level, kind, caster, pos, vel, delay);
    }

    /** первая опора под точкой (до 26 блоков вниз, блоки без коллизии — трава, вода — пропускаются); не нашлась — исходная точка. */
    static Vec3 ground(ServerLevel level, Vec3 p) {
        // The scan starts one block above the point, so a point slightly sunk into a block still
        // finds that block's top. With p.y = 64.3, the scan starts at y 65; a solid block at 63
        // returns y 64.
        BlockPos.MutableBlockPos pos = BlockPos.containing(p.x, p.y + 1, p.z).mutable();
        for (int i = 0; i < 26; i++, pos.move(0, -1, 0)) {
            if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty())
                return new Vec3(p.x, pos.getY() + 1, p.z);
        }
        return p;
    }

    /**
     * The focus target, if it is an enemy, always comes first whatever its distance. The rest are
     * sorted by squared distance from c in a box r wide and 10 high, and the whole list is cut to
     * max.
     */
    private static List<LivingEntity> enemies(ServerLevel level, Player caster, Vec3 c, double r, int max) {
        ArrayList<LivingEntity> out = new ArrayList<>();
        if (focus != null && DrakoninSpellEntity.isEnemy(focus, caster))
            out.add(focus);
        level.getEntitiesOfClass(LivingEntity.class, new AABB(c, c).inflate(r, 10, r), e -> e != focus && DrakoninSpellEntity.isEnemy(e, caster))
            .stream().sorted(Comparator.comparingDouble(e -> e.distanceToSqr(c)))
            .forEach(out::add);
        return out.subList(0, Math.min(max, out.size()));
    }

    private static void sound(ServerLevel level, Vec3 c, SoundEvent sound, float volume) {
        level.playSound(null, c.x, c.y, c.z, sound, SoundSource.NEUTRAL, volume, 0.9f);
    }
}
