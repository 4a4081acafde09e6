/*
 * Maps each machine to the named zones a player can aim at when working it by hand, and resolves a
 * hit on a placed machine to the zone it falls in. Each zone is one or more axis-aligned boxes in
 * the model's pixel frame, and every lookup (label, handsOn, at) reads the ZONES table, which is
 * built once from three fixed-size maps merged into an EnumMap. A hit point goes from world space
 * to block-relative space, then through MachineSpots.toModel into the model frame, where it is
 * tested against the boxes. worldBoxes takes the reverse path through MachineSpots.toWorld. The
 * other helpers give per-machine values for prompts and the reserve.
 */
package com.dornetor.mod.mining;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Les zones manipulables des machines en mode « mains ». Chaque zone porte un nom
 * et une ou plusieurs boîtes, dans le repère du modèle partagé avec
 * {@link MachineSpots}.
 */
public final class MachineZones {

    private MachineZones() {
    }

    /** Rôle d'un élément manipulable. */
    public enum Zone { RACK, HEDDLES, ROLL, FUEL, BODY }

    /** Une zone : son rôle, son nom affiché et ses boîtes. */
    public record Def(Zone zone, String label, List<float[]> boxes) {
    }

    /**
     * Wraps the varargs boxes with List.of, so each Def's box list is fixed; a zone given no boxes
     * gets an empty list, and at can never return it.
     */
    private static Def def(Zone zone, String label, float[]... boxes) {
        return new Def(zone, label, List.of(boxes));
    }

    /**
     * Packs a box as six floats, with the minimum corner first (x0, y0, z0) and the maximum corner
     * after (x1, y1, z1); at treats indices 0–2 as lower bounds and 3–5 as upper bounds, so a box
     * written with the larger corner first would never contain any point.
     */
    private static float[] box(float x0, float y0, float z0, float x1, float y1, float z1) {
        return new float[] {x0, y0, z0, x1, y1, z1};
    }

