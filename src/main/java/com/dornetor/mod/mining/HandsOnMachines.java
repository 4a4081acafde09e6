/*
 * Handles a player's hand on a machine, zone by zone. MachineZones.at resolves which part of the
 * model was hit, and use dispatches to collecting output, feeding fuel, cycling recipes or
 * depositing ingredients. Every answer is written as a note on the block entity. Recipe choice
 * follows what is already deposited: pool and depositedFits keep only the alloys that use every
 * deposited stack, and the rack switches the recipe to follow the held item while no work is
 * running. ingredients, clock, status and cap build the French sentences shown to the player.
 */
package com.dornetor.mod.mining;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** La machine répond à la main : chaque zone de son modèle a son geste, et ce
 *  qu'elle répond y nomme les objets du joueur. */
public final class HandsOnMachines {
    private HandsOnMachines() {}

    /** La phrase du moment, posée en note sur la machine. */
    private static void say(MachineBlockEntity be, String s) {
        // Each call replaces the previous note, so only the latest answer is shown.
        be.setNote(s);
    }

    /** Nom affiché de l'objet, en minuscules. */
    private static String low(ItemStack s) {
        return s.getHoverName().getString().toLowerCase(Locale.ROOT);
    }

    /** Les machines simples (et les générateurs) n'ont pas de recette à choisir :
     *  la recette se lit sur l'objet déposé. */
    public static boolean simple(Machine m) {
        // For these kinds, use skips selectedRecipe entirely and works with a null recipe.
        return m.kind == Machine.Kind.SIMPLE || m.kind == Machine.Kind.GENERATOR;
    }

    /* ─── Le pool réel : les recettes compatibles avec ce qui est déjà
     *  déposé ; toutes si rien n'est déposé ou si aucune ne convient. ───── */

    public static List<MachineRecipes.Alloy> pool(MachineBlockEntity be) {
        List<MachineRecipes.Alloy> all = MachineRecipes.alloys(be.machine());
        // With nothing deposited, every alloy is offered.
        if (be.inCount() == 0) return all;
        List<MachineRecipes.Alloy> l = new ArrayList<>();
        for (MachineRecipes.Alloy a : all)
            if (depositedFits(be, a)) l.add(a);
        // If nothing fits the current mix, the full list is returned instead, so recipe cycling
        // never faces an empty pool.
        return l.isEmpty() ? all : l;
    }

    private static boolean depositedFits(MachineBlockEntity be, MachineRecipes.Alloy a) {
        // An alloy fits only if every non-empty input slot holds an item it uses; an empty input
        // therefore fits every alloy.
        for (int i = 0; i < be.input.getContainerSize(); i++) {
            ItemStack s = be.input.getItem(i);
            if (!s.isEmpty() && !MachineZones.uses(a, s)) return false;
        }
        return true;
    }

