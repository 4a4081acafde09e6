/*
 * Lets an admin reweight loot tables over the SurvieApi connection, and reports every table's
 * current contents back. Admin rows are fetched right after server start and every 30 s. Each
 * fetch swaps in a whole new immutable map, so readers always see either the old map or the new
 * one. The rows are applied from three places: the global loot modifier, container filling and mob
 * drop events. Separately, a catalog is built some time after start, and by command. One job is
 * queued per loot table, jobs are drained within a small time budget each tick, and each table is
 * sampled and summarized before the whole list is sent in one PUT.
 */
package com.dornetor.mod.server.survie;

import com.dornetor.mod.faille.FailleTheme;
import com.dornetor.mod.loot.Butin;
import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSet;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

import org.slf4j.Logger;

/**
 * <b>Butin externalisé — l'admin (projet survie) donne, le mod applique.</b>
 *
 * <p>L'admin peut pondérer le butin de n'importe quelle table de loot — celles du mod
 * (failles, donjons, îles) mais aussi les coffres de structure vanilla, les mobs, la pêche,
 * l'archéologie : tout ce qui est un LootTable.</p>
 *
 * <h3>Le modèle : une liste de lots pondérés en 0-100</h3>
 *
 * <pre>GET /loot/tables → [{ id, mode, rows: [{ item, chance, min, max }] }, …]</pre>
 *
 * <p>À chaque ouverture on parcourt les lignes, on lance la chance (de 0 à 100), et on tire
 * une quantité entière entre min et max. Une ligne écrite à 0,05 tombe une fois sur 2 000.</p>
 *
 * <p>Par défaut les lots s'ajoutent au loot d'origine de la table ; avec le champ
 * {@code mode} à {@code "replace"}, le butin d'origine est vidé d'abord.</p>
 *
 * <p>{@code /butin relire} + une relecture périodique ; réponse inexploitable → on garde ce
 * qu'on a.</p>
 *
 * <h3>Ce qu'on envoie, en retour</h3>
 *
 * <p>On publie le <b>catalogue</b> de tous les LootTables du serveur, après un court délai
 * (le temps que les registres soient prêts). Pour chacun, un échantillon de tirages résumé
 * en chances et quantités. Un peu de travail par tick : le serveur ne sent rien.</p>
 */
public final class SurvieLoot {

    private static final Logger LOG = LogUtils.getLogger();
    /**
     * Number of rolls per table when sampling, so one appearance in the catalog is worth 0.5
     * percentage points.
     */
    private static final int SAMPLES = 200;
    /**
     * Faille tiers run from 1 to this value inclusive when the catalog jobs are queued.
     */
    public static final int FAILLE_TIERS = 5;

    /** Un lot : un item, sa chance sur 100, et une quantité entre min et max. */
    public record Row(Item item, double chance, int min, int max) {}

    /** Une table : replace => on vide le butin d'origine d'abord, sinon on s'ajoute dessus. */
    public record Table(boolean replace, List<Row> rows) {}

    /** id de la table ("foxdeathmod:chests/faille_1", …) → sa liste de lots. */
    private static volatile Map<String, Table> TABLES = Map.of();

    /**
     * Only static members; no instances.
     */
    private SurvieLoot() {}

    /** Une table est-elle pilotée depuis l'admin ? */
    public static boolean has(String key) {
        // The null check must come first, because the immutable maps built by Map.of and
        // Map.copyOf throw on a null lookup.
        return key != null && TABLES.containsKey(key);
    }

    /** Applique la table {@code key} au butin listé. No-op si elle n'est pas pilotée. */
    public static void apply(String key, List<ItemStack> loot, RandomSource r) {
        // A null key is handled here for the same reason as in has: a lookup with null would throw
        // on the immutable map.
        var t = key == null ? null : TABLES.get(key);
        if (t == null) return;
        // In replace mode the original loot is removed before rolling, so only admin rows remain;
        // otherwise the rolled stacks are appended after the original loot.
        if (t.replace) loot.clear();
        roll(t, loot, r);
    }

