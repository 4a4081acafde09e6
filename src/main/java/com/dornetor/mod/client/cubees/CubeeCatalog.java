/*
 * Lists every cubee type for client screens as an id and a display name, and derives each entry's
 * GUI icon texture from its id.
 */
package com.dornetor.mod.client.cubees;

import com.dornetor.mod.cubees.CubeeTypes;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

/** Cubees affichables côté client, issus de {@link CubeeTypes}. */
public final class CubeeCatalog {

    public record Entry(String id, String displayName) {
        /**
         * Removes "cubee_" from the id: "cubee_fox" maps to textures/gui/cubees/icon_fox.png in
         * the foxdeathmod namespace.
         */
        public ResourceLocation icon() {
            return ResourceLocation.fromNamespaceAndPath(
                    "foxdeathmod",
                    "textures/gui/cubees/icon_" + id.replace("cubee_", "") + ".png");
        }
    }

    /**
     * Built once when the class loads, in CubeeTypes.ALL order; toList returns an unmodifiable
     * list.
     */
    public static final List<Entry> ALL = CubeeTypes.ALL.stream()
            .map(t -> new Entry(t.id(), t.name()))
            .toList();

    private CubeeCatalog() {}
}
