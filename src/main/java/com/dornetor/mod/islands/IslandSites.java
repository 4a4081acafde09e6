/*
 * Places the "lieux" of an island in the quartier2 dimension: its place (village, fort, bourg,
 * forteresse... from the lieux package) and, on a dungeon island, its dungeon. The island sheet
 * names where they go: slots maps a place type to a list of [x, z] points, and the first type of
 * Lieux.TYPES found there is built at its first point; the dungeon takes the sheet's theme (one of
 * VALIDATED) and level, at the first "donjon" slot or else the island centre. One job at a time:
 * the place is planned at once and its terrain captured beside the island files, then both builds
 * run through StagedWork, and the result is written into IslandAdmin's etat as the island's sites
 * ({site: {kind, x, z}, dungeon: {id, theme}}). removeNow puts the captured terrain back, removes
 * the dungeon and forgets the sites. renderTop writes a top-down picture of an area.
 */
package com.dornetor.mod.islands;

import com.dornetor.mod.dungeon.DungeonAssembler;
import com.dornetor.mod.dungeon.DungeonTerrain;
import com.dornetor.mod.dungeon.DungeonTheme;
import com.dornetor.mod.dungeon.NaturalDungeons;
import com.dornetor.mod.lieux.Bati;
import com.dornetor.mod.lieux.Bourgs;
import com.dornetor.mod.lieux.Forteresses;
import com.dornetor.mod.lieux.Grands;
import com.dornetor.mod.lieux.Lieux;
import com.dornetor.mod.lieux.Marais;
import com.dornetor.mod.util.StagedWork;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;

/**
 * Les lieux des îles : le lieu (village, fort, bourg…) et le donjon d'une île posée,
 * retirés d'un coup quand l'île est effacée.
 */
public final class IslandSites {
    private IslandSites() {}

    /** Thèmes de donjon validés pour les îles (fiche « donjon »). */
    public static final List<String> VALIDATED = DungeonTheme.KEYS;

    /** Le travail en cours (null : aucun). */
    private static final class Job {
        String id, name, phase;
        long started;
        Runnable onDone;
        final JsonObject sites = new JsonObject();
    }

    private static Job JOB;

    /** Pose de lieux en cours ? */
    public static boolean busy() {
        return JOB != null;
    }

    /** État de la pose en cours (null si aucune), au format de IslandGen.current. */
    public static Map<String, Object> current() {
        Job j = JOB;
        if (j == null) return null;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", j.id);
        m.put("name", j.name);
        m.put("what", "lieux");
        m.put("phase", j.phase);
        m.put("sec", (System.currentTimeMillis() - j.started) / 1000);
        return m;
    }

    /**
     * Lance la pose des lieux de l'île (les anciens sont d'abord retirés). Faux si une pose
     * tourne déjà, si l'île est illisible ou si elle n'a rien à poser ; onDone (peut être null)
     * est appelé à la fin.
     */
    public static boolean start(MinecraftServer s, String id, Runnable onDone) {
        if (busy()) return false;
        ServerLevel lv = s.getLevel(IslandGen.Q2);
        IslandGen.Isl isl;
        try {
            isl = IslandGen.load(s, id);
        } catch (Exception ex) {
            return false;
        }
        if (lv == null) return false;
        JsonObject meta = isl.meta;
        int[] lieu = null;
        String type = null;
        // The first slot whose key is a place type, at its first point.
        if (meta.has("slots") && meta.get("slots").isJsonObject())
            for (Map.Entry<String, JsonElement> en : meta.getAsJsonObject("slots").entrySet()) {
                if (type != null || !Arrays.asList(Lieux.TYPES).contains(en.getKey())) continue;
                int[] p = first(en.getValue());
                if (p != null) { type = en.getKey(); lieu = p; }
            }
        String theme = "donjon".equals(isl.kind) && meta.has("theme") && !meta.get("theme").isJsonNull()
                ? meta.get("theme").getAsString() : null;
        if (theme != null && !VALIDATED.contains(theme)) theme = null;
        if (type == null && theme == null) return false;

        removeNow(s, id);
        Job j = new Job();
        j.id = id;
        j.name = isl.name;
        j.started = System.currentTimeMillis();
        j.onDone = onDone;
        j.phase = "plan du lieu";
        JOB = j;
        // Chaque pose change la graine : une île reposée n'a pas deux fois le même lieu.
        int gen = IslandAdmin.sitesGen(s, id) + 1;
        IslandAdmin.setSitesGen(s, id, gen);
        long seed = id.hashCode() * 31L + gen;
        String dungeonTheme = theme;
        Runnable next = () -> dungeon(s, lv, j, isl, dungeonTheme, seed);
        if (type == null) { next.run(); return true; }
        try {
            placeLieu(s, lv, j, type, lieu[0], lieu[1], seed, next);
        } catch (Exception ex) {
            LogUtils.getLogger().error("[Îles] lieu {} de {} raté", type, id, ex);
            IslandAdmin.logLine("lieux " + id + " : " + type + " raté (" + ex + ")");
            next.run();
        }
        return true;
    }

