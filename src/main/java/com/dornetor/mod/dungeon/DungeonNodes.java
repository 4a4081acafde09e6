/*
 * Places ore node entities in a natural dungeon's rooms. Hand-made rooms contribute nodes at their
 * ore markers for every theme. Only the mine theme also scatters nodes over wall faces and floor
 * spots picked from each room's box. The ore pool comes from the level's dimension, and each node
 * draws either the pool's tier ore or one of its vanilla ores. Every node is persistent, regrows
 * after REGROW_MINUTES and carries donjon_filon_ plus the dungeon id as its tag. Randomness is
 * seeded from the dungeon seed, with separate streams for markers and for scatter.
 */
package com.dornetor.mod.dungeon;

import com.dornetor.mod.entity.IronOreNodeEntity;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public final class DungeonNodes {
    public static final int REGROW_MINUTES = 20;

    private DungeonNodes() {}

    /**
     * tierOre is used at normal depth and tierOreDeep when deep. vanilla is drawn uniformly, so a
     * repeated entry weighs more: GOLD fills two of three slots in the TIER4 pool.
     */
    private record Pool(IronOreNodeEntity.OreType tierOre, IronOreNodeEntity.OreType tierOreDeep,
                        IronOreNodeEntity.OreType[] vanilla) {}
    private static final Pool OVERWORLD = new Pool(IronOreNodeEntity.OreType.IRON, IronOreNodeEntity.OreType.DEEPSLATE_IRON,
            new IronOreNodeEntity.OreType[]{IronOreNodeEntity.OreType.COAL, IronOreNodeEntity.OreType.COPPER, IronOreNodeEntity.OreType.IRON});
    /**
     * A dimension missing from this map falls back to OVERWORLD in both spawning paths.
     */
    private static final java.util.Map<net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level>, Pool> POOLS = java.util.Map.of(
            com.dornetor.mod.world.WorldTravel.TIER1, OVERWORLD,
            com.dornetor.mod.world.WorldTravel.TIER2, new Pool(IronOreNodeEntity.OreType.SILVER, IronOreNodeEntity.OreType.DEEPSLATE_SILVER,
                    new IronOreNodeEntity.OreType[]{IronOreNodeEntity.OreType.IRON, IronOreNodeEntity.OreType.GOLD, IronOreNodeEntity.OreType.COPPER}),
            com.dornetor.mod.world.WorldTravel.TIER3, new Pool(IronOreNodeEntity.OreType.COBALT, IronOreNodeEntity.OreType.DEEPSLATE_COBALT,
                    new IronOreNodeEntity.OreType[]{IronOreNodeEntity.OreType.GOLD, IronOreNodeEntity.OreType.REDSTONE, IronOreNodeEntity.OreType.LAPIS}),
            com.dornetor.mod.world.WorldTravel.TIER4, new Pool(IronOreNodeEntity.OreType.INFERNITE, IronOreNodeEntity.OreType.INFERNITE,
                    new IronOreNodeEntity.OreType[]{IronOreNodeEntity.OreType.GOLD, IronOreNodeEntity.OreType.GOLD, IronOreNodeEntity.OreType.REDSTONE}),
            com.dornetor.mod.world.WorldTravel.TIER5, new Pool(IronOreNodeEntity.OreType.ETHERITE, IronOreNodeEntity.OreType.ETHERITE,
                    new IronOreNodeEntity.OreType[]{IronOreNodeEntity.OreType.DIAMOND, IronOreNodeEntity.OreType.EMERALD, IronOreNodeEntity.OreType.LAPIS})
    );
    public static boolean supported(String theme) { return theme.equals("mine"); }

    public static int spawnHandOres(ServerLevel level, List<DungeonAssembler.Placed> rooms, long seed, String tag) {
        Pool pool = POOLS.getOrDefault(level.dimension(), OVERWORLD);
        // The XOR constant gives this pass a stream of its own, so the scatter pass in populate,
        // which uses another constant, cannot shift these picks.
        RandomSource rnd = RandomSource.create(seed ^ 0xE5E11L);
        int n = 0;
        for (var p : rooms) {
            if (!p.def().hand()) continue;
            for (int[] m : p.def().mobs()) {
                // Marker type 3 is an ore node
                if (m[3] != 3) continue;
                // The first three marker entries go through p.world to give the world position.
                BlockPos at = p.world(m[0], m[1], m[2]);
                boolean deep = at.getY() < 0 || level.getBlockState(at.below()).is(Blocks.DEEPSLATE);
                // Half the nodes take the pool's tier ore and the rest a vanilla entry. Deep means
                // below y 0 or standing on deepslate.
                var type = rnd.nextFloat() < 0.5f ? (deep ? pool.tierOreDeep : pool.tierOre)
                        : pool.vanilla[rnd.nextInt(pool.vanilla.length)];
                // SMALL comes 30% of the time. MEDIUM takes 80% of the remaining 70%, which is
                // 56%, leaving LARGE at 14%.
                var size = rnd.nextFloat() < 0.3f ? IronOreNodeEntity.Size.SMALL
                        : rnd.nextFloat() < 0.8f ? IronOreNodeEntity.Size.MEDIUM : IronOreNodeEntity.Size.LARGE;
                Direction wall = null;
                // Without a floor below, hang the node on the first solid neighbouring wall
                if (!level.getBlockState(at.below()).isSolidRender(level, at.below())) {
                    for (Direction d : Direction.Plane.HORIZONTAL) {
                        if (level.getBlockState(at.relative(d)).isSolidRender(level, at.relative(d))) {
                            // The node faces away from the wall. For example, a solid block to the
                            // east gives wall WEST.
                            wall = d.getOpposite(); break;
                        }
                    }
                }
                var ore = new IronOreNodeEntity(com.dornetor.mod.FoxEntities.IRON_ORE_NODE.get(), level);
                ore.setSize(size); ore.setOreType(type); ore.setModel(0);
                ore.setRegrowMinutes(REGROW_MINUTES);
                if (wall != null) {
                    ore.setFacing(wall);
                    // For WEST, stepX is -1, so x lands on the cell's east face, flush against the
                    // solid block. A zero step keeps the centre.
                    double x = at.getX() + (wall.getStepX() != 0 ? (wall.getStepX() > 0 ? 0.0 : 1.0) : 0.5);
                    double z = at.getZ() + (wall.getStepZ() != 0 ? (wall.getStepZ() > 0 ? 0.0 : 1.0) : 0.5);
                    ore.moveTo(x, at.getY() + 0.5, z, wall.getOpposite().toYRot(), 0.0f);
                } else {
                    // Standing nodes sit at the block centre with a random quarter-turn yaw.
                    ore.setFacing(Direction.UP);
                    ore.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, rnd.nextInt(4) * 90f, 0.0f);
                }
                ore.setPersistenceRequired();
                ore.addTag(tag);
                // Only entities the level accepts are counted.
                if (level.addFreshEntity(ore)) n++;
            }
        }
        return n;
    }

    public static int populate(ServerLevel level, NaturalDungeons.Dungeon dg, List<DungeonAssembler.Placed> rooms) {
        // Marker nodes go first, and their count is all that is returned for themes other than
        // mine.
        int hand = spawnHandOres(level, rooms, dg.seed, "donjon_filon_" + dg.id);
        if (hand > 0) LogUtils.getLogger().info("[Donjons] #{} : {} filons des marqueurs Minerai", dg.id, hand);
        if (!supported(dg.theme)) return hand;
        Pool pool = POOLS.getOrDefault(level.dimension(), OVERWORLD);
        // Uses a different XOR constant from spawnHandOres, so the two passes draw independent
        // sequences.
        RandomSource rnd = RandomSource.create(dg.seed ^ 0x6E0DE5L);
        int n = 0;
        for (var p : rooms) {
            String kind = p.def().kind();
            boolean filon = p.def().id().contains("filon");
            int count;
            if (filon) {
                // Per-room totals: rooms whose id contains filon get 12 to 16, room and treasure
                // kinds get 2 to 4, and corridors get one node 35% of the time. Other kinds get
                // none.
                count = 12 + rnd.nextInt(5);
            } else if (kind.equals("room") || kind.equals("treasure")) {
                count = 2 + rnd.nextInt(3);
            } else if (kind.equals("corridor")) {
                count = rnd.nextFloat() < 0.35f ? 1 : 0;
            } else {
                continue;
            }
            // Filon rooms put max(6, count/2+1) on walls, so 14 gives 8. Other rooms put count/2
            // on walls, so 3 gives 1, and a corridor's single node always goes to the floor.
            int onWalls = filon ? Math.max(6, count / 2 + 1) : count / 2;
            var faces = wallFaceSpots(level, p.box(), rnd);
            // Faces come back shuffled and spaced, so the first onWalls entries form a random
            // spread. If there are fewer faces than that, all of them are used.
            for (int i = 0; i < onWalls && i < faces.size(); i++) {
                var f = faces.get(i);
                boolean tier = rnd.nextFloat() < 0.5f;
                BlockPos at = (BlockPos) f[0];
                // Wall nodes count as deep only below y 0; no deepslate test is made here.
                boolean deep = at.getY() < 0;
                var type = tier ? (deep ? pool.tierOreDeep : pool.tierOre)
                        : pool.vanilla[rnd.nextInt(pool.vanilla.length)];
                var size = filon ? (rnd.nextBoolean() ? IronOreNodeEntity.Size.LARGE : IronOreNodeEntity.Size.MEDIUM)
                        : (rnd.nextFloat() < 0.3f ? IronOreNodeEntity.Size.SMALL : IronOreNodeEntity.Size.MEDIUM);
                if (spawnWall(level, dg, at, (net.minecraft.core.Direction) f[1], type, size)) n++;
            }
            // Every wall attempt is subtracted, even a failed spawn, so that node is not retried
            // on the floor. For example, count 14 with 5 faces leaves 9 floor nodes.
            count -= Math.min(onWalls, faces.size());
            List<BlockPos> spots = wallSpots(level, p.box(), rnd);
            for (int i = 0; i < count && i < spots.size(); i++) {
                boolean tier = rnd.nextFloat() < 0.5f;
                BlockPos at = spots.get(i);
                boolean deep = level.getBlockState(at.below()).is(Blocks.DEEPSLATE) || at.getY() < 0;
                var type = tier ? (deep ? pool.tierOreDeep : pool.tierOre)
                        : pool.vanilla[rnd.nextInt(pool.vanilla.length)];
                // In ordinary rooms, floor nodes are SMALL 25% of the time and wall nodes 30%.
                var size = filon ? (rnd.nextBoolean() ? IronOreNodeEntity.Size.LARGE : IronOreNodeEntity.Size.MEDIUM)
                        : (rnd.nextFloat() < 0.25f ? IronOreNodeEntity.Size.SMALL : IronOreNodeEntity.Size.MEDIUM);
                if (spawn(level, dg, at, type, size, rnd)) n++;
            }
        }
        if (n > 0) LogUtils.getLogger().info("[Donjons] #{} : {} filons posés (repousse {} min)", dg.id, n, REGROW_MINUTES);
        return hand + n;
    }

    /**
     * Standing node at the block centre, facing UP, with a random quarter-turn yaw.
     */
    private static boolean spawn(ServerLevel level, NaturalDungeons.Dungeon dg, BlockPos at,
                                 IronOreNodeEntity.OreType type, IronOreNodeEntity.Size size, RandomSource rnd) {
        var ore = new IronOreNodeEntity(com.dornetor.mod.FoxEntities.IRON_ORE_NODE.get(), level);
        ore.setSize(size);
        ore.setOreType(type);
        ore.setFacing(net.minecraft.core.Direction.UP);
        ore.setModel(0);
        ore.setRegrowMinutes(REGROW_MINUTES);
        ore.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, rnd.nextInt(4) * 90f, 0.0f);
        ore.setPersistenceRequired();
        ore.addTag("donjon_filon_" + dg.id);
        return level.addFreshEntity(ore);
    }

    /**
     * f points from the wall into the room. x and z are moved to the cell face touching the wall,
     * and y is raised half a block.
     */
    private static boolean spawnWall(ServerLevel level, NaturalDungeons.Dungeon dg, BlockPos at,
                                     Direction f, IronOreNodeEntity.OreType type, IronOreNodeEntity.Size size) {
        var ore = new IronOreNodeEntity(com.dornetor.mod.FoxEntities.IRON_ORE_NODE.get(), level);
        ore.setSize(size);
        ore.setOreType(type);
        ore.setFacing(f);
        ore.setModel(0);
        ore.setRegrowMinutes(REGROW_MINUTES);
        double x = at.getX() + (f.getStepX() != 0 ? (f.getStepX() > 0 ? 0.0 : 1.0) : 0.5);
        double z = at.getZ() + (f.getStepZ() != 0 ? (f.getStepZ() > 0 ? 0.0 : 1.0) : 0.5);
        ore.moveTo(x, at.getY() + 0.5, z, f.getOpposite().toYRot(), 0.0f);
        ore.setPersistenceRequired();
        ore.addTag("donjon_filon_" + dg.id);
        return level.addFreshEntity(ore);
    }

    /**
     * Gathers air cells with a solid block on one horizontal side and air on the opposite side,
     * each paired with the direction pointing away from that block. Only the first matching
     * direction of a cell is kept. The x and z loops leave out both edges of the box.
     */
    private static List<Object[]> wallFaceSpots(ServerLevel level, BoundingBox b, RandomSource rnd) {
        List<Object[]> out = new ArrayList<>();
        for (int x = b.minX() + 1; x < b.maxX(); x++)
            for (int z = b.minZ() + 1; z < b.maxZ(); z++)
                for (int y = b.minY() + 2; y <= Math.min(b.maxY() - 2, b.minY() + 4); y++) {
                    BlockPos c = new BlockPos(x, y, z);
                    if (!level.getBlockState(c).isAir()) continue;
                    for (Direction d : Direction.Plane.HORIZONTAL) {
                        BlockPos w = c.relative(d);
                        if (level.getBlockState(w).isSolidRender(level, w)
                                && level.getBlockState(c.relative(d.getOpposite())).isAir()) {
                            out.add(new Object[]{c, d.getOpposite()});
                            break;
                        }
                    }
                }
        // Shuffle, then keep only spots at least 4 blocks apart
        for (int i = out.size() - 1; i > 0; i--) {
            int j = rnd.nextInt(i + 1);
            Object[] t = out.get(i); out.set(i, out.get(j)); out.set(j, t);
        }
        List<Object[]> spaced = new ArrayList<>();
        for (Object[] c : out) {
            boolean ok = true;
            for (Object[] s : spaced) if (((BlockPos) s[0]).distSqr((BlockPos) c[0]) < 16) { ok = false; break; }
            if (ok) spaced.add(c);
        }
        return spaced;
    }

    /**
     * Finds standing spots: air with air above and a sturdy top face below. A spot is kept only if
     * a horizontal neighbour is solid. Spots are then shuffled and kept greedily only when their
     * squared distance to every kept spot is at least 9, that is, at least 3 blocks apart.
     */
    private static List<BlockPos> wallSpots(ServerLevel level, BoundingBox b, RandomSource rnd) {
        List<BlockPos> out = new ArrayList<>();
        for (int x = b.minX() + 1; x < b.maxX(); x++)
            for (int z = b.minZ() + 1; z < b.maxZ(); z++)
                for (int y = b.minY() + 1; y < b.maxY() - 1; y++) {
                    BlockPos c = new BlockPos(x, y, z);
                    if (!level.getBlockState(c).isAir() || !level.getBlockState(c.above()).isAir()) continue;
                    if (!level.getBlockState(c.below()).isFaceSturdy(level, c.below(), Direction.UP)) continue;
                    boolean wall = false;
                    for (Direction d : Direction.Plane.HORIZONTAL)
                        if (level.getBlockState(c.relative(d)).isSolidRender(level, c.relative(d))) { wall = true; break; }
                    if (wall) out.add(c);
                    // Only the lowest standing spot of each column is considered
                    break;
                }
        // The shuffle uses the caller's stream, so the greedy spacing below keeps a random subset
        // rather than one biased by scan order.
        for (int i = out.size() - 1; i > 0; i--) {
            int j = rnd.nextInt(i + 1);
            BlockPos t = out.get(i); out.set(i, out.get(j)); out.set(j, t);
        }
        List<BlockPos> spaced = new ArrayList<>();
        for (BlockPos c : out) {
            boolean ok = true;
            for (BlockPos s : spaced) if (s.distSqr(c) < 9) { ok = false; break; }
            if (ok) spaced.add(c);
        }
        return spaced;
    }
}
