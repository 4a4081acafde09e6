/*
 * A fixed catalogue of selectable ship accessories, grouped by kind: sail, bow and flag. of
 * filters the catalogue by kind, get finds one entry by kind and id, and owns decides whether a
 * player may use an entry. Some entries are restricted to a set of owner names; the others are
 * open to all.
 */
package com.dornetor.mod.ship;

import java.util.List;
import java.util.Set;

import net.minecraft.world.entity.player.Player;

/**
 * Catalogue des voiles, proues et drapeaux de navire, avec leurs propriétaires éventuels.
 */
public final class ShipDesigns {
    public static final String SAIL = "sail";
    public static final String BOW = "bow";
    public static final String FLAG = "flag";

    /** Un accessoire choisissable. {@code owners} null = accessible à tous. */
    public record Design(String kind, String id, String name, String texture, Set<String> owners) {
    }

    /**
     * Ids are unique only within a kind, since the same id appears as both a sail and a flag.
     * Lookups therefore need both kind and id. Bow entries carry no texture.
     */
    public static final List<Design> ALL = List.of(
            new Design(SAIL, "classique", "Voile unie", "foxdeathmod:textures/ship/sail_plain.png", null),
            new Design(SAIL, "dornetor", "DorneTor", "foxdeathmod:textures/ship/sail_dornetor.png",
                    Set.of("player_one", "player_two")),
            new Design(SAIL, "pavillon_noir", "Pavillon noir", "foxdeathmod:textures/ship/pavillon_noir.png", null),
            new Design(SAIL, "rayures_royales", "Rayures royales", "foxdeathmod:textures/ship/rayures_royales.png", null),
            new Design(SAIL, "rose_des_vents", "Rose des vents", "foxdeathmod:textures/ship/rose_des_vents.png", null),
            new Design(BOW, "classique", "Proue classique", null, null),
            new Design(BOW, "licorne", "Licorne", null, null),
            new Design(BOW, "dragon", "Dragon des mers", null, null),
            new Design(BOW, "sirene", "Sirène", null, null),
            new Design(FLAG, "pavillon_noir", "Pavillon noir", "foxdeathmod:textures/ship/pavillon_noir.png", null),
            new Design(FLAG, "rayures_royales", "Rayures royales", "foxdeathmod:textures/ship/rayures_royales.png", null),
            new Design(FLAG, "rose_des_vents", "Rose des vents", "foxdeathmod:textures/ship/rose_des_vents.png", null),
            new Design(FLAG, "classique", "Drapeau uni", "foxdeathmod:textures/ship/flag_plain.png", null),
            new Design(FLAG, "dornetor", "DorneTor", "foxdeathmod:textures/ship/sail_dornetor.png",
                    Set.of("player_one", "player_two")));

    public static List<Design> of(String kind) {
        // Returns an unmodifiable list in catalogue order. An unknown kind yields an empty list.
        return ALL.stream().filter(d -> d.kind().equals(kind)).toList();
    }

    public static Design get(String kind, String id) {
        for (Design d : ALL) {
            if (d.kind().equals(kind) && d.id().equals(id)) {
                return d;
            }
        }
        // Null when nothing matches; owns accepts null and returns false.
        return null;
    }

    public static boolean owns(Player p, Design d) {
        // Entries with null owners are open to everyone. Otherwise the player's profile name,
        // lowercased, must be in the set, so owner names must be stored in lowercase.
        return d != null && (d.owners() == null || d.owners().contains(p.getGameProfile().getName().toLowerCase()));
    }
}
