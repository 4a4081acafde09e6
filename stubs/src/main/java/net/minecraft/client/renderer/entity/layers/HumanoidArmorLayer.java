// Stand-in for Minecraft (net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer): holds only what this mod calls.
package net.minecraft.client.renderer.entity.layers;

public class HumanoidArmorLayer<T extends net.minecraft.world.entity.LivingEntity, M extends net.minecraft.client.model.HumanoidModel<T>, A extends net.minecraft.client.model.HumanoidModel<T>> extends RenderLayer<T, M> {
    private static final net.minecraft.world.entity.EquipmentSlot[] ARMOR_SLOTS = {
            net.minecraft.world.entity.EquipmentSlot.CHEST, net.minecraft.world.entity.EquipmentSlot.LEGS,
            net.minecraft.world.entity.EquipmentSlot.FEET, net.minecraft.world.entity.EquipmentSlot.HEAD};
    private final A innerModel;
    private final A outerModel;
    private final net.minecraft.client.resources.model.ModelManager modelManager;

    public HumanoidArmorLayer(net.minecraft.client.renderer.entity.RenderLayerParent<T, M> renderer, A innerModel,
                              A outerModel, net.minecraft.client.resources.model.ModelManager modelManager) {
        super(renderer);
        this.innerModel = innerModel;
        this.outerModel = outerModel;
        this.modelManager = modelManager;
    }

    @Override
    public void render(com.mojang.blaze3d.vertex.PoseStack pose, net.minecraft.client.renderer.MultiBufferSource buffers,
                       int packedLight, T entity, float limbSwing, float limbSwingAmount, float partialTick,
                       float ageInTicks, float netHeadYaw, float headPitch) {
        for (net.minecraft.world.entity.EquipmentSlot slot : ARMOR_SLOTS) {
            net.minecraft.world.item.ItemStack stack = entity.getItemBySlot(slot);
            // Minecraft draws ordinary armor with dye, trims and glint, and only when the item's
            // slot matches; this stub skips every stack that is not a GeoItem.
            if (stack.isEmpty() || !(stack.getItem() instanceof software.bernie.geckolib.animatable.GeoItem)) {
                continue;
            }
            A base = slot == net.minecraft.world.entity.EquipmentSlot.LEGS ? innerModel : outerModel;
            getParentModel().copyPropertiesTo(base);
            software.bernie.geckolib.animatable.client.GeoRenderProvider provider =
                    software.bernie.geckolib.animatable.client.GeoRenderProvider.of(stack.getItem());
            net.minecraft.client.model.HumanoidModel<?> model = provider.getGeoArmorRenderer(entity, stack, slot, base);
            if (model instanceof software.bernie.geckolib.renderer.GeoArmorRenderer<?> armor) {
                armor.prepForRender(entity, stack, slot, base, buffers, partialTick, limbSwing, limbSwingAmount,
                        netHeadYaw, headPitch);
                armor.renderToBuffer(pose, null, packedLight, net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY, -1);
            }
        }
    }
}
