/*
 * Records and replays the terrain a dungeon occupies, so that clearing a dungeon can put the world
 * back. capture() snapshots each region as a block-state palette, an index array in
 * x-then-y-then-z order, and block-entity NBT. save() and append() write that snapshot to one
 * compressed file per dungeon id, and restore()/restoreTag() read it back and set only the blocks
 * that differ. restoreFromGenerator() is a separate path: it synthesises plausible ground for a
 * set of boxes from the terrain sampled just outside a footprint, using no saved data. Fluids are
 * placed only where source water is found beside the box, so restored water does not appear cut
 * off.
 */
package com.dornetor.mod.dungeon;

import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.Container;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Mémorise le <b>terrain d'origine</b> de chaque donjon dans un fichier par donjon, pour
 * pouvoir le remettre quand le donjon est effacé.
 *
 * <p>On garde les <b>blocs</b> (palette par région, compressée) et les données de leurs
 * block entities (coffres, fours…). Les entités / mobs qui errent sont laissés de côté.
 */
public final class DungeonTerrain {
    private DungeonTerrain() {}

    /**
     * One file per dungeon id under the world root directory, named by the id with a .dat suffix.
     */
    private static Path file(MinecraftServer server, int dungeonId) {
        return server.getWorldPath(LevelResource.ROOT)
                .resolve("dornetor_donjons_terrain").resolve(dungeonId + ".dat");
    }

    /** Capture les blocs (palette compressée) + contenus des régions, telles qu'elles sont
     *  dans le monde à cet instant, bornées à la hauteur constructible. */
    public static CompoundTag capture(ServerLevel level, List<BoundingBox> regions) {
        CompoundTag root = new CompoundTag();
        ListTag list = new ListTag();
        int minY = level.getMinBuildHeight();
        // getMaxBuildHeight() est exclusif : on borne au dernier bloc constructible.
        int maxY = level.getMaxBuildHeight() - 1;
        for (BoundingBox raw : regions) {
            // The Y range is clamped to the buildable height so every index in the data array maps
            // to a real block. A box spanning y=-80..400 in a -64..319 world is stored as
            // -64..319.
            BoundingBox b = new BoundingBox(raw.minX(), Math.max(minY, raw.minY()), raw.minZ(),
                    raw.maxX(), Math.min(maxY, raw.maxY()), raw.maxZ());
            // Palette ids are given in first-seen order. If stone, then air, then stone again are
            // read, the ids are 0, 1, 0 and the palette holds two entries.
            Map<BlockState, Integer> index = new HashMap<>();
            ListTag palette = new ListTag();
            int[] data = new int[b.getXSpan() * b.getYSpan() * b.getZSpan()];
            ListTag beList = new ListTag();
            int n = 0;
            BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
            // The x, then y, then z nesting defines how the flat data array is indexed, and
            // restoreTag walks it in exactly the same order.
            for (int x = b.minX(); x <= b.maxX(); x++)
                for (int y = b.minY(); y <= b.maxY(); y++)
                    for (int z = b.minZ(); z <= b.maxZ(); z++) {
                        mp.set(x, y, z);
                        BlockState st = level.getBlockState(mp);
                        Integer id = index.get(st);
                        if (id == null) {
                            id = palette.size();
                            index.put(st, id);
                            palette.add(NbtUtils.writeBlockState(st));
                        }
                        data[n++] = id;
                        if (st.hasBlockEntity()) {
                            BlockEntity be = level.getBlockEntity(mp);
                            if (be != null) {
                                CompoundTag e = new CompoundTag();
                                // The block entity's position is stored packed beside its full
                                // NBT, so restoreTag can find the rebuilt block entity after the
                                // blocks are placed.
                                e.putLong("Pos", mp.asLong());
                                e.put("Nbt", be.saveWithFullMetadata(level.registryAccess()));
                                beList.add(e);
                            }
                        }
                    }
            CompoundTag rt = new CompoundTag();
            // The six-int layout is min x, y, z then max x, y, z, and restoreTag reads it back by
            // those fixed indices.
            rt.putIntArray("Box", new int[]{b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ()});
            rt.put("Palette", palette);
            rt.put("Data", new IntArrayTag(data));
            rt.put("BlockEntities", beList);
            list.add(rt);
        }
        root.put("Regions", list);
        // Records the dimension id next to the regions.
        root.putString("Dim", level.dimension().location().toString());
        return root;
    }

    /**
     * Write failures are only logged, so a caller cannot tell from this method whether the terrain
     * was stored.
     */
    public static void save(MinecraftServer server, int dungeonId, CompoundTag root) {
        try {
            Path f = file(server, dungeonId);
            Files.createDirectories(f.getParent());
            NbtIo.writeCompressed(root, f);
        } catch (Exception e) {
            LogUtils.getLogger().error("[Donjons] #{} : terrain d'origine non enregistré", dungeonId, e);
        }
    }

