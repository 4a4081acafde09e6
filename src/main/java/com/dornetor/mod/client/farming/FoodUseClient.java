/*
 * Predicts on the client whether the server will refuse a meal, and cancels or stops eating before
 * the server says no. Satiety and meal cooldown come from HudState, which holds the last server
 * sync. After a meal finishes, predictedUntil adds a locally estimated digestion time until the
 * next sync arrives. onSatietySync, called when a sync arrives, clears that estimate and re-checks
 * any meal in progress. Logging out resets the HUD satiety.
 */
package com.dornetor.mod.client.farming;

import com.dornetor.mod.client.hud.HudState;
import com.dornetor.mod.farming.FoodProfiles;
import com.dornetor.mod.network.SatietyPacket;
import com.dornetor.mod.server.survie.Satiety;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Prédiction côté client du refus de manger : le client applique la même règle que le
 *  serveur ({@link Satiety#refusal}) avec l'état de satiété synchronisé, plus une digestion
 *  estimée localement jusqu'à la prochaine synchronisation. */
@EventBusSubscriber(modid = "foxdeathmod", value = Dist.CLIENT)
public final class FoodUseClient {

    /** Fin estimée de la digestion du dernier repas, en millisecondes. */
    private static long predictedUntil;

    private FoodUseClient() {}

    /** Même décision que le serveur ({@link Satiety#refusal}) ; {@code null} si le repas est permis. */
    private static String refusal(Player p, ItemStack stack) {
        if (p.getAbilities().instabuild) return null;
        FoodProfiles.Profile prof = FoodProfiles.of(stack);
        if (prof == null) return null;
        int cd = HudState.getMealCooldown();
        // Un repas vient d'être mangé (non encore confirmé) : le temps qu'il passera à digérer doit
        // déjà compter, faute de quoi le client ouvrirait la bouche avant que le serveur dise non.
        long left = predictedUntil - System.currentTimeMillis();
        // The remaining milliseconds are rounded up to whole seconds, so 1500 ms left counts as 2
        // s, and the larger of this and the synced cooldown is used.
        if (left > 0L) cd = Math.max(cd, (int) ((left + 999L) / 1000L));
        return Satiety.refusal(prof, cd, HudState.getSatiety());
    }

    /** Annule côté client l'usage d'un aliment que le serveur refuserait. */
    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem e) {
        // Only the local player's own clicks on the client side are predicted.
        if (!e.getLevel().isClientSide() || e.getEntity() != Minecraft.getInstance().player) return;
        if (refusal(e.getEntity(), e.getItemStack()) == null) return;
        e.setCanceled(true);
        // The use is cancelled with FAIL, so eating never starts on the client.
        e.setCancellationResult(InteractionResult.FAIL);
    }

    /** Digestion prédite.  */
    @SubscribeEvent
    public static void onFinish(LivingEntityUseItemEvent.Finish e) {
        if (!e.getEntity().level().isClientSide() || e.getEntity() != Minecraft.getInstance().player) return;
        FoodProfiles.Profile prof = FoodProfiles.of(e.getItem());
        if (prof == null) return;
        // Assumes the profile's digest value is in seconds and converts it to an absolute end time
        // in milliseconds.
        predictedUntil = System.currentTimeMillis() + prof.digest() * 1_000L;
    }

    /** Le serveur a envoyé l'état de satiété : la prédiction est abandonnée, et un repas en
     *  cours que cet état refuse est interrompu. */
    public static void onSatietySync() {
        // The server's state now includes the meal, so the local estimate would only add time
        // twice.
        predictedUntil = 0L;
        LocalPlayer p = Minecraft.getInstance().player;
        if (p != null && p.isUsingItem() && refusal(p, p.getUseItem()) != null) p.stopUsingItem();
    }

    /** Sans ça, la satiété de la partie précédente serait affichée avant la première synchronisation. */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut e) {
        HudState.setSatiety(
                new SatietyPacket(0F, 0F, 0, 1, "", 0F, 0));
    }
}
