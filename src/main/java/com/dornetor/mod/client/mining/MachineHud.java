/*
 * Draws a heads-up panel for the hands-on machine block under the crosshair, describing the
 * targeted zone (fuel, input rack, recipe selector, output, or body) with rows of icons and text,
 * a wrapped hint and an optional note. `aim` resolves the targeted block entity and zone, and
 * `render` builds a list of `Row` values according to that zone and whether a recipe is selected.
 * The panel is sized from those rows, then drawn inside a scaled pose that is pushed and popped
 * around all drawing. `ready`, `count`, `untranslated` and `low` gather or reformat data for the
 * rows, and `diamond` draws the title marker.
 */
package com.dornetor.mod.client.mining;

import com.dornetor.mod.mining.HandsOnMachines;
import com.dornetor.mod.mining.Machine;
import com.dornetor.mod.mining.MachineBlock;
import com.dornetor.mod.mining.MachineBlockEntity;
import com.dornetor.mod.mining.MachineRecipes;
import com.dornetor.mod.mining.MachineZones;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * L'atelier en regard : la plaque au-dessus de la pièce qu'on vise, ce qu'elle attend,
 * combien elle en a, ce qui est prêt à ramasser à la volée.
 */
public final class MachineHud {

    /** Échelle du panneau entier. */
    private static final float SCALE = 0.85f;

    private static final int COL_ACCENT = 0xFFF5BF7A;
    private static final int COL_TITLE = 0xFFFFE9C2;
    private static final int COL_TEXT = 0xFFE6E9EF;
    private static final int COL_DIM = 0xFFA0A8B8;
    private static final int COL_DONE = 0xFF7BD88F;
    private static final int COL_WARN = 0xFFFFB35C;
    private static final int COL_NOTE = 0xFF7FD3FF;

    /**
     * The panel width is clamped to this range after measuring the title and every row; hint and
     * note text is then wrapped to that width.
     */
    private static final int MIN_W = 110;
    private static final int MAX_W = 210;
    /**
     * Extra pixels past the background's right edge over which the title underline keeps fading.
     */
    private static final int FADE = 26;

    private MachineHud() {}

    /**
     * Matches raw translation keys such as `item.<namespace>.<path>`, where the path may contain
     * dots, so `untranslated` can replace them inside the block entity's note.
     */
    private static final Pattern KEY =
            Pattern.compile("(?:item|block)\\.[a-z0-9_]+\\.[a-z0-9_.]+");

    /** La machine et la pièce qu'on est en train de viser, ou rien. */
    private record Aim(MachineBlockEntity be, MachineZones.Def zone) {}

    /**
     * Returns null unless the hit is a block, the level exists, the block is a `MachineBlock`
     * whose machine is hands-on, and a `MachineBlockEntity` sits at the main position. The zone is
     * resolved from the block's `FACING` and the exact hit location, and it may be null, which
     * `render` treats as `BODY`.
     */
    private static Aim aim(Minecraft mc) {
        if (!(mc.hitResult instanceof BlockHitResult bhr) || bhr.getType() != HitResult.Type.BLOCK
                || mc.level == null) return null;
        BlockState st = mc.level.getBlockState(bhr.getBlockPos());
        if (!(st.getBlock() instanceof MachineBlock mb) || !MachineZones.handsOn(mb.machine()))
            return null;
        // A multi-block machine can be hit on any of its parts, so the position is mapped to the
        // main block that owns the block entity.
        BlockPos main = MachineBlock.mainPos(st, bhr.getBlockPos());
        if (!(mc.level.getBlockEntity(main) instanceof MachineBlockEntity be)) return null;
        return new Aim(be, MachineZones.at(mb.machine(), main,
                st.getValue(MachineBlock.FACING), bhr.getLocation()));
    }

    /** Une ligne du panneau : icône et texte, avec une seconde paire facultative. */
    private record Row(ItemStack icon, String text, int color, ItemStack icon2, String text2) {
        Row(String text, int color) { this(ItemStack.EMPTY, text, color, ItemStack.EMPTY, null); }
        Row(ItemStack icon, String text, int color) { this(icon, text, color, ItemStack.EMPTY, null); }

        int width(Font font) {
            // Each item icon takes 16 pixels plus a 3-pixel gap, hence 19. A second pair adds a
            // 6-pixel separator only when it has an icon or text, matching the draw loop's
            // advance.
            int w = (icon.isEmpty() ? 0 : 19) + font.width(text);
            if (!icon2.isEmpty() || text2 != null)
                w += 6 + (icon2.isEmpty() ? 0 : 19) + (text2 == null ? 0 : font.width(text2));
            return w;
        }
    }

