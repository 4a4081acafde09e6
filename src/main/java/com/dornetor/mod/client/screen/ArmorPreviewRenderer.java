/*
 * Draws a class's armor set on a humanoid model so the menu can preview it. The first call to
 * render builds a lazy enum map from each ClassArmor to one GeckoLib armor renderer and four item
 * stacks, each stack tagged with its own negative animation ID. On every call, render looks up the
 * set and draws head, chest, legs and feet in turn through the same shared renderer. Each piece is
 * first bound to the renderer with prepForRender, then drawn with defaultRender, so each pair must
 * run in that order.
 */
package com.dornetor.mod.client.screen;

import com.dornetor.mod.FoxItems;
import com.dornetor.mod.client.armor.AssassinArmorRenderer;
import com.dornetor.mod.client.armor.MageArmorRenderer;
import com.dornetor.mod.client.armor.PaladinArmorRenderer;
import com.dornetor.mod.client.armor.WarriorArmorRenderer;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.GeckoLibConstants;
import software.bernie.geckolib.renderer.GeoArmorRenderer;

/**
 * Rend l'armure d'une classe sur un modèle humanoïde : les quatre pièces d'un
 * set passent par le rendu d'armure GeckoLib de la classe, chacune portée par
 * sa propre pile d'item avec un ID d'animation distinct.
 */
public final class ArmorPreviewRenderer {
    /** Une classe du menu → l'apparence d'armure qui l'habille. */
    public enum ClassArmor {
        ELEMENTALISTE, RANGEUR, PALADIN, EPEISTE
    }

    /**
     * One renderer is shared by all four pieces of a set; it is rebound to each stack before that
     * piece is drawn.
     */
    private record ArmorSet(
            GeoArmorRenderer<?> renderer,
            ItemStack helmet, ItemStack chest, ItemStack legs, ItemStack boots
    ) {}

    /** IDs négatifs décroissants : peu importe lesquels, seuls des IDs distincts entre eux comptent. */
    private static long nextAnimId = -1000L;

    /**
     * Null until the first getSets call, then built once and reused for every later render.
     */
    private static Map<ClassArmor, ArmorSet> sets;

    private ArmorPreviewRenderer() {}

    /**
     * Each call takes the current ID and then decrements it. The 16 stacks built in getSets get
     * -1000 (mage hat) down to -1015 (warrior boots), so no two stacks share an animation ID.
     */
    private static ItemStack stackWithAnimId(Item item) {
        ItemStack stack = new ItemStack(item);
        stack.set(GeckoLibConstants.STACK_ANIMATABLE_ID_COMPONENT.get(), nextAnimId--);
        return stack;
    }

    /**
     * Built lazily, so the FoxItems entries are read only on the first render. The check is not
     * synchronized, so calls are expected to come from one thread.
     */
    private static Map<ClassArmor, ArmorSet> getSets() {
        if (sets == null) {
            sets = new EnumMap<>(ClassArmor.class);
            sets.put(ClassArmor.ELEMENTALISTE, new ArmorSet(
                    new MageArmorRenderer(),
                    stackWithAnimId(FoxItems.DIAMOND_MAGE_HAT.get()),
                    stackWithAnimId(FoxItems.DIAMOND_MAGE_CHESTPLATE.get()),
                    stackWithAnimId(FoxItems.DIAMOND_MAGE_LEGGINGS.get()),
                    stackWithAnimId(FoxItems.DIAMOND_MAGE_BOOTS.get())
            ));
            sets.put(ClassArmor.RANGEUR, new ArmorSet(
                    new AssassinArmorRenderer(),
                    stackWithAnimId(FoxItems.DIAMOND_ASSASSIN_HOOD.get()),
                    stackWithAnimId(FoxItems.DIAMOND_ASSASSIN_CHESTPLATE.get()),
                    stackWithAnimId(FoxItems.DIAMOND_ASSASSIN_LEGGINGS.get()),
                    stackWithAnimId(FoxItems.DIAMOND_ASSASSIN_BOOTS.get())
            ));
            sets.put(ClassArmor.PALADIN, new ArmorSet(
                    new PaladinArmorRenderer(),
                    stackWithAnimId(FoxItems.DIAMOND_PALADIN_HELMET.get()),
                    stackWithAnimId(FoxItems.DIAMOND_PALADIN_CHESTPLATE.get()),
                    stackWithAnimId(FoxItems.DIAMOND_PALADIN_LEGGINGS.get()),
                    stackWithAnimId(FoxItems.DIAMOND_PALADIN_BOOTS.get())
            ));
            sets.put(ClassArmor.EPEISTE, new ArmorSet(
                    new WarriorArmorRenderer(),
                    stackWithAnimId(FoxItems.DIAMOND_WARRIOR_HELMET.get()),
                    stackWithAnimId(FoxItems.DIAMOND_WARRIOR_CHESTPLATE.get()),
                    stackWithAnimId(FoxItems.DIAMOND_WARRIOR_LEGGINGS.get()),
                    stackWithAnimId(FoxItems.DIAMOND_WARRIOR_BOOTS.get())
            ));
        }
        return sets;
    }

    /** Rend les quatre pièces de la classe sur le modèle donné. */
    public static void render(PoseStack poseStack, MultiBufferSource bufferSource,
                              int packedLight, ClassArmor classArmor, HumanoidModel<?> baseModel) {
        ArmorSet set = getSets().get(classArmor);
        // All four constants are in the map, so this returns early only for a null classArmor,
        // since EnumMap.get(null) yields null.
        if (set == null) return;
        // Each piece is prepared and drawn completely before the next one, so the shared renderer
        // holds only one piece's state at a time.
        renderPiece(poseStack, bufferSource, packedLight, set.renderer, set.helmet, EquipmentSlot.HEAD, baseModel);
        renderPiece(poseStack, bufferSource, packedLight, set.renderer, set.chest, EquipmentSlot.CHEST, baseModel);
        renderPiece(poseStack, bufferSource, packedLight, set.renderer, set.legs, EquipmentSlot.LEGS, baseModel);
        renderPiece(poseStack, bufferSource, packedLight, set.renderer, set.boots, EquipmentSlot.FEET, baseModel);
    }

    /**
     * Prépare le renderer pour la pièce et son emplacement sur le modèle de
     * base, puis lance le rendu GeckoLib standard.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void renderPiece(PoseStack poseStack, MultiBufferSource bufferSource,
                                    int packedLight, GeoArmorRenderer renderer, ItemStack stack,
                                    EquipmentSlot slot, HumanoidModel<?> baseModel) {
        // No entity is passed and all animation floats are zero, so the piece takes its pose only
        // from the stack, the slot and the base model.
        renderer.prepForRender(null, stack, slot, baseModel, bufferSource, 0f, 0f, 0f, 0f, 0f);
        // getAnimatable returns what prepForRender has just bound, so this call must follow it.
        renderer.defaultRender(poseStack, renderer.getAnimatable(), bufferSource,
                null, null, 0f, 0f, packedLight);
    }
}
