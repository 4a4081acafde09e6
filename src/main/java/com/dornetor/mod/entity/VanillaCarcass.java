/*
 * Adult cows, mooshrooms, pigs, sheep and chickens are kept alive as inert, invulnerable carcasses
 * when they take a fatal blow, and players butcher them with repeated main-hand interactions.
 * onDeath cancels the death and writes the carcass flag, the remaining hit count and an age
 * counter into the entity's persistent data. onDamage, onInteract, onStartTracking and onTick all
 * read that same data, so none of them act until onDeath has marked the entity. Clients learn of a
 * carcass only through CorpseStatePacket, which is sent on the fatal blow, on every hit and when a
 * player starts tracking the entity. A carcass ends when its hit count reaches zero, dropping loot
 * and XP, or silently when its age passes CORPSE_TICKS.
 */
package com.dornetor.mod.entity;

import com.dornetor.mod.client.ClientCorpses;
import com.dornetor.mod.item.SkinningKnifeItem;
import com.dornetor.mod.network.CorpseStatePacket;
import com.dornetor.mod.potion.HerboEffects;
import com.dornetor.mod.server.survie.CraftDrops;

import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Les vaches, cochons, moutons et poules ne meurent pas. Au lieu de mourir,
 * le coup fatal les laisse à l'agonie (invulnérables, inertes) d'où on les
 * dépèce à la main, coup par coup.
 */
public final class VanillaCarcass {

    /**
     * Static holder for event handlers; never instantiated.
     */
    private VanillaCarcass() {}

    /** Coups de dépeçage nécessaires, selon la taille. */
    private static final Map<EntityType<?>, Integer> HITS = Map.of(
            EntityType.COW, 4,
            EntityType.MOOSHROOM, 4,
            EntityType.PIG, 3,
            EntityType.SHEEP, 3,
            EntityType.CHICKEN, 2);

    /** Cri de mort vanilla, joué quand la mort est évitée. */
    private static final Map<EntityType<?>, SoundEvent> DEATH_SOUND = Map.of(
            EntityType.COW, SoundEvents.COW_DEATH,
            EntityType.MOOSHROOM, SoundEvents.COW_DEATH,
            EntityType.PIG, SoundEvents.PIG_DEATH,
            EntityType.SHEEP, SoundEvents.SHEEP_DEATH,
            EntityType.CHICKEN, SoundEvents.CHICKEN_DEATH);

    /** Durée avant pourrissement (5 min). */
    public static int CORPSE_TICKS = 6000;

    /**
     * Persistent-data keys: KEY marks a carcass, LEFT holds the remaining butchering hits, AGE
     * counts server ticks since the fatal blow; onDeath sets all three together.
     */
    private static final String KEY = "FoxCorpse";
    private static final String LEFT = "FoxDressLeft";
    private static final String AGE = "FoxCorpseAge";

    private static boolean handled(Entity entity) {
        // Only types with a HITS entry count, so HITS is also the list of handled types; babies
        // are filtered out separately in onDeath.
        return HITS.containsKey(entity.getType());
    }

    public static boolean isCorpse(Entity entity) {
        // Server-side truth, since the flag lives in persistent data; on the client onInteract
        // asks ClientCorpses instead.
        return handled(entity) && entity.getPersistentData().getBoolean(KEY);
    }

    private static int max(Entity entity) {
        // The fallback of 1 is never reached by the handlers here, because each checks handled or
        // isCorpse first.
        return HITS.getOrDefault(entity.getType(), 1);
    }

    private static void sync(LivingEntity entity, int left, boolean fresh) {
        // fresh is true only for the packet sent on the fatal blow; hit updates and tracking
        // updates send false.
        PacketDistributor.sendToPlayersTrackingEntity(entity,
                new CorpseStatePacket(entity.getId(), left, max(entity), fresh));
    }

    // ======================= Mort évitée =======================

