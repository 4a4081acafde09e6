/*
 * Shows a client-side tutorial panel described by a JSON object, after waiting until a player
 * exists and no other screen is open. `open` stores the data in the static `pending` field, and
 * `tryOpen` consumes it, either at once or from the per-tick handler. `init` sizes the panel from
 * the wrapped paragraph text, and `render` redraws those same paragraphs every frame, so both must
 * measure lines the same way. When the screen is the mount kind or names an entity, a left column
 * shows a lazily created spinning model; the mount kind also draws a shortcut hint below the text.
 */
package com.dornetor.mod.client.tuto;

import com.dornetor.mod.client.KeyBindings;
import com.dornetor.mod.client.kit.Kit;
import com.dornetor.mod.client.kit.KitGui;
import com.dornetor.mod.client.kit.KitPage;
import com.dornetor.mod.client.screen.widget.KeyHint;
import com.dornetor.mod.client.screen.widget.PageStyle;
import com.dornetor.mod.client.story.editor.EditorForm;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/// Écran tutoriel « Kit » : panneau Kit, titre/sous-titre, paragraphes aérés
/// (`\n\n`), `{touche:x}` → touche réelle en couleur, et — selon l'écran —
/// l'élément clé (l'icône du raccourci pour la monture, un modèle live pour
/// une créature).
@EventBusSubscriber(modid = "foxdeathmod", value = Dist.CLIENT)
public final class TutoScreen extends Screen {

    /**
     * Group 1 is the placeholder id passed to `keyName`; only lowercase letters and underscores
     * match, so `{touche:Sprint}` stays as literal text.
     */
    private static final java.util.regex.Pattern KEY = java.util.regex.Pattern.compile("\\{touche:([a-z_]+)}");
    private static final ResourceLocation AILES = ResourceLocation.fromNamespaceAndPath(
            "foxdeathmod", "textures/gui/kit/hud/raccourcis/ailes.png");
    private static final String MONTURE_TITLE = "Nouvelle monture";
    /// Texte par défaut de l'écran monture, si les données n'en fournissent
    /// pas. `\n\n` = un paragraphe.
    private static final String MONTURE_TEXT = String.join("\n\n",
            "Tu as une monture : un Yokibird ! Pour l'instant, c'est un œuf : pose-le au sol, puis tape-le 5 fois. Il éclot, et le bébé rejoint ton écurie.",
            "Donne-lui 3 encas à autruche (clic droit sur lui, l'encas en main) : il devient adulte. Clic droit dessus pour le monter ; en selle, ta touche de sprint ({touche:sprint}) lance une ruée.",
            "Tu le retrouves dans l'onglet Montures de ton inventaire ({touche:inventaire}). Plus tard, tu auras plusieurs montures et tu choisiras laquelle utiliser.",
            "Appelle-le ou fais-le disparaître avec ta touche {touche:monture} : le raccourci est affiché en bas à droite de l'écran.");

    private final JsonObject data;
    private final String kind;
    /**
     * Layout computed in `init` and read by `render`: panel box `px,py,pw,ph`, text column start
     * and width `cx,cw`, and model column width `modelW`, which is 0 when no model is shown.
     */
    private int px, py, pw, ph, cx, cw, modelW;
    private float k;
    private net.minecraft.world.entity.LivingEntity preview;
    /**
     * Set on the first `preview()` call so a missing level or bad id is not retried every frame,
     * even though `preview` then stays null.
     */
    private boolean previewTried;
    /**
     * Data waiting to be shown; a second `open` before the screen appears replaces the first.
     */
    private static JsonObject pending;

    private TutoScreen(JsonObject d) {
        super(Component.literal(str(d, "title", MONTURE_TITLE)));
        this.data = d;
        // A missing or blank "screen" value means the mount kind, so an empty object shows the
        // mount tutorial with its default text.
        this.kind = str(d, "screen", "monture");
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Left empty because `render` draws its own translucent dim over the whole window.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
    }

    // --- contenu -----------------------------------------------------------

    private boolean monture() {
        return "monture".equals(kind);
    }

    private String title() {
        return str(data, "title", monture() ? MONTURE_TITLE : "À savoir");
    }

