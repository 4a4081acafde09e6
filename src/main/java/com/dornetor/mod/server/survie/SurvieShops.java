/*
 * Turns a player who has auction listings into a shop sign. A shop block is placed at their feet,
 * they become a spectator, and the sign and their former game mode are recorded in `SIGNS`, which
 * is persisted to a JSON file in the world folder. Bridge callbacks for opening, closing and
 * clicking a shop run on the server thread through `server.execute`. `restore` removes the block,
 * gives back the saved mode and clears shop mode. `refresh` and `refreshAll` show up to three of
 * the owner's auction items and close the shop when nothing is left, an offline owner's at their
 * next login. A sign still recorded when its owner logs in is folded up.
 */
package com.dornetor.mod.server.survie;

import com.dornetor.mod.FoxBlocks;
import com.dornetor.mod.block.PlayerShopBlock;
import com.dornetor.mod.block.PlayerShopBlockEntity;
import com.dornetor.mod.bridge.ServerBridge;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

import org.slf4j.Logger;

/**
 * ============================================================================
 *  BOUTIQUES DE JOUEURS — la pancarte
 * ============================================================================
 *
 *  Le joueur qui a des objets en vente à l'hôtel des ventes se met en
 *  PANCARTE : un bloc boutique est posé à sa place et il passe en spectateur.
 *  Le visiteur qui clique la pancarte ouvre l'écran des objets du vendeur.
 *
 *  PERSISTANCE : "survie_shops.json" dans le dossier du monde.
 */
public final class SurvieShops {

    private static final Logger LOG = LogUtils.getLogger();
    private static final String FILE = "survie_shops.json";

    /**
     * @param before le mode de jeu du joueur AVANT la pancarte : à la fermeture
     *               on le lui REND au lieu de forcer le survival.
     */
    private record Sign(String dim, BlockPos pos, String name, GameType before) {}

    /**
     * At most one sign per owner, because each new sign replaces the old entry. Insertion order is
     * kept, so the file lists signs in the order they were opened.
     */
    private static final Map<UUID, Sign> SIGNS = new LinkedHashMap<>();
    private static MinecraftServer server;

    private SurvieShops() {}

    public static void onServerStarted(ServerStartedEvent e) {
        server = e.getServer();
        load();
        // Bridge callbacks may arrive off the main thread. `server.execute` queues the world and
        // player changes onto the server thread.
        ServerBridge.setBecomeShopListener(id -> server.execute(() -> become(id)));
        ServerBridge.setLeaveShopListener(id -> server.execute(() -> {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            if (p != null && restore(p)) {
                p.displayClientMessage(Component.literal("Ta boutique est repliée.")
                        .withStyle(ChatFormatting.GRAY), true);
            }
        }));
        ServerBridge.setPlayerShopInteractListener((id, x, y, z) -> server.execute(() -> click(id, x, y, z)));
    }

