/*
 * Keeps a client copy of the player's mounts, filled from a server JSON message by set, and draws
 * it as a side list next to a centred showcase with a turning 3D preview or an enlarged icon. The
 * mount list, active id, out flag and loaded flag are static and shared by every instance, while
 * the selection is per instance. Each render rebuilds the hits list of clickable rectangles, so
 * mouseClicked only acts on what the last frame drew. A row click only changes the local
 * selection, while the showcase buttons send mount.select or mount.toggle to the server.
 */
package com.dornetor.mod.client.screen.tab;

import com.dornetor.mod.client.FoxSounds;
import com.dornetor.mod.client.kit.Kit;
import com.dornetor.mod.client.kit.KitGui;
import com.dornetor.mod.client.kit.KitPage;
import com.dornetor.mod.client.screen.ui.UICanvas;
import com.dornetor.mod.client.screen.widget.CustomButton;
import com.dornetor.mod.client.screen.widget.PageStyle;
import com.dornetor.mod.client.story.StoryClient;
import com.dornetor.mod.drakonin.DrakoninBabyEntity;
import com.dornetor.mod.drakonin.DrakoninEntity;
import com.dornetor.mod.drakonin.DrakoninType;
import com.dornetor.mod.yokibird.YokibirdColor;
import com.dornetor.mod.yokibird.YokibirdEntity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Mon écurie : toutes les montures du joueur, choisir celle qui le suit
 * (rappel via la touche I). Les données viennent du serveur.
 */
public class MountsTabRenderer {

    /**
     * Height of one list row; rows are stacked ROW_H + 4 apart.
     */
    private static final int ROW_H = 30;

    /**
     * color is read as RGB and argb forces full alpha, so 0x3366CC becomes 0xFF3366CC; rest is
     * treated as seconds by status; entity and variant are "" and 0 when the server omits them.
     */
    public record Mount(int id, String kind, boolean baby, String name, int color, String icon,
                        String info, int rest, String entity, int variant) {
        ItemStack stack() {
            // A new stack is built on every call, and render calls this for every row and the
            // showcase on every frame.
            Item it = BuiltInRegistries.ITEM.get(ResourceLocation.parse(icon));
            return new ItemStack(it);
        }
        int argb() { return 0xFF000000 | color; }
    }

    /**
     * Replaced wholesale by set; active is the id of the chosen mount and out tells whether it is
     * currently with the player.
     */
    private static final List<Mount> MOUNTS = new ArrayList<>();
    private static int active = 0;
    private static boolean out = false;
    /**
     * Stays false until a full message is parsed, so an empty list shows a loading text rather
     * than the empty-stable hint.
     */
    private static boolean received = false;

    /**
     * The list is cleared first, so if a required member is missing the Gson getter call fails on
     * null and leaves a partial list with received unchanged.
     */
    public static void set(JsonObject o) {
        MOUNTS.clear();
        active = o.get("active").getAsInt();
        out = o.get("out").getAsBoolean();
        JsonArray arr = o.getAsJsonArray("mounts");
        for (JsonElement e : arr) {
            JsonObject m = e.getAsJsonObject();
            MOUNTS.add(new Mount(m.get("id").getAsInt(), m.get("kind").getAsString(),
                    m.get("baby").getAsBoolean(), m.get("name").getAsString(),
                    m.get("color").getAsInt(), m.get("icon").getAsString(),
                    m.get("info").getAsString(), m.get("rest").getAsInt(),
                    m.has("entity") ? m.get("entity").getAsString() : "",
                    m.has("variant") ? m.get("variant").getAsInt() : 0));
        }
        received = true;
    }

    /**
     * Clickable rectangle with half-open bounds, tested in mouseClicked.
     */
    private record Hit(int x, int y, int w, int h, Runnable action) {}

    /**
     * -1 means no local choice, and current then falls back to the active mount.
     */
    private int selected = -1;
    private final List<Hit> hits = new ArrayList<>();
    private static final float LIST_K = 0.22F;

