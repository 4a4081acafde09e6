/*
 * Plans and lays procedural dungeons from a DungeonTheme. layout() grows a tree of rooms from the
 * entrance, whose outside door sits on the anchor and faces `facing`: each open door of a placed
 * room takes a theme room with a door of the same size, turned so the two doors face each other,
 * wall against wall (a passage two blocks deep). Rooms never overlap each other nor the avoided
 * boxes and stay within the lateral and depth limits, and, when the terrain is known, under the
 * ground. The boss comes last, at the deepest (or highest) free door, the treasure behind it, and
 * hidden rooms may open behind the secret doors. buildSteps() places the room templates, opens
 * the linked doors, seals the others, then adds chests, barrels, lock doors, the approach and the
 * labels. The other static helpers read a plan back in world coordinates for the callers.
 */
package com.dornetor.mod.dungeon;

import com.dornetor.mod.FoxBlocks;
import com.dornetor.mod.faille.LockDoorBlock;
import com.dornetor.mod.loot.Butin;
import com.mojang.logging.LogUtils;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.slf4j.Logger;

/**
 * L'assembleur des donjons : le plan (salles, portes, profondeur) tiré d'un thème, puis la
 * pose des gabarits dans le monde, étape par étape.
 */
public final class DungeonAssembler {

    private static final Logger LOG = LogUtils.getLogger();

    private DungeonAssembler() {}

    /** Les réglages d'un tirage : nombre de salles, graine, limites et ce que la pose ajoute. */
    public static final class Options {
        /** Salles voulues (couloirs et escaliers non comptés si countSalles). */
        public int rooms = 14;
        /** Le compte ne prend que les salles (sinon toutes les pièces). */
        public boolean countSalles = true;
        /** 0 = graine tirée de l'ancre. */
        public long seed;
        /** Sol plat : l'ancre se pose dessus (Integer.MIN_VALUE = le terrain tel quel). */
        public int groundY = Integer.MIN_VALUE;
        /** Mode démo : le nom de chaque salle au-dessus d'elle. */
        public boolean labels;
        public String labelTag = "donjon_label";
        /** Le boss au plus haut (l'arbre) plutôt qu'au plus profond. */
        public boolean bossHighest;
        /** Terrassement de l'entrée (talus). */
        public boolean shapeTerrain = true;
        /** Boîtes à ne pas toucher (les autres donjons). */
        public final List<BoundingBox> avoid = new ArrayList<>();
        /** Accès depuis le dehors : l'abord de l'entrée dégagé, ses puits prolongés. */
        public boolean access = true;
        /** Écart horizontal et profondeur maximaux depuis l'ancre. */
        public int lateral = 64;
        public int depthMax = 48;
        /** Plancher des salles. */
        public int minY = Integer.MIN_VALUE;
        /** Les salles restent sous le terrain (il faut terrainOf). */
        public boolean underLimit = true;
        /** Coffres et tonneaux aux places marquées. */
        public boolean loot = true;
        /** Herse du trésor et porte à clé du boss. */
        public boolean gated;
        /** Une seule branche, pièce après pièce. */
        public boolean linear;
        /** Par id de pièce : {proposée, tirée, sans place, retirée en cul-de-sac} ;
         *  "#secret" : {murs tirés, salles cachées, murs posés}. Null = pas de relevé. */
        public Map<String, int[]> trace;

        private ServerLevel level;

        /** Le plan lira ce terrain (sol, hauteurs). */
        public void terrainOf(ServerLevel level) {
            this.level = level;
        }
    }

    /** Un plan : le thème, l'ancre (case d'ouverture de l'entrée), la face de sortie,
     *  les pièces (l'entrée d'abord) et leur emprise. */
    public record Plan(DungeonTheme theme, BlockPos anchor, Direction facing,
                       List<Placed> rooms, BoundingBox bounds) {}

    /** Une pièce posée : sa définition, sa boîte, sa rotation, sa profondeur et la pièce
     *  d'où l'on y entre. */
    public static final class Placed {
        private final DungeonTheme.RoomDef def;
        private final Rotation rot;
        private final BlockPos origin;
        private final BoundingBox box;
        private final int depth;
        private final Placed parent;
        /** Sa porte vers le parent (pour l'entrée : la porte du dehors). */
        private final DungeonTheme.Door via;
        /** La porte du parent où elle est accrochée. */
        private final DungeonTheme.Door at;

        private Placed(DungeonTheme.RoomDef def, Rotation rot, BlockPos origin, int depth,
                       Placed parent, DungeonTheme.Door via, DungeonTheme.Door at) {
            this.def = def;
            this.rot = rot;
            this.origin = origin;
            this.depth = depth;
            this.parent = parent;
            this.via = via;
            this.at = at;
            this.box = boxOf(def, rot, origin);
        }

        public DungeonTheme.RoomDef def() { return def; }
        public BoundingBox box() { return box; }
        public int depth() { return depth; }
        public Placed parent() { return parent; }
        public Rotation rot() { return rot; }

        /** Coordonnées de la pièce → monde. */
        public BlockPos world(int x, int y, int z) {
            return origin.offset(turn(x, y, z, rot));
        }

        /** Cette pièce est-elle derrière {@code q} (q parmi ses ancêtres) ? */
        public boolean behind(Placed q) {
            for (Placed a = parent; a != null; a = a.parent) if (a == q) return true;
            return false;
        }
    }

    // ═════════════════════════════════════════════════════════════
    // Géométrie
    // ═════════════════════════════════════════════════════════════

    /** Rotation autour de l'origine, comme la pose d'un gabarit. */
    private static BlockPos turn(int x, int y, int z, Rotation rot) {
        return switch (rot) {
            case CLOCKWISE_90 -> new BlockPos(-z, y, x);
            case CLOCKWISE_180 -> new BlockPos(-x, y, -z);
            case COUNTERCLOCKWISE_90 -> new BlockPos(z, y, -x);
            default -> new BlockPos(x, y, z);
        };
    }

    private static BoundingBox boxOf(DungeonTheme.RoomDef def, Rotation rot, BlockPos origin) {
        return BoundingBox.fromCorners(origin.offset(turn(0, 0, 0, rot)),
                origin.offset(turn(def.sx() - 1, def.sy() - 1, def.sz() - 1, rot)));
    }

    /** La case de référence d'une porte (colonne du milieu, rangée du bas), en local. */
    public static BlockPos doorLocal(DungeonTheme.RoomDef def, DungeonTheme.Door d) {
        return switch (d.side()) {
            case NORTH -> new BlockPos(d.pos(), d.y(), 0);
            case SOUTH -> new BlockPos(d.pos(), d.y(), def.sz() - 1);
            case WEST -> new BlockPos(0, d.y(), d.pos());
            case EAST -> new BlockPos(def.sx() - 1, d.y(), d.pos());
            // trappe : pos = x, y = z
            case UP -> new BlockPos(d.pos(), def.sy() - 1, d.y());
            default -> new BlockPos(d.pos(), 0, d.y());
        };
    }