    /** Les zones de chaque machine, dans l'ordre où on les teste. Réparties en
     * plusieurs maps fusionnées, {@code Map.of} s'arrêtant à dix entrées. */
    private static final Map<Machine, List<Def>> ZONES = merge(Map.of(
            Machine.WEAVING_LOOM, List.of(
                    def(Zone.ROLL, "Rouleau de toile",
                            box(-12.5F, 8.5F, -11.5F, 12.5F, 15.8F, -4.2F)),
                    def(Zone.HEDDLES, "Lames",
                            box(-11.5F, 12.5F, -0.5F, 11.5F, 25.5F, 6.0F)),
                    def(Zone.RACK, "Râtelier à bobines",
                            box(-13.0F, 9.0F, 6.5F, 16.5F, 19.0F, 15.0F),
                            box(11.5F, 2.0F, 9.5F, 16.5F, 11.5F, 14.5F))),
            Machine.SPINNING_WHEEL, List.of(
                    def(Zone.RACK, "Quenouille",
                            box(-11.5F, 10.0F, 1.5F, -4.5F, 27.0F, 8.0F)),
                    def(Zone.HEDDLES, "Roue",
                            box(3.0F, 8.0F, -5.0F, 7.0F, 26.5F, 13.0F)),
                    def(Zone.ROLL, "Panier de bobines",
                            box(-14.5F, 2.0F, -15.5F, -4.5F, 8.5F, -7.5F))),
            Machine.ARCANE_INFUSER, List.of(
                    def(Zone.RACK, "Vasque",
                            box(-9.0F, 14.0F, -9.0F, 9.0F, 19.5F, 9.0F)),
                    def(Zone.HEDDLES, "Lutrin",
                            box(8.0F, 3.0F, -8.0F, 15.0F, 15.0F, -2.0F)),
                    def(Zone.ROLL, "Plateau",
                            box(-14.5F, 3.0F, -15.5F, -5.5F, 7.0F, -9.5F))),
            Machine.TEXTILE_PRESS, List.of(
                    def(Zone.RACK, "Table de la presse",
                            box(-11.0F, 7.0F, -9.0F, 11.0F, 18.0F, 9.0F)),
                    def(Zone.HEDDLES, "Volant",
                            box(-9.5F, 35.0F, -8.5F, 9.5F, 39.5F, 8.5F)),
                    def(Zone.ROLL, "Étoffes renforcées",
                            box(-15.5F, 3.0F, -15.5F, -6.5F, 11.5F, -7.5F),
                            box(6.5F, 3.0F, -15.5F, 15.5F, 10.5F, -7.5F))),
            Machine.ELECTRIC_WEAVER, List.of(
                    def(Zone.RACK, "Rouleau de fils",
                            box(-12.5F, 10.0F, 5.5F, 12.5F, 16.5F, 12.5F)),
                    def(Zone.HEDDLES, "Pupitre",
                            box(7.5F, 3.0F, -15.5F, 15.5F, 15.5F, -10.5F)),
                    def(Zone.ROLL, "Rouleau de toile",
                            box(-12.5F, 8.0F, -10.0F, 12.5F, 14.5F, -3.5F),
                            box(-15.5F, 3.0F, -15.5F, -6.5F, 7.5F, -8.5F))),
            Machine.DRYING_RACK, List.of(
                    def(Zone.RACK, "Peaux brutes",
                            box(-14.5F, 2.0F, -15.5F, -4.5F, 7.0F, -8.5F)),
                    def(Zone.HEDDLES, "Brasero",
                            box(-4.5F, 2.0F, -2.5F, 4.5F, 12.5F, 6.5F)),
                    def(Zone.ROLL, "Peaux séchées",
                            box(-13.5F, 11.5F, -6.5F, 12.5F, 26.0F, -4.0F),
                            box(9.5F, 2.0F, -15.5F, 15.5F, 9.5F, -9.5F))),
            Machine.TANNING_VAT, List.of(
                    def(Zone.RACK, "Cuve",
                            box(-12.0F, 13.0F, -8.0F, 10.0F, 17.5F, 14.0F)),
                    def(Zone.HEDDLES, "Écorces",
                            box(5.5F, 2.0F, -15.5F, 14.5F, 7.0F, -8.5F)),
                    def(Zone.ROLL, "Égouttoir",
                            box(-15.5F, 2.0F, -15.5F, -4.5F, 7.5F, -8.5F))),
            Machine.CURRYING_PRESS, List.of(
                    def(Zone.RACK, "Cuirs à corroyer",
                            box(-15.5F, 3.0F, 10.5F, -6.5F, 11.5F, 15.5F),
                            box(6.5F, 3.0F, 10.5F, 15.5F, 10.5F, 15.5F)),
                    def(Zone.HEDDLES, "Manivelle",
                            box(13.5F, 11.5F, -6.5F, 17.0F, 26.5F, 6.5F)),
                    def(Zone.ROLL, "Cuir corroyé",
                            box(-7.5F, 3.0F, -15.5F, 7.5F, 6.5F, -9.5F))),
            Machine.LAMINATION_PRESS, List.of(
                    def(Zone.RACK, "Plateau de la presse",
                            box(-9.0F, 9.0F, -7.0F, 9.0F, 25.0F, 7.0F)),
                    def(Zone.HEDDLES, "Armoire à voyants",
                            box(11.5F, 3.0F, -6.5F, 16.5F, 25.5F, 6.5F)),
                    def(Zone.ROLL, "Plaques stratifiées",
                            box(-15.5F, 3.0F, -15.5F, -6.5F, 8.5F, -8.5F),
                            box(6.5F, 3.0F, -15.5F, 14.5F, 7.5F, -9.5F)))),
            Map.of(
            Machine.CONVERTER, List.of(
                    def(Zone.ROLL, "Moule",
                            box(-7.5F, 2.5F, -17.5F, 7.5F, 6.0F, -11.5F)),
                    def(Zone.HEDDLES, "Lance à oxygène",
                            box(-2.5F, 28.0F, -1.5F, 2.5F, 47.5F, 14.5F)),
                    def(Zone.RACK, "Cornue",
                            box(-9.0F, 5.0F, -9.0F, 9.0F, 28.0F, 9.0F))),
            Machine.QUENCH_TANK, List.of(
                    def(Zone.ROLL, "Seau et pinces",
                            box(10.5F, 3.0F, -14.5F, 15.5F, 7.5F, -0.5F)),
                    def(Zone.HEDDLES, "Potence",
                            box(-4.5F, 30.0F, 8.0F, 14.5F, 37.0F, 11.5F),
                            box(10.5F, 18.0F, 7.5F, 14.5F, 37.0F, 11.5F)),
                    def(Zone.RACK, "Bac",
                            box(-14.5F, 5.0F, -12.5F, 10.5F, 18.0F, 12.5F))),
            Machine.ELECTROLYZER, List.of(
                    def(Zone.ROLL, "Plateau",
                            box(-8.5F, 3.0F, -15.5F, 8.5F, 6.5F, -7.5F)),
                    def(Zone.HEDDLES, "Barre de cuivre",
                            box(-14.5F, 33.0F, 0.0F, 14.5F, 38.5F, 4.0F)),
                    def(Zone.RACK, "Cuves",
                            box(-13.5F, 12.5F, -5.0F, 13.5F, 26.5F, 9.0F))),
            Machine.INCUBATOR, List.of(
                    def(Zone.ROLL, "Tiroir à graines",
                            box(-9.0F, 4.5F, -15.0F, 9.0F, 12.5F, -12.0F)),
                    def(Zone.HEDDLES, "Lanterne",
                            box(12.4F, 19.4F, -2.8F, 16.0F, 31.0F, 5.5F)),
                    def(Zone.RACK, "Vitrine",
                            box(-11.5F, 15.5F, -10.5F, 11.5F, 29.0F, 10.5F))),
            Machine.GREENHOUSE, List.of(
                    def(Zone.ROLL, "Arrosoir",
                            box(6.5F, 3.5F, -13.0F, 14.5F, 8.5F, -8.5F)),
                    def(Zone.HEDDLES, "Lucarne",
                            box(-14.0F, 22.0F, -6.0F, -4.0F, 29.5F, 5.0F)),
                    def(Zone.RACK, "Jarre",
                            box(-8.0F, 3.5F, -15.5F, 8.0F, 25.0F, 9.5F))),
            Machine.PREPARER, List.of(
                    def(Zone.ROLL, "Bocal d'extrait",
                            box(5.5F, 14.0F, 1.5F, 12.7F, 23.5F, 7.5F),
                            box(-15.0F, 2.0F, -15.0F, -6.0F, 8.0F, -10.0F)),
                    def(Zone.HEDDLES, "Bottes d'herbes",
                            box(-14.0F, 19.0F, 6.0F, 14.0F, 28.0F, 8.5F)),
                    def(Zone.RACK, "Mortier et planche",
                            box(-10.0F, 14.0F, -7.5F, 8.0F, 18.0F, 1.0F))),
            Machine.ALEMBIC, List.of(
                    def(Zone.ROLL, "Fioles",
                            box(2.0F, 2.0F, -15.5F, 14.5F, 8.5F, -8.5F)),
                    def(Zone.HEDDLES, "Serpentin",
                            box(0.5F, 2.0F, -6.0F, 14.0F, 20.0F, 8.0F)),
                    def(Zone.RACK, "Chaudière",
                            box(-13.0F, 10.0F, -6.0F, 0.0F, 24.0F, 7.0F))),
            Machine.FLASK_MIXER, List.of(
                    def(Zone.ROLL, "Râtelier de flasques",
                            box(6.5F, 13.0F, -13.5F, 14.5F, 18.5F, -9.0F)),
                    def(Zone.HEDDLES, "Manivelle",
                            box(12.5F, 3.0F, -4.0F, 16.0F, 14.5F, 4.0F)),
                    def(Zone.RACK, "Ballons d'essences",
                            box(-11.5F, 13.0F, 1.5F, 11.5F, 24.5F, 8.5F))),
            Machine.ATHANOR, List.of(
                    def(Zone.ROLL, "Étagère de bouteilles",
                            box(-16.0F, 3.0F, -16.0F, -6.0F, 12.5F, -10.0F)),
                    def(Zone.HEDDLES, "Hublot",
                            box(-4.0F, 13.0F, -9.5F, 4.0F, 22.0F, -7.5F)),
                    def(Zone.RACK, "Entonnoirs",
                            box(-13.3F, 18.0F, 3.75F, -8.3F, 23.5F, 8.75F),
                            box(-13.3F, 18.0F, -8.75F, -8.3F, 23.5F, -3.75F),
                            box(-2.5F, 18.0F, 10.0F, 2.5F, 23.5F, 15.0F),
                            box(8.3F, 18.0F, 3.75F, 13.3F, 23.5F, 8.75F),
                            box(8.3F, 18.0F, -8.75F, 13.3F, 23.5F, -3.75F))),
            Machine.WOOD_KILN, List.of(
                    def(Zone.ROLL, "Pile de planches",
                            box(-6.5F, 2.0F, -16.5F, 3.5F, 6.5F, -12.5F)),
                    def(Zone.HEDDLES, "Thermomètre",
                            box(9.5F, 11.5F, -14.0F, 11.5F, 18.5F, -12.5F)),
                    def(Zone.RACK, "Rayonnages",
                            box(-12.5F, 9.0F, -13.0F, 12.5F, 24.5F, 12.0F)))),
            Map.of(
            Machine.CRUSHER, List.of(
                    def(Zone.ROLL, "Bac de réception",
                            box(-7.5F, 4.0F, -20.5F, 7.5F, 9.5F, -13.5F)),
                    def(Zone.RACK, "Trémie",
                            box(-9.5F, 23.0F, -9.5F, 9.5F, 32.5F, 9.5F))),
            Machine.SMELTER, List.of(
                    def(Zone.ROLL, "Plateau de lingots",
                            box(-14.5F, 3.0F, -16.5F, -3.5F, 6.5F, -11.0F)),
                    def(Zone.FUEL, "Seau de charbon",
                            box(6.5F, 3.0F, -16.5F, 13.5F, 9.5F, -10.5F)),
                    def(Zone.RACK, "Gueule du four",
                            box(-8.0F, 3.0F, -12.0F, 8.0F, 17.0F, -9.5F))),
            Machine.ALLOY_FURNACE, List.of(
                    def(Zone.ROLL, "Moule à lingots",
                            box(-6.5F, 3.0F, -16.5F, 6.5F, 6.5F, -10.5F)),
                    def(Zone.HEDDLES, "Soufflet",
                            box(13.5F, 5.5F, -2.5F, 16.5F, 12.5F, 14.5F)),
                    def(Zone.FUEL, "Gueule",
                            box(-6.0F, 3.5F, -10.5F, 6.0F, 14.0F, -9.0F),
                            box(-12.5F, 3.0F, 11.5F, -3.5F, 8.5F, 15.5F)),
                    def(Zone.RACK, "Creusets",
                            box(-14.5F, 22.5F, -3.0F, -5.5F, 31.0F, 7.0F),
                            box(5.5F, 22.5F, -3.0F, 14.5F, 31.0F, 7.0F))),
            Machine.BLAST_FURNACE, List.of(
                    def(Zone.ROLL, "Moules",
                            box(-8.5F, 2.5F, -22.5F, 8.5F, 6.0F, -14.0F)),
                    def(Zone.HEDDLES, "Regard",
                            box(-3.5F, 24.5F, -12.5F, 3.5F, 29.5F, -10.5F)),
                    def(Zone.FUEL, "Tuyères",
                            box(-3.5F, 8.0F, 12.5F, 3.5F, 24.5F, 15.5F),
                            box(-15.5F, 8.0F, -3.5F, -12.5F, 24.5F, 3.5F),
                            box(12.5F, 8.0F, -3.5F, 15.5F, 24.5F, 3.5F)),
                    def(Zone.RACK, "Gueulard",
                            box(-12.5F, 46.0F, -12.5F, 12.5F, 52.0F, 12.5F))),
            Machine.FORGE, List.of(
                    def(Zone.ROLL, "Étagère de sortie",
                            box(-6.5F, 3.0F, -17.5F, 8.5F, 6.5F, -12.0F)),
                    def(Zone.HEDDLES, "Marteau",
                            box(3.5F, 17.0F, -11.0F, 15.5F, 22.5F, -7.0F)),
                    def(Zone.FUEL, "Foyer",
                            box(-15.5F, 3.0F, -4.5F, 1.5F, 20.0F, 15.5F)),
                    def(Zone.RACK, "Enclume",
                            box(2.5F, 8.5F, -13.5F, 14.5F, 17.5F, -3.5F))),
            Machine.COAL_GENERATOR, List.of(
                    def(Zone.FUEL, "Foyer",
                            box(-9.5F, 3.0F, -13.5F, 3.5F, 13.5F, -11.5F),
                            box(-14.5F, 3.0F, -15.5F, -7.5F, 7.0F, -11.5F))),
            Machine.SAWMILL, List.of(
                    def(Zone.ROLL, "Planches débitées",
                            box(-15.5F, 2.0F, -16.5F, 15.5F, 7.5F, -12.5F)),
                    def(Zone.HEDDLES, "Volant",
                            box(13.5F, 2.0F, -5.0F, 16.5F, 12.0F, 5.0F)),
                    def(Zone.RACK, "Chariot",
                            box(-11.5F, 14.0F, -10.5F, -2.5F, 22.5F, 10.5F)))));

