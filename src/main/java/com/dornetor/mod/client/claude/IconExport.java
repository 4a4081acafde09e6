/*
 * Renders one page of the item registry's icons into an offscreen 1024×1024 target, then writes a
 * PNG and JSON arrays of ids, localized names and skipped ids to the game directory. request
 * stores a future and a page index. onTick, driven by the client tick, takes that future, runs
 * page and completes the future with either the result object or an error object. page splits the
 * non-air items into pages of 1024 and draws each one scaled into a 32-pixel cell. It then reads
 * the texture back and, in every case, restores the projection, the model-view stack and the main
 * render target.
 */
package com.dornetor.mod.client.claude;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.thread.ReentrantBlockableEventLoop;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

import software.bernie.geckolib.animatable.GeoItem;

/**
 * Export client de l'atlas d'icônes d'items, rendu via GuiGraphics dans une
 * cible hors écran puis écrit sur disque (PNG + listes JSON d'ids, de noms et
 * d'items ignorés).
 */
final class IconExport {

    static final int CELL = 32;          // cellule exportée (icône remise à l'échelle)
    /**
     * Cells per row and rows per page, so the atlas is COLS * CELL = 1024 pixels square.
     */
    static final int COLS = 32;
    static final int PER_PAGE = COLS * COLS;      // 1024

    /**
     * Holds at most one request; volatile so the tick thread sees what request's caller wrote.
     */
    private static volatile CompletableFuture<JsonObject> pending;
    private static volatile int pendingPage;

    private IconExport() {}

    /** Planifie l'export de la page demandée ; exécuté au prochain tick client. */
    static CompletableFuture<JsonObject> request(int page) {
        CompletableFuture<JsonObject> f = new CompletableFuture<>();
        CompletableFuture<JsonObject> old;
        synchronized (IconExport.class) {
            old = pending;
            pendingPage = page; // avant pending : la page est visible dès que pending l'est
            // The future is published last because it is the signal that onTick polls.
            pending = f;
        }
        if (old != null) {
            JsonObject r = new JsonObject();
            r.addProperty("ok", false);
            r.addProperty("erreur", "requête remplacée par une plus récente");
            old.complete(r);
        }
        return f;
    }

    /** Appelé depuis l'événement client tick : exécute l'export en attente. */
    static void onTick() {
        // The future and its page are taken together under the lock, so the completion uses the
        // future that matches the page.
        CompletableFuture<JsonObject> f = pending;
        if (f == null) return; // rapide, sans allocation
        int p;
        synchronized (IconExport.class) {
            f = pending;
            p = pendingPage;
            // Cleared before the export runs, so each request is handled once even if page throws.
            pending = null;
        }
        if (f == null) return;
        try {
            f.complete(page(Minecraft.getInstance(), p));
        } catch (Throwable t) {
            // Any Throwable, errors included, still completes the future with ok=false and the
            // exception text, so the waiting caller always gets an answer.
            JsonObject r = new JsonObject();
            r.addProperty("ok", false);
            r.addProperty("erreur", t.toString());
            f.complete(r);
        }
    }

    /**
     * Indique si la boucle client exécute actuellement une tâche planifiée
     * (lu par réflexion). Dans ce cas, les items GeckoLib ne sont pas rendus.
     */
    private static boolean inTask(Minecraft mc) {
        try {
            // runningTask is looked up by its declared name on the event loop class and invoked on
            // the Minecraft instance, which is such a loop.
            Method m = ReentrantBlockableEventLoop.class.getDeclaredMethod("runningTask");
            m.setAccessible(true);
            return (Boolean) m.invoke(mc);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return true; // mapping inattendu : on considère le cas le plus prudent
        }
    }

    /** Items du registre (hors air), dans l'ordre du registre. */
    static List<Item> items() {
        // Rebuilt on every call, so page numbering follows the registry's current order and size.
        List<Item> out = new ArrayList<>();
        for (Item it : BuiltInRegistries.ITEM) {
            if (it != Items.AIR) out.add(it);
        }
        return out;
    }

