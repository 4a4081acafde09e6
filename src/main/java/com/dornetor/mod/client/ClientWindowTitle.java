/*
 * Builds the game window title from a fixed prefix and, when the client user has a non-blank name,
 * appends the separator and that name; otherwise it returns the prefix alone.
 */
package com.dornetor.mod.client;

import net.minecraft.client.Minecraft;

/**
 * Le titre de la fenêtre du jeu.
 */
public final class ClientWindowTitle {
    public static final String PREFIX = "HAVENCREST";
    public static final String SEPARATOR = " — ";

    private ClientWindowTitle() {}

    /** « HAVENCREST — Pseudo », ou simplement « HAVENCREST » sans nom d'utilisateur. */
    public static String current() {
        String name = null;
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc != null && mc.getUser() != null) name = mc.getUser().getName();
        } catch (Throwable ignored) {
            // Le titre doit rendre quelque chose, pas planter.
        }
        // A null or blank name, including one left null because reading it threw, gives just the
        // prefix.
        return name != null && !name.isBlank() ? PREFIX + SEPARATOR + name : PREFIX;
    }
}