    /**
     * Asks the server for fresh data and drops the local choice, so the showcase opens on the
     * active mount.
     */
    public void onOpen() {
        StoryClient.send("mount.sync");
        selected = -1;
    }

    public void render(GuiGraphics g, int mx, int my, int x0, int w, int y0, int h, UICanvas canvas) {
        Font font = Minecraft.getInstance().font;
        // Must run before rows and buttons register their rectangles, or clicks would hit areas
        // from older frames.
        hits.clear();
        PageStyle.backdrop(g, x0, y0, w, h);

        // Barre latérale (liste)
        int listW = Math.max(170, Math.min(250, Math.round(w * 0.27F)));
        int m = 8;
        int lx = x0 + m, ly = y0, lh = h - m;
        Kit.invPanel(g, lx, ly, listW, lh, LIST_K);
        Mount sel = current();
        renderList(g, font, mx, my, lx, ly, listW, lh);

        // Vitrine centrée
        listW += m;
        // listW now includes the margin, so cx centres on the remaining area; with x0 = 0, w = 800
        // and listW = 224, cx = 224 + 288 = 512.
        int cx = x0 + listW + ((w - listW) / 2);
        // current returns null only when the list is empty.
        if (sel == null) {
            PageStyle.titleCentered(g, font, "TON ÉCURIE EST VIDE",
                    cx, y0 + h / 2 - 24, 1.4F, 0xFFFFD98A, true);
            PageStyle.smallCentered(g, font, received
                    ? "Fais éclore un œuf de monture : il rejoindra ton écurie."
                    : "Chargement…", cx, y0 + h / 2, 0xFFA0A8B8);
        } else {
            renderCenter(g, font, mx, my, sel, x0 + listW, y0, w - listW, h);
        }
    }

    /**
     * Looks up the selected id, or the active id when none is selected; if no mount has that id,
     * for example after a sync removed it, the first mount is shown instead.
     */
    private Mount current() {
        if (MOUNTS.isEmpty()) return null;
        int want = selected >= 0 ? selected : active;
        for (Mount m : MOUNTS) if (m.id == want) return m;
        return MOUNTS.get(0);
    }

    private void renderList(GuiGraphics g, Font font, int mx, int my, int x, int y, int w, int h) {
        PageStyle.titleCentered(g, font, "MON ÉCURIE", x + w / 2,
                y + Math.round(21.56F) - 5, 1.0F, 0xFFFFD98A, true);
        int ry = y + 40;
        Mount cur = current();
        for (Mount m : MOUNTS) {
            // Rows that would pass 6 px above the panel bottom are dropped with no scrolling, and
            // they get no hit either.
            if (ry + ROW_H > y + h - 6) break;
            boolean sel = cur != null && m.id == cur.id;
            boolean hover = mx >= x + 13 && mx < x + w - 13 && my >= ry && my < ry + ROW_H;
            CustomButton.slot(g, x + 13, ry, w - 26, ROW_H, sel);
            if (sel) g.fillGradient(x + 14, ry + 1, x + w - 14, ry + ROW_H - 1, 0x10F5BF7A, 0x38F5BF7A);
            else if (hover) g.fill(x + 14, ry + 1, x + w - 14, ry + ROW_H - 1, 0x18FFFFFF);
            // Two-pixel strip in the mount's own colour at the row's left edge.
            g.fill(x + 14, ry + 1, x + 16, ry + ROW_H - 1, m.argb());
            // Draws the pending fills before the item icon is rendered over them.
            g.flush();
            g.renderItem(m.stack(), x + 20, ry + 7);
            g.drawString(font, fit(font, m.name, w - 68), x + 41, ry + 5, sel ? 0xFFE6E9EF : 0xFFC9CFDA, false);
            String st = status(m);
            // Green when this mount is out with the player, red while it rests, grey otherwise.
            PageStyle.small(g, font, st, x + 41, ry + 17, m.id == active && out ? 0xFF6EE7A0
                    : m.rest > 0 ? 0xFFE08070 : 0xFFA0A8B8);
            if (m.id == active) PageStyle.diamond(g, x + w - 22, ry + ROW_H / 2, 3, 0xFFF5BF7A);
            // The lambda captures a local copy; a row click only changes the selection and sends
            // nothing.
            int id = m.id;
            hits.add(new Hit(x + 13, ry, w - 26, ROW_H, () -> selected = id));
            ry += ROW_H + 4;
        }
    }

