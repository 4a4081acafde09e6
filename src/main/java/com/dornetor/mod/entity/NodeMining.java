/*
 * Turns player hits on harvest nodes (entities implementing GatherNode) into staged item drops
 * instead of vanilla damage. onAttack cancels every hit on a node, forwards hits on tree hitbox
 * parts to their parent, and checks the held tool with toolRank against the node's required rank.
 * It then demands a charged swing and adds harvest points to the current stage. When a stage's
 * points reach its health, it drops items, grants job experience and quest progress, and then
 * advances the stage or calls finish. All progress state lives in the node, through the GatherNode
 * getters and setters. An operator command sets the regrowth time of nearby nodes.
 */
package com.dornetor.mod.entity;

import com.dornetor.mod.item.EvolutiveTools;
import com.dornetor.mod.potion.FoxEffects;
import com.dornetor.mod.potion.HerboEffects;
import com.dornetor.mod.server.survie.CubeeEnchantEffects;
import com.dornetor.mod.server.survie.SurvieJobs;
import com.dornetor.mod.server.survie.SurvieQuests;
import com.dornetor.mod.sound.ModSounds;
import com.dornetor.mod.story.server.StoryTriggers;
import com.dornetor.mod.talent.JobTalents;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

/**
 * <b>Filons & arbres à récolter</b> — minerai à la pioche, billots à la hache.
 *
 * <p>Seul un outil évolutif du bon type et de rang suffisant entame un nœud ; les autres outils
 * n'ont aucun effet. Plus le rang est élevé, plus le seuil de charge est bas et le gain grand. Un
 * outil <b>émoussé</b> (blunt) ne rapporte rien tant qu'il n'est pas réparé à l'enclume.</p>
 */
public final class NodeMining {
    /** Les nœuds (filons, billots) se minent/abattent UNIQUEMENT avec un outil évolutif de rang
     *  suffisant ; toute autre source (main nue, outil vanilla…) ne déclenche rien du tout. */
    static final boolean EVO_ONLY = true;

    private NodeMining() {}

    /** Rang de récolte utilisable pour cet outil : 0 = n'entame pas le nœud. Outil non-évolutif =
     *  toujours 0. {@code wantPickaxe} = chercher l'effet de pioche, sinon de hache. */
    public static int toolRank(net.minecraft.world.item.ItemStack held, boolean wantPickaxe) {
        // Gives the tool tier only for an evolutive tool of the requested kind that is not blunt;
        // empty hands, vanilla tools, the other kind and blunt tools all give 0.
        if (held.isEmpty()) return 0;
        if (EvolutiveTools.isEvo(held.getItem())) {
            EvolutiveTools.Kind k = EvolutiveTools.kindOf(held.getItem());
            if (k != (wantPickaxe ? EvolutiveTools.Kind.PICKAXE : EvolutiveTools.Kind.AXE)) return 0;
            return EvolutiveTools.blunt(held) ? 0 : EvolutiveTools.tier(held);
        }
        return 0;
    }

    /** Nom de rang pour les messages (rang 1 = premier nom). */
    public static String rankName(int rank) {
        // rank - 1 is clamped into 0..4, so rank 0 shares the first name and every rank above 5
        // shares the last.
        return EvolutiveTools.RANK[Math.max(0, Math.min(4, rank - 1))];
    }

    /**
     * onAttack relies on this contract: stage counts from 0 up to maxStage, stagePoints builds
     * toward stageHp within a stage, dropStack makes a stack of the given count, and finish is
     * called once the last stage breaks.
     */
    public interface GatherNode {
        int stage(); int maxStage(); int stagePoints(); void setStagePoints(int p); void setStage(int s);
        /** PV du palier courant. */
        int stageHp(); int requiredRank(); boolean needsPickaxe();
        net.minecraft.world.item.ItemStack dropStack(int count);
        String questId(); void playHit(); void finish();
    }

