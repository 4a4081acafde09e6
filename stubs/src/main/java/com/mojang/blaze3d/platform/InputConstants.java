// Stand-in for Minecraft's Blaze3D renderer (com.mojang.blaze3d.platform.InputConstants): holds only what this mod calls.
package com.mojang.blaze3d.platform;

import static org.lwjgl.glfw.GLFW.*;

public class InputConstants {
    public static final int KEY_1 = GLFW_KEY_1;
    public static final int KEY_9 = GLFW_KEY_9;
    public static final int KEY_E = GLFW_KEY_E;
    public static final int KEY_SPACE = GLFW_KEY_SPACE;
    public static final int KEY_ESCAPE = GLFW_KEY_ESCAPE;
    public static final int KEY_RETURN = GLFW_KEY_ENTER;
    public static final int KEY_NUMPADENTER = GLFW_KEY_KP_ENTER;
    public static final int KEY_BACKSPACE = GLFW_KEY_BACKSPACE;
    public static final int KEY_LCONTROL = GLFW_KEY_LEFT_CONTROL;
    public static final int KEY_RCONTROL = GLFW_KEY_RIGHT_CONTROL;
    private static final java.util.Map<String, Key> BY_NAME = new java.util.HashMap<>();
    private static final java.util.Set<Long> DOWN = java.util.concurrent.ConcurrentHashMap.newKeySet();
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(GLFW_KEY_UNKNOWN);

    static {
        for (char c = 'a'; c <= 'z'; c++) {
            Type.KEYSYM.getOrCreate(GLFW_KEY_A + (c - 'a'));
        }
        for (int d = 0; d <= 9; d++) {
            Type.KEYSYM.getOrCreate(GLFW_KEY_0 + d);
            Type.KEYSYM.getOrCreate(GLFW_KEY_KP_0 + d);
        }
        for (int f = 0; f < 25; f++) {
            Type.KEYSYM.getOrCreate(GLFW_KEY_F1 + f);
        }
        for (int k : new int[] {GLFW_KEY_SPACE, GLFW_KEY_APOSTROPHE, GLFW_KEY_COMMA, GLFW_KEY_MINUS, GLFW_KEY_PERIOD,
                GLFW_KEY_SLASH, GLFW_KEY_SEMICOLON, GLFW_KEY_EQUAL, GLFW_KEY_LEFT_BRACKET, GLFW_KEY_BACKSLASH,
                GLFW_KEY_RIGHT_BRACKET, GLFW_KEY_GRAVE_ACCENT, GLFW_KEY_ESCAPE, GLFW_KEY_ENTER, GLFW_KEY_TAB,
                GLFW_KEY_BACKSPACE, GLFW_KEY_INSERT, GLFW_KEY_DELETE, GLFW_KEY_RIGHT, GLFW_KEY_LEFT, GLFW_KEY_DOWN,
                GLFW_KEY_UP, GLFW_KEY_PAGE_UP, GLFW_KEY_PAGE_DOWN, GLFW_KEY_HOME, GLFW_KEY_END, GLFW_KEY_CAPS_LOCK,
                GLFW_KEY_KP_ENTER, GLFW_KEY_KP_ADD, GLFW_KEY_KP_SUBTRACT, GLFW_KEY_KP_MULTIPLY, GLFW_KEY_KP_DIVIDE,
                GLFW_KEY_KP_DECIMAL, GLFW_KEY_LEFT_SHIFT, GLFW_KEY_LEFT_CONTROL, GLFW_KEY_LEFT_ALT,
                GLFW_KEY_RIGHT_SHIFT, GLFW_KEY_RIGHT_CONTROL, GLFW_KEY_RIGHT_ALT}) {
            Type.KEYSYM.getOrCreate(k);
        }
        for (int b = 0; b < 8; b++) {
            Type.MOUSE.getOrCreate(b);
        }
    }

    /**
     * Finds only names already created; Minecraft also parses names such as "key.keyboard.300" by
     * their type prefix before throwing.
     */
    public static Key getKey(String name) {
        Key key = BY_NAME.get(name);
        if (key == null) {
            throw new IllegalArgumentException("Unknown key name: " + name);
        }
        return key;
    }

    public static Key getKey(int keyCode, int scanCode) {
        return keyCode == GLFW_KEY_UNKNOWN ? Type.SCANCODE.getOrCreate(scanCode) : Type.KEYSYM.getOrCreate(keyCode);
    }

    /**
     * Reads the set filled by setKeyDown, keyed as window shifted left 16 bits XOR key, where
     * Minecraft asks GLFW for the live key state.
     */
    public static boolean isKeyDown(long window, int key) {
        return DOWN.contains(window << 16 ^ key);
    }

    // Fed by the start when it presses or releases a key on a window.
    public static void setKeyDown(long window, int key, boolean down) {
        if (down) {
            DOWN.add(window << 16 ^ key);
        } else {
            DOWN.remove(window << 16 ^ key);
        }
    }

