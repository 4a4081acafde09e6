/*
 * Defines the block used by every cell of a multiblock machine. Each cell stores the shared
 * facing, tier and electric flag, plus its own PART and LAYER offset, so any cell can find the
 * main cell with mainPos. Only the main cell holds a MachineBlockEntity and renders. Placing the
 * main cell makes getStateForPlacement check every other cell, and setPlacedBy then fills them in.
 * Breaking any cell removes the whole group and drops one item at the main cell. Clicks on any
 * cell are routed through the main cell's block entity to a water refill, a holographic panel,
 * hands-on use, a status message or the machine menu.
 */
package com.dornetor.mod.mining;

import com.dornetor.mod.FoxBlocks;
import com.dornetor.mod.steam.SteamNetwork;
import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Bloc d'une machine multibloc.
 *
 * PART (0..3) donne la position dans le carre horizontal (bit 0 : decalage
 * lateral, bit 1 : decalage vers l'arriere), LAYER la hauteur. La piece de
 * PART=0 et LAYER=0 est la PIECE PRINCIPALE et porte le MachineBlockEntity.
 */
public class MachineBlock extends BaseEntityBlock {

    /**
     * Shared by all cells of one machine; partPos and mainPos both depend on it to orient the
     * layout.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /**
     * Bit 0 is one step sideways and bit 1 is one step back, so 3 means diagonal from the main
     * cell.
     */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 3);
    public static final BooleanProperty ELECTRIC = BooleanProperty.create("electric");
    /**
     * Allows heights 0..3, while MachineShapes.layers decides how many a given machine actually
     * uses.
     */
    public static final IntegerProperty LAYER = IntegerProperty.create("layer", 0, 3);
    /** Niveau technologique (1..3). */
    public static final IntegerProperty TIER = IntegerProperty.create("tier", 1, 3);

    /**
     * Picks the layout, shape and behaviour branches; one MachineBlock instance exists per machine
     * kind.
     */
    private final Machine machine;
    /**
     * Built lazily in codec() because simpleCodec needs the machine captured in the lambda.
     */
    private MapCodec<MachineBlock> codec;

    /**
     * The default state is an unrotated main cell at tier 1, not electric.
     */
    public MachineBlock(BlockBehaviour.Properties properties, Machine machine) {
        super(properties);
        this.machine = machine;
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH).setValue(PART, 0)
                .setValue(ELECTRIC, false).setValue(LAYER, 0)
                .setValue(TIER, 1));
    }

    public Machine machine() {
        return machine;
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        // The codec rebuilds a block of the same machine kind from properties alone.
        if (codec == null) codec = simpleCodec(p -> new MachineBlock(p, machine));
        return codec;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART, ELECTRIC, LAYER, TIER);
    }

    /**
     * True for exactly one cell per machine, the one that gets the block entity and ticker.
     */
    public static boolean isMain(BlockState state) {
        return state.getValue(PART) == 0 && state.getValue(LAYER) == 0;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Seule la piece principale porte le modele anime ;
        // les autres restent invisibles.
        return isMain(state) ? RenderShape.ENTITYBLOCK_ANIMATED : RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // Each cell returns its own slice of the machine's outline, keyed by facing, part and
        // layer.
        return MachineShapes.shape(machine, state.getValue(FACING), state.getValue(PART), state.getValue(LAYER));
    }

    // --- geometrie du layout ---

    /** Direction laterale du layout, pour un facing donne. */
    public static Direction side(Direction facing) {
        // For NORTH this gives WEST, so the layout spreads to the left and toward the back.
        return facing.getCounterClockWise();
    }

    /** Position monde de une piece du layout (part dans 0..3), a partir de la principale. */
    public static BlockPos partPos(BlockPos main, Direction facing, int part) {
        // Example with facing NORTH and part 3: one block west (part & 1), then one block south
        // (part >> 1).
        return main.relative(side(facing), part & 1).relative(facing.getOpposite(), part >> 1);
    }

    /** Position de la piece principale (layout + niveau bas), a partir de n'importe quelle piece. */
    public static BlockPos mainPos(BlockState state, BlockPos pos) {
        // The exact inverse of partPos plus above(layer). Example: a NORTH cell with part 3 at
        // layer 2 goes down 2, one block east, then one north, which lands on the main cell.
        Direction f = state.getValue(FACING);
        int p = state.getValue(PART);
        return pos.below(state.getValue(LAYER))
                .relative(side(f).getOpposite(), p & 1)
                .relative(f, p >> 1);
    }

    /** Autres pieces (part, layer) du multiblock. */
    private List<int[]> others(Direction f) {
        // Lists the cells this machine needs besides the main one, for the given facing.
        List<int[]> out = new ArrayList<>();
        // La forme depend de la machine (MachineShapes).
        for (int l = 0; l < MachineShapes.layers(machine); l++)
            for (int p = 0; p < 4; p++)
                if ((p | l) != 0 && MachineShapes.present(machine, f, p, l)) out.add(new int[]{p, l});
        // (p | l) != 0 leaves out part 0 at layer 0, which is the main cell itself.
        return out;
    }

    // --- placement ---

    @Nullable
    public static MachineBlockEntity main(Level level, BlockState state, BlockPos pos) {
        // Returns null when the main cell is gone or holds some other entity, so every caller must
        // handle null.
        return level.getBlockEntity(mainPos(state, pos)) instanceof MachineBlockEntity be ? be : null;
    }

    @Override
    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The front faces the player who places it.
        Direction facing = ctx.getHorizontalDirection().getOpposite();
        Level level = ctx.getLevel();
        // Toutes les pieces doivent avoir de la place, sinon pas de pose.
        for (int[] pl : others(facing)) {
            // Uses the same offsets that placeParts will later fill, so a placement that passes
            // this check cannot overlap solid blocks.
            BlockPos other = partPos(ctx.getClickedPos(), facing, pl[0]).above(pl[1]);
            // One blocked or out-of-border cell cancels the whole placement, so no partial machine
            // is ever placed.
            if (level.isOutsideBuildHeight(other) || !level.getBlockState(other).canBeReplaced(ctx)
                    || !level.getWorldBorder().isWithinBounds(other))
                return null;
        }
        // The item may carry TIER and ELECTRIC in its block state, and those stay untouched here.
        return defaultBlockState().setValue(FACING, facing).setValue(PART, 0).setValue(LAYER, 0);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Other cells are placed on the server only, where the world changes take effect.
        if (!level.isClientSide) placeParts(level, pos, state);
    }

    /** Pose les pieces secondaires d'un multiblock deja pose a `main`. */
    public static void placeParts(Level level, BlockPos main, BlockState state) {
        // Returns early for a state of another block, because the PART and LAYER properties would
        // not exist on it.
        if (!(state.getBlock() instanceof MachineBlock mb)) return;
        Direction f = state.getValue(FACING);
        for (int[] pl : mb.others(f)) {
            // Each cell copies the main state, which keeps tier, facing and electric the same, and
            // overrides only PART and LAYER.
            level.setBlock(partPos(main, f, pl[0]).above(pl[1]),
                    state.setValue(PART, pl[0]).setValue(LAYER, pl[1]), Block.UPDATE_ALL);
        }
    }

    /**
     * The drop comes from playerWillDestroy rather than loot, so one item falls whichever cell was
     * hit, and it keeps the tier and electric flag.
     */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Pas de drop en creatif ; l'objet tombe a la position de la piece principale.
        if (!level.isClientSide && !player.isCreative())
            popResource(level, mainPos(state, pos), drop(state));
        // Removing the other cells happens in onRemove, which also covers cells taken away by
        // means other than a player.
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // A change to the same block, such as setTier rewriting TIER or placeParts, must not tear
        // the machine down.
        if (!newState.is(this)) {
            // Le contenu de la machine tombe au sol.
            if (isMain(state) && level.getBlockEntity(pos) instanceof MachineBlockEntity be)
                for (ItemStack s : be.takeAll()) popResource(level, pos, s);
            // Une machine a vapeur retiree quitte le reseau de vapeur.
            if (isMain(state) && machine == Machine.STEAM_ENGINE && level instanceof ServerLevel sl)
                SteamNetwork.release(sl, pos);
            // Retire les autres pieces encore presentes du meme multiblock.
            BlockPos main = mainPos(state, pos);
            // It scans the full 4 by 4 area because the present state does not say which cells
            // this machine kind uses.
            Direction f = state.getValue(FACING);
            for (int l = 0; l < 4; l++) for (int p = 0; p < 4; p++) {
                BlockPos at = partPos(main, f, p).above(l);
                BlockState st = level.getBlockState(at);
                // The mainPos check keeps an adjacent machine of the same kind from being removed.
                // Each removed cell calls onRemove again, but cells already set to air no longer
                // match.
                if (!at.equals(pos) && st.is(this) && mainPos(st, at).equals(main))
                    level.setBlock(at, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
            }
        }
        // UPDATE_SUPPRESS_DROPS above keeps the other cells from dropping their own items.
        super.onRemove(state, level, pos, newState, moved);
    }

    /**
     * Objet lache a la casse : garde le tier et l'option electrique dans
     * l'etat de bloc de l'item, avec une ligne de description pour chacun.
     */
    public ItemStack drop(BlockState state) {
        // Tier 1 without electric gives a plain item with no components, so it stacks with newly
        // crafted ones.
        ItemStack s = new ItemStack(this);
        BlockItemStateProperties props = BlockItemStateProperties.EMPTY;
        List<Component> lore = new ArrayList<>();
        int tier = state.getValue(TIER);
        // Example: tier 3 and electric gives block state {tier=3, electric=true} and two lore
        // lines.
        if (tier > 1) {
            props = props.with(TIER, tier);
            lore.add(Component.literal("Tier " + tier)
                    .withStyle(st -> st.withColor(0xFE8C01).withItalic(false)));
        }
        if (state.getValue(ELECTRIC)) {
            props = props.with(ELECTRIC, true);
            lore.add(Component.literal("Électrique : tourne au courant (câbles)")
                    .withStyle(st -> st.withColor(0x7FD3FF).withItalic(false)));
        }
        // The two components are set together, since each lore line matches a stored property.
        if (!lore.isEmpty()) {
            s.set(DataComponents.BLOCK_STATE, props);
            s.set(DataComponents.LORE, new ItemLore(lore));
        }
        return s;
    }

    /**
     * Passe toute la machine (toutes ses pieces) a un autre niveau de
     * technologie, borne a 1..3.
     */
    public static boolean setTier(Level level, BlockPos anyPart, int tier) {
        // Any cell can be passed; the group is found through its main cell.
        BlockState st0 = level.getBlockState(anyPart);
        if (!(st0.getBlock() instanceof MachineBlock mb)) return false;
        // Clamps the value, so 0 becomes 1 and 5 becomes 3.
        int t = Math.max(1, Math.min(3, tier));
        BlockPos main = mainPos(st0, anyPart);
        Direction f = st0.getValue(FACING);
        // Uses the same scan and ownership check as onRemove, so only this machine's cells are
        // rewritten.
        for (int l = 0; l < 4; l++) for (int p = 0; p < 4; p++) {
            BlockPos at = partPos(main, f, p).above(l);
            BlockState st = level.getBlockState(at);
            if (!st.is(mb) || !mainPos(st, at).equals(main)) continue;
            // Rewriting goes through onRemove, but the same-block check there keeps the other
            // cells in place.
            if (st.getValue(TIER) != t)
                level.setBlock(at, st.setValue(TIER, t), Block.UPDATE_ALL);
        }
        // The block entity is told after every cell has its new tier.
        if (level.getBlockEntity(main) instanceof MachineBlockEntity be) be.tierChanged();
        return true;
    }

    // --- interaction ---

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Le bac de trempe se remplit au seau d'eau.
        if (machine.needsWater() && stack.is(Items.WATER_BUCKET)) {
            // Any cell of the quench tank works, because the level is stored in the main block
            // entity.
            MachineBlockEntity be = main(level, state, pos);
            // FAIL stops the bucket from being used any further when the main cell is missing.
            if (be == null) return ItemInteractionResult.FAIL;
            if (!level.isClientSide) {
                // Creative players keep the water bucket. A full tank leaves the bucket unchanged.
                if (be.fillWater()) {
                    if (!player.getAbilities().instabuild)
                        player.setItemInHand(hand, new ItemStack(Items.BUCKET));
                    level.playSound(null, pos, SoundEvents.BUCKET_EMPTY, SoundSource.BLOCKS, 1f, 1f);
                    player.displayClientMessage(Component.literal("Le bac de trempe est plein d'eau"), true);
                } else player.displayClientMessage(Component.literal("Le bac est déjà plein"), true);
            }
            // Both sides report success so the hand swings on the client while the server does the
            // work.
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }
        // Machines a panneau holographique.
        if (HoloPanel.uses(machine))
            return holo(state, level, pos, player) == InteractionResult.PASS
                    ? ItemInteractionResult.FAIL : ItemInteractionResult.sidedSuccess(level.isClientSide);
        // Machines a zones : interaction directe avec la machine.
        if (MachineZones.handsOn(machine))
            return handsOn(state, level, pos, player, hand, hit) == InteractionResult.PASS
                    ? ItemInteractionResult.FAIL : ItemInteractionResult.sidedSuccess(level.isClientSide);
        // A PASS from the helpers, which means no main cell, becomes FAIL so the held item is not
        // used on the block.
        return open(state, level, pos, player) == InteractionResult.PASS
                ? ItemInteractionResult.FAIL : ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    /**
     * The same routing as useItemOn without an item, in the same order of priority.
     */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // Holographic machines come first, ahead of hands-on machines, as in useItemOn.
        if (HoloPanel.uses(machine)) return holo(state, level, pos, player);
        if (MachineZones.handsOn(machine)) return handsOn(state, level, pos, player, InteractionHand.MAIN_HAND, hit);
        return open(state, level, pos, player);
    }

    /** Verse le combustible tenu dans le foyer, sinon affiche l'etat de la vapeur. */
    private InteractionResult steam(BlockState state, Level level, BlockPos pos, Player player, ItemStack held) {
        // Any cell works, since fuel lives in the main entity's fuelBox.
        MachineBlockEntity be = main(level, state, pos);
        if (be == null) return InteractionResult.PASS;
        if (!level.isClientSide) {
            // Only items with a positive fuel value are loaded; anything else shows the steam
            // status.
            if (MachineRecipes.fuelValue(held) > 0) {
                // Remplit les emplacements du foyer dans l'ordre : un emplacement
                // vide prend toute la pile, une pile identique se complete.
                int before = held.getCount();
                // Example: 40 coal in hand, slot 0 holding 50 of 64, slot 1 empty. Slot 0 takes 14
                // and slot 1 takes the other 26, and the message reads +40.
                for (int i = 0; i < be.fuelSlots() && !held.isEmpty(); i++) {
                    ItemStack in = be.fuelBox.getItem(i);
                    if (in.isEmpty()) {
                        // split moves the whole held stack into the slot and leaves the hand
                        // empty, which ends the loop.
                        be.fuelBox.setItem(i, held.split(held.getCount()));
                    } else if (ItemStack.isSameItemSameComponents(in, held)) {
                        // The space left in the slot limits the transfer, so a full slot takes
                        // none.
                        int n = Math.min(held.getCount(), in.getMaxStackSize() - in.getCount());
                        in.grow(n);
                        held.shrink(n);
                        be.fuelBox.setChanged();
                    }
                }
                // A count of zero means every slot was full or held another item.
                int n = before - held.getCount();
                player.displayClientMessage(Component.literal(
                        n > 0 ? "+" + n + " charbon" : "Le foyer est plein"), true);
            } else {
                player.displayClientMessage(Component.literal(be.steamInfo()), true);
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** Ouvre le panneau holographique. */
    private InteractionResult holo(BlockState state, Level level, BlockPos pos, Player player) {
        // Every cell opens the same panel through the main entity.
        MachineBlockEntity be = main(level, state, pos);
        if (be == null) return InteractionResult.PASS;
        if (!level.isClientSide && player instanceof ServerPlayer sp)
            HoloPanel.use(be, sp);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** Interaction directe avec la machine ; sinon ouvre l'inventaire. */
    private InteractionResult handsOn(BlockState state, Level level, BlockPos pos, Player player,
                                      InteractionHand hand, BlockHitResult hit) {
        // All the work happens on the server, and the client simply reports success.
        MachineBlockEntity be = main(level, state, pos);
        if (be == null) return InteractionResult.PASS;
        if (!level.isClientSide && player instanceof ServerPlayer sp)
            if (!HandsOnMachines.use(be, sp, hand, hit.getLocation()))
                return open(state, level, pos, player); // sinon l'inventaire
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    private InteractionResult open(BlockState state, Level level, BlockPos pos, Player player) {
        // Solar panels and blowers only show a status line; the other machines open MachineMenu.
        MachineBlockEntity be = main(level, state, pos);
        if (be == null) return InteractionResult.PASS;
        // Solar Panel n'a pas d'inventaire : on donne son etat en barre d'info.
        if (machine == Machine.SOLAR_PANEL) {
            if (!level.isClientSide) {
                // Shows working, then a custom status if there is one, then stopped, followed by
                // the stored and maximum energy.
                player.displayClientMessage(Component.literal(
                        (be.working() ? "Produit 10 FE/t"
                                : be.status().isEmpty() ? "À l'arrêt" : be.status())
                        + "  ·  réserve " + be.energy() + " / " + machine.energyCapacity() + " FE"), true);
            }
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        // Soufflerie : etat en barre d'info.
        if (machine == Machine.BLOWER) {
            if (!level.isClientSide) {
                // A non-empty status wins over the running or idle message.
                player.displayClientMessage(Component.literal(
                        be.status().isEmpty()
                                ? (be.working() ? "La soufflerie souffle dans le convertisseur"
                                : "Soufflerie reliée au convertisseur, prête")
                                : be.status()), true);
            }
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        if (!level.isClientSide && player instanceof ServerPlayer sp) {
            // The menu is tied to the main position, so every cell opens the same inventory.
            BlockPos main = be.getBlockPos();
            // The block entity is told before the menu opens.
            be.opened(sp);
            // The main position is also written to the open packet so the client-side menu finds
            // the same block entity.
            sp.openMenu(new SimpleMenuProvider(
                            (id, inv, p) -> new MachineMenu(id, inv, main),
                            Component.literal(machine.label)),
                    buf -> buf.writeBlockPos(main));
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    // --- block entity ---

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Other cells have no entity, which is why every interaction goes through main().
        return isMain(state) ? new MachineBlockEntity(pos, state) : null;
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Other cells have no entity, so they get no ticker.
        if (!isMain(state)) return null;
        // createTickerHelper returns null when the type is not MACHINE_BE, and each side gets its
        // own tick method.
        return createTickerHelper(type, FoxBlocks.MACHINE_BE.get(),
                level.isClientSide
                        ? (level0, pos, state0, blockEntity) -> MachineBlockEntity.clientTick(level0, pos, state0, blockEntity)
                        : (level0, pos, state0, blockEntity) -> MachineBlockEntity.serverTick(level0, pos, state0, blockEntity));
    }

}
