/*
 * Runs a multi-step first-settings screen: each step fills a list of paragraphs and a set of
 * widgets, and the player walks through them with the fixed navigation buttons. init rebuilds
 * everything for the current step, on every step change, resize and toggle click. render draws the
 * text and the step drawings inside a scissored area that scrolls with the widgets. When the
 * server opens the screen, static fields keep a slow camera swing over the "olympe" dimension
 * running and hide the HUD until the screen is truly left. Settings are saved on each step change,
 * on close and on finish.
 */
package com.dornetor.mod.client.reglages;

import com.dornetor.mod.client.KeyBindings;
import com.dornetor.mod.client.kit.Kit;
import com.dornetor.mod.client.kit.KitGui;
import com.dornetor.mod.client.mining.HoloDraw;
import com.dornetor.mod.client.spell.SpellKeys;
import com.dornetor.mod.client.story.StoryClient;
import com.dornetor.mod.client.story.editor.EditorForm;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.controls.KeyBindsScreen;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Step-by-step first settings screen. Most settings show up right away in the world.
 */
public final class ReglagesScreen extends Screen {

    /**
     * Its length sets the number of steps, here indices 0 to 7; index 7 falls to the default case
     * and turns "Suivant" into "C'est parti".
     */
    private static final String[] TITLES = {"Bienvenue", "Luminosité", "Le son",
            "Les shaders et la mer", "Voir loin", "Les touches", "Le chat vocal", "C'est prêt"};

    /**
     * Kept within 0..TITLES.length-1 by go, which is the only place it changes.
     */
    private int step;
    /**
     * When true, Esc does nothing, the orbit runs, enCours is set, the closing line changes and
     * finish tells the server.
     */
    private final boolean fromServer;

    // Audio preview: a sound played relative to the listener
    private Preview preview;

    // Layout
    private int px, py, pw, ph, cx, cw, top, bottom;
    /**
     * scroll is a pixel offset from 0 to maxScroll(); contentH is the content height measured from
     * top, recomputed in each init.
     */
    private int scroll, contentH;
    /**
     * Scale from KitGui.frameK(ph), reused for the insets and header height of the panel.
     */
    private float k;
    /**
     * Paragraphs of the current step, filled by text() during init, measured by textEnd and drawn
     * by render, so both must wrap them the same way.
     */
    private final List<String> lines = new ArrayList<>();
    /**
     * Unscrolled y of each scrolling widget; the navigation buttons are never put here, so they
     * stay fixed.
     */
    private final Map<AbstractWidget, Integer> baseY = new HashMap<>();

    /**
     * Only a server-opened screen registers itself in enCours.
     */
    public ReglagesScreen(boolean fromServer) {
        super(Component.literal("Premiers réglages"));
        this.fromServer = fromServer;
        if (fromServer) enCours = this;
    }

    @Override public boolean isPauseScreen() { return false; }
    /**
     * A server-opened screen can only be left through "Passer" or the last step, both of which
     * call finish.
     */
    @Override public boolean shouldCloseOnEsc() { return !fromServer; }

    /**
     * Drawing no background leaves the world visible beside the panel, so changes to brightness,
     * distance or shaders show right away.
     */
    @Override public void renderBackground(GuiGraphics g, int mx, int my, float pt) {}

    // Camera orbit over the Olympe while the server-opened settings screen is shown
    private static ReglagesScreen orbiting;
    /**
     * Time origin for orbit(), set once when the orbit starts.
     */
    private static long orbitStart;
    /**
     * HUD state saved when the orbit starts, put back by abandon or by a real exit in removed.
     */
    private boolean prevHideGui;
    /**
     * Set just before one of our sub-screens is opened, cleared on the next init.
     */
    private boolean sub;
    /**
     * Cleared by finish and by abandon.
     */
    static ReglagesScreen enCours; // settings screen opened by the server

    /**
     * Drops both static links and restores the HUD flag saved by the orbiting instance, if one
     * exists.
     */
    static void abandon() {
        ReglagesScreen o = orbiting;
        enCours = null;
        orbiting = null;
        if (o != null) Minecraft.getInstance().options.hideGui = o.prevHideGui;
    }

