/*
 * Keeps a per-dimension, per-chunk memory of placed decoration block states and of garland links
 * between two posts, saved in the overworld's saved data. Placing or breaking a decoration updates
 * that memory, and chunk-load events queue the chunks that hold notes. A server tick handler
 * drains that queue a few chunks at a time and either puts the stored blocks back and re-links
 * garlands, or removes them, depending on the shared `shown` flag. `shown` follows the admin mode
 * ("on", "off", "auto") and, in auto, a calendar check. An admin command reports the state, scans
 * loaded chunks into memory, or changes the mode.
 */
package com.dornetor.mod.noel;

import com.dornetor.mod.succes.Succes;
import com.mojang.brigadier.arguments.StringArgumentType;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.LoggerFactory;

/**
 * Décorations de Noël posées dans le monde : visibles du 1er décembre au 6 janvier (ou selon le
 * réglage), rangées le reste de l'année. Ce qui est posé est mémorisé par tronçon, et remis ou
 * rangé quand le tronçon est chargé. Les guirlandes tendues entre deux mâts sont mémorisées de
 * la même façon, puis reliées une fois les mâts remis.
 */
public final class NoelFete {
    /**
     * Only static members; never instantiated.
     */
    private NoelFete() {
    }

    /**
     * Volatile because shown() may be read outside the server tick. It is written only by
     * onStarted, the 100-tick check in onTick and the mode command, and apply() reads it to choose
     * between placing and removing.
     */
    private static volatile boolean shown = true;
    /**
     * Null before ServerStarted and after ServerStopping; every entry point that touches the
     * memory returns early while it is null.
     */
    private static Etat etat;
    /**
     * Counts server ticks, but only while etat is set. Job.notBefore values are compared against
     * it, and it is not reset on stop.
     */
    private static int tick;

    /**
     * Sent to the placing player's action bar when a placement is cancelled because decorations
     * are hidden.
     */
    public static final String RANGE = "Décorations de Noël rangées jusqu'au 1er décembre (réglage « Toujours » dans l'admin pour décorer)";


    // ---- état (SavedData) ----

    private static final class Etat extends SavedData {
        /**
         * Only the three values listed are accepted by the command; load() keeps "auto" when the
         * stored string is empty.
         */
        String mode = "auto"; // "auto" | "on" | "off"
        /** dimension -> tronçon -> position -> bloc décoratif. */
        final Map<String, Map<Long, Map<Long, BlockState>>> blocks = new HashMap<>();

        /** dimension -> tronçon -> "a:b" (positions des deux mâts reliés, notée dans les tronçons des deux). */
        final Map<String, Map<Long, Set<String>>> links = new HashMap<>();

        /**
         * Rebuilds both maps from flat lists. Chunk keys are not stored: they are recomputed from
         * each block position with chunkOf. Each link is filed under the chunks of both of its
         * ends, as recordLink does.
         */
        static Etat load(CompoundTag t, HolderLookup.Provider p) {
            Etat e = new Etat();
            if (!t.getString("mode").isEmpty()) {
                e.mode = t.getString("mode");
            }
            var lookup = BuiltInRegistries.BLOCK.asLookup();
            // Type id 10 is the NBT compound tag, so only compound entries are read.
            ListTag bl = t.getList("blocs", 10);
            for (int i = 0; i < bl.size(); i++) {
                CompoundTag o = bl.getCompound(i);
                long pos = o.getLong("p");
                BlockState st = NbtUtils.readBlockState(lookup, o.getCompound("s"));
                // Entries that read back as air are dropped, so apply() never places air.
                if (!st.isAir()) {
                    e.blocks.computeIfAbsent(o.getString("d"), k -> new HashMap<>())
                            .computeIfAbsent(chunkOf(pos), k -> new HashMap<>()).put(pos, st);
                }
            }
            ListTag ll = t.getList("liens", 10);
            for (int i = 0; i < ll.size(); i++) {
                CompoundTag o = ll.getCompound(i);
                long a = o.getLong("a");
                long b = o.getLong("b");
                Map<Long, Set<String>> byChunk = e.links.computeIfAbsent(o.getString("d"), k -> new HashMap<>());
                // Same "a:b" format that key() produces, so forgetLink and hasNotes find these
                // entries.
                String k = a + ":" + b;
                byChunk.computeIfAbsent(chunkOf(a), x -> new HashSet<>()).add(k);
                byChunk.computeIfAbsent(chunkOf(b), x -> new HashSet<>()).add(k);
            }
            return e;
        }

