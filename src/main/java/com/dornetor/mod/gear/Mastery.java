/*
 * Stores a per-class mastery tier (1 to 5) and per-class progress counters in the player's
 * persistent data, in two compound tags keyed by class id. requirements combines the tier, the
 * counters and GearScore.equipped to report what the next tier needs. advance raises the tier by
 * one and clears that class's counters without checking requirements. onClone copies both tags to
 * the new player entity so they survive a respawn.
 */
package com.dornetor.mod.gear;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Maîtrise par classe (1 → 5) : tier maximal d'équipement portable. Conditions pour monter :
 *   - gear score équipé suffisant,
 *   - monstres de la zone vaincus (si KILLS_TO_ADVANCE > 0),
 *   - brèches refermées,
 *   - 1 boss de donjon vaincu.
 */
public final class Mastery {
    private static final String KEY = "elvania_mastery";
    private static final String PROGRESS = "elvania_mastery_progress";

    /** GS équipé requis pour passer T(n) → T(n+1). */
    public static final int[] GS_TO_ADVANCE = {100, 250, 400, 550};
    public static final int BREACHES_TO_ADVANCE = 3;
    /** Monstres à vaincre en zone (par tier) ; 0 désactive la condition. */
    public static int KILLS_TO_ADVANCE = 0;

    private Mastery() {}

    public static int tier(Player player, PlayerClass cls) {
        if (cls == null) return 0;
        CompoundTag t = player.getPersistentData().getCompound(KEY);
        // Stored values are clamped to 1..5 (0 reads as 1, 7 as 5). An absent class reads as 1 and
        // a null class as 0.
        return t.contains(cls.id) ? Math.max(1, Math.min(5, t.getInt(cls.id))) : 1;
    }

    public static void setTier(Player player, PlayerClass cls, int tier) {
        CompoundTag root = player.getPersistentData();
        CompoundTag t = root.getCompound(KEY);
        t.putInt(cls.id, Math.max(1, Math.min(5, tier)));
        // getCompound returns a new detached tag when the key is absent, so putting it back is
        // what persists the change.
        root.put(KEY, t);
    }

    // ---------------- Progression des conditions ----------------

    public static int progress(Player player, PlayerClass cls, String counter) {
        // A missing tag at any level yields 0.
        return player.getPersistentData().getCompound(PROGRESS).getCompound(cls.id).getInt(counter);
    }

    public static void addProgress(Player player, PlayerClass cls, String counter, int amount) {
        CompoundTag root = player.getPersistentData();
        CompoundTag all = root.getCompound(PROGRESS);
        CompoundTag c = all.getCompound(cls.id);
        // Both nested tags are written back, since either may be a new detached tag.
        c.putInt(counter, c.getInt(counter) + amount);
        all.put(cls.id, c);
        root.put(PROGRESS, all);
    }

    /** État d'une condition pour passer au tier suivant. */
    public record Requirement(String label, boolean done) {}

    public static List<Requirement> requirements(Player player, PlayerClass cls) {
        List<Requirement> out = new ArrayList<>();
        int t = tier(player, cls);
        // At tier 5 there is no next tier, so the list is empty.
        if (t >= 5) return out;
        int gs = GearScore.equipped(player);
        int kills = progress(player, cls, "kills");
        int breaches = progress(player, cls, "breaches");
        // KILLS_TO_ADVANCE = 0 : condition inactive.
        if (KILLS_TO_ADVANCE > 0)
            out.add(new Requirement("Monstres de la zone T" + t + " : " + kills + "/" + KILLS_TO_ADVANCE,
                    kills >= KILLS_TO_ADVANCE));
        out.add(new Requirement("Brèches T" + t + " : " + breaches + "/3",
                breaches >= BREACHES_TO_ADVANCE));
        // The boss condition is met as soon as the "boss" counter is above zero.
        out.add(new Requirement("Boss de donjon T" + t, progress(player, cls, "boss") > 0));
        out.add(new Requirement("GS équipé : " + gs + "/" + GS_TO_ADVANCE[t - 1],
                gs >= GS_TO_ADVANCE[t - 1]));
        return out;
    }

    /** Promotion : tier suivant et remise à zéro de la progression de la classe. */
    public static void advance(Player player, PlayerClass cls) {
        // setTier clamps, so advancing at tier 5 keeps 5 but still clears the progress.
        setTier(player, cls, tier(player, cls) + 1);
        CompoundTag all = player.getPersistentData().getCompound(PROGRESS);
        all.remove(cls.id);
        player.getPersistentData().put(PROGRESS, all);
    }

    public static void onClone(PlayerEvent.Clone event) {
        CompoundTag from = event.getOriginal().getPersistentData();
        CompoundTag to = event.getEntity().getPersistentData();
        // Copies are stored, so the old and new entities never share tag instances.
        if (from.contains(KEY)) to.put(KEY, from.getCompound(KEY).copy());
        if (from.contains(PROGRESS)) to.put(PROGRESS, from.getCompound(PROGRESS).copy());
    }
}