    /**
     * Skips drawing when there is no player, the GUI is hidden, or a screen is open. Simple
     * machines have no recipe and show their input and output contents; other machines show
     * nothing until a recipe is selected.
     */
    public static void render(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.options.hideGui) return;
        if (mc.screen != null) return;

        Aim aimed = aim(mc);
        if (aimed == null) return;
        MachineBlockEntity be = aimed.be();
        boolean simple = HandsOnMachines.simple(be.machine());
        MachineRecipes.Alloy recipe = simple ? null : be.selectedRecipe();
        if (recipe == null && !simple) return;

        // Without a recipe the icons come from the first stack in the input or output container,
        // copied so the row does not hold the container's own stack.
        ItemStack in = recipe != null ? new ItemStack(recipe.a().get())
                : MachineBlockEntity.first(be.input).copy();
        ItemStack out = recipe != null ? new ItemStack(recipe.out().get())
                : MachineBlockEntity.first(be.output).copy();
        int have = be.inCount();
        // With a recipe the duration comes from the recipe for this machine rather than from the
        // block entity's current run.
        int total = recipe != null ? recipe.ticks(be.machine()) : be.total();
        List<ItemStack> ready = ready(be);

        // progression en pourcentage, -1 à l'arrêt
        int prog = be.working() ? Math.round(100f
                * (1f - be.remainingTicks() / (float) Math.max(1, be.total()))) : -1;

        List<Row> rows = new ArrayList<>();
        MachineZones.Zone zone = aimed.zone() == null ? MachineZones.Zone.BODY : aimed.zone().zone();
        Machine machine = be.machine();
        MachineZones.noun(machine);
        String proc = machine.verb.toLowerCase(Locale.ROOT);
        String rackL = MachineZones.label(machine, MachineZones.Zone.RACK);
        String selL = MachineZones.label(machine, MachineZones.Zone.HEDDLES);
        String outL = MachineZones.label(machine, MachineZones.Zone.ROLL);
        int cap = MachineZones.capacity(machine);
        ItemStack in2 = recipe != null && recipe.b() != null
                ? new ItemStack(recipe.b().get()) : ItemStack.EMPTY;
        // on compte ce que la recette veut
        int haveA = recipe == null ? have : be.count(recipe.a().get());
        // `in2` is non-empty only when the recipe has a second ingredient, so `recipe.b()` is
        // non-null here.
        int haveB = in2.isEmpty() ? 0 : be.count(recipe.b().get());
        String title, hint;
        String fuelL = MachineZones.label(machine, MachineZones.Zone.FUEL);

