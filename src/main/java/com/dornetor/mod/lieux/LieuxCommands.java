/*
 * Registers an operator-only /lieux command with two branches: essai, which plans a structure and
 * then places it, and annuler, which reverts earlier essais. essai reads a type, coordinates, an
 * optional option word and an optional seed, and may move the target to a shore or to flatter
 * ground. It has a generator fill a Bati, writes a compressed NBT capture of the covered terrain
 * to a numbered file, and only then builds. annuler always takes the highest-numbered file,
 * removes the tagged entities inside its bounds, restores the terrain through
 * DungeonTerrain.restoreTag and deletes the file. The numbered files in the world folder are the
 * only shared state, so essais are numbered max+1 and undone newest first.
 */
package com.dornetor.mod.lieux;

import com.dornetor.mod.dungeon.DungeonTerrain;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /lieux} — essais de construction (op). Chaque essai est recentré si besoin, le terrain
 * couvert est relevé dans un fichier d'annulation, puis l'ouvrage est posé. {@code annuler}
 * rétablit le dernier essai ({@code tout} : tous ; {@code jusqua n} : jusqu'à l'essai n).
 */
public final class LieuxCommands {
    private LieuxCommands() {}

    /**
     * The type and option suggestions are hints only: the word arguments accept any word, and
     * unknown values are handled later in essai.
     */
    public static void register(RegisterCommandsEvent e) {
        var type = Commands.argument("type", StringArgumentType.word())
                .suggests((c, b) -> { for (String t : Lieux.TYPES) b.suggest(t); return b.buildFuture(); });
        var opt = Commands.argument("option", StringArgumentType.word())
                .suggests((c, b) -> {
                    for (String t : Lieux.VILLAGES) b.suggest(t);
                    for (String t : Lieux.BATIMENTS) b.suggest(t);
                    for (String t : Forteresses.FORMES) b.suggest(t);
                    for (String t : Bourgs.VARIANTES) b.suggest(t);
                    // Hard-coded extras for the facade words, the grand size, the combined
                    // grand-nord form and free sizes such as 45x12.
                    for (String t : new String[] {"nord", "sud", "est", "ouest", "grand", "grand-nord",
                            "45x12", "45x12r", "70x50"}) b.suggest(t);
                    return b.buildFuture();
                });
        // Command tree: essai <type> <x> <z> [option [graine]], plus annuler, annuler tout and
        // annuler jusqua <n ≥ 1>. A missing seed is passed as -1.
        e.getDispatcher().register(Commands.literal("lieux").requires(s -> s.hasPermission(2))
                .then(Commands.literal("essai")
                        .then(type.then(Commands.argument("x", IntegerArgumentType.integer())
                                .then(Commands.argument("z", IntegerArgumentType.integer())
                                        .executes(c -> essai(c, null, -1L))
                                        .then(opt.executes(c -> essai(c, StringArgumentType.getString(c, "option"), -1L))
                                                .then(Commands.argument("graine", LongArgumentType.longArg())
                                                        .executes(c -> essai(c, StringArgumentType.getString(c, "option"),
                                                                LongArgumentType.getLong(c, "graine")))))))))
                .then(Commands.literal("annuler")
                        .executes(c -> annuler(c, false, 0))
                        .then(Commands.literal("tout").executes(c -> annuler(c, true, 0)))
                        .then(Commands.literal("jusqua").then(Commands.argument("n", IntegerArgumentType.integer(1))
                                .executes(c -> annuler(c, true, IntegerArgumentType.getInteger(c, "n")))))));
    }