    /** Les cases locales d'une ouverture : w le long du mur, h en hauteur (trappe : w en x,
     *  h en z), à partir de -(w/2) autour de la case de référence. */
    private static List<BlockPos> openingLocal(DungeonTheme.RoomDef def, DungeonTheme.Door d) {
        List<BlockPos> out = new ArrayList<>();
        BlockPos r = doorLocal(def, d);
        int a0 = -(d.w() / 2);
        if (d.side().getAxis() == Direction.Axis.Y) {
            int b0 = -(d.h() / 2);
            for (int k = a0; k < a0 + d.w(); k++)
                for (int m = b0; m < b0 + d.h(); m++) out.add(r.offset(k, 0, m));
        } else {
            boolean z = d.side().getAxis() == Direction.Axis.Z;
            for (int k = a0; k < a0 + d.w(); k++)
                for (int dy = 0; dy < d.h(); dy++)
                    out.add(z ? r.offset(k, dy, 0) : r.offset(0, dy, k));
        }
        return out;
    }

    /** Les cases (monde) de l'ouverture d'une porte de la pièce. */
    public static List<BlockPos> openingWorld(Placed p, DungeonTheme.Door d) {
        List<BlockPos> out = new ArrayList<>();
        for (BlockPos l : openingLocal(p.def(), d)) out.add(p.world(l.getX(), l.getY(), l.getZ()));
        return out;
    }

    /** Chaque porte ordinaire de la pièce : sa case (monde) et le sens vers le dehors. */
    public static List<Map.Entry<BlockPos, Direction>> doorCells(Placed p) {
        List<Map.Entry<BlockPos, Direction>> out = new ArrayList<>();
        for (DungeonTheme.Door d : p.def().doors()) {
            if (d.secret()) continue;
            BlockPos l = doorLocal(p.def(), d);
            out.add(new AbstractMap.SimpleImmutableEntry<>(p.world(l.getX(), l.getY(), l.getZ()),
                    p.rot().rotate(d.side())));
        }
        return out;
    }

    /** Le point de la pièce : le milieu de son sol. */
    public static BlockPos spot(Placed p) {
        BoundingBox b = p.box();
        return new BlockPos((b.minX() + b.maxX()) / 2, b.minY() + 1, (b.minZ() + b.maxZ()) / 2);
    }

    // ═════════════════════════════════════════════════════════════
    // Lecture du plan
    // ═════════════════════════════════════════════════════════════

    /** La pièce accrochée derrière cette porte, sinon null. */
    public static Placed behind(Plan plan, Placed p, DungeonTheme.Door d) {
        for (Placed q : plan.rooms()) if (q.parent == p && d.equals(q.at)) return q;
        return null;
    }

    /** Une porte qui ne mène nulle part reste murée. */
    public static boolean isSealed(Plan plan, Placed p, DungeonTheme.Door d) {
        if (d.equals(p.via)) return false;
        return behind(plan, p, d) == null;
    }

    /** Le mur de la pièce d'en face, derrière cette porte (il cède avec elle). */
    public static List<BlockPos> backWall(Plan plan, Placed p, DungeonTheme.Door d) {
        Placed q = behind(plan, p, d);
        return q == null ? List.of() : openingWorld(q, q.via);
    }

    /** Les salles cachées : accrochées derrière une porte secrète, et tout ce qui suit. */
    public static Set<Placed> hiddenRooms(Plan plan) {
        Set<Placed> out = new LinkedHashSet<>();
        for (Placed q : plan.rooms())
            for (Placed a = q; a != null && a.parent != null; a = a.parent)
                if (a.at != null && a.at.secret()) { out.add(q); break; }
        return out;
    }

    public static boolean hasBoss(Plan plan) {
        return plan.rooms().stream().anyMatch(p -> p.def().kind().equals("boss"));
    }

    /** Pour comparer des tirages : le boss d'abord, le trésor, puis le nombre de pièces. */
    public static int score(Plan plan) {
        boolean treasure = plan.rooms().stream().anyMatch(p -> p.def().kind().equals("treasure"));
        return (hasBoss(plan) ? 10_000 : 0) + (treasure ? 1_000 : 0) + plan.rooms().size();
    }

    /** Réglages de la salle, sinon ceux du thème (null sans réglages). */
    public static DungeonTheme.Settings settings(Plan plan, Placed p) {
        if (p.def().cfg() != null) return p.def().cfg();
        return plan.theme().extra() != null ? plan.theme().extra().settings() : null;
    }

    /** Le compte rendu du plan (aussi au journal). */
    public static Component describe(Plan plan) {
        int salles = 0, couloirs = 0;
        for (Placed p : plan.rooms()) {
            String k = p.def().kind();
            if (k.equals("corridor") || k.equals("stairs")) couloirs++;
            else if (!k.equals("entrance")) salles++;
            LOG.debug("[Donjons]   {} « {} » ({}) prof. {} en {}", k, p.def().title(), p.def().id(),
                    p.depth(), p.box());
        }
        BoundingBox b = plan.bounds();
        String s = "Donjon « " + plan.theme().title() + " » : " + plan.rooms().size() + " pièces ("
                + salles + " salles, " + couloirs + " couloirs" + (hasBoss(plan) ? ", boss" : "")
                + ") · " + b.getXSpan() + "×" + b.getYSpan() + "×" + b.getZSpan()
                + " en " + plan.anchor().toShortString();
        LOG.info("[Donjons] {}", s);
        return Component.literal(s);
    }

    /** Les zones que la pose modifie : chaque salle et sa coque, le talus, l'abord, les puits. */
    public static List<BoundingBox> touched(Plan plan, Options opt) {
        List<BoundingBox> out = new ArrayList<>();
        for (Placed p : plan.rooms()) out.add(p.box().inflatedBy(1));
        if (plan.rooms().isEmpty()) return out;
        Placed e = plan.rooms().get(0);
        if (opt.shapeTerrain) out.add(blendArea(e.box(), plan.anchor().getY() - 1));
        if (opt.access) {
            out.add(approach(plan, e));
            if (opt.level != null)
                for (List<BlockPos> cells : openShafts(plan, e)) {
                    int n = prolongShaft(opt.level, cells, false);
                    if (n <= 0) continue;
                    BoundingBox s = BoundingBox.fromCorners(cells.get(0), cells.get(0));
                    for (BlockPos c : cells) s.encapsulate(BoundingBox.fromCorners(c, c.above(n)));
                    out.add(s);
                }
        }
        return out;
    }

    // ═════════════════════════════════════════════════════════════
    // Le plan
    // ═════════════════════════════════════════════════════════════

