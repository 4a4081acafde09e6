/*
 * Draws a scaled column of cards for the other party members on the in-game HUD. On each frame it
 * reads the party list, skips the local player, and builds one card per teammate from the packet
 * stats plus client-side data: nearby entity effects, voice activity, team colour and skin. The
 * column is laid out in scaled coordinates and drawn inside a pushed pose, so the scale never
 * leaks into later HUD drawing. Nothing is drawn if the setting is off, a screen is open, the GUI
 * is hidden, or no teammate is left.
 */
package com.dornetor.mod.client.party;

import com.dornetor.mod.client.ElvaniaSettings;
import com.dornetor.mod.client.hud.HudStyle;
import com.dornetor.mod.client.map.TeamArrowColors;
import com.dornetor.mod.client.nameplate.MobEffectsState;
import com.dornetor.mod.client.screen.ui.UICanvas;
import com.dornetor.mod.client.screen.ui.node.FlexNode;
import com.dornetor.mod.client.screen.ui.node.PartyCardNode;
import com.dornetor.mod.network.PartyStatsPacket;
import com.dornetor.mod.voice.ModVoiceGroupManager;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * HUD latéral gauche de la party : une colonne de fiches des coéquipiers
 * (skin, nom, barres PV+mana, classe, effets). Rien ne s'affiche tant que
 * l'état de party est vide.
 */
public final class PartyHud {

    private PartyHud() {}

    private static final int MARGIN_L = 11;
    private static final int MARGIN_T = 14;
    private static final int CARD_GAP = 3;
    private static final int COL_TALKING = 0xFF4ADE80;
    private static final int COL_VC_OFF = 0xFFEF4444;
    private static final int COL_MIC_MUTED = 0xFFF97316;

    /**
     * Cards are rebuilt from scratch every frame, so this method keeps no state between calls.
     */
    public static void render(RenderGuiEvent.Post event) {
        if (!ElvaniaSettings.get().partyHud) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.screen != null || mc.options.hideGui) return;
        List<PartyStatsPacket.Member> members = PartyState.get();
        if (members.isEmpty()) return;

        FlexNode column = new FlexNode(FlexNode.Direction.COLUMN).gap(CARD_GAP);
        column.width(104);
        for (PartyStatsPacket.Member member : members) {
            // The local player is always in the party list, so it is filtered out here rather than
            // shown as its own card.
            if (member.uuid().equals(mc.player.getUUID())) continue;
            column.add(buildCard(mc, member));
        }
        // A party made up only of the local player ends up with no children and draws nothing.
        if (column.children().isEmpty()) return;

        GuiGraphics g = event.getGuiGraphics();
        float sc = HudStyle.scale(g.guiWidth(), g.guiHeight());
        g.pose().pushPose();
        g.pose().scale(sc, sc, 1f);
        // Height is converted back to scaled units so the column fits the visible screen; with a
        // gui height of 270 and a scale of 1.5, the available height is 180.
        column.layout(MARGIN_L, MARGIN_T, 104, Math.round(g.guiHeight() / sc));
        column.draw(g, DUMMY_CANVAS, -1, -1);
        // Popping the pose restores the transform so the scale applies only to this column.
        g.pose().popPose();
    }

    /**
     * Shared 1×1 canvas handed to draw on every frame.
     */
    private static final UICanvas DUMMY_CANVAS = new UICanvas(1, 1);

    /**
     * Stats always come from the packet. Effects come only from a teammate entity that is
     * currently loaded in the client level; otherwise the effect list is empty.
     */
    private static PartyCardNode buildCard(Minecraft mc, PartyStatsPacket.Member member) {
        Player teammate = mc.level == null ? null : mc.level.getPlayerByUUID(member.uuid());
        List<Holder<MobEffect>> effects = teammate == null
                ? List.of()
                : MobEffectsState.get(teammate.getId());
        // Zero means no voice ring; only an active speaker gets a colour.
        int voiceRing = 0;
        if (ModVoiceGroupManager.isTalking(member.uuid())) voiceRing = COL_TALKING;
        // Bordure = couleur d'équipe, blanche hors équipe
        int teamIdx = TeamArrowColors.indexOf(member.uuid());
        // A negative index means the member is in no team, so the border falls back to opaque
        // white.
        int teamBorder = teamIdx >= 0 ? TeamArrowColors.colorFor(teamIdx) : 0xFFFFFFFF;
        // A null class id becomes an empty label so the card never receives null.
        String classLabel = member.classId() == null ? "" : member.classId();
        return new PartyCardNode(resolveSkin(mc, member.uuid()), member.username(),
                member.health(), member.maxHealth(),
                (float) member.mana(), (float) member.maxMana(),
                classLabel, effects, voiceRing, teamBorder);
    }

    /**
     * The skin from the tab-list entry is used when the connection knows the player; otherwise the
     * UUID-derived default skin is used, so a card always has a skin.
     */
    private static PlayerSkin resolveSkin(Minecraft mc, UUID uuid) {
        PlayerInfo info = mc.getConnection() == null ? null : mc.getConnection().getPlayerInfo(uuid);
        return info != null ? info.getSkin() : DefaultPlayerSkin.get(uuid);
    }
}