    /**
     * False while a sub-screen such as key binds is open, because mc.screen is then not the
     * orbiting instance, even though orbiting stays set.
     */
    public static boolean orbitActive() {
        Minecraft mc = Minecraft.getInstance();
        return orbiting != null && mc.screen == orbiting && mc.level != null
                && mc.level.dimension().location().getPath().equals("olympe");
    }

    /**
     * Orbit centre; the camera stays at height ORBIT_Y, ORBIT_R blocks from the centre in the
     * horizontal plane.
     */
    private static final Vec3 ORBIT_C = new Vec3(-13.5, 212.0, 55.0);
    private static final double ORBIT_R = 72.0, ORBIT_Y = 250.0;

    /** Camera position during the orbit; fills rot with yaw and pitch looking toward the center. */
    public static Vec3 orbit(float pt, float[] rot) {
        // a swings as a sine of elapsed seconds, with a period of 2π/0.045, about 140 s.
        double t = (System.currentTimeMillis() - orbitStart) / 1000.0;
        // gentle swing of about ±70°, never the full circle
        double a = Math.sin(t * 0.045) * Math.toRadians(70);
        Vec3 cam = new Vec3(ORBIT_C.x + Math.sin(a) * ORBIT_R, ORBIT_Y,
                ORBIT_C.z + Math.cos(a) * ORBIT_R);
        // The aim point is 40 blocks toward negative z from the centre and 38 blocks below the
        // camera.
        double dx = ORBIT_C.x - cam.x, dy = ORBIT_C.y - cam.y, dz = ORBIT_C.z - 40 - cam.z;
        // At t = 0, a = 0, so the camera sits at (-13.5, 250, 127), dx = 0, dz = -112 and the yaw
        // is atan2(0, -112) = 180°.
        rot[0] = (float) Math.toDegrees(Math.atan2(-dx, dz));
        // Same example: dy = -38, so the pitch is -atan2(-38, 112), about +18.7°, which looks
        // down.
        rot[1] = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        return cam;
    }

