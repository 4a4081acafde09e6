/*
 * Generic hold-to-use consumable. use can refuse while the first configured effect still has long
 * to run; otherwise it starts the fixed-length use. The game then calls finishUsingItem, which on
 * the server applies every effect from the supplier, plays the optional sound, shows the done text
 * and consumes one item unless the player is in creative. Effects and sound are suppliers resolved
 * at each use, not at construction. Tooltip lines come from the constructor list, the first one
 * highlighted.
 */
package com.dornetor.mod.item;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

/**
 * Item consommable passe-partout : maintenir clic droit ({@value #USE_TICKS} ticks, animation
 * selon le geste), les {@link MobEffectInstance} s'appliquent à la fin, l'item est consommé.
 */
public class UseEffectItem extends Item {

    /**
     * 32 ticks is 1.6 seconds at 20 ticks per second, returned by getUseDuration.
     */
    private static final int USE_TICKS = 32;

    /**
     * Called separately by the refusal check and by finishUsingItem, so each call builds its own
     * list.
     */
    private final Supplier<List<MobEffectInstance>> effects;
    private final List<String> lines;
    private final String done;
    /**
     * Only the first effect of the list is checked for refusal.
     */
    private final boolean refuseIfActive;
    private final UseAnim anim;
    private final Supplier<SoundEvent> sound;

    public UseEffectItem(Properties props, Supplier<List<MobEffectInstance>> effects, List<String> lines,
                         String done, boolean refuseIfActive, UseAnim anim, Supplier<SoundEvent> sound) {
        super(props);
        this.effects = effects;
        this.lines = lines;
        this.done = done;
        this.refuseIfActive = refuseIfActive;
        this.anim = anim;
        this.sound = sound;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return USE_TICKS;
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return anim;
    }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (refuseIfActive) {
            // Refus si le premier effet est encore actif pour plus d'une minute.
            var fx = effects.get();
            var current = fx.isEmpty() ? null : player.getEffect(fx.get(0).getEffect());
            // The limit is 60*20 = 1200 ticks, one minute. For example, 2500 ticks left is refused
            // and shows 2500/1200 = 2 min, rounded down.
            if (current != null && current.getDuration() > 60 * 20) {
                if (!level.isClientSide) {
                    player.displayClientMessage(Component.literal(
                            "§7Déjà actif : encore " + current.getDuration() / (60 * 20) + " min"), true);
                }
                // Failing returns the stack untouched and never starts the use animation.
                return InteractionResultHolder.fail(stack);
            }
        }
        // Starting the use makes the game count USE_TICKS and then call finishUsingItem.
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        // Only the server applies effects and consumes the item; on the client the stack comes
        // back unchanged.
        if (!level.isClientSide && entity instanceof ServerPlayer player) {
            for (var effect : effects.get()) {
                player.addEffect(effect);
            }
            // sound may be null for a silent item; the supplier is called only when it exists.
            if (sound != null) {
                level.playSound(null, player.getX(), player.getY(), player.getZ(),
                        sound.get(), SoundSource.PLAYERS, 0.8f, 1.1f);
            }
            player.displayClientMessage(Component.literal(done), true);
            // Creative players keep the item; the returned stack is what stays in the hand.
            if (!player.getAbilities().instabuild) {
                stack.shrink(1);
            }
        }
        return stack;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
        // The first line is styled gold as a title and the others grey.
        for (int i = 0; i < lines.size(); i++) {
            tip.add(Component.literal(lines.get(i))
                    .withStyle(i == 0 ? ChatFormatting.GOLD : ChatFormatting.GRAY));
        }
        tip.add(Component.literal("Clic droit maintenu pour l'utiliser").withStyle(ChatFormatting.DARK_GRAY));
    }
}
