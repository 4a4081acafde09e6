/*
 * Tracks each player's experience in eleven jobs, turns it into levels 1 to 50 and keeps the
 * client's skills tab up to date. Block breaks, the ServerBridge listener and the admin command
 * all feed XP; normal gains go through add(), which scales the amount down, updates the in-memory
 * map, marks the pair in changed and sends progress or a level-up toast. onServerStarted must run
 * first: it stores the server, registers the bridge listener and loads saved totals. The tick
 * handler then pushes changed totals through flush() every 600 ticks. passives() builds the unlock
 * list used by both the level-up toast and the full sync sent at login.
 */
package com.dornetor.mod.server.survie;

import com.dornetor.mod.FoxBlocks;
import com.dornetor.mod.bridge.ServerBridge;
import com.dornetor.mod.farming.CookingRecipes;
import com.dornetor.mod.farming.CropKind;
import com.dornetor.mod.farming.RecipeBook;
import com.dornetor.mod.item.EvolutiveTools;
import com.dornetor.mod.item.JobXpBooster;
import com.dornetor.mod.story.StoryNet;
import com.dornetor.mod.succes.Succes;
import com.dornetor.mod.talent.JobTalents;
import com.dornetor.mod.talent.TalentCatalog;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Métiers : chaque métier a une progression en XP propre et ses sources d'XP.
 * Les montants sont chargés et sauvegardés via SurvieApi ; les modifications
 * partent toutes les 30 s.
 */
public final class SurvieJobs {

    private SurvieJobs() {}

    /**
     * The id is the key used in saved rows, in "uuid|job" keys, in client payloads and as the
     * /metier argument, so changing one makes saved rows with the old id be skipped at load. color
     * is an RGB int sent to the client, icon is an item id string, and sources are the display
     * lines sent in the sync.
     */
    public enum Job {
        MINING("mining", "Minage", 0xE0B04A, "minecraft:iron_pickaxe",
                List.of("Casser de la pierre et des minerais", "Les minerais rares rapportent bien plus")),
        WOODCUTTING("woodcutting", "Bûcheronnage", 0x7BD88F, "minecraft:iron_axe",
                List.of("Abattre des arbres, bûche par bûche")),
        DIGGING("digging", "Fouille", 0xC9A15A, "minecraft:iron_shovel",
                List.of("Creuser la terre, le sable, le gravier et l'argile",
                        "Déterrer les trésors des cartes du cartographe (les cartes rares demandent du niveau)")),
        FARMING("farming", "Agriculture", 0x5FB043, "foxdeathmod:tomato",
                List.of("Planter et récolter des cultures mûres", "Fusionner des graines sur l'établi")),
        COOKING("cooking", "Cuisine", 0xF08A4B, "foxdeathmod:tomato_soup",
                List.of("Cuisiner à la table de cuisine", "Les recettes difficiles rapportent plus")),
        SMITHING("smithing", "Forgeron", 0xD98A4E, "foxdeathmod:steel_plate",
                List.of("Couler la fonte et l'acier, faire les alliages",
                        "Tremper, purifier, forger plaques, armures et kits")),
        TAILORING("tailoring", "Tailleur", 0xB07FE0, "foxdeathmod:magic_cloth_t1",
                List.of("Filer, tisser, renforcer et infuser les étoffes",
                        "Coudre les armures de Mage et de Prêtre, les kits")),
        LEATHERWORKING("leatherworking", "Travail du cuir", 0xB07A4A, "foxdeathmod:tanned_leather_t1",
                List.of("Sécher, tanner, corroyer les peaux, stratifier les écailles",
                        "Coudre les armures de Voleur et d'Archer, les kits")),
        HERBALISM("herbalism", "Herboriste", 0x7FC46A, "foxdeathmod:heart_flower",
                List.of("Incuber les fruits, faire pousser en serre, préparer les extraits",
                        "Distiller potions, flasques (T2) et élixirs (T3)")),
        WOODWORKING("woodworking", "Menuisier", 0xC8955A, "foxdeathmod:carpenter_bench",
                List.of("Scier les bûches en planches et en poutres, sécher le bois",
                        "Tailler les pièces de construction à l'établi")),
        ENGINEERING("engineering", "Ingénieur", 0x9FB3C8, "foxdeathmod:machine_gear",
                List.of("Tréfiler, usiner et assembler les composants",
                        "Kits d'amélioration, gadgets, pièces navales, vapeur"));
        public final String id;
        public final String name;
        public final String icon;
        public final int color;
        public final List<String> sources;

        Job(String id, String name, int color, String icon, List<String> sources) {
            this.id = id;
            this.name = name;
            this.color = color;
            this.icon = icon;
            this.sources = sources;
        }

