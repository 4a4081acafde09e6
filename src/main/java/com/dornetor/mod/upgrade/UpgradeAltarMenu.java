/*
 * Altar menu holding three input slots (gear, stone, essence), followed by the player's main
 * inventory, hotbar and extra storage slots. The client constructor reads only the block position
 * and gets a NULL level access, so sounds, particles, item return on close and block checks act
 * only on the server. The upgrade button reaches clickMenuButton, which asks GearUpgrade.check
 * about the live slots. If the check is ready, it consumes stone and essence, rolls for success
 * and swaps in the planned result. Shift-clicks route items by the slot index layout below.
 */
package com.dornetor.mod.upgrade;

import com.dornetor.mod.FoxBlocks;
import com.dornetor.mod.FoxItems;
import com.dornetor.mod.gear.GearTable;
import com.dornetor.mod.inventory.StorageExtras;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Menu de l'autel d'amélioration : 3 slots (pièce / pierre / essence) + inventaire.
 * Le client envoie le bouton d'amélioration ; le serveur valide et applique.
 * À la fermeture, le contenu des slots est rendu au joueur.
 */
public class UpgradeAltarMenu extends AbstractContainerMenu {
    /** Enregistrement du type de menu. */
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "foxdeathmod");
    /**
     * The type is built from the buffer constructor, so opening this menu must write the altar's
     * block position into the extra data.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<UpgradeAltarMenu>> TYPE =
            MENUS.register("upgrade_altar",
                    () -> IMenuTypeExtension.create(UpgradeAltarMenu::new));

    public static void register(IEventBus bus) { MENUS.register(bus); }

    /** Fabrique côté client depuis les données d'ouverture (la position du bloc). */
    public UpgradeAltarMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        // ContainerLevelAccess.NULL has no level, so every access.execute in this menu does
        // nothing on the client.
        this(id, inv, buf.readBlockPos(), ContainerLevelAccess.NULL);
    }

    public final BlockPos pos;
    private final ContainerLevelAccess access;
    /**
     * The altar slots live only in this container, which is why removed hands their contents back
     * when the menu closes.
     */
    private final Container input = new SimpleContainer(SIZE);

    /**
     * These are indices in both the container and the menu, since the three altar slots are added
     * first.
     */
    public static final int GEAR = 0, STONE = 1, ESSENCE = 2, SIZE = 3;

    /** Bornes des plages de slots du joueur (début, fin de l'inventaire, fin de la hotbar, fin totale). */
    private static final int P0 = 3, MAIN1 = 30, HOT1 = 39, P1 = 102;

    /** Id du bouton « Améliorer » envoyé par le client. */
    public static final int BUTTON_UPGRADE = 0;

    public UpgradeAltarMenu(int id, Inventory inv, BlockPos pos, ContainerLevelAccess access) {
        super(TYPE.get(), id);
        this.pos = pos;
        this.access = access;

        // Accepts only what kindOf classifies, and holds a single item, matching the one-item
        // result that replaces it.
        addSlot(new Slot(input, GEAR, 0, 0) {
            @Override public boolean mayPlace(ItemStack s) {
                return GearUpgrade.kindOf(s) != null;
            }
            @Override public int getMaxStackSize() { return 1; }
        });
        addSlot(new Slot(input, STONE, 0, 0) {
            @Override public boolean mayPlace(ItemStack s) {
                return s.getItem() instanceof UpgradeStoneItem;
            }
        });
        addSlot(new Slot(input, ESSENCE, 0, 0) {
            @Override public boolean mayPlace(ItemStack s) {
                return s.is(FoxItems.MONSTER_ESSENCE.get());
            }
        });

        // Inventaire joueur + hotbar.
        for (int r = 0; r < 3; r++) for (int c = 0; c < 9; c++) addSlot(new Slot(inv, 9 + r * 9 + c, 0, 0));
        // The hotbar (player slots 0-8) comes after the main slots 9-35, matching MAIN1 and HOT1.
        for (int c = 0; c < 9; c++) addSlot(new Slot(inv, c, 0, 0));
        // Emplacements de stockage supplémentaires du joueur.
        StorageExtras.add(inv.player, this::addSlot);
    }

    /** Objets posés dans les slots de l'autel. */
    public ItemStack gear() { return slots.get(GEAR).getItem(); }
    public ItemStack stone() { return slots.get(STONE).getItem(); }
    public ItemStack essence() { return slots.get(ESSENCE).getItem(); }

    /** Appelé quand le bouton « Améliorer » est cliqué. */
    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Clients return false here. Only the server validates and applies; the result reaches
        // clients through slot sync.
        if (id != BUTTON_UPGRADE || !(player instanceof ServerPlayer sp)) return false;
        // Rechecks the live slot contents at click time, so what is applied always matches what is
        // in the slots now.
        GearUpgrade.Check c = GearUpgrade.check(input.getItem(GEAR), input.getItem(STONE), input.getItem(ESSENCE), sp);
        if (!c.ready()) {
            sp.displayClientMessage(Component.literal(c.reason()).withStyle(ChatFormatting.RED), true);
            // A null player in playSound sends the sound to everyone near the altar, including the
            // clicker.
            access.execute((level, p) -> level.playSound(null, p, SoundEvents.VILLAGER_NO, SoundSource.BLOCKS, 0.6f, 1.1f));
            return false;
        }
        GearUpgrade.Plan plan = c.plan();
        // Stone and essence are removed before the roll, so a failed roll loses them while the
        // gear stays in its slot.
        input.removeItem(STONE, GearUpgrade.STONE_COST);
        input.removeItem(ESSENCE, plan.essence());

        // Jet : peut échouer (pierre et essence perdues, la pièce reste intacte).
        if (!GearUpgrade.rollSuccess(sp.getRandom())) {
            sp.displayClientMessage(Component.literal("L'amélioration a échoué : la pierre et l'essence sont perdues")
                    .withStyle(ChatFormatting.RED), true);
            access.execute((level, p) -> level.playSound(null, p, SoundEvents.ANVIL_DESTROY, SoundSource.BLOCKS, 0.7f, 1.0f));
            return true;   // les ressources ont été consommées
        }

        // Replaces the gear with the single-item result computed during check.
        input.setItem(GEAR, plan.result());

        // Retour renforcé : nom de la nouvelle rareté dans la couleur de SA rareté,
        // sons appuyés (enclume + enchantement, et level-up à partir de la rareté 3),
        // et une gerbe de particules magiques au-dessus de l'autel.
        int color = GearTable.rarityColor(plan.to());
        sp.displayClientMessage(Component.literal("Amélioration réussie : ").withStyle(ChatFormatting.GREEN)
                .append(Component.literal(GearTable.rarityName(plan.to()))
                        .withStyle(s -> s.withColor(TextColor.fromRgb(color)).withBold(true))), true);
        access.execute((level, p) -> {
            level.playSound(null, p, SoundEvents.ANVIL_USE, SoundSource.BLOCKS, 0.7f, 1.15f);
            level.playSound(null, p, SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.BLOCKS, 1.0f, 1.0f);
            // The level-up sound plays only for targets of rarity 3 and above.
            if (plan.to() >= 3)
                level.playSound(null, p, SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.6f, 1.2f);
            if (level instanceof ServerLevel sl) {
                double x = p.getX() + 0.5, y = p.getY() + 1.1, z = p.getZ() + 0.5;
                sl.sendParticles(ParticleTypes.ENCHANT, x, y + 0.4, z, 40, 0.35, 0.3, 0.35, 0.8);
                // Higher rarity gives more sparks: 8 + 4 × target, e.g. 24 for rarity 4.
                sl.sendParticles(ParticleTypes.END_ROD, x, y, z, 8 + 4 * plan.to(), 0.25, 0.2, 0.25, 0.04);
            }
        });
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack s = slot.getItem();
        ItemStack copy = s.copy();
        if (index < SIZE) {
            // From an altar slot, fills the player ranges starting from the end, backwards.
            if (!moveItemStackTo(s, P0, P1, true)) return ItemStack.EMPTY;
        } else {
            int target = -1;
            // Picks the first altar slot, in order gear, stone, essence, whose filter accepts the
            // stack.
            for (int i = 0; i < SIZE && target < 0; i++) if (slots.get(i).mayPlace(s)) target = i;
            if (target >= 0) {
                if (!moveItemStackTo(s, target, target + 1, false)) return ItemStack.EMPTY;
            } else if (index < MAIN1) {
                if (!moveItemStackTo(s, MAIN1, HOT1, false)) return ItemStack.EMPTY;
            } else if (index < HOT1) {
                if (!moveItemStackTo(s, P0, MAIN1, false)) return ItemStack.EMPTY;
            } else return ItemStack.EMPTY;
        }
        // Clears the source slot when everything moved, or else marks it changed. The returned
        // copy of the original tells the caller a move happened.
        if (s.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        return copy;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // Returns the three altar items to the player only where a level exists, i.e. on the
        // server.
        access.execute((level, p) -> clearContainer(player, input));
    }

    @Override
    public boolean stillValid(Player player) {
        // The menu stays open only while the block at pos is the upgrade altar and the player is
        // within reach.
        return stillValid(access, player, FoxBlocks.UPGRADE_ALTAR.get());
    }
}
