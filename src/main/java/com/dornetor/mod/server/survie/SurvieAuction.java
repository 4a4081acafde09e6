/*
 * Runs a fixed-price auction house on the server. Sell, buy and cancel requests arrive through
 * ServerBridge listeners and are replayed on the server thread. There they change the in-memory
 * listing map, move item stacks between inventories and listings, and move coins through
 * SurviePocket. When SurvieApi is enabled, each buy or cancel is first applied locally as a lock,
 * then confirmed or rolled back in the API callback. Every committed change is written to a json
 * file in the world folder and pushed to all clients as a full sync packet. A stack due to a
 * player who left before a request ended is kept in the same file and handed over at their next
 * login. onServerStarted must run before anything else, because every method reads the stored
 * server.
 */
package com.dornetor.mod.server.survie;

import com.dornetor.mod.bridge.ServerBridge;
import com.dornetor.mod.entity.AuctionNpcSpawnManager;
import com.dornetor.mod.network.AuctionSyncPacket;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Hôtel des ventes : un joueur met en vente un objet de son inventaire à un
 * prix fixé, un autre joueur peut l'acheter avec les pièces de sa poche.
 * Lorsque l'API est active, la mise en vente, l'achat et le retrait passent
 * par elle ; l'achat n'aboutit que si l'API confirme la clôture de l'annonce.
 * Les annonces et les emplacements des PNJ marchands sont aussi écrits dans
 * un fichier json local du monde.
 *
 * <ul>
 *   <li>{@code /hdv} ouvre le menu de l'hôtel des ventes (permission 2) ;</li>
 *   <li>{@code /hdv placenpc [id] [x y z yaw]} et {@code /hdv removenpc <id>}
 *       gèrent les PNJ marchands.</li>
 * </ul>
 */
public final class SurvieAuction {

    /**
     * Static-only holder; the class is never instantiated.
     */
    private SurvieAuction() {
    }

    /**
     * File name resolved against the world root by file(); save() writes a sibling copy with
     * ".tmp" appended first.
     */
    private static final String FILE = "elvania_auction.json";

    /** Part prélevée sur le prix en cas de vente. */
    private static final double FEE = 0.05;

    /** Nombre maximal d'annonces simultanées par vendeur. */
    private static final int MAX_LISTINGS_PER_PLAYER = 27;

    /**
     * Pretty-printed Gson, used both to write the whole save file and to turn the npcs map to and
     * from json through the Npc record components.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * One listed stack, with price in pocket coins and createdAt in epoch milliseconds; item is
     * the exact stack split from the seller and is only ever handed out as a copy.
     */
    private record Listing(int id, UUID seller, String sellerName, ItemStack item, long price, long createdAt) {
    }

    /** Emplacement d'un PNJ marchand, persisté dans le même fichier de sauvegarde que les annonces. */
    private record Npc(String world, double x, double y, double z, float yaw) {
    }

    /** id → annonce (insertion = ordre d'affichage). */
    private static final Map<Integer, Listing> listings = new LinkedHashMap<>();
    /** id → emplacement des PNJ marchands. */
    private static final Map<String, Npc> npcs = new LinkedHashMap<>();
    /** Piles dues à un joueur parti avant la fin de sa requête : rendues à sa prochaine connexion. */
    private static final Map<UUID, List<ItemStack>> owed = new LinkedHashMap<>();
    /** Prochain id attribué localement quand l'API est désactivée. */
    private static int nextId = 1;
    /**
     * Assigned in onServerStarted; every mutation, save and player lookup dereferences it, so none
     * of them can run before the server has started.
     */
    private static MinecraftServer server;

