/*
 * Builds the JSON entry card that is pushed over StoryNet to each player who comes near a dungeon
 * entrance. tick runs for every online player: it picks the nearest eligible dungeon, builds a
 * change key, and calls card only when that key differs from the one stored in SHOWN. card
 * computes the hologram position once per dungeon generation through spot and seen, caching it in
 * SPOT. It then adds status and room counts, plus a loot preview that loot assembles from roll and
 * snbt. That preview is cached in LOOT, and tick drops cached previews after five minutes.
 */
package com.dornetor.mod.dungeon;

import com.dornetor.mod.loot.Butin;
import com.dornetor.mod.story.StoryNet;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Carte d'un donjon envoyee a distance aux joueurs qui s'approchent de son entree : position de
 *  l'hologramme, theme, ile, etat et reouverture, niveau, salles, boss, plus un apercu du butin
 *  (instantane memorise par donjon, generation et joueur). */
public final class DungeonEntryCard {

    /** Distance d'approche (autour de l'entree) a laquelle la carte apparait. */
    public static final int RANGE = 24;
    /** Position de l'hologramme par donjon et par generation, calculee au premier affichage. */
    private static final Map<String, double[]> SPOT = new java.util.HashMap<>();
    /** Derniere carte montree par joueur — on ne renvoie que lorsque ce qui s'affiche CHANGE. */
    private static final Map<java.util.UUID, String> SHOWN = new java.util.HashMap<>();
    private DungeonEntryCard() {}

