/*
 * Copies Spell Engine's spell bar into plain Spell records for the HUD. capture is given a
 * view-model, reads it through cached reflective Method handles and stamps the time. current hands
 * the list out only while that stamp is under 300 ms old, so the HUD falls back to its own slots
 * soon after capture stops being called.
 */
package com.dornetor.mod.client.spell;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Reflective bridge to Spell Engine's HUD view-models, so the spell bar can
 * show the same spells, icons, cooldowns and key labels.
 *
 * Reflection keeps the dependency soft: when a lookup fails the bridge
 * reports an empty list and the regular spell bar is drawn instead.
 */
public final class SpellEngineBridge {
    private SpellEngineBridge() {}

    /** One spell exactly as the Spell Engine HUD sees it. */
    public record Spell(ResourceLocation icon, ItemStack item, float cooldown, String key) {}

    /**
     * Replaced as a whole and never mutated, so readers see either the old or the new list.
     */
    private static volatile List<Spell> spells = List.of();
    /** Time the list was last captured; the list expires 300 ms later. */
    private static volatile long at;

    /**
     * Looked up from the first objects seen and reused afterwards, which assumes later view-models
     * and spells share those classes.
     */
    private static Method mSpells, mIcon, mItem, mCooldown, mKey, mLabel;

    /** Reads the spells from a captured spell bar view-model; any reflection
     *  failure clears the list. */
    public static void capture(Object viewModel) {
        try {
            if (mSpells == null) {
                mSpells = viewModel.getClass().getMethod("spells");
            }
            var list = (List<?>) mSpells.invoke(viewModel);
            List<Spell> out = new ArrayList<>(list.size());
            for (Object s : list) {
                if (mIcon == null) {
                    var c = s.getClass();
                    mIcon = c.getMethod("iconId");
                    mItem = c.getMethod("itemStack");
                    mCooldown = c.getMethod("cooldown");
                    mKey = c.getMethod("keybinding");
                }
                // A missing key binding or a null label gives an empty key string.
                Object kb = mKey.invoke(s);
                String key = "";
                if (kb != null) {
                    if (mLabel == null) mLabel = kb.getClass().getMethod("label");
                    Object label = mLabel.invoke(kb);
                    key = label == null ? "" : label.toString();
                }
                ResourceLocation icon = (ResourceLocation) mIcon.invoke(s);
                // A null item becomes ItemStack.EMPTY, which makes the HUD draw the icon texture
                // instead.
                ItemStack item = (ItemStack) mItem.invoke(s);
                out.add(new Spell(
                        icon,
                        item == null ? ItemStack.EMPTY : item,
                        (float) mCooldown.invoke(s),
                        key));
            }
            spells = out;
        } catch (Exception e) {
            // Any failure, including a bad cast, empties the list rather than keeping a partial
            // one.
            spells = List.of();
        }
        // The time is stamped even after a failure, so current reports an empty list either way.
        at = System.currentTimeMillis();
    }

    /** Current engine spell list, or empty when Spell Engine is absent or not drawing. */
    public static List<Spell> current() {
        return System.currentTimeMillis() - at < 300 ? spells : List.of();
    }

    /** Icon ids that are not already texture paths are mapped to
     *  textures/spell/<path>.png in the same namespace. */
    public static ResourceLocation texture(ResourceLocation icon) {
        if (icon == null) return null;
        // Example: mod:fireball becomes mod:textures/spell/fireball.png, while mod:textures/x.png
        // is returned unchanged.
        if (icon.getPath().startsWith("textures/")) return icon;
        return ResourceLocation.fromNamespaceAndPath(icon.getNamespace(),
                "textures/spell/" + icon.getPath() + ".png");
    }
}
