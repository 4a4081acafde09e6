/*
 * Keeps the corpse state the server sends for each client entity id, and uses it to draw those
 * living entities lying on their side. apply stores or drops a three-slot array holding the amount
 * left, the maximum and the tick the fall started, or -1 for none. isCorpse and dressLeft only
 * read that map. onRenderPre pushes and transforms the pose stack before an entity renders, and
 * onRenderPost pops it only for that same entity, so the two handlers must stay paired. Entries
 * are removed when a packet carries zero left, when the entity leaves the client level, or on
 * logout.
 */
package com.dornetor.mod.client;

import com.dornetor.mod.network.CorpseStatePacket;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

/**
 * Corps côté client : état reçu du serveur par entité ({@code left}, {@code max}, tick de début de chute),
 * et rendu couché des entités qui en ont un.
 */
@EventBusSubscriber(modid = "foxdeathmod", value = Dist.CLIENT)
public final class ClientCorpses {
    private ClientCorpses() {}

    /**
     * Keyed by entity id, each value is {left, max, fall start tick}. max is clamped to at least 1
     * when stored, so the division in dressLeft never divides by zero.
     */
    private static final Int2ObjectOpenHashMap<long[]> STATE = new Int2ObjectOpenHashMap<>();

    public static void apply(CorpseStatePacket p) {
        // A left of zero or below means the entity is no longer a corpse, so its entry is removed
        // instead of stored.
        if (p.left() <= 0) {STATE.remove(p.entityId());return;}
        // Le tick de début de chute est conservé lors d'une simple mise à jour.
        long[] old = STATE.get(p.entityId());
        // « fresh » = vient de tomber : la chute est animée à partir de maintenant ; sinon -1 (déjà couché).
        long fall = old != null ? old[2]
                : p.fresh() && Minecraft.getInstance().level != null
                        ? Minecraft.getInstance().level.getGameTime() : -1;
        // Worked example: a fresh packet arriving at game time 1000 stores 1000. A later update
        // for the same id keeps 1000 whether or not it is fresh. A non-fresh first packet stores
        // -1, which onRenderPre draws fully lying with no animation.
        STATE.put(p.entityId(), new long[] {
                p.left(), Math.max(1, p.max()), fall});
    }

    /** Vrai si l'entité a un état de corps connu. */
    public static boolean isCorpse(Entity e) {return STATE.containsKey(e.getId());}

    /** Fraction restante ({@code left / max}), ou -1 si l'entité n'est pas un corps. */
    public static float dressLeft(Entity e) {
        long[] s = STATE.get(e.getId());
        return s == null ? -1 : (float) s[0] / s[1];
    }

    /** Couche le corps : bascule de 90° × {@code fall} sur le côté, dans l'orientation du corps.
     *  {@code fall} monte en racine carrée de 0 à 1 en ~0,6 s depuis le début de la chute. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderPre(net.neoforged.neoforge.client.event.RenderLivingEvent.Pre<?, ?> event) {
        var e = event.getEntity();
        long[] s = STATE.get(e.getId());
        if (s == null) return;
        // fall starts at 1, fully lying, and stays there when no start tick was recorded.
        long gt = s[2]; float fall = 1;
        if (gt >= 0 && e.level() != null) {
            // Elapsed ticks plus the partial tick are turned into seconds, multiplied by 1.6, then
            // square-rooted. fall reaches 1 after 12.5 ticks (12.5 / 20 × 1.6 = 1). After 5 ticks
            // it is sqrt(0.4) ≈ 0.63, so the tip starts fast and slows. Math.max(0, …) keeps the
            // root defined if the level clock reads earlier than the stored tick.
            fall = Mth.sqrt(Math.max(0,
                (e.level().getGameTime() - gt + event.getPartialTick()) / 20f * 1.6f));
            if (fall > 1) fall = 1;
        }
        // Interpolated body yaw, offset by 180°, so the tipping direction follows the way the body
        // faces this frame.
        float yaw = 180f - Mth.rotLerp(event.getPartialTick(), e.yBodyRotO, e.yBodyRot);
        var ps = event.getPoseStack();
        ps.pushPose();
        // Records which entity this push belongs to, so onRenderPost pops only what this handler
        // pushed and leaves other entities' stacks untouched.
        pushedFor = e;
        // Relève d'une demi-largeur pour que le corps couché repose sur le sol.
        ps.translate(0, e.getBbWidth() / 2f * fall, 0);
        // The steps are: rotate into the body's frame, shift by half the height along local x, tip
        // 90° × fall around z, then rotate back. Each offset is scaled by fall, so at fall 0
        // nothing moves and at fall 1 the model lies on its side.
        ps.mulPose(Axis.YP.rotationDegrees(yaw));
        ps.translate(e.getBbHeight() / 2f * fall, 0, 0);
        ps.mulPose(Axis.ZP.rotationDegrees(90f * fall));
        ps.mulPose(Axis.YP.rotationDegrees(-yaw));
    }

    // Entité pour laquelle onRenderPre a poussé la pile : onRenderPost ne dépile que pour elle.
    private static net.minecraft.world.entity.LivingEntity pushedFor;

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderPost(net.neoforged.neoforge.client.event.RenderLivingEvent.Post<?, ?> event) {
        // Identity comparison. A Post event for any other entity, or one with no prior push, must
        // not pop the stack.
        if (pushedFor == null || pushedFor != event.getEntity()) return;
        event.getPoseStack().popPose();
        pushedFor = null;
    }

    // Oublie l'état des entités qui quittent le monde client.
    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        if (event.getLevel().isClientSide()) STATE.remove(event.getEntity().getId());
    }
    /**
     * Logout clears every state and the pending-pop marker, since entity ids from one connection
     * do not carry over to the next.
     */
    @SubscribeEvent public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {STATE.clear();pushedFor=null;}
}