    static JsonObject page(Minecraft mc, int page) throws Exception {
        List<Item> all = items();
        // Example: page 2 covers indices 2048 up to 3072 exclusive; to is clamped to the list size
        // on the last page.
        int from = page * PER_PAGE;
        int to = Math.min(all.size(), from + PER_PAGE);
        JsonObject res = new JsonObject();
        res.addProperty("ok", true);
        res.addProperty("total", all.size());
        // Ceiling division: 2500 items give (2500 + 1023) / 1024 = 3 pages.
        res.addProperty("pages", (all.size() + PER_PAGE - 1) / PER_PAGE);
        // A page past the end returns ok with count 0, writes no files and never touches render
        // state.
        if (from >= all.size()) {
            res.addProperty("count", 0);
            return res;
        }

        int size = COLS * CELL; // 1024
        TextureTarget rt = new TextureTarget(size, size, true, Minecraft.ON_OSX);
        // Transparent clear, so cells left unused on a short last page and items that failed to
        // draw stay transparent in the PNG.
        rt.setClearColor(0f, 0f, 0f, 0f);
        rt.clear(Minecraft.ON_OSX);
        // Redirects drawing to the offscreen target; the finally block rebinds the main target.
        rt.bindWrite(true);

        // Projection orthographique de type GUI sur toute la cible.
        RenderSystem.backupProjectionMatrix();
        // Top-left origin with y pointing down and depth range 1000 to 21000; the −11000
        // model-view shift below places GUI z values inside this range.
        RenderSystem.setProjectionMatrix(
                new Matrix4f().setOrtho(0, size, size, 0, 1000, 21000),
                VertexSorting.ORTHOGRAPHIC_Z);
        // Pushed and reset so that the current frame's transform does not offset the items; it is
        // popped in finally.
        Matrix4fStack mv = RenderSystem.getModelViewStack();
        mv.pushMatrix();
        mv.identity();
        mv.translate(0, 0, -11000);
        RenderSystem.applyModelViewMatrix();

        JsonArray ids = new JsonArray();
        JsonArray names = new JsonArray();
        JsonArray skipped = new JsonArray();
        boolean geoUnsafe = inTask(mc); // items GeckoLib rendus seulement hors tâche

        try {
            // Draws into the client's shared buffer source, so geometry reaches the bound
            // offscreen target only when flushed.
            GuiGraphics g = new GuiGraphics(mc, mc.renderBuffers().bufferSource());
            for (int i = from; i < to; i++) {
                // k is the position within the page, and cells go row by row: k = 33 gives column
                // 1, row 1, pixel (32, 32).
                int k = i - from;
                Item it = all.get(i);
                // Ids and names are added for every item, skipped ones included, so both arrays
                // index the same cells.
                ids.add(BuiltInRegistries.ITEM.getKey(it).toString());
                names.add(new ItemStack(it).getHoverName().getString()); // nom localisé
                int cx = (k % COLS) * CELL;
                int cy = (k / COLS) * CELL;
                g.pose().pushPose();
                // ×2 : l'item GUI (16×16) remplit la cellule de 32 px.
                g.pose().translate(cx, cy, 0);
                g.pose().scale(2f, 2f, 1f);
                if (it instanceof GeoItem && geoUnsafe) {
                    skipped.add(BuiltInRegistries.ITEM.getKey(it).toString());
                } else {
                    // A failing item render is ignored; its cell stays empty while its id and name
                    // remain listed.
                    try { g.renderItem(new ItemStack(it), 0, 0); } catch (Exception ignored) { }
                }
                g.pose().popPose();
                // Flushes at k = 63, 127 and so on; the flush after the loop draws the last
                // partial batch before readback.
                if ((k % 64) == 63) g.flush();
            }
            g.flush();

            // Lecture GPU → disque.
            com.mojang.blaze3d.platform.NativeImage img =
                    new com.mojang.blaze3d.platform.NativeImage(
                            com.mojang.blaze3d.platform.NativeImage.Format.RGBA, size, size, false);
            // Reads the offscreen target's color texture; flipY turns OpenGL's bottom-up rows into
            // the image's top-down order.
            RenderSystem.bindTexture(rt.getColorTextureId());
            img.downloadTexture(0, false);
            img.flipY();

            // Output folder under the game directory, created if absent; file names carry the page
            // number.
            Path dir = mc.gameDirectory.toPath().resolve("claude_icons");
            java.nio.file.Files.createDirectories(dir);
            Path png = dir.resolve("page_" + page + ".png");
            img.writeToFile(png);
            // Frees the image's native memory once it is written.
            img.close();
            java.nio.file.Files.writeString(
                    dir.resolve("page_" + page + ".json"), ids.toString(), java.nio.charset.StandardCharsets.UTF_8);
            java.nio.file.Files.writeString(
                    dir.resolve("names_" + page + ".json"), names.toString(), java.nio.charset.StandardCharsets.UTF_8);
            java.nio.file.Files.writeString(
                    dir.resolve("skipped_" + page + ".json"), skipped.toString(), java.nio.charset.StandardCharsets.UTF_8);
            res.addProperty("fichier", png.toString());
            // count is set only on success; an exception skips it and reaches the caller through
            // onTick's error result.
            res.addProperty("count", to - from);
        } finally {
            // Runs on success and on failure: undoes the setup in reverse order, frees the target
            // and rebinds the main framebuffer so normal rendering continues.
            mv.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.restoreProjectionMatrix();
            rt.destroyBuffers();
            mc.getMainRenderTarget().bindWrite(true);
        }
        return res;
    }
}
