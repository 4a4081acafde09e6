// Stand-in for Brigadier (com.mojang.brigadier.CommandDispatcher): holds only what this mod calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.ParsedArgument;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/** Registers command trees, parses a line against them and runs the matching node. */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() { return root; }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Parses the whole line and runs the command of the node it ends on; returns that command's result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Parse<S> p = parseNodes(root, reader, source, new LinkedHashMap<>());
        if (p.command == null) {
            if (p.error != null) throw p.error;
            reader.setCursor(p.cursor);
            throw CommandSyntaxException.at(reader, p.cursor == 0 ? "Unknown command" : "Unknown or incomplete command");
        }
        // Runs only the last node's command, without Brigadier's redirects, forks or result
        // consumer.
        return p.command.run(new CommandContext<>(source, input, p.arguments, p.command));
    }

    /** The completions proposed for the last word of the input (custom suggestions and literals). */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        // Only text after the last space is completed, and everything before it must parse to a
        // node. Brigadier's own method takes ParseResults rather than a line and a source.
        int split = input.lastIndexOf(' ') + 1;
        StringReader reader = new StringReader(input.substring(0, Math.max(0, split - 1)));
        CommandNode<S> node = root;
        Map<String, ParsedArgument<S, ?>> args = new LinkedHashMap<>();
        if (split > 0) {
            Parse<S> p = parseNodes(root, reader, source, args);
            if (p.node == null || p.cursor != reader.getString().length()) return new SuggestionsBuilder(input, split).buildFuture();
            node = p.node;
            args = p.arguments;
        }
        SuggestionsBuilder b = new SuggestionsBuilder(input, split);
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            if (child instanceof LiteralCommandNode<S> l && l.getLiteral().startsWith(b.getRemainingLowerCase())) b.suggest(l.getLiteral());
            // Argument children without a custom provider offer nothing here, while Brigadier then
            // asks the argument type for suggestions; a provider that throws is skipped.
            if (child instanceof ArgumentCommandNode<S, ?> a && a.getCustomSuggestions() != null) {
                SuggestionProvider<S> sp = a.getCustomSuggestions();
                try {
                    SuggestionsBuilder sub = new SuggestionsBuilder(input, split);
                    sp.getSuggestions(new CommandContext<>(source, input, args, null), sub).join().getList().forEach(s -> b.suggest(s.getText()));
                } catch (CommandSyntaxException ignored) {
                    // No suggestion from a provider that fails.
                }
            }
        }
        return b.buildFuture();
    }

    private static final class Parse<S> {
        CommandNode<S> node;
        Command<S> command;
        Map<String, ParsedArgument<S, ?>> arguments;
        int cursor;
        CommandSyntaxException error;
    }

    private Parse<S> parseNodes(CommandNode<S> node, StringReader reader, S source, Map<String, ParsedArgument<S, ?>> args) {
        int start = reader.getCursor();
        Parse<S> best = null;
        List<CommandNode<S>> candidates = relevant(node, reader);
        for (CommandNode<S> child : candidates) {
            if (!child.canUse(source)) continue;
            reader.setCursor(start);
            Map<String, ParsedArgument<S, ?>> childArgs = new LinkedHashMap<>(args);
            Parse<S> p;
            try {
                if (child instanceof LiteralCommandNode<S> l) {
                    reader.setCursor(start + l.getLiteral().length());
                } else if (child instanceof ArgumentCommandNode<S, ?> a) {
                    Object value = a.getType().parse(reader);
                    childArgs.put(a.getName(), new ParsedArgument<>(start, reader.getCursor(), value));
                }
                if (reader.canRead() && reader.peek() != ' ')
                    throw CommandSyntaxException.at(reader, "Expected whitespace to end one argument, but found trailing data");
                if (reader.canRead(2)) {
                    reader.skip();
                    p = parseNodes(child, reader, source, childArgs);
                    if (p.command == null && p.error == null && p.node == child) {
                        p.error = CommandSyntaxException.at(reader, child.getChildren().isEmpty() ? "Incorrect argument for command" : "Unknown or incomplete command");
                    }
                } else {
                    p = new Parse<>();
                    p.node = child;
                    p.command = child.getCommand();
                    p.arguments = childArgs;
                    p.cursor = reader.getCursor();
                }
            } catch (CommandSyntaxException e) {
                p = new Parse<>();
                p.node = node;
                p.arguments = args;
                p.cursor = start;
                p.error = e;
            }
            if (p.command != null) return p;
            if (best == null || (best.error != null && p.error == null) || p.cursor > best.cursor) best = p;
        }
        if (best == null) {
            best = new Parse<>();
            best.node = node;
            best.arguments = args;
            best.cursor = start;
            if (node != root) {
                reader.setCursor(start);
                best.error = CommandSyntaxException.at(reader, node.getChildren().isEmpty() ? "Incorrect argument for command" : "Unknown or incomplete command");
            }
        }
        return best;
    }

    /** The literal child matching the next word if there is one, else every argument child. */
    private List<CommandNode<S>> relevant(CommandNode<S> node, StringReader reader) {
        String rest = reader.getRemaining();
        int sp = rest.indexOf(' ');
        String word = sp < 0 ? rest : rest.substring(0, sp);
        List<CommandNode<S>> out = new ArrayList<>();
        for (CommandNode<S> c : node.getChildren())
            if (c instanceof LiteralCommandNode<S> l && l.getLiteral().equals(word)) return List.of(c);
        for (CommandNode<S> c : node.getChildren()) if (c instanceof ArgumentCommandNode<S, ?>) out.add(c);
        return out;
    }
}
