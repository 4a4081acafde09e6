/*
 * Keeps items dropped on a ship's deck as stacks at local positions instead of world entities.
 * capture turns an ItemEntity into an entry. On the server, tick gives entries to players standing
 * on them every other tick and broadcasts the list whenever dirty is set; requestPickup uses the
 * same give path for aimed pickups. The client only keeps the last received list in shown, through
 * apply. dropMoored and toHold empty the deck into the world or into containers, and save and
 * load persist the entries as NBT.
 */
package com.dornetor.mod.ship;

import com.dornetor.mod.network.ShipDeckItemsPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Les objets posés sur le pont du navire.
 *
 * Au lieu de garder des ItemEntity, le pont retient les stacks à leur position locale et les
 * redonne aux joueurs qui marchent dessus ou qui les ramassent.
 */
public final class ShipDeck {
    /**
     * Once this cap is reached, capture refuses new items and leaves the ItemEntity in the world.
     */
    public static final int MAX = 64;

    /** {@code pickupAt} : tick de jeu à partir duquel l'objet peut être ramassé. */
    public record Item(Vec3 at, ItemStack stack, long pickupAt) {
    }

    private final ShipEntity ship;
    final List<Item> items = new ArrayList<>();
    /**
     * This client-side list is replaced wholesale by apply and starts empty.
     */
    private List<ShipDeckItemsPacket.Item> shown = List.of();
    /**
     * Set by every change to items. tick clears it and sends one packet to trackers.
     */
    private boolean dirty;

    ShipDeck(ShipEntity ship) {
        this.ship = ship;
    }

    /** Les objets du pont reçus par le client, pour l'affichage. */
    public List<ShipDeckItemsPacket.Item> shown() {
        return shown;
    }

    /** L'ItemEntity est posée sur le pont : on la retire, sa stack voyage désormais sur le navire. */
    boolean capture(ItemEntity it, Vec3 local) {
        if (items.size() >= MAX || it.getItem().isEmpty()) {
            return false;
        }
        long now = ship.level().getGameTime();
        // Un objet qui avait un délai de ramassage en garde un.
        int delay = it.hasPickUpDelay() ? 40 : 0;
        // A copy of the stack is kept before the entity is discarded.
        items.add(new Item(local, it.getItem().copy(), now + delay));
        it.discard();
        dirty = true;
        return true;
    }

    void tick() {
        if (!(ship.level() instanceof ServerLevel sl)) {
            return;
        }
        // Qui marche dessus reçoit l'objet dans son inventaire.
        if (!items.isEmpty() && ship.tickCount % 2 == 0) {
            long now = sl.getGameTime();
            // Iterates backwards because give may remove index k; that removal does not shift the
            // indices still to visit.
            for (int k = items.size() - 1; k >= 0; k--) {
                Item i = items.get(k);
                if (now < i.pickupAt()) continue;
                Vec3 w = ship.toWorld(i.at().x, i.at().y, i.at().z);
                for (ServerPlayer p : sl.getEntitiesOfClass(ServerPlayer.class,
                        new AABB(w, w).inflate(1, 1, 1))) {
                    if (give(sl, p, k)) {
                        break;
                    }
                }
            }
        }
        if (dirty) {
            dirty = false;
            PacketDistributor.sendToPlayersTrackingEntity(ship, packet());
        }
    }

