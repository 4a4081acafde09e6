/*
 * Ties the mod's diamond and netherite class armour to Spell Engine equipment sets and adds a
 * two-piece Mage bonus. During default-component modification, every existing crafted piece gets
 * an equipment_set id built from its class and tier (t4 for diamond, t5 for netherite). On the
 * server, every tenth player tick counts the worn Mage pieces per material. It then puts or clears
 * one transient modifier per tier on the stat of the active Mage branch. mageTooltip states the
 * same 5 % and 7 % figures that onPlayerTick applies.
 */
package com.dornetor.mod.gear;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Sets craftés diamant (T4) et netherite (T5). Trois volets :
 * <ul>
 *   <li>{@link #onDefaultComponents} greffe sur chaque pièce craftée
 *       son {@code spell_engine:equipment_set}.</li>
 *   <li>{@link #onPlayerTick} ajoute le bonus propre au Mage (2 pièces)
 *       selon la <b>branche active</b> : Feu → +hâte, Givre/Arcanes →
 *       +critique des sorts.</li>
 *   <li>{@link #mageTooltip} affiche la ligne de ce bonus dans le
 *       tooltip.</li>
 * </ul>
 */
public final class CraftedSets {
    private CraftedSets() {
    }

    /**
     * These ids appear in both the item names and the set ids; a class lacking some piece produces
     * no item for it, and that piece is skipped.
     */
    private static final String[] CLASSES = {"paladin", "warrior", "assassin", "archer", "cleric", "mage"};
    /**
     * Index order matters: index t gives tier 4 + t, so diamond is t4 and netherite t5.
     */
    private static final String[] MATERIALS = {"diamond", "netherite"};

    /** Noms des pièces du set pour cette classe. */
    private static java.util.List<String> pieces(String c) {
        // Only the head piece name varies by class; for example, "mage" yields hat, chestplate,
        // leggings, boots.
        String head = switch (c) {
            case "assassin" -> "hood";
            case "mage" -> "hat";
            default -> "helmet";
        };
        return java.util.List.of(head, "chestplate", "leggings", "boots");
    }

    /** Greffe le set crafté sur chaque pièce craftée, en composant par défaut. */
    @SuppressWarnings("unchecked")
    public static void onDefaultComponents(net.neoforged.neoforge.event.ModifyDefaultComponentsEvent e) {
        net.minecraft.core.component.DataComponentType<net.minecraft.resources.ResourceLocation> esType =
                (net.minecraft.core.component.DataComponentType<net.minecraft.resources.ResourceLocation>)
                net.minecraft.core.registries.BuiltInRegistries.DATA_COMPONENT_TYPE.get(
                        net.minecraft.resources.ResourceLocation.parse("spell_engine:equipment_set"));
        // A non-defaulted registry returns null for an unknown id, so without this component type
        // nothing is modified.
        if (esType == null) return; // Spell Engine absent
        for (String c : CLASSES)
            for (int t = 0; t < MATERIALS.length; t++) {
                net.minecraft.resources.ResourceLocation set =
                        net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                                "foxdeathmod", "crafted_" + c + "_t" + (4 + t));
                for (String piece : pieces(c)) {
                    // Example: c = "mage", t = 1 looks up foxdeathmod:netherite_mage_hat and, if
                    // it exists, sets its default equipment set to foxdeathmod:crafted_mage_t5.
                    net.minecraft.world.item.Item item = net.minecraft.core.registries.BuiltInRegistries.ITEM.get(
                            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                                    "foxdeathmod", MATERIALS[t] + "_" + c + "_" + piece));
                    // The item registry is defaulted and yields AIR for unknown ids, hence this
                    // test instead of a null check.
                    if (item != net.minecraft.world.item.Items.AIR)
                        e.modify(item, b -> b.set(esType, set));
                }
            }
    }

    /** Ids des modificateurs du bonus Mage, par palier. */
    private static final net.minecraft.resources.ResourceLocation MAGE_T4 =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("foxdeathmod",
                    "crafted_mage_t4_book");
    private static final net.minecraft.resources.ResourceLocation MAGE_T5 =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("foxdeathmod",
                    "crafted_mage_t5_book");

    /**
     * Counts the items worn in GearTable.SLOTS whose registry path starts with the material
     * followed by "_mage_", so any Mage piece of that material counts, whatever its slot.
     */
    private static int count(ServerPlayer p, String material) {
        int n = 0;
        for (EquipmentSlot s : GearTable.SLOTS) {
            ResourceLocation k = BuiltInRegistries.ITEM.getKey(
                    p.getItemBySlot(s).getItem());
            if ("foxdeathmod".equals(k.getNamespace())
                    && k.getPath().startsWith(material + "_mage_")) n++;
        }
        return n;
    }

    public static void onPlayerTick(PlayerTickEvent.Post e) {
        // Runs on the server only, once every 10 ticks (ticks 5, 15, 25…).
        if (!(e.getEntity() instanceof ServerPlayer p) || p.tickCount % 10 != 5) return;
        // Bonus (2) selon la branche active : hâte en Feu, critique des
        // sorts en Givre/Arcanes.
        PlayerClass cls = PlayerClass.active(p);
        // Both tier amounts go to the branch's stat: haste for Feu, critical chance for Givre and
        // Arcanes.
        boolean hate = cls == PlayerClass.MAGE_FEU;
        boolean spellPower = hate || cls == PlayerClass.MAGE_GIVRE
                || cls == PlayerClass.MAGE_ARCANES;
        // Example: a Givre Mage wearing two diamond pieces and one netherite piece gets 0.05
        // critical chance from MAGE_T4; MAGE_T5 gets 0, which removes that modifier.
        double t4 = spellPower && count(p, "diamond") >= 2 ? 0.05 : 0;
        double t5 = spellPower && count(p, "netherite") >= 2 ? 0.07 : 0;
        // Always called, even with 0, so changing branch or class, or taking pieces off, strips a
        // modifier added earlier.
        apply(p, MAGE_T4, t4, hate);
        apply(p, MAGE_T5, t5, hate);
    }

    /** Applique/retire le bonus Mage sur la stat de sa branche, et le
     * retire de l'autre stat. */
    private static void apply(ServerPlayer p, net.minecraft.resources.ResourceLocation id,
                              double amount, boolean hate) {
        net.minecraft.world.entity.ai.attributes.AttributeInstance inst =
                attr(p, hate ? "spell_power:haste" : "spell_power:critical_chance");
        net.minecraft.world.entity.ai.attributes.AttributeInstance other =
                attr(p, hate ? "spell_power:critical_chance" : "spell_power:haste");
        // Removing from the other stat first clears a leftover when the player switches between
        // Feu and Givre/Arcanes.
        if (other != null) other.removeModifier(id);
        if (inst == null) return;
        if (amount <= 0) { inst.removeModifier(id); return; }
        net.minecraft.world.entity.ai.attributes.AttributeModifier mod =
                inst.getModifier(id);
        // Rewritten only when missing or changed, so a steady state touches nothing;
        // ADD_MULTIPLIED_BASE adds amount × the attribute's base value.
        if (mod == null || mod.amount() != amount)
            inst.addOrUpdateTransientModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                    id, amount, net.minecraft.world.entity.ai.attributes.AttributeModifier
                            .Operation.ADD_MULTIPLIED_BASE));
    }

    private static net.minecraft.world.entity.ai.attributes.AttributeInstance attr(
            ServerPlayer p, String name) {
        // Resolves the attribute by id; null when it is not registered or the player has no
        // instance of it, and apply then skips that stat.
        return net.minecraft.core.registries.BuiltInRegistries.ATTRIBUTE
                .getHolder(net.minecraft.resources.ResourceLocation.parse(name))
                .map(p::getAttribute).orElse(null);
    }

    /** Ligne du bonus Mage (2), seulement sur les pièces Mage diamant et
     * netherite ; null sinon. */
    public static net.minecraft.network.chat.Component mageTooltip(
            net.minecraft.world.item.ItemStack stack) {
        net.minecraft.resources.ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (!"foxdeathmod".equals(id.getNamespace())) return null;
        // These figures mirror the 0.05 and 0.07 amounts in onPlayerTick; keep them in step.
        String pct = id.getPath().startsWith("diamond_mage_") ? "5"
                : id.getPath().startsWith("netherite_mage_") ? "7" : null;
        if (pct == null) return null; // pas de set
        return net.minecraft.network.chat.Component.literal(
                        "(2) Set, selon le livre : +" + pct + " % hâte (feu)"
                                + " ou +" + pct + " % critique des sorts (givre, arcanes)")
                .withStyle(net.minecraft.ChatFormatting.GRAY);
    }
}