    private static String status(Mount m) {
        // Rest wins over every other state; minutes are rest / 60 + 1, so 59 s shows 1 min and
        // both 60 s and 90 s show 2 min.
        if (m.rest > 0) return "Se repose · " + (m.rest / 60 + 1) + " min";
        if (m.id == active) return out ? "Avec toi" : "Choisie · à l'écurie";
        return m.baby ? "Bébé · à l'écurie" : "À l'écurie";
    }

    private void renderCenter(GuiGraphics g, Font font, int mx, int my, Mount m, int x, int y, int w, int h) {
        int cx = x + w / 2;
        // Rubrique : nom et type de la monture
        int bannerW = Math.min(w - 40, 340);
        // Baby is checked first, so a baby drakonin shows BÉBÉ rather than VOLANTE.
        String chip = m.baby ? "BÉBÉ" : m.kind.equals("drakonin") ? "VOLANTE" : "AU SOL";
        // The plate's returned height is used to place the spotlight and pedestal below it.
        int bh = KitPage.namePlate(g, font, cx, y + 14, bannerW, chip, m.argb(),
                m.name.toUpperCase(Locale.ROOT), 1.4F);

        // Tapis : placé sous la plaque de nom, selon sa hauteur
        int top = y + 14 + bh + 10;
        // The floor stays at least 110 px under the plate even on short screens, otherwise 120 px
        // above the bottom.
        int floor = Math.max(top + 110, y + h - 120);
        PageStyle.spotlight(g, cx, top, floor);
        KitPage.socle(g, cx, floor, 70);
        LivingEntity e = preview(m);
        if (e != null) {
            float room = floor - top - 8;
            float size = Math.max(e.getBbHeight(), e.getBbWidth() * 0.9F);
            // Scale fits both height and width and is capped at 44; with room 200, height 2, width
            // 1.5 and w = 600: 200 / 4.2 ≈ 47.6 and 330 / 4.8 ≈ 68.8, so the cap gives 44.
            int scale = Math.round(Math.min(Math.min(room / (size * 2.1F), w * 0.55F / (e.getBbWidth() * 3.2F)), 44F));
            // One full turn every 24 s; 6000 ms into the cycle gives 90°.
            float spin = (System.currentTimeMillis() % 24000L) / 24000.0F * 360F;
            // Old and current rotations are set alike so the renderer's interpolation cannot blend
            // in the previous frame's angle.
            e.setYRot(spin); e.yRotO = spin;
            e.setXRot(0); e.xRotO = 0;
            e.yHeadRot = spin; e.yHeadRotO = spin;
            e.yBodyRot = spin; e.yBodyRotO = spin;
            // Vide le lot avant le rendu 3D de l'entité
            g.flush();
            InventoryScreen.renderEntityInInventory(
                    g, cx, floor - 4, scale, new Vector3f(0F, 0F, 0F),
                    new Quaternionf().rotateZ((float) Math.PI).rotateX((float) Math.toRadians(-12)), null, e);
        } else {
            // Sways up and down by 2 px over a period of about 3.8 s (2π × 600 ms).
            float bob = (float) Math.sin(System.currentTimeMillis() / 600.0) * 2F;
            // Sans entité : l'icône agrandie, qui flotte doucement
            g.flush();
            g.pose().pushPose();
            g.pose().translate(cx - 28, floor - 66 + bob, 50);
            g.pose().scale(3.5F, 3.5F, 1F);
            g.renderItem(m.stack(), 0, 0);
            g.pose().popPose();
        }

        // Bloc info centré
        PageStyle.smallCentered(g, font, m.info, cx, floor + 34, 0xFFC9CFDA);
        PageStyle.smallCentered(g, font, status(m), cx, floor + 46, m.id == active && out ? 0xFF6EE7A0
                : m.rest > 0 ? 0xFFE08070 : 0xFFA0A8B8);

        int bw = Math.min(170, w - 60);
        int by = floor + 62;
        // Une seule monture dehors à la fois : appeler l'une range l'autre.
        if (m.id != active || !out) {
            button(g, font, mx, my, cx - bw / 2, by, bw,
                    m.id == active ? "Appeler (touche I)" : "Choisir et appeler", true,
                    () -> StoryClient.send("mount.select", obj(m.id)));
        }
        if (m.id == active && out) {
            button(g, font, mx, my, cx - bw / 2, by, bw, "Ranger (touche I)", false,
                    () -> StoryClient.send("mount.toggle"));
        }
        PageStyle.smallCentered(g, font, "Une seule monture dehors à la fois : en choisir une range l'autre.",
                cx, by + 26, 0xFF5C6370);
    }

