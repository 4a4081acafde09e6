/*
 * Checks Recherche: norm strips accents, lowercases, and turns null into "". has matches a
 * normalised query in an accented text, but does not match the un-normalised "éternel".
 */
package com.dornetor.mod.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RechercheTest {
    @Test
    void searchIgnoresAccentsAndCaseOnceTheQueryIsNormalised() {
        assertEquals("ecaille", Recherche.norm("Écaille"));
        assertTrue(Recherche.has("Dragon du Pic Éternel", Recherche.norm("dragon du pic ETERNEL")));
        assertFalse(Recherche.has("Dragon du Pic", "éternel"));
        assertEquals("", Recherche.norm(null));
    }
}
