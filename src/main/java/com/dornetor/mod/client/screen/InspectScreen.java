/*
 * Shows a read-only view of another player's gear, class, level and stats carried by a
 * PlayerInspectPacket. init() decides once whether the inspected entity is a loaded living entity
 * other than the local player. If it is, init() hides the vanilla HUD and turns the local camera
 * toward it, and render() draws only floating slots and labels around it. Otherwise renderFlat()
 * paints a full page in the scaled canvas: equipment, a center banner with a pedestal, stats, and
 * a cursor-following entity model. The hovered field is cleared and refilled while each frame
 * draws, then fed to the vanilla tooltip, and removed() writes back the camera and HUD settings
 * that init() saved.
 */
package com.dornetor.mod.client.screen;

import com.dornetor.mod.client.rarity.ItemRarity;
import com.dornetor.mod.client.screen.ui.UICanvas;
import com.dornetor.mod.client.screen.widget.CustomButton;
import com.dornetor.mod.client.screen.widget.PageStyle;
import com.dornetor.mod.gear.GearStats;
import com.dornetor.mod.network.PlayerInspectPacket;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Lecture seule de l'inspection d'un autre joueur : équipement à gauche,
 * statistiques à droite, niveau et modèle du joueur au centre.
 *
 * <p>Si la cible est une entité vivante chargée (et pas le joueur local),
 * l'écran passe en mode 3D : le GUI vanilla est caché, la caméra du joueur
 * est orientée vers la cible et les emplacements d'équipement flottent de
 * part et d'autre d'elle. Les réglages sont restaurés à la fermeture.</p>
 */
public class InspectScreen extends Screen {

    /**
     * Display names indexed the same way as data.items(): 0-3 armor, 4-7 necklace, rings and book,
     * 8-9 the two hands. Every slot loop stops at the shorter of this array and the item list.
     */
    private static final String[] LABELS = {
            "Tête", "Torse", "Jambes", "Pieds", "Collier",
            "Anneau 1", "Anneau 2", "Livre", "Main droite", "Main gauche"};
    /**
     * Slot edge in canvas units for the flat page; the 16-unit item drawn at +1 leaves a 1-unit
     * border inside it.
     */
    private static final int SLOT = 18;
    private static final int COL_W = 168;          // largeur des colonnes latérales (unités du canevas)
    /**
     * Height reserved for column titles; title() puts its separator at TITLE_H - 6, and column
     * content starts just below.
     */
    private static final int TITLE_H = 30;

    private final PlayerInspectPacket data;
    /**
     * Flat-page drawing is done in this canvas's reference units and mapped to the screen through
     * resize() and withTransform(); the toRef and toReal methods convert between the two.
     */
    private final UICanvas canvas = new UICanvas(590, 332, 4f);
    /**
     * Item under the cursor for the current frame; each render pass clears it before the slot
     * loops set it, so a tooltip never outlives its frame.
     */
    private ItemStack hovered = ItemStack.EMPTY;

    public InspectScreen(PlayerInspectPacket data) {
        super(Component.literal(data.name()));
        this.data = data;
    }

    public static void open(PlayerInspectPacket p) {
        Minecraft.getInstance().setScreen(new InspectScreen(p));
    }

    // État du mode 3D : panneaux, orientation et GUI du joueur à restaurer.
    private final ImmersivePanels panels = new ImmersivePanels();
    /**
     * threeD is only ever set in init() and can only fall back to false in render(); entered makes
     * the camera setup run once per screen instance.
     */
    private boolean threeD;
    private boolean entered;
    /**
     * Player view and HUD flag captured before the camera is turned, written back in removed().
     */
    private float savedYaw, savedPitch;
    private boolean savedHideGui;
    private boolean viewSaved;

    /**
     * Resolves the entity by id on every call, so it is null with no level or when the entity is
     * not loaded, and the result can change between frames.
     */
    private Entity target() {
        return Minecraft.getInstance().level == null ? null
                : Minecraft.getInstance().level.getEntity(data.entityId());
    }