        /**
         * Linear scan over the values. An unknown id returns null, which callers turn into level
         * 0, a raw-name fallback, a skipped saved row or a command failure.
         */
        static Job byId(String id) {
            for (Job j : values()) if (j.id.equals(id)) return j;
            return null;
        }
    }

    /* 5 raretés des outils évolutifs. */
    private static final String[] TOOL_RARITY = {"Commun", "Peu commun", "Rare", "Épique", "Légendaire"};

    /**
     * t is the zero-based tool tier 0..4 and indexes roman. Solidité starts at tier 1 and caps at
     * III, and Fortune is added only for pickaxes from tier 2. For example, t=3 with a pickaxe
     * gives "Efficacité IV, Solidité III, Fortune II".
     */
    private static String toolPerks(int t, boolean pickaxe) {
        String[] roman = {"I", "II", "III", "IV", "V"};
        StringBuilder sb = new StringBuilder("Efficacité " + roman[t]);
        if (t >= 1) sb.append(", Solidité ").append(roman[Math.min(2, t - 1)]);
        if (t >= 2 && pickaxe) sb.append(", Fortune ").append(roman[t - 2]);
        if (t >= 4) sb.append(", Raccommodage, résiste au feu");
        return sb.toString();
    }

    private static String itemId(net.minecraft.world.item.Item i) {
        return net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(i).toString();
    }

    /** Passifs d'un métier posés sur ses jalons de niveau : {niveau, texte, icône, tier d'outil}. */
    static List<Object[]> passives(Job j) {
        // Each entry is {level, text, icon, tier}. tier is 1..5 only for evolutive-tool entries
        // and 0 otherwise. sync() and add() cast these positions directly, so the order and types
        // must be kept.
        List<Object[]> out = new ArrayList<>();
        // outil évolutif d'abord (niv. 10/20/30/40/50)
        String tool = switch (j) {
            case MINING -> "Pioche";
            case WOODCUTTING -> "Hache";
            case DIGGING -> "Pelle";
            case FARMING -> "Houe";
            default -> null;
        };
        String toolIcon = switch (j) {
            case MINING -> "foxdeathmod:evo_pickaxe";
            case WOODCUTTING -> "foxdeathmod:evo_axe";
            case DIGGING -> "foxdeathmod:evo_shovel";
            case FARMING -> "foxdeathmod:evo_hoe";
            default -> "";
        };
        if (tool != null) {
            // t=0..4 yields levels 10..50 and tiers 1..5. For example, t=2 on MINING gives level
            // 30, "Pioche Rare · Efficacité III, Solidité II, Fortune I".
            for (int t = 0; t < 5; t++)
                out.add(new Object[]{(t + 1) * 10,
                        tool + " " + TOOL_RARITY[t] + " · " + toolPerks(t, j == Job.MINING), toolIcon, t + 1});
        }
        if (j == Job.FARMING) {
            // q=2..5 places the star-quality unlocks at levels 10, 20, 30 and 40.
            for (int q = 2; q <= 5; q++)
                out.add(new Object[]{(q - 1) * 10,
                        "Graines et produits de qualité " + "★".repeat(q) + " (fusion sur l'établi)",
                        "foxdeathmod:fusion_altar", 0});
            for (CropKind k : CropKind.values()) {
                int lvl = k.unlockLevel();
                // Forms that fall to the default case give an empty string, and the text is then
                // written without parentheses.
                String form = switch (k.form) {
                    case VINE -> "vigne, sur une treille";
                    case BUSH -> "buisson";
                    case GOURD -> "courge";
                    case TUBER -> "tubercule, à la houe";
                    case SHRUB -> "arbuste fruitier";
                    case AQUATIC -> "dans l'eau";
                    case SHADOW -> "dans le noir, sur de l'humus";
                    case CACTUS -> "cactus, sur du sable";
                    default -> "";
                };
                out.add(new Object[]{lvl, "Culture : " + k.plantName + (form.isEmpty() ? "" : " (" + form + ")"),
                        itemId(k.produce()), 0});
            }
        }
        if (j == Job.COOKING) {
            // Cooking texts have the form "name — effect". The level-up toast cuts everything from
            // " — " onward, so only the name shows there, while the sync keeps the full text.
            for (var r : CookingRecipes.ALL) {
                int tier = CookingRecipes.tier(r.id());
                out.add(new Object[]{CookingRecipes.level(r.id()),
                        "Recette T" + tier + " : " + r.name() + " — " + r.effect(),
                        itemId(r.result().get()), 0});
            }
        }
        if (j == Job.TAILORING || j == Job.LEATHERWORKING) {
            // 10 déblocages par tier, un par niveau (T1 1-10 / T2 11-20 / T3 21-30).
            String[] steps = j == Job.TAILORING
                    ? new String[]{"Machines du tier, traitement des fibres, casque textile, kit de réparation",
                            "Sac universel", "Bottes textiles", "Bandage classique", "Jambières textiles",
                            "Bandage de Protection", "Plastron textile", "Bandage de Célérité",
                            "Bandage de Purification", "Maîtrise du tier : −5 % sur une machine du tier"}
                    : new String[]{"Machines du tier, matériaux, casque léger, kit de réparation",
                            "Ceinture de potions", "Bottes légères", "Carquois", "Jambières légères",
                            "Sacoche de métier", "Plastron léger", "Carquois amélioré (+1 stack de flèches)",
                            "Sacoche améliorée (+2 cases)", "Maîtrise du tier : −5 % sur une machine du tier"};
            // The level is t×10+i+1; for example, the T2 step at index 3 unlocks at level 14, and
            // the tenth step of each tier lands on 10, 20 or 30.
            for (int t = 0; t < 3; t++)
                for (int i = 0; i < 10; i++)
                    out.add(new Object[]{t * 10 + i + 1, "T" + (t + 1) + " · " + steps[i], j.icon, 0});
        }
        if (j == Job.SMITHING) {
            // machines de chaque tier aux niv. 1, 11, 21, puis maîtrise du tier aux niv. 10, 20, 30.
            out.add(new Object[]{1, "T1 · Haut-fourneau, convertisseur, soufflerie : fonte, acier, plaques, armures lourdes", j.icon, 0});
            out.add(new Object[]{11, "T2 · Bac de trempe : acier au manganèse, plaques trempées, armures", j.icon, 0});
            out.add(new Object[]{21, "T3 · Générateur, câbles, électrolyseur : électrum, plaques, armures", j.icon, 0});
            for (int t = 1; t <= 3; t++)
                out.add(new Object[]{t * 10, "T" + t + " · Maîtrise du tier : −5 % sur la machine du tier", j.icon, 0});
        }
        if (j == Job.HERBALISM) {
            out.add(new Object[]{1, "T1 · Incubateur, serre, préparateur, alambic : potions", j.icon, 0});
            out.add(new Object[]{11, "T2 · Machine à flasques : mélanges de 2 à 3 espèces", j.icon, 0});
            out.add(new Object[]{21, "T3 · Athanor : élixirs de 4 à 5 espèces", j.icon, 0});
        }
        // List.sort is stable, so entries that share a level keep their insertion order, with tool
        // entries first.
        out.sort(java.util.Comparator.comparingInt(o -> (int) o[0]));
        return out;
    }