    /** Premier point [x, z] d'une liste de points. */
    private static int[] first(JsonElement e) {
        if (!e.isJsonArray() || e.getAsJsonArray().isEmpty()) return null;
        JsonElement p = e.getAsJsonArray().get(0);
        if (!p.isJsonArray() || p.getAsJsonArray().size() < 2) return null;
        return new int[] { p.getAsJsonArray().get(0).getAsInt(), p.getAsJsonArray().get(1).getAsInt() };
    }

    /** Le lieu : planifié, terrain relevé dans dornetor_iles/lieux/<id>.dat, puis posé en étapes. */
    private static void placeLieu(MinecraftServer s, ServerLevel lv, Job j, String type, int x, int z,
                                  long seed, Runnable next) throws Exception {
        Bati b = new Bati(lv, seed);
        Direction face = Direction.SOUTH;
        String rapport = switch (type) {
            case "village" -> Lieux.village(b, x, z, "simple");
            case "fort" -> Lieux.fort(b, x, z, face, false);
            case "cimetiere" -> Lieux.cemetery(b, x, z, face);
            case "chateau" -> Grands.chateau(b, x, z, face);
            case "palais" -> Grands.palais(b, x, z, face);
            case "marais" -> Marais.marais(b, x, z, face);
            case "debarcadere" -> Lieux.debarcadere(b, x, z, false);
            case "forteresse" -> Forteresses.forteresse(b, x, z, face, null);
            case "bourg" -> Bourgs.bourg(b, x, z, null);
            // batiment, colline, lac : pas des lieux d'île
            default -> null;
        };
        if (rapport == null || b.size() == 0) {
            IslandAdmin.logLine("lieux " + j.id + " : " + type + " non posé" + (rapport == null ? "" : " (" + rapport + ")"));
            next.run();
            return;
        }
        CompoundTag cap = b.capture();
        BoundingBox bb = b.bounds();
        cap.putIntArray("Bounds", new int[] {bb.minX(), bb.minY(), bb.minZ(), bb.maxX(), bb.maxY(), bb.maxZ()});
        Path f = capture(s, j.id);
        Files.createDirectories(f.getParent());
        NbtIo.writeCompressed(cap, f);
        JsonObject site = new JsonObject();
        site.addProperty("kind", type);
        site.addProperty("x", x);
        site.addProperty("z", z);
        j.sites.add("site", site);
        j.phase = "pose du lieu (" + type + ")";
        b.build("lieu " + type + " de " + j.id, next);
    }

    /** Le donjon de l'île (îles de donjon) : même plan que /donjon, avec le niveau de la fiche. */
    private static void dungeon(MinecraftServer s, ServerLevel lv, Job j, IslandGen.Isl isl, String key, long seed) {
        DungeonTheme theme = key == null ? null : DungeonTheme.get(s, key);
        if (theme == null) { finish(s, j); return; }
        j.phase = "donjon (" + key + ")";
        try {
            int[] at = isl.meta.has("slots") && isl.meta.get("slots").isJsonObject()
                    && isl.meta.getAsJsonObject("slots").has("donjon")
                    ? first(isl.meta.getAsJsonObject("slots").get("donjon")) : null;
            if (at == null) {
                JsonArray c = isl.meta.getAsJsonArray("center");
                at = new int[] { c.get(0).getAsInt(), c.get(1).getAsInt() };
            }
            BlockPos pos = new BlockPos(at[0], DungeonAssembler.groundAt(lv, at[0], at[1]), at[1]);
            DungeonAssembler.Options opt = new DungeonAssembler.Options();
            opt.rooms = 14;
            opt.seed = seed;
            opt.groundY = Integer.MIN_VALUE;
            opt.bossHighest = key.equals("arbre");
            opt.shapeTerrain = true;
            opt.terrainOf(lv);
            for (NaturalDungeons.Dungeon o : NaturalDungeons.all(s))
                if (o.bounds != null && o.dim.equals(lv.dimension().location().toString()))
                    opt.avoid.add(o.bounds.inflatedBy(6));
            // Thème avec boss mais plan sans : les autres façades, le meilleur score gagne.
            Direction face = Direction.NORTH;
            DungeonAssembler.Plan plan = DungeonAssembler.layout(theme, pos, face, opt);
            boolean wantBoss = theme.rooms().stream().anyMatch(r -> r.kind().equals("boss"));
            if (wantBoss && !DungeonAssembler.hasBoss(plan))
                for (Direction d : Direction.Plane.HORIZONTAL) {
                    if (d == face) continue;
                    DungeonAssembler.Plan alt = DungeonAssembler.layout(theme, pos, d, opt);
                    if (DungeonAssembler.score(alt) > DungeonAssembler.score(plan)) plan = alt;
                }
            DungeonAssembler.Plan planF = plan;
            CompoundTag terrain = DungeonTerrain.capture(lv, DungeonAssembler.touched(planF, opt));
            BoundingBox area = planF.bounds();
            for (BoundingBox b : DungeonAssembler.touched(planF, opt)) area = area.encapsulate(b);
            int level = isl.meta.has("level") && !isl.meta.get("level").isJsonNull() ? isl.meta.get("level").getAsInt() : 1;
            StagedWork.job("donjon de " + j.id).preload(lv, area.inflatedBy(4))
                    .steps(DungeonAssembler.buildSteps(lv, planF, opt))
                    .step(() -> {
                        try {
                            NaturalDungeons.Dungeon dg = NaturalDungeons.register(lv, planF, opt, seed, terrain, level, isl.name);
                            JsonObject d = new JsonObject();
                            d.addProperty("id", dg.id);
                            d.addProperty("theme", key);
                            j.sites.add("dungeon", d);
                        } finally {
                            finish(s, j);
                        }
                    })
                    .start();
        } catch (Exception ex) {
            LogUtils.getLogger().error("[Îles] donjon {} de {} raté", key, j.id, ex);
            IslandAdmin.logLine("lieux " + j.id + " : donjon " + key + " raté (" + ex + ")");
            finish(s, j);
        }
    }

