/*
 * Builds a trial dungeon from a saved project in front of a player, then undoes it by putting back
 * the terrain recorded before anything was placed. generateAt undoes any earlier trial under the
 * same key, builds the theme and plan, and writes the terrain record to disk before the staged
 * build starts. When the build ends, the room report is stored under that key in memory and on
 * disk. sendReport, goTo and erase act on the player's trial, keyed by their UUID string, while
 * eraseKey works from the disk record alone, so a restart does not block an erase.
 */
package com.dornetor.mod.dungeon.atelier;

import com.dornetor.mod.dungeon.DungeonAssembler;
import com.dornetor.mod.dungeon.DungeonNodes;
import com.dornetor.mod.dungeon.DungeonTerrain;
import com.dornetor.mod.util.StagedWork;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.storage.LevelResource;

/**
 * « Essai devant moi » : construit le donjon d'un projet devant le joueur, sans
 * monstres ni butin, et l'efface à la demande en remettant le terrain. Le relevé du
 * terrain va sur disque (dornetor_essais) : l'essai peut encore être défait après un
 * redémarrage.
 */
public final class Essai {

    private Essai() {}

    /** Le relevé d'un essai, encore sur le disque après un redémarrage. */
    private static Path file(MinecraftServer s, String key) {
        // The .nbt record sits in the world folder, next to the .json report from reportFile. Its
        // presence is what marks a trial as still undoable.
        return s.getWorldPath(LevelResource.ROOT).resolve("dornetor_essais").resolve(key + ".nbt");
    }

    /** Étiquette des entités de l'essai, tirée de sa clé. */
    private static String tag(String key) {
        // Only the first eight characters of the key are used, so two keys sharing them share one
        // entity tag. With a UUID key, this is the first block of hex digits.
        return "dornetor_essai_" + (key.length() > 8 ? key.substring(0, 8) : key);
    }

    private static void say(ServerPlayer sp, String s, ChatFormatting c) {
        sp.sendSystemMessage(Component.literal(s).withStyle(c));
    }

    /** L'essai devant le joueur. Si un essai existe déjà sous sa clé, il est défait
     *  d'abord. */
    static void generate(ServerPlayer sp, String pid) {
        // A null force means no room is made always-present.
        generate(sp, pid, null);
    }

    static void generate(ServerPlayer sp, String pid, String force) {
        if (pid.isEmpty()) { say(sp, "Choisis d'abord un donjon (bouton « Donjon » du menu du bâton).", ChatFormatting.RED); return; }
        ServerLevel lv = sp.serverLevel();
        Direction dir = sp.getDirection();
        BlockPos feet = sp.blockPosition();
        // Keeps the anchor at least 64 blocks above the build floor. With a floor of -64 and feet
        // at y=-30, y0 becomes 0. The anchor is then moved 6 blocks the way the player faces.
        int y0 = Math.max(feet.getY(), lv.getMinBuildHeight() + 64);
        BlockPos at = new BlockPos(feet.getX(), y0, feet.getZ()).relative(dir, 6);
        // Messages that start with the final summary text are shown in gold, and every other
        // message in gray.
        generateAt(lv, at, dir, pid, sp.getUUID().toString(), m -> say(sp, m,
                m.startsWith("Donjon d'essai") ? ChatFormatting.GOLD : ChatFormatting.GRAY), force);
    }

    /** Le moteur d'essai, sans joueur : construit `pid` à `anchor`, sous la clé `key`. */
    public static void generateAt(ServerLevel lv, BlockPos anchor, Direction dir, String pid,
                                  String key, java.util.function.Consumer<String> out) {
        generateAt(lv, anchor, dir, pid, key, out, null);
    }

