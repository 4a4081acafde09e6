/*
 * Turns NeoForge world events into progress calls on the quest engine, one objective kind per
 * handler, each carrying a predicate that tests the event's block, item or entity against an
 * objective's definition. Every handler first checks that the event comes from a ServerPlayer and
 * that a story server is running. Placing and breaking share one static set of placed positions,
 * so a block a player placed is not credited when it is broken, unless it is a ripe crop.
 * Breaking also needs crops with an "age" property to be at their highest stage, and custom nodes
 * report separately through onNodeHarvest.
 */
package com.dornetor.mod.story.server;

import com.google.gson.JsonObject;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PotionItem;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.neoforge.event.entity.living.AnimalTameEvent;
import net.neoforged.neoforge.event.entity.living.BabyEntitySpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.ItemFishedEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Événements monde joués comme objectifs de briefing :
 * <ul>
 *   <li>{@code place} : le joueur pose le bloc (position mémorisée pour ne pas le
 *       re-créditer au minage) ;</li>
 *   <li>{@code break} : cassage d'un bloc naturel <b>mûr</b> (les crops pas
 *       entièrement poussés ne comptent pas) ;
 *       les blocs posés par le joueur ne comptent pas, sauf les crops mûrs ;</li>
 *   <li>{@code fish} : pêche réussie ;</li>
 *   <li>{@code breed} / {@code tame} : animaux ;</li>
 *   <li>{@code craft} / {@code smelt} : crafts et fonte ;</li>
 *   <li>{@code consume} : nourriture ou potion bue.</li>
 * </ul>
 * (Le casse des nœuds maison passe par {@link StoryTriggers#onNodeHarvest}.)
 */
public final class StoryTriggers {
    /** Mémoire bornée des positions posées (anti re-crédit au minage). */
    private static final int PLACED_MEMORY = 50_000;
    /**
     * The set is shared by all players and keyed by dimension and coordinates, not by player. Its
     * insertion order lets the oldest entry be evicted first.
     */
    private static final Set<String> PLACED = new LinkedHashSet<>();

    private StoryTriggers() {}

    /**
     * Returns null when no story server is running; every handler returns early in that case.
     */
    private static QuestEngine quests() {
        StoryServer s = StoryServer.get();
        return s == null ? null : s.quests();
    }

    private static String key(ServerPlayer p, BlockPos pos) {
        // For example, a position in the overworld gives "minecraft:overworld:10:64:-3"; only the
        // player's current level is taken from p.
        return p.level().dimension().location() + ":" + pos.getX() + ":" + pos.getY() + ":" + pos.getZ();
    }

    public static void onPlace(BlockEvent.EntityPlaceEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || quests() == null) return;
        PLACED.add(key(p, e.getPos()));
        // When the limit is passed, exactly one entry, the oldest placement, is removed. Breaking
        // that older block is then credited again.
        if (PLACED.size() > PLACED_MEMORY) {
            Iterator<String> it = PLACED.iterator();
            it.next();
            it.remove();
        }
        BlockState st = e.getPlacedBlock();
        quests().progress(p, "place", def -> StoryItems.blockMatches(J.str(def, "block"), st), 1);
    }

    public static void onBreak(BlockEvent.BreakEvent e) {
        if (!(e.getPlayer() instanceof ServerPlayer p) || quests() == null) return;
        BlockState st = e.getState();
        // remove both tests and clears the mark, so a block placed again later at the same spot
        // has to be recorded again by onPlace.
        // posé par le joueur (hors crop) : pas de récolte
        if (PLACED.remove(key(p, e.getPos())) && age(st) == null) return;
        if (!ripe(st)) return; // crop pas mûr : le fruit n'est pas encore là
        quests().progress(p, "break", def -> StoryItems.blockMatches(J.str(def, "block"), st), 1);
    }

    /** Bloc naturel mûr : pas de propriété « age » (stades) ou âge au maximum. */
    private static boolean ripe(BlockState st) {
        // Only the first integer property named "age" is checked, and its highest possible value
        // counts as ripe. For example, with ages 0 to 7 only 7 is credited. Blocks with no such
        // property always count.
        IntegerProperty ip = age(st);
        if (ip == null) return true;
        int max = ip.getPossibleValues().stream()
                .mapToInt(Integer::intValue).max().orElse(0);
        return st.getValue(ip) >= max;
    }

    /** La première propriété entière « age » du bloc, ou null. */
    private static IntegerProperty age(BlockState st) {
        for (Property<?> prop : st.getProperties())
            if (prop instanceof IntegerProperty ip && "age".equals(ip.getName())) return ip;
        return null;
    }

    /** Casse / cueillette d'un nœud maison. */
    public static void onNodeHarvest(ServerPlayer p, String id, int amount) {
        if (quests() == null) return;
        // Node ids are plain keys, so the objective's "block" value is matched without tag
        // support, and the caller's amount is credited as is.
        quests().progress(p, "break", def -> StoryItems.keyMatches(J.str(def, "block"), id), amount);
    }

    public static void onFish(ItemFishedEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || quests() == null) return;
        // Each caught stack makes its own progress call credited with that stack's count, so one
        // catch with several drops can advance several objectives.
        for (ItemStack s : e.getDrops())
            quests().progress(p, "fish", def -> StoryItems.itemMatches(J.str(def, "item"), s), s.getCount());
    }

    public static void onBreed(BabyEntitySpawnEvent e) {
        // Births with no causing player or no child are ignored.
        if (!(e.getCausedByPlayer() instanceof ServerPlayer p) || e.getChild() == null
                || quests() == null) return;
        AgeableMob child = e.getChild();
        quests().progress(p, "breed", def -> StoryItems.entityTypeMatches(J.str(def, "entity"), child), 1);
    }

    public static void onTame(AnimalTameEvent e) {
        if (!(e.getTamer() instanceof ServerPlayer p) || quests() == null) return;
        Animal animal = e.getAnimal();
        quests().progress(p, "tame", def -> StoryItems.entityTypeMatches(J.str(def, "entity"), animal), 1);
    }

    public static void onCraft(PlayerEvent.ItemCraftedEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || quests() == null) return;
        ItemStack s = e.getCrafting();
        // The result's count is credited with a floor of 1, so a crafted stack reported as empty
        // still counts once.
        quests().progress(p, "craft", def -> StoryItems.itemMatches(J.str(def, "item"), s),
                Math.max(1, s.getCount()));
    }

    public static void onSmelt(PlayerEvent.ItemSmeltedEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || quests() == null) return;
        ItemStack s = e.getSmelting();
        // Smelting uses the same floor of 1 on the result count as crafting.
        quests().progress(p, "smelt", def -> StoryItems.itemMatches(J.str(def, "item"), s),
                Math.max(1, s.getCount()));
    }

    public static void onConsume(LivingEntityUseItemEvent.Finish e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || quests() == null) return;
        ItemStack s = e.getItem();
        // Nourriture OU potion uniquement.
        if (!s.has(DataComponents.FOOD) && !(s.getItem() instanceof PotionItem))
            return;
        // Each finished use counts once, whatever the stack size.
        quests().progress(p, "consume", def -> StoryItems.itemMatches(J.str(def, "item"), s), 1);
    }
}
