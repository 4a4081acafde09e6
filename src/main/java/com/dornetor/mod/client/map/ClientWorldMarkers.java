/*
 * Keeps the latest marker list from the server in a volatile field that readers always take as a
 * whole.
 */
package com.dornetor.mod.client.map;

import com.dornetor.mod.network.WorldMarkersPacket;

import java.util.List;

/**
 * Stocke les marqueurs du monde envoyés par le serveur ({@code WorldMarkersPacket}).
 */
public final class ClientWorldMarkers {
    private static volatile List<WorldMarkersPacket.Marker> markers = List.of();

    private ClientWorldMarkers() {}

    /**
     * Each packet replaces the whole list, and List.copyOf hands readers an unmodifiable list.
     */
    public static void set(WorldMarkersPacket p) { markers = List.copyOf(p.markers()); }

    public static List<WorldMarkersPacket.Marker> get() { return markers; }
}
