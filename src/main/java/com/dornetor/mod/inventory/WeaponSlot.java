/*
 * Decides what the fixed weapon slot (hotbar 8, menu slot 44) accepts, and whether the player is
 * holding a weapon outside it. isWeaponLike is the core test: it combines fixed exclusions, a
 * weapon tag, vanilla weapon classes and keywords in the registry path. allowed extends it to the
 * mod's evo_ tools, and blocked pairs it with the selected hotbar check.
 */
package com.dornetor.mod.inventory;

import com.dornetor.mod.FoxItems;
import com.dornetor.mod.admin.AdminWand;
import com.dornetor.mod.arcanes.ArcanesStaffItem;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MaceItem;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;

/**
 * Logique de la case d'arme FIXE du joueur (index 44 du menu d'inventaire).
 */
public final class WeaponSlot {
    /** Indice de barre d'action de la case d'arme. */
    public static final int HOTBAR = 8;

    private WeaponSlot() {}

    /** True si la case d'arme est la case selectionnee du joueur. */
    public static boolean selected(Player player) {
        // Compares the inventory's selected hotbar index with 8.
        return player.getInventory().selected == HOTBAR;
    }

    /**
     * True si la case d'arme n'est PAS la selectionnee ET que la main droite tient un objet
     * reconnu comme arme.
     */
    public static boolean blocked(Player player) {
        // True, for example, when hotbar slot 2 is selected and holds a sword.
        return !selected(player) && isWeaponLike(player.getMainHandItem());
    }

    /** Le slot d'arme accepte les armes et les outils Evo. */
    public static boolean allowed(ItemStack stack) {
        // Evo tools fail isWeaponLike unless tagged, so they are accepted here separately.
        return isWeaponLike(stack) || isEvoTool(stack);
    }

    /** Outil Evo : objet du mod dont l'identifiant commence par "evo_". */
    public static boolean isEvoTool(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // Both parts must match: the namespace must be "foxdeathmod" and the path must begin with
        // "evo_".
        return "foxdeathmod".equals(id.getNamespace()) && id.getPath().startsWith("evo_");
    }

    /** Mots qui, dans l'identifiant d'un objet, le designent comme arme. */
    private static final String[] WEAPON_WORDS = {
            "sword", "axe", "staff", "wand", "bow", "dagger", "mace", "hammer", "spear",
            "scythe", "claymore", "glaive", "sickle", "katana", "rapier", "halberd",
            "shield", "knife", "scepter", "sceptre", "lance", "trident", "blade",
            "flail", "tome", "orb", "grimoire", "epee", "hache", "baton", "dague",
            "arc", "bouclier"};

    /**
     * Reconnaît une arme : exclusions du mod, tag d'arme, classes d'armes vanilla,
     * haches moddees, puis lexique de l'identifiant. Les outils Evo sont exclus.
     */
    public static boolean isWeaponLike(ItemStack stack) {
        // Empty and null stacks are never weapons. The three exclusions below run before the tag,
        // so even a tagged wand or arcanes staff is rejected.
        if (stack == null || stack.isEmpty()) return false;
        // Baguette d'administration : jamais une arme.
        if (AdminWand.isWand(stack)) return false;
        // Baguette de donjon : un outil, pas une arme.
        if (stack.is(FoxItems.DUNGEON_WAND.get())) return false;
        // Bâtons d'arcanes : pas une arme.
        if (stack.getItem() instanceof ArcanesStaffItem) return false;
        // The tag comes before the evo_ exclusion and the name checks, so a tagged item counts as
        // a weapon even if it is an evo tool or its path holds an excluded word.
        if (EquipmentItemTags.isWeapon(stack)) return true;        // tag explicite
        if (isEvoTool(stack)) return false;                         // un outil Evo n'est JAMAIS une arme
        Item item = stack.getItem();
        // These vanilla classes count as weapons whatever their registry path says.
        if (item instanceof SwordItem || item instanceof TridentItem || item instanceof MaceItem
                || item instanceof ProjectileWeaponItem || item instanceof ShieldItem) return true;
        String path = BuiltInRegistries.ITEM.getKey(item).getPath();
        // These are substring checks, and "pickaxe" contains "axe", so this exclusion must run
        // before the word scan below.
        if (path.contains("pickaxe") || path.contains("shovel") || path.contains("hoe") || path.contains("arrow")) return false; // outils/ressources
        // Hache vanilla -> outil ; hache moddee -> arme.
        if (item instanceof AxeItem && "minecraft".equals(BuiltInRegistries.ITEM.getKey(item).getNamespace())) return false;
        if (item instanceof AxeItem) return true;
        // Matching per part of the path (split on "_" and "/"): a path "iron_katana" matches
        // "katana", and any part ending in "orb" or "arc" also matches.
        for (String part : path.split("[_/]")) for (String w : WEAPON_WORDS) if (part.endsWith(w)) return true;
        return false;
    }
}
