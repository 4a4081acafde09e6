/*
 * Describes each cleric spell by its id, display name, mana cost, cooldown in ticks and icon
 * texture. It also keeps an immutable catalogue of these spells, which byId searches by id.
 */
package com.dornetor.mod.client.spell;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

/**
 * cooldownTicks uses the same tick unit that ClientSpellCooldowns.start and remainingFraction
 * expect.
 */
public record SpellData(
        String id,
        String name,
        String description,
        int manaCost,
        int cooldownTicks,
        ResourceLocation icon
) {
    // Icônes des sorts : textures/spells/vfx/icon_<nom>.png
    private static ResourceLocation icon(String name) {
        // Builds foxdeathmod:textures/spells/vfx/icon_<name>.png, where the name passed is the
        // icon name, not the spell id.
        return net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                "foxdeathmod",
                "textures/spells/vfx/icon_" + name + ".png");
    }

    /**
     * The values are in ticks, so a cooldown of 40 is 2 seconds and a cooldown of 290 is 14.5
     * seconds.
     */
    public static final List<SpellData> CLERIC_SPELLS = List.of(
            new SpellData("vague_lumineuse", "Vague Lumineuse",
                    "Un croissant de lumière tranchant fonce en ligne droite et repousse les ennemis touchés.",
                    15, 40, icon("luminous_wave")),
            new SpellData("benediction_lanterne_blanche", "Bénédiction de la Lanterne Blanche",
                    "Invoque une lanterne sacrée : les alliés proches gagnent Résistance et Résistance au Feu, les ennemis sont affaiblis.",
                    40, 220, icon("blessing_of_the_white_lantern")),
            new SpellData("croix_divine", "Croix Divine",
                    "Fait descendre une croix ardente : dégâts et projection devant vous, soin et vitesse pour vos alliés proches.",
                    45, 240, icon("divine_cross")),
            new SpellData("larmes_de_dieu", "Larmes de Dieu",
                    "Sacrifie une part de votre vie pour faire tomber une larme sacrée qui soigne et régénère un allié touché.",
                    35, 160, icon("tears_of_god")),
            new SpellData("chatiment_divin", "Châtiment Divin",
                    "Ultime : vous drape d'un éclat divin. Vitesse et invincibilité pour vous, soin et force pour vos alliés, lenteur/faiblesse/cécité pour vos ennemis proches.",
                    100, 290, icon("divine_punishment"))
    );

    /**
     * Does a linear scan of the list and returns null when nothing matches, including when the id
     * is null, so the caller must handle null.
     */
    public static SpellData byId(String id) {
        return CLERIC_SPELLS.stream()
                .filter(s -> s.id().equals(id))
                .findFirst()
                .orElse(null);
    }
}
