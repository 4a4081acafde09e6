/*
 * Keeps, for each player, the summed levels of the enchantments on their equipped cubees and turns
 * them into gameplay effects. recompute builds the totals from the equipped list and stores them
 * in TOTALS. It then replaces the player's transient attribute modifiers, so bonuses never stack
 * across calls. The damage, block-drop, harvest, fortune and durability hooks read those totals
 * through level(). When no totals are stored, every hook behaves as level 0. Damage is sorted by
 * how it was dealt (melee, projectile, magic or other), and that sorting picks which enchantment
 * applies.
 */
package com.dornetor.mod.server.survie;

import com.dornetor.mod.cubees.CubeeEnchant;
import com.mojang.logging.LogUtils;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;

import org.slf4j.Logger;

/**
 * Effets des enchantements de cubées : niveaux cumulés par joueur depuis les cubées équipées,
 * appliqués en modificateurs d'attributs transitoires (posés/retirés sur le TOTAL, jamais en
 * additions successives) et dans les événements de dégâts et de drops.
 */
public final class CubeeEnchantEffects {
    private static final Logger LOG = LogUtils.getLogger();
    /** Les attributs de soin de spell_power reçoivent aussi le bonus de Puissance des Sorts. */
    public static final boolean SPELL_POWER_HEALS = true;

    private CubeeEnchantEffects() {}

    /** Niveaux cumulés par joueur, posés par recompute. */
    private static final Map<UUID, Map<CubeeEnchant, Integer>> TOTALS
            = new ConcurrentHashMap<>();

    public static int level(UUID player, CubeeEnchant e) {
        var m = TOTALS.get(player);
        // A player who was never recomputed, or was forgotten, reads as level 0 for every
        // enchantment.
        return m == null ? 0 : m.getOrDefault(e, 0);
    }

    // === Attributs (modificateurs transitoires, jamais persistés) ================

    private static ResourceLocation mod(String what) {
        // One fixed modifier id per bonus key is what lets set remove the previous value before
        // adding the new one.
        return ResourceLocation.fromNamespaceAndPath("foxdeathmod", "cubee_" + what);
    }

    private static Holder<Attribute> attr(String id) {
        // Returns null when the attribute is not registered, so bonuses that depend on absent
        // attributes are skipped instead of failing.
        return BuiltInRegistries.ATTRIBUTE.getHolder(
                ResourceKey.create(Registries.ATTRIBUTE,
                        ResourceLocation.parse(id))).orElse(null);
    }

    /** Attribut borné à 10 au plus : exprimé en fraction (0,01 par pourcent), sinon en points. */
    private static double unit(Holder<Attribute> a) {
        // For example, a crit-chance attribute capped at 1.0 gets 0.01 per percent, so 2 % becomes
        // 0.02. An attribute that is not ranged, or is capped above 10, takes the percent as raw
        // points.
        return a.value() instanceof RangedAttribute r && r.getMaxValue() <= 10.0 ? 0.01 : 1.0;
    }

    private static void set(ServerPlayer p, String attrId, String key, double amount,
                            AttributeModifier.Operation op) {
        Holder<Attribute> a = attr(attrId);
        if (a == null) return;
        AttributeInstance inst = p.getAttribute(a);
        if (inst == null) return;
        // Removing first makes every call overwrite the bonus rather than add to it. An amount of
        // 0 then leaves the attribute with no modifier from this key.
        inst.removeModifier(mod(key));
        if (amount != 0) inst.addTransientModifier(new AttributeModifier(mod(key), amount, op));
    }

