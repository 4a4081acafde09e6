package com.dornetor.mod.gear;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The weapon table read from elvania/gear_weapons.json and the loot pool drawn from it. */
class WeaponTableTest {
    private static List<String> ids(List<WeaponTable.Weapon> ws) {
        return ws.stream().map(WeaponTable.Weapon::id).toList();
    }

    @Test
    void lootPoolsFollowClassAndWeaponType() {
        assertEquals(25, WeaponTable.all().size());
        assertEquals(List.of("archers:composite_longbow"), ids(WeaponTable.lootable(1, "archer")));
        // each mage school draws only its own tier 2 staff; tier 1 is shared by the three schools
        assertEquals(List.of("wizards:staff_fire"), ids(WeaponTable.lootable(2, "mage_feu")));
        assertEquals(List.of("wizards:staff_frost"), ids(WeaponTable.lootable(2, "mage_givre")));
        assertEquals(List.of("wizards:staff_arcane"), ids(WeaponTable.lootable(2, "mage_arcanes")));
        assertEquals(ids(WeaponTable.lootable(1, "mage_feu")), ids(WeaponTable.lootable(1, "mage_givre")));
        // the cleric's wands heal; crafted weapons never drop
        for (WeaponTable.Weapon w : WeaponTable.lootable(1, "clerc")) assertEquals("heal", WeaponTable.type(w));
        for (int t = 1; t <= 5; t++)
            for (String c : GearTable.classIds())
                for (WeaponTable.Weapon w : WeaponTable.lootable(t, c)) assertFalse(w.crafted(), w.id());
        // a crafted weapon starts raw (rarity -1), a looted one at common
        WeaponTable.Weapon axe = WeaponTable.get("foxdeathmod:iron_berserk_battle_axe");
        assertNotNull(axe);
        assertTrue(axe.crafted());
        assertEquals(-1, axe.baseRarity());
        assertEquals("axe", WeaponTable.type(axe));
        assertEquals(0, WeaponTable.get("rogues:iron_dagger").baseRarity());
        assertEquals("dagger", WeaponTable.type(WeaponTable.get("rogues:iron_dagger")));
    }
}