    /** `force` : id d'une pièce rendue toujours présente pour l'essai. */
    public static void generateAt(ServerLevel lv, BlockPos anchor, Direction dir, String pid,
                                  String key, java.util.function.Consumer<String> out,
                                  String force) {
        MinecraftServer server = lv.getServer();
        JsonObject p = Projets.find(Projets.readAll(server), pid);
        // Nothing has been touched yet when an unknown project returns here.
        if (p == null) { out.accept("Ce donjon n'existe pas (" + pid + ")."); return; }
        // Un essai précédent sous la même clé est défait d'abord.
        eraseKey(server, key, null);
        com.dornetor.mod.dungeon.DungeonTheme base =
                com.dornetor.mod.dungeon.DungeonTheme.original(server, p.get("theme").getAsString());
        com.dornetor.mod.dungeon.DungeonTheme th0 = Projets.merged(p, base);
        // Essai d'une pièce précise : elle devient toujours présente.
        com.dornetor.mod.dungeon.DungeonTheme th = th0;
        if (force != null && !force.isEmpty()) {
            List<com.dornetor.mod.dungeon.DungeonTheme.RoomDef> rs = new ArrayList<>();
            // fk is the kind of the forced room, or "" when no room has that id. In the "" case,
            // alone stays false and every room is kept unchanged.
            String fk = th0.rooms().stream().filter(r -> r.id().equals(force))
                    .map(com.dornetor.mod.dungeon.DungeonTheme.RoomDef::kind).findFirst().orElse("");
            // Entrée/boss/trésor n'existent qu'en un seul exemplaire : les autres
            // pièces du même genre sont retirées pour laisser la place à l'essayée.
            boolean alone = fk.equals("entrance") || fk.equals("boss") || fk.equals("treasure");
            // Example: with boss rooms b1 and b2 and force="b2", b1 is dropped and b2 is kept.
            // Rooms of other kinds always pass. The forced room is copied with every field kept
            // except the flag after doors, which is set to true.
            for (var r : th0.rooms())
                if (!alone || !r.kind().equals(fk) || r.id().equals(force))
                    rs.add(r.id().equals(force)
                            ? new com.dornetor.mod.dungeon.DungeonTheme.RoomDef(r.id(), r.title(), r.kind(), r.weight(),
                                    r.sx(), r.sy(), r.sz(), r.openSky(), r.doors(), true, r.hand(), r.chests(),
                                    r.mobs(), r.tpl(), r.barrels(), r.cfg(), r.events())
                            : r);
            th = new com.dornetor.mod.dungeon.DungeonTheme(th0.key(), th0.title(), th0.seal(), rs,
                    th0.props(), th0.replaced(), th0.extra());
        }
        // Checked after the forced filtering, so a theme with no rooms stops before any planning
        // or capture.
        if (th.rooms().isEmpty()) {
            out.accept("Pas encore de pièce (Entrée, Salle, Couloir…) dans « " + p.get("nom").getAsString() + " ».");
            return;
        }
        int y = anchor.getY();
        int ground = lv.getHeight(Heightmap.Types.WORLD_SURFACE, anchor.getX(), anchor.getZ());
        DungeonAssembler.Options opt = new DungeonAssembler.Options();
        opt.rooms = 8;
        // Setting the lowest bit makes the seed odd, so it is never zero. The same seed is reused
        // for the ore and event steps of the job.
        opt.seed = lv.getRandom().nextLong() | 1L;
        opt.underLimit = false;
        opt.shapeTerrain = false;
        opt.access = false;
        opt.labels = true; opt.labelTag = tag(key);
        opt.loot = false;        // l'essai se juge sans butin
        opt.lateral = 70;
        opt.depthMax = 120;
        opt.trace = new java.util.HashMap<>();   // le tirage de chaque pièce, pour le compte rendu
        // Plancher : au-dessus du sol si l'ancre est plus haute que lui.
        opt.minY = ground < y ? Math.max(ground + 3, lv.getMinBuildHeight() + 4)
                              : lv.getMinBuildHeight() + 4;
        DungeonAssembler.Plan plan = DungeonAssembler.layout(th, anchor, dir.getOpposite(), opt);

        // Le relevé du terrain, AVANT toute pose.
        List<BoundingBox> regions = new ArrayList<>();
        // Each room box is grown by one block so its shell is captured too. inRooms later accepts
        // points within that same one-block margin.
        for (DungeonAssembler.Placed q : plan.rooms()) regions.add(q.box().inflatedBy(1));
        CompoundTag terrain = DungeonTerrain.capture(lv, regions);
        CompoundTag save = new CompoundTag();
        save.put("terrain", terrain);
        save.putString("tag", tag(key));
        save.putString("dim", lv.dimension().location().toString());
        save.putString("projet", pid);
        // If the record cannot be written, the method returns before the staged job exists, so no
        // block is ever placed without a way to undo it.
        try {
            Path f = file(server, key);
            Files.createDirectories(f.getParent());
            NbtIo.writeCompressed(save, f);
        } catch (Exception ex) {
            // Sans relevé, pas d'essai.
            out.accept("Essai annulé : relevé du terrain non enregistré (" + ex.getMessage() + ")");
            return;
        }

        BoundingBox area = plan.bounds();
        int[] n = new int[6]; // 0 entrée · 1 salle · 2 boss · 3 couloir/escalier · 4 trésor
        // Kinds not listed here, such as gate, are counted as ordinary rooms in n[1].
        for (DungeonAssembler.Placed q : plan.rooms()) switch (q.def().kind()) {
            case "entrance" -> n[0]++;
            case "boss" -> n[2]++;
            case "treasure" -> n[4]++;
            case "corridor", "stairs" -> n[3]++;
            default -> n[1]++;
        }
        // Avertissements sur les pièces manquantes.
        List<String> warn = new ArrayList<>();
        if (n[0] == 0) warn.add("pas d'entrée : il part d'une autre pièce");
        // The boss warning has two causes. A boss room that exists in the theme but was not placed
        // suggests no door fit its size. No boss room at all, while the project asks for one,
        // gives the plain message.
        if (n[2] == 0 && th.rooms().stream().anyMatch(r -> r.kind().equals("boss")))
            warn.add("la salle de boss n'a pas trouvé de porte de sa taille");
        else if (n[2] == 0 && Projets.wantBoss(p)) warn.add("pas de salle de boss");
        if (n[4] == 0 && th.rooms().stream().anyMatch(r -> r.kind().equals("treasure")))
            warn.add("la salle du trésor n'a pas trouvé de place");
        if (force != null && !force.isEmpty()
                && plan.rooms().stream().noneMatch(q -> q.def().id().equals(force)))
            warn.add("la pièce essayée n'a pas trouvé de place");
        int hid = DungeonAssembler.hiddenRooms(plan).size();
        // Example: one entrance, five rooms, three corridors and one boss give "10 pièces (5
        // salles, 3 couloirs, boss)". With one hidden room, " · 1 salle cachée" is appended.
        String sum = plan.rooms().size() + " pièces ("
                + n[1] + " salle" + (n[1] > 1 ? "s" : "") + ", "
                + n[3] + " couloir" + (n[3] > 1 ? "s" : "")
                + (n[2] > 0 ? ", boss" : "") + (n[4] > 0 ? ", trésor" : "") + ")"
                + (hid > 0 ? " · " + hid + " salle" + (hid > 1 ? "s" : "") + " cachée" + (hid > 1 ? "s" : "") : "");
        // The report is built from the plan before the build runs. Events are added only by the
        // keepReport step.
        JsonObject rep = report(p, th, plan, opt.trace, lv.dimension().location().toString(), sum, warn);

        // Steps run in order: chunks around the bounds, grown by 2, are preloaded, then the blocks
        // are built, hand ores spawned, events set up and the report kept. Until that fourth step,
        // REPORTS and the .json have no entry for this key, so sendReport answers "no trial".
        StagedWork.job("essai de donjon " + pid)
                .preload(lv, area.inflatedBy(2))
                .steps(DungeonAssembler.buildSteps(lv, plan, opt))
                .step(() -> DungeonNodes.spawnHandOres(lv, plan.rooms(), opt.seed, tag(key)))
                .step(() -> keepReport(server, key, rep,
                        com.dornetor.mod.dungeon.DungeonEvents.setup(lv, "e:" + key, tag(key), plan, opt.seed, 1)))
                .step(() -> {
                    out.accept("Donjon d'essai « " + p.get("nom").getAsString() + " » : " + sum
                            + " · sans monstres ni butin"
                            + (warn.isEmpty() ? "" : " · " + String.join(" · ", warn)));
                    out.accept("Menu du bâton : « Compte rendu » (pièces, événements, ce qui n'est pas sorti), « Essai devant moi » pour un autre tirage, « Effacer l'essai » pour tout remettre.");
                })
                .start();
        LogUtils.getLogger().info("[Atelier] essai de {} ({}) en {} : {}", pid, key, anchor.toShortString(), sum);
    }