    private String text() {
        String t = str(data, "text", "");
        // The default text applies only to the mount kind; any other kind with no text shows no
        // paragraphs.
        return t.isBlank() && monture() ? MONTURE_TEXT : t;
    }

    /// Paragraphes colorés (touches remplacées par leur nom réel, en doré).
    private List<Component> paras() {
        List<Component> out = new ArrayList<>();
        // Carriage returns are dropped so CRLF input splits too; the separator is two newlines
        // with optional whitespace between them, so "a\n \nb" gives two paragraphs.
        for (String p : text().replace("\r", "").split("\n\\s*\n")) {
            if (p.isBlank()) continue;
            MutableComponent c = Component.empty();
            String s = p.trim().replace('\n', ' ');
            Matcher m = KEY.matcher(s);
            int at = 0;
            // Example: "Sprint ({touche:sprint})." yields the literal "Sprint (", the bound key
            // name in bold gold, then ")."; `at` marks the end of the last match.
            while (m.find()) {
                if (m.start() > at) {
                    c.append(Component.literal(s.substring(at, m.start())));
                }
                c.append(Component.literal(keyName(m.group(1)))
                        .withStyle(st -> st.withColor(0xE2B062).withBold(true)));
                at = m.end();
            }
            if (at < s.length()) c.append(Component.literal(s.substring(at)));
            out.add(c);
        }
        return out;
    }

    private static net.minecraft.client.KeyMapping keyOf(String id) {
        net.minecraft.client.Options o = Minecraft.getInstance().options;
        // An unknown id gives null, and `keyName` then prints the id itself.
        return switch (id) {
            case "monture" -> KeyBindings.DRAKONIN_TOGGLE;
            case "inventaire" -> o.keyInventory;
            case "sprint" -> o.keySprint;
            case "accroupi" -> o.keyShift;
            case "saut" -> o.keyJump;
            case "carte" -> KeyBindings.OPEN_MAP;
            case "quetes" -> KeyBindings.OPEN_QUESTS;
            case "guide" -> KeyBindings.OPEN_GUIDE;
            case "amis" -> KeyBindings.OPEN_TEAM;
            case "talents" -> KeyBindings.OPEN_SKILLS;
            default -> null;
        };
    }

    private static String keyName(String id) {
        try {
            net.minecraft.client.KeyMapping km = keyOf(id);
            // An unbound mapping shows "(aucune touche)"; any runtime error while resolving also
            // falls back to the raw id.
            return km == null ? id : (km.isUnbound() ? "(aucune touche)" : KeyHint.keyName(km));
        } catch (RuntimeException e) {
            return id;
        }
    }