    @Override
    protected void init() {
        // init() runs again on every window resize, so the canvas is refit each time. The guard
        // below keeps a second run from saving the already-aimed angles over the player's original
        // ones.
        canvas.resize(0, 0, width, height);
        if (entered) return;
        entered = true;
        Minecraft mc = Minecraft.getInstance();
        // Cacher le GUI vanilla et orienter le joueur vers la cible
        // (visée à 55 % de sa hauteur).
        Entity e = target();
        if (e instanceof LivingEntity && mc.player != null && e != mc.player) {
            threeD = true;
            viewSaved = true;
            savedYaw = mc.player.getYRot();
            savedPitch = mc.player.getXRot();
            savedHideGui = mc.options.hideGui;
            mc.options.hideGui = true;
            Vec3 eye = mc.player.getEyePosition();
            // Vector from the local eye to a point 55% up the target's bounding box; for a
            // 1.8-high box that point is 0.99 above its feet.
            double dx = e.getX() - eye.x, dy = (e.getY() + e.getBbHeight() * 0.55) - eye.y, dz = e.getZ() - eye.z;
            // Yaw 0 faces +Z here: a target 5 blocks along +Z gives atan2(0, 5) = 0, and one 5
            // blocks along -X gives atan2(5, 0) = 90 degrees.
            float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
            // Negated because pitch is positive when looking down: dy = 2 over a horizontal
            // distance of 2 gives -45, looking up.
            float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
            // The previous-tick fields are set as well, so frame interpolation does not sweep from
            // the old angle to the new one.
            mc.player.setYRot(yaw); mc.player.yRotO = yaw;
            mc.player.setYHeadRot(yaw);
            mc.player.setXRot(pitch); mc.player.xRotO = pitch;
        }
    }

    @Override
    public void removed() {
        Minecraft mc = Minecraft.getInstance();
        if (viewSaved && mc.player != null) {
            // Restoration runs whenever init() saved the view, and only if a local player exists.
            mc.options.hideGui = savedHideGui;
            mc.player.setYRot(savedYaw); mc.player.yRotO = savedYaw;
            mc.player.setXRot(savedPitch); mc.player.xRotO = savedPitch;
        }
        // panels.close() runs whichever mode the screen ended in.
        panels.close();
        super.removed();
    }

    /**
     * Text colors for labels and the empty-bonus line, picked by whether 3D mode is active.
     */
    private int dim() { return threeD ? 0xFFE6E9EF : 0xFFA0A8B8; }
    private int faint() { return threeD ? 0xFFC9CFDA : 0xFF5C6370; }

    /** Dispose les panneaux 3D : colonnes latérales et bannière du titre. */
    private void layout3d() {
        panels.sideFactor = 2.05f;
        float lr = (float) canvas.toRealX(COL_W);
        float rl = (float) canvas.toRealX(canvas.width() - COL_W);
        float cx = (float) canvas.toRealX(canvas.width() / 2.0);
        float bw = 130f * canvas.scale();
        panels.layout(
                new ImmersivePanels.Rect(0, 0, lr, height),
                new ImmersivePanels.Rect(rl, 0, width - rl, height),
                null,
                new ImmersivePanels.Rect(cx - bw, 0, 2 * bw, (float) canvas.toRealY(52)));
    }

    @Override
    public boolean isPauseScreen() {
        // Not pausing keeps a singleplayer world ticking, so the target and the 3D view stay live
        // behind the screen.
        return false;
    }