    /**
     * Checks only that the file exists, not whether it can be read.
     */
    public static boolean has(MinecraftServer server, int dungeonId) {
        return Files.exists(file(server, dungeonId));
    }

    /**
     * Ajoute des régions à un terrain déjà sauvé ; les anciennes régions sont gardées.
     * Sans effet si aucun terrain n'est sauvé.
     */
    public static void append(MinecraftServer server, int dungeonId, CompoundTag addition) {
        // New regions go after the existing ones. restoreTag walks regions from last to first, so
        // added regions are applied first and the original capture overwrites them wherever they
        // overlap.
        try {
            Path f = file(server, dungeonId);
            if (!Files.exists(f)) return;
            CompoundTag root = NbtIo.readCompressed(f, NbtAccounter.unlimitedHeap());
            ListTag regions = root.getList("Regions", Tag.TAG_COMPOUND);
            for (Tag t : addition.getList("Regions", Tag.TAG_COMPOUND)) regions.add(t);
            root.put("Regions", regions);
            NbtIo.writeCompressed(root, f);
        } catch (Exception e) {
            LogUtils.getLogger().error("[Donjons] #{} : relevé du talus non ajouté", dungeonId, e);
        }
    }

    public static void delete(MinecraftServer server, int dungeonId) {
        // Any I/O error is swallowed, so a file that could not be removed stays in place silently.
        try { Files.deleteIfExists(file(server, dungeonId)); } catch (Exception ignored) {}
    }

    /**
     * Remet le terrain d'origine d'un donjon, s'il a été mémorisé. Renvoie {@code true}
     * si le fichier existait et a pu être lu.
     */
    public static boolean restore(ServerLevel level, int dungeonId) {
        CompoundTag root;
        try {
            Path f = file(level.getServer(), dungeonId);
            // A missing file is a normal "nothing to restore" case and is not logged.
            if (!Files.exists(f)) return false;
            root = NbtIo.readCompressed(f, NbtAccounter.unlimitedHeap());
        } catch (Exception e) {
            LogUtils.getLogger().error("[Donjons] #{} : terrain d'origine illisible", dungeonId, e);
            return false;
        }
        // The method reports success even when no block differed, so the count may be zero.
        int n = restoreTag(level, root);
        LogUtils.getLogger().info("[Donjons] #{} : terrain d'origine remis ({} blocs changés)", dungeonId, n);
        return true;
    }

    /** Pose un terrain sauvé à son emplacement d'origine. Pour chaque région, les conteneurs
     *  de la boîte sont d'abord vidés, seuls les blocs différents sont reposés, puis les données
     *  des block entities sauvées sont rechargées. Renvoie le nombre de blocs changés. */
    public static int restoreTag(ServerLevel level, CompoundTag root) {
        HolderLookup<Block> blocks = level.holderLookup(Registries.BLOCK);
        int n = 0;
        ListTag regions = root.getList("Regions", Tag.TAG_COMPOUND);
        // Dernières régions d'abord : là où elles se recouvrent, les premières ont le dernier mot.
        for (int ri = regions.size() - 1; ri >= 0; ri--) {
            Tag t = regions.get(ri);
            CompoundTag rt = (CompoundTag) t;
            // The array is indexed by position: 0-2 hold the minimum x, y, z and 3-5 the maximum.
            int[] box = rt.getIntArray("Box");
            ListTag palette = rt.getList("Palette", Tag.TAG_COMPOUND);
            BlockState[] states = new BlockState[palette.size()];
            for (int i = 0; i < states.length; i++) {
                // Each palette entry is decoded once, and data values then index straight into
                // this array.
                states[i] = NbtUtils.readBlockState(blocks, palette.getCompound(i));
            }
            int[] data = rt.getIntArray("Data");
            int n2 = 0;
            BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
            // On vide d'abord les conteneurs de la boîte (chunks chargés), pour que leur
            // contenu actuel ne reste pas derrière.
            for (int cx = box[0] >> 4; cx <= box[3] >> 4; cx++)
                for (int cz = box[2] >> 4; cz <= box[5] >> 4; cz++) {
                    // An arithmetic shift by 4 gives chunk coordinates, including for negatives:
                    // x=-1 falls in chunk -1. Chunks that are not loaded are skipped, and their
                    // containers keep their contents.
                    LevelChunk ch = level.getChunkSource().getChunkNow(cx, cz);
                    if (ch == null) continue;
                    // The loop walks a snapshot of the chunk's block-entity map rather than the
                    // live map. Each block entity is checked against the box, since a chunk can
                    // extend past it.
                    for (BlockEntity be : new ArrayList<>(ch.getBlockEntities().values())) {
                        BlockPos bp = be.getBlockPos();
                        if (bp.getX() < box[0] || bp.getX() > box[3] || bp.getY() < box[1]
                                || bp.getY() > box[4] || bp.getZ() < box[2] || bp.getZ() > box[5]) continue;
                        if (be instanceof Container ct) ct.clearContent();
                    }
                }
            for (int x = box[0]; x <= box[3]; x++)
                for (int y = box[1]; y <= box[4]; y++)
                    for (int z = box[2]; z <= box[5]; z++) {
                        // n2 advances in the same x, y, z order capture() used to fill the data
                        // array.
                        BlockState state = states[data[n2++]];
                        // Un bloc liquide ou inondé n'est remis tel quel que si de l'eau source
                        // se trouve au bord le plus proche ; sinon on le pose sec.
                        if (!state.getFluidState().isEmpty() && !waterAround(level, box, x, y, z)) {
                            // A liquid block becomes air, and a waterlogged block keeps its shape
                            // but loses the water.
                            state = dry(state);
                        }
                        mp.set(x, y, z);
                        // BlockStates are shared canonical instances, so an identity comparison is
                        // enough to skip blocks already correct.
                        if (level.getBlockState(mp) != state) {
                            // The flags combine UPDATE_CLIENTS (2) and UPDATE_KNOWN_SHAPE (16):
                            // clients see the change, but neighbours are not notified or reshaped
                            // while the region is rebuilt.
                            level.setBlock(mp, state, 0x12);
                            n++;
                        }
                    }
            // Runs after all blocks of the region are placed, so the saved NBT is loaded into the
            // block entity the new state created. Positions with no block entity there are
            // skipped.
            for (Tag bt : rt.getList("BlockEntities", Tag.TAG_COMPOUND)) {
                CompoundTag e = (CompoundTag) bt;
                BlockPos pos = BlockPos.of(e.getLong("Pos"));
                BlockEntity be = level.getBlockEntity(pos);
                if (be != null) {
                    be.loadWithComponents(e.getCompound("Nbt"), level.registryAccess());
                    be.setChanged();
                }
            }
        }
        return n;
    }