        /**
         * Flattens both maps into lists of compounds tagged with their dimension id. Chunk keys
         * are omitted because load() derives them again.
         */
        @Override
        public CompoundTag save(CompoundTag t, HolderLookup.Provider p) {
            t.putString("mode", mode);
            ListTag bl = new ListTag();
            blocks.forEach((d, byChunk) -> byChunk.values().forEach(m -> m.forEach((pos, st) -> {
                CompoundTag o = new CompoundTag();
                o.putString("d", d);
                o.putLong("p", pos);
                o.put("s", NbtUtils.writeBlockState(st));
                bl.add(o);
            })));
            t.put("blocs", bl);
            ListTag ll = new ListTag();
            links.forEach((d, byChunk) -> {
                // A link sits in both endpoint chunks, so this per-dimension set writes each key
                // once; load() files it under both chunks again.
                Set<String> seen = new HashSet<>();
                byChunk.values().forEach(s -> s.forEach(k -> {
                    if (!seen.add(k)) {
                        return;
                    }
                    // Negative positions contain '-' but never ':', so splitting always gives
                    // exactly the two longs written by key().
                    String[] ab = k.split(":");
                    CompoundTag o = new CompoundTag();
                    o.putString("d", d);
                    o.putLong("a", Long.parseLong(ab[0]));
                    o.putLong("b", Long.parseLong(ab[1]));
                    ll.add(o);
                }));
            });
            t.put("liens", ll);
            return t;
        }
    }

    /**
     * Wires every handler to the NeoForge event bus. All of them share the static state below.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(NoelFete::onStarted);
        NeoForge.EVENT_BUS.addListener(NoelFete::onStopping);
        NeoForge.EVENT_BUS.addListener(NoelFete::onTick);
        NeoForge.EVENT_BUS.addListener(NoelFete::onChunkLoad);
        NeoForge.EVENT_BUS.addListener(NoelFete::onChunkUnload);
        NeoForge.EVENT_BUS.addListener(NoelFete::onPlace);
        NeoForge.EVENT_BUS.addListener(NoelFete::onBreak);
        NeoForge.EVENT_BUS.addListener(NoelFete::onCommands);
    }

    private static void onStarted(ServerStartedEvent e) {
        // One record for all dimensions, kept in the overworld's data storage; the dimension id
        // inside each entry tells the worlds apart.
        etat = e.getServer().overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(Etat::new, Etat::load, null), "dornetor_noel");
        // Computed before queueAll so the queued chunks are processed in the right direction from
        // the first tick.
        shown = wanted();
        queueAll(); // remet (ou range) ce qui est mémorisé dans les tronçons déjà chargés
    }

    /**
     * Drops the memory reference and all queue and loaded-chunk bookkeeping so that a later server
     * start begins empty. shown and tick are left as they are.
     */
    private static void onStopping(ServerStoppingEvent e) {
        etat = null;
        queue.clear();
        queued.clear();
        loaded.clear();
    }

    // ---- visible ou pas ----

    static boolean periode() {
        // Uses the named zone rather than the server's default zone. Month 12 on any day, or month
        // 1 up to day 6, is true; month 1 day 7 is false.
        LocalDate d = LocalDate.now(ZoneId.of("Europe/Paris"));
        return d.getMonthValue() == 12 || (d.getMonthValue() == 1 && d.getDayOfMonth() <= 6);
    }

    private static boolean wanted() {
        // With no state yet, this behaves as "auto" and follows the calendar only.
        String m = etat == null ? "auto" : etat.mode;
        return "on".equals(m) || ("auto".equals(m) && periode());
    }

    public static boolean shown() {
        return shown;
    }

    // ---- mémoire par tronçon ----

    private static String dim(Level lv) {
        // The dimension's resource location string is the outer key of both maps.
        return lv.dimension().location().toString();
    }

    /**
     * Turns a packed block position into the packed chunk position. Block coordinates are shifted
     * right by 4, so x = -1 gives chunk -1 and z = 17 gives chunk 1.
     */
    private static long chunkOf(long pos) {
        return ChunkPos.asLong(
                SectionPos.blockToSectionCoord(BlockPos.getX(pos)),
                SectionPos.blockToSectionCoord(BlockPos.getZ(pos)));
    }

