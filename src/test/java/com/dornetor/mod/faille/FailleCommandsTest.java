/*
 * Runs the rift chat commands. Creating a crypt instance must report its number, room count, build
 * time and arrival, and the list must repeat the number, room count and arrival with state OPEN.
 * Every theme in FailleManager.THEMES must also build an instance.
 */
package com.dornetor.mod.faille;

import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Booted;
import host.Start;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class FailleCommandsTest {
    /**
     * Keeps only chat lines, joined by newlines; FailleEntryTest reuses it.
     */
    static String chat(Start s, String line) {
        return String.join("\n", s.input(line).stream().filter(l -> l.startsWith("[chat] ")).toList());
    }

    @Test
    void aRiftInstanceIsBuiltAndListed() {
        Start s = Booted.get();
        String made = chat(s, "/faille creer crypt");
        // Group 1 is the instance number, 2 the room count, 3 the arrival; the build time is
        // matched but not kept.
        Matcher m = Pattern.compile("Instance #(\\d+) : (\\d+) salles en \\d+ ms, arrivée ([-\\d]+, [-\\d]+, [-\\d]+)").matcher(made);
        assertTrue(m.find(), made);
        String list = chat(s, "/faille liste");
        assertTrue(list.contains("#" + m.group(1) + " crypt · OPEN · " + m.group(2) + " salles · arrivée " + m.group(3)), list);
    }

    @Test
    void everyRiftThemeOfferedBuildsAnInstance() {
        Start s = Booted.get();
        // Each theme must answer with an instance line, not an error.
        for (String theme : FailleManager.THEMES.keySet()) {
            String made = chat(s, "/faille creer " + theme);
            assertTrue(made.startsWith("[chat] Instance #"), theme + ": " + made);
        }
    }
}
