/*
 * Turns items listed in WeaponTable into RPG weapons and controls who may hold them. make and
 * normalize both go through apply, which rebuilds the mainhand attribute modifiers from the item's
 * default modifiers plus the table variant, then writes rank, GS and tier under KEY in custom
 * data. read later turns that marker back into an Info. enforce, run for a server player, first
 * normalizes every main-inventory and offhand stack, then checks both hands with refusal and hands
 * refused weapons back through GearRules. lines and fmt turn a variant into French tooltip text.
 */
package com.dornetor.mod.gear;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemAttributeModifiers;

/**
 * Armes RPG — les stats, le niveau de qualité et la classe viennent de la <b>table d'armes</b>
 * ({@link WeaponTable}).
 *
 * <p>L'arme porte son rang, son GS et son palier en {@link CustomData} sous {@link #KEY}. Les
 * modificateurs d'attributs gérés sont réécrits et marqués {@code foxdeathmod:weapon/…} ; les autres
 * modificateurs de l'item sont recopiés tels quels.
 */
public final class WeaponGear {

    /**
     * Custom-data key holding the compound with r (rank), gs and t (tier); read treats a stack
     * without it as unmarked, so renaming it makes existing weapons look unmarked and normalize
     * would reset them to their base rank.
     */
    public static final String KEY = "elvania_weapon";

    /**
     * Attributs que NOUS différencions (dégâts mêlée, vitesse, dégâts/charge à distance, puissances
     * magiques). Tout cela est remplacé à chaque {@link #apply}.
     */
    private static final String[][] MANAGED = {
            {"minecraft:generic.attack_damage"},
            {"minecraft:generic.attack_speed"},
            {"ranged_weapon:damage"},
            {"ranged_weapon:pull_time"},
            {"spell_power:fire"},
            {"spell_power:frost"},
            {"spell_power:arcane"},
            {"spell_power:healing"},
    };

    /**
     * Parsed once from MANAGED in the static block; build drops every default modifier whose
     * attribute id is in this set, so an item's own attack damage or speed never stacks with the
     * table values.
     */
    private static final java.util.Set<ResourceLocation> MANAGED_IDS = new java.util.HashSet<>();

    static {
        for (String[] m : MANAGED) MANAGED_IDS.add(ResourceLocation.parse(m[0]));
    }

    /**
     * Snapshot of a marked weapon; read only builds one when the variant for rarity exists, so
     * variant() is non-null for instances coming from read.
     */
    public record Info(WeaponTable.Weapon weapon, int rarity, int gs) {
        public WeaponTable.Variant variant() { return weapon.variant(rarity); }
        public String rarityName() { return GearTable.rarityName(rarity); }
        public int rarityColor() { return GearTable.rarityColor(rarity); }
    }

    private WeaponGear() {}