    /**
     * Overwrites any state already noted at that position. Callers decide what counts as a
     * decoration, because this method stores whatever it is given.
     */
    static void record(Level lv, BlockPos p, BlockState st) {
        if (etat == null) {
            return;
        }
        etat.blocks.computeIfAbsent(dim(lv), k -> new HashMap<>())
                .computeIfAbsent(chunkOf(p.asLong()), k -> new HashMap<>()).put(p.asLong(), st);
        etat.setDirty();
    }

    /**
     * Leaves an empty per-chunk map behind. hasNotes treats an empty map as no notes, so such
     * chunks are not queued.
     */
    static void forget(Level lv, BlockPos p) {
        if (etat == null) {
            return;
        }
        Map<Long, BlockState> m = etat.blocks.getOrDefault(dim(lv), Map.of()).get(chunkOf(p.asLong()));
        if (m != null && m.remove(p.asLong()) != null) {
            etat.setDirty();
        }
    }

    static void recordLink(Level lv, BlockPos a, BlockPos b) {
        if (etat == null) {
            return;
        }
        // Ordering the two packed positions makes (a, b) and (b, a) produce the same key.
        long x = Math.min(a.asLong(), b.asLong());
        long y = Math.max(a.asLong(), b.asLong());
        long[] l = {x, y};
        Map<Long, Set<String>> byChunk = etat.links.computeIfAbsent(dim(lv), k -> new HashMap<>());
        // aux deux extrémités à la fois : on doit le retrouver en chargeant l'une comme en l'autre
        if (byChunk.computeIfAbsent(chunkOf(x), k -> new HashSet<>()).add(key(l))
                | byChunk.computeIfAbsent(chunkOf(y), k -> new HashSet<>()).add(key(l))) {
            etat.setDirty();
        }
    }

    /**
     * Uses the same ordering as recordLink and removes the key from both endpoint chunks. It marks
     * dirty only if either chunk actually held the key.
     */
    static void forgetLink(Level lv, BlockPos a, BlockPos b) {
        if (etat == null) {
            return;
        }
        long x = Math.min(a.asLong(), b.asLong());
        long y = Math.max(a.asLong(), b.asLong());
        String k = key(new long[]{x, y});
        Map<Long, Set<String>> byChunk = etat.links.getOrDefault(dim(lv), Map.of());
        boolean ch = false;
        for (long c : new long[]{chunkOf(x), chunkOf(y)}) {
            Set<String> s = byChunk.get(c);
            if (s != null) {
                ch |= s.remove(k);
            }
        }
        if (ch) {
            etat.setDirty();
        }
    }

    private static String key(long[] l) {
        return l[0] + ":" + l[1];
    }

    // ---- enregistrement à la pose comme à la casse ----

    private static void onPlace(BlockEvent.EntityPlaceEvent e) {
        // Ignores client-side levels and any state that Noel.isDeco rejects.
        if (!(e.getLevel() instanceof ServerLevel lv) || !Noel.isDeco(e.getPlacedBlock())) {
            return;
        }
        // Hidden decorations cannot be placed at all, so nothing is recorded while they are put
        // away.
        if (!shown) {
            // décorations rangées : on refuse la pose
            e.setCanceled(true);
            if (e.getEntity() instanceof Player p) {
                p.displayClientMessage(Component.literal(RANGE), true);
            }
            return;
        }
        // Records the placed state, then credits a ServerPlayer through Succes.add with key "noel"
        // and amount 1.
        record(lv, e.getPos(), e.getPlacedBlock());
        if (e.getEntity() instanceof ServerPlayer sp) {
            Succes.add(sp, "noel", 1L);
        }
    }

    /**
     * Breaking forgets the position whether decorations are shown or not, so apply() will not put
     * it back.
     */
    private static void onBreak(BlockEvent.BreakEvent e) {
        if (e.getLevel() instanceof ServerLevel lv && Noel.isDeco(e.getState())) {
            forget(lv, e.getPos());
        }
    }

    // ---- tronçons chargés : on les bascule quand ils arrivent ----

    /** Tronçon à traiter, pas avant le tick notBefore. */
    private record Job(ResourceKey<Level> dim, long chunk, int notBefore) {
    }