    /**
     * Variante Butin : remplit les cases vides d'un conteneur au lieu d'une liste.
     */
    public static void applyContainer(String key, net.minecraft.world.Container c, RandomSource r) {
        var t = key == null ? null : TABLES.get(key);
        if (t == null) return;
        // Clearing first makes every slot count as free in the scan below.
        if (t.replace) c.clearContent();
        List<ItemStack> add = new ArrayList<>();
        roll(t, add, r);
        // Cases libres mélangées, le butin dessus — un coffre ne doit pas ranger en diagonale.
        List<Integer> free = new ArrayList<>();
        // Free slots are collected after any clearing, so original items keep their slots and only
        // empty ones receive loot.
        for (int i = 0; i < c.getContainerSize(); i++) if (c.getItem(i).isEmpty()) free.add(i);
        // Collections.shuffle needs a java.util.Random, so one is seeded from the given
        // RandomSource and the placement still follows that source.
        Collections.shuffle(free, new java.util.Random(r.nextLong()));
        int k = 0;
        for (ItemStack s : add) {
            // When there are more stacks than free slots, the stacks left over are not placed
            // anywhere.
            if (k >= free.size()) break;
            c.setItem(free.get(k++), s);
        }
        // Marks the container as modified after the slots were written directly.
        c.setChanged();
    }

    /** Tire chaque ligne dans {@code out}. */
    private static void roll(Table t, List<ItemStack> out, RandomSource r) {
        for (Row row : t.rows) {
            // nextDouble()*100 lies in [0,100), so a chance of 100 always passes and 0 never does.
            // A chance of 0.05 passes for values below 0.05, which is 1 time in 2000.
            if (r.nextDouble() * 100.0 >= row.chance) continue;
            // Gives a count uniform over min..max inclusive. For example, min 2 and max 5 call
            // nextInt(4), which yields 0..3, so the count is 2..5. When max equals min, no random
            // number is drawn.
            int n = row.min + (row.max > row.min ? r.nextInt(row.max - row.min + 1) : 0);
            // Par paquets d'un stack au plus.
            int max = Math.max(1, row.item.getDefaultMaxStackSize());
            // Splits the count into stacks. For example, 150 of an item that stacks to 64 becomes
            // stacks of 64, 64 and 22.
            while (n > 0) {
                int c = Math.min(n, max);
                out.add(new ItemStack(row.item, c));
                n -= c;
            }
        }
    }

    /**
     * Mobs du mod : leur table foxdeathmod:mob/&lt;type&gt; s'applique à leurs drops.
     * Les mobs des autres espaces de noms ne sont pas touchés ici.
     */
    public static void onDrops(net.neoforged.neoforge.event.entity.living.LivingDropsEvent e) {
        var en = e.getEntity();
        // Drops are only changed on the logical server.
        if (en.level().isClientSide) return;
        var id = BuiltInRegistries.ENTITY_TYPE.getKey(en.getType());
        // Only entity types registered under the foxdeathmod namespace are looked up, under the
        // key foxdeathmod:mob/<path>.
        if (!"foxdeathmod".equals(id.getNamespace())) return;
        var t = TABLES.get("foxdeathmod:mob/" + id.getPath());
        if (t == null) return;
        // In replace mode the entity's own drops are removed before the admin rows are added.
        if (t.replace) e.getDrops().clear();
        List<ItemStack> add = new ArrayList<>();
        roll(t, add, en.getRandom());
        for (ItemStack s : add) {
            var it = new net.minecraft.world.entity.item.ItemEntity(
                    en.level(), en.getX(), en.getY() + 0.5, en.getZ(), s);
            // Gives the new item entity the default pickup delay.
            it.setDefaultPickUpDelay();
            e.getDrops().add(it);
        }
    }

    /**
     * Set by onServerStarted; until then the tick handler does nothing.
     */
    private static net.minecraft.server.MinecraftServer server;

    /** Premier catalogue : peu après le démarrage, le temps que tout soit enregistré. */
    private static int startTick = -1;

    public static void onServerStarted(net.neoforged.neoforge.event.server.ServerStartedEvent e) {
        server = e.getServer();
        startTick = server.getTickCount();
        // Loads admin tables right away, without waiting for the first periodic pull.
        pull(); // première lecture tout de suite
    }

