/*
 * Counts spell casts on the server. For each player, calls that arrive within GAP_TICKS of the
 * last counted cast are ignored. A counted cast adds 1 to the "sorts" counter and advances
 * cast_spell objectives whose spell filter and optional dummy-distance rule match. LAST is static
 * and shared by all players.
 */
package com.dornetor.mod.story.server;

import com.dornetor.mod.entity.TrainingDummyEntity;
import com.dornetor.mod.succes.Succes;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Compteur « sorts » (succès + objectif de quête {@code cast_spell}).
 * Option {@code nearDummy} : ne compte que près d'un mannequin d'entraînement.
 */
public final class SpellCasts {

    private SpellCasts() {}

    /** Un seul compte par joueur sur GAP_TICKS, même si onCast est rappelé. */
    private static final Map<UUID, Long> LAST = new HashMap<>();
    private static final long GAP_TICKS = 30L; // 1,5 s

    public static void onCast(Player player, Holder<?> spell) {
        // Calls made for client-side players return at once, so only server calls are counted.
        if (!(player instanceof ServerPlayer p)) return;
        long now = p.level().getGameTime();
        Long last = LAST.get(p.getUUID());
        // Example: last counted cast at tick 100; a call at tick 120 gives 20 < 30 and is skipped,
        // while a call at tick 130 is counted. A negative difference is counted as a new cast.
        if (last != null && now - last >= 0 && now - last < GAP_TICKS) return;
        // The stamp is only updated for counted casts, so repeated calls never stretch the window.
        LAST.put(p.getUUID(), now);

        Succes.add(p, "sorts", 1L);
        StoryServer s = StoryServer.get();
        if (s == null || s.quests() == null) return;
        // A null spell, or one with no registry key, gives an empty id.
        String id = spell == null ? "" : spell.unwrapKey()
                .map(k -> k.location().toString()).orElse("");
        s.quests().progress(p, "cast_spell",
                o -> spellOk(o, id) && nearDummyOk(p, o), 1);
    }

    /** {@code spell} absent/vide = n'importe quel sort. */
    private static boolean spellOk(JsonObject o, String id) {
        String want = J.str(o, "spell");
        return want.isBlank() || StoryItems.anyOf(want, id);
    }

    private static boolean nearDummyOk(ServerPlayer p, JsonObject o) {
        if (!J.bool(o, "nearDummy", false)) return true;
        // The radius is at least 2, so a configured 1 becomes 2; inflate grows the player's box by
        // r on every side.
        int r = Math.max(2, J.integer(o, "radius", 12));
        return !p.level().getEntitiesOfClass(TrainingDummyEntity.class,
                p.getBoundingBox().inflate(r)).isEmpty();
    }
}