    /**
     * <b>Recalcule</b> le relief des boîtes données : la hauteur du sol est interpolée
     * (pondération par l'inverse du carré de la distance) entre les quatre points du sol
     * situés trois blocs hors de l'emprise {@code fp}, la surface est copiée sur le plus
     * proche d'entre eux, l'eau est remise sous le niveau de la mer là où ce voisin a de
     * l'eau source, et la pierre (deepslate sous y=0) remplit le dessous.
     */
    public static void restoreFromGenerator(ServerLevel level, List<BoundingBox> regions, BoundingBox fp) {
        // Ground is sampled three blocks beyond the footprint, so the dungeon's own blocks near
        // its edge do not skew the heights.
        final int MARGIN = 3;
        final int seaLevel = level.getSeaLevel();
        int n = 0;
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        BlockState water = Blocks.WATER.defaultBlockState();
        BlockState air = Blocks.AIR.defaultBlockState();
        for (BoundingBox b : regions) {
            for (int x = b.minX(); x <= b.maxX(); x++)
                for (int z = b.minZ(); z <= b.maxZ(); z++) {
                    // 4 voisins hors de l'emprise, pondérés selon leur distance ; le plus
                    // proche donne la surface et l'eau.
                    int[][] nb = {
                            {fp.minX() - MARGIN, z}, {fp.maxX() + MARGIN, z},
                            {x, fp.minZ() - MARGIN}, {x, fp.maxZ() + MARGIN}};
                    // These are the distances from the column to each sample. With fp x 10..20, z
                    // 10..30 and the column at x=12, z=15, they are {5, 11, 8, 18}.
                    double[] dist = {
                            x - fp.minX() + MARGIN, fp.maxX() + MARGIN - x,
                            z - fp.minZ() + MARGIN, fp.maxZ() + MARGIN - z};
                    double sw = 0, sr = 0;
                    int dom = 0;
                    for (int i = 0; i < 4; i++) {
                        // Inverse-square weights. For the example, the weights are 0.04, about
                        // 0.0083, about 0.0156 and about 0.0031. Ground heights 70, 64, 66 and 60
                        // give a weighted height of about 67.9, which rounds to 68. The max(1, …)
                        // keeps the weight finite when a column sits on a sample point.
                        double w = 1.0 / Math.max(1, dist[i] * dist[i]);
                        sr += w * DungeonAssembler.groundAt(level, nb[i][0], nb[i][1]);
                        sw += w;
                        // The strict comparison means ties go to the lower index: the -x side wins
                        // over +x, and the x samples win over the z samples.
                        if (dist[i] < dist[dom]) dom = i;
                    }
                    // The weighted groundAt value is taken one lower as the last solid ground
                    // block. For the worked example this gives top = 67.
                    int top = (int) Math.round(sr / sw) - 1;        // dernier bloc de sol
                    BlockState[] skin = surfaceSkin(level, nb[dom][0], nb[dom][1]);
                    for (int y = b.minY(); y <= b.maxY(); y++) {
                        BlockState state;
                        // Above ground a cell becomes water only below sea level, and only when
                        // the dominant sample column holds source water at that same height;
                        // otherwise it becomes air.
                        if (y > top) {
                            state = y < seaLevel && sourceWater(level, mp.set(nb[dom][0], y, nb[dom][1]))
                                    ? water : air;
                        } else if (y > top - skin.length) {
                            // The four cells from top downward take skin[0] through skin[3]. With
                            // top=67, y=67 takes skin[0], y=64 takes skin[3], and y=63 falls
                            // through to stone.
                            state = skin[top - y];
                        } else {
                            // Filler below the surface skin is deepslate under y=0 and stone from
                            // y=0 upward.
                            state = y < 0 ? Blocks.DEEPSLATE.defaultBlockState() : Blocks.STONE.defaultBlockState();
                        }

                        mp.set(x, y, z);
                        if (level.getBlockState(mp) != state) {
                            level.setBlock(mp, state, 0x12);
                            n++;
                        }
                    }
                }
        }
        LogUtils.getLogger().info("[Donjons] relief recalculé autour du donjon ({} blocs changés)", n);
    }