    @Override
    protected void init() {
        clearWidgets();
        // The width is capped at 500, and on narrow windows 15 px are left on each side.
        pw = Math.min(500, width - 30);
        // The model column is 150 px on panels at least 420 wide, 110 px otherwise, and 0 when
        // there is neither a mount nor an "entity".
        modelW = (monture() || !str(data, "entity", "").isBlank()) ? (pw >= 420 ? 150 : 110) : 0;
        k = KitGui.frameK(320);
        // Hauteur proportionnelle au contenu : deux passes, car le cadre dépend de la hauteur.
        for (int pass = 0; pass < 2; pass++) {
            int in = KitGui.inset(k);
            cw = pw - 2 * in - 16 - (modelW > 0 ? modelW + 10 : 0);
            int textH = 0;
            // Each wrapped line counts 10 px plus 6 px after each paragraph, matching the advances
            // in `render`; change both together or text will overflow the panel.
            for (Component c : paras()) textH += font.split(c, cw).size() * 10 + 6;
            // Example: three two-line paragraphs give 78 px, plus 44 for the mount shortcut makes
            // 122, raised to the 170 px minimum that the model column needs.
            int body = Math.max(textH + (monture() ? 44 : 0), modelW > 0 ? 170 : 0);
            // The extra 40 px reserves the button row, since the button sits 26 px above the
            // bottom inset.
            ph = Math.min(height - 16, KitGui.headerH(k) + 12 + body + 40 + in);
            // The frame scale is recomputed from the new height, and the second pass redoes the
            // inset and wrap width with it.
            k = KitGui.frameK(ph);
        }
        px = (width - pw) / 2;
        py = (height - ph) / 2;
        int in = KitGui.inset(k);
        // `cx` and `cw` are recomputed with the final `k` using the same formula as the passes, so
        // the wrapping measured in `init` holds in `render`.
        cx = px + in + 8 + (modelW > 0 ? modelW + 10 : 0);
        cw = pw - 2 * in - 16 - (modelW > 0 ? modelW + 10 : 0);
        int bw = 140;
        addRenderableWidget(new KitGui.Button(px + (pw - bw) / 2, py + ph - in - 26, bw, 22,
                new EditorForm.Btn(str(data, "button", "Compris"), this::onClose, 1), false));
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        g.fill(0, 0, width, height, 0x66000000);
        // The subtitle falls back to "Yokibird" only for the mount kind.
        KitGui.panel(g, font, px, py, pw, ph, k, title(), str(data, "sub", monture() ? "Yokibird" : ""));
        int in = KitGui.inset(k);
        int top = py + KitGui.headerH(k) + 12;
        if (modelW > 0) {
            int mcx = px + in + 8 + modelW / 2;
            // The floor limit keeps the model and its plinth above the button row.
            drawModel(g, mcx, top, py + ph - in - 40);
        }
        int y = top;
        for (Component c : paras()) {
            for (net.minecraft.util.FormattedCharSequence l : font.split(c, cw)) {
                g.drawString(font, l, cx, y, 0xFFF3E6CF, false);
                y += 10;
            }
            y += 6;
        }
        if (monture()) {
            // Drawn just under the last paragraph's gap; the 44 px reserved in `init` covers the
            // 24 px tile and the key hint below it.
            drawShortcut(g, cx, y + 2);
        }
        // Called last so the button is drawn over the panel.
        super.render(g, mx, my, pt);
    }

    /// Raccourci pédagogique : pastille avec l'icône réelle du raccourci des ailes
    /// + la touche que TU as liée + ce qu'il fait.
    private void drawShortcut(GuiGraphics g, int x, int y) {
        int tile = 24;
        // Flushing around the nine-slice ensures the slot frame is drawn before the blended icon
        // on top of it.
        g.flush();
        Kit.nine(g, Kit.SLOT, x, y, tile, tile, 0.27f);
        g.flush();
        com.mojang.blaze3d.systems.RenderSystem.enableBlend();
        com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
        // The whole texture is drawn at 18×18 (tile minus 6), inset 3 px inside the slot.
        g.blit(AILES, x + 3, y + 3, 0, 0, 0, tile - 6, tile - 6, tile - 6, tile - 6);
        com.mojang.blaze3d.systems.RenderSystem.disableBlend();
        String key = keyName("monture");
        int kw = KeyHint.keyWidth(font, key);
        // The key hint is centred horizontally under the tile.
        KeyHint.key(g, font, x + (tile - kw) / 2, y + tile + 3, key, 255);
        g.drawString(font, "Appeler / ranger ta monture", x + tile + 10, y + 4, 0xFFE2B062, true);
        g.drawString(font, "Ce raccourci est en bas à droite de l'écran.", x + tile + 10, y + 16, 0xFFA0A8B8, false);
    }

