/*
 * Picks an arrow texture and an ARGB color for each party member other than the local player,
 * based on their rank. otherMembers filters the PartyState list, indexOf finds a UUID's rank in
 * that filtered list, and textureFor and colorFor map the rank onto fixed arrays, wrapping around.
 * Ranks are recomputed from the current party list on every call, so when an earlier member
 * leaves, the arrows and colors of later members shift.
 */
package com.dornetor.mod.client.map;

import com.dornetor.mod.client.party.PartyState;
import com.dornetor.mod.network.PartyStatsPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

/**
 * Textures et couleurs des flèches des autres membres du groupe.
 *
 * Elles sont attribuées selon le rang du membre dans la liste du groupe,
 * joueur local exclu ; au-delà du nombre de modèles, les rangs bouclent.
 */
public final class TeamArrowColors {

    /** Texture de flèche de base. */
    public static final ResourceLocation ARROW_BASE = ResourceLocation.fromNamespaceAndPath(
            "foxdeathmod", "textures/gui/minimap/arrow_base.png");

    /**
     * TEAM_ARROWS and TEAM_COLORS must keep the same length and order, so that the same rank gets
     * a matching texture and color.
     */
    private static final ResourceLocation[] TEAM_ARROWS = {
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/gui/minimap/arrow_team_1.png"),
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/gui/minimap/arrow_team_2.png"),
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/gui/minimap/arrow_team_3.png")
    };

    /** Couleurs ARGB associées à chaque modèle de flèche, dans le même ordre. */
    private static final int[] TEAM_COLORS = {
            -5111553,
            -14254336,
            -8454144,
    };

    /** Couleur ARGB du joueur local. */
    public static final int SELF_COLOR = -671878;

    private TeamArrowColors() {
    }

    /** Membres du groupe hors joueur local, dans l'ordre de la liste du
     *  groupe. */
    public static List<PartyStatsPacket.Member> otherMembers() {
        // With no local player, self is null and every party member is returned.
        java.util.UUID self = Minecraft.getInstance().player == null
                ? null : Minecraft.getInstance().player.getUUID();
        List<PartyStatsPacket.Member> result = new ArrayList<>();
        for (PartyStatsPacket.Member m : PartyState.get()) {
            // Members are kept in PartyState order, which is what makes ranks stable between calls
            // while the party is unchanged.
            if (self != null && m.uuid().equals(self)) continue;
            result.add(m);
        }
        return result;
    }

    /** Texture de flèche pour ce rang (0-based) ; les rangs bouclent sur
     *  les modèles disponibles. */
    public static ResourceLocation textureFor(int index) {
        // floorMod keeps the index between 0 and length - 1 even when it is negative. Rank 4 maps
        // to 1, and indexOf's -1 maps to 2.
        return TEAM_ARROWS[Math.floorMod(index, TEAM_ARROWS.length)];
    }

    /** Couleur pour ce rang (0-based) ; les rangs bouclent sur les
     *  couleurs disponibles. */
    public static int colorFor(int index) {
        return TEAM_COLORS[Math.floorMod(index, TEAM_COLORS.length)];
    }

    /** Index (0-based) de cet UUID dans la liste des AUTRES membres, ou
     *  -1 si absent (joueur local ou hors groupe). */
    public static int indexOf(java.util.UUID uuid) {
        // The filtered list is rebuilt on every lookup, so looking up every member costs time
        // quadratic in the party size.
        List<PartyStatsPacket.Member> others = otherMembers();
        for (int i = 0; i < others.size(); i++)
            if (others.get(i).uuid().equals(uuid)) return i;
        return -1;
    }
}