    /**
     * Returns 1 once the capture is written and the build has been started, and 0 on every failure
     * path, where nothing is placed.
     */
    private static int essai(CommandContext<CommandSourceStack> c, String option, long graine) {
        CommandSourceStack src = c.getSource();
        ServerLevel lv = src.getLevel();
        String type = StringArgumentType.getString(c, "type");
        int x = IntegerArgumentType.getInteger(c, "x");
        int z = IntegerArgumentType.getInteger(c, "z");
        // Any negative seed, including the -1 used when none is given, is replaced by the low 24
        // bits of nanoTime, giving a value from 0 to 16777215.
        long seed = graine >= 0 ? graine : System.nanoTime() & 0xFFFFFFL;
        Bati b = new Bati(lv, seed);
        // `option` porte la variante, la façade voulue (nord/sud/est/ouest) ou les deux reliés
        // par « - » ; `grand` = gabarit plus grand.
        String variant = null;
        String faceName = "sud";
        // With "grand-nord", the face becomes nord and the variant becomes grand. If several
        // non-facade parts are given, the last one wins, and the same holds for facades.
        if (option != null) for (String part : option.split("-")) {
            if (java.util.List.of("nord", "sud", "est", "ouest").contains(part)) faceName = part;
            else variant = part;
        }
        net.minecraft.core.Direction face = switch (faceName) {
            case "nord" -> net.minecraft.core.Direction.NORTH; case "est" -> net.minecraft.core.Direction.EAST;
            case "ouest" -> net.minecraft.core.Direction.WEST; default -> net.minecraft.core.Direction.SOUTH; };
        // True only when the variant is exactly "grand", so "grand" combined with a size word
        // cannot both apply.
        boolean grand = "grand".equals(variant);
        long t0 = System.currentTimeMillis();
        // Les lieux côtiers (débarcadère, village port) sont reculés depuis le rivage le plus proche ;
        // les autres, sauf les types exacts, sont recentrés sur du plat si l'endroit visé ne l'est pas.
        boolean coastal = type.equals("debarcadere")
                || (type.equals("village") && "port".equals(variant));
        // Ces types se posent exactement à l'endroit visé.
        boolean exact = type.equals("batiment") || type.equals("colline") || type.equals("lac");
        if (coastal) {
            // Searches up to 320 blocks away. The point is pulled back by the last two values
            // scaled by the setback: for a shore at (100,50) with values (1,0), a village gets x =
            // 100 - 28 = 72. If no shore is found, the typed position is kept.
            int[] sh = Lieux.nearestShore(b, x, z, 320);
            if (sh != null) {
                // Le recul vers l'intérieur suit la taille de l'ouvrage.
                int back = type.equals("village") ? 28 : (grand ? 12 : 9);
                x = sh[0] - sh[2] * back;
                z = sh[1] - sh[3] * back;
            }
        } else if (!exact) {
            // Footprint side passed to findFlat: 34 for village and bourg, 48 for the three large
            // works, and 40 or 28 for the rest depending on grand.
            int sz = type.equals("village") || type.equals("bourg") ? 34
                    : (type.equals("chateau") || type.equals("palais") || type.equals("forteresse") ? 48
                            : (grand ? 40 : 28));
            // A radius of 0 tests only the typed spot. The wider 48-block search runs when that
            // test fails or its third value is above 4, and the typed spot is kept if that search
            // also finds nothing.
            int[] here = Lieux.findFlat(b, x, z, 0, sz);
            if (here == null || here[2] > 4) {
                int[] fl = Lieux.findFlat(b, x, z, 48, sz);
                if (fl != null) { x = fl[0]; z = fl[1]; }
            }
        }
        String variante = variant;
        String rapport;
        // "grand" or "port" does not match and gives null; "200x60" is clamped to 120 and 40.
        int[] size = parseSize(variant); // « 45x12 » / « 70x50r » (dimensions libres, pour l'essai colline/lac)
        // Final copies of the possibly moved coordinates, needed because the build callback's
        // lambda cannot capture the reassigned x and z.
        int fx = x;
        int fz = z;
        try {
            rapport = switch (type) {
                // An unknown village variant falls back to "simple".
                case "village" -> Lieux.village(b, x, z, variante != null
                        && java.util.Arrays.asList(Lieux.VILLAGES).contains(variante) ? variante : "simple");
                case "fort" -> Lieux.fort(b, x, z, face, grand);
                case "cimetiere" -> Lieux.cemetery(b, x, z, face);
                case "chateau" -> Grands.chateau(b, x, z, face);
                case "palais" -> Grands.palais(b, x, z, face);
                case "marais" -> Marais.marais(b, x, z, face);
                case "debarcadere" -> Lieux.debarcadere(b, x, z, grand);
                case "batiment" -> Lieux.batiment(b, x, z, variante == null ? "maison" : variante, face);
                // A hill defaults to 40 by 10, and a trailing "r" in the variant sets the last
                // flag. A lake defaults to 60 by 40.
                case "colline" -> Relief.colline(b, x, z, size == null ? 40 : size[0],
                        size == null ? 10 : size[1], variante != null && variante.endsWith("r"));
                case "lac" -> Relief.lac(b, x, z, size == null ? 60 : size[0], size == null ? 40 : size[1], 4);
                case "forteresse" -> Forteresses.forteresse(b, x, z, face, variante);
                case "bourg" -> Bourgs.bourg(b, x, z, variante);
                // null marks an unknown type and is reported below together with the list of valid
                // types.
                default -> null;
            };
        } catch (Exception ex) {
            // A planning exception is logged with its stack trace. Since build is never reached,
            // the world is untouched and no essai number is used.
            LogUtils.getLogger()
                    .error("[Lieux] essai {} raté", type, ex);
            src.sendFailure(Component.literal("Essai raté : " + ex));
            return 0;
        }
        if (rapport == null) {
            src.sendFailure(Component.literal("Type inconnu : " + type + " (" + String.join(", ", Lieux.TYPES) + ")"));
            return 0;
        }
        // An empty plan uses the generator's report as the failure message, and no capture file is
        // written.
        if (b.size() == 0) { src.sendFailure(Component.literal(rapport)); return 0; }
        // The number is taken before the file exists, so it becomes both the file name and the
        // label shown to the player.
        int n = nextIndex(src.getServer());
        // Relevé du terrain avant de poser ; en cas d'échec, rien n'est posé.
        try {
            java.nio.file.Path f = dir(src.getServer()).resolve(n + ".dat");
            Files.createDirectories(f.getParent());
            // annuler later reads the dimension key "Dim" and the block data from this same tag.
            net.minecraft.nbt.CompoundTag cap = b.capture();
            // L'emprise est gardée pour retrouver les entités posées lors de l'annulation.
            int[] bb = {b.bounds().minX(), b.bounds().minY(), b.bounds().minZ(),
                    b.bounds().maxX(), b.bounds().maxY(), b.bounds().maxZ()};
            cap.putIntArray("Bounds", bb);
            // If this write fails, the catch returns before build, so there is never a placed
            // essai without a matching undo file.
            net.minecraft.nbt.NbtIo.writeCompressed(cap, f);
        } catch (Exception ex) {
            src.sendFailure(Component.literal("Relevé du terrain impossible : rien n'est posé (" + ex + ")"));
            return 0;
        }
        String rep = rapport;
        long plan = System.currentTimeMillis() - t0;
        // The success message is sent from the build callback and shows the final, possibly moved,
        // position.
        b.build("lieu " + type + " #" + n, () ->
                src.sendSuccess(() -> Component.literal(
                        "Essai #" + n + " posé en " + fx + " " + fz + " : " + rep
                                + " · graine " + seed + " · " + b.size() + " blocs · plan " + plan + " ms"), true));
        LogUtils.getLogger()
                .info("[Lieux] essai #{} {} en {} {} : {} (graine {}, {} blocs, emprise {})",
                        n, type, x, z, rep, seed, b.size(), b.bounds());
        return 1;
    }

