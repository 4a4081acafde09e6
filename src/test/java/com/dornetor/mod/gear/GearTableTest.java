/*
 * Reads GearTable from its loaded armour data. It expects 8 crafted classes, and for each class,
 * tiers 1 to 5 and every slot in SLOTS, a registered item whose craftedInfo maps back to that
 * class, tier and slot. Each of these also needs a base chest piece at rarity -1. Tier 6 and an
 * unknown class must give null. For looted pieces, a warrior tier 1 chest must gain gs strictly
 * from rarity 0 up to 4 and have no piece at rarity 5. Rarity 7 is named Légendaire and -1 Brut,
 * and mage_feu uses the mage_wizard set at tier 1 and its own set at tier 2.
 */
package com.dornetor.mod.gear;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Booted;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The armour table read from elvania/gear_pieces.json. */
class GearTableTest {
    @BeforeAll
    static void boot() {
        // The result is unused; the boot is what registers the items before any lookup.
        Booted.get(); // the crafted items must be registered
    }

    @Test
    void everyCraftedSetResolvesToRegisteredItemsThatMapBack() {
        // The class list is passed as the failure message, so a wrong count shows which ids were
        // read.
        assertEquals(8, GearTable.craftedClassIds().size(), GearTable.craftedClassIds().toString());
        for (String c : GearTable.craftedClassIds())
            for (int tier = 1; tier <= 5; tier++) {
                for (EquipmentSlot slot : GearTable.SLOTS) {
                    Item item = GearTable.craftedItem(c, tier, slot);
                    assertNotNull(item, c + " T" + tier + " " + slot);
                    // contains is used because craftedInfo returns a collection, and the check
                    // only needs this class, tier and slot to be among its entries.
                    assertTrue(GearTable.craftedInfo(item).contains(new GearTable.ItemInfo(c, tier, slot)),
                            BuiltInRegistries.ITEM.getKey(item) + " maps back to " + c + " T" + tier + " " + slot);
                }
                // Rarity -1 asks for the base piece of the crafted set.
                assertNotNull(GearTable.craftedPiece(c, tier, -1, EquipmentSlot.CHEST), c + " T" + tier + " base piece");
            }
        assertNull(GearTable.craftedItem("guerrier", 6, EquipmentSlot.CHEST));
        assertNull(GearTable.craftedItem("inconnu", 1, EquipmentSlot.CHEST));
    }

    @Test
    void lootedPiecesGrowWithRarityAndMagesShareTheFirstSet() {
        // Starting from 0 means even rarity 0 must have a positive gs.
        int gs = 0;
        for (int r = 0; r <= 4; r++) {
            GearTable.Piece p = GearTable.piece("guerrier", 1, r, EquipmentSlot.CHEST);
            assertNotNull(p, "rarity " + r);
            assertTrue(p.gs() > gs, "gear score rises with rarity");
            gs = p.gs();
        }
        assertNull(GearTable.piece("guerrier", 1, 5, EquipmentSlot.CHEST));
        assertEquals("Légendaire", GearTable.rarityName(7));
        assertEquals("Brut", GearTable.rarityName(-1));
        assertEquals("mage_wizard", GearTable.setClassFor("mage_feu", 1));
        assertEquals("mage_feu", GearTable.setClassFor("mage_feu", 2));
    }
}