    /// Modèle live centré sur la scène (luminaire + socle), rotation douce.
    private void drawModel(GuiGraphics g, int mcx, int top, int floorMax) {
        // The floor sits at most 150 px below the top and never below `floorMax`.
        int floor = Math.min(floorMax, top + 150);
        PageStyle.spotlight(g, mcx, top, floor);
        g.flush();
        KitPage.socle(g, mcx, floor, Math.min(60, modelW / 2 - 6));
        net.minecraft.world.entity.LivingEntity e = preview();
        if (e == null) return;
        // Le Yokibird fait défiler ses couleurs toutes les 1,5 s.
        if (e instanceof com.dornetor.mod.yokibird.YokibirdEntity yb) {
            int n = com.dornetor.mod.yokibird.YokibirdColor.values().length;
            // The colour index comes from wall-clock time: it advances one step every 1500 ms and
            // wraps modulo the number of colours.
            yb.setColor(com.dornetor.mod.yokibird.YokibirdColor.byIndex(
                    (int) ((System.currentTimeMillis() / 1500L) % n)));
        }
        float room = floor - top - 10;
        float size = Math.max(e.getBbHeight(), e.getBbWidth() * 0.9f);
        // Example: a 2-high, 1-wide entity gives size 2; with a 140 px room that is 140/2.5 = 56,
        // and the width limit is 150/2.6 ≈ 57.7, so the scale is 56 (capped at 60).
        int scale = Math.round(Math.min(Math.min(room / (size * 1.25f), modelW / (e.getBbWidth() * 2.6f)), 60f));
        // One full turn every 20 seconds.
        float spin = (System.currentTimeMillis() % 20000L) / 20000f * 360f;
        e.setYRot(spin);
        // The previous-tick values are set equal to the current ones so interpolation with the
        // partial tick gives exactly `spin`, with no jitter.
        e.yRotO = spin;
        e.setXRot(0f);
        e.xRotO = 0f;
        e.yHeadRot = spin;
        e.yHeadRotO = spin;
        e.yBodyRot = spin;
        e.yBodyRotO = spin;
        g.flush();
        // Drawn with a half turn about Z and a 10-degree tilt about X, its feet 4 px above the
        // floor.
        net.minecraft.client.gui.screens.inventory.InventoryScreen.renderEntityInInventory(
                g, mcx, floor - 4, scale,
                new org.joml.Vector3f(0, 0, 0),
                new org.joml.Quaternionf().rotateZ((float) Math.PI).rotateX((float) Math.toRadians(-10)),
                null, e);
    }

    private net.minecraft.world.entity.LivingEntity preview() {
        if (previewTried) return preview;
        previewTried = true;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return null;
        // The mount kind defaults to the Yokibird; other kinds show no model unless "entity" is
        // given.
        String id = str(data, "entity", monture() ? "foxdeathmod:yokibird" : "");
        if (id.isBlank()) return null;
        try {
            net.minecraft.world.entity.EntityType<?> t =
                    net.minecraft.world.entity.EntityType.byString(id.toLowerCase(java.util.Locale.ROOT)).orElse(null);
            // Only living entities are kept; any other type, or a failed creation, leaves
            // `preview` null.
            if (t != null && t.create(mc.level) instanceof net.minecraft.world.entity.LivingEntity le) {
                preview = le;
            }
        } catch (RuntimeException ignored) {
            preview = null;
        }
        return preview;
    }

    private static String str(JsonObject o, String k, String def) {
        // Falls back to `def` when the object is null, the key is missing, the value is not a
        // primitive, or its text is blank.
        return o != null && o.has(k) && o.get(k).isJsonPrimitive()
                && !o.get(k).getAsString().isBlank() ? o.get(k).getAsString() : def;
    }

    // --- déclenchement -----------------------------------------------------

    /// Point d'entrée client : l'écran est mis en attente puis ouvert dès qu'il
    /// y a un joueur et qu'aucun autre écran n'est ouvert.
    public static void open(JsonObject data) {
        pending = data;
        tryOpen();
    }

    private static void tryOpen() {
        Minecraft mc = Minecraft.getInstance();
        // The data stays queued while there is no player or another screen is open.
        if (pending != null && mc.player != null && mc.screen == null) {
            JsonObject d = pending;
            // Cleared before `setScreen` so the tick handler cannot open a second copy.
            pending = null;
            mc.setScreen(new TutoScreen(d));
            // UNE fois, en ouvrant — pas en boucle pendant l'écran.
            mc.getSoundManager().play(net.minecraft.client.resources.sounds
                    .SimpleSoundInstance.forUI(
                            net.minecraft.sounds.SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.3f, 0.5f));
            return;
        }
    }

    /// Réessaie l'ouverture à chaque tick tant qu'un écran est en attente.
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post e) {
        // Skipped when nothing is queued, so idle ticks do no work.
        if (pending != null) tryOpen();
    }
}
