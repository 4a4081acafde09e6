// Stand-in for Brigadier (com.mojang.brigadier.suggestion.Suggestion): one proposed completion.
package com.mojang.brigadier.suggestion;

public class Suggestion {
    private final int start;
    private final String text;

    public Suggestion(int start, String text) {
        this.start = start;
        this.text = text;
    }

    public int getStart() { return start; }
    public String getText() { return text; }

    /**
     * Returns just the text, unlike Brigadier's.
     */
    @Override
    public String toString() { return text; }
}
