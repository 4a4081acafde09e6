/*
 * Draws a small panel near the top centre of the HUD that describes what the crosshair targets: a
 * block with its item icon, source mod and a suggested tool, or an entity with its icon, health
 * bar and source. At the start of each frame onPre clears the recorded boss-bar bottom, and
 * onBossBar raises it as each vanilla boss bar is drawn. render, on RenderGuiEvent.Post, then
 * calls read to fill the shared static fields from the current hit result, and paints the panel
 * just below the lowest boss bar. The fade level, smoothed width and last frame time persist
 * between calls, so the animation expects one render call per frame.
 */
package com.dornetor.mod.client.hud;

import com.dornetor.mod.client.ElvaniaSettings;
import com.dornetor.mod.client.faille.FailleBossBar;
import com.dornetor.mod.client.kit.Kit;
import com.dornetor.mod.client.screen.widget.PageStyle;
import com.dornetor.mod.client.screen.widget.WynxusStyle;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * "Regarder pour connaître" : un petit panneau discret en haut-centre de l'écran qui décrit, en temps
 * réel, ce que le joueur vise actuellement — bloc ciblé (icône, source, outil correct) ou entité visée
 * (nom, PV). Sans action du joueur, purement informatif.
 *
 * <p>N'apparaît que lorsqu'on vise quelque chose, s'efface en douceur sinon, et se met à l'échelle de la
 * résolution comme les autres HUD ElvaniA.
 */
public final class LookInfoHud {

    /**
     * Multiplies the shared HUD scale: for example, a HudStyle scale of 2 gives a drawing scale of
     * 1.72.
     */
    private static final float SIZE = 0.86f;     // un peu plus discret que les autres HUD
    private static final int PAD = 5;
    private static final int ICON = 16;
    /**
     * Panel height in scaled pixels; the progress bar is drawn at H - 3.
     */
    private static final int H = 26;

    /** Bas (px GUI) du plus bas bossbar vanilla — rempli quand l'évènement BossEventProgress tire (avant démarrage du rendu). */
    private static int bossBottom;

    // État affiché
    private static ItemStack icon = ItemStack.EMPTY;
    /**
     * read clears this before each target, and only the block branch sets it, so entity targets
     * never show a tool icon or status dot.
     */
    private static ItemStack tool = ItemStack.EMPTY;   // icône de l'outil/arme associé(e) à droite
    private static Component title = Component.empty();
    private static String sub = "";
    private static int subCol = 0xFF9A9AA6;
    /**
     * Only assigned when toolFor finds a tool, and only read while tool is non-empty.
     */
    private static boolean toolOk;               // l'outil tenu en main donne-t-il un bon drop ?
    /**
     * read resets this to -1 on every successful hit, so a bar appears only when the current
     * target sets one.
     */
    private static float bar = -1f;              // <0 = pas de barre ; sinon 0..1
    private static float shown;                  // 0..1 (fondu in/out)
    /**
     * A value of 0 or less makes the next visible frame snap straight to the target width instead
     * of easing.
     */
    private static float width;                   // largeur fluide (px GUI)
    private static int barCol = 0xFFFE8C01;
    /**
     * Zero means no frame has run yet, so the first frame uses a delta of 0.
     */
    private static long lastNs;

    private LookInfoHud() {}

    /**
     * Takes the maximum of y + increment over every bar drawn this frame, so the value ends at the
     * bottom of the lowest bar; for example, bars at y 12 and y 31 with increment 19 give 50. This
     * only works because onPre resets it to 0 first.
     */
    public static void onBossBar(CustomizeGuiOverlayEvent.BossEventProgress e) {
        // S'exécute pendant l'itération des bossbars, donc avant qu'on dessine : on mémorise le point
        // le plus bas atteint (panneau juste dessous).
        bossBottom = Math.max(bossBottom, e.getY() + e.getIncrement());
    }

    /** {@link RenderGuiEvent.Pre} : réinitialise le bas des bossbars au début de chaque image. */
    public static void onPre(RenderGuiEvent.Pre e) {
        // Without this reset, a boss bar that has disappeared would keep pushing the panel down.
        bossBottom = 0;
    }

