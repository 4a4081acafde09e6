/*
 * Registers the mod's data attachments: equipment, extra inventory, bag equipment, bag contents,
 * cosmetic armor and known recipes. Each type names a default value, used when a holder has none,
 * and a codec, used to save it. Only cosmetic armor and known recipes are copied onto the new
 * player after death and synced to the client through their stream codecs. register must be
 * attached to the mod event bus before any of these types exist.
 */
package com.dornetor.mod.attachment;

import com.dornetor.mod.farming.RecipeBook;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public class ModAttachments {
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "foxdeathmod");

    /**
     * The supplier returns the same EMPTY instance to every holder, as COSMETIC_ARMOR and
     * KNOWN_RECIPES also do.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<EquipmentData>> EQUIPMENT =
            ATTACHMENT_TYPES.register("equipment", () ->
                    AttachmentType.builder(() -> EquipmentData.EMPTY)
                            .serialize(EquipmentData.CODEC)
                            .build());

    /**
     * A factory method is given here, so each holder gets its own freshly built empty value
     * instead of a shared constant.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<ExtInventoryData>> EXT_INVENTORY =
            ATTACHMENT_TYPES.register("ext_inventory", () ->
                    AttachmentType.builder(ExtInventoryData::empty)
                            .serialize(ExtInventoryData.CODEC)
                            .build());

    public static final DeferredHolder<AttachmentType<?>, AttachmentType<BagEquipData>> BAG_EQUIPMENT =
            ATTACHMENT_TYPES.register("bag_equipment", () ->
                    AttachmentType.builder(BagEquipData::empty)
                            .serialize(BagEquipData.CODEC)
                            .build());

    /**
     * Saved through BagExtInventoryData's codec, which also accepts lists in the older 32-slot
     * layout.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<BagExtInventoryData>> BAG_EXT_INVENTORY =
            ATTACHMENT_TYPES.register("bag_ext_inventory", () ->
                    AttachmentType.builder(BagExtInventoryData::empty)
                            .serialize(BagExtInventoryData.CODEC)
                            .build());

    public static final DeferredHolder<AttachmentType<?>, AttachmentType<CosmeticArmorData>> COSMETIC_ARMOR =
            ATTACHMENT_TYPES.register("cosmetic_armor", () ->
                    AttachmentType.builder(() -> CosmeticArmorData.EMPTY)
                            .serialize(CosmeticArmorData.CODEC)
                            // Survit à la mort + synchronisé au client
                            .copyOnDeath()
                            .sync(CosmeticArmorData.STREAM_CODEC)
                            .build());

    // Recettes connues — survivent à la mort et se synchronisent au client
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<RecipeBook.Known>>
            KNOWN_RECIPES = ATTACHMENT_TYPES.register("known_recipes", () ->
                    AttachmentType.builder(() -> RecipeBook.Known.EMPTY)
                            .serialize(RecipeBook.Known.CODEC)
                            .copyOnDeath()
                            .sync(RecipeBook.Known.STREAM_CODEC)
                            .build());

    /**
     * This must be called during mod construction, before the attachment type registry is built.
     */
    public static void register(IEventBus bus) {
        ATTACHMENT_TYPES.register(bus);
    }
}