    private boolean give(ServerLevel sl, ServerPlayer p, int k) {
        if (p.isSpectator() || !p.isAlive() || k >= items.size()) return false;
        Item i = items.get(k);
        // Inventory.add shrinks the copy by the amount that fit. An unchanged count means nothing
        // fit, and the entry is left untouched.
        ItemStack s = i.stack().copy();
        int before = s.getCount();
        p.getInventory().add(s);
        if (s.getCount() == before) return false; // inventaire plein
        sl.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.ITEM_PICKUP,
                SoundSource.PLAYERS, .2f, (sl.random.nextFloat() - sl.random.nextFloat()) * 1.4f + 2f);
        // A fully taken entry is removed. A partly taken one is replaced by the remainder with the
        // same position and pickup time.
        if (s.isEmpty()) items.remove(k);
        else items.set(k, new Item(i.at(), s, i.pickupAt()));
        dirty = true;
        return true;
    }

    /** Prise volontaire : l'objet ramassable le plus proche du point visé, à moins de 0,6 bloc. */
    public void requestPickup(ServerPlayer p, Vec3 local) {
        if (!(ship.level() instanceof ServerLevel sl)) return;
        long now = sl.getGameTime();
        int best = -1;
        // Starts at the squared 0.6-block radius, so only closer, already pickable items can win.
        // The nearest one wins.
        double bd = .6 * .6;
        for (int k = 0; k < items.size(); k++) {
            Item i = items.get(k);
            double d = i.at().distanceToSqr(local);
            if (d < bd && now >= i.pickupAt()) { bd = d; best = k; }
        }
        if (best < 0) return;
        // Le joueur doit être à moins de 4,5 blocs de l'objet.
        Item i = items.get(best);
        // Reach is measured to the item's world position, not to the aimed point.
        if (p.position().distanceToSqr(ship.toWorld(i.at().x, i.at().y, i.at().z))
                > 4.5 * 4.5) return;
        give(sl, p, best);
    }

    void syncTo(ServerPlayer p) {
        if (!items.isEmpty()) {
            // Sent to a single player, and only when the deck holds items.
            PacketDistributor.sendToPlayer(p, packet());
        }
    }

    private ShipDeckItemsPacket packet() {
        List<ShipDeckItemsPacket.Item> l = new ArrayList<>();
        for (Item i : items) {
            // Positions are narrowed to float for the packet.
            l.add(new ShipDeckItemsPacket.Item((float) i.at().x, (float) i.at().y, (float) i.at().z, i.stack()));
        }
        return new ShipDeckItemsPacket(ship.getId(), l);
    }

    public void apply(ShipDeckItemsPacket p) {
        shown = p.items();
    }

    /** Le navire s'amarre : ce qui traîne sur le pont est lâché dans le monde autour du point d'amarrage. */
    void dropMoored(ServerLevel sl, BlockPos pv, Rotation rot) {
        for (Item i : items) {
            // Position locale tournée selon l'orientation d'amarrage, au millième de bloc près.
            BlockPos r = BlockPos.containing(i.at().x * 1000, 0, i.at().z * 1000).rotate(rot);
            double x = pv.getX() + .5 + r.getX() / 1000.0;
            double z = pv.getZ() + .5 + r.getZ() / 1000.0;
            // Height is the anchor block's y plus the local y plus 0.05. The entity is spawned
            // with no velocity and no pickup delay.
            ItemEntity e = new ItemEntity(sl, x, pv.getY() + i.at().y + .05, z, i.stack().copy(), 0, 0, 0);
            e.setNoPickUpDelay();
            sl.addFreshEntity(e);
        }
        items.clear();
        dirty = true;
    }

    /** La cargaison posée sur le pont rentre dans une cale. */
    void toHold() {
        if (items.isEmpty()) {
            return;
        }
        // Fresh 27-slot containers: when a stack does not fit completely, its rest starts the next
        // one, one block lower.
        SimpleContainer c = new SimpleContainer(27);
        int y = -100;
        for (Item i : items) {
            ItemStack rest = c.addItem(i.stack().copy());
            if (!rest.isEmpty()) {
                ship.storages.put(new BlockPos(0, y--, 0), c);
                c = new SimpleContainer(27); // cale pleine : le surplus va dans une autre
                c.addItem(rest);
            }
        }
        // Cales rangées sous des positions réservées, sous le navire.
        ship.storages.put(new BlockPos(0, y, 0), c);
        items.clear();
        dirty = true;
    }

    void save(CompoundTag tag, HolderLookup.Provider reg) {
        ListTag l = new ListTag();
        for (Item i : items) {
            CompoundTag c = new CompoundTag();
            c.putDouble("X", i.at().x);
            c.putDouble("Y", i.at().y);
            c.putDouble("Z", i.at().z);
            c.put("Item", i.stack().save(reg));
            l.add(c);
        }
        tag.put("DeckItems", l);
    }

    void load(CompoundTag tag, HolderLookup.Provider reg) {
        // Replaces the current list rather than appending to it.
        items.clear();
        // Reads compound entries, tag type 10, and skips empty or unreadable stacks. Loaded
        // entries get pickupAt 0, so they can be picked up at once.
        for (Tag t : tag.getList("DeckItems", 10)) {
            CompoundTag c = (CompoundTag) t;
            ItemStack s = ItemStack.parseOptional(reg, c.getCompound("Item"));
            if (!s.isEmpty()) {
                items.add(new Item(new Vec3(c.getDouble("X"), c.getDouble("Y"), c.getDouble("Z")), s, 0));
            }
        }
    }
}