    public static void onServerTick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post e) {
        if (server == null) return;
        int t = server.getTickCount();
        // Fires at ticks 300, 900, 1500 and so on: once every 600 ticks, which is 30 s at 20 ticks
        // per second.
        if (t % 600 == 300) pull(); // toutes les 30 s
        // The test is an equality, so the automatic catalog starts exactly once, 400 ticks (20 s)
        // after start.
        if (startTick >= 0 && t - startTick == 400) startCatalog(); // ~20 s, tout est chargé
        // Runs every tick and returns at once when the queue is empty.
        catalogStep();
    }

    /** GET /loot/tables : remplace TABLES si la réponse est exploitable, sinon on garde. */
    private static void pull() {
        // With the API disabled, no request is made and TABLES keeps its current content.
        if (!SurvieApi.enabled()) return;
        SurvieApi.call("GET", "/loot/tables", null).thenAccept(r -> {
            // A failed response, or a body that is not an array, leaves TABLES unchanged. An empty
            // array is accepted and clears every table.
            if (!r.ok() || r.body() == null || !r.body().isJsonArray()) return;
            Map<String, Table> m = new HashMap<>();
            for (var el : r.body().getAsJsonArray()) {
                // A table whose fields are missing or of the wrong type throws here. It is logged
                // and left out, and the other tables still load. One bad row drops its whole
                // table.
                try {
                    var o = el.getAsJsonObject();
                    List<Row> rows = new ArrayList<>();
                    for (var re : o.getAsJsonArray("rows")) {
                        var ro = re.getAsJsonObject();
                        var item = BuiltInRegistries.ITEM
                                .getOptional(ResourceLocation.tryParse(ro.get("item").getAsString()))
                                .orElse(null);
                        // A row naming an item that is not in the registry is skipped, and its
                        // table still loads.
                        if (item == null) continue; // item inconnu : ligne ignorée
                        // Values are clamped: min is held to 1..6400, max is at least min and capped
                        // at 6400, and chance is held to 0..100. For example, min 0, max -3 and
                        // chance 150 become 1, 1 and 100.
                        int min = Math.min(64 * 100, Math.max(1, ro.get("min").getAsInt()));
                        int max = Math.max(min, ro.get("max").getAsInt());
                        rows.add(new Row(item,
                                Math.max(0, Math.min(100, ro.get("chance").getAsDouble())),
                                min, Math.min(max, 64 * 100)));
                    }
                    // If two entries share an id, the later one overwrites the earlier. The rows
                    // are frozen with List.copyOf.
                    m.put(o.get("id").getAsString(),
                            new Table("replace".equals(o.get("mode").getAsString()), List.copyOf(rows)));
                } catch (RuntimeException ex) {
                    LOG.warn("[Butin] table illisible : {}", ex.toString());
                }
            }
            int before = TABLES.size();
            // The new map replaces the old one in a single volatile write, and Map.copyOf makes it
            // immutable.
            TABLES = Map.copyOf(m);
            // A log line is written only when the number of tables changes, so a reload with
            // different rows but the same count stays silent.
            if (m.size() != before) LOG.info("[Butin] {} table(s) réglée(s) depuis l'admin", m.size());
        });
    }

    // ===== Catalogue =====

    private record Job(String id, String category, String label, Supplier<List<ItemStack>[]> sampler) {}

    /** File des tables à décrire. */
    private static final ArrayDeque<Job> JOBS = new ArrayDeque<>();
    /**
     * Catalog entries built by catalogStep. It is cleared only by startCatalog and still holds the
     * last catalog after it is sent.
     */
    private static final List<Map<String, Object>> CATALOG = new ArrayList<>();

    /**
     * Contexte générique : TOUS les paramètres facultatifs. Chaque table ne lit que les
     * siens, le reste est ignoré.
     */
    private static final LootContextParamSet ANY = LootContextParamSet.builder()
            .optional(LootContextParams.ORIGIN)
            .optional(LootContextParams.THIS_ENTITY)
            .optional(LootContextParams.DAMAGE_SOURCE)
            .optional(LootContextParams.ATTACKING_ENTITY)
            .optional(LootContextParams.DIRECT_ATTACKING_ENTITY)
            .optional(LootContextParams.LAST_DAMAGE_PLAYER)
            .optional(LootContextParams.TOOL)
            .build();

    /**
     * Checks run in order, so the more specific prefixes win. foxdeathmod:gameplay/dungeon_boss
     * becomes donjons rather than mobs_mod, and minecraft:chests/village/... becomes villages
     * before the general chests/ rule gives structures.
     */
    private static String category(ResourceLocation id) {
        String p = id.getPath();
        if (id.getNamespace().equals("foxdeathmod")) {
            if (p.startsWith("chests/faille_")) return "failles";
            if (p.startsWith("chests/dungeon_") || p.equals("gameplay/dungeon_boss")) return "donjons";
            if (p.startsWith("chests/ile_")) return "villages";
            if (p.startsWith("gameplay/")) return "mobs_mod";
        }
        if (p.startsWith("chests/village/")) return "villages";
        if (p.startsWith("chests/")) return "structures";
        if (p.startsWith("entities/")) return "mobs";
        if (p.startsWith("gameplay/fishing")) return "peche";
        if (p.startsWith("archaeology/")) return "archeologie";
        return "autres";
    }

    private static void startCatalog() {
        if (!SurvieApi.enabled()) return;
        // Clearing both lists lets the command restart a catalog, even while one is still running.
        JOBS.clear();
        CATALOG.clear();
        var lv = server.overworld();
        var reg = server.reloadableRegistries();
        // Sorting by the full id string gives the same job order on every run.
        List<ResourceLocation> ids = new ArrayList<>(reg.getKeys(Registries.LOOT_TABLE));
        ids.sort(Comparator.comparing(ResourceLocation::toString));
        for (var id : ids) {
            // Tables de blocs : hors catalogue.
            if (id.getPath().startsWith("blocks/")) continue;
            // Nos tables foxdeathmod:butin/* : hors catalogue.
            if (id.getNamespace().equals("foxdeathmod") && id.getPath().startsWith("butin/")) continue;
            var key = ResourceKey.create(Registries.LOOT_TABLE, id);
            String label = "";
            EntityType<?> type = null;
            if (id.getPath().startsWith("entities/")) {
                String rest = id.getPath().substring("entities/".length());
                // For a path like entities/sheep/white, the base is sheep and the label becomes
                // the type's name followed by (white). If the type is not found, the label stays
                // empty and no entity parameters are given.
                String base = rest.contains("/") ? rest.substring(0, rest.indexOf('/')) : rest;
                type = BuiltInRegistries.ENTITY_TYPE
                        .getOptional(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), base))
                        .orElse(null);
                if (type != null) label = type.getDescription().getString()
                        + (rest.contains("/") ? " (" + rest.substring(rest.indexOf('/') + 1) + ")" : "");
            }
            // Copied into an effectively final local so the lambda can capture it.
            var t = type;
            // The table lookup and the sampling are deferred inside the supplier, so they only
            // happen when catalogStep reaches the job.
            JOBS.add(new Job(id.toString(), category(id), label,
                    () -> sample(lv, reg.getLootTable(key), t)));
        }

        // Failles : chaque thème et chaque tier échantillonnent la table de butin de ce tier.
        for (String theme : java.util.List.of("ruines", "fonderie", "gel")) {
            var ft = FailleTheme.of(theme);
            for (int tier = 1; tier <= FAILLE_TIERS; tier++) {
                var base = Butin.faille(tier);
                JOBS.add(new Job("foxdeathmod:faille/" + theme + "/t" + tier, "failles",
                        ft.upperTitle() + " · tier " + tier,
                        () -> sample(lv, reg.getLootTable(base), null)));
            }
        }
        // Les mobs du mod (hors MISC) : annoncés sans échantillon.
        for (var type : BuiltInRegistries.ENTITY_TYPE) {
            var id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
            if (!id.getNamespace().equals("foxdeathmod")) continue;
            // MISC entity types are left out. The other mod types are listed without a sampler, so
            // their entries have empty defaults and code set to true.
            if (type.getCategory() == net.minecraft.world.entity.MobCategory.MISC) continue;
            JOBS.add(new Job("foxdeathmod:mob/" + id.getPath(), "mobs_mod", type.getDescription().getString(), null));
        }
        LOG.info("[Butin] catalogue : {} tables à décrire", JOBS.size());
    }

    /**
     * Un peu de travail par tick (10 ms au plus), pas tout d'un coup : mille tables dans un
     * seul tick, c'est une pause de plusieurs secondes.
     */
    private static void catalogStep() {
        if (JOBS.isEmpty()) return;
        long t0 = System.nanoTime();
        // The budget is 10,000,000 ns, which is 10 ms. Because t0 was just read, the first job in
        // a tick always runs.
        while (!JOBS.isEmpty() && System.nanoTime() - t0 < 10_000_000L) {
            Job j = JOBS.poll();
            List<Map<String, Object>> defaults = new ArrayList<>();
            if (j.sampler != null) {
                try {
                    // If sampling throws, the job still produces an entry, with an empty defaults
                    // list.
                    defaults = summarize(j.sampler.get());
                } catch (RuntimeException ex) {
                    LOG.debug("[Butin] {} : {}", j.id, ex.toString());
                }
            }
            Map<String, Object> m = new java.util.LinkedHashMap<>();
            m.put("id", j.id);
            m.put("category", j.category);
            m.put("label", j.label);
            m.put("defaults", defaults);
            m.put("code", j.sampler == null);
            CATALOG.add(m);
        }
        // The PUT happens in the tick that empties the queue. Later ticks return at the first
        // check, so the catalog is sent only once per start.
        if (JOBS.isEmpty()) {
            // A copy of CATALOG is sent.
            SurvieApi.write("PUT", "/loot/catalog", SurvieApi.obj("tables", new ArrayList<>(CATALOG)));
            LOG.info("[Butin] catalogue envoyé : {} tables", CATALOG.size());
        }
    }

    /**
     * {@link #SAMPLES} lancers d'une table. Un mob reçoit ses paramètres (victime, origine,
     * dégâts d'un joueur factice).
     */
    private static List<ItemStack>[] sample(net.minecraft.server.level.ServerLevel lv,
                                            LootTable table, EntityType<?> type) {
        LootParams.Builder b = new LootParams.Builder(lv);
        net.minecraft.world.entity.Entity victim = null;
        // Entity parameters are only supplied when the job came from an entities/ table whose type
        // was found.
        if (type != null) {
            try {
                victim = type.create(lv);
            } catch (RuntimeException ignored) {
                // Certains types ne se créent pas hors partie — on retombe sur les paramètres seuls.
            }
            // The fake player acts as killer, so loot conditions that require a player kill can
            // pass.
            var killer = net.neoforged.neoforge.common.util.FakePlayerFactory.getMinecraft(lv);
            if (victim != null) {
                victim.setPos(net.minecraft.world.phys.Vec3.ZERO);
                b.withParameter(LootContextParams.THIS_ENTITY, victim);
                b.withParameter(LootContextParams.ORIGIN, net.minecraft.world.phys.Vec3.ZERO);
            }
            // The damage and killer parameters are set even when the victim could not be created.
            b.withParameter(LootContextParams.DAMAGE_SOURCE, lv.damageSources().playerAttack(killer));
            b.withParameter(LootContextParams.ATTACKING_ENTITY, killer);
            b.withParameter(LootContextParams.LAST_DAMAGE_PLAYER, killer);
        }
        // Building against ANY, where every parameter is optional, accepts whatever subset was
        // provided above.
        var params = b.create(ANY);

        @SuppressWarnings("unchecked")
        List<ItemStack>[] out = new List[SAMPLES];
        for (int i = 0; i < SAMPLES; i++) {
            List<ItemStack> l = new ArrayList<>();
            // Each roll gets its own list, so summarize can count how many rolls contain each
            // item.
            table.getRandomItemsRaw(params, l::add);
            out[i] = l;
        }
        // The temporary victim entity is discarded once sampling is done.
        if (victim != null) victim.discard();
        return out;
    }

    /**
     * Within each roll, stacks of the same item are added up first. Each item then records the
     * number of rolls it appeared in, plus the smallest and largest per-roll total.
     */
    private static List<Map<String, Object>> summarize(List<ItemStack>[] rolls) {
        Map<String, int[]> stat = new java.util.LinkedHashMap<>(); // count, min, max
        for (var roll : rolls) {
            Map<String, Integer> sum = new HashMap<>();
            for (ItemStack s : roll)
                if (!s.isEmpty())
                    sum.merge(BuiltInRegistries.ITEM.getKey(s.getItem()).toString(), s.getCount(), Integer::sum);
            sum.forEach((id, n) -> {
                // min starts at Integer.MAX_VALUE so the first total always replaces it.
                int[] st = stat.computeIfAbsent(id, k -> new int[]{0, Integer.MAX_VALUE, 0});
                st[0]++;
                st[1] = Math.min(st[1], n);
                st[2] = Math.max(st[2], n);
            });
        }
        List<Map<String, Object>> out = new ArrayList<>();
        stat.forEach((id, st) -> {
            Map<String, Object> m = new java.util.LinkedHashMap<>();
            m.put("item", id);
            // The result is a percentage with one decimal. For example, an item seen in 37 of 200
            // rolls gives 37*1000/200 = 185, rounded to 185, then divided by 10 to give 18.5.
            m.put("chance", Math.round(st[0] * 1000.0 / rolls.length) / 10.0);
            m.put("min", st[1]);
            m.put("max", st[2]);
            out.add(m);
        });
        // Sorted by chance, highest first. List.sort is stable, so items with equal chance keep
        // their first-seen order.
        out.sort((a, b) -> Double.compare((double) b.get("chance"), (double) a.get("chance")));
        return out;
    }

    public static void registerCommands(net.neoforged.neoforge.event.RegisterCommandsEvent e) {
        e.getDispatcher().register(Commands.literal("butin")
                .requires(s -> s.hasPermission(2))
                .then(Commands.literal("catalogue").executes(c -> {
                    // Restarts the catalog from scratch. If the API is disabled, startCatalog
                    // returns before touching the queue.
                    startCatalog();
                    c.getSource().sendSuccess(() -> Component.literal(
                            "Butin : " + JOBS.size() + " tables à décrire, envoi à l'admin dans quelques secondes."), false);
                    return 1;
                }))
                .then(Commands.literal("relire").executes(c -> {
                    // pull is asynchronous, so the count shown is from before the new response
                    // arrives.
                    pull();
                    c.getSource().sendSuccess(() -> Component.literal(
                            "Butin : réglages relus (" + TABLES.size() + " tables réglées avant)."), false);
                    return 1;
                })));
    }

    // ===== L'injecteur =====

    public static final net.neoforged.neoforge.registries.DeferredRegister<
            com.mojang.serialization.MapCodec<? extends net.neoforged.neoforge.common.loot.IGlobalLootModifier>>
            SERIALIZERS = net.neoforged.neoforge.registries.DeferredRegister.create(
                    net.neoforged.neoforge.registries.NeoForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS,
                    "foxdeathmod");

    /**
     * Registers the codec under foxdeathmod:admin_loot, the serializer that loot modifier JSON
     * refers to.
     */
    public static final java.util.function.Supplier<
            com.mojang.serialization.MapCodec<Modifier>> ADMIN_LOOT =
            SERIALIZERS.register("admin_loot", () -> Modifier.CODEC);

    /**
     * Must be given the mod event bus, or the serializer is never registered.
     */
    public static void register(net.neoforged.bus.api.IEventBus bus) {
        SERIALIZERS.register(bus);
    }

    /**
     * A global loot modifier that forwards every table it runs on to SurvieLoot.apply.
     */
    public static final class Modifier extends net.neoforged.neoforge.common.loot.LootModifier {

        /**
         * Only the base conditions are encoded; the modifier carries no fields of its own.
         */
        public static final com.mojang.serialization.MapCodec<Modifier> CODEC =
                com.mojang.serialization.codecs.RecordCodecBuilder.mapCodec(i -> codecStart(i)
                        .apply(i, Modifier::new));

        public Modifier(net.minecraft.world.level.storage.loot.predicates.LootItemCondition[] conditions) {
            super(conditions);
        }

        @Override
        protected it.unimi.dsi.fastutil.objects.ObjectArrayList<ItemStack> doApply(
                it.unimi.dsi.fastutil.objects.ObjectArrayList<ItemStack> loot, LootContext ctx) {
            // The queried table id in namespace:path form is the key looked up in TABLES. Tables
            // that are not piloted are returned unchanged.
            SurvieLoot.apply(ctx.getQueriedLootTableId().toString(), loot, ctx.getRandom());
            return loot;
        }

        @Override
        public com.mojang.serialization.MapCodec<? extends net.neoforged.neoforge.common.loot.IGlobalLootModifier>
                codec() {
            // Returns the codec registered as admin_loot.
            return CODEC;
        }
    }
}
