/*
 * Lets a right-click on one of several adjacent ship barrels open all of them as one chest-style
 * menu. onUse finds the connected barrels with group, collects each block entity's Container and
 * hands them to open. open wraps them in a LinkedContainer and sends the row count to the client.
 * The client builds its menu from that count through the big_storage menu type held in MENUS, so
 * register must be called on the mod event bus for TYPE to resolve.
 */
package com.dornetor.mod.inventory;

import com.dornetor.mod.ship.ShipBarrelBlock;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Tonneaux "liés" : un ensemble de tonneaux de navire adjacents peut être ouvert
 * comme un seul gros conteneur par un clic droit sur l'un d'eux.
 *
 * <ul>
 *   <li>Le flood-fill s'arrête à {@link #MAX_BARRELS} pour éviter des structures géantes.</li>
 *   <li>Les slots sont exposés via une {@link LinkedContainer} unique.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "foxdeathmod")
public final class BarrelLinks {
    /** Plafond de conteneurs combinés dans une même fenêtre. */
    public static final int MAX_BARRELS = 32;

    private BarrelLinks() {}

    public static final DeferredRegister<MenuType<?>> MENUS =
        DeferredRegister.create(Registries.MENU, "foxdeathmod");

    /** Menu partagé par tous les tonneaux ; le nombre de rangées (1 à 96) est envoyé par le serveur. */
    public static final DeferredHolder<MenuType<?>, MenuType<ChestMenu>> TYPE =
        MENUS.register("big_storage", () -> IMenuTypeExtension.create((id, inv, buf) -> {
            // The row count read from the buffer is clamped to 1..96, so the client-side container
            // has between 9 and 864 slots.
            int r = Math.max(1, Math.min(96, buf.readVarInt()));
            return new ChestMenu(BarrelLinks.TYPE.get(), id, inv, new SimpleContainer(r * 9), r);
        }));

    public static void register(IEventBus bus) { MENUS.register(bus); }

    /** Flood-fill 6-connecté depuis {@code start} ; restreint à {@link #MAX_BARRELS} blocs. */
    public static List<BlockPos> group(BlockPos start, Predicate<BlockPos> isBarrel) {
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> todo = new ArrayDeque<>();
        // The start position is added without being tested by isBarrel.
        seen.add(start.immutable());
        todo.add(start.immutable());
        // Breadth-first search with the cap checked both here and for each neighbour. With 31
        // positions seen, one more match brings the set to 32 and every remaining neighbour is
        // skipped.
        while (!todo.isEmpty() && seen.size() < MAX_BARRELS) {
            BlockPos p = todo.poll();
            for (Direction d : Direction.values()) {
                BlockPos q = p.relative(d);
                if (seen.size() >= MAX_BARRELS || seen.contains(q)) continue;
                if (!isBarrel.test(q)) continue;
                seen.add(q);
                todo.add(q);
            }
        }
        List<BlockPos> l = new ArrayList<>(seen);
        // Sorting by Y, then Z, then X gives an order that does not depend on HashSet iteration,
        // so the same barrels map to the same slot ranges in the combined view.
        l.sort(Comparator.<BlockPos>comparingInt(bp -> bp.getY())
            .thenComparingInt(bp -> bp.getZ())
            .thenComparingInt(bp -> bp.getX()));
        return l;
    }

    /** Ouvre une fenêtre combinée depuis le serveur. */
    public static void open(ServerPlayer player, List<BlockPos> group,
                            Function<BlockPos, Container> containerAt,
                            BlockPos clicked, Predicate<Player> valid,
                            String title) {
        List<Container> parts = new ArrayList<>();
        for (BlockPos p : group) parts.add(containerAt.apply(p));
        LinkedContainer all = new LinkedContainer(parts, containerAt.apply(clicked), valid);
        // Integer division: 54 slots give 6 rows, and a remainder of fewer than 9 slots is not
        // counted.
        int rows = all.getContainerSize() / 9;
        Component name = Component.literal(title + "  ·  " + group.size() + " tonneaux");
        // The same rows value is written to the buffer so that the client's factory in TYPE builds
        // a menu of matching size.
        player.openMenu(new SimpleMenuProvider(
            (id, inv, menuPlayer) -> new ChestMenu(TYPE.get(), id, inv, all, rows), name),
            buf -> buf.writeVarInt(rows));
    }

    /** Bloque l'ouverture classique des barrels et ouvre une liaison si plusieurs tonneaux. */
    @SubscribeEvent
    public static void onUse(PlayerInteractEvent.RightClickBlock e) {
        Level level = e.getLevel();
        BlockPos pos = e.getPos();
        if (!ShipBarrelBlock.is(level.getBlockState(pos))) return;
        // Sneaking with an item in hand falls through to normal handling, which keeps the usual
        // shift-use behaviour.
        if (e.getEntity().isSecondaryUseActive() && !e.getItemStack().isEmpty()) return;
        // A neighbour counts only if it is a ship barrel with a ShipBarrelBlock.Be block entity.
        List<BlockPos> g = group(pos, q ->
            ShipBarrelBlock.is(level.getBlockState(q))
                && level.getBlockEntity(q) instanceof ShipBarrelBlock.Be);
        // A lone barrel keeps its ordinary opening.
        if (g.size() < 2) return;
        // The event is cancelled on both sides so that neither runs the normal barrel use; only
        // the server goes on to open the menu.
        e.setCanceled(true);
        e.setCancellationResult(InteractionResult.sidedSuccess(level.isClientSide));
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;
        Map<BlockPos, Container> bes = new HashMap<>();
        for (BlockPos p : g) {
            if (level.getBlockEntity(p) instanceof Container c) bes.put(p, c);
        }
        // Every grouped position must expose a Container; otherwise no menu opens, although the
        // click stays cancelled.
        if (bes.size() != g.size()) return;
        open(sp, g, bes::get, pos,
            viewer -> {
                for (BlockPos gp : g) {
                    if (!ShipBarrelBlock.is(level.getBlockState(gp))) return false;
                }
                return viewer.distanceToSqr(Vec3.atCenterOf(pos)) <= 8.0 * 8.0;
            }, "Tonneaux");
    }
}