    /** Une porte libre d'une pièce posée. */
    private record Slot(Placed room, DungeonTheme.Door door) {}

    /** Tire le plan : l'entrée sur l'ancre, tournée vers {@code facing}, puis les pièces. */
    public static Plan layout(DungeonTheme theme, BlockPos anchor, Direction facing, Options opt) {
        if (opt.groundY != Integer.MIN_VALUE) anchor = new BlockPos(anchor.getX(), opt.groundY + 1, anchor.getZ());
        long seed = opt.seed != 0 ? opt.seed : anchor.asLong() ^ 0x5deece66dL;
        // Un tirage peut s'éteindre tôt (une file de couloirs qui bute sur les limites) : on
        // retire alors avec une graine dérivée, jusqu'à 8 fois, et le meilleur score l'emporte.
        boolean wantBoss = theme.rooms().stream().anyMatch(r -> r.kind().equals("boss"));
        Plan best = null;
        // Le relevé ne garde que le tirage retenu.
        Map<String, int[]> trace = opt.trace, bestTrace = null;
        for (int draw = 0; draw < 8; draw++) {
            if (trace != null) opt.trace = new HashMap<>();
            Grower g = new Grower(theme, anchor, opt, RandomSource.create(seed + 0x2545F4914F6CDD1DL * draw));
            Plan plan = draw(theme, anchor, facing, opt, g);
            if (best == null || score(plan) > score(best)) { best = plan; bestTrace = opt.trace; }
            if (g.salles >= Math.max(1, opt.rooms) && (!wantBoss || hasBoss(plan))) break;
        }
        opt.trace = trace;
        if (trace != null) trace.putAll(bestTrace);
        return best;
    }

    /** Un tirage complet avec ce générateur. */
    private static Plan draw(DungeonTheme theme, BlockPos anchor, Direction facing, Options opt, Grower g) {
        // L'entrée : sa porte du dehors sur l'ancre, face à l'arrivée.
        DungeonTheme.RoomDef ent = theme.entrance(g.rnd);
        DungeonTheme.Door out = surfaceDoor(ent);
        Rotation rot = Rotation.NONE;
        if (out != null && out.side().getAxis().isHorizontal())
            for (Rotation r : Rotation.values()) if (r.rotate(out.side()) == facing) rot = r;
        BlockPos origin = anchor;
        if (out != null) {
            BlockPos l = doorLocal(ent, out);
            origin = anchor.subtract(turn(l.getX(), l.getY(), l.getZ(), rot));
        }
        Placed first = new Placed(ent, rot, origin, 0, null, out, null);
        g.add(first);

        // Les pièces ordinaires, jusqu'au compte voulu.
        g.grow();
        // Les pièces toujours présentes qui manquent encore.
        for (DungeonTheme.RoomDef r : theme.rooms())
            if (r.required() && !special(r.kind()) && g.count(r) == 0) g.placeAnywhere(List.of(r), false);
        // Le boss (derrière sa porte à verrou si le thème en a), puis le trésor.
        g.placeEnd();
        g.prune();
        g.secrets();

        BoundingBox bounds = null;
        for (Placed p : g.placed) {
            BoundingBox b = p.box();
            if (bounds == null) bounds = new BoundingBox(b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ());
            else bounds.encapsulate(b);
        }
        return new Plan(theme, anchor, facing, List.copyOf(g.placed), bounds);
    }

    private static boolean special(String kind) {
        return kind.equals("entrance") || kind.equals("boss") || kind.equals("treasure") || kind.equals("gate");
    }

    /** La porte du dehors : celle marquée surface, sinon la plus haute porte murale. */
    private static DungeonTheme.Door surfaceDoor(DungeonTheme.RoomDef def) {
        DungeonTheme.Door best = null;
        for (DungeonTheme.Door d : def.doors()) if (d.surface() && !d.secret()) return d;
        for (DungeonTheme.Door d : def.doors())
            if (!d.secret() && d.side().getAxis().isHorizontal() && (best == null || d.y() > best.y())) best = d;
        if (best == null && !def.doors().isEmpty()) best = def.doors().get(0);
        return best;
    }

    /** Le tirage en cours. */
    private static final class Grower {
        final DungeonTheme theme;
        final BlockPos anchor;
        final Options opt;
        final RandomSource rnd;
        final List<Placed> placed = new ArrayList<>();
        final List<Slot> open = new ArrayList<>();
        final int floor;
        int salles;

        Grower(DungeonTheme theme, BlockPos anchor, Options opt, RandomSource rnd) {
            this.theme = theme;
            this.anchor = anchor;
            this.opt = opt;
            this.rnd = rnd;
            int f = opt.minY;
            if (opt.level != null) f = Math.max(f, opt.level.getMinBuildHeight() + 4);
            this.floor = f;
        }

        int[] trace(String id) {
            return opt.trace == null ? new int[4] : opt.trace.computeIfAbsent(id, k -> new int[4]);
        }

        int count(DungeonTheme.RoomDef r) {
            int n = 0;
            for (Placed p : placed) if (p.def() == r) n++;
            return n;
        }

        boolean counts(DungeonTheme.RoomDef r) {
            String k = r.kind();
            return !opt.countSalles || !(k.equals("corridor") || k.equals("stairs") || k.equals("entrance"));
        }

        void add(Placed p) {
            placed.add(p);
            if (p.parent != null && counts(p.def())) salles++;
            for (DungeonTheme.Door d : p.def().doors())
                if (!d.secret() && !d.equals(p.via)) open.add(new Slot(p, d));
        }

        /** Les pièces ordinaires sur les portes libres, jusqu'au compte voulu. */
        void grow() {
            List<DungeonTheme.RoomDef> pool = new ArrayList<>();
            for (DungeonTheme.RoomDef r : theme.rooms()) if (!special(r.kind())) pool.add(r);
            int want = Math.max(1, opt.rooms);
            int guard = 0;
            while (salles < want && !open.isEmpty() && guard++ < 4000) {
                // Linéaire : toujours la dernière porte ouverte (la pièce la plus récente).
                int i = opt.linear ? open.size() - 1 : rnd.nextInt(open.size());
                Slot s = open.remove(i);
                Placed q = attach(s, pool);
                if (q != null) add(q);
            }
        }

        /** Essaie les défs tirées au poids sur cette porte ; la première qui tient est posée. */
        Placed attach(Slot s, List<DungeonTheme.RoomDef> pool) {
            List<DungeonTheme.RoomDef> cand = new ArrayList<>();
            for (DungeonTheme.RoomDef r : pool) if (fitsDoor(r, s)) cand.add(r);
            for (DungeonTheme.RoomDef r : cand) trace(r.id())[0]++;
            for (int draw = 0; draw < 6 && !cand.isEmpty(); draw++) {
                DungeonTheme.RoomDef r = weighted(cand);
                cand.remove(r);
                trace(r.id())[1]++;
                Placed q = fit(s, r);
                if (q != null) return q;
                trace(r.id())[2]++;
            }
            return null;
        }

