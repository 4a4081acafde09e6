/*
 * Reads mob health and damage tuning from the survie HTTP API and applies it to live mobs as one
 * attribute modifier per attribute. On server start it first sends a catalog of tunable mobs, then
 * pulls the settings. It pulls again every 6000 ticks and on /monstres sync. Each successful pull
 * publishes a fresh immutable map and marks the settings loaded, and when they changed it
 * reapplies them to every loaded mob on the server thread. factors() turns a mob's key, category
 * and tags into a product of scope multipliers, and set() writes or removes a fixed-id modifier,
 * so applying again with the same values changes nothing.
 */
package com.dornetor.mod.server.survie;

import com.dornetor.mod.entity.CustomMobEntity;
import com.dornetor.mod.entity.CustomMobType;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * <b>Les monstres, les passifs ET les boss se règlent en jeu.</b>
 * Les mobs qui entrent dans un monde reçoivent les réglages lus sur l'API survie.
 * Les mobs non gérés sont laissés tels quels.
 *
 * <ul>
 *   <li><b>Hostiles</b> — réglage commun (<i>tous</i>), tier, élites, boss (et boss par
 *       thème de donjon), et valeur propre à chaque mob (<i>zombie</i>,
 *       <i>creeper</i>…).</li>
 *   <li><b>Passifs</b> — réglage commun (<i>passifs</i>), PV de base voulus (<i>base</i>),
 *       et valeur propre à chaque mob (<i>cow</i>, <i>pig</i>…).</li>
 *   <li><b>Boss de donjon</b> — réglage propre à chaque thème, en <i>plus</i> des
 *       réglages ci-dessus.</li>
 * </ul>
 *
 * <p>Chaque couche <i>multiplie</i> la vie et les dégâts. Un facteur de 1 retire le
 * modificateur : une application sert autant à régler qu'à <b>remettre à zéro</b>.
 */
@EventBusSubscriber(modid = "foxdeathmod")
public final class SurvieMobs {

    private static final Logger LOG = LogUtils.getLogger();

