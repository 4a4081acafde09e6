/*
 * Lets the attack input hit a NodeMining.GatherNode under the crosshair, using one of two
 * exclusive routes. init() tries to register a reflective proxy on Better Combat's ATTACK_HIT
 * event. On success bcHook is set, and each hit BC reports calls onBcHit, which attacks the aimed
 * node unless BC already listed it. Otherwise onMouse and onTick take over: they replace an attack
 * press with a direct attack and drain queued clicks into one hit. Both routes pick the target
 * through aimedNode(), and init() must run before the input events for bcHook to be honoured.
 */
package com.dornetor.mod.client;

import com.dornetor.mod.entity.NodeMining;

import java.lang.reflect.Proxy;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import org.lwjgl.glfw.GLFW;

/**
 * Permet de frapper les nœuds de récolte visés avec la touche d'attaque.
 * Si Better Combat est présent, on se branche sur BetterCombatClientEvents.ATTACK_HIT :
 * le nœud visé est attaqué s'il ne figure pas parmi les cibles de BC.
 * Sinon, repli sur le clic souris et le tick client.
 */
public final class NodeClickBypass {
    private NodeClickBypass() {}

    /** Nœud de récolte visible sous la visée (joueur hors écran et hors spectateur), sinon null. */
    private static Entity aimedNode(Minecraft mc) {
        // This guard also ensures that player and gameMode are non-null for every caller that acts
        // on a non-null result.
        if (mc.player == null || mc.gameMode == null || mc.screen != null
                || mc.player.isSpectator()) return null;
        HitResult hit = mc.hitResult;
        if (!(hit instanceof EntityHitResult eh) || hit.getType() != HitResult.Type.ENTITY)
            return null;
        Entity target = eh.getEntity();
        return (target instanceof NodeMining.GatherNode && !target.isInvisible()) ? target : null;
    }

    /** Attaque réelle via l'API vanilla, puis swing visuel. */
    private static void hit(Minecraft mc, Entity target) {
        mc.gameMode.attack(mc.player, target);
        mc.player.swing(InteractionHand.MAIN_HAND);
    }

    /** Vrai si le hook Better Combat ATTACK_HIT a pu être enregistré. */
    private static boolean bcHook;

    public static void init() {
        try {
            Class<?> ev = Class.forName("net.bettercombat.api.client.BetterCombatClientEvents");
            Object pub = ev.getField("ATTACK_HIT").get(null);
            Class<?> itf = Class.forName(
                    "net.bettercombat.api.client.BetterCombatClientEvents$PlayerAttackHit");
            Object hook = java.lang.reflect.Proxy.newProxyInstance(
                    itf.getClassLoader(), new Class<?>[] { itf }, (p, m, a) -> {
                        // Object methods called on the proxy are answered here and never reach
                        // onBcHit: hashCode and equals use identity, and toString returns a fixed
                        // name.
                        if (m.getDeclaringClass() == Object.class) {
                            return switch (m.getName()) {
                                case "hashCode" -> System.identityHashCode(p);
                                case "equals" -> p == a[0];
                                default -> "NodeClickBypass.bcHit";
                            };
                        }
                        // Les cibles touchées par BC arrivent en troisième argument.
                        List<?> targets = (a.length > 2 && a[2] instanceof List<?> l)
                                ? l : List.<Object>of();
                        // If the third argument is missing or is not a list, it becomes an empty
                        // list, so the aimed node is still attacked.
                        onBcHit(targets);
                        return null;
                    });
            pub.getClass().getMethod("register", Object.class).invoke(pub, hook);
            bcHook = true;
        } catch (Throwable t) {
            // Any failure, including Better Combat being absent, leaves the fallback handlers in
            // charge.
            bcHook = false;
        }
    }

    private static void onBcHit(List<?> targets) {
        Minecraft mc = Minecraft.getInstance();
        Entity node = aimedNode(mc);
        if (node != null && !targets.contains(node))
            mc.gameMode.attack(mc.player, node);
    }

    /** Repli sans BC : clic d'attaque sur un nœud visé → on annule le clic et on l'attaque. */
    public static void onMouse(InputEvent.MouseButton.Pre event) {
        if (bcHook) return;
        if (event.getAction() != GLFW.GLFW_PRESS) return;
        Minecraft mc = Minecraft.getInstance();
        if (!mc.options.keyAttack.matchesMouse(event.getButton())) return;
        Entity target = aimedNode(mc);
        if (target == null) return;
        // Cancelling keeps vanilla from also handling this press.
        event.setCanceled(true);
        hit(mc, target);
    }

    /** Repli : consomme les clics d'attaque en attente et porte un seul coup. */
    public static void onTick(ClientTickEvent.Pre event) {
        if (bcHook) return;
        Minecraft mc = Minecraft.getInstance();
        Entity target = aimedNode(mc);
        if (target == null) return;
        // For example, three queued clicks give one hit and leave none pending. When no node is
        // aimed at, nothing is consumed and the clicks stay for normal handling.
        boolean clicked = false;
        while (mc.options.keyAttack.consumeClick()) clicked = true;
        if (clicked) hit(mc, target);
    }
}
