/*
 * Fills each barrel in the intro dimension with food on a player's first right-click. A boolean in
 * the barrel's persistent data is set before anything else, so each barrel rolls at most once. If
 * the barrel is empty, a few stacks of the mod's food items are dropped into random free slots.
 * The click event is never cancelled, so the barrel opens normally afterwards.
 */
package com.dornetor.mod.intro;

import com.mojang.logging.LogUtils;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.slf4j.Logger;

/**
 * Dans la dimension d'intro, un tonneau vide reçoit des vivres au premier clic (tirage aléatoire,
 * une fois par tonneau) : pain, maïs grillé, carottes rôties et quelques soupes. Une clé NBT
 * empêche de re-rouler.
 */
@EventBusSubscriber(modid = "foxdeathmod")
public final class IntroBarrels {
    private IntroBarrels() {}

    private static final Logger LOG = LogUtils.getLogger();
    private static final String MARK = "dornetor_vivres";

    @SubscribeEvent
    public static void onUse(PlayerInteractEvent.RightClickBlock e) {
        try {
            if (!(e.getEntity() instanceof ServerPlayer p)) return;
            if (!p.level().dimension().equals(IntroSequence.DIM)) return;
            if (!(p.level().getBlockEntity(e.getPos()) instanceof BarrelBlockEntity barrel)) return;
            if (barrel.getPersistentData().getBoolean(MARK)) return;
            // Set before the emptiness check, so a barrel that already holds items is marked too
            // and never gets food, even once emptied.
            barrel.getPersistentData().putBoolean(MARK, true);
            if (!barrel.isEmpty()) return;             // tonneau déjà garni
            RandomSource r = p.getRandom();
            // nextInt(5) gives 0 to 4: 12–16 bread, 12–16 corn, 8–12 roasted carrots.
            put(barrel, r, food("ancient_bread", 12 + r.nextInt(5)));
            put(barrel, r, food("grilled_corn", 12 + r.nextInt(5)));
            put(barrel, r, food("roasted_carrots", 8 + r.nextInt(5)));
            // 2 or 3 separate soup stacks of one item each.
            for (int k = 2 + r.nextInt(2); k > 0; k--) put(barrel, r, food("carrot_soup", 1));
            // Marks the block entity as changed so the new contents are saved.
            barrel.setChanged();
        } catch (Exception ex) {
            // Errors are logged and swallowed; the click goes ahead as usual.
            LOG.warn("[Intro] tonneau : {}", ex.toString());
        }
    }

    private static ItemStack food(String id, int n) {
        // Uses vanilla bread with the same count if the mod item is not in the registry.
        return BuiltInRegistries.ITEM
                .getOptional(ResourceLocation.fromNamespaceAndPath("foxdeathmod", id))
                .map(i -> new ItemStack(i, n))
                .orElse(new ItemStack(Items.BREAD, n));
    }

    /** Met la pile dans un emplacement libre du tonneau (40 essais, silencieux si plein). */
    private static void put(BarrelBlockEntity b, RandomSource r, ItemStack s) {
        // Slots are drawn at random, so the same slot can come up again. A stack that finds no
        // empty slot in 40 draws is dropped; stacks are never merged.
        for (int k = 0; k < 40; k++) {
            int i = r.nextInt(b.getContainerSize());
            if (b.getItem(i).isEmpty()) { b.setItem(i, s); return; }
        }
    }
}