    @Override
    protected void init() {
        clearWidgets();
        baseY.clear();
        stopPreview();
        sub = false;
        Minecraft mc = Minecraft.getInstance();
        // The guard makes re-init, which runs on resize and step change, skip this block, so
        // prevHideGui is never overwritten with the true value set here.
        if (fromServer && orbiting != this) {
            orbiting = this;
            orbitStart = System.currentTimeMillis();
            prevHideGui = mc.options.hideGui; // hide the HUD while the settings are shown
            mc.options.hideGui = true;
        }
        // The width is half the screen minus 24, kept between 260 and 430; a 960-wide screen gives
        // 456, clamped to 430.
        pw = Math.min(430, Math.max(260, width / 2 - 24));
        ph = height - 16;
        px = 10;
        py = 8;
        k = KitGui.frameK(ph);
        int in = KitGui.inset(k);
        cx = px + in + 6;
        cw = pw - 2 * in - 18; // keep space for the scrollbar
        top = py + KitGui.headerH(k) + 8;
        // Leaves room below the scroll area for the fixed 22-high navigation bar.
        bottom = py + ph - in - 34;

        lines.clear();
        int y = top + 18; // content starts below the title
        switch (step) {
            case 0 -> {
                text("Avant de commencer, quelques réglages, pour que ton arrivée soit "
                        + "aussi belle que possible et que tu entendes bien ce qu'on va te dire.");
                text("Chaque réglage se voit tout de suite, dans le monde à droite. Tu pourras "
                        + "tout refaire plus tard : « Réglages WYNXUS » dans le menu Échap.");
            }
            case 1 -> {
                text("Règle la luminosité en regardant le monde à droite, ou les trois carrés : "
                        + "celui de gauche doit être à peine visible, celui de droite bien net.");
                y = textEnd() + 34; // fixed space for the 3 squares under the text
                var gamma = mc.options.gamma();
                y = slider(y, cw, "Luminosité", gamma::get, gamma::set, v ->
                        Math.round(v * 100) + " %");
            }
            case 2 -> {
                text("« Écouter » joue un extrait : bouge le curseur pendant l'écoute, "
                        + "le volume change tout de suite.");
                y = textEnd() + 6;
                y = sound(y, "Volume général", SoundSource.MASTER);
                // sy remembers the slider row top so the "Écouter" button lines up with it.
                int sy = y;
                y = slider(y, cw - 96, "Voix des personnages", () -> (double) Reglages.voix,
                        v -> Reglages.voix = v.floatValue(), pct());
                // The slider is cw-96 wide, which leaves an 8 px gap and an 88 px button; +12 sets
                // the button at the track, below the label.
                add(button(cx + cw - 88, sy + 12, 88, "Écouter",
                        () -> play("foxdeathmod:odin.l14", () -> Reglages.voix, 0)), sy + 12);
                sy = y;
                y = slider(y, cw - 96, "Nos musiques", () -> (double) Reglages.musique,
                        v -> Reglages.musique = v.floatValue(), pct());
                // The music preview plays at half the music setting and fades out by 200 ticks;
                // the voice preview uses 0 and plays until the sound ends or is stopped.
                add(button(cx + cw - 88, sy + 12, 88, "Écouter",
                        () -> play("foxdeathmod:music.epic_intro_2018", () -> 0.5f * Reglages.musique, 200)), sy + 12);
                y = sound(y, "Ambiance et nature", SoundSource.AMBIENT);
                y = sound(y, "Météo", SoundSource.WEATHER);
                y = sound(y, "Créatures", SoundSource.HOSTILE);
                y = sound(y, "Blocs", SoundSource.BLOCKS);
            }
            case 3 -> {
                // A null result means shaders are not installed, so only the sea toggle is
                // offered.
                Boolean on = Reglages.shaders();
                if (on == null) text("Les shaders ne sont pas installés sur ce jeu.");
                else text("Les shaders donnent de vraies ombres, une eau qui reflète le ciel "
                        + "et une lumière douce. Ils demandent un ordinateur assez puissant : "
                        + "si le jeu rame, désactive-les.");
                text("Mer vivante : sans shaders, la surface de la mer ondule doucement, "
                        + "et plus fort pendant les tempêtes.");
                y = textEnd() + 10;
                // Calling init after the change rebuilds the two buttons, so the highlight follows
                // the new state.
                if (on != null) { toggle(y, "Activés", "Désactivés", on,
                        v -> { Reglages.shaders(v); init(); }); y += 30; }
                // animated sea toggle
                toggle(y, "Mer vivante", "Mer calme", Reglages.vagues,
                        v -> { Reglages.vagues = v; Reglages.save(); init(); }); y += 30;
            }
            case 4 -> {
                Boolean on = Reglages.lointain();
                text("Distant Horizons dessine le monde très loin, au-delà de la distance "
                        + "d'affichage : les îles à l'horizon, les montagnes du quartier. "
                        + "Il demande un peu de mémoire.");
                y = textEnd() + 10;
                if (on != null) { toggle(y, "Voir loin", "Désactivé", on,
                        v -> { Reglages.lointain(v); init(); }); y += 30; }
                var rd = mc.options.renderDistance();
                // Maps the slider's 0..1 to 2..32 chunks; v = 0.5 gives 2 + round(15) = 17.
                y = slider(y, cw, "Distance d'affichage", () -> (rd.get() - 2) / 30.0,
                        v -> rd.set(2 + (int) Math.round(v * 30)), v -> 2 + Math.round(v * 30) + " tronçons");
                var sd = mc.options.simulationDistance();
                // Maps 0..1 to 5..32; v = 0.5 gives 5 + round(13.5) = 19.
                y = slider(y, cw, "Distance de simulation",
                        () -> (sd.get() - 5) / 27.0,
                        v -> sd.set(5 + (int) Math.round(v * 27)), v -> 5 + Math.round(v * 27) + " tronçons");
                var ed = mc.options.entityDistanceScaling();
                // Steps of 0.25 from 0.5 to 5.0; v = 0.5 gives round(9) = 9, so 2.75, shown as
                // "275 %".
                y = slider(y, cw, "Distance des créatures", () -> (ed.get() - 0.5) / 4.5,
                        v -> ed.set(0.5 + Math.round(v * 18) * 0.25),
                        v -> Math.round((0.5 + Math.round(v * 18) * 0.25) * 100) + " %");
            }
            case 5 -> {
                text("Les touches de WYNXUS SMP. Tu peux toutes les changer :");
                y = textEnd() + 4 + keyRows() * 12 + 8; // fixed: key list height + gap
                // The key-binds screen gets this screen as its parent, so it returns here, and
                // removed keeps the orbit meanwhile.
                add(button(cx, y, cw, "Changer les touches",
                        () -> { sub = true; mc.setScreen(new KeyBindsScreen(this, mc.options)); }), y);
                y += 26;
            }
            case 6 -> {
                if (!Reglages.hasVoiceChat()) {
                    text("Le chat vocal n'est pas installé sur ce jeu.");
                } else {
                    text("Choisis ton micro et ton casque, et vérifie qu'on t'entend bien : "
                            + "à la fin de ton arrivée, tu pourras parler tout de suite "
                            + "aux joueurs autour de toi.");
                    text("Pendant les cinématiques de l'arrivée, le chat vocal est coupé.");
                    y = textEnd() + 10;
                    add(button(cx, y, cw, "Régler le micro et le casque", () -> {
                        // If no voice-chat screen can be built, the click does nothing.
                        Screen s = Reglages.voiceChatScreen(this);
                        if (s != null) { sub = true; Minecraft.getInstance().setScreen(s); }
                    }), y);
                    y += 26;
                }
            }
            default -> {
                text("Tout est prêt. Tu retrouveras ces réglages dans le menu Échap (« Réglages WYNXUS »).");
                text(fromServer ? "Approche, voyageur…" : "Bon jeu sur WYNXUS SMP.");
            }
        }
        // The content ends at whichever is lower, the last widget or the last paragraph, plus a 6
        // px margin.
        contentH = Math.max(y, textEnd()) - top + 6;
        // Re-clamping matters when a resize or a shorter step makes an old offset too large.
        scroll = Mth.clamp(scroll, 0, maxScroll());

        // fixed navigation bar
        int by = py + ph - KitGui.inset(k) - 26;
        // Two equal buttons with an 8 px gap between them, filling the content width.
        int bw = (cw - 8) / 2;
        // Added without add(), so these buttons are not in baseY and never scroll.
        if (step > 0) addRenderableWidget(button(cx, by, bw, "Précédent", () -> go(step - 1)));
        boolean last = step == TITLES.length - 1;
        addRenderableWidget(new KitGui.Button(cx + cw - bw, by, bw, 22,
                new EditorForm.Btn(last ? "C'est parti" : "Suivant", () -> {
                    if (last) finish(); else go(step + 1);
                }, 1), false));
        // "Passer" takes the left slot, which is free because step 0 has no "Précédent".
        if (step == 0) addRenderableWidget(button(cx, by, bw, "Passer", this::finish));
        // Sets the real y of the new widgets from their base y and the clamped scroll.
        layoutScroll();
    }