    /**
     * all=false undoes one essai. tout passes down=0 and goes back to essai 1. jusqua n stops
     * below n, so with files 1 to 5, jusqua 3 undoes 5, 4 and 3.
     */
    private static int annuler(CommandContext<CommandSourceStack> c, boolean all, int down) {
        CommandSourceStack src = c.getSource();
        net.minecraft.server.MinecraftServer server = src.getServer();
        int done = 0;
        for (;;) {
            // Recomputed on each pass because the previous pass deleted its file, which lowers the
            // maximum.
            int n = nextIndex(server) - 1;
            if (n < Math.max(1, down)) break;
            java.nio.file.Path f = dir(server).resolve(n + ".dat");
            try {
                net.minecraft.nbt.CompoundTag root = net.minecraft.nbt.NbtIo.readCompressed(f,
                        net.minecraft.nbt.NbtAccounter.unlimitedHeap());
                ServerLevel lv = server.getLevel(net.minecraft.resources.ResourceKey.create(
                        Registries.DIMENSION, net.minecraft.resources.ResourceLocation.parse(root.getString("Dim"))));
                // If the recorded dimension is not loaded, the command source's level is used
                // instead.
                if (lv == null) lv = src.getLevel();
                // Les entités marquées de l'essai, dans l'emprise élargie, disparaissent avec lui.
                int[] bb = root.getIntArray("Bounds");
                // Only entities carrying the dornetor_lieu tag are discarded, inside the bounds
                // widened by 2 below and 3 above, and only when the six bounds values are present.
                if (bb.length == 6)
                    for (var en : lv.getEntities((net.minecraft.world.entity.Entity) null,
                            new net.minecraft.world.phys.AABB(bb[0] - 2, bb[1] - 2, bb[2] - 2,
                                    bb[3] + 3, bb[4] + 3, bb[5] + 3),
                            x -> x.getTags().contains("dornetor_lieu")))
                        en.discard();
                // k is the number of blocks put back, as reported by restoreTag, and is shown to
                // the player.
                int k = DungeonTerrain.restoreTag(lv, root);
                // The file is deleted only after a successful restore. This deletion is what lets
                // the next pass move on to the previous number.
                java.nio.file.Files.deleteIfExists(f);
                done++;
                int nn = n;
                src.sendSuccess(() -> Component.literal("Essai #" + nn + " annulé (" + k + " blocs remis)"), true);
            } catch (Exception ex) {
                src.sendFailure(Component.literal("Essai #" + n + " : annulation impossible (" + ex + ")"));
                // Stopping here is needed because the failed file stays in place, so the next pass
                // would pick the same number again forever.
                break;
            }
            if (!all) break;
        }
        if (done == 0) src.sendFailure(Component.literal("Aucun essai à annuler"));
        // The count of undone essais becomes the command result, so 0 means failure.
        return done;
    }