    /** Fin de la pose : lieux notés, travail libéré, appelant prévenu. */
    private static void finish(MinecraftServer s, Job j) {
        IslandAdmin.setSites(s, j.id, j.sites.size() == 0 ? null : j.sites);
        IslandAdmin.logLine("lieux " + j.id + " : posés en " + (System.currentTimeMillis() - j.started) / 1000 + " s"
                + (j.sites.has("site") ? " · " + j.sites.getAsJsonObject("site").get("kind").getAsString() : "")
                + (j.sites.has("dungeon") ? " · donjon #" + j.sites.getAsJsonObject("dungeon").get("id").getAsInt() : ""));
        if (JOB == j) JOB = null;
        if (j.onDone != null) j.onDone.run();
    }

    private static Path capture(MinecraftServer s, String id) {
        return IslandGen.folder(s).resolve("lieux").resolve(id + ".dat");
    }

    /** Retire d'un coup les lieux de l'île : terrain du lieu remis, donjon retiré. */
    public static void removeNow(MinecraftServer s, String id) {
        ServerLevel lv = s.getLevel(IslandGen.Q2);
        Path f = capture(s, id);
        if (lv != null && Files.exists(f)) {
            try {
                CompoundTag root = NbtIo.readCompressed(f, NbtAccounter.unlimitedHeap());
                // Les entités posées avec le lieu (marquées dornetor_lieu) partent avec lui.
                int[] bb = root.getIntArray("Bounds");
                if (bb.length == 6)
                    for (Entity en : lv.getEntities((Entity) null,
                            new AABB(bb[0] - 2, bb[1] - 2, bb[2] - 2, bb[3] + 3, bb[4] + 3, bb[5] + 3),
                            x -> x.getTags().contains("dornetor_lieu")))
                        en.discard();
                DungeonTerrain.restoreTag(lv, root);
                Files.deleteIfExists(f);
            } catch (Exception ex) {
                IslandAdmin.logLine("lieux " + id + " : terrain du lieu non remis (" + ex + ")");
            }
        }
        JsonObject sites = IslandAdmin.sites(s, id);
        if (sites != null && sites.has("dungeon") && lv != null) {
            int dgId = sites.getAsJsonObject("dungeon").get("id").getAsInt();
            NaturalDungeons.Dungeon dg = NaturalDungeons.get(s, dgId);
            if (dg != null) NaturalDungeons.remove(lv, dg);
            IslandAdmin.purgeDungeon(s, dgId);
        }
        if (sites != null) IslandAdmin.setSites(s, id, null);
    }

    /**
     * Vue de dessus (couleurs de carte) du carré de rayon {@code radius} autour de x, z, écrite en
     * PNG dans dornetor_iles/vues ; renvoie le fichier.
     */
    public static Path renderTop(ServerLevel lv, int x, int z, int radius) throws Exception {
        int n = radius * 2 + 1;
        BufferedImage img = new BufferedImage(n, n, BufferedImage.TYPE_INT_RGB);
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int dz = 0; dz < n; dz++)
            for (int dx = 0; dx < n; dx++) {
                int wx = x - radius + dx, wz = z - radius + dz;
                int y = lv.getHeight(Heightmap.Types.WORLD_SURFACE, wx, wz) - 1;
                m.set(wx, y, wz);
                img.setRGB(dx, dz, lv.getBlockState(m).getMapColor(lv, m).col);
            }
        Path f = IslandGen.folder(lv.getServer()).resolve("vues").resolve("vue_" + x + "_" + z + "_" + radius + ".png");
        Files.createDirectories(f.getParent());
        ImageIO.write(img, "png", f.toFile());
        return f;
    }
}
