/*
 * Makes a drinkable potion whose behaviour all comes from its PotionKind. Holding use plays the
 * drink animation for DRINK_TICKS, with a cork pop at POP_TICK, and finishing runs healing, an
 * effect and kind-specific actions on the server. A marker in the stack's custom data makes it a
 * raw mixture: it can't be drunk, gets a suffixed name and a boiling tooltip, and boiled() returns
 * a copy without the marker. A non-creative player who drinks loses one potion and gets the empty
 * flask for the kind's shape.
 */
package com.dornetor.mod.potion;

import com.dornetor.mod.FoxItems;
import com.dornetor.mod.farming.AlchemyRecipes;
import com.dornetor.mod.item.RecallStoneItem;
import com.dornetor.mod.server.survie.Satiety;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.registries.DeferredItem;

import org.joml.Vector3f;

/** Potion Elvanienne : on boit par maintien du clic droit. */
public class ElvaniaPotionItem extends Item {

    /**
     * Stats, colour, tooltip lines and flask shape are all read from this kind, so every stack of
     * this item behaves the same.
     */
    private final PotionKind kind;

    public ElvaniaPotionItem(Properties props, PotionKind kind) {
        super(props);
        this.kind = kind;
    }

    public PotionKind kind() { return kind; }

    /**
     * Serves as the use duration and as the start of the countdown that onUseTick turns into
     * elapsed ticks.
     */
    public static final int DRINK_TICKS = 32;
    /** Moment (tick de maintien) où le goulot fait « pop ». */
    public static final int POP_TICK = 7;

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) { return DRINK_TICKS; }

    /**
     * Effet "boit une grande gorgée" : un "pop" de goulot au début de la prise (bruit
     * au niveau de la bouche). Appelé à chaque tick de maintien ;
     * le son se déclenche une fois au tick {@link #POP_TICK}, côté serveur.
     */
    @Override
    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remaining) {
        if (level.isClientSide) return;
        // remaining counts down from DRINK_TICKS, so remaining 25 gives used 7 and the pop plays
        // on that tick only.
        int used = DRINK_TICKS - remaining;
        if (used != POP_TICK) return;
        // bulle qui éclate (bubble_pop) + légère percussion (wood_hit) au niveau de la
        // bouche, pour un pop de goulot bien net
        level.playSound(null, entity.getX(), entity.getEyeY(), entity.getZ(),
                SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, SoundSource.PLAYERS, 1.0F, 1.7F);
        // A quieter second sound is layered at eye height; a null player means everyone nearby
        // hears it, the drinker included.
        level.playSound(null, entity.getX(), entity.getEyeY(), entity.getZ(),
                SoundEvents.WOOD_HIT, SoundSource.PLAYERS, 0.4F, 1.9F);
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.DRINK; }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Checked before use starts, so a raw vial never plays the drink animation or reaches
        // finishUsingItem through normal use.
        if (isRaw(stack)) {
            // Le mélange brut doit d'abord bouillir sur un support d'ébullition.
            if (!level.isClientSide) {
                player.displayClientMessage(Component.literal(
                        "Mélange brut : fais-le bouillir sur un support d'ébullition"), true);
            }
            // Returned on both sides; only the server shows the action-bar hint, so the message is
            // not shown twice.
            return InteractionResultHolder.fail(stack);
        }
        return ItemUtils.startUsingInstantly(level, player, hand);
    }

    // ===== Mélange brut (support d'ébullition) ==================================

    private static final String RAW_KEY = "elvania_raw";

    /** Vrai si la fiole contient le mélange brut non chauffé (état intermédiaire). */
    public static boolean isRaw(ItemStack stack) {
        CustomData cd = stack.get(DataComponents.CUSTOM_DATA);
        // Only the presence of the key counts, not the boolean stored under it.
        return cd != null && cd.contains(RAW_KEY);
    }

    /** Marque une fiole comme mélange brut. */
    public static ItemStack asRaw(ItemStack stack) {
        // Changes the given stack in place and returns that same instance.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putBoolean(RAW_KEY, true));
        return stack;
    }

    /** Chauffe un mélange brut : retire le tag, la fiole redevient buvable. */
    public static ItemStack boiled(ItemStack stack) {
        // Works on a copy, so the caller's stack keeps its raw marker.
        ItemStack out = stack.copy();
        CustomData.update(DataComponents.CUSTOM_DATA, out, tag -> tag.remove(RAW_KEY));
        return out;
    }

    @Override
    public Component getName(ItemStack stack) {
        Component base = super.getName(stack);
        // A raw vial keeps its base name with a suffix appended.
        return isRaw(stack)
                ? Component.empty().append(base).append(" (mélange brut)")
                : base;
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        // Guards against any path that still finishes a raw vial: nothing is applied or consumed.
        if (isRaw(stack)) return stack; // ne se boit jamais brut (déjà bloqué par use())
        if (!level.isClientSide) {
            // heal is a fraction of max health: heal 0.25 with max health 20 restores 5.
            if (kind.heal > 0.0F) entity.heal(entity.getMaxHealth() * kind.heal);
            if (kind.effect() != null) {
                // Duration is seconds × 20 ticks at amplifier 0, not ambient, with the icon shown;
                // only TINY hides its particles.
                entity.addEffect(new MobEffectInstance(kind.effect(), kind.seconds * 20, 0,
                        false, kind != PotionKind.TINY, true));
            }
            // ⚡ Foudre : arme 3 charges de foudre sur le buveur
            if (kind == PotionKind.THUNDER) {
                // Only stores the charge count on the entity; nothing here reads or spends it.
                entity.getPersistentData().putInt("elvania_thunder", 3);
            }
            // 🌿 Antidote : retire les éventuels effets néfastes déjà reçus
            if (kind == PotionKind.ANTIDOTE) {
                for (Holder<MobEffect> bad : List.of(MobEffects.POISON, MobEffects.HUNGER,
                        MobEffects.WEAKNESS, MobEffects.MOVEMENT_SLOWDOWN,
                        MobEffects.WITHER, MobEffects.BLINDNESS)) {
                    entity.removeEffect(bad);
                }
            }
            // 🍖 Second souffle : fixe le délai entre deux repas à 30
            if (kind == PotionKind.SECOND_WIND && entity instanceof ServerPlayer sp) {
                // Sets the current and maximum meal cooldown to 30 and flags the state as dirty so
                // the change is picked up.
                Satiety.State st = Satiety.of(sp);
                st.mealCd = 30;
                st.mealCdMax = 30;
                st.dirty = true;
            }
            // 🌀 Potion de retour : renvoie le buveur comme la Pierre de retour.
            if (kind == PotionKind.RETURN && entity instanceof ServerPlayer rp) {
                RecallStoneItem.recallToSpawn(rp);
            }
            if (level instanceof ServerLevel server) {
                // color is packed as 0xRRGGBB and split into 0–1 channels, so 0xFF8000 gives about
                // (1.0, 0.5, 0.0).
                int c = kind.color;
                DustParticleOptions dust = new DustParticleOptions(new Vector3f(
                        ((c >> 16) & 0xFF) / 255f, ((c >> 8) & 0xFF) / 255f, (c & 0xFF) / 255f), 0.8F);
                // à hauteur de la bouche quelle que soit l'échelle de la créature ;
                // le spread s'adapte lui aussi
                server.sendParticles(dust, entity.getX(),
                        entity.getY() + entity.getBbHeight() * 0.28, entity.getZ(),
                        20, 0.45, 0.30 * entity.getBbHeight() / 1.8, 0.45, 0.01);
            }
            // Played at the feet for every kind once the server-side effects are done.
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.8F, 1.5F);
        }

        // Joueur créatif : la potion n'est pas consommée, on ne retire rien du stack.
        if (entity instanceof Player p && p.getAbilities().instabuild) {
            // Creative players keep the potion and receive no flask.
            return stack;
        }

        // Once the last potion is gone, the flask is returned and takes its place in the hand.
        stack.shrink(1);
        if (stack.isEmpty()) return emptyFlask();
        if (entity instanceof Player p) {
            ItemStack flask = emptyFlask();
            // With potions left, the flask goes to the inventory or is dropped when full; entities
            // that aren't players get no flask.
            if (!p.getInventory().add(flask)) p.drop(flask, false);
        }
        return stack;
    }

    private ItemStack emptyFlask() {
        // Flasks are looked up by the kind's shape; a shape without an entry falls back to a glass
        // bottle.
        DeferredItem<Item> flask = FoxItems.FLASKS.get(kind.shape);
        return flask != null ? new ItemStack(flask.get()) : new ItemStack(Items.GLASS_BOTTLE);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        // Mélange brut : indique durée d'ébullition + récipient support.
        if (isRaw(stack)) {
            // Integer division truncates, so 50 ticks shows as 2 s.
            int secs = AlchemyRecipes.boilTicks(kind) / 20;
            tooltip.add(Component.literal("À faire bouillir " + secs + " s")
                    .withStyle(s -> s.withColor(0xF5BF7A)));
            tooltip.add(Component.literal("sur un support d'ébullition").withStyle(ChatFormatting.GRAY));
            return;
        }
        boolean first = true;
        // Only the first line uses the kind's colour; the rest are grey.
        for (String line : kind.lines) {
            tooltip.add(first
                    ? Component.literal(line).withStyle(s -> s.withColor(kind.color))
                    : Component.literal(line).withStyle(ChatFormatting.GRAY));
            first = false;
        }
    }
}