    /** Un coup de main dans une zone. {@code true} = l'interaction est consommée,
     *  même pour ne rien faire d'autre que répondre ; {@code false} laisse passer le clic. */
    public static boolean use(MachineBlockEntity be, ServerPlayer p, InteractionHand hand, Vec3 hit) {
        Machine m = be.machine();
        MachineZones.Def z = MachineZones.at(m, be.getBlockPos(), be.facing(), hit);
        boolean sneak = p.isShiftKeyDown();
        ItemStack held = p.getItemInHand(hand);

        MachineRecipes.Alloy r = simple(m) ? null : be.selectedRecipe();
        // A recipe machine with no selected recipe returns false before any zone is handled, so
        // the click passes through to normal handling.
        if (r == null && !simple(m)) return false;     // aucune recette : rien à dire
        if (z == null) {           // hors zone : on donne l'état…
            if (sneak) return false;                   // …sauf accroupi, on laisse passer
            say(be, m.label + " · " + status(be, r));
            return true;
        }
        // Called only once a zone has been hit, before that zone's action runs.
        be.opened(p);

        switch (z.zone()) {
            case ROLL -> {         // la sortie : on récupère ce qui est prêt
                if (be.outCount() == 0) {
                    say(be, be.working() ? cap(m.verb) + " en cours : " + clock(be.remainingTicks())
                            : "Rien de prêt pour l'instant");
                    return true;
                }
                // `what` lists each stack with its own count and name. Taking 3 of one item and
                // then 1 of another reads "+3 a + 1 b".
                String what = "";
                for (ItemStack s : be.takeOutput()) {
                    what += (what.isEmpty() ? "" : " + ") + s.getCount() + " " + low(s);
                    // Whatever the inventory cannot hold is dropped at the player instead of being
                    // lost.
                    if (!p.getInventory().add(s)) p.drop(s, false);
                }
                p.level().playSound(null, be.getBlockPos(),
                        m.tailoring() ? SoundEvents.WOOL_PLACE : SoundEvents.ITEM_PICKUP,
                        SoundSource.BLOCKS, 0.8f, 1.1f);
                say(be, "+" + what);
            }
            case FUEL -> {         // le foyer boit du charbon
                // A fuel value of zero or less means the held item is not fuel; with an empty
                // hand, the current coal reserve is reported, pluralised above 1.
                if (MachineRecipes.fuelValue(held) <= 0) {
                    say(be, held.isEmpty()
                            ? "Charbon : " + be.fuelOps() + " opération" + (be.fuelOps() > 1 ? "s" : "") + " d'avance"
                            : "Ce n'est pas du charbon");
                    return true;
                }
                // Sneaking loads the whole held stack; otherwise one item.
                int n = sneak ? held.getCount() : 1;
                ItemStack put = held.split(n);
                ItemStack rest = be.fuelBox.addItem(put);
                // Whatever the fuel box refuses goes back into the hand, so k below is the number
                // actually accepted.
                if (!rest.isEmpty()) held.grow(rest.getCount());
                int k = n - rest.getCount();
                if (k == 0) { say(be, "Le foyer est plein"); return true; }
                p.level().playSound(null, be.getBlockPos(), SoundEvents.STONE_PLACE, SoundSource.BLOCKS, 0.6f, 0.8f);
                say(be, "+" + k + " charbon · " + be.fuelOps() + " opérations d'avance");
            }
            case HEDDLES -> {      // les lisses : on fait défiler les recettes
                if (r == null) { say(be, status(be, null)); return true; }
                // The recipe cannot change while work is running.
                if (be.working()) { say(be, "Attends la fin : " + clock(be.remainingTicks())); return true; }
                List<MachineRecipes.Alloy> pool = pool(be);
                int i = pool.indexOf(r);
                // floorMod wraps around the list. With 4 recipes at index 0, sneaking moves to
                // index 3, sneaking goes backwards. If the current recipe is not in the pool
                // (index -1), the choice jumps to index 0 in either direction.
                MachineRecipes.Alloy next = pool.get(Math.floorMod(i < 0 ? 0 : i + (sneak ? -1 : 1), pool.size()));
                be.selectRecipe(next);
                p.level().playSound(null, be.getBlockPos(), SoundEvents.WOODEN_TRAPDOOR_CLOSE,
                        SoundSource.BLOCKS, 0.6f, 1.4f);
                say(be, "Recette : " + next.name() + " (" + ingredients(next) + " → " + next.count() + ")");
            }
            case RACK -> {         // le râtelier : on dépose ou reprend les ingrédients
                if (held.isEmpty()) {
                    if (!sneak) {
                        say(be, be.inCount() > 0
                                ? "Accroupi, main vide : reprendre ce qui est déposé"
                                : "Prends en main ce qu'il faut déposer");
                        return true;
                    }
                    // Sneaking with an empty hand takes back all deposited input, with overflow
                    // dropped as for output.
                    int n = 0;
                    for (ItemStack s : be.takeInput()) {
                        n += s.getCount();
                        if (!p.getInventory().add(s)) p.drop(s, false);
                    }
                    say(be, n > 0 ? "Repris : " + n : "Rien de déposé");
                    return true;
                }
                // Simple machines have no selected recipe, so the held item is accepted only if it
                // has a simple recipe of its own.
                if (r == null) {
                    // à la main : la recette se lit sur ce que l'on tient
                    if (MachineRecipes.simpleFor(m, held) == null) { say(be, "Cet objet ne sert pas ici"); return true; }
                } else {
                    // la recette suit l'objet en main, pourvu qu'elle s'accorde
                    // avec ce qui est déjà déposé
                    MachineRecipes.Alloy want = MachineZones.uses(r, held) ? r : null;
                    // The current recipe is kept if it uses the held item; otherwise the first
                    // alloy that uses it and fits what is deposited is chosen.
                    if (want == null)
                        for (MachineRecipes.Alloy a : MachineRecipes.alloys(m))
                            if (MachineZones.uses(a, held) && depositedFits(be, a)) { want = a; break; }
                    if (want == null) {
                        // aucune recette ne convient : objet inutile ici, ou mauvais mélange
                        boolean any = MachineRecipes.alloys(m).stream().anyMatch(a -> MachineZones.uses(a, held));
                        // `any` separates an item that some recipe uses, which clashes with the
                        // deposit, from one no recipe here uses.
                        say(be, any
                                ? "Ça ne va pas avec ce qui est déposé (accroupi, main vide : reprendre)"
                                : "Cet objet ne sert pas ici (vise "
                                        + MachineZones.label(m, MachineZones.Zone.HEDDLES).toLowerCase(Locale.ROOT)
                                        + " pour voir les recettes)");
                        return true;
                    }
                    if (want != r) {
                        // Switching to another recipe is refused while work is running, and
                        // nothing is deposited.
                        if (be.working()) { say(be, "En cours : " + r.name().toLowerCase(Locale.ROOT) + ". Attends la fin pour changer."); return true; }
                        be.selectRecipe(want);
                        r = want;
                    }
                }
                int cap = MachineZones.capacity(m);
                int have = be.inCount();
                if (have >= cap) { say(be, "C'est plein (" + cap + ")"); return true; }
                // The amount is capped by the free space. With capacity 8, 6 already deposited and
                // a sneak with 16 held, n is 2.
                int n = Math.min(sneak ? held.getCount() : 1, cap - have);
                ItemStack put = held.split(n);
                ItemStack rest = be.input.addItem(put);
                // The input's refusal goes back into the hand, just as with fuel.
                if (!rest.isEmpty()) held.grow(rest.getCount());
                p.level().playSound(null, be.getBlockPos(),
                        m == Machine.WEAVING_LOOM || m == Machine.SPINNING_WHEEL
                                ? SoundEvents.WOOL_HIT : SoundEvents.ITEM_FRAME_ADD_ITEM,
                        SoundSource.BLOCKS, 0.7f, 1.2f);
                int k = n - rest.getCount();
                // If put has been emptied, the held stack supplies the item name.
                say(be, k + " " + low(put.isEmpty() ? held : put) + " déposé" + (k > 1 ? "s" : "")
                        + " · " + be.inCount() + " / " + cap
                        + (r != null ? " · " + r.name().toLowerCase(Locale.ROOT) : ""));
            }
            // Any other zone only reports the machine's status.
            default -> say(be, status(be, r));   // autres zones : l'état de la machine
        }
        return true;
    }