    // Aperçu 3D : une entité par type et variante, recréées quand le niveau change.
    private static final Map<String, LivingEntity> PREVIEWS = new HashMap<>();
    /**
     * Compared by reference; preview entities are created in a given level, so a new level empties
     * the cache.
     */
    private static Level previewLevel;

    private static LivingEntity preview(Mount m) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || m.entity.isEmpty()) return null;
        if (previewLevel != mc.level) { PREVIEWS.clear(); previewLevel = mc.level; }
        // Keyed by entity id and variant; when the lambda returns null nothing is stored, so an
        // unknown type is retried each frame.
        return PREVIEWS.computeIfAbsent(m.entity + "#" + m.variant, k -> {
            var type = EntityType.byString(m.entity).orElse(null);
            if (type == null) return null;
            var e = type.create(mc.level);
            if (!(e instanceof LivingEntity le)) return null;
            // The variant index is applied to each known mount type so the preview matches the
            // mount's look.
            if (le instanceof DrakoninEntity d) d.setDrakoninType(DrakoninType.byIndex(m.variant));
            if (le instanceof DrakoninBabyEntity db) db.setDrakoninType(DrakoninType.byIndex(m.variant));
            if (le instanceof YokibirdEntity y) y.setColor(YokibirdColor.byIndex(m.variant));
            return le;
        });
    }

    private static JsonObject obj(int id) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        return o;
    }

    private void button(GuiGraphics g, Font font, int mx, int my, int x, int y, int w, String label,
                        boolean primary, Runnable r) {
        int h = 18;
        boolean hov = mx >= x && mx < x + w && my >= y && my < y + h;
        KitGui.button(g, font, x, y, w, h, label, primary ? 1 : 0, hov, false);
        hits.add(new Hit(x, y, w, h, r));
    }

    /**
     * Trims one character at a time until the text plus an ellipsis fits, always keeping at least
     * one character, so a very small width can still overflow.
     */
    private static String fit(Font font, String s, int w) {
        if (font.width(s) <= w) return s;
        while (s.length() > 1 && font.width(s + "…") > w) s = s.substring(0, s.length() - 1);
        return s + "…";
    }

    public boolean mouseClicked(int mx, int my) {
        // Rows are registered before buttons, and the first rectangle containing the point wins;
        // true tells the caller the click was used.
        for (Hit h : hits) {
            if (mx >= h.x && mx < h.x + h.w && my >= h.y && my < h.y + h.h) {
                FoxSounds.play("ui.dialogue_choice");
                h.action.run();
                return true;
            }
        }
        return false;
    }
}
