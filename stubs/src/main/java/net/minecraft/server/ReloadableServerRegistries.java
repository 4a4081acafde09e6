// Stand-in for Minecraft (net.minecraft.server.ReloadableServerRegistries): holds only what this mod calls.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;

/** The data-pack registries (loot tables...), read through the registry of registries. */
public class ReloadableServerRegistries {
    public static class Holder {
        private final ResourceManager resources;
        private Map<ResourceLocation, LootTable> lootTables;

        public Holder(ResourceManager resources) {
            this.resources = resources;
        }

        /** The loot table of that id, or the empty table when there is none. */
        public LootTable getLootTable(ResourceKey<LootTable> key) {
            return lootTables().getOrDefault(key.location(), LootTable.EMPTY);
        }

        /** The ids held by the registry of that key (none when it does not exist). */
        public Collection<ResourceLocation> getKeys(ResourceKey<? extends Registry<?>> registryKey) {
            // Only the loot table registry is read from the packs here; any other key is looked up
            // in the built-in registries.
            if (registryKey.equals(Registries.LOOT_TABLE)) return List.copyOf(lootTables().keySet());
            Registry<?> r = BuiltInRegistries.REGISTRY.get(registryKey.location());
            return r == null ? List.of() : List.copyOf(r.keySet());
        }

        /** The packs' loot tables (data/<ns>/loot_table/<path>.json), read once, as the server's reload does. */
        private synchronized Map<ResourceLocation, LootTable> lootTables() {
            if (lootTables != null) return lootTables;
            lootTables = new HashMap<>();
            // The tables are read the first time one is asked for and kept from then on, not on
            // each data-pack reload as in the game.
            resources.listResources("loot_table", f -> f.getPath().endsWith(".json")).forEach((file, res) -> {
                String path = file.getPath();
                ResourceLocation id = ResourceLocation.fromNamespaceAndPath(file.getNamespace(),
                        path.substring("loot_table/".length(), path.length() - ".json".length()));
                try (Reader in = new InputStreamReader(res.open(), StandardCharsets.UTF_8)) {
                    LootTable table = readTable(JsonParser.parseReader(in).getAsJsonObject());
                    table.setLootTableId(id);
                    lootTables.put(id, table);
                } catch (Exception e) {
                    System.err.println("Couldn't parse loot table " + id + ": " + e);
                }
            });
            return lootTables;
        }

        /** Pools with their rolls, item entries with weight, set_count and the registered loot functions. */
        private static LootTable readTable(JsonObject json) {
            List<LootTable.Pool> pools = new ArrayList<>();
            for (JsonElement p : json.getAsJsonArray("pools")) {
                JsonObject pool = p.getAsJsonObject();
                List<LootTable.Entry> entries = new ArrayList<>();
                for (JsonElement e : pool.getAsJsonArray("entries")) {
                    JsonObject entry = e.getAsJsonObject();
                    // Only item entries are accepted; a tag, empty, loot_table or composite entry,
                    // which the game reads, throws here, and the whole table is then skipped with
                    // the message below.
                    if (!ResourceLocation.parse(entry.get("type").getAsString()).equals(ResourceLocation.withDefaultNamespace("item")))
                        throw new JsonParseException("Unknown entry type " + entry.get("type"));
                    ResourceLocation item = ResourceLocation.parse(entry.get("name").getAsString());
                    if (!BuiltInRegistries.ITEM.containsKey(item)) throw new JsonParseException("Unknown item " + item);
                    int[] count = {1, 1};
                    List<LootItemFunction> functions = new ArrayList<>();
                    if (entry.has("functions")) for (JsonElement f : entry.getAsJsonArray("functions")) {
                        JsonObject fn = f.getAsJsonObject();
                        ResourceLocation type = ResourceLocation.parse(fn.get("function").getAsString());
                        if (type.equals(ResourceLocation.withDefaultNamespace("set_count"))) count = range(fn.get("count"));
                        else if (BuiltInRegistries.LOOT_FUNCTION_TYPE.containsKey(type))
                            functions.add(BuiltInRegistries.LOOT_FUNCTION_TYPE.get(type).codec().codec().parse(JsonOps.INSTANCE, fn).getOrThrow());
                        else throw new JsonParseException("Unknown loot function " + type);
                    }
                    int weight = entry.has("weight") ? entry.get("weight").getAsInt() : 1;
                    entries.add(new LootTable.Entry(new ItemStack(BuiltInRegistries.ITEM.get(item)), weight, count[0], count[1], functions));
                }
                int[] rolls = range(pool.get("rolls"));
                // Conditions, bonus_rolls and quality are not read here, unlike the game.
                pools.add(new LootTable.Pool(rolls[0], rolls[1], entries));
            }
            return new LootTable(pools);
        }

        /** A constant number, or a minecraft:uniform {min, max}. */
        private static int[] range(JsonElement e) {
            // Besides constants, only uniform is read here; the game's binomial provider throws
            // here.
            if (e.isJsonPrimitive()) return new int[] {e.getAsInt(), e.getAsInt()};
            JsonObject o = e.getAsJsonObject();
            if (!ResourceLocation.parse(o.get("type").getAsString()).equals(ResourceLocation.withDefaultNamespace("uniform")))
                throw new JsonParseException("Unknown number provider " + o.get("type"));
            return new int[] {o.get("min").getAsInt(), o.get("max").getAsInt()};
        }
    }
}