    // --- Le compte rendu ---------------------------------------------------------------
    // Les pièces posées, les absentes avec leur raison, et les événements. Gardé en
    // mémoire et sur disque, par clé d'essai.
    private static final java.util.Map<String, JsonObject> REPORTS = new java.util.concurrent.ConcurrentHashMap<>();

    private static java.nio.file.Path reportFile(MinecraftServer s, String key) {
        return s.getWorldPath(LevelResource.ROOT).resolve("dornetor_essais").resolve(key + ".json");
    }

    private static String kindLabel(String k) {
        // Any kind not listed, including an empty one, is labelled as an ordinary room.
        return switch (k) {
            case "entrance" -> "entrée"; case "boss" -> "salle de boss";
            case "treasure" -> "trésor"; case "corridor" -> "couloir";
            case "stairs" -> "escalier"; case "gate" -> "porte à verrou";
            default -> "salle"; };
    }

    /**
     * Builds the JSON that the client is sent: project name, dimension, summary, warnings, placed
     * rooms, absent rooms and, if any, the fragile-wall line. Placed rooms are numbered from 1 in
     * plan order. Each keeps its spot and a six-int box (min x,y,z then max x,y,z), which
     * keepReport and inRooms later read back.
     */
    private static JsonObject report(JsonObject p, com.dornetor.mod.dungeon.DungeonTheme th,
            DungeonAssembler.Plan plan, java.util.Map<String, int[]> trace, String dim,
            String sum, List<String> warn) {
        JsonObject o = new JsonObject();
        o.addProperty("projet", p.get("nom").getAsString());
        o.addProperty("dim", dim);
        o.addProperty("resume", sum);
        JsonArray w = new JsonArray();
        warn.forEach(w::add);
        o.add("warn", w);
        // Familles par id de pièce.
        java.util.Map<String, String> fam = th.extra() != null ? th.extra().famille() : java.util.Map.of();
        java.util.Set<DungeonAssembler.Placed> hidden = DungeonAssembler.hiddenRooms(plan);
        JsonArray rooms = new JsonArray();
        int i = 0;
        for (var q : plan.rooms()) {
            JsonObject r = new JsonObject();
            r.addProperty("n", ++i);
            r.addProperty("nom", q.def().title());
            r.addProperty("kind", kindLabel(q.def().kind()));
            if (fam.containsKey(q.def().id())) r.addProperty("famille", fam.get(q.def().id()));
            if (hidden.contains(q)) r.addProperty("cachee", true);
            net.minecraft.core.BlockPos at = DungeonAssembler.spot(q);
            r.addProperty("x", at.getX()); r.addProperty("y", at.getY()); r.addProperty("z", at.getZ());
            var b = q.box();
            com.google.gson.JsonArray box = new com.google.gson.JsonArray();
            for (int v : new int[]{b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ()}) box.add(v);
            r.add("box", box);
            rooms.add(r);
        }
        o.add("posees", rooms);

        // Les absentes, avec la raison.
        JsonArray absent = new JsonArray();
        // Only ids of placed rooms are collected, so every theme room missing from the plan is
        // listed once with a reason.
        java.util.Set<String> in = new java.util.HashSet<>();
        for (var q : plan.rooms()) in.add(q.def().id());
        for (var r : th.rooms()) {
            if (in.contains(r.id())) continue;
            // As read here, the four counters are times offered, times drawn, times it did not
            // fit, and dead-end removals. An id missing from the trace reads as all zeros, which
            // gives "never offered" for ordinary rooms.
            int[] t = trace != null ? trace.getOrDefault(r.id(), new int[4]) : new int[4];
            String other = null;
            // other is the first placed room of the same kind, and it is named as the one that
            // took the single slot.
            for (var q : plan.rooms()) if (q.def().kind().equals(r.kind())) { other = q.def().title(); break; }
            String why; String col;
            switch (r.kind()) {
                case "entrance" -> { why = "une seule entrée par donjon" + (other != null ? " : « " + other + " » est sortie" : ""); col = "d"; }
                case "boss", "treasure", "gate" -> {
                    if (other != null) { why = "une seule par donjon : « " + other + " » est sortie"; col = "d"; }
                    else if (t[1] > 0) { why = "tirée, mais pas la place (aucune porte de sa taille au bout d'une branche)"; col = "y"; }
                    else { why = "pas tirée"; col = "d"; }
                }
                default -> {
                    // The checks run in order, and the first one that matches wins. Example:
                    // counters {5,3,3,0} skip the dead-end case and give "drawn 3 times, never
                    // fit". Counters {5,3,1,2} give the dead-end corridor reason.
                    if (r.required()) { why = "toujours présente, mais jamais la place (" + t[1] + " essai" + (t[1] > 1 ? "s" : "") + ")"; col = "o"; }
                    else if (t[0] == 0) { why = "jamais proposée : aucune porte libre de sa taille, ou plafond de sa famille atteint"; col = "o"; }
                    else if (t[1] == 0) { why = "proposée " + t[0] + " fois, jamais tirée (rareté) : monte-la, ou « Toujours présente » pour la tester"; col = "d"; }
                    else if (t[3] > 0 && t[2] < t[1]) { why = "tirée " + t[1] + " fois : couloir qui ne menait à rien, retiré"; col = "y"; }
                    else if (t[2] >= t[1]) { why = "tirée " + t[1] + " fois, jamais la place (elle mord sur une autre pièce ou sort de la zone)"; col = "y"; }
                    else { why = "tirée, puis retirée"; col = "d"; }
                }
            }
            JsonObject a = new JsonObject();
            a.addProperty("nom", r.title());
            a.addProperty("kind", kindLabel(r.kind()));
            if (fam.containsKey(r.id())) a.addProperty("famille", fam.get(r.id()));
            // c is a short colour code string, sent as is to the client.
            a.addProperty("raison", why); a.addProperty("c", col);
            absent.add(a);
        }
        // Pièces du projet désactivées.
        if (p.has("pieces")) for (JsonElement e : p.getAsJsonArray("pieces")) {
            JsonObject r = e.getAsJsonObject();
            String cat = r.get("cat").getAsString();
            if (cat.equals("porte") || cat.equals("prefab")) continue;
            if (!r.has("actif") || r.get("actif").getAsBoolean()) continue;
            JsonObject a = new JsonObject();
            a.addProperty("nom", r.get("nom").getAsString());
            a.addProperty("kind", cat);
            if (r.has("famille")) a.addProperty("famille", r.get("famille").getAsString());
            a.addProperty("raison", "inactive (bouton « Active » du menu des pièces)");
            a.addProperty("c", "d");
            absent.add(a);
        }
        o.add("absentes", absent);
        // Les murs fragiles de bord : posés, tirés, et salles cachées obtenues.
        int[] s = trace != null ? trace.getOrDefault("#secret", new int[4]) : new int[4];
        if (s[2] > 0)
            o.addProperty("murs", "Murs fragiles de bord : " + s[2] + " dans les pièces posées"
                    + " · " + s[0] + " tiré" + (s[0] > 1 ? "s" : "") + " · " + s[1]
                    + " salle" + (s[1] > 1 ? "s" : "") + " cachée" + (s[1] > 1 ? "s" : "")
                    + (s[0] > s[1] ? " (" + (s[0] - s[1]) + " sans place derrière)" : ""));
        return o;
    }

