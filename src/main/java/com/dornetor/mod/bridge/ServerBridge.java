package com.dornetor.mod.bridge;

import com.dornetor.mod.block.PlayerShopPlacer;
import com.dornetor.mod.entity.AuctionNpcSpawnManager;
import com.dornetor.mod.entity.CrateSpawnManager;
import com.dornetor.mod.entity.CubeeSpawnManager;
import com.dornetor.mod.entity.CustomMobEntity;
import com.dornetor.mod.entity.CustomMobSpawnManager;
import com.dornetor.mod.entity.npc.NpcRegistry;
import com.dornetor.mod.network.AuctionSyncPacket;
import com.dornetor.mod.network.CubeeInstancesSyncPacket;
import com.dornetor.mod.network.EntityVfxPacket;
import com.dornetor.mod.network.EquipmentStatsPacket;
import com.dornetor.mod.network.HologramSyncPacket;
import com.dornetor.mod.network.MaxHealthSyncPacket;
import com.dornetor.mod.network.MobEffectsPacket;
import com.dornetor.mod.network.OpenAuctionScreenPacket;
import com.dornetor.mod.network.OpenCubeeGiveScreenPacket;
import com.dornetor.mod.network.OpenPlayerShopPacket;
import com.dornetor.mod.network.OpenSocialScreenPacket;
import com.dornetor.mod.network.PartyStatsPacket;
import com.dornetor.mod.network.PocketSyncPacket;
import com.dornetor.mod.network.SeamlessTransitionPacket;
import com.dornetor.mod.network.ShopModePacket;
import com.dornetor.mod.network.SocialSyncPacket;
import com.dornetor.mod.network.SpellAnimPacket;
import com.dornetor.mod.network.SpellSlotCooldownPacket;
import com.dornetor.mod.network.SpellSlotSyncPacket;
import com.dornetor.mod.network.TeamChatPacket;
import com.dornetor.mod.revive.DownedService;
import com.dornetor.mod.story.StoryNet;
import com.dornetor.mod.voice.ModVoiceGroupManager;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Pont serveur entre le plugin et le mod : enregistrement des listeners, envoi de payloads
 * aux clients et appels aux gestionnaires du mod.
 */
public final class ServerBridge {

    /**
     * Every failure in this bridge is logged through this logger instead of being thrown, so
     * callers only ever see a false or null return value, or nothing at all.
     */
    private static final Logger LOG = Logger.getLogger("DorneTorMod/ServerBridge");

    /** Listener recevant les assignations de slot de sort. */
    private static volatile SpellSlotAssignListener spellSlotAssignListener;
    /** Listener de lancement de sort déclenché depuis un slot. */
    private static volatile SpellSlotCastListener spellSlotCastListener;
    /** Listener de demande d'équipement d'une instance de Cubee. */
    private static volatile CubeeEquipListener cubeeEquipListener;
    /** Listener de demande de give d'un Cubee. */
    private static volatile CubeeGiveListener cubeeGiveListener;
    /** Listener d'achat aux enchères. */
    private static volatile AuctionBuyListener auctionBuyListener;
    /** Listener de clic sur une caisse. */
    private static volatile CrateInteractListener crateInteractListener;
    /** Listener de clic sur la pancarte d'un shop de joueur. */
    private static volatile PlayerShopInteractListener playerShopInteractListener;
    /** Listener de demande « se transformer en shop ». */
    private static volatile BecomeShopListener becomeShopListener;
    /** Listener d'action sociale. */
    private static volatile SocialActionListener socialActionListener;
    /** Listener de sortie de pancarte (ressortir du shop). */
    private static volatile LeaveShopListener leaveShopListener;
    /** Listener de mise en vente aux enchères depuis l'HDV. */
    private static volatile AuctionSellListener auctionSellListener;
    private static volatile AuctionCancelListener auctionCancelListener;
    /** Listener d'envoi de message de chat d'équipe. */
    private static volatile TeamChatSubmitListener teamChatSubmitListener;
    /**
     * Unlike the other listeners, an unset farming listener is not logged when notifyFarming runs;
     * the event is dropped silently.
     */
    private static volatile FarmingListener farmingListener;
    /** Niveau d'agriculture par joueur. */
    private static final Map<UUID, Integer> FARMING_LEVELS = new ConcurrentHashMap<>();
    /** Listener de message narratif. */
    private static volatile StoryMessageListener storyListener;

    /**
     * This is a static utility holder and is never instantiated.
     */
    private ServerBridge() {
    }

    /** Enregistre le listener d'assignation de slot. */
    public static void setSpellSlotAssignListener(SpellSlotAssignListener listener) {
        spellSlotAssignListener = listener;
    }