    /** « 45x12 » ou « 45x12r » → deux dimensions (bornées à 120 et 40) ; null si ce n'est pas une dimension libre. */
    private static int[] parseSize(String v) {
        if (v == null) return null;
        // The whole word must match: "45x12r" matches, while "45x12-nord" never reaches here
        // because the option is split on "-" first.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+)x(\\d+)r?").matcher(v);
        if (!m.matches()) return null;
        return new int[] {Math.min(120, Integer.parseInt(m.group(1))),
                Math.min(40, Integer.parseInt(m.group(2)))};
    }

    private static java.nio.file.Path dir(net.minecraft.server.MinecraftServer s) {
        // Undo files live in a folder under the world root, so they persist across server
        // restarts.
        return s.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT).resolve("dornetor_lieux_essai");
    }

    /**
     * Returns the highest number among files named <number>.dat, plus one. Other names are
     * skipped, and a missing folder or a listing error leaves the count as found, so an empty
     * folder gives 1.
     */
    private static int nextIndex(net.minecraft.server.MinecraftServer s) {
        int max = 0;
        try (var st = java.nio.file.Files.exists(dir(s))
                ? java.nio.file.Files.list(dir(s)) : java.util.stream.Stream.<java.nio.file.Path>empty()) {
            // try-with-resources closes the directory stream. The method reference adapts the
            // stream's iterator for the for-each loop.
            for (var p : (Iterable<java.nio.file.Path>) st::iterator) {
                String nm = p.getFileName().toString();
                if (!nm.endsWith(".dat")) continue;
                try { max = Math.max(max, Integer.parseInt(nm.substring(0, nm.length() - 4))); }
                catch (NumberFormatException ignore) {}
            }
        } catch (Exception ignore) {}
        return max + 1;
    }
}