    /** Arme RPG à ce rang, ou vide si l'arme, la variante ou l'item n'existe pas. */
    public static ItemStack make(String id, int rarity) {
        WeaponTable.Weapon w = WeaponTable.get(id);
        // The table entry and the variant must both exist before the registry lookup; an id that
        // is in the table but not registered as an item also yields EMPTY, which missingItems
        // reports.
        if (w == null || w.variant(rarity) == null) return ItemStack.EMPTY;
        Item item = BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse(id)).orElse(null);
        if (item == null) return ItemStack.EMPTY;
        ItemStack stack = new ItemStack(item);
        apply(stack, w, rarity);
        return stack;
    }

    /**
     * Réécrit les modificateurs d'attributs gérés de {@code stack} depuis la table et y inscrit rang,
     * GS et palier.
     */
    public static void apply(ItemStack stack, WeaponTable.Weapon w, int rarity) {
        WeaponTable.Variant v = w.variant(rarity);
        if (v == null) return;
        // Modifiers start from the item's default modifiers, not from the stack's current
        // component, so applying again at another rank replaces the managed stats instead of
        // adding to them.
        stack.set(DataComponents.ATTRIBUTE_MODIFIERS, build(w, v, stack.getItem().getDefaultAttributeModifiers(stack)));
        // The update keeps other custom-data keys and only overwrites the compound under KEY.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            CompoundTag g = new CompoundTag();
            g.putInt("r", rarity);
            g.putInt("gs", v.gs());
            g.putInt("t", w.tier());
            tag.put(KEY, g);
        });
    }

    private static net.minecraft.core.Holder<Attribute> holder(String id) {
        return BuiltInRegistries.ATTRIBUTE.getHolder(ResourceLocation.parse(id)).orElse(null);
    }

    private static void add(ItemAttributeModifiers.Builder b, String attr, String key, double value) {
        // A zero stat adds no modifier at all, and an attribute that is not registered, such as
        // one from a mod that is not loaded, is skipped without error.
        if (value == 0) return;
        var h = holder(attr);
        if (h == null) return;
        // Ids take the form foxdeathmod:weapon/<key>, added as a flat value and active only in the
        // main hand; build uses each key once, so ids never collide within one component.
        b.add(h, new AttributeModifier(ResourceLocation.fromNamespaceAndPath("foxdeathmod", "weapon/" + key),
                value, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND);
    }

    /** Base + bonus vanilla/autres mods + nos attributs, différenciés par type d'arme. */
    public static ItemAttributeModifiers build(WeaponTable.Weapon w, WeaponTable.Variant v, ItemAttributeModifiers defaults) {
        ItemAttributeModifiers.Builder b = ItemAttributeModifiers.builder();
        // 1) on garde tout SAUF nos attributs gérés et les attributs sans clé.
        for (ItemAttributeModifiers.Entry e : defaults.modifiers()) {
            // Attributes whose holder has no registry key cannot be matched against MANAGED_IDS,
            // so they are dropped as well.
            ResourceLocation id = e.attribute().unwrapKey().map(k -> k.location()).orElse(null);
            if (id == null || MANAGED_IDS.contains(id)) continue;
            b.add(e.attribute(), e.modifier(), e.slot());
        }
        // 2) mêlée vs distance : exclusifs. Une arme à distance reçoit ranged_weapon:damage, jamais
        // attack_damage ; réciproquement pour la mêlée.
        if (w.ranged()) {
            // Example: a ranged variant with rdmg 6 and pull 0 gives one ranged_damage modifier of
            // +6 and no pull_time modifier, and its dmg and spd are ignored even when set.
            add(b, "ranged_weapon:damage", "ranged_damage", v.rdmg());
            add(b, "ranged_weapon:pull_time", "pull_time", v.pull());
        } else {
            add(b, "minecraft:generic.attack_damage", "attack_damage", v.dmg());
            add(b, "minecraft:generic.attack_speed", "attack_speed", v.spd());
        }
        // 3) écoles magiques : quel que soit le type.
        add(b, "spell_power:fire", "fire", v.fire());
        add(b, "spell_power:frost", "frost", v.frost());
        add(b, "spell_power:arcane", "arcane", v.arcane());
        add(b, "spell_power:healing", "healing", v.heal());
        // showInTooltip=false sur TOUT : les modificateurs sont masqués dans l'infobulle.
        return b.build().withTooltip(false);
    }

    /** Stats de combat RPG, dans l'ordre d'affichage (dégâts puis bonus de puissance). */
    public static java.util.List<String> lines(WeaponTable.Weapon w, WeaponTable.Variant v) {
        // Melee weapons show total and rate rather than the dmg and spd used for modifiers, and
        // ranged ones show rdmg and charge rather than pull. Charge and rate lines are left out
        // when not positive, and spell lines when zero.
        java.util.List<String> out = new java.util.ArrayList<>();
        if (w.ranged()) {
            out.add(fmt(v.rdmg()) + " Dégâts à distance");
            if (v.charge() > 0) out.add(fmt(v.charge()) + " s de charge");
        } else {
            out.add(fmt(v.total()) + " Dégâts");
            if (v.rate() > 0) out.add(fmt(v.rate()) + " attaque/s");
        }
        if (v.fire() != 0) out.add("+" + fmt(v.fire()) + " Puissance de feu");
        if (v.frost() != 0) out.add("+" + fmt(v.frost()) + " Puissance de givre");
        if (v.arcane() != 0) out.add("+" + fmt(v.arcane()) + " Puissance des arcanes");
        if (v.heal() != 0) out.add("+" + fmt(v.heal()) + " Puissance de soin");
        return out;
    }

    private static String fmt(double x) {
        // Whole numbers print without decimals; others use two French decimals with trailing zeros
        // and then a dangling comma stripped: 7.0 gives 7, 1.5 gives 1,50 then 1,5, and 2.004
        // gives 2,00 then 2, then 2.
        return x == Math.rint(x) ? String.valueOf((long) x) : String.format(java.util.Locale.FRANCE, "%.2f", x).replaceAll("0+$", "").replaceAll(",$", "");
    }

    /** Infos de l'arme RPG portée, ou {@code null} si non-RPG (simple arme vanilla). */
    public static Info read(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        WeaponTable.Weapon w = WeaponTable.info(stack.getItem());
        if (w == null) return null; // pas une arme gérée (bâton vanilla/modé, épée d'un autre mod, …)
        CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
        if (custom == null || !custom.contains(KEY)) return null; // arme pas encore marquée
        CompoundTag g = custom.copyTag().getCompound(KEY);
        // A marker without r reads as rank 0; a rank with no variant in the table makes the stack
        // count as unmarked, which lets normalize reset it to the base rank.
        int r = g.getInt("r");
        if (w.variant(r) == null) return null;
        return new Info(w, r, g.getInt("gs"));
    }

    /** L'item est-il une arme gérée par la mécanique RPG ? */
    public static boolean isWeaponItem(ItemStack stack) {
        // Unlike read, this ignores the marker: any non-empty stack of a table item counts.
        return !stack.isEmpty() && WeaponTable.info(stack.getItem()) != null;
    }

    /**
     * Normalise l'arme : une arme de la table pas encore marquée passe au niveau de qualité de base.
     * Jamais appliqué à un item absent de la table. Renvoie {@code true} si l'arme a été modifiée.
     */
    public static boolean normalize(ItemStack stack) {
        // Only table items whose marker is missing or points to an unknown rank are touched; a
        // weapon with a valid marker keeps its rank.
        if (stack.isEmpty() || read(stack) != null) return false;
        WeaponTable.Weapon w = WeaponTable.info(stack.getItem());
        if (w == null) return false;
        // Example: an unmarked table weapon with variants -1, 0 and 1 becomes rank -1; without a
        // -1 variant it becomes rank 0.
        apply(stack, w, w.baseRarity());
        return true;
    }

    /** Null si le joueur a le droit de tenir l'arme, sinon la raison du refus. */
    public static String refusal(Player player, Info info) {
        // Checks run in order: an active class, that class id in the weapon's classes, then a
        // mastery tier for that class at least the weapon tier. The first failure's message is
        // returned. Example: weapon tier 3 with mastery 2 yields the T3-required message ending
        // with T2.
        PlayerClass cls = PlayerClass.active(player);
        if (cls == null) return "Équipe un livre de classe pour tenir cette arme.";
        if (!info.weapon().classes().contains(cls.id)) return "Arme réservée : " + classLabel(info.weapon()) + ".";
        int mastery = Mastery.tier(player, cls);
        if (info.weapon().tier() > mastery) {
            return "Maîtrise T" + info.weapon().tier() + " requise en " + cls.name + " (tu es T" + mastery + ").";
        }
        return null;
    }

    public static String classLabel(WeaponTable.Weapon w) {
        // Eight or more allowed classes are shown as all classes; otherwise names are joined with
        // slashes, and the raw id is used when PlayerClass.byId finds nothing.
        if (w.classes().size() >= 8) return "Toutes classes";
        StringBuilder sb = new StringBuilder();
        for (String id : w.classes()) {
            PlayerClass c = PlayerClass.byId(id);
            if (sb.length() > 0) sb.append(" / ");
            sb.append(c != null ? c.name : id);
        }
        return sb.toString();
    }

    /** Balaie l'inventaire d'un joueur : normalise les armes RPG et rend celles interdites à la main. */
    public static void enforce(ServerPlayer player) {
        Inventory inv = player.getInventory();
        // Normalization covers the main inventory list and the single offhand slot; armor slots
        // are not scanned.
        for (int i = 0; i < inv.items.size(); i++) normalize(inv.items.get(i));
        normalize(inv.offhand.get(0));
        // Hands are checked after normalization, so a weapon marked just above is already readable
        // by read here.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack held = player.getItemInHand(hand);
            Info info = read(held);
            if (info == null) continue;
            String why = refusal(player, info);
            if (why == null) continue;
            // The stack is copied before the hand is emptied, and the copy is what
            // GearRules.giveBack receives; the reason is then shown in red with the overlay flag
            // set, as an action-bar message rather than chat.
            ItemStack removed = held.copy();
            player.setItemInHand(hand, ItemStack.EMPTY);
            GearRules.giveBack(player, removed);
            player.displayClientMessage(Component.literal(why).withStyle(ChatFormatting.RED), true);
        }
    }

    /** GS de l'arme RPG tenue en main principale, 0 sinon. */
    public static int heldGs(Player player) {
        // Only the main hand counts; an offhand weapon or an unmarked one gives 0.
        Info info = read(player.getMainHandItem());
        return info == null ? 0 : info.gs();
    }
}