    // ---------- static content + scroll engine ----------

    private void text(String s) { lines.add(s); }

    /**
     * Mirrors render: 18 px for the title, 10 px per wrapped line and 6 px after each paragraph.
     */
    private int textEnd() {
        int y = top + 18;
        for (String s : lines) {
            y += font.split(Component.literal(s), cw).size() * 10 + 6;
        }
        return y;
    }

    /**
     * With contentH = 400 and a 250 px area, scrolling is allowed up to 150; it stays 0 when
     * everything fits.
     */
    private int maxScroll() { return Math.max(0, contentH - (bottom - top)); }

    private <T extends AbstractWidget> T add(T w, int y) {
        addRenderableWidget(w);
        baseY.put(w, y);
        return w;
    }

    /**
     * A widget is shown only if it lies wholly inside the area with a 2 px margin, so half-clipped
     * widgets are hidden instead of drawn over the frame.
     */
    private void layoutScroll() {
        for (var en : baseY.entrySet()) {
            AbstractWidget w = en.getKey();
            int y = en.getValue() - scroll;
            w.setY(y);
            w.visible = y >= top - 2 && y + w.getHeight() <= bottom + 2;
        }
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // Consumed only when there is something to scroll and the pointer is left of the panel's
        // right edge; otherwise the default handling runs.
        if (maxScroll() > 0 && mx < px + pw) {
            // One wheel notch (dy = 1) moves the content up by 14 px.
            scroll = Mth.clamp(scroll - (int) Math.round(dy * 14), 0, maxScroll());
            layoutScroll();
            return true;
        }
        return super.mouseScrolled(mx, my, dx, dy);
    }