        /** Tirage au poids. Les variantes d'une famille (projet de l'atelier) se partagent le
         *  poids de la famille : la famille est tirée, puis l'une de ses variantes à son poids. */
        DungeonTheme.RoomDef weighted(List<DungeonTheme.RoomDef> cand) {
            Map<String, String> fam = theme.extra() != null ? theme.extra().famille() : Map.of();
            Map<String, Integer> famW = theme.extra() != null ? theme.extra().famillePoids() : Map.of();
            Map<String, List<DungeonTheme.RoomDef>> groups = new java.util.LinkedHashMap<>();
            for (int i = 0; i < cand.size(); i++) {
                DungeonTheme.RoomDef r = cand.get(i);
                groups.computeIfAbsent(fam.containsKey(r.id()) ? "#" + fam.get(r.id()) : "=" + i,
                        k -> new ArrayList<>()).add(r);
            }
            int total = 0;
            for (var g : groups.entrySet()) total += groupWeight(g.getKey(), g.getValue(), famW);
            int pick = rnd.nextInt(Math.max(1, total));
            for (var g : groups.entrySet()) {
                pick -= groupWeight(g.getKey(), g.getValue(), famW);
                if (pick >= 0) continue;
                List<DungeonTheme.RoomDef> in = g.getValue();
                if (in.size() == 1) return in.get(0);
                int t = 0;
                for (DungeonTheme.RoomDef r : in) t += Math.max(1, r.weight());
                int k = rnd.nextInt(t);
                for (DungeonTheme.RoomDef r : in) if ((k -= Math.max(1, r.weight())) < 0) return r;
            }
            return cand.get(0);
        }

        static int groupWeight(String key, List<DungeonTheme.RoomDef> in, Map<String, Integer> famW) {
            return key.startsWith("#") ? Math.max(1, famW.getOrDefault(key.substring(1), 6))
                    : Math.max(1, in.get(0).weight());
        }

        boolean fitsDoor(DungeonTheme.RoomDef r, Slot s) {
            for (DungeonTheme.Door d : r.doors()) if (matches(d, s.door())) return true;
            return false;
        }

        boolean matches(DungeonTheme.Door d, DungeonTheme.Door at) {
            if (d.secret() || d.w() != at.w() || d.h() != at.h()) return false;
            boolean v = d.side().getAxis() == Direction.Axis.Y, va = at.side().getAxis() == Direction.Axis.Y;
            return v == va && (!v || d.side() == at.side().getOpposite());
        }

        /** La pièce r accrochée à la porte s, si elle tient quelque part. */
        Placed fit(Slot s, DungeonTheme.RoomDef r) {
            Placed p = s.room();
            Direction out = p.rot().rotate(s.door().side());
            BlockPos pl = doorLocal(p.def(), s.door());
            BlockPos cell = p.world(pl.getX(), pl.getY(), pl.getZ()).relative(out);
            Set<BlockPos> want = new HashSet<>();
            for (BlockPos c : openingWorld(p, s.door())) want.add(c.relative(out));
            List<DungeonTheme.Door> doors = new ArrayList<>(r.doors());
            // Les portes de la pièce dans un ordre tiré, pour varier la façon d'entrer.
            for (int i = doors.size() - 1; i > 0; i--) {
                int j = rnd.nextInt(i + 1);
                DungeonTheme.Door t = doors.get(i); doors.set(i, doors.get(j)); doors.set(j, t);
            }
            for (DungeonTheme.Door d : doors) {
                if (!matches(d, s.door())) continue;
                for (Rotation rot : Rotation.values()) {
                    if (d.side().getAxis().isHorizontal() && rot.rotate(d.side()) != out.getOpposite()) continue;
                    BlockPos l = doorLocal(r, d);
                    BlockPos origin = cell.subtract(turn(l.getX(), l.getY(), l.getZ(), rot));
                    Placed q = new Placed(r, rot, origin, p.depth() + 1, p, d, s.door());
                    // Les deux ouvertures se font face, case pour case.
                    if (!want.equals(new HashSet<>(openingWorld(q, d)))) continue;
                    if (room(q)) return q;
                }
            }
            return null;
        }

        /** La boîte tient : libre, dans les limites, sous le terrain s'il le faut. */
        boolean room(Placed q) {
            BoundingBox b = q.box();
            for (Placed o : placed) if (o.box().intersects(b)) return false;
            for (BoundingBox a : opt.avoid) if (a.intersects(b)) return false;
            if (b.minY() < floor) return false;
            if (anchor.getY() - b.minY() > opt.depthMax) return false;
            if (Math.max(Math.abs(b.minX() - anchor.getX()), Math.abs(b.maxX() - anchor.getX())) > opt.lateral
                    || Math.max(Math.abs(b.minZ() - anchor.getZ()), Math.abs(b.maxZ() - anchor.getZ())) > opt.lateral)
                return false;
            ServerLevel lv = opt.level;
            if (lv != null) {
                if (b.maxY() >= lv.getMaxBuildHeight() - 1) return false;
                if (opt.underLimit && !q.def().openSky()) {
                    // Le plafond sous la surface du terrain, aux coins et au milieu.
                    int[][] cols = {{b.minX(), b.minZ()}, {b.maxX(), b.minZ()}, {b.minX(), b.maxZ()},
                            {b.maxX(), b.maxZ()}, {(b.minX() + b.maxX()) / 2, (b.minZ() + b.maxZ()) / 2}};
                    for (int[] c : cols) if (ground(c[0], c[1]) - 1 < b.maxY()) return false;
                }
            }
            return true;
        }

        int ground(int x, int z) {
            return opt.groundY != Integer.MIN_VALUE ? opt.groundY + 1 : groundAt(opt.level, x, z);
        }

        /** Pose une des défs sur la meilleure porte libre qui l'accepte. */
        Placed placeAnywhere(List<DungeonTheme.RoomDef> defs, boolean end) {
            for (Slot s : sorted(end)) {
                Placed q = attach(s, defs);
                if (q != null) {
                    open.remove(s);
                    add(q);
                    return q;
                }
            }
            return null;
        }

        int height(Slot s) {
            BlockPos l = doorLocal(s.room().def(), s.door());
            return s.room().world(l.getX(), l.getY(), l.getZ()).getY();
        }

        List<DungeonTheme.RoomDef> ofKind(String kind) {
            List<DungeonTheme.RoomDef> out = new ArrayList<>();
            for (DungeonTheme.RoomDef r : theme.rooms()) if (r.kind().equals(kind)) out.add(r);
            return out;
        }

