/*
 * Handles the client end of the story network channel. receive feeds each incoming fragment to one
 * shared reassembler. Once a whole JSON text is available, it parses it and routes it by channel
 * name to the matching screen, HUD or client state holder. send does the reverse: it splits a JSON
 * object into numbered parts that share one message id and sends each part as its own packet.
 * onLoggingOut resets the client-side states that would otherwise carry over into the next world.
 * Parse failures and exceptions from any handler are caught and printed instead of propagating.
 */
package com.dornetor.mod.client.story;

import com.dornetor.mod.client.FoxSounds;
import com.dornetor.mod.client.admin.AdminGiveScreen;
import com.dornetor.mod.client.arcanes.ArcanesVfx;
import com.dornetor.mod.client.cartes.CartesScreen;
import com.dornetor.mod.client.cartes.TableCartes3D;
import com.dornetor.mod.client.cine.CineEditorScreen;
import com.dornetor.mod.client.cine.CinePlayer;
import com.dornetor.mod.client.classe.ClassChoiceScreen;
import com.dornetor.mod.client.crate.CratePreviewScreen;
import com.dornetor.mod.client.dungeon.AtelierClient;
import com.dornetor.mod.client.dungeon.EntreePanel;
import com.dornetor.mod.client.dungeon.EssaiScreen;
import com.dornetor.mod.client.dungeon.PiecesScreen;
import com.dornetor.mod.client.dungeon.ProjetsScreen;
import com.dornetor.mod.client.dungeon.ReglagesScreen;
import com.dornetor.mod.client.entity.WeaponBackClient;
import com.dornetor.mod.client.faille.FailleTransition;
import com.dornetor.mod.client.faille.GouffreFx;
import com.dornetor.mod.client.hud.DownedOverlay;
import com.dornetor.mod.client.hud.IslandTitleHud;
import com.dornetor.mod.client.hud.PocketHudState;
import com.dornetor.mod.client.hud.SuccesToastHud;
import com.dornetor.mod.client.intro.IntroOverlay;
import com.dornetor.mod.client.intro.IntroQuestHud;
import com.dornetor.mod.client.intro.ReveilFx;
import com.dornetor.mod.client.map.NpcMapMarks;
import com.dornetor.mod.client.map.QuestMapMark;
import com.dornetor.mod.client.music.DepartMusic;
import com.dornetor.mod.client.music.MusicLibraryClient;
import com.dornetor.mod.client.music.MusicZoneClient;
import com.dornetor.mod.client.nameplate.PlayerPlatesClient;
import com.dornetor.mod.client.npc.NpcClientState;
import com.dornetor.mod.client.panneau.PanneauQuetesScreen;
import com.dornetor.mod.client.parcel.AgencyViewScreen;
import com.dornetor.mod.client.parcel.ParcelViewClient;
import com.dornetor.mod.client.parcel.ParcelViewScreen;
import com.dornetor.mod.client.paths.CheminEditorScreen;
import com.dornetor.mod.client.reglages.BienvenueScreen;
import com.dornetor.mod.client.reglages.Reglages;
import com.dornetor.mod.client.screen.MMOInventoryScreen;
import com.dornetor.mod.client.screen.tab.AdminTabRenderer;
import com.dornetor.mod.client.screen.tab.MountsTabRenderer;
import com.dornetor.mod.client.ship.ShipRepairHud;
import com.dornetor.mod.client.ship.ShipWorldMarksClient;
import com.dornetor.mod.client.skills.LevelUpHud;
import com.dornetor.mod.client.skills.SkillsClientState;
import com.dornetor.mod.client.skills.TalentsClient;
import com.dornetor.mod.client.story.editor.EditorData;
import com.dornetor.mod.client.story.editor.StoryEditorScreen;
import com.dornetor.mod.client.tresor.TreasureMapScreen;
import com.dornetor.mod.client.tuto.TutoScreen;
import com.dornetor.mod.network.StoryPacket;
import com.dornetor.mod.ship.ShipEntity;
import com.dornetor.mod.story.StoryChunker;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Dispatcher client du réseau histoire : réassemble le payload chunké puis
 * délègue à l'UI concernée selon le canal.
 */
public final class StoryClient {

    private StoryClient() {
    }

    /**
     * One reassembler is shared by every call to receive, so fragments of the same message can
     * arrive in separate packets and still be joined.
     */
    private static final StoryChunker.Assembler ASSEMBLER = new StoryChunker.Assembler();

    public static void receive(StoryPacket.ToClient msg) {
        // accept returns null while the message is still incomplete, and nothing is dispatched
        // yet. Every fragment is tagged with the fixed source label "server".
        String json = ASSEMBLER.accept("server", msg.msgId(), msg.part(), msg.parts(), msg.data());
        if (json == null) return;
        try {
            // An empty payload becomes an empty object without being parsed. JSON that is not an
            // object makes getAsJsonObject throw, and the catch below reports it.
            JsonObject data = json.isEmpty() ? new JsonObject() : JsonParser.parseString(json).getAsJsonObject();
            // dispatch runs inside the try. An exception from any handler, for example when a
            // required field is missing and its value is read anyway, is logged with the channel
            // name instead of being thrown.
            dispatch(msg.channel(), data);
        } catch (Throwable t) {
            System.out.println("[DorneTorMod/StoryClient] message " + msg.channel() + " invalide : " + t);
        }
    }

