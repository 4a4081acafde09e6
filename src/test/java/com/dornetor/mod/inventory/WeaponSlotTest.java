package com.dornetor.mod.inventory;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Booted;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Checks the three rules of WeaponSlot. isWeaponLike must accept vanilla weapon classes and mod
 * items whose registry path reads as a weapon, and must reject null, empty, tools, ammunition and
 * words that only contain a weapon word. It must also accept a stick carrying the ARME tag,
 * whether the tag sits at the root or under PublicBukkitValues, but refuse the wands and the
 * arcanes staff even when tagged. allowed adds the evo tools, which are not weapon-like, and still
 * refuses wands and empty stacks. blocked must be true only when a weapon is selected in a hotbar
 * cell other than WeaponSlot.HOTBAR.
 */
class WeaponSlotTest {
    @BeforeAll
    static void boot() {
        // The result is unused; the boot registers the mod items that mod() looks up.
        Booted.get(); // the mod's items are registered by the boot
    }

    /**
     * Builds a stack of a mod item from its path under the foxdeathmod namespace.
     */
    private static ItemStack mod(String path) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("foxdeathmod", path);
        // The item registry's get falls back to its default, air, for a missing id, so this check
        // fails with the id instead of quietly testing an air stack.
        assertTrue(BuiltInRegistries.ITEM.containsKey(id), id.toString());
        return new ItemStack(BuiltInRegistries.ITEM.get(id));
    }

    /**
     * Writes custom data holding eq_slot "ARME" into the stack and returns the same stack. With
     * bukkit set, the tag is wrapped as {PublicBukkitValues: {...}}; otherwise it sits at the
     * root.
     */
    private static ItemStack taggedArme(ItemStack s, boolean bukkit) {
        CompoundTag t = new CompoundTag();
        t.putString("foxdeathrpg:eq_slot", "ARME");
        CompoundTag root = t;
        if (bukkit) {
            root = new CompoundTag();
            root.put("PublicBukkitValues", t);
        }
        // Setting CUSTOM_DATA replaces any custom data the stack already had.
        s.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
        return s;
    }

    @Test
    void weaponLikeRecognisesWeaponsAndRejectsToolsAndWands() {
        assertFalse(WeaponSlot.isWeaponLike(null));
        assertFalse(WeaponSlot.isWeaponLike(ItemStack.EMPTY));
        // vanilla weapon classes, and the lexicon of the registry path
        assertTrue(WeaponSlot.isWeaponLike(new ItemStack(Items.IRON_SWORD)));
        assertTrue(WeaponSlot.isWeaponLike(new ItemStack(Items.BOW)));
        assertTrue(WeaponSlot.isWeaponLike(new ItemStack(Items.SHIELD)));
        // mage_grimoire is the mod item in this group, accepted by its registry path.
        assertTrue(WeaponSlot.isWeaponLike(mod("mage_grimoire")));
        // tools and resources: "pickaxe" holds "axe", vanilla axes are tools, arrows are ammunition
        assertFalse(WeaponSlot.isWeaponLike(new ItemStack(Items.IRON_PICKAXE)));
        assertFalse(WeaponSlot.isWeaponLike(new ItemStack(Items.IRON_AXE)));
        assertFalse(WeaponSlot.isWeaponLike(new ItemStack(Items.ARROW)));
        assertFalse(WeaponSlot.isWeaponLike(new ItemStack(Items.STICK)));
        // a weapon word inside another word: a bowl, archer armour
        assertFalse(WeaponSlot.isWeaponLike(new ItemStack(Items.BOWL)));
        // "archer" holds "arch", and this chestplate must still be refused.
        assertFalse(WeaponSlot.isWeaponLike(mod("iron_archer_chestplate")));
        // the explicit ARME tag, at the root or under PublicBukkitValues
        assertTrue(WeaponSlot.isWeaponLike(taggedArme(new ItemStack(Items.STICK), false)));
        assertTrue(WeaponSlot.isWeaponLike(taggedArme(new ItemStack(Items.STICK), true)));
        // wands and the arcanes staff are never weapons, even tagged
        assertFalse(WeaponSlot.isWeaponLike(taggedArme(mod("admin_wand"), false)));
        assertFalse(WeaponSlot.isWeaponLike(taggedArme(mod("dungeon_wand"), false)));
        assertFalse(WeaponSlot.isWeaponLike(taggedArme(mod("arcanes_staff"), false)));
    }

    @Test
    void theWeaponSlotAlsoTakesEvoToolsButNotWands() {
        // The evo tools are not weapon-like, yet allowed still takes them, so the weapon slot
        // accepts more than isWeaponLike alone.
        for (String evo : new String[]{"evo_axe", "evo_pickaxe", "evo_hoe", "evo_shovel"}) {
            assertFalse(WeaponSlot.isWeaponLike(mod(evo)), evo);
            assertTrue(WeaponSlot.allowed(mod(evo)), evo);
        }
        assertTrue(WeaponSlot.allowed(new ItemStack(Items.IRON_SWORD)));
        // A plain pickaxe is refused by allowed, unlike the evo pickaxe above.
        assertFalse(WeaponSlot.allowed(new ItemStack(Items.IRON_PICKAXE)));
        assertFalse(WeaponSlot.allowed(mod("dungeon_wand")));
        assertFalse(WeaponSlot.allowed(ItemStack.EMPTY));
    }

    @Test
    void aWeaponHeldOutsideTheWeaponSlotIsBlocked() {
        ServerPlayer p = Booted.get().player;
        int was = p.getInventory().selected;
        // Slot 0, the WeaponSlot.HOTBAR cell and the selected index are saved so the finally block
        // can put them back.
        ItemStack s0 = p.getInventory().getItem(0), s8 = p.getInventory().getItem(WeaponSlot.HOTBAR);
        try {
            p.getInventory().setItem(0, new ItemStack(Items.IRON_SWORD));
            p.getInventory().setItem(WeaponSlot.HOTBAR, new ItemStack(Items.IRON_SWORD));
            p.getInventory().selected = 0;
            // A sword is selected in cell 0, which is not WeaponSlot.HOTBAR, so holding it is
            // blocked.
            assertTrue(WeaponSlot.blocked(p));
            p.getInventory().selected = WeaponSlot.HOTBAR;
            // The same sword selected in the WeaponSlot.HOTBAR cell is not blocked.
            assertFalse(WeaponSlot.blocked(p));
            p.getInventory().setItem(0, new ItemStack(Items.IRON_PICKAXE));
            p.getInventory().selected = 0;
            // A pickaxe is not weapon-like, so selecting it in cell 0 is not blocked.
            assertFalse(WeaponSlot.blocked(p));
        } finally {
            // Restores the saved stacks and selection even when an assertion fails.
            p.getInventory().setItem(0, s0);
            p.getInventory().setItem(WeaponSlot.HOTBAR, s8);
            p.getInventory().selected = was;
        }
    }
}
