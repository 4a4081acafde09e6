/*
 * Tracks a per-player satiety reserve of 0 to 300 (three bars of 100), a digestion cooldown and an
 * optional well-fed buff, cached in STATES and saved into the player's persistent NBT. Eating is
 * gated by refusal() when use starts and fills the reserve when use finishes. A once-per-second
 * player tick counts down cooldown and buff, heals an injured player from the reserve and drains
 * it, then saves and sends a SatietyPacket only when dirty is set. applyWellFed keeps transient
 * attribute modifiers in line with the buff, and onClone resets everything on death.
 */
package com.dornetor.mod.server.survie;

import com.dornetor.mod.farming.FoodProfiles;
import com.dornetor.mod.network.SatietyPacket;
import com.dornetor.mod.potion.FoxEffects;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

// ============================================================================
// Satiété : réserve 0-300 = 3 barres de 100. Tant qu'elle n'est pas vide, elle
// soigne le joueur blessé (1 / 3 / 5 % HP/s selon les barres) et se vide au
// soin, à la marche et au repos ; elle se remplit en mangeant, avec un temps
// de digestion entre deux plats.
// ============================================================================

public final class Satiety {
    private Satiety() {}

    /**
     * Drain per second: 1.0 while healing, 0.15 while moving, 0.04 at rest, so a full 300 reserve
     * lasts 300 s of healing or 2000 s of walking.
     */
    public static final float DRAIN_HEAL = 1.0f, DRAIN_MOVE = 0.15f, DRAIN_IDLE = 0.04f;
    /**
     * Multiplies the drain while a buff is active, so healing costs 0.9 per second instead of 1.0.
     */
    public static final float FED_FACTOR = 0.9f; // bien nourri = moins de déperdition
    public static final float[] HEAL_BY_BAR = {1f, 3f, 5f}; // % HP/s par barre pleine atteinte
    public static final float MAX = 300f;

    public static final class State {
        /**
         * lastX and lastZ hold the position from the previous one-second tick and are not saved.
         */
        public float sat; public double lastX, lastZ;
        /**
         * mealCdMax is at least 1 and is sent alongside mealCd; dirty starts true so a new state
         * is saved and sent on its first tick.
         */
        public int mealCd; public int mealCdMax = 1; public boolean dirty = true;
        // buff alimentaire actif — kind "" = rien, fedSecs décompte en secondes
        public String fedKind = ""; public float fedPct; public int fedSecs;

        void save(CompoundTag t) {
            t.putFloat("SatietyV3", sat); t.putInt("SatietyCd", mealCd);
            t.putInt("SatietyCdMax", mealCdMax);
            t.putString("FedKind", fedKind); t.putFloat("FedPct", fedPct); t.putInt("FedSecs", fedSecs);
        }
        void load(CompoundTag t) {
            // Loaded satiety is clamped to 0..300 and a missing or zero SatietyCdMax becomes 1;
            // absent keys read as 0 or "", giving an empty state with no buff.
            sat = Mth.clamp(t.getFloat("SatietyV3"), 0, MAX);
            mealCd = t.getInt("SatietyCd");
            mealCdMax = Math.max(1, t.getInt("SatietyCdMax"));
            fedKind = t.getString("FedKind"); fedPct = t.getFloat("FedPct"); fedSecs = t.getInt("FedSecs");
        }
        /** Barres pleines atteintes (0..3). */
        public int bar() { return sat <= 0 ? 0 : Math.min(3, (int) Math.ceil(sat / 100f - 1e-4f)); }
        /**
         * bar() rounds up: sat 150 gives ceil(1.5)=2, so 3 % HP/s; sat 100 gives ceil(0.9999)=1,
         * so 1 %; the 1e-4 keeps an exact multiple of 100 in the lower bar.
         */
        public float healRate() { int b = bar(); return b == 0 ? 0 : HEAL_BY_BAR[b - 1]; }
        /**
         * The heal rate is sent only when regen is true, and the buff kind only while fedSecs is
         * positive, so an expired kind never reaches the client.
         */
        SatietyPacket packet(boolean regen) { return new SatietyPacket(sat, regen ? healRate() : 0f, mealCd, mealCdMax, fedSecs > 0 ? fedKind : "", fedPct, fedSecs); }
    }