    public static void render(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        long now = System.nanoTime();
        // dt is in seconds and capped at 0.1, so a pause or lag spike cannot jump the fade or
        // width in one step; for example, frames 16.7 ms apart give dt ≈ 0.0167.
        float dt = lastNs == 0 ? 0 : Math.min(0.1f, (now - lastNs) / 1_000_000_000f);
        lastNs = now;

        // Forcing shown to 0 makes the panel fade in again from nothing, rather than reappear at
        // its old opacity.
        if (mc.player == null || mc.level == null || mc.options.hideGui || !ElvaniaSettings.get().lookInfo) {
            shown = 0f;
            return;
        }
        // While a screen is open read is skipped, so the panel fades out still showing its last
        // target.
        boolean has = mc.screen == null && read(mc);
        // Fondu d'entrée/sortie selon qu'on vise quelque chose ou non.
        shown = Mth.clamp(shown + (has ? dt * 9f : -dt * 6f), 0f, 1f);
        // Fading in at 9 per second takes about 0.11 s and fading out at 6 per second about 0.17
        // s. Below 0.01 nothing is drawn.
        if (shown <= 0.01f) return;

        GuiGraphics g = event.getGuiGraphics();
        Font f = mc.font;
        float s = HudStyle.scale(g.guiWidth(), g.guiHeight());
        float sc = s * SIZE;
        // vw is the GUI width in scaled units, because all drawing happens inside a pose scaled by
        // sc; for example, a GUI width of 480 at sc 1.72 gives 279.
        int vw = Math.round(g.guiWidth() / sc);
        boolean withTool = !tool.isEmpty();

        // Largeur cible ajustée au contenu (icône + titre + "PV …" + outil), lissée pour ne pas sauter.
        int textX = PAD + (icon.isEmpty() ? 2 : ICON + 6);
        // The subtitle counts at 0.75 of its normal-font width, so it widens the panel less than a
        // title of the same length.
        int tw = Math.max(f.width(title), Math.round(f.width(sub) * 0.75f));
        // Example with an icon and a tool: textX = 5 + 22 = 27, and a title 60 wide gives 27 + 60
        // + 5 + 3 + 18 = 113. The floor of 96 keeps short names from making a tiny panel.
        float target = textX + tw + PAD + 3 + (withTool ? ICON + 2 : 0);
        target = Math.max(target, 96f);
        // Each frame closes 14·dt of the remaining gap, about 23 % at 60 fps. It snaps when no
        // width exists yet or the panel has almost faded.
        width = (width <= 0 || shown < 0.05f) ? target : width + (target - width) * Math.min(1f, dt * 14f);
        int W = Math.round(width);

        // Example: shown 0.5 gives ease 0.75.
        float ease = 1f - (1f - shown) * (1f - shown);   // descente/montée lisse
        // Ancrer juste sous les boss bars vanilla — on prend le PLUS bas entre les évènements de barres
        // et la propre fenêtre boss d'ElvaniA (qui peut être en dessous de toute barre vanilla).
        int top = Math.round(Math.max(bossBottom, FailleBossBar.bottom()) / sc) + 4;
        // bossBottom and FailleBossBar.bottom() are in GUI pixels, so the line above divides them
        // by sc. This line centres the panel in the scaled width.
        int x = vw / 2 - W / 2;
        int y = top - Math.round((1f - ease) * 6f);   // slide vers le bas en apparaissant (dans le scale pour des pixels nets)

        // Everything up to the final popPose is drawn in scaled coordinates.
        g.pose().pushPose();
        g.pose().scale(sc, sc, 1f);
        // The shader alpha fades only the backing plate, and it is restored to opaque right away
        // so item icons drawn later are not tinted.
        RenderSystem.setShaderColor(1f, 1f, 1f, shown);
        Kit.nine(g, Kit.PLATE_DARK, x, y, W, H, 0.24f);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);

        // n'afficher le contenu qu'une fois le panneau ouvert (pas dans les premiers ~55 % du fondu)
        if (shown > 0.55f) {
            if (!icon.isEmpty()) g.renderItem(icon, x + PAD + 1, y + PAD);
            if (withTool) {
                // Places the tool 14 px in from the right inner edge; at 0.8× its 16 px icon
                // covers about 13 px.
                int tx = x + W - PAD - 14, ty = y + PAD + 1;
                // icône de l'outil 0,8× pour rester en retrait (ne pas distraire)
                g.pose().pushPose();
                g.pose().translate(tx, ty, 0);
                g.pose().scale(0.8f, 0.8f, 1f);
                g.renderItem(tool, 0, 0);
                g.pose().popPose();
                // puce d'état (vert = bon outil, rouge = mauvais), au-dessus
                g.pose().pushPose();
                // The z lift keeps the status dot above the item render, which would otherwise
                // cover it.
                g.pose().translate(0, 0, 200);
                // The dot sits at the tool icon's lower-right corner: a dark 5 px square is drawn
                // first as an outline, then the 3 px coloured dot inside it.
                int dx = tx + 11, dy = ty + 11;
                WynxusStyle.roundRect(g, dx - 2, dy - 2, dx + 3, dy + 3, 2, 0xFF0B0A0E, 0xFF0B0A0E);
                int c = toolOk ? 0xFF7BD88F : 0xFFE5484D;
                WynxusStyle.roundRect(g, dx - 1, dy - 1, dx + 2, dy + 2, 1, c, c);
                g.pose().popPose();
            }
        }

