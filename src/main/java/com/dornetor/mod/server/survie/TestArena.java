/*
 * Turns tagged Interaction entities into buttons for a mob test arena, handling both right clicks
 * and left clicks through the same handle method. A spawn button builds a mob from the ID and SNBT
 * stored in its own tags and places it at a fixed spot. It then switches the player to survival,
 * heals and feeds them, and teleports them to face the mob. Back buttons restore creative mode and
 * move the player out, and the clear button only empties the arena. IN_ARENA records who is in a
 * scene so that a death can be undone on respawn. Every path goes through clear, which works only
 * inside the ARENA box.
 */
package com.dornetor.mod.server.survie;

import com.dornetor.mod.entity.GolemStoneEntity;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Arène de test pilotée par des boutons (entités Interaction taguées). Le bouton d'appel
 * fait apparaître le mob dont l'ID (et le NBT éventuel) est codé dans ses tags, passe le
 * joueur en survie et le place face au mob. Les boutons Retour le ramènent en créatif et
 * vident l'arène ; le bouton de nettoyage vide seulement l'arène.
 *
 * Le cadre de l'arène sert à retrouver les mobs invoqués, les items et l'XP à nettoyer.
 */
public final class TestArena {

    // Cadre de l'arène.
    private static final AABB ARENA = new AABB(-126, -60, -136, -93, -30, -95);
    // Le joueur entre par le sud et voit le mob devant lui.
    private static final double PLAYER_X = -109.5, PLAYER_Z = -100.5;
    /**
     * Player and mob share this Y and the same X. The mob stands 21 blocks north of the player (Z
     * -121.5 against -100.5).
     */
    private static final double MOB_X = -109.5, MOB_Z = -121.5, Y = -57;

    /**
     * Marks every mob this class spawns. Clear removes only living entities carrying this tag, so
     * other mobs inside the box survive.
     */
    private static final String LIVE = "arena_live";
    /**
     * Thread-safe set of UUIDs of players currently in a scene. A spawn button adds the player; a
     * back button or a respawn removes them.
     */
    private static final Set<UUID> IN_ARENA = ConcurrentHashMap.newKeySet();

    private TestArena() {}