    private static void dispatch(String channel, JsonObject data) {
        // Channel names are matched exactly, and each case forwards the parsed object to its
        // handler. Names with no case are only logged by the default branch and otherwise ignored.
        switch (channel) {
            case "npc.markers" -> NpcClientState.setMarkers(data);
            case "dialogue.show" -> {
                // L'ouverture du dialogue efface la bulle du PNJ.
                if (data.has("npc") && data.getAsJsonObject("npc").has("entity")) {
                    // The entity id is read from the nested npc object, and only after checking
                    // that both npc and its entity field are present.
                    NpcClientState.clearBubble(data.getAsJsonObject("npc").get("entity").getAsInt());
                }
                StoryDialogueScreen.show(data);
            }
            case "dialogue.close" -> StoryDialogueScreen.closeFromServer();
            case "quest.journal" -> QuestJournalState.set(data);
            case "quest.toast" -> {
                // Toasts of kind levelup go to LevelUpHud. Every other kind, including a missing
                // kind, goes to QuestToastHud, which then treats it as "info".
                if (data.has("kind") && "levelup".equals(data.get("kind").getAsString()))
                    LevelUpHud.push(data);
                else QuestToastHud.push(data);
            }
            case "skills.sync" -> SkillsClientState.sync(data);
            case "mount.list" -> MountsTabRenderer.set(data);
            case "skills.xp" -> SkillsClientState.xp(data);
            case "talents.sync" -> TalentsClient.sync(data);
            case "talents.buff" -> TalentsClient.buff(data);
            case "talents.sense" -> TalentsClient.sense(data);
            case "donjon.salle" -> AtelierClient.open(data);
            case "donjon.projets" -> ProjetsScreen.receive(data);
            case "donjon.reglages" -> ReglagesScreen.open(data);
            case "donjon.pieces" -> PiecesScreen.receive(data);
            case "donjon.essai" -> EssaiScreen.open(data);
            case "donjon.entree" -> EntreePanel.receive(data);
            case "skills.open" -> {
                // Seulement si aucun écran n'est déjà ouvert.
                if (Minecraft.getInstance().screen == null) {
                    // Like journal.open below, this request is ignored while any screen is open,
                    // so an open screen is never replaced by the server.
                    MMOInventoryScreen.openSkillsTab();
                }
            }
            case "route.set" -> RouteState.set(data);
            case "route.clear" -> RouteState.clear();
            case "downed.set" -> DownedOverlay.set(data);
            case "downed.clear" -> DownedOverlay.clear();
            case "roads.debug" -> {
                // If the story editor is the open screen, it is rebuilt right after the new road
                // debug data is stored, so it shows that data without reopening.
                RouteState.setRoadDebug(data);
                if (Minecraft.getInstance().screen instanceof StoryEditorScreen editor) editor.rebuild();
            }
            case "journal.open" -> {
                if (Minecraft.getInstance().screen == null)
                    MMOInventoryScreen.openQuestsTab();
            }
            case "crate.preview" -> CratePreviewScreen.open(data);
            case "music.zones" -> MusicZoneClient.receive(data);
            case "admin.data" -> AdminTabRenderer.setData(data);
            case "parcel.view" -> ParcelViewClient.receive(data);
            case "weapon.back" -> WeaponBackClient.receive(data);
            case "parcel.ui" -> ParcelViewScreen.open(data);
            case "agency.view" -> AgencyViewScreen.open(data);
            case "agency.bought" -> AgencyViewScreen.bought(data);
            case "agency.end" -> AgencyViewScreen.end();
            case "intro.black" -> IntroOverlay.onBlack(data);
            case "intro.fog" -> IntroOverlay.onFog(data);
            case "intro.reveil" -> ReveilFx.start(data);
            case "reglages.ouvrir" -> Reglages.ouvrir(data);
            case "olympe.bienvenue" ->
                    BienvenueScreen.open();
            case "faille.entree" ->
                    FailleTransition.receive(data);
            case "faille.sortie" ->
                    FailleTransition.receive(data, false);
            case "intro.quest" -> IntroQuestHud.onQuest(data);
            case "ship.repair" -> ShipRepairHud.apply(data);
            // The shake strength comes from the required field p. If it is missing, the null read
            // throws and receive logs the failure.
            case "ship.shake" -> ArcanesVfx.shake(data.get("p").getAsFloat());
            case "island.title" -> IslandTitleHud.receive(data);
            case "player.plates" -> PlayerPlatesClient.receive(data);
            case "succes.toast" -> SuccesToastHud.receive(data);
            case "gouffre.on" -> GouffreFx.receive(data, true);
            case "gouffre.off" -> GouffreFx.receive(data, false);
            case "tresor.carte" -> TreasureMapScreen.open(data);
            case "npc.map" -> NpcMapMarks.receive(data);
            case "cartes.etat" -> CartesScreen.receive(data);
            case "cartes.ferme" -> CartesScreen.closeFromServer();
            case "cartes.table" -> TableCartes3D.receive(data);
            case "ship.jolt" -> {
                // Secousse appliquée à l'entité bateau visée.
                Minecraft mc = Minecraft.getInstance();
                // The ship is looked up by id in the current level. If there is no level, or the
                // entity is not a ShipEntity, the jolt is dropped without any message.
                if (mc.level != null && mc.level.getEntity(data.get("id").getAsInt())
                        instanceof ShipEntity bateau) {
                    bateau.applyJolt(data.get("y").getAsFloat(), data.get("s").getAsFloat());
                }
            }
            case "quest.pins" -> QuestPins.receive(data);
            case "ship.marks" -> ShipWorldMarksClient.receive(data);
            case "music.draft" -> MusicZoneClient.draft(data);
            case "music.lib" -> MusicLibraryClient.receiveList(data);
            case "music.file" -> MusicLibraryClient.receiveFile(data);
            case "equip.give.open" -> AdminGiveScreen.open(data);
            case "editor.open" -> StoryEditorScreen.open(data);
            case "editor.data" -> EditorData.set(data);
            case "editor.result" -> EditorData.result(data);
            case "map.quest" -> QuestMapMark.set(data);
            case "chemin.edit" -> CheminEditorScreen.open(data);
            case "cine.edit" -> CineEditorScreen.open(data);
            case "cine.editclose" -> CineEditorScreen.closeFromServer();
            case "cine.play" -> CinePlayer.play(data);
            case "cine.end" -> CinePlayer.stop();
            case "classe.open" -> ClassChoiceScreen.open(data);
            case "classe.close" -> ClassChoiceScreen.closeFromServer();
            case "tuto.open" -> TutoScreen.open(data);
            case "board.open" -> PanneauQuetesScreen.receive(data);
            case "music.depart" -> DepartMusic.set(data);
            // id is required, while volume and pitch default to 1.0 when absent.
            case "ui.sound" -> FoxSounds.play(data.get("id").getAsString(),
                    data.has("volume") ? data.get("volume").getAsFloat() : 1.0f,
                    data.has("pitch") ? data.get("pitch").getAsFloat() : 1.0f);
            case "npc.bubble" -> {
                // The bubble lasts 5000 ms unless ms is given. It uses the thought style only when
                // style is exactly "thought". The entity id e is required, and an optional wave
                // flag makes the same entity wave.
                NpcClientState.bubble(data.get("e").getAsInt(), data.get("text").getAsString(),
                        data.has("ms") ? data.get("ms").getAsInt() : 5000,
                        data.has("style") && "thought".equals(data.get("style").getAsString()));
                // Salut optionnel du PNJ en même temps que la bulle.
                if (data.has("wave") && data.get("wave").getAsBoolean())
                    NpcClientState.wave(data.get("e").getAsInt());
            }
            case "npc.wave" -> NpcClientState.wave(data.get("e").getAsInt());
            case "cinematic.play" -> CinematicController.play(data);
            // Unknown channels are only logged, so a message for a channel this client lacks is
            // ignored.
            default -> System.out.println("[DorneTorMod/StoryClient] canal inconnu : " + channel);
        }
    }