    private static String keysymName(int code) {
        if (code == GLFW_KEY_UNKNOWN) {
            return "key.keyboard.unknown";
        }
        String n = switch (code) {
            case GLFW_KEY_ENTER -> "enter";
            case GLFW_KEY_LEFT_CONTROL -> "left.control";
            case GLFW_KEY_RIGHT_CONTROL -> "right.control";
            case GLFW_KEY_LEFT_SHIFT -> "left.shift";
            case GLFW_KEY_RIGHT_SHIFT -> "right.shift";
            case GLFW_KEY_LEFT_ALT -> "left.alt";
            case GLFW_KEY_RIGHT_ALT -> "right.alt";
            case GLFW_KEY_LEFT_BRACKET -> "left.bracket";
            case GLFW_KEY_RIGHT_BRACKET -> "right.bracket";
            case GLFW_KEY_GRAVE_ACCENT -> "grave.accent";
            case GLFW_KEY_PAGE_UP -> "page.up";
            case GLFW_KEY_PAGE_DOWN -> "page.down";
            case GLFW_KEY_CAPS_LOCK -> "caps.lock";
            case GLFW_KEY_KP_ENTER -> "keypad.enter";
            case GLFW_KEY_KP_ADD -> "keypad.add";
            case GLFW_KEY_KP_SUBTRACT -> "keypad.subtract";
            case GLFW_KEY_KP_MULTIPLY -> "keypad.multiply";
            case GLFW_KEY_KP_DIVIDE -> "keypad.divide";
            case GLFW_KEY_KP_DECIMAL -> "keypad.decimal";
            default -> null;
        };
        if (n == null) {
            n = simpleName(code);
        }
        return "key.keyboard." + n;
    }

    private static String simpleName(int code) {
        if (code >= GLFW_KEY_A && code <= GLFW_KEY_Z) {
            return String.valueOf((char) ('a' + code - GLFW_KEY_A));
        }
        if (code >= GLFW_KEY_0 && code <= GLFW_KEY_9) {
            return String.valueOf(code - GLFW_KEY_0);
        }
        if (code >= GLFW_KEY_KP_0 && code <= GLFW_KEY_KP_9) {
            return "keypad." + (code - GLFW_KEY_KP_0);
        }
        if (code >= GLFW_KEY_F1 && code <= GLFW_KEY_F25) {
            return "f" + (code - GLFW_KEY_F1 + 1);
        }
        return switch (code) {
            case GLFW_KEY_SPACE -> "space";
            case GLFW_KEY_APOSTROPHE -> "apostrophe";
            case GLFW_KEY_COMMA -> "comma";
            case GLFW_KEY_MINUS -> "minus";
            case GLFW_KEY_PERIOD -> "period";
            case GLFW_KEY_SLASH -> "slash";
            case GLFW_KEY_SEMICOLON -> "semicolon";
            case GLFW_KEY_EQUAL -> "equal";
            case GLFW_KEY_BACKSLASH -> "backslash";
            case GLFW_KEY_ESCAPE -> "escape";
            case GLFW_KEY_TAB -> "tab";
            case GLFW_KEY_BACKSPACE -> "backspace";
            case GLFW_KEY_INSERT -> "insert";
            case GLFW_KEY_DELETE -> "delete";
            case GLFW_KEY_RIGHT -> "right";
            case GLFW_KEY_LEFT -> "left";
            case GLFW_KEY_DOWN -> "down";
            case GLFW_KEY_UP -> "up";
            case GLFW_KEY_HOME -> "home";
            case GLFW_KEY_END -> "end";
            default -> String.valueOf(code);
        };
    }

    public static final class Key {
        private final Type type;
        private final int value;
        private final String name;

        private Key(Type type, int value, String name) {
            this.type = type;
            this.value = value;
            this.name = name;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public enum Type {
        KEYSYM("key.keyboard"), SCANCODE("scancode"), MOUSE("key.mouse");

        private final String prefix;
        private final java.util.Map<Integer, Key> keys = new java.util.HashMap<>();

        Type(String prefix) {
            this.prefix = prefix;
        }

        public Key getOrCreate(int code) {
            return keys.computeIfAbsent(code, c -> {
                Key key = new Key(this, c, nameOf(c));
                BY_NAME.put(key.getName(), key);
                return key;
            });
        }

        private String nameOf(int code) {
            return switch (this) {
                case KEYSYM -> keysymName(code);
                case SCANCODE -> prefix + "." + code;
                case MOUSE -> switch (code) {
                    case 0 -> "key.mouse.left";
                    case 1 -> "key.mouse.right";
                    case 2 -> "key.mouse.middle";
                    default -> "key.mouse." + (code + 1);
                };
            };
        }
    }
}
