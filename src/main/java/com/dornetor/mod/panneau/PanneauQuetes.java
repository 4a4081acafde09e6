/*
 * Turns a quest board into a three-wide, three-tall block in the world and keeps a list of where
 * those boards stand, so that a click on any part opens the quest window and the world map can
 * show them. Board handles placement, shape, use and breaking, and every part finds its
 * bottom-centre master from its own col and row. The master's dimension and position go into a
 * shared SPOTS list, which a JSON file in the world folder mirrors. onStarted must run first: it
 * sets the server, which saving and map refreshes both need, and it reloads the list.
 */
package com.dornetor.mod.panneau;

import com.dornetor.mod.network.WorldMarkersPacket;
import com.dornetor.mod.server.survie.SurvieQuests;
import com.dornetor.mod.world.WindowPortals;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.MapCodec;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;

/**
 * PANNEAU DE QUÊTES — un bloc posé dans le monde, où tu veux.
 * Clic dessus → la fenêtre des quêtes s'ouvre. Les positions sont
 * sauvegardées ; elles s'affichent sur la carte du monde (marqueur "PANNEAU DE QUÊTES").
 *
 * Multi-blocs : c'est UNE plaque de 3 blocs de large sur 3 de haut. Tout se déduit du bloc
 * BAS-CENTRE (le « maître ») :
 *  - facing = opposé de la direction horizontale du joueur au moment de la pose
 *  - col ∈ 0..2, row ∈ 0..2 stockées dans l'état
 * On reconstitue la base depuis n'importe quel bloc : base = part + (1 − col)·droite − row·haut.
 */
public final class PanneauQuetes {
    /**
     * Only a holder of static members; nothing creates an instance.
     */
    private PanneauQuetes() {}

    private static final Logger LOG = LogUtils.getLogger();

    /**
     * Both registers use the same mod namespace, and register() must attach them to the mod bus
     * before registration runs.
     */
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("foxdeathmod");
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("foxdeathmod");

