/*
 * Handles workstation blocks held in a ship's block map. use opens crafting or furnace menus or
 * records a bed respawn, tick simulates cooking, and onRespawn moves a dead player back to their
 * chosen bed. Furnace items live in ship.storages and progress in ship.furnaces, both keyed by
 * block position and created lazily by use; the menus read and write the same objects that tick
 * updates. tick iterates only ship.furnaces, so a furnace cooks only after it has been opened
 * once.
 */
package com.dornetor.mod.ship;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.BlastFurnaceMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.FurnaceMenu;
import net.minecraft.world.inventory.SmokerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlastFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.FurnaceBlockEntity;
import net.minecraft.world.level.block.entity.SmokerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Postes embarqués : crafting, fours, lits (réapparition). Cuisson simulée côté serveur.
 */
@EventBusSubscriber(modid = "foxdeathmod")
public final class ShipStations {
    private ShipStations() {
    }

    /** Joueur UUID → navire dont il a choisi le lit (réapparition embarquée). */
    static final Map<UUID, UUID> RESPAWN = new ConcurrentHashMap<>();

    /** Poste cliqué : table de craft / four / smoker / blast furnace / lit. */
    static boolean use(ShipEntity ship, ServerPlayer player, BlockPos pos, BlockState state) {
        if (state.is(Blocks.CRAFTING_TABLE)) {
            // The access points at the player's own position because pos is a key into the ship's
            // block map. The overridden stillValid instead keeps the menu open while the ship is
            // alive and the player is within 48 blocks (squared: 2304).
            ContainerLevelAccess acc = ContainerLevelAccess.create(player.level(), player.blockPosition());
            player.openMenu(new SimpleMenuProvider((sid, inv, p) -> new CraftingMenu(sid, inv, acc) {
                @Override
                public boolean stillValid(Player pl) {
                    return ship.isAlive() && pl.distanceToSqr(ship) < 48D * 48D;
                }
            }, Component.translatable("container.crafting")));
            return true;
        }
        if (state.is(Blocks.FURNACE) || state.is(Blocks.SMOKER) || state.is(Blocks.BLAST_FURNACE)) {
            BlockPos key = pos.immutable();
            SimpleContainer inv = ship.storages.computeIfAbsent(key, k -> new SimpleContainer(3));
            // The menu's ContainerData reads and writes this same array, so an open menu sees
            // progress that tick makes.
            int[] fs = ship.furnaces.computeIfAbsent(key, k -> new int[4]); // burn, burnMax, cook, cookMax
            ContainerData data = new ContainerData() {
                @Override
                public int get(int i) {
                    return fs[i];
                }

                @Override
                public void set(int i, int v) {
                    fs[i] = v;
                }

                @Override
                public int getCount() {
                    return 4;
                }
            };
            Component title = Component.translatable(state.is(Blocks.SMOKER) ? "container.smoker"
                    : state.is(Blocks.BLAST_FURNACE) ? "container.blast_furnace" : "container.furnace");
            // Conteneur du menu : instance fantôme (jamais en monde) portant le stock du navire.
            Container proxy = proxy(state, inv);
            player.openMenu(new SimpleMenuProvider((sid, i, p) -> state.is(Blocks.SMOKER)
                    ? new SmokerMenu(sid, i, proxy, data)
                    : state.is(Blocks.BLAST_FURNACE)
                    ? new BlastFurnaceMenu(sid, i, proxy, data)
                    : new FurnaceMenu(sid, i, proxy, data), title));
            return true;
        }
        // Records both the bed position on this ship and the ship in RESPAWN; onRespawn needs
        // both.
        if (state.getBlock() instanceof BedBlock) {
            // Réapparition embarquée : cliquer le lit = point de spawn.
            ship.beds.put(player.getUUID(), pos.immutable());
            RESPAWN.put(player.getUUID(), ship.getUUID());
            player.displayClientMessage(Component.literal("§6Point de réapparition : ce lit, à bord du navire"), true);
            return true;
        }
        return false;
    }

    /** Instance fantôme (jamais ajoutée au monde) portant le stock du navire pour le menu du four. */
    private static Container proxy(BlockState state, SimpleContainer store) {
        // The position is unused here. The initializer runs after the superclass constructor and
        // swaps in the store's item list, so menu slots edit ship.storages directly. stillValid is
        // always true, and setChanged does nothing because the entity has no level.
        BlockPos origin = BlockPos.ZERO;
        if (state.is(Blocks.SMOKER))
            return new SmokerBlockEntity(origin, state) {
                { this.items = store.getItems(); }
                @Override public boolean stillValid(Player p) { return true; }
                @Override public void setChanged() { }
            };
        if (state.is(Blocks.BLAST_FURNACE))
            return new BlastFurnaceBlockEntity(origin, state) {
                { this.items = store.getItems(); }
                @Override public boolean stillValid(Player p) { return true; }
                @Override public void setChanged() { }
            };
        return new FurnaceBlockEntity(origin, state) {
            { this.items = store.getItems(); }
            @Override public boolean stillValid(Player p) { return true; }
            @Override public void setChanged() { }
        };
    }