    /**
     * Order matters: load fills listings and npcs before the bridge listeners can deliver
     * requests, and the spawn loop at the end reads the npcs just loaded.
     */
    public static void onServerStarted(ServerStartedEvent e) {
        server = e.getServer();
        listings.clear();
        npcs.clear();
        owed.clear();
        nextId = 1;
        load();
        // The listeners only queue work with server.execute, so the maps, inventories and pocket
        // are changed on the server thread rather than on the bridge's calling thread.
        ServerBridge.setAuctionSellListener((id, slot, qty, price) -> server.execute(() -> sell(id, slot, qty, price)));
        ServerBridge.setAuctionBuyListener((id, listing) -> server.execute(() -> buy(id, listing)));
        ServerBridge.setAuctionCancelListener((id, listing) -> server.execute(() -> cancel(id, listing)));
        // Retire les anciens marchands avant de faire réapparaître ceux enregistrés.
        ServerBridge.clearAuctionNpcs();
        npcs.forEach((id, n) -> AuctionNpcSpawnManager.spawn(id, n.world(), n.x(), n.y(), n.z(), n.yaw()));
    }

    /**
     * A joining player receives the whole current listing set at once; later changes reach them
     * through broadcast().
     */
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            PacketDistributor.sendToPlayer(p, packet());
            List<ItemStack> due = owed.remove(p.getUUID());
            if (due != null) {
                save();
                for (ItemStack st : due) {
                    tell(p, "Rendu par l'hôtel des ventes : " + st.getCount() + " × " + st.getHoverName().getString() + ".", true);
                    give(p, st);
                }
            }
        }
    }

    public static void registerCommands(RegisterCommandsEvent e) {
        // The permission check on the root node also guards placenpc and removenpc, because the
        // children are reached through it. Without arguments, placenpc uses the id "default" with
        // the caller's position and yaw. With an id alone, it uses the same position. A position
        // must always come with a yaw between -180 and 360.
        e.getDispatcher().register(Commands.literal("hdv")
                .requires(s -> s.hasPermission(2))
                .executes(c -> {
                    // getPlayerOrException throws when the command runs from a non-player source
                    // such as the console, and Brigadier reports that as a command error.
                    ServerBridge.openAuctionScreen(c.getSource().getPlayerOrException().getUUID());
                    return 1;
                })
                .then(Commands.literal("placenpc")
                        .executes(c -> place(c.getSource(), "default", c.getSource().getPosition(),
                                c.getSource().getRotation().y))
                        .then(Commands.argument("id", StringArgumentType.word())
                                .executes(c -> place(c.getSource(), StringArgumentType.getString(c, "id"),
                                        c.getSource().getPosition(), c.getSource().getRotation().y))
                                .then(Commands.argument("pos", Vec3Argument.vec3())
                                        .then(Commands.argument("yaw", FloatArgumentType.floatArg(-180, 360))
                                                .executes(c -> place(c.getSource(),
                                                        StringArgumentType.getString(c, "id"),
                                                        Vec3Argument.getVec3(c, "pos"),
                                                        FloatArgumentType.getFloat(c, "yaw")))))))
                .then(Commands.literal("removenpc")
                        .then(Commands.argument("id", StringArgumentType.word())
                                .executes(c -> {
                                    String id = StringArgumentType.getString(c, "id");
                                    // Despawn and save run even when the id was unknown; the
                                    // command returns 1 only when an entry was actually removed.
                                    boolean had = npcs.remove(id) != null;
                                    AuctionNpcSpawnManager.despawn(id);
                                    save();
                                    c.getSource().sendSuccess(() -> Component.literal(had
                                            ? "Marchand « " + id + " » retiré."
                                            : "Aucun marchand « " + id + " »."), false);
                                    return had ? 1 : 0;
                                }))));
    }

    /**
     * Records or replaces the merchant under this id, tagged with the dimension path (for example
     * "overworld"). It saves before spawning, so a failed spawn still keeps the entry for the next
     * start.
     */
    private static int place(CommandSourceStack src, String id, Vec3 pos, float yaw) {
        String world = src.getLevel().dimension().location().getPath();
        npcs.put(id, new Npc(world, pos.x, pos.y, pos.z, yaw));
        save();
        boolean ok = AuctionNpcSpawnManager.spawn(id, world, pos.x, pos.y, pos.z, yaw);
        src.sendSuccess(() -> Component.literal(ok ? "Marchand « " + id + " » posé." : "Échec de l'apparition du marchand."), false);
        return ok ? 1 : 0;
    }

    // -------------------------------------------------- mutations

    private static void sell(UUID playerId, int slot, int quantity, long price) {
        // A request from a player who is no longer online is dropped without a message, before
        // anything is taken from the inventory.
        ServerPlayer p = server.getPlayerList().getPlayer(playerId);
        if (p == null)
            return;
        // Checks run in order (price, then slot and its content, then the per-seller cap), and
        // only the first failure is reported. The slot index is checked against the main inventory
        // list only. A seller who already has 27 listings is refused.
        NonNullList<ItemStack> items = p.getInventory().items;
        String err = null;
        if (price <= 0)
            err = "Le prix doit être supérieur à 0.";
        else if (slot < 0 || slot >= items.size() || items.get(slot).isEmpty())
            err = "Cet objet n'est plus disponible.";
        else if (listings.values().stream().filter(l -> l.seller.equals(playerId)).count() >= MAX_LISTINGS_PER_PLAYER)
            err = "Vous avez déjà " + MAX_LISTINGS_PER_PLAYER + " objets en vente.";
        if (err != null) {
            tell(p, err, false);
            return;
        }
        // Quantité saisie par le vendeur, bornée à ce qu'il possède. `split`
        // retire le stack et renvoie exactement ce nombre d'objets : c'est ce
        // stack précis qui devient l'annonce.
        ItemStack picked = items.get(slot);
        // Examples: asking 10 from a stack of 64 lists 10 and leaves 54; asking 0 still lists 1;
        // asking 100 from a stack of 16 lists all 16 and empties the slot.
        int n = Math.max(1, Math.min(quantity, picked.getCount()));
        ItemStack listed = picked.split(n);
        // The split edits the inventory list directly, so the inventory is flagged as changed by
        // hand.
        p.getInventory().setChanged();
        String sellerName = p.getGameProfile().getName();

        // Without the API, the id comes from the local counter and the listing is committed at
        // once.
        if (!SurvieApi.enabled()) {
            int id = nextId++;
            addListing(new Listing(id, playerId, sellerName, listed, price, System.currentTimeMillis()), p);
            return;
        }
        // The stack is already out of the inventory while the request runs; the callback either
        // turns it into a listing under the API's id or hands it back.
        SurvieApi.call("POST", "/auction", SurvieApi.obj(
                        "sellerUuid", playerId.toString(),
                        "sellerName", sellerName,
                        "itemId", BuiltInRegistries.ITEM.getKey(listed.getItem()).toString(),
                        "amount", listed.getCount(),
                        "item", encode(listed),
                        "price", price))
                .thenAccept(r -> server.execute(() -> {
                    // The seller may have logged off during the request; addListing accepts a null
                    // player and then only skips the message. The listing id is read from the "id"
                    // field of the response body.
                    ServerPlayer pl = server.getPlayerList().getPlayer(playerId);
                    if (r.ok() && r.body() != null) {
                        int remoteId = r.body().getAsJsonObject().get("id").getAsInt();
                        addListing(new Listing(remoteId, playerId, sellerName, listed, price,
                                System.currentTimeMillis()), pl);
                    } else if (pl != null) {
                        give(pl, listed); // refus ou API injoignable : l'objet revient
                        tell(pl, "Mise en vente impossible pour le moment, objet rendu.", false);
                    } else {
                        owe(playerId, listed);
                    }
                }));
    }

    /**
     * Shared commit step for a new listing: map, id counter, file, then clients. Raising nextId
     * past ids that come from the API keeps later local ids from colliding; for example, API id 41
     * makes nextId at least 42.
     */
    private static void addListing(Listing l, ServerPlayer seller) {
        listings.put(l.id, l);
        nextId = Math.max(nextId, l.id + 1);
        save();
        broadcast();
        if (seller != null)
            tell(seller, "Mis en vente : " + l.item.getCount() + " × " + l.item.getHoverName().getString()
                    + " pour " + l.price + " pièces.", true);
    }

    /**
     * Flow: checks, take the coins, lock by removing the listing, then complete either directly or
     * after API confirmation. A refused check leaves both the coins and the listing untouched.
     */
    private static void buy(UUID playerId, int listingId) {
        ServerPlayer p = server.getPlayerList().getPlayer(playerId);
        if (p == null)
            return;
        Listing l = listings.get(listingId);
        if (l == null) {
            tell(p, "Cette annonce n'existe plus.", false);
            // Resends the list to this player, whose screen still showed a listing that is gone.
            broadcastTo(p);
            return;
        }
        if (l.seller.equals(playerId)) {
            tell(p, "C'est votre propre annonce.", false);
            return;
        }
        // Coins are taken before the listing is locked; every failure path after this point
        // refunds them with SurviePocket.add.
        if (!SurviePocket.take(playerId, l.price)) {
            tell(p, "Pas assez en poche (" + l.price + " pièces).", false);
            return;
        }
        listings.remove(listingId); // optimiste : évite le double-achat local
        broadcast();
        if (!SurvieApi.enabled()) {
            completeBuy(playerId, l);
            return;
        }
        SurvieApi.call("POST", "/auction/" + listingId + "/close",
                        SurvieApi.obj("status", "sold", "buyerUuid", playerId.toString()))
                .thenAccept(r -> server.execute(() -> {
                    // Any non-ok status refunds the buyer first. Only a 409 status leaves the
                    // listing removed, since the API reports it as already closed; any other
                    // failure puts it back.
                    if (r.ok()) {
                        completeBuy(playerId, l);
                        return;
                    }
                    SurviePocket.add(playerId, l.price); // remboursement
                    ServerPlayer pl = server.getPlayerList().getPlayer(playerId);
                    if (r.status() == 409) {
                        if (pl != null)
                            tell(pl, "Trop tard : cet objet vient d'être vendu. Vous n'avez rien payé.", false);
                    } else {
                        listings.put(l.id, l); // API down : redevient achetable
                        broadcast();
                        if (pl != null)
                            tell(pl, "Achat impossible pour le moment, réessayez. Vous n'avez rien payé.", false);
                    }
                }));
    }

    /**
     * The fee rounds half up: price 100 gives fee 5 and 95 to the seller; price 10 gives 0.5, so
     * fee 1 and 9 to the seller; price 9 gives 0.45, so fee 0. The seller is credited by UUID
     * whether online or not.
     */
    private static void completeBuy(UUID playerId, Listing l) {
        long fee = Math.round(l.price * FEE);
        SurviePocket.add(l.seller, l.price - fee);
        // Saving here persists the removal made in buy(); the pocket is flushed after the seller's
        // credit.
        save();
        SurviePocket.flush();
        ServerPlayer p = server.getPlayerList().getPlayer(playerId);
        if (p != null) {
            // A copy is handed out, so the stored stack keeps its count for the messages below.
            give(p, l.item.copy());
            SurviePocket.sound(p);
            tell(p, "Acheté : " + l.item.getCount() + " × " + l.item.getHoverName().getString()
                    + " pour " + l.price + " pièces.", true);
        } else {
            owe(playerId, l.item.copy()); // acheteur déconnecté : livré à sa prochaine connexion
        }
        ServerPlayer seller = server.getPlayerList().getPlayer(l.seller);
        if (seller != null) {
            SurviePocket.sound(seller); // vendu sur le marché : on touche les pièces
            tell(seller, (p != null ? p.getGameProfile().getName() : "Quelqu'un") + " a acheté votre "
                    + l.item.getHoverName().getString() + " : +" + (l.price - fee)
                    + " pièces (frais " + fee + ").", true);
        }
    }

    /**
     * Only the seller of an existing listing can cancel it; a missing listing and someone else's
     * listing get the same message.
     */
    private static void cancel(UUID playerId, int listingId) {
        ServerPlayer p = server.getPlayerList().getPlayer(playerId);
        if (p == null)
            return;
        Listing l = listings.get(listingId);
        if (l == null || !l.seller.equals(playerId)) {
            tell(p, "Impossible de retirer cette annonce.", false);
            return;
        }
        listings.remove(listingId); // optimiste : verrou local dès maintenant
        broadcast();
        if (!SurvieApi.enabled()) {
            completeCancel(playerId, l);
            return;
        }
        SurvieApi.call("POST", "/auction/" + listingId + "/close",
                        SurvieApi.obj("status", "cancelled"))
                .thenAccept(r -> server.execute(() -> {
                    if (r.ok()) {
                        completeCancel(playerId, l);
                        return;
                    }
                    ServerPlayer pl = server.getPlayerList().getPlayer(playerId);
                    // A 409 status means the listing was closed elsewhere, so it stays removed and
                    // no item is returned; any other failure restores it for everyone.
                    if (r.status() != 409) { // API down : l'annonce existe toujours
                        listings.put(l.id, l);
                        broadcast();
                    }
                    if (pl != null)
                        tell(pl, r.status() == 409 ? "Trop tard : l'objet vient d'être vendu." :
                                "Retrait impossible pour le moment, réessayez.", false);
                }));
    }

    /**
     * Saves before checking the player, so the removal is persisted; a seller who has left gets
     * the stack at their next login.
     */
    private static void completeCancel(UUID playerId, Listing l) {
        save();
        ServerPlayer p = server.getPlayerList().getPlayer(playerId);
        if (p == null) {
            owe(playerId, l.item.copy());
            return;
        }
        give(p, l.item.copy()); // pile d'origine complète
        tell(p, "Retiré de la vente : " + l.item.getHoverName().getString() + ".", true);
    }

    /** Garde la pile d'un joueur hors ligne jusqu'à sa prochaine connexion (onLogin). */
    private static void owe(UUID playerId, ItemStack stack) {
        owed.computeIfAbsent(playerId, k -> new ArrayList<>()).add(stack);
        save();
    }

    /** Pile d'origine → JSON (codec complet, composants inclus). */
    private static JsonElement encode(ItemStack stack) {
        // The registry-aware context lets registry-backed components be written; getOrThrow throws
        // when the stack cannot be encoded.
        return ItemStack.CODEC.encodeStart(server.registryAccess().createSerializationContext(JsonOps.INSTANCE), stack).getOrThrow();
    }

    /** Remet un objet à un joueur, avec repli de drop si l'inventaire est plein. */
    private static void give(ServerPlayer p, ItemStack stack) {
        // Inventory.add can take part of the stack and shrink it; whatever is left is dropped as
        // an item entity by the player.
        if (!p.getInventory().add(stack) && !stack.isEmpty())
            p.drop(stack, false);
    }

    private static void tell(ServerPlayer p, String text, boolean ok) {
        // The true flag shows the text above the hotbar instead of in chat; green marks success
        // and red marks errors.
        p.displayClientMessage(Component.literal(text).withStyle(ok ? ChatFormatting.GREEN : ChatFormatting.RED), true);
    }

    // -------------------------------------------------- synchro + persistance

    private static AuctionSyncPacket packet() {
        // Rebuilds the full list each time in map insertion order. The stack itself travels next
        // to its registry key and count.
        List<AuctionSyncPacket.Entry> rows = new ArrayList<>();
        for (Listing l : listings.values())
            rows.add(new AuctionSyncPacket.Entry(l.id, l.seller.toString(), l.sellerName,
                    BuiltInRegistries.ITEM.getKey(l.item.getItem()).toString(), l.item.getCount(), null, l.price, l.item));
        return new AuctionSyncPacket(rows);
    }

    private static void broadcast() {
        // Every change also refreshes SurvieShops, which can read listings through itemsOf.
        PacketDistributor.sendToAllPlayers(packet());
        SurvieShops.refreshAll();
    }

    /** Copies des objets actuellement mis en vente par un vendeur. */
    public static List<ItemStack> itemsOf(UUID seller) {
        // Returns copies, so callers cannot alter the stacks held by listings.
        List<ItemStack> out = new ArrayList<>();
        for (Listing l : listings.values())
            if (l.seller.equals(seller))
                out.add(l.item.copy());
        return out;
    }

    private static void broadcastTo(ServerPlayer p) {
        PacketDistributor.sendToPlayer(p, packet());
    }

    /** Écrit les annonces et les PNJ marchands dans le json local (via un fichier temporaire). */
    private static void save() {
        // Rewrites the whole state on every change. A failure is only logged: the in-memory state
        // stays, and the previous file is left as it was because the json goes to the temporary
        // file first.
        try {
            RegistryOps<JsonElement> ops = server.registryAccess().createSerializationContext(JsonOps.INSTANCE);
            JsonObject root = new JsonObject();
            JsonArray arr = new JsonArray();
            for (Listing l : listings.values()) {
                JsonObject o = new JsonObject();
                o.addProperty("id", l.id);
                o.addProperty("seller", l.seller.toString());
                o.addProperty("sellerName", l.sellerName);
                o.add("item", ItemStack.CODEC.encodeStart(ops, l.item).getOrThrow());
                o.addProperty("price", l.price);
                o.addProperty("createdAt", l.createdAt);
                arr.add(o);
            }
            root.add("listings", arr);
            root.add("npcs", GSON.toJsonTree(npcs));
            JsonObject due = new JsonObject();
            for (Map.Entry<UUID, List<ItemStack>> entry : owed.entrySet()) {
                JsonArray stacks = new JsonArray();
                for (ItemStack st : entry.getValue()) stacks.add(ItemStack.CODEC.encodeStart(ops, st).getOrThrow());
                due.add(entry.getKey().toString(), stacks);
            }
            root.add("owed", due);
            Path tmp = file().resolveSibling(FILE + ".tmp");
            Files.writeString(tmp, GSON.toJson(root), StandardCharsets.UTF_8);
            // REPLACE_EXISTING lets the move overwrite the previous save in one step.
            Files.move(tmp, file(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ex) {
            LogUtils.getLogger().error("[HDV] écriture de {} impossible", FILE, ex);
        }
    }

    private static Path file() {
        return server.getWorldPath(LevelResource.ROOT).resolve(FILE);
    }

    /**
     * Reads the local listings, lets the API override them, then reads the merchants. An exception
     * stops reading at that point and is logged, and entries read before it are kept.
     */
    private static void load() {
        try {
            Path f = file();
            if (!Files.exists(f)) {
                // With no local file, listings come only from the API and no merchants are
                // restored.
                if (SurvieApi.enabled()) // pas de fichier local : annonces lues depuis l'API
                    loadFromApi(server.registryAccess().createSerializationContext(JsonOps.INSTANCE));
                return;
            }
            JsonObject root = JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8)).getAsJsonObject();
            RegistryOps<JsonElement> ops = server.registryAccess().createSerializationContext(JsonOps.INSTANCE);
            // Each stored id raises nextId; for example, ids 3 and 7 leave it at 8.
            for (JsonElement el : root.getAsJsonArray("listings")) {
                JsonObject o = el.getAsJsonObject();
                // An unreadable stack drops only its own listing; the others still load.
                Optional<ItemStack> item = ItemStack.CODEC.parse(ops, o.get("item")).result();
                if (item.isEmpty())
                    continue; // objet illisible : annonce écartée
                int id = o.get("id").getAsInt();
                listings.put(id, new Listing(id, UUID.fromString(o.get("seller").getAsString()),
                        o.get("sellerName").getAsString(), item.get(),
                        o.get("price").getAsLong(), o.get("createdAt").getAsLong()));
                nextId = Math.max(nextId, id + 1);
            }
            if (SurvieApi.enabled()) // l'API prime ; le local sert à la remplir si elle est vide
                loadFromApi(ops);
            // Emplacements des PNJ marchands.
            if (root.has("npcs")) {
                for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("npcs").entrySet()) {
                    npcs.put(entry.getKey(), GSON.fromJson(entry.getValue(), Npc.class));
                }
            }
            // Piles dues aux joueurs partis avant la fin de leur requête.
            if (root.has("owed")) {
                for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("owed").entrySet()) {
                    List<ItemStack> stacks = new ArrayList<>();
                    for (JsonElement st : entry.getValue().getAsJsonArray())
                        ItemStack.CODEC.parse(ops, st).result().ifPresent(stacks::add);
                    owed.put(UUID.fromString(entry.getKey()), stacks);
                }
            }
        } catch (Exception ex) {
            LogUtils.getLogger().error("[HDV] lecture de {} impossible", FILE, ex);
        }
    }

    /**
     * Charge les annonces depuis l'API au démarrage. Si la base est VIDE mais
     * qu'on a des annonces du json local, on les y remonte. Échec API au
     * démarrage → repli sur le local.
     */
    private static void loadFromApi(DynamicOps<JsonElement> ops) {
        // Three cases. If the API answers with an empty list while local listings exist, those
        // listings are pushed to it. Any other answer replaces the local listings. If the API
        // cannot be reached, the local listings are kept.
        SurvieApi.Result r = SurvieApi.getNow("/auction");
        if (r.ok() && r.body() != null) {
            JsonArray arr = r.body().getAsJsonArray();
            if (arr.isEmpty() && !listings.isEmpty()) {
                // Each local listing is posted again and re-keyed under the id the API returns,
                // keeping its original createdAt.
                List<Listing> old = new ArrayList<>(listings.values());
                listings.clear();
                for (Listing l : old) {
                    SurvieApi.Result created = SurvieApi.sendNow("POST", "/auction", SurvieApi.obj(
                            "sellerUuid", l.seller.toString(), "sellerName", l.sellerName,
                            "itemId", BuiltInRegistries.ITEM.getKey(l.item.getItem()).toString(),
                            "amount", l.item.getCount(), "item", encode(l.item), "price", l.price));
                    if (created.ok() && created.body() != null) {
                        int id = created.body().getAsJsonObject().get("id").getAsInt();
                        listings.put(id, new Listing(id, l.seller, l.sellerName, l.item, l.price, l.createdAt));
                    } else
                        listings.put(l.id, l); // création refusée : garde l'annonce locale
                }
                return;
            }
            // The API list replaces every local listing, including ones it does not contain.
            // createdAt is set to the load time because it is not read from the API.
            listings.clear();
            for (JsonElement el : arr) {
                JsonObject o = el.getAsJsonObject();
                Optional<ItemStack> item = ItemStack.CODEC.parse(ops, o.get("item")).result();
                if (item.isEmpty())
                    continue; // objet illisible : annonce écartée
                int id = o.get("id").getAsInt();
                // The API names the seller field sellerUuid, where the local file uses seller.
                listings.put(id, new Listing(id, UUID.fromString(o.get("sellerUuid").getAsString()),
                        o.get("sellerName").getAsString(), item.get(),
                        o.get("price").getAsLong(), System.currentTimeMillis()));
                nextId = Math.max(nextId, id + 1);
            }
            return;
        }
        LogUtils.getLogger().warn("[HDV] API injoignable au démarrage : annonces locales utilisées");
    }
}