        /** Le bout du donjon : porte à verrou, boss, trésor. */
        void placeEnd() {
            List<DungeonTheme.RoomDef> bosses = ofKind("boss"), gates = ofKind("gate"),
                    treasures = ofKind("treasure");
            Placed boss = null;
            if (!bosses.isEmpty() && !gates.isEmpty()) {
                // La porte à verrou d'abord, le boss derrière elle : chaque porte libre, du bout
                // vers l'entrée, jusqu'à ce que les deux tiennent.
                int tries = 0;
                for (Slot s : sorted(true)) {
                    if (tries++ >= 40) break;
                    Placed gate = attach(s, gates);
                    if (gate == null) continue;
                    open.remove(s);
                    add(gate);
                    boss = attachOn(gate, bosses);
                    if (boss != null) break;
                    undo(gate);
                }
            }
            if (boss == null && !bosses.isEmpty()) boss = placeAnywhere(bosses, true);
            // Plus de place pour le boss : les pièces du bout sont reprises une à une.
            for (int k = 0; boss == null && !bosses.isEmpty() && k < 12; k++) {
                Placed leaf = null;
                for (Placed p : placed)
                    if (p.parent != null && !p.def().required() && placed.stream().noneMatch(q -> q.parent == p)
                            && (leaf == null || p.depth() > leaf.depth())) leaf = p;
                if (leaf == null) break;
                undo(leaf);
                boss = placeAnywhere(bosses, true);
            }
            if (boss == null && !gates.isEmpty() && count(gates.get(0)) == 0) placeAnywhere(gates, true);
            if (treasures.isEmpty()) return;
            // Le trésor derrière le boss si possible.
            if (boss != null && attachOn(boss, treasures) != null) return;
            placeAnywhere(treasures, false);
        }

        /** Une des défs sur une porte libre de la pièce p. */
        Placed attachOn(Placed p, List<DungeonTheme.RoomDef> defs) {
            List<Slot> mine = new ArrayList<>();
            for (Slot s : open) if (s.room() == p) mine.add(s);
            for (Slot s : mine) {
                Placed q = attach(s, defs);
                if (q != null) { open.remove(s); add(q); return q; }
            }
            return null;
        }

        /** Reprend une pièce qui vient d'être posée : sa porte d'accroche redevient libre. */
        void undo(Placed q) {
            placed.remove(q);
            if (counts(q.def())) salles--;
            open.removeIf(s -> s.room() == q);
            open.add(new Slot(q.parent, q.at));
        }

        /** Les portes libres, du bout vers l'entrée (ou de la plus haute, boss « au sommet »). */
        List<Slot> sorted(boolean end) {
            List<Slot> slots = new ArrayList<>(open);
            slots.sort((a, b) -> end && opt.bossHighest
                    ? Integer.compare(height(b), height(a))
                    : Integer.compare(b.room().depth(), a.room().depth()));
            return slots;
        }

        /** Retire les couloirs et escaliers qui ne mènent à rien. */
        void prune() {
            boolean again = true;
            while (again) {
                again = false;
                for (int i = placed.size() - 1; i > 0; i--) {
                    Placed p = placed.get(i);
                    String k = p.def().kind();
                    if (!(k.equals("corridor") || k.equals("stairs")) || p.def().required()) continue;
                    boolean leaf = true;
                    for (Placed q : placed) if (q.parent == p) { leaf = false; break; }
                    if (!leaf) continue;
                    undo(p);
                    trace(p.def().id())[3]++;
                    again = true;
                }
            }
        }

        /** Derrière les portes secrètes des pièces posées : parfois une salle cachée. */
        void secrets() {
            DungeonTheme.Settings st = theme.extra() != null ? theme.extra().settings() : null;
            int pct = st != null ? st.secretPct() : 50;
            List<DungeonTheme.RoomDef> pool = ofKind("room");
            int[] t = trace("#secret");
            for (Placed p : new ArrayList<>(placed))
                for (DungeonTheme.Door d : p.def().doors()) {
                    if (!d.secret()) continue;
                    t[2]++;
                    if (rnd.nextInt(100) >= pct) continue;
                    t[0]++;
                    List<DungeonTheme.RoomDef> cand = new ArrayList<>();
                    // La salle cachée s'y accroche par une porte ordinaire de même taille.
                    DungeonTheme.Door plain = new DungeonTheme.Door(d.side(), d.pos(), d.y(), false, d.w(), d.h());
                    Slot s = new Slot(p, d);
                    for (DungeonTheme.RoomDef r : pool)
                        for (DungeonTheme.Door rd : r.doors()) if (matches(rd, plain)) { cand.add(r); break; }
                    for (int draw = 0; draw < 4 && !cand.isEmpty(); draw++) {
                        DungeonTheme.RoomDef r = weighted(cand);
                        cand.remove(r);
                        Placed q = fitSecret(s, r, plain);
                        if (q != null) { placed.add(q); t[1]++; break; }
                    }
                }
        }

        Placed fitSecret(Slot s, DungeonTheme.RoomDef r, DungeonTheme.Door plain) {
            // fit compare avec une porte ordinaire ; la pièce garde la porte secrète pour lien.
            Placed q = fit(new Slot(s.room(), plain), r);
            return q == null ? null : new Placed(r, q.rot, q.origin, q.depth, s.room(), q.via, s.door());
        }
    }

    // ═════════════════════════════════════════════════════════════
    // La pose
    // ═════════════════════════════════════════════════════════════

    /** Pose tout le plan d'un coup. */
    public static void build(ServerLevel level, Plan plan, Options opt) {
        for (Runnable r : buildSteps(level, plan, opt)) r.run();
    }

    /** Les étapes de la pose, dans l'ordre : talus, une étape par pièce, puis portes, herses,
     *  coffres, décors, abord, puits et étiquettes. */
    public static List<Runnable> buildSteps(ServerLevel level, Plan plan, Options opt) {
        List<Runnable> steps = new ArrayList<>();
        if (plan.rooms().isEmpty()) return steps;
        long seed = opt.seed != 0 ? opt.seed : plan.anchor().asLong() ^ 0x5deece66dL;
        Placed e = plan.rooms().get(0);
        List<BoundingBox> boxes = new ArrayList<>();
        for (Placed p : plan.rooms()) boxes.add(p.box());
        if (opt.shapeTerrain)
            steps.add(() -> blendEntrance(level, e.box(), plan.anchor().getY() - 1, boxes, seed));
        int i = 0;
        for (Placed p : plan.rooms()) {
            long s = seed ^ (0x9E3779B97F4A7C15L * ++i);
            steps.add(() -> placeRoom(level, plan, p, s));
        }
        steps.add(() -> doors(level, plan, opt));
        if (opt.loot) steps.add(() -> contents(level, plan, seed));
        if (plan.theme().extra() != null && !plan.theme().extra().prefabs().isEmpty())
            steps.add(() -> prefabs(level, plan, seed));
        if (opt.access) steps.add(() -> access(level, plan, e));
        if (opt.labels) steps.add(() -> labels(level, plan, opt));
        return steps;
    }