    /**
     * FIFO of chunks waiting for apply(). queued holds "dimension:chunk" strings so that a chunk
     * is in the queue at most once.
     */
    private static final ArrayDeque<Job> queue = new ArrayDeque<>();
    private static final Set<String> queued = new HashSet<>();

    /** Tronçons chargés par dimension, tenus à jour par les événements de chargement. */
    private static final Map<ResourceKey<Level>, LongOpenHashSet> loaded
            = new HashMap<>();

    /**
     * True when the chunk has at least one stored block or one link key in that dimension.
     */
    private static boolean hasNotes(ResourceKey<Level> d, long chunk) {
        if (etat == null) {
            return false;
        }
        String k = d.location().toString();
        Map<Long, BlockState> b = etat.blocks.getOrDefault(k, Map.of()).get(chunk);
        Set<String> l = etat.links.getOrDefault(k, Map.of()).get(chunk);
        return (b != null && !b.isEmpty()) || (l != null && !l.isEmpty());
    }

    /**
     * Only full LevelChunks are tracked. Every such chunk goes into loaded, even one with no
     * notes, so that queueAll and scan can reach it later.
     */
    private static void onChunkLoad(ChunkEvent.Load e) {
        if (!(e.getLevel() instanceof ServerLevel lv) || !(e.getChunk() instanceof LevelChunk ch)) {
            return;
        }
        long c = ch.getPos().toLong();
        loaded.computeIfAbsent(lv.dimension(), k -> new LongOpenHashSet()).add(c);
        // seuls les tronçons qui portent une note sont mis en file, au plus tôt dans 20 ticks
        if (hasNotes(lv.dimension(), c)) {
            // A freshly loaded chunk waits at least 20 ticks before apply() runs on it.
            queue(lv.dimension(), c, tick + 20);
        }
    }

    /**
     * A job already queued for this chunk stays in the queue; onTick skips it if the chunk is no
     * longer present.
     */
    private static void onChunkUnload(ChunkEvent.Unload e) {
        if (e.getLevel() instanceof ServerLevel lv) {
            LongOpenHashSet s = loaded.get(lv.dimension());
            if (s != null) {
                s.remove(e.getChunk().getPos().toLong());
            }
        }
    }

    /**
     * The add on queued doubles as the duplicate check. A chunk already waiting keeps its earlier
     * notBefore.
     */
    private static void queue(ResourceKey<Level> dim, long chunk, int notBefore) {
        if (queued.add(dim.location() + ":" + chunk)) {
            queue.add(new Job(dim, chunk, notBefore));
        }
    }

    /**
     * Uses the current tick, so chunks that are already loaded become eligible at once after a
     * visibility change.
     */
    private static void queueAll() {
        loaded.forEach((dim, set) -> set.forEach(c -> {
            if (hasNotes(dim, c)) {
                queue(dim, c, tick);
            }
        }));
    }

    private static void onTick(ServerTickEvent.Post e) {
        if (etat == null) {
            return;
        }
        MinecraftServer s = e.getServer();
        // The visibility is re-evaluated every 100 ticks, so a calendar change in auto mode takes
        // effect within that window and re-queues every loaded chunk with notes.
        if (++tick % 100 == 0) {
            boolean w = wanted();
            if (w != shown) {
                shown = w;
                LoggerFactory.getLogger("Noel").info("décorations de Noël : {}", w ? "posées" : "rangées");
                queueAll();
            }
        }
        // au plus 24 tronçons par tick
        for (int n = 0; n < 24 && !queue.isEmpty(); n++) {
            Job j = queue.poll();
            ServerLevel lv = s.getLevel(j.dim());
            // The dimension no longer exists, so the job is dropped and its key freed.
            if (lv == null) {
                queued.remove(j.dim().location() + ":" + j.chunk());
            } else if (tick < j.notBefore() || !lv.areEntitiesLoaded(j.chunk())) {
                // trop tôt ou entités pas encore chargées : on réessaie au plus tôt dans 10 ticks
                queue.add(new Job(j.dim(), j.chunk(), Math.max(j.notBefore(), tick + 10)));
            } else {
                // The key is freed before apply(), so a later load event can queue this chunk
                // again.
                queued.remove(j.dim().location() + ":" + j.chunk());
                ChunkPos cp = new ChunkPos(j.chunk());
                // déchargé entre-temps : on ne force pas, on applique au prochain chargement
                if (lv.getChunkSource().getChunkNow(cp.x, cp.z) != null) {
                    apply(lv, j.chunk());
                }
            }
        }
    }