        if (zone == MachineZones.Zone.FUEL) {
            title = fuelL.toUpperCase(Locale.ROOT);
            int ops = be.fuelOps();
            // Pluralised only above 1, so 0 and 1 read singular; the warning colour marks an empty
            // reserve.
            rows.add(new Row(new ItemStack(Items.COAL),
                    ops + (machine.heated() ? " charge" : " opération") + (ops > 1 ? "s" : "") + " d'avance",
                    ops > 0 ? COL_TEXT : COL_WARN));
            if (machine.heated())
                rows.add(new Row(Math.round(be.heat()) + " °C"
                        + (be.hot() ? " · à température" : ops > 0 ? " · chauffe" : " · froid"),
                        be.hot() ? COL_DONE : COL_DIM));
            hint = "Clic droit : du charbon · accroupi : la pile";
        } else if (recipe == null) {
            // sans recette : état de la machine
            title = zone == MachineZones.Zone.RACK ? rackL.toUpperCase(Locale.ROOT)
                    : zone == MachineZones.Zone.ROLL ? outL.toUpperCase(Locale.ROOT)
                    : machine.label.toUpperCase(Locale.ROOT);
            // Generators take no deposits, so they show status and stored energy instead of input,
            // ready output and progress.
            if (machine.kind != Machine.Kind.GENERATOR) {
                rows.add(in.isEmpty() ? new Row("Rien de déposé", COL_DIM)
                        : new Row(in, have + " / " + cap, COL_TEXT));
                for (ItemStack r : ready)
                    rows.add(new Row(r, r.getCount() + " prêt" + (r.getCount() > 1 ? "s" : ""), COL_DONE));
                if (prog >= 0)
                    rows.add(new Row(out, HandsOnMachines.cap(proc) + " · "
                            + HandsOnMachines.clock(be.remainingTicks()), COL_TEXT));
                else rows.add(new Row(HandsOnMachines.cap(HandsOnMachines.status(be, null)), COL_WARN));
            } else {
                rows.add(new Row(HandsOnMachines.cap(HandsOnMachines.status(be, null)),
                        be.fuelOps() > 0 ? COL_TEXT : COL_WARN));
                rows.add(new Row("Réserve : " + be.energy() + " / "
                        + machine.energyCapacity() + " FE", COL_DIM));
            }
            hint = switch (zone) {
                case RACK -> mc.player.getMainHandItem().isEmpty()
                        ? (have > 0 ? "Accroupi, main vide : reprendre" : "Prends en main ce qu'il faut déposer")
                        : "Clic droit : poser · accroupi : la pile";
                case ROLL -> ready.isEmpty() ? "" : "Clic droit : récupérer";
                // The body hint lists the zones to aim at; the fuel zone is omitted when its label
                // is empty.
                default -> "Vise : " + (machine.kind == Machine.Kind.GENERATOR
                        ? fuelL.toLowerCase(Locale.ROOT)
                        : rackL.toLowerCase(Locale.ROOT) + ", " + outL.toLowerCase(Locale.ROOT)
                          + (fuelL.isEmpty() ? "" : " ou " + fuelL.toLowerCase(Locale.ROOT)));
            };
        } else switch (zone) {
            case RACK -> {
                title = rackL.toUpperCase(Locale.ROOT);
                rows.add(new Row(in, haveA + " / " + recipe.countA() + " par fournée",
                        haveA > 0 ? COL_TEXT : COL_DIM));
                if (!in2.isEmpty())
                    rows.add(new Row(in2, haveB + " / " + recipe.countB() + " par fournée",
                            haveB > 0 ? COL_TEXT : COL_DIM));
                // Batches available are the smaller of each ingredient's count divided by its
                // per-batch amount. Example: 10 of A at 3 per batch and 4 of B at 2 per batch
                // gives min(3, 2) = 2. Without a second ingredient, 999 lets A decide.
                int runs = Math.min(haveA / Math.max(1, recipe.countA()),
                        in2.isEmpty() ? 999 : haveB / Math.max(1, recipe.countB()));
                rows.add(new Row(runs > 0
                        ? runs + " fournée" + (runs > 1 ? "s" : "") + " d'avance · " + have + " / " + cap
                        : "Déposé : " + have + " / " + cap, COL_DIM));
                hint = mc.player.getMainHandItem().isEmpty()
                        ? (have > 0 ? "Accroupi, main vide : reprendre" : "Prends en main ce qu'il faut déposer")
                        : "Clic droit : poser · accroupi : la pile";
            }
            case ROLL -> {
                title = outL.toUpperCase(Locale.ROOT);
                for (ItemStack r : ready)
                    rows.add(new Row(r, r.getCount() + " prêt" + (r.getCount() > 1 ? "s" : ""), COL_DONE));
                if (ready.isEmpty()) rows.add(new Row("Rien de prêt", COL_DIM));
                if (prog >= 0)
                    rows.add(new Row(out, HandsOnMachines.cap(proc) + " · "
                            + HandsOnMachines.clock(be.remainingTicks()), COL_TEXT));
                hint = ready.isEmpty() ? "" : "Clic droit : récupérer";
            }
            case HEDDLES -> {
                // choix de la recette : une fenêtre de sept autour de la recette courante
                title = machine == Machine.WEAVING_LOOM ? "RECETTE"
                        : selL.toUpperCase(Locale.ROOT) + " · RECETTE";
                List<MachineRecipes.Alloy> pool = HandsOnMachines.pool(be);
                // A recipe not found in the pool gives -1, which is clamped to 0 so the window
                // starts at the top.
                int at = Math.max(0, pool.indexOf(recipe));
                // The window centres the current recipe and is pinned at both ends. Example: 12
                // recipes with the current one at 10 gives from = max(0, min(7, 5)) = 5, showing
                // entries 5–11 with a leading ellipsis and no trailing count.
                int from = Math.max(0, Math.min(at - 3, pool.size() - 7));
                if (from > 0) rows.add(new Row("…", COL_DIM));
                for (MachineRecipes.Alloy o : pool.subList(from, Math.min(pool.size(), from + 7))) {
                    // Counts how many of the first ingredient the player carries, to show next to
                    // each recipe.
                    int onMe = count(mc, o.a().get());
                    boolean cur = o == recipe;
                    String ing = "× " + o.countA()
                            + (o.b() != null ? " + " + o.countB() + " " + low(new ItemStack(o.b().get())) : "");
                    rows.add(new Row(new ItemStack(o.a().get()), ing, cur ? COL_TITLE : COL_DIM,
                            new ItemStack(o.out().get()),
                            "× " + o.count() + (onMe > 0 ? "   (" + onMe + " sur toi)" : "")));
                }
                if (from + 7 < pool.size())
                    rows.add(new Row("… " + (pool.size() - from - 7) + " de plus", COL_DIM));
                hint = be.working() ? "Attends la fin"
                        : "Clic droit : suivante · accroupi : précédente"
                                + (be.inCount() > 0 && pool.size() < MachineRecipes.alloys(machine).size()
                                    ? " (avec ce qui est déposé)" : "");
            }
            default -> {
                title = machine.label.toUpperCase(Locale.ROOT);
                rows.add(new Row(in, "× " + recipe.countA()
                        + (in2.isEmpty() ? "" : " + " + recipe.countB()) + "  →",
                        COL_TEXT, out, "× " + recipe.count() + "  · " + HandsOnMachines.clock(total)));
                if (prog >= 0)
                    rows.add(new Row(HandsOnMachines.cap(proc) + " · " + HandsOnMachines.clock(be.remainingTicks())
                            + " restant", COL_TEXT));
                else rows.add(new Row(HandsOnMachines.cap(HandsOnMachines.status(be, recipe)), COL_WARN));
                ItemStack first = ready.isEmpty() ? ItemStack.EMPTY : ready.get(0);
                // The first ready stack shares the deposit row as its second pair; any further
                // ready stacks get rows of their own below it.
                rows.add(new Row(in, have + " / " + cap,
                        have > 0 ? COL_TEXT : COL_DIM, first,
                        first.isEmpty() ? null : first.getCount() + " prêt" + (first.getCount() > 1 ? "s" : "")));
                for (int i = 1; i < ready.size(); i++)
                    rows.add(new Row(ready.get(i),
                            ready.get(i).getCount() + " prêt" + (ready.get(i).getCount() > 1 ? "s" : ""), COL_TEXT));
                // The separators change with whether a fuel zone exists, so the last listed zone
                // is always joined by "ou".
                hint = "Vise : " + rackL.toLowerCase(Locale.ROOT) + ", " + selL.toLowerCase(Locale.ROOT)
                        + (fuelL.isEmpty() ? " ou " : ", ") + outL.toLowerCase(Locale.ROOT)
                        + (fuelL.isEmpty() ? "" : " ou " + fuelL.toLowerCase(Locale.ROOT));
            }
        }

