/*
 * Shows a class-selection screen: a list of class families on the left, a rotatable preview of the
 * player dressed in the selected class's gear in the centre, and a sheet on the right with
 * description, profile gauges, spells and weapons, all drawn on a virtual 640×360 canvas scaled by
 * k. Each render pass rebuilds the hits list of clickable rectangles and may set tip. mouseClicked
 * then reads those rectangles, and the tip is drawn last so it sits over every panel. The shared
 * state fam, school and tier drives both the preview and the sheet. sinceChange, reset by select,
 * drives the fade-in of the halo, the ring and the gauges. Choosing goes through a confirmation
 * modal; only its second button calls choose, which sends the chosen id through StoryClient and
 * closes the screen.
 */
package com.dornetor.mod.client.classe;

import com.dornetor.mod.client.FoxSounds;
import com.dornetor.mod.client.kit.Kit;
import com.dornetor.mod.client.kit.KitGui;
import com.dornetor.mod.client.kit.KitPage;
import com.dornetor.mod.client.screen.widget.CustomButton;
import com.dornetor.mod.client.screen.widget.KeyHint;
import com.dornetor.mod.client.screen.widget.PageStyle;
import com.dornetor.mod.client.story.StoryClient;
import com.dornetor.mod.gear.GearStats;
import com.dornetor.mod.gear.GearTable;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Écran de choix de classe : liste des familles, fiche (description, profil, sorts, armes), aperçu
 * du personnage équipé, sélecteur de tier, et choix avec confirmation envoyé au serveur.
 */
public final class ClassChoiceScreen extends Screen {
    // Canevas virtuel de référence : le contenu est mis à l'échelle pour y tenir.
    private static final float BASE_W = 640f, BASE_H = 360f;
    /**
     * Y of the three content columns below the big title, in virtual units.
     */
    private static final int TOP = 26;
    private static final int M = 8;
    /**
     * Height of one family row in the left list; rows are spaced ROW_H + 4 apart.
     */
    private static final int ROW_H = 30;
    // Échelle du cadre de la liste.
    private static final float LIST_K = 0.22f;

    /**
     * Read once from the opening JSON; when false, keyPressed swallows Escape and shouldCloseOnEsc
     * refuses to close.
     */
    private final boolean canClose;
    /**
     * fam indexes ClassData.families() and school indexes that family's kinds(); both start at 0
     * unless the constructor finds the current class.
     */
    private int fam, school;
    /**
     * Selected tier, always 1 to 5; dress uses tier - 1 as an index into the main() and off()
     * weapon arrays.
     */
    private int tier = 1;
    /**
     * While true, render keeps only the modal's buttons in hits, the look-at and hover effects are
     * switched off, and keyPressed handles only Escape and Enter.
     */
    private boolean confirm;
    /**
     * Screen-to-virtual scale set in init; every mouse coordinate is divided by it before being
     * compared with layout values.
     */
    private float k = 1f;
    private int vw, vh;
    // Inertie de rotation du mannequin.
    private float yaw, yawVel;
    private boolean dragging;
    /**
     * Kept in real screen pixels, not virtual ones; mouseDragged divides the difference by k.
     */
    private double lastX;
    /**
     * ticks feeds the idle sway; sinceChange restarts at 0 on each selection and reaches full
     * effect after 8 ticks for the halo and ring, or 10 ticks for the gauges.
     */
    private int ticks, sinceChange;
    /**
     * Built lazily and rebuilt whenever the client level object changes, so it never outlives the
     * level it was made for.
     */
    private Mannequin dummy;
    private ClientLevel dummyLevel;
    /**
     * Filled again on every frame, in drawing order; mouseClicked runs the first rectangle that
     * contains the cursor.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Set while sheet draws a hovered spell or weapon, then drawn at the end of render unless the
     * modal is open.
     */
    private Tip tip;
    /**
     * Area where a left-click starts a drag rotation; center writes these bounds on every frame.
     */
    private int modelX0, modelY0, modelX1, modelY1;

    /** Une zone cliquable et son action. */
    private record Hit(int x, int y, int w, int h, Runnable action) {
    }

    /**
     * A null foot means no footer line; color is used only for the title.
     */
    private record Tip(String title, String text, String foot, int color) {
    }

    /**
     * A null JSON gives a screen that cannot be closed with Escape and no preselection.
     */
    public static void open(JsonObject o) {
        Minecraft.getInstance().setScreen(new ClassChoiceScreen(o));
    }

    /** Ferme l'écran de choix s'il est ouvert. */
    public static void closeFromServer() {
        Minecraft mc = Minecraft.getInstance();
        // Acts only when this screen is the one showing, so any other open screen is left alone.
        if (mc.screen instanceof ClassChoiceScreen) {
            mc.setScreen(null);
        }
    }

