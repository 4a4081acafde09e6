/*
 * Builds islands in the quartier2 dimension from files in the world's dornetor_iles folder; each
 * island has a JSON metadata file and a gzipped binary grid of column heights, biome indices,
 * flags, depths and optional liquid heights. The /iles commands and the public entry points create
 * one static Job. A server tick handler then advances that job in time-limited steps through
 * numbered phases: probe, relief, biomes, caves, features, sites and animals, and map. Erase and
 * repaint jobs enter the same phase machine later and leave it early. JOB is the shared state that
 * every starter checks, so only one job runs at a time. Separate helpers act at once outside the
 * machine: map markers cached against the index file's modification time, herd clearing and
 * spawning by a day-based rotation, and plant passes over islands already placed.
 */
package com.dornetor.mod.islands;

import com.dornetor.mod.farming.WildCrops;
import com.dornetor.mod.farming.WildHerbBlock;
import com.dornetor.mod.network.WorldMarkersPacket;
import com.dornetor.mod.server.Later;
import com.dornetor.mod.server.map.SmpMapExporter;
import com.dornetor.mod.world.WildHerbs;
import com.dornetor.mod.world.WindowPortals;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.BigDripleafBlock;
import net.minecraft.world.level.block.BigDripleafStemBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CaveVines;
import net.minecraft.world.level.block.SmallDripleafBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.placement.BiomeFilter;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.synth.ImprovedNoise;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Pose les îles du quartier 2 à partir des fichiers du dossier dornetor_iles :
 * relief, biomes, grottes, minerais et végétation, lieux et bêtes, puis carte.
 * Le travail avance par petits pas à chaque tick serveur.
 */
@EventBusSubscriber(modid = "foxdeathmod")
public final class IslandGen {

