/*
 * Builds and persists the per-room 2D map data of a dungeon. fromPlan renders each placed room's
 * box twice: render gives map colours and floor heights, and blocks gives one block id per column.
 * sliceAll then splits tall rooms into floors found by floors. splitFloors and fillBlocks upgrade
 * a saved room list in place, key fingerprints the room boxes, and saveRooms/loadRooms and
 * savePois/loadPois round-trip through NBT. Every per-column array is row-major over the box,
 * indexed z * width + x.
 */
package com.dornetor.mod.dungeon;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** Modele de carte 2D d'un donjon : une {@link Room} par salle, avec par colonne la couleur de carte
 *  ombree, la hauteur du sol et le bloc porteur. Les salles hautes sont decoupees en niveaux.
 *
 *  Une {@link Room} : boite ({@link Room#box}), profondeur ({@link Room#depth}), parent
 *  ({@link Room#parent}, -1 sans parent). */
public final class DungeonMap {

    /** Une salle : couleurs (couleur de carte x 4 + ombre), hauteurs et blocs par colonne. */
    public record Room(String kind, String title, BoundingBox box, int depth, int parent,
                       byte[] pixels, byte[] heights, int[] blocks) {
        public int width() { return box.getXSpan(); }
        public int length() { return box.getZSpan(); }
        /** Meme salle avec d'autres blocs. */
        public Room withBlocks(int[] b) {
            // The pixel and height arrays are shared with the original, not copied.
            return new Room(kind, title, box, depth, parent, pixels, heights, b);
        }
    }

    /** Repere sur la carte : type et position. */
    public record Poi(String kind, BlockPos pos) {}

    private DungeonMap() {}

    /** Carte construite a partir du plan assemble : une salle par piece placee (boite copiee), puis
     *  decoupe des salles hautes en niveaux. */
    public static List<Room> fromPlan(DungeonAssembler.Plan plan, ServerLevel level) {
        List<Room> out = new ArrayList<>();
        List<DungeonAssembler.Placed> rooms = plan.rooms();
        for (DungeonAssembler.Placed p : rooms) {
            BoundingBox b = p.box();
            // Gives the Room its own BoundingBox instance instead of sharing the plan's.
            BoundingBox copy = new BoundingBox(b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ());
            byte[][] r = render(level, copy);
            // The parent is stored as an index into the plan's room list; a missing parent, or one
            // not found there, becomes -1.
            out.add(new Room(p.def().kind(), p.def().title(), copy, p.depth(),
                    p.parent() == null ? -1 : rooms.indexOf(p.parent()),
                    r[0], r[1], blocks(level, copy)));
        }
        return sliceAll(out, level);
    }

    /** Decoupe les salles a niveaux (cf. {@link #floors}) en une salle par niveau (legende
     *  " · niveau N", rendu et blocs par niveau), et re-lie chaque parent sur la premiere salle issue
     *  de l'ancien parent. */
    public static List<Room> sliceAll(List<Room> rooms, ServerLevel level) {
        List<Room> out = new ArrayList<>();
        // first[i] is the output index of the first room produced from input room i; parents are
        // later remapped through it.
        int[] first = new int[rooms.size()];
        List<List<int[]>> cuts = new ArrayList<>();
        for (Room r : rooms) {
            // Salle deja decoupee : on ne la re-coupe pas.
            cuts.add(r.title().contains(FLOOR) ? null : floors(level, r.box()));
        }
        for (int i = 0; i < rooms.size(); i++) {
            Room r = rooms.get(i);
            first[i] = out.size();
            List<int[]> c = cuts.get(i);
            // Rooms that are not split are copied unchanged, together with their old parent index.
            if (c == null) { out.add(r); continue; }
            for (int k = 0; k < c.size(); k++) {
                BoundingBox b = r.box();
                // Each slice keeps the room's full X/Z extent and limits Y to the floor range.
                BoundingBox s = new BoundingBox(b.minX(), c.get(k)[0], b.minZ(), b.maxX(), c.get(k)[1], b.maxZ());
                byte[][] px = render(level, s);
                // Slices keep the old parent index for now; the remap loop below rewrites it.
                out.add(new Room(r.kind(), r.title() + " · niveau " + (k + 1), s, r.depth(),
                        r.parent(), px[0], px[1], blocks(level, s)));
            }
        }
        for (int i = 0; i < out.size(); i++) {
            Room r = out.get(i);
            // Example: A(0), B(1, parent 0), C(2, parent 1) with B split in two gives A, B1, B2, C
            // and first = {0, 1, 3}. C's parent becomes 1 (B1), and both B slices keep parent 0.
            // Parents outside the old list are left as they are.
            if (r.parent() >= 0 && r.parent() < first.length) {
                out.set(i, new Room(r.kind(), r.title(), r.box(), r.depth(),
                        first[r.parent()], r.pixels(), r.heights(), r.blocks()));
            }
        }
        return out;
    }

    /** Decoupe en niveaux une liste de salles existante, si une salle non decoupee fait au moins 12
     *  blocs de haut. {@code true} si la liste a change. */
    public static boolean splitFloors(List<Room> rooms, ServerLevel level) {
        // The 12-block test matches the threshold in floors, so sliceAll is skipped when no room
        // could be cut.
        boolean need = false;
        for (Room r : rooms) {
            if (!r.title().contains(FLOOR) && r.box().getYSpan() >= 12) { need = true; break; }
        }
        if (!need) return false;
        List<Room> s = sliceAll(rooms, level);
        // A split always adds at least one room, so an unchanged size means no room was cut.
        if (s.size() == rooms.size()) return false;
        // Replaces the contents in place so the caller's list reference stays valid.
        rooms.clear();
        rooms.addAll(s);
        return true;
    }

    /** Suffixe de legende d'une salle deja decoupee en niveaux. */
    private static final String FLOOR = " · niveau ";

    /** Plages verticales {bas, haut} des niveaux d'une salle — {@code null} sous 12 blocs de haut ou
     *  avec moins de 2 niveaux.
     *
     *  Un plancher a une hauteur donnee = une colonne (une sur deux en X et en Z) dont le bloc a une
     *  collision et est surmonte de deux blocs d'air ; une hauteur compte comme niveau si au moins
     *  max(6, colonnes / 10) colonnes y ont un plancher. */
    private static List<int[]> floors(ServerLevel level, BoundingBox b) {
        int H = b.getYSpan();
        if (H < 12) return null;
        int[] cnt = new int[H];
        int total = 0;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Samples every second column. For example, a 9×9 box uses 5 × 5 = 25 columns.
        for (int x = b.minX(); x <= b.maxX(); x += 2) for (int z = b.minZ(); z <= b.maxZ(); z += 2) {
            total++;
            // Stops two blocks below the top, so the two air blocks checked above stay inside the
            // box.
            for (int y = b.minY(); y <= b.maxY() - 2; y++) {
                var st = level.getBlockState(m.set(x, y, z));
                if (!st.isAir() && !st.getCollisionShape(level, m).isEmpty()
                        && level.getBlockState(m.set(x, y + 1, z)).isAir()
                        && level.getBlockState(m.set(x, y + 2, z)).isAir()) {
                    cnt[y - b.minY()]++;
                }
            }
        }
        // Planchers a 3 blocs ou moins l'un de l'autre : on ne garde que le plus frequent.
        List<Integer> fl = new ArrayList<>();
        // With 25 columns the threshold is max(6, 2) = 6; with 200 columns it is 20.
        int min = Math.max(6, total / 10);
        for (int i = 0; i < H; i++) {
            if (cnt[i] >= min) {
                // Compares with the last kept floor only, so a run of close floors collapses into
                // whichever is most frequent as the scan goes up.
                if (!fl.isEmpty() && i - fl.get(fl.size() - 1) <= 3) {
                    if (cnt[i] > cnt[fl.get(fl.size() - 1)]) fl.set(fl.size() - 1, i);
                }
                else fl.add(i);
            }
        }
        if (fl.size() < 2) return null;
        List<int[]> out = new ArrayList<>();
        for (int k = 0; k < fl.size(); k++) {
            // The first level always starts at the box bottom, not at its detected floor.
            int lo = k == 0 ? b.minY() : b.minY() + fl.get(k);
            // Un niveau s'arrete sous le plancher suivant ; le dernier, 6 blocs au-dessus de son sol.
            int hi = k == fl.size() - 1 ? Math.min(b.maxY(), b.minY() + fl.get(k) + 6) : b.minY() + fl.get(k + 1) - 1;
            // Ranges with top not above bottom are dropped, which can leave fewer than 2 levels
            // and so return null.
            if (hi > lo) out.add(new int[]{lo, hi});
        }
        return out.size() < 2 ? null : out;
    }

    /** Calcule les blocs des salles qui n'en ont pas, ou pas a la bonne taille. {@code true} si la liste
     *  a change. */
    public static boolean fillBlocks(List<Room> rooms, ServerLevel level) {
        boolean changed = false;
        for (int i = 0; i < rooms.size(); i++) {
            Room r = rooms.get(i);
            // Covers rooms loaded without a "bl" array and rooms whose stored array does not match
            // the box size.
            if (r.blocks() == null || r.blocks().length != r.width() * r.length()) {
                rooms.set(i, r.withBlocks(blocks(level, r.box())));
                changed = true;
            }
        }
        return changed;
    }

    /** Bloc porteur par colonne : depuis le haut de la boite, on passe le plafond plein puis l'air ; le
     *  premier bloc trouve est pris, en descendant sous les petits decoratifs (cf. {@link #small}).
     *  Colonne sans air : bloc du milieu de la boite. Indexe {@code z * largeur + x}, 0 pour l'air. */
    public static int[] blocks(ServerLevel level, BoundingBox b) {
        int w = b.getXSpan(), l = b.getZSpan();
        int[] out = new int[w * l];
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int z = 0; z < l; z++) for (int x = 0; x < w; x++) {
            int wx = b.minX() + x, wz = b.minZ() + z;
            // Scans downward from the top of the box; the same two-phase scan appears in render.
            int y = b.maxY();
            while (y >= b.minY() && !level.getBlockState(m.set(wx, y, wz)).isAir()) y--; // plafond plein
            while (y >= b.minY() && level.getBlockState(m.set(wx, y, wz)).isAir()) y--; // air de la salle
            BlockState st;
            // A column with no floor under air takes the block at the box's middle height, rounded
            // down.
            if (y < b.minY()) st = level.getBlockState(m.set(wx, (b.minY() + b.maxY()) / 2, wz));
            else {
                st = level.getBlockState(m.set(wx, y, wz));
                // Descends past small blocks but stops at the box bottom, keeping whatever is
                // there.
                while (y > b.minY() && small(st, level, m)) { y--; st = level.getBlockState(m.set(wx, y, wz)); }
            }
            // Stores the block-state id from Block.getId, not a block-type id.
            out[z * w + x] = st.isAir() ? 0 : Block.getId(st);
        }
        return out;
    }

    /** Minuscule (sans collision, lanterne, chaine, pot, chandelle…) — ignore dans la descente au sol. */
    private static boolean small(BlockState st, ServerLevel level, BlockPos p) {
        return st.getCollisionShape(level, p).isEmpty()
                || st.is(net.minecraft.world.level.block.Blocks.LANTERN)
                || st.is(net.minecraft.world.level.block.Blocks.SOUL_LANTERN)
                || st.is(net.minecraft.world.level.block.Blocks.CHAIN)
                || st.is(net.minecraft.tags.BlockTags.CANDLES)
                || st.is(net.minecraft.tags.BlockTags.FLOWER_POTS);
    }

    /** Empreinte des salles : hachage de leurs boites, suivi de leur nombre. */
    public static String key(List<Room> rooms) {
        long h = 1125899906842597L;
        for (Room r : rooms) {
            BoundingBox b = r.box();
            h = 31 * h + b.minX(); h = 31 * h + b.minY(); h = 31 * h + b.minZ();
            h = 31 * h + b.maxX(); h = 31 * h + b.maxY(); h = 31 * h + b.maxZ();
        }
        // Depends on box order; the room count is appended after the hash.
        return Long.toHexString(h) + "_" + rooms.size();
    }

    // ------------------------------------------------------------------------------------------------
    // Rendu
    // ------------------------------------------------------------------------------------------------

    /** Rendu d'une boite : {couleur de carte x 4 + ombre, hauteur du sol relative a la boite (255 = mur)}
     *  par colonne, indexe {@code z * largeur + x}. */
    public static byte[][] render(ServerLevel level, BoundingBox b) {
        int w = b.getXSpan(), l = b.getZSpan();
        byte[] px = new byte[w * l];
        byte[] hs = new byte[w * l];
        int[] ids = new int[w * l];
        int[] fy = new int[w * l];
        boolean[] wall = new boolean[w * l];
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int z = 0; z < l; z++) for (int x = 0; x < w; x++) {
            int i = z * w + x;
            int wx = b.minX() + x, wz = b.minZ() + z;
            int y = b.maxY();
            while (y >= b.minY() && !level.getBlockState(m.set(wx, y, wz)).isAir()) y--;
            while (y >= b.minY() && level.getBlockState(m.set(wx, y, wz)).isAir()) y--;
            // If the scan ran past the bottom, the column had no floor under air.
            if (y < b.minY()) {
                // Pas de sol sous de l'air : mur a la couleur du bloc du milieu, ou pas de pixel si vide.
                var st = level.getBlockState(m.set(wx, (b.minY() + b.maxY()) / 2, wz));
                if (st.isAir()) { ids[i] = 0; }
                else { ids[i] = st.getMapColor(level, m).id; fy[i] = b.maxY(); wall[i] = true; }
            } else {
                ids[i] = level.getBlockState(m.set(wx, y, wz)).getMapColor(level, m).id;
                fy[i] = y;
            }
        }
        // Ombrage facon carte : comparaison avec la colonne au nord (plus haut = clair, plus bas = sombre) ;
        // les murs prennent l'ombre sombre et n'ombrent pas leur voisin.
        for (int z = 0; z < l; z++) for (int x = 0; x < w; x++) {
            int i = z * w + x;
            // Empty columns keep 0 in both arrays.
            if (ids[i] == 0) continue;
            int br = 1;
            if (wall[i]) br = 0;
            else if (z > 0 && ids[i - w] != 0 && !wall[i - w])
                br = fy[i] > fy[i - w] ? 2 : fy[i] < fy[i - w] ? 0 : 1;
            // Example: colour id 11 with brightness 2 gives 46. Values above 127 wrap to negative
            // under the byte cast.
            px[i] = (byte) (ids[i] * 4 + br);
            // Heights are clamped to 0..250 above the box bottom, and 255 marks a wall; it becomes
            // -1 once cast to a byte.
            hs[i] = (byte) (wall[i] ? 255 : Math.max(0, Math.min(250, fy[i] - b.minY())));
        }
        return new byte[][]{px, hs};
    }

    // ------------------------------------------------------------------------------------------------
    // Persistance NBT
    // ------------------------------------------------------------------------------------------------

    public static ListTag saveRooms(List<Room> rooms) {
        ListTag l = new ListTag();
        for (Room r : rooms) {
            CompoundTag c = new CompoundTag();
            c.putString("k", r.kind());
            c.putString("t", r.title());
            c.putInt("d", r.depth());
            c.putInt("p", r.parent());
            c.putIntArray("b", new int[]{r.box().minX(), r.box().minY(), r.box().minZ(),
                    r.box().maxX(), r.box().maxY(), r.box().maxZ()});
            c.putByteArray("px", r.pixels());
            c.putByteArray("hs", r.heights());
            // Blocks are written only when present; loadRooms reads a missing array back as null.
            if (r.blocks() != null) c.putIntArray("bl", r.blocks());
            l.add(c);
        }
        return l;
    }

    public static List<Room> loadRooms(ListTag l) {
        List<Room> out = new ArrayList<>();
        for (Tag t : l) {
            // Assumes every element is a compound, as written by saveRooms.
            CompoundTag c = (CompoundTag) t;
            int[] b = c.getIntArray("b");
            // Entries without exactly six box coordinates are skipped silently.
            if (b.length != 6) continue;
            out.add(new Room(c.getString("k"), c.getString("t"),
                    new BoundingBox(b[0], b[1], b[2], b[3], b[4], b[5]),
                    c.getInt("d"), c.getInt("p"), c.getByteArray("px"), c.getByteArray("hs"),
                    c.contains("bl") ? c.getIntArray("bl") : null));
        }
        return out;
    }

    public static ListTag savePois(List<Poi> pois) {
        ListTag l = new ListTag();
        for (Poi p : pois) {
            CompoundTag c = new CompoundTag();
            c.putString("k", p.kind());
            // The position is packed with BlockPos.asLong and unpacked by BlockPos.of in loadPois.
            c.putLong("p", p.pos().asLong());
            l.add(c);
        }
        return l;
    }

    public static List<Poi> loadPois(ListTag l) {
        List<Poi> out = new ArrayList<>();
        for (Tag t : l) {
            CompoundTag c = (CompoundTag) t;
            out.add(new Poi(c.getString("k"), BlockPos.of(c.getLong("p"))));
        }
        return out;
    }
}