    /** Envoie un message C2S (chunké si besoin). */
    public static void send(String channel, JsonObject data) {
        // Without a connection the message is dropped silently. A null data object is sent as an
        // empty JSON object.
        if (Minecraft.getInstance().getConnection() == null) return;
        String json = data == null ? "{}" : data.toString();
        // The JSON text is split with a limit of 9000. Every part carries the same id from nextId,
        // plus its index and the total count, which reassembly on the server side needs.
        List<String> parts = StoryChunker.split(json, 9000);
        int id = StoryChunker.nextId();
        for (int i = 0; i < parts.size(); i++) {
            PacketDistributor.sendToServer(new StoryPacket.ToServer(channel, id, i, parts.size(), parts.get(i)));
        }
    }

    /**
     * Shorthand for a message with an empty JSON object as payload.
     */
    public static void send(String channel) {
        send(channel, new JsonObject());
    }

    /** Nettoie l'état client quand on quitte le monde. */
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears the states fed by the channels above, so markers, routes, journal, pocket HUD and
        // the map quest mark from the previous world don't remain. The road debug data is reset to
        // null with its own call, separately from RouteState.clear.
        NpcClientState.clear();
        RouteState.clear();
        RouteState.setRoadDebug(null);
        QuestJournalState.clear();
        PocketHudState.reset();
        // Efface le repère de quête sur la carte.
        QuestMapMark.set(new JsonObject());
    }
}
