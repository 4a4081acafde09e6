// Stand-in for Minecraft (net.minecraft.client.resources.language.I18n): holds only what this mod calls.
package net.minecraft.client.resources.language;

import net.minecraft.locale.Language;

public class I18n {
    public static String get(String key, Object... args) {
        String pattern = Language.getInstance().getOrDefault(key);
        return args.length == 0 ? pattern : String.format(pattern, args);
    }

    /** Whether the loaded language has a translation for the key. */
    public static boolean exists(String key) {
        return !Language.getInstance().getOrDefault(key).equals(key);
    }
}
