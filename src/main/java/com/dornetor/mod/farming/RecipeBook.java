/*
 * Tracks which cooking and alchemy recipes a player may use, under keys of the form "cook:id" or
 * "alch:id". A recipe counts as known when it is in STARTER, when it is in the player's
 * KNOWN_RECIPES attachment, or, for cooking only, when the player's cooking level meets its
 * required level. The cooking level comes through replaceable per-side functions that default to
 * 1. Scrolls feed learn, and learnable and randomLearnable choose which alchemy keys a scroll may
 * carry.
 */
package com.dornetor.mod.farming;

import com.dornetor.mod.attachment.ModAttachments;
import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Livre de recettes : recettes de base, recettes de cuisine débloquées par le niveau de
 * Cuisine, et recettes apprises via un parchemin (seule l'alchimie en donne).
 * Sérialisé via l'attachement ModAttachments#KNOWN_RECIPES.
 */
public final class RecipeBook {
    private RecipeBook() {}

    /**
     * Immutable list of learned keys, stored through the attachment codec and sent over the
     * network through the stream codec.
     */
    public record Known(List<String> keys) {
        public static final Known EMPTY = new Known(List.of());
        public static final Codec<Known> CODEC = Codec.STRING.listOf().xmap(Known::new, Known::keys);
        public static final StreamCodec<ByteBuf, Known> STREAM_CODEC =
                ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()).map(Known::new, Known::keys);
    }

    /** Recettes toujours connues. */
    public static final Set<String> STARTER = Set.of(
            "cook:tomato_soup", "cook:bruschetta", "cook:grilled_corn",
            "cook:ostrich_snack", "alch:healing_potion", "alch:rage_potion");

    /** Niveau du métier Cuisine, côté serveur et côté client (1 par défaut). */
    public static java.util.function.ToIntFunction<Player> serverCookingLevel = p -> 1;
    /**
     * Static hooks that other code can replace; until then every player is treated as level 1.
     */
    public static java.util.function.ToIntFunction<Player> clientCookingLevel = p -> 1;

    /** Niveau de Cuisine requis pour une recette (0 = pas basé sur le niveau : alchimie / feuille). */
    public static int requiredLevel(Station station, CookingRecipes.Recipe r) {
        // Alchemy always returns 0, so alchemy recipes are never unlocked by level.
        return station == Station.COOKING ? CookingRecipes.level(r.id()) : 0;
    }

    public static int cookingLevel(Player p) {
        return p.level().isClientSide ? clientCookingLevel.applyAsInt(p) : serverCookingLevel.applyAsInt(p);
    }

    /** Raison de verrouillage si la recette n'est pas utilisable, sinon null. */
    public static String lockReason(Player p, Station station, CookingRecipes.Recipe r) {
        // Null signals that the recipe is usable; otherwise the text tells which gate applies.
        if (knows(p, station, r)) return null;
        int lvl = requiredLevel(station, r);
        return lvl > 0 ? "Cuisine niveau " + lvl : "Parchemin requis";
    }

    /** Annonce les recettes que tu viens de découvrir en montant au niveau {@code level}. */
    public static void announceUnlocked(ServerPlayer p, int level) {
        for (CookingRecipes.Recipe r : Station.COOKING.recipes()) {
            // Exact equality means each recipe is announced only at its own level.
            if (requiredLevel(Station.COOKING, r) == level) {
                p.displayClientMessage(Component.literal("Nouvelle recette : " + r.name()
                        + " (table de cuisine)").withStyle(ChatFormatting.GREEN), true);
            }
        }
    }

    public static String key(Station station, CookingRecipes.Recipe r) {
        return (station == Station.ALCHEMY ? "alch:" : "cook:") + r.id();
    }

    public static Station stationOf(String key) {
        // Any prefix other than "alch:", including a missing one, maps to COOKING.
        return key.startsWith("alch:") ? Station.ALCHEMY : Station.COOKING;
    }

    public static CookingRecipes.Recipe recipeOf(String key) {
        int i = key.indexOf(':');
        // A key without a colon gives null; otherwise the id after the first colon is looked up at
        // the key's station.
        return i < 0 ? null : stationOf(key).byId(key.substring(i + 1));
    }

    public static boolean knows(Player p, Station station, CookingRecipes.Recipe r) {
        String k = key(station, r);
        // The level gate is checked before the list, so a cooking recipe unlocked by level never
        // needs to be stored.
        if (station == Station.COOKING && cookingLevel(p) >= requiredLevel(station, r)) return true;
        return STARTER.contains(k) || p.getData(ModAttachments.KNOWN_RECIPES).keys().contains(k);
    }

    public static boolean knows(Player p, String key) {
        CookingRecipes.Recipe r = recipeOf(key);
        // Same rules as the overload above, but from a key; an unresolvable key can only match
        // STARTER or the stored list.
        if (r != null && stationOf(key) == Station.COOKING && cookingLevel(p) >= requiredLevel(Station.COOKING, r)) return true;
        return STARTER.contains(key) || p.getData(ModAttachments.KNOWN_RECIPES).keys().contains(key);
    }

    /** Apprend la recette. @return true si elle était nouvelle. */
    public static boolean learn(Player p, String key) {
        // Returns false for keys already known in any way, including by level, so they are never
        // stored twice.
        if (knows(p, key)) return false;
        // The stored list is copied and replaced with a new immutable Known, not changed in place.
        var list = new ArrayList<>(p.getData(ModAttachments.KNOWN_RECIPES).keys());
        list.add(key);
        p.setData(ModAttachments.KNOWN_RECIPES, new Known(List.copyOf(list)));
        return true;
    }

    /** Recettes qu'une Feuille peut encore apprendre (exclut les bases). Seule l'alchimie en
     *  donne : la cuisine est réservée aux niveaux de Cuisine. */
    public static List<String> learnable() {
        List<String> out = new ArrayList<>();
        // Only ALCHEMY is iterated, so cooking keys are never offered here.
        for (Station s : List.of(Station.ALCHEMY)) {
            for (CookingRecipes.Recipe r : s.recipes()) {
                String k = key(s, r);
                if (!STARTER.contains(k)) out.add(k);
            }
        }
        return out;
    }

    /** Tirage pondéré par l'inverse de l'XP : les recettes à haut XP sortent plus rarement. */
    public static String randomLearnable(net.minecraft.util.RandomSource rnd) {
        List<String> all = learnable();
        double total = 0;
        double[] w = new double[all.size()];
        for (int i = 0; i < all.size(); i++) {
            CookingRecipes.Recipe r = recipeOf(all.get(i));
            // Weight is 1 / max(4, xp), and an unresolvable key counts as xp 10. Example: xp 2
            // gives 0.25 and xp 20 gives 0.05, so the first recipe is drawn five times as often.
            w[i] = 1.0 / Math.max(4, r == null ? 10 : r.xp());
            total += w[i];
        }
        double pick = rnd.nextDouble() * total;
        for (int i = 0; i < all.size(); i++) {
            pick -= w[i];
            if (pick <= 0) return all.get(i);
        }
        // Reached only when rounding leaves pick slightly above zero after the loop.
        return all.get(all.size() - 1);
    }
}