    /**
     * PushReaction.BLOCK stops pistons from moving one part, which would split the plate and break
     * the col/row rebuild of the master.
     */
    public static final DeferredBlock<Board> BLOCK = BLOCKS.register("panneau_quetes",
            () -> new Board(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.WOOD).strength(2.0F, 3.0F)
                    .sound(SoundType.WOOD).noOcclusion().ignitedByLava()
                    .pushReaction(PushReaction.BLOCK)));
    public static final DeferredItem<BlockItem> ITEM =
            ITEMS.registerSimpleBlockItem("panneau_quetes", BLOCK);

    /**
     * Marker type id that markers() attaches to each map entry.
     */
    public static final String MARKER = "panneau_quetes";

    /**
     * The block, item and creative tab listeners go on the mod bus, but server start fires on the
     * game bus, so onStarted is added to NeoForge.EVENT_BUS.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        modBus.addListener(PanneauQuetes::creativeTab);
        NeoForge.EVENT_BUS.addListener(PanneauQuetes::onStarted);
    }

    /**
     * Adds the item only to the functional blocks tab; all other tabs are ignored.
     */
    private static void creativeTab(BuildCreativeModeTabContentsEvent e) {
        if (e.getTabKey() == CreativeModeTabs.FUNCTIONAL_BLOCKS) e.accept(ITEM.get());
    }

    // =====================================================================
    //  LE BLOC — plaque 3×3 orientée par FACING, partitionnée par col/row
    // =====================================================================

    /** Le bloc — une des 9 variantes (col, row) qui forment ensemble la plaque 3×3. */
    public static final class Board extends HorizontalDirectionalBlock {
        /**
         * simpleCodec builds the board from its Properties alone, so the codec carries no extra
         * fields.
         */
        public static final MapCodec<Board> CODEC = simpleCodec(Board::new);
        /** Colonne 0..2 (gauche→droite quand on regarde le panneau depuis l'avant). */
        public static final IntegerProperty COL = IntegerProperty.create("col", 0, 2);
        /** Rangée 0..2 (bas→haut). */
        public static final IntegerProperty ROW = IntegerProperty.create("row", 0, 2);

        /** Forme d'un morceau, selon l'axe de FACING. */
        private static final VoxelShape NS = Block.box( 0, 0,  4, 16, 16, 12);  // facing N ou S : 16 de large (X), 16 de haut, 8 d'épais (Z)
        private static final VoxelShape EW = Block.box( 4, 0,  0, 12, 16, 16);  // facing E ou W : 8 d'épais (X), 16 de haut, 16 de large (Z)

        public Board(BlockBehaviour.Properties p) {
            super(p);
            registerDefaultState(stateDefinition.any()
                    .setValue(FACING, Direction.NORTH)
                    .setValue(COL, 1).setValue(ROW, 0)); // défaut = bas-CENTRE = le maître
        }

        @Override protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
            b.add(FACING, COL, ROW);
        }

        /** Direction « droite » (vue de l'avant) pour une FACING donnée. North↔droite=W, Ouest↔droite=S. */
        static Direction right(Direction facing) { return facing.getCounterClockWise(); }

        /** Base (= bas-Centre, = maître) depuis un bloc quelconque de la plaque. */
        public static BlockPos base(BlockState st, BlockPos any) {
            // Worked example facing NORTH, where right is WEST: the part col 0, row 2 at (10,66,5)
            // moves 1 − 0 = 1 west to x 9 and 2 down to y 64, so its base is (9,64,5).
            return any.relative(right(st.getValue(FACING)), 1 - st.getValue(COL))
                      .below(st.getValue(ROW));
        }

        /** Position de la partie (col,row) étant donné la base et l'orientation. */
        static BlockPos part(BlockPos base, Direction facing, int col, int row) {
            // This reverses base(): for base (9,64,5) facing NORTH, col 0 row 2 gives
            // relative(WEST, −1).above(2), which is (10,66,5).
            return base.relative(right(facing), col - 1).above(row);
        }

        @Override
        public BlockState getStateForPlacement(BlockPlaceContext ctx) {
            // The board faces the player, so its right runs along the player's left and col 0 sits
            // on the player's right.
            Direction toward = ctx.getHorizontalDirection().getOpposite(); // face au joueur
            Level lvl = ctx.getLevel();
            BlockPos base = ctx.getClickedPos();
            // Vérifie que les 8 autres cases de la plaque sont libres AVANT de poser.
            for (int col = 0; col < 3; col++)
                for (int row = 0; row < 3; row++) {
                    // The clicked position is already checked by vanilla placement, so only the
                    // eight other cells are tested here.
                    if (col == 1 && row == 0) continue;     // le maître (base) est ce qu'on place
                    BlockPos pp = part(base, toward, col, row);
                    // Only the top edge is tested because rows go up from the clicked cell; a cell
                    // that cannot be replaced, such as a solid block, stops the whole placement.
                    if (pp.getY() >= lvl.getMaxBuildHeight() || !lvl.getBlockState(pp).canBeReplaced(ctx)) {
                        // The message only shows on the server side, where the player is a
                        // ServerPlayer; it goes to the action bar.
                        if (ctx.getPlayer() instanceof ServerPlayer sp)
                            sp.displayClientMessage(Component.literal(
                                    "Pas assez de place : le panneau fait 3 blocs de large sur 3 de haut")
                                    .withStyle(s -> s.withColor(0xE88A1E)), true);
                        // Returning null cancels the placement, so no item is used and no part is
                        // set.
                        return null;
                    }
                }
            // Only the master state is placed; setPlacedBy adds the other eight once it exists.
            return defaultBlockState().setValue(FACING, toward).setValue(COL, 1).setValue(ROW, 0);
        }

        /** Pose les 8 autres parties APRÈS que le maître (1,0) ait été placé. */
        @Override
        public void setPlacedBy(Level lvl, BlockPos pos, BlockState state,
                                LivingEntity placer, ItemStack stack) {
            // The eight cells here were free when getStateForPlacement checked them; this loop
            // writes them without checking again.
            super.setPlacedBy(lvl, pos, state, placer, stack);
            Direction facing = state.getValue(FACING);
            for (int col = 0; col < 3; col++)
                for (int row = 0; row < 3; row++) {
                    if (col == 1 && row == 0) continue;
                    // Each part copies the master's FACING and gets its own col and row, which
                    // base() later needs; their onPlace calls do not register them because they
                    // are not (1,0).
                    lvl.setBlock(part(pos, facing, col, row),
                            state.setValue(COL, col).setValue(ROW, row),
                            Block.UPDATE_ALL);
                }
        }

        @Override
        protected VoxelShape getShape(BlockState st, BlockGetter lvl, BlockPos pos, CollisionContext c) {
            // The Z axis (north or south) uses NS, the Z-centred slab across the full X width;
            // east or west uses the turned EW slab.
            return st.getValue(FACING).getAxis() == Direction.Axis.Z ? NS : EW;
        }

        @Override protected VoxelShape getOcclusionShape(BlockState st, BlockGetter lvl, BlockPos pos) {
            // The empty occlusion shape matches noOcclusion() in the properties, so faces behind
            // the thin slab still render.
            return Shapes.empty(); // ne bouche pas la vue derrière
        }

        @Override
        protected InteractionResult useWithoutItem(BlockState st, Level lvl, BlockPos pos,
                                                   Player player, BlockHitResult hit) {
            // Work happens on the server only; clicking any part registers its master again, so a
            // board missing from the list is added back, and an already listed one causes no save.
            if (!lvl.isClientSide() && player instanceof ServerPlayer sp) {
                PanneauQuetes.add(lvl, base(st, pos));
                SurvieQuests.openBoard(sp);
            }
            // sidedSuccess gives SUCCESS on the client, which swings the hand, and CONSUME on the
            // server.
            return InteractionResult.sidedSuccess(lvl.isClientSide());
        }

        /** Enregistre la position quand le maître est posé. */
        @Override
        protected void onPlace(BlockState st, Level lvl, BlockPos pos, BlockState oldSt, boolean isMoving) {
            super.onPlace(st, lvl, pos, oldSt, isMoving);
            // The check on oldSt skips state changes within this block, and the col/row test
            // limits registration to the master, so parts set by setPlacedBy add nothing.
            if (!lvl.isClientSide() && !oldSt.is(this)
                    && st.getValue(COL) == 1 && st.getValue(ROW) == 0)
                PanneauQuetes.add(lvl, pos);
        }

        /** Hors créatif, casser une partie autre que le maître fait tomber l'objet. */
        @Override
        public BlockState playerWillDestroy(Level lvl, BlockPos pos, BlockState st, Player player) {
            // Breaking a side or top part by hand in survival drops one board item here; the other
            // parts are then removed in onRemove with drops suppressed.
            if (!lvl.isClientSide() && !player.isCreative() && (st.getValue(COL) != 1 || st.getValue(ROW) != 0)) {
                popResource(lvl, pos, new ItemStack(this));
            }
            return super.playerWillDestroy(lvl, pos, st, player);
        }

        /** Garde contre la récursion : retirer les autres parties rappelle onRemove. */
        private static boolean removing;
        /** Au cassage : retire l'enregistrement et les 8 autres parties. */
        @Override
        protected void onRemove(BlockState st, Level lvl, BlockPos pos, BlockState now, boolean isMoving) {
            // A change to another state of this same block is not a removal, so the record and the
            // other parts stay.
            if (!lvl.isClientSide() && !now.is(this)) {
                BlockPos base = base(st, pos);
                // Any part removes the master's record; when later parts come through, remove()
                // finds nothing and does not save again.
                PanneauQuetes.remove(lvl, base);
                // Setting the other parts to air calls onRemove again for each one; the flag makes
                // those calls skip this loop, and finally clears it even if a setBlock throws.
                if (!removing) {
                    removing = true;
                    try {
                        Direction facing = st.getValue(FACING);
                        for (int col = 0; col < 3; col++)
                            for (int row = 0; row < 3; row++) {
                                BlockPos pp = part(base, facing, col, row);
                                if (pp.equals(pos)) continue;
                                BlockState s = lvl.getBlockState(pp);
                                // Ne retire que NOS morceaux de cette plaque (même facing/col/row).
                                if (s.is(this) && s.getValue(FACING) == facing
                                        && s.getValue(COL) == col && s.getValue(ROW) == row)
                                    lvl.setBlock(pp, Blocks.AIR.defaultBlockState(),
                                            Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
                            }
                    } finally { removing = false; }
                }
            }
            // super.onRemove runs in every case, also on the client and during nested calls.
            super.onRemove(st, lvl, pos, now, isMoving);
        }
    }

    // =====================================================================
    //  REGISTRY — positions persistées + repères carte (hook EXTRA_MARKERS)
    // =====================================================================

    public record Spot(ResourceKey<Level> dim, BlockPos pos) {}

    /**
     * CopyOnWriteArrayList lets near() and markers() loop over the list while add() or remove()
     * change it, without a ConcurrentModificationException.
     */
    private static final List<Spot> SPOTS = new CopyOnWriteArrayList<>();

    /**
     * Callers get an unmodifiable snapshot; later changes to SPOTS do not appear in it.
     */
    public static List<Spot> spots() { return List.copyOf(SPOTS); }

    /** Joueur à portée (dans cette dimension) d'un panneau de quêtes. */
    public static boolean near(ServerPlayer sp, double reach) {
        // Distance runs to the centre of the master cell and is compared squared: with reach 5, a
        // player 4 blocks away gives 16, which is at most 25, so it returns true.
        for (Spot s : SPOTS)
            if (s.dim().equals(sp.level().dimension())
                    && sp.distanceToSqr(s.pos().getX() + 0.5, s.pos().getY() + 0.5, s.pos().getZ() + 0.5)
                       <= reach * reach) return true;
        return false;
    }

    private static void add(Level lvl, BlockPos base) {
        // Spot is a record, so contains() and remove() compare dimension and position by value;
        // immutable() keeps a mutable position from changing inside the list.
        Spot s = new Spot(lvl.dimension(), base.immutable());
        if (SPOTS.contains(s)) return;
        SPOTS.add(s);
        changed();
    }

    private static void remove(Level lvl, BlockPos base) {
        // changed() runs only when an entry was really removed, so repeated calls from each part
        // cost nothing.
        if (SPOTS.remove(new Spot(lvl.dimension(), base.immutable()))) changed();
    }

    private static void changed() {
        // The file is saved before the map refresh; before the server starts both steps are
        // skipped, since save() and this line check server.
        save();
        if (server != null) WindowPortals.refreshAll(server);
    }

    /** Source de repères pour la carte du monde (WindowPortals.EXTRA_MARKERS). */
    private static void markers(MinecraftServer s, ResourceKey<Level> dim,
                                java.util.List<WorldMarkersPacket.Marker> out) {
        // Only boards in the asked dimension are added; the marker sits at the master's x and z.
        for (Spot sp : SPOTS)
            if (sp.dim().equals(dim))
                out.add(new WorldMarkersPacket.Marker(MARKER, "PANNEAU DE QUÊTES",
                        "Quêtes journalières et hebdomadaires",
                        sp.pos().getX(), sp.pos().getZ(),
                        // y juste au-dessus du panneau (3 blocs de haut)
                        sp.pos().getY() + 3));
    }

    // ---- persistance ----

    private static MinecraftServer server;
    /**
     * Makes sure the marker source is added to EXTRA_MARKERS only once, even when the server
     * starts again in the same process.
     */
    private static boolean hooked;

    /**
     * Needs server to be set; it points at the root folder of the loaded world.
     */
    private static Path file() {
        return server.getWorldPath(LevelResource.ROOT).resolve("dornetor_panneaux_quetes.json");
    }

    private static void onStarted(ServerStartedEvent e) {
        server = e.getServer();
        if (!hooked) {
            hooked = true;
            WindowPortals.EXTRA_MARKERS.add(PanneauQuetes::markers);
        }
        // The list is cleared on every start so that boards from a world loaded earlier do not
        // carry over.
        SPOTS.clear();
        try {
            Path f = file();
            if (!Files.exists(f)) return;
            JsonObject root = JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8)).getAsJsonObject();
            // Entries are first collected apart, so a bad entry or a missing key throws before
            // anything is added and SPOTS stays empty.
            List<Spot> loaded = new ArrayList<>();
            for (JsonElement el : root.getAsJsonArray("panneaux")) {
                JsonObject o = el.getAsJsonObject();
                loaded.add(new Spot(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(o.get("dim").getAsString())),
                        new BlockPos(o.get("x").getAsInt(), o.get("y").getAsInt(), o.get("z").getAsInt())));
            }
            SPOTS.addAll(loaded);
            // With no file, the early return leaves the list empty and logs nothing.
            LOG.info("[Panneau de quêtes] {} panneau(x) posé(s)", loaded.size());
        } catch (Exception ex) { LOG.warn("[Panneau de quêtes] lecture : {}", ex.toString()); }
    }

    private static void save() {
        // Before the first server start there is no world folder, so nothing is written.
        if (server == null) return;
        JsonArray arr = new JsonArray();
        for (Spot s : SPOTS) {
            JsonObject o = new JsonObject();
            o.addProperty("dim", s.dim().location().toString());
            o.addProperty("x", s.pos().getX());
            o.addProperty("y", s.pos().getY());
            o.addProperty("z", s.pos().getZ());
            arr.add(o);
        }
        JsonObject root = new JsonObject();
        root.add("panneaux", arr);
        try {
            Path f = file();
            // The JSON goes to a .tmp file next to the target, and the real file is replaced only
            // after the whole text has been written.
            Path tmp = f.resolveSibling(f.getFileName() + ".tmp");
            Files.writeString(tmp, root.toString(), StandardCharsets.UTF_8);
            Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ex) { LOG.warn("[Panneau de quêtes] écriture : {}", ex.toString()); }
    }
}
