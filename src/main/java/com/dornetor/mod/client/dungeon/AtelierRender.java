/*
 * While an operator (permission level 2) holds the dungeon wand in the main hand, this code keeps
 * a client-side picture of the nearby room and draws it in the world and on the HUD, and it
 * previews what the next right click would target. onTick rescans about twice a second and stores
 * the results in the static fields room, corners, lone and autoDoor. onRender reads those fields
 * each frame, batches lines and faces in two custom render types and draws text labels separately,
 * while onGui draws the current tool and the tool list. onScroll switches tool with Shift plus the
 * wheel, sends the choice to the server and records it in pending, so that curMode shows it until
 * the held item agrees.
 */
package com.dornetor.mod.client.dungeon;

import com.dornetor.mod.FoxBlocks;
import com.dornetor.mod.FoxItems;
import com.dornetor.mod.client.kit.Kit;
import com.dornetor.mod.dungeon.atelier.Atelier;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;
import java.util.OptionalDouble;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/** Atelier du constructeur, dessiné en temps réel dans le monde si la baguette est en main :
 *  boîte de la pièce (blanc✓/rouge✗), cadres de portes/trappes, chips des coffres/monstres,
 *  verdict en clair, et — en visant un bloc — ce que le clic droit y ferait. */
@EventBusSubscriber(modid = "foxdeathmod", value = Dist.CLIENT)
public final class AtelierRender {
    private AtelierRender() {}

    /**
     * Last analysed room, or null when the wand is not held or no candidate box was found.
     * onRender copies it into a local so that one frame uses a single reference throughout.
     */
    private static Atelier.Room room;
    /**
     * Corner positions returned by Atelier.corners within a radius of 48 around the player. The
     * reset uses empty immutable lists rather than null, so onRender can iterate corners and lone
     * without null checks.
     */
    private static List<BlockPos> corners = List.of();
    /**
     * Subset returned by Atelier.orphans; each is drawn as an orange box labelled "Coin seul", and
     * the corner preview pairs with the nearest one.
     */
    private static List<BlockPos> lone = List.of();
    /**
     * Outward opening from Atelier.surfaceFor. It is computed only in the "entree" category when
     * the room has exactly one door, and it stays null in every other case.
     */
    private static Atelier.DoorSpot autoDoor;
    /**
     * Counts client ticks while the wand is held. After it wraps past Integer.MAX_VALUE, ++tick %
     * 10 is negative but equals zero only on multiples of ten, so the scan cadence still holds.
     */
    private static int tick;
    /** Outil demandé au serveur — affiché en attendant qu'il le confirme
     *  (évite que l'affichage « rebondisse » sur l'ancien outil). */
    private static String pending;
    /**
     * Wall-clock milliseconds when pending was set; curMode honours pending for 1500 ms after
     * this.
     */
    private static long pendingAt;

    /** Couleur HUD/monde d'un outil. */
    static int color(String mode) {
        return switch (mode) {
            case "porte" -> 0x6EE678;
            case "coin" -> 0x78C8FF;
            case "trappe" -> 0x46D2B4;
            case "coffre" -> 0xF0BE46;
            case "tonneau" -> 0xC08A4C;
            case "minerai" -> 0x96C8DC;
            case "monstre" -> 0xEB5046;
            case "elite" -> 0xBE6EFF;
            case "boss" -> 0xFF465A;
            case "arene" -> 0xFF7840;
            case "interrupteur" -> 0x82EB5F;
            case "recompense" -> 0xE878FF;
            case "piege" -> 0xFF5A40;
            case "mur" -> 0xCDB991;
            // Catégories de « Enregistrer dans… ».
            case "e_entree" -> 0x8CD05A;
            case "e_salle" -> 0xE8E8E8;
            case "e_boss" -> 0xE86A5A;
            case "e_couloir" -> 0xB8C4FF;
            case "e_tresor" -> 0xF5BF7A;
            case "e_porte" -> 0x6EE678;
            case "e_prefab" -> 0xD9C9A0;
            default -> 0xF5BF7A;
        };
    }

    /** Icône de l'outil, pour le HUD. */
    static ItemStack icon(String mode) {
        return switch (mode) {
            case "e_entree" -> new ItemStack(Items.MOSSY_STONE_BRICK_STAIRS);
            case "e_salle" -> new ItemStack(Items.CHISELED_STONE_BRICKS);
            case "e_boss" -> new ItemStack(Items.WITHER_SKELETON_SKULL);
            case "e_couloir" -> new ItemStack(Items.LANTERN);
            case "e_tresor" -> new ItemStack(Items.GOLD_BLOCK);
            case "e_porte" -> new ItemStack(Items.IRON_DOOR);
            case "e_prefab" -> new ItemStack(Items.BONE_BLOCK);
            case "minerai" -> new ItemStack(Items.IRON_ORE);
            default -> new ItemStack(Atelier.markerFor(mode).asItem());
        };
    }

    /**
     * The null checks on player and level come first, so every handler that passes this guard can
     * dereference mc.player and mc.level.
     */
    private static boolean holding() {
        var mc = Minecraft.getInstance();
        return mc.player != null && mc.level != null && mc.player.hasPermissions(2)
                && mc.player.getMainHandItem().is(FoxItems.DUNGEON_WAND.get());
    }