    /** Test periodique : pour chaque joueur, le donjon le plus proche dans {@link #RANGE} (sauf s'il est
     *  deja dans une de ses chambres) → message de carte, ou {@code id = -1} si aucun. N'envoie qu'au
     *  changement. */
    public static void tick(MinecraftServer server) {
        var all = NaturalDungeons.all(server);
        for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
            String dim = sp.level().dimension().location().toString();
            NaturalDungeons.Dungeon best = null;
            // Squared distances are compared without a square root; the extra 0.01 lets a dungeon
            // exactly 24 blocks away horizontally (576) still qualify.
            double bd = (double) RANGE * (double) RANGE + 0.01d;
            for (NaturalDungeons.Dungeon dg : all) {
                // Dungeons with no anchor or bounds are skipped, and the dimension is compared as
                // its resource-location string.
                if (dg.anchor == null || dg.bounds == null || !dim.equals(dg.dim)) continue;
                double dy = sp.getY() - dg.anchor.getY();
                // Accepts players from 12 blocks below to 16 blocks above the anchor; outside that
                // band the dungeon is ignored whatever the horizontal distance.
                if (dy < -12 || dy > 16) continue; // fenetre verticale autour de l'entree
                boolean inside = false;
                // Starts at index 1, so standing inside box 0 does not suppress the card; any
                // later box does.
                for (int i = 1; i < dg.boxes.size() && !inside; i++) {
                    inside = dg.boxes.get(i).isInside(sp.blockPosition());
                }
                if (inside) continue; // deja dans une chambre : pas de carte
                // Measures horizontal distance to the anchor block's centre. For example, a player
                // at anchor x+3.5, z+4.5 gives 3² + 4² = 25, well inside 576.
                double ddx = sp.getX() - (dg.anchor.getX() + 0.5);
                double ddz = sp.getZ() - (dg.anchor.getZ() + 0.5);
                double d = ddx * ddx + ddz * ddz;
                // Strict comparison, so on a tie the dungeon listed first by NaturalDungeons.all
                // wins.
                if (d < bd) { bd = d; best = dg; }
            }
            String key = best == null ? "" : best.id + ":" + best.state + ":" + best.generation + ":"
                    + NaturalDungeons.reopenAt(best); // tout changement d'etat, de generation ou de reouverture renvoie la carte
            // The default is the same empty key as "no dungeon", so a player who was never shown a
            // card and has nothing in range is sent nothing.
            String prev = SHOWN.getOrDefault(sp.getUUID(), "");
            if (key.equals(prev)) continue;
            // The key is stored before sending, so the same card is not resent on the next tick.
            SHOWN.put(sp.getUUID(), key);

            // Leaving range sends a bare card with id -1 exactly once, because the empty key is
            // then remembered.
            if (best == null) {
                JsonObject o = new JsonObject();
                o.addProperty("id", -1);
                StoryNet.send(sp, "donjon.entree", o.toString());
                continue;
            }
            StoryNet.send(sp, "donjon.entree", card(server, sp, best).toString());

        }
        // Forgets disconnected players, so a player who rejoins receives the current card again.
        SHOWN.keySet().removeIf(u -> server.getPlayerList().getPlayer(u) == null);
        // Purge des instantanes de butin de plus de 5 min.
        long now = System.currentTimeMillis();
        // v[0] holds the creation time in milliseconds; after the purge, the next card for that
        // key rolls a new preview.
        LOOT.values().removeIf(v -> now - (long) v[0] > 300_000L);
    }

    /**
     * Needs a dungeon with a non-null anchor, which tick guarantees before calling it.
     */
    private static JsonObject card(MinecraftServer server, ServerPlayer sp, NaturalDungeons.Dungeon dg) {
        DungeonTheme th = DungeonTheme.get(server, dg.theme);
        JsonObject o = new JsonObject();
        o.addProperty("id", dg.id);
        double[] ps = SPOT.computeIfAbsent(dg.id + ":" + dg.generation,
                k -> spot(NaturalDungeons.levelOf(server, dg), dg));
        o.addProperty("px", ps[0]);
        o.addProperty("py", ps[1]);
        o.addProperty("pz", ps[2]);
        o.addProperty("face", dg.facing.get2DDataValue());
        // Falls back to the raw theme id when the theme cannot be resolved.
        o.addProperty("nom", th != null ? th.title() : dg.theme);
        if (dg.island != null && !dg.island.isEmpty()) o.addProperty("ile", dg.island);
        boolean open = dg.state.equals("OPEN");
        o.addProperty("ouvert", open);
        long at = NaturalDungeons.reopenAt(dg);
        // -1 when the dungeon is open or has no reopen time; otherwise milliseconds left, clamped
        // at 0. For example, reopenAt = now + 90000 gives 90000.
        o.addProperty("rouvre", open || at <= 0 ? -1 : Math.max(0L, at - System.currentTimeMillis()));
        o.addProperty("niveau", Math.max(1, dg.lvlMax));
        int salles = 0; boolean boss = false;
        // Counts every room except corridors, stairs and the entrance, so boss rooms count as
        // rooms too.
        for (DungeonMap.Room r : dg.map) {
            if (r.kind().equals("boss")) boss = true;
            if (!r.kind().equals("corridor") && !r.kind().equals("stairs") && !r.kind().equals("entrance"))
                salles++;
        }
        if (salles > 0) o.addProperty("salles", salles);
        o.addProperty("boss", boss);
        // Butin : instantane memorise par (donjon, generation, joueur).
        String lk = dg.id + ":" + dg.generation + ":" + sp.getUUID();
        Object[] cached = LOOT.get(lk);
        JsonObject butin;
        // A cache hit reuses the same JsonObject, so the preview stays stable until it is purged
        // or the generation changes.
        if (cached != null) butin = (JsonObject) cached[1];
        else {
            butin = loot(NaturalDungeons.levelOf(server, dg), dg, th, sp);
            LOOT.put(lk, new Object[]{System.currentTimeMillis(), butin});
        }
        o.add("butin", butin);
        return o;
    }

    /** Position de l'hologramme : la premiere place LIBRE (3 blocs de large, 3 de haut) autour de
     *  l'entree, devant puis sur les cotes, et VISIBLE depuis l'exterieur de la porte (cf. {@link #seen}).
     *  Repli : au-dessus du bloc devant l'entree. */
    static double[] spot(net.minecraft.server.level.ServerLevel lv, NaturalDungeons.Dungeon dg) {
        net.minecraft.core.Direction f = dg.facing;
        net.minecraft.core.Direction right = f.getClockWise();
        for (int front : new int[]{2, 3, 1}) for (int side : new int[]{4, 5, 3, 6, 7}) for (int sgn : new int[]{1, -1}) {
            net.minecraft.core.BlockPos base = dg.anchor.relative(right, side * sgn).relative(f, front);
            // Sol : premier bloc solide surmonte d'un bloc sans collision, de l'ancre +1 a l'ancre -4.
            int gy = Integer.MIN_VALUE;
            // Scans from one block above the anchor down to four below. gy becomes the air block
            // resting on the first solid block found.
            for (int y = dg.anchor.getY() + 1; y >= dg.anchor.getY() - 4; y--) {
                net.minecraft.core.BlockPos p = new net.minecraft.core.BlockPos(base.getX(), y, base.getZ());
                if (!lv.getBlockState(p).getCollisionShape(lv, p).isEmpty()
                        && lv.getBlockState(p.above()).getCollisionShape(lv, p.above()).isEmpty()) { gy = y + 1; break; }
            }
            if (gy == Integer.MIN_VALUE) continue;
            boolean free = true;
            // The free area is 3 blocks wide along the sideways axis and 3 high from gy; any block
            // with collision rejects the candidate.
            for (int dx = -1; dx <= 1 && free; dx++) for (int dy = 0; dy < 3 && free; dy++) {
                net.minecraft.core.BlockPos p = base.relative(right, dx).atY(gy + dy);
                if (!lv.getBlockState(p).getCollisionShape(lv, p).isEmpty()) free = false;
            }
            if (!free) continue;
            // The hologram sits 1.95 above the floor block, centred on the column.
            Vec3 c = new Vec3(base.getX() + .5, gy + 1.95, base.getZ() + .5);
            if (seen(lv, dg, c)) return new double[]{c.x, c.y, c.z};
        }
        // Fallback when no candidate is both free and visible: 6.8 blocks above the anchor's
        // height, one block in front of it.
        net.minecraft.core.BlockPos above = dg.anchor.relative(f, 1);
        return new double[]{above.getX() + .5, above.getY() + 6.8, above.getZ() + .5};
    }

    /** Ligne de vue vers le spot, depuis hauteur d'yeux 4 blocs devant la porte. */
    private static boolean seen(net.minecraft.server.level.ServerLevel lv, NaturalDungeons.Dungeon dg, Vec3 c) {
        // The viewpoint is 4 blocks out from the anchor along its facing, at anchor height + 1.6.
        net.minecraft.core.BlockPos e = dg.anchor.relative(dg.facing, 4);
        Vec3 eye = new Vec3(e.getX() + .5, dg.anchor.getY() + 1.6, e.getZ() + .5);
        BlockHitResult hit = lv.clip(new ClipContext(eye, c, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, net.minecraft.world.phys.shapes.CollisionContext.empty()));
        // A hit within 0.8 of the target still counts as visible, so a block touching the spot
        // does not reject it.
        return hit.getType() == HitResult.Type.MISS || hit.getLocation().distanceTo(c) < 0.8;
    }

    /** Butin en avant-premiere, tables remplacables par le theme : epique, provisions des coffres (sautees
     *  quand l'admin remplace le butin — cf.
     *  {@link com.dornetor.mod.server.survie.SurvieDungeons.Settings#lootMode}), tonneaux, puis liste admin. */
    private static JsonObject loot(net.minecraft.server.level.ServerLevel lv, NaturalDungeons.Dungeon dg,
                                   DungeonTheme th, ServerPlayer sp) {
        DungeonTheme.Settings cfg = th != null && th.extra() != null ? th.extra().settings() : null;
        var admin = com.dornetor.mod.server.survie.SurvieDungeons.settings(dg.id);
        // The chest table is rolled only when the admin list is empty or its mode is "add".
        boolean tables = admin.loot().isEmpty() || admin.lootMode().equals("add");
        ResourceKey<net.minecraft.world.level.storage.loot.LootTable> epic =
                cfg != null && !cfg.epic().isEmpty() ? NaturalDungeons.lootKey(cfg.epic(), Butin.DONJON_EPIQUE) : Butin.DONJON_EPIQUE;
        ResourceKey<net.minecraft.world.level.storage.loot.LootTable> chest =
                cfg != null && !cfg.chest().isEmpty() ? NaturalDungeons.lootKey(cfg.chest(), Butin.DONJON_PROVISIONS) : Butin.DONJON_PROVISIONS;
        JsonObject out = new JsonObject();
        // 80 rolls each; the epic preview keeps at most 12 distinct items, the chest and barrel
        // previews at most 30.
        out.add("epique", snbt(lv, roll(lv, epic, sp, dg.anchor, 80, 12)));
        if (tables) out.add("coffres", snbt(lv, roll(lv, chest, sp, dg.anchor, 80, 30)));
        // Tonneaux : table du theme, ou table par defaut s'il n'en fournit pas.
        if (th != null && th.extra() != null) {
            String bt = cfg != null && cfg.barrel() != null && !cfg.barrel().isEmpty()
                    ? cfg.barrel() : "foxdeathmod:chests/dungeon_barrel";
            out.add("tonneaux", snbt(lv, roll(lv, NaturalDungeons.lootKey(bt, Butin.DONJON_PROVISIONS),
                    sp, dg.anchor, 80, 30)));
        }
        List<ItemStack> extra = new ArrayList<>();
        // Unresolvable admin item ids are dropped, and every admin item is shown as a single item.
        for (var e : admin.loot()) {
            net.minecraft.world.item.Item item = net.minecraft.core.registries.BuiltInRegistries.ITEM
                    .getOptional(net.minecraft.resources.ResourceLocation.tryParse(e.item())).orElse(null);
            if (item != null) extra.add(new ItemStack(item));
        }
        if (!extra.isEmpty()) out.add("admin", snbt(lv, extra));
        return out;
    }

    /** Echantillon de butin d'une table : {@code n} tirages dedupliques (item + nom), plus petites piles
     *  d'abord, au plus {@code max}. */
    private static List<ItemStack> roll(net.minecraft.server.level.ServerLevel lv,
                                ResourceKey<net.minecraft.world.level.storage.loot.LootTable> key,
                                ServerPlayer sp, net.minecraft.core.BlockPos at, int n, int max) {
        var lt = lv.getServer().reloadableRegistries().getLootTable(key);
        Map<String, ItemStack> seen = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            // Builds fresh parameters for every roll, using the CHEST parameter set, the anchor's
            // block centre as origin, and the player as entity and luck source.
            var params = new net.minecraft.world.level.storage.loot.LootParams.Builder(lv)
                    .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.ORIGIN,
                            Vec3.atCenterOf(at))
                    .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.THIS_ENTITY, sp)
                    .withLuck(sp.getLuck())
                    .create(net.minecraft.world.level.storage.loot.parameters.LootContextParamSets.CHEST);
            try {
                for (ItemStack s : lt.getRandomItems(params)) {
                    if (s.isEmpty()) continue;
                    // The dedupe key is registry id plus display name, so renamed copies of an
                    // item are listed separately; the count is forced to 1.
                    seen.putIfAbsent(net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(s.getItem()) + "|"
                            + s.getHoverName().getString(), s.copyWithCount(1));
                }
            } catch (Exception ignored) {}
        }
        List<ItemStack> list = new ArrayList<>(seen.values());
        // Sorts ascending by maximum stack size, e.g. a sword (1) before ender pearls (16) before
        // bread (64); the sort is stable, so ties keep first-rolled order.
        list.sort(Comparator.comparingInt(ItemStack::getMaxStackSize));
        // Returns a subList view of the sorted list when trimming.
        return list.size() > max ? list.subList(0, max) : list;
    }

    /**
     * Serialises each stack to its NBT string; a stack that fails to save is left out rather than
     * failing the whole array.
     */
    private static JsonArray snbt(net.minecraft.server.level.ServerLevel lv, List<ItemStack> stacks) {
        JsonArray a = new JsonArray();
        for (ItemStack s : stacks) {
            try { a.add(s.save(lv.registryAccess()).toString()); } catch (Exception ignored) {}
        }
        return a;
    }

    /** Instantanes de butin memorises : {@code cle -> {horodatage, carte}}, purges par {@link #tick}
     *  apres 5 min. */
    private static final Map<String, Object[]> LOOT = new java.util.HashMap<>();
}
