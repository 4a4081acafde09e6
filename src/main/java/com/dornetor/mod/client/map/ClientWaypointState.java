/*
 * Holds one client-side waypoint in static fields: set or setLocal stores x, z, dimension path and
 * origin, isSet hides it outside the dimension it was placed in, and the getters read it back.
 */
package com.dornetor.mod.client.map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

/**
 * Cible persistante (waypoint) côté client : position horizontale (x, z), dimension où elle a été
 * posée et origine de la pose.
 */
public final class ClientWaypointState {
    private static Double x, z;
    private static String dim;
    /** D'où la cible est arrivée ("jeu" pour une pose locale). */
    private static String from = "jeu";

    private ClientWaypointState() {}

    /** Pose la cible depuis le jeu : dimension = celle du joueur, origine "jeu". */
    public static void setLocal(double worldX, double worldZ) {
        ClientLevel l = Minecraft.getInstance().level;
        set(worldX, worldZ, l == null ? null : l.dimension().location().getPath(), "jeu");
    }

    /** Pose la cible avec sa dimension et son origine. */
    public static void set(double worldX, double worldZ, String dimension, String source) {
        x = worldX; z = worldZ; dim = dimension; from = source;
    }

    /**
     * Resets only the position and dimension; the origin keeps its last value.
     */
    public static void clear() { x = null; z = null; dim = null; }

    public static boolean isSet() {
        if (x == null) return false;
        // Ne l'affiche que dans la dimension où elle a été posée.
        ClientLevel l = Minecraft.getInstance().level;
        // A null dimension, stored when no level was loaded at placement, makes the waypoint
        // visible in every dimension.
        return dim == null || l == null || dim.equals(l.dimension().location().getPath());
    }

    /**
     * Unboxes the stored Double, so call only after isSet() returns true.
     */
    public static double x() { return x; }
    public static double z() { return z; }
    public static String from() { return from; }
}