    /** Vrai si le point du bord le plus proche (trois blocs hors de la boîte, même hauteur)
     *  est de l'eau source. */
    private static boolean waterAround(ServerLevel level, int[] box, int x, int y, int z) {
        // The sample points sit three blocks outside the box, while the distances are measured to
        // the box edges. Adding the same margin to every side would not change which edge is
        // nearest.
        int[][] nb = {{box[0] - 3, z}, {box[3] + 3, z}, {x, box[2] - 3}, {x, box[5] + 3}};
        int[] dist = {x - box[0], box[3] - x, z - box[2], box[5] - z};
        int d0 = 0;
        // The strict comparison keeps the lower index on ties. A cell equally close to the -x and
        // +z edges samples the -x side.
        for (int i = 1; i < 4; i++) if (dist[i] < dist[d0]) d0 = i;
        return sourceWater(level, new BlockPos(nb[d0][0], y, nb[d0][1]));
    }

    /** Une eau EN SOURCE. On lit la FLUIDSTATE et non la seule forme : un bloc peut être
     *  waterlogué sans être un LiquidBlock. */
    private static boolean sourceWater(ServerLevel level, BlockPos p) {
        FluidState fs = level.getBlockState(p).getFluidState();
        // Flowing water does not count. A waterlogged block holding a source does count, because
        // the fluid state is read rather than the block type.
        return fs.isSource() && fs.is(FluidTags.WATER);
    }

    /** Forme sèche : un bloc liquide devient de l'air, un bloc inondé perd son eau. */
    private static BlockState dry(BlockState st) {
        // Liquid blocks are tested first.
        if (st.getBlock() instanceof LiquidBlock)
            return Blocks.AIR.defaultBlockState();
        if (st.hasProperty(BlockStateProperties.WATERLOGGED))
            return st.setValue(BlockStateProperties.WATERLOGGED, false);
        // Blocks that always hold water (kelp, seagrass…) cannot be dried and become air.
        return st.getFluidState().isEmpty() ? st : Blocks.AIR.defaultBlockState();
    }

    /** Les 4 blocs du haut du sol au point (x,z), du plus haut au plus bas. L'air, les fluides et
     *  les blocs à block entity sont remplacés par de l'herbe en haut et de la terre dessous. */
    private static BlockState[] surfaceSkin(ServerLevel level, int x, int z) {
        // The skin is read downward from one below groundAt, the same convention
        // restoreFromGenerator uses for top.
        int top = DungeonAssembler.groundAt(level, x, z) - 1;
        BlockState[] out = new BlockState[4];
        for (int k = 0; k < 4; k++) {
            BlockState st = level.getBlockState(new BlockPos(x, top - k, z));
            // Only plain solid blocks are copied. Air, any fluid or anything with a block entity
            // is replaced by grass at the top cell and dirt in the three below, so no container or
            // fluid is cloned into the rebuilt ground.
            if (!st.isAir() && st.getFluidState().isEmpty() && !st.hasBlockEntity()) {
                out[k] = st;
            } else {
                out[k] = (k == 0 ? Blocks.GRASS_BLOCK : Blocks.DIRT).defaultBlockState();
            }
        }
        return out;
    }
}
