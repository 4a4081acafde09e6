/*
 * Registers the mod's decoration blocks through NeoForge deferred registers: flat wall blocks
 * built on LadderBlock, lantern baubles, a hanging block, fixed-shape and player-facing blocks,
 * the knot entity type and a creative tab. Each block gets a same-named item through item(), which
 * also records it in ALL so the tab lists items in declaration order. Static fields initialise top
 * to bottom, so the registers and ALL must come before the blocks that use them. The knot type is
 * built with an update interval of Integer.MAX_VALUE.
 */
package com.dornetor.mod.noel;

import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.SupportType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Les blocs et objets de Noël. Les guirlandes tendues entre barrières,
 * elles, sont des nœuds (GarlandKnot).
 *
 * La fête elle-même : voir NoelFete.
 *
 * Les boules sont des lanternes.
 */
public final class Noel {

	private Noel() {
	}

	/**
	 * All four registers share the mod id, so an entry such as houx gets the id foxdeathmod:houx.
	 */
	public static final DeferredRegister.Blocks BLOCKS =
			DeferredRegister.createBlocks("foxdeathmod");
	public static final DeferredRegister.Items ITEMS =
			DeferredRegister.createItems("foxdeathmod");
	public static final DeferredRegister<CreativeModeTab> TABS =
			DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "foxdeathmod");
	public static final DeferredRegister<EntityType<?>> ENTITIES =
			DeferredRegister.create(Registries.ENTITY_TYPE, "foxdeathmod");

	/**
	 * Must be given the mod event bus before its registry events fire, since deferred entries are
	 * only created during those events.
	 */
	public static void register(IEventBus bus) {
		BLOCKS.register(bus);
		ITEMS.register(bus);
		TABS.register(bus);
		ENTITIES.register(bus);
		NoelFete.register();
	}

	/**
	 * Tous les blocs enregistrés ici. Calculé au premier appel, après
	 * l'enregistrement de tous les blocs.
	 */
	private static Set<Block> decos;

	/**
	 * On the first call, builds a set of every block resolved from BLOCKS and caches it, then
	 * matches by block so every state of a block counts. The cache is never rebuilt, so the first
	 * call must come after block registration has finished.
	 */
	public static boolean isDeco(BlockState state) {
		if (decos == null) {
			Set<Block> set = new HashSet<>();
			for (DeferredHolder<Block, ? extends Block> holder : BLOCKS.getEntries()) {
				set.add(holder.get());
			}
			decos = set;
		}
		return decos.contains(state.getBlock());
	}

	/**
	 * Filled by item() while the fields below initialise; Java runs static initialisers in textual
	 * order, so declaring this list after them would leave it null when item() first adds to it.
	 */
	private static final List<DeferredHolder<Item, ? extends Item>> ALL = new ArrayList<>();

	// --- guirlandes posées aux murs (à plat) ---

	public static final DeferredBlock<Block> GUIRLANDE =
			wall("guirlande", 8, SoundType.CHAIN, block -> new GuirlandeItem(block, new Item.Properties()));
	/**
	 * Only GUIRLANDE above uses light 8 and a custom item (GuirlandeItem); the other wall blocks
	 * give no light and use plain BlockItems.
	 */
	public static final DeferredBlock<Block> GUIRLANDE_SAPIN =
			wall("guirlande_sapin", 0, SoundType.AZALEA_LEAVES, Noel::plain);
	public static final DeferredBlock<Block> COURONNE =
			wall("couronne_noel", 0, SoundType.AZALEA_LEAVES, Noel::plain);

	// --- houx et chaussettes ---

	public static final DeferredBlock<Block> HOUX =
			wall("houx", 0, SoundType.AZALEA_LEAVES, Noel::plain);
	public static final DeferredBlock<Block> CHAUSSETTE_ROUGE =
			wall("chaussette_rouge", 0, SoundType.WOOL, Noel::plain);
	public static final DeferredBlock<Block> CHAUSSETTE_VERTE =
			wall("chaussette_verte", 0, SoundType.WOOL, Noel::plain);

	// --- boules (lanternes) ---

	public static final DeferredBlock<Block> BOULE_ROUGE = boule("boule_rouge", 0);
	/**
	 * Only the gold bauble gives light, at level 3; the other two pass 0.
	 */
	public static final DeferredBlock<Block> BOULE_OR = boule("boule_or", 3);
	public static final DeferredBlock<Block> BOULE_BLEUE = boule("boule_bleue", 0);

	// --- gui, suspendu sous des feuilles ou un bloc solide ---

	public static final DeferredBlock<Block> GUI = item(BLOCKS.register("gui",
			() -> new Suspendu(BlockBehaviour.Properties.of()
					.mapColor(MapColor.PLANT).noCollission().noOcclusion().instabreak()
					.sound(SoundType.AZALEA_LEAVES).pushReaction(PushReaction.DESTROY),
					Block.box(4, 3, 4, 12, 16, 12))));

	// --- cadeaux ---

	public static final DeferredBlock<Block> CADEAU_ROUGE = cadeau("cadeau_rouge");
	/**
	 * The three gifts share one shape, 10 pixels wide and 12 high (box 3 to 13 across, 0 to 12
	 * up), and differ only by id.
	 */
	public static final DeferredBlock<Block> CADEAU_VERT = cadeau("cadeau_vert");
	public static final DeferredBlock<Block> CADEAU_BLEU = cadeau("cadeau_bleu");

	// --- le reste, en formes, tournées vers le joueur à la pose ---

	public static final DeferredBlock<Block> BONHOMME = turned("bonhomme_neige",
			Block.box(3, 0, 3, 13, 16, 13), SoundType.SNOW, 0.4F, 0);
	/**
	 * After the shape come hardness, passed to strength, and light level; SAPIN_POT, for example,
	 * breaks at 0.3 and glows at 6.
	 */
	public static final DeferredBlock<Block> SUCRE_ORGE = turned("sucre_orge",
			Block.box(6, 0, 6, 10, 12, 10), SoundType.STONE, 0.2F, 0);
	public static final DeferredBlock<Block> SUCRE_ORGE_GROS = turned("sucre_orge_gros",
			Block.box(5, 0, 5, 11, 16, 11), SoundType.STONE, 0.4F, 0);
	public static final DeferredBlock<Block> SAPIN_POT = turned("sapin_pot",
			Block.box(3, 0, 3, 13, 16, 13), SoundType.AZALEA_LEAVES, 0.3F, 6);

	// L'étoile : lumineuse, sans collision.
	public static final DeferredBlock<Block> ETOILE = item(BLOCKS.register("etoile_noel",
			() -> new Pose(BlockBehaviour.Properties.of()
					.mapColor(MapColor.GOLD).noCollission().noOcclusion().instabreak()
					.sound(SoundType.AMETHYST).lightLevel(state -> 14).pushReaction(PushReaction.DESTROY),
					Block.box(2.5, 1.5, 2.5, 13.5, 15, 13.5))));

	// --- les nœuds des guirlandes tendues entre deux barrières ---

	public static final DeferredHolder<EntityType<?>, EntityType<GarlandKnot>> NOEUD =
			ENTITIES.register("noeud_guirlande", () -> EntityType.Builder
					.<GarlandKnot>of(GarlandKnot::new, MobCategory.MISC)
					.sized(0.375F, 0.5F)
					.clientTrackingRange(10)
					.updateInterval(Integer.MAX_VALUE)
					.fireImmune()
					.build("noeud_guirlande"));

	// --- l'onglet créatif, dans l'ordre d'enregistrement ---

	public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB =
			TABS.register("noel_tab", () -> CreativeModeTab.builder()
					.title(Component.literal("No\u00ebl"))
					.icon(() -> ETOILE.get().asItem().getDefaultInstance())
					.displayItems((params, output) -> {
						// Every item field was initialised with the class, so ALL is complete by
						// the time the tab is shown, in field order.
						for (DeferredHolder<Item, ? extends Item> holder : ALL) {
							output.accept(holder.get());
						}
					})
					.build());

	// ------------------------------------------------------------------ helpers

	private static Item plain(Block block) {
		return new BlockItem(block, new Item.Properties());
	}

	private static DeferredBlock<Block> item(DeferredBlock<Block> block) {
		return item(block, Noel::plain);
	}

	private static DeferredBlock<Block> item(DeferredBlock<Block> block, Function<Block, Item> factory) {
		// The item reuses the block's path as its id. The supplier delays block.get() and the
		// factory until item registration, when the block exists, while ALL receives the holder at
		// class load.
		ALL.add(ITEMS.register(block.getId().getPath(), () -> factory.apply(block.get())));
		return block;
	}

	/** Bloc posé à plat sur un mur, comme une échelle. */
	private static DeferredBlock<Block> wall(String id, int light, SoundType sound,
			Function<Block, Item> factory) {
		// LadderBlock supplies wall placement, facing and the support rules. Each block captures
		// its own light value, which applies to every state.
		return item(BLOCKS.register(id, () -> new LadderBlock(BlockBehaviour.Properties.of()
				.mapColor(MapColor.PLANT).noCollission().noOcclusion().instabreak()
				.sound(sound).lightLevel(state -> light)
				.pushReaction(PushReaction.DESTROY))), factory);
	}

	/** Boule : une lanterne, posée ou suspendue. */
	private static DeferredBlock<Block> boule(String id, int light) {
		// LanternBlock chooses from the clicked face whether the bauble stands or hangs. All three
		// share the red map colour and glass sound.
		return item(BLOCKS.register(id, () -> new LanternBlock(BlockBehaviour.Properties.of()
				.mapColor(MapColor.COLOR_RED).strength(0.2F).noOcclusion()
				.sound(SoundType.GLASS).lightLevel(state -> light)
				.pushReaction(PushReaction.DESTROY))));
	}

	private static DeferredBlock<Block> cadeau(String id) {
		// With collision left on, Pose's fixed box serves as both outline and collision shape.
		return item(BLOCKS.register(id, () -> new Pose(BlockBehaviour.Properties.of()
				.mapColor(MapColor.COLOR_RED).strength(0.3F).noOcclusion()
				.sound(SoundType.WOOL).pushReaction(PushReaction.DESTROY),
				Block.box(3, 0, 3, 13, 12, 13))));
	}

	private static DeferredBlock<Block> turned(String id, VoxelShape shape, SoundType sound,
			float strength, int light) {
		// The shape is returned unrotated for every facing; each box passed in is a centred
		// square, so it looks the same whichever way the block turns.
		return item(BLOCKS.register(id, () -> new Tourne(BlockBehaviour.Properties.of()
				.mapColor(MapColor.SNOW).strength(strength).noOcclusion()
				.sound(sound).lightLevel(state -> light)
				.pushReaction(PushReaction.DESTROY), shape)));
	}

	// ------------------------------------------------------------------ formes

	/** Bloc à forme fixe. */
	public static class Pose extends Block {
		private final VoxelShape shape;

		public Pose(BlockBehaviour.Properties properties, VoxelShape shape) {
			super(properties);
			this.shape = shape;
		}

		@Override
		protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
			// The same shape is used for every state and position. ETOILE disables collision in
			// its properties, so for it this box is only the outline.
			return shape;
		}
	}

	/** Bloc à forme fixe, posé face au joueur. */
	public static class Tourne extends HorizontalDirectionalBlock {
		private final VoxelShape shape;

		public Tourne(BlockBehaviour.Properties properties, VoxelShape shape) {
			super(properties);
			this.shape = shape;
			// NORTH is only the default; getStateForPlacement replaces it at placement.
			this.registerDefaultState(this.defaultBlockState().setValue(FACING, Direction.NORTH));
		}

		@Override
		protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
			// The codec rebuilds the block with this instance's shape, since the properties the
			// codec reads do not carry the shape.
			return simpleCodec(properties -> new Tourne(properties, shape));
		}

		@Override
		protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
			// Without FACING declared here, the setValue calls in the constructor and in placement
			// would throw.
			builder.add(FACING);
		}

		@Override
		public BlockState getStateForPlacement(BlockPlaceContext context) {
			// getHorizontalDirection is where the player looks, so its opposite faces them: a
			// player looking east gets FACING west.
			return this.defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
		}

		@Override
		protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
			return shape;
		}
	}

	/** Ornement accroché sous des feuilles ou un bloc solide : disparaît sans appui. */
	public static class Suspendu extends Block {
		private final VoxelShape shape;

		public Suspendu(BlockBehaviour.Properties properties, VoxelShape shape) {
			super(properties);
			this.shape = shape;
		}

		@Override
		protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
			return shape;
		}

		@Override
		protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
			BlockState up = level.getBlockState(pos.above());
			// The block needs support above: any block in the leaves tag, or a bottom face sturdy
			// at its centre. Placement also checks this, so the block cannot be put where it would
			// not survive.
			return up.is(BlockTags.LEAVES)
					|| up.isFaceSturdy(level, pos.above(), Direction.DOWN, SupportType.CENTER);
		}

		@Override
		protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
				LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
			// Only a change above can remove the support, so only UP updates run the check.
			// Returning air breaks the block; other directions keep the default behaviour.
			return direction == Direction.UP && !canSurvive(state, level, pos)
					? Blocks.AIR.defaultBlockState()
					: super.updateShape(state, direction, neighborState, level, pos, neighborPos);
		}
	}
}