        // Only non-empty notes produce wrapped lines, each prefixed with "»".
        String note = untranslated(be.note());

        GuiGraphics g = event.getGuiGraphics();
        Font font = mc.font;
        int w = font.width(title) + 12;
        for (Row r : rows) w = Math.max(w, r.width(font));
        w = Math.max(MIN_W, Math.min(MAX_W, w));
        List<FormattedCharSequence> hintL = hint.isEmpty() ? List.of()
                : font.split(FormattedText.of(hint), w);
        List<FormattedCharSequence> noteL = note.isEmpty() ? List.of()
                : font.split(FormattedText.of("» " + note), w);

        // All coordinates below are in the scaled space, so `x0` = 16 lands at about 13.6 screen
        // pixels. `popPose` at the end restores the transform for the rest of the GUI.
        g.pose().pushPose();
        g.pose().scale(SCALE, SCALE, 1f);

        int x0 = 16, right = x0 + w, rowH = 18;
        // Height is 17 for the title and underline, 18 per row, 6 for the progress bar, 10 per
        // wrapped hint or note line, and 2 between the hint and the note.
        int h = 17 + rows.size() * rowH + (prog >= 0 && zone == MachineZones.Zone.BODY ? 6 : 0)
                + hintL.size() * 10 + (hintL.isEmpty() ? 0 : 2) + noteL.size() * 10;
        int y = 14;

        // le fond, puis une ombre dégradée à droite
        g.fill(x0 - 8, y - 5, right + 4, y + h + 3, 0x800B0F18);
        for (int i = 0; i < 13; i++) {
            // Thirteen 2-pixel strips fade the shadow. Alpha goes from round(128 × 13/14) = 119 at
            // i = 0 down to round(128/14) = 9 at i = 12, with the alpha shifted into the top byte.
            int al = Math.round(128 * (1f - (i + 1) / 14f));
            g.fill(right + 4 + i * 2, y - 5, right + 6 + i * 2, y + h + 3, (al << 24) | 0x0B0F18);
        }

