/*
 * Hooks the head of getDamageAfterArmorAbsorb. Non-players return without change and vanilla runs.
 * For players the method is always cancelled: armor-bypassing damage returns the raw amount, and
 * anything else wears the armor, then returns GearCombat.physical computed from the armor and
 * toughness attributes.
 */
package com.dornetor.mod.mixin;

/**
 * Les joueurs encaissent les dégâts selon GearCombat au lieu du calcul d'armure vanilla.
 * Les sources qui contournent l’armure passent inchangées et n’usent pas les pièces.
 */
@org.spongepowered.asm.mixin.Mixin(net.minecraft.world.entity.LivingEntity.class)
public abstract class LivingEntityArmorMixin {

    @org.spongepowered.asm.mixin.Shadow
    protected abstract void hurtArmor(net.minecraft.world.damagesource.DamageSource damageSource, float damageAmount);

    @org.spongepowered.asm.mixin.injection.Inject(method = "getDamageAfterArmorAbsorb", at = @org.spongepowered.asm.mixin.injection.At("HEAD"), cancellable = true)
    private void dornetor$elvaniaArmor(net.minecraft.world.damagesource.DamageSource damageSource, float damageAmount,
                                       org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<Float> cir) {
        net.minecraft.world.entity.LivingEntity self = (net.minecraft.world.entity.LivingEntity) (Object) this;
        // Returning without setting a value leaves vanilla's armor math in place for every other
        // living entity.
        if (!(self instanceof net.minecraft.world.entity.player.Player)) return;
        if (damageSource.is(net.minecraft.tags.DamageTypeTags.BYPASSES_ARMOR)) {
            cir.setReturnValue(damageAmount);
            return;
        }
        // Called by hand because cancelling skips vanilla's own call. Wear is based on the
        // unreduced amount.
        this.hurtArmor(damageSource, damageAmount);
        // Both attributes are read as current totals, including any modifiers.
        cir.setReturnValue(com.dornetor.mod.gear.GearCombat.physical(damageAmount,
            self.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ARMOR),
            self.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ARMOR_TOUGHNESS)));
    }
}