    /** Le gabarit de la pièce, tourné ; sans gabarit, une salle nue aux murs pleins. */
    private static void placeRoom(ServerLevel level, Plan plan, Placed p, long seed) {
        Optional<StructureTemplate> t = level.getStructureManager().get(p.def().template(plan.theme().key()));
        if (t.isPresent()) {
            StructurePlaceSettings st = new StructurePlaceSettings().setRotation(p.rot());
            t.get().placeInWorld(level, p.origin, p.origin, st, RandomSource.create(seed), Block.UPDATE_CLIENTS);
            return;
        }
        LOG.warn("[Donjons] gabarit {} introuvable : salle nue", p.def().template(plan.theme().key()));
        BoundingBox b = p.box();
        BlockState wall = Blocks.STONE_BRICKS.defaultBlockState(), air = Blocks.AIR.defaultBlockState();
        for (BlockPos c : BlockPos.betweenClosed(b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ())) {
            boolean shell = c.getX() == b.minX() || c.getX() == b.maxX() || c.getY() == b.minY()
                    || c.getY() == b.maxY() || c.getZ() == b.minZ() || c.getZ() == b.maxZ();
            level.setBlock(c, shell ? wall : air, Block.UPDATE_CLIENTS);
        }
    }

    /** Ouvre les portes reliées, mure les trappes libres, pose les herses du mode verrouillé. */
    private static void doors(ServerLevel level, Plan plan, Options opt) {
        BlockState air = Blocks.AIR.defaultBlockState();
        Placed e = plan.rooms().get(0);
        Set<List<BlockPos>> shafts = new HashSet<>(opt.access ? openShafts(plan, e) : List.of());
        for (Placed p : plan.rooms()) {
            // Le passage vers le parent : les deux murs, sauf derrière une porte secrète.
            if (p.parent != null && !p.at.secret()) {
                for (BlockPos c : openingWorld(p.parent, p.at)) level.setBlock(c, air, Block.UPDATE_CLIENTS);
                for (BlockPos c : openingWorld(p, p.via)) level.setBlock(c, air, Block.UPDATE_CLIENTS);
                doorDesign(level, plan, p);
                String k = p.def().kind();
                if (opt.gated && (k.equals("treasure") || k.equals("boss")))
                    lockDoor(level, p, k.equals("treasure"));
            }
            if (p == e && p.via != null)
                for (BlockPos c : openingWorld(p, p.via)) level.setBlock(c, air, Block.UPDATE_CLIENTS);
            // Une trappe sans suite est bouchée (les gabarits les gardent ouvertes).
            for (DungeonTheme.Door d : p.def().doors()) {
                if (d.side().getAxis() != Direction.Axis.Y || d.secret() || !isSealed(plan, p, d)) continue;
                List<BlockPos> cells = openingWorld(p, d);
                if (p == e && shafts.contains(cells) && prolongShaft(level, cells, true) > 0) continue;
                BlockState fill = wallAround(level, p, d);
                for (BlockPos c : cells) level.setBlock(c, fill, Block.UPDATE_CLIENTS);
            }
        }
    }