    /** Dimension du quartier 2, où se posent les îles. */
    static final ResourceKey<Level> Q2 =
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse("foxdeathmod:quartier2"));

    /** Dessus du socle de pierre sous les colonnes émergées. */
    private static final int FLOOR = 45;

    /** Valeur de top d'une colonne sans terre. */
    private static final int NONE = -32768;

    /** Bits de relief spécial du champ (1 : plage, 2 : sous l'eau). */
    static final int F_ROCK = 4, F_DARK = 8, F_SNOW = 16, F_LAVA = 32, F_MUD = 64;

    /** Valeur de top d'une colonne sans terre. */
    public static final int NO_LAND = -32768;

    /**
     * Read-only view of a loaded island: world origin x0/z0, grid size w by h, sea level, and
     * column tops stored row by row, so column (i, j) sits at tops[j * w + i]; top(i, j) takes
     * grid-relative coordinates and returns NONE outside the grid instead of throwing.
     */
    public record Shape(String id, String name, String kind, int x0, int z0, int w, int h, int sea, short[] tops) {
        /**
         * Coordinates here are relative to the grid origin, not world coordinates. Anything
         * outside 0..w-1 by 0..h-1 yields NONE, so callers can probe neighbours without bounds
         * checks. With w = 100, top(3, 2) reads tops[203].
         */
        public int top(int i, int j) {
            return i < 0 || j < 0 || i >= w || j >= h ? NONE : tops[j * w + i];
        }
    }

    /** Forme lue sur disque (null si l'île est illisible). */
    public static Shape shape(MinecraftServer s, String id) {
        // Every failure (missing JSON, a missing key, a truncated binary) is caught here, so
        // callers get null and must check for it before using the shape.
        try {
            Isl o = load(s, id);
            // The record receives the loaded top array directly and the Isl is dropped after this
            // line, so the record holds the only reference to that array.
            return new Shape(o.id, o.name, o.kind, o.x0, o.z0, o.w, o.h, o.sea, o.top);
        } catch (Exception e) {
            return null;
        }
    }

    /** Identifiants de toutes les îles du dossier. */
    public static List<String> allIds(MinecraftServer s) {
        // Sorted by name; the list is empty when the folder cannot be listed.
        return ids(s);
    }

    /** Pose en cours ? (refuser les travaux lourds en même temps). */
    public static boolean busy() {
        // JOB stays non-null from the moment a starter assigns it until step, onTick, cancel or
        // the annuler command clears it.
        return JOB != null;
    }

    /** Coupe une pose en cours (ce qui est posé reste). */
    public static void cancel() {
        // Clearing JOB makes onTick's loop condition JOB == j false, so at most the current step
        // finishes. This path does not call done, so IslandAdmin.onJobDone is not told about the
        // stop.
        JOB = null;
    }

    /** Lance la pose complète d'une île. */
    public static int generate(CommandSourceStack src, String id) {
        // Returns 1 when the job was queued and 0 when it was refused; a refusal is reported to
        // src as a failure message.
        return start(src, id);
    }

    /** Efface le relief de l'île (mer plate et plaines). */
    public static int erase(CommandSourceStack src, String id) {
        // Same return convention as generate: 1 queued, 0 refused with a failure message.
        return eraseStart(src, id);
    }

    /** Repeint les biomes de l'île (relief intact). */
    public static int repaint(CommandSourceStack src, String id) {
        // Same return convention as generate: 1 queued, 0 refused with a failure message.
        return repaintStart(src, id);
    }

    /** État de la pose en cours (null si aucune). */
    public static Map<String, Object> current() {
        // JOB is read once, so every field below comes from the same job even if JOB is replaced
        // while the map is built.
        Job j = JOB;
        if (j == null) return null;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", j.isl.id);
        m.put("name", j.isl.name);
        // Erase is tested before repaint, so the label always names the operation the job will
        // report in done.
        m.put("what", j.erase ? "effacement" : j.repaint ? "biomes" : "génération");
        // While phase 5 runs, IslandSites may report its own sub-phase. Outside phase 5, or when
        // it returns null, the generic label from PHASES is used instead.
        Map<String, Object> sites = j.phase == 5 ? IslandSites.current() : null;
        m.put("phase", j.erase
                ? (j.phase <= 1 ? "eau et air" : "biomes")
                : (sites != null ? sites.get("phase") : PHASES[Math.min(j.phase, PHASES.length - 1)]));
        m.put("i", j.i);
        // Phases 3, 4 and 5 step through landChunks and the others step through chunks, so the
        // total matches the list that i is counting through.
        m.put("total", j.phase > 2 && j.phase != 6 ? j.landChunks.size() : j.chunks.size());
        // Elapsed time is truncated to whole seconds.
        m.put("sec", (System.currentTimeMillis() - j.started) / 1000);
        return m;
    }

    /** Signale à l'admin la fin de la pose, réussie ou non. */
    private static void done(Job j, boolean ok, String msg) {
        // The admin callback is wrapped so an exception while reporting is printed rather than
        // thrown back into onTick or step.
        try {
            // The operation name follows the same precedence as current(): erase, then repaint,
            // otherwise generation.
            IslandAdmin.onJobDone(j.lv.getServer(), j.isl.id,
                    j.erase ? "effacer" : j.repaint ? "biomes" : "generer", ok, msg);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Relève pour la carte chaque tronçon de l'île dont le centre est sur la
     * terre. Renvoie le nombre de tronçons relevés.
     */
    public static int mapScan(MinecraftServer s, String id) throws Exception {
        // Throws when the island files cannot be read; the /iles carte command turns that into
        // "Île illisible".
        Isl o = load(s, id);
        ServerLevel lv = s.getLevel(Q2);
        int n = 0;
        // floorDiv keeps chunk bounds right for negative coordinates: x0 = -20 and w = 40 give
        // chunk columns from floorDiv(-20, 16) = -2 to floorDiv(19, 16) = 1.
        for (int cz = Math.floorDiv(o.z0, 16); cz <= Math.floorDiv(o.z0 + o.h - 1, 16); cz++)
            for (int cx = Math.floorDiv(o.x0, 16); cx <= Math.floorDiv(o.x0 + o.w - 1, 16); cx++) {
                // Only the chunk's centre column, offset (8, 8), is tested. A chunk with land only
                // near its edges is skipped, and flag 2 is not checked, so underwater land at the
                // centre still counts.
                int k = o.idx(cx * 16 + 8, cz * 16 + 8);
                if (k < 0 || o.top[k] == NONE) continue;
                // Fetching the chunk through the level brings it to full status before
                // SmpMapExporter inspects it.
                lv.getChunk(cx, cz);
                SmpMapExporter.checkChunk(lv, cx, cz);
                n++;
            }
        return n;
    }

    /**
     * Sur une île déjà posée, tronçons émergés seulement : sème les cultures
     * sauvages ({@code crops}), ou retire les plantes d'alchimie près de la
     * surface avec une chance de {@code thin} %.
     */
    public static int wildOnly(MinecraftServer s, String id, boolean crops, int thin) throws Exception {
        // A throwaway Job only carries the island and level. It is never stored in JOB, so this
        // runs at once outside the tick machine and is neither blocked by busy() nor reported by
        // it.
        Job j = new Job();
        j.isl = load(s, id);
        j.lv = s.getLevel(Q2);
        Isl o = j.isl;
        int n = 0;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        RandomSource rr = RandomSource.create();
        for (int cz = Math.floorDiv(o.z0, 16); cz <= Math.floorDiv(o.z0 + o.h - 1, 16); cz++)
            for (int cx = Math.floorDiv(o.x0, 16); cx <= Math.floorDiv(o.x0 + o.w - 1, 16); cx++) {
                int k = o.idx(cx * 16 + 8, cz * 16 + 8);
                // Besides the centre test shared with mapScan, chunks whose centre column carries
                // flag 2 (under water) are skipped.
                if (k < 0 || o.top[k] == NONE || (o.flags[k] & 2) != 0) continue;
                LevelChunk ch = j.lv.getChunk(cx, cz);
                if (crops) {
                    // The seed depends only on the chunk position, so repeated runs on the same
                    // chunk replay the same draws. Multiplication binds before XOR: (pos * 31) ^
                    // constant.
                    WildCrops.plan(j.lv, ch, RandomSource.create(new ChunkPos(cx, cz).toLong() * 31L ^ 0x2711L));
                    // n counts chunks in crops mode but removed blocks in thinning mode, so the
                    // returned number means different things in the two modes.
                    n++;
                } else {
                    for (int x = 0; x < 16; x++)
                        for (int z = 0; z < 16; z++) {
                            // The heightmap ignores leaves. Four heights from y - 2 to y + 1
                            // around the first position above it are scanned, catching herbs on or
                            // just around the surface.
                            int y = ch.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) + 1;
                            for (int dy = -2; dy <= 1; dy++) {
                                m.set(cx * 16 + x, y + dy, cz * 16 + z);
                                if (ch.getBlockState(m).getBlock() instanceof WildHerbBlock
                                        && rr.nextInt(100) < thin) {
                                    // Flag 2 sends the change to clients without neighbour
                                    // updates, so the blocks around are not disturbed.
                                    j.lv.setBlock(m, Blocks.AIR.defaultBlockState(), 2);
                                    n++;
                                }
                            }
                        }
                }
            }
        return n;
    }

    /**
     * Uses the same chunk filter as wildOnly (centre on land and not under water) and runs wild on
     * each chunk, so herbs and crops are both planned with a per-chunk seed. Returns the number of
     * chunks handled.
     */
    public static int plants(MinecraftServer s, String id) throws Exception {
        Job j = new Job();
        j.isl = load(s, id);
        j.lv = s.getLevel(Q2);
        Isl o = j.isl;
        int n = 0;
        for (int cz = Math.floorDiv(o.z0, 16); cz <= Math.floorDiv(o.z0 + o.h - 1, 16); cz++)
            for (int cx = Math.floorDiv(o.x0, 16); cx <= Math.floorDiv(o.x0 + o.w - 1, 16); cx++) {
                int k = o.idx(cx * 16 + 8, cz * 16 + 8);
                if (k < 0 || o.top[k] == NONE || (o.flags[k] & 2) != 0) continue;
                wild(j, new ChunkPos(cx, cz));
                n++;
            }
        return n;
    }

    /** Groupe de la saison en cours pour une île (rotation par tranches de rotDays jours). */
    public static int herdGroupNow(JsonObject meta) {
        // With no rotation key the array is empty, and -1 means "no group".
        JsonArray rot = meta.has("rotation") ? meta.getAsJsonArray("rotation") : new JsonArray();
        if (rot.isEmpty()) return -1;
        // rotDays is clamped to at least 1 so the division below can never be by zero; the default
        // block is 7 days.
        int days = meta.has("rotDays") ? Math.max(1, meta.get("rotDays").getAsInt()) : 7;
        // Whole days elapsed since the Unix epoch in UTC, from the 86,400,000 milliseconds in a
        // day; every caller at the same moment gets the same value.
        long day = System.currentTimeMillis() / 86_400_000L;
        // Example: with 3 groups, days = 7 and day = 19000, the block index is 19000 / 7 = 2714,
        // and 2714 mod 3 = 2, so group 2 is current. floorMod keeps the result in 0..size-1.
        return (int) Math.floorMod(day / days, (long) rot.size());
    }

    /** Tag des bêtes posées sur une île. */
    public static String herdTag(String id) {
        // clearHerd matches animals by this same string and animals writes it, so changing the
        // format leaves animals tagged under the old format out of the tag test.
        return "dornetor_ile_" + id;
    }

    /**
     * Retire les bêtes de l'île : celles qui portent son tag, et celles d'un
     * type de la rotation qui ne sont ni nommées, ni tenues en laisse, ni
     * apprivoisées. Renvoie le nombre de bêtes enlevées.
     */
    public static int clearHerd(MinecraftServer s, String id) throws Exception {
        // Throws when the island files cannot be read.
        Isl o = load(s, id);
        ServerLevel lv = s.getLevel(Q2);
        Set<EntityType<?>> types = new HashSet<>();
        JsonArray rot = o.meta.has("rotation") ? o.meta.getAsJsonArray("rotation") : new JsonArray();
        // Each rotation entry is a comma-separated group of names; typesOf maps known names and
        // ignores the rest.
        for (JsonElement g : rot) types.addAll(typesOf(g.getAsString()));
        String tag = herdTag(id);
        // The box covers the island footprint from y 40 to 330, so only animals above y 40 are
        // considered.
        AABB box = new AABB(o.x0, 40, o.z0, o.x0 + o.w, 330, o.z0 + o.h);
        int n = 0;
        // Tagged animals are always removed, even if named or tamed. Untagged animals of a
        // rotation type are removed only when unnamed, unleashed and untamed, counting both
        // TamableAnimal and horse taming.
        for (Animal a : lv.getEntitiesOfClass(Animal.class, box,
                a -> a.getTags().contains(tag)
                        || (types.contains(a.getType()) && !a.hasCustomName()
                        && !a.isLeashed()
                        && !(a instanceof TamableAnimal t && t.isTame())
                        && !(a instanceof AbstractHorse h && h.isTamed())))) {
            // discard removes the entity outright, without death or drops.
            a.discard();
            n++;
        }
        return n;
    }

    /**
     * Pose un groupe de bêtes maintenant : le groupe demandé si
     * {@code group >= 0}, sinon celui de la saison en cours, avec un tirage frais.
     */
    public static int herd(MinecraftServer s, String id, int group) throws Exception {
        // As in wildOnly, this Job is never stored in JOB, so spawning happens immediately
        // regardless of any running job.
        Job j = new Job();
        j.isl = load(s, id);
        j.lv = s.getLevel(Q2);
        // Seeded from nanoTime, so each call draws different positions, unlike the id-based seed
        // that start uses.
        j.rng = RandomSource.create(System.nanoTime());
        return animals(j, group);
    }

    /** Noms de bêtes reconnus dans une rotation. */
    public static Set<String> animalNames() {
        // The key set of an immutable Map.ofEntries, so callers cannot add names through it.
        return ANIMALS.keySet();
    }

    /**
     * Repères des îles du quartier 2 pour la carte, lus dans l'index du dossier
     * et gardés en cache tant que l'index ne change pas.
     */
    private static List<WorldMarkersPacket.Marker> markerCache;
    /**
     * Paired with markerCache: the cached list is reused while the index file's last-modified time
     * equals this stamp. Edits that touch only an island's own JSON are not picked up until
     * index.json changes.
     */
    private static long markerStamp;

    /**
     * Returns immutable empty lists for other dimensions and on any read error; only a fully
     * parsed index refreshes the cache.
     */
    public static List<WorldMarkersPacket.Marker> markers(
            MinecraftServer s, ResourceKey<Level> dim) {
        if (!Q2.equals(dim)) return List.of();
        Path idx = dir(s).resolve("index.json");
        long stamp;
        try {
            // A missing or unreadable index gives an empty list and leaves the cache untouched.
            stamp = Files.getLastModifiedTime(idx).toMillis();
        } catch (Exception ex) {
            return List.of();
        }
        // A cache hit needs both a cached list and an unchanged modification time.
        if (markerCache != null && stamp == markerStamp) return markerCache;
        List<WorldMarkersPacket.Marker> out = new ArrayList<>();
        try {
            for (JsonElement e : JsonParser.parseString(
                    Files.readString(idx, StandardCharsets.UTF_8)).getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                String kind = o.get("kind").getAsString();
                if (kind.equals("ilot") || kind.equals("rocher")) continue;  // îlots et rochers : pas de repère
                String id = o.get("id").getAsString();
                JsonObject m;
                try {
                    m = JsonParser.parseString(Files.readString(dir(s).resolve(id + ".json"),
                            StandardCharsets.UTF_8)).getAsJsonObject();
                } catch (Exception ex) {
                    // An island whose own JSON cannot be read is skipped, and the remaining
                    // islands still get markers.
                    continue;
                }
                JsonArray c = m.getAsJsonArray("center");
                // Kinds not listed, donjon included, fall to the default dungeon icon and label.
                String icon = switch (kind) {
                    case "ressources" -> "foret";
                    case "boss" -> "boss";
                    case "avant_poste" -> "port";
                    default -> "donjon";
                };
                String type = switch (kind) {
                    case "ressources" -> "Île de ressources";
                    case "boss" -> "Île du Cuboss";
                    case "avant_poste" -> "Avant-poste";
                    // Dungeon islands without a level key are shown as level 1.
                    default -> "Île de donjon · niveau "
                            + (m.has("level") ? m.get("level").getAsInt() : 1);
                };
                String shape = m.has("shapeName")
                        ? " · " + m.get("shapeName").getAsString() : "";
                // The marker carries an "ile:" icon key, the uppercase name, a description ending
                // with the teleport command, and the centre x and z from the island's center
                // array.
                out.add(new WorldMarkersPacket.Marker(
                        "ile:" + icon, m.get("name").getAsString().toUpperCase(Locale.ROOT),
                        type + shape + " · /iles tp " + id,
                        c.get(0).getAsInt(), c.get(1).getAsInt()));
            }
        } catch (Exception ex) {
            // A malformed entry, such as one missing kind, name or center, throws out of the loop.
            // The partial list is dropped and nothing is cached, so the next call parses again.
            return List.of();
        }
        // Cache and stamp are only updated together, after a complete parse.
        markerCache = out;
        markerStamp = stamp;
        return out;
    }

    /** Au changement de mode de jeu, renvoie les repères au joueur deux ticks plus tard. */
    @SubscribeEvent
    public static void onGameMode(PlayerEvent.PlayerChangeGameModeEvent e) {
        // Only server-side players are handled; the resend is scheduled through Later with a
        // two-tick delay instead of running inside the event.
        if (e.getEntity() instanceof ServerPlayer sp) {
            Later.run(2, () -> WindowPortals.sendMarkers(sp));
        }
    }

    /**
     * Parsed island: bounds and sea level, parallel per-column arrays indexed j * w + i (top
     * heights, 1-based biome indices where 0 means none, flag bits, depth, and an optional liquid
     * height), the list of biome ids those indices point into, and the raw metadata JSON kept for
     * optional keys such as center, caves, herds, rotation, grottes and level.
     */
    static final class Isl {
        String id, name, kind;
        int x0, z0, w, h, sea;
        short[] top;
        byte[] biome;
        byte[] flags;
        byte[] depth;
        byte[] fluid;                    // hauteur de liquide par colonne (0 : aucun), absent des anciens fichiers
        List<String> biomes = new ArrayList<>();
        JsonObject meta;

        /**
         * Converts world coordinates to a flat index, or -1 outside the grid. Example: x0 = -100,
         * z0 = 50, w = 200; (x = -90, z = 53) gives i = 10, j = 3, index 610.
         */
        int idx(int x, int z) {
            int i = x - x0, j = z - z0;
            return i < 0 || j < 0 || i >= w || j >= h ? -1 : j * w + i;
        }
    }

    /**
     * All island files live in a dornetor_iles folder at the world root.
     */
    private static Path dir(MinecraftServer s) {
        return s.getWorldPath(LevelResource.ROOT).resolve("dornetor_iles");
    }

    /** Le dossier des fichiers d'îles. */
    public static Path folder(MinecraftServer s) {
        return dir(s);
    }

    /**
     * Reads id.json for metadata, then id.bin.gz. For an island of n = w * h columns the binary
     * holds n little-endian shorts of tops, then n bytes each of biome, flags and depth, then an
     * optional n bytes of liquid height. A 200 by 150 island has n = 30000, so 150000 bytes
     * without the liquid section and 180000 with it.
     */
    static Isl load(MinecraftServer s, String id) throws Exception {
        Path d = dir(s);
        JsonObject m = JsonParser.parseString(Files.readString(d.resolve(id + ".json"),
                StandardCharsets.UTF_8)).getAsJsonObject();
        Isl o = new Isl();
        o.meta = m;
        o.id = id;
        o.name = m.get("name").getAsString();
        o.kind = m.get("kind").getAsString();
        o.x0 = m.get("x0").getAsInt();
        o.z0 = m.get("z0").getAsInt();
        o.w = m.get("w").getAsInt();
        o.h = m.get("h").getAsInt();
        // Sea level defaults to 62 when the metadata has no sea key.
        o.sea = m.has("sea") ? m.get("sea").getAsInt() : 62;
        for (JsonElement e : m.getAsJsonArray("biomes")) o.biomes.add(e.getAsString());
        int n = o.w * o.h;
        // A 64 KiB buffer (1 << 16) for the decompressing stream.
        try (InputStream in = new GZIPInputStream(
                Files.newInputStream(d.resolve(id + ".bin.gz")), 1 << 16);
             DataInputStream din = new DataInputStream(in)) {
            byte[] raw = new byte[n * 2];
            // readFully throws EOFException on a short file, so a truncated required section makes
            // the whole load fail.
            din.readFully(raw);
            o.top = new short[n];
            // The shorts are decoded in little-endian order; the same bytes read big-endian would
            // give different heights.
            ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(o.top);
            o.biome = new byte[n];
            din.readFully(o.biome);
            o.flags = new byte[n];
            din.readFully(o.flags);
            o.depth = new byte[n];
            din.readFully(o.depth);
            // readNBytes returns fewer bytes at end of stream instead of throwing. A missing or
            // partial liquid section leaves fluid null, and the partial bytes are ignored.
            byte[] fl = din.readNBytes(n);
            if (fl.length == n) o.fluid = fl;
        }
        return o;
    }

    /**
     * The theme must be in IslandSites.VALIDATED before IslandAdmin.setTheme is called. redo is
     * true for the plain command and false for sans-reposer, and the success message says which
     * was chosen.
     */
    private static int fiche(CommandContext<CommandSourceStack> c, boolean redo) {
        String id = StringArgumentType.getString(c, "id");
        String theme = StringArgumentType.getString(c, "theme");
        if (!IslandSites.VALIDATED.contains(theme)) {
            c.getSource().sendFailure(Component.literal("Donjon pas validé : " + theme
                    + " " + IslandSites.VALIDATED));
            return 0;
        }
        IslandAdmin.setTheme(c.getSource().getServer(), id, theme, redo);
        c.getSource().sendSuccess(() -> Component.literal("« " + id + " » : donjon " + theme
                + (redo ? " (lieux reposés si l'île est posée)" : " (fiche seule)")), true);
        return 1;
    }

    /** Identifiants des îles présentes dans le dossier, triés. */
    private static List<String> ids(MinecraftServer s) {
        List<String> out = new ArrayList<>();
        // Listing errors are swallowed, so an unreadable folder gives an empty or partial list
        // rather than an error.
        try (Stream<Path> st = Files.list(dir(s))) {
            st.forEach(p -> {
                String f = p.getFileName().toString();
                if (f.endsWith(".bin.gz")) out.add(f.substring(0, f.length() - 7));
            });
        } catch (Exception ignored) {}
        out.sort(String::compareTo);
        return out;
    }

    /**
     * Registers every /iles subcommand behind permission level 2; argument suggestions re-list the
     * folder on each request.
     */
    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent e) {
        e.getDispatcher().register(Commands.literal("iles")
                .requires(s -> s.hasPermission(2))
                .then(Commands.literal("liste").executes(c -> {
                    List<String> l = ids(c.getSource().getServer());
                    c.getSource().sendSuccess(() -> Component.literal(l.isEmpty()
                            ? "Aucune île (dossier dornetor_iles vide)"
                            : l.size() + " îles : " + String.join(", ", l)), false);
                    return l.size();
                }))
                .then(Commands.literal("etat").executes(c -> {
                    c.getSource().sendSuccess(() -> Component.literal(
                            JOB == null ? "Aucune île en cours" : status()), false);
                    return 1;
                }))
                .then(Commands.literal("annuler").executes(c -> {
                    // Same as cancel(), but reports whether a job had actually been running.
                    boolean had = JOB != null;
                    JOB = null;
                    c.getSource().sendSuccess(() -> Component.literal(had
                            ? "Génération arrêtée (ce qui est posé reste)" : "Rien en cours"), false);
                    return 1;
                }))
                .then(Commands.literal("tp")
                        .then(Commands.argument("id", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                        ids(c.getSource().getServer()), b))
                                .executes(c -> {
                                    // Teleporting needs a player source; from the console this
                                    // throws a command failure.
                                    ServerPlayer p = c.getSource().getPlayerOrException();
                                    ServerLevel lv = p.server.getLevel(Q2);
                                    // The id is not checked against the list; any missing or
                                    // unreadable file gives "Île inconnue".
                                    Path f = dir(p.server).resolve(StringArgumentType.getString(c, "id") + ".json");
                                    JsonObject m;
                                    try {
                                        m = JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8)).getAsJsonObject();
                                    } catch (Exception ex) {
                                        c.getSource().sendFailure(Component.literal("Île inconnue"));
                                        return 0;
                                    }
                                    JsonArray ct = m.getAsJsonArray("center");
                                    // Without a top key the island is assumed to reach y 120. The
                                    // player lands 25 blocks above it at the block centre (+0.5),
                                    // keeps their yaw and looks 30 degrees down.
                                    int top = m.has("top") ? m.get("top").getAsInt() : 120;
                                    // When the dimension is missing, nothing happens and the
                                    // command still returns 1.
                                    if (lv != null) p.teleportTo(lv, ct.get(0).getAsInt() + 0.5, top + 25,
                                            ct.get(1).getAsInt() + 0.5, p.getYRot(), 30f);
                                    return 1;
                                })))
                .then(Commands.literal("betes")
                        .then(Commands.argument("id", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                        ids(c.getSource().getServer()), b))
                                .executes(c -> {
                                    String id = StringArgumentType.getString(c, "id");
                                    try {
                                        // The herd is cleared before a new one is placed, so
                                        // repeated use replaces the tagged herd instead of
                                        // stacking it.
                                        int gone = clearHerd(c.getSource().getServer(), id);
                                        int n = herd(c.getSource().getServer(), id, -1);
                                        c.getSource().sendSuccess(() -> Component.literal(
                                                "Bêtes : " + gone + " retirées, " + n + " posées"), true);
                                        return 1;
                                    } catch (Exception ex) {
                                        c.getSource().sendFailure(Component.literal("Île illisible"));
                                        return 0;
                                    }
                                })))
                .then(Commands.literal("carte")
                        .then(Commands.argument("id", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                        ids(c.getSource().getServer()), b))
                                .executes(c -> {
                                    try {
                                        // Map scanning runs at once, outside the job machine; the
                                        // message says images follow within 30 s.
                                        int done = mapScan(c.getSource().getServer(),
                                                StringArgumentType.getString(c, "id"));
                                        c.getSource().sendSuccess(() -> Component.literal("Carte : "
                                                + done + " tronçons relevés (images sous 30 s)"), true);
                                        return 1;
                                    } catch (Exception ex) {
                                        c.getSource().sendFailure(Component.literal("Île illisible"));
                                        return 0;
                                    }
                                })))
                .then(Commands.literal("cultures")
                        .then(Commands.argument("id", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                        ids(c.getSource().getServer()), b))
                                .executes(c -> {
                                    try {
                                        // Crops mode; the thinning percentage 0 is not used in
                                        // this mode.
                                        int done = wildOnly(c.getSource().getServer(),
                                                StringArgumentType.getString(c, "id"), true, 0);
                                        c.getSource().sendSuccess(() -> Component.literal(
                                                "Cultures sauvages semées (" + done + " tronçons)"), true);
                                        return 1;
                                    } catch (Exception ex) {
                                        c.getSource().sendFailure(Component.literal("Île illisible"));
                                        return 0;
                                    }
                                })))
                .then(Commands.literal("desherber")
                        .then(Commands.argument("id", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                        ids(c.getSource().getServer()), b))
                                .then(Commands.argument("pourcent", IntegerArgumentType.integer(1, 100))
                                .executes(c -> {
                                    try {
                                        // Thinning mode; the argument range 1 to 100 matches the
                                        // percent test in wildOnly.
                                        int done = wildOnly(c.getSource().getServer(),
                                                StringArgumentType.getString(c, "id"), false,
                                                IntegerArgumentType.getInteger(c, "pourcent"));
                                        c.getSource().sendSuccess(() -> Component.literal(
                                                "Plantes d'alchimie retirées : " + done), true);
                                        return 1;
                                    } catch (Exception ex) {
                                        c.getSource().sendFailure(Component.literal("Île illisible"));
                                        return 0;
                                    }
                                }))))
                .then(Commands.literal("plantes")
                        .then(Commands.argument("id", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                        ids(c.getSource().getServer()), b))
                                .executes(c -> {
                                    try {
                                        // Runs herbs and crops together through wild, chunk by
                                        // chunk, immediately.
                                        int done = plants(c.getSource().getServer(),
                                                StringArgumentType.getString(c, "id"));
                                        c.getSource().sendSuccess(() -> Component.literal("Plantes et cultures sauvages semées ("
                                                + done + " tronçons)"), true);
                                        return 1;
                                    } catch (Exception ex) {
                                        c.getSource().sendFailure(Component.literal("Île illisible"));
                                        return 0;
                                    }
                                })))
                .then(Commands.literal("vue")
                        .then(Commands.argument("x", IntegerArgumentType.integer())
                                .then(Commands.argument("z", IntegerArgumentType.integer())
                                        .then(Commands.argument("rayon", IntegerArgumentType.integer(8, 160))
                                                .executes(c -> {
                                                    try {
                                                        // Writes a top-down image of the area around (x, z)
                                                        // with a radius of 8 to 160 blocks; any failure is
                                                        // shown with the exception text.
                                                        Path f = IslandSites.renderTop(
                                                                c.getSource().getServer().getLevel(Q2),
                                                                IntegerArgumentType.getInteger(c, "x"),
                                                                IntegerArgumentType.getInteger(c, "z"),
                                                                IntegerArgumentType.getInteger(c, "rayon"));
                                                        c.getSource().sendSuccess(() ->
                                                                Component.literal("Vue écrite : " + f), false);
                                                        return 1;
                                                    } catch (Exception ex) {
                                                        c.getSource().sendFailure(Component.literal(
                                                                "Vue impossible : " + ex));
                                                        return 0;
                                                    }
                                                })))))
                .then(Commands.literal("fiche")
                        .then(Commands.argument("id", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                        ids(c.getSource().getServer()), b))
                                .then(Commands.literal("donjon")
                                        .then(Commands.argument("theme", StringArgumentType.word())
                                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                                        IslandSites.VALIDATED, b))
                                                .executes(c -> fiche(c, true))
                                                .then(Commands.literal("sans-reposer")
                                                        .executes(c -> fiche(c, false)))))))
                .then(Commands.literal("reforme")
                        .then(Commands.argument("id", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                        ids(c.getSource().getServer()), b))
                                .executes(c -> reformeCmd(c, "auto", null))
                                .then(Commands.argument("forme", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(REFORME_SHAPES, b))
                                        .executes(c -> reformeCmd(c, StringArgumentType.getString(c, "forme"), null))
                                        .then(Commands.argument("relief", FloatArgumentType.floatArg(0.05f, 1.2f))
                                                .executes(c -> reformeCmd(c,
                                                        StringArgumentType.getString(c, "forme"),
                                                        FloatArgumentType.getFloat(c, "relief")))))))
                .then(Commands.literal("refaire")
                        .then(Commands.argument("id", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                        ids(c.getSource().getServer()), b))
                                .executes(c -> {
                                    // Erase then regenerate is queued through IslandAdmin rather
                                    // than started here.
                                    IslandAdmin.queueRegen(c.getSource().getServer(),
                                            StringArgumentType.getString(c, "id"));
                                    c.getSource().sendSuccess(() -> Component.literal("« "
                                            + StringArgumentType.getString(c, "id")
                                            + " » : effacement puis génération en file"), true);
                                    return 1;
                                })))
                .then(Commands.literal("lieux")
                        .then(Commands.literal("partout").executes(c -> {
                            // Returns the number of islands queued, which is also the command
                            // result.
                            int n = IslandAdmin.queueAllSites(c.getSource().getServer());
                            c.getSource().sendSuccess(() -> Component.literal(
                                    "Lieux : " + n + " îles en file"), true);
                            return n;
                        }))
                        .then(Commands.argument("id", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                        ids(c.getSource().getServer()), b))
                                .executes(c -> {
                                    // Only queues the work; progress appears in the admin log, as
                                    // the message says.
                                    IslandAdmin.queueSites(c.getSource().getServer(),
                                            StringArgumentType.getString(c, "id"));
                                    c.getSource().sendSuccess(() -> Component.literal("Lieux de "
                                            + StringArgumentType.getString(c, "id")
                                            + " en file (suivi : journal de l'admin)"), true);
                                    return 1;
                                })))
                .then(Commands.literal("effacer")
                        .then(Commands.argument("id", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                        ids(c.getSource().getServer()), b))
                                .executes(c -> eraseStart(c.getSource(),
                                        StringArgumentType.getString(c, "id")))))
                .then(Commands.literal("generer")
                        .then(Commands.argument("id", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                        ids(c.getSource().getServer()), b))
                                .executes(c -> start(c.getSource(), StringArgumentType.getString(c, "id"))))));
    }

    /** Formes proposées par la commande de reforme. */
    static final List<String> REFORME_SHAPES = List.of("auto", "pic", "chaine", "cratere",
            "vallee", "circulaire", "volcan", "lagune", "montagne", "fluviale", "falaises",
            "marais", "archipel", "terrasses");

    /**
     * Packs the shape name and optional relief into a JSON object and hands it to
     * IslandAdmin.reforme. A null relief leaves the key out; when given, the argument parser has
     * already held it to 0.05 to 1.2.
     */
    private static int reformeCmd(CommandContext<CommandSourceStack> c,
                                  String forme, Float relief) {
        String id = StringArgumentType.getString(c, "id");
        JsonObject p = new JsonObject();
        p.addProperty("forme", forme);
        if (relief != null) p.addProperty("relief", relief);
        IslandAdmin.reforme(c.getSource().getServer(), id, p);
        c.getSource().sendSuccess(() -> Component.literal("« " + id
                + " » : nouvelle forme en file (" + forme + ") : effacement, calcul, pose")
                .withStyle(ChatFormatting.GOLD), true);
        return 1;
    }

    // --- Tâche de pose, avancée par petits pas à chaque tick serveur ---

    private static final class Job {
        /**
         * The island being placed; every phase reads its grid.
         */
        Isl isl;
        ServerLevel lv;
        /**
         * Receives every progress, success and failure message of the job.
         */
        CommandSourceStack by;
        /**
         * Every chunk that holds any island column, land or under water, in z-then-x order; phases
         * 0, 1, 2 and 6 walk it.
         */
        final List<ChunkPos> chunks = new ArrayList<>();
        /**
         * Subset of chunks with at least one column not flagged as under water; only start fills
         * it, so it is empty for erase and repaint jobs.
         */
        final List<ChunkPos> landChunks = new ArrayList<>();
        /**
         * Chunks whose biomes changed and still need to be sent to clients; flushed in batches of
         * 32 and again at the end of phase 2.
         */
        final List<ChunkAccess> resend = new ArrayList<>();
        /**
         * Parallel to isl.biomes, so biome index b maps to holders.get(b - 1). Entries are null
         * for unknown ids; erase fills every slot with plains.
         */
        List<Holder<Biome>> holders = new ArrayList<>();
        /**
         * phase indexes PHASES; i is the cursor into whichever chunk list the current phase walks,
         * and next resets it to 0.
         */
        int phase, i;
        long started;
        /**
         * Shared by lush decoration, cave-mouth directions and animal placement. start seeds it
         * from the id, so one island replays the same draws when the job runs the same chunks in
         * the same order.
         */
        RandomSource rng;
        /**
         * Cave noise fields, seeded in start and repaintStart; lushAt and bigAt check for null, so they return
         * false for jobs created elsewhere.
         */
        ImprovedNoise caves, caves2;
        /**
         * Keeps at most six probe messages, while bad counts every offending column.
         */
        final List<String> problems = new ArrayList<>();
        int bad;
        boolean erase, repaint;
        /**
         * Phase 5 is entered again on every tick while sites are being placed; this flag makes
         * IslandSites.start be asked only once.
         */
        boolean sitesAsked;
        /**
         * Used only by erase: the highest top on the grid, which sets how high erasing clears air.
         */
        int maxTop;
        /**
         * Defaults to true; start sets it to false only when meta.grottes is "aucune".
         */
        boolean lushOn = true;
        Holder<Biome> lush;
        /**
         * Grid indices of columns that carry liquid, collected by columns and consumed by liquids
         * through the cursor fi.
         */
        final List<Integer> fluids = new ArrayList<>();
        int fi;
    }

    /**
     * The single running job, or null when idle. Every starter refuses while it is set; step,
     * onTick, cancel and annuler clear it.
     */
    private static Job JOB;

    /**
     * Refuses while another job runs, then needs the dimension and a readable island. It builds
     * the job, sorts chunks into chunks and landChunks, and starts at phase 0 (probe) on the next
     * tick.
     */
    private static int start(CommandSourceStack src, String id) {
        if (JOB != null) {
            src.sendFailure(Component.literal("Une île est déjà en cours : " + status()));
            return 0;
        }
        MinecraftServer s = src.getServer();
        ServerLevel lv = s.getLevel(Q2);
        if (lv == null) {
            src.sendFailure(Component.literal("Monde du quartier introuvable"));
            return 0;
        }
        Isl isl;
        try {
            isl = load(s, id);
        } catch (Exception ex) {
            src.sendFailure(Component.literal("Île illisible : " + ex));
            return 0;
        }
        Job j = new Job();
        j.isl = isl;
        j.lv = lv;
        j.by = src;
        j.started = System.currentTimeMillis();
        // The seed depends only on the id (its int hash is widened to long before multiplying), so
        // the same island always gets the same caves and random draws.
        long seed = id.hashCode() * 0x9E3779B97F4A7C15L;
        j.rng = RandomSource.create(seed);
        // Lush caves stay on unless meta.grottes is exactly "aucune".
        j.lushOn = !isl.meta.has("grottes") || !"aucune".equals(isl.meta.get("grottes").getAsString());
        // A missing lush caves biome leaves lush null, and biomes then never paints lush cells.
        j.lush = lv.registryAccess().registryOrThrow(Registries.BIOME)
                .getHolder(Biomes.LUSH_CAVES)
                .map(h -> (Holder<Biome>) h).orElse(null);
        // The two noise fields use the same base seed XORed with different constants, so they
        // differ while staying reproducible.
        j.caves = new ImprovedNoise(RandomSource.create(seed ^ 0x5DEECE66DL));
        j.caves2 = new ImprovedNoise(RandomSource.create(seed ^ 0x2545F4914F6CDD1DL));
        Registry<Biome> reg = lv.registryAccess().registryOrThrow(Registries.BIOME);
        for (String b : isl.biomes) {
            ResourceKey<Biome> key = ResourceKey.create(Registries.BIOME, ResourceLocation.parse(b));
            // An unknown biome id yields a null holder; biomes then keeps the existing biome for
            // those cells, and features skips chunks where it dominates.
            j.holders.add(reg.getHolder(key).map(h -> (Holder<Biome>) h).orElse(null));
        }
        // Chunk bounds covering the whole grid; floorDiv keeps negative coordinates right.
        int cx0 = Math.floorDiv(isl.x0, 16), cz0 = Math.floorDiv(isl.z0, 16);
        int cx1 = Math.floorDiv(isl.x0 + isl.w - 1, 16), cz1 = Math.floorDiv(isl.z0 + isl.h - 1, 16);
        for (int cz = cz0; cz <= cz1; cz++)
            for (int cx = cx0; cx <= cx1; cx++) {
                boolean any = false, land = false;
                // The !land test and the inner break stop scanning a chunk once a dry column is
                // found, since any is then already true. A chunk with only underwater columns goes
                // into chunks but not landChunks.
                for (int dz = 0; dz < 16 && !land; dz++)
                    for (int dx = 0; dx < 16; dx++) {
                        int k = isl.idx(cx * 16 + dx, cz * 16 + dz);
                        if (k < 0 || isl.top[k] == NONE) continue;
                        any = true;
                        if ((isl.flags[k] & 2) == 0) {
                            land = true;
                            break;
                        }
                    }
                if (any) j.chunks.add(new ChunkPos(cx, cz));
                if (land) j.landChunks.add(new ChunkPos(cx, cz));
            }
        // JOB is set only after all preparation succeeded, so a failed load leaves nothing
        // running.
        JOB = j;
        src.sendSuccess(() -> Component.literal("Île « " + isl.name + " » : " + j.chunks.size()
                + " tronçons (" + j.landChunks.size() + " avec de la terre). Suivi : /iles etat")
                .withStyle(ChatFormatting.GOLD), true);
        return 1;
    }

    /**
     * Efface une île posée : lieux retirés, colonnes remises à la mer plate
     * (eau jusqu'au niveau de la mer, air au-dessus), biomes remis à plaines,
     * puis bêtes et objets au sol retirés.
     */
    private static int eraseStart(CommandSourceStack src, String id) {
        // Same refusal as start when a job is running; an erase never runs alongside a generation.
        if (JOB != null) {
            src.sendFailure(Component.literal("Une île est déjà en cours : " + status()));
            return 0;
        }
        MinecraftServer s = src.getServer();
        ServerLevel lv = s.getLevel(Q2);
        Isl isl;
        try {
            isl = load(s, id);
        } catch (Exception ex) {
            src.sendFailure(Component.literal("Île illisible : " + ex));
            return 0;
        }
        // Refuses while sites are being placed, because the next line removes the island's sites
        // at once.
        if (IslandSites.busy()) {
            src.sendFailure(Component.literal(
                    "Des lieux sont en cours de pose : réessaie dans un moment"));
            return 0;
        }
        // Lieux de l'île retirés d'un coup.
        IslandSites.removeNow(s, id);
        Job j = new Job();
        j.isl = isl;
        j.lv = lv;
        j.by = src;
        j.erase = true;
        // The probe is skipped. Phase 1 erases columns, phase 2 paints plains, and phase 2's end
        // clears animals and items and finishes the job.
        j.phase = 1;  // pas de sonde : on commence par l'eau et l'air
        j.started = System.currentTimeMillis();
        // A fixed seed; erasing draws nothing that depends on the island.
        j.rng = RandomSource.create(1);
        // maxTop starts at 0 and NONE is negative, so water-only cells never raise it. An island
        // whose tops are all below 0 keeps maxTop at 0.
        for (short t : isl.top) j.maxTop = Math.max(j.maxTop, t);
        Optional<Holder.Reference<Biome>> plains =
                lv.registryAccess().registryOrThrow(Registries.BIOME)
                        .getHolder(ResourceKey.create(Registries.BIOME,
                                ResourceLocation.parse("minecraft:plains")));
        int cx0 = Math.floorDiv(isl.x0, 16), cz0 = Math.floorDiv(isl.z0, 16);
        int cx1 = Math.floorDiv(isl.x0 + isl.w - 1, 16), cz1 = Math.floorDiv(isl.z0 + isl.h - 1, 16);
        // Only chunks holding some island column are queued; landChunks stays empty because erase
        // never reaches phases 3 to 5.
        for (int cz = cz0; cz <= cz1; cz++)
            for (int cx = cx0; cx <= cx1; cx++) {
                boolean any = false;
                for (int dz = 0; dz < 16 && !any; dz++)
                    for (int dx = 0; dx < 16; dx++) {
                        int k = isl.idx(cx * 16 + dx, cz * 16 + dz);
                        if (k >= 0 && isl.top[k] != NONE) { any = true; break; }
                    }
                if (any) j.chunks.add(new ChunkPos(cx, cz));
            }
        // One plains holder per biome entry keeps the list the same length as isl.biomes.
        // biomesAll uses only the first, so an island with an empty biome list gets no biome
        // reset.
        for (int b = 0; b < isl.biomes.size(); b++)
            j.holders.add(plains.map(h -> h).orElse(null));
        JOB = j;
        src.sendSuccess(() -> Component.literal("Effacement de « " + isl.name + " » : " + j.chunks.size()
                + " tronçons").withStyle(ChatFormatting.GOLD), true);
        return 1;
    }

    /**
     * Repeint les seuls biomes d'une île déjà posée, puis relève la carte.
     * Relief intact, lieux intacts.
     */
    private static int repaintStart(CommandSourceStack src, String id) {
        // Starts directly at phase 2. Biomes are painted, then step jumps to phase 6 to refresh
        // the map; relief, caves and sites are not touched.
        if (JOB != null) {
            src.sendFailure(Component.literal("Une île est déjà en cours : " + status()));
            return 0;
        }
        MinecraftServer s = src.getServer();
        ServerLevel lv = s.getLevel(Q2);
        Isl isl;
        try {
            isl = load(s, id);
        } catch (Exception ex) {
            src.sendFailure(Component.literal("Île illisible : " + ex));
            return 0;
        }
        Job j = new Job();
        j.isl = isl;
        j.lv = lv;
        j.by = src;
        j.repaint = true;
        j.phase = 2;  // la phase biomes
        j.started = System.currentTimeMillis();
        j.rng = RandomSource.create(1);
        long seed = id.hashCode() * 0x9E3779B97F4A7C15L;
        j.lushOn = !isl.meta.has("grottes") || !"aucune".equals(isl.meta.get("grottes").getAsString());
        j.lush = lv.registryAccess().registryOrThrow(Registries.BIOME)
                .getHolder(Biomes.LUSH_CAVES)
                .map(h -> (Holder<Biome>) h).orElse(null);
        j.caves = new ImprovedNoise(RandomSource.create(seed ^ 0x5DEECE66DL));
        j.caves2 = new ImprovedNoise(RandomSource.create(seed ^ 0x2545F4914F6CDD1DL));
        // Holders are resolved exactly as in start, so unknown ids keep their existing biome.
        Registry<Biome> reg = lv.registryAccess().registryOrThrow(Registries.BIOME);
        for (String b : isl.biomes) {
            ResourceKey<Biome> key = ResourceKey.create(Registries.BIOME, ResourceLocation.parse(b));
            j.holders.add(reg.getHolder(key).map(h -> (Holder<Biome>) h).orElse(null));
        }
        int cx0 = Math.floorDiv(isl.x0, 16), cz0 = Math.floorDiv(isl.z0, 16);
        int cx1 = Math.floorDiv(isl.x0 + isl.w - 1, 16), cz1 = Math.floorDiv(isl.z0 + isl.h - 1, 16);
        // Same chunk test as erase: any column with a top, land or underwater.
        for (int cz = cz0; cz <= cz1; cz++)
            for (int cx = cx0; cx <= cx1; cx++) {
                boolean any = false;
                for (int dz = 0; dz < 16 && !any; dz++)
                    for (int dx = 0; dx < 16; dx++) {
                        int k = isl.idx(cx * 16 + dx, cz * 16 + dz);
                        if (k >= 0 && isl.top[k] != NONE) { any = true; break; }
                    }
                if (any) j.chunks.add(new ChunkPos(cx, cz));
            }
        JOB = j;
        src.sendSuccess(() -> Component.literal("Biomes de « " + isl.name + " » repeints : "
                + j.chunks.size() + " tronçons").withStyle(ChatFormatting.GOLD), true);
        return 1;
    }

    /**
     * The index equals the phase number: 0 probe through 6 map.
     */
    private static final String[] PHASES = {"sonde", "relief", "biomes", "grottes",
            "minerais et végétation", "lieux et bêtes", "carte"};
    /**
     * Width in blocks over which caves fade out toward the island edge; also the largest value
     * edgeDist returns.
     */
    private static final int EDGE_FADE = 12;

    /**
     * Uses the same total rule as current(): landChunks for phases 3 to 5, chunks otherwise.
     */
    private static String status() {
        Job j = JOB;
        if (j == null) return "Aucune île en cours";
        int total = j.phase > 2 && j.phase != 6 ? j.landChunks.size() : j.chunks.size();
        return "« " + j.isl.name + " » : " + PHASES[Math.min(j.phase, PHASES.length - 1)]
                + " " + j.i + "/" + total
                + " · " + (System.currentTimeMillis() - j.started) / 1000 + " s";
    }

    /**
     * After each server tick, steps run until step asks to yield, the 8 ms budget (8,000,000 ns)
     * is spent, or JOB no longer holds this job. The budget is checked only between steps, so one
     * long step can overrun it.
     */
    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post e) {
        Job j = JOB;
        if (j == null) return;
        long t0 = System.nanoTime();
        try {
            while (JOB == j && System.nanoTime() - t0 < 8_000_000L && step(j)) {}
        } catch (Exception ex) {
            JOB = null;
            j.by.sendFailure(Component.literal("Génération arrêtée : " + ex));
            ex.printStackTrace();
            done(j, false, "arrêtée : " + ex);
        }
    }

    /** Avance la tâche d'un pas ; false rend la main jusqu'au tick suivant. */
    private static boolean step(Job j) {
        Isl o = j.isl;
        switch (j.phase) {
            // One chunk is probed per step; nothing is placed until every chunk has passed.
            case 0 -> {  // sonde : la mer est-elle libre sous l'île ?
                if (j.i >= j.chunks.size()) {
                    // Any offending column cancels the whole job before a single block is written.
                    // Example: bad = 9 with six recorded problems prints those six followed by " ;
                    // …".
                    if (j.bad > 0) {
                        JOB = null;
                        String why = "Rien posé : " + j.bad + " colonne(s) ne sont pas de la mer libre ("
                                + String.join(" ; ", j.problems)
                                + (j.bad > j.problems.size() ? " ; …" : "") + ")";
                        j.by.sendFailure(Component.literal(why));
                        done(j, false, why);
                        return false;
                    }
                    // All columns are clear, so the job moves on to phase 1, relief.
                    next(j);
                    return true;
                }
                probe(j, j.chunks.get(j.i++));
                return true;
            }
            case 1 -> {
                if (j.i >= j.chunks.size()) {
                    // Only after every chunk's relief is built are liquids placed, 256 columns per
                    // step, so neighbouring columns already exist when the liquid is placed and
                    // ticked. Erase never collects liquid columns.
                    if (!j.erase && j.fi < j.fluids.size()) { liquids(j, 256); return true; }
                    next(j);
                    return true;
                }
                // One chunk per step in either mode; erase rewrites columns to flat sea instead of
                // building them.
                if (j.erase) eraseColumns(j, j.chunks.get(j.i++));
                else columns(j, j.chunks.get(j.i++));
                return true;
            }
            case 2 -> {
                if (j.i >= j.chunks.size()) {
                    // Chunks left over from the last partial batch are sent before the phase ends.
                    if (!j.resend.isEmpty())
                        j.lv.getChunkSource().chunkMap.resendBiomesForChunks(List.copyOf(j.resend));
                    j.resend.clear();
                    // Erase ends here; caves, features, sites and the map never run for it.
                    if (j.erase) {  // bêtes et objets au sol retirés
                        AABB box = new AABB(o.x0, 40, o.z0, o.x0 + o.w, 330, o.z0 + o.h);
                        // Every animal and dropped item in the box is removed, named or tamed ones
                        // included, unlike clearHerd.
                        for (Entity en : j.lv.getEntitiesOfClass(Entity.class, box,
                                en -> en instanceof Animal || en instanceof ItemEntity))
                            en.discard();
                        JOB = null;
                        long sec = (System.currentTimeMillis() - j.started) / 1000;
                        j.by.sendSuccess(() -> Component.literal("« " + o.name
                                + " » effacée en " + sec + " s : la mer plate est revenue")
                                .withStyle(ChatFormatting.GOLD), true);
                        done(j, true, "effacée en " + sec + " s");
                        return false;
                    }
                    // Repaint skips phases 3 to 5 and goes straight to the map refresh.
                    if (j.repaint) {  // biomes repeints : on saute droit à la carte
                        j.phase = 6;
                        j.i = 0;
                        return true;
                    }
                    next(j);
                    return true;
                }
                if (j.erase) {
                    biomesAll(j, j.chunks.get(j.i++));
                    return true;
                }
                biomes(j, j.chunks.get(j.i++));
                // Changed biomes are sent to clients in batches of 32 chunks.
                if (j.resend.size() >= 32) {  // biomes renvoyés aux clients par paquets
                    j.lv.getChunkSource().chunkMap.resendBiomesForChunks(List.copyOf(j.resend));
                    j.resend.clear();
                }
                return true;
            }
            // Caves are carved only under landChunks; cave mouths run once after the last chunk,
            // so the galleries cut into caves that are already carved.
            case 3 -> {  // grottes, sur les tronçons de terre
                if (j.i >= j.landChunks.size()) {
                    mouths(j);  // entrées de grottes
                    next(j);
                    return true;
                }
                caves(j, j.landChunks.get(j.i++));
                return true;
            }
            case 4 -> {  // minerais + végétation, sur les tronçons de terre
                if (j.i >= j.landChunks.size()) {
                    next(j);
                    return true;
                }
                // Ores and vegetation go in after the caves, so placement sees the carved terrain.
                features(j, j.landChunks.get(j.i++));
                return true;
            }
            // Only donjon and ressources islands ask for sites. When IslandSites accepts, the tick
            // is yielded, and later ticks return false until it is no longer busy. Animals follow
            // in both cases, then the map phase.
            case 5 -> {  // lieux, une fois le relief et ses grottes posés
                if (!j.sitesAsked) {
                    j.sitesAsked = true;
                    if (("donjon".equals(o.kind) || "ressources".equals(o.kind))
                            && IslandSites.start(j.lv.getServer(), o.id, null))
                        return false;  // les lieux prennent la main ; animaux après
                }
                if (IslandSites.busy()) return false;
                animals(j);
                next(j);
                return true;
            }
            case 6 -> {  // carte : relève les tronçons de l'île, 24 par pas
                // At most 24 chunks per step; while chunks remain, the step returns false and
                // yields the tick. 100 chunks therefore take five ticks.
                for (int n = 0; n < 24 && j.i < j.chunks.size(); n++) {
                    ChunkPos cp = j.chunks.get(j.i++);
                    j.lv.getChunk(cp.x, cp.z);
                    SmpMapExporter.checkChunk(j.lv, cp.x, cp.z);
                }
                if (j.i < j.chunks.size()) return false;
                JOB = null;
                long sec = (System.currentTimeMillis() - j.started) / 1000;
                j.by.sendSuccess(() -> Component.literal(
                        (j.repaint ? "Biomes de « " + o.name + " » repeints en "
                        : "Île « " + o.name + " » posée en ") + sec
                        + " s · /iles tp " + o.id).withStyle(ChatFormatting.GOLD), true);
                done(j, true, (j.repaint ? "biomes repeints en " : "posée en ") + sec + " s");
                return false;
            }
        }
        // An unknown phase value ends the job without any message or done callback.
        JOB = null;
        return false;
    }

    /**
     * Advances to the next phase, resets the cursor and sends a grey progress line that is not
     * broadcast to operators (false).
     */
    private static void next(Job j) {
        j.phase++;
        j.i = 0;
        j.by.sendSuccess(() -> Component.literal("« " + j.isl.name + " » : "
                + PHASES[Math.min(j.phase, PHASES.length - 1)] + "…")
                .withStyle(ChatFormatting.GRAY), false);
    }

    /** Sonde une colonne sur quatre : il faut de l'air en 63 et 64 et de l'eau en 62. */
    private static void probe(Job j, ChunkPos cp) {
        // Samples every second column in x and z, one column in four. A column passes with air at
        // y 63 and 64 and water at 62; the first offending state, in that order, is reported.
        Isl o = j.isl;
        j.lv.getChunk(cp.x, cp.z);
        var p = new BlockPos.MutableBlockPos();
        for (int dz = 0; dz < 16; dz += 2)
            for (int dx = 0; dx < 16; dx += 2) {
                int x = cp.getMinBlockX() + dx, z = cp.getMinBlockZ() + dz;
                int k = o.idx(x, z);
                if (k < 0 || o.top[k] == NONE) continue;
                BlockState ground = j.lv.getBlockState(p.set(x, 63, z));
                BlockState above = j.lv.getBlockState(p.set(x, 64, z));
                BlockState below = j.lv.getBlockState(p.set(x, 62, z));
                BlockState odd = !ground.isAir() ? ground
                        : !above.isAir() ? above
                        : !below.is(Blocks.WATER) ? below : null;
                if (odd == null) continue;
                j.bad++;
                // Only six messages are kept so the failure text stays short, but bad counts every
                // column.
                if (j.problems.size() < 6)
                    j.problems.add(odd.getBlock().getName().getString() + " en " + x + " " + z);
            }
    }

    /** Pose le relief des colonnes d'un tronçon : socle, roche, sous-couche, surface. */
    private static void columns(Job j, ChunkPos cp) {
        Isl o = j.isl;
        ServerLevel lv = j.lv;
        lv.getChunk(cp.x, cp.z);
        var p = new BlockPos.MutableBlockPos();
        for (int dz = 0; dz < 16; dz++)
            for (int dx = 0; dx < 16; dx++) {
                int x = cp.getMinBlockX() + dx, z = cp.getMinBlockZ() + dz;
                int k = o.idx(x, z);
                if (k < 0 || o.top[k] == NONE) continue;
                int t = o.top[k];
                // Flag bit 2 marks underwater columns and bit 1 beaches, per the bit field's
                // comment.
                boolean under = (o.flags[k] & 2) != 0;
                boolean beach = (o.flags[k] & 1) != 0;
                int b = o.biome[k] & 0xFF;
                // Biome indices are 1-based; 0 or an out-of-range value gives an empty name, which
                // never matches mushroom_fields.
                String biome = b > 0 && b <= o.biomes.size() ? o.biomes.get(b - 1) : "";
                // Hachage stable de la colonne : gravier épars sous la mer.
                long gh = x * 0x9E3779B97F4A7C15L ^ z * 0xC2B2AE3D27D4EB4FL;
                // Mixes the hash so nearby columns get unrelated bits. Gravel appears where the
                // top is more than two below sea and four hash bits are all zero, about 1 deep
                // column in 16.
                gh = (gh ^ (gh >>> 29)) * -4658895280553007687L;
                boolean grav = t < o.sea - 2 && ((gh >>> 40) & 0xF) == 0;
                // Precedence: underwater (sand or gravel) over beach (sand) over mushroom fields
                // (mycelium) over grass.
                BlockState surface = under ? (grav ? Blocks.GRAVEL.defaultBlockState() : Blocks.SAND.defaultBlockState())
                        : beach ? Blocks.SAND.defaultBlockState()
                        : biome.endsWith("mushroom_fields") ? Blocks.MYCELIUM.defaultBlockState()
                        : Blocks.GRASS_BLOCK.defaultBlockState();
                BlockState sub = (!under && !beach) ? Blocks.DIRT.defaultBlockState() : Blocks.SAND.defaultBlockState();
                // Rocher islands replace grass with bare stone on dry columns; special flags below
                // can still override this.
                boolean rock = "rocher".equals(o.kind);
                if (rock && !under) {
                    // Rochers sans herbe : andésite, pierre moussue, tuf ou pierre en surface.
                    int v = Math.floorMod(x * 7 + z * 13 + t, 11);
                    surface = v < 3 ? Blocks.ANDESITE.defaultBlockState()
                            : v < 5 ? Blocks.MOSSY_COBBLESTONE.defaultBlockState()
                            : v < 6 ? Blocks.TUFF.defaultBlockState()
                            : Blocks.STONE.defaultBlockState();
                    sub = Blocks.STONE.defaultBlockState();
                }
                BlockState cap = null;
                // F_LAVA is left out here; only liquids reads it, to choose lava over water.
                int extra = o.flags[k] & (F_ROCK | F_DARK | F_SNOW | F_MUD);
                if (extra != 0) {
                    BlockState[] ss = special(extra, t, o.sea, gh);
                    surface = ss[0];
                    sub = ss[1];
                    cap = ss[2];
                }
                // Dry columns get a four-block stone floor from y 42 to 45; underwater columns
                // build from y 46 on top of whatever is there.
                if (!under)  // socle de pierre sous les colonnes émergées
                    for (int y = FLOOR - 3; y <= FLOOR; y++)
                        lv.setBlock(p.set(x, y, z), Blocks.STONE.defaultBlockState(), 2 | 16);
                // From y 46 to the top: surface block at t, sub-layer for the three blocks below,
                // sandstone down to t - 6 on beaches, stone beneath. Example beach at t = 70: 70
                // sand, 67-69 sand, 64-66 sandstone, 46-63 stone. Columns with t at or below 45
                // get nothing from this loop.
                for (int y = FLOOR + 1; y <= t; y++) {
                    BlockState s = y == t ? surface : y >= t - 3 ? sub
                            : (beach && y >= t - 6 ? Blocks.SANDSTONE.defaultBlockState()
                                    : Blocks.STONE.defaultBlockState());
                    lv.setBlock(p.set(x, y, z), s, 2 | 16);
                }
                // A cover block such as a snow layer is only placed when it would sit above sea
                // level.
                if (cap != null && t + 1 > o.sea)  // couche de neige au-dessus de la surface
                    lv.setBlock(p.set(x, t + 1, z), cap, 2 | 16);
                // Liquid columns are only recorded here; phase 1 fills them after every chunk is
                // built.
                if (o.fluid != null && o.fluid[k] != 0) j.fluids.add(k);
            }
    }

    /** Surface, sous-couche et couverture éventuelle des colonnes à relief spécial. */
    private static BlockState[] special(int f, int t, int sea, long gh) {
        // Draws v from 0 to 99 out of the column hash. F_DARK wins over every other bit, then
        // F_SNOW, then F_ROCK; only F_MUD alone reaches the mud-or-grass split. Example: v = 40 on
        // a dark column gives a blackstone surface (34 to 61).
        int v = (int) ((gh >>> 20) & 0x7FFFFFFFL) % 100;
        if ((f & F_DARK) != 0) {  // roche sombre
            BlockState s = v < 34 ? Blocks.BASALT.defaultBlockState()
                    : v < 62 ? Blocks.BLACKSTONE.defaultBlockState()
                    : v < 78 ? Blocks.SMOOTH_BASALT.defaultBlockState()
                    : v < 90 ? Blocks.TUFF.defaultBlockState()
                    : v < 97 ? Blocks.COBBLED_DEEPSLATE.defaultBlockState()
                    : Blocks.MAGMA_BLOCK.defaultBlockState();
            return new BlockState[]{s, Blocks.BLACKSTONE.defaultBlockState(), null};
        }
        // Shared rock palette for snowy and rocky columns: stone below 46, andesite below 70, then
        // tuff, cobblestone and gravel, and the top 5 % depend on height above sea.
        BlockState rock = v < 46 ? Blocks.STONE.defaultBlockState()
                : v < 70 ? Blocks.ANDESITE.defaultBlockState()
                : v < 80 ? Blocks.TUFF.defaultBlockState()
                : v < 90 ? Blocks.COBBLESTONE.defaultBlockState()
                : v < 95 ? Blocks.GRAVEL.defaultBlockState()
                // le reste : pierre moussue près de la mer, pierre plus haut
                : t < sea + 18 ? Blocks.MOSSY_COBBLESTONE.defaultBlockState()
                : Blocks.STONE.defaultBlockState();
        boolean isRock = (f & F_ROCK) != 0;
        if ((f & F_SNOW) != 0) {  // neige
            // Rocky snow: one column in four (v divisible by 4) shows bare rock topped with a snow
            // layer; the rest get snow blocks.
            if (isRock && v % 4 == 0)  // roche à nu coiffée d'une couche de neige
                return new BlockState[]{rock, Blocks.STONE.defaultBlockState(), Blocks.SNOW.defaultBlockState()};
            return new BlockState[]{Blocks.SNOW_BLOCK.defaultBlockState(),
                    isRock ? Blocks.STONE.defaultBlockState() : Blocks.DIRT.defaultBlockState(), null};
        }
        if (isRock)
            return new BlockState[]{rock, Blocks.STONE.defaultBlockState(), null};
        // Mud-flagged columns: half mud, half grass, both over dirt.
        return v < 50 ? new BlockState[]{Blocks.MUD.defaultBlockState(), Blocks.DIRT.defaultBlockState(), null}
                : new BlockState[]{Blocks.GRASS_BLOCK.defaultBlockState(), Blocks.DIRT.defaultBlockState(), null};
    }

    /** Remplit d'eau ou de lave les creux notés, par lots, et réveille le liquide. */
    private static void liquids(Job j, int max) {
        // Handles at most max columns per call and resumes through j.fi, so phase 1 keeps calling
        // it until every recorded column is done.
        Isl o = j.isl;
        var p = new BlockPos.MutableBlockPos();
        for (int n = 0; n < max && j.fi < j.fluids.size(); n++) {
            int k = j.fluids.get(j.fi++);
            // Turns the flat index back into world coordinates: x = x0 + k mod w, z = z0 + k / w.
            int x = o.x0 + k % o.w, z = o.z0 + k / o.w;
            int t = o.top[k], fl = o.fluid[k] & 0xFF;
            boolean lava = (o.flags[k] & F_LAVA) != 0;
            BlockState liq = lava ? Blocks.LAVA.defaultBlockState() : Blocks.WATER.defaultBlockState();
            // Fills from t + 1 up to t + fl. Example t = 64, fl = 3 fills 65 to 67, and the fluid
            // tick is scheduled at 67.
            for (int y = t + 1; y <= t + fl; y++)
                j.lv.setBlock(p.set(x, y, z), liq, 2 | 16);
            // Scheduling a tick at the top block starts the liquid flowing; lava is ticked after
            // 30 ticks and water after 5.
            j.lv.scheduleTick(p.set(x, t + fl, z).immutable(),
                    lava ? Fluids.LAVA : Fluids.WATER, lava ? 30 : 5);
        }
    }

    /**
     * Remet les colonnes d'un tronçon à la mer plate : sous le socle, l'air est
     * bouché de pierre et le fond (42 à 45) mis en sable ; au-dessus, eau
     * jusqu'au niveau de la mer puis air.
     */
    private static void eraseColumns(Job j, ChunkPos cp) {
        // Runs one chunk per step during an erase; the work reaches from y -60 to the ceiling
        // computed below.
        Isl o = j.isl;
        j.lv.getChunk(cp.x, cp.z);
        var p = new BlockPos.MutableBlockPos();
        BlockState water = Blocks.WATER.defaultBlockState();
        BlockState air = Blocks.AIR.defaultBlockState();
        BlockState sand = Blocks.SAND.defaultBlockState();
        // Clears up to 40 blocks above the highest top, capped at 319. Example: maxTop 150 gives
        // 190.
        int ceil = Math.min(319, j.maxTop + 40);
        for (int dz = 0; dz < 16; dz++)
            for (int dx = 0; dx < 16; dx++) {
                int x = cp.getMinBlockX() + dx, z = cp.getMinBlockZ() + dz;
                int k = o.idx(x, z);
                if (k < 0 || o.top[k] == NONE) continue;
                // Below the floor, air (carved caves) becomes stone under y 42, and y 42 to 45 is
                // forced to sand unless already sand. Other solid blocks below 42, ores included,
                // are left as they are.
                for (int y = -60; y <= FLOOR; y++) {
                    var cur = j.lv.getBlockState(p.set(x, y, z));
                    BlockState want = y >= FLOOR - 3 ? sand : Blocks.STONE.defaultBlockState();
                    // Seuls l'air et le fond qui n'est pas déjà du sable sont réécrits.
                    if (cur.isAir() || (y >= FLOOR - 3 && !cur.is(Blocks.SAND)))
                        j.lv.setBlock(p, want, 2 | 16);
                }
                // Above the floor: water up to and including sea level, air above. A block already
                // in the wanted state is skipped, since default block states are shared instances
                // and != compares them directly.
                for (int y = FLOOR + 1; y <= ceil; y++) {
                    var want = y <= o.sea ? water : air;
                    if (j.lv.getBlockState(p.set(x, y, z)) != want)
                        j.lv.setBlock(p, want, 2 | 16);
                }
            }
    }

    /** Met tout le tronçon au premier biome de la liste (plaines à l'effacement). */
    private static void biomesAll(Job j, ChunkPos cp) {
        // Fills the whole chunk, parts outside the island included, with the first holder. With no
        // holder, or a null one, the chunk is left unchanged.
        LevelChunk ch = j.lv.getChunk(cp.x, cp.z);
        Holder<Biome> plains = j.holders.isEmpty() ? null : j.holders.get(0);
        if (plains == null) return;
        ch.fillBiomesFromNoise((qx, qy, qz, smp) -> plains,
                j.lv.getChunkSource().randomState().sampler());
        // Marked unsaved so the new biomes are written to disk, and queued for the client resend
        // in phase 2.
        ch.setUnsaved(true);
        j.resend.add(ch);
    }

    /** Peint les biomes de l'île par cellule de 4 blocs ; hors de l'île, le biome en place reste. */
    private static void biomes(Job j, ChunkPos cp) {
        // The resolver receives quart coordinates (4-block cells) and samples the island at the
        // cell centre, (q << 2) + 2; qx = 10 looks at block x 42.
        Isl o = j.isl;
        LevelChunk ch = j.lv.getChunk(cp.x, cp.z);
        Climate.Sampler sampler = j.lv.getChunkSource().randomState().sampler();
        // Lush cells need a lush holder, lushAt true, a cell top ((qy << 2) + 4) more than 12
        // below the surface, and a cell base above -52. With top 80 that means qy from -12 to 15.
        ch.fillBiomesFromNoise((qx, qy, qz, smp) -> {
            int k = o.idx((qx << 2) + 2, (qz << 2) + 2);
            // Grotte luxuriante en profondeur, là où le bruit le veut
            // (meta.grottes = "aucune" la coupe).
            if (k >= 0 && o.top[k] != NONE && j.lush != null
                    && lushAt(j, (qx << 2) + 2, (qz << 2) + 2) && (qy << 2) + 4 < o.top[k] - 12
                    && (qy << 2) > -52)
                return j.lush;
            if (k >= 0 && o.top[k] != NONE) {
                int b = o.biome[k] & 0xFF;
                if (b > 0 && b <= j.holders.size() && j.holders.get(b - 1) != null)
                    return j.holders.get(b - 1);
            }
            // Cells off the island, or with an unknown biome, keep the biome already stored in the
            // chunk.
            return ch.getNoiseBiome(qx, qy, qz);  // hors de l'île : biome déjà en place
        }, sampler);
        // Marked unsaved and queued for resend, as in biomesAll.
        ch.setUnsaved(true);
        j.resend.add(ch);
    }

    /**
     * Grottes en fromage et tunnels entre -54 et le toit de chaque colonne,
     * atténués près du bord, puis garniture des grottes luxuriantes.
     */
    private static void caves(Job j, ChunkPos cp) {
        // Rocher and ilot islands get neither carving nor lush decoration, since both live in this
        // method.
        Isl o = j.isl;
        if ("rocher".equals(o.kind) || "ilot".equals(o.kind)) return;  // îlots et rochers : pas de grottes
        var p = new BlockPos.MutableBlockPos();
        BlockState air = Blocks.CAVE_AIR.defaultBlockState();
        int bottom = -54;
        for (int dz = 0; dz < 16; dz++)
            for (int dx = 0; dx < 16; dx++) {
                int x = cp.getMinBlockX() + dx, z = cp.getMinBlockZ() + dz;
                int k = o.idx(x, z);
                if (k < 0 || o.top[k] == NONE) continue;
                int t = o.top[k], depth = o.depth[k] & 0xFF;
                boolean under = (o.flags[k] & 2) != 0;
                // fade runs from 0 at the edge to 1 at EDGE_FADE blocks in. edgeDist returns even
                // values, so 0 skips the column and 2 gives about 0.167.
                double fade = Math.min(1.0, edgeDist(o, x, z) / (double) EDGE_FADE);
                if (fade <= 0.05) continue;
                // Roof under water is min(26, t - 18); on land it is t - 9, lowered 2 blocks for
                // every unit of depth below 10. Example t = 90, depth 4: 90 - 9 - 12 = 69; depth
                // 10 or more gives 81.
                int roof = under ? Math.min(26, t - 18) : t - 9 - Math.max(0, 10 - depth) * 2;
                for (int y = bottom; y <= roof; y++) {
                    double fy = y;
                    // Cheese caves sum a broad noise and a finer one weighted 0.35; air is carved
                    // where the sum exceeds the threshold below.
                    double cheese = j.caves.noise(x * 0.016, fy * 0.028, z * 0.016)
                            + 0.35 * j.caves2.noise(x * 0.05, fy * 0.07, z * 0.05);
                    // The bias raises the threshold below y -36 and within 12 blocks of the roof,
                    // thinning caves there. Example y = -46: (-36 + 46) * 0.035 = 0.35.
                    double bias = (y < -36 ? (-36 - y) * 0.035 : 0)
                            + (y > roof - 12 ? (y - roof + 12) * 0.03 : 0);
                    // Big-hall zones lower the base threshold from 0.44 to 0.33, and near edges (1
                    // - fade) * 0.6 raises it; at fade 0.167 that adds about 0.5.
                    boolean hall = cheese > (bigAt(j, x, z) ? 0.33 : 0.44) + bias + (1 - fade) * 0.6;
                    // Tunnels : là où deux bruits décalés sont ensemble proches de zéro.
                    double a = j.caves2.noise(x * 0.021 + 300, fy * 0.034, z * 0.021);
                    double b = j.caves.noise(x * 0.021, fy * 0.034 - 200, z * 0.021);
                    double wid = 0.0042 + 0.0035 * (j.caves.noise(x * 0.008, fy * 0.008,
                            z * 0.008 + 50.0) + 1);
                    // Tunnel width squared ranges from about 0.0042 to 0.0112 as the width noise
                    // varies; bias narrows it and fade squared shrinks tunnels near the edge.
                    boolean tunnel = a * a + b * b < (wid - bias * 0.01) * fade * fade;
                    if (!hall && !tunnel) continue;
                    // Cave air, not plain air, is written; lushColumn's isAir checks accept both.
                    j.lv.setBlock(p.set(x, y, z), air, 2 | 16);
                }
            }
        if (!j.lushOn) return;  // meta.grottes = "aucune" : pas de grottes luxuriantes
        // Decoration runs only after the whole chunk is carved, so it sees final floors and
        // ceilings. Underwater columns are skipped, and the roof is 10 below the top.
        for (int dz = 0; dz < 16; dz++)  // garniture, après le creusement du tronçon
            for (int dx = 0; dx < 16; dx++) {
                int x = cp.getMinBlockX() + dx, z = cp.getMinBlockZ() + dz;
                int k = o.idx(x, z);
                if (k < 0 || o.top[k] == NONE) continue;
                if ((o.flags[k] & 2) != 0) continue;  // au sec seulement
                if (lushAt(j, x, z))
                    lushColumn(j, x, z, bottom, o.top[k] - 10, p);
            }
    }

    /** Seize directions (×1000) pour sonder la distance au bord. */
    private static final int[][] EDGE_DIRS = new int[16][2];
    static {
        // Sixteen directions in 22.5° steps, stored as integers scaled by 1000 so edgeDist needs
        // no floating point in its loop.
        for (int i = 0; i < 16; i++) {
            double a = Math.PI * i / 8;
            EDGE_DIRS[i][0] = (int) Math.round(Math.cos(a) * 1000);
            EDGE_DIRS[i][1] = (int) Math.round(Math.sin(a) * 1000);
        }
    }

    /** Distance au bord de l'île, par pas de 2 jusqu'à EDGE_FADE. */
    private static int edgeDist(Isl o, int x, int z) {
        // Tests rings at radius 2, 4, …, 12. At the first ring where any direction leaves the
        // island it returns r - 2: an off-island hit at r = 6 gives 4. Integer division truncates
        // the offsets toward zero.
        for (int r = 2; r <= EDGE_FADE; r += 2)
            for (int[] d : EDGE_DIRS) {
                int k = o.idx(x + d[0] * r / 1000, z + d[1] * r / 1000);
                if (k < 0 || o.top[k] == NONE) return r - 2;
            }
        return EDGE_FADE;
    }

    /** Zone de grotte luxuriante (bruit à grande échelle). */
    private static boolean lushAt(Job j, int x, int z) {
        // The y coordinate is fixed, so this is a 2D field. biomes (at cell centres) and caves
        // (per column) both read it, so painted lush cells and decorated columns follow the same
        // noise.
        return j.lushOn && j.caves != null
                && j.caves.noise(x * 0.0055 + 913, 17, z * 0.0055 - 377) > 0.16;
    }

    /** Zone de grandes salles : seuil des grottes en fromage abaissé. */
    private static boolean bigAt(Job j, int x, int z) {
        // A separate, even broader field; where it exceeds 0.22, cheese caves open more readily.
        return j.caves2 != null && j.caves2.noise(x * 0.004 - 77, 33, z * 0.004 + 51) > 0.22;
    }

    /**
     * Overworld base stone, the dirt tag and gravel count as solid ground for floors and ceilings.
     */
    private static boolean stoneLike(BlockState b) {
        return b.is(BlockTags.BASE_STONE_OVERWORLD)
                || b.is(BlockTags.DIRT) || b.is(Blocks.GRAVEL);
    }

    /** Garnit une colonne de grotte luxuriante : sol, plantes, plafond et lianes. */
    private static void lushColumn(Job j, int x, int z, int bottom, int roof,
                                   BlockPos.MutableBlockPos p) {
        // Walks upward through air cells. A cell above solid ground becomes a floor, and a cell
        // below solid ground a ceiling; one cell can be both when the gap is one block high.
        RandomSource r = j.rng;
        // Clay replaces moss over whole patches where this finer noise exceeds 0.35.
        boolean clayPatch = j.caves2.noise(x * 0.06 + 11, 5, z * 0.06 - 9) > 0.35;
        for (int y = bottom + 1; y <= roof; y++) {
            if (!j.lv.getBlockState(p.set(x, y, z)).isAir()) continue;
            BlockState below = j.lv.getBlockState(p.set(x, y - 1, z));
            if (stoneLike(below)) {  // sol de salle : mousse ou argile, puis décor
                j.lv.setBlock(p.set(x, y - 1, z),
                        (clayPatch ? Blocks.CLAY : Blocks.MOSS_BLOCK).defaultBlockState(),
                        2 | 16);
                // Décor du sol : tapis de mousse, herbe, azalées, petites et
                // grandes feuilles tombantes s'il y a la place.
                boolean free2 = j.lv.getBlockState(p.set(x, y + 1, z)).isAir();
                // Floor roll: under 0.20 moss carpet, to 0.30 grass, to 0.335 azalea, to 0.355
                // flowering azalea, to 0.38 small dripleaf, to 0.40 big dripleaf, otherwise bare.
                // Without two-high room the dripleaf range places nothing.
                float f = r.nextFloat();
                BlockState deco = null;
                if (f < 0.20f) deco = Blocks.MOSS_CARPET.defaultBlockState();
                else if (f < 0.30f) deco = Blocks.SHORT_GRASS.defaultBlockState();
                else if (f < 0.335f) deco = Blocks.AZALEA.defaultBlockState();
                else if (f < 0.355f) deco = Blocks.FLOWERING_AZALEA.defaultBlockState();
                else if (f < 0.38f && free2) {
                    // Both halves of a small dripleaf share one facing and need the air above
                    // checked in free2.
                    Direction d = Direction.Plane.HORIZONTAL.getRandomDirection(r);
                    j.lv.setBlock(p.set(x, y, z), Blocks.SMALL_DRIPLEAF.defaultBlockState()
                            .setValue(SmallDripleafBlock.FACING, d)
                            .setValue(SmallDripleafBlock.HALF, DoubleBlockHalf.LOWER), 2 | 16);
                    j.lv.setBlock(p.set(x, y + 1, z), Blocks.SMALL_DRIPLEAF.defaultBlockState()
                            .setValue(SmallDripleafBlock.FACING, d)
                            .setValue(SmallDripleafBlock.HALF, DoubleBlockHalf.UPPER), 2 | 16);
                } else if (f < 0.40f && free2) {
                    Direction d = Direction.Plane.HORIZONTAL.getRandomDirection(r);
                    // Zero to two stems are stacked only while the block above stays air, then the
                    // leaf goes on top; with no room it is placed directly on the floor cell.
                    int stem = r.nextInt(3);  // 0 à 2 tiges sous la feuille
                    int yy = y;
                    for (int s = 0; s < stem
                            && j.lv.getBlockState(p.set(x, yy + 1, z)).isAir(); s++, yy++)
                        j.lv.setBlock(p.set(x, yy, z),
                                Blocks.BIG_DRIPLEAF_STEM.defaultBlockState()
                                        .setValue(BigDripleafStemBlock.FACING, d), 2 | 16);
                    j.lv.setBlock(p.set(x, yy, z), Blocks.BIG_DRIPLEAF.defaultBlockState()
                            .setValue(BigDripleafBlock.FACING, d), 2 | 16);
                }
                // Simple decorations take the air cell itself, which can block the ceiling step
                // below in a one-high gap.
                if (deco != null) j.lv.setBlock(p.set(x, y, z), deco, 2 | 16);
            }
            BlockState above = j.lv.getBlockState(p.set(x, y + 1, z));
            // Ceiling work needs solid ground above and the cell still empty after any floor
            // decoration.
            if (!stoneLike(above) || !j.lv.getBlockState(p.set(x, y, z)).isAir()) continue;
            // Plafond : mousse, terre racinée et racines pendantes, puis lianes
            // à baies ou, plus rarement, fleur de spores.
            float f = r.nextFloat();
            // 50 % moss, 12 % rooted dirt; above 0.62 the ceiling block stays, yet vines can still
            // hang from it.
            if (f < 0.50f)
                j.lv.setBlock(p.set(x, y + 1, z), Blocks.MOSS_BLOCK.defaultBlockState(), 2 | 16);
            else if (f < 0.62f) {  // terre racinée, racines pendantes à 60 %
                j.lv.setBlock(p.set(x, y + 1, z), Blocks.ROOTED_DIRT.defaultBlockState(), 2 | 16);
                if (r.nextFloat() < 0.6f)
                    j.lv.setBlock(p.set(x, y, z), Blocks.HANGING_ROOTS.defaultBlockState(), 2 | 16);
            }
            // Hanging roots fill the cell, so no vine or blossom is added under them.
            if (!j.lv.getBlockState(p.set(x, y, z)).isAir()) continue;  // racines déjà pendues
            f = r.nextFloat();
            // 11 % vines of 1 to 5 blocks, 1.5 % spore blossom (0.11 to 0.125), otherwise nothing.
            if (f < 0.11f) {  // lianes de grotte
                int len = 1 + r.nextInt(5);
                int yy = y;
                // Vines grow down only while the current cell and the one below are air, leaving a
                // gap above the floor.
                for (int k = 0; k < len
                        && j.lv.getBlockState(p.set(x, yy, z)).isAir()
                        && j.lv.getBlockState(p.set(x, yy - 1, z)).isAir(); k++, yy--) {
                    // A segment is the tip when it is the last one or when the block two below is
                    // solid.
                    boolean tip = k == len - 1
                            || !j.lv.getBlockState(p.set(x, yy - 2, z)).isAir();
                    // Each segment rolls berries separately at 35 %.
                    boolean berry = r.nextFloat() < 0.35f;
                    j.lv.setBlock(p.set(x, yy, z), tip
                                    ? Blocks.CAVE_VINES.defaultBlockState().setValue(CaveVines.BERRIES, berry)
                                    : Blocks.CAVE_VINES_PLANT.defaultBlockState().setValue(CaveVines.BERRIES, berry),
                            2 | 16);
                }
            } else if (f < 0.125f)
                j.lv.setBlock(p.set(x, y, z), Blocks.SPORE_BLOSSOM.defaultBlockState(), 2 | 16);
        }
    }

    /** Hauteur de l'île en (x, z), ou {@code def} hors de la terre. */
    private static int topOr(Isl o, int x, int z, int def) {
        // Off-grid or water-only cells give def, so slope estimates treat them as flat.
        int k = o.idx(x, z);
        return k >= 0 && o.top[k] != NONE ? o.top[k] : def;
    }

    /**
     * Entrées de grottes : pour chaque point de meta.caves, creuse une galerie
     * qui descend jusqu'à 70 blocs sous la surface en suivant la pente.
     */
    private static void mouths(Job j) {
        // Needs meta.caves, a list of [x, z] points; points off the island are skipped. Runs once,
        // after all chunks are carved.
        Isl o = j.isl;
        var p = new BlockPos.MutableBlockPos();
        BlockState air = Blocks.CAVE_AIR.defaultBlockState();
        for (JsonElement e : o.meta.has("caves") ? o.meta.getAsJsonArray("caves") : new JsonArray()) {
            JsonArray c = e.getAsJsonArray();
            int cx = c.get(0).getAsInt(), cz = c.get(1).getAsInt();
            int k = o.idx(cx, cz);
            if (k < 0 || o.top[k] == NONE) continue;
            int t = o.top[k];
            // Direction de départ : selon la pente autour de l'entrée, sinon au hasard.
            double gx = topOr(o, cx + 6, cz, t) - topOr(o, cx - 6, cz, t);
            double gz = topOr(o, cx, cz + 6, t) - topOr(o, cx, cz - 6, t);
            // The slope over ±6 blocks points toward rising ground, so the gallery heads under the
            // higher terrain. A slope of 2 or less counts as flat and the direction comes from
            // j.rng.
            double ang = Math.abs(gx) + Math.abs(gz) > 2.0 ? Math.atan2(gz, gx)
                    : j.rng.nextDouble() * Math.PI * 2;
            double x = cx, z = cz;
            // Descends one block per step from t + 2 to max(5, t - 70), moving 0.7 blocks
            // horizontally each step. Example t = 100: from 102 down to 30, 73 steps and about 51
            // blocks of travel.
            for (int y = t + 2; y >= Math.max(5, t - 70); y--) {
                if (y < t - 6) {
                    // Trop près de la surface : la galerie suit la pente locale.
                    int here = topOr(o, (int) Math.round(x), (int) Math.round(z), t);
                    // Deeper than 6 below the mouth, if the surface above the current point is
                    // less than 6 blocks up, the gallery turns to follow the slope over ±4 blocks
                    // to stay covered.
                    if (here - y < 6) {
                        double ux = topOr(o, (int) Math.round(x) + 4, (int) Math.round(z), here)
                                - topOr(o, (int) Math.round(x) - 4, (int) Math.round(z), here);
                        double uz = topOr(o, (int) Math.round(x), (int) Math.round(z) + 4, here)
                                - topOr(o, (int) Math.round(x), (int) Math.round(z) - 4, here);
                        if (Math.abs(ux) + Math.abs(uz) > 0.5) ang = Math.atan2(uz, ux);
                    }
                }
                // The top six steps (y above t - 4) use radius 3.5, and the rest 2.6.
                double r = y > t - 4 ? 3.5 : 2.6;  // plus large à l'entrée
                // Each step clears a disk of that radius across three layers, y - 1 to y + 1, so
                // consecutive steps overlap into a continuous gallery.
                for (int ix = (int) Math.floor(x - r); ix <= x + r; ix++)
                    for (int iz = (int) Math.floor(z - r); iz <= z + r; iz++)
                        for (int iy = y - 1; iy <= y + 1; iy++)
                            if ((ix - x) * (ix - x) + (iz - z) * (iz - z) <= r * r)
                                j.lv.setBlock(p.set(ix, iy, iz), air, 2 | 16);
                x += Math.cos(ang) * 0.7;
                z += Math.sin(ang) * 0.7;
            }
        }
    }

    /** Minerais et végétation du biome dominant du tronçon, puis plantes sauvages. */
    private static void features(Job j, ChunkPos cp) {
        Isl o = j.isl;
        // Rocher islands get neither features nor wild plants, since wild is called at the end of
        // this method.
        if ("rocher".equals(o.kind)) return;
        // Biome dominant du tronçon sur seize points émergés.
        Map<Integer, Integer> count = new HashMap<>();
        // Sixteen sample points at offsets 2, 6, 10 and 14; underwater samples are ignored.
        for (int dz = 2; dz < 16; dz += 4)
            for (int dx = 2; dx < 16; dx += 4) {
                int k = o.idx(cp.getMinBlockX() + dx, cp.getMinBlockZ() + dz);
                if (k >= 0 && o.top[k] != NONE && (o.flags[k] & 2) == 0)
                    count.merge(o.biome[k] & 0xFF, 1, Integer::sum);
            }
        // A chunk with no dry sample gives 0 and returns at once; an unknown biome does the same.
        int best = count.entrySet().stream().max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey).orElse(0);
        if (best <= 0 || best > j.holders.size() || j.holders.get(best - 1) == null) return;
        Holder<Biome> biome = j.holders.get(best - 1);
        ChunkGenerator gen = j.lv.getChunkSource().getGenerator();
        List<HolderSet<PlacedFeature>> steps = biome.value().getGenerationSettings().features();
        var origin = new BlockPos(cp.getMinBlockX(), 0, cp.getMinBlockZ());
        // Only these two generation steps run, indexed by ordinal into the biome's feature lists.
        int[] want = {
                GenerationStep.Decoration.UNDERGROUND_ORES.ordinal(),
                GenerationStep.Decoration.VEGETAL_DECORATION.ordinal()
        };
        int n = 0;
        for (int st : want) {
            // A biome with fewer step lists than the ordinal has nothing for that step.
            if (st >= steps.size()) continue;
            for (Holder<PlacedFeature> pf : steps.get(st)) {
                PlacedFeature f = pf.value();
                // Filtre de biome retiré : la pose ne dépend pas du biome réel du monde.
                PlacedFeature free = new PlacedFeature(f.feature(), f.placement().stream()
                        .filter(m -> !(m instanceof BiomeFilter))
                        .toList());
                // n keeps counting across both steps, so every feature in the chunk gets its own
                // seed, repeatable for the same chunk and feature order.
                RandomSource r = RandomSource.create(cp.toLong() * 341873128712L + st * 132897987541L + n++ * 7919L);
                try {
                    // The origin is the chunk corner at y 0; placement modifiers move it to real
                    // positions.
                    free.place(j.lv, gen, r, origin);
                } catch (Exception ignored) {
                    // Une feature qui échoue ne doit pas casser le tronçon.
                }
            }
        }
        // Wild plants come last, on top of the biome's own vegetation.
        wild(j, cp);
    }

    /** Herbes sauvages puis cultures sauvages du tronçon. */
    private static void wild(Job j, ChunkPos cp) {
        LevelChunk ch = j.lv.getChunk(cp.x, cp.z);
        // One random source feeds herbs first, then crops, so crop draws depend on how many the
        // herb step consumed.
        RandomSource r = RandomSource.create(cp.toLong() * 0x9E3779B97F4A7C15L ^ 0x51ED27L);
        WildHerbs.plan(ch, r);
        WildCrops.plan(j.lv, ch, r);
    }

    /**
     * Noms de bêtes des rotations (meta.rotation) vers les identifiants
     * d'entité ; le premier présent au registre sert.
     */
    private static final Map<String, String[]> ANIMALS = Map.ofEntries(
            Map.entry("vaches", new String[]{"minecraft:cow"}),
            Map.entry("cochons", new String[]{"minecraft:pig"}),
            Map.entry("poules", new String[]{"minecraft:chicken"}),
            Map.entry("moutons", new String[]{"minecraft:sheep"}),
            Map.entry("lapins", new String[]{"minecraft:rabbit"}),
            Map.entry("chevaux", new String[]{"minecraft:horse"}),
            Map.entry("sangliers", new String[]{"foxdeathmod:boar"}),
            Map.entry("lièvres", new String[]{"foxdeathmod:hare"}),
            Map.entry("ours bruns", new String[]{"foxdeathmod:bear"}),
            Map.entry("loups", new String[]{"minecraft:wolf"}),
            Map.entry("champimeuhs", new String[]{"minecraft:mooshroom"}),
            Map.entry("aurochs", new String[]{"minecraft:cow"}),
            Map.entry("faisans", new String[]{"minecraft:chicken"}),
            Map.entry("lynx", new String[]{"minecraft:fox"})
    );

    /** Pose le groupe de bêtes de la saison en cours. */
    private static int animals(Job j) {
        // Uses -1, so animals(Job, int) picks the group of the current season.
        return animals(j, -1);
    }

    /**
     * Pose un groupe de bêtes : l'indice demandé, sinon celui de la saison en
     * cours, autour des points meta.herds et de deux points près du centre.
     * Chaque bête reçoit le tag de l'île. Renvoie le nombre de bêtes posées.
     */
    private static int animals(Job j, int group) {
        // Returns 0 without spawning or notifying the admin when there is no rotation or the group
        // names no known animal.
        Isl o = j.isl;
        JsonArray rot = o.meta.has("rotation") ? o.meta.getAsJsonArray("rotation") : new JsonArray();
        if (rot.isEmpty()) return 0;
        // A valid requested index wins; otherwise the season group, clamped to 0.
        int g = group >= 0 && group < rot.size() ? group : Math.max(0, herdGroupNow(o.meta));
        List<EntityType<?>> types = typesOf(rot.get(g).getAsString());
        if (types.isEmpty()) return 0;
        List<int[]> spots = new ArrayList<>();
        if (o.meta.has("herds"))
            for (JsonElement e : o.meta.getAsJsonArray("herds"))
                spots.add(new int[]{e.getAsJsonArray().get(0).getAsInt(),
                        e.getAsJsonArray().get(1).getAsInt()});
        // meta.center is required; two extra spots are placed relative to it, at (+20, -15) and
        // (-25, +20).
        JsonArray ct = o.meta.getAsJsonArray("center");
        spots.add(new int[]{ct.get(0).getAsInt() + 20, ct.get(1).getAsInt() - 15});
        spots.add(new int[]{ct.get(0).getAsInt() - 25, ct.get(1).getAsInt() + 20});
        String tag = herdTag(o.id);
        int placed = 0;
        for (int[] s : spots) {
            for (int n = 0; n < 5; n++) {
                // Five tries per spot within ±5 blocks. Tries on empty or underwater columns are
                // dropped, so each spot yields at most five animals.
                int x = s[0] + j.rng.nextInt(11) - 5, z = s[1] + j.rng.nextInt(11) - 5;
                int k = o.idx(x, z);
                if (k < 0 || o.top[k] == NONE) continue;
                if ((o.flags[k] & 2) != 0) continue;
                // The height comes from the live world, not the island grid, so caves or buildings
                // already placed are taken into account.
                int y = j.lv.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                // Types cycle by n + spot x. Example with 2 types and spot x = 101: tries 0, 1, 2
                // use types 1, 0, 1.
                var en = types.get(Math.floorMod(n + s[0], types.size())).create(j.lv);
                if (en == null) continue;
                en.moveTo(x + 0.5, y, z + 0.5, j.rng.nextFloat() * 360, 0);
                // Mobs are finalised as structure spawns before joining the world.
                if (en instanceof Mob m)
                    m.finalizeSpawn(j.lv, j.lv.getCurrentDifficultyAt(en.blockPosition()),
                            MobSpawnType.STRUCTURE, null);
                // The island tag is what lets clearHerd find and remove this herd later.
                en.addTag(tag);
                j.lv.addFreshEntity(en);
                placed++;
            }
        }
        // Note le groupe posé auprès de l'admin.
        try {
            // Admin notification failures are ignored; the count is still returned.
            IslandAdmin.herdPlaced(j.lv.getServer(), o.id, g);
        } catch (Exception ignored) {}
        return placed;
    }

    /**
     * Splits a group on commas and trims each name. Each known name adds the first of its ids
     * found in the registry; unknown names add nothing. Repeated names add the same type again,
     * for example "vaches, aurochs" gives cow twice and doubles its share in the spawn cycle.
     */
    private static List<EntityType<?>> typesOf(String group) {
        List<EntityType<?>> types = new ArrayList<>();
        for (String name : group.split(",")) {
            for (String id : ANIMALS.getOrDefault(name.trim(), new String[0])) {
                Optional<EntityType<?>> t = BuiltInRegistries.ENTITY_TYPE
                        .getOptional(ResourceLocation.parse(id));
                if (t.isPresent()) {
                    types.add(t.get());
                    break;
                }
            }
        }
        return types;
    }
}
