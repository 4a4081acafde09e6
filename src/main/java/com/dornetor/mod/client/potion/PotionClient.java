/*
 * Client-side setup for potions and recipe scrolls. It tints layer 1 of the scroll and potion
 * models, registers an "uncorked" model property, and installs a first-person hand transform that
 * animates drinking. The property and the animation both read drinkProgress, which comes from the
 * item-use ticks or from a frozen tuning value. Most positions and angles go through t(), so each
 * can be overridden by key at runtime, with the literal as the default. Invisible players are
 * skipped entirely when rendering.
 */
package com.dornetor.mod.client.potion;

import com.dornetor.mod.FoxItems;
import com.dornetor.mod.client.claude.ClaudeTune;
import com.dornetor.mod.farming.RecipeScrollItem;
import com.dornetor.mod.potion.ElvaniaPotionItem;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/**
 * Côté client : teintes des potions et des parchemins, propriété « uncorked »,
 * animation de boisson à la première personne et masquage des joueurs invisibles.
 */
public final class PotionClient {

    /** Fin du débouchage, en fraction de la boisson. */
    public static final float UNCORK_END = 0.30f;

    /**
     * Item property id that potion models can switch on, 1 when uncorked and 0 otherwise.
     */
    public static final ResourceLocation UNCORKED =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "uncorked");

    private PotionClient() {}

    public static void onItemColors(RegisterColorHandlersEvent.Item event) {
        event.register((stack, tint) -> {
            // Only tint index 1 is coloured. Other layers get opaque white, which leaves their
            // texture unchanged.
            if (tint != 1) return 0xFFFFFFFF;
            return RecipeScrollItem.keyOf(stack).startsWith("alch:")
                    ? 0xFF9C6BE0 // recette d'alchimie
                    : 0xFFE8892E; // autre recette
        }, FoxItems.RECIPE_SCROLL.get());
        // One colour handler per potion item; each reads the colour of that item's kind.
        for (var holder : FoxItems.POTIONS) {
            event.register((stack, tint) -> {
                if (tint != 1 || !(stack.getItem() instanceof ElvaniaPotionItem kind)) {
                    return 0xFFFFFFFF;
                }
                // Flacon brut : couleur ternie.
                int color = kind.kind().color;
                if (ElvaniaPotionItem.isRaw(stack)) {
                    // Each channel becomes 45% of itself plus a fixed offset, so no channel
                    // exceeds 163. Pure red 0xFF0000 becomes 0xA3291E.
                    int r = ((color >> 16) & 0xFF) * 45 / 100 + 49, g = ((color >> 8) & 0xFF) * 45 / 100 + 41,
                            b = (color & 0xFF) * 45 / 100 + 30;
                    color = (r << 16) | (g << 8) | b;
                }
                // Sets the alpha byte to opaque.
                return 0xFF000000 | color;
            }, holder);
        }
    }

    public static void onClientSetup(FMLClientSetupEvent event) {
        // Registration is deferred through enqueueWork instead of running directly in the setup
        // event.
        event.enqueueWork(() -> {
            for (var holder : FoxItems.POTIONS) {
                // A null entity, such as an item not held by anyone, always gives 0.
                ItemProperties.register(holder.get(), UNCORKED, (stack, level, entity, seed) ->
                        entity != null && uncorked(entity, stack) ? 1f : 0f);
            }
        });
    }

    /** Valeur réglable via ClaudeTune, {@code def} par défaut. */
    private static float t(String key, float def) {
        return ClaudeTune.get(key, def);
    }

    /**
     * Avancement de la boisson, de 0 à 1, ou -1 si l'entité ne boit pas cet
     * objet. « drink.freeze » fige une valeur pour le réglage.
     */
    public static float drinkProgress(LivingEntity entity, ItemStack stack, float partialTick) {
        if (!(stack.getItem() instanceof ElvaniaPotionItem)) return -1f;
        // Any non-negative frozen value wins over real use and is capped at 1; the default of -1
        // turns freezing off.
        float t = t("drink.freeze", -1f); // valeur figée par le tuner
        if (t >= 0f) return Math.min(1f, t);
        // Reference comparison: only the exact stack being used counts, so an identical stack in
        // the other hand stays at -1.
        if (entity.isUsingItem() && entity.getUseItem() == stack) {
            // A full drink spans 32 ticks: 16 ticks plus 0.5 partial gives 0.515625.
            return Mth.clamp((entity.getTicksUsingItem() + partialTick) / 32f, 0f, 1f);
        }
        return -1f;
    }

    /** Bouchon retiré une fois la boisson assez avancée. */
    public static boolean uncorked(LivingEntity entity, ItemStack stack) {
        // 0.21875 is 7 of the 32 ticks. Since partialTick is 0 here, the property only changes on
        // whole ticks.
        return drinkProgress(entity, stack, 0f) >= 0.21875f;
    }

    public static void onClientExtensions(RegisterClientExtensionsEvent event) {
        net.neoforged.neoforge.client.extensions.common.IClientItemExtensions ext =
                new net.neoforged.neoforge.client.extensions.common.IClientItemExtensions() {
            @Override
            public boolean applyForgeHandTransform(com.mojang.blaze3d.vertex.PoseStack pose,
                    net.minecraft.client.player.LocalPlayer player, net.minecraft.world.entity.HumanoidArm arm,
                    ItemStack stack, float partialTick,
                    float equipProcess, float swingProcess) {
                // side mirrors horizontal offsets and rolls for the left arm.
                float side = arm == net.minecraft.world.entity.HumanoidArm.RIGHT ? 1 : -1;
                float p = drinkProgress(player, stack, partialTick);
                // Position du flacon en main ; l'équipement ne le fait descendre que hors boisson.
                pose.translate(side * t("fp.x", 0.50f),
                        t("fp.y", -0.32f) + (p < 0f ? equipProcess * -0.60f : 0f),
                        t("fp.z", -0.80f));
                if (p >= 0f) {
                    // Montée du flacon sur le début de la boisson.
                    float raw = Mth.clamp(p / 0.18f, 0f, 1f);
                    float shape = smooth(raw);
                    pose.translate(-side * t("drink.lift.x", 0.24f) * shape,
                            t("drink.lift.y", 0.24f) * shape, t("drink.lift.z", 0.05f) * shape);
                    if (p < UNCORK_END) {
                        // Débouchage : petites secousses en roulis.
                        float tug = p > 0.12f ? (float) Math.sin((p - 0.12f) / 0.18f * Math.PI * 4) : 0f;
                        pose.mulPose(Axis.ZP.rotationDegrees(tug * t("drink.tug", 5.0f) * side));
                    } else {
                        // Flacon porté à la bouche et incliné, avec des gorgées rythmées.
                        float d = smooth(Mth.clamp((p - UNCORK_END) / 0.16f, 0f, 1f));
                        // When drinking is frozen and the item is not in use, the player's tick
                        // count drives the sips instead.
                        float ticks = player.isUsingItem() ? player.getTicksUsingItem() + partialTick
                                : player.tickCount + partialTick;
                        // Period of 4 ticks per sip, scaled in by d so there is no sipping before
                        // the flask reaches the mouth.
                        float glug = (float) Math.sin(ticks * Math.PI / 2) * d;
                        pose.translate(-side * t("drink.mouth.x", 0.33f) * d,
                                t("drink.mouth.y", 0.02f) * d + glug * t("drink.glug.y", 0.015f),
                                t("drink.mouth.z", 0.12f) * d);
                        pose.mulPose(Axis.XP.rotationDegrees(t("drink.tilt", 72.0f) * d
                                + glug * t("drink.glug.tilt", 6.0f)));
                        pose.mulPose(Axis.ZP.rotationDegrees(t("drink.roll", -10.0f) * d * side));
                    }
                }
                // Orientation et échelle du flacon en main.
                pose.mulPose(Axis.YP.rotationDegrees(t("fp.yaw", -20f) * side));
                float fs = t("fp.scale", 0.38f);
                pose.scale(fs, fs, fs);
                // Returning true tells the caller this method has handled the hand transform.
                return true;
            }
        };
        for (var holder : FoxItems.POTIONS) event.registerItem(ext, holder.get());
        // Flasks share the same transform. For any item that is not an ElvaniaPotionItem,
        // drinkProgress is -1, so only the resting pose and equip drop apply.
        for (var holder : FoxItems.FLASKS.values()) event.registerItem(ext, holder.get());
    }

    /** Un joueur invisible n'est pas dessiné du tout, objet tenu compris. */
    public static void onRenderPlayer(net.neoforged.neoforge.client.event.RenderPlayerEvent.Pre event) {
        // Cancelling the whole render also hides the held item and armour.
        if (event.getEntity().isInvisible()) event.setCanceled(true);
    }

    /**
     * Smoothstep: eases 0 to 1 with zero slope at both ends; 0.25 gives 0.15625.
     */
    private static float smooth(float t) { return t * t * (3 - 2 * t); }
}