        // le losange du titre
        diamond(g, x0 + 4, y + 3, 3, COL_ACCENT);
        // A radius-1 diamond drawn over the radius-3 one leaves an outlined marker.
        diamond(g, x0 + 4, y + 3, 1, 0xFF151A24);
        g.drawString(font, title, x0 + 12, y, COL_TITLE, true);
        y += 11;
        // filet dégradé sous le titre
        int fx0 = x0 - 8, fx1 = right + 4 + FADE;
        for (int x = fx0; x < fx1; x++) {
            // Alpha falls linearly from 208 at the left edge toward about 48 at the far end, one
            // pixel column per fill.
            int al = Math.round(208 - 160f * (x - fx0) / (fx1 - fx0));
            g.fill(x, y, x + 1, y + 1, (al << 24) | 0xF5BF7A);
        }
        y += 6;

        for (Row r : rows) {
            int x = x0;
            if (!r.icon().isEmpty()) { g.renderItem(r.icon(), x, y); x += 19; }
            // Text is drawn 4 pixels lower than the 16-pixel icon so it sits vertically centred
            // beside it.
            g.drawString(font, r.text(), x, y + 4, r.color(), true);
            // The cursor advances by the text width plus 6 even when there is no second pair;
            // nothing further is drawn on that row in that case.
            x += font.width(r.text()) + 6;
            if (!r.icon2().isEmpty()) { g.renderItem(r.icon2(), x, y); x += 19; }
            if (r.text2() != null) g.drawString(font, r.text2(), x, y + 4, r.color(), true);
            y += rowH;

            // barre de progression sous la ligne de tissage
            if (prog >= 0 && zone == MachineZones.Zone.BODY
                    && r.text().startsWith(HandsOnMachines.cap(proc) + " · ")) {
                g.fill(x0, y - 4, right, y - 1, 0xFF2C251B);
                // The filled width is proportional to `prog`; integer division floors it, so 75%
                // of a 200-pixel width fills 150.
                g.fill(x0, y - 4, x0 + (right - x0) * prog / 100, y - 1, COL_ACCENT);
                y += 6;
            }
        }
        for (FormattedCharSequence l : hintL) {
            g.drawString(font, l, x0, y, COL_ACCENT, true);
            y += 10;
        }
        if (!hintL.isEmpty()) y += 2;
        for (FormattedCharSequence l : noteL) {
            g.drawString(font, l, x0, y, COL_NOTE, true);
            y += 10;
        }

        g.pose().popPose();
    }

    /** Les sorties prêtes, regroupées par objet identique. */
    private static List<ItemStack> ready(MachineBlockEntity be) {
        // Output slots holding the same item with the same components are merged into one copied
        // stack, so the container's own stacks are never grown.
        List<ItemStack> found = new ArrayList<>();
        for (int i = 0; i < be.output.getContainerSize(); i++) {
            ItemStack s = be.output.getItem(i);
            if (s.isEmpty()) continue;
            ItemStack same = found.stream().filter(o -> ItemStack.isSameItemSameComponents(o, s))
                    .findFirst().orElse(null);
            if (same != null) same.grow(s.getCount());
            else found.add(s.copy());
        }
        return found;
    }

    /** Le nom affiché de l'objet, en minuscules. */
    private static String low(ItemStack s) {
        return s.getHoverName().getString().toLowerCase(Locale.ROOT);
    }

    /** Remplace les clés de traduction restées brutes par leur texte, en minuscules. */
    private static String untranslated(String s) {
        if (s.isEmpty()) return s;
        Matcher m = KEY.matcher(s);
        StringBuilder sb = new StringBuilder();
        // `quoteReplacement` keeps any `$` or `\` in the translated text literal instead of being
        // read as group references.
        while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(
                I18n.get(m.group()).toLowerCase(Locale.ROOT)));
        m.appendTail(sb);
        return sb.toString();
    }

    private static int count(Minecraft mc, Item item) {
        int n = 0;
        Inventory inv = mc.player.getInventory();
        // Sums stack counts in every slot of the player's inventory that holds this item,
        // regardless of components.
        for (int i = 0; i < inv.getContainerSize(); i++) if (inv.getItem(i).is(item)) n += inv.getItem(i).getCount();
        return n;
    }

    /** Un losange plein de rayon r, centré en (cx, cy). */
    private static void diamond(GuiGraphics g, int cx, int cy, int r, int col) {
        for (int dy = -r; dy <= r; dy++) {
            // Each row's half-width shrinks by one per step from the centre. For r = 3 the rows
            // span 1, 3, 5, 7, 5, 3, 1 pixels.
            int w = r - Math.abs(dy);
            g.fill(cx - w, cy + dy, cx + w + 1, cy + dy + 1, col);
        }
    }
}
