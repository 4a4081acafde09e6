// Stand-in for Brigadier (com.mojang.brigadier.exceptions.CommandSyntaxException): holds only what this mod calls.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.StringReader;

public class CommandSyntaxException extends Exception {
    private final CommandExceptionType type;
    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(CommandExceptionType type, Message message) { this(type, message, null, -1); }

    public CommandSyntaxException(CommandExceptionType type, Message message, String input, int cursor) {
        super(message.getString(), null, false, false);
        this.type = type;
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** A syntax error with a plain text message at the reader's position. */
    public static CommandSyntaxException at(StringReader reader, String text) {
        return new SimpleCommandExceptionType(() -> text).createWithContext(reader);
    }

    /** A syntax error with a plain text message and no position. */
    public static CommandSyntaxException of(String text) { return new SimpleCommandExceptionType(() -> text).create(); }

    @Override
    public String getMessage() {
        String m = message.getString();
        if (input == null || cursor < 0) return m;
        int from = Math.max(0, cursor - 10);
        return m + " at position " + cursor + ": " + (from > 0 ? "..." : "") + input.substring(from, Math.min(input.length(), cursor)) + "<--[HERE]";
    }

    public Message getRawMessage() { return message; }
    public CommandExceptionType getType() { return type; }
    public String getInput() { return input; }
    public int getCursor() { return cursor; }
}