        // Minecraft's font renderer draws colours with alpha below 4 as opaque, so the floor of 4
        // keeps fading text from flashing solid.
        int ta = Math.max(4, Math.round(255 * shown)) << 24;
        g.drawString(f, title, x + textX, y + PAD, 0x00f3e6cf | ta, false);                       // nom en titre
        // subCol's own alpha is discarded and replaced by the fade alpha.
        PageStyle.small(g, f, sub, x + textX, y + PAD + 11, (subCol & 0x00FFFFFF) | ta);          // "PV x / y" ou source

        if (bar >= 0) {   // barre : cassage de bloc OU PV de l'entité
            // The track is inset 6 px on each side and is 1 px tall, 3 px above the panel's
            // bottom.
            int bx0 = x + 6, bx1 = x + W - 6, by = y + H - 3;
            g.fill(bx0, by, bx1, by + 1, fade(0x30FFFFFF));
            // Example: W 120 gives a 108 px track, so bar 0.4 fills 43 px.
            g.fill(bx0, by, bx0 + Math.round((bx1 - bx0) * bar), by + 1, fade(barCol));
        }
        g.pose().popPose();
    }

    /** Remplir les champs d'affichage depuis la cible visée. Renvoie faux si rien d'intéressant n'est visé. */
    private static boolean read(Minecraft mc) {
        HitResult hr = mc.hitResult;
        // Returning here leaves the fields untouched, so a fading-out panel keeps showing the last
        // target.
        if (hr == null || hr.getType() == HitResult.Type.MISS) return false;
        // Both values are cleared before branching, so no bar or tool carries over from the
        // previous target.
        bar = -1f;
        tool = ItemStack.EMPTY;

        if (hr instanceof BlockHitResult bh) {
            BlockPos pos = bh.getBlockPos();
            BlockState st = mc.level.getBlockState(pos);
            if (st.isAir()) return false;
            // Item du bloc (comme pour le choix de bloc), sinon son item de base.
            ItemStack it = ItemStack.EMPTY;
            // Any exception from the clone-item lookup is swallowed, and the block's plain item is
            // used instead.
            try { it = st.getCloneItemStack(bh, mc.level, pos, mc.player); } catch (Exception ignored) {}
            // A block with no item gives an empty stack here; the title then falls back to the
            // block name, and render skips the icon.
            if (it.isEmpty()) it = new ItemStack(st.getBlock().asItem());
            icon = it;
            title = it.isEmpty() ? st.getBlock().getName() : it.getHoverName();
            // The registry namespace picks both the source label and its colour; vanilla blocks
            // get their own colour.
            String ns = BuiltInRegistries.BLOCK.getKey(st.getBlock()).getNamespace();
            sub = sourceName(ns);
            subCol = ns.equals("minecraft") ? 0xFFA38248 : 0xFFE2B062;
            // outil correct (prioriser la main ; sinon dériver du tag de la pioche/hache/pelle/houe)
            ItemStack held = mc.player.getMainHandItem();
            Item base = toolFor(st);
            if (base != null) {
                boolean heldFits = !held.isEmpty() && held.isCorrectToolForDrops(st);
                tool = heldFits ? held : new ItemStack(base);
                // If the held item fits, it is shown and counts as correct. Otherwise the
                // base-tier tool is shown, and the dot is green only when the block drops without
                // a correct tool and the held item mines it faster than a bare hand. Example: bare
                // hand on stone shows a wooden pickaxe with a red dot.
                toolOk = heldFits || (!st.requiresCorrectToolForDrops() && held.getDestroySpeed(st) > 1f);
            }
            // barre dynamique pendant le cassage (reflète la barre de cassage)
            int stage = mc.gameMode != null ? mc.gameMode.getDestroyStage() : -1;
            // Stages 0–9 map to 0.1–1.0 (stage 4 gives 0.5); only a non-negative stage draws the
            // bar.
            if (stage >= 0) { bar = (stage + 1) / 10f; barCol = 0xFFFE8C01; }
            return true;
        }
        if (hr instanceof EntityHitResult eh) {
            Entity en = eh.getEntity();
            title = en.getDisplayName();
            String ns = BuiltInRegistries.ENTITY_TYPE.getKey(en.getType()).getNamespace();
            // icône : l'œuf d'apparition s'il existe, sinon l'objet de sélection de l'entité
            SpawnEggItem egg = SpawnEggItem.byId(en.getType());
            ItemStack pick = egg != null ? new ItemStack(egg) : en.getPickResult();
            // getPickResult may give null, which is stored as an empty icon so render skips it.
            icon = pick == null ? ItemStack.EMPTY : pick;
            // The positive max-health check avoids dividing by zero.
            if (en instanceof LivingEntity le && le.getMaxHealth() > 0) {
                bar = Mth.clamp(le.getHealth() / le.getMaxHealth(), 0f, 1f);
                // Example: 6 / 20 = 0.3 is above a quarter but not above half, so it takes the
                // middle colour.
                barCol = bar > 0.5f ? 0xFF7BD88F : bar > 0.25f ? 0xFFFFAF05 : 0xFFE5484D;
                // Example subtitle: "PV 13.5 / 20  ·  Minecraft".
                sub = "PV " + hp(le.getHealth()) + " / " + hp(le.getMaxHealth()) + "  ·  " + sourceName(ns);
            } else sub = sourceName(ns);
            // Entity subtitles always use this one colour whatever their source, unlike blocks.
            subCol = 0xFF9A9AA6;
            return true;
        }
        // Any other hit type counts as nothing targeted.
        return false;
    }

    /**
     * Scales only the alpha byte by shown and keeps the RGB; for example, alpha 0x30 (48) at shown
     * 0.5 becomes 24.
     */
    private static int fade(int argb) {
        int a = Math.round(((argb >>> 24) & 0xFF) * shown);
        return (a << 24) | (argb & 0x00FFFFFF);
    }

    /** Item classique correspondant au tag de minage le plus exigeant de l'état — une pioche/hache/pelle/houe de base (ou des cisailles pour la toile). */
    private static Item toolFor(BlockState st) {
        // The strictest needs-tool tag is checked first, giving tier 3 for diamond, 2 for iron, 1
        // for stone and 0 otherwise.
        int tier = st.is(BlockTags.NEEDS_DIAMOND_TOOL) ? 3 : st.is(BlockTags.NEEDS_IRON_TOOL) ? 2 : st.is(BlockTags.NEEDS_STONE_TOOL) ? 1 : 0;
        // The tool tags are tested in the order pickaxe, axe, shovel, hoe, and the first match
        // wins.
        if (st.is(BlockTags.MINEABLE_WITH_PICKAXE)) return pick(tier, Items.WOODEN_PICKAXE, Items.STONE_PICKAXE, Items.IRON_PICKAXE, Items.DIAMOND_PICKAXE);
        if (st.is(BlockTags.MINEABLE_WITH_AXE))     return pick(tier, Items.WOODEN_AXE, Items.STONE_AXE, Items.IRON_AXE, Items.DIAMOND_AXE);
        if (st.is(BlockTags.MINEABLE_WITH_SHOVEL))  return pick(tier, Items.WOODEN_SHOVEL, Items.STONE_SHOVEL, Items.IRON_SHOVEL, Items.DIAMOND_SHOVEL);
        if (st.is(BlockTags.MINEABLE_WITH_HOE))     return pick(tier, Items.WOODEN_HOE, Items.STONE_HOE, Items.IRON_HOE, Items.DIAMOND_HOE);
        // Shears are returned whatever the tier.
        if (st.is(BlockTags.SWORD_EFFICIENT) || st.is(Blocks.COBWEB)) return Items.SHEARS;
        // null means no tool is suggested, so render draws no tool icon.
        return null;
    }

    /**
     * The tier is clamped to the last index, so a tier above the items passed picks the last one.
     */
    private static Item pick(int tier, Item... byTier) { return byTier[Math.min(tier, byTier.length - 1)]; }

    private static String hp(float v) {
        // Whole values print with no decimals and others with one, using the root locale so the
        // separator is always a dot: 20.0 gives "20", 7.5 gives "7.5".
        return v == Math.floor(v) ? String.valueOf((int) v) : String.format(Locale.ROOT, "%.1f", v);
    }

    /** ID de namespace → nom affichable, depuis le registre des mods chargés (repli sur l'espace de noms lui-même). */
    private static String sourceName(String namespace) {
        if (namespace.equals("minecraft")) return "Minecraft";
        if (namespace.equals("foxdeathmod")) return "Wynxus SMP";
        // Two namespaces have fixed labels; any other uses the loaded mod's display name, or the
        // raw namespace if no such mod is loaded.
        return ModList.get().getModContainerById(namespace)
                .map(m -> m.getModInfo().getDisplayName())
                .orElse(namespace);
    }
}