    /**
     * Fixed id of the single max-health modifier this class owns. Because the id never changes,
     * set() replaces the modifier instead of stacking it, so repeated applies never compound.
     */
    public static final ResourceLocation HP_ID =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "reglage_vie");
    /**
     * Fixed id of the attack-damage modifier, handled the same way as HP_ID.
     */
    public static final ResourceLocation DMG_ID =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "reglage_degats");
    /** Préfixe de tag : ce mob est le boss de donjon du thème qui suit. */
    public static final String BOSS_TAG = "reglage_boss_";

    /** Multiplicateurs vie / dégâts (1.0 = intact) et PV de base voulus (0 = aucun). */
    public record Tune(double hp, double dmg, double base) {
        /**
         * Identity tune returned for absent scopes, so multiplying by it is neutral. pull() drops
         * entries equal to it, so the map only holds scopes that change something.
         */
        public static final Tune NONE = new Tune(1, 1, 0);
    }

    /**
     * Replaced wholesale by pull() with an immutable copy and never mutated. It is volatile so the
     * server thread sees a map published from the HTTP callback.
     */
    private static volatile Map<String, Tune> tunes = Map.of();
    /**
     * False until the first successful pull. Without this gate, a mob joining before then would
     * get factors of 1 and lose its saved permanent modifiers.
     */
    private static volatile boolean loaded;
    /**
     * Wall-clock milliseconds of the last successful read, shown by /monstres etat. It stays 0
     * until the first pull.
     */
    private static volatile long readAt;

    private SurvieMobs() {
    }

    /**
     * Looks a scope up by its key, such as "tous", "tier3", "boss:crypte" or "minecraft:zombie".
     * An unknown scope yields NONE.
     */
    public static Tune tune(String scope) {
        return tunes.getOrDefault(scope, Tune.NONE);
    }

    // -----------------------------------------------------------------------------------------
    //  Cycle de vie
    // -----------------------------------------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onServerStarted(ServerStartedEvent e) {
        // Without the API neither the catalog nor the settings are touched, so mobs stay
        // unmodified because loaded never becomes true.
        if (!SurvieApi.enabled()) return;
        // d'abord envoyer le catalogue à l'admin, ensuite lire les réglages
        try {
            // The catalog goes out before the settings are read. A failure here is only logged, so
            // the pull below still runs.
            pushCatalog();
        } catch (Exception ex) {
            LOG.warn("[Monstres] catalogue non envoyé", ex);
        }
        // The pull is asynchronous. Mobs already in the world are corrected later by reapplyAll
        // once the response is parsed.
        pull(e.getServer());
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post e) {
        if (!SurvieApi.enabled()) return;
        // getTickCount() keeps rising while the server runs, so the modulo below fires at a steady
        // interval.
        int t = e.getServer().getTickCount();
        // Every 6000 ticks, five minutes at the normal 20 ticks per second. t > 0 skips the very
        // first tick, which onServerStarted already covers.
        if (t > 0 && t % 6000 == 0) {
            pull(e.getServer());
        }
    }

    /** Tout mob qui entre dans un monde se règle, une fois les réglages lus. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onJoin(EntityJoinLevelEvent e) {
        // Skips client-side levels, entities that are not Mob, and everything before the first
        // successful read.
        if (!loaded || e.getLevel().isClientSide() || !(e.getEntity() instanceof Mob mob)) return;
        // Any exception from one mob is swallowed so it cannot escape into the join event.
        try {
            apply(mob);
        } catch (Exception ignored) {
        }
    }

    // -----------------------------------------------------------------------------------------
    //  Commande de contrôle
    // -----------------------------------------------------------------------------------------

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent e) {
        // The /monstres root needs permission level 2, which applies to all three subcommands.
        e.getDispatcher().register(Commands.literal("monstres")
                .requires(s -> s.hasPermission(2))
                .then(Commands.literal("sync").executes(c -> {
                    if (!SurvieApi.enabled()) {
                        c.getSource().sendFailure(Component.literal(
                                "API survie absente : rien à relire"));
                        return 0;
                    }
                    // pull() only starts the request, so the success message means a reread was
                    // requested, not that it finished.
                    pull(c.getSource().getServer());
                    c.getSource().sendSuccess(() -> Component.literal(
                            "Réglages des monstres : relecture demandée"), true);
                    return 1;
                }))
                .then(Commands.literal("etat").executes(c -> {
                    // A hand-built JSON line: loaded flag, number of non-neutral scopes, and
                    // readAt in milliseconds.
                    String json = "{\"charge\":" + loaded
                            + ",\"reglages\":" + tunes.size()
                            + ",\"lu\":" + readAt + "}";
                    c.getSource().sendSuccess(() -> Component.literal(json), false);
                    return 1;
                }))
                .then(Commands.literal("voir").executes(c -> {
                    CommandSourceStack src = c.getSource();
                    Mob best = null;
                    // 36 is 6 squared, matching the "6 blocks" message. The 12-wide box reaches 6
                    // blocks along each axis, and this squared-distance bound trims its corners
                    // down to a sphere.
                    double bd = 36.0;
                    for (Mob m : src.getLevel().getEntitiesOfClass(Mob.class,
                            AABB.ofSize(src.getPosition(), 12, 12, 12))) {
                        // Squared distances are compared directly, which avoids a square root per
                        // candidate.
                        double d = m.distanceToSqr(src.getPosition());
                        if (d < bd) {
                            bd = d;
                            best = m;
                        }
                    }
                    if (best == null) {
                        src.sendFailure(Component.literal("Aucun mob à moins de 6 blocs"));
                        return 0;
                    }
                    // Recomputed from the current settings, so it shows what apply() would set
                    // now, not necessarily the modifier the mob carries.
                    double[] f = factors(best);
                    var ad = best.getAttribute(Attributes.ATTACK_DAMAGE);
                    // Damage is rounded to one decimal: 3.456 becomes round(34.56) = 35, shown as
                    // 3.5.
                    String msg = key(best)
                            + " · " + Math.round(best.getHealth()) + "/" + Math.round(best.getMaxHealth()) + " PV"
                            + (ad != null ? ", dégâts " + Math.round(ad.getValue() * 10) / 10.0 : "")
                            + (f == null ? " · pas réglable"
                            : " · réglages : vie ×" + fmt(f[0]) + ", dégâts ×" + fmt(f[1]))
                            + (loaded ? "" : " (réglages pas encore lus)");
                    src.sendSuccess(() -> Component.literal(msg), false);
                    return 1;
                })));
    }

    private static String fmt(double v) {
        // The French locale uses a comma and two decimals: 1.5 is shown as "1,50".
        return String.format(Locale.FRANCE, "%.2f", v);
    }

    // -----------------------------------------------------------------------------------------

    /** Clé de réglage d'un mob : "custom:" + type pour les mobs custom, sinon l'id du registre. */
    public static String key(Entity e) {
        // Custom mobs are keyed by their custom type id, such as "custom:" plus id(), so each
        // custom type has its own scope instead of sharing a registry id.
        if (e instanceof CustomMobEntity c) {
            return "custom:" + c.getMobType().id();
        }
        // For other mobs the key is the full registry id, such as "minecraft:zombie", which is
        // also the per-mob scope name.
        return BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString();
    }

    /** Mobs jamais réglés. */
    private static final Set<String> SKIP = Set.of(
            "foxdeathmod:cubee", "foxdeathmod:drakonin", "foxdeathmod:drakonin_baby",
            "foxdeathmod:yokibird", "foxdeathmod:yokibird_baby",
            "foxdeathmod:custom_mob", "foxdeathmod:elite_flyer");

    /**
     * Categories handled as passive. A mob that is neither hostile nor in this set, such as
     * MobCategory.MISC, gets null from factors() and is left untouched.
     */
    private static final Set<MobCategory> PASSIVE = Set.of(
            MobCategory.CREATURE, MobCategory.AMBIENT,
            MobCategory.WATER_CREATURE, MobCategory.WATER_AMBIENT,
            MobCategory.UNDERGROUND_WATER_CREATURE, MobCategory.AXOLOTLS);

    /** Facteurs {vie, dégâts} à appliquer à ce mob, ou null s'il n'est pas réglé. */
    static double[] factors(Mob m) {
        // The same key serves both the SKIP check and the per-mob scope lookup below.
        String key = key(m);
        if (SKIP.contains(key)) return null;
        Set<String> tags = m.getTags();
        MobCategory cat = m.getType().getCategory();
        // Both factors start at 1 and each matching scope multiplies into them, so the order of
        // scopes does not change the result.
        double hp = 1.0, dmg = 1.0;

        // Either the Enemy interface or the MONSTER category is enough to take the hostile route.
        if ((m instanceof Enemy) || cat == MobCategory.MONSTER) {
            // tous les monstres : zombies, squelettes, créeper… et boss de donjon aussi
            Tune t = tune("tous"); hp *= t.hp; dmg *= t.dmg;

            // tags posés sur le mob : tier, boss de donjon, thème du boss
            int tier = 0; boolean boss = false; String bossTheme = null;
            // If several tier tags are present, the last one iterated wins. The iteration order of
            // the tag set is not fixed here.
            for (String s : tags) {
                if (s.startsWith("elvania_tier_")) {
                    // 13 is the length of "elvania_tier_". A non-numeric suffix is ignored and
                    // leaves tier unchanged.
                    try { tier = Integer.parseInt(s.substring(13)); } catch (NumberFormatException ignored) { }
                } else if (s.startsWith("donjon_boss_")) {
                    boss = true;
                } else if (s.startsWith(BOSS_TAG)) {
                    // The theme is the rest of the tag: "reglage_boss_crypte" gives "crypte",
                    // which is looked up as scope "boss:crypte".
                    bossTheme = s.substring(BOSS_TAG.length());
                }
            }
            // Tiers outside 1 to 5, including the default 0, add no tier scope.
            if (tier >= 1 && tier <= 5) {
                t = tune("tier" + tier); hp *= t.hp; dmg *= t.dmg;
            }
            // The theme scope is used only together with a "donjon_boss_" tag. Bosses skip the
            // elite and per-mob scopes. Example: tous hp 1.5, tier2 hp 2 and boss hp 3 give 1.5 ×
            // 2 × 3 = 9.
            if (boss) {
                t = tune("boss"); hp *= t.hp; dmg *= t.dmg;
                if (bossTheme != null) {
                    t = tune("boss:" + bossTheme); hp *= t.hp; dmg *= t.dmg;
                }
            } else {
                // élites : réglage d'élite, puis le réglage propre au mob
                if (tags.contains("elvania_elite")) {
                    // For a non-boss elite the chain is tous, then tier, then elite, then the
                    // mob's own key.
                    t = tune("elite"); hp *= t.hp; dmg *= t.dmg;
                }
                // réglage propre à ce monstre (zombie, creeper…)
                t = tune(key); hp *= t.hp; dmg *= t.dmg;
            }
        } else if (PASSIVE.contains(cat)) {
            // passifs : le réglage "passifs" d'abord, puis la valeur propre
            Tune t = tune("passifs"); hp *= t.hp; dmg *= t.dmg;
            // base : PV voulus, ramenés en facteur sur la vie de base du mob
            t = tune(key);
            // base is a target health, not a multiplier, so it becomes a factor against the mob's
            // base max health. Base 30 on a cow with base 10 gives ×3, and "passifs" and the
            // per-mob hp still multiply on top.
            if (t.base > 0) {
                var a = m.getAttribute(Attributes.MAX_HEALTH);
                // A missing attribute or a zero base value skips the conversion, which avoids
                // dividing by zero.
                if (a != null && a.getBaseValue() > 0) {
                    hp *= t.base / a.getBaseValue();
                }
            }
            // The per-mob dmg is folded in too. It only takes effect when the mob has an
            // ATTACK_DAMAGE attribute.
            hp *= t.hp; dmg *= t.dmg;
        } else {
            // Any other category is not tuned, and apply() leaves such mobs exactly as they are.
            return null;
        }
        return new double[]{hp, dmg};
    }

    /** Applique les réglages à ce mob (idempotent : un même facteur ne réécrit rien). */
    public static void apply(Mob m) {
        // Dead or zero-health mobs are skipped, so a dying mob is never brought back to 1 health
        // below.
        if (!m.isAlive() || m.getHealth() <= 0) return;
        double[] f = factors(m);
        // pas géré : le mob reste intouché
        if (f == null) return;

        AttributeInstance hp = m.getAttribute(Attributes.MAX_HEALTH);
        if (hp != null) {
            // The health ratio is taken before the modifier changes and capped at 1. A zero max
            // health is treated as full health.
            float ratio = m.getMaxHealth() > 0 ? Math.min(1f, m.getHealth() / m.getMaxHealth()) : 1f;
            // Health is rescaled only when the modifier really changed. Example: 10/20 health with
            // factor 2 gives max 40 and health 0.5 × 40 = 20. Repeated applies therefore never
            // heal the mob.
            if (set(hp, HP_ID, f[0])) {
                // la santé se borne au nouveau plafond : on garde le ratio exact
                m.setHealth(Math.max(1f, ratio * m.getMaxHealth()));
            }
        }
        // Damage needs no follow-up because, unlike health, it holds no current value to rescale.
        AttributeInstance ad = m.getAttribute(Attributes.ATTACK_DAMAGE);
        if (ad != null) {
            set(ad, DMG_ID, f[1]);
        }
    }

    /** Pose ou retire le multiplicateur ; true si le modificateur change. */
    private static boolean set(AttributeInstance a, ResourceLocation id, double mult) {
        AttributeModifier cur = a.getModifier(id);
        // A factor within 1e-6 of 1 means "no tuning", so the modifier is removed. That is how
        // setting a factor back to 1 resets a mob.
        if (Math.abs(mult - 1.0) < 1e-6) {
            if (cur == null) return false;
            a.removeModifier(id);
            return true;
        }
        // ADD_MULTIPLIED_TOTAL multiplies the final value by (1 + amount), so amount = mult − 1. A
        // factor of 1.5 gives 0.5, and 0.5 gives −0.5.
        double amount = mult - 1.0;
        // An unchanged amount returns false, so apply() neither rewrites the modifier nor touches
        // health.
        if (cur != null && Math.abs(cur.amount() - amount) < 1e-6) return false;
        // A permanent modifier is saved with the entity, which is why the loaded gate in onJoin
        // matters.
        a.addOrReplacePermanentModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        return true;
    }

    /** Relit tous les mobs chargés après un changement de réglages. */
    private static void reapplyAll(MinecraftServer server) {
        // Must run on the server thread because it walks and edits live entities. n counts mobs
        // visited, whether or not anything changed.
        int n = 0;
        for (var lvl : server.getAllLevels()) {
            for (Entity en : lvl.getAllEntities()) {
                // One failing mob is skipped so the rest of the sweep continues.
                if (en instanceof Mob m && m.isAlive()) {
                    try {
                        apply(m);
                        n++;
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        LOG.info("[Monstres] {} réglage(s) actif(s), {} mobs chargés revus", tunes.size(), n);
    }

    // -----------------------------------------------------------------------------------------
    //  L'API : GET /mobs/settings
    // -----------------------------------------------------------------------------------------

    public static void pull(MinecraftServer server) {
        if (!SurvieApi.enabled()) return;
        // The callback runs whenever the response arrives. It only builds the new map and hands
        // all mob work to the server thread.
        SurvieApi.call("GET", "/mobs/settings", null).thenAccept(r -> {
            // A failed or malformed response keeps the previous settings, loaded flag and readAt.
            if (!r.ok() || r.body() == null || !r.body().isJsonObject()) {
                LOG.warn("[Monstres] réglages illisibles ({})", r.status());
                return;
            }
            // "settings" is expected to map each scope name to an object with optional hp, dmg and
            // base. A missing or non-object value yields an empty map.
            JsonElement s = r.body().getAsJsonObject().get("settings");
            Map<String, Tune> next = new HashMap<>();
            if (s != null && s.isJsonObject()) {
                for (var en : s.getAsJsonObject().entrySet()) {
                    try {
                        JsonObject o = en.getValue().getAsJsonObject();
                        // hp and dmg arrive as percentages, so 150 becomes ×1.5. base is kept as
                        // an absolute health value.
                        Tune t = new Tune(pct(o, "hp"), pct(o, "dmg"), num(o, "base"));
                        // Neutral entries are dropped, so the map stays small and tune() falls
                        // back to NONE for them.
                        if (!t.equals(Tune.NONE)) next.put(en.getKey(), t);
                    } catch (Exception ex) {
                        // One unreadable entry is logged and skipped, and the other scopes are
                        // still kept.
                        LOG.warn("[Monstres] réglage illisible : {}", en.getKey());
                    }
                }
            }
            // The first successful pull always counts as a change, even if empty, so modifiers
            // saved from earlier runs are brought in line with the current settings.
            boolean changed = !loaded || !next.equals(tunes);
            // The new map is published before loaded becomes true. Both fields are volatile, so a
            // thread that sees loaded also sees this map.
            tunes = Map.copyOf(next);
            readAt = System.currentTimeMillis();
            loaded = true;
            // The reapply is queued with server.execute because the callback may not run on the
            // server thread.
            if (changed) {
                // sur le fil du serveur : on touche aux mobs chargés
                server.execute(() -> reapplyAll(server));
            }
        });
    }

    private static double num(JsonObject o, String k) {
        JsonElement e = o.get(k);
        // A missing or JSON null value gives 0, and negatives are clamped to 0. A non-numeric
        // value throws, and pull() catches that per entry.
        return e == null || e.isJsonNull() ? 0 : Math.max(0, e.getAsDouble());
    }

    private static double pct(JsonObject o, String k) {
        double v = num(o, k);
        // 0 or missing means unchanged (1.0). Any other percentage is clamped to the range 0.01 to
        // 10: 250 gives 2.5, 5000 gives 10, and 0.5 gives 0.01.
        return v <= 0 ? 1.0 : Math.max(0.01, Math.min(10.0, v / 100.0));
    }

    // -----------------------------------------------------------------------------------------
    //  Le catalogue : PUT /mobs/catalog — la liste de tous les mobs, pour l'admin.
    //  Noms lus dans les tables ci-dessous ou les fichiers de langue ; valeurs de base
    //  prises sur les attributs par défaut, ou sur les types custom.
    // -----------------------------------------------------------------------------------------

    /** {id, nom, donjons où il apparaît}. */
    private static final String[][] VANILLA_HOSTILES = {
            {"zombie", "Zombie", "crypte,mine,fort,catacombes"},
            {"skeleton", "Squelette", "crypte,mine,temple,fort,cristal,catacombes"},
            {"spider", "Araignée", "crypte,temple,fort,cristal"},
            {"cave_spider", "Araignée venimeuse", "mine"},
            {"creeper", "Creeper", "mine,cristal"},
            {"witch", "Sorcière", "crypte,temple"},
            {"silverfish", "Poisson d'argent", "mine,temple"},
            {"husk", "Zombie momifié", "temple,catacombes"},
            {"stray", "Vagabond", "cristal,catacombes"},
            {"enderman", "Enderman", "cristal"},
            {"pillager", "Pillard", "fort,manoir"},
            {"vindicator", "Vindicateur", "fort,manoir"},
            {"evoker", "Évocateur", "manoir"},
            {"vex", "Vex", ""},
            {"illusioner", "Illusionniste", ""},
            {"ravager", "Ravageur", ""},
            {"drowned", "Noyé", ""},
            {"zombie_villager", "Zombie-villageois", ""},
            {"phantom", "Phantom", ""},
            {"slime", "Slime", ""},
            {"bogged", "Embourbé", ""},
            {"breeze", "Breeze", ""},
            {"wither_skeleton", "Wither squelette", ""},
            {"guardian", "Gardien", ""},
            {"blaze", "Blaze", ""},
            {"magma_cube", "Cube de magma", ""},
            {"endermite", "Endermite", ""},
    };

    /**
     * French display names for vanilla passives, keyed by registry path. Types not listed fall
     * back to the game language table in pushCatalog.
     */
    private static final Map<String, String> VANILLA_NAMES = Map.ofEntries(
            Map.entry("cow", "Vache"), Map.entry("pig", "Cochon"), Map.entry("sheep", "Mouton"),
            Map.entry("chicken", "Poule"), Map.entry("rabbit", "Lapin"), Map.entry("horse", "Cheval"),
            Map.entry("donkey", "Âne"), Map.entry("mule", "Mule"), Map.entry("mooshroom", "Champimeuh"),
            Map.entry("goat", "Chèvre"), Map.entry("llama", "Lama"), Map.entry("trader_llama", "Lama de marchand"),
            Map.entry("cat", "Chat"), Map.entry("ocelot", "Ocelot"), Map.entry("wolf", "Loup"),
            Map.entry("fox", "Renard"), Map.entry("panda", "Panda"), Map.entry("polar_bear", "Ours polaire"),
            Map.entry("parrot", "Perroquet"), Map.entry("turtle", "Tortue"), Map.entry("bee", "Abeille"),
            Map.entry("frog", "Grenouille"), Map.entry("tadpole", "Têtard"), Map.entry("camel", "Dromadaire"),
            Map.entry("sniffer", "Renifleur"), Map.entry("armadillo", "Tatou"), Map.entry("strider", "Arpenteur"),
            Map.entry("bat", "Chauve-souris"), Map.entry("squid", "Poulpe"), Map.entry("glow_squid", "Poulpe luisant"),
            Map.entry("dolphin", "Dauphin"), Map.entry("axolotl", "Axolotl"), Map.entry("cod", "Morue"),
            Map.entry("salmon", "Saumon"), Map.entry("tropical_fish", "Poisson tropical"),
            Map.entry("pufferfish", "Poisson-globe"), Map.entry("skeleton_horse", "Cheval squelette"),
            Map.entry("zombie_horse", "Cheval zombie"), Map.entry("allay", "Allay"));

    /** Les boss des donjons : {thème, nom, type, multiplicateur}. */
    private static final Object[][] BOSSES = {
            {"crypt", "Seigneur de la crypte", CustomMobType.NECROMANCER, 6},
            {"manoir", "Maître du manoir", CustomMobType.ELITE_EVOKER, 7},
            {"catacombes", "Roi desséché", CustomMobType.ELITE_PARCHED, 7},
            {"mine", "Contremaître mort-vivant", CustomMobType.ELITE_ZOMBIE, 7},
            {"temple", "Gardien des sables", CustomMobType.ELITE_HUSK, 7},
            {"fort", "Capitaine de la garnison", CustomMobType.ELITE_VINDICATOR, 7},
            {"crystal", "Vagabond de cristal", CustomMobType.ELITE_STRAY, 7},
            {"autre", "Boss d'un donjon fait main", CustomMobType.ELITE_STRAY, 7},
    };

    /**
     * Entries are added in a fixed order: vanilla hostiles, custom types, dungeon bosses, mod
     * monsters from the registry sweep, then the sorted passives.
     */
    private static void pushCatalog() {
        Map<String, String> lang = modNames();
        List<Map<String, Object>> list = new ArrayList<>();

        for (String[] v : VANILLA_HOSTILES) {
            // An id the registry does not know is skipped rather than sent with zero stats.
            EntityType<?> t = BuiltInRegistries.ENTITY_TYPE
                    .getOptional(ResourceLocation.withDefaultNamespace(v[0])).orElse(null);
            if (t == null) continue;
            // The dungeon list is comma-separated. The isEmpty check is needed because splitting
            // "" would give [""] instead of an empty list.
            list.add(entry("minecraft:" + v[0], v[1], "hostile", "vanilla", "Minecraft",
                    base(t, Attributes.MAX_HEALTH), base(t, Attributes.ATTACK_DAMAGE),
                    v[2].isEmpty() ? List.of() : List.of(v[2].split(","))));
        }

        // Every custom type is listed. Its group comes from enum name prefixes, and ELITE_BABY_ is
        // tested before ELITE_ so baby elites get their own group.
        for (CustomMobType c : CustomMobType.values()) {
            String n = c.name();
            String group = n.startsWith("ELITE_BABY_") ? "Élites 1Bit (bébés)"
                    : n.startsWith("ELITE_") ? "Élites 1Bit"
                    : n.startsWith("PLANT_") || n.startsWith("DWARF_") ? "Plantes et nains"
                    : (n.startsWith("SKEL_") || n.startsWith("SLIME_") || n.startsWith("GHOUL_"))
                    ? "Squelettes, slimes et goules" : "Squelettes des cryptes";
            // Où ce mob apparaît.
            List<String> uses = switch (c) {
                // Dungeon uses are fixed per enum constant. Unlisted types have none, and entry()
                // then omits "uses".
                case ELITE_ZOMBIE, ELITE_HUSK, ELITE_STRAY, ELITE_BOGGED, ELITE_PARCHED
                        -> List.of("catacombes");
                case ELITE_ILLUSIONER_SHADOW -> List.of("manoir (clones)");
                case ELITE_PILLAGER, ELITE_VINDICATOR, ELITE_EVOKER, ELITE_ILLUSIONER, ELITE_RAVAGER
                        -> List.of("manoir");
                case SKELETON_GRUNT, SKELETON_ARCHER, SKELETON_WARRIOR, SKELETON_SHIELD_BEARER
                        -> List.of("crypte (garde du boss)");
                default -> List.of();
            };
            // Elite custom types get kind "elite", the rest "custom". Stats come straight from the
            // type, not from default attributes.
            list.add(entry("custom:" + c.id(), c.getDisplayName(), "hostile",
                    c.isElite() ? "elite" : "custom", group,
                    c.getHealth(), c.getDamage(), uses));
        }

        for (Object[] b : BOSSES) {
            // Each boss row reuses the stats of its custom type and adds the row's multiplier and
            // the custom key of that type.
            CustomMobType c = (CustomMobType) b[2];
            Map<String, Object> m = entry("boss:" + b[0], (String) b[1], "hostile", "boss",
                    "Boss des donjons", c.getHealth(), c.getDamage(), List.of());
            m.put("mult", b[3]);
            m.put("type", "custom:" + c.id());
            list.add(m);
        }

        List<Map<String, Object>> passives = new ArrayList<>();
        // The sweep covers every registered entity type, but only types with default attributes
        // and a positive base health survive the filters below.
        for (EntityType<?> t : BuiltInRegistries.ENTITY_TYPE) {
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(t);
            String key = id.toString();
            if (SKIP.contains(key) || !DefaultAttributes.hasSupplier(t)) continue;
            double hp = base(t, Attributes.MAX_HEALTH), dmg = base(t, Attributes.ATTACK_DAMAGE);
            if (hp <= 0) continue;
            boolean mod = id.getNamespace().equals("foxdeathmod");
            // Only this mod's monsters are added here, because vanilla hostiles come from the
            // table above. Other monster types are dropped by the continue.
            if (t.getCategory() == MobCategory.MONSTER) {
                if (mod) list.add(entry(key, lang.getOrDefault(t.getDescriptionId(), id.getPath()),
                        "hostile", "entity", "Créatures du mod", hp, dmg, List.of()));
                continue;
            }
            if (PASSIVE.contains(t.getCategory())) {
                // Mod passives are named from the mod language file, falling back to the id path.
                // Vanilla ones use VANILLA_NAMES, then the game language.
                String name = mod ? lang.getOrDefault(t.getDescriptionId(), id.getPath())
                        : VANILLA_NAMES.getOrDefault(id.getPath(),
                        Language.getInstance().getOrDefault(t.getDescriptionId()));
                // Mod passives are grouped as marine when their category name starts with WATER,
                // otherwise as island fauna.
                String group = !mod ? "Animaux Minecraft"
                        : t.getCategory().name().startsWith("WATER") ? "Faune marine" : "Faune des îles";
                passives.add(entry(key, name, "passive", "passive", group, hp, dmg, List.of()));
            }
        }
        // Passives are sorted by group, then name, using plain String comparison, which is
        // case-sensitive and not locale-aware.
        passives.sort((a, b) -> {
            int g = String.valueOf(a.get("group")).compareTo(String.valueOf(b.get("group")));
            return g != 0 ? g : String.valueOf(a.get("name")).compareTo(String.valueOf(b.get("name")));
        });
        list.addAll(passives);

        // The whole catalog goes out in a single PUT under the key "mobs".
        SurvieApi.write("PUT", "/mobs/catalog", SurvieApi.obj("mobs", list));
        LOG.info("[Monstres] catalogue de {} mobs envoyé à l'admin", list.size());
    }

    private static Map<String, Object> entry(String id, String name, String category, String kind,
                                             String group, double hp, double dmg, List<String> uses) {
        // Health and damage are rounded to one decimal for display, so 19.96 becomes 20.0.
        Map<String, Object> m = SurvieApi.obj("id", id, "name", name, "category", category,
                "kind", kind, "group", group,
                "hp", Math.round(hp * 10) / 10.0, "dmg", Math.round(dmg * 10) / 10.0);
        // The "uses" key is sent only when the mob has at least one dungeon.
        if (!uses.isEmpty()) m.put("uses", uses);
        return m;
    }

    /** Valeur de base d'un attribut pour ce type, 0 si absente. */
    private static double base(EntityType<?> t, Holder<Attribute> attr) {
        // Any failure reading the supplier yields 0, which pushCatalog treats as "no health" and
        // skips.
        try {
            if (!DefaultAttributes.hasSupplier(t)) return 0;
            var s = DefaultAttributes.getSupplier(t);
            return s.hasAttribute(attr) ? s.getBaseValue(attr) : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /** Noms des mobs du mod, lus dans le fichier de langue anglais. */
    private static Map<String, String> modNames() {
        // Only keys starting with "entity." and holding primitive values are kept, matching the
        // description ids looked up in pushCatalog.
        Map<String, String> out = new HashMap<>();
        try (InputStream in = SurvieMobs.class.getResourceAsStream(
                "/assets/foxdeathmod/lang/en_us.json")) {
            // A missing resource gives an empty map, so callers fall back to the id path.
            if (in == null) return out;
            JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (var en : o.entrySet()) {
                if (en.getKey().startsWith("entity.") && en.getValue().isJsonPrimitive()) {
                    out.put(en.getKey(), en.getValue().getAsString());
                }
            }
        } catch (Exception ex) {
            // On a parse error the entries read so far are kept and returned.
            LOG.warn("[Monstres] noms des entités du mod illisibles : {}", ex.toString());
        }
        return out;
    }
}