    /**
     * When shown, a stored state is set only where the current block is air or replaceable,
     * differs from it and can survive there. When hidden, a block of the same type is swapped for
     * its fluid's legacy block, so a waterlogged decoration leaves water and a dry one leaves air.
     */
    private static void apply(ServerLevel lv, long chunk) {
        String d = dim(lv);
        Map<Long, BlockState> m = etat.blocks.getOrDefault(d, Map.of()).get(chunk);
        if (m != null) {
            for (var en : m.entrySet()) {
                BlockPos p = BlockPos.of(en.getKey());
                BlockState st = en.getValue();
                BlockState cur = lv.getBlockState(p);
                if (shown) {
                    // on ne pose que sur de l'air ou un bloc remplaçable, et si la décoration tient
                    if (!cur.equals(st) && (cur.isAir() || cur.canBeReplaced()) && st.canSurvive(lv, p)) {
                        lv.setBlock(p, st, Block.UPDATE_ALL);
                    }
                } else if (cur.getBlock() == st.getBlock()) {
                    lv.setBlock(p, cur.getFluidState().createLegacyBlock(), Block.UPDATE_ALL);
                }
            }
        }
        // puis les guirlandes, entre deux mâts remis
        Set<String> l = etat.links.getOrDefault(d, Map.of()).get(chunk);
        if (shown && l != null) {
            for (String k : l) {
                String[] ab = k.split(":");
                BlockPos a = BlockPos.of(Long.parseLong(ab[0]));
                BlockPos b = BlockPos.of(Long.parseLong(ab[1]));
                // l'autre extrémité pas encore chargée : le lien est mémorisé des deux côtés, il
                // sera retenté au chargement de l'autre tronçon
                if (!lv.isLoaded(a) || !lv.isLoaded(b)
                        || !lv.areEntitiesLoaded(chunkOf(a.asLong()))
                        || !lv.areEntitiesLoaded(chunkOf(b.asLong()))
                        || !GarlandKnot.isPost(lv.getBlockState(a))
                        || !GarlandKnot.isPost(lv.getBlockState(b))) {
                    continue;
                }
                // Each end gets a knot and points to the other, so the link exists from both
                // sides.
                GarlandKnot ka = GarlandKnot.getOrCreate(lv, a);
                GarlandKnot kb = GarlandKnot.getOrCreate(lv, b);
                ka.link(b);
                kb.link(a);
            }
        }
    }

