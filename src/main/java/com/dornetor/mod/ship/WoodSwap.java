/*
 * Changes wood-family blocks to another wood species by replacing the species word in the block's
 * registry path. woods() builds the species list once and caches it: fixed vanilla ids come first,
 * then every registered `*_planks` path. familyOf finds a block's species, trying longer ids
 * first, and classes it as "log" or "rest". convert uses that split to build target ids, tries
 * several namespaces, and copies any properties the two blocks share. families and label count
 * these species/role keys over a hull's blocks and turn them into display text.
 */
package com.dornetor.mod.ship;

import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Conversion des essences de bois. La conversion est une simple substitution dans
 * l'id du bloc : {@code spruce_trapdoor} → {@code oak_trapdoor},
 * {@code stripped_spruce_log} → {@code stripped_oak_log}… Les propriétés communes
 * (facing, axis, half, waterlogged…) sont reportées quand elles existent chez la cible.
 */
public final class WoodSwap {

    private WoodSwap() {}

    /** Une essence de bois : son id ({@code spruce}), son mod source, son nom d'affichage. */
    public record Wood(String id, String ns, String name) {}

    /**
     * French display names. A species not listed here falls back to pretty(id).
     */
    private static final java.util.Map<String, String> NAMES = java.util.Map.ofEntries(
            java.util.Map.entry("oak", "Chêne"), java.util.Map.entry("spruce", "Sapin"),
            java.util.Map.entry("birch", "Bouleau"), java.util.Map.entry("jungle", "Acajou"),
            java.util.Map.entry("acacia", "Acacia"), java.util.Map.entry("dark_oak", "Chêne noir"),
            java.util.Map.entry("mangrove", "Palétuvier"), java.util.Map.entry("cherry", "Cerisier"),
            java.util.Map.entry("bamboo", "Bambou"), java.util.Map.entry("crimson", "Carmin"),
            java.util.Map.entry("warped", "Biscornu"), java.util.Map.entry("pale_oak", "Chêne pâle"),
            java.util.Map.entry("poplar", "Peuplier"),
            java.util.Map.entry("ship_white", "Blanc"), java.util.Map.entry("ship_black", "Noir"),
            java.util.Map.entry("ship_blue", "Bleu"), java.util.Map.entry("ship_red", "Rouge")
    );

    /**
     * The list is computed once on first use and never rebuilt, so blocks registered later are not
     * included.
     */
    private static List<Wood> woods;

    /** Toutes les essences, calculées une fois : les essences vanilla, puis chaque
     *  bloc {@code *_planks} du registre. */
    public static List<Wood> woods() {
        if (woods != null) return woods;
        java.util.Map<String, Wood> m = new java.util.LinkedHashMap<>();
        // The vanilla ids use the minecraft namespace. pale_oak is not in this list, so it only
        // enters through the registry scan below.
        for (String v : List.of("oak", "spruce", "birch", "jungle", "acacia", "dark_oak",
                "mangrove", "cherry", "bamboo", "crimson", "warped"))
            m.put(v, new Wood(v, "minecraft", NAMES.get(v)));
        for (ResourceLocation rl : BuiltInRegistries.BLOCK.keySet()) {
            String p = rl.getPath();
            // Skips nested paths and any path not ending in "_planks". A path that is exactly
            // "_planks" yields an empty id and is rejected on the next line.
            if (!p.endsWith("_planks") || p.contains("/")) continue;
            String w = p.substring(0, p.length() - "_planks".length());
            // When two mods register planks for the same species, the first one in registry order
            // keeps it.
            if (w.isEmpty() || m.containsKey(w)) continue;
            m.put(w, new Wood(w, rl.getNamespace(), NAMES.getOrDefault(w, pretty(w))));
        }
        woods = List.copyOf(m.values());
        return woods;
    }