    private ClassChoiceScreen(JsonObject o) {
        super(Component.literal("Choix de la classe"));
        this.canClose = o != null && o.has("canClose") && o.get("canClose").getAsBoolean();
        // A missing "current" gives an empty string, and fam and school then stay at 0 unless some
        // kind's id equals it.
        String cur = o != null && o.has("current") ? o.get("current").getAsString() : "";
        // Pré-sélection sur la classe courante.
        List<ClassData.Family> fams = ClassData.families();
        // The loop never breaks, so if several kinds shared the id the last match would win.
        for (int i = 0; i < fams.size(); i++) {
            for (int j = 0; j < fams.get(i).kinds().size(); j++) {
                if (fams.get(i).kinds().get(j).id().equals(cur)) {
                    this.fam = i;
                    this.school = j;
                }
            }
        }
    }

    /**
     * fam must be a valid index; families() is read again on every call.
     */
    private ClassData.Family family() {
        return ClassData.families().get(fam);
    }

    /**
     * school is clamped to the family's last kind, so a school left over from a family with more
     * kinds cannot go out of range.
     */
    private ClassData.Kind kind() {
        ClassData.Family f = family();
        return f.kinds().get(Math.min(school, f.kinds().size() - 1));
    }

    @Override
    protected void init() {
        // Fits the 640×360 canvas into the window, clamped to 0.5–2; for example 1920×1080 gives
        // min(3, 3) = 3, clamped to 2, so vw = 960 and vh = 540.
        this.k = Mth.clamp(Math.min(this.width / BASE_W, this.height / BASE_H), 0.5f, 2f);
        this.vw = Math.round(this.width / this.k);
        this.vh = Math.round(this.height / this.k);
        // init runs again on every resize; passing false redresses the preview without playing a
        // swing.
        applyLook(false);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return canClose;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        // Pas de fond vanilla : le dégradé est dessiné dans le rendu.
    }

    // ── Mannequin en place d'inventaire ──────────────────────────────────────

    private static final class Mannequin extends RemotePlayer {
        Mannequin(ClientLevel level, GameProfile profile, Player like) {
            super(level, profile);
            // Tous les calques de skin par défaut, sinon ceux du joueur copié.
            byte parts = 127;
            if (like != null) {
                parts = like.getEntityData().get(DATA_PLAYER_MODE_CUSTOMISATION);
            }
            getEntityData().set(DATA_PLAYER_MODE_CUSTOMISATION, parts);
            if (like != null) {
                // Loin sous le joueur : rien de réel dans les alentours.
                setPos(like.getX(), like.getY() - 4000, like.getZ());
            }
        }

        /**
         * Copies the current swing progress into oAttackAnim before advancing it, so partial-tick
         * interpolation has both values; the screen's tick calls this because the world does not
         * tick the mannequin.
         */
        void tickSwing() {
            oAttackAnim = attackAnim;
            updateSwingTime();
        }
    }