    // ---------- reusable widgets ----------

    private int slider(int y, int w, String label, Supplier<Double> get, Consumer<Double> set,
                       Function<Double, String> fmt) {
        add(new Slider(cx, y, w, label, get, set, fmt), y);
        // Next row starts 36 px lower: 30 px of slider height plus a 6 px gap.
        return y + 36;
    }

    private int sound(int y, String label, SoundSource src) {
        // The slider reads and writes the game's own option for that sound category, so changes
        // are heard right away.
        OptionInstance<Double> o = Minecraft.getInstance().options.getSoundSourceOptionInstance(src);
        return slider(y, cw, label, o::get, o::set, pct());
    }

    /**
     * Two half-width buttons; the one that matches the current state gets 1 as its last Btn
     * argument and the other gets 0.
     */
    private void toggle(int y, String yes, String no, boolean on, Consumer<Boolean> set) {
        add(new KitGui.Button(cx, y, cw / 2 - 4, 20,
                new EditorForm.Btn(yes, () -> set.accept(true), on ? 1 : 0), false), y);
        add(new KitGui.Button(cx + cw / 2 + 4, y, cw / 2 - 4, 20,
                new EditorForm.Btn(no, () -> set.accept(false), on ? 0 : 1), false), y);
    }

    private static Function<Double, String> pct() {
        return v -> Math.round(v * 100) + " %";
    }

    private KitGui.Button button(int x, int y, int w, String label, Runnable r) {
        return new KitGui.Button(x, y, w, 20, EditorForm.Btn.of(label, r), false);
    }

    // ---------- navigation / finish ----------

    private void go(int s) {
        // Clamping keeps a stray index from leaving TITLES.
        step = Mth.clamp(s, 0, TITLES.length - 1);
        scroll = 0;
        // save on each step change
        Minecraft.getInstance().options.save();
        // Saving before rebuilding keeps what was set even if the screen is later left another
        // way.
        Reglages.save();
        init();
    }

    // ---------- sound preview ----------

    private static final class Preview extends AbstractTickableSoundInstance {
        /**
         * Read on every tick, so moving the slider while listening changes the volume at once.
         */
        private final Supplier<Float> vol;
        private final int maxTicks;
        private int age;
        Preview(SoundEvent ev, Supplier<Float> v, int maxTicks) {
            super(ev, SoundSource.MASTER, SoundInstance.createUnseededRandom());
            this.vol = v;
            this.maxTicks = maxTicks;
            // The volume is kept at or above 0.001, so a zero setting never leaves a zero volume.
            this.volume = Math.max(0.001f, v.get());
            // Relative at (0, 0, 0) with no attenuation, so the sound is heard at the listener
            // whatever the camera does.
            this.relative = true;
            this.attenuation = SoundInstance.Attenuation.NONE;
            this.looping = false;
            this.z = 0; this.y = 0; this.x = 0;
        }
        @Override public void tick() {
            age++;
            // Full volume until the last 30 ticks; with maxTicks = 200, age 185 gives 15/30 = 0.5
            // and the sound stops at 200.
            float fade = maxTicks > 0 ? Mth.clamp((maxTicks - age) / 30f, 0f, 1f) : 1f;
            this.volume = Math.max(0.001f, vol.get() * fade);
            if (maxTicks > 0 && age >= maxTicks) this.stop();
        }
        /**
         * Lets the preview start while its volume is near zero, so raising the slider can bring it
         * in.
         */
        @Override public boolean canStartSilent() { return true; }
    }

    /**
     * Only one preview at a time; an id that does not parse plays nothing.
     */
    private void play(String id, Supplier<Float> vol, int maxTicks) {
        stopPreview();
        ResourceLocation rl = ResourceLocation.tryParse(id);
        if (rl == null) return;
        preview = new Preview(SoundEvent.createVariableRangeEvent(rl), vol, maxTicks);
        Minecraft.getInstance().getSoundManager().play(preview);
    }

    private void stopPreview() {
        if (preview != null) Minecraft.getInstance().getSoundManager().stop(preview);
        preview = null;
    }