    /**
     * When handle consumed a button, the event is cancelled with SUCCESS so the vanilla
     * interaction does not go on.
     */
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        if (handle(event.getEntity(), event.getTarget())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /**
     * Cancelling here stops the hit on the button entity, so a left click works like a right
     * click.
     */
    public static void onAttack(AttackEntityEvent event) {
        if (handle(event.getEntity(), event.getTarget())) {
            event.setCanceled(true);
        }
    }

    /**
     * Returns false only for entities that are not arena buttons. Any arena button returns true,
     * even when nothing happens (no id, bad NBT, client side), so the event is always cancelled
     * for it.
     */
    private static boolean handle(Player player, Entity target) {
        if (!(target instanceof Interaction it)) return false;
        Set<String> tags = it.getTags();
        if (!tags.contains("arena_spawn") && !tags.contains("arena_back")
                && !tags.contains("arena_back_elites") && !tags.contains("arena_clear")) {
            return false;
        }
        // A non-server player still gets true, so the click is cancelled, but every action below
        // runs only on the server.
        if (!(player instanceof ServerPlayer p)) return true;
        ServerLevel level = p.serverLevel();

        // Le bouton Retour ramène le joueur en créatif, hors de l'arène.
        if (tags.contains("arena_back") || tags.contains("arena_back_elites")) {
            // The arena is emptied before leaving so the test mob does not stay behind.
            clear(level);
            IN_ARENA.remove(p.getUUID());
            p.setGameMode(GameType.CREATIVE);
            p.setHealth(p.getMaxHealth());
            p.removeAllEffects();
            // Deux sorties : la dalle Retour, et l'estrade Élites.
            if (tags.contains("arena_back_elites")) {
                // The two exits differ only in position; both face yaw 180.
                p.teleportTo(level, 110.5, -57, -169.5, 180, 0);
            } else {
                p.teleportTo(level, 0.5, -57, -64.5, 180, 0);
            }
            return true;
        }

        // Bouton de nettoyage : retire les mobs de l'arène, les items et l'XP.
        if (tags.contains("arena_clear")) {
            clear(level);
            p.displayClientMessage(Component.literal("Arène vidée.")
                    .withStyle(s -> s.withColor(0xC8C8C8)), true);
            return true;
        }

        // Lance le mob : rien à régler, on lit le tag du bouton que le joueur a frappé.
        String id = null, nbt = "{}";
        // If several arena_mob= tags exist, the last one met in the set's iteration order wins.
        // nbt stays "{}", an empty compound, when no arena_nbt= tag is present.
        for (String t : tags) {
            if (t.startsWith("arena_mob=")) id = t.substring("arena_mob=".length());
            if (t.startsWith("arena_nbt=")) nbt = t.substring("arena_nbt=".length());
        }
        // A spawn button without an arena_mob= tag consumes the click and does nothing.
        if (id == null) return true;

        // The clear runs before parsing, so even a badly set button empties the arena.
        clear(level);
        CompoundTag tag;
        try {
            // On a parse failure the error shows in the action bar and the method stops before the
            // game mode changes.
            tag = TagParser.parseTag(nbt);
        } catch (Exception e) {
            p.displayClientMessage(Component.literal("Bouton mal réglé : " + e.getMessage()), true);
            return true;
        }
        // Written after parsing, so it overrides any id key inside arena_nbt. For example,
        // {id:"x",Health:5f} keeps Health but takes the id from arena_mob=.
        tag.putString("id", id);
        // The callback places the loaded entity at the mob spot with yaw 0, which faces +Z, toward
        // the player's entry.
        Entity mob = EntityType.loadEntityRecursive(tag, level, entity -> {
            // Face au joueur, qui arrive par le sud (+Z).
            entity.moveTo(MOB_X, Y, MOB_Z, 0, 0);
            return entity;
        });
        // Null means the id or the NBT did not produce an entity; the arena is already empty at
        // this point.
        if (mob == null) {
            p.displayClientMessage(Component.literal("Mob inconnu : " + id), true);
            return true;
        }
        mob.getSelfAndPassengers().forEach(rider -> rider.addTag(LIVE));
        // Persistence keeps the test mob from despawning. Tamable mobs are tamed to the clicking
        // player.
        if (mob instanceof Mob m) m.setPersistenceRequired();
        if (mob instanceof TamableAnimal ta) ta.tame(p);
        level.addFreshEntityWithPassengers(mob);

        // Mise en scène : survie, soin total, téléporté à l'entrée sud.
        p.setGameMode(GameType.SURVIVAL);
        // The player is registered here so that a death during the scene triggers the reset in
        // onRespawn.
        IN_ARENA.add(p.getUUID());
        p.setHealth(p.getMaxHealth());
        p.getFoodData().setFoodLevel(20);
        // Yaw 180 faces -Z, north, toward the mob.
        p.teleportTo(level, PLAYER_X, Y, PLAYER_Z, 180, 0);
        level.playSound(null, MOB_X, Y, MOB_Z, SoundEvents.EVOKER_PREPARE_SUMMON, SoundSource.HOSTILE, 1f, 1f);
        p.displayClientMessage(Component.literal("Arène : ").append(mob.getName())
                .append(" — bouton Retour derrière toi.")
                .withStyle(s -> s.withColor(0xF5BF7A)), true);
        return true;
    }

    /** Le joueur meurt pendant la scène : à sa réapparition, il repasse en créatif et l'arène est vidée. */
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Only players recorded by a spawn button are handled. They are removed first, so a later
        // respawn does not repeat the reset.
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        if (!IN_ARENA.contains(p.getUUID())) return;
        IN_ARENA.remove(p.getUUID());
        p.setGameMode(GameType.CREATIVE);
        clear(p.serverLevel());
    }

    private static void clear(ServerLevel level) {
        // With a null excluded entity, nothing is skipped. Any item or XP orb in the box is
        // removed whatever its origin, along with every GolemStoneEntity and every entity tagged
        // LIVE.
        for (Entity e : level.getEntities((Entity) null, ARENA,
                entity -> entity.getTags().contains(LIVE)
                        || entity instanceof ItemEntity
                        || entity instanceof ExperienceOrb
                        || entity instanceof GolemStoneEntity)) {
            e.discard();
        }
    }
}
