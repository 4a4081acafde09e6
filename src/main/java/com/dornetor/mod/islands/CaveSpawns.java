/*
 * Spawns extra hostile mobs in dark cave spaces around survival players in the IslandGen.Q2 level,
 * scaled by the island level from IslandAreas. Each pass filters players, enforces a per-player
 * cap on tagged mobs, asks spot() for candidate floors and gives the first valid one to spawn().
 * The dungeon list is fetched once per pass and reused by every check in it.
 */
package com.dornetor.mod.islands;

import com.dornetor.mod.dungeon.NaturalDungeons;
import com.dornetor.mod.entity.MobScaling;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "foxdeathmod")
public final class CaveSpawns {
    private CaveSpawns() {}

    public static final String TAG = "dornetor_grotte";
    private static final int PERIOD = 40;
    private static final int CAP = 6;
    private static final int MIN_D = 12, MAX_D = 30;

    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Runs once every 40 ticks, on the tick whose remainder is 17.
        if (server.getTickCount() % PERIOD != 17) return;
        ServerLevel level = server.getLevel(IslandGen.Q2);
        if (level == null || level.getDifficulty() == Difficulty.PEACEFUL) return;
        if (level.players().isEmpty()) return;
        List<NaturalDungeons.Dungeon> dungeons = NaturalDungeons.all(server);
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator() || player.isCreative()) continue;
            BlockPos pp = player.blockPosition();
            int lvl = IslandAreas.levelAt(level, pp.getX(), pp.getZ());
            // levelAt returns 0 outside every island rectangle, so only players standing on an
            // island get spawns.
            if (lvl <= 0) continue;
            if (!underground(level, pp)) continue;
            if (inDungeon(dungeons, pp)) continue;
            // Counts only mobs carrying TAG within 40 blocks of the player's box; at CAP (6) or
            // more, nothing spawns for this player this pass.
            int nearby = level.getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(40),
                    m -> m.getTags().contains(TAG)).size();
            if (nearby >= CAP) continue;
            RandomSource rnd = level.random;
            // Up to 12 attempts, stopping at the first successful spawn, so each player gets at
            // most one new mob per pass.
            for (int i = 0; i < 12; i++) {
                BlockPos spot = spot(level, pp, rnd, dungeons);
                if (spot == null) continue;
                if (spawn(level, spot, lvl, rnd)) break;
            }
        }
    }

    private static boolean underground(ServerLevel level, BlockPos pos) {
        // Underground means no sky is visible and the block is more than 5 below the heightmap
        // top; e.g. top 70 accepts y 64 but rejects y 65.
        if (level.canSeeSky(pos)) return false;
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.getX(), pos.getZ());
        return pos.getY() < top - 5;
    }

    private static boolean inDungeon(List<NaturalDungeons.Dungeon> dungeons, BlockPos pos) {
        for (NaturalDungeons.Dungeon d : dungeons) {
            // Bounds are widened by 4 blocks on every side; dungeons without bounds are ignored.
            if (d.bounds != null && d.bounds.inflatedBy(4).isInside(pos)) return true;
        }
        return false;
    }

    // Picks a random point on a ring around the player and scans downward for a dark, solid cave floor.
    private static BlockPos spot(ServerLevel level, BlockPos pp, RandomSource rnd,
                                  List<NaturalDungeons.Dungeon> dungeons) {
        double ang = rnd.nextDouble() * Math.PI * 2;
        double d = MIN_D + rnd.nextDouble() * (MAX_D - MIN_D);
        int x = pp.getX() + (int) Math.round(Math.cos(ang) * d);
        int z = pp.getZ() + (int) Math.round(Math.sin(ang) * d);
        int yh = pp.getY() + rnd.nextInt(17) - 8;
        if (!level.hasChunkAt(new BlockPos(x, yh, z))) return null;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos(x, yh, z);
        for (int dy = 0; dy < 10; dy++) {
            // Looks for two stacked air blocks above a block with a sturdy top face and no fluid,
            // at most 10 blocks down from the start; any later failed check drops the whole
            // candidate.
            if (level.getBlockState(m).isAir() && level.getBlockState(m.above()).isAir()) {
                BlockPos below = m.below();
                if (level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)
                        && level.getFluidState(below).isEmpty()) {
                    BlockPos pos = m.immutable();
                    if (!underground(level, pos)) return null;
                    if (level.getBrightness(LightLayer.BLOCK, pos) > 7) return null;
                    if (IslandAreas.levelAt(level, pos.getX(), pos.getZ()) <= 0) return null;
                    if (inDungeon(dungeons, pos)) return null;
                    if (level.getNearestPlayer(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 12, false) != null) return null;
                    return pos;
                }
            }
            m.move(Direction.DOWN);
        }
        return null;
    }

    private static boolean spawn(ServerLevel level, BlockPos pos, int lvl, RandomSource rnd) {
        // Mob level is the island level, or one lower with 40% chance, never below 1; e.g. lvl 1
        // always gives 1, lvl 3 gives 2 or 3.
        int ml = Math.max(1, lvl - (rnd.nextFloat() < 0.4f ? 1 : 0));
        float f = rnd.nextFloat();
        EntityType<? extends Mob> type;
        // One roll f picks the type; witches need level 3 and cave spiders level 2, otherwise
        // their slices fall through to zombies, e.g. f = 0.1 on a level-1 island gives a zombie.
        if (lvl >= 3 && f < 0.08f) type = EntityType.WITCH;
        else if (lvl >= 2 && f < 0.20f) type = EntityType.CAVE_SPIDER;
        else if (f < 0.48f) type = EntityType.ZOMBIE;
        else if (f < 0.72f) type = EntityType.SKELETON;
        else if (f < 0.86f) type = EntityType.SPIDER;
        else type = EntityType.CREEPER;
        Mob mob = type.create(level);
        if (mob == null) return false;
        mob.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, rnd.nextFloat() * 360f, 0f);
        // A colliding mob is never added, and the caller tries another spot.
        if (!level.noCollision(mob)) { mob.discard(); return false; }
        boolean elite = lvl >= 2 && rnd.nextFloat() < 0.08f;
        // finalizeSpawn runs first so the scaled base values below are written after its setup.
        mob.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), MobSpawnType.EVENT, null);
        var mr = rnd.nextDouble();
        // v is a random factor in [0.9, 1.1) applied only to health; health never goes below 4 and
        // damage never below 1.
        double v = 0.9 + mr * 0.2;
        if (mob.getAttribute(Attributes.MAX_HEALTH) != null) {
            mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(
                    Math.max(4, Math.round(MobScaling.health(ml, elite) * v)));
        }
        if (mob.getAttribute(Attributes.ATTACK_DAMAGE) != null) {
            mob.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(
                    Math.max(1.0, MobScaling.damage(ml, elite)));
        }
        mob.setHealth(mob.getMaxHealth());
        if (mob instanceof Zombie z) z.setBaby(false);
        mob.setCustomName(Component.literal(mob.getType().getDescription().getString()
                + " Nv." + ml));
        mob.setCustomNameVisible(false);
        mob.addTag(TAG);
        // Alongside TAG, mobs get a MobScaling tier tag and an elite marker, elite rolled at 8% on
        // level 2+ islands.
        mob.addTag("elvania_tier_" + MobScaling.tier(ml));
        if (elite) mob.addTag("elvania_elite");
        level.addFreshEntity(mob);
        return true;
    }
}
