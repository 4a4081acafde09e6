/*
 * Turns tagged Interaction entities into arena buttons that start a boss fight, send the player
 * back, or empty the arena. Both the right-click and left-click events go through one handler, and
 * every accepted press first sweeps leftover fight entities from a fixed box so fights never
 * stack. Two per-player maps keep state between presses: the game mode held before the first
 * fight, which is restored and dropped on the way back, and which boss was fought last, which
 * retry reuses.
 */
package com.dornetor.mod.server.survie;

import com.dornetor.mod.FoxEntities;
import com.dornetor.mod.entity.cuboss.CubossBase;
import com.dornetor.mod.entity.cuboss.CubossFrostyEntity;
import com.dornetor.mod.entity.cuboss.CubossMinion;
import com.dornetor.mod.entity.cuboss.CubossSlimeEntity;
import com.dornetor.mod.entity.cuboss.CubossVfxEntity;
import com.dornetor.mod.entity.cuboss.FrostPillarEntity;
import com.dornetor.mod.entity.cuboss.SlimeBulletEntity;
import com.dornetor.mod.entity.cuboss.SlimeMinionEntity;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Arène de test du Cuboss : des entités Interaction taguées lancent un combat
 * (test / retry), ramènent le joueur (retour) ou vident l'arène.
 */
public final class CubossArena {

        private CubossArena() {
        }

        /**
         * Fixed box swept by clear: only entities inside it are removed, and anything outside it
         * is left alone.
         */
        private static final AABB ARENA = new AABB(-44, -60, -258, 45, -32, -191);
        private static final double PLAYER_X = 0.5, PLAYER_Z = -210.5; // centered
        private static final double PLAYER_Y = -57.0;
        private static final double BOSS_X = 0.5, BOSS_Z = -232.5;     // 22 blocks away, centered

        private static final double BACK_X = 0.5, BACK_Z = -171.5;

        /**
         * An entry lives from a player's first test until they press back, so it holds the mode
         * from before any fight, not the survival mode forced here.
         */
        private static final Map<UUID, GameType> MODE_BEFORE = new ConcurrentHashMap<>();
        /**
         * Holds the last boss choice per player so retry can repeat it; entries are overwritten
         * but never removed.
         */
        private static final Map<UUID, Boolean> LAST_FROSTY = new ConcurrentHashMap<>();

        /**
         * Cancelling with SUCCESS stops the vanilla interaction while still reporting it as
         * handled.
         */
        public static void onInteract(PlayerInteractEvent.EntityInteract e) {
                if (handle(e.getEntity(), e.getTarget())) {
                        e.setCanceled(true);
                        e.setCancellationResult(InteractionResult.SUCCESS);
                }
        }

        public static void onAttack(AttackEntityEvent e) {
                if (handle(e.getEntity(), e.getTarget()))
                        e.setCanceled(true); // on ne « frappe » pas un Interaction
        }

        /**
         * Returns true for any Interaction carrying a known tag, so the callers cancel the event
         * on both sides; only the server acts. Test, retry included, takes precedence over back,
         * and back over clear, so a button with several tags does just one thing.
         */
        private static boolean handle(Player player, Entity target) {
                if (!(target instanceof Interaction button))
                        return false;
                Set<String> tags = button.getTags();
                boolean retry = tags.contains("cuboss_retry");
                boolean test = tags.contains("cuboss_test") || retry;
                boolean back = tags.contains("cuboss_back");
                boolean clear = tags.contains("cuboss_clear");
                if (!test && !back && !clear)
                        return false;
                // The client gets true here so the event is cancelled there too, but nothing else
                // runs.
                if (!(player instanceof ServerPlayer sp))
                        return true; // annulé côté client
                // Example: a retry button after a frosty fight gives true whatever its own tags
                // are; with no recorded fight it falls back to false, which is the slime boss.
                boolean frosty = retry
                        ? LAST_FROSTY.getOrDefault(sp.getUUID(), false)
                        : tags.contains("cuboss_frosty");
                ServerLevel level = sp.serverLevel();
                // Runs for every action, back included.
                clear(level); // ni doublons, ni adds/vfx traînants
                if (test) {
                        // putIfAbsent keeps the first saved mode across retries: a creative player
                        // who tests twice still gets creative back.
                        MODE_BEFORE.putIfAbsent(sp.getUUID(), sp.gameMode.getGameModeForPlayer());
                        sp.setGameMode(GameType.SURVIVAL); // test au combat
                        sp.teleportTo(level, PLAYER_X, PLAYER_Y, PLAYER_Z, 180f, 0f);
                        LAST_FROSTY.put(sp.getUUID(), frosty);
                        CubossBase boss = frosty
                                ? new CubossFrostyEntity(FoxEntities.CUBOSS_FROSTY.get(), level)
                                : new CubossSlimeEntity(FoxEntities.CUBOSS_SLIME.get(), level);
                        // The boss sits at the player's height 22 blocks further along negative Z;
                        // yaw 0 faces positive Z and the player's 180 faces negative Z, so they
                        // face each other.
                        boss.moveTo(BOSS_X, PLAYER_Y, BOSS_Z, 0f, 0f);
                        boss.setYBodyRot(0f);
                        boss.setYHeadRot(0f);
                        level.addFreshEntity(boss);
                        int rgb = frosty ? 0x7FB8F0 : 0x8CD05A;
                        sp.displayClientMessage(Component.literal("Le " + boss.bossName() + " arrive…")
                                        .withStyle(st -> st.withColor(rgb)), true);
                } else if (back) {
                        // Removing the entry restores the mode once; with no recorded fight the
                        // mode stays as it is.
                        GameType before = MODE_BEFORE.remove(sp.getUUID());
                        if (before != null)
                                sp.setGameMode(before);
                        sp.teleportTo(level, BACK_X, PLAYER_Y, BACK_Z, 180f, 0f);
                } else {
                        sp.displayClientMessage(Component.literal("Arène vidée.")
                                        .withStyle(st -> st.withColor(0xC8C8C8)), true);
                }
                return true;
        }

        /**
         * Passing null as the excluded entity means only the predicate decides what is discarded.
         */
        private static void clear(ServerLevel level) {
                for (Entity e : level.getEntities((Entity) null, ARENA, x ->
                                (x instanceof CubossBase b && !b.isNoAi())      // les boss noAI restent
                                || x instanceof CubossMinion || x instanceof FrostPillarEntity
                                || x instanceof SlimeMinionEntity || x instanceof SlimeBulletEntity
                                || x instanceof CubossVfxEntity))
                        e.discard();
        }
}