    // ── Cuisson ────────────────────────────────────────────────────────────

    /** Fours embarqués : brûle le combustible, cuit l'entrée, sort en slot 2. */
    static void tick(ShipEntity ship) {
        if (ship.furnaces.isEmpty()) return;
        Level level = ship.level();
        boolean litChanged = false;
        for (Map.Entry<BlockPos, int[]> e : ship.furnaces.entrySet()) {
            BlockState state = ship.blocks.get(e.getKey());
            SimpleContainer inv = ship.storages.get(e.getKey());
            // Skips entries whose block or storage no longer exists.
            if (state == null || inv == null) continue;
            int[] fs = e.getValue();
            RecipeType<? extends AbstractCookingRecipe> type =
                    state.is(Blocks.SMOKER) ? RecipeType.SMOKING
                            : state.is(Blocks.BLAST_FURNACE) ? RecipeType.BLASTING : RecipeType.SMELTING;
            ItemStack in = inv.getItem(0), fuel = inv.getItem(1), out = inv.getItem(2);
            // Burn time drops before the new-fuel check, so the next fuel item is used on the tick
            // the last one runs out.
            if (fs[0] > 0) fs[0]--;
            SingleRecipeInput input = new SingleRecipeInput(in);
            Optional<? extends RecipeHolder<?>> rec = in.isEmpty() ? Optional.empty()
                    : level.getRecipeManager().getRecipeFor(type, input, level);
            AbstractCookingRecipe recipe = rec.map(r -> (AbstractCookingRecipe) r.value()).orElse(null);
            ItemStack result = recipe == null ? ItemStack.EMPTY : recipe.assemble(input, level.registryAccess());
            // The output must be empty or hold the same item with room to spare: 63 plus a result
            // of 1 fits a stack of 64, 64 plus 1 does not.
            boolean can = !result.isEmpty()
                    && (out.isEmpty() || ItemStack.isSameItemSameComponents(out, result)
                    && out.getCount() + result.getCount() <= out.getMaxStackSize());
            // Fuel is used only when nothing is burning and an item can be cooked. fs[1] keeps the
            // full burn time for the menu's flame gauge.
            if (fs[0] == 0 && can && !fuel.isEmpty()) {
                int burn = fuel.getBurnTime(type);
                if (burn > 0) {
                    fs[1] = burn;
                    fs[0] = burn;
                    ItemStack rem = fuel.hasCraftingRemainingItem() ? fuel.getCraftingRemainingItem() : ItemStack.EMPTY;
                    fuel.shrink(1);
                    // The remainder goes into the fuel slot only once the stack is empty.
                    if (fuel.isEmpty() && !rem.isEmpty()) inv.setItem(1, rem);
                }
            }
            if (fs[0] > 0 && can) {
                // Read from the recipe every tick and kept at least 1. With a cook time of 200,
                // 200 burning ticks make one item and reset progress to 0.
                fs[3] = Math.max(1, recipe.getCookingTime());
                if (++fs[2] >= fs[3]) {
                    fs[2] = 0;
                    if (out.isEmpty()) inv.setItem(2, result.copy());
                    else out.grow(result.getCount());
                    in.shrink(1);
                }
            } else if (fs[0] == 0) fs[2] = Math.max(0, fs[2] - 2);
            // État LIT : flamme quand le four brûle.
            BooleanProperty LIT = BlockStateProperties.LIT;
            // The LIT state is written back into the ship's block map only when it changes, and
            // publishDoors runs once after the loop.
            if (state.hasProperty(LIT) && state.getValue(LIT) != (fs[0] > 0)) {
                ship.blocks.put(e.getKey(), state.setValue(LIT, fs[0] > 0));
                litChanged = true;
            }
        }
        if (litChanged) ship.publishDoors(); // fours allumés/éteints
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent e) {
        // Respawns after leaving the End are ignored.
        if (e.isEndConquered() || !(e.getEntity() instanceof ServerPlayer sp)) return;
        UUID shipId = RESPAWN.get(sp.getUUID());
        if (shipId == null) return;
        // Every level is searched because the ship may be in another dimension.
        for (ServerLevel level : sp.server.getAllLevels()) {
            Entity en = level.getEntity(shipId);
            if (!(en instanceof ShipEntity ship) || ship.isRemoved()) continue;
            if (!ship.beds.containsKey(sp.getUUID())) {
                RESPAWN.remove(sp.getUUID());
                return;
            }
            BlockPos b = ship.beds.get(sp.getUUID());
            // The bed's ship-local position is raised 0.6 and converted to world coordinates at
            // the ship's current placement.
            Vec3 w = ship.toWorld(b.getX(), b.getY() + 0.6, b.getZ());
            sp.teleportTo(level, w.x, w.y, w.z, sp.getYRot(), sp.getXRot());
            sp.displayClientMessage(Component.literal("§6Tu te réveilles à bord de ton navire"), true);
            return;
        }
        // Reached when no level currently holds the ship, which may only be unloaded, so the link
        // is kept for a later respawn and the normal respawn stands.
    }
}
