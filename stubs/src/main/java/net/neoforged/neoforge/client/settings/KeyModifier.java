// Stand-in for NeoForge (net.neoforged.neoforge.client.settings.KeyModifier): holds only what this mod calls.
package net.neoforged.neoforge.client.settings;

/** The modifier key a key mapping needs held (or NONE). */
public enum KeyModifier {
    CONTROL, SHIFT, ALT, NONE;

    /** The modifier saved under this name; NONE for an unknown name. */
    public static KeyModifier valueFromString(String stringValue) {
        try {
            return valueOf(stringValue);
        } catch (IllegalArgumentException | NullPointerException e) {
            return NONE;
        }
    }
}