    /** Pose les bonus en attributs. */
    private static void applyAttributes(ServerPlayer p, Map<CubeeEnchant, Integer> m) {
        int sp = m.getOrDefault(CubeeEnchant.PUISSANCE_SORTS, 0);
        // Puissance des Sorts — bonus MULTIPLICATIF (+2,5 %/niv) sur les attributs spell_power.
        for (var e : BuiltInRegistries.ATTRIBUTE.entrySet()) {
            var id = e.getKey().location();
            if (!id.getNamespace().equals("spell_power")) continue;
            String path = id.getPath();
            // Exclus : crit/haste/resistance, et healing si les soins ne comptent pas comme sorts.
            if (path.contains("critical") || path.contains("haste")
                    || path.contains("resistance")) continue;
            if (path.equals("healing") && !SPELL_POWER_HEALS) continue;
            set(p, id.toString(), "spell_power", 0.025 * sp,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        }
        // The percent-based bonuses go through pct, so each one is scaled to its attribute's unit.
        pct(p, "spell_power:critical_chance", "spell_crit",
                2.0 * m.getOrDefault(CubeeEnchant.VOLATILITE, 0));
        pct(p, "spell_power:critical_damage", "spell_crit_damage",
                4.0 * m.getOrDefault(CubeeEnchant.AMPLIFICATION, 0));
        pct(p, "spell_power:haste", "spell_haste",
                2.0 * m.getOrDefault(CubeeEnchant.HATE, 0));
        pct(p, "critical_strike:chance", "crit",
                2.0 * m.getOrDefault(CubeeEnchant.COUP_CRITIQUE, 0));
        pct(p, "critical_strike:damage", "crit_damage",
                4.0 * m.getOrDefault(CubeeEnchant.IMPACT_CRITIQUE, 0));
        // Recharge de la roulade (Acrobate) — +5 %/niveau de la base.
        set(p, "combat_roll:recharge", "roll_recharge", 0.05 * m.getOrDefault(CubeeEnchant.ACROBATE, 0),
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        // Vitesse de minage (Efficacité) — multiplicatif de la base.
        set(p, "minecraft:player.block_break_speed", "mining_speed",
                0.05 * m.getOrDefault(CubeeEnchant.EFFICACITE, 0),
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        // Longues Jambes — distance de roulade :
        // +0,25 bloc/niveau.
        set(p, "combat_roll:distance", "roll_distance",
                0.25 * m.getOrDefault(CubeeEnchant.LONGUES_JAMBES, 0),
                AttributeModifier.Operation.ADD_VALUE);
    }

    /** Bonus en pourcent converti selon l'unité de l'attribut.
     *  Attribut absent → le bonus saute. */
    private static void pct(ServerPlayer p, String attrId, String key, double percent) {
        Holder<Attribute> a = attr(attrId);
        // Checked here as well as in set because unit needs the holder.
        if (a == null) return;
        set(p, attrId, key, percent * unit(a), AttributeModifier.Operation.ADD_VALUE);
    }

    /** Journalise les attributs attendus et l'unité retenue pour chacun. */
    public static void logAttributes() {
        // Covers only the attributes converted through pct or set by fixed ids; the spell_power
        // scan and mining speed are not listed.
        for (String id : new String[] {
                "spell_power:critical_chance", "spell_power:critical_damage", "spell_power:haste",
                "critical_strike:chance", "critical_strike:damage",
                "combat_roll:recharge", "combat_roll:distance" }) {
            Holder<Attribute> a = attr(id);
            if (a == null) LOG.warn("[Cubees] attribut absent : {}", id);
            else {
                String r = a.value() instanceof RangedAttribute ra
                    ? " défaut " + ra.getDefaultValue() + ", max " + ra.getMaxValue() : "";
                LOG.info("[Cubees] attribut {} :{} → unité {}", id, r, unit(a));
            }
        }
    }

    // === Classification — sur le MOYEN (source/type), JAMAIS sur la puissance =====

    enum Kind { MELEE, PROJECTILE, MAGIC, OTHER }

    static Kind kind(DamageSource s) {
        // Thorns is checked first and counts as OTHER, so reflected damage never triggers
        // protection, damage bonuses or another thorns reflection.
        if (s.is(DamageTypes.THORNS)) return Kind.OTHER;       // jamais ré-absorbé/ré-renvoyé
        Entity direct = s.getDirectEntity();
        // Sorts : types de dégâts des espaces spell_power / spell_engine, magie vanilla,
        // ou projectiles de type boule de feu.
        boolean spell = s.typeHolder().unwrapKey()
                .map(k -> { String ns = k.location().getNamespace();
                            return ns.equals("spell_power") || ns.equals("spell_engine"); })
                .orElse(false);
        // Fireball-type projectiles count as magic. This test must come before the Projectile
        // check below, which would otherwise classify them as projectiles.
        if (spell || s.is(DamageTypes.MAGIC) || s.is(DamageTypes.INDIRECT_MAGIC)
                || (s.is(DamageTypeTags.IS_FIRE) && direct instanceof AbstractHurtingProjectile)
                || direct instanceof AbstractHurtingProjectile) return Kind.MAGIC;
        if (direct instanceof Projectile || s.is(DamageTypeTags.IS_PROJECTILE)) return Kind.PROJECTILE;
        // Mêlée : l'attaquant vivant frappe lui-même (entité directe = source).
        if (direct instanceof LivingEntity && direct == s.getEntity())
            return Kind.MELEE;
        return Kind.OTHER;
    }

    /** Offensif : Tranchant (mêlée) ou Puissance (projectile) du joueur attaquant. */
    public static void onOutgoing(LivingIncomingDamageEvent e) {
        // Self-inflicted damage is never boosted.
        if (!(e.getSource().getEntity() instanceof ServerPlayer att) || e.getEntity() == att) return;
        Kind k = kind(e.getSource());
        int lv = k == Kind.MELEE      ? level(att.getUUID(), CubeeEnchant.TRANCHANT)
               : k == Kind.PROJECTILE ? level(att.getUUID(), CubeeEnchant.PUISSANCE) : 0;
        // Level 4 multiplies the hit by 1.10. Damage of kind MAGIC or OTHER gets no bonus here.
        if (lv > 0) e.setAmount((float) (e.getAmount() * (1.0 + 0.025 * lv)));  // %/niv → MULTIPLICATIF
    }

    /** Défensif : réduit ce qui rentre selon le moyen. Multiplicatif, niveaux cumulés additifs. */
    public static void onIncoming(LivingDamageEvent.Pre e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        Kind k = kind(e.getContainer().getSource());
        CubeeEnchant prot = switch (k) { case MELEE -> CubeeEnchant.PROTECTION;
                                          case PROJECTILE -> CubeeEnchant.PROTECTION_PROJECTILES;
                                          case MAGIC -> CubeeEnchant.PROTECTION_MAGIQUE; default -> null; };
        if (prot == null) return;
        int lv = level(p.getUUID(), prot);
        // Level 10 keeps 0.85 of the damage. Levels from the same protection on several cubees are
        // summed first, so they add together within one factor.
        if (lv > 0) e.setNewDamage((float) (e.getNewDamage() * (1.0 - 0.015 * lv)));  // -1,5 %/niveau
    }

    /** Épines : au CONTACT mêlée, sur les dégâts que le joueur a vraiment pris. */
    public static void onDamaged(LivingDamageEvent.Post e) {
        // Uses the damage actually taken after reductions, so a fully absorbed hit reflects
        // nothing.
        if (!(e.getEntity() instanceof ServerPlayer p) || e.getNewDamage() <= 0) return;
        DamageSource s = e.getSource();
        if (kind(s) != Kind.MELEE || !(s.getEntity() instanceof LivingEntity att) || att == p) return;
        int lv = level(p.getUUID(), CubeeEnchant.EPINES);
        if (lv <= 0) return;
        // 2 % per level of the damage taken: 10 damage at level 3 sends 0.6 back to the attacker,
        // using a thorns source.
        float back = e.getNewDamage() * 0.02F * lv;
        if (back > 0) att.hurt(p.damageSources().thorns(p), back);
    }

    // === Récolte et outils ========================================================

    /** Points de récolte augmentés par Efficacité ; la partie fractionnaire est tirée au hasard. */
    public static int harvestPoints(ServerPlayer p, int base) {
        int lv = level(p.getUUID(), CubeeEnchant.EFFICACITE);
        if (lv <= 0) return base;
        double v = base * (1.0 + 0.10 * lv);       // +10 %/niveau, en espérance
        int whole = (int) v;
        // The fractional part becomes one extra point by chance. Base 7 at level 2 gives 8.4, so 8
        // points, plus 1 with probability 0.4.
        return whole + (p.getRandom().nextDouble() < (v - whole) ? 1 : 0);
    }

    /** Toucher de soie : drops recalculés comme avec un outil Toucher de soie (sans Fortune).
     *  Fortune : sur les minerais, 0..N exemplaires en plus du premier drop. */
    public static void onBlockDrops(BlockDropsEvent e) {
        // Creative breaks are left untouched.
        if (!(e.getBreaker() instanceof ServerPlayer p) || p.isCreative()) return;
        ServerLevel level = e.getLevel();
        HolderLookup.RegistryLookup<Enchantment> enchants = level.registryAccess()
                .lookupOrThrow(Registries.ENCHANTMENT);
        Holder.Reference<Enchantment> silk = enchants.getOrThrow(Enchantments.SILK_TOUCH);
        Holder.Reference<Enchantment> fortune = enchants.getOrThrow(Enchantments.FORTUNE);
        ItemStack tool = e.getTool();
        // The cubee silk-touch branch returns at the end, so cubee Fortune is never added on top
        // of it.
        if (level(p.getUUID(), CubeeEnchant.TOUCHER_DE_SOIE) > 0) {
            // L'outil fait déjà le travail tout seul.
            if (EnchantmentHelper.getItemEnchantmentLevel(silk, tool) > 0
                    && EnchantmentHelper.getItemEnchantmentLevel(fortune, tool) == 0) return;
            // Works on a copy, or on a stick when the hand is empty, so the player's real tool is
            // never enchanted or stripped.
            ItemStack silky = tool.isEmpty() ? new ItemStack(Items.STICK) : tool.copy();
            // Fortune is removed before silk is added, so the recomputed drops match a pure
            // silk-touch tool.
            EnchantmentHelper.updateEnchantments(silky, m -> m.set(fortune, 0));
            silky.enchant(silk, 1);
            List<ItemStack> drops = Block.getDrops(e.getState(), level, e.getPos(), e.getBlockEntity(), p, silky);
            // The event's drops are replaced entirely by the recomputed list.
            e.getDrops().clear();
            for (ItemStack d : drops) e.getDrops().add(item(level, e.getPos(), d));
            return;
        }
        int n = level(p.getUUID(), CubeeEnchant.FORTUNE);
        if (n <= 0 || !e.getState()
                .is(TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("c", "ores")))) return;
        // A silk-touch tool drops the ore block itself, so no extra copies are added.
        if (EnchantmentHelper.getItemEnchantmentLevel(silk, tool) > 0) return;
        int extra = p.getRandom().nextInt(n + 1);
        if (extra > 0 && !e.getDrops().isEmpty()) {
            // Extra copies are of the first drop's item only, with count set to the roll. Level 3
            // adds 0 to 3 copies, whatever the first stack's own count was.
            ItemStack first = e.getDrops().get(0).getItem().copy();
            first.setCount(extra);
            e.getDrops().add(item(level, e.getPos(), first));
        }
    }

    private static ItemEntity item(ServerLevel level, BlockPos pos, ItemStack d) {
        // Centred in the broken block's space, with the normal pickup delay.
        ItemEntity it = new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, d);
        it.setDefaultPickUpDelay();
        return it;
    }

    /** Bonus Fortune sur les nœuds : Fortune de l'outil en main + Fortune des cubées,
     *  tirage 0..N ; nul si Toucher de soie est actif. */
    public static int nodeFortuneBonus(ServerPlayer p) {
        // Silk touch from cubees cancels the whole bonus.
        if (level(p.getUUID(), CubeeEnchant.TOUCHER_DE_SOIE) > 0) return 0;
        int n = EnchantmentHelper.getItemEnchantmentLevel(
                p.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
                        .getOrThrow(Enchantments.FORTUNE),
                p.getMainHandItem()) + level(p.getUUID(), CubeeEnchant.FORTUNE);
        if (n <= 0) return 0;
        // Tool and cubee levels are summed before the roll: Fortune III plus cubee level 2 gives a
        // uniform 0 to 5.
        return p.getRandom().nextInt(n + 1);      // comme Fortune vanilla : +0..N
    }

    /** Solidité — chaque point d'usure n'est gardé qu'avec une chance de 1 / (1 + niveau × 10 %).
     *  Renvoie l'usure à appliquer réellement. */
    public static int durability(ServerPlayer p, int amount) {
        // A null player, or zero or negative wear, is passed through unchanged.
        if (p == null || amount <= 0) return amount;
        int lv = level(p.getUUID(), CubeeEnchant.SOLIDITE);
        if (lv <= 0) return amount;
        // Level 5 keeps each point with probability 1/1.5 ≈ 0.67, so 10 points of wear average
        // about 6.7 after the per-point rolls below.
        double keep = 1.0 / (1.0 + 0.10 * lv);
        int out = 0;
        for (int i = 0; i < amount; i++) if (p.getRandom().nextDouble() < keep) out++;
        return out;
    }

    /** Recalcule les niveaux cumulés du joueur depuis SES cubées équipées, pose les bonus
     *  en attributs. Les enchants inconnus ou retirés sont ignorés. */
    public static void recompute(ServerPlayer p, List<SurvieCubees.Inst> equipped) {
        Map<CubeeEnchant, Integer> m = new EnumMap<>(CubeeEnchant.class);
        for (SurvieCubees.Inst i : equipped) {
            // The cubee's rarity sets the tier, and each enchantment's level depends on that tier.
            int tier = CubeeEnchant.tierOf(i.rarity());
            for (String id : i.enchants()) {
                CubeeEnchant e = CubeeEnchant.byId(id);
                if (e == null || e.retired()) continue;
                // The same enchantment on several cubees adds up, for example 2 + 3 becomes 5.
                m.merge(e, e.level(tier), Integer::sum);
            }
        }
        // Totals are stored before attributes are applied, so level() and the attribute modifiers
        // reflect the same set. An empty equipped list stores an empty map, which sets every bonus
        // to 0 and so removes the modifiers.
        TOTALS.put(p.getUUID(), m);
        applyAttributes(p, m);
    }

    /** Oublie les niveaux cumulés du joueur. */
    public static void forget(UUID player) { TOTALS.remove(player); }

}
