// Stand-in for NeoForge (net.neoforged.neoforge.client.extensions.common.IClientItemExtensions): holds only what this mod calls.
package net.neoforged.neoforge.client.extensions.common;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

/** Client-side behaviour an item may customise. */
public interface IClientItemExtensions {
    /** Moves the first-person item; answering true replaces the vanilla hand transform. */
    default boolean applyForgeHandTransform(PoseStack poseStack, LocalPlayer player, HumanoidArm arm,
            ItemStack itemInHand, float partialTick, float equipProcess, float swingProcess) {
        return false;
    }
}