    /**
     * A state is loaded lazily from persistent data on the first of() call and stays cached until
     * forget() or a death clone removes it.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();
    public static State of(Player p) {
        return STATES.computeIfAbsent(p.getUUID(), id -> { State s = new State(); s.load(p.getPersistentData()); return s; });
    }

    /** Motif de refus anti-gavage, ou null si le plat peut être engagé. */
    public static String refusal(FoodProfiles.Profile prof, int mealCd, float sat) {
        // An active cooldown refuses any dish; otherwise the dish is refused once satiety reaches
        // its cap of cap × 100 minus 0.01, so a cap 2 dish is refused at 200 or more.
        if (mealCd > 0) return "Vous digérez encore (" + mealCd + " s)";
        if (sat >= prof.cap() * 100f - 0.01f) return prof.cap() >= 3 ? "Vous n'avez plus faim"
            : "Trop léger pour vous rassasier davantage : il faut un meilleur plat";
        return null;
    }

    // ---- annulation de début de conso (autoritaire) ----
    /** Début de conso : annulée avec un message si refusal() la bloque. */
    public static void onUseStart(LivingEntityUseItemEvent.Start e) {
        // Creative players and non-food items are never checked; a refusal cancels the use and
        // resyncs so the client sees the current cooldown and reserve.
        if (!(e.getEntity() instanceof ServerPlayer p) || p.getAbilities().instabuild) return;
        FoodProfiles.Profile prof = FoodProfiles.of(e.getItem());
        if (prof == null) return;
        State s = of(p);
        String why = refusal(prof, s.mealCd, s.sat);
        if (why == null) return;
        e.setCanceled(true);
        p.displayClientMessage(Component.literal(why).withStyle(ChatFormatting.GOLD), true);
        sync(p, s);
    }

    private static void sync(ServerPlayer p, State s) {
        // regen is true only for a living player at least 0.01 below max health, the same test as
        // the tick.
        var pr = s.packet(p.isAlive() && p.getHealth() < p.getMaxHealth() - 0.01f);
        PacketDistributor.sendToPlayer(p, pr);
    }

    // ---- remplissage : fin de manger ----
    public static void onConsume(LivingEntityUseItemEvent.Finish e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        ItemStack stack = e.getItem();
        var prof = FoodProfiles.of(stack);
        if (prof == null) return;
        State s = of(p);
        // The COOK effect gives 1.5 times the fill, and the result is capped at the dish's cap ×
        // 100: fill 80 at 150 with cap 2 gives 200, not 230.
        float fill = p.hasEffect(FoxEffects.COOK) ? prof.fill() * 1.5f : prof.fill();
        s.sat = Math.min(prof.cap() * 100f, s.sat + fill);
        // burst heals that percentage of max health at once, and only when the player is hurt.
        if (prof.burst() > 0 && p.getHealth() < p.getMaxHealth())
            p.heal(p.getMaxHealth() * prof.burst() / 100f);
        s.mealCd = prof.digest();
        s.mealCdMax = Math.max(1, prof.digest());
        s.dirty = true;
        String msg = FoodProfiles.describe(prof)
            + (prof.digest() > 0 ? " · digestion " + prof.digest() + " s" : "");
        // A buffed dish replaces any current buff, restarting the timer at minutes × 60 seconds,
        // and applies the modifiers now instead of waiting for the 5 s refresh.
        if (prof.buff() != null) {
            s.fedKind = prof.buff().kind(); s.fedPct = prof.buff().pct();
            s.fedSecs = prof.buff().minutes() * 60;
            applyWellFed(p, s);
            msg += " · " + prof.buff().label();
        }
        p.displayClientMessage(Component.literal(msg).withStyle(ChatFormatting.GREEN), true);
        sync(p, s);
    }