    public static final int MAX_LEVEL = 50;

    /** Multiplicateur global de l'XP requise par niveau (+30 %). */
    //Augmentation JobXP
    public static final double XP_FACTOR = 1.3;
    /** Ralentissement du gain : chaque ajout ne crédite qu'un cinquième de l'XP,
     *  le reste étant conservé en dixièmes. */
    static final long XP_SLOW = 5;

    /** XP pour passer du niveau au niveau+1 sur la courbe standard : (50 + 30 × niveau) × XP_FACTOR. */
    public static long need(int level) {
        // need(1) = round(80 × 1.3) = 104 and need(2) = round(110 × 1.3) = 143, so each level
        // costs 39 more than the previous one.
        return Math.round((50L + 30L * level) * XP_FACTOR);
    }

    /** Métiers à paliers : besoin fixe par tranche de 10 niveaux au lieu de la rampe standard. */
    public static boolean tiered(Job j) {
        // These five jobs use need(Job, int)'s flat steps; every other job uses the standard ramp.
        return j == Job.SMITHING || j == Job.TAILORING || j == Job.LEATHERWORKING || j == Job.WOODWORKING || j == Job.HERBALISM;
    }

    /** XP pour passer du niveau au niveau+1 : palier fixe pour les métiers à paliers,
     *  sinon la rampe standard. */
    public static long need(Job j, int level) {
        if (!tiered(j)) return need(level);
        // Levels 1–10 cost 1248 each, 11–20 cost 3120 each, and 21 and up cost 4680 each. Reaching
        // level 11 therefore takes 10 × 1248 = 12480 XP.
        return Math.round((level <= 10 ? 960L : level <= 20 ? 2400L : 3600L) * XP_FACTOR);
    }

