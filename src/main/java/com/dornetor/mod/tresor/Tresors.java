/*
 * Sells, stores and redeems treasure maps that point to a dig spot on a generated island in the
 * quartier2 dimension. All maps live in one JSON object that is loaded lazily from the world
 * folder and saved whole after every change; tuning lives in a separate JSON config that holds the
 * price, the Fouille level, the money, the XP and the chest's items and gear for each rarity. A
 * map item carries only its numeric id, and every other detail is looked up in that list. Buying
 * or gifting picks a flat spot and records it; reading sends a scaled island mask to the client;
 * breaking blocks under the cross with a shovel later places a chest and pays out. A tick handler turns old chests back into
 * dirt.
 */
package com.dornetor.mod.tresor;

import com.dornetor.mod.FoxBlocks;
import com.dornetor.mod.FoxItems;
import com.dornetor.mod.islands.IslandGen;
import com.dornetor.mod.loot.LootChestBlockEntity;
import com.dornetor.mod.network.WorldMarkersPacket;
import com.dornetor.mod.server.survie.SurvieJobs;
import com.dornetor.mod.server.survie.SurviePocket;
import com.dornetor.mod.story.StoryNet;
import com.dornetor.mod.story.server.StoryServer;
import com.dornetor.mod.succes.Succes;
import com.dornetor.mod.world.WindowPortals;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * Cartes au trésor du cartographe : achat avec l'argent de poche selon le niveau de Fouille,
 * lecture au clic droit (dessin de l'île, croix, direction depuis le quartier), déterrage à
 * la pelle sous la croix, coffre posé sur place.
 *  - les cartes sont sauvées avec le monde (dornetor_tresors.json) ;
 *  - réglages dans config/dornetor-tresors.json (créé au 1er démarrage, /tresor recharger).
 *
 * Les cartes de quête (/tresor offrir) sont aussi des marqueurs sur la carte du monde tant
 * qu'elles ne sont pas déterrées (WindowPortals.sendMarkers).
 */
@EventBusSubscriber(modid = "foxdeathmod")
public final class Tresors {

    private Tresors() {}

    private static final Logger LOG = LogUtils.getLogger();
    /**
     * Pretty printing and disabled HTML escaping keep both JSON files readable by hand, and the
     * accented French text is written as it is.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** Ordre du cartographe : commune, rare, épique. Indice = rang de rareté. */
    public static final String[] RARITIES = {"commune", "rare", "epique"};
    /**
     * RARITIES, RARITY_NAMES, RARITY_COLORS and CHEST_STYLE are indexed by the same stored
     * "rarity" integer, so all four must keep the same order and length (0 = commune, 1 = rare, 2
     * = epique).
     */
    private static final String[] RARITY_NAMES = {"Commune", "Rare", "Épique"};
    private static final int[] RARITY_COLORS  = {0xE8DCC4, 0x6FB3FF, 0xC77DFF};
    /** Style du coffre d'arrivée selon la rareté. */
    private static final String[] CHEST_STYLE = {"default", "ruines", "crypte"};

    /**
     * Every part of the feature is tied to this dimension: spot placement coordinates, digging in
     * onBreak, world-map markers and chest expiry.
     */
    private static final ResourceKey<Level> QUARTIER2 =
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse("foxdeathmod:quartier2"));
    /** Durée de vie d'un coffre déterré avant qu'il ne redevienne de la terre. */
    private static final long CHEST_LIFE = 15 * 60_000L;

    /** Mémoire des cartes : { "next": n, "list": [ { id, island, x, z, surf, rarity, owner, found }, ... ] } */
    private static JsonObject data;
    /** Set when the list could be neither read nor copied aside: save() then leaves the file alone. */
    private static boolean keepFile;
    /**
     * A null value means cfg() reads the file again on its next call; "/tresor recharger" and
     * onStarted both clear it on purpose.
     */
    private static JsonObject cfg;
    /**
     * Set in onStarted; data(), save(), pickSpot() and refreshMarkers() all dereference it, so
     * none of them may run before the server has started.
     */
    private static MinecraftServer server;

    /**
     * The list is stored under the world's root folder, so each world keeps its own maps.
     */
    private static Path file(MinecraftServer s) {
        return s.getWorldPath(LevelResource.ROOT).resolve("dornetor_tresors.json");
    }

    /**
     * Loads the list on first use and caches it until onStarted clears it. A missing file on a
     * fresh world starts from an empty object; an unreadable file is first copied aside, and if
     * even that copy fails it is kept as it is: save() no longer writes over it. The "next" and
     * "list" keys are always added when absent, so callers can use get("next") and
     * getAsJsonArray("list") without null checks.
     */
    private static JsonObject data() {
        if (data == null) {
            try {
                data = JsonParser.parseString(Files.readString(file(server), StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (Exception e) {
                Path f = file(server);
                if (Files.exists(f)) {
                    try {
                        Files.copy(f, f.resolveSibling(f.getFileName() + ".illisible"), StandardCopyOption.REPLACE_EXISTING);
                        LOG.error("[Trésors] liste illisible, copiée à part : {}", e.toString());
                    } catch (Exception e2) {
                        keepFile = true;
                        LOG.error("[Trésors] liste illisible, laissée telle quelle : {}", e.toString());
                    }
                }
                data = new JsonObject();
            }
            if (!data.has("next")) data.addProperty("next", 1);
            if (!data.has("list")) data.add("list", new JsonArray());
        }
        return data;
    }

    /**
     * Writes to a ".part" sibling first and then moves it over the real file in one atomic step,
     * so an interrupted write never leaves a half-written list behind. A failure is only logged:
     * the in-memory data stays authoritative and the next save tries again.
     */
    private static void save() {
        if (keepFile) return;
        try {
            Path f = file(server);
            Path tmp = f.resolveSibling(f.getFileName() + ".part");
            Files.writeString(tmp, GSON.toJson(data()), StandardCharsets.UTF_8);
            Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            LOG.warn("[Trésors] sauvegarde impossible : {}", e.toString());
        }
    }

    /** Réglages (prix, raretés + poids d'équipement, contenu des coffres) — créés au 1er démarrage, relus à /tresor recharger. */
    private static JsonObject cfg() {
        // Cached after the first read; only a null reset (onStarted or "recharger") causes a
        // reread.
        if (cfg != null) return cfg;
        Path f = FMLPaths.CONFIGDIR.get().resolve("dornetor-tresors.json");
        try {
            if (Files.exists(f)) {
                return cfg = JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8)).getAsJsonObject();
            }
        } catch (Exception e) {
            LOG.warn("[Trésors] réglages illisibles, valeurs de départ : {}", e.toString());
        }
        // Reached when the file is missing or could not be parsed. In the second case the
        // unreadable file is overwritten with the defaults on the next step.
        cfg = defaults();
        try {
            Files.writeString(f, GSON.toJson(cfg), StandardCharsets.UTF_8);
        } catch (Exception ignored) { /* écriture impossible : les valeurs en mémoire suffisent */ }
        return cfg;
    }

    /**
     * Builds the three tiers under the keys from RARITIES, because buy() and reveal() look them up
     * with cfg().getAsJsonObject(RARITIES[r]).
     */
    private static JsonObject defaults() {
        JsonObject c = new JsonObject();
        c.addProperty("_doc", "24/11 : cartes au trésor du cartographe. prix = argent de poche ; niveau = Fouille minimum ; argent = [min, max] donné à la découverte ; xp = XP de Fouille ; equipement = chance d'une pièce de classe (tier 1) et poids des raretés [commun, peu commun, rare, épique, légendaire] (des poids : le total n'a pas besoin de faire 1) ; objets = tirages {item, min, max, poids} ; tirages = [min, max] objets tirés. Relu au redémarrage (ou /tresor recharger).");
        // (prix, niveau Fouille, argent, xp, tirages min/max, tirage d'équipement)
        c.add("commune", tier(150, 0, 60, 140, 120, 2, 4, 0.15,
                new double[]{6, 4, 0, 0, 0},
                new Object[][]{
                        {"minecraft:iron_ingot", 3, 8, 10}, {"minecraft:gold_ingot", 2, 5, 6},
                        {"minecraft:coal", 8, 16, 8}, {"minecraft:copper_ingot", 6, 14, 8},
                        {"foxdeathmod:magic_fragment_t1", 1, 2, 4}, {"minecraft:redstone", 4, 10, 4},
                        {"minecraft:arrow", 12, 24, 3}, {"minecraft:golden_carrot", 3, 6, 3},
                        {"minecraft:lapis_lazuli", 4, 10, 4}, {"minecraft:experience_bottle", 2, 5, 4}}));
        // Arguments follow tier()'s order. For example, rare costs 500, needs Fouille 5, pays 220
        // to 420 coins and 360 XP, rolls 3 to 5 items, and has a 0.45 gear chance with weights {0,
        // 6, 3, 0, 0}.
        c.add("rare", tier(500, 5, 220, 420, 360, 3, 5, 0.45,
                new double[]{0, 6, 3, 0, 0},
                new Object[][]{
                        {"minecraft:gold_ingot", 4, 9, 8}, {"minecraft:diamond", 1, 2, 4},
                        {"foxdeathmod:magic_fragment_t1", 2, 4, 6}, {"minecraft:golden_apple", 1, 2, 4},
                        {"minecraft:experience_bottle", 6, 12, 5}, {"minecraft:amethyst_shard", 4, 8, 2},
                        {"minecraft:iron_ingot", 8, 16, 6}, {"minecraft:ender_pearl", 2, 4, 3},
                        {"minecraft:gunpowder", 4, 8, 3}}));
        c.add("epique", tier(1500, 12, 700, 1300, 900, 4, 6, 0.90,
                new double[]{0, 0, 6, 3, 1},
                new Object[][]{
                        {"minecraft:diamond", 2, 4, 8}, {"foxdeathmod:magic_fragment_t1", 4, 8, 6},
                        {"minecraft:gold_ingot", 8, 16, 6}, {"minecraft:enchanted_golden_apple", 1, 1, 2},
                        {"minecraft:golden_apple", 2, 4, 5}, {"minecraft:experience_bottle", 12, 24, 5},
                        {"minecraft:ender_pearl", 3, 6, 3}}));
        return c;
    }

    /**
     * Turns one rarity's numbers into the JSON shape the rest of the class reads. Each row of
     * items must be {String id, Integer min, Integer max, Integer weight}; any other type throws
     * ClassCastException from the casts.
     */
    private static JsonObject tier(int price, int level, int moneyMin, int moneyMax, int xp,
                                   int rollsMin, int rollsMax, double gear, double[] gearRarity,
                                   Object[][] items) {
        JsonObject t = new JsonObject();
        t.addProperty("prix", price);
        t.addProperty("niveau", level);
        JsonArray m = new JsonArray();
        m.add(moneyMin);
        m.add(moneyMax);
        t.add("argent", m);
        t.addProperty("xp", xp);
        JsonArray r = new JsonArray();
        r.add(rollsMin);
        r.add(rollsMax);
        t.add("tirages", r);
        t.addProperty("equipement", gear);
        JsonArray gr = new JsonArray();
        for (double d : gearRarity) gr.add(d);
        t.add("raretes_equipement", gr);
        JsonArray it = new JsonArray();
        for (Object[] o : items) {
            JsonObject e = new JsonObject();
            e.addProperty("item", (String) o[0]);
            e.addProperty("min", (Integer) o[1]);
            e.addProperty("max", (Integer) o[2]);
            e.addProperty("poids", (Integer) o[3]);
            it.add(e);
        }
        t.add("objets", it);
        return t;
    }

    @SubscribeEvent
    public static void onStarted(ServerStartedEvent e) {
        // Caches are dropped here so that data and settings from a previous world in the same game
        // session are never reused.
        server = e.getServer();
        data = null;
        keepFile = false;
        cfg = null;
        // Calling cfg() at startup makes sure the config file exists on disk before anyone needs
        // it.
        cfg();
    }

    /** Toutes les 400 ticks (20 s) : les coffres déterrés trop vieux redeviennent de la terre. */
    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post e) {
        if (server == null) return;
        // Runs the expiry scan only once every 400 server ticks instead of on every tick.
        if (server.getTickCount() % 400 != 0) return;
        ServerLevel lv = server.getLevel(QUARTIER2);
        if (lv == null) return;
        boolean dirty = false;
        long now = System.currentTimeMillis();
        for (JsonElement el : data().getAsJsonArray("list")) {
            JsonObject t = el.getAsJsonObject();
            if (!t.has("chest") || !t.has("chestAt")) continue;
            // The age uses wall-clock milliseconds stored in "chestAt", so time while the server
            // is stopped also counts toward the 15 minutes.
            if (now - t.get("chestAt").getAsLong() < CHEST_LIFE) continue;
            JsonArray c = t.getAsJsonArray("chest");
            BlockPos p = new BlockPos(c.get(0).getAsInt(), c.get(1).getAsInt(), c.get(2).getAsInt());
            // A chest in an unloaded chunk is left alone and its entry is kept, so it is retried
            // on every later scan until the chunk is loaded.
            if (lv.isLoaded(p)) {
                // If the block is no longer a loot chest, nothing is placed, but the entry is
                // still cleared on the following lines.
                if (lv.getBlockState(p).is(FoxBlocks.LOOT_CHEST.get())) {
                    lv.removeBlockEntity(p);
                    // Flag 3 notifies neighbours and sends the change to clients.
                    lv.setBlock(p, Blocks.DIRT.defaultBlockState(), 3);
                    lv.sendParticles(ParticleTypes.POOF, p.getX() + 0.5, p.getY() + 0.6, p.getZ() + 0.5, 12, 0.3, 0.2, 0.3, 0.02);
                }
                // Only "chest" is removed, and "chestAt" stays; the has("chest") check above is
                // what skips this entry from now on.
                t.remove("chest");
                dirty = true;
            }
        }
        if (dirty) save();
    }

    /**
     * Accepts any case and either accent. For example, "Épique" becomes "épique" and then
     * "epique", which gives index 2. An unknown word returns -1, and the command handlers treat
     * that as a failure.
     */
    private static int rarity(String s) {
        String r = s.toLowerCase(Locale.ROOT).replace("é", "e");
        for (int i = 0; i < RARITIES.length; i++) if (RARITIES[i].equals(r)) return i;
        return -1;
    }

    /** Achat d'une carte avec l'argent de poche, selon le niveau de Fouille. */
    public static boolean buy(ServerPlayer p, int r) {
        // The rarity r must already be 0 to 2; callers make sure of this through rarity().
        JsonObject t = cfg().getAsJsonObject(RARITIES[r]);
        int price = t.get("prix").getAsInt();
        int lvl = t.get("niveau").getAsInt();
        int have = SurvieJobs.level(p.getUUID(), SurvieJobs.Job.DIGGING);
        // The order of checks is the Fouille level, then the pocket balance, then the creation of
        // the map. Money is taken only after create() succeeds, so a failed spot search costs the
        // player nothing.
        if (have < lvl) {
            bar(p, "Il te faut le niveau " + lvl + " en Fouille pour une carte "
                    + RARITY_NAMES[r].toLowerCase(Locale.ROOT) + " (tu es niveau " + have + ").");
            return false;
        }
        if (SurviePocket.get(p.getUUID()) < price) {
            bar(p, "Il te manque " + (price - SurviePocket.get(p.getUUID())) + " pièces pour cette carte.");
            return false;
        }
        // create() records and saves the new spot before returning, so the map exists in the list
        // even if payment is the next step.
        ItemStack map = create(p, r);
        if (map == null) {
            bar(p, "Le cartographe n'a plus de carte à te vendre pour l'instant.");
            return false;
        }
        SurviePocket.take(p.getUUID(), price);
        SurviePocket.sound(p);
        // If the inventory is full, the map is dropped at the player's feet so the purchase is
        // never lost.
        if (!p.getInventory().add(map)) p.drop(map, false);
        p.level().playSound(null, p.blockPosition(), net.minecraft.sounds.SoundEvents.BOOK_PAGE_TURN,
                net.minecraft.sounds.SoundSource.PLAYERS, 1.0F, 0.9F);
        bar(p, "Carte au trésor " + RARITY_NAMES[r].toLowerCase(Locale.ROOT) + " : clic droit pour la lire.");
        return true;
    }

    /** Fabrique une carte de rareté r pour ce joueur (null si aucun emplacement trouvé). */
    public static ItemStack create(ServerPlayer p, int r) {
        RandomSource rnd = p.getRandom();
        // Uses the three-kind pickSpot overload; null means no island has yet produced a valid
        // spot.
        JsonObject spot = pickSpot(rnd);
        if (spot == null) return null;
        JsonObject d = data();
        // Ids come from the "next" counter, which starts at 1, so no stored map has id -1, the
        // value mapId returns for a non-map.
        int id = d.get("next").getAsInt();
        d.addProperty("next", id + 1);
        spot.addProperty("id", id);
        spot.addProperty("rarity", r);
        spot.addProperty("owner", p.getUUID().toString());
        spot.addProperty("created", System.currentTimeMillis());
        d.getAsJsonArray("list").add(spot);
        // Saved before the item is handed out, so the id in the item always exists on disk.
        save();
        return mapItem(spot);
    }

    /**
     * Carte de quête (/tresor offrir) : si le joueur a déjà une carte de quête encore enterrée,
     * elle lui est redonnée ; sinon l'emplacement est tiré sur une île « ressources » (à défaut
     * « ilot ») qu'aucune autre carte de quête ne vise, si possible. Null si aucun emplacement.
     */
    public static ItemStack questMap(ServerPlayer p, int r) {
        // Collects the islands already used by other active quest maps, so a new quest spot lands
        // on a different island when possible.
        UUID me = p.getUUID();
        java.util.Set<String> taken = new java.util.HashSet<>();
        for (JsonElement el : data().getAsJsonArray("list")) {
            JsonObject t = el.getAsJsonObject();
            // Only quest maps that have not been dug up yet take part, both for returning a map
            // and for blocking islands.
            if (!t.has("quest") || (t.has("found") && t.get("found").getAsBoolean())) continue;
            // If the player already owns an active quest map, that same entry is returned as a new
            // item, and no second spot is created.
            if (sharedWith(t, me)) {
                addMember(t, me);
                save();
                refreshMarkers(t);
                return mapItem(t);
            }
            // Islands are only recorded for entries seen before a match; a match returns at once.
            taken.add(t.get("island").getAsString());
        }
        // First try only "ressources" islands, and widen to "ressources" plus "ilot" only when
        // that fails.
        JsonObject spot = pickSpot(p.getRandom(), java.util.Set.of("ressources"), taken);
        if (spot == null) spot = pickSpot(p.getRandom(), java.util.Set.of("ressources", "ilot"), taken);
        if (spot == null) return null;
        JsonObject d = data();
        int id = d.get("next").getAsInt();
        d.addProperty("next", id + 1);
        spot.addProperty("id", id);
        spot.addProperty("rarity", r);
        spot.addProperty("owner", me.toString());
        // The "quest" flag is what makes this entry show up in markersFor and what triggers
        // removing the shared copies in reveal.
        spot.addProperty("quest", true);
        spot.addProperty("created", System.currentTimeMillis());
        d.getAsJsonArray("list").add(spot);
        save();
        // Pushes the new marker at once to the owning player if they are online.
        refreshMarkers(spot);
        return mapItem(spot);
    }

    /** Le trésor appartient-il à ce joueur ? */
    private static boolean sharedWith(JsonObject t, UUID who) {
        return t.has("owner") && t.get("owner").getAsString().equals(who.toString());
    }

    /**
     * Does nothing for the owner or for a UUID already listed, and creates the "members" array on
     * the first real addition.
     */
    private static void addMember(JsonObject t, UUID who) {
        if (t.get("owner").getAsString().equals(who.toString())) return;
        JsonArray m = t.has("members") ? t.getAsJsonArray("members") : new JsonArray();
        for (JsonElement e : m) if (e.getAsString().equals(who.toString())) return;
        m.add(who.toString());
        t.add("members", m);
    }

    /** Marqueurs de la carte du monde : cartes de quête du joueur encore enterrées, dans le quartier 2. */
    public static List<WorldMarkersPacket.Marker> markersFor(ServerPlayer p) {
        List<WorldMarkersPacket.Marker> out = new ArrayList<>();
        // Markers only make sense in quartier2, so players elsewhere get an empty list.
        if (!p.level().dimension().equals(QUARTIER2)) return out;
        for (JsonElement el : data().getAsJsonArray("list")) {
            JsonObject t = el.getAsJsonObject();
            if (!t.has("quest") || (t.has("found") && t.get("found").getAsBoolean())) continue;
            // Only entries whose "owner" matches this player are turned into markers.
            if (!sharedWith(t, p.getUUID())) continue;
            out.add(new WorldMarkersPacket.Marker("coffre",
                    "TRÉSOR · " + t.get("name").getAsString().toUpperCase(Locale.ROOT),
                    "Carte au trésor n°" + t.get("id").getAsInt() + " : creuse à la pelle sous la croix",
                    t.get("x").getAsInt(), t.get("z").getAsInt()));
        }
        return out;
    }

    /** Renvoie les marqueurs aux joueurs connectés concernés par ce trésor. */
    private static void refreshMarkers(JsonObject t) {
        // Skipped before server start, since there are no players to update yet.
        if (server == null) return;
        for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
            if (sharedWith(t, sp.getUUID())) WindowPortals.sendMarkers(sp);
        }
    }

    /**
     * The item stores only the id under the custom-data key "tresor"; the name and lore are copied
     * from the entry at creation time. Everything else is read back through mapId and byId.
     */
    private static ItemStack mapItem(JsonObject t) {
        int r = t.get("rarity").getAsInt();
        ItemStack st = new ItemStack(FoxItems.TREASURE_MAP.get());
        CompoundTag tag = new CompoundTag();
        tag.putInt("tresor", t.get("id").getAsInt());
        st.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        st.set(DataComponents.ITEM_NAME,
                Component.literal("Carte au trésor · " + RARITY_NAMES[r]).withStyle(s -> s.withColor(RARITY_COLORS[r]).withItalic(false)));
        st.set(DataComponents.LORE, new ItemLore(List.of(
                Component.literal("Île : " + t.get("name").getAsString()).withStyle(s -> s.withColor(0xE8DCC4).withItalic(false)),
                Component.literal("Clic droit : lire la carte").withStyle(s -> s.withColor(0x9C8A6A).withItalic(false)),
                Component.literal("Creuse à la pelle sous la croix").withStyle(s -> s.withColor(0x9C8A6A).withItalic(false)))));
        return st;
    }

    // ---- Choix de l'emplacement (sur le terrain déjà généré) --------------

    /** Un emplacement au hasard sur une île donjon, ressources ou îlot. null si aucun ne convient. */
    private static JsonObject pickSpot(RandomSource rnd) {
        // A shop map may land on any of the three island kinds, and no island is excluded.
        return pickSpot(rnd, java.util.Set.of("donjon", "ressources", "ilot"), java.util.Set.of());
    }

    /**
     * Une île posée au hasard parmi {@code kinds} (exclues {@code avoidIslands} tant qu'il en reste
     * d'autres), un point plat hors de la mer, à distance des sites de l'île. null si aucun ne convient.
     */
    private static JsonObject pickSpot(RandomSource rnd, java.util.Set<String> kinds,
                                       java.util.Set<String> avoidIslands) {
        JsonObject etat;
        try {
            // The island state file is read again on every call, so newly placed islands become
            // candidates without a restart. Any read or parse failure makes the whole search
            // return null.
            etat = JsonParser.parseString(Files.readString(
                    IslandGen.folder(server).resolve("etat.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            return null;
        }
        List<String> ids = new ArrayList<>();
        for (Map.Entry<String, JsonElement> en : etat.entrySet()) {
            // Only islands marked "posed" are used, because a spot is checked against terrain that
            // has actually been generated.
            if (en.getValue().isJsonObject() && en.getValue().getAsJsonObject().has("posed")
                    && en.getValue().getAsJsonObject().get("posed").getAsBoolean()) {
                IslandGen.Shape islandShape = IslandGen.shape(server, en.getKey());
                if (islandShape != null && kinds.contains(islandShape.kind())) ids.add(en.getKey());
            }
        }
        // On évite les îles déjà prises s'il en reste d'autres.
        List<String> free = new ArrayList<>(ids);
        // Excluded islands are dropped only if at least one island would remain; otherwise the
        // full list is used so a spot can still be found.
        free.removeIf(avoidIslands::contains);
        if (!free.isEmpty()) ids = free;
        // Up to 12 random island draws, with replacement, each trying 600 candidate points, so a
        // long run of failures ends in null rather than looping forever.
        for (int tryIsland = 0; tryIsland < 12 && !ids.isEmpty(); tryIsland++) {
            String id = ids.get(rnd.nextInt(ids.size()));
            IslandGen.Shape sh = IslandGen.shape(server, id);
            if (sh == null || !kinds.contains(sh.kind())) continue;
            List<int[]> avoid = avoidList(etat.getAsJsonObject(id)); // x, z, distance mini
            for (int k = 0; k < 600; k++) {
                // Keeps a 3-block margin so the 5×5 flatness test never reads past the shape's
                // edge. For example, w = 100 gives i = 3 + nextInt(94), which is from 3 to 96.
                int i = 3 + rnd.nextInt(Math.max(1, sh.w() - 6));
                int j = 3 + rnd.nextInt(Math.max(1, sh.h() - 6));
                int top = sh.top(i, j);
                // A top value of -32768 is treated as "no ground". Water and the beach row just
                // above sea level are also refused.
                if (top == -32768 || top <= sh.sea() + 1) continue; // pas à la mer
                boolean flat = true; // 5×5 autour : ni cratère ni à-pic sous la croix et le coffre
                for (int dx = -2; dx <= 2 && flat; dx++) {
                    for (int dz = -2; dz <= 2 && flat; dz++) {
                        int t2 = sh.top(i + dx, j + dz);
                        // Every one of the 25 columns must have ground and stay within 2 blocks of
                        // the centre height. One column 3 blocks higher rejects the candidate.
                        if (t2 == -32768 || Math.abs(t2 - top) > 2) flat = false;
                    }
                }
                if (!flat) continue;
                // Converts the shape-local (i, j) into world coordinates by adding the island's
                // origin.
                int x = sh.x0() + i, z = sh.z0() + j;
                boolean far = true; // loin des sites de l'île
                for (int[] a : avoid) {
                    // Squared distances are compared in long arithmetic so large coordinates
                    // cannot overflow. For example, a site at (100, 100) with radius 75 rejects
                    // (150, 150), since 2500 + 2500 = 5000 < 5625.
                    if ((long) (a[0] - x) * (a[0] - x) + (long) (a[1] - z) * (a[1] - z) < (long) a[2] * a[2]) {
                        far = false;
                        break;
                    }
                }
                if (!far) continue;
                // Returns only the placement fields; the caller adds the id, rarity, owner and
                // timestamps.
                JsonObject o = new JsonObject();
                o.addProperty("island", id);
                o.addProperty("name", sh.name());
                o.addProperty("x", x);
                o.addProperty("z", z);
                o.addProperty("surf", top);
                return o;
            }
        }
        return null;
    }

    /** Sites de l'île (donjon, site, caches, veines) avec leur rayon d'exclusion. */
    private static List<int[]> avoidList(JsonObject st) {
        // Each entry is {x, z, minimum distance}: 60 around the dungeon, 75 around the site, and
        // 14 around each cache or vein. An island without a "sites" object gives no constraints.
        List<int[]> out = new ArrayList<>();
        if (st == null || !st.has("sites")) return out;
        JsonObject s = st.getAsJsonObject("sites");
        if (s.has("dungeon")) {
            JsonObject d = s.getAsJsonObject("dungeon");
            out.add(new int[]{d.get("x").getAsInt(), d.get("z").getAsInt(), 60});
        }
        if (s.has("site")) {
            JsonObject d = s.getAsJsonObject("site");
            out.add(new int[]{d.get("x").getAsInt(), d.get("z").getAsInt(), 75});
        }
        for (String k : new String[]{"caches", "veins"}) {
            if (!s.has(k)) continue;
            for (JsonElement el : s.getAsJsonArray(k)) {
                JsonArray a = el.getAsJsonArray();
                // Cache and vein entries are arrays whose elements 0 and 2 are used as x and z.
                out.add(new int[]{a.get(0).getAsInt(), a.get(2).getAsInt(), 14});
            }
        }
        return out;
    }

    // ---- Lecture, marquage, déterrage --------------------------------------

    private static JsonObject byId(int id) {
        // Linear scan over every map ever issued; it returns null when no entry has that id, as
        // for -1.
        for (JsonElement el : data().getAsJsonArray("list")) {
            if (el.getAsJsonObject().get("id").getAsInt() == id) return el.getAsJsonObject();
        }
        return null;
    }

    /** Identifiant du trésor de cette carte, -1 sinon. */
    public static int mapId(ItemStack st) {
        CustomData cd = st.get(DataComponents.CUSTOM_DATA);
        // An item without custom data, or without the "tresor" key, is not a treasure map and
        // gives -1.
        if (cd == null) return -1;
        CompoundTag t = cd.copyTag();
        return t.contains("tresor") ? t.getInt("tresor") : -1;
    }

    /**
     * Clic droit avec la carte : envoie au client le dessin de l'île à l'échelle, la position
     * de la croix et la direction de l'île depuis le quartier.
     */
    public static void openMap(ServerPlayer p, ItemStack st) {
        JsonObject t = byId(mapId(st));
        if (t == null) {
            bar(p, "Cette carte est illisible.");
            return;
        }
        if (t.has("found") && t.get("found").getAsBoolean()) {
            bar(p, "Ce trésor a déjà été déterré.");
            return;
        }
        IslandGen.Shape sh = IslandGen.shape(server, t.get("island").getAsString());
        if (sh == null) {
            bar(p, "Cette île a disparu des cartes.");
            return;
        }
        // The scale is the ceiling of the longest side divided by 120, so the mask stays at most
        // about 120 cells wide. For example, a 250×180 island gives scale 3 and a mask of 84×60
        // cells.
        int side = Math.max(sh.w(), sh.h());
        int scale = Math.max(1, (side + 119) / 120); // ~120 cases max de côté
        int mw = (sh.w() + scale - 1) / scale, mh = (sh.h() + scale - 1) / scale;
        byte[] mask = new byte[mw * mh];
        for (int j = 0; j < mh; j++) {
            for (int i = 0; i < mw; i++) {
                // Each mask cell samples the single column at the middle of its scale×scale block.
                int top = sh.top(i * scale + scale / 2, j * scale + scale / 2);
                // Cell codes: 0 is water or no ground, 1 is shore up to sea + 2, 3 is high ground
                // at sea + 30 or more, and 2 is everything else.
                mask[j * mw + i] = (byte) (top == -32768 || top <= sh.sea() ? 0
                        : top <= sh.sea() + 2 ? 1 : top >= sh.sea() + 30 ? 3 : 2);
            }
        }
        int x = t.get("x").getAsInt(), z = t.get("z").getAsInt();
        JsonObject o = new JsonObject();
        o.addProperty("name", sh.name());
        int r = t.get("rarity").getAsInt();
        o.addProperty("rarity", RARITY_NAMES[r]);
        o.addProperty("color", RARITY_COLORS[r]);
        o.addProperty("w", mw);
        o.addProperty("h", mh);
        o.addProperty("mask", java.util.Base64.getEncoder().encodeToString(mask));
        // The cross is sent in mask-cell units as a float, so it can fall between cells; for
        // example, 100 blocks from the origin at scale 3 gives 33.33.
        o.addProperty("mx", (float) (x - sh.x0()) / scale);
        o.addProperty("mz", (float) (z - sh.z0()) / scale);
        // The hint points from the world origin to the island's centre, not to the cross.
        double cx = sh.x0() + sh.w() / 2.0, cz = sh.z0() + sh.h() / 2.0;
        o.addProperty("hint", direction(cx, cz));
        StoryNet.send(p, "tresor.carte", o.toString());
    }

    private static String direction(double x, double z) {
        // The angle is measured clockwise from north (−Z). For example, a centre at (300, 400)
        // gives atan2(300, −400) ≈ 143°, which is sector 3, "au sud-est", with a distance of 500
        // rounded to the nearest hundred.
        double dist = Math.hypot(x, z);
        double ang = Math.toDegrees(Math.atan2(x, -z)); // 0 = nord (−Z)
        String[] dirs = {"au nord", "au nord-est", "à l'est", "au sud-est",
                "au sud", "au sud-ouest", "à l'ouest", "au nord-ouest"};
        String d = dirs[Math.floorMod(Math.round(ang / 45.0), 8)];
        return "L'île est " + d + " du quartier, à environ " + Math.round(dist / 100.0) * 100 + " blocs.";
    }

    /** Déterrage : une pelle sous la croix d'une carte encore enterrée dont on porte la carte. */
    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent e) {
        // Only real server players breaking blocks in quartier2 can trigger a dig.
        if (!(e.getPlayer() instanceof ServerPlayer p)) return;
        if (!(e.getLevel() instanceof ServerLevel lv)) return;
        if (!lv.dimension().equals(QUARTIER2)) return;
        BlockPos pos = e.getPos();
        for (JsonElement el : data().getAsJsonArray("list")) {
            JsonObject t = el.getAsJsonObject();
            if (t.has("found") && t.get("found").getAsBoolean()) continue;
            int tx = t.get("x").getAsInt(), tz = t.get("z").getAsInt(), surf = t.get("surf").getAsInt();
            // The dig zone is the 3×3 columns around the cross, from the surface down to 6 blocks
            // below it.
            if (Math.abs(pos.getX() - tx) > 1 || Math.abs(pos.getZ() - tz) > 1) continue;
            if (pos.getY() > surf || pos.getY() < surf - 6) continue;

            int slot = mapSlot(p, t.get("id").getAsInt());
            // Returning here stops the scan at the first matching spot, even if another map shares
            // the same area.
            if (slot < 0) return; // pas la carte sur soi : le bloc se casse normalement
            // The break event is not cancelled here, so the block still breaks; the player only
            // gets the hint.
            if (!p.getMainHandItem().is(ItemTags.SHOVELS)) {
                bar(p, "Le trésor est là-dessous : creuse avec une pelle !");
                return;
            }
            if (pos.getY() == surf) {
                bar(p, "La terre sonne creux… continue de creuser !");
                lv.playSound(null, pos, net.minecraft.sounds.SoundEvents.ROOTED_DIRT_BREAK,
                        net.minecraft.sounds.SoundSource.BLOCKS, 1.0F, 0.6F);
                return; // bloc de surface : on prévient seulement
            }
            // Deferred to the server thread queue so the chest is placed after the broken block
            // has turned to air; placed during the event, it would be overwritten. The slot found
            // now is checked again inside reveal.
            server.tell(new net.minecraft.server.TickTask(server.getTickCount(), () -> reveal(p, lv, pos, t, slot)));
            return; // le coffre est posé une fois le bloc cassé
        }
    }

    /**
     * Scans every slot the inventory reports, not just the hotbar, and returns the first matching
     * map.
     */
    private static int mapSlot(ServerPlayer p, int id) {
        Inventory inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(FoxItems.TREASURE_MAP.get()) && mapId(s) == id) return i;
        }
        return -1;
    }

    private static void reveal(ServerPlayer p, ServerLevel lv, BlockPos pos, JsonObject t, int slot) {
        // Several breaks in the 3×3 zone can queue reveal more than once before any of them runs;
        // this check makes the later ones do nothing.
        if (t.has("found") && t.get("found").getAsBoolean()) return;
        int r = t.get("rarity").getAsInt();
        JsonObject c = cfg().getAsJsonObject(RARITIES[r]);
        RandomSource rnd = p.getRandom();
        // The chest faces the opposite of the player's facing, so its front looks toward the
        // digger.
        Direction face = p.getDirection().getOpposite();
        lv.setBlock(pos, FoxBlocks.LOOT_CHEST.get().defaultBlockState()
                .setValue(ChestBlock.FACING, face), 3);
        // The chest is set up only if the block entity really is a LootChestBlockEntity; otherwise
        // a plain chest block stays with no contents set.
        if (lv.getBlockEntity(pos) instanceof LootChestBlockEntity chest) {
            chest.setShared(true); // coffre partagé
            chest.setup(null, 0, loot(c, rnd));
            chest.setGearReward(c.get("equipement").getAsDouble(), gearWeights(c.getAsJsonArray("raretes_equipement")), 1);
            chest.setStyle(CHEST_STYLE[r]);
        }
        // La carte est consommée.
        ItemStack m = p.getInventory().getItem(slot);
        // The map is consumed only if the remembered slot still holds this exact map, since the
        // player may have moved items while reveal was queued.
        if (m.is(FoxItems.TREASURE_MAP.get()) && mapId(m) == t.get("id").getAsInt()) m.shrink(1);
        // Récompense : argent de poche + un peu de Fouille.
        JsonArray mm = c.getAsJsonArray("argent");
        // The payout is min + nextInt(max − min + 1). For example, commune [60, 140] draws
        // nextInt(81), which gives 60 to 140; Math.max keeps the bound positive when max < min.
        int money = mm.get(0).getAsInt()
                + rnd.nextInt(Math.max(1, mm.get(1).getAsInt() - mm.get(0).getAsInt() + 1));
        SurviePocket.add(p.getUUID(), money);
        SurvieJobs.add(p, SurvieJobs.Job.DIGGING, c.get("xp").getAsInt());
        // Achievement failures of any kind are swallowed so they can never stop the reward.
        try {
            Succes.add(p, "tresors", 1L);
            if (r == 2) Succes.add(p, "tresor_epique", 1L);
        } catch (Throwable ignored) { /* les succès sont facultatifs */ }

        // Marked found before saving, so the digging check, quest lookups and markers all ignore
        // this entry from now on.
        t.addProperty("found", true);
        t.addProperty("foundBy", p.getGameProfile().getName());
        StoryServer.event(p, "tresor_trouve");
        if (t.has("quest")) {
            // Carte de quête : celle des autres joueurs concernés est retirée aussi, retrouvée par son id.
            int tid = t.get("id").getAsInt();
            // Every other online player for whom sharedWith holds also loses their copy of this
            // quest map and gets a notice; offline players are not handled.
            for (ServerPlayer o : server.getPlayerList().getPlayers()) {
                if (o == p || !sharedWith(t, o.getUUID())) continue;
                int s2 = mapSlot(o, tid);
                if (s2 < 0) continue;
                o.getInventory().getItem(s2).shrink(1);
                StoryServer.event(o, "tresor_trouve");
                o.displayClientMessage(Component.literal(p.getGameProfile().getName()
                        + " a déterré votre trésor !").withStyle(s -> s.withColor(0xF5BF7A)), true);
            }
        }
        // Position du coffre, retiré par onTick après CHEST_LIFE.
        JsonArray cp = new JsonArray();
        cp.add(pos.getX());
        cp.add(pos.getY());
        cp.add(pos.getZ());
        t.add("chest", cp);
        t.addProperty("chestAt", System.currentTimeMillis());
        // A single save records "found", "foundBy" and the chest position together.
        save();
        if (t.has("quest")) refreshMarkers(t); // le marqueur du trésor déterré disparaît
        double x = pos.getX() + 0.5, y = pos.getY() + 0.8, z = pos.getZ() + 0.5;
        lv.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.DIRT.defaultBlockState()),
                x, y, z, 40, 0.5, 0.4, 0.5, 0.15);
        lv.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, x, y + 0.4, z, 30, 0.3, 0.6, 0.3, 0.25);
        lv.sendParticles(ParticleTypes.END_ROD, x, y + 0.3, z, 16, 0.25, 0.5, 0.25, 0.05);
        lv.playSound(null, pos, net.minecraft.sounds.SoundEvents.PLAYER_LEVELUP,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.9F, 1.2F);
        lv.playSound(null, pos, net.minecraft.sounds.SoundEvents.CHEST_OPEN,
                net.minecraft.sounds.SoundSource.BLOCKS, 0.8F, 0.7F);
        SurviePocket.sound(p);
        // The rarity colour from RARITY_COLORS is used for the title, and the amount just paid
        // appears in the subtitle.
        title(p, "Trésor déterré !", RARITY_COLORS[r],
                "Carte " + RARITY_NAMES[r].toLowerCase(Locale.ROOT) + " · +" + money + " pièces");
        LOG.info("[Trésors] {} a déterré le trésor n°{} ({}) sur {}",
                p.getGameProfile().getName(), t.get("id").getAsInt(), RARITIES[r], t.get("name").getAsString());
    }

    // ---- Tirage du coffre -------------------------------------------------

    /** Poids d'équipement ramenés à 5 raretés ; une liste de 6 valeurs ou plus est décalée d'un cran. */
    private static double[] gearWeights(JsonArray a) {
        // Folds any list into 5 rarity weights, and negative values count as 0. With 6 values,
        // shift is 1: entries 0 and 1 both land in slot 0, entry 2 in slot 1, and so on up to
        // entry 5 in slot 4. Entries past the end are clamped into slot 4.
        double[] w = new double[5];
        int shift = a.size() >= 6 ? 1 : 0;
        for (int i = 0; i < a.size(); i++) w[Math.max(0, Math.min(4, i - shift))] += Math.max(0, a.get(i).getAsDouble());
        return w;
    }

    /**
     * Weighted draw with replacement from "objets": each roll picks one row with a chance of
     * weight / total. For example, weights 10, 6 and 8 give a total of 24; a pick of 12 passes the
     * first row (12 − 10 = 2) and stops on the second (2 − 6 < 0).
     */
    private static List<ItemStack> loot(JsonObject c, RandomSource rnd) {
        List<ItemStack> out = new ArrayList<>();
        JsonArray items = c.getAsJsonArray("objets");
        int total = 0;
        for (JsonElement el : items) total += el.getAsJsonObject().get("poids").getAsInt();
        JsonArray rr = c.getAsJsonArray("tirages");
        // The number of rolls is from min to max inclusive, chosen the same way as the money
        // payout.
        int rolls = rr.get(0).getAsInt() + rnd.nextInt(Math.max(1, rr.get(1).getAsInt() - rr.get(0).getAsInt() + 1));
        // If the total weight is 0, no rolls run, because nextInt(0) would throw.
        for (int k = 0; k < rolls && total > 0; k++) {
            int pick = rnd.nextInt(total);
            for (JsonElement el : items) {
                JsonObject o = el.getAsJsonObject();
                pick -= o.get("poids").getAsInt();
                if (pick < 0) {
                    Item it = BuiltInRegistries.ITEM.get(ResourceLocation.tryParse(o.get("item").getAsString()));
                    // An id that does not parse, or is not registered, still uses up its roll but
                    // adds nothing.
                    if (it != null && it != Items.AIR) {
                        int mn = o.get("min").getAsInt(), mx = o.get("max").getAsInt();
                        out.add(new ItemStack(it, mn + rnd.nextInt(Math.max(1, mx - mn + 1))));
                    }
                    break;
                }
            }
        }
        return out;
    }

    // ---- Messages au joueur -----------------------------------------------

    private static void bar(ServerPlayer p, String msg) {
        // Passing true shows the message on the action bar above the hotbar instead of in the chat
        // log.
        p.displayClientMessage(Component.literal(msg).withStyle(s -> s.withColor(0xF5BF7A)), true);
    }

    private static void title(ServerPlayer p, String title, int color, String sub) {
        // Timings are in ticks: 8 to fade in, 60 to stay, 20 to fade out. The subtitle is sent
        // before the title so that both appear together.
        p.connection.send(new ClientboundSetTitlesAnimationPacket(8, 60, 20));
        p.connection.send(new ClientboundSetSubtitleTextPacket(
                Component.literal(sub).withStyle(s -> s.withColor(0xE8DCC4))));
        p.connection.send(new ClientboundSetTitleTextPacket(
                Component.literal(title).withStyle(s -> s.withColor(color))));
    }

    // ---- Interface tchat --------------------------------------------------

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent e) {
        // Offers the three rarity keys as suggestions; rarity() also accepts other case and the
        // accented spelling.
        SuggestionProvider<CommandSourceStack> rar = (c, b) -> SharedSuggestionProvider.suggest(RARITIES, b);
        // Every subcommand needs permission level 2, so players reach buy() through other code
        // that calls it directly.
        e.getDispatcher().register(Commands.literal("tresor")
                .requires(s -> s.hasPermission(2))
                .then(Commands.literal("acheter")
                        .then(Commands.argument("joueur", EntityArgument.player())
                                .then(Commands.argument("rarete", StringArgumentType.word()).suggests(rar)
                                        .executes(c -> {
                                            int r = rarity(StringArgumentType.getString(c, "rarete"));
                                            // An unknown rarity returns 0 with no message.
                                            if (r < 0) return 0;
                                            return buy(EntityArgument.getPlayer(c, "joueur"), r) ? 1 : 0;
                                        }))))
                .then(Commands.literal("offrir") // carte de quête ; l'île est marquée sur la carte du joueur
                        .then(Commands.argument("joueur", EntityArgument.player())
                                .then(Commands.argument("rarete", StringArgumentType.word()).suggests(rar)
                                        .executes(c -> {
                                            int r = rarity(StringArgumentType.getString(c, "rarete"));
                                            ServerPlayer p = EntityArgument.getPlayer(c, "joueur");
                                            // An unknown rarity and a failed spot search both end
                                            // up in the same failure message.
                                            ItemStack m = r < 0 ? null : questMap(p, r);
                                            if (m == null) {
                                                c.getSource().sendFailure(Component.literal(
                                                        "Aucune carte possible (rareté ou îles ?)"));
                                                return 0;
                                            }
                                            if (!p.getInventory().add(m)) p.drop(m, false);
                                            p.displayClientMessage(Component.literal(
                                                    "Tu reçois une carte au trésor : l'île est marquée sur ta carte")
                                                    .withStyle(s -> s.withColor(0xF5BF7A)), true);
                                            return 1;
                                        }))))
                .then(Commands.literal("carte") // donne une carte et affiche où elle tombe
                        .then(Commands.argument("joueur", EntityArgument.player())
                                .then(Commands.argument("rarete", StringArgumentType.word()).suggests(rar)
                                        .executes(c -> {
                                            int r = rarity(StringArgumentType.getString(c, "rarete"));
                                            ServerPlayer p = EntityArgument.getPlayer(c, "joueur");
                                            // Uses the shop path (create), not the quest path, so
                                            // the map is not marked "quest" and gets no world-map
                                            // marker.
                                            ItemStack m = r < 0 ? null : create(p, r);
                                            if (m == null) {
                                                c.getSource().sendFailure(Component.literal(
                                                        "Aucune carte possible (rareté ou îles ?)"));
                                                return 0;
                                            }
                                            // The entry is fetched back through the new item's id
                                            // so the reply can show the exact dig coordinates.
                                            JsonObject t = byId(mapId(m));
                                            if (!p.getInventory().add(m)) p.drop(m, false);
                                            c.getSource().sendSuccess(() -> Component.literal("Carte n°"
                                                    + t.get("id") + " : " + t.get("name").getAsString()
                                                    + " (" + t.get("x") + ", " + t.get("surf") + ", "
                                                    + t.get("z") + ")"), true);
                                            return 1;
                                        }))))
                .then(Commands.literal("liste").executes(c -> {
                    // Counts every entry ever issued and those not yet dug up.
                    int n = 0, open = 0;
                    for (JsonElement el : data().getAsJsonArray("list")) {
                        n++;
                        if (!(el.getAsJsonObject().has("found") && el.getAsJsonObject().get("found").getAsBoolean())) open++;
                    }
                    int fn = n, fo = open;
                    c.getSource().sendSuccess(() -> Component.literal(fn + " cartes vendues, "
                            + fo + " trésors encore enterrés").withStyle(ChatFormatting.GOLD), false);
                    return 1;
                }))
                .then(Commands.literal("recharger").executes(c -> {
                    // Clearing the cache and calling cfg() rereads the file at once. If it is
                    // missing, the defaults are written again.
                    cfg = null;
                    cfg();
                    c.getSource().sendSuccess(() -> Component.literal("Réglages des trésors relus"), true);
                    return 1;
                })));
    }
}