    // ---- tick 1 Hz : digestion, buff, soin, déperdition ----
    public static void onPlayerTick(PlayerTickEvent.Post e) {
        // Runs once per second, only on ticks where the player's tickCount is a multiple of 20.
        if (!(e.getEntity() instanceof ServerPlayer p) || p.tickCount % 20 != 0) return;
        State s = of(p);
        if (s.mealCd > 0) { s.mealCd--; s.dirty = true; }
        if (s.fedSecs > 0) {
            s.fedSecs--;
            // When the buff runs out the kind is cleared, but the modifiers stay until the next
            // applyWellFed call, at most 5 s later.
            if (s.fedSecs == 0) {
                s.fedKind = "";
                p.displayClientMessage(Component.literal("Vous n'êtes plus bien nourri").withStyle(ChatFormatting.GRAY), true);
            }
            s.dirty = true;
        }
        // Transient modifiers are not saved with the player, so reapplying every 100 ticks
        // restores them and removes them once the buff is over.
        if (p.tickCount % 100 == 0) applyWellFed(p, s); // ~5 s : réapplique les modificateurs du buff
        boolean regen = p.isAlive() && p.getHealth() < p.getMaxHealth() - 0.01f;
        if (s.sat > 0 && p.isAlive()) {
            double dx = p.getX() - s.lastX, dz = p.getZ() - s.lastZ;
            // The player counts as moving after more than 0.5 blocks of horizontal travel since
            // the last second (squared distance 0.25).
            boolean moving = dx * dx + dz * dz > 0.25;
            float drain;
            if (regen) {
                // The heal is healRate percent of max health, at least 0.5 HP: with 20 max health
                // and one bar, 1 % gives 0.2, raised to 0.5.
                p.heal(Math.max(0.5f, p.getMaxHealth() * s.healRate() / 100f));
                drain = DRAIN_HEAL;
            } else {
                drain = moving ? DRAIN_MOVE : DRAIN_IDLE;
            }
            // Moving with a buff drains 0.15 × 0.9 = 0.135 per second.
            if (s.fedSecs > 0) drain *= FED_FACTOR;
            s.sat = Math.max(0, s.sat - drain);
            // The empty message appears once, because this block is skipped once sat reaches 0.
            if (s.sat <= 0) p.displayClientMessage(Component.literal("Votre assiette est vide").withStyle(ChatFormatting.GRAY), true);
            s.dirty = true;
        }
        // The position is recorded every second, even with an empty reserve, so movement is always
        // measured over the last second.
        s.lastX = p.getX(); s.lastZ = p.getZ();
        // synchro légère : seulement si l'état a changé
        if (s.dirty) { s.dirty = false; s.save(p.getPersistentData());
            PacketDistributor.sendToPlayer(p, s.packet(regen)); }
    }

    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        // Login marks the state dirty so the next tick sends a packet, and reapplies the buff
        // modifiers since they are transient.
        if (e.getEntity() instanceof ServerPlayer p) { State s = of(p); s.dirty = true; applyWellFed(p, s); }
    }

    /**
     * Returns whether a cached state existed; the persistent NBT is left alone, so a later of()
     * reloads from it.
     */
    public static boolean forget(UUID id) { return STATES.remove(id) != null; }

    // ---- buff well-fed : modificateurs TRANSITOIRES, réappliqués ici à la demande ----
    private static final Map<String, ResourceLocation> FED_IDS = Map.of(
        "hp",    ResourceLocation.fromNamespaceAndPath("foxdeathmod", "well_fed_hp"),
        "dmg",   ResourceLocation.fromNamespaceAndPath("foxdeathmod", "well_fed_dmg"),
        "speed", ResourceLocation.fromNamespaceAndPath("foxdeathmod", "well_fed_speed"));

    public static void applyWellFed(ServerPlayer p, State s) {
        for (var en : FED_IDS.entrySet()) {
            var attr = p.getAttribute(switch (en.getKey()) {
                case "hp" -> Attributes.MAX_HEALTH;
                case "dmg" -> Attributes.ATTACK_DAMAGE;
                default -> Attributes.MOVEMENT_SPEED;
            });
            if (attr == null) continue;
            // Only the modifier whose key equals fedKind is active while fedSecs is positive; the
            // others are removed if present, and an unknown kind removes all three.
            boolean active = s.fedSecs > 0 && en.getKey().equals(s.fedKind);
            var cur = attr.getModifier(en.getValue());
            if (!active) { if (cur != null) attr.removeModifier(en.getValue()); continue; }
            double amount = s.fedPct / 100.0;
            // A modifier with the same amount is left in place, otherwise it is replaced; with
            // ADD_MULTIPLIED_TOTAL, fedPct 10 adds 0.1, multiplying the final value by 1.1.
            if (cur != null && Math.abs(cur.amount() - amount) < 1e-6) continue;
            attr.removeModifier(en.getValue());
            attr.addTransientModifier(new AttributeModifier(
                en.getValue(), amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    // ---- mort : la réserve repart à zéro ----
    public static void onClone(PlayerEvent.Clone e) {
        if (!e.isWasDeath()) return;
        // Old and new player share the UUID, so this drops the dead player's cached state; the
        // fresh state is written to persistent data at once so that NBT also holds the reset
        // values.
        STATES.remove(e.getEntity().getUUID()); // l'ancienne instance, tenue par l'ancien joueur
        if (e.getEntity() instanceof ServerPlayer p) {
            State s = new State(); // réserve vide, cooldown et buff levés
            STATES.put(p.getUUID(), s);
            s.save(p.getPersistentData());
        }
    }
}