    /**
     * Note chaque décoration des tronçons chargés et chaque guirlande tendue.
     *
     * @return {décorations notées, guirlandes notées}
     */
    private static int[] scan(MinecraftServer s) {
        // Fills the memory from what is already in the world, counting blocks and links as it
        // records them.
        int nb = 0;
        int nl = 0;
        for (ServerLevel lv : s.getAllLevels()) {
            // seulement les tronçons chargés, on n'en charge aucun
            LongOpenHashSet set = loaded.get(lv.dimension());
            if (set != null) {
                // Only chunks listed in loaded and still present through getChunkNow are read, so
                // the scan never loads a chunk.
                for (long c : set.toLongArray()) {
                    ChunkPos cp = new ChunkPos(c);
                    LevelChunk ch = lv.getChunkSource().getChunkNow(cp.x, cp.z);
                    if (ch == null) {
                        continue;
                    }
                    LevelChunkSection[] secs = ch.getSections();
                    for (int i = 0; i < secs.length; i++) {
                        var sec = secs[i];
                        // la palette dit d'avance si la section peut contenir une décoration
                        if (sec.hasOnlyAir() || !sec.maybeHas(Noel::isDeco)) {
                            continue;
                        }
                        // Turns the section index into its lowest block y; a section at section Y
                        // -4 starts at block y -64.
                        int by = SectionPos.sectionToBlockCoord(ch.getSectionYFromSectionIndex(i));
                        for (int y = 0; y < 16; y++) {
                            for (int z = 0; z < 16; z++) {
                                for (int x = 0; x < 16; x++) {
                                    BlockState st = sec.getBlockState(x, y, z);
                                    if (Noel.isDeco(st)) {
                                        record(lv, new BlockPos(cp.getMinBlockX() + x, by + y,
                                                cp.getMinBlockZ() + z), st);
                                        nb++;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // chaque lien est vu depuis ses deux nœuds, d'où la division par deux
            for (var k : lv.getEntities(EntityTypeTest
                    .forClass(GarlandKnot.class), (Predicate<GarlandKnot>) k -> k.isAlive())) {
                // recordLink ignores duplicates, so visiting a link from both knots stores it once
                // but counts it twice.
                for (BlockPos q : k.links()) {
                    recordLink(lv, k.blockPosition(), q);
                    nl++;
                }
            }
        }
        // The link count is halved because each link was counted once from each of its two knots.
        return new int[]{nb, nl / 2};
    }

    /**
     * Total number of stored block positions across all dimensions and chunks.
     */
    private static int count() {
        int n = 0;
        if (etat != null) {
            for (Map<Long, Map<Long, BlockState>> m : etat.blocks.values()) {
                for (Map<Long, BlockState> c : m.values()) {
                    n += c.size();
                }
            }
        }
        return n;
    }

    private static int countLinks() {
        // un lien est noté dans deux tronçons : on dédoublonne
        Set<String> all = new HashSet<>();
        if (etat != null) {
            for (Map<Long, Set<String>> m : etat.links.values()) {
                for (Set<String> c : m.values()) {
                    all.addAll(c);
                }
            }
        }
        return all.size();
    }

    // ---- réglage admin ----

    private static void onCommands(RegisterCommandsEvent e) {
        // /noel needs permission level 2. With no argument it prints a status line; "json" prints
        // the same data plus the queue length; "enregistrer" runs scan(); any other word is
        // treated as a mode.
        e.getDispatcher().register(Commands.literal("noel")
                .requires(c -> c.hasPermission(2))
                .executes(c -> {
                    c.getSource().sendSuccess(() -> Component.literal("Décorations de Noël : "
                            + (shown ? "posées" : "rangées")
                            + " · réglage " + (etat == null ? "?" : etat.mode)
                            + " · période " + (periode() ? "en cours" : "pas en cours")
                            + " (1er décembre → 6 janvier) · notées : " + count()
                            + " décorations, " + countLinks() + " guirlandes tendues"), false);
                    return 1;
                })
                .then(Commands.literal("json").executes(c -> {
                    // Hand-built JSON; "attente" is the number of jobs still waiting in the queue.
                    String j = "{\"mode\":\"" + (etat == null ? "auto" : etat.mode)
                            + "\",\"visible\":" + shown
                            + ",\"periode\":" + periode() + ",\"attente\":" + queue.size()
                            + ",\"blocs\":" + count() + ",\"guirlandes\":" + countLinks() + "}";
                    c.getSource().sendSuccess(() -> Component.literal(j), false);
                    return 1;
                }))
                .then(Commands.literal("enregistrer").executes(c -> {
                    // The result is broadcast to operators, because the success flag is true.
                    int[] r = scan(c.getSource().getServer());
                    c.getSource().sendSuccess(() -> Component.literal("Notées : " + r[0]
                            + " décorations et " + r[1] + " guirlandes tendues (tronçons chargés)"), true);
                    return 1;
                }))
                .then(Commands.argument("mode", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(List.of("auto", "on", "off"), b))
                        .executes(c -> {
                            // Lower-cased first, so "ON" is accepted. An unknown word, or no state
                            // yet, fails with return value 0.
                            String m = StringArgumentType.getString(c, "mode").toLowerCase(Locale.ROOT);
                            if (etat == null || !List.of("auto", "on", "off").contains(m)) {
                                c.getSource().sendFailure(Component.literal("Réglage inconnu : " + m + " (auto, on, off)"));
                                return 0;
                            }
                            etat.mode = m;
                            etat.setDirty();
                            // Applies the new mode at once instead of waiting for the 100-tick
                            // check, and re-queues loaded chunks only when visibility actually
                            // changes.
                            boolean w = wanted();
                            if (w != shown) {
                                shown = w;
                                queueAll();
                            }
                            c.getSource().sendSuccess(() -> Component.literal("Décorations de Noël : "
                                    + (w ? "posées" : "rangées")
                                    + ("auto".equals(m) ? " (calendrier)" : " (fixé)")), true);
                            return 1;
                        })));
    }
}