    /** Niveau (1..50) pour un montant total d'XP donné dans un métier donné. */
    public static int levelOf(Job j, long xp) {
        // Subtracts each level's cost from the total until the rest is too small. For example, 200
        // XP on a standard job gives 200 − 104 = 96, which is below 143, so the result is level 2.
        // The loop stops at 50, so any surplus has no effect on the level.
        int lvl = 1;
        while (lvl < MAX_LEVEL && xp >= need(j, lvl)) {
            xp -= need(j, lvl);
            lvl++;
        }
        return lvl;
    }

    /**
     * Same walk as levelOf, but returns the XP left inside the current level: 96 in the example
     * above. At level 50 it is everything earned past the level-50 threshold.
     */
    private static long xpIn(Job j, long xp) {
        int lvl = 1;
        while (lvl < MAX_LEVEL && xp >= need(j, lvl)) {
            xp -= need(j, lvl);
            lvl++;
        }
        return xp;
    }

    /**
     * In-memory totals per player and job; every read goes through this map. A missing player or
     * job reads as 0, which is level 1.
     */
    private static final Map<UUID, EnumMap<Job, Long>> XP = new HashMap<>();
    /**
     * A set, so several gains on one pair between flushes yield a single saved row.
     */
    private static final Set<String> changed = new HashSet<>(); // "uuid|job"
    /**
     * Set by onServerStarted; the bridge listener's closure reads it.
     */
    private static MinecraftServer server;
    /**
     * Counts server ticks for the periodic flush.
     */
    private static int tick;
    /**
     * True once the saved totals were loaded at server start; until then nothing is written back.
     */
    private static boolean loaded;

    public static long xp(UUID id, Job j) {
        EnumMap<Job, Long> m = XP.get(id);
        return m == null ? 0 : m.getOrDefault(j, 0L);
    }

    public static int level(UUID id, Job j) {
        return levelOf(j, xp(id, j));
    }

    /** Niveau d'un métier par son id texte (0 si l'id est inconnu). */
    public static int level(UUID id, String job) {
        Job j = Job.byId(job);
        return j == null ? 0 : level(id, j);
    }

    /** Nom lisible d'un métier (repli sur l'id texte). */
    public static String jobName(String job) {
        Job j = Job.byId(job);
        return j == null ? job : j.name;
    }

    /** Ajoute de l'XP à un métier, notifie le client et gère le passage de niveau. */
    public static void add(ServerPlayer p, Job j, long amount) {
        // Zero or negative amounts are dropped before the boost, so the stored remainder is
        // untouched.
        if (amount <= 0) return;
        // The boost is applied before the slowdown, so the one-fifth cut applies to the boosted
        // amount.
        amount = JobXpBooster.boost(p, amount);
        UUID id = p.getUUID();
        // gain ralenti : un cinquième de l'XP, le reste cumulé en dixièmes
        long tenths = amount * 10 / XP_SLOW + SLOW_REST.getOrDefault(id + "|" + j.id, 0L);
        amount = tenths / 10;
        SLOW_REST.put(id + "|" + j.id, tenths % 10);
        // The remainder is already stored, so a gain too small to credit still counts later; it
        // just writes nothing and sends no message.
        if (amount <= 0) return;
        long before = xp(id, j);
        int lvlBefore = levelOf(j, before);
        long after = before + amount;
        // The per-player map is created on the first credited gain.
        XP.computeIfAbsent(id, k -> new EnumMap<>(Job.class)).put(j, after);
        changed.add(id + "|" + j.id);
        int lvl = levelOf(j, after);
        // progression envoyée au client, avec le gain réellement crédité
        var upd = progress(j, after);
        upd.addProperty("gained", amount);
        StoryNet.send(p, "skills.xp", upd.toString());
        // One large gain can cross several levels, but onLevel and the toast fire once, with the
        // final level only.
        if (lvl > lvlBefore) {
            onLevel(p, j, lvl);
            var t = new JsonObject();
            t.addProperty("kind", "levelup");
            t.addProperty("header", "NIVEAU SUPÉRIEUR");
            t.addProperty("title", j.name + " — niveau " + lvl);
            t.addProperty("job", j.id);
            t.addProperty("level", lvl);
            List<String> got = new ArrayList<>();
            // The passive list is rebuilt on every level-up, and only entries at exactly the new
            // level are shown.
            for (Object[] ps : passives(j))
                if ((int) ps[0] == lvl)
                    got.add(((String) ps[1]).replaceFirst(" — .*", "")); // sans la description
            String unlocked = String.join(", ", got);
            String sub = unlocked.isEmpty() ? "" : ("Débloqué : " + unlocked);
            // The talent hint appears only for jobs with a talent track and only up to level 30;
            // TalentCatalog.major decides which wording is shown.
            if (JobTalents.enabled() && TalentCatalog.tracks(j.id) && lvl <= 30) {
                sub = (sub.isEmpty() ? "" : sub + " · ") + (TalentCatalog.major(lvl)
                        ? "Talent majeur à choisir (touche Y)"
                        : "Talent à choisir (touche Y)");
            }
            t.addProperty("sub", sub);
            StoryNet.send(p, "quest.toast", t.toString());
        }
    }

