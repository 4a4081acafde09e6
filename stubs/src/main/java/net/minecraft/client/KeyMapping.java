// Stand-in for Minecraft (net.minecraft.client.KeyMapping): holds only what this mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.settings.KeyModifier;

public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    private static final Map<String, List<KeyMapping>> MAP = new HashMap<>();
    private static final InputConstants.Key UNBOUND = InputConstants.UNKNOWN;

    private final String name;
    private final String category;
    private final InputConstants.Key defaultKey;
    private InputConstants.Key key;
    private KeyModifier keyModifier = KeyModifier.NONE;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.defaultKey = type.getOrCreate(keyCode);
        this.key = defaultKey;
        ALL.put(name, this);
        resetMapping();
    }

    /** The mapping registered under this name, or null; lets the start press a mapping by name. */
    public static KeyMapping get(String name) {
        return ALL.get(name);
    }

    public static void click(InputConstants.Key key) {
        for (KeyMapping km : MAP.getOrDefault(key.getName(), List.of())) {
            km.clickCount++;
        }
    }

    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping km : MAP.getOrDefault(key.getName(), List.of())) {
            km.setDown(down);
        }
    }

    public static void resetMapping() {
        MAP.clear();
        for (KeyMapping km : ALL.values()) {
            MAP.computeIfAbsent(km.key.getName(), k -> new ArrayList<>()).add(km);
        }
    }

    public boolean isDown() {
        return isDown;
    }

    public void setDown(boolean down) {
        this.isDown = down;
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public String getName() {
        return name;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    public KeyModifier getKeyModifier() {
        return keyModifier;
    }

    public void setKeyModifierAndCode(KeyModifier modifier, InputConstants.Key key) {
        this.keyModifier = modifier;
        this.key = key;
    }

    public boolean isDefault() {
        return key.equals(defaultKey) && keyModifier == KeyModifier.NONE;
    }

    public boolean isUnbound() {
        return key.equals(UNBOUND);
    }

    public boolean same(KeyMapping other) {
        return key.equals(other.key) && keyModifier == other.keyModifier;
    }

    /**
     * The scancode is ignored here; in Minecraft an unknown keysym instead matches a key bound by
     * scancode when that scancode is the one passed in.
     */
    public boolean matches(int keysym, int scancode) {
        return key.getType() == InputConstants.Type.KEYSYM && key.getValue() == keysym;
    }

    public boolean matchesMouse(int button) {
        return key.getType() == InputConstants.Type.MOUSE && key.getValue() == button;
    }

    public String saveString() {
        return key.getName();
    }

    /** The bound key as shown to the player: the last part of its name ("key.keyboard.k" gives "k"). */
    public Component getTranslatedKeyMessage() {
        String n = key.getName();
        // Minecraft answers the key's translated display name instead; here the text after the
        // second dot is kept, so "key.keyboard.left.bracket" gives "left.bracket".
        return Component.literal(n.substring(n.indexOf('.', n.indexOf('.') + 1) + 1));
    }
}
