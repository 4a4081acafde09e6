// Stand-in for Minecraft (net.minecraft.network.chat.Component): holds only what this mod calls.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends net.minecraft.network.chat.FormattedText, com.mojang.brigadier.Message {
    Style getStyle();

    ComponentContents getContents();

    List<Component> getSiblings();

    static MutableComponent literal(String text) { return MutableComponent.create(new PlainTextContents(text)); }

    static MutableComponent empty() { return MutableComponent.create(PlainTextContents.EMPTY); }

    static MutableComponent translatable(String key) { return MutableComponent.create(new TranslatableContents(key, null, new Object[0])); }

    static MutableComponent translatable(String key, Object... args) { return MutableComponent.create(new TranslatableContents(key, null, args)); }

    static MutableComponent translatableWithFallback(String key, String fallback) {
        return MutableComponent.create(new TranslatableContents(key, fallback, new Object[0]));
    }

    default MutableComponent plainCopy() { return MutableComponent.create(getContents()); }

    /**
     * Each sibling is copied recursively here; the game's copy puts the same sibling objects into
     * a new list, so later changes to a sibling show in both.
     */
    default MutableComponent copy() {
        MutableComponent c = MutableComponent.create(getContents()).setStyle(getStyle());
        for (Component s : getSiblings()) c.append(s.copy());
        return c;
    }

    @Override
    default String getString() { return FormattedText.super.getString(); }

    @Override
    default <T> Optional<T> visit(ContentConsumer<T> consumer) {
        Optional<T> r = getContents().visit(consumer);
        if (r.isPresent()) return r;
        for (Component s : getSiblings()) {
            r = s.visit(consumer);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    @Override
    default <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent) {
        Style style = getStyle().applyTo(parent);
        Optional<T> r = getContents().visit(consumer, style);
        if (r.isPresent()) return r;
        for (Component s : getSiblings()) {
            r = s.visit(consumer, style);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    /**
     * Parts stay in logical order with no bidirectional reordering; the game passes the component
     * to the current Language, which can reorder right-to-left text.
     */
    default FormattedCharSequence getVisualOrderText() {
        List<FormattedCharSequence> parts = new ArrayList<>();
        visit((style, text) -> {
            parts.add(FormattedCharSequence.forward(text, style));
            return Optional.empty();
        }, Style.EMPTY);
        return FormattedCharSequence.composite(parts);
    }

    /** Reads and writes components as JSON text. */
    public static class Serializer {
        /**
         * The registries argument is ignored, and a component with no style or siblings still
         * becomes an object such as {"text":"a"}, where the game writes a plain string "a".
         */
        public static String toJson(Component c, HolderLookup.Provider registries) { return serialize(c).toString(); }

        public static MutableComponent fromJson(String json, HolderLookup.Provider registries) {
            return json == null ? null : fromJson(JsonParser.parseString(json), registries);
        }

        public static MutableComponent fromJson(JsonElement json, HolderLookup.Provider registries) {
            return json == null || json.isJsonNull() ? null : deserialize(json);
        }

        /**
         * Only plain text and translatable contents and show_text hover events are written; other
         * contents and hover actions, which the game encodes, are left out.
         */
        static JsonElement serialize(Component c) {
            JsonObject o = new JsonObject();
            if (c.getContents() instanceof TranslatableContents t) {
                o.addProperty("translate", t.getKey());
                if (t.getFallback() != null) o.addProperty("fallback", t.getFallback());
                if (t.getArgs().length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object a : t.getArgs()) with.add(a instanceof Component ac ? serialize(ac) : new JsonPrimitive(String.valueOf(a)));
                    o.add("with", with);
                }
            } else if (c.getContents() instanceof PlainTextContents p) {
                o.addProperty("text", p.text());
            }
            Style s = c.getStyle();
            if (s.getColor() != null) o.addProperty("color", s.getColor().serialize());
            if (s.rawBold() != null) o.addProperty("bold", s.rawBold());
            if (s.rawItalic() != null) o.addProperty("italic", s.rawItalic());
            if (s.rawUnderlined() != null) o.addProperty("underlined", s.rawUnderlined());
            if (s.rawStrikethrough() != null) o.addProperty("strikethrough", s.rawStrikethrough());
            if (s.rawObfuscated() != null) o.addProperty("obfuscated", s.rawObfuscated());
            if (s.getInsertion() != null) o.addProperty("insertion", s.getInsertion());
            if (s.getFont() != null) o.addProperty("font", s.getFont().toString());
            if (s.getClickEvent() != null) {
                JsonObject e = new JsonObject();
                e.addProperty("action", s.getClickEvent().getAction().name().toLowerCase(java.util.Locale.ROOT));
                e.addProperty("value", s.getClickEvent().getValue());
                o.add("clickEvent", e);
            }
            Component hoverText = s.getHoverEvent() == null ? null : s.getHoverEvent().getValue(HoverEvent.Action.SHOW_TEXT);
            if (hoverText != null) {
                JsonObject e = new JsonObject();
                e.addProperty("action", "show_text");
                e.add("contents", serialize(hoverText));
                o.add("hoverEvent", e);
            }
            if (!c.getSiblings().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component sib : c.getSiblings()) extra.add(serialize(sib));
                o.add("extra", extra);
            }
            return o;
        }

        static MutableComponent deserialize(JsonElement json) {
            if (json.isJsonPrimitive()) return literal(json.getAsString());
            if (json.isJsonArray()) {
                MutableComponent c = null;
                for (JsonElement e : json.getAsJsonArray()) {
                    MutableComponent part = deserialize(e);
                    if (c == null) c = part; else c.append(part);
                }
                return c == null ? empty() : c;
            }
            JsonObject o = json.getAsJsonObject();
            MutableComponent c;
            if (o.has("translate")) {
                List<Object> args = new ArrayList<>();
                if (o.has("with")) for (JsonElement e : o.getAsJsonArray("with")) args.add(deserialize(e));
                String fb = o.has("fallback") ? o.get("fallback").getAsString() : null;
                c = MutableComponent.create(new TranslatableContents(o.get("translate").getAsString(), fb, args.toArray()));
            } else {
                // An object with neither key becomes an empty literal, while the game also reads
                // keybind, score, selector and nbt contents.
                c = literal(o.has("text") ? o.get("text").getAsString() : "");
            }
            Style s = Style.EMPTY;
            if (o.has("color")) s = s.withColor(TextColor.parseColor(o.get("color").getAsString()));
            if (o.has("bold")) s = s.withBold(o.get("bold").getAsBoolean());
            if (o.has("italic")) s = s.withItalic(o.get("italic").getAsBoolean());
            if (o.has("underlined")) s = s.withUnderlined(o.get("underlined").getAsBoolean());
            if (o.has("strikethrough")) s = s.withStrikethrough(o.get("strikethrough").getAsBoolean());
            if (o.has("obfuscated")) s = s.withObfuscated(o.get("obfuscated").getAsBoolean());
            if (o.has("insertion")) s = s.withInsertion(o.get("insertion").getAsString());
            if (o.has("font")) s = s.withFont(net.minecraft.resources.ResourceLocation.tryParse(o.get("font").getAsString()));
            if (o.has("clickEvent")) {
                JsonObject e = o.getAsJsonObject("clickEvent");
                s = s.withClickEvent(new ClickEvent(ClickEvent.Action.valueOf(e.get("action").getAsString().toUpperCase(java.util.Locale.ROOT)),
                        e.get("value").getAsString()));
            }
            if (o.has("hoverEvent")) {
                JsonObject e = o.getAsJsonObject("hoverEvent");
                if ("show_text".equals(e.get("action").getAsString()) && e.has("contents"))
                    s = s.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, deserialize(e.get("contents"))));
            }
            c.setStyle(s);
            if (o.has("extra")) for (JsonElement e : o.getAsJsonArray("extra")) c.append(deserialize(e));
            return c;
        }
    }
}