    /**
     * Leftover tenths per "uuid|job", always 0..9 after add(). They are kept only in memory.
     */
    private static final Map<String, Long> SLOW_REST = new java.util.concurrent.ConcurrentHashMap<>();

    /** Au passage de niveau : succès, outil évolutif dès le niveau 10, niveau d'agriculture, recettes. */
    private static void onLevel(ServerPlayer p, Job j, int lvl) {
        // Called on every level-up, whatever the job or level.
        Succes.jobs(p);
        // grantTool re-checks the job and level and looks for an existing copy, so calling it on
        // every level from 10 up hands out a tool only when none is found.
        if (lvl >= 10) grantTool(p, j);
        // niveau d'agriculture transmis au pont
        if (j == Job.FARMING)
            ServerBridge.setSkillLevel(p.getUUID().toString(), "farming", lvl);
        // annonce des recettes débloquées par la cuisine
        if (j == Job.COOKING) RecipeBook.announceUnlocked(p, lvl);
    }

    /**
     * Example: 200 XP on a standard job gives level 2, xpIn 96 and xpNext 143. At level 50, xpNext
     * is 0.
     */
    private static JsonObject progress(Job j, long xp) {
        JsonObject o = new JsonObject();
        o.addProperty("id", j.id);
        int lvl = levelOf(j, xp);
        o.addProperty("level", lvl);
        o.addProperty("xp", xp);
        o.addProperty("xpIn", xpIn(j, xp));
        o.addProperty("xpNext", lvl >= MAX_LEVEL ? 0 : need(j, lvl));
        return o;
    }

    /** Instantané complet au joueur (onglet « Compétences »). */
    private static void sync(ServerPlayer p) {
        // Builds one object per job, combining the progress fields with the display data and the
        // full passives list, so the client can rebuild the whole tab from this message.
        JsonArray arr = new JsonArray();
        for (Job j : Job.values()) {
            JsonObject o = progress(j, xp(p.getUUID(), j));
            o.addProperty("name", j.name);
            o.addProperty("color", j.color);
            o.addProperty("icon", j.icon);
            JsonArray src = new JsonArray();
            j.sources.forEach(src::add);
            o.add("sources", src);
            JsonArray ps = new JsonArray();
            for (Object[] x : passives(j)) {
                JsonObject po = new JsonObject();
                po.addProperty("level", (int) x[0]);
                po.addProperty("text", (String) x[1]);
                po.addProperty("icon", (String) x[2]);
                po.addProperty("tier", (int) x[3]);
                ps.add(po);
            }
            o.add("passives", ps);
            arr.add(o);
        }
        JsonObject out = new JsonObject();
        out.add("skills", arr);
        StoryNet.send(p, "skills.sync", out.toString());
    }

    /* ---- persistance ---- */

