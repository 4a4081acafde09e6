/*
 * Registry of ship plans. The hand-built chaloupe is created on first lookup, and then every plan
 * in a bundled JSON resource is added, each as block states at local coordinates with a pivot,
 * speed, upgrade link and optional cannons, machines, smoke points and hull cells. Loading fills
 * ALL, MACHINES and STYLE together, so MACHINES and STYLE stay empty until get has run once.
 * origin, rotation and inverse convert local cells to world positions around a dock block, and
 * planItem maps a plan id back to the item that carries it.
 */
package com.dornetor.mod.ship;

import com.dornetor.mod.FoxBlocks;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * Les plans de bateaux, posés dans un repère local au poste d'amarrage
 * (le poste face à l'eau), puis tournés selon l'orientation du poste.
 *
 * La chaloupe est écrite ici ; les autres plans se lisent dans un fichier
 * JSON (data/foxdeathmod/ship_plans.json).
 */
public final class ShipPlans {

    /** Par plan, les positions locales de ses machines (lues au JSON). */
    public static final Map<String, Set<BlockPos>> MACHINES = new HashMap<>();

    /**
     * Unknown ids get an empty immutable set; only JSON plans ever have an entry, so the chaloupe
     * always falls here.
     */
    public static Set<BlockPos> machines(String planId) {
        return MACHINES.getOrDefault(planId, Set.of());
    }

    /**
     * Un plan : la forme à construire, le pivot, la vitesse, le niveau suivant
     * s'il est améliorable, le tier, le niveau, l'équipage, le brise-glace, le
     * moteur, les points de fumée, les postes de tir et les blocs de coque.
     */
    public record Plan(String id, String name, Map<BlockPos, BlockState> blocks, BlockPos pivot, float speed,
                       String next, int tier, int level, int crew, boolean icebreaker, boolean motor,
                       List<BlockPos> smoke, Map<BlockPos, BlockState> cannons, Set<BlockPos> hull) {
        /**
         * A plan with no next level and level 1 shows just its name; otherwise level and tier are
         * appended, e.g. level 2, tier 3 gives name + "  ·  NIV. 2  ·  TIER 3".
         */
        public String title() {
            return next == null && level <= 1 ? name : name + "  ·  NIV. " + level + "  ·  TIER " + tier;
        }

        /** Les blocs du plan, plus les postes de tir s'ils sont débloqués. */
        public Map<BlockPos, BlockState> withCannons(boolean armed) {
            // When unarmed or without cannons, the stored map itself is returned. Otherwise a copy
            // is made in which a cannon cell overwrites any block at the same position; blocks
            // keep their order and new cannon cells come after them.
            if (!armed || cannons.isEmpty()) return blocks;
            Map<BlockPos, BlockState> all = new LinkedHashMap<>(blocks);
            all.putAll(cannons);
            return all;
        }
    }

    /**
     * Insertion-ordered: the chaloupe comes first, then the JSON plans in the order the file lists
     * them. It stays empty until get triggers init.
     */
    public static final Map<String, Plan> ALL = new LinkedHashMap<>();

    /**
     * OFFSET and DROP are used only in origin, so changing either one moves every plan relative to
     * its dock.
     */
    public static final int OFFSET = 1; // décalage du bateau devant le poste
    public static final int DROP = 3;   // le bateau pose sa quille trois couches sous le poste

    public static Plan get(String id) {
        // The chaloupe is stored before the JSON is read, so ALL is never empty after init and
        // init runs at most once, even when the JSON fails.
        if (ALL.isEmpty()) init();
        // Ids of the form sloop_t<n> are rewritten, e.g. "sloop_t2" is looked up as "sloop_2".
        if (id != null && id.startsWith("sloop_t")) id = "sloop_" + id.substring("sloop_t".length());
        return ALL.get(id);
    }

    /** L'état par défaut du bloc, tourné vers le sud. */
    private static BlockState south(Block block) {
        // The block must have the horizontal FACING property, or setValue throws.
        return block.defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, Direction.SOUTH);
    }

    private static void init() {
        // Local frame: x runs 0 to 4 across the beam with 2 as the centreline, y 0 is the bottom
        // layer, and z runs from the stern at 0 to the bow piece at 10.
        Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        BlockState hull = Blocks.SPRUCE_PLANKS.defaultBlockState();
        BlockState deck = Blocks.OAK_PLANKS.defaultBlockState();
        BlockState rail = Blocks.SPRUCE_FENCE.defaultBlockState();

        for (int z = 1; z <= 7; z++) {                      // le fond
            for (int x = 1; x <= 3; x++) blocks.put(new BlockPos(x, 0, z), hull);
        }
        for (int y = 1; y <= 2; y++) {                      // les flancs et les extrémités
            for (int z = 1; z <= 7; z++) {
                blocks.put(new BlockPos(0, y, z), hull);
                blocks.put(new BlockPos(4, y, z), hull);
            }
            for (int x = 1; x <= 3; x++) blocks.put(new BlockPos(x, y, 0), hull);
            blocks.put(new BlockPos(1, y, 8), hull);        // l'étrave s'affine vers la proue
            blocks.put(new BlockPos(3, y, 8), hull);
            blocks.put(new BlockPos(2, y, 9), hull);
        }
        for (int z = 1; z <= 8; z++) for (int x = 1; x <= 3; x++) { // le pont
            // The deck covers the three inner columns for z 1 to 7, and only the centre column at
            // z 8 where the bow narrows.
            if (z < 8 || x == 2) blocks.put(new BlockPos(x, 2, z), deck);
        }
        // This fills the centre of the lower bow layer, which the loops above leave open between
        // (1,1,8) and (3,1,8).
        blocks.put(new BlockPos(2, 1, 8), hull);

        for (int z = 0; z <= 7; z++) {                      // le pavois (passage au milieu)
            // z 4 is skipped on both rails to leave the passage; the mast stands just aft of the
            // bow at z 5.
            if (z == 4) continue;
            blocks.put(new BlockPos(0, 3, z), rail);
            blocks.put(new BlockPos(4, 3, z), rail);
        }
        blocks.put(new BlockPos(1, 3, 0), rail);
        blocks.put(new BlockPos(3, 3, 0), rail);
        blocks.put(new BlockPos(2, 3, 9), rail);

        // The mast occupies (2, 3..8, 5), so the flag placed next sits directly on top at y 9.
        for (int y = 3; y <= 8; y++) {                      // le mât
            blocks.put(new BlockPos(2, y, 5), Blocks.OAK_FENCE.defaultBlockState());
        }
        // le pavillon, en haut du mât
        blocks.put(new BlockPos(2, 9, 5), FoxBlocks.SHIP_FLAG.get().defaultBlockState());
        // la voile
        blocks.put(new BlockPos(2, 6, 6), south(FoxBlocks.SHIP_SAIL.get()));

        // deux tonneaux à l'arrière
        blocks.put(new BlockPos(1, 3, 1), FoxBlocks.SHIP_BARREL.get().defaultBlockState());
        blocks.put(new BlockPos(3, 3, 1), FoxBlocks.SHIP_BARREL.get().defaultBlockState());

        // la barre
        blocks.put(new BlockPos(2, 3, 2), south(FoxBlocks.SHIP_HELM.get()));
        // la proue
        blocks.put(new BlockPos(2, 2, 10), south(FoxBlocks.SHIP_BOW.get()));

        // Le pivot, au milieu de la coque.
        ALL.put("chaloupe", new Plan("chaloupe", "Chaloupe", blocks, new BlockPos(2, 0, 4), 0.32f, null, 1, 1, 3, false, false, List.of(), Map.of(), Set.of()));
        // Runs after the chaloupe is stored, so a JSON entry keyed "chaloupe" would replace it.
        loadJson();
    }

    /** Les points de fumée du plan (smoke: [[x,y,z],…]). */
    private static List<BlockPos> smoke(JsonObject obj) {
        // Each entry must be an array of at least three integers. A missing field gives an empty
        // list, and a malformed entry throws into loadJson's catch.
        List<BlockPos> smoke = new ArrayList<>();
        if (obj.has("smoke")) for (JsonElement el : obj.getAsJsonArray("smoke")) {
            JsonArray p = el.getAsJsonArray();
            smoke.add(new BlockPos(p.get(0).getAsInt(), p.get(1).getAsInt(), p.get(2).getAsInt()));
        }
        return smoke;
    }

    /** Forme et style des bateaux se lisent au fichier JSON. */
    private static void loadJson() {
        // Read from the classpath; if the resource is missing, only the chaloupe remains and
        // nothing is logged.
        try (InputStream in = ShipPlans.class.getResourceAsStream("/data/foxdeathmod/ship_plans.json")) {
            if (in == null) return;
            // Each top-level key is a plan id. Its object must have palette, blocks, pivot, name,
            // speed and tier; the other fields are optional, with the defaults applied further
            // down.
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            HolderLookup.RegistryLookup<Block> lookup = BuiltInRegistries.BLOCK.asLookup();
            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                JsonObject obj = entry.getValue().getAsJsonObject();
                JsonArray pal = obj.getAsJsonArray("palette");
                BlockState[] palette = new BlockState[pal.size()];
                for (int i = 0; i < palette.length; i++) {
                    // Each palette string uses block state syntax, a block id with an optional
                    // property list; the false argument rejects NBT. A parse error throws and ends
                    // the whole load.
                    palette[i] = BlockStateParser.parseForBlock(lookup, pal.get(i).getAsString(), false).blockState();
                }
                // Les cases dans l'ordre du plan : [x, y, z, indice de palette].
                Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
                // A later entry at an already used position replaces the earlier state but keeps
                // the earlier entry's place in iteration order.
                for (JsonElement el : obj.getAsJsonArray("blocks")) {
                    JsonArray b = el.getAsJsonArray();
                    blocks.put(new BlockPos(b.get(0).getAsInt(), b.get(1).getAsInt(), b.get(2).getAsInt()), palette[b.get(3).getAsInt()]);
                }
                // Les tables à cartes se relient à leurs voisines horizontales.
                for (Map.Entry<BlockPos, BlockState> p : blocks.entrySet()) {
                    if (p.getValue().getBlock() instanceof ShipMapTableBlock) {
                        BlockState s = p.getValue();
                        for (Direction d : Direction.Plane.HORIZONTAL) {
                            BlockState n = blocks.get(p.getKey().relative(d));
                            // Direction.Plane.HORIZONTAL yields only the four horizontal
                            // directions, so default always means WEST.
                            BooleanProperty pr = switch (d) { case NORTH -> ShipMapTableBlock.NORTH; case EAST -> ShipMapTableBlock.EAST; case SOUTH -> ShipMapTableBlock.SOUTH; default -> ShipMapTableBlock.WEST; };
                            s = s.setValue(pr, n != null && n.getBlock() instanceof ShipMapTableBlock);
                        }
                        // Writing through the entry changes the value in place without changing
                        // the order, which is allowed while iterating.
                        p.setValue(s);
                    }
                }
                // Cannon cells share the palette but are kept apart from blocks, so that
                // withCannons can add them only when armed.
                Map<BlockPos, BlockState> cannons = new LinkedHashMap<>();
                if (obj.has("cannons")) for (JsonElement el : obj.getAsJsonArray("cannons")) {
                    JsonArray b = el.getAsJsonArray();
                    cannons.put(new BlockPos(b.get(0).getAsInt(), b.get(1).getAsInt(), b.get(2).getAsInt()),
                            palette[b.get(3).getAsInt()]);
                }
                Set<BlockPos> mach = new LinkedHashSet<>();
                if (obj.has("machines")) for (JsonElement el : obj.getAsJsonArray("machines")) {
                    JsonArray p = el.getAsJsonArray();
                    mach.add(new BlockPos(p.get(0).getAsInt(), p.get(1).getAsInt(), p.get(2).getAsInt()));
                }
                // Every JSON plan gets an entry here, empty if "machines" is absent, and it is
                // stored before the plan itself reaches ALL.
                MACHINES.put(entry.getKey(), mach);
                // Le style : voile, drapeau et drapeau hissé.
                if (obj.has("sail") || obj.has("flag")) STYLE.put(entry.getKey(),
                        new String[]{obj.has("sail") ? obj.get("sail").getAsString() : null,
                                obj.has("flag") ? obj.get("flag").getAsString() : null,
                                String.valueOf(obj.has("flagUp") && obj.get("flagUp").getAsBoolean())});
                Set<BlockPos> hull = new HashSet<>();
                if (obj.has("hull")) for (JsonElement el : obj.getAsJsonArray("hull")) {
                    JsonArray p = el.getAsJsonArray();
                    hull.add(new BlockPos(p.get(0).getAsInt(), p.get(1).getAsInt(), p.get(2).getAsInt()));
                }

                JsonArray pv = obj.getAsJsonArray("pivot");
                // A missing "next" and a JSON null both mean the plan has no next level.
                String next = obj.has("next") && !obj.get("next").isJsonNull() ? obj.get("next").getAsString() : null;
                // Defaults when a field is absent: level 1, crew 6, no icebreaker, no motor.
                ALL.put(entry.getKey(), new Plan(entry.getKey(), obj.get("name").getAsString(),
                        blocks, new BlockPos(pv.get(0).getAsInt(), pv.get(1).getAsInt(), pv.get(2).getAsInt()),
                        obj.get("speed").getAsFloat(), next, obj.get("tier").getAsInt(),
                        obj.has("level") ? obj.get("level").getAsInt() : 1,
                        obj.has("crew") ? obj.get("crew").getAsInt() : 6,
                        obj.has("icebreaker") && obj.get("icebreaker").getAsBoolean(),
                        obj.has("motor") && obj.get("motor").getAsBoolean(),
                        smoke(obj),
                        cannons, hull));
            }
        } catch (Exception ex) {
            // An exception ends the load at that entry; plans stored before it stay in ALL, and
            // later ones are never read.
            LogUtils.getLogger().error("Plans de bateaux illisibles (ship_plans.json)", ex);
        }
    }

    /** Le style de chaque plan : {voile, drapeau, drapeau hissé}. */
    public static final Map<String, String[]> STYLE = new HashMap<>();

    /** L'orientation du poste vers le repère du plan. */
    public static Rotation rotation(Direction facing) {
        // Local +z, the bow direction, ends up pointing the way the dock faces. EAST gives CCW 90,
        // which turns (0,0,1) into (1,0,0); WEST gives CW 90, which turns it into (-1,0,0). SOUTH,
        // and any vertical facing, needs no turn.
        return switch (facing) {
            case NORTH -> Rotation.CLOCKWISE_180;
            case EAST -> Rotation.COUNTERCLOCKWISE_90;
            case WEST -> Rotation.CLOCKWISE_90;
            default -> Rotation.NONE;
        };
    }

    public static Rotation inverse(Rotation r) {
        // A half turn and no turn are their own inverses, so only the quarter turns swap.
        return switch (r) {
            case CLOCKWISE_90 -> Rotation.COUNTERCLOCKWISE_90;
            case COUNTERCLOCKWISE_90 -> Rotation.CLOCKWISE_90;
            default -> r;
        };
    }

    /** L'origine du repère local : sous le poste, un bloc devant lui. */
    public static BlockPos origin(BlockPos dock, Direction facing) {
        // Example: a dock at (10, 64, 10) facing SOUTH gives (10, 61, 10) after the drop, (10, 61,
        // 11) after the offset, and (8, 61, 11) after the unrotated (-2,0,0). Local x 2, the
        // centreline, therefore lines up with the dock column.
        return dock.below(DROP).relative(facing, OFFSET).offset(new BlockPos(-2, 0, 0).rotate(rotation(facing)));
    }

    public static BlockPos toLocal(BlockPos dock, Direction facing, BlockPos world) {
        // This subtracts the origin and then undoes the rotation, so toLocal(d, f, toWorld(d, f,
        // p)) equals p.
        return world.subtract(origin(dock, facing)).rotate(inverse(rotation(facing)));
    }

    public static BlockPos toWorld(BlockPos dock, Direction facing, BlockPos local) {
        return origin(dock, facing).offset(local.rotate(rotation(facing)));
    }

    /** L'objet plan de ce bateau ; un niveau amélioré garde son identifiant
     *  dans CUSTOM_DATA. Vide si aucun objet n'existe pour ce plan. */
    public static ItemStack planItem(String id) {
        // A trailing number, with an optional t before it, is stripped together with its
        // underscore, so "sloop_2" and "sloop_t2" both resolve to ship_plan_sloop.
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("foxdeathmod", "ship_plan_" + id.replaceAll("_t?\\d+$", "")));
        // BuiltInRegistries.ITEM returns air for unknown ids, which is why the result is compared
        // with Items.AIR.
        if (item == Items.AIR) return ItemStack.EMPTY;
        ItemStack st = new ItemStack(item);
        // Custom data is written only when the id differs from the item's base plan, so a
        // base-level stack stays plain and planOf falls back to pi.plan.
        if (item instanceof ShipPlanItem pi && !id.equals(pi.plan)) {
            CompoundTag t = new CompoundTag();
            t.putString(ShipPlanItem.PLAN_KEY, id);
            st.set(DataComponents.CUSTOM_DATA, CustomData.of(t));
        }
        return st;
    }
}