    /**
     * Returns null when there is no level or no local player, and every caller then skips the
     * preview.
     */
    private Mannequin dummy() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            return null;
        }
        if (dummy == null || dummyLevel != mc.level) {
            dummy = new Mannequin(mc.level, mc.player.getGameProfile(), mc.player);
            dummyLevel = mc.level;
            dress();
        }
        return dummy;
    }

    /** Habille le mannequin selon la classe sélectionnée et le tier choisi (set de classe + main/off). */
    private void dress() {
        if (dummy == null) {
            return;
        }
        ClassData.Kind kd = kind();
        String set = GearTable.setClassFor(kd.id(), tier);
        for (EquipmentSlot slot : GearTable.SLOTS) {
            Item it = GearTable.item(set, tier, slot);
            dummy.setItemSlot(slot, it == null ? ItemStack.EMPTY : new ItemStack(it));
        }
        dummy.setItemSlot(EquipmentSlot.MAINHAND, ClassData.stack(kd.main()[tier - 1]));
        dummy.setItemSlot(EquipmentSlot.OFFHAND, kd.off() == null ? ItemStack.EMPTY
                : ClassData.stack(kd.off()[tier - 1]));
    }

    /** Re-habille + animation si changement de classe/tier. */
    private void applyLook(boolean swing) {
        // dummy() may create the mannequin here, and creation dresses it once already; the
        // explicit dress() then covers the case where the mannequin already existed.
        if (dummy() == null) {
            return;
        }
        dress();
        // Coup d'arme pour marquer le changement.
        if (swing) {
            dummy.swing(InteractionHand.MAIN_HAND);
        }
    }

    /**
     * Returns early when nothing changes, so clicking the current entry neither replays the swing
     * nor restarts the fades.
     */
    private void select(int f, int s) {
        if (f == fam && s == school) {
            return;
        }
        fam = f;
        school = s;
        sinceChange = 0;
        applyLook(true);
    }

    @Override
    public void tick() {
        // tick runs 20 times a second, which gives the durations counted in sinceChange their
        // meaning.
        ticks++;
        sinceChange++;
        if (dummy != null) {
            dummy.tickCount++;
            dummy.tickSwing();
        }
        // Inertia decays by 0.86 per tick once released: a velocity of 10 becomes 8.6, then about
        // 7.4. During a drag, mouseDragged sets yaw directly instead.
        if (!dragging) {
            yaw += yawVel;
            yawVel *= 0.86f;
        }
    }

    // ── Rendu ────────────────────────────────────────────────────────────────

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        // hits and tip start empty on every frame, so only what is drawn this frame can be clicked
        // or shown.
        hits.clear();
        tip = null;
        int mx = Math.round(mouseX / k), my = Math.round(mouseY / k);
        Font font = this.font;
        g.pose().pushPose();
        g.pose().scale(k, k, 1f);

        // Layout : liste des classes à gauche, fiche principale à droite.
        int lw = Mth.clamp(Math.round(vw * 0.24f), 150, 200);
        int rw = Mth.clamp(Math.round(vw * 0.32f), 205, 270);
        int rx = vw - M - rw;
        ClassData.Kind kd = kind();
        backdrop(g, kd, M + lw + M, rx - M);
        PageStyle.titleCentered(g, font, "CHOISIS TA CLASSE", vw / 2, M, 1.15f, -9846, true);

        // list, center and sheet all add to hits; sheet runs last so a tip it sets is drawn over
        // the other panels.
        list(g, font, mx, my, M, TOP, lw, vh - TOP - M);
        center(g, font, mx, my, kd, M + lw + M, rx - M, pt);
        sheet(g, font, mx, my, kd, rx, TOP, rw, vh - TOP - M);
        if (confirm) {
            hits.clear(); // la modale est le seul contenu interactif de ce contexte
            confirmBox(g, font, mx, my, kd);
        } else if (tip != null) {
            drawTip(g, font, tip, mx, my);
        }
        g.pose().popPose();
    }

    /**
     * Ambiance par classe : un halo teinté sous le modèle.
     */
    private void backdrop(GuiGraphics g, ClassData.Kind kd, int x0, int x1) {
        // Full-canvas vertical gradient that stands in for the vanilla background.
        g.fillGradient(0, 0, vw, vh, 0xFF0C0E13, 0xFF161B25);
        int cx = (x0 + x1) / 2, cy = vh / 2 + 10;
        // Le halo se rallume progressivement après un changement de classe.
        float fade = Math.min(1f, sinceChange / 8f);
        int[] a = {10, 12, 16, 20};
        for (int i = 0; i < a.length; i++) {
            // Each ring is smaller but more opaque than the last, from 48%×40% at alpha 10 down to
            // 21%×19% at alpha 20, so the halo brightens towards its centre. kd.color() is ORed
            // under the alpha byte, so only its low 24 bits should be set.
            int rxx = Math.round((x1 - x0) * (0.48f - i * 0.09f));
            int ry = Math.round(vh * (0.40f - i * 0.07f));
            PageStyle.ellipse(g, cx, cy, Math.max(4, rxx), Math.max(4, ry),
                    (Math.round(a[i] * fade) << 24) | kd.color());
        }
        // Six overlapping strips 4 to 24 units tall at each edge, with alpha from 22 down to 7,
        // stack into a darker vignette at the top and bottom.
        for (int i = 0; i < 6; i++) {
            int col = (22 - i * 3) << 24;
            g.fill(0, 0, vw, 4 + i * 4, col);
            g.fill(0, vh - 4 - i * 4, vw, vh, col);
        }
    }

    // ── Rail gauche : liste des familles ─────────────────────────────────────

    private void list(GuiGraphics g, Font font, int mx, int my, int x, int y, int w, int h) {
        Kit.invPanel(g, x, y, w, h, LIST_K);
        PageStyle.titleCentered(g, font, "CLASSES", x + w / 2,
                y + Math.round(21.56f) - 5, 1f, -9846, true);
        // Rows start 40 units below the panel top, under the "CLASSES" title.
        int ry = y + 40;
        List<ClassData.Family> fams = ClassData.families();
        for (int i = 0; i < fams.size(); i++) {
            ClassData.Family f = fams.get(i);
            // Families whose row would pass the panel bottom are neither drawn nor added to hits,
            // so they can only be reached with the keyboard.
            if (ry + ROW_H > y + h - 6) {
                break;
            }
            boolean sel = i == fam;
            boolean hover = mx >= x + 13 && mx < x + w - 13 && my >= ry && my < ry + ROW_H;
            // The accent strip of the selected row uses the current kind's colour; every other row
            // uses its family's first kind.
            int col = (sel ? kind() : f.kinds().get(0)).argb();
            CustomButton.slot(g, x + 13, ry, w - 26, ROW_H, sel);
            if (sel) {
                g.fillGradient(x + 14, ry + 1, x + w - 14, ry + ROW_H - 1, 0x10F5BF7A, 0x38F5BF7A);
            } else if (hover) {
                g.fill(x + 14, ry + 1, x + w - 14, ry + ROW_H - 1, 0x18FFFFFF);
            }
            g.fill(x + 14, ry + 1, x + 16, ry + ROW_H - 1, col);
            // Flushes the queued fills so they are drawn before the item icon.
            g.flush();
            g.renderItem(f.iconStack(), x + 20, ry + 7);
            g.drawString(font, PageStyle.wyn(f.name()), x + 41, ry + 5,
                    sel ? 0xFFE6E9EF : 0xFFC9CFDA, false);
            PageStyle.small(g, font, f.role(), x + 41, ry + 17, sel ? col : 0xFFA0A8B8);
            // Diamonds appear here only for single-kind families, since a family with several
            // schools has no single difficulty.
            if (f.kinds().size() == 1) {
                difficulty(g, x + w - 22, ry + ROW_H / 2, f.kinds().get(0).difficulty(), 2);
            }
            int fi = i;
            hits.add(new Hit(x + 13, ry, w - 26, ROW_H,
                    () -> select(fi, fi == fam ? school : 0)));
            ry += ROW_H + 4;
        }
        // The two hint lines are drawn only when they stay clear of the last row.
        int by = KitPage.columnBottom(y, h) - 12;
        if (by > ry + 4) {
            PageStyle.smallCentered(g, font, "Les losanges : difficulté", x + w / 2, by - 10, 0xFF5C6370);
            PageStyle.smallCentered(g, font, "Survole un sort pour le détail", x + w / 2, by, 0xFF5C6370);
        }
    }

    /**
     * Indicateur de difficulté en losanges : 1=facile, 2=moyen, 3=exigeant.
     */
    private static void difficulty(GuiGraphics g, int x, int cy, int d, int r) {
        for (int i = 0; i < 3; i++) {
            PageStyle.diamond(g, x - (2 - i) * (r * 2 + 3), cy, r,
                    i < d ? 0xFFF5BF7A : 0xFF3A4150);
        }
    }

    // ── Vitrine centrale : le personnage ─────────────────────────────────────

    private void center(GuiGraphics g, Font font, int mx, int my, ClassData.Kind kd, int x0, int x1, float pt) {
        int cw = x1 - x0;
        int cx = x0 + cw / 2;

        // Identité (rôle + nom) en place de titre.
        int plateW = Math.min(cw - 16, 300);
        // namePlate returns its height, which places the school tabs just below it.
        int ph = KitPage.namePlate(g, font, cx, TOP, plateW, kd.role().toUpperCase(Locale.ROOT),
                kd.argb(), kd.name().toUpperCase(Locale.ROOT), 1.3f);
        int y = TOP + ph + 5;

        // Sélecteur d'école : onglets (l'état actif passe aussi par le trait du bas).
        ClassData.Family f = family();
        if (f.kinds().size() > 1) {
            // Tab width is the smaller of 70 and (cw - 20) / n - 4. With cw = 200 and 3 schools
            // each tab is 56 wide, the row is 3 × 56 + 8 = 176 wide and it starts at cx - 88.
            int bw = Math.min(70, (cw - 20) / f.kinds().size() - 4), bh = 16;
            int total = f.kinds().size() * bw + (f.kinds().size() - 1) * 4;
            int bx = cx - total / 2;
            for (int j = 0; j < f.kinds().size(); j++) {
                ClassData.Kind s = f.kinds().get(j);
                boolean hov = !confirm && mx >= bx && mx < bx + bw && my >= y && my < y + bh;
                KitGui.button(g, font, bx, y, bw, bh, s.school(), j == school ? 1 : 0, hov, false);
                // Trait opaque pour l'école active, à demi transparent pour les autres.
                g.fill(bx + 4, y + bh - 4, bx + bw - 4, y + bh - 3,
                        ((j == school ? 0xFF000000 : 0x80000000)) | s.color());
                int sj = j;
                hits.add(new Hit(bx, y, bw, bh, () -> select(fam, sj)));
                bx += bw + 4;
            }
            y += bh + 6;
        }

        // Le modèle remplit le haut de la scène, pieds au socle ; la spotlight suit sa hauteur.
        // Le sélecteur de tier et le bouton passent en dessous, jamais par-dessus le personnage.
        int floor = vh - 84;
        int top = y + 2;
        PageStyle.spotlight(g, cx, top, floor);
        KitPage.socle(g, cx, floor, 50);
        PageStyle.ellipseRing(g, cx, floor, 44, 8,
                (Math.round(0x70 * Math.min(1f, sinceChange / 8f)) << 24) | kd.color());
        // A 120-wide box from the top of the stage to 10 units below the floor is what
        // mouseClicked treats as the draggable model.
        modelX0 = cx - 60;
        modelX1 = cx + 60;
        modelY0 = top;
        modelY1 = floor + 10;
        Mannequin d = dummy();
        if (d != null) {
            int room = floor - top - 6;
            // room / 2.15 clamped to 20–90: room 215 gives 100, clamped to 90; room 150 gives 70.
            int scale = Math.max(20, Math.min(Math.round(room / 2.15f), 90));
            // Head height is taken as 1.62 scale above the floor and used as the origin for the
            // look-at angles.
            float headY = floor - scale * 1.62f;
            // Le regard suit le curseur, mesuré depuis le personnage.
            float fx = (float) Math.atan((cx - mx) / 40f);
            float fy = (float) Math.atan((headY - my) / 40f);
            // Outside the centre column, or while the modal is open, the model looks straight
            // ahead.
            if (confirm || mx < x0 || mx > x1) {
                fx = 0f;
                fy = 0f;
            }
            // Légère dérive continue (±8°), coupée pendant le glissé.
            float sway = dragging ? 0f : (float) Math.sin((ticks + pt) / 50f) * 8f;
            // The 180° base turns the model to face the viewer, before the drag yaw and the sway
            // are added.
            float base = 180f + yaw + sway;
            d.yBodyRot = base + fx * 12f;
            // Each previous-rotation field is set equal to its current value so that partial-tick
            // interpolation inside the entity renderer adds no jitter.
            d.yBodyRotO = d.yBodyRot;
            d.setYRot(base + fx * 32f);
            d.yRotO = d.getYRot();
            d.yHeadRot = d.getYRot();
            d.yHeadRotO = d.yHeadRot;
            d.setXRot(-fy * 18f);
            d.xRotO = d.getXRot();
            // Flushes before and after the entity so it is not batched out of order with the GUI
            // fills around it.
            g.flush();
            InventoryScreen.renderEntityInInventory(g, cx, floor - 2, scale,
                    new Vector3f(0, 0, 0), new Quaternionf().rotateZ((float) Math.PI), null, d);
            g.flush();
        }
        int hw = KeyHint.width(font, "Tourner", "GLISSER");
        KeyHint.draw(g, font, Math.min(x1 - hw - 4, cx + 52), top + 4, "Tourner", "GLISSER");

        // Plus rien à partir d'ici ne doit recouvrir le personnage : tout en dessous du socle.
        int cy = floor + 22;
        // Tiers : jetons compacts T1 à T5.
        int chip = 24, gap = 4;
        int total = 5 * chip + 4 * gap;
        int tx = cx - total / 2;
        PageStyle.small(g, font, "TIER", tx - 22, cy + 4, 0xFFA0A8B8);
        for (int t = 1; t <= 5; t++) {
            int bx = tx + (t - 1) * (chip + gap);
            boolean on = t == tier;
            boolean hov = !confirm && mx >= bx && mx < bx + chip && my >= cy && my < cy + 14;
            KitGui.button(g, font, bx, cy, chip, 14, "T" + t, on ? 1 : 0, hov, false);
            int tt = t;
            // Redresses the preview and swings only when the tier actually changes.
            hits.add(new Hit(bx, cy, chip, 14, () -> {
                if (tier != tt) {
                    tier = tt;
                    applyLook(true);
                }
            }));
        }
        // Stats cumulées du set au tier choisi.
        PageStyle.smallCentered(g, font, armorLine(kd), cx, cy + 19, 0xFFC9CFDA);

        // Bouton de sélection (largeur adaptée).
        int bw = Math.min(190, cw - 24), by = vh - M - 22;
        boolean hov = !confirm && mx >= cx - bw / 2 && mx < cx + bw / 2 && my >= by && my < by + 20;
        KitGui.button(g, font, cx - bw / 2, by, bw, 20, "Choisir : " + kd.name(), 1, hov, false);
        // The button only opens the modal; nothing is sent until the modal's second button is
        // clicked.
        hits.add(new Hit(cx - bw / 2, by, bw, 20, () -> confirm = true));
    }

    /**
     * Résumé des trois premières stats cumulées du set de classe au tier choisi.
     */
    private String armorLine(ClassData.Kind kd) {
        // Adds up each stat over every gear slot of the set at the chosen tier, with the third
        // argument fixed at 0. Pieces that return null are skipped, and merge adds values for the
        // same key, so armor 3 and armor 5 give 8.
        String set = GearTable.setClassFor(kd.id(), tier);
        Map<String, Double> sum = new LinkedHashMap<>();
        for (EquipmentSlot slot : GearTable.SLOTS) {
            GearTable.Piece p = GearTable.piece(set, tier, 0, slot);
            if (p != null) {
                p.stats().forEach((key, v) -> sum.merge(key, v, Double::sum));
            }
        }
        StringBuilder sb = new StringBuilder("Armure commune T" + tier);
        int n = 0;
        // Keys are tried in this fixed order, and the first three whose summed value is at least
        // 0.05 are shown. Any stat not in this list is never shown.
        for (String key : List.of("bonus_max_health", "armor", "armor_toughness",
                "spell_resistance", "healing_power_flat", "crit_chance_pct", "evasion_pct",
                "spell_crit_chance_pct", "spell_haste_pct", "attack_speed_pct", "draw_speed_pct")) {
            Double v = sum.get(key);
            if (v == null || v < 0.05 || n >= 3) {
                continue;
            }
            GearStats.Stat st = GearStats.STATS.get(key);
            String label = st == null ? key : st.label();
            // Percent keys use one decimal in French format, so 4.5 shows as "+4,5 %"; other stats
            // are rounded, so 7.6 shows as "+8".
            String val = key.endsWith("_pct")
                    ? String.format(Locale.FRANCE, "+%.1f %%", v) : "+" + Math.round(v);
            sb.append(" · ").append(label).append(" ").append(val);
            n++;
        }
        return sb.toString();
    }

    // ── Colonne droite : la fiche de classe ──────────────────────────────────

    private void sheet(GuiGraphics g, Font font, int mx, int my, ClassData.Kind kd,
                       int x, int y, int w, int h) {
        // column draws the panel and its title, then returns the y where content starts.
        int cy = KitPage.column(g, font, x, y, w, h, "LA CLASSE");
        int bottom = KitPage.columnBottom(y, h);
        int ix = x + 16, iw = w - 32;

        // Description réduite à 0.8 pour tenir dans la colonne.
        float ts = .8f;
        List<FormattedCharSequence> lines = font.split(Component.literal(kd.desc()),
                Math.round(iw / ts));
        g.pose().pushPose();
        g.pose().translate(ix, cy, 0f);
        g.pose().scale(ts, ts, 1f);
        for (int i = 0; i < lines.size(); i++) {
            g.drawString(font, lines.get(i), 0, i * 10, 0xFFC9CFDA, false);
        }
        g.pose().popPose();
        cy += Math.round(lines.size() * 10 * ts) + 10;

        // Profil : jauges qui se remplissent après un changement de classe.
        KitPage.heading(g, font, "PROFIL", ix, cy + 6, iw);
        cy += 17;
        // grow goes from 0 to 1 over 10 ticks. A profile value of 4 fills 0.8 × 0.15 = 0.12 right
        // after a change and 0.8 once grown, so profile values are read on a 0–5 scale.
        float grow = Math.min(1f, sinceChange / 10f);
        for (int a = 0; a < ClassData.AXES.length; a++) {
            PageStyle.small(g, font, ClassData.AXES[a], ix, cy, 0xFFA0A8B8);
            int bx = ix + 52, bw = iw - 52;
            float frac = kd.profile()[a] / 5f * (0.15f + 0.85f * grow);
            Kit.bar(g, Kit.BAR_TRACK, Kit.BAR_ORANGE, bx, cy - 1, bw, 7, frac, frac);
            cy += 10;
        }
        PageStyle.small(g, font, "Difficulté", ix, cy + 1, 0xFFA0A8B8);
        difficulty(g, ix + 52 + 14 + 2, cy + 4, kd.difficulty(), 2);
        // Libellé à côté des losanges.
        String s = switch (kd.difficulty()) {
            case 1 -> "Facile";
            case 2 -> "Moyenne";
            // Any difficulty other than 1 or 2, including values outside 1–3, is labelled as
            // demanding.
            default -> "Exigeante";
        };
        PageStyle.small(g, font, s, ix + 52 + 21 + 4, cy + 1, 0xFFC9CFDA);
        cy += 14;

        // Sorts, allumés jusqu'au tier choisi ; survol = détail.
        KitPage.heading(g, font, "SORTS", ix, cy + 6, iw);
        cy += 17;
        List<ClassData.Spell> spells = kd.spells();
        // n is at least 1 so an empty spell list causes no division by zero. With iw = 173 and 5
        // spells, (173 - 16) / 5 = 31 is capped at 26, and sx centres the row.
        int n = Math.max(1, spells.size());
        int gap = 4;
        int s1 = Math.min(26, (iw - gap * (n - 1)) / n);
        int sx = ix + (iw - (n * s1 + (n - 1) * gap)) / 2;
        for (int i = 0; i < spells.size(); i++) {
            ClassData.Spell sp = spells.get(i);
            int bx = sx + i * (s1 + gap);
            // A spell is lit when its unlock tier is at or below the selected tier.
            boolean lit = sp.tier() <= tier;
            boolean hov = mx >= bx && mx < bx + s1 && my >= cy && my < cy + s1;
            Kit.nine(g, lit ? Kit.SLOT_SEL : Kit.SLOT, bx, cy, s1, s1, s1 / 92f);
            g.flush();
            if (sp.icon() != null) {
                if (!lit) {
                    // Locked icons are tinted grey; the shader colour is reset to white right
                    // after the blit so later draws are not tinted.
                    RenderSystem.setShaderColor(0.42f, 0.42f, 0.46f, 1f);
                }
                RenderSystem.enableBlend();
                g.blit(sp.icon(), bx + 3, cy + 3, s1 - 6, s1 - 6, 0f, 0f, 1, 1, 1, 1);
                RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            }
            if (hov) {
                g.fill(bx + 1, cy + 1, bx + s1 - 1, cy + s1 - 1, 0x30FFFFFF);
            }
            PageStyle.smallCentered(g, font, "T" + sp.tier(), bx + s1 / 2, cy + s1 + 2,
                    lit ? 0xFFF5BF7A : 0xFF5C6370);
            if (hov) {
                tip = new Tip(sp.name(), sp.desc(),
                        "Se débloque au tier " + sp.tier() + " de la classe", kd.argb());
            }
        }
        if (spells.isEmpty()) {
            PageStyle.small(g, font, "Sorts introuvables", ix, cy + 4, 0xFF5C6370);
        }
        cy += s1 + 11;
        PageStyle.small(g, font, "Allumés : débloqués au tier montré (maîtrise).", ix, cy, 0xFF5C6370);
        cy += 12;

        // Armes — seulement si la place reste en bas de colonne.
        if (cy + 40 > bottom) {
            return;
        }
        KitPage.heading(g, font, "ARMES", ix, cy + 6, iw);
        cy += 17;
        List<ClassData.Weapon> ws = kd.weapons();
        int ws2 = 20, wgap = 3;
        // Only as many weapons as fit in one row are shown: with iw = 173, (173 + 3) / 23 = 7.
        int count = Math.min(ws.size(), (iw + wgap) / (ws2 + wgap));
        int wx = ix + (iw - (count * ws2 + (count - 1) * wgap)) / 2;
        for (int i = 0; i < count; i++) {
            ClassData.Weapon wp = ws.get(i);
            int bx = wx + i * (ws2 + wgap);
            boolean hov = mx >= bx && mx < bx + ws2 && my >= cy && my < cy + ws2;
            Kit.nine(g, Kit.SLOT, bx, cy, ws2, ws2, ws2 / 92f);
            g.flush();
            ItemStack st = wp.stack();
            if (!st.isEmpty()) {
                g.renderItem(st, bx + 2, cy + 2);
            }
            if (hov) {
                g.fill(bx + 1, cy + 1, bx + ws2 - 1, cy + ws2 - 1, 0x30FFFFFF);
                // A weapon tip has no body text and no footer, so drawTip draws it as a compact
                // title-only box.
                tip = new Tip(wp.label(), "", null, kd.argb());
            }
        }
    }

    /**
     * Modale de confirmation : « Revenir » ou « C'est parti ».
     */
    private void confirmBox(GuiGraphics g, Font font, int mx, int my, ClassData.Kind kd) {
        g.pose().pushPose();
        // Lifted to z 400 so the dark overlay and the modal cover items and the model that were
        // rendered earlier.
        g.pose().translate(0, 0, 400);
        g.fill(0, 0, vw, vh, 0xB0000000);
        int pw = 290, ph = 120, px = (vw - pw) / 2, py = (vh - ph) / 2;
        float pk = KitGui.frameK(ph);
        KitGui.panel(g, font, px, py, pw, ph, pk, "CONFIRMER", null);
        int cy = py + KitGui.headerH(pk) + 8;
        PageStyle.titleCentered(g, font, "Commencer en " + kd.name() + " ?", px + pw / 2, cy, 1f,
                kd.argb(), true);
        PageStyle.smallCentered(g, font, "Ton livre de classe sera équipé, avec ses sorts.", px + pw / 2,
                cy + 16, 0xFFC9CFDA);
        int bw = 110, by = py + ph - 34;
        boolean h1 = mx >= px + pw / 2 - bw - 6 && mx < px + pw / 2 - 6 && my >= by && my < by + 20;
        boolean h2 = mx >= px + pw / 2 + 6 && mx < px + pw / 2 + 6 + bw && my >= by && my < by + 20;
        KitGui.button(g, font, px + pw / 2 - bw - 6, by, bw, 20, "Revenir", 0, h1, false);
        KitGui.button(g, font, px + pw / 2 + 6, by, bw, 20, "C'est parti", 1, h2, false);
        // "Revenir" only closes the modal; "C'est parti" calls choose.
        hits.add(new Hit(px + pw / 2 - bw - 6, by, bw, 20, () -> confirm = false));
        hits.add(new Hit(px + pw / 2 + 6, by, bw, 20, this::choose));
        g.pose().popPose();
    }

    /**
     * Info-bulle des sorts et des armes (titre à la couleur de la classe).
     */
    private void drawTip(GuiGraphics g, Font font, Tip t, int mx, int my) {
        Component title = PageStyle.wyn(t.title());
        float bs = .85f;
        // Body text wraps at 170 / 0.85 = 200 unscaled units, which is 170 once drawn at 0.85.
        List<FormattedCharSequence> body = t.text() == null || t.text().isEmpty() ? List.of()
                : font.split(Component.literal(t.text()), Math.round(170 / bs));
        int w = font.width(title) + 16;
        for (FormattedCharSequence l : body) {
            w = Math.max(w, Math.round(font.width(l) * bs) + 16);
        }
        if (t.foot() != null) {
            w = Math.max(w, Math.round(font.width(t.foot()) * bs) + 16);
        }
        // The height is 19 for the title, plus 9 per body line, plus 11 for a footer, plus 3, or
        // minus 4 when there is neither body nor footer. Two body lines with a footer give 19 + 18
        // + 11 + 3 = 51.
        int h = 19 + body.size() * 9 + (t.foot() != null ? 11 : 0) + (body.isEmpty() && t.foot() == null ? -4 : 3);
        // The box is placed above and right of the cursor, clamped to stay 4 units inside the
        // canvas.
        int x = Mth.clamp(mx + 10, 4, vw - w - 4), y = Mth.clamp(my - h - 6, 4, vh - h - 4);
        g.pose().pushPose();
        g.pose().translate(0, 0, 400);
        float tk = .2f;
        int in = Math.round(10 * tk);
        g.fill(x + in, y + in, x + w - in, y + h - in, 0xF2121317);
        Kit.nine(g, Kit.tooltip(-1), x, y, w, h, tk);
        g.drawString(font, title, x + 8, y + 5, t.color(), true);
        Kit.image(g, Kit.tooltipLine(-1), x + 4, y + 15, w - 8, 2);
        g.pose().pushPose();
        g.pose().translate(x + 8, y + 20, 0f);
        g.pose().scale(bs, bs, 1f);
        int ly = 0;
        for (FormattedCharSequence l : body) {
            g.drawString(font, l, 0, ly, 0xFFC9C1B3, false);
            ly += 10;
        }
        if (t.foot() != null) {
            g.drawString(font, t.foot(), 0, ly + 2, 0xFFF5BF7A, false);
        }
        g.pose().popPose();
        g.pose().popPose();
    }

    /**
     * Sends only the current kind's id; the selected tier is not part of the message.
     */
    private void choose() {
        JsonObject o = new JsonObject();
        o.addProperty("id", kind().id());
        StoryClient.send("classe.choose", o);
        FoxSounds.play("ui.dialogue_choice");
        Minecraft.getInstance().setScreen(null);
    }

    // ── Interaction ──────────────────────────────────────────────────────────

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Mouse coordinates are converted to virtual units. The loop runs over a copy of hits, and
        // in the confirm state the list holds only the two modal buttons.
        int mx = (int) Math.round(mouseX / k), my = (int) Math.round(mouseY / k);
        if (button == 0) {
            for (Hit h : List.copyOf(hits)) {
                if (mx >= h.x && mx < h.x + h.w && my >= h.y && my < h.y + h.h) {
                    FoxSounds.play("ui.dialogue_choice");
                    h.action.run();
                    return true;
                }
            }
            // Un glissé depuis le modèle le fait tourner.
            if (!confirm && mx >= modelX0 && mx < modelX1 && my >= modelY0 && my < modelY1) {
                dragging = true;
                lastX = mouseX;
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        if (dragging) {
            // The movement is converted to virtual units, and yaw turns 1.6° per unit in the
            // opposite direction. The last step also sets the release velocity: 10 screen pixels
            // at k = 2 give d = 5, so yaw changes by -8 and yawVel becomes -3.
            float d = (float) (mouseX - lastX) / k;
            yaw -= d * 1.6f;
            yawVel = -d * 0.6f;
            lastX = mouseX;
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Releasing any button ends a drag, after which tick applies the inertia.
        dragging = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // GLFW key codes. Escape first closes the modal, and is swallowed when closing is not
        // allowed. Otherwise it falls through to super.keyPressed, which closes the screen because
        // shouldCloseOnEsc returns canClose.
        if (key == 256) { // échap
            if (confirm) {
                confirm = false;
                return true;
            }
            if (!canClose) {
                return true;
            }
        }
        // While the modal is open only Enter or keypad Enter confirm, and every other key is
        // consumed.
        if (confirm) {
            if (key == 257 || key == 335) {
                choose();
            }
            return true;
        }
        // Family and school navigation wraps with modulo: with 4 families, Up from family 0 goes
        // to (0 + 4 - 1) % 4 = 3.
        int n = ClassData.families().size();
        switch (key) {
            // A or Left steps back through the schools and wraps, so school 0 of 3 becomes 2; it
            // does nothing for single-kind families.
            case 65, 263 -> { // ←
                int c = family().kinds().size();
                if (c > 1) {
                    select(fam, (school + c - 1) % c);
                }
                return true;
            }
            case 68, 262 -> { // →
                int c = family().kinds().size();
                if (c > 1) {
                    select(fam, (school + 1) % c);
                }
                return true;
            }
            // Changing family with the keyboard always opens school 0.
            case 83, 264 -> { // ↓
                select((fam + 1) % n, 0);
                return true;
            }
            case 87, 265 -> { // ↑
                select((fam + n - 1) % n, 0);
                return true;
            }
            // Enter opens the modal instead of choosing directly.
            case 257, 335 -> { // entrée
                confirm = true;
                return true;
            }
            default -> {
                // Keys 49 to 53 are the digits 1 to 5, and key - 48 turns them into the tier.
                if (key >= 49 && key <= 53) { // 1-5 → tier
                    int t = key - 48;
                    if (t != tier) {
                        tier = t;
                        applyLook(true);
                    }
                    return true;
                }
                return super.keyPressed(key, scan, mods);
            }
        }
    }
}
