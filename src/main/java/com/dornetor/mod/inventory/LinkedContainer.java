/*
 * Presents several containers as one. Global slot indices run through the parts in list order, and
 * each per-slot call goes to the part that owns the index, using the index local to that part.
 * Whole-container calls such as isEmpty, setChanged and clearContent visit every part. stillValid
 * defers to the given predicate, and open and close notices go only to the optional opened
 * container.
 */
package com.dornetor.mod.inventory;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Expose plusieurs {@link Container} reels comme UN SEUL conteneur : les index sont mis bout a
 * bout et chaque lecture/ecriture est routee vers le conteneur reel correspondant.
 */
public class LinkedContainer implements Container {
    /**
     * The list order fixes the global numbering; the list is stored as given.
     */
    private final List<? extends Container> parts;
    private final Predicate<Player> valid;
    private final Container opened; // conteneur notifie a l'ouverture/fermeture, peut etre null

    /** Vrai si ce conteneur est l'une des parties. */
    public boolean contains(Container c) { return parts.contains(c); }

    public LinkedContainer(List<? extends Container> parts, Container opened, Predicate<Player> valid) {
        this.parts = parts;
        this.opened = opened;
        this.valid = valid;
    }

    /**
     * Recomputed on every call, so parts that change size move every later index.
     */
    @Override public int getContainerSize() {
        int n = 0;
        for (Container c : parts) n += c.getContainerSize();
        return n;
    }

    /** Partie et index local pour un index global, ou null hors bornes. */
    private Object[] at(int slot) {
        // Subtracts each part's size until the index fits. With sizes 13, 2 and 48, slot 14
        // becomes index 1 of the second part, while slot 63 and negative slots give null.
        for (Container c : parts) {
            int s = c.getContainerSize();
            if (slot < s) return slot < 0 ? null : new Object[]{c, slot};
            slot -= s;
        }
        return null;
    }

    @Override public boolean isEmpty() { for (Container c : parts) if (!c.isEmpty()) return false; return true; }

    /**
     * Out-of-range reads and removals return EMPTY, and out-of-range writes are ignored.
     */
    @Override public ItemStack getItem(int slot) { Object[] a = at(slot); return a == null ? ItemStack.EMPTY : ((Container) a[0]).getItem((Integer) a[1]); }

    @Override public ItemStack removeItem(int slot, int amount) { Object[] a = at(slot); return a == null ? ItemStack.EMPTY : ((Container) a[0]).removeItem((Integer) a[1], amount); }

    @Override public ItemStack removeItemNoUpdate(int slot) { Object[] a = at(slot); return a == null ? ItemStack.EMPTY : ((Container) a[0]).removeItemNoUpdate((Integer) a[1]); }

    @Override public void setItem(int slot, ItemStack stack) { Object[] a = at(slot); if (a != null) ((Container) a[0]).setItem((Integer) a[1], stack); }

    @Override public boolean canPlaceItem(int slot, ItemStack stack) { Object[] a = at(slot); return a != null && ((Container) a[0]).canPlaceItem((Integer) a[1], stack); }

    /**
     * Takes the limit of the first part alone; it is 64 when there are no parts.
     */
    @Override public int getMaxStackSize() { return parts.isEmpty() ? 64 : parts.get(0).getMaxStackSize(); }

    @Override public void setChanged() { for (Container c : parts) c.setChanged(); }

    @Override public boolean stillValid(Player player) { return valid.test(player); }

    @Override public void startOpen(Player player) {
        if (opened != null) opened.startOpen(player);
    }

    @Override public void stopOpen(Player player) {
        if (opened != null) opened.stopOpen(player);
    }

    @Override public void clearContent() { for (Container c : parts) c.clearContent(); }
}