    /**
     * When the wand is not held, all scan state is cleared. Because room becomes null, the first
     * tick after picking the wand up again scans at once instead of waiting for the ten-tick
     * cadence.
     */
    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        if (!holding()) {
            room = null;
            corners = List.of();
            lone = List.of();
            autoDoor = null;
            return;
        }
        // A scan runs every tenth tick, which is twice a second at 20 ticks per second. It runs on
        // every tick while room is null, so a failed lookup retries immediately.
        if (++tick % 10 != 0 && room != null) return; // scan léger ~2x/s
        var mc = Minecraft.getInstance();
        BlockPos at = mc.player.blockPosition();
        corners = Atelier.corners(mc.level, at, 48);
        lone = Atelier.orphans(mc.level, corners);
        // Atelier.boxAt selects a box from the found corners for the player's block; when it
        // returns null, the loop below picks one instead.
        BoundingBox b = Atelier.boxAt(mc.level, corners, at);
        // Boxes with any span under 5 are skipped. The score is the squared centre distance plus
        // the X×Z footprint, so smaller rooms win at similar distances. For example, a 6×6 box
        // whose centre is 10 blocks away scores 100 + 36 = 136, while a 20×20 box 5 blocks away
        // scores 25 + 400 = 425, so the farther but smaller box wins.
        if (b == null) { // hors de toute pièce : prendre la plus proche du voisinage (au moins 5 de côté)
            double best = Double.MAX_VALUE;
            for (BoundingBox c : Atelier.boxes(mc.level, corners)) {
                if (c.getXSpan() < 5 || c.getZSpan() < 5 || c.getYSpan() < 5) continue;
                double d = c.getCenter().distSqr(at) + (double) c.getXSpan() * c.getZSpan();
                if (d < best) { best = d; b = c; }
            }
        }
        // Analysis runs only on the chosen box, so room is null whenever neither boxAt nor the
        // fallback found one.
        room = b == null ? null : Atelier.analyse(mc.level, b);
        // En mode « entrée » avec une seule porte, l'ouverture vers le dehors est cherchée automatiquement.
        String cat = Atelier.catOf(curMode(mc.player.getMainHandItem()));
        autoDoor = room != null && "entree".equals(cat) && room.doors().size() == 1
                ? Atelier.surfaceFor(mc.level, room) : null;
    }

    // ---- rendu batché : un tampon pour les lignes, un pour les faces, le texte à part. ----

    /** Types maison : lignes visibles à travers les murs et faces translucides. */
    private static final class Types extends RenderType {
        private Types(String n, VertexFormat f, VertexFormat.Mode m, int s, boolean a, boolean b,
                      Runnable r, Runnable rr) { super(n, f, m, s, a, b, r, rr); }

        /**
         * With no depth test and a colour-only write mask, outlines show through walls without
         * hiding anything behind them. The format carries a normal because the lines shader uses
         * it as the segment direction, which line() supplies as a unit vector.
         */
        static final RenderType LINES = create("dornetor_atelier_lines", DefaultVertexFormat.POSITION_COLOR_NORMAL,
                VertexFormat.Mode.LINES, 8192, false, false,
                RenderType.CompositeState.builder()
                        .setShaderState(RENDERTYPE_LINES_SHADER)
                        .setLineState(new LineStateShard(OptionalDouble.of(2.5)))
                        .setLayeringState(VIEW_OFFSET_Z_LAYERING)
                        .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                        .setDepthTestState(NO_DEPTH_TEST)
                        .setWriteMaskState(COLOR_WRITE)
                        .setCullState(NO_CULL)
                        .createCompositeState(false));

        /**
         * Unlike the lines, faces are depth-tested with LEQUAL, so blocks in front of them hide
         * them. They still write no depth, so they never hide each other. Culling is off so the
         * faces show from inside the box.
         */
        static final RenderType QUADS = create("dornetor_atelier_quads",
                DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 8192, false, true,
                RenderType.CompositeState.builder()
                        .setShaderState(POSITION_COLOR_SHADER)
                        .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                        .setCullState(NO_CULL)
                        .setDepthTestState(LEQUAL_DEPTH_TEST)
                        .setWriteMaskState(COLOR_WRITE)
                        .setLayeringState(VIEW_OFFSET_Z_LAYERING)
                        .createCompositeState(false));
    }

    /**
     * Runs only at the AFTER_PARTICLES stage. It draws the room overlay, then the lone corners,
     * then the crosshair preview, and flushes each group's batches before its labels so that text
     * lands on top of the geometry.
     */
    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || !holding()) return;
        var mc = Minecraft.getInstance();
        Camera cam = event.getCamera();
        Vec3 c = cam.getPosition();
        PoseStack ps = event.getPoseStack();
        MultiBufferSource.BufferSource buf = mc.renderBuffers().bufferSource();
        String mode = curMode(mc.player.getMainHandItem());

        // Clignotement lent : la zone de pose attire l'œil sans agresser.
        float pulse = 0.75F + 0.25F * (float) Math.sin(System.currentTimeMillis() / 220.0);

        ps.pushPose();
        // Undoing the camera position here lets every later vertex be given in world coordinates.
        ps.translate(-c.x, -c.y, -c.z); // coordonnées monde

        var r = room;
        if (r != null) {
            BoundingBox b = r.box();
            // Problèmes qui empêchent d'enregistrer la pièce dans la catégorie choisie.
            String cat = Atelier.catOf(mode);
            // Copied into a mutable list so the entrance problem can be put first; only the first
            // entry is shown as the verdict.
            List<String> pbs = new java.util.ArrayList<>(Atelier.problemsFor(r, cat));
            if ("entree".equals(cat) && r.doors().size() == 1 && autoDoor == null)
                pbs.add(0, "entrée : ouverture vers le dehors introuvable · "
                        + "marque de blocs Porte la porte de ta façade (même au milieu de la boîte), "
                        + "ou perce un trou dans un mur de la boîte");
            // An empty problem list is what makes the box white and switches the banner to the
            // "Prête" message.
            boolean ok = pbs.isEmpty();
            int col = ok ? 0xFFFFFF : 0xFF5544; // blanc = enregistrable, rouge = non
            VertexConsumer ln = buf.getBuffer(Types.LINES);
            // BoundingBox maxima are inclusive, so 1 is added to cover the last block; with minX 0
            // and maxX 9 the outline is 10 blocks wide. The outline pulses only once a category is
            // chosen and otherwise stays at alpha 0.7.
            box(ln, ps.last(), b.minX(), b.minY(), b.minZ(), b.maxX() + 1, b.maxY() + 1, b.maxZ() + 1,
                    col, cat != null ? pulse : 0.7F);

            // Portes, murs fragiles et seuils ; en mode « porte » avec un passage trouvé,
            // on dessine le passage à la place.
            boolean design = "porte".equals(cat) && r.passage() != null;
            if (design) {
                var pa = r.passage();
                // With axis 'z', the passage is w wide in X starting a0 after minX and runs
                // through the whole Z depth; otherwise the roles swap. For example, with minX 10,
                // a0 3, w 2 and axis 'z', it covers x 13 to 15 and z minZ to maxZ+1.
                double x0 = pa.axis() == 'z' ? b.minX() + pa.a0() : b.minX();
                double z0 = pa.axis() == 'z' ? b.minZ() : b.minZ() + pa.a0();
                double x1 = pa.axis() == 'z' ? x0 + pa.w() : b.maxX() + 1;
                double z1 = pa.axis() == 'z' ? b.maxZ() + 1 : z0 + pa.w();
                double y0 = b.minY() + pa.y0(), y1 = y0 + pa.h();
                quadsBox(buf.getBuffer(Types.QUADS), ps.last(), x0, y0, z0, x1, y1, z1,
                        pa.full() ? 0x6EE678 : 0xFF5544, 0.25F);
            } else {
                for (Atelier.DoorSpot d : r.doors())
                    door(buf, ps, d.pos(), d.side(), d.w(), d.h(), 0x6EE678, 0.30F, 0.9F);
            }
            // Secret walls use the same tan as the "mur" tool, with a lighter fill than doors.
            if (!design) for (Atelier.DoorSpot d : r.secrets())
                door(buf, ps, d.pos(), d.side(), d.w(), d.h(), 0xCDB991, 0.22F, 0.9F);
            // Thresholds are green in the "entree" category or with no category, and red in every
            // other category.
            if (!design) for (Atelier.Seuil s : r.seuils())
                for (BlockPos sc : s.cells())
                    cube(buf, ps, sc, "entree".equals(cat) || cat == null ? 0x6EE678 : 0xFF3322, 0.30F, 1.0F);
            // « Dehors » en bleu clair : l'ouverture trouvée automatiquement.
            Atelier.DoorSpot au = autoDoor;
            if (au != null && !design) door(buf, ps, au.pos(), au.side(), au.w(), au.h(), 0x7FD3FF, 0.22F, 0.9F);
            // Coffres et tonneaux.
            for (BlockPos ch : r.chests()) cube(buf, ps, ch, 0xF0BE46, 0.18F, 0.9F);
            for (BlockPos ch : r.barrels()) cube(buf, ps, ch, 0xC08A4C, 0.18F, 0.9F);
            // Repères de monstres et d'événements, puis les portes refusées.
            for (int[] m : r.mobs()) cube(buf, ps, new BlockPos(m[0], m[1], m[2]), markColor(m[3]), 0.18F, 0.9F);
            for (int[] ev : r.events()) cube(buf, ps, new BlockPos(ev[0], ev[1], ev[2]), evColor(ev[3]), 0.18F, 0.9F);
            // Refused doors get a pulsing fill so they stand out among the steady chips.
            for (Atelier.Bad bd : r.bad()) cube(buf, ps, bd.pos(), 0xFF3322, 0.35F * pulse, 1.0F);
            // Faces are ended before lines so the outlines draw over the translucent fill, and all
            // geometry is flushed before any label.
            buf.endBatch(Types.QUADS);
            buf.endBatch(Types.LINES);

            // Étiquettes.
            var f = mc.font;
            // Le « coffre épique » est celui le plus proche du centre du sol de la salle.
            BlockPos epic = null;
            if ("tresor".equals(cat)) {
                // Floor midpoint by integer division, so minX 10 and maxX 19 give 14. Because the
                // comparison is strict, the first of several equally close chests stays the epic
                // one.
                BlockPos mid = new BlockPos((b.minX() + b.maxX()) / 2, b.minY(), (b.minZ() + b.maxZ()) / 2);
                for (BlockPos ch : r.chests())
                    if (epic == null || ch.distSqr(mid) < epic.distSqr(mid)) epic = ch;
            }
            // Chest labels sit 1.35 above the block's base, just over its top.
            for (BlockPos ch : r.chests())
                label(ps, buf, cam, ch.getX() + 0.5, ch.getY() + 1.35, ch.getZ() + 0.5,
                        ch.equals(epic) ? "Coffre épique" : "Coffre", ch.equals(epic) ? 0xC78CFF : 0xF0BE46);
            for (BlockPos ch : r.barrels())
                label(ps, buf, cam, ch.getX() + 0.5, ch.getY() + 1.35, ch.getZ() + 0.5, "Tonneau", 0xC08A4C);
            if (!design) for (Atelier.DoorSpot d : r.doors())
                label(ps, buf, cam, d.pos().getX() + 0.5, d.pos().getY() + d.h() + 0.4, d.pos().getZ() + 0.5,
                        "Porte " + d.w() + " × " + d.h(), 0x6EE678);
            if (au != null && !design) label(ps, buf, cam, au.pos().getX() + 0.5,
                    au.pos().getY() + au.h() + 0.4, au.pos().getZ() + 0.5,
                    "Dehors " + au.w() + " × " + au.h() + " (trouvé tout seul)", 0x7FD3FF);
            for (int[] m : r.mobs())
                label(ps, buf, cam, m[0] + 0.5, m[1] + 1.35, m[2] + 0.5,
                        m[3] == 0 ? "Monstre" : m[3] == 1 ? "Élite" : m[3] == 2 ? "Boss" : "Minerai", markColor(m[3]));
            for (int[] ev : r.events())
                label(ps, buf, cam, ev[0] + 0.5, ev[1] + 1.35, ev[2] + 0.5, evName(ev[3]), evColor(ev[3]));
            // Bandeau au-dessus de la pièce : taille et sorties, puis le verdict en dessous.
            double tx = (b.minX() + b.maxX() + 1) / 2.0, tz = (b.minZ() + b.maxZ() + 1) / 2.0;
            double ty = b.maxY() + 1.3;
            String what = design ? "passage " + r.passage().w() + " × " + r.passage().h()
                    : r.doors().size() + " porte" + (r.doors().size() > 1 ? "s" : "")
                    + (au != null ? " + dehors" : "");
            String ready = cat != null
                    ? "Prête : clic droit sur le sol de la pièce pour la ranger dans « " + PiecesScreen.catLabel(cat) + " »"
                    : "Prête : choisis « Enregistrer dans… » au menu (Maj + clic gauche)";
            // Only the first problem is shown, wrapped to 220 font pixels.
            List<String> msg = wrap(ok ? ready : pbs.get(0), 220);
            // The header goes on line -n and the n verdict lines on -(n-1) to 0; with two verdict
            // lines that gives -2, -1 and 0. Passing false makes the banner scale with distance
            // and lets walls hide it.
            label(ps, buf, cam, tx, ty, tz,
                    b.getXSpan() + " × " + b.getYSpan() + " × " + b.getZSpan() + " · " + what, 0xFFFFFF, -msg.size(), false);
            for (int i = 0; i < msg.size(); i++)
                label(ps, buf, cam, tx, ty, tz, msg.get(i), ok ? 0x6EE678 : 0xFF6655, i - msg.size() + 1, false);
            // Portes refusées, avec la raison (sauf en modes « porte » et « prefab »).
            if (!"porte".equals(cat) && !"prefab".equals(cat)) for (Atelier.Bad bd : r.bad()) {
                label(ps, buf, cam, bd.pos().getX() + 0.5, bd.pos().getY() + 1.6, bd.pos().getZ() + 0.5,
                        "Porte refusée", 0xFF5544, -1);
                List<String> why = wrap(bd.why(), 180);
                for (int i = 0; i < why.size(); i++)
                    label(ps, buf, cam, bd.pos().getX() + 0.5, bd.pos().getY() + 1.6, bd.pos().getZ() + 0.5,
                            why.get(i), 0xFF9988, i);
            }
        }

        // Coins sans coin opposé.
        if (!lone.isEmpty()) {
            // Each box is 0.03 larger than the block on every side so its edges do not coincide
            // with the block faces.
            VertexConsumer ln = buf.getBuffer(Types.LINES);
            for (BlockPos k : lone)
                box(ln, ps.last(), k.getX() - 0.03F, k.getY() - 0.03F, k.getZ() - 0.03F,
                        k.getX() + 1.03F, k.getY() + 1.03F, k.getZ() + 1.03F, 0xFFA040, pulse);
            // Lines are flushed before the labels, which end the whole buffer source anyway.
            buf.endBatch(Types.LINES);
            for (BlockPos k : lone)
                label(ps, buf, cam, k.getX() + 0.5, k.getY() + 1.5, k.getZ() + 0.5,
                        "Coin seul : pose ou clique le coin opposé", 0xFFA040);
        }

        // Viseur : ce que le clic droit va faire, AVANT de le faire.
        HitResult hr = mc.hitResult;
        // Only block hits get a preview, and the switch draws nothing for tools it does not list.
        if (hr instanceof BlockHitResult bh && hr.getType() == HitResult.Type.BLOCK) {
            BlockPos t = bh.getBlockPos();
            Direction face = bh.getDirection();
            VertexConsumer ln = buf.getBuffer(Types.LINES);
            switch (mode) {
                case "coin" -> {
                    // While sneaking, unless the aimed block is already a corner block, the
                    // preview moves to the neighbouring block on the hit face.
                    if (mc.player.isShiftKeyDown() && !mc.level.getBlockState(t).is(FoxBlocks.DONJON_COIN.get()))
                        t = t.relative(face);
                    box(ln, ps.last(), t.getX(), t.getY(), t.getZ(), t.getX() + 1, t.getY() + 1, t.getZ() + 1,
                            0x78C8FF, pulse);
                    // Qu'est-ce qui se formerait si on posait ici ?
                    BlockPos other = null;
                    double best = Double.MAX_VALUE;
                    for (BlockPos k : lone) {
                        if (k.equals(t)) continue;
                        double d = k.distSqr(t);
                        if (d < best && d < 110 * 110) { best = d; other = k; }
                    }
                    // Fallback when no lone corner is near. If t carries a pair number above zero,
                    // the last corner in the list with the same number wins, because the loop does
                    // not break.
                    int k0 = Atelier.pair(mc.level, t);
                    if (other == null && k0 > 0) // sinon, le coin apparié par numéro
                        for (BlockPos k : corners)
                            if (!k.equals(t) && Atelier.pair(mc.level, k) == k0) other = k;
                    if (other != null) {
                        // fromCorners accepts its two corners in any order, and the size label
                        // below uses the spans of the resulting box.
                        BoundingBox g = BoundingBox.fromCorners(other, t);
                        box(ln, ps.last(), g.minX(), g.minY(), g.minZ(), g.maxX() + 1, g.maxY() + 1, g.maxZ() + 1,
                                0x78C8FF, 0.55F * pulse);
                        buf.endBatch(Types.LINES); // les lignes d'abord, l'étiquette ensuite
                        label(ps, buf, cam, (g.minX() + g.maxX() + 1) / 2.0, g.maxY() + 1.4, (g.minZ() + g.maxZ() + 1) / 2.0,
                                g.getXSpan() + " × " + g.getYSpan() + " × " + g.getZSpan(), 0x78C8FF);
                    }
                }
                case "porte" -> {
                    // The door target is green when there is no room or when sideOf finds a side
                    // of the room box for it. When doorTarget returns null, the aimed block gets a
                    // red outline.
                    BlockPos at = Atelier.doorTarget(mc.level, t, face, r != null ? r.box() : null);
                    boolean ok = at != null && (r == null || Atelier.sideOf(r.box(), at) != null);
                    if (at != null) cube(buf, ps, at, ok ? 0x6EE678 : 0xFF5544, 0.30F * pulse, pulse);
                    else box(ln, ps.last(), t.getX(), t.getY(), t.getZ(), t.getX() + 1, t.getY() + 1, t.getZ() + 1,
                            0xFF5544, pulse);
                }
                case "trappe" -> {
                    // A trap needs a room and a trapSide result; outside any room the preview is
                    // always red.
                    boolean ok = r != null && Atelier.trapSide(r.box(), t) != null;
                    cube(buf, ps, t, ok ? 0x46D2B4 : 0xFF5544, 0.30F * pulse, pulse);
                }
                // Placement tools preview the neighbouring block on the hit face, tinted with the
                // tool's own colour.
                case "coffre", "tonneau", "monstre", "elite", "boss", "minerai" -> {
                    BlockPos at = t.relative(face);
                    cube(buf, ps, at, color(mode), 0.30F * pulse, pulse);
                }
            }
            buf.endBatch(Types.QUADS);
            buf.endBatch(Types.LINES);
        }

        // Pops the camera translation, then flushes anything still pending in the shared buffer
        // source.
        ps.popPose();
        buf.endBatch(); // tout ce qui reste en attente
    }

    /** Une porte = un cadre plein + son contour, sur la face du mur. */
    private static void door(MultiBufferSource.BufferSource buf, PoseStack ps,
                             BlockPos p, Direction side, int w, int h, int rgb, float fillA, float lineA) {
        // A side on the Y axis means a trap, which is centred on p with w along X and h along Z.
        // It always uses the trap teal and ignores rgb. Because w / 2 is integer division, w = 3
        // gives x0 = p.x − 1 and covers three blocks.
        if (side.getAxis() == Direction.Axis.Y) { // trappe : w × h, à plat
            double x0 = p.getX() - w / 2, z0 = p.getZ() - h / 2;
            quadsBox(buf.getBuffer(Types.QUADS), ps.last(), x0, p.getY() - 0.01, z0, x0 + w, p.getY() + 1.01, z0 + h, 0x46D2B4, fillA);
            box(buf.getBuffer(Types.LINES), ps.last(), (float) x0, p.getY() - 0.01F, (float) z0, (float) (x0 + w), p.getY() + 1.01F, (float) (z0 + h), 0x46D2B4, lineA);
            return;
        }
        boolean zWall = side.getAxis() == Direction.Axis.Z;
        // Centres the frame on p along the wall. With w = 3, a0 is −1 and the frame spans p−1 to
        // p+2. With w = 2, a0 is also −1, so even widths extend toward the negative side. On the
        // wall's normal axis, the frame is 1.02 thick.
        int a0 = -(w / 2); // cadre un peu plus épais que le bloc, pour rester visible
        double x0 = zWall ? p.getX() + a0 : p.getX() - 0.01;
        double x1 = zWall ? p.getX() + a0 + w : p.getX() + 1.01;
        double z0 = zWall ? p.getZ() - 0.01 : p.getZ() + a0;
        double z1 = zWall ? p.getZ() + 1.01 : p.getZ() + a0 + w;
        double y0 = p.getY();
        double y1 = p.getY() + h;
        // Faces pleines (QUADS) + contour (LINES).
        VertexConsumer q = buf.getBuffer(Types.QUADS);
        quadsBox(q, ps.last(), x0, y0, z0, x1, y1, z1, rgb, fillA);
        VertexConsumer ln = buf.getBuffer(Types.LINES);
        box(ln, ps.last(), (float) x0, (float) y0, (float) z0, (float) x1, (float) y1, (float) z1, rgb, lineA);
    }

    /** Un bloc = une chip (le bloc lui-même, un peu réduit) + son contour. */
    private static void cube(MultiBufferSource.BufferSource buf, PoseStack ps,
                             BlockPos p, int rgb, float fillA, float lineA) {
        // The fill is inset by 0.06 on every side, so it sits inside both the full-block outline
        // and the block's own faces.
        double i = 0.06;
        VertexConsumer q = buf.getBuffer(Types.QUADS);
        quadsBox(q, ps.last(), p.getX() + i, p.getY() + i, p.getZ() + i,
                p.getX() + 1 - i, p.getY() + 1 - i, p.getZ() + 1 - i, rgb, fillA);
        VertexConsumer ln = buf.getBuffer(Types.LINES);
        box(ln, ps.last(), p.getX(), p.getY(), p.getZ(), p.getX() + 1, p.getY() + 1, p.getZ() + 1, rgb, lineA);
    }

    /** Les six faces d'une boîte, en QUADS. */
    private static void quadsBox(VertexConsumer q, PoseStack.Pose pose,
                                 double x0, double y0, double z0, double x1, double y1, double z1,
                                 int rgb, float alpha) {
        // Unpacks the 0xRRGGBB channels into the 0–1 floats that setColor takes.
        float rr = (rgb >> 16 & 255) / 255f, gg = (rgb >> 8 & 255) / 255f, bb = (rgb & 255) / 255f;
        // Each row holds the four corners of one face as x, y, z triples, which matches the four
        // vertices per quad that QUADS mode expects.
        float[][] faces = {
                {(float) x0, (float) y0, (float) z0, (float) x1, (float) y0, (float) z0, (float) x1, (float) y1, (float) z0, (float) x0, (float) y1, (float) z0}, // -Z
                {(float) x0, (float) y0, (float) z1, (float) x1, (float) y0, (float) z1, (float) x1, (float) y1, (float) z1, (float) x0, (float) y1, (float) z1}, // +Z
                {(float) x0, (float) y0, (float) z0, (float) x0, (float) y0, (float) z1, (float) x0, (float) y1, (float) z1, (float) x0, (float) y1, (float) z0}, // -X
                {(float) x1, (float) y0, (float) z0, (float) x1, (float) y0, (float) z1, (float) x1, (float) y1, (float) z1, (float) x1, (float) y1, (float) z0}, // +X
                {(float) x0, (float) y0, (float) z0, (float) x1, (float) y0, (float) z0, (float) x1, (float) y0, (float) z1, (float) x0, (float) y0, (float) z1}, // -Y
                {(float) x0, (float) y1, (float) z0, (float) x1, (float) y1, (float) z0, (float) x1, (float) y1, (float) z1, (float) x0, (float) y1, (float) z1}, // +Y
        };
        // Emits 6 faces × 4 vertices = 24 vertices per box.
        for (float[] v : faces) {
            for (int k = 0; k < 12; k += 3)
                q.addVertex(pose, v[k], v[k + 1], v[k + 2]).setColor(rr, gg, bb, alpha);
        }
    }

    /**
     * Emits the 12 edges as four along X, four along Y and four along Z. Each edge is two LINES
     * vertices.
     */
    private static void box(VertexConsumer vc, PoseStack.Pose pose,
                            float x0, float y0, float z0, float x1, float y1, float z1, int rgb, float alpha) {
        float rr = (rgb >> 16 & 255) / 255f, gg = (rgb >> 8 & 255) / 255f, bb = (rgb & 255) / 255f;
        // 12 arêtes
        line(vc, pose, x0, y0, z0, x1, y0, z0, rr, gg, bb, alpha);
        line(vc, pose, x0, y1, z0, x1, y1, z0, rr, gg, bb, alpha);
        line(vc, pose, x0, y0, z1, x1, y0, z1, rr, gg, bb, alpha);
        line(vc, pose, x0, y1, z1, x1, y1, z1, rr, gg, bb, alpha);
        line(vc, pose, x0, y0, z0, x0, y1, z0, rr, gg, bb, alpha);
        line(vc, pose, x1, y0, z0, x1, y1, z0, rr, gg, bb, alpha);
        line(vc, pose, x0, y0, z1, x0, y1, z1, rr, gg, bb, alpha);
        line(vc, pose, x1, y0, z1, x1, y1, z1, rr, gg, bb, alpha);
        line(vc, pose, x0, y0, z0, x0, y0, z1, rr, gg, bb, alpha);
        line(vc, pose, x1, y0, z0, x1, y0, z1, rr, gg, bb, alpha);
        line(vc, pose, x0, y1, z0, x0, y1, z1, rr, gg, bb, alpha);
        line(vc, pose, x1, y1, z0, x1, y1, z1, rr, gg, bb, alpha);
    }

    private static void line(VertexConsumer vc, PoseStack.Pose pose,
                             float x0, float y0, float z0, float x1, float y1, float z1,
                             float r, float g, float b, float alpha) {
        // Zero-length edges, which occur when a box is flat on an axis, are dropped because
        // normalising them would divide by zero.
        float dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (len < 1e-4f) return;
        dx /= len; dy /= len; dz /= len;
        // The same unit direction is written as the normal of both endpoints, which the lines
        // shader uses to widen the segment on screen.
        vc.addVertex(pose, x0, y0, z0).setColor(r, g, b, alpha).setNormal(pose, dx, dy, dz);
        vc.addVertex(pose, x1, y1, z1).setColor(r, g, b, alpha).setNormal(pose, dx, dy, dz);
    }

    /** Texte dans le monde, toujours face caméra, traversant les murs. */
    private static void label(PoseStack ps, MultiBufferSource.BufferSource buf, Camera cam,
                              double x, double y, double z, String text, int rgb) {
        label(ps, buf, cam, x, y, z, text, rgb, 0);
    }

    /** Coupe un texte en lignes d'au plus {@code maxW} pixels. */
    private static List<String> wrap(String s, int maxW) {
        var f = Minecraft.getInstance().font;
        List<String> out = new java.util.ArrayList<>();
        // Uses the font's own splitter, so line breaks follow real glyph widths.
        for (var t : f.getSplitter().splitLines(s, maxW, net.minecraft.network.chat.Style.EMPTY))
            out.add(t.getString());
        // When the splitter yields no lines, the whole string is kept as a single entry, so
        // callers can always read get(0).
        if (out.isEmpty()) out.add(s);
        return out;
    }

    /** Couleur d'un repère : 0 monstre, 1 élite, 2 boss, sinon minerai. */
    private static int markColor(int type) {
        return switch (type) {
            case 0 -> 0xEB5046; // monstre
            case 1 -> 0xBE6EFF; // élite
            case 2 -> 0xFF465A; // boss
            default -> 0x96C8DC; // minerai
        };
    }

    /** Ligne {@code line} de l'étiquette (11 px par ligne à partir de l'ancre). */
    private static void label(PoseStack ps, MultiBufferSource.BufferSource buf, Camera cam,
                              double x, double y, double z, String text, int rgb, int line) {
        label(ps, buf, cam, x, y, z, text, rgb, line, true);
    }

    private static void label(PoseStack ps, MultiBufferSource.BufferSource buf, Camera cam,
                              double x, double y, double z, String text, int rgb, int line, boolean through) {
        var f = Minecraft.getInstance().font;
        // The distance from the camera drives the scale in the occluded mode.
        double d = cam.getPosition().distanceTo(new Vec3(x, y, z));
        // À travers les murs : échelle fixe. Sinon : échelle qui grandit avec la distance,
        // bornée entre 0.06 et 0.12, et étiquette remontée d'autant.
        float s = through ? 0.035F : (float) Math.max(0.06, Math.min(0.12, 0.035 + d * 0.0025));
        ps.pushPose();
        ps.translate(x, y + (through ? 0.0 : 10.0f * s), z);
        // Applying the camera rotation turns the text toward the viewer. The negative Y scale
        // flips the font's downward Y axis to world up.
        ps.mulPose(cam.rotation());
        ps.scale(s, -s, s);
        if (through) {
            // The background 0x90101114 is a translucent dark plate, and the light value 0xF000F0
            // is full brightness so the text stays readable in the dark.
            f.drawInBatch(text, -f.width(text) / 2f, line * 11, 0xFF000000 | rgb, false,
                    ps.last().pose(), buf, Font.DisplayMode.SEE_THROUGH, 0x90101114, 0xF000F0);
        } else {
            // Fond sombre légèrement en retrait, puis le texte par-dessus en POLYGON_OFFSET.
            ps.pushPose();
            // First pass, pushed 2 units back with an almost transparent text colour (alpha 0x04),
            // which leaves mostly the dark background. The second pass draws the real text with
            // polygon offset so it wins the depth test against the plate.
            ps.translate(0, 0, -2);
            f.drawInBatch(text, -f.width(text) / 2f, line * 11, 0x04FFFFFF, false, ps.last().pose(),
                    buf, Font.DisplayMode.NORMAL, 0x90101114, 0xF000F0);
            ps.popPose();
            f.drawInBatch(text, -f.width(text) / 2f, line * 11, 0xFF000000 | rgb, false, ps.last().pose(),
                    buf, Font.DisplayMode.POLYGON_OFFSET, 0, 0xF000F0);
        }
        ps.popPose();
        // Flushes after every label, which also ends any geometry batch still open in the shared
        // buffer source.
        buf.endBatch();
    }

    // ---- Maj + molette : changer d'outil. ----

    /** L'outil qui fait foi : celui du message en vol (anti-rebond), sinon celui de l'objet en main. */
    static String curMode(ItemStack st) {
        // Returns pending while it differs from the item's mode and is under 1500 ms old.
        // Otherwise it clears pending and returns the item's mode. This covers both a confirmed
        // switch, where the item now agrees, and an expired one, which falls back to the item's
        // mode.
        String m = Atelier.mode(st);
        if (pending != null && !pending.equals(m) && System.currentTimeMillis() - pendingAt < 1500)
            return pending;
        pending = null;
        return m;
    }

    @SubscribeEvent
    public static void onScroll(InputEvent.MouseScrollingEvent event) {
        var mc = Minecraft.getInstance();
        if (!holding() || mc.screen != null || !mc.player.isShiftKeyDown()) return;
        if (event.getScrollDeltaY() == 0) return;
        // Cancelling stops the same wheel movement from also scrolling the hotbar.
        event.setCanceled(true); // Maj + molette = l'outil, pas la hotbar
        String cur = curMode(mc.player.getMainHandItem());
        int i = 0;
        // If the current mode is not in MODES, i stays 0, so the scroll starts from the first
        // tool.
        for (int k = 0; k < Atelier.MODES.length; k++) if (Atelier.MODES[k].equals(cur)) i = k;
        int n = Atelier.MODES.length;
        // Molette vers le haut = outil précédent, vers le bas = outil suivant
        String m = Atelier.MODES[Math.floorMod(i + (event.getScrollDeltaY() > 0 ? -1 : 1), n)];
        // pending is set before sending so the very next frame already shows the new tool.
        pending = m;
        pendingAt = System.currentTimeMillis();
        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        o.addProperty("mode", m);
        // The request is the JSON object {"mode": m}, sent under the name "donjon.wand".
        com.dornetor.mod.client.story.StoryClient.send("donjon.wand", o);
    }

    /** Nom court d'un outil, pour la liste du HUD. */
    static String shortName(String mode) {
        // Modes that belong to a category take the category label from PiecesScreen. Any other
        // unknown key, including "boss", shows as "Boss".
        String c = Atelier.catOf(mode);
        if (c != null) return com.dornetor.mod.client.dungeon.PiecesScreen.catLabel(c);
        return switch (mode) {
            case "coin" -> "Coin";
            case "porte" -> "Porte";
            case "trappe" -> "Trappe";
            case "coffre" -> "Coffre";
            case "tonneau" -> "Tonneau";
            case "minerai" -> "Minerai";
            case "monstre" -> "Monstre";
            case "elite" -> "Élite";
            case "arene" -> "Arène";
            case "interrupteur" -> "Interrupteur";
            case "recompense" -> "Récompense";
            case "piege" -> "Dalle piège";
            case "mur" -> "Mur fragile";
            default -> "Boss";
        };
    }

    /** Couleur d'un repère d'événement. */
    static int evColor(int type) {
        // Event codes 10 to 13 share their colours with the matching tools in color(). Every other
        // code is shown as a fragile wall.
        return switch (type) {
            case 10 -> 0xFF7840; // arène
            case 11 -> 0x82EB5F; // interrupteur
            case 12 -> 0xE878FF; // récompense
            case 13 -> 0xFF5A40; // dalle piège
            default -> 0xCDB991; // mur fragile
        };
    }

    static String evName(int type) {
        // Names follow the same codes as evColor, with the same fallback.
        return switch (type) {
            case 10 -> "Arène";
            case 11 -> "Interrupteur";
            case 12 -> "Récompense";
            case 13 -> "Dalle piège";
            default -> "Mur fragile";
        };
    }

    // ---- HUD : l'outil en cours, puis la liste des outils par section. ----

    @SubscribeEvent
    public static void onGui(RenderGuiEvent.Post event) {
        var mc = Minecraft.getInstance();
        // The HUD is hidden while any screen is open or when the GUI is hidden.
        if (!holding() || mc.screen != null || mc.options.hideGui) return;
        {
            var g = event.getGuiGraphics();
            var f = mc.font;
            var st = mc.player.getMainHandItem();
            String mode = curMode(st);
            boolean sneak = mc.player.isShiftKeyDown();
            int rowH = 9;
            int headH = 7;
            // Largeur : assez pour l'aide et le plus long des noms d'outils.
            int lw = (int) Math.ceil(f.width("Accroupi + molette : changer") * 0.55f) + 10;
            for (String m : Atelier.MODES)
                lw = Math.max(lw, 22 + (int) Math.ceil(f.width(shortName(m)) * 0.65f) + 14);
            int w = Math.max(84, lw);
            int bh = 34;
            // Height is 6 of top padding, one row per mode, four headings of 7 each and 12 for the
            // hint line. The four headings match the four heading modes listed in the loop below.
            int listH = 6 + Atelier.MODES.length * rowH + 4 * headH + 12;
            int x = 4;
            // Centres the tool card and the list together vertically, but never closer than 4
            // pixels to the top.
            int y = Math.max(4, g.guiHeight() / 2 - (bh + 3 + listH) / 2);
            Kit.darkPlate(g, x, y, w, bh, 0.20f);
            g.fill(x + 5, y + 6, x + 7, y + bh - 6, 0xFF000000 | color(mode)); // barre de teinte
            // Icône de l'outil en cours.
            g.pose().pushPose();
            g.pose().translate(x + 10, y + 5, 0);
            g.pose().scale(0.95f, 0.95f, 1f);
            g.renderItem(icon(mode), 0, 0);
            g.pose().popPose();
            String lab = Atelier.label(mode);
            // The label is scaled down to fit w − 34 pixels, up to a maximum of 0.85.
            float ls = Math.min(0.85F, (w - 34f) / Math.max(1, f.width(lab)));
            g.pose().pushPose();
            g.pose().translate(x + 29, y + 6, 0);
            g.pose().scale(ls, ls, 1f);
            g.drawString(f, lab, 0, 0, 0xFF000000 | color(mode), true);
            g.pose().popPose();
            // Le donjon en cours + comment ouvrir le menu.
            String pn = Atelier.projetNom(st);
            // An empty project name is shown as "Aucun donjon".
            String sub = pn.isEmpty() ? "Aucun donjon" : pn;
            String sub2 = "Maj + clic gauche : menu";
            float ss = Math.min(0.6F, (w - 33f) / Math.max(1, f.width(sub)));
            g.pose().pushPose();
            g.pose().translate(x + 29, y + 16, 0);
            g.pose().scale(ss, ss, 1f);
            g.drawString(f, sub, 0, 0, 0xFFF3E6CF, false);
            g.pose().popPose();
            float s2 = Math.min(0.55F, (w - 33f) / Math.max(1, f.width(sub2)));
            g.pose().pushPose();
            g.pose().translate(x + 29, y + 23, 0);
            g.pose().scale(s2, s2, 1f);
            g.drawString(f, sub2, 0, 0, 0xFFA0A8B8, false);
            g.pose().popPose();
            int ly = y + bh + 3;
            Kit.darkPlate(g, x, ly, w, listH, 0.20f);
            Kit.darkPlateFill(g, x, ly, w, listH, 0.20f);
            // Flushing here draws the plates before the icons and text placed over them.
            g.flush(); // les plaques d'abord, le contenu par-dessus
            int ry = ly + 5;
            for (String m : Atelier.MODES) {
                // Titre de section au début de chaque groupe d'outils.
                String head = m.equals("coin") ? "CONSTRUIRE" : m.equals("coffre") ? "REMPLIR"
                        : m.equals("arene") ? "ÉVÉNEMENTS" : m.equals("e_entree") ? "ENREGISTRER DANS" : null;
                if (head != null) {
                    g.pose().pushPose();
                    g.pose().translate(x + 7, ry + 1, 0);
                    g.pose().scale(0.5f, 0.5f, 1f);
                    g.drawString(f, head, 0, 0, 0xFFF5BF7A, false);
                    g.pose().popPose();
                    ry += headH;
                }
                boolean on = m.equals(mode);
                int col = 0xFF000000 | color(m);
                if (on) {
                    // The active row gets a background in its own colour at alpha 0x40.
                    g.fill(x + 4, ry - 1, x + w - 4, ry + rowH - 1, 0x40000000 | color(m));
                }
                // The colour bar is fully opaque for the active tool and half-transparent (0x80)
                // for the others.
                g.fill(x + 6, ry + 1, x + 8, ry + rowH - 3, on ? col : (col & 0xFFFFFF) | 0x80000000);
                // Mini-icône de l'outil.
                g.pose().pushPose();
                g.pose().translate(x + 11, ry, 0);
                g.pose().scale(0.5f, 0.5f, 1f);
                g.renderItem(icon(m), 0, 0);
                g.pose().popPose();
                g.pose().pushPose();
                g.pose().translate(x + 22, ry + 1.5f, 0);
                g.pose().scale(0.65f, 0.65f, 1f);
                // The active name is drawn in its colour with a shadow. The other names brighten
                // while sneaking, to show that the wheel now changes the tool.
                g.drawString(f, shortName(m), 0, 0, on ? col : (sneak ? 0xFFF3E6CF : 0xFFA0A8B8), on);
                g.pose().popPose();
                // Repère de l'outil actif.
                if (on) {
                    g.pose().pushPose();
                    g.pose().translate(x + w - 12, ry + 1.5f, 0);
                    g.pose().scale(0.65f, 0.65f, 1f);
                    g.drawString(f, "<", 0, 0, col, false);
                    g.pose().popPose();
                }
                ry += rowH;
            }
            String hint = "Accroupi + molette : changer";
            g.pose().pushPose();
            // Centres the hint by subtracting half of its width at the 0.55 scale.
            g.pose().translate(x + w / 2f - f.width(hint) * 0.55f / 2f, ry + 3, 0);
            g.pose().scale(0.55f, 0.55f, 1f);
            g.drawString(f, hint, 0, 0, sneak ? 0xFFFFD98A : 0xFFA0A8B8, false);
            g.pose().popPose();
            return;
        }
    }
}