    private void finish() {
        stopPreview();
        // Marks the settings as done before both saves.
        Reglages.faits = true;
        Reglages.save();
        Minecraft.getInstance().options.save();
        if (enCours == this) enCours = null;
        // Only a server-opened screen sends the empty "reglages.fin" message.
        if (fromServer) StoryClient.send("reglages.fin", new JsonObject());
        Minecraft.getInstance().setScreen(null);
    }

    @Override
    public void onClose() {
        // Saves like finish but leaves Reglages.faits unchanged.
        stopPreview();
        Minecraft.getInstance().options.save();
        Reglages.save();
        super.onClose();
    }

    @Override
    public void removed() {
        stopPreview();
        Minecraft mc = Minecraft.getInstance();
        // Keep the orbit while one of our sub-screens (key binds, voice chat settings) is open;
        // stop it on a real exit.
        boolean own = sub || mc.screen instanceof KeyBindsScreen
            || (mc.screen != null && mc.screen.getClass().getName()
                .startsWith("de.maxhenkel.voicechat"));
        // A real exit is any screen not opened by our sub-screen buttons; only then are the
        // orbit and the HUD state given up.
        if (orbiting == this && !own) {
            orbiting = null;
            mc.options.hideGui = prevHideGui; // give the HUD back
        }
    }

    // ---------- rendering ----------

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // The header shows the one-based step number out of TITLES.length.
        KitGui.panel(g, font, px, py, pw, ph, k, "Premiers réglages",
                "Étape " + (step + 1) + " / " + TITLES.length);

        // Clips the title, text and drawings to the scroll area so scrolled-out parts do not spill
        // over the frame.
        g.enableScissor(px, top - 2, px + pw, bottom + 2);
        int y = top - scroll;
        g.drawString(font, HoloDraw.wyn(TITLES[step]), cx, y, 0xFFE2B062, true);
        // 18 px title height, matching textEnd.
        y += 18;
        for (String s : lines) {
            for (FormattedCharSequence l : font.split(Component.literal(s), cw)) {
                g.drawString(font, l, cx, y, 0xFFF3E6CF, false); y += 10;
            }
            y += 6;
        }
        // visual brightness test (under the text of step 1): the 3 squares react to gamma
        if (step == 1) {
            double gm = Minecraft.getInstance().options.gamma().get();
            int sq = 22;
            double[] base = {0.04, 0.09, 0.16};
            for (int i = 0; i < 3; i++) {
                double v = base[i];
                // For 0.04, 1 - 0.96⁴ is about 0.151.
                double lit = 1 - Math.pow(1 - v, 4); // brightened value at full gamma
                // Same square: gamma 0 gives round(0.056 × 255) = 14 and gamma 1 gives about 40;
                // gamma blends between them.
                int c = (int) Math.round(Mth.clamp(Mth.lerp(gm, v, lit) * 0.9 + 0.02, 0, 1) * 255);
                g.fill(cx + i * (sq + 10), y + 2, cx + i * (sq + 10) + sq, y + 2 + sq,
                        0xFF000000 | c << 16 | c << 8 | c);
            }
        }
        // Drawn right after the paragraphs, in the space init reserved with keyRows().
        if (step == 5) { // key list with current bindings
            int ky = y;
            for (KeyMapping km : keys()) {
                g.drawString(font, Component.translatable(km.getName()), cx + 4, ky, 0xFFF3E6CF, false);
                Component key = km.getTranslatedKeyMessage();
                g.drawString(font, key, cx + cw - font.width(key) - 4, ky, 0xFFE2B062, false);
                ky += 12;
            }
            // Five spell slots, named by SpellKeys.
            for (int s = 0; s < 5; s++) {
                g.drawString(font, "Sort " + (s + 1), cx + 4, ky, 0xFFF3E6CF, false);
                String key = SpellKeys.name(s);
                g.drawString(font, key, cx + cw - font.width(key) - 4, ky, 0xFFE2B062, false);
                ky += 12;
            }
            if (SpellKeys.firstOnUseKey())
                g.drawString(font, "Le sort 1 part aussi au clic droit.", cx + 4, ky, 0xFFF3E6CF, false);
        }
        g.disableScissor();

