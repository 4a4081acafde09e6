/*
 * Builds and draws the stats page shown inside equipment tooltips. of() turns an item stack into
 * an immutable record: weapons get one section parsed from their description lines, and armour
 * pieces get their stats grouped into four fixed themed sections plus an optional set-progress
 * line. onGather inserts that record right after the item name. The nested Client renders it, and
 * getHeight and getWidth must report exactly the space renderImage uses, so all three change
 * together.
 */
package com.dornetor.mod.client.gear;

import com.dornetor.mod.client.screen.widget.WynxusStyle;
import com.dornetor.mod.gear.Gear;
import com.dornetor.mod.gear.GearRules;
import com.dornetor.mod.gear.GearStats;
import com.dornetor.mod.gear.GearTable;
import com.dornetor.mod.gear.PlayerClass;
import com.dornetor.mod.gear.WeaponGear;
import com.dornetor.mod.gear.WeaponTable;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.datafixers.util.Either;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.RenderTooltipEvent;

/**
 * Page de stats de l'info-bulle d'équipement : GS centré en plaque, 4 sections thématiques
 * (Défense & survie / Combat & agilité / Magie & soins / Autres), icônes de stats, et barre
 * d'ensemble en pied.
 */
public record GearSheet(String tierLine, int rarityColor, String classes, int classColor,
                        int gs, List<Section> sections, String set) implements TooltipComponent {

    /** Une stat : icône, valeur colorisée ("+24"), libellé français. */
    public record Row(String icon, String value, String label, int color) {}

    /** Une section thématique : titre + lignes. */
    public record Section(String title, List<Row> rows) {}

    /**
     * These titles also serve as keys of the section map built in of(), so rows are routed by
     * these exact strings.
     */
    private static final String DEF = "D\u00c9FENSE & SURVIE", COMBAT = "COMBAT & AGILIT\u00c9", MAGIC = "MAGIE & SOINS", OTHER = "AUTRES";
    private static final int RED = 0xFFFF6B6B, BLUE = 0xFF6CB4F0, PURPLE = 0xFFB48CF0, ORANGE = 0xFFFFA64D,
            CYAN = 0xFF5FD4C8, GREEN = 0xFF7BD88F;

    /** id de stat → section, icône, couleur de valeur. */
    private record Kind(String section, String icon, int color) {}

    /**
     * Maps a stat id to its section, icon and value colour; ids missing here go to the last
     * section with a star icon. Row order inside a section follows the piece's stat map, not this
     * map.
     */
    private static final Map<String, Kind> KINDS = new LinkedHashMap<>();
    static {
        // Défense & survie
        KINDS.put("bonus_max_health", new Kind(DEF, "coeur", RED));
        KINDS.put("armor", new Kind(DEF, "bouclier", BLUE));
        KINDS.put("armor_toughness", new Kind(DEF, "bouclier_plus", BLUE));
        KINDS.put("spell_resistance", new Kind(DEF, "cristal", PURPLE));
        // Combat & agilité
        KINDS.put("attack_damage_pct", new Kind(COMBAT, "epee", ORANGE));
        KINDS.put("ranged_damage_pct", new Kind(COMBAT, "arc", ORANGE));
        KINDS.put("crit_chance_pct", new Kind(COMBAT, "cible", ORANGE));
        KINDS.put("crit_damage_pct", new Kind(COMBAT, "etincelles", ORANGE));
        KINDS.put("attack_speed_pct", new Kind(COMBAT, "vitesse", CYAN));
        KINDS.put("draw_speed_pct", new Kind(COMBAT, "vent", CYAN));
        KINDS.put("evasion_pct", new Kind(COMBAT, "bottes", GREEN));
        // Magie & soins
        KINDS.put("healing_power_flat", new Kind(MAGIC, "coeur_plus", GREEN));
        KINDS.put("healing_power_pct", new Kind(MAGIC, "coeur_plus", GREEN));
        KINDS.put("spell_crit_chance_pct", new Kind(MAGIC, "cible", PURPLE));
        KINDS.put("spell_crit_damage_pct", new Kind(MAGIC, "etincelles", PURPLE));
        KINDS.put("spell_haste_pct", new Kind(MAGIC, "sablier", PURPLE));
        KINDS.put("fire_spell_power_pct", new Kind(MAGIC, "flamme", 0xFFFF8A4D));
        KINDS.put("frost_spell_power_pct", new Kind(MAGIC, "flocon", 0xFF8FD8FF));
        KINDS.put("arcane_spell_power_pct", new Kind(MAGIC, "vortex", 0xFFC08CFF));
        KINDS.put("spell_power_pct", new Kind(MAGIC, "eclat", PURPLE));
    }

    /**
     * Splits a weapon line into a leading number and its label. The number is an optional sign,
     * digits with dots or commas, an optional percent and an optional seconds suffix, then
     * whitespace and the rest: "+12 % Dégâts" gives "+12 %" and "Dégâts", and "1,5 s Charge" gives
     * "1,5 s" and "Charge".
     */
    private static final Pattern VALUE = Pattern.compile("^([+-]?[0-9][0-9.,]*(?:\\s?%)?(?:\\s?s)?)\\s+(.+)$");

    /** null si l'objet n'est pas un équipement (→ pas de page, tooltip vanilla). */
    public static GearSheet of(ItemStack stack, Player player) {
        // The class stays null without a player, which makes classColor return the neutral grey.
        PlayerClass cls = player != null ? PlayerClass.active(player) : null;
        // Arme : page dédiée, lignes brutes de l'arme.
        WeaponTable.Weapon w = WeaponTable.info(stack.getItem());
        if (w != null) {
            WeaponGear.Info info = WeaponGear.read(stack);
            // Rarity comes from the stack's data, else from the weapon's base rarity; a rarity
            // with no variant means no page at all.
            int rarity = info != null ? info.rarity() : w.baseRarity();
            WeaponTable.Variant v = w.variant(rarity);
            if (v == null) return null;
            List<Row> rows = new ArrayList<>();
            for (String line : WeaponGear.lines(w, v)) rows.add(weaponRow(line));
            return new GearSheet(
                "T" + w.tier() + " \u00b7 " + GearTable.rarityName(rarity) + (w.crafted() ? " \u00b7 Zrikon" : ""),
                GearTable.rarityColor(rarity) | 0xFF000000,
                WeaponGear.classLabel(w), classColor(cls, w.classes()),
                v.gs(), List.of(new Section("ARME", rows)), null);
        }
        Gear.Info info = Gear.read(stack);
        // A stack without gear data still gets a page. It is built from the table's piece for that
        // item at rarity 0, or else from the default crafted piece for this player.
        if (info == null) {
            // Pas de données sur l'objet : page synthétique depuis la pièce par défaut.
            GearTable.ItemInfo item = GearTable.info(stack.getItem());
            GearTable.Piece def = item != null
                ? GearTable.piece(item.classId(), item.tier(), 0, item.slot())
                : Gear.defaultCrafted(stack, player);
            if (def == null) return null;
            info = new Gear.Info(def.classId(), def.tier(), def.rarity(), def.slot(), def.gs(), def.crafted());
        }
        GearTable.Piece piece = info.piece();
        if (piece == null) return null;

        Map<String, List<Row>> bySection = new LinkedHashMap<>();
        // Seeding all four sections up front fixes their display order, whichever stat arrives
        // first.
        for (String s : List.of(DEF, COMBAT, MAGIC, OTHER)) bySection.put(s, new ArrayList<>());
        for (Map.Entry<String, Double> st : piece.stats().entrySet()) {
            GearStats.Stat stat = GearStats.STATS.get(st.getKey());
            // Stats unknown to GearStats are dropped silently.
            if (stat == null) continue;
            Kind k = KINDS.getOrDefault(st.getKey(), new Kind(OTHER, "etoile", 0xFFE9DCC0));
            double val = st.getValue();
            // Whole values print without decimals, others with one decimal and a French comma, and
            // percent stats get " %": 24.0 gives "+24" and 2.5 gives "+2,5 %". Negatives keep
            // their own minus sign, and zero prints "+0".
            String v = (val >= 0 ? "+" : "") + (val == Math.rint(val)
                ? String.valueOf((long) val) : String.format(Locale.FRANCE, "%.1f", val))
                + (stat.pct() ? " %" : "");
            bySection.get(k.section()).add(new Row(k.icon(), v, stat.label(), k.color()));
        }
        List<Section> sections = new ArrayList<>();
        // Empty sections are left out, so a piece with only defence stats shows a single heading.
        bySection.forEach((t, rows) -> { if (!rows.isEmpty()) sections.add(new Section(t, rows)); });

        // Barre d'ensemble : nombre de pièces portées de la lignée, sauf pièce fabriquée.
        String set = null;
        // Counts worn armour slots holding gear of the same class id and tier. The piece itself
        // counts when worn, so a full matching set reads 4 / 4; crafted pieces get no set bar.
        if (player != null && !info.crafted()) {
            int n = 0;
            for (EquipmentSlot s : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
                Gear.Info other = Gear.read(player.getItemBySlot(s));
                if (other != null && other.classId().equals(info.classId()) && other.tier() == info.tier()) n++;
            }
            set = "Ensemble " + GearRules.classNames(piece) + " T" + info.tier() + "  \u00b7  " + n + " / 4 pi\u00e8ces port\u00e9es";
        }

        return new GearSheet(
            "T" + info.tier() + " \u00b7 " + info.rarityName() + (info.crafted() ? " \u00b7 Zrikon" : ""),
            info.rarityColor() | 0xFF000000, GearRules.classNames(piece), classColor(cls, piece.compat()),
            info.gs(), sections, set);
    }

    /**
     * Grey when no class is known, green when the active class id is in the compatible list,
     * red-orange otherwise.
     */
    private static int classColor(PlayerClass cls, List<String> compat) {
        if (cls == null) return 0xFFB8B0A2;
        return compat.contains(cls.id) ? 0xFF7BD88F : 0xFFE8806A;
    }

    /** Ligne de description d'arme → stat classée comme une ligne d'armure (icône + valeur + libellé). */
    private static Row weaponRow(String line) {
        // When the pattern fails, the value is empty and the label is the whole original line.
        Matcher m = VALUE.matcher(line.trim());
        String value = m.matches() ? m.group(1) : "";
        String label = m.matches() ? m.group(2) : line;
        String l = label.toLowerCase(Locale.ROOT);
        // Keywords are tested in order and the first hit wins, so a label containing both "dégât"
        // and "feu" gets the sword icon; anything unmatched falls back to sparks.
        String icon = l.contains("distance") ? "arc"
            : l.contains("d\u00e9g\u00e2t") ? "epee"
            : l.contains("attaque/s") || l.contains("vitesse") ? "vitesse"
            : l.contains("charge") ? "sablier"
            : l.contains("feu") ? "flamme" : l.contains("givre") ? "flocon"
            : l.contains("arcane") ? "vortex" : l.contains("soin") ? "coeur_plus"
            : l.contains("critique") ? "cible" : "etincelles";
        // The colour is derived from the chosen icon: element colours for fire, frost and arcane,
        // green for healing, cyan for speed and charge, and orange for everything else.
        int color = icon.equals("flamme") ? 0xFFFF8A4D : icon.equals("flocon") ? 0xFF8FD8FF
            : icon.equals("vortex") ? 0xFFC08CFF : icon.equals("coeur_plus") ? 0xFF7BD88F
            : icon.equals("vitesse") || icon.equals("sablier") ? 0xFF5FD4C8 : 0xFFFFA64D;
        return new Row(icon, value, label, color);
    }

    /** Emballe la page dans l'info-bulle (après la 1re ligne = nom). */
    public static void onGather(RenderTooltipEvent.GatherComponents e) {
        ItemStack stack = e.getItemStack();
        // Empty element lists are skipped because the page goes in at index 1, which needs the
        // name line at index 0.
        if (stack.isEmpty() || e.getTooltipElements().isEmpty()) return;
        if (!Gear.isGearItem(stack)
                && !WeaponGear.isWeaponItem(stack)) return;
        GearSheet sheet = of(stack, Minecraft.getInstance().player);
        // Either.right carries the tooltip component next to the text lines; a null from of()
        // leaves the vanilla tooltip unchanged.
        if (sheet != null) e.getTooltipElements().add(1, Either.right(sheet));
    }

    /** Rendu client calé sur la police vanilla (lignes 11 px) */
    public record Client(GearSheet d) implements ClientTooltipComponent {
        /**
         * Pixel heights of each block; MIN_W keeps the page at least 150 px wide.
         */
        private static final int ROW_H = 11, HEAD_H = 13, PLAQUE_H = 17, SUB_H = 11, SET_H = 16, MIN_W = 150;
        private static final int CREAM = 0xFFE9DCC0, GOLD = 0xFFE2B062;

        @Override public int getHeight() {
            // Mirrors the y steps of renderImage: subtitle, plaque plus 4, each section's heading,
            // rows and 2 px gap, the set bar block, then 2 px at the bottom. One section of 3 rows
            // with a set gives 32 + 48 + 20 + 2 = 102.
            int h = SUB_H + PLAQUE_H + 4;
            for (Section s : d.sections()) h += HEAD_H + s.rows().size() * ROW_H + 2;
            if (d.set() != null) h += SET_H + 4;
            return h + 2;
        }

        @Override public int getWidth(Font font) {
            int w = MIN_W;
            // Width covers the subtitle line, each row laid out as a 14 px icon column, the value,
            // a 5 px gap and the label, and the set text at 0.85 scale plus a 12 px margin.
            w = Math.max(w, font.width(d.tierLine() + " \u00b7 " + d.classes()));
            for (Section s : d.sections()) for (Row r : s.rows())
                w = Math.max(w, 14 + font.width(r.value()) + 5 + font.width(r.label()));
            if (d.set() != null) w = Math.max(w, Math.round(font.width(d.set()) * 0.85f) + 12);
            return w;
        }

        @Override public void renderImage(Font font, int x, int y, GuiGraphics g) {
            // Recomputed here so that centring uses the same width the tooltip box was sized with.
            int w = getWidth(font);
            // Sous-titre tier · rareté · classe
            g.drawString(font, d.tierLine(), x, y, d.rarityColor(), true);
            int cx = x + font.width(d.tierLine());
            g.drawString(font, " \u00b7 ", cx, y, 0xFF8A847A, true);
            g.drawString(font, d.classes(), cx + font.width(" \u00b7 "), y, d.classColor(), true);
            y += SUB_H;
            // Plaque GS : fond opaque + bordure + filets fondus à gauche/droite
            Component gs = WynxusStyle.wyn("GS " + d.gs());
            // Adds 8 px of padding on each side of the GS text; ph is 14, so (ph - 8) / 2 = 3
            // centres the 8 px glyphs vertically.
            int pw = font.width(gs) + 16, px = x + (w - pw) / 2, ph = PLAQUE_H - 3;
            plaque(g, px, y, pw, ph);
            g.drawString(font, gs, px + 8, y + (ph - 8) / 2, 0xFFFFD98A, true); // GS doré
            // The fading rules run from the page edges to 6 px short of the plaque, each fading
            // toward its outer end, and gold diamonds sit in the gaps.
            fadeLine(g, x + 2, y + ph / 2, px - 6, false);
            fadeLine(g, px + pw + 6, y + ph / 2, x + w - 2, true);
            diamond(g, px - 4, y + ph / 2, 2, GOLD);
            diamond(g, px + pw + 3, y + ph / 2, 2, GOLD);
            y += PLAQUE_H + 4;
            // Sections thématiques
            for (Section s : d.sections()) {
                float hs = 0.8f;
                // Titles are drawn at 0.8 scale, so their width is scaled the same way before
                // centring.
                int tw = Math.round(font.width(s.title()) * hs), tx = x + (w - tw) / 2;
                fadeLine(g, x + 2, y + 4, tx - 5, false);
                fadeLine(g, tx + tw + 5, y + 4, x + w - 2, true);
                g.pose().pushPose();
                g.pose().translate(tx, y + 1, 0);
                g.pose().scale(hs, hs, 1f);
                g.drawString(font, s.title(), 0, 0, CREAM, true);
                g.pose().popPose();
                y += HEAD_H;
                for (Row r : s.rows()) {
                    g.flush(); // vide le lot en cours avant le blit de la texture
                    RenderSystem.enableBlend();
                    // Blending is switched on only around the icon blit so the icon's transparency
                    // shows.
                    RenderSystem.defaultBlendFunc();
                    // Icône de stat dessinée en 10x10
                    g.blit(ResourceLocation.fromNamespaceAndPath("foxdeathmod",
                        "textures/gui/kit/stats/" + r.icon() + ".png"), x + 1, y - 1, 0, 0, 0, 10, 10, 10, 10);
                    RenderSystem.disableBlend();
                    int vx = x + 14;
                    g.drawString(font, r.value(), vx, y, r.color(), true);
                    // The label sits 5 px after the value, matching getWidth, in a lightened tint
                    // of the value colour.
                    g.drawString(font, r.label(), vx + font.width(r.value()) + 5, y, lighten(r.color()), true);
                    y += ROW_H;
                }
                y += 2;
            }
            // Barre d'ensemble (aucune si pas d'ensemble)
            if (d.set() != null) {
                // A 2 px gap, then a 14 px plaque across the full width; the text is centred using
                // its width scaled by 0.85.
                y += 2;
                plaque(g, x, y, w, SET_H - 2);
                float ss = 0.85f;
                int sw = Math.round(font.width(d.set()) * ss);
                g.pose().pushPose();
                g.pose().translate(x + (w - sw) / 2f, y + 4, 0);
                g.pose().scale(ss, ss, 1f);
                g.drawString(font, d.set(), 0, 0, GOLD, true);
                g.pose().popPose();
            }
        }

        /** Plaque bordée à coins arrondis, fond quasi opaque */
        private static void plaque(GuiGraphics g, int x, int y, int w, int h) {
            final int edge = 0xFFB07A42;
            // The two overlapping fills are each one pixel shorter along one axis, which leaves
            // the four corner pixels empty; the dark fill then covers everything but a 1 px
            // border.
            g.fill(x + 1, y, x + w - 1, y + h, edge);
            g.fill(x, y + 1, x + w, y + h - 1, edge);
            g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xF0181A1F);
            g.fill(x + 2, y + 1, x + w - 2, y + 2, 0x30FFD98A); // « reflet » haut
        }

        /** Filet horizontal qui s'évapore (12 segments d'alpha décroissant), doré */
        private static void fadeLine(GuiGraphics g, int x0, int y, int x1, boolean fadeRight) {
            // Nothing is drawn when the span is empty or reversed, as happens when the plaque or a
            // title reaches the edge.
            if (x1 <= x0) return;
            final int n = 12;
            for (int i = 0; i < n; i++) {
                // Alpha is sampled at each segment's middle and scaled from 0xD0. With fadeRight
                // the first segment gets round(208 × 23/24) = 199 and the last gets 9; without it
                // the order is reversed.
                float t = (i + 0.5f) / n;
                int a = Math.round(0xD0 * (fadeRight ? 1f - t : t));
                // Both ends come from the same integer formula, so consecutive segments touch
                // exactly and cover x0 to x1 without gaps.
                int sx = x0 + (x1 - x0) * i / n, ex = x0 + (x1 - x0) * (i + 1) / n;
                g.fill(sx, y, ex, y + 1, (a << 24) | 0x00E2B062);
            }
        }

        /** Petit losange (séparateurs de plaque) */
        private static void diamond(GuiGraphics g, int cx, int cy, int r, int col) {
            // The half-width shrinks by one for each row away from the centre: with r = 2 the rows
            // are 1, 3, 5, 3 and 1 pixels wide.
            for (int dy = -r; dy <= r; dy++) {
                int hw = r - Math.abs(dy);
                g.fill(cx - hw, cy + dy, cx + hw + 1, cy + dy + 1, col);
            }
        }

        /** Version éclaircie d'une couleur de stat (libellés) */
        private static int lighten(int c) {
            int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
            // Each channel moves two fifths of the way to 255 using integer division, and alpha is
            // forced opaque: orange 0xFFFFA64D becomes 0xFFFFC994.
            r += (255 - r) * 2 / 5; g += (255 - g) * 2 / 5; b += (255 - b) * 2 / 5;
            return 0xFF000000 | (r << 16) | (g << 8) | b;
        }
    }
}