    private static String pretty(String w) {
        String s = w.replace('_', ' ');
        // Replaces underscores and capitalizes the first letter: "dark_oak" becomes "Dark oak".
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** Le Bois d'un id, ou null. */
    public static Wood wood(String id) {
        // Linear scan of the cached list. An unknown id returns null.
        for (Wood w : woods()) if (w.id().equals(id)) return w;
        return null;
    }

    /** {essence, rôle} : rôle = "log" (buches/tiges/stripped_*) ou "rest" (planches et finitions). */
    public static String[] familyOf(BlockState s) {
        ResourceLocation rl = BuiltInRegistries.BLOCK.getKey(s.getBlock());
        String p = rl.getPath();
        // These are substring tests, so any path containing "sign", such as a hanging sign, is
        // excluded.
        if (p.contains("leaves") || p.contains("sapling") || p.startsWith("potted_")
                || p.contains("sign")) return null; // feuilles, pousses, pots et panneaux ne sont pas convertis
        // Longest-first : "dark_oak" avant "oak", "pale_oak" avant "oak"…
        List<Wood> ws = new java.util.ArrayList<>(woods());
        // Longest ids are tried first because token would also find "oak" in "dark_oak_log", at
        // index 5 between two underscores.
        ws.sort(java.util.Comparator.comparingInt(wd -> -wd.id().length()));
        for (Wood w : ws) {
            String id = w.id();
            int at = token(p, id);
            if (at < 0) continue;
            // Only the text after the species decides the role, so stripped_spruce_log (rest
            // "_log") is "log" and spruce_trapdoor is "rest".
            String rest = p.substring(at + id.length());
            boolean log = rest.equals("_log") || rest.equals("_wood")
                    || rest.equals("_stem") || rest.equals("_hyphae")
                    || (id.equals("bamboo") && rest.equals("_block"));
            return new String[]{id, log ? "log" : "rest"};
        }
        return null;
    }

    /** Occurrence de l'essence comme MOT du chemin : précédée du début de la chaîne
     *  ou de « _ », et suivie de « _ ». */
    private static int token(String path, String id) {
        // Returns the first occurrence of id that starts the path or follows "_", and that is
        // followed by "_". A path equal to the id alone never matches. For "dark_oak_log" with
        // "oak", index 5 qualifies.
        for (int i = path.indexOf(id); i >= 0; i = path.indexOf(id, i + 1)) {
            boolean start = i == 0 || path.charAt(i - 1) == '_';
            int e = i + id.length();
            boolean end = e < path.length() && path.charAt(e) == '_';
            if (start && end) return i;
        }
        return -1;
    }

    /** Clé de conversion : {essence}/{rôle}. */
    public static String key(String[] fam) { return fam[0] + "/" + fam[1]; }

    /** Libellé affichable d'une clé. */
    public static String label(String key) {
        // Expects a key in the "species/role" form produced by key().
        String[] k = key.split("/");
        Wood w = wood(k[0]);
        String n = w == null ? pretty(k[0]) : w.name();
        return n + (k[1].equals("log") ? " · bûches" : " · planches et finitions");
    }

    /** Bloc converti vers l'essence {@code toWood}, ou le bloc d'origine si aucune
     *  variante n'existe. */
    public static BlockState convert(BlockState s, String toWood) {
        String[] fam = familyOf(s);
        // Non-wood blocks and blocks already of the target species are returned unchanged.
        if (fam == null || fam[0].equals(toWood)) return s;
        Wood to = wood(toWood);
        if (to == null) return s;
        ResourceLocation rl = BuiltInRegistries.BLOCK.getKey(s.getBlock());
        String p = rl.getPath();
        int at = token(p, fam[0]);
        // Splits around the species: "stripped_spruce_log" gives pre "stripped_" and post "_log".
        String pre = p.substring(0, at), post = p.substring(at + fam[0].length());

        List<String> posts = new java.util.ArrayList<>();
        // Log suffixes are treated as interchangeable to bridge species naming. Converting oak_log
        // to crimson tries crimson_log, then crimson_stem, then crimson_block.
        if (post.equals("_log") || post.equals("_stem") || post.equals("_block"))
            posts.addAll(List.of("_log", "_stem", "_block"));
        else if (post.equals("_wood") || post.equals("_hyphae"))
            posts.addAll(List.of("_wood", "_hyphae", "_block"));
        else posts.add(post);

        for (String q : posts) {
            String path = pre + toWood + q;
            // Namespaces are tried in this order: the target species' own, the source block's,
            // then minecraft. The first existing block wins.
            for (String ns : new String[]{to.ns(), rl.getNamespace(), "minecraft"}) {
                ResourceLocation t = ResourceLocation.fromNamespaceAndPath(ns, path);
                if (BuiltInRegistries.BLOCK.containsKey(t)) {
                    Block b = BuiltInRegistries.BLOCK.get(t);
                    // Air results are skipped so that a conversion never returns an empty block.
                    if (b != Blocks.AIR) return copyProps(s, b.defaultBlockState());
                }
            }
        }
        return s; // pas de variante : le bloc d'origine
    }

    /** Copie les propriétés communes (facing, axis, half, type…). */
    private static BlockState copyProps(BlockState from, BlockState to) {
        // Properties are matched by name and their values carried over as text. A value the target
        // cannot parse is left at its default, and a property the target lacks, such as axis, is
        // ignored.
        for (var p : from.getProperties())
            for (var q : to.getProperties())
                if (q.getName().equals(p.getName())) {
                    String v = ((net.minecraft.world.level.block.state.properties.Property) p).getName(from.getValue(p));
                    java.util.Optional<? extends Comparable<?>> val = q.getValue(v);
                    // The raw Property cast is needed because the wildcard types of p and q cannot
                    // be proven compatible.
                    if (val.isPresent()) to = to.setValue((net.minecraft.world.level.block.state.properties.Property) q,
                            val.get());
                }
        return to;
    }

    /** Familles présentes dans une coque : {clé → nombre de blocs}, par nombre décroissant. */
    public static List<Map.Entry<String, Integer>> families(Map<?, BlockState> blocks) {
        // First-seen order is kept because List.sort is stable, so families with equal counts stay
        // in the order they were first found.
        java.util.Map<String, Integer> n = new java.util.LinkedHashMap<>();
        for (BlockState s : blocks.values()) {
            String[] f = familyOf(s);
            if (f != null) n.merge(key(f), 1, Integer::sum);
        }
        List<Map.Entry<String, Integer>> l = new java.util.ArrayList<>(n.entrySet());
        // Subtracting the counts cannot overflow here, because counts are positive block tallies.
        l.sort((a, b) -> b.getValue() - a.getValue());
        return l;
    }

}