    /** Réunit plusieurs maps de zones en une seule. */
    @SafeVarargs
    private static Map<Machine, List<Def>> merge(Map<Machine, List<Def>>... maps) {
        // EnumMap keeps entries in Machine declaration order with array-backed lookups; each
        // Map.of input already rejects a repeated key within itself, but a machine repeated across
        // two groups is not rejected here, since putAll lets the later group win.
        Map<Machine, List<Def>> all = new EnumMap<>(Machine.class);
        // Groups are applied in argument order; as shown, the three groups hold nine, ten and
        // seven machines with no overlap, so all twenty-six end up in the table.
        for (Map<Machine, List<Def>> group : maps) all.putAll(group);
        // The returned map is mutable, but it is only reachable through the private ZONES field
        // and nothing here writes to it after construction.
        return all;
    }

    /** Nom de la première zone déclarée avec ce rôle, ou une chaîne vide. */
    public static String label(Machine machine, Zone zone) {
        // A machine absent from ZONES yields an empty list, so the loop falls through to the empty
        // result instead of failing on null; for example, label(CRUSHER, HEDDLES) gives an empty
        // string because the crusher declares only ROLL and RACK.
        for (Def def : ZONES.getOrDefault(machine, List.of())) {
            // Only the first def with the role counts, so if a machine listed a role twice, the
            // later label would never be shown.
            if (def.zone() == zone) return def.label();
        }
        return "";
    }