    /** Enregistre le listener de lancement de sort. */
    public static void setSpellSlotCastListener(SpellSlotCastListener listener) {
        spellSlotCastListener = listener;
    }

    public static void setCubeeEquipListener(CubeeEquipListener listener) {
        cubeeEquipListener = listener;
    }

    public static void setCubeeGiveListener(CubeeGiveListener listener) {
        cubeeGiveListener = listener;
    }

    /** Enregistre le listener d'achat aux enchères. */
    public static void setAuctionBuyListener(AuctionBuyListener listener) {
        auctionBuyListener = listener;
    }

    /** Enregistre le listener de clic sur caisse. */
    public static void setCrateInteractListener(CrateInteractListener listener) {
        crateInteractListener = listener;
    }

    /** Enregistre le listener de clic sur pancarte de shop. */
    public static void setPlayerShopInteractListener(PlayerShopInteractListener listener) {
        playerShopInteractListener = listener;
    }

    /** Enregistre le listener d'action sociale. */
    public static void setSocialActionListener(SocialActionListener listener) {
        socialActionListener = listener;
    }

    /** Enregistre le listener « se transformer en shop ». */
    public static void setBecomeShopListener(BecomeShopListener listener) {
        becomeShopListener = listener;
    }

    /** Enregistre le listener de sortie de pancarte. */
    public static void setLeaveShopListener(LeaveShopListener listener) {
        leaveShopListener = listener;
    }

    /** Enregistre le listener de mise en vente aux enchères depuis l'HDV. */
    public static void setAuctionSellListener(AuctionSellListener listener) {
        auctionSellListener = listener;
    }

    /** Enregistre le listener d'envoi de message de chat d'équipe. */
    public static void setTeamChatSubmitListener(TeamChatSubmitListener listener) {
        teamChatSubmitListener = listener;
    }

    /** Enregistre le listener d'annulation d'enchère depuis l'HDV. */
    public static void setAuctionCancelListener(AuctionCancelListener listener) {
        auctionCancelListener = listener;
    }