    /**
     * Each event array holds a label and then x, y, z as decimal strings. An event is tied to the
     * first placed room whose box contains it, edges included but with no margin. An event outside
     * every box keeps no room fields.
     */
    private static void keepReport(MinecraftServer server, String key, JsonObject o,
                                   List<String[]> evs) {
        // Chaque événement est rattaché à la pièce posée qui le contient.
        JsonArray rooms = o.getAsJsonArray("posees");
        JsonArray out = new JsonArray();
        for (String[] ev : evs) {
            int x = Integer.parseInt(ev[1]), y = Integer.parseInt(ev[2]), z = Integer.parseInt(ev[3]);
            JsonObject e = new JsonObject();
            e.addProperty("quoi", ev[0]);
            e.addProperty("x", x); e.addProperty("y", y); e.addProperty("z", z);
            for (JsonElement re : rooms) {
                JsonObject r = re.getAsJsonObject();
                JsonArray b = r.getAsJsonArray("box");
                if (x >= b.get(0).getAsInt() && y >= b.get(1).getAsInt() && z >= b.get(2).getAsInt()
                        && x <= b.get(3).getAsInt() && y <= b.get(4).getAsInt() && z <= b.get(5).getAsInt()) {
                    e.addProperty("salle", r.get("n").getAsInt() + " · " + r.get("nom").getAsString());
                    // Le point de la pièce.
                    e.addProperty("sx", r.get("x").getAsInt()); e.addProperty("sy", r.get("y").getAsInt());
                    e.addProperty("sz", r.get("z").getAsInt());
                    break;
                }
            }
            out.add(e);
        }
        o.add("evenements", out);
        // The in-memory copy is stored before the disk write, so a failed write still leaves the
        // report usable until a restart.
        REPORTS.put(key, o);
        // No directory is created here. The folder already exists from the record written in
        // generateAt.
        try { Files.writeString(reportFile(server, key), o.toString()); } catch (Exception ignored) {}
    }