    /** Un modèle de porte du projet (2 de profondeur) à la taille du passage vers le parent,
     *  posé à cheval sur les deux murs, son passage sur les deux ouvertures. */
    private static void doorDesign(ServerLevel level, Plan plan, Placed p) {
        DungeonTheme.Extra ex = plan.theme().extra();
        if (ex == null || p.at.side().getAxis().isVertical()) return;
        List<DungeonTheme.DoorDesign> fits = new ArrayList<>();
        int total = 0;
        for (DungeonTheme.DoorDesign dd : ex.doors())
            if (dd.w() == p.at.w() && dd.h() == p.at.h()) { fits.add(dd); total += Math.max(1, dd.weight()); }
        if (fits.isEmpty()) return;
        RandomSource rnd = RandomSource.create(p.origin.asLong() ^ 0xD00AL);
        int pick = rnd.nextInt(total);
        DungeonTheme.DoorDesign dd = fits.get(0);
        for (DungeonTheme.DoorDesign d : fits) if ((pick -= Math.max(1, d.weight())) < 0) { dd = d; break; }
        Optional<StructureTemplate> t = level.getStructureManager().get(dd.tpl());
        if (t.isEmpty()) return;
        Set<BlockPos> want = new HashSet<>(openingWorld(p.parent, p.at));
        want.addAll(openingWorld(p, p.via));
        List<BlockPos> local = new ArrayList<>();
        for (int a = 0; a < dd.w(); a++)
            for (int y = 0; y < dd.h(); y++)
                for (int l = 0; l < 2; l++)
                    local.add(dd.axis() == 'z' ? new BlockPos(dd.a0() + a, dd.y0() + y, l)
                            : new BlockPos(l, dd.y0() + y, dd.a0() + a));
        BlockPos wMin = want.stream().reduce((a, b) -> new BlockPos(Math.min(a.getX(), b.getX()),
                Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()))).orElseThrow();
        for (Rotation rot : Rotation.values()) {
            List<BlockPos> turned = new ArrayList<>();
            for (BlockPos c : local) turned.add(turn(c.getX(), c.getY(), c.getZ(), rot));
            BlockPos tMin = turned.stream().reduce((a, b) -> new BlockPos(Math.min(a.getX(), b.getX()),
                    Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()))).orElseThrow();
            BlockPos origin = wMin.subtract(tMin);
            Set<BlockPos> got = new HashSet<>();
            for (BlockPos c : turned) got.add(c.offset(origin));
            if (!got.equals(want)) continue;
            t.get().placeInWorld(level, origin, origin, new StructurePlaceSettings().setRotation(rot), rnd, Block.UPDATE_CLIENTS);
            return;
        }
    }

    /** Le bloc du cadre d'une ouverture (le plus courant autour), sinon de la brique de pierre. */
    private static BlockState wallAround(ServerLevel level, Placed p, DungeonTheme.Door d) {
        Set<BlockPos> in = new HashSet<>(openingWorld(p, d));
        Map<BlockState, Integer> n = new HashMap<>();
        for (BlockPos c : in)
            for (Direction dir : Direction.values()) {
                BlockPos q = c.relative(dir);
                if (in.contains(q) || !p.box().isInside(q)) continue;
                BlockState s = level.getBlockState(q);
                if (s.isSolidRender(level, q) && !s.hasBlockEntity()) n.merge(s, 1, Integer::sum);
            }
        return n.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey)
                .orElse(Blocks.STONE_BRICKS.defaultBlockState());
    }

    /** Herse (boss = vrai) ou porte à clé dans l'ouverture de la pièce vers son parent. */
    private static void lockDoor(ServerLevel level, Placed p, boolean boss) {
        DungeonTheme.Door d = p.via;
        if (d.side().getAxis().isVertical()) return;
        BlockPos l = doorLocal(p.def(), d);
        BlockPos cell = p.world(l.getX(), l.getY(), l.getZ());
        Direction out = p.rot().rotate(d.side());
        int size = d.w() == 1 && d.h() == 2 ? 1 : d.w() == 5 && d.h() == 6 ? 2 : 0;
        BlockState st = FoxBlocks.LOCK_DOOR.get().defaultBlockState()
                .setValue(LockDoorBlock.FACING, out)
                .setValue(LockDoorBlock.SIZE, size)
                .setValue(LockDoorBlock.BOSS, boss)
                .setValue(LockDoorBlock.OPEN, true);
        level.setBlock(cell, st, Block.UPDATE_ALL);
        LockDoorBlock.close(level, cell, st);
    }

    /** Coffres (LootChest, garnis ensuite) et tonneaux aux places marquées, selon les
     *  réglages : tant par salle, et un plafond de coffres pour le donjon (trésor à part). */
    private static void contents(ServerLevel level, Plan plan, long seed) {
        RandomSource rnd = RandomSource.create(seed ^ 0xC0FFE5L);
        int chestLeft = Integer.MAX_VALUE;
        DungeonTheme.Settings th = plan.theme().extra() != null ? plan.theme().extra().settings() : null;
        if (th != null && th.chestTotal() > 0) chestLeft = th.chestTotal();   // 0 = sans limite
        for (Placed p : plan.rooms()) {
            DungeonTheme.Settings cfg = settings(plan, p);
            List<BlockPos> chests = new ArrayList<>(), barrels = new ArrayList<>();
            for (int[] c : p.def().chests()) chests.add(p.world(c[0], c[1], c[2]));
            for (int[] c : p.def().barrels()) barrels.add(p.world(c[0], c[1], c[2]));
            shuffle(chests, rnd);
            shuffle(barrels, rnd);
            // La salle du trésor garde toutes ses places, hors du plafond.
            boolean tresor = p.def().kind().equals("treasure");
            int nc = cfg == null || tresor ? chests.size() : cfg.chestMin() + rnd.nextInt(Math.max(1, cfg.chestMax() - cfg.chestMin() + 1));
            int nb = cfg == null ? barrels.size() : cfg.barrelMin() + rnd.nextInt(Math.max(1, cfg.barrelMax() - cfg.barrelMin() + 1));
            for (int i = 0; i < chests.size() && i < nc && (tresor || chestLeft > 0); i++) {
                if (!tresor) chestLeft--;
                BlockPos c = chests.get(i);
                level.setBlock(c, FoxBlocks.LOOT_CHEST.get().defaultBlockState()
                        .setValue(ChestBlock.FACING, towardCentre(p, c)), Block.UPDATE_ALL);
            }
            String table = cfg != null && !cfg.barrel().isEmpty() ? cfg.barrel() : "foxdeathmod:chests/dungeon_barrel";
            for (int i = 0; i < barrels.size() && i < nb; i++) {
                BlockPos c = barrels.get(i);
                level.setBlock(c, Blocks.BARREL.defaultBlockState(), Block.UPDATE_ALL);
                if (level.getBlockEntity(c) instanceof BarrelBlockEntity be)
                    be.setLootTable(NaturalDungeons.lootKey(table, Butin.DONJON_PROVISIONS), rnd.nextLong());
            }
        }
    }

    /** Les décors du projet, au hasard dans les salles : tant par salle (réglages), sur le sol,
     *  là où tout leur volume est libre. Un décor « sol » porte sa couche de sol (vide). */
    private static void prefabs(ServerLevel level, Plan plan, long seed) {
        RandomSource rnd = RandomSource.create(seed ^ 0xDEC0L);
        List<DungeonTheme.Prefab> all = plan.theme().extra().prefabs();
        int total = 0;
        for (DungeonTheme.Prefab f : all) total += Math.max(1, f.weight());
        for (Placed p : plan.rooms()) {
            if (!p.def().kind().equals("room")) continue;
            DungeonTheme.Settings cfg = settings(plan, p);
            int n = cfg == null ? rnd.nextInt(2) : cfg.prefabMin() + rnd.nextInt(Math.max(1, cfg.prefabMax() - cfg.prefabMin() + 1));
            BoundingBox b = p.box();
            for (int i = 0; i < n; i++) {
                int pick = rnd.nextInt(total);
                DungeonTheme.Prefab f = all.get(0);
                for (DungeonTheme.Prefab x : all) if ((pick -= Math.max(1, x.weight())) < 0) { f = x; break; }
                Optional<StructureTemplate> t = level.getStructureManager().get(f.tpl());
                int fx = b.getXSpan() - 2 - f.sx(), fz = b.getZSpan() - 2 - f.sz();
                if (t.isEmpty() || fx < 0 || fz < 0) continue;
                for (int tries = 0; tries < 8; tries++) {
                    BlockPos o = new BlockPos(b.minX() + 1 + rnd.nextInt(fx + 1),
                            b.minY() + (f.floor() ? 0 : 1), b.minZ() + 1 + rnd.nextInt(fz + 1));
                    boolean free = true;
                    for (BlockPos c : BlockPos.betweenClosed(o.getX(), b.minY() + 1, o.getZ(),
                            o.getX() + f.sx() - 1, o.getY() + f.sy() - 1, o.getZ() + f.sz() - 1))
                        if (!level.getBlockState(c).isAir()) { free = false; break; }
                    if (!free) continue;
                    t.get().placeInWorld(level, o, o, new StructurePlaceSettings(), rnd, Block.UPDATE_CLIENTS);
                    break;
                }
            }
        }
    }

    private static Direction towardCentre(Placed p, BlockPos c) {
        BlockPos m = spot(p);
        int dx = m.getX() - c.getX(), dz = m.getZ() - c.getZ();
        if (Math.abs(dx) >= Math.abs(dz)) return dx >= 0 ? Direction.EAST : Direction.WEST;
        return dz >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    private static <T> void shuffle(List<T> l, RandomSource rnd) {
        for (int i = l.size() - 1; i > 0; i--) {
            int j = rnd.nextInt(i + 1);
            T t = l.get(i); l.set(i, l.get(j)); l.set(j, t);
        }
    }

    /** L'abord de l'entrée : 4 cases devant la porte, à sa taille, dégagées sur un sol plein. */
    private static void access(ServerLevel level, Plan plan, Placed e) {
        BoundingBox a = approach(plan, e);
        int plateau = plan.anchor().getY() - 1;
        BlockState below = level.getBlockState(plan.anchor().below());
        if (!below.isSolidRender(level, plan.anchor().below())) below = Blocks.GRASS_BLOCK.defaultBlockState();
        for (int x = a.minX(); x <= a.maxX(); x++)
            for (int z = a.minZ(); z <= a.maxZ(); z++) {
                BlockPos f = new BlockPos(x, plateau, z);
                if (!level.getBlockState(f).isSolidRender(level, f)) level.setBlock(f, below, Block.UPDATE_CLIENTS);
                for (int y = plateau + 1; y <= a.maxY(); y++) {
                    BlockPos c = new BlockPos(x, y, z);
                    if (!level.getBlockState(c).isAir()) level.setBlock(c, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
    }

    private static BoundingBox approach(Plan plan, Placed e) {
        DungeonTheme.Door d = e.via;
        int w = d != null ? d.w() : 3, h = d != null ? d.h() : 4;
        Direction f = plan.facing(), side = f.getClockWise();
        BlockPos a = plan.anchor();
        BlockPos p0 = a.relative(f, 1).relative(side, -(w / 2)).below();
        BlockPos p1 = a.relative(f, 4).relative(side, w - 1 - w / 2).above(h - 1);
        return BoundingBox.fromCorners(p0, p1);
    }

    /** Les trappes du plafond de l'entrée qui ne mènent à rien. */
    private static List<List<BlockPos>> openShafts(Plan plan, Placed e) {
        List<List<BlockPos>> out = new ArrayList<>();
        for (DungeonTheme.Door d : e.def().doors())
            if (d.side() == Direction.UP && !d.secret() && isSealed(plan, e, d)) out.add(openingWorld(e, d));
        return out;
    }

    /** Le puits au-dessus d'une trappe (cases de la trappe) monte-t-il jusqu'au jour ?
     *  Renvoie la hauteur à creuser (0 si le jour n'est pas atteint en 64 blocs) ; {@code dig}
     *  le creuse. */
    public static int prolongShaft(ServerLevel level, List<BlockPos> cells, boolean dig) {
        if (cells.isEmpty()) return 0;
        int y0 = cells.get(0).getY() + 1;
        for (int dy = 0; dy < 64; dy++) {
            int y = y0 + dy;
            boolean sky = true;
            for (BlockPos c : cells)
                if (level.getHeight(Heightmap.Types.WORLD_SURFACE, c.getX(), c.getZ()) > y) { sky = false; break; }
            if (!sky) continue;
            if (dig)
                for (int k = y0; k < y; k++)
                    for (BlockPos c : cells) level.setBlock(new BlockPos(c.getX(), k, c.getZ()),
                            Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            return dy + 1;
        }
        return 0;
    }

    /** Le nom de chaque pièce au-dessus de son sol (mode démo). */
    private static void labels(ServerLevel level, Plan plan, Options opt) {
        for (Placed p : plan.rooms()) {
            BlockPos at = spot(p);
            CompoundTag nbt = new CompoundTag();
            nbt.putString("id", "minecraft:text_display");
            nbt.putString("billboard", "center");
            nbt.putString("text", "{\"text\":\"" + p.def().title().replace("\"", "'") + " · " + p.def().kind()
                    + "\",\"color\":\"#F5BF7A\"}");
            ListTag tags = new ListTag();
            tags.add(StringTag.valueOf(opt.labelTag));
            nbt.put("Tags", tags);
            Entity en = EntityType.loadEntityRecursive(nbt, level, x -> {
                x.moveTo(at.getX() + 0.5, at.getY() + 1.5, at.getZ() + 0.5, 0, 0);
                return x;
            });
            if (en != null) level.addFreshEntity(en);
        }
    }

    // ═════════════════════════════════════════════════════════════
    // Terrain
    // ═════════════════════════════════════════════════════════════

    /** Y du premier bloc au-dessus du sol (eau comprise) en (x,z) : arbres et feuillages ignorés. */
    public static int groundAt(ServerLevel level, int x, int z) {
        int y = level.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z);
        while (y > level.getMinBuildHeight()) {
            BlockState s = level.getBlockState(new BlockPos(x, y - 1, z));
            if (!(s.is(BlockTags.LOGS) || s.is(BlockTags.LEAVES))) break;
            y--;
        }
        return y;
    }

    private static final int TALUS = 6;

    /** La zone du talus autour de la salle d'entrée. */
    public static BoundingBox blendArea(BoundingBox e, int plateau) {
        return new BoundingBox(e.minX() - TALUS, plateau - TALUS - 1, e.minZ() - TALUS,
                e.maxX() + TALUS, plateau + TALUS + 1, e.maxZ() + TALUS);
    }

    /** Raccorde le terrain au plateau de l'entrée : un talus qui descend (ou une entaille qui
     *  monte) d'un bloc par bloc d'éloignement, hors des salles. Renvoie les blocs changés. */
    public static int blendEntrance(ServerLevel level, BoundingBox e, int plateau, List<BoundingBox> boxes, long seed) {
        BoundingBox area = blendArea(e, plateau);
        RandomSource rnd = RandomSource.create(seed ^ 0x7A1D5L);
        BlockState grass = Blocks.GRASS_BLOCK.defaultBlockState(), dirt = Blocks.DIRT.defaultBlockState(),
                air = Blocks.AIR.defaultBlockState();
        int n = 0;
        for (int x = area.minX(); x <= area.maxX(); x++)
            for (int z = area.minZ(); z <= area.maxZ(); z++) {
                boolean inRoom = false;
                for (BoundingBox b : boxes)
                    if (x >= b.minX() && x <= b.maxX() && z >= b.minZ() && z <= b.maxZ()) { inRoom = true; break; }
                if (inRoom) continue;
                int d = Math.max(Math.max(e.minX() - x, x - e.maxX()), Math.max(e.minZ() - z, z - e.maxZ()));
                if (d < 1) continue;
                int g = groundAt(level, x, z);
                int fillTop = plateau - (d - 1) - (rnd.nextInt(3) == 0 ? 1 : 0);
                int cutTop = plateau + d;
                if (g - 1 < fillTop) {
                    for (int y = Math.max(g, area.minY()); y <= fillTop; y++) {
                        level.setBlock(new BlockPos(x, y, z), y == fillTop ? grass : dirt, Block.UPDATE_CLIENTS);
                        n++;
                    }
                } else if (g - 1 > cutTop) {
                    for (int y = cutTop + 1; y <= Math.min(g - 1, area.maxY()); y++) {
                        level.setBlock(new BlockPos(x, y, z), air, Block.UPDATE_CLIENTS);
                        n++;
                    }
                    BlockPos top = new BlockPos(x, cutTop, z);
                    if (level.getBlockState(top).is(Blocks.DIRT)) level.setBlock(top, grass, Block.UPDATE_CLIENTS);
                }
            }
        return n;
    }
}