    /** Capacité de la réserve : 16 pour le métier à tisser, 64 pour les machines
     * simples, sinon quatre fois le plus gros lot des recettes (au moins 16). */
    public static int capacity(Machine machine) {
        // The loom is checked before the simple-machine test, so it gets 16 whatever
        // HandsOnMachines.simple says about it.
        if (machine == Machine.WEAVING_LOOM) return 16;
        // For every other machine, the simple test wins over the recipe scan, giving a flat 64
        // regardless of recipe sizes.
        if (HandsOnMachines.simple(machine)) return 64;
        // Starting at 4 puts a floor under the batch size, so a machine with no recipes, or only
        // small ones, ends at 4 × 4 = 16.
        int max = 4;
        for (MachineRecipes.Alloy recipe : MachineRecipes.alloys(machine)) {
            // A batch counts both inputs, the second only when b is present; items from more() are
            // not added. Example: countA 3 with countB 2 gives 5, so the capacity becomes 5 × 4 =
            // 20, while a lone countA 2 leaves max at 4.
            max = Math.max(max, recipe.countA() + (recipe.b() == null ? 0 : recipe.countB()));
        }
        // With the floor of 4 the result is at least 16; a largest batch of 7 gives 28.
        return Math.max(16, max * 4);
    }

    /** Un objet est-il un ingrédient de cette recette ? */
    public static boolean uses(MachineRecipes.Alloy recipe, ItemStack stack) {
        // Tests the primary input, then the optional second one guarded by its null check, then
        // each extra ingredient from more(); the first match returns true at once.
        if (stack.is(recipe.a().get()) || (recipe.b() != null && stack.is(recipe.b().get()))) return true;
        // Each supplier is called at test time, so the item it yields is looked up on every call
        // rather than stored in the recipe.
        for (Supplier<Item> s : recipe.more()) {
            if (stack.is(s.get())) return true;
        }
        return false;
    }

