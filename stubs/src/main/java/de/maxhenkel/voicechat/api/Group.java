// Stand-in for the Simple Voice Chat API (de.maxhenkel.voicechat.api.Group): holds only what this mod calls.
package de.maxhenkel.voicechat.api;

public interface Group {
    public static class Type {
    }
}