    /** Envoie le compte rendu de l'essai du joueur — la copie en mémoire, ou celle du disque. */
    static void sendReport(ServerPlayer sp) {
        String key = sp.getUUID().toString();
        JsonObject o = REPORTS.get(key);
        // After a restart the map is empty, so the .json is read instead. That copy is sent but
        // not put back into REPORTS.
        if (o == null) try {
            java.nio.file.Path f = reportFile(sp.server, key);
            if (Files.exists(f)) o = JsonParser.parseString(Files.readString(f)).getAsJsonObject();
        } catch (Exception ignored) {}
        // The report is sent only while the terrain record still exists, so no report is shown for
        // a trial that can no longer be erased.
        if (o == null || !Files.exists(file(sp.server, key))) {
            say(sp, "Pas d'essai en cours : « Essai devant moi » d'abord.", ChatFormatting.GRAY);
            return;
        }
        com.dornetor.mod.story.StoryNet.send(sp, "donjon.essai", o.toString());
    }

    /** Téléporte le joueur vers un point de son essai, au premier espace libre
     *  au-dessus, le regard tourné vers `lx,ly,lz` s'il est donné. */
    static void goTo(ServerPlayer sp, JsonObject j) {
        // The in-memory report is consulted first, then the .json on disk, and it also gives the
        // dimension to teleport into.
        JsonObject o = REPORTS.get(sp.getUUID().toString());
        if (o == null) try {
            java.nio.file.Path f = reportFile(sp.server, sp.getUUID().toString());
            if (Files.exists(f)) o = JsonParser.parseString(Files.readString(f)).getAsJsonObject();
        } catch (Exception ignored) {}
        if (o == null) return;
        ServerLevel lv = sp.server.getLevel(ResourceKey.create(Registries.DIMENSION,
                ResourceLocation.parse(o.get("dim").getAsString())));
        if (lv == null) return;
        BlockPos at = new BlockPos(j.get("x").getAsInt(), j.get("y").getAsInt(), j.get("z").getAsInt());
        // Points are accepted only inside a placed room's box grown by one block, the same margin
        // that was captured, so a request cannot send the player elsewhere.
        if (!inRooms(o, at)) return;
        // Premier endroit, jusqu'à 6 blocs plus haut, où pieds et tête sont libres.
        for (int dy = 0; dy < 6; dy++) {
            BlockPos c = at.above(dy);
            if (lv.getBlockState(c).getCollisionShape(lv, c).isEmpty()
                    && lv.getBlockState(c.above()).getCollisionShape(lv, c.above()).isEmpty()) {
                at = c;
                break;
            }
        }
        float yaw = sp.getYRot(), pitch = 0f;
        if (j.has("lx")) {
            // The target height is the block's top face when "dessus" is set, and otherwise its
            // centre.
            double top = j.has("dessus") && j.get("dessus").getAsBoolean() ? 1.0 : 0.5;
            double dx = j.get("lx").getAsInt() + 0.5 - (at.getX() + 0.5);
            double dy = j.get("ly").getAsInt() + top - (at.getY() + 1.62);
            double dz = j.get("lz").getAsInt() + 0.5 - (at.getZ() + 0.5);
            // Minecraft yaw is 0 toward +z, hence the 90 degree shift. A target straight south
            // (dx=0, dz=1) gives atan2 of 90 and a yaw of 0. Pitch is negated because looking up
            // is negative. dy is measured from the eye height of 1.62.
            yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
            pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        }
        sp.teleportTo(lv, at.getX() + 0.5, at.getY(), at.getZ() + 0.5, yaw, pitch);
    }

