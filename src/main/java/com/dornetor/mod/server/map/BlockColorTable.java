package com.dornetor.mod.server.map;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * Table de correspondance bloc -> couleur de base, lue depuis
 * assets/foxdeathmod/map/block_colors.json.
 *
 * Les blocs non référencés retombent sur le calcul automatique MapColor + biome
 * dans MapChunkCache.baseColorOf (teinte eau, herbe, feuillage).
 */
public final class BlockColorTable {

    /**
     * Base color as 0xRRGGBB parsed from hex, e.g. "7CBD6B" gives 0x7CBD6B; tinted means a biome
     * tint is multiplied in by MapChunkCache.
     */
    public record Entry(int rgb, boolean tinted) {}

    private static volatile Map<ResourceLocation, Entry> table;

    private BlockColorTable() {}

    /**
     * First call loads lazily; blocks absent from the file return null so callers fall back to
     * MapColor.
     */
    public static Entry get(ResourceLocation blockId) {
        if (table == null) {
            load();
        }
        return table.get(blockId);
    }

    /**
     * Synchronized with a re-check so concurrent first calls load only once; table is set exactly
     * once, even on failure, so later calls never retry.
     */
    private static synchronized void load() {
        if (table != null) {
            return;
        }
        Map<ResourceLocation, Entry> out = new HashMap<>();
        try (InputStream in = BlockColorTable.class.getResourceAsStream(
                "/assets/foxdeathmod/map/block_colors.json")) {
            // A missing resource leaves an empty table rather than null, so get() never reloads
            // it.
            if (in == null) {
                table = out;
                return;
            }
            JsonObject root = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (String key : root.keySet()) {
                JsonObject entry = root.getAsJsonObject(key);
                int rgb = Integer.parseInt(entry.get("color").getAsString(), 16);
                boolean tinted = entry.get("tinted").getAsBoolean();
                out.put(ResourceLocation.parse(key), new Entry(rgb, tinted));
            }
        } catch (IOException | RuntimeException ignored) {
            // Fichier illisible ou mal formé : on retombe sur le calcul MapColor seul.
        }
        // On a parse error midway, entries read before the failure are kept.
        table = out;
    }
}