    /* ─── Langage de la machine ─────────────────────────────────────────── */

    public static String ingredients(MachineRecipes.Alloy r) {
        // Builds a list such as "2 a + 1 b + 1 extra". The extra ingredients from more() always
        // count as one each.
        StringBuilder sb = new StringBuilder(r.countA() + " " + low(new ItemStack(r.a().get())));
        if (r.b() != null)
            sb.append(" + ").append(r.countB()).append(" ").append(low(new ItemStack(r.b().get())));
        for (Supplier<Item> x : r.more())
            sb.append(" + 1 ").append(low(new ItemStack(x.get())));
        return sb.toString();
    }

    public static String clock(int ticks) {
        // Rounds up to whole seconds at 20 ticks per second. 21 ticks gives 2 s, shown as "0:02";
        // 1250 ticks gives 63 s, shown as "1:03".
        int s = (ticks + 19) / 20;
        return (s / 60) + ":" + String.format("%02d", s % 60);
    }

    /** Une phrase sur l'état, dans ses mots à elle. */
    public static String status(MachineBlockEntity be, MachineRecipes.Alloy r) {
        // Checks run in order: generator fuel, running work, the stored status, lack of coal, then
        // ingredients, reporting only the first shortage found.
        Machine m = be.machine();
        if (m.kind == Machine.Kind.GENERATOR)
            return be.fuelOps() > 0 ? "charbon : " + be.fuelOps() + " d'avance" : "plus de charbon";
        if (be.working()) return m.verb.toLowerCase(Locale.ROOT) + " : " + clock(be.remainingTicks()) + " restant";
        if (!be.status().isEmpty()) return be.status();
        // The coal check applies only to fuel machines that are neither heated nor electric.
        if (m.fuel && !m.heated() && be.fuelOps() == 0 && !be.isElectric()) return "plus de charbon";
        if (r == null) return be.inCount() == 0 ? "en attente de " + MachineZones.noun(m) + "s" : "prêt";
        // b stays 0 when the recipe has no second ingredient, so only a matters then.
        int a = be.count(r.a().get()), b = r.b() == null ? 0 : be.count(r.b().get());
        if (a == 0 && b == 0) return "en attente de " + MachineZones.noun(m) + "s";
        if (a < r.countA()) return "il manque " + (r.countA() - a) + " " + low(new ItemStack(r.a().get()));
        if (r.b() != null && b < r.countB()) return "il manque " + (r.countB() - b) + " " + low(new ItemStack(r.b().get()));
        for (Supplier<Item> x : r.more())
            if (be.count(x.get()) < 1) return "il manque 1 " + low(new ItemStack(x.get()));
        return "prêt";
    }

    public static String cap(String s) {
        // Upper-cases the first letter and lower-cases the rest, so "FORGER" becomes "Forger".
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1).toLowerCase(Locale.ROOT);
    }
}