    /**
     * /noeud repousse <minutes> needs permission level 2 and sets regrowth on every GatherNode mob
     * within 4 blocks of the caller's bounding box. 0 is reported as no regrowth. The count
     * returned includes any GatherNode mob, even one that is neither an ore node nor a log node.
     */
    public static void registerCommands(RegisterCommandsEvent e) {
        e.getDispatcher().register(Commands.literal("noeud").requires(s -> s.hasPermission(2))
                .then(Commands.literal("repousse").then(Commands.argument("minutes", IntegerArgumentType.integer(0, 1440))
                        .executes(c -> {
                            var p = c.getSource().getPlayerOrException();
                            int m = IntegerArgumentType.getInteger(c, "minutes");
                            int n = 0;
                            for (var m2 : p.level().getEntitiesOfClass(Mob.class,
                                    p.getBoundingBox().inflate(4), x -> x instanceof GatherNode)) {
                                if (m2 instanceof IronOreNodeEntity o) o.setRegrowMinutes(m);
                                if (m2 instanceof LogNodeEntity l) l.setRegrowMinutes(m);
                                n++;
                            }
                            // The lambda needs effectively final copies of the count and the
                            // minutes.
                            final int nn = n; final int mm = m;
                            c.getSource().sendSuccess(() -> Component.literal(nn + " nœud(s) : "
                                    + (mm == 0 ? "ne repoussent pas" : "repoussent en " + mm + " min")), false);
                            return n;
                        }))));
    }