    /** Le nom de la matière que l'on met dans la machine, pour les invites. */
    public static String noun(Machine machine) {
        // Only the loom, the spinning wheel and the crusher get a specific word; every other
        // machine, including ones without zones, falls back to the generic "matière".
        return machine == Machine.WEAVING_LOOM ? "bobine"
                : machine == Machine.SPINNING_WHEEL ? "fibre"
                : machine == Machine.CRUSHER ? "minerai" : "matière";
    }

    /** La machine a des zones et ne passe pas par le panneau holographique. */
    public static boolean handsOn(Machine machine) {
        // Both conditions must hold: a machine with zones that HoloPanel.uses claims is handled
        // through the panel and gets no hands-on zones, and a machine missing from ZONES is never
        // hands-on.
        return ZONES.containsKey(machine) && !HoloPanel.uses(machine);
    }

    /** La zone visée sur une machine posée, ou null. */
    public static Def at(Machine machine, BlockPos main, Direction facing, Vec3 hit) {
        // Going through handsOn means panel machines return null here even though their boxes are
        // present in ZONES.
        List<Def> defs = handsOn(machine) ? ZONES.get(machine) : null;
        if (defs == null) return null;
        // Subtracting the main block's integer corner turns the world hit into a position relative
        // to that block, which is what MachineSpots.toModel takes together with the facing.
        Vec3 local = hit.subtract(main.getX(), main.getY(), main.getZ());
        // point holds model-frame x, y, z at indices 0–2, in the same units as the box literals,
        // so the boxes need no per-facing copies.
        float[] point = MachineSpots.toModel(facing, local);
        // Une marge d'un pixel autour de chaque boîte, sur les trois axes.
        for (Def def : defs) {
            // Zones are tried in list order, and each zone's boxes in their order, returning the
            // first containing box, so overlaps are resolved by declaration order. On the loom,
            // the point (0, 15, 6.2) lies in the heddles box (z up to 6.0 + 1) and also in the
            // rack's first box (z from 6.5 − 1); HEDDLES wins because it is listed first.
            for (float[] box : def.boxes()) {
                // Bounds are inclusive and widened by one unit on each side, so a box spanning x 0
                // to 2 accepts x from −1 to 3; zones less than two units apart therefore overlap
                // for picking.
                if (point[0] >= box[0] - 1 && point[0] <= box[3] + 1
                        && point[1] >= box[1] - 1 && point[1] <= box[4] + 1
                        && point[2] >= box[2] - 1 && point[2] <= box[5] + 1) {
                    return def;
                }
            }
        }
        // Reached when the point is outside every widened box, so a hit on a part of the model
        // that no zone covers selects nothing.
        return null;
    }

    /** Les boîtes d'une zone, en coordonnées du monde. */
    public static List<AABB> worldBoxes(Def def, BlockPos main, Direction facing) {
        // Each box becomes one AABB by sending its two corners separately through
        // MachineSpots.toWorld; the one-unit pick margin used by at is not added, so the world box
        // is slightly tighter than the area that selects it.
        return def.boxes().stream().map(box -> {
            Vec3 a = MachineSpots.toWorld(main, facing, new float[] {box[0], box[1], box[2]});
            Vec3 b = MachineSpots.toWorld(main, facing, new float[] {box[3], box[4], box[5]});
            // AABB takes the per-axis minimum and maximum of the two corners, so a facing that
            // makes the first corner the larger one after rotation still yields a valid box.
            return new AABB(a, b);
        }).toList();
    }
}
