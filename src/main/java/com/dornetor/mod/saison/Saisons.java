/*
 * Keeps the biomes of loaded chunks inside configured rectangular zones in line with a season,
 * lays or removes a single snow layer in winter, and rolls the weather of the zone dimensions once
 * a minute. On server start, zones and their dimensions are resolved, the persisted state is
 * loaded from the overworld data storage, and already-loaded chunks are queued. Chunk load events
 * and season changes add chunks to a deduplicated queue. Each server tick drains a few of them
 * through reconcile and resends changed biomes in one batch per level. Every 100 ticks the wanted
 * season (fixed mode or calendar) is compared with the applied one, and /saison reads or sets the
 * mode.
 */
package com.dornetor.mod.saison;

import com.dornetor.mod.server.map.MapPresence;
import com.dornetor.mod.server.survie.SurvieApi;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.LoggerFactory;

/** Saisons du quartier : le biome des colonnes chargees dans la zone est
 *  re-ecrit selon la saison, automatique (mois civils) ou fixee par
 *  /saison. L'hiver pose de la neige au sol, retiree a la sortie d'hiver ;
 *  la meteo de la zone suit des probabilites propres a chaque saison. */
public final class Saisons {

    /**
     * Used only when the saison.zone property is blank and no quartier2 zone box exists; parse
     * turns it into a single Box.
     */
    private static final String DEFAULT_ZONE = "foxdeathmod:quartier2:-784:-600:784:620";

    /**
     * The id is what Etat.mode and Etat.applied store and what /saison accepts; nom is only for
     * display; each season maps to the biome key foxdeathmod:quartier_<id>.
     */
    public enum Saison {
        PRINTEMPS("printemps", "Printemps"),
        ETE("ete", "\u00c9t\u00e9"),
        AUTOMNE("automne", "Automne"),
        HIVER("hiver", "Hiver");
        public final String id, nom;
        Saison(String id, String nom) { this.id = id; this.nom = nom; }
        ResourceKey<Biome> biome() {
            return ResourceKey.create(Registries.BIOME,
                    ResourceLocation.fromNamespaceAndPath("foxdeathmod", "quartier_" + id));
        }
        /**
         * Returns null for anything that is not a season id, including "auto" and the initial
         * empty applied value; callers read null as "use the calendar" or "nothing applied yet".
         */
        static Saison byId(String s) {
            for (Saison x : values()) if (x.id.equals(s)) return x;
            return null;
        }
    }

    /** Le biome hivernal du quartier, resolu au demarrage du serveur. */
    public static volatile Biome WINTER;

    /**
     * Block coordinates, inclusive at both ends. hasChunk tests overlap with the chunk's 16-block
     * span: with x0 = -784, chunk -49 (blocks -784..-769) overlaps, while chunk -50 (blocks
     * -800..-785) does not, because -785 < -784.
     */
    private record Box(ResourceKey<Level> dim, int x0, int z0, int x1, int z1) {
        boolean hasChunk(int cx, int cz) {
            return cx * 16 + 15 >= x0 && cx * 16 <= x1 && cz * 16 + 15 >= z0 && cz * 16 <= z1;
        }
        boolean has(int x, int z) { return x >= x0 && x <= x1 && z >= z0 && z <= z1; }
    }

    /**
     * Replaced as a whole in onStarted and never changed in place.
     */
    private static List<Box> boxes = List.of();
    /**
     * Null while no server is running; every handler and command checks it before touching state.
     */
    private static Etat etat;
    /**
     * Each entry is {index into dims, packed ChunkPos}. QUEUED holds the matching "dim:chunkLong"
     * keys so a chunk is queued at most once. The key is removed when the entry is polled, so a
     * chunk can be queued again later.
     */
    private static final ArrayDeque<long[]> QUEUE = new ArrayDeque<>(); // {dimIdx, chunkLong}
    private static final Set<String> QUEUED = new HashSet<>();
    /**
     * Queue entries store positions in this list, so its order must not change while entries
     * remain; onStarted rebuilds it and then clears the queue.
     */
    private static List<ResourceKey<Level>> dims = new ArrayList<>();
    /**
     * Never reset, even by onStopped; only its value modulo 100 and 1200 matters.
     */
    private static int tick;