    public static void onAttack(AttackEntityEvent e) {
        // Hitbox d'arbre : renvoie le coup au vrai nœud-parent.
        if (e.getTarget() instanceof LogNodePart part) {
            e.setCanceled(true);
            // Attacking the parent fires a new event for it, which the GatherNode branch below
            // then handles.
            if (e.getEntity() instanceof net.minecraft.world.entity.player.Player pl) pl.attack(part.getParent());
            return;
        }
        if (!(e.getTarget() instanceof GatherNode node)) return;
        e.setCanceled(true);                                            // le coup vanilla ne compte pas
        if (!(e.getEntity() instanceof ServerPlayer p)) return;   // le serveur seul applique la récolte
        if (!(e.getTarget() instanceof Mob mob) || mob.isInvisible()) return; // nœud invisible : rien
        // Ne frapper qu'en pleine attaque : coup fort = full charge ; mash au cooldown = bloqué.
        float charge = p.getAttackStrengthScale(0.5F);
        // The charge is read before the reset, so every swing, even a rejected one, restarts the
        // attack cooldown, and rapid clicking never builds charge.
        p.resetAttackStrengthTicker();
        net.minecraft.world.item.ItemStack held = p.getMainHandItem();
        int rank = toolRank(held, node.needsPickaxe());
        ServerLevel level = (ServerLevel) mob.level();
        // A rank that is too low gives a red action-bar message chosen by cause: a blunt evolutive
        // tool, an evolutive tool of too low a rank or of the wrong kind, or no evolutive tool at
        // all. No durability is used.
        if (rank < node.requiredRank()) {
            // Message explicite selon la cause.
            String tool = node.needsPickaxe() ? "pioche" : "hache";
            String msg;
            if (rank == 0 && !held.isEmpty() && EvolutiveTools.isEvo(held.getItem()) && EvolutiveTools.blunt(held))
                msg = "Ton outil est émoussé : répare-le à l'enclume.";
            else if (!held.isEmpty() && EvolutiveTools.isEvo(held.getItem()))
                msg = "Il faut une " + tool + " de rang " + rankName(node.requiredRank()) + " au moins.";
            else
                msg = "Il faut ta " + tool + " évolutive (de rang " + rankName(node.requiredRank()) + " au moins).";
            p.displayClientMessage(Component.literal(msg).withStyle(ChatFormatting.RED), true);
            level.playSound(null, mob.blockPosition(), node.needsPickaxe() ? ModSounds.NODE_PICKAXE : SoundEvents.WOOD_HIT, SoundSource.BLOCKS, 0.45F, 0.6F);
            return;
        }
        // Une attaque assez chargée suffit ; les hauts rangs et les talents de vitesse abaissent
        // le seuil, jamais sous 0.3.
        float need = Math.max(0.55F, 0.9F - 0.08F * (rank - 1));
        need = Math.max(0.3F, need / JobTalents.nodeSpeed(p, node.needsPickaxe()));
        // A swing below the threshold costs no durability.
        if (charge < need) {                                                // pas assez chargé : tic doux, pas de progrès
            level.playSound(null, mob.blockPosition(), node.needsPickaxe() ? ModSounds.NODE_PICKAXE : SoundEvents.WOOD_HIT, SoundSource.BLOCKS, 0.22F, 1.5F);
            return;
        }
        node.playHit();
        // Bonus de talent sur le coup : objets supplémentaires.
        int filon = JobTalents.nodeHit(p, node.needsPickaxe(), node.stage() == 0 && node.stagePoints() == 0);
        if (filon > 0) mob.spawnAtLocation(node.dropStack(filon));
        held.hurtAndBreak(1, p, EquipmentSlot.MAINHAND);                    // l'outil s'use à CHAQUE coup porté
        // One item of the node's drop serves only as the texture of the hit particles.
        net.minecraft.world.item.ItemStack look = node.dropStack(1);
        level.sendParticles(new net.minecraft.core.particles.ItemParticleOption(ParticleTypes.ITEM, look),
                mob.getX(), mob.getY() + mob.getBbHeight() * 0.6, mob.getZ(), 6, 0.25, 0.2, 0.25, 0.05);
        int pts = node.stagePoints() + CubeeEnchantEffects.harvestPoints(p, rank); // points de récolte de ce coup
        // Below the stage's health, the points are stored and the hit ends; at or above it, the
        // stage breaks, and surplus points are lost because the next stage restarts at 0.
        if (pts < node.stageHp()) { node.setStagePoints(pts); return; }
        // Palier cassé : 2 objets, +1 au dernier palier, bonus aléatoire aux rangs élevés.
        boolean last = node.stage() >= node.maxStage();
        // Example: a rank 4 tool on the last stage starts at 3 items and has a 50% chance of a
        // fourth (0.25 per rank above 2, certain from rank 6), before the fortune, effect and
        // talent bonuses.
        int n = 2 + (last ? 1 : 0);
        if (rank >= 3 && level.random.nextFloat() < 0.25F * (rank - 2)) n++;
        n += CubeeEnchantEffects.nodeFortuneBonus(p);                    // bonus de fortune
        if (node.needsPickaxe()) n += HerboEffects.bonus(p, FoxEffects.PROSPECTOR, 0.05F, n, level.random); // Prospecteur : +1 parfois
        n += JobTalents.nodeStage(p, node.needsPickaxe());                  // bonus de talent de métier
        mob.spawnAtLocation(node.dropStack(n));
        level.playSound(null, mob.blockPosition(), node.needsPickaxe() ? SoundEvents.STONE_BREAK : SoundEvents.WOOD_BREAK, SoundSource.BLOCKS, 1.0F, 0.9F);
        // After these particles, job experience of 3 × required rank + 2 is granted (8 for a rank
        // 2 node), and quests advance by the real item count. The story trigger gets the quest id
        // for ore, but the drop item's registry key for logs.
        level.sendParticles(ParticleTypes.CRIT, mob.getX(), mob.getY() + mob.getBbHeight() * 0.6, mob.getZ(), 10, 0.3, 0.3, 0.3, 0.2);
        // Expérience de métier.
        SurvieJobs.add(p, node.needsPickaxe() ? SurvieJobs.Job.MINING : SurvieJobs.Job.WOODCUTTING, 3L * node.requiredRank() + 2);
        // Progression des quêtes qui attendent ce drop, à la valeur réelle.
        SurvieQuests.progress(p.getUUID(), node.needsPickaxe() ? "ore" : "log", node.questId(), n);
        // Quête-histoire : un palier de nœud cassé (récolte).
        StoryTriggers.onNodeHarvest(p, node.needsPickaxe() ? node.questId()
                : BuiltInRegistries.ITEM.getKey(node.dropStack(1).getItem()).toString(), n);
        // Only the last stage calls finish; any other stage moves on with its points reset to 0.
        if (last) node.finish();
        else { node.setStage(node.stage() + 1); node.setStagePoints(0); }
    }
}
