/*
 * Resolves which KeyMapping triggers each of the COUNT spell hotbar slots, and the name shown for
 * it. mapping first looks for Spell Engine's own bound key for the slot. Otherwise it falls back
 * to a vanilla key named by that slot's "defer" entry in the Spell Engine client config. refresh
 * re-parses that config with regexes into the shared static defer array and useKey flag, at most
 * every 2 seconds and only when the file's modification time has changed.
 */
package com.dornetor.mod.client.spell;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Резолвит актуальную клавишу для спелл-хотбар {@code slot} (0..4).
 */
public final class SpellKeys {
    private SpellKeys() {}

    public static final int COUNT = 5;

    /** Ищет KeyMapping спелл-слота; если его нет или он не назначен —
     *  берёт fallback из {@code client.json5} Spell Engine. */
    public static KeyMapping mapping(int slot) {
        Minecraft mc = Minecraft.getInstance();
        // Slots are 0-based but key names and config entries are 1-based: slot 2 gives i = 3, so
        // with no defer entry the fallback is "HOTBAR_KEY_3", i.e. keyHotbarSlots[2].
        int i = slot + 1;
        for (KeyMapping km : mc.options.keyMappings) {
            if (km.getName().equals("keybindings.spell_engine.spell_hotbar_" + i)) {
                if (!km.isUnbound()) return km;
                // A matching but unbound mapping stops the search and drops through to the
                // fallback.
                break;
            }
        }
        // Не зарегистрирован или unbound — резолвим plain fallback напрямую.
        refresh();
        String f = defer[i] != null ? defer[i] : "HOTBAR_KEY_" + i;
        if (f.equals("USE_KEY")) return mc.options.keyUse;
        if (f.startsWith("HOTBAR_KEY_")) {
            try {
                int n = Integer.parseInt(f.substring("HOTBAR_KEY_".length()));
                // Only vanilla hotbar keys 1..9 exist, so other numbers give null, as do
                // non-numeric suffixes.
                if (n < 1 || n > 9) return null;
                return mc.options.keyHotbarSlots[n - 1];
            } catch (NumberFormatException ignored) { return null; }
        }
        // Any defer value other than USE_KEY or HOTBAR_KEY_n has no fallback key.
        return null;
    }

    /** Отображаемое имя клавиши (для бинд-надписи). */
    public static String name(int slot) {
        KeyMapping km = mapping(slot);
        // A null mapping is shown as a dash.
        return km == null ? "—" : km.getTranslatedKeyMessage().getString().toUpperCase(Locale.ROOT);
    }

    /** Значение {@code spellHotbarUseKey} из {@code client.json5} (по умолчанию true). */
    public static boolean firstOnUseKey() {
        refresh();
        return useKey;
    }

    private static final Pattern DEFER = Pattern.compile("\"spell_hotbar_(\\d)_defer\"\\s*:\\s*\"(\\w+)\"");
    private static final Pattern USE_KEY = Pattern.compile("\"spellHotbarUseKey\"\\s*:\\s*(true|false)");
    /**
     * Indexed by the single captured digit, so indices 0..9 always fit; a duplicated entry keeps
     * the last match.
     */
    private static final String[] defer = new String[10];
    private static boolean useKey = true;
    private static long readAt, mtime = -1;

    /** Перечитывает конфиг не чаще раза в 2 сек и только при изменении файла. */
    private static void refresh() {
        long now = System.currentTimeMillis();
        // readAt starts at 0, so the first call always reads.
        if (now - readAt < 2000) return;
        readAt = now;
        try {
            Path f = FMLPaths.CONFIGDIR.get().resolve("spell_engine").resolve("client.json5");
            // If the file is absent, the previously parsed values stay in place.
            if (!Files.exists(f)) return;
            long m = Files.getLastModifiedTime(f).toMillis();
            if (m == mtime) return;
            mtime = m;
            String t = Files.readString(f);
            // Cleared before parsing so entries removed from the file revert to the HOTBAR_KEY_n
            // default.
            Arrays.fill(defer, null);
            Matcher m2 = DEFER.matcher(t);
            while (m2.find()) defer[Integer.parseInt(m2.group(1))] = m2.group(2);
            Matcher m3 = USE_KEY.matcher(t);
            // A missing spellHotbarUseKey entry counts as true.
            useKey = !m3.find() || Boolean.parseBoolean(m3.group(1));
        } catch (Exception ignored) {}
    }
}