    public static void onDeath(LivingDeathEvent event) {
        // Client side, unhandled types and babies fall through and die normally.
        LivingEntity entity = event.getEntity();
        if (entity.level().isClientSide || !handled(entity) || entity.isBaby()) {
            return;
        }
        // An entity that is already a carcass is left to die rather than having its counters reset
        // and its cry replayed.
        if (isCorpse(entity)) {
            return;
        }
        // Dégâts insurmontables (vide, /kill) : on laisse mourir.
        if (event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return;
        }
        // Cancelling keeps the entity in the world; health is set back to 1 because it has hit
        // zero by the time death fires.
        event.setCanceled(true);
        entity.setHealth(1.0F);
        entity.clearFire();
        entity.removeAllEffects();
        if (entity instanceof Mob mob) {
            // With no AI the carcass stops wandering and running its goals.
            mob.setNoAi(true);
        }
        entity.setInvulnerable(true);
        // Horizontal motion and any upward push are dropped, but a fall is kept: (0.3, 0.2, -0.1)
        // becomes (0, 0, 0), while (0.3, -0.5, 0) becomes (0, -0.5, 0).
        entity.setDeltaMovement(0, Math.min(0, entity.getDeltaMovement().y), 0);
        if (entity instanceof Chicken chicken) {
            chicken.eggTime = Integer.MAX_VALUE; // plus de ponte à l'agonie
        }

        CompoundTag data = entity.getPersistentData();
        data.putBoolean(KEY, true);
        // The count starts full, for example 4 for a cow or 2 for a chicken.
        data.putInt(LEFT, max(entity));
        data.putInt(AGE, 0);

        SoundEvent sound = DEATH_SOUND.get(entity.getType());
        // Every handled type has a sound, but a missing entry just skips the cry.
        if (sound != null) {
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    sound, SoundSource.NEUTRAL, 1.0F, 1.0F);
        }
        // The cry is played through the level just above, before the entity is silenced.
        entity.setSilent(true); // l'agonie reste muette
        sync(entity, max(entity), true);
    }

    // ======================= À l'agonie =======================
    /** Invulnérables, sauf aux dégâts qui ignorent l'invulnérabilité. */
    public static void onDamage(LivingIncomingDamageEvent event) {
        LivingEntity entity = event.getEntity();
        // Damage that bypasses invulnerability still goes through and can kill the carcass,
        // because onDeath lets that same damage finish the kill.
        if (isCorpse(entity) && !event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            event.setCanceled(true);
        }
    }

    /** Dépèce la bête, coup par coup. */
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        // Runs on both sides, because the client also has to cancel the click for it to look
        // handled.
        Entity target = event.getTarget();
        if (!handled(target)) {
            return;
        }
        // Le cadavre est annoncé au client par le paquet.
        boolean corpse = event.getLevel().isClientSide
                ? ClientCorpses.isCorpse(target)
                : isCorpse(target);
        if (!corpse) {
            return;
        }
        // Cancelled with SUCCESS on both sides and for either hand, so the animal's own
        // right-click behaviour never runs on a carcass.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        // Only the server's main-hand event does the butchering, so one click counts once.
        if (event.getLevel().isClientSide || event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(target instanceof LivingEntity entity)
                || !(entity.level() instanceof ServerLevel level)) {
            return;
        }
        CompoundTag data = entity.getPersistentData();
        // SkinningKnifeItem decides how many hits this click deals with the held item; zero or
        // less means nothing changes and no sound plays.
        int hits = SkinningKnifeItem.dressHits(player, InteractionHand.MAIN_HAND);
        if (hits <= 0) {
            return;
        }
        // Clamped at zero: 1 hit left and a 3-hit click gives 0, not -2.
        int left = Math.max(0, data.getInt(LEFT) - hits);
        data.putInt(LEFT, left);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.0F, 1.2F);
        // Not finished yet: trackers get the new count and the carcass stays.
        if (left > 0) {
            sync(entity, left, false);
            return;
        }

        // Dépecée : table de butin vanilla + les peaux.
        dropLoot(level, entity, player);
        // L'XP que la mort aurait donnée.
        int xp = entity.getExperienceReward(level, player);
        // Awards the XP a normal kill by this player would have given.
        if (xp > 0) {
            ExperienceOrb.award(level, entity.position(), xp);
        }
        // Trackers get a final count of 0 before the entity is removed.
        sync(entity, 0, false);
        // Discarding removes the entity without a death, so no second loot drop happens.
        entity.discard();
    }

    /** Table de butin comme si la bête était morte de la main du joueur. */
    private static void dropLoot(ServerLevel level, LivingEntity entity, ServerPlayer player) {
        // Loot is rolled as a player kill, so player-kill conditions and the player's luck apply;
        // every stack from the table and from CraftDrops first goes through
        // HerboEffects.dressBonus.
        ResourceKey<LootTable> key = entity.getLootTable();
        LootTable table = level.getServer().reloadableRegistries().getLootTable(key);
        LootParams params = new LootParams.Builder(level)
                .withParameter(LootContextParams.THIS_ENTITY, entity)
                .withParameter(LootContextParams.ORIGIN, entity.position())
                .withParameter(LootContextParams.DAMAGE_SOURCE,
                        level.damageSources().playerAttack(player))
                .withOptionalParameter(LootContextParams.ATTACKING_ENTITY, player)
                .withOptionalParameter(LootContextParams.DIRECT_ATTACKING_ENTITY, player)
                .withParameter(LootContextParams.LAST_DAMAGE_PLAYER, player)
                .withLuck(player.getLuck())
                .create(LootContextParamSets.ENTITY);
        // Uses the entity's own loot-table seed.
        table.getRandomItems(params, entity.getLootTableSeed(),
                stack -> entity.spawnAtLocation(HerboEffects.dressBonus(player, stack, player.getRandom())));
        // Les peaux, en plus de la table de butin.
        CraftDrops.dropHides(entity, player.getRandom(),
                stack -> entity.spawnAtLocation(HerboEffects.dressBonus(player, stack, player.getRandom())));
    }

    /** Reconnexion / arrivée : le cadavre doit être connu du client même
     *  quand la mort n'a pas été vue. */
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        Entity target = event.getTarget();
        if (event.getEntity() instanceof ServerPlayer player
                && target instanceof LivingEntity entity
                && isCorpse(entity)) {
            // A missing LEFT reads as 0, so the count is floored at 1 to keep a tracked carcass
            // looking unfinished; fresh is false because this is not the fatal blow.
            PacketDistributor.sendToPlayer(player, new CorpseStatePacket(
                    entity.getId(), Math.max(1, entity.getPersistentData().getInt(LEFT)),
                    max(entity), false));
        }
    }

    // ======================= Pourrissement =======================

    public static void onTick(EntityTickEvent.Post event) {
        Entity entity = event.getEntity();
        // Ages only while the entity ticks on the server; because AGE is stored in persistent
        // data, the count carries on from where it stopped.
        if (entity.level().isClientSide || !isCorpse(entity)) {
            return;
        }
        CompoundTag data = entity.getPersistentData();
        int age = data.getInt(AGE) + 1;
        data.putInt(AGE, age);
        // With 6000 the carcass is removed on the tick AGE reaches 6001, about five minutes at 20
        // ticks per second.
        if (age > CORPSE_TICKS) {
            // Rotting drops nothing and awards no XP.
            entity.discard();
        }
    }
}