    /** À la connexion, une boutique restée ouverte est repliée. */
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        // A recorded sign at login means the player left while the shop was open, so their mode is
        // restored and the block removed.
        if (e.getEntity() instanceof ServerPlayer p && SIGNS.containsKey(p.getUUID())) {
            restore(p);
            p.sendSystemMessage(Component.literal(
                    "Bon retour : ta boutique s'est repliée. Tes objets restent en vente à l'hôtel des ventes.")
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    // ---- Le joueur se met en pancarte ----

    private static void become(UUID id) {
        ServerPlayer p = server.getPlayerList().getPlayer(id);
        if (p == null) return;
        if (SurvieAuction.itemsOf(id).isEmpty()) {
            tell(p, "Mets d'abord des objets en vente à l'hôtel des ventes : ta pancarte vend ceux-là.", false);
            return;
        }
        if (p.isSpectator() || p.isCreative()) {
            tell(p, "Pas en spectateur ni en créatif.", false);
            return;
        }
        if (!p.onGround() || p.isPassenger()) {
            tell(p, "Pose-toi d'abord au sol.", false);
            return;
        }
        ServerLevel lv = p.serverLevel();
        BlockPos pos = p.blockPosition();
        BlockState here = lv.getBlockState(pos);
        // Standing in an existing shop block is allowed here, but only the owner may replace it,
        // which is checked below.
        boolean ours = here.is(FoxBlocks.PLAYER_SHOP.get());
        // The spot must be replaceable, such as air or grass, or already a shop block, and the
        // block below must have a sturdy top face.
        if ((!here.canBeReplaced() && !ours)
                || !lv.getBlockState(pos.below()).isFaceSturdy(lv, pos.below(), Direction.UP)) {
            tell(p, "Pas de place pour ta pancarte ici : mets-toi sur un sol dégagé.", false);
            return;
        }
        // Pas de boutique sur la boutique d'autrui.
        if (ours && !(lv.getBlockEntity(pos) instanceof PlayerShopBlockEntity existing
                && id.equals(existing.getOwnerId()))) {
            tell(p, "Il y a déjà une boutique ici.", false);
            return;
        }
        // Clears the previous sign and its block first. If it stood at this same spot, the block
        // is removed and then placed again just below.
        removeSign(id); // son ancienne pancarte s'en va : une seule à la fois

        // Reverses the player's yaw direction so the sign's front faces back toward the player.
        Direction facing = Direction.fromYRot(p.getYRot()).getOpposite(); // face au joueur
        lv.setBlockAndUpdate(pos, FoxBlocks.PLAYER_SHOP.get().defaultBlockState()
                .setValue(PlayerShopBlock.FACING, facing));
        // Stops if the block did not take, so no entry is recorded without a block entity to hold
        // the owner.
        if (!(lv.getBlockEntity(pos) instanceof PlayerShopBlockEntity be)) {
            tell(p, "La pancarte n'a pas pu être posée.", false);
            return;
        }
        String name = p.getGameProfile().getName();
        be.setOwner(id, name);
        // On RETIENT le mode de départ pour le lui rendre à la fermeture.
        SIGNS.put(id, new Sign(lv.dimension().location().toString(), pos, name,
                p.gameMode.getGameModeForPlayer()));
        // Saved before `refresh` so the file already holds the entry if `refresh` closes the shop.
        save();
        refresh(id);

        p.setGameMode(GameType.SPECTATOR);
        // Placé au centre du bloc de la pancarte.
        p.teleportTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        SurvieCubees.hide(id);
        ServerBridge.setShopMode(id, true);
        tell(p, "Ta boutique est ouverte : elle vend même après ton départ.", true);
    }

    /** Replie la boutique et rend au vendeur son mode de jeu. @return false s'il n'en avait pas. */
    private static boolean restore(ServerPlayer p) {
        UUID id = p.getUUID();
        Sign s = SIGNS.get(id);
        // Shop mode is cleared on the bridge even when no sign is recorded, so a stale client flag
        // is still reset.
        if (s == null) { ServerBridge.setShopMode(id, false); return false; }
        removeSign(id);
        // Son mode de départ, sauf spectateur : sinon survie.
        p.setGameMode(s.before != null && s.before != GameType.SPECTATOR
                ? s.before : GameType.SURVIVAL);
        // Moves the player back only if they are in the sign's dimension; otherwise they stay
        // where they are.
        if (p.level().dimension().location().toString().equals(s.dim)) {
            p.teleportTo(s.pos.getX() + 0.5, s.pos.getY(), s.pos.getZ() + 0.5);
        }
        SurvieCubees.show(id);
        ServerBridge.setShopMode(id, false);
        return true;
    }

    private static ServerLevel level(String dim) {
        // Returns null when no level is registered under that dimension id.
        return server.getLevel(ResourceKey.create(Registries.DIMENSION,
                ResourceLocation.parse(dim)));
    }

    private static void removeSign(UUID id) {
        Sign s = SIGNS.remove(id);
        if (s == null) return;
        // Saved right after the entry is removed, so the file drops the sign even if its level
        // cannot be found.
        save();
        ServerLevel lv = level(s.dim);
        if (lv == null) return;
        // On force le chargement du chunk pour pouvoir retirer le bloc.
        lv.getChunk(s.pos);
        // Clears only a shop block, so anything that has since replaced it is left alone.
        if (lv.getBlockState(s.pos).is(FoxBlocks.PLAYER_SHOP.get())) {
            lv.setBlockAndUpdate(s.pos, Blocks.AIR.defaultBlockState());
        }
    }

    // ---- Clic sur une pancarte ----

    private static void click(UUID viewer, int x, int y, int z) {
        ServerPlayer v = server.getPlayerList().getPlayer(viewer);
        if (v == null) return;
        BlockPos pos = new BlockPos(x, y, z);
        // Finds the owner from the block entity at the clicked position in the viewer's current
        // level.
        UUID owner = (v.level().getBlockEntity(pos) instanceof PlayerShopBlockEntity be) ? be.getOwnerId() : null;
        Sign s = owner == null ? null : SIGNS.get(owner);
        // Pancarte sans boutique enregistrée : on la retire.
        if (s == null || !s.pos.equals(pos)) {
            if (v.level().getBlockState(pos).is(FoxBlocks.PLAYER_SHOP.get())) {
                v.level().setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
            }
            tell(v, "Cette boutique n'existe plus.", false);
            return;
        }
        if (owner.equals(viewer)) { tell(v, "C'est ta boutique.", true); return; }
        if (SurvieAuction.itemsOf(owner).isEmpty()) { tell(v, "Cette boutique est vide.", false); return; }
        // Opens the owner's auction items for the visitor, under the name stored with the sign.
        ServerBridge.openPlayerShopScreen(viewer, owner.toString(), s.name);
    }

    // ---- Étalage ----

    /** Met à jour l'étalage de toutes les pancartes. */
    public static void refreshAll() {
        if (server == null) return;
        // Iterates over a copy, because `refresh` can remove entries from `SIGNS` through
        // `restore` or `removeSign`.
        for (UUID id : new ArrayList<>(SIGNS.keySet())) refresh(id);
    }

    private static void refresh(UUID id) {
        Sign s = SIGNS.get(id);
        if (s == null) return;
        List<ItemStack> items = SurvieAuction.itemsOf(id);
        if (items.isEmpty()) {
            // Tout vendu : la boutique ferme toute seule.
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            // An online owner gets their mode back. An offline owner keeps the record and the
            // block, shown empty below, so the shop is folded when they next log in.
            if (p != null) { restore(p); tell(p, "Tout est vendu : ta boutique se replie.", true); return; }
        }
        ServerLevel lv = level(s.dim);
        // Skips signs in unloaded chunks, so the display updates only where the block entity can
        // be reached.
        if (lv == null || !lv.isLoaded(s.pos)) return;
        if (lv.getBlockEntity(s.pos) instanceof PlayerShopBlockEntity be) {
            // Passes at most the first three items and the full count. For example, five listings
            // show three items with a count of 5.
            be.setShowcase(items.subList(0, Math.min(3, items.size())), items.size());
        }
    }

    // ---- Utilitaires ----

    private static void tell(ServerPlayer p, String msg, boolean ok) {
        // Shown on the action bar, green for success and red for refusal.
        p.displayClientMessage(Component.literal(msg).withStyle(ok ? ChatFormatting.GREEN : ChatFormatting.RED), true);
    }

    private static Path file() {
        return server.getWorldPath(LevelResource.ROOT).resolve(FILE);
    }

    private static void load() {
        // Cleared first, so a missing file leaves no signs.
        SIGNS.clear();
        try {
            if (!Files.exists(file())) return;
            JsonObject o = JsonParser.parseString(Files.readString(file(), StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                JsonObject s = e.getValue().getAsJsonObject();
                // An unknown mode name falls back to survival.
                GameType before = GameType.byName(s.get("before").getAsString(),
                        GameType.SURVIVAL);
                SIGNS.put(UUID.fromString(e.getKey()), new Sign(
                        s.get("dim").getAsString(),
                        new BlockPos(s.get("x").getAsInt(), s.get("y").getAsInt(), s.get("z").getAsInt()),
                        s.get("name").getAsString(), before));
            }
        } catch (Exception ex) {
            // A bad entry ends the loop; entries read before it stay loaded.
            LOG.error("[Boutiques] lecture de {} : {}", FILE, ex.toString());
        }
    }

    private static void save() {
        JsonObject o = new JsonObject();
        SIGNS.forEach((id, s) -> {
            JsonObject j = new JsonObject();
            j.addProperty("dim", s.dim);
            j.addProperty("x", s.pos.getX());
            j.addProperty("y", s.pos.getY());
            j.addProperty("z", s.pos.getZ());
            j.addProperty("name", s.name);
            // A null mode is stored as survival, the same fallback used by `load`.
            j.addProperty("before", s.before == null
                    ? GameType.SURVIVAL.getName() : s.before.getName());
            o.add(id.toString(), j);
        });
        // Rewrites the whole map on every call, so the file always mirrors `SIGNS`.
        try { Files.writeString(file(), o.toString(), StandardCharsets.UTF_8); }
        catch (Exception ex) { LOG.error("[Boutiques] écriture de {} : {}", FILE, ex.toString()); }
    }
}