    private Saisons() {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener(Saisons::onStarted);
        NeoForge.EVENT_BUS.addListener(Saisons::onStopped);
        NeoForge.EVENT_BUS.addListener(Saisons::onTick);
        NeoForge.EVENT_BUS.addListener(Saisons::onChunkLoad);
        NeoForge.EVENT_BUS.addListener(Saisons::onCommands);
    }

    /**
     * Boxes and dims must be set before queueLoaded runs at the end, since it looks chunks up
     * through both.
     */
    private static void onStarted(ServerStartedEvent e) {
        MinecraftServer s = e.getServer();
        WINTER = s.registryAccess().registryOrThrow(Registries.BIOME).get(Saison.HIVER.biome());
        // Zone : propriete saison.zone si posee, sinon derivee des zones
        // du quartier2, sinon la zone par defaut.
        List<Box> l = new ArrayList<>();
        String own = SurvieApi.property("saison.zone", "");
        if (!own.isBlank()) {
            l.addAll(parse(own));
        } else {
            // From each zone array, indexes 0..3 are used as x0, z0, x1, z1 and index 4 as the
            // dimension index for zoneDim. Only dimensions whose path is quartier2 are kept,
            // whatever their namespace.
            for (int[] z : MapPresence.zoneBoxes()) {
                var d = MapPresence.zoneDim(z[4]);
                if (d.location().getPath().equals("quartier2"))
                    l.add(new Box(d, z[0], z[1], z[2], z[3]));
            }
            if (l.isEmpty()) l.addAll(parse(DEFAULT_ZONE));
        }
        boxes = l;
        dims = new ArrayList<>();
        // Removes duplicate dimensions and keeps them in first-seen order.
        for (Box b : l) if (!dims.contains(b.dim())) dims.add(b.dim());
        // Always stored in the overworld data storage, whatever dimensions the zones are in.
        etat = s.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(Etat::new, Etat::load, null), "dornetor_saison");
        QUEUE.clear();
        QUEUED.clear();
        // Queues chunks that are already loaded, so they are reconciled without waiting for a load
        // event.
        for (ServerLevel lv : s.getAllLevels()) queueLoaded(lv);
    }

    /**
     * Boxes and dims are left as they are; the next onStarted replaces them.
     */
    private static void onStopped(ServerStoppedEvent e) {
        WINTER = null;
        QUEUE.clear();
        QUEUED.clear();
        etat = null;
    }

    /** "namespace:dim:minX:minZ:maxX:maxZ;..." */
    private static List<Box> parse(String spec) {
        // Each ';' part needs exactly six ':' fields. Any other part, or one whose numbers or
        // resource location fail to parse, is skipped silently. For example, "a:b:1:2:3:4;bad"
        // gives one box. Coordinates are not reordered, so a min above its max gives a box that
        // matches nothing.
        List<Box> l = new ArrayList<>();
        for (String part : spec.split(";")) {
            String[] k = part.trim().split(":");
            if (k.length != 6) continue;
            try {
                l.add(new Box(ResourceKey.create(Registries.DIMENSION,
                        ResourceLocation.fromNamespaceAndPath(k[0], k[1])),
                        Integer.parseInt(k[2]), Integer.parseInt(k[3]),
                        Integer.parseInt(k[4]), Integer.parseInt(k[5])));
            } catch (Exception ignored) {}
        }
        return l;
    }

    /** Saison du calendrier, mois civils (heure de Paris). */
    public static Saison calendrier() {
        // Meteorological seasons. December to February is winter, March to May spring, June to
        // August summer, and the rest autumn. For example, October (10) fails every test and
        // returns AUTOMNE.
        int m = LocalDate.now(ZoneId.of("Europe/Paris")).getMonthValue();
        if (m == 12 || m <= 2) return Saison.HIVER;
        if (m <= 5) return Saison.PRINTEMPS;
        if (m <= 8) return Saison.ETE;
        return Saison.AUTOMNE;
    }

    public static Saison voulue() {
        // A fixed season when mode is a season id. The calendar when mode is "auto" (byId returns
        // null) or when there is no state.
        if (etat == null) return calendrier();
        Saison fixe = Saison.byId(etat.mode);
        return fixe != null ? fixe : calendrier();
    }

    /**
     * Null before the first change, while applied is still empty.
     */
    public static Saison actuelle() { return etat == null ? null : Saison.byId(etat.applied); }

    /* ---------------- tick ---------------- */

    private static void onTick(ServerTickEvent.Post e) {
        // The tick counter only advances while a server runs with at least one zone.
        if (etat == null || boxes.isEmpty()) return;
        MinecraftServer s = e.getServer();
        tick++;
        // Because applied starts empty, the first check after a fresh start always calls changer
        // with the wanted season.
        if (tick % 100 == 0) { // 5 s
            Saison v = voulue();
            if (!v.id.equals(etat.applied)) changer(s, v);
        }
        // Runs at ticks 600, 1800, 3000 and so on, that is once every 1200 ticks.
        if (tick % 1200 == 600) meteo(s); // une fois par minute

        // reconciliation douce : quelques troncons par tick, biomes
        // renvoyes par lot pour chaque niveau
        Map<ServerLevel, List<ChunkAccess>> resend = new HashMap<>();
        // At most six chunks per tick. Entries whose level is missing or whose chunk has since
        // been unloaded are dropped; their QUEUED key is already removed, so a later load queues
        // them again.
        for (int n = 0; n < 6 && !QUEUE.isEmpty(); n++) {
            long[] q = QUEUE.poll();
            ResourceKey<Level> dk = dims.get((int) q[0]);
            QUEUED.remove(dk.location() + ":" + q[1]);
            ServerLevel lv = s.getLevel(dk);
            if (lv == null) continue;
            ChunkPos cp = new ChunkPos(q[1]);
            LevelChunk ch = lv.getChunkSource().getChunkNow(cp.x, cp.z);
            if (ch == null) continue; // decharge entre-temps
            // Only chunks whose biomes changed are resent. Snow edits go through setBlock with
            // UPDATE_CLIENTS.
            if (reconcile(lv, ch)) resend.computeIfAbsent(lv, k -> new ArrayList<>()).add(ch);
        }
        // One resendBiomesForChunks call per level per tick.
        resend.forEach((lvl, chunks) -> lvl.getChunkSource().chunkMap.resendBiomesForChunks(chunks));
    }

    private static void pushEtat() {
        // publie l'etat applique si l'API est active
        if (etat == null || !SurvieApi.enabled()) return;
        // Sends the applied season id and the calendar season id.
        SurvieApi.side("PUT", "/world/saison/etat", SurvieApi.obj(
                "applied", etat.applied, "calendrier", calendrier().id));
    }

    private static void changer(MinecraftServer s, Saison v) {
        // Snow stamps are compared with this counter. A chunk stamped in an earlier winter (winter
        // 2, say, now 3) gets snow again even if it was never cleared in between.
        if (v == Saison.HIVER) etat.winter++; // nouvelle couche de neige a chaque hiver
        etat.applied = v.id;
        etat.setDirty();
        LoggerFactory.getLogger("Saisons").info("quartier : {} ({})", v.nom, etat.mode);
        // Every loaded chunk in the zones is requeued so that it follows the new applied season.
        for (ServerLevel lv : s.getAllLevels()) queueLoaded(lv);
        pushEtat();
    }

    /**
     * Walks every chunk position covered by each box in this level and queues only those already
     * loaded; getChunkNow loads nothing. The >> 4 shift rounds toward negative infinity: -784 >> 4
     * = -49.
     */
    private static void queueLoaded(ServerLevel lv) {
        int di = dims.indexOf(lv.dimension());
        if (di < 0) return;
        for (Box b : boxes) {
            if (!b.dim().equals(lv.dimension())) continue;
            for (int cx = b.x0() >> 4; cx <= b.x1() >> 4; cx++)
                for (int cz = b.z0() >> 4; cz <= b.z1() >> 4; cz++)
                    if (lv.getChunkSource().getChunkNow(cx, cz) != null)
                        queue(di, lv.dimension(), ChunkPos.asLong(cx, cz));
        }
    }

    private static void queue(int di, ResourceKey<Level> dk, long chunk) {
        // QUEUED.add returns false for a key already present, so no duplicate entry is added.
        if (QUEUED.add(dk.location() + ":" + chunk)) QUEUE.add(new long[]{di, chunk});
    }

    /**
     * Proto chunks and non-server levels are ignored; one matching box is enough to queue the
     * chunk.
     */
    private static void onChunkLoad(ChunkEvent.Load e) {
        if (etat == null || !(e.getLevel() instanceof ServerLevel lv)
                || !(e.getChunk() instanceof LevelChunk ch)) return;
        int di = dims.indexOf(lv.dimension());
        if (di < 0) return;
        ChunkPos cp = ch.getPos();
        for (Box b : boxes) {
            if (b.dim().equals(lv.dimension()) && b.hasChunk(cp.x, cp.z)) {
                queue(di, lv.dimension(), cp.toLong());
                return;
            }
        }
    }

    /** Aligne le chunk sur la saison appliquee : reecrit le biome la ou il
     *  est "saisonnier" (plaines vanilla ou biomes de saison) et pose /
     *  retire la neige au sol. true si les biomes ont change (pour le resend). */
    private static boolean reconcile(ServerLevel lv, LevelChunk ch) {
        // Uses the applied season, not voulue, so chunks follow a season only after changer has
        // recorded it.
        Saison sa = Saison.byId(etat.applied);
        if (sa == null) return false;
        var reg = lv.registryAccess().registryOrThrow(Registries.BIOME);
        Holder<Biome> target = reg.getHolder(sa.biome()).orElse(null);
        if (target == null) return false;
        ChunkPos cp = ch.getPos();
        // seules les colonnes dans la zone bougent
        List<Box> mine = new ArrayList<>();
        for (Box b : boxes)
            if (b.dim().equals(lv.dimension()) && b.hasChunk(cp.x, cp.z)) mine.add(b);
        if (mine.isEmpty()) return false;

        // A cheap probe over the 4x4 quart grid at quart y 16 (block y 64). It stops at the first
        // seasonal biome that differs from the target; other heights are not probed, but the fill
        // below covers them.
        boolean changed = false;
        for (int qx = 0; qx < 4 && !changed; qx++)
            for (int qz = 0; qz < 4 && !changed; qz++) {
                // Noise biome coordinates are in quarter-chunks, so chunk x becomes cp.x << 2.
                Holder<Biome> h = ch.getNoiseBiome((cp.x << 2) + qx, 16, (cp.z << 2) + qz);
                if (seasonal(h) && !h.is(target)) changed = true;
            }
        if (changed) {
            // The resolver is asked for every quart cell of the chunk. It returns the target only
            // when the cell centre (quart x * 4 + 2, for example -196 gives block -782) lies in a
            // box and the current biome is seasonal; otherwise it keeps the existing biome.
            ch.fillBiomesFromNoise((x, y, z, sampler) -> {
                Holder<Biome> h = ch.getNoiseBiome(x, y, z);
                int bx = x * 4 + 2, bz = z * 4 + 2;
                boolean in = false;
                for (Box b : mine) if (b.has(bx, bz)) { in = true; break; }
                return in && seasonal(h) ? target : h;
            }, lv.getChunkSource().randomState().sampler());
            // Marks the chunk so the rewritten biomes are saved.
            ch.setUnsaved(true);
        }

        // neige au sol : posee en hiver, retiree a la sortie d'hiver
        String k = lv.dimension().location() + ":" + cp.toLong();
        Integer stamp = etat.snowed.get(k);
        // Snow is laid once per winter counter value and removed only from chunks that have a
        // stamp. After removal the stamp is dropped, so nothing more happens until the next
        // winter.
        if (sa == Saison.HIVER && (stamp == null || stamp != etat.winter)) {
            snow(lv, ch, mine, true);
            etat.snowed.put(k, etat.winter);
            etat.setDirty();
        } else if (sa != Saison.HIVER && stamp != null) {
            snow(lv, ch, mine, false);
            etat.snowed.remove(k);
            etat.setDirty();
        }
        return changed;
    }

    /**
     * Only plains and the four season biomes are rewritten; every other biome is left alone.
     */
    private static boolean seasonal(Holder<Biome> h) {
        if (h.is(Biomes.PLAINS)) return true;
        for (Saison s : Saison.values()) if (h.is(s.biome())) return true;
        return false;
    }

    /**
     * Touches only the columns that lie inside one of the given boxes. The MOTION_BLOCKING height
     * is read with chunk-local indexes. Placing adds one layer at height + 1, only on air where
     * snow can survive. Removal clears any snow layer at height or height + 1, whatever placed it.
     */
    private static void snow(ServerLevel lv, LevelChunk ch, List<Box> mine, boolean put) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        var snow = Blocks.SNOW.defaultBlockState();
        int x0 = ch.getPos().getMinBlockX(), z0 = ch.getPos().getMinBlockZ();
        for (int dx = 0; dx < 16; dx++)
            for (int dz = 0; dz < 16; dz++) {
                int x = x0 + dx, z = z0 + dz;
                boolean in = false;
                for (Box b : mine) if (b.has(x, z)) { in = true; break; }
                if (!in) continue;
                int top = ch.getHeight(Heightmap.Types.MOTION_BLOCKING, dx, dz);
                if (put) {
                    p.set(x, top + 1, z);
                    // une seule couche, juste au-dessus de la surface
                    if (lv.getBlockState(p).isAir() && snow.canSurvive(lv, p))
                        lv.setBlock(p, snow, Block.UPDATE_CLIENTS);
                } else {
                    for (int y = top; y <= top + 1; y++) { // au sommet et juste au-dessus
                        p.set(x, y, z);
                        if (lv.getBlockState(p).is(Blocks.SNOW))
                            lv.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                    }
                }
            }
    }

    /**
     * Per-minute chances. While raining, a roll under stop clears the sky for 12000 ticks;
     * otherwise rain continues for 2400 ticks and keeps its thunder. When dry, a roll under start
     * begins rain, with thunder only in autumn at 15%; otherwise the sky stays clear for 2400
     * ticks. Summer, for example, starts rain 1.2% of the time and stops it 35% of the time. Every
     * call sets a duration of at least 2400 ticks and calls repeat every 1200 ticks, so these
     * rolls decide the weather of these dimensions.
     */
    private static void meteo(MinecraftServer s) {
        Saison sa = Saison.byId(etat.applied);
        if (sa == null) return;
        double start = switch (sa) {
            case PRINTEMPS -> 0.03; case ETE -> 0.012; case AUTOMNE -> 0.05; case HIVER -> 0.07; };
        double stop = switch (sa) {
            case PRINTEMPS -> 0.22; case ETE -> 0.35; case AUTOMNE -> 0.12; case HIVER -> 0.08; };
        for (ResourceKey<Level> dk : dims) {
            ServerLevel lv = s.getLevel(dk);
            if (lv == null) continue;
            RandomSource rnd = lv.random;
            if (lv.isRaining()) {
                if (rnd.nextDouble() < stop) lv.setWeatherParameters(12000, 0, false, false);
                else lv.setWeatherParameters(0, 2400, true, lv.isThundering());
            } else if (rnd.nextDouble() < start) {
                boolean thunder = sa == Saison.AUTOMNE && rnd.nextDouble() < 0.15;
                lv.setWeatherParameters(0, 2400, true, thunder);
            } else {
                lv.setWeatherParameters(2400, 0, false, false);
            }
        }
    }

    /* ---------------- commande ---------------- */

    private static void onCommands(RegisterCommandsEvent e) {
        // Needs permission level 2. A bare /saison prints info().
        e.getDispatcher().register(Commands.literal("saison").requires(c -> c.hasPermission(2))
                .executes(c -> { c.getSource().sendSuccess(() -> Component.literal(info()), false); return 1; })
                .then(Commands.literal("json").executes(c -> {
                    Saison a = actuelle();
                    // Built by concatenation; attente is the number of chunks still queued.
                    String j = "{\"mode\":\"" + (etat == null ? "auto" : etat.mode)
                            + "\",\"applied\":\"" + (a == null ? "" : a.id)
                            + "\",\"calendrier\":\"" + calendrier().id
                            + "\",\"attente\":" + QUEUE.size() + "}";
                    c.getSource().sendSuccess(() -> Component.literal(j), false);
                    return 1;
                }))
                .then(Commands.argument("saison", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                List.of("auto", "printemps", "ete", "automne", "hiver"), b))
                        .executes(c -> {
                            // Lowercased, then accepted only if it is "auto" or a season id, and
                            // only while state exists.
                            String v = StringArgumentType.getString(c, "saison").toLowerCase(Locale.ROOT);
                            if (etat == null || !("auto".equals(v) || Saison.byId(v) != null)) {
                                c.getSource().sendFailure(Component.literal(
                                        "Saison inconnue : " + v + " (auto, printemps, ete, automne, hiver)"));
                                return 0;
                            }
                            // The mode is saved even when the wanted season is already applied;
                            // changer runs only when the two differ.
                            etat.mode = v;
                            etat.setDirty();
                            Saison want = voulue();
                            if (!want.id.equals(etat.applied))
                                changer(c.getSource().getServer(), want);
                            // Also broadcast to operators. The change is "in progress" because
                            // chunks are reconciled six per tick afterwards.
                            c.getSource().sendSuccess(() -> Component.literal(
                                    "Saison du quartier : " + want.nom
                                    + ("auto".equals(v) ? " (calendrier)" : " (fixée)")
                                    + " \u2014 changement en cours"), true);
                            return 1;
                        })));
    }

    private static String info() {
        Saison a = actuelle();
        StringBuilder sb = new StringBuilder("Saison du quartier : ")
                .append(a == null ? "?" : a.nom)
                .append(" · mode ").append(etat == null ? "?" : etat.mode)
                .append(" · calendrier : ").append(calendrier().nom)
                .append(" · tronçons en attente : ").append(QUEUE.size())
                .append(" · zone :");
        for (Box b : boxes)
            sb.append(' ').append(b.dim().location()).append(' ').append(b.x0()).append(',')
                    .append(b.z0()).append(" → ").append(b.x1()).append(',').append(b.z1());
        return sb.toString();
    }

    /* ---------------- persistance ---------------- */

    private static final class Etat extends SavedData {
        /**
         * Either "auto" or a season id; applied stays empty until the first change.
         */
        String mode = "auto";
        String applied = "";
        int winter;
        /**
         * Maps a "dim:chunkLong" key to the winter counter at the time that chunk was snowed.
         */
        final Map<String, Integer> snowed = new HashMap<>();

        static Etat load(CompoundTag t, HolderLookup.Provider p) {
            Etat e = new Etat();
            // Missing tags read as empty string, 0 or an empty list, so a fresh or partial save
            // falls back to auto mode with nothing applied.
            e.mode = t.getString("mode").isEmpty() ? "auto" : t.getString("mode");
            e.applied = t.getString("applied");
            e.winter = t.getInt("winter");
            var l = t.getList("snowed", Tag.TAG_COMPOUND);
            for (int i = 0; i < l.size(); i++)
                e.snowed.put(l.getCompound(i).getString("c"), l.getCompound(i).getInt("w"));
            return e;
        }

        @Override
        public CompoundTag save(CompoundTag t, HolderLookup.Provider p) {
            t.putString("mode", mode);
            t.putString("applied", applied);
            t.putInt("winter", winter);
            // Each snowed entry is written as a compound with c (key) and w (winter counter),
            // which is the layout load reads back.
            var l = new net.minecraft.nbt.ListTag();
            snowed.forEach((c, w) -> {
                var o = new CompoundTag();
                o.putString("c", c);
                o.putInt("w", w);
                l.add(o);
            });
            t.put("snowed", l);
            return t;
        }
    }
}
