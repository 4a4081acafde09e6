/*
 * Holds the latest list of other map markers sent by the server and draws them on the map. Each
 * packet replaces the whole list with an immutable copy, and logging out empties it. Drawing
 * projects each marker through a caller-supplied Proj and skips pixels the caller's predicate
 * rejects. Ships are drawn first and player heads after, so heads end up on top.
 */
package com.dornetor.mod.client.map;

import com.dornetor.mod.network.MapOthersPacket;

import java.util.List;
import java.util.UUID;
import java.util.function.BiPredicate;

import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

/** Les autres marqueurs de la carte reçus du serveur (autres joueurs, navires). */
@EventBusSubscriber(modid = "foxdeathmod", value = Dist.CLIENT)
public final class ClientMapOthers {
    /** Couleur des marqueurs des autres joueurs. */
    public static final int PLAYER_COLOR = 0xFFC8C8C8;

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut e) { clear(); }

    private ClientMapOthers() {}

    private static List<MapOthersPacket.Other> others = List.of();

    public static void apply(MapOthersPacket packet) {
        // A copy, so later changes to the packet's list are not seen, and get() hands out an
        // immutable list.
        others = List.copyOf(packet.others());
    }

    public static List<MapOthersPacket.Other> get() {
        return others;
    }

    /** Oublie tout, à la déconnexion. */
    public static void clear() {
        others = List.of();
    }

    /** Dessine les marqueurs éligibles dans la carte. */
    public static void draw(GuiGraphics gg, Proj proj, int headPx, int navirePx, float yaw,
                            BiPredicate<Integer, Integer> eligible) {
        // Passes null, so no player is excluded.
        draw(gg, proj, headPx, navirePx, yaw, eligible, null);
    }

    /** @param sauf ce joueur ne se dessine pas */
    public static void draw(GuiGraphics gg, Proj proj, int headPx, int navirePx, float yaw,
                            BiPredicate<Integer, Integer> eligible, UUID sauf) {
        // Les navires (kind 1) d'abord.
        for (MapOthersPacket.Other o : others) {
            // With sauf null, equals is false for every id, so nothing is skipped for that reason.
            if (o.kind() != 1 || o.id().equals(sauf)) continue;
            int[] px = proj.at(o.x(), o.y(), o.z());
            // The predicate gets screen pixel coordinates, not world positions.
            if (!eligible.test(px[0], px[1])) continue;
            MapIcons.draw(gg, "navire", px[0], px[1], navirePx);
        }
        // Les joueurs (kind 0) par-dessus tout, têtes Minecraft.
        for (MapOthersPacket.Other o : others) {
            if (o.kind() != 0 || o.id().equals(sauf)) continue;
            int[] px = proj.at(o.x(), o.y(), o.z());
            if (!eligible.test(px[0], px[1])) continue;
            // The head's heading is the marker's own yaw plus the caller's yaw offset.
            PlayerHeadMarker.draw(gg, o.id(), o.name(), px[0], px[1], headPx, PLAYER_COLOR, o.yaw() + yaw);
        }
    }

    /** Projection monde → pixels d'écran. */
    public interface Proj {
        /**
         * Returns the pixel position as {x, y}; the callers read index 0 as x and 1 as y.
         */
        int[] at(double x, double y, double z);
    }
}