    /** Le point est-il dans une pièce posée du compte rendu (avec le bord relevé) ? */
    private static boolean inRooms(JsonObject o, BlockPos at) {
        if (!o.has("posees")) return false;
        for (JsonElement re : o.getAsJsonArray("posees")) {
            JsonArray b = re.getAsJsonObject().getAsJsonArray("box");
            if (at.getX() >= b.get(0).getAsInt() - 1 && at.getY() >= b.get(1).getAsInt() - 1
                    && at.getZ() >= b.get(2).getAsInt() - 1 && at.getX() <= b.get(3).getAsInt() + 1
                    && at.getY() <= b.get(4).getAsInt() + 1 && at.getZ() <= b.get(5).getAsInt() + 1)
                return true;
        }
        return false;
    }

    /** Efface l'essai du joueur ; `tell` : lui annoncer le résultat. */
    static void erase(ServerPlayer sp, boolean tell) {
        // With tell false, results are dropped, including the no-trial and failure messages.
        eraseKey(sp.server, sp.getUUID().toString(), tell ? m -> say(sp, m, ChatFormatting.GOLD) : null);
    }

    /** Défait l'essai de clé `key` d'après son relevé sur disque : événements,
     *  compte rendu, repères, terrain et objets au sol. */
    public static void eraseKey(MinecraftServer server, String key, java.util.function.Consumer<String> out) {
        // Events and the report are cleared before the record is checked, so they go even when
        // there is no terrain to restore.
        com.dornetor.mod.dungeon.DungeonEvents.clear(server, "e:" + key);
        REPORTS.remove(key);
        try { Files.deleteIfExists(reportFile(server, key)); } catch (Exception ignored) {}
        Path f = file(server, key);
        if (!Files.exists(f)) {
            if (out != null) out.accept("Aucun donjon d'essai à effacer.");
            return;
        }
        try {
            CompoundTag save = NbtIo.readCompressed(f, NbtAccounter.unlimitedHeap());
            ServerLevel lv = server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(save.getString("dim"))));
            // If the saved dimension is not loaded, the method returns with no message and the
            // record stays on disk.
            if (lv == null) return;
            String tag = save.getString("tag");
            // Les repères de salle.
            List<Entity> labels = new ArrayList<>();
            // Tagged entities are collected first and discarded afterwards, so the entity list is
            // not changed while it is being walked. Only loaded entities are seen.
            for (Entity e : lv.getAllEntities()) if (e.getTags().contains(tag)) labels.add(e);
            labels.forEach(Entity::discard);
            // Le terrain relevé est remis.
            int n = DungeonTerrain.restoreTag(lv, save.getCompound("terrain"));
            // 10 is the NBT type id for compound tags. Each region's Box holds inclusive block
            // bounds, so one is added to each maximum to cover whole blocks. For example, x 0..4
            // becomes 0 to 5.
            for (Tag t : save.getCompound("terrain").getList("Regions", 10)) {
                int[] b = ((CompoundTag) t).getIntArray("Box");
                // Les objets au sol dans les régions relevées disparaissent aussi.
                for (net.minecraft.world.entity.item.ItemEntity it : lv.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
                        new net.minecraft.world.phys.AABB(b[0], b[1], b[2], b[3] + 1, b[4] + 1, b[5] + 1))) it.discard();
            }
            // The record is deleted only after the restore has succeeded. If an exception occurs,
            // it stays so the erase can be tried again.
            Files.deleteIfExists(f);
            if (out != null) out.accept("Donjon d'essai effacé : tout est revenu comme avant (" + n + " blocs remis).");
        } catch (Exception ex) {
            if (out != null) out.accept("Effacement impossible : " + ex.getMessage());
        }
    }
}