    /**
     * Left empty so the world shows through in 3D mode; the flat page paints its own opaque fill
     * in renderFlat().
     */
    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        // Rendu pris en charge dans render().
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // Once the target no longer resolves to a living entity, the screen switches to the flat
        // page for good. Because entered is already true, init() never turns 3D mode back on.
        if (threeD && !(target() instanceof LivingEntity)) threeD = false;
        if (!threeD) {
            renderFlat(g, mx, my, true);
            return;
        }
        renderFloating(g, mx, my);
    }

    /**
     * Mode 3D : les 8 premiers emplacements flottent de part et d'autre du
     * centre de l'écran, autour de la cible ; infobulle vanilla au survol.
     */
    private void renderFloating(GuiGraphics g, int mx, int my) {
        Font font = Minecraft.getInstance().font;
        hovered = ItemStack.EMPTY;
        // Taille des cases proportionnelle à la hauteur de l'écran (24 px minimum).
        int S = Math.max(24, Math.round(height / 20f));
        int top = Math.round(height * 0.27f);
        int bottom = Math.round(height * 0.68f) - S;
        // Three gaps place rows 0 and 3 of each side exactly at top and bottom. At height 480: top
        // = 130, bottom = 326 - 24 = 302, step ≈ 57.3, so rows fall at 130, 187, 245 and 302.
        float step = (bottom - top) / 3f;
        // The left slot's right edge and the right slot's left edge each sit 11% of the width from
        // the center, leaving the middle free for the target.
        int leftX = Math.round(width * 0.5f - width * 0.11f) - S;
        int rightX = Math.round(width * 0.5f + width * 0.11f);
        // Emplacements 0-3 (armure) à gauche, 4-7 (collier, anneaux, livre) à droite.
        for (int i = 0; i < 8 && i < data.items().size(); i++) {
            boolean left = i < 4;
            int sx = left ? leftX : rightX;
            int sy = Math.round(top + (i % 4) * step);
            ItemStack s = data.items().get(i);
            boolean hov = mx >= sx && mx < sx + S && my >= sy && my < sy + S;
            CustomButton.slot(g, sx, sy, S, S, hov);
            // Case teintée par la rareté de l'objet.
            ItemRarity.slotTint(g, sx, sy, S, s);
            if (!s.isEmpty()) {
                // Scales the 16-pixel item to fill the slot less 2 pixels on each side: S = 24
                // gives k = 1.25, a 20-pixel item drawn at sx + 2.
                float k = (S - 4) / 16f;
                g.pose().pushPose();
                g.pose().translate(sx + 2, sy + 2, 0);
                g.pose().scale(k, k, 1f);
                g.renderItem(s, 0, 0);
                g.renderItemDecorations(font, s, 0, 0);
                g.pose().popPose();
                if (hov) hovered = s;
            }
            // Libellé + nom de l'objet, tronqué s'il est trop large.
            String label = LABELS[i];
            String name = s.isEmpty() ? "—" : s.getHoverName().getString();
            ItemRarity rar = ItemRarity.of(s);
            int maxW = Math.round(width * 0.16f);
            // Cuts to maxW minus the ellipsis width, so the result with "…" still fits in 16% of
            // the screen width.
            if (font.width(name) > maxW) name = font.plainSubstrByWidth(name, maxW - font.width("…")) + "…";
            int tx = left ? sx - 6 : sx + S + 6;
            // The label line at ty and the name line at ty + 10 straddle the slot's vertical
            // middle.
            int ty = sy + S / 2 - 9;
            int nameCol = rar.isOrdinary() ? 0xFFE6E9EF : rar.color();
            if (left) {
                // On the left side each string is right-aligned by subtracting its width from tx,
                // so it ends 6 pixels before the slot.
                g.drawString(font, label, tx - font.width(label), ty, 0xFFFFD98A, true);
                g.drawString(font, name, tx - font.width(name), ty + 10, nameCol, true);
            } else {
                g.drawString(font, label, tx, ty, 0xFFFFD98A, true);
                g.drawString(font, name, tx, ty + 10, nameCol, true);
            }
        }
        // The tooltip is drawn after every slot so it lies on top of them.
        if (!hovered.isEmpty()) g.renderTooltip(font, hovered, mx, my);
    }

    /** flat=true : page complète avec fond ; flat=false : colonnes translucides sans fond. */
    private void renderFlat(GuiGraphics g, int mx, int my, boolean flat) {
        Font font = Minecraft.getInstance().font;
        if (flat) g.fill(0, 0, width, height, 0xFF070910);
        // Souris et bords de l'écran convertis dans le référentiel du canevas.
        int rmx = (int) canvas.toRefX(mx), rmy = (int) canvas.toRefY(my);
        // Screen edges in canvas units, floored and ceiled so fills reach the edges when the
        // screen's aspect leaves space outside the canvas; the values can be negative.
        int x0 = (int) Math.floor(canvas.toRefX(0)), x1 = (int) Math.ceil(canvas.toRefX(width));
        int y0 = (int) Math.floor(canvas.toRefY(0)), y1 = (int) Math.ceil(canvas.toRefY(height));
        hovered = ItemStack.EMPTY;
        int rightX = canvas.width() - COL_W;
        canvas.withTransform(g, () -> {
            if (flat) {
                // Fond, puis les deux colonnes latérales.
                PageStyle.backdrop(g, x0, y0, x1 - x0, y1 - y0);
                // The left column runs from the screen edge to COL_W, and the right one from
                // rightX to the far edge.
                PageStyle.column(g, x0, y0, COL_W - x0, y1 - y0, true);
                PageStyle.column(g, rightX, y0, x1 - rightX, y1 - y0, false);
            } else {
                // Colonnes translucides bordées d'un filet doré côté centre.
                g.fill(x0, y0, COL_W, y1, 0xA00A0E16);
                g.fill(COL_W - 1, y0, COL_W, y1, 0x60F5BF7A);
                g.fill(rightX, y0, x1, y1, 0xA00A0E16);
                g.fill(rightX, y0, rightX + 1, y1, 0x60F5BF7A);
            }

            // === Colonne gauche : équipement ===
            drawEquipment(g, font, 0, rmx, rmy);

            // === Centre : niveau + piédestal ===
            drawCenter(g, font);

            // === Droite : statistiques ===
            drawStats(g, font, rightX);

        if (flat) PageStyle.smallCentered(g, font, "Échap pour fermer", canvas.width() / 2, canvas.height() - 10, 0xFF5C6370);
        });
        if (flat) {
            // Modèle et infobulle en coordonnées écran, hors du canevas.
            drawModel(g, mx);
            if (!hovered.isEmpty()) g.renderTooltip(font, hovered, mx, my);
        }
    }

    private void title(GuiGraphics g, Font font, String t, int x, int w) {
        PageStyle.scaledCentered(g, font, t, x + w / 2, 6, 1.1f, 0xFFFFD98A, true);
        CustomButton.separator(g, x + 6, TITLE_H - 6, w - 12);
    }

    private void drawEquipment(GuiGraphics g, Font font, int x, int mx, int my) {
        title(g, font, "ÉQUIPEMENT", x, COL_W);
        int top = TITLE_H + 8, end = canvas.height() - 14;
        // 5 lignes sur 2 colonnes : armure à gauche, collier/anneaux/livre à
        // droite, mains en dernière ligne (une par colonne).
        int rows = 5;
        // Five rows leave four gaps. If canvas.height() were 332, top = 38, end = 318 and step =
        // 65.5, putting rows at 38, 104, 169, 235 and 300, with the last slot ending exactly at
        // end.
        float step = (end - top - SLOT) / (float) (rows - 1);
        int[] colX = {x + 10, x + 84 + 4};
        for (int i = 0; i < LABELS.length && i < data.items().size(); i++) {
            // Index 0-3 maps to column 0, rows 0-3, and 4-7 to column 1, rows 0-3. Index 8 goes to
            // column 0 and index 9 to column 1, both on row 4.
            int col = i < 4 ? 0 : i < 8 ? 1 : i - 8;
            int row = i < 4 ? i : i < 8 ? i - 4 : 4;
            int sx = colX[col], sy = Math.round(top + row * step);
            ItemStack s = data.items().get(i);
            boolean hov = mx >= sx && mx < sx + SLOT && my >= sy && my < sy + SLOT;
            CustomButton.slot(g, sx, sy, SLOT, SLOT, hov);
            ItemRarity.slotTint(g, sx, sy, SLOT, s); // teinte de la case par la rareté
            if (!s.isEmpty()) {
                g.renderItem(s, sx + 1, sy + 1);
                g.renderItemDecorations(font, s, sx + 1, sy + 1);
                if (hov) hovered = s;
            }
            int tx = sx + SLOT + 4;
            int maxW = 54;
            PageStyle.small(g, font, LABELS[i], tx, sy + 2, dim());
            String name = s.isEmpty() ? "—" : s.getHoverName().getString();
            ItemRarity rar = ItemRarity.of(s);
            // Troncature avec « … » jusqu'à tenir dans maxW (police réduite à 75 %).
            while (font.width(name) * 0.75f > maxW && name.length() > 4)
                name = name.substring(0, name.length() - 2) + "…";
            PageStyle.small(g, font, name, tx, sy + 10, rar.isOrdinary() ? 0xFFE6E9EF : rar.color());
        }
    }

    private void drawCenter(GuiGraphics g, Font font) {
        int cx = canvas.width() / 2;
        // Bannière : niveau en doré, nom du joueur en capitales.
        int bw = 200;
        PageStyle.banner(g, font, cx - bw / 2, 10, bw,
                "NIVEAU " + data.level(), 0xFFF5BF7A, data.name().toUpperCase(Locale.ROOT), 1f);

        int floor = canvas.height() - 34;
        if (threeD) return; // en 3D, la vraie entité est visible à l'écran
        PageStyle.spotlight(g, cx, 60, floor);
        PageStyle.pedestal(g, cx, floor, 40, 7);
        // When the entity is not a loaded living entity, this message takes the model's place
        // above the pedestal; drawModel returns silently in the same case.
        Entity e = Minecraft.getInstance().level == null ? null
                : Minecraft.getInstance().level.getEntity(data.entityId());
        if (!(e instanceof LivingEntity)) {
            PageStyle.smallCentered(g, font, "Trop loin pour afficher le modèle", cx,
                    floor - 60, 0xFF5C6370);
        }
    }

    private void drawModel(GuiGraphics g, int mx) {
        Entity e = Minecraft.getInstance().level == null ? null
                : Minecraft.getInstance().level.getEntity(data.entityId());
        if (!(e instanceof LivingEntity le)) return;
        // The model is anchored at the canvas center and 36 units above the canvas bottom, 2 units
        // below the pedestal's floor line at height - 34.
        int px = (int) Math.round(canvas.toRealX(canvas.width() / 2.0));
        int py = (int) Math.round(canvas.toRealY(canvas.height() - 36));
        int scale = Math.round(48 * canvas.scale());
        // Le modèle, face à l'écran, pivote vers le curseur ; l'orientation
        // réelle de l'entité est sauvegardée puis restaurée.
        float savedYaw = le.getYRot(), savedX = le.getXRot(), savedO = le.yRotO, savedXO = le.xRotO;
        float savedHead = le.yHeadRot, savedBody = le.yBodyRot;
        // atan keeps t within about ±47. With the cursor at px, t = 0 and yaw = 180, facing the
        // viewer; a cursor 40 × scale pixels left of px gives atan(1) × 30 ≈ 23.6, so yaw ≈ 203.6.
        float t = (float) Math.atan((px - mx) / (40.0 * canvas.scale())) * 30f;
        le.setYRot(180f + t); le.yRotO = le.getYRot();
        le.setXRot(0f); le.xRotO = 0f;
        le.yHeadRot = le.getYRot(); le.yBodyRot = le.getYRot();
        // Batched GUI drawing is flushed before the depth test is switched off, so only the model
        // is drawn without it.
        g.flush();
        // Rendu sans test de profondeur pour que le modèle passe devant le décor.
        RenderSystem.disableDepthTest();
        InventoryScreen.renderEntityInInventory(g, px, py, scale,
                new Vector3f(0f, 0f, 0f),
                new Quaternionf().rotateZ((float) Math.PI), null, le);
        RenderSystem.enableDepthTest();
        le.setYRot(savedYaw); le.setXRot(savedX);
        le.yRotO = savedO; le.xRotO = savedXO;
        le.yHeadRot = savedHead; le.yBodyRot = savedBody;
    }

    private void drawStats(GuiGraphics g, Font font, int x) {
        title(g, font, "STATISTIQUES", x, COL_W);
        int cy = TITLE_H + 6;
        int w = COL_W;

        cy = header(g, font, "CLASSE", x, w, cy);
        // An empty class name shows "Aucun"; a mastery of 0 or less shows a dash, otherwise "T"
        // followed by the number.
        cy = row(g, font, x, w, cy, "Livre", data.className().isEmpty() ? "Aucun" : data.className(), 0);
        cy = row(g, font, x, w, cy, "Maîtrise", data.mastery() > 0 ? "T" + data.mastery() : "—", 1);
        cy = row(g, font, x, w, cy, "GS équipé", String.valueOf(data.gs()), 2);
        cy += 6;

        Map<String, Double> st = data.stats();
        cy = header(g, font, "DÉFENSE", x, w, cy);
        // Missing stat keys default to 0.0, which fmt prints as "0".
        cy = row(g, font, x, w, cy, "Vie max", fmt(st.getOrDefault("max_health", 0.0)), 0);
        // Armor, toughness and magic resistance carry their raw value in the label and the
        // reduction percentage as the row's value.
        cy = row(g, font, x, w, cy, "Armure " + fmt(st.getOrDefault("armor", 0.0)),
                "-" + fmt(st.getOrDefault("armor_red", 0.0)) + " %", 1);
        cy = row(g, font, x, w, cy, "Robustesse " + fmt(st.getOrDefault("toughness", 0.0)),
                "-" + fmt(st.getOrDefault("toughness_red", 0.0)) + " %", 2);
        cy = row(g, font, x, w, cy, "Résist. magique " + fmt(st.getOrDefault("rm", 0.0)),
                "-" + fmt(st.getOrDefault("rm_red", 0.0)) + " %", 3);
        cy = row(g, font, x, w, cy, "Esquive", fmt(st.getOrDefault("evasion", 0.0)) + " %", 4);
        cy += 6;

        cy = header(g, font, "BONUS D'ÉQUIPEMENT", x, w, cy);
        int i = 0;
        // Only keys starting with "bonus:" are listed, in the map's iteration order; the
        // 6-character prefix is stripped to look up the GearStats entry.
        for (Map.Entry<String, Double> en : st.entrySet()) {
            if (!en.getKey().startsWith("bonus:")) continue;
            GearStats.Stat stat = GearStats.STATS.get(en.getKey().substring(6));
            // Unknown stats are skipped without advancing i, which keeps stripes alternating and
            // lets "Aucun bonus" appear when nothing matched.
            if (stat == null) continue;
            cy = row(g, font, x, w, cy, stat.label(),
                    (en.getValue() >= 0 ? "+" : "") + fmt(en.getValue()) + (stat.pct() ? " %" : ""), i++);
        }
        if (i == 0) PageStyle.small(g, font, "Aucun bonus", x + 12, cy + 1, faint());
    }

    private static int header(GuiGraphics g, Font font, String t, int x, int w, int y) {
        PageStyle.diamond(g, x + 12, y + 3, 2, 0xFFF5BF7A);
        PageStyle.small(g, font, t, x + 18, y, 0xFFF5BF7A);
        g.fill(x + 10, y + 9, x + w - 10, y + 10, 0x40F5BF7A);
        // Returns the next y; headers take 12 units and rows 9, which is how drawStats stacks its
        // sections.
        return y + 12;
    }

    private int row(GuiGraphics g, Font font, int x, int w, int y, String label, String value, int idx) {
        // Even idx values get a faint stripe; each section restarts idx at 0, so it always begins
        // with a striped row.
        if (idx % 2 == 0) g.fill(x + 10, y - 1, x + w - 10, y + 8, 0x14FFFFFF);
        PageStyle.small(g, font, label, x + 13, y + 1, dim());
        // The value's width is scaled by 0.75 to match the small text, so the value ends 13 units
        // from the column's right edge.
        int vw = Math.round(font.width(value) * 0.75f);
        PageStyle.small(g, font, value, x + w - 13 - vw, y + 1, 0xFFE6E9EF);
        return y + 9;
    }

    private static String fmt(double v) {
        // Rounds to one decimal; whole results print with no fraction and others use a comma, so
        // 12.34 gives "12,3" and 5.96 rounds to 6.0, printed "6".
        double r = Math.round(v * 10d) / 10d;
        return r == Math.floor(r) ? String.valueOf((long) r) : String.valueOf(r).replace('.', ',');
    }
}