    public static void onServerStarted(ServerStartedEvent e) {
        // Stored before the listener is registered, because the listener's closure uses it.
        server = e.getServer();
        JobTalents.init(server);
        // le pont ServerBridge (cuisine/alchimie) crédite ici en game thread
        ServerBridge.setFarmingListener((playerId, action, xp) ->
                server.execute(() -> {
                    var p = server.getPlayerList().getPlayer(playerId);
                    if (p == null) return;
                    // "cook" credits COOKING, "alchemy" credits nothing, and any other action
                    // credits FARMING.
                    Job j = "cook".equals(action) ? Job.COOKING : null;
                    if ("alchemy".equals(action)) return; // aucun métier pour l'alchimie
                    add(p, j != null ? j : Job.FARMING, xp);
                }));
        // The listener is registered even when the API is disabled. In that case the totals start
        // empty and flush() discards every change.
        if (!SurvieApi.enabled()) return;
        SurvieApi.Result r = SurvieApi.getNow("/jobs");
        if (r.ok() && r.body() != null) {
            loaded = true;
            // Each row carries uuid, job, xp and an optional talents string. Rows with an unknown
            // job are skipped, and a loaded value replaces any value already in the map.
            for (JsonElement el : r.body().getAsJsonArray()) {
                JsonObject o = el.getAsJsonObject();
                Job j = Job.byId(o.get("job").getAsString());
                if (j == null) continue;
                XP.computeIfAbsent(UUID.fromString(o.get("uuid").getAsString()),
                                k -> new EnumMap<>(Job.class))
                        .put(j, o.get("xp").getAsLong());
                if (o.has("talents") && !o.get("talents").isJsonNull())
                    JobTalents.load(UUID.fromString(o.get("uuid").getAsString()),
                            j.id, o.get("talents").getAsString());
            }
        } else {
            loaded = false;
            LogUtils.getLogger().warn(
                    "[Métiers] API injoignable au démarrage : niveaux repartent de zéro jusqu'au prochain redémarrage");
        }
    }

    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        ServerBridge.setSkillLevel(p.getUUID().toString(), "farming",
                level(p.getUUID(), Job.FARMING));
        sync(p);
        JobTalents.sync(p);
    }

    /** Cache live : flush modifications toutes les 30 s. */
    public static void onServerTick(ServerTickEvent.Post e) {
        // 600 ticks is 30 seconds at the standard 20 ticks per second; the counter is incremented
        // before the test.
        if (++tick % 600 != 0) return;
        flush();
    }

    public static void flush() {
        // Talents are flushed on every call, even when no XP changed, but, like the totals, not
        // while the saved rows failed to load.
        if (loaded || !SurvieApi.enabled()) JobTalents.flush();
        // When the API is disabled or the saved totals were not loaded, pending pairs are
        // discarded rather than kept for later.
        if (changed.isEmpty() || !SurvieApi.enabled() || !loaded) {
            changed.clear();
            return;
        }
        List<Object> list = new ArrayList<>();
        for (String k : changed) {
            String[] parts = k.split("\\|");
            UUID id = UUID.fromString(parts[0]);
            Job j = Job.byId(parts[1]);
            // The total is read at flush time, so several gains on one pair send only the latest
            // value.
            list.add(SurvieApi.obj("uuid", id.toString(), "job", j.id, "xp", xp(id, j)));
        }
        changed.clear();
        // All changed rows go out in one PUT whose body has the form {"jobs": [...]}.
        SurvieApi.write("PUT", "/jobs", SurvieApi.obj("jobs", list));
    }

    /** Remet tous les métiers du joueur à zéro (talents compris) et renvoie ce qu'il avait. */
    public static String resetPlayer(UUID id) {
        StringBuilder had = new StringBuilder();
        for (Job j : Job.values()) {
            long xp = xp(id, j);
            // Builds entries such as "mining niv. 3 (300 XP)"; 300 XP is level 3 because 300 − 104
            // − 143 = 53, which is below 182. The result is empty if the player had no XP.
            if (xp > 0)
                had.append(had.length() > 0 ? ", " : "").append(j.id).append(" niv. ")
                        .append(levelOf(j, xp)).append(" (").append(xp).append(" XP)");
            // Zero is stored for every job, even ones never played, so all eleven rows are
            // written.
            XP.computeIfAbsent(id, k -> new EnumMap<>(Job.class)).put(j, 0L);
            changed.add(id + "|" + j.id);
        }
        // levelOf(FARMING, 0) is 1, the minimum level.
        ServerBridge.setSkillLevel(id.toString(), "farming", levelOf(Job.FARMING, 0));
        JobTalents.reset(id);
        // Flushes right away instead of waiting for the tick. This also sends any other players'
        // pending changes.
        flush();
        return had.toString();
    }

    /* ---- minage / bûcheronnage (BreakEvent) ---- */

    // blocs POSÉS par un joueur : récolter ce qu'on a posé ne rapporte rien
    private static final java.util.LinkedHashSet<Long> placed = new java.util.LinkedHashSet<>();

    public static void onPlace(net.neoforged.neoforge.event.level.BlockEvent.EntityPlaceEvent e) {
        if (e.isCanceled()) return;
        if (!(e.getEntity() instanceof ServerPlayer)) return;
        // Re-adding a known position does not move it in the LinkedHashSet's insertion order, so
        // its age is unchanged.
        placed.add(e.getPos().asLong());
        // au-delà de 200 000 positions, on oublie les 20 000 plus anciennes
        if (placed.size() > 200_000) {
            // Eviction follows insertion order, so the oldest placements go first; 200,001 entries
            // drop to 180,001.
            var it = placed.iterator();
            for (int i = 0; i < 20_000 && it.hasNext(); i++) {
                it.next();
                it.remove();
            }
        }
    }

    /** Le bloc est-il marqué « posé par un joueur » (n'alimente aucune compétence de récolte) ? */
    public static boolean wasPlaced(net.minecraft.core.BlockPos pos) {
        return placed.contains(pos.asLong());
    }

    public static void onBreak(BlockEvent.BreakEvent e) {
        if (e.isCanceled()) return;
        // Creative players return before the remove below, so their breaks also leave any placed
        // mark in place.
        if (!(e.getPlayer() instanceof ServerPlayer p) || p.isCreative()) return;
        BlockPos pos = e.getPos();
        // remove() both tests the mark and clears it, so the block pays out again only if it is
        // broken again without being re-placed.
        if (placed.remove(pos.asLong())) return; // bloc du joueur : aucune stat de récolte
        BlockState s = e.getState();
        // Ores are checked first, so a block matching several tags earns only the first matching
        // reward, and ore value wins over the stone rate.
        int ore = oreXp(s);
        if (ore > 0) add(p, Job.MINING, ore);
        else if (s.is(BlockTags.LOGS)) add(p, Job.WOODCUTTING, 3);
        else if (s.is(net.neoforged.neoforge.common.Tags.Blocks.STONES)
                || s.is(BlockTags.BASE_STONE_OVERWORLD)
                || s.is(BlockTags.BASE_STONE_NETHER)) add(p, Job.MINING, 1);
        else if (s.is(Blocks.GRAVEL) || s.is(Blocks.CLAY) || s.is(Blocks.SUSPICIOUS_GRAVEL)
                || s.is(Blocks.SUSPICIOUS_SAND)) add(p, Job.DIGGING, 2);
        else if (s.is(BlockTags.DIRT) || s.is(BlockTags.SAND)
                || s.is(Blocks.SOUL_SAND) || s.is(Blocks.SOUL_SOIL)
                || s.is(Blocks.MUD) || s.is(Blocks.SNOW_BLOCK)) add(p, Job.DIGGING, 1);
    }

    /** XP de minage d'un minerai (0 si le bloc n'en est pas un). */
    private static int oreXp(BlockState s) {
        Block b = s.getBlock();
        // Specific tags and blocks are tested before the generic ORES fallback, so each listed ore
        // keeps its own value and any other ore earns 4.
        if (s.is(net.neoforged.neoforge.common.Tags.Blocks.ORES_COAL)) return 3;
        if (s.is(net.neoforged.neoforge.common.Tags.Blocks.ORES_COPPER)) return 3;
        if (s.is(net.neoforged.neoforge.common.Tags.Blocks.ORES_QUARTZ)) return 4;
        if (s.is(net.neoforged.neoforge.common.Tags.Blocks.ORES_IRON)) return 5;
        if (s.is(net.neoforged.neoforge.common.Tags.Blocks.ORES_REDSTONE)) return 5;
        if (s.is(net.neoforged.neoforge.common.Tags.Blocks.ORES_LAPIS)) return 6;
        if (s.is(net.neoforged.neoforge.common.Tags.Blocks.ORES_GOLD)) return 8;
        if (s.is(net.neoforged.neoforge.common.Tags.Blocks.ORES_DIAMOND)) return 15;
        if (s.is(net.neoforged.neoforge.common.Tags.Blocks.ORES_EMERALD)) return 15;
        if (b == Blocks.ANCIENT_DEBRIS) return 25;
        if (b == FoxBlocks.TIN_ORE.get()
                || b == FoxBlocks.DEEPSLATE_TIN_ORE.get()) return 5;
        if (b == FoxBlocks.SILVER_ORE.get()
                || b == FoxBlocks.DEEPSLATE_SILVER_ORE.get()) return 7;
        if (b == FoxBlocks.MANGANESE_ORE.get()
                || b == FoxBlocks.DEEPSLATE_MANGANESE_ORE.get()) return 8;
        if (b == FoxBlocks.COBALT_ORE.get()
                || b == FoxBlocks.DEEPSLATE_COBALT_ORE.get()) return 10;
        if (b == FoxBlocks.INFERNITE_ORE.get()) return 14;
        if (b == FoxBlocks.ETHERITE_ORE.get()) return 20;
        if (s.is(net.neoforged.neoforge.common.Tags.Blocks.ORES)) return 4; // repli : autres minerais
        return 0;
    }

    /* ---- outils évolutifs ---- */

    private static EvolutiveTools.Kind toolOf(Job j) {
        // Returns the first Kind tied to this job, or null for jobs without an evolutive tool.
        for (EvolutiveTools.Kind k : EvolutiveTools.Kind.values()) if (k.job == j) return k;
        return null;
    }

    /** Donne l'outil évolutif du métier dès le niveau 10, sauf s'il est déjà dans l'inventaire,
     *  la main secondaire ou le coffre de l'Ender. */
    private static boolean grantTool(ServerPlayer p, Job j) {
        EvolutiveTools.Kind kind = toolOf(j);
        // The level is read from the stored XP, so callers do not need to check it first.
        if (kind == null || level(p.getUUID(), j) < 10) return false;
        // The tier-1 stack is built only to get its Item, so a copy of any tier counts as already
        // owned.
        net.minecraft.world.item.Item item = EvolutiveTools.create(kind, 1, p.registryAccess()).getItem();
        // Only the main inventory, the offhand and the ender chest are searched.
        for (ItemStack s : p.getInventory().items) if (s.is(item)) return false;
        for (ItemStack s : p.getInventory().offhand) if (s.is(item)) return false;
        for (ItemStack s : p.getEnderChestInventory().getItems()) if (s.is(item)) return false;
        // Example: a player who reaches tier 3 for the first time receives the tool directly at
        // tierForLevel of their current level.
        int tier = EvolutiveTools.tierForLevel(level(p.getUUID(), j)); // outil au tier du niveau acquis
        ItemStack tool = EvolutiveTools.create(kind, tier, p.registryAccess());
        // If the inventory is full, the tool is dropped into the world at the player.
        if (!p.getInventory().add(tool)) p.drop(tool, false);
        // The message goes to the action bar because the overlay flag is true.
        p.displayClientMessage(net.minecraft.network.chat.Component
                .literal("Tu reçois ta " + kind.label.toLowerCase() + " ! Elle évoluera avec ton métier.")
                .withStyle(net.minecraft.ChatFormatting.GOLD), true);
        return true;
    }

    /** Enregistre /outils, /metiers et /metier niveau. */
    public static void registerCommands(RegisterCommandsEvent e) {
        com.mojang.brigadier.CommandDispatcher<CommandSourceStack> d = e.getDispatcher();
        // /outils : redonne les outils évolutifs des métiers dès le niveau 10
        d.register(Commands.literal("outils").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            int n = 0;
            // Tries every job; the result counts the tools actually given and is also the
            // command's return value.
            for (Job j : Job.values()) if (grantTool(p, j)) n++;
            if (n == 0) p.displayClientMessage(net.minecraft.network.chat.Component
                    .literal("Tu as déjà tes outils (ou pas encore le niveau 10 dans le métier).")
                    .withStyle(net.minecraft.ChatFormatting.GRAY), true);
            return n;
        }));
        // /metiers : ouvre l'onglet Compétences
        d.register(Commands.literal("metiers").executes(c -> {
            StoryNet.send(c.getSource().getPlayerOrException(), "skills.open", "{}");
            return 1;
        }));
        // /metier niveau <joueur> <metier> <niveau> : admin, niveau 1 à 50
        d.register(Commands.literal("metier").requires(s -> s.hasPermission(2))
                .then(Commands.literal("niveau")
                        .then(Commands.argument("joueur", EntityArgument.player())
                                .then(Commands.argument("metier", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                                Arrays.stream(Job.values()).map(j -> j.id), b))
                                        .then(Commands.argument("niveau", IntegerArgumentType.integer(1, MAX_LEVEL))
                                                .executes(c -> {
                            ServerPlayer p = EntityArgument.getPlayer(c, "joueur");
                            Job j = Job.byId(StringArgumentType.getString(c, "metier"));
                            if (j == null) {
                                c.getSource().sendFailure(net.minecraft.network.chat.Component
                                        .literal("Métier inconnu"));
                                return 0;
                            }
                            // The XP is set to the exact start of the target level. For example,
                            // target 3 on a standard job gives 104 + 143 = 247, which is level 3
                            // with xpIn 0.
                            int target = IntegerArgumentType.getInteger(c, "niveau");
                            long xp = 0;
                            for (int l = 1; l < target; l++) xp += need(j, l);
                            // XP posée directement : add() la réduirait et n'atteindrait pas le niveau
                            XP.computeIfAbsent(p.getUUID(), k -> new EnumMap<>(Job.class))
                                    .put(j, xp);
                            // Marked so the next flush saves the new total.
                            changed.add(p.getUUID() + "|" + j.id);
                            // onLevel runs once, for the target only, even when the level is
                            // lowered. The stored remainder in SLOW_REST is left as it was.
                            onLevel(p, j, target);
                            // A full snapshot is sent instead of the progress message and toast
                            // that add() would send.
                            sync(p);
                            c.getSource().sendSuccess(() -> net.minecraft.network.chat.Component
                                    .literal(p.getGameProfile().getName() + " : " + j.name
                                            + " niveau " + target), false);
                            return 1;
                        }))))));
    }
}