        // Widgets draw after the scissor is cleared; their clipping comes from the visibility set
        // in layoutScroll.
        super.render(g, mx, my, pt);

        // Discreet scrollbar when scrolling required
        if (maxScroll() > 0) {
            int tx = px + pw - KitGui.inset(k) - 8;
            int th = bottom - top;
            g.fill(tx, top, tx + 3, bottom, 0x55000000);
            // The thumb is proportional to visible over total; a 200 px area with 400 px of
            // content gives 100, never less than 18.
            int thumb = Math.max(18, th * (bottom - top) / Math.max(1, contentH));
            // Maps scroll 0..maxScroll to thumb top from top to top + th - thumb.
            int ty = top + (th - thumb) * scroll / Math.max(1, maxScroll());
            g.fill(tx, ty, tx + 3, ty + thumb, 0xFFE2B062);
        }
    }

    /**
     * Builds a new list on each call, so callers may change it freely.
     */
    private static List<KeyMapping> keys() {
        return new ArrayList<>(List.of(KeyBindings.OPEN_GUIDE, KeyBindings.OPEN_MAP,
                KeyBindings.OPEN_QUESTS, KeyBindings.OPEN_SKILLS, KeyBindings.OPEN_TEAM,
                KeyBindings.DRAKONIN_TOGGLE, KeyBindings.CAPTAIN_VIEW,
                KeyBindings.JOB_SKILL,
                KeyBindings.LOOT_SHEET));
    }

    private static int keyRows() {
        // Nine keys plus five spells, plus one line when right click also casts: 14 or 15 rows of
        // 12 px.
        return keys().size() + 5 + (SpellKeys.firstOnUseKey() ? 1 : 0);
    }

    /** Slider: label, current value and a nine-slice track. */
    private final class Slider extends AbstractWidget {
        /**
         * Getter, setter and formatter work on a value in 0..1; each slider maps that to its own
         * option.
         */
        private final Supplier<Double> get;
        private final Consumer<Double> set;
        private final Function<Double, String> fmt;
        private final String label;
        Slider(int x, int y, int w, String label, Supplier<Double> get, Consumer<Double> set,
               Function<Double, String> fmt) {
            super(x, y, w, 30, Component.literal(label));
            this.get = get; this.set = set; this.fmt = fmt; this.label = label;
        }
        private void at(double mx) {
            // 4 px dead zone on each side; on a 200 px slider, a click at x + 104 gives 100/192,
            // about 0.52.
            set.accept(Mth.clamp((mx - getX() - 4) / (double) (width - 8), 0, 1));
        }
        @Override public void onClick(double mx, double my) { at(mx); }
        @Override protected void onDrag(double mx, double my, double dx, double dy) { at(mx); }
        @Override protected void updateWidgetNarration(NarrationElementOutput o) { defaultButtonNarrationText(o); }
        @Override protected void renderWidget(GuiGraphics g, int mx, int my, float pt) {
            // Clamps the read value so an out-of-range option cannot draw the fill past the track.
            double v = Mth.clamp(get.get(), 0, 1);
            g.drawString(font, label, getX(), getY(), 0xFFF3E6CF, false);
            String val = fmt.apply(v);
            g.drawString(font, val, getX() + width - font.width(val), getY(), 0xFFE2B062, false);
            int ty = getY() + 13;
            int th = 12;
            // track with thick side borders
            float kk = th / (float) Kit.BAR_TRACK.h();
            Kit.nine(g, Kit.BAR_TRACK, getX(), ty, width, th, kk);
            // The fill runs between the borders, 12 source pixels scaled by kk in from each end.
            int fx0 = getX() + Math.round(12 * kk), fx1 = getX() + width - Math.round(12 * kk);
            int fw = (int) Math.round((fx1 - fx0) * v);
            if (fw > 0) g.fill(fx0, ty + 4, fx0 + fw, ty + th - 4,
                    isHoveredOrFocused() ? 0xFFF2A341 : 0xFFE88A1E);
            int kx = fx0 + fw;
            // The knob is a 4 px bar centred on the end of the fill.
            g.fill(kx - 2, ty + 1, kx + 2, ty + th - 1, 0xFFF3E6CF);
        }
    }
}
