/*
 * Each method turns a source (EditorData lists, a quest's stages, a dialogue's nodes, the game
 * registries or GeckoLib's baked model cache) into a fresh list of options whose id is what a
 * picker stores and whose label is what the user reads. The quest and dialogue helpers return an
 * empty list when given a null quest, and otherwise keep the source order. The registry and model
 * lists are sorted case-insensitively, by label for items and entities and by id for models.
 */
package com.dornetor.mod.client.story.editor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.GeckoLibCache;

/**
 * Builds the {@link EditorForm.Option} lists for relation pickers — NPCs, quests, stages,
 * objectives, dialogues, dialogue nodes, items, entity types, models.
 */
final class Options {
    private Options() {
    }

    static List<EditorForm.Option> npcs() {
        List<EditorForm.Option> out = new ArrayList<>();
        // The third option field carries the NPC's title, while quests and dialogues pass an empty
        // string there.
        for (JsonObject o : EditorData.npcs()) out.add(new EditorForm.Option(EditorForm.str(o, "id"), EditorForm.str(o, "name"), EditorForm.str(o, "title")));
        return out;
    }

    static List<EditorForm.Option> quests() {
        List<EditorForm.Option> out = new ArrayList<>();
        for (JsonObject o : EditorData.quests()) out.add(new EditorForm.Option(EditorForm.str(o, "id"), EditorForm.str(o, "name"), ""));
        return out;
    }

    static List<EditorForm.Option> dialogues() {
        List<EditorForm.Option> out = new ArrayList<>();
        for (JsonObject o : EditorData.dialogues()) out.add(new EditorForm.Option(EditorForm.str(o, "id"), EditorForm.str(o, "name"), ""));
        return out;
    }

    /** Stage ids of a quest, by their editor title. */
    static List<EditorForm.Option> stages(JsonObject quest) {
        List<EditorForm.Option> out = new ArrayList<>();
        // A null quest gives an empty list rather than an error, so the picker simply has no
        // stages to show.
        if (quest == null) return out;
        for (JsonObject s : EditorForm.objects(EditorForm.arr(quest, "stages")))
            out.add(new EditorForm.Option(EditorForm.str(s, "id"), EditorForm.str(s, "title"), ""));
        return out;
    }

    /** All objective ids of a quest, labelled by their label or, if blank, their type. */
    static List<EditorForm.Option> objectives(JsonObject quest) {
        List<EditorForm.Option> out = new ArrayList<>();
        if (quest == null) return out;
        // Objectives from every stage are flattened into one list in stage order; an objective
        // with a blank label is shown by its type instead.
        for (JsonObject s : EditorForm.objects(EditorForm.arr(quest, "stages"))) {
            for (JsonObject o : EditorForm.objects(EditorForm.arr(s, "objectives"))) {
                String label = EditorForm.str(o, "label");
                out.add(new EditorForm.Option(EditorForm.str(o, "id"), label.isBlank() ? EditorForm.str(o, "type") : label, ""));
            }
        }
        return out;
    }

    /** Dialogue node ids, optionally preceded by the end / @end / @hub targets. */
    static List<EditorForm.Option> nodes(JsonObject dialogue, boolean special) {
        List<EditorForm.Option> out = new ArrayList<>();
        // The special targets come first: an empty id ends the dialogue and returns to the topics,
        // "@end" closes the conversation, "@hub" goes back to the topic list.
        if (special) {
            out.add(EditorForm.Option.of("", "Fin du dialogue (retour aux sujets)"));
            out.add(EditorForm.Option.of("@end", "Fermer la conversation"));
            out.add(EditorForm.Option.of("@hub", "Retour à la liste des sujets"));
        }
        for (Map.Entry<String, JsonElement> e : EditorForm.obj(dialogue, "nodes").entrySet()) {
            // A node that is not a JSON object gets empty preview text; longer text is cut to 40
            // characters plus "…", so a 50-character line shows its first 40 characters.
            String text = e.getValue().isJsonObject() ? EditorForm.str(e.getValue().getAsJsonObject(), "text") : "";
            out.add(new EditorForm.Option(e.getKey(), e.getKey() + "  —  " + (text.length() > 40 ? text.substring(0, 40) + "…" : text), ""));
        }
        return out;
    }

    /** Registered items, sorted by display name. */
    static List<EditorForm.Option> items() {
        List<EditorForm.Option> out = new ArrayList<>();
        for (ResourceLocation rl : BuiltInRegistries.ITEM.keySet()) {
            String name = BuiltInRegistries.ITEM.get(rl).getDescription().getString();
            out.add(new EditorForm.Option(rl.toString(), name, ""));
        }
        // Sorting ignores case, so "Arc" and "arrow" sort by letters alone; the id stays the
        // namespaced registry key.
        out.sort((a, b) -> a.label().compareToIgnoreCase(b.label()));
        return out;
    }

    static List<EditorForm.Option> entities() {
        List<EditorForm.Option> out = new ArrayList<>();
        for (ResourceLocation rl : BuiltInRegistries.ENTITY_TYPE.keySet()) {
            String name = BuiltInRegistries.ENTITY_TYPE.get(rl).getDescription().getString();
            out.add(new EditorForm.Option(rl.toString(), name, ""));
        }
        // Entity types are listed and sorted the same way as items: registry key as id, display
        // name as label.
        out.sort((a, b) -> a.label().compareToIgnoreCase(b.label()));
        return out;
    }

    /** Baked GeckoLib models under {@code geo/}, armor models excluded, sorted by id. */
    static List<EditorForm.Option> models() {
        List<EditorForm.Option> out = new ArrayList<>();
        for (ResourceLocation rl : GeckoLibCache.getBakedModels().keySet()) {
            String path = rl.getPath();
            if (!path.startsWith("geo/") || path.startsWith("geo/armor/")) continue;
            // Drops the 4-character "geo/" prefix and the ".geo.json" suffix, so
            // "geo/npc/borin.geo.json" becomes "npc/borin".
            String id = path.substring(4).replace(".geo.json", "");
            // Models from other namespaces keep their full namespaced path.
            if (!"foxdeathmod".equals(rl.getNamespace())) id = rl.getNamespace() + ":" + path;
            out.add(EditorForm.Option.of(id, id));
        }
        // Sorting here is by id, which is also the label, so both orders match.
        out.sort((a, b) -> a.id().compareToIgnoreCase(b.id()));
        return out;
    }
}
