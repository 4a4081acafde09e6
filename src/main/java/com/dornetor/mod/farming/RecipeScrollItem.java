/*
 * Implements a recipe scroll item that carries one recipe key in its CUSTOM_DATA component under
 * TAG. The name, the tooltip and right-click use all resolve that key through RecipeBook.recipeOf;
 * a missing or unknown key gives a generic name, no tooltip lines and a failed use. On the server,
 * use calls RecipeBook.learn, announces the recipe and consumes one scroll outside creative mode,
 * or refuses when the recipe is already known.
 */
package com.dornetor.mod.farming;

import com.dornetor.mod.FoxItems;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

/**
 * Parchemin / Feuille de recette. Un clic droit apprend la recette encodée et
 * consomme le parchemin (hors mode créatif).
 */
public class RecipeScrollItem extends Item {

    public static final String TAG = "elvania:recipe";

    public RecipeScrollItem(Properties props) { super(props); }

    /**
     * Creates a single scroll whose custom data holds only the recipe key.
     */
    public static ItemStack of(String key) {
        ItemStack s = new ItemStack(FoxItems.RECIPE_SCROLL.get());
        CompoundTag tag = new CompoundTag();
        tag.putString(TAG, key);
        s.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return s;
    }

    public static String keyOf(ItemStack s) {
        CustomData cd = s.get(DataComponents.CUSTOM_DATA);
        // A scroll without custom data, or without the tag, yields "", which recipeOf turns into
        // null.
        return cd == null ? "" : cd.copyTag().getString(TAG);
    }

    @Override
    public Component getName(ItemStack s) {
        CookingRecipes.Recipe r = RecipeBook.recipeOf(keyOf(s));
        return r == null ? Component.literal("Parchemin de recette")
                : Component.literal("Parchemin : " + r.name());
    }

    @Override
    public void appendHoverText(ItemStack s, TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        String key = keyOf(s);
        CookingRecipes.Recipe r = RecipeBook.recipeOf(key);
        if (r == null) return;
        // The station comes from the key prefix, not from the recipe object.
        tooltip.add(Component.literal(RecipeBook.stationOf(key) == Station.ALCHEMY ? "Recette d'alchimie" : "Recette de cuisine")
                .withStyle(ChatFormatting.GOLD));
        tooltip.add(Component.literal(r.effect()).withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal("Clic droit pour l'apprendre").withStyle(ChatFormatting.DARK_GRAY));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        String key = keyOf(stack);
        CookingRecipes.Recipe r = RecipeBook.recipeOf(key);
        if (r == null) return InteractionResultHolder.fail(stack);
        // Only the server decides whether to learn; on the client this block is skipped and use
        // falls through to sidedSuccess.
        if (!level.isClientSide && player instanceof ServerPlayer sp) {
            if (RecipeBook.learn(sp, key)) {
                String where = RecipeBook.stationOf(key) == Station.ALCHEMY
                        ? "l'établi d'alchimie" : "la table de cuisine";
                sp.displayClientMessage(Component.literal("Nouvelle recette : " + r.name() + " (" + where + ")")
                        .withStyle(ChatFormatting.GREEN), true);
                level.playSound(null, player.blockPosition(), SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 1f, 1f);
                level.playSound(null, player.blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.5f, 1.6f);
                // One scroll is consumed per successful learn, and none in creative mode.
                if (!player.isCreative()) stack.shrink(1);
            } else {
                sp.displayClientMessage(Component.literal("Vous connaissez déjà : " + r.name())
                        .withStyle(ChatFormatting.YELLOW), true);
                // The scroll is kept when the recipe was already known.
                return InteractionResultHolder.fail(stack);
            }
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }
}
