/*
 * Both tests read keys from one fixed parsed Gson object through the J calls. The first expects
 * the stored values for keys present with a fitting type. The second expects the given default, or
 * an empty string, object or array, for absent keys, JSON null, wrong types, a null object and a
 * null key.
 */
package com.dornetor.mod.story.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

class JTest {
    /**
     * The object holds a key of each JSON type, plus "nb", a number written as a string, and
     * "texte", an object where a string is asked for.
     */
    private static final JsonObject DOC = JsonParser.parseString("""
            {"titre": "La porte", "n": 7, "nb": "3.9", "mot": "abc", "oui": true, "rien": null,
             "o": {"a": 1}, "l": [1, 2], "texte": {"x": 1}}""").getAsJsonObject();

    @Test
    void presentKeysOfTheRightTypeAreRead() {
        assertEquals("La porte", J.str(DOC, "titre"));
        // A JSON number asked for as a string must come back as its text, "7".
        assertEquals("7", J.str(DOC, "n"));
        assertEquals(7.0, J.num(DOC, "n", -1));
        // The string "3.9" read as an integer must give 3.
        assertEquals(3, J.integer(DOC, "nb", -1));
        assertTrue(J.bool(DOC, "oui", false));
        assertEquals(1, J.integer(J.obj(DOC, "o"), "a", 0));
        assertEquals(2, J.arr(DOC, "l").size());
        assertTrue(J.has(DOC, "titre"));
    }

    @Test
    void absentNullOrWrongTypeKeysGiveTheDefaults() {
        // A missing key and a key holding JSON null must both behave as absent.
        for (String k : new String[]{"absent", "rien"}) {
            assertFalse(J.has(DOC, k));
            assertEquals("", J.str(DOC, k));
            assertEquals(-1.0, J.num(DOC, k, -1));
            assertEquals(-1, J.integer(DOC, k, -1));
            assertTrue(J.bool(DOC, k, true));
            assertEquals(new JsonObject(), J.obj(DOC, k));
            assertEquals(0, J.arr(DOC, k).size());
        }
        // An object under the key does not count as a string, so the given default comes back.
        assertEquals("def", J.str(DOC, "texte", "def"));
        assertEquals(-1.0, J.num(DOC, "mot", -1));
        assertEquals(-1, J.integer(DOC, "mot", -1));
        assertEquals(-1, J.integer(DOC, "o", -1));
        assertEquals(0, J.obj(DOC, "l").size());
        assertEquals(0, J.arr(DOC, "o").size());
        assertTrue(J.bool(DOC, "n", true));
        assertTrue(J.bool(DOC, "mot", true));
        // A null object and a null key must give defaults rather than throw.
        assertEquals("", J.str(null, "titre"));
        assertEquals(5, J.integer(DOC, null, 5));
    }
}