    /**
     * Turns raw bytes sent by the plugin into a typed mod payload and sends it to one online
     * player.
     */
    public static boolean sendRaw(UUID playerId, String payloadId, byte[] data) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            LOG.warning("sendRaw(" + payloadId + ") : server == null");
            return false;
        }
        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        if (player == null) {
            LOG.warning("sendRaw(" + payloadId + ") : joueur introuvable pour " + playerId);
            return false;
        }

        // The bytes are wrapped without copying, and the buffer carries the server registries so
        // that decoders can read registry-bound values.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(data), server.registryAccess());
        CustomPacketPayload payload;
        try {
            // The payloadId strings must match those used by the plugin. Any id not listed here
            // falls through to null and is rejected just below.
            payload = switch (payloadId) {
                case "spell_anim" -> SpellAnimPacket.decode(buf);
                case "entity_vfx" -> EntityVfxPacket.decode(buf);
                case "spell_slot_sync" -> SpellSlotSyncPacket.decode(buf);
                case "spell_slot_cooldown" -> SpellSlotCooldownPacket.decode(buf);
                case "party_stats_sync" -> PartyStatsPacket.decode(buf);
                case "team_chat_sync" -> TeamChatPacket.decode(buf);
                case "social_sync" -> SocialSyncPacket.decode(buf);
                case "max_health_sync" -> MaxHealthSyncPacket.decode(buf);
                case "pocket_sync" -> PocketSyncPacket.decode(buf);
                case "mob_effects_sync" -> MobEffectsPacket.decode(buf);
                case "equipment_stats_sync" -> EquipmentStatsPacket.decode(buf);
                case "hologram_sync" -> HologramSyncPacket.decode(buf);
                default -> null;
            };
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "Décodage échoué pour " + payloadId, t);
            return false;
        }
        if (payload == null) {
            LOG.warning("sendRaw(" + payloadId + ") : payloadId inconnu, rien envoyé");
            return false;
        }
        // This check comes after decoding because the channel id is taken from the decoded
        // payload's type.
        if (!NetworkRegistry.hasChannel(player.connection, payload.type().id())) {
            // Le client n'a pas le channel enregistré : on log sans envoyer.
            LOG.warning("sendRaw(" + payloadId + ") : hasChannel=false pour " + player.getName().getString() + ", rien envoyé");
            return false;
        }
        PacketDistributor.sendToPlayer(player, payload);
        // Only entity_vfx sends are logged at info level on success. Every other payload id
        // succeeds silently.
        if ("entity_vfx".equals(payloadId)) {
            LOG.info("sendRaw(entity_vfx) envoyé avec succès à " + player.getName().getString() + " : " + payload);
        }
        return true;
    }

    /** Transmet une assignation de slot de sort au listener enregistré. */
    public static void forwardSpellSlotAssign(UUID playerId, int slot, String spellId) {
        // This is the forwarding pattern shared by all the forward* methods. With no listener the
        // event is dropped with a warning. Any Throwable from the listener is logged and
        // swallowed, so the caller never sees listener errors.
        SpellSlotAssignListener listener = spellSlotAssignListener;
        if (listener == null) {
            LOG.warning("Aucun listener d'assignation de slot de sort enregistré");
            return;
        }
        try {
            listener.onAssign(playerId, slot, spellId);
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "Erreur dans le listener d'assignation de slot de sort", t);
        }
    }

    /** Transmet le lancement d'un slot de sort au listener enregistré. */
    public static void forwardSpellSlotCast(UUID playerId, int slot) {
        SpellSlotCastListener listener = spellSlotCastListener;
        if (listener == null) {
            LOG.warning("Aucun listener de lancement de slot de sort enregistré");
            return;
        }
        try {
            listener.onCast(playerId, slot);
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "Erreur dans le listener de lancement de slot de sort", t);
        }
    }

    /** Transmet un message de chat d'équipe au listener enregistré. */
    public static void forwardTeamChatSubmit(UUID playerId, String message) {
        TeamChatSubmitListener listener = teamChatSubmitListener;
        if (listener == null) {
            LOG.warning("Aucun listener de chat d'équipe enregistré");
            return;
        }
        try {
            listener.onSubmit(playerId, message);
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "Erreur dans le listener de chat d'équipe", t);
        }
    }

    // ------------------------------------------------------------------
    // Voice chat : chaque méthode est enveloppée dans try/catch, une erreur
    // est simplement loguée.
    // ------------------------------------------------------------------

    /** Crée (ou rafraîchit) le groupe de voix d'une équipe. */
    public static void voiceEnsureGroup(int teamId, String name, String voiceType) {
        // All voice calls swallow Throwable, which also covers linkage errors raised when the
        // voice integration is absent. The failure stays limited to the voice feature.
        try {
            ModVoiceGroupManager.ensureGroup(teamId, name, voiceType);
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "voiceEnsureGroup(" + teamId + ") a échoué", t);
        }
    }

    /** Supprime le groupe de voix d'une équipe. */
    public static void voiceRemoveGroup(int teamId) {
        try {
            ModVoiceGroupManager.removeGroup(teamId);
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "voiceRemoveGroup(" + teamId + ") a échoué", t);
        }
    }

    /** Met un joueur dans le groupe de voix d'une équipe. */
    public static void voiceAssignPlayer(UUID playerId, int teamId) {
        try {
            ModVoiceGroupManager.assignPlayer(playerId, teamId);
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "voiceAssignPlayer(" + playerId + ") a échoué", t);
        }
    }

    /** Retire un joueur de tout groupe de voix. */
    public static void voiceUnassignPlayer(UUID playerId) {
        try {
            ModVoiceGroupManager.unassignPlayer(playerId);
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "voiceUnassignPlayer(" + playerId + ") a échoué", t);
        }
    }

    /** {@code true} si le voice chat est opérationnel. */
    public static boolean voiceIsReady() {
        // Any failure while probing readiness is reported as not ready, so callers can treat false
        // as "do not use voice".
        try {
            return ModVoiceGroupManager.isReady();
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "voiceIsReady() a échoué", t);
            return false;
        }
    }

    /** Transmet une demande d'équipement de Cubee au listener enregistré. */
    public static void forwardCubeeEquip(UUID playerId, int slot, int instanceId) {
        CubeeEquipListener listener = cubeeEquipListener;
        if (listener == null) {
            LOG.warning("Aucun listener d'équipement de Cubee enregistré");
            return;
        }
        try {
            listener.onEquip(playerId, slot, instanceId);
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "Erreur dans le listener d'équipement de Cubee", t);
        }
    }

    /** Transmet une demande de give de Cubee au listener enregistré. */
    public static void forwardCubeeGive(UUID playerId, String cubeeId) {
        CubeeGiveListener listener = cubeeGiveListener;
        if (listener == null) {
            LOG.warning("Aucun listener de give de Cubee enregistré");
            return;
        }
        try {
            listener.onGive(playerId, cubeeId);
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "Erreur dans le listener de give de Cubee", t);
        }
    }

    /** Ouvre l'écran de give de Cubee côté client. */
    public static void openCubeeGiveScreen(UUID playerId) {
        // There is no error handling on this path: a missing server or an offline player silently
        // drops the request and logs nothing. This differs from sendRaw.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        if (player == null) return;
        PacketDistributor.sendToPlayer(player, new OpenCubeeGiveScreenPacket());
    }

    /** Fait apparaître un Cubee pour le joueur sur un slot donné. */
    public static boolean spawnCubee(UUID ownerUuid, String cubeeId, int slot,
                                     String rarity, Map<String, Integer> stats, int instanceId) {
        // Returns false both when the spawn manager refuses the spawn and when it throws, so a
        // caller cannot tell the two cases apart.
        try {
            return CubeeSpawnManager.spawn(ownerUuid, cubeeId, slot, rarity, stats, instanceId);
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "spawnCubee(" + cubeeId + ", slot=" + slot + ") a échoué", t);
            return false;
        }
    }

    /** Pousse au client du joueur la liste de ses instances de Cubee. */
    public static void pushCubeeInstances(UUID playerId, List<Object[]> instances) {
        // A missing server or an offline player silently drops the update and logs nothing.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        if (player == null) return;
        // Each Object[] must be laid out as {Integer, String, String, Map<String,Integer>}. A
        // wrong type or a shorter array throws out of this method, because the loop is not inside
        // a try block.
        List<CubeeInstancesSyncPacket.Entry> entries = new ArrayList<>();
        for (Object[] o : instances) {
            entries.add(new CubeeInstancesSyncPacket.Entry(
                    (Integer) o[0], (String) o[1], (String) o[2],
                    (Map<String, Integer>) o[3]));
        }
        PacketDistributor.sendToPlayer(player, new CubeeInstancesSyncPacket(entries));
    }

    /** Fait disparaître le Cubee d'un joueur à un slot donné. */
    public static boolean despawnCubee(UUID ownerUuid, int slot) {
        try {
            return CubeeSpawnManager.despawn(ownerUuid, slot);
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "despawnCubee(slot=" + slot + ") a échoué", t);
            return false;
        }
    }

    /** Nettoie tous les Cubees existants. */
    public static boolean clearCubees() {
        try {
            return CubeeSpawnManager.clearAll();
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "clearCubees a échoué", t);
            return false;
        }
    }

    /** Fait disparaître TOUS les Cubees d'un joueur. */
    public static void despawnAllCubees(UUID ownerUuid) {
        try {
            CubeeSpawnManager.despawnAll(ownerUuid);
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "despawnAllCubees a échoué", t);
        }
    }

    /** Fait apparaître un mob custom. */
    public static boolean spawnCustomMob(String worldName, double x, double y, double z, String mobTypeId, int mobLevel) {
        try {
            return CustomMobSpawnManager.spawn(worldName, x, y, z, mobTypeId, mobLevel);
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "spawnCustomMob(" + mobTypeId + ") a échoué", t);
            return false;
        }
    }

    /**
     * Variante taggable du spawn de mob : ajoute à l'entité les tags fournis (séparés par des
     * virgules) et retourne son UUID, ou {@code null} si échec.
     */
    public static String spawnCustomMobTagged(String worldName, double x, double y, double z,
                                               String mobTypeId, int mobLevel, String tags) {
        try {
            // A null entity means the spawn was refused, and it is reported the same way as an
            // exception: with a null return.
            CustomMobEntity mob = CustomMobSpawnManager.spawnEntity(worldName, x, y, z, mobTypeId, mobLevel);
            if (mob == null) return null;
            // Tags are comma separated, trimmed, and blank pieces are skipped. For example, "
            // boss, ,wave2" adds "boss" and "wave2".
            if (tags != null) {
                for (String t : tags.split(",")) {
                    if (!t.isBlank()) mob.addTag(t.trim());
                }
            }
            // The UUID is returned as a string so that the plugin can find the tagged entity again
            // later.
            return mob.getUUID().toString();
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "spawnCustomMobTagged(" + mobTypeId + ") a échoué", t);
            return null;
        }
    }

    /** Fait apparaître un PNJ Commissaire-Priseur. */
    public static boolean spawnAuctionNpc(String id, String worldName, double x, double y, double z, float yaw) {
        try {
            return AuctionNpcSpawnManager.spawn(id, worldName, x, y, z, yaw);
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "spawnAuctionNpc(" + id + ") a échoué", t);
            return false;
        }
    }

    /** Fait disparaître un PNJ Commissaire-Priseur. */
    public static boolean despawnAuctionNpc(String id) {
        try {
            return AuctionNpcSpawnManager.despawn(id);
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "despawnAuctionNpc(" + id + ") a échoué", t);
            return false;
        }
    }

    /** Pose la pancarte d'un shop de joueur. */
    public static boolean placePlayerShop(String worldName, int x, int y, int z, float yaw, String ownerId, String ownerName) {
        // A failure or an exception both give false. The shop placer decides what an existing sign
        // at these coordinates means.
        try { return PlayerShopPlacer.place(worldName, x, y, z, yaw, ownerId, ownerName); }
        catch (Throwable t) { LOG.log(Level.WARNING, "placePlayerShop a échoué", t); return false; }
    }

    /** Retire la pancarte d'un shop. */
    public static boolean removePlayerShop(String worldName, int x, int y, int z) {
        try { return PlayerShopPlacer.remove(worldName, x, y, z); }
        catch (Throwable t) { LOG.log(Level.WARNING, "removePlayerShop a échoué", t); return false; }
    }

    /** Propriétaire du shop à cet emplacement, ou null. */
    public static String playerShopOwner(String worldName, int x, int y, int z) {
        // Returns null both when no owner is known and when the lookup throws.
        try { return PlayerShopPlacer.owner(worldName, x, y, z); }
        catch (Throwable t) { LOG.log(Level.WARNING, "playerShopOwner a échoué", t); return null; }
    }

    /** Transmet une action sociale au listener enregistré. */
    public static void forwardSocialAction(UUID playerId, String action, UUID targetId, String name) {
        SocialActionListener listener = socialActionListener;
        if (listener == null) {
            LOG.warning("Aucun listener social enregistré (action " + action + ")");
            return;
        }
        try {
            listener.onSocialAction(playerId, action, targetId, name);
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "Erreur dans le listener social (action " + action + ")", t);
        }
    }

    /** Ouvre l'écran social côté client sur l'onglet donné. */
    public static void openSocialScreen(UUID playerId, int tab) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        if (player == null) return;
        PacketDistributor.sendToPlayer(player, new OpenSocialScreenPacket(tab));
    }

    /** Transmet une demande « se transformer en shop » au listener enregistré. */
    public static void forwardBecomeShop(UUID playerId) {
        BecomeShopListener listener = becomeShopListener;
        if (listener == null) {
            LOG.warning("Aucun listener \"se transformer en shop\" enregistré");
            return;
        }
        try {
            listener.onBecomeShop(playerId);
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "Erreur dans le listener \"se transformer en shop\"", t);
        }
    }

    /** Transmet une sortie de pancarte shop au listener enregistré. */
    public static void forwardLeaveShop(UUID playerId) {
        LeaveShopListener listener = leaveShopListener;
        if (listener == null) {
            LOG.warning("Aucun listener de sortie de pancarte enregistré");
            return;
        }
        try {
            listener.onLeaveShop(playerId);
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "Erreur dans le listener de sortie de pancarte", t);
        }
    }

    /** Active/désactive le mode shop côté client. */
    public static void setShopMode(UUID playerId, boolean active) {
        // Unlike the older methods above, this one uses resolvePlayer. The behaviour is the same:
        // nothing is sent when there is no server or when the player is offline.
        ServerPlayer player = resolvePlayer(playerId);
        if (player == null) return;
        PacketDistributor.sendToPlayer(player, new ShopModePacket(active));
    }

    /** Ouvre l'écran « shop joueur » côté client. */
    public static void openPlayerShopScreen(UUID viewerId, String sellerUuid, String sellerName) {
        ServerPlayer player = resolvePlayer(viewerId);
        if (player == null) return;
        PacketDistributor.sendToPlayer(player, new OpenPlayerShopPacket(sellerUuid, sellerName));
    }

    /** Transmet un clic sur une pancarte de shop au listener enregistré. */
    public static void forwardPlayerShopInteract(UUID playerId, int x, int y, int z) {
        PlayerShopInteractListener listener = playerShopInteractListener;
        if (listener == null) {
            LOG.warning("Aucun listener de clic sur pancarte enregistré");
            return;
        }
        try {
            listener.onInteract(playerId, x, y, z);
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "Erreur dans le listener de clic sur pancarte", t);
        }
    }

    /** Fait apparaître une caisse-loot. */
    public static boolean spawnCrate(String key, String worldName, double x, double y, double z, float yaw, String tier) {
        try {
            return CrateSpawnManager.spawn(key, worldName, x, y, z, yaw, tier);
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "spawnCrate(" + key + ") a échoué", t);
            return false;
        }
    }

    /** Joue une animation sur une caisse. */
    public static boolean playCrateAnim(String key, String anim) {
        try {
            return CrateSpawnManager.play(key, anim);
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "playCrateAnim(" + key + ", " + anim + ") a échoué", t);
            return false;
        }
    }

    /** Fait disparaître une caisse-loot. */
    public static boolean despawnCrate(String key) {
        try {
            return CrateSpawnManager.despawn(key);
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "despawnCrate(" + key + ") a échoué", t);
            return false;
        }
    }

    /** Nettoie toutes les caisses-loot. */
    public static boolean clearCrates() {
        try {
            return CrateSpawnManager.clearAll();
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "clearCrates a échoué", t);
            return false;
        }
    }

    // ---- Agriculture ----

    /** Enregistre le listener de progression d'agriculture. */
    public static void setFarmingListener(FarmingListener listener) {
        farmingListener = listener;
    }

    /** Réceptacle du niveau de compétence (seul "farming" est retenu). */
    public static void setSkillLevel(String playerId, String skill, int level) {
        // Only the "farming" skill, in any letter case, is stored. Every other skill name is
        // ignored.
        try {
            if ("farming".equalsIgnoreCase(skill))
                FARMING_LEVELS.put(UUID.fromString(playerId), level);
        } catch (IllegalArgumentException ignored) { }
    }

    /** Niveau d'agriculture d'un joueur (0 si inconnu). */
    public static int farmingLevel(UUID playerId) {
        // Returns 0 for a player whose level was never set, which callers cannot tell apart from
        // an explicit level of 0.
        return FARMING_LEVELS.getOrDefault(playerId, 0);
    }

    /** Transmet un événement d'agriculture au listener enregistré. */
    public static void notifyFarming(UUID playerId, String action, int xp) {
        FarmingListener listener = farmingListener;
        // This is the only forward method that ignores an unset listener without logging.
        if (listener == null) return;
        try {
            listener.onFarming(playerId, action, xp);
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "Erreur dans le listener d'agriculture", t);
        }
    }

    /** Transmet un clic sur une caisse au listener enregistré. */
    public static void forwardCrateInteract(UUID playerId, int x, int y, int z, boolean leftClick) {
        CrateInteractListener listener = crateInteractListener;
        if (listener == null) {
            LOG.warning("Aucun listener de clic sur caisse enregistré");
            return;
        }
        try {
            listener.onInteract(playerId, x, y, z, leftClick);
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "Erreur dans le listener de clic sur caisse", t);
        }
    }

    /** Despawn de TOUS les PNJ Commissaire-Priseur de ce serveur. */
    public static void despawnAllAuctionNpcs() {
        try {
            // Unlike clearAuctionNpcs, this method reports no result. A failure shows up only in
            // the log.
            AuctionNpcSpawnManager.despawnAll();
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "despawnAllAuctionNpcs a échoué", t);
        }
    }

    /** Nettoie tous les PNJ Commissaire-Priseur. */
    public static boolean clearAuctionNpcs() {
        try {
            return AuctionNpcSpawnManager.clearAll();
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "clearAuctionNpcs a échoué", t);
            return false;
        }
    }

    /** Transmet l'achat d'une annonce au listener enregistré. */
    public static void forwardAuctionBuy(UUID playerId, int listingId) {
        AuctionBuyListener listener = auctionBuyListener;
        if (listener == null) {
            LOG.warning("Aucun listener d'achat HDV enregistré");
            return;
        }
        try {
            listener.onBuy(playerId, listingId);
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "Erreur dans le listener d'achat HDV", t);
        }
    }

    /** Transmet une mise en vente depuis un slot au listener enregistré. */
    public static void forwardAuctionSell(UUID playerId, int slot, int quantity, long price) {
        AuctionSellListener listener = auctionSellListener;
        if (listener == null) {
            LOG.warning("Aucun listener de vente HDV enregistré");
            return;
        }
        try {
            listener.onSell(playerId, slot, quantity, price);
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "Erreur dans le listener de vente HDV", t);
        }
    }

    public static void forwardAuctionCancel(UUID playerId, int listingId) {
        AuctionCancelListener listener = auctionCancelListener;
        if (listener == null) {
            LOG.warning("Aucun listener d'annulation HDV enregistré");
            return;
        }
        try {
            listener.onCancel(playerId, listingId);
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "Erreur dans le listener d'annulation HDV", t);
        }
    }

    /** Pousse la liste des enchères à TOUS les clients connectés. */
    public static void broadcastAuctionListings(List<Object[]> listings) {
        // Each Object[] must be laid out as {Integer, String, String, String, Integer, String,
        // Long}. Index 6 must already be a boxed Long, because an Integer there fails the cast.
        List<AuctionSyncPacket.Entry> entries = new ArrayList<>();
        for (Object[] o : listings) {
            entries.add(new AuctionSyncPacket.Entry(
                    (Integer) o[0], (String) o[1], (String) o[2],
                    (String) o[3], (Integer) o[4], (String) o[5], (Long) o[6]));
        }
        // The packet goes to every connected player, whether or not they have the auction screen
        // open.
        PacketDistributor.sendToAllPlayers(new com.dornetor.mod.network.AuctionSyncPacket(entries));
    }

    /** Arme le client pour un transfert serveur transparent. */
    public static void armSeamlessTransition(UUID playerId) {
        // The packet is sent without a channel check, unlike sendRaw.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        if (player == null) return;
        PacketDistributor.sendToPlayer(player, new SeamlessTransitionPacket());
    }

    /** Ouvre l'écran du Commissaire-Priseur côté client. */
    public static void openAuctionScreen(UUID playerId) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        if (player == null) return;
        PacketDistributor.sendToPlayer(player, new OpenAuctionScreenPacket());
    }

    /**
     * Returns null when no server is running or when the player is not online on this server.
     */
    private static ServerPlayer resolvePlayer(UUID playerId) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? null : server.getPlayerList().getPlayer(playerId);
    }

    /**
     * Capture les attachments d'inventaire étendu du joueur en SNBT (CompoundTag toString).
     * Retourne null si pas de ServerPlayer.
     */
    public static String captureExtInventory(UUID playerId) {
        // Returns null only when the player is offline. A live player always yields a compound,
        // which may be empty.
        ServerPlayer player = resolvePlayer(playerId);
        if (player == null) return null;
        // Registry-aware ops let the codecs encode item and registry references, which plain
        // NbtOps cannot do.
        net.minecraft.resources.RegistryOps<net.minecraft.nbt.Tag> ops =
                net.minecraft.resources.RegistryOps.create(
                        net.minecraft.nbt.NbtOps.INSTANCE, player.registryAccess());
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        var ext = player.getData(com.dornetor.mod.attachment.ModAttachments.EXT_INVENTORY.get());
        var equip = player.getData(com.dornetor.mod.attachment.ModAttachments.EQUIPMENT.get());
        var cosmetic = player.getData(com.dornetor.mod.attachment.ModAttachments.COSMETIC_ARMOR.get());
        // If an attachment fails to encode, its key is simply left out. applyExtInventory then
        // resets that part to empty on restore.
        com.dornetor.mod.attachment.ExtInventoryData.CODEC
                .encodeStart(ops, ext).result().ifPresent(t -> tag.put("ext", t));
        com.dornetor.mod.attachment.EquipmentData.CODEC
                .encodeStart(ops, equip).result().ifPresent(t -> tag.put("equip", t));
        com.dornetor.mod.attachment.CosmeticArmorData.CODEC
                .encodeStart(ops, cosmetic).result().ifPresent(t -> tag.put("cosmetic", t));
        return tag.toString();
    }

    /**
     * Applique un SNBT capturé : décode les trois attachments (ext/equip/cosmetic) et les pose
     * via {@code player.setData(...)}. Si {@code snbt} est vide/null, réinitialise tout à zéro.
     */
    public static boolean applyExtInventory(UUID playerId, String snbt) {
        ServerPlayer player = resolvePlayer(playerId);
        if (player == null) return false;
        // Cas vide : aucune donnée reçue → réinitialisation à zéro plutôt que no-op.
        if (snbt == null || snbt.isBlank()) {
            player.setData(com.dornetor.mod.attachment.ModAttachments.EXT_INVENTORY.get(),
                    com.dornetor.mod.attachment.ExtInventoryData.empty());
            player.setData(com.dornetor.mod.attachment.ModAttachments.EQUIPMENT.get(),
                    com.dornetor.mod.attachment.EquipmentData.EMPTY);
            player.setData(com.dornetor.mod.attachment.ModAttachments.COSMETIC_ARMOR.get(),
                    com.dornetor.mod.attachment.CosmeticArmorData.EMPTY);
            return true;
        }
        // All three attachments are decoded before any setData call. A SNBT parse error therefore
        // returns false and leaves the current data untouched.
        try {
            net.minecraft.resources.RegistryOps<net.minecraft.nbt.Tag> ops =
                    net.minecraft.resources.RegistryOps.create(
                            net.minecraft.nbt.NbtOps.INSTANCE, player.registryAccess());
            net.minecraft.nbt.CompoundTag tag =
                    net.minecraft.nbt.TagParser.parseTag(snbt);
            // A missing key, or a value the codec rejects, falls back to the empty value for that
            // attachment instead of failing the whole restore.
            var ext = tag.contains("ext")
                    ? com.dornetor.mod.attachment.ExtInventoryData.CODEC
                            .parse(ops, tag.get("ext"))
                            .result().orElseGet(com.dornetor.mod.attachment.ExtInventoryData::empty)
                    : com.dornetor.mod.attachment.ExtInventoryData.empty();
            var equip = tag.contains("equip")
                    ? com.dornetor.mod.attachment.EquipmentData.CODEC
                            .parse(ops, tag.get("equip"))
                            .result().orElse(com.dornetor.mod.attachment.EquipmentData.EMPTY)
                    : com.dornetor.mod.attachment.EquipmentData.EMPTY;
            var cosmetic = tag.contains("cosmetic")
                    ? com.dornetor.mod.attachment.CosmeticArmorData.CODEC
                            .parse(ops, tag.get("cosmetic"))
                            .result().orElse(com.dornetor.mod.attachment.CosmeticArmorData.EMPTY)
                    : com.dornetor.mod.attachment.CosmeticArmorData.EMPTY;
            // The attachments are written in a fixed order: ext, then equip, then cosmetic.
            player.setData(com.dornetor.mod.attachment.ModAttachments.EXT_INVENTORY.get(), ext);
            player.setData(com.dornetor.mod.attachment.ModAttachments.EQUIPMENT.get(), equip);
            player.setData(com.dornetor.mod.attachment.ModAttachments.COSMETIC_ARMOR.get(), cosmetic);
            return true;
        } catch (Exception e) {
            LOG.log(java.util.logging.Level.WARNING,
                    "[ServerBridge] applyExtInventory illisible pour " + playerId, e);
            return false;
        }
    }

    /** Enregistre le listener narratif. */
    public static void setStoryListener(StoryMessageListener listener) {
        storyListener = listener;
    }

    private static volatile GearGiveListener gearListener;

    public static void setGearListener(GearGiveListener listener) {
        gearListener = listener;
    }

    /**
     * Achemine un message vers le listener d'équipement (canaux equip.*) ou, sinon,
     * vers le listener narratif.
     */
    public static void forwardStory(UUID playerId, String channel, String json) {
        // Channels that start with "equip." go only to the gear listener and are never seen by the
        // story listener. The gear listener receives the JSON but not the channel name.
        if (channel.startsWith("equip.")) {
            GearGiveListener gear = gearListener;
            if (gear == null) { LOG.warning("Aucun listener d'équipement enregistré (canal " + channel + ")"); return; }
            try { gear.onMessage(playerId, json); }
            catch (Throwable t) { LOG.log(Level.WARNING, "Erreur dans le listener d'équipement (" + channel + ")", t); }
            return;
        }
        StoryMessageListener listener = storyListener;
        if (listener == null) {
            LOG.warning("Aucun listener narratif enregistré (canal " + channel + ")");
            return;
        }
        try {
            listener.onMessage(playerId, channel, json);
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "Erreur dans le listener narratif (" + channel + ")", t);
        }
    }

    /** Envoie un payload narratif au client. */
    public static boolean storySend(UUID playerId, String channel, String json) {
        // Delegates to StoryNet, which decides whether the payload was sent. Nothing is caught
        // here, unlike the other bridge calls.
        return StoryNet.send(playerId, channel, json);
    }

    /** Le joueur est-il à terre (revive) ? */
    public static boolean isPlayerDowned(UUID playerId) {
        return DownedService.isDowned(playerId);
    }

    /** Diffuse un payload narratif à tous les joueurs du serveur. */
    public static void storyBroadcast(String channel, String json) {
        StoryNet.broadcast(channel, json);
    }

    // ------------------------------------------------------------------
    // PNJ scriptés : registre piloté par le plugin.
    // ------------------------------------------------------------------

    /** Synchronise l'ensemble des PNJ scriptés. */
    public static void npcSync(String jsonArray) {
        // The NPC registry calls are not wrapped in try/catch, so any error reaches the plugin
        // caller directly.
        NpcRegistry.sync(jsonArray);
    }

    /** Crée ou met à jour un PNJ scripté. */
    public static void npcUpsert(String json) {
        NpcRegistry.upsert(json);
    }

    /** Retire un PNJ scripté. */
    public static void npcRemove(String id) {
        NpcRegistry.remove(id);
    }

    /** Focus ponctuel d'un PNJ scripté sur un joueur, pendant un nombre de ticks. */
    public static void npcFocus(String id, UUID player, int ticks) {
        NpcRegistry.focus(id, player, ticks);
    }

    /** Id du PNJ scripté correspondant à un entityId. */
    public static String npcIdOfEntity(int entityId) {
        return NpcRegistry.idOfEntity(entityId);
    }

    /** Entity id d'un PNJ scripté. */
    public static int npcEntityId(String id) {
        return NpcRegistry.entityIdOf(id);
    }

    /**
     * Position d'un PNJ scripté.
     * @return {x, y, z}
     */
    public static double[] npcPosition(String id) {
        // The result is an array in {x, y, z} order.
        return NpcRegistry.position(id);
    }
}
