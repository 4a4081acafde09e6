/*
 * Runs one multi-block machine on both sides: it holds input, fuel and output containers and a
 * queue of alloy orders, and it picks and advances one job at a time. On the server, serverTick
 * first handles the panel timeout and the flow meter. It then sends producers (blower, steam
 * engine, coal generator, solar panel) to their own tick methods. Other machines pull power,
 * update heat, call findJob, check fuel, water or current, count progress and call finish to
 * consume inputs and add the result. Every state change goes through changed(), which saves and
 * re-sends the whole tag. loadAdditional rebuilds the client copy, and clientTick only draws
 * particles and estimates progress.
 */
package com.dornetor.mod.mining;

import com.dornetor.mod.FoxBlocks;
import com.dornetor.mod.client.mining.HoloOrbit;
import com.dornetor.mod.potion.HerboEffects;
import com.dornetor.mod.server.survie.SurvieJobs;
import com.dornetor.mod.steam.SteamNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Élément de logique commun des machines : stocks d'entrées, de carburant et de sorties, file
 * d'attente d'alliages, et tick de travail.
 */
public class MachineBlockEntity extends BlockEntity implements GeoBlockEntity, HoloHost {
    /** Commande : un alliage à fabriquer [count] fois. */
    public static final class Order {
        /**
         * Recipe name as given to MachineRecipes.alloy; it is resolved again on every findJob
         * pass, so an unknown name is simply skipped.
         */
        public final String alloy;
        /**
         * Runs left on this order; finish decrements it and removes the order once it reaches 0.
         */
        public int count;

        Order(String alloy, int count) {
            this.alloy = alloy;
            this.count = count;
        }
    }

    // Capacités des cases et de la file
    public static final int INPUT = 12;
    /**
     * Fuel slots actually allocated are FUEL_MAX; fuelSlots() decides how many of them the panel
     * shows for the current tier.
     */
    public static final int FUEL = 2;
    public static final int OUTPUT = 8;
    public static final int MAX_QUEUE = 6;
    /**
     * Upper bound for one panel count or one queued request, and the floor of the hands-on output
     * cap in findJob.
     */
    public static final int MAX_BATCH = 16;
    public static final int FUEL_MAX = 8;
    /**
     * tickHeat clamps heat to this ceiling; hot() compares against HOT, so a furnace works only in
     * the top 100 degrees of the range.
     */
    public static final float MAX_HEAT = 1600.0F;
    public static final float HOT = 1500.0F;
    /**
     * Equals 120/1800 per tick, the rise tickHeat applies; from 0 it takes
     * 1500 × 15 = 22,500 ticks to reach HOT.
     */
    public static final float HEAT_RATE = 0.06666667F;
    /**
     * Equals 120/900 per tick, the drop tickHeat applies when nothing feeds the fire; a furnace at
     * 1600 falls to 0 in 12,000 ticks.
     */
    public static final float COOL_RATE = 0.13333334F;
    /**
     * One burnt charge keeps a heated machine firing for 600 ticks of tickHeat.
     */
    public static final int HEAT_TICKS_PER_CHARGE = 600;

    /**
     * GeckoLib keeps per-instance animation state here; registerControllers reads working to
     * choose the clip.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Each container's listener (added in the constructor) calls changed(), so any slot edit is
     * saved and synced to clients.
     */
    public final SimpleContainer input = new SimpleContainer(INPUT);
    public final SimpleContainer fuelBox = new SimpleContainer(FUEL_MAX);
    public final SimpleContainer output = new SimpleContainer(OUTPUT);
    /**
     * Only handleQueue, finish, takeAll and loadAdditional change this list; findJob serves it in
     * order, first workable order first.
     */
    private final List<Order> queue = new ArrayList<>();

    /**
     * Raised by burnCoal with the fuel value of the burnt item, and lowered per operation, per 600
     * heat ticks or per 200 generator ticks.
     */
    private int charges; // opérations restantes sur le combustible déjà brûlé
    private int progress;
    private int heatTick;   // 0..600 par charge
    private int total;      // durée de l'opération en cours
    private int energy;      // FE stockés (machines électriques)
    private int genTick;      // 0..200 par charge (générateurs, vapeur)
    private boolean water;    // réservoir d'eau rempli
    private boolean ranOnPower;// l'opération en cours a tourné sur le courant
    /**
     * flowAcc adds FE moved this second; serverTick copies it to flowLast every 20 ticks and
     * resets it, so flow() reports the last full second.
     */
    private int flowAcc, flowLast; // débit accumulé / mesuré sur la dernière seconde
    // Cache des producteurs alimentant cette machine, recensé tous les 40 ticks.
    private List<BlockPos> producers = null;
    // Chauffe interne : 0..1600 °C
    private float heat;
    /**
     * Fractional progress credit: whole units are turned into extra progress ticks and the
     * remainder stays for later ticks.
     */
    private float boost;      // crédit de ticks d'accélération
    private boolean working;
    private int steamLinked; // moteur à vapeur : blocs entraînés (négatif : trop)
    private boolean blower;  // convertisseur : soufflerie collée
    /**
     * Copy of the job result shown while working; a different result item resets progress in
     * serverTick.
     */
    private ItemStack current = ItemStack.EMPTY;
    private String status = "";
    /**
     * Last player to open or queue on the machine; finish gives them job XP and
     * HerboEffects.machineBoost uses them for extra speed.
     */
    private UUID user;
    private String recipeSel = "";
    private int listPage;
    public static final int LOOM_RACK = 16;
    public static final int LOOM_ROLL = 16;

    // Panneau 3D d'interaction
    private String note = "";
    /**
     * Game time after which note() returns an empty string; set 70 ticks ahead by setNote.
     */
    private long noteUntil;
    private UUID panelUser;             // joueur qui a le panneau ouvert (null = fermé)
    private int panelSide;              // face du panneau (4 = 3D, placé par panelAt)
    private int panelCount = 1;
    /**
     * Set only by openPanelAt and by loading a four-element list; kept when a loaded tag has no
     * PanelAt entry.
     */
    private double[] panelAt;           // [x, y, z, angle] : le panneau 3D regarde ce point, dressé
    private long panelActive;
    // Écho du curseur du panneau : cursorAt = dernière mise à jour ; shown* = position affichée.
    public double cursorX = -1, cursorY = -1;
    public double shownX = -1, shownY = -1;
    public long cursorAt;
    public long panelOpenedAt = -1;                      // ouverture (Util.getMillis)
    public long panelClosedAt = -1;                      // fermeture (idem)
    public int closedSide;                               // face du panneau refermé
    /**
     * True for 300 ms of wall clock after the client sees the panel close, so a closing animation
     * can play; the server never stamps panelClosedAt.
     */
    public boolean panelClosing() { return panelUser == null && panelClosedAt >= 0 && net.minecraft.Util.getMillis() - panelClosedAt < 300; }
    @Override public java.util.UUID panelUser() { return panelUser; }
    /**
     * Null whenever no player holds the panel, so callers can treat a null frame as a closed
     * panel.
     */
    @Override public HoloPanel.Frame panelFrame() {
        if (panelUser == null) return null;
        return frameFor(panelSide);
    }
    /** Repère d'une face : le côté 3D suit l'hologramme en orbite (rendu client), les autres le
     *  plan fixe. */
    public HoloPanel.Frame frameFor(int side) {
        // frameFor0 builds the unshifted frame; the center is then moved along the right axis by
        // half of leftPx at 0.01 block per pixel, so left = 40 shifts it 0.2 block.
        HoloPanel.Frame f = frameFor0(side);
        // Panneau décalé à gauche : on glisse le centre le long de l'axe droit.
        int left = HoloPanel.leftPx(machine());
        if (f == null || left == 0) return f;
        return new HoloPanel.Frame(f.center().add(f.right().scale(left / 2.0 * 0.01)), f.right(), f.up(), f.normal(), f.w(), f.h());
    }
    private HoloPanel.Frame frameFor0(int side) {
        // The orbiting frame is built only on the client with an open panel, around the machine's
        // whole shape (or a plain block box when the shape is empty).
        if (side == 4 && panelAt != null && level != null && level.isClientSide && panelUser != null) {
            net.minecraft.world.phys.shapes.VoxelShape whole = MachineShapes.whole(machine(), facing());
            net.minecraft.world.phys.AABB box = whole.isEmpty() ? new net.minecraft.world.phys.AABB(worldPosition)
                : whole.bounds().move(worldPosition);
            return HoloOrbit.frame(panelUser, box, panelAt, HoloPanel.height(machine()));
        }
        // Elsewhere a side-4 panel with a stored point faces that point at the stored angle
        // without orbiting.
        if (side == 4 && panelAt != null)
            return HoloPanel.frameFacing(new net.minecraft.world.phys.Vec3(panelAt[0], panelAt[1], panelAt[2]),
                    (float) panelAt[3], HoloPanel.height(machine()));
        // Fixed faces use the block's frame directly; side 4 without a stored point falls back to
        // face 1.
        return HoloPanel.frame(worldPosition, facing(), machine(), side == 4 ? 1 : side);
    }
    /**
     * The array is cloned so later changes to the caller's array do not move the panel.
     */
    public void openPanelAt(net.minecraft.server.level.ServerPlayer p, double[] at) { panelAt = at.clone(); openPanel(p, 4); }
    @Override public String panelElementAt(double px, double py) {
        // Hit-test against the panel layout for this machine and tier; null means no element lies
        // under the point.
        HoloPanel.El e = HoloPanel.at(machine(), tier(), px, py);
        return e == null ? null : e.id();
    }
    @Override public double panelLeftPx() { return HoloPanel.leftPx(machine()); }

    public int tier() {
        BlockState st = getBlockState();
        // Blocks without a TIER property count as tier 1.
        return st.hasProperty(MachineBlock.TIER) ? st.getValue(MachineBlock.TIER) : 1;
    }

    /** Cases actives selon le tier. */
    public int inputSlots() { return HoloPanel.inputSlots(machine(), tier()); }
    public int fuelSlots() { return HoloPanel.fuelSlots(machine(), tier()); }
    /**
     * A null recipe is never allowed; otherwise the recipe's tier for this machine must not exceed
     * the current tier.
     */
    public boolean allows(MachineRecipes.Alloy r) {
        return r != null && MachineRecipes.tier(machine(), r) <= tier();
    }

    /** Changement de tier : l'opération repart de zéro, la liste revient à la première page. */
    public void tierChanged() { progress = 0; listPage = 0; changed(); }

    /** The page shown, a stored page past the end being the last one. */
    public int listPage() { return Math.min(listPage, listPages() - 1); }
    public void setListPage(int p) {
        // With 27 recipes there are 3 pages and page -1 wraps to page 2.
        listPage = Math.floorMod(p, listPages());
        changed();
    }

    /** Thirteen recipes per page, rounded up, at least one page. */
    private int listPages() { return Math.max(1, (MachineRecipes.alloys(machine()).size() + 13 - 1) / 13); }

    /** Écho du curseur (coordonnées du panneau 3D). */
    @Override
    public void echoCursor(double x, double y) { cursorX = x; cursorY = y; cursorAt = net.minecraft.Util.getMillis(); }

    public int panelSide() { return panelSide; }
    public int panelCount() { return panelCount; }

    /** Quantité choisie sur le panneau 3D (1–16). */
    public void setPanelCount(int n) {
        // Clamped to 1..MAX_BATCH; 0 becomes 1 and 40 becomes 16.
        panelCount = Math.max(1, Math.min(MAX_BATCH, n));
        changed();
    }

    /** Note la dernière activité du joueur sur le panneau. */
    @Override public void touchPanel() {
        // Game time of the last interaction; tickPanel closes the panel 1200 ticks after this.
        if (level != null) panelActive = level.getGameTime();
    }

    /** Ouvre le panneau de cette machine pour le joueur (side 4 = 3D). */
    public void openPanel(net.minecraft.server.level.ServerPlayer p, int side) {
        // Les cases au-delà de celles actives rendent leurs objets à l'inventaire.
        returnHidden(p);
        panelUser = p.getUUID();
        panelSide = side;
        user = p.getUUID();
        touchPanel();
        changed();
    }

    /** Rend à l'inventaire du joueur les objets des cases qui ne sont plus affichées. */
    private void returnHidden(net.minecraft.server.level.ServerPlayer p) {
        boolean any = false;
        // Only the slots past the active count are emptied; active slots keep their items.
        for (int i = inputSlots(); i < INPUT; i++) any |= give(p, input, i);
        for (int i = fuelSlots(); i < FUEL_MAX; i++) any |= give(p, fuelBox, i);
        // The action-bar message appears only if at least one slot held something.
        if (any) p.displayClientMessage(net.minecraft.network.chat.Component.literal(
            "Objets des anciennes cases rendus"), true);
    }

    /**
     * Empties slot i and hands its stack to the player; if the inventory cannot take it, the stack
     * is dropped at the player. It returns whether the slot held anything.
     */
    private static boolean give(net.minecraft.server.level.ServerPlayer p, SimpleContainer box, int i) {
        ItemStack s = box.getItem(i);
        if (s.isEmpty()) return false;
        box.setItem(i, ItemStack.EMPTY);
        if (!p.getInventory().add(s)) p.drop(s, false);
        return true;
    }

    /**
     * Only clears the holder and face; panelAt stays, and clients notice the close when the synced
     * tag drops PanelUser.
     */
    public void closePanel() {
        panelUser = null;
        panelSide = 0;
        changed();
    }

    /** Panneau refermé si le joueur est parti, s'est éloigné ou est inactif depuis 1 min. */
    private void tickPanel(Level level) {
        // Checked every 10 ticks: the player must be online in the same level, within 7 blocks of
        // the center (49 squared) and active within the last 60 seconds.
        if (panelUser == null || level.getGameTime() % 10 != 0) return;
        var p = level.getServer().getPlayerList().getPlayer(panelUser);
        if (p == null || p.level() != level
            || p.distanceToSqr(Vec3.atCenterOf(worldPosition)) > 49
            || level.getGameTime() - panelActive > 1200) closePanel();
    }

    /** Note courte affichée sur le panneau 3D, qui s'efface au bout d'environ 3,5 s. */
    public void setNote(String s) {
        note = s;
        // 70 ticks at 20 ticks per second gives 3.5 s; with no level yet the note expires at once.
        noteUntil = level == null ? 0 : level.getGameTime() + 70;
        changed();
    }

    public String note() {
        // Expiry is checked on read, so no tick is needed to clear the note.
        if (level == null || level.getGameTime() >= noteUntil) return "";
        return note;
    }

    // ---------------------------------------------------------------- recette de liste
    /** Recette sélectionnée ; à défaut la première autorisée, sinon la première. */
    public MachineRecipes.Alloy selectedRecipe() {
        // Lookup by the stored name; if that recipe is gone or none is chosen, the first
        // tier-allowed recipe wins, then simply the first, and null only for an empty list.
        var all = MachineRecipes.alloys(machine());
        for (var r : all) if (r.name().equals(recipeSel)) return r;
        for (var r : all) if (allows(r)) return r;
        return all.isEmpty() ? null : all.get(0);
    }

    public void selectRecipe(MachineRecipes.Alloy r) {
        // The recipe must not be null; progress restarts and the list jumps to the page holding
        // it, so index 15 opens page 1.
        recipeSel = r.name();
        progress = 0;
        int i = MachineRecipes.alloys(machine()).indexOf(r);
        if (i >= 0) listPage = i / 13;
        changed();
    }

    /** Vide les entrées dans une liste et arrête la machine. */
    public java.util.List<ItemStack> takeInput() {
        java.util.List<ItemStack> out = new java.util.ArrayList<>();
        // Every input slot is emptied, including hidden ones, and changed() runs once afterwards.
        for (int i = 0; i < INPUT; i++) if (!input.getItem(i).isEmpty()) out.add(input.removeItemNoUpdate(i));
        // Stopping here stops the display at once; the next serverTick calls findJob again since
        // working is now false only at a multiple of 5.
        working = false; progress = 0; changed();
        return out;
    }

    /** Vide les sorties dans une liste. */
    public java.util.List<ItemStack> takeOutput() {
        java.util.List<ItemStack> out = new java.util.ArrayList<>();
        // Drains all eight output slots into the returned list and syncs once.
        for (int i = 0; i < OUTPUT; i++) if (!output.getItem(i).isEmpty()) out.add(output.removeItemNoUpdate(i));
        changed();
        return out;
    }

    /** Nombre d'objets en sortie. */
    public int outCount() { int n = 0; for (int i = 0; i < OUTPUT; i++) n += output.getItem(i).getCount(); return n; }
    /** Nombre d'objets en entrée. */
    public int inCount() { int n = 0; for (int i = 0; i < INPUT; i++) n += input.getItem(i).getCount(); return n; }

    public MachineBlockEntity(BlockPos pos, BlockState state) {
        // The block entity type is fixed; which machine this is comes from the block, read again
        // on every call to machine().
        super(FoxBlocks.MACHINE_BE.get(), pos, state);
        input.addListener(c -> changed());
        fuelBox.addListener(c -> changed());
        output.addListener(c -> changed());
    }

    /**
     * Any block that is not a MachineBlock is treated as the crusher.
     */
    public Machine machine() { return getBlockState().getBlock() instanceof MachineBlock b ? b.machine() : Machine.CRUSHER; }
    public Direction facing() { return getBlockState().getValue(MachineBlock.FACING); }
    public boolean working() { return working; }
    public int charges() { return charges; }

    /** Opérations couvertes par ce qui reste dans la case combustible. */
    public int fuelOps() {
        // Counts burnt charges plus every fuel item's value times its count; 2 charges and three
        // items of value 4 give 14.
        int n = charges;
        for (int i = 0; i < FUEL_MAX; i++)
            n += MachineRecipes.fuelValue(fuelBox.getItem(i)) * fuelBox.getItem(i).getCount();
        return n;
    }
    public List<Order> queue() { return queue; }
    public ItemStack current() { return current; }
    public String status() { return status; }
    public float heat() { return heat; }
    public boolean hot() { return heat >= HOT; }
    public boolean blowerLinked() { return blower; }

    public float progress(float partialTick) {
        // Fraction 0..1 of the current run, with partialTick smoothing rendering; Math.max avoids
        // dividing by zero and 0 is returned when idle.
        return working ? Math.min(1f, (progress + partialTick) / Math.max(1, total())) : 0f;
    }

    /** Durée de l'opération en cours (celle de la machine à défaut). */
    public int total() { return total > 0 ? total : machine().ticks; }

    /** Temps restant sur l'opération en cours, en ticks (0 si à l'arrêt). */
    public int remainingTicks() { return working ? Math.max(0, total() - progress) : 0; }

    public boolean water() { return water; }

    // ---------------------------------------------------------------- énergie (FE)
    /** La machine consomme-t-elle du courant ? */
    public boolean isElectric() { return machine().electric() || getBlockState().getValue(MachineBlock.ELECTRIC); }
    /** Capacité FE stockée : celle de la fiche pour un producteur ou une machine électrique,
        une mini-batterie pour les autres consommateurs, 0 si la machine ne stocke pas. */
    public int capacity() { return machine().electric() || machine().producer() ? machine().energyCapacity() : isElectric() ? 4000 : 0; }
    /** FE consommé par tick de fabrication. */
    private int use() { return machine().electric() ? 20 : (isElectric() ? 20 : 0); }
    public int energy() { return energy; }
    /** Débit moyen (FE/tick) mesuré sur la dernière seconde. */
    public float flow() { return flowLast / 20f; }

    /** Au moins un producteur relié à la machine. */
    public boolean hasProducers() { return producers != null && !producers.isEmpty(); }

    /** Remplit le réservoir d'eau (seau d'eau) ; faux s'il est déjà plein. */
    public boolean fillWater() {
        // The flag only turns true here; this class never sets it back to false.
        if (water) return false;
        water = true; changed(); return true;
    }

    // ---------------------------------------------------------------- comptage des entrées
    public static ItemStack first(SimpleContainer c) {
        // First non-empty slot or EMPTY; clientTick uses it to pick crusher particles and findJob
        // to tell empty input from missing ingredients.
        for (int i = 0; i < c.getContainerSize(); i++) if (!c.getItem(i).isEmpty()) return c.getItem(i);
        return ItemStack.EMPTY;
    }

    /**
     * Counts every input slot, including those beyond the tier's active slots.
     */
    public int count(Item item) {
        int n = 0;
        for (int i = 0; i < INPUT; i++) if (input.getItem(i).is(item)) n += input.getItem(i).getCount();
        return n;
    }

    /** Nombre d'alliages réalisables avec les entrées. */
    public int maxAlloy(MachineRecipes.Alloy r) {
        // Runs possible by the scarcest ingredient: 10 of A at 3 each and 5 of B at 2 each give
        // min(3, 2) = 2; each extra ingredient costs one per run.
        int n = count(r.a().get()) / r.countA();
        if (r.two()) n = Math.min(n, count(r.b().get()) / r.countB());
        for (var x : r.more()) n = Math.min(n, count(x.get()));
        return n;
    }

    // ---------------------------------------------------------------- recherche de travail

    private record Job(int slot, Order order, MachineRecipes.Alloy recipe, MachineRecipes.Simple simple, ItemStack result, int ticks) {
    }

    /**
     * Cases are tried in order: tier lock, queue, automatic or hands-on alloys, then single-input
     * recipes. Every return without a job first sets the status shown to the player.
     */
    private Job findJob() {
        Machine m = machine();
        // Machine sous son tier minimal : hors service
        if (tier() < m.minTier()) {
            setStatus(m.label + " : à partir du tier " + m.minTier()
                + " (kit d'amélioration)");
            return null;
        }
        // Queued machines not worked by hand serve orders in list order, skipping unknown, locked,
        // short or blocked ones and taking the first that can run.
        if (m.kind == Machine.Kind.QUEUE && !MachineZones.handsOn(m)) {
            boolean missing = false, full = false, locked = false;
            for (Order o : queue) {
                MachineRecipes.Alloy r = MachineRecipes.alloy(m, o.alloy);
                if (r == null) continue;
                if (!allows(r)) { locked = true; continue; }   // recette au-dessus du tier : on attend l'amélioration
                ItemStack res = MachineRecipes.result(r);
                if (maxAlloy(r) < 1) { missing = true; continue; }
                if (!output.canAddItem(res)) { full = true; continue; }
                // The order goes into the job so finish can count it down.
                return new Job(-1, o, r, null, res, r.ticks(m));
            }
            // With no runnable order, a full output is reported first, then missing ingredients,
            // then a tier lock; an empty queue clears the status.
            setStatus(queue.isEmpty() ? "" : full ? "Sortie pleine" : missing ? "Il manque des ingrédients"
                : locked ? "Recette d'un tier au-dessus : " + m.label.toLowerCase(java.util.Locale.ROOT) + " à améliorer" : "");
            return null;
        }
        // Reached by automatic machines and by queued machines worked by hand; both scan the
        // machine's alloy list.
        if (m.kind == Machine.Kind.AUTO || m.kind == Machine.Kind.QUEUE) {
            // Première recette réalisable ; à la main, seule la recette choisie tourne.
            boolean full = false;
            boolean handsOn = MachineZones.handsOn(m);
            for (MachineRecipes.Alloy r : MachineRecipes.alloys(m)) {
                // Compared by reference to the selected recipe, so by hand only that one recipe
                // can start.
                if (handsOn && r != selectedRecipe()) continue;
                if (!allows(r) || maxAlloy(r) < 1) continue;
                ItemStack res = MachineRecipes.result(r);
                // À la main, la sortie ne dépasse pas sa capacité
                if (handsOn && outCount() + r.count() > Math.max(MAX_BATCH, MachineZones.capacity(m))) {
                    full = true;
                    continue;
                }
                if (output.canAddItem(res)) return new Job(-1, null, r, null, res, r.ticks(m));
                full = true;
            }
            setStatus(full ? (handsOn ? "Plein : récupère ce qui est prêt (" + MachineZones.label(m, MachineZones.Zone.ROLL).toLowerCase(java.util.Locale.ROOT) + ")" : "Sortie pleine")
                           : first(input).isEmpty() ? "" : "Il manque des ingrédients");
            return null;
        }
        // These kinds never craft; generators do their work in tickGenerator instead.
        if (m.kind == Machine.Kind.NONE || m.kind == Machine.Kind.GENERATOR) return null;
        boolean full = false, few = false;
        // Single-input recipes are looked up slot by slot, and the first slot whose recipe has
        // enough pieces and room in the output wins.
        for (int i = 0; i < INPUT; i++) {
            MachineRecipes.Simple r = MachineRecipes.simpleFor(m, input.getItem(i));
            if (r == null) continue;
            // The required count is summed over all slots, so pieces of one item spread across
            // slots add up.
            if (count(r.in().get()) < r.inCount()) { few = true; continue; }
            ItemStack res = new ItemStack(r.out().get(), r.count());
            if (output.canAddItem(res)) return new Job(i, null, null, r, res, r.ticks(m));
            full = true;
        }
        setStatus(full ? "Sortie pleine" : few ? "Pas assez de pièces" : "");
        return null;
    }

    /**
     * Sync only when the text changes, so calling this every tick costs nothing while the status
     * holds.
     */
    private void setStatus(String s) {
        if (!s.equals(status)) { status = s; changed(); }
    }

    /** [Panneau 3D] Ajoute [count] exemplaires de l'alliage en fin de commande (ou l'agrandit) ;
        « #index » retire une ligne de la file. */
    public static void handleQueue(net.minecraft.server.level.ServerPlayer player, BlockPos pos, String recipe, int count) {
        // The player must be within 8 blocks of the block center (64 squared), and the block must
        // hold a queued machine.
        if (player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > 64) return;
        if (!(player.level().getBlockEntity(pos) instanceof MachineBlockEntity be) || !be.machine().queued()) return;
        // "#3" removes the fourth line; bad numbers or out-of-range indexes leave the queue
        // unchanged but still sync.
        if (recipe.startsWith("#")) {
            // Retrait d'une ligne de la file
            try {
                int i = Integer.parseInt(recipe.substring(1));
                if (i >= 0 && i < be.queue.size()) be.queue.remove(i);
            } catch (NumberFormatException ignored) {}
            be.changed();
            return;
        }
        MachineRecipes.Alloy wanted = MachineRecipes.alloy(be.machine(), recipe);
        if (wanted == null) return;
        // The note names the recipe's own tier, which is the tier the machine would need.
        if (!be.allows(wanted)) {   // recette au-dessus du tier : une note l'indique
            be.setNote("Recette T" + MachineRecipes.tier(be.machine(), wanted) + " : "
                + be.machine().label.toLowerCase(java.util.Locale.ROOT) + " T" + MachineRecipes.tier(be.machine(), wanted) + " requise");
            return;
        }
        // Each request is clamped to 1..16 items.
        int n = Math.max(1, Math.min(MAX_BATCH, count));
        be.user = player.getUUID();
        // Même alliage qu'en dernière ligne → agrandit ; sinon nouvelle ligne si la file a de la place
        if (!be.queue.isEmpty() && be.queue.get(be.queue.size() - 1).alloy.equals(recipe)) {
            Order last = be.queue.get(be.queue.size() - 1);
            last.count = Math.min(MAX_QUEUE * MAX_BATCH, last.count + n);
        } else if (be.queue.size() < MAX_QUEUE) {
            be.queue.add(new Order(recipe, n));
        }
        be.changed();
    }

    /**
     * Only records the user; the panel is not opened here.
     */
    public void opened(net.minecraft.server.level.ServerPlayer p) { user = p.getUUID(); }

    /** Les 4 blocs occupés par la machine. */
    private List<BlockPos> footprint() {
        // Block positions of parts 0 to 3 for the current facing, used for neighbour scans and
        // network lookups.
        List<BlockPos> l = new ArrayList<>(4);
        for (int p = 0; p < 4; p++) l.add(MachineBlock.partPos(worldPosition, facing(), p));
        return l;
    }

    /** Machine du genre donné collée à celle-ci (soufflerie ↔ convertisseur). */
    public MachineBlockEntity neighbour(Machine kind) {
        // Checks the four horizontal sides of each footprint block and returns the first matching
        // machine whose main block entity exists; null with no level or no match.
        if (level == null) return null;
        List<BlockPos> mine = footprint();
        for (BlockPos p : mine) for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos at = p.relative(d);
            if (mine.contains(at)) continue;   // ne pas se choisir soi-même
            BlockState st = level.getBlockState(at);
            if (st.getBlock() instanceof MachineBlock mb && mb.machine() == kind) {
                // A neighbour part may not be the main block, so its entity is resolved through
                // MachineBlock.main.
                MachineBlockEntity be = MachineBlock.main(level, st, at);
                if (be != null) return be;
            }
        }
        return null;
    }

    /**
     * Runs each server tick; the order below matters because power is pulled before heat and fuel
     * checks read it.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, MachineBlockEntity be) {
        Machine m = be.machine();
        be.tickPanel(level);
        // Débit mesuré chaque seconde
        if (level.getGameTime() % 20L == 0) { be.flowLast = be.flowAcc; be.flowAcc = 0; }
        if (m == Machine.BLOWER) { be.tickBlower(level); return; } // la soufflerie ne fait que se voir collée
        if (m == Machine.STEAM_ENGINE) { be.tickSteam(level); return; } // moteur : transmission, pas courant
        if (m == Machine.COAL_GENERATOR) { be.tickGenerator(level); return; } // ne consomme jamais de courant
        if (m == Machine.SOLAR_PANEL) { be.tickSolar(level); return; } // dort la nuit, ne consomme jamais
        // Pulled first so tickHeat and the power check below see this tick's energy.
        if (be.isElectric()) be.pullEnergy(level); // tire depuis les producteurs reliés
        if (m.heated()) be.tickHeat(level);
        // The blower link is rechecked every 20 ticks, and only a change triggers a sync.
        if (m == Machine.CONVERTER && level.getGameTime() % 20L == 0) { // soufflerie collée, vérifiée chaque seconde
            boolean b = be.neighbour(Machine.BLOWER) != null;
            if (b != be.blower) { be.blower = b; be.changed(); }
        }
        // Idle machines look for work every 5 ticks; a working machine rechecks every tick so it
        // stops as soon as input or output space runs out.
        Job job = level.getGameTime() % 5 == 0 || be.working ? be.findJob() : null;
        boolean power = be.isElectric() && be.energy >= be.use();
        // Heated machines need heat at or above HOT; others need no fuel, current, a burnt charge
        // or fuel items. Later lines override this, so a water machine checks only water and an
        // electric one only current.
        boolean fuelOk = m.heated() ? be.hot() : (!m.fuel || power || be.charges > 0 || be.fuelOps() > 0);
        if (m == Machine.CONVERTER && !be.blower) fuelOk = false; // soufflerie indispensable
        if (m.needsWater()) fuelOk = be.water;
        if (m.electric()) fuelOk = power;
        // Shown only when a job exists but cannot run, and the reason follows the same precedence
        // as the checks above.
        if (job != null && !fuelOk)
            be.setStatus(m.needsWater() ? "Pas d'eau : verse un seau d'eau dans " + (m == Machine.TANNING_VAT ? "la cuve" : "le bac")
                : m.electric() ? (be.hasProducers() ? "Pas assez de courant" : "Pas de courant : relie un générateur par des câbles")
                : m == Machine.CONVERTER ? "Aucune soufflerie collée au convertisseur"
                : m.heated() ? (be.fuelOps() > 0 ? "Chauffe : " + Math.round(be.heat) + " °C" : "Plus de charbon : " + Math.round(be.heat) + " °C")
                : "Plus de charbon");
        boolean can = job != null && fuelOk;
        // A job with another duration restarts progress at zero, so a long recipe never inherits a
        // short one's count.
        if (can && job.ticks() != be.total) { be.total = job.ticks(); be.progress = 0; be.changed(); }

        // Entering or leaving work resets current and, on stop, the progress.
        if (can != be.working) {
            be.working = can;
            be.current = can ? job.result().copy() : ItemStack.EMPTY;
            if (!can) be.progress = 0;
            be.changed();
        } else if (can && !ItemStack.isSameItem(be.current, job.result())) {
            be.current = job.result().copy();
            be.progress = 0;
            be.changed();
        }
        if (!can) return;

        // Fabrication électrique : un tick de courant par tick de progression
        boolean usedPower = false;
        // Heated machines draw their current in tickHeat, so only others pay use() per progress
        // tick here.
        if (be.isElectric() && !m.heated() && be.energy >= be.use()) {
            be.energy -= be.use();
            be.flowAcc += be.use();
            usedPower = true;
        }

        // Stays true once any tick of the run used current and is cleared by finish, which then
        // skips the coal charge.
        be.ranOnPower = usedPower || (be.ranOnPower && be.progress > 0);
        // Charbon brûlé au début d'une opération faite sans courant
        if (be.progress == 0 && m.fuel && !m.heated() && be.charges == 0 && !usedPower) be.burnCoal();
        // Courant sur une machine non électrique : accélération selon electricSpeed (sauf recettes NO_BOOST)
        if (usedPower && !m.electric() && m.electricSpeed() > 1
            && (job.recipe() == null || !MachineRecipes.NO_BOOST.contains(job.recipe().name()))) {
            be.boost += m.electricSpeed() - 1;
            while (be.boost >= 1) { be.boost--; be.progress++; }
        }
        // Effets herboristes du joueur : accélération supplémentaire
        float herbo = HerboEffects.machineBoost(level, be.user, m);
        if (herbo > 0) {
            be.boost += herbo;
            while (be.boost >= 1) { be.boost--; be.progress++; }
        }

        // Pre-increment, so total() ticks complete a run; boosts can push progress past the total,
        // which still finishes here.
        if (++be.progress < be.total()) {
            // Ambient sound at most once per second while the run continues.
            if (level.getGameTime() % 20 == 0) {
            // Ambiance sonore toutes les secondes pendant le travail
            switch (m) {
                case CRUSHER -> level.playSound(null, pos, SoundEvents.GRINDSTONE_USE, SoundSource.BLOCKS, 0.5f, 0.6f);
                case SMELTER -> level.playSound(null, pos, SoundEvents.FURNACE_FIRE_CRACKLE, SoundSource.BLOCKS, 0.8f, 0.9f);
                case ALLOY_FURNACE -> level.playSound(null, pos, SoundEvents.LAVA_AMBIENT, SoundSource.BLOCKS, 0.4f, 1.1f);
                case BLAST_FURNACE -> level.playSound(null, pos, SoundEvents.BLASTFURNACE_FIRE_CRACKLE, SoundSource.BLOCKS, 0.9f, 0.7f);
                case CONVERTER -> level.playSound(null, pos, SoundEvents.FIRECHARGE_USE, SoundSource.BLOCKS, 0.25f, 0.6f);
                case FORGE -> level.playSound(null, pos, SoundEvents.ANVIL_USE, SoundSource.BLOCKS, 0.35f, 1.3f);
                // Needs both a 20-tick boundary and progress % 80 == 30, so the hiss is rarer than
                // the other sounds.
                case QUENCH_TANK -> { if (be.progress % 80 == 30) level.playSound(null, pos, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 0.6f, 1f); }
                case ELECTROLYZER -> level.playSound(null, pos, SoundEvents.BEACON_AMBIENT, SoundSource.BLOCKS, 0.25f, 1.6f);
                default -> {}
            }
            }
            return;
        }

        // serverTick runs on the server level, so the cast gives finish the particle methods.
        be.finish((ServerLevel) level, job);
    }

    /** Chauffe du four : le courant (30 FE/tick) ou le charbon la font monter, sinon elle retombe. */
    private void tickHeat(Level level) {
        // Current is tried first: 30 FE per tick keeps the fire without coal, and without it coal
        // charges feed it.
        boolean elec = isElectric() && energy >= 30;
        boolean fire = elec || charges > 0 || fuelOps() > 0;
        if (elec) {
            energy -= 30; flowAcc += 30;
            heat = Math.min(MAX_HEAT, heat + HEAT_RATE);
        } else if (fire) {
            if (charges == 0) burnCoal();
            // A charge lasts 600 heating ticks before one is deducted; the next burnCoal happens
            // when charges reach zero.
            if (++heatTick >= HEAT_TICKS_PER_CHARGE) { heatTick = 0; charges = Math.max(0, charges - 1); }
            heat = Math.min(MAX_HEAT, heat + HEAT_RATE);
        } else {
            heat = Math.max(0f, heat - COOL_RATE);        // refroidit deux fois plus vite qu'il ne chauffe
        }
        // Synchronisation toutes les 2 s tant qu'il chauffe ou reste chaud
        if (level.getGameTime() % 40L == 0 && (fire || heat > 0f)) changed();
    }

    /** Soufflerie : travaille quand le convertisseur collé travaille. */
    private void tickBlower(Level level) {
        // Checked every 10 ticks: the blower just mirrors the working state of a converter
        // touching it.
        if (level.getGameTime() % 10L != 0) return;
        MachineBlockEntity conv = neighbour(Machine.CONVERTER);
        boolean on = conv != null && conv.working;
        String st = conv == null ? "Aucun convertisseur collé à la soufflerie" : "";
        // status is set directly rather than through setStatus so both fields sync in one
        // changed() call.
        if (on != working || !st.equals(status)) { working = on; status = st; changed(); }
    }

    private void tickSteam(Level level) {
        // Below the minimum tier the engine stops its network and sets the status once, then only
        // returns on later ticks.
        if (tier() < machine().minTier()) { // sous le tier minimal : arrêt signalé une fois
            String st = "Machine à vapeur : à partir du tier " + machine().minTier();
            if (working || steamLinked != 0 || !st.equals(status)) {
                // SteamNetwork is told to stop only if the engine was running or had linked
                // blocks.
                if (working || steamLinked != 0) SteamNetwork.update((ServerLevel) level, this, false);
                working = false; steamLinked = 0; status = st; changed();
            }
            return;
        }
        // Burning needs water plus a charge or fuel items; one charge lasts 200 ticks.
        boolean fire = water && (charges > 0 || fuelOps() > 0);
        if (fire) {
            if (charges == 0) burnCoal();
            if (++genTick >= 200) { genTick = 0; charges = Math.max(0, charges - 1); }
        }
        // Réseau de transmission mis à jour chaque seconde ou au changement d'état
        if (level.getGameTime() % 20L == 0 || fire != working) {
            // The result is a count of driven blocks, negative when the network is over its limit
            // and 0 when nothing is attached; the status strings follow those three cases.
            int n = SteamNetwork.update((ServerLevel) level, this, fire);
            String st = !water ? "Pas d'eau : verse un seau d'eau"
                : !fire ? "Plus de charbon"
                : n < 0 ? "Trop de blocs reliés (32 au plus)"
                : n == 0 ? "Rien de relié : un arbre de transmission ou un tapis contre la machine" : "";
            if (n != steamLinked || fire != working || !st.equals(status)) {
                steamLinked = n; working = fire; status = st; changed();
            }
        }
        // Fumée de la chaudière en marche
        if (fire && level.getGameTime() % 6L == 0) {
            Vec3 c = spot(MachineSpots.SMOKE.get(Machine.STEAM_ENGINE));
            ((ServerLevel) level).sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, c.x, c.y, c.z, 1, 0.06, 0.02, 0.06, 0.012);
        }
    }

    /** Blocs entraînés par le moteur. */
    public int steamLinked() { return steamLinked; }

    /** Diagnostic du moteur : état, eau et charbon. */
    public String steamInfo() {
        // Counts every item in the fuel box, not only those with a fuel value.
        int coal = 0;
        for (int i = 0; i < FUEL_MAX; i++) coal += fuelBox.getItem(i).getCount();
        String what = !status.isEmpty() ? status
            : working ? steamLinked + " blocs entraînés sur 32" : "À l'arrêt";
        return "Machine à vapeur T" + tier() + " · " + what
            + " · eau : " + (water ? "oui" : "non") + " · charbon : " + coal;
    }

    private void tickGenerator(Level level) {
        // 40 FE per tick while below capacity, and a charge lasts 200 ticks, so one charge makes
        // up to 8,000 FE.
        int cap = machine().energyCapacity();
        boolean burn = energy < cap && (charges > 0 || fuelOps() > 0);
        if (burn) {
            if (charges == 0) burnCoal();
            int before = energy;
            energy = Math.min(cap, energy + 40);
            // Only what actually entered the store is counted, so 10 FE of free room adds 10 to
            // the flow, not 40.
            flowAcc += energy - before;
            if (++genTick >= 200) { genTick = 0; charges = Math.max(0, charges - 1); }
        }
        // Not burning means either a full store or no fuel; the full store is reported first.
        String st = burn ? "" : (energy >= cap ? "Réserve pleine" : "Plus de charbon");
        if (burn != working || !st.equals(status)) { working = burn; status = st; changed(); }
        else if (level.getGameTime() % 20L == 0) changed(); // pousse l'énergie vers le client
        // Furnace crackle every 30 ticks while it burns.
        if (burn && level.getGameTime() % 30L == 0) { // ronron du four
            level.playSound(null, worldPosition, SoundEvents.FURNACE_FIRE_CRACKLE, SoundSource.BLOCKS, 0.6f, 0.8f);
        }
    }

    /** Panneau solaire : 10 FE/tick de jour sous un ciel dégagé ; la nuit, la pluie ou un toit
        le coupent, et le statut le dit. */
    private void tickSolar(Level level) {
        int cap = machine().energyCapacity();
        // Sunlight needs day, no rain and open sky two blocks above the base; then 10 FE per tick
        // up to capacity.
        boolean sun = level.isDay() && !level.isRaining() && level.canSeeSky(worldPosition.above(2));
        boolean on = sun && energy < cap;
        if (on) { int before = energy; energy = Math.min(cap, energy + 10); flowAcc += energy - before; }
        String st = !sun ? (level.isDay() ? "Pas de soleil (ciel caché ou pluie)" : "La nuit, le panneau ne produit rien")
            : energy >= cap ? "Réserve pleine" : "";
        // Same sync pattern as the generator: on change, or once a second for the energy readout.
        if (on != working || !st.equals(status)) { working = on; status = st; changed(); }
        else if (level.getGameTime() % 20L == 0) changed();
    }

    /** Tire du courant des producteurs reliés (200 FE au plus par producteur et par tick)
        jusqu'à remplir la réserve. */
    private void pullEnergy(Level level) {
        // The producer list is rebuilt on the first call and every 40 ticks; the predicate passed
        // in reports whether any listed position still holds energy.
        if (producers == null || level.getGameTime() % 40L == 0L)
            producers = MachineNetwork.producersAndMark(level, footprint(),
                prod -> {                          // vrai si un producteur a encore du courant
                    for (BlockPos p : prod)
                        if (level.getBlockEntity(p) instanceof MachineBlockEntity src && src.energy > 0) return true;
                    return false;
                });
        // Takes at most 200 FE from each producer in list order until full; with 500 needed from
        // producers holding 300 and 1000, it takes 200 + 200 and still needs 100.
        int need = capacity() - energy;
        for (BlockPos p : producers) {
            if (need <= 0) break;
            // Positions are checked again, so a producer that is gone or replaced since the scan
            // is skipped.
            if (level.getBlockEntity(p) instanceof MachineBlockEntity src && src.machine().producer()) {
                int take = Math.min(need, Math.min(src.energy, 200));
                if (take <= 0) continue;
                src.energy -= take;
                energy += take;
                need -= take;
                // The drained producer syncs only once a second, not on every transfer.
                if (level.getGameTime() % 20L == 0L) src.changed();
            }
        }
    }

    /**
     * Burns exactly one item from the first slot with a positive fuel value and adds that value to
     * charges; with no fuel it does nothing.
     */
    private void burnCoal() {
        for (int i = 0; i < FUEL_MAX; i++) {
            ItemStack s = fuelBox.getItem(i);
            int v = MachineRecipes.fuelValue(s);
            if (v > 0) {
                s.shrink(1);
                fuelBox.setItem(i, s.isEmpty() ? ItemStack.EMPTY : s);
                charges += v;
                return;
            }
        }
    }

    /**
     * Completes one run: it consumes ingredients, counts down any order, adds the result, pays
     * fuel, plays effects and grants XP.
     */
    private void finish(ServerLevel level, Job job) {
        Machine m = machine();
        progress = 0;
        // Consommation des entrées
        if (job.recipe() != null) {
            MachineRecipes.Alloy r = job.recipe();
            // Machines that keep their input do not use up the first ingredient; the second and
            // extra ones are still taken.
            if (!m.keepsInput()) {
                take(r.a().get(), r.countA());
            }
            if (r.two()) take(r.b().get(), r.countB());
            for (var x : r.more()) take(x.get(), 1);
            // The order leaves the queue once its last run is done.
            if (job.order() != null && --job.order().count <= 0) queue.remove(job.order());
        } else {
            // Single-input runs take the recipe's count from any slots holding the item, not just
            // the slot that matched.
            take(job.simple().in().get(), job.simple().inCount());
        }
        // findJob checked room for this result in the same tick, so the whole stack is expected to
        // fit.
        output.addItem(job.result().copy());
        // A coal-fed run costs one charge; a run that used current at any point costs none.
        if (m.fuel && !m.heated() && !ranOnPower) charges = Math.max(0, charges - 1); // opération payée au charbon
        ranOnPower = false;
        // Particules sorties + sons
        Vec3 c = spot(MachineSpots.OUT.get(m));
        level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, job.result()), c.x, c.y + 0.2, c.z, 6, 0.15, 0.1, 0.15, 0.05);
        switch (m) {
            case CRUSHER -> level.playSound(null, worldPosition, SoundEvents.GRAVEL_BREAK, SoundSource.BLOCKS, 0.9f, 0.8f);
            case SMELTER -> level.playSound(null, worldPosition, SoundEvents.LAVA_EXTINGUISH, SoundSource.BLOCKS, 0.4f, 1.4f);
            case ALLOY_FURNACE, BLAST_FURNACE, CONVERTER -> { // choc métallique + grésillement
                level.playSound(null, worldPosition, SoundEvents.ANVIL_LAND, SoundSource.BLOCKS, 0.3f, 1.6f);
                level.playSound(null, worldPosition, SoundEvents.LAVA_EXTINGUISH, SoundSource.BLOCKS, 0.5f, 1.2f);
            }
            case FORGE -> level.playSound(null, worldPosition, SoundEvents.ANVIL_LAND, SoundSource.BLOCKS, 0.6f, 1.1f);
            case QUENCH_TANK -> level.playSound(null, worldPosition, SoundEvents.GENERIC_EXTINGUISH_FIRE, SoundSource.BLOCKS, 0.8f, 1.2f);
            case ELECTROLYZER -> level.playSound(null, worldPosition, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 0.8f, 1.4f);
            default -> {}
        }
        // XP de métier au dernier joueur qui a utilisé la machine, s'il est en ligne
        if (user != null && level.getServer().getPlayerList().getPlayer(user) instanceof net.minecraft.server.level.ServerPlayer p) {
            SurvieJobs.add(p, m.job(), MachineRecipes.xp(m, job.recipe()));
        }
        changed();
    }

    /**
     * Takes n items from slots in order until done; if fewer exist, what is there is taken and the
     * rest is ignored.
     */
    private void take(Item item, int n) {
        for (int i = 0; i < INPUT && n > 0; i++) {
            ItemStack s = input.getItem(i);
            if (s.is(item)) {
                int k = Math.min(n, s.getCount());
                input.removeItem(i, k);
                n -= k;
            }
        }
    }

    /** Vide les 3 conteneurs (+ file) pour récupération au casse. */
    public net.minecraft.core.NonNullList<ItemStack> takeAll() {
        net.minecraft.core.NonNullList<ItemStack> all = net.minecraft.core.NonNullList.create();
        // Empties every slot of all three containers and clears the queue, so breaking the block
        // returns items but not orders.
        for (SimpleContainer c : new SimpleContainer[]{input, fuelBox, output}) all.addAll(c.removeAllItems());
        queue.clear();
        return all;
    }

    /** Position monde d'un point local de la machine (tourne avec l'état). */
    public Vec3 spot(float[] local) { return MachineSpots.toWorld(worldPosition, facing(), local); }

    // ---------------------------------------------------------------- client : particules d'ambiance
    public static void clientTick(Level level, BlockPos pos, BlockState state, MachineBlockEntity be) {
        Machine m = be.machine();
        // CLIENT_OPEN holds positions of machines whose panel is open as seen from this client; a
        // copy is stored since pos may be mutable.
        if (be.panelUser != null) HoloPanel.CLIENT_OPEN.add(pos.immutable());   // panneau ouvert vu du client
        else HoloPanel.CLIENT_OPEN.remove(pos);
        net.minecraft.util.RandomSource rnd = level.random;
        // Four chaud à l'arrêt : un peu de fumée
        if (m.heated() && be.heat > 300 && !be.working) {
            Vec3 c = be.spot(MachineSpots.SMOKE.get(m));
            if (rnd.nextFloat() < 0.12f) level.addParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE, c.x, c.y, c.z, 0, 0.05, 0);
        }
        if (!be.working || m == Machine.BLOWER) return; // soufflerie : pas de particules
        if (m == Machine.SOLAR_PANEL) return; // muet : il produit du courant, pas des particules
        // Progression avancée côté client entre deux synchronisations du serveur
        be.progress = Math.min(be.total(), be.progress + 1);
        if (m == Machine.QUENCH_TANK) { // vapeur
            Vec3 c = be.spot(MachineSpots.FIRE.get(m));
            if (rnd.nextFloat() < 0.3f) level.addParticle(ParticleTypes.CLOUD, c.x + (rnd.nextDouble() - 0.5) * 0.5, c.y, c.z + (rnd.nextDouble() - 0.5) * 0.5, 0, 0.04, 0);
        } else if (m == Machine.ELECTROLYZER) { // bulles + étincelles
            Vec3 c = be.spot(MachineSpots.FIRE.get(m));
            if (rnd.nextFloat() < 0.35f) level.addParticle(ParticleTypes.BUBBLE_POP, c.x + (rnd.nextDouble() - 0.5) * 0.8, c.y, c.z + (rnd.nextDouble() - 0.5) * 0.3, 0, 0.02, 0);
            if (rnd.nextFloat() < 0.04f) level.addParticle(ParticleTypes.ELECTRIC_SPARK, c.x, c.y + 0.6, c.z, 0, 0.05, 0);
        } else if (m.tailoring() || m.leatherworking()) { // machines de couture et de cuir
            Vec3 c = be.spot(MachineSpots.FIRE.get(m));
            double jx = (rnd.nextDouble() - 0.5) * 0.6, jz = (rnd.nextDouble() - 0.5) * 0.6;
            if (m == Machine.ARCANE_INFUSER && rnd.nextFloat() < 0.5f) // arabesques d'enchantement
                level.addParticle(ParticleTypes.ENCHANT, c.x + jx, c.y + 0.4, c.z + jz, -jx, -0.3, -jz);
            else if (m == Machine.TANNING_VAT && rnd.nextFloat() < 0.25f) // tanin qui bouillonne dans la cuve
                level.addParticle(ParticleTypes.BUBBLE_POP, c.x + jx, c.y, c.z + jz, 0, 0.02, 0);
            else if (m == Machine.DRYING_RACK && rnd.nextFloat() < 0.06f) // l'air chaud monte des peaux
                level.addParticle(ParticleTypes.SMOKE, c.x + jx, c.y, c.z + jz, 0, 0.02, 0);
            else if ((m == Machine.ELECTRIC_WEAVER || m == Machine.LAMINATION_PRESS) && rnd.nextFloat() < 0.04f) // étincelles électriques
                level.addParticle(ParticleTypes.ELECTRIC_SPARK, c.x, c.y + 0.3, c.z, 0, 0.05, 0);
        } else if (m == Machine.CRUSHER) {
            // Crusher particles show the first input stack, so nothing is drawn with empty input.
            ItemStack in = first(be.input);
            if (rnd.nextFloat() < 0.35f && !in.isEmpty()) {
                Vec3 c = be.spot(MachineSpots.CRUSH);
                level.addParticle(new ItemParticleOption(ParticleTypes.ITEM, in),
                    c.x + (rnd.nextDouble() - 0.5) * 0.6, c.y, c.z + (rnd.nextDouble() - 0.5) * 0.3, 0, 0.02, 0);
            }
        } else {
            // Fumée et flammes du foyer
            Vec3 c = be.spot(MachineSpots.SMOKE.get(m));
            // Default hearth: smoke on 25% of ticks, then crit sparks for the forge or flames and
            // lava for the others.
            if (rnd.nextFloat() < 0.25f) level.addParticle(ParticleTypes.LARGE_SMOKE, c.x, c.y, c.z, 0, 0.04, 0);
            Vec3 f = be.spot(MachineSpots.FIRE.get(m));
            if (m == Machine.FORGE) {
                if (rnd.nextFloat() < 0.3f) level.addParticle(ParticleTypes.CRIT, f.x + (rnd.nextDouble() - 0.5) * 0.3, f.y, f.z + (rnd.nextDouble() - 0.5) * 0.3, (rnd.nextDouble() - 0.5) * 0.1, 0.08, (rnd.nextDouble() - 0.5) * 0.1);
            } else {
                if (rnd.nextFloat() < 0.15f) level.addParticle(ParticleTypes.FLAME, f.x + (rnd.nextDouble() - 0.5) * 0.4, f.y, f.z, 0, 0.01, 0);
                if (rnd.nextFloat() < 0.05f) level.addParticle(ParticleTypes.LAVA, f.x, f.y, f.z, 0, 0, 0);
            }
        }
    }

    // ---------------------------------------------------------------- sync & géo
    private void changed() {
        setChanged();
        if (level != null && !level.isClientSide)
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Six-tick blend between clips; the clip name is built from the machine id and working
        // state, so each id needs idle and work clips.
        controllers.add(new AnimationController<>(this, "main", 6, state -> {
            String clip = "animation." + machine().id + (working ? ".work" : ".idle");
            return state.setAndContinue(RawAnimation.begin().thenLoop(clip));
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.loadAdditional(tag, reg);
        // loadAllItems only writes slots listed in the tag, and empty slots are not listed, so
        // without this reset a slot emptied on the server would keep its old stack on the client.
        for (SimpleContainer c : new SimpleContainer[]{input, fuelBox, output}) // repart sur cases vides, pas de fantômes
            for (int i = 0; i < c.getContainerSize(); i++) c.getItems().set(i, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag.getCompound("Input"), input.getItems(), reg);
        ContainerHelper.loadAllItems(tag.getCompound("FuelBox"), fuelBox.getItems(), reg);
        ContainerHelper.loadAllItems(tag.getCompound("Output"), output.getItems(), reg);
        queue.clear();
        // The queue is rebuilt from scratch; an order saved with a count of 0 would still load as
        // a line.
        for (Tag t : tag.getList("Queue", Tag.TAG_COMPOUND)) {
            CompoundTag o = (CompoundTag) t;
            queue.add(new Order(o.getString("Alloy"), o.getInt("Count")));
        }
        charges = tag.getInt("Charges");
        progress = tag.getInt("Progress");
        working = tag.getBoolean("Working");
        steamLinked = tag.getInt("SteamLinked");
        heat = tag.getFloat("Heat");
        heatTick = tag.getInt("HeatTick");
        blower = tag.getBoolean("Blower");
        total = tag.getInt("Total");
        energy = tag.getInt("Energy");
        genTick = tag.getInt("GenTick");
        water = tag.getBoolean("Water");
        // A missing Current compound reads as an empty stack.
        current = ItemStack.parseOptional(reg, tag.getCompound("Current"));
        status = tag.getString("Status");
        user = tag.hasUUID("User") ? tag.getUUID("User") : null;
        recipeSel = tag.getString("Recipe");
        note = tag.getString("Note");
        noteUntil = tag.getLong("NoteUntil");
        // The old panel holder and side are kept to compare with the loaded ones and stamp the
        // opening or closing time.
        boolean was = panelUser != null;
        int oldSide = panelSide;
        panelUser = tag.hasUUID("PanelUser") ? tag.getUUID("PanelUser") : null;
        panelSide = tag.getInt("PanelSide");
        if (tag.contains("PanelAt")) { // point regardé par le panneau 3D
            var l = tag.getList("PanelAt", Tag.TAG_DOUBLE);
            if (l.size() == 4) panelAt = new double[]{l.getDouble(0), l.getDouble(1), l.getDouble(2), l.getDouble(3)};
        }
        // A missing or zero count loads as 1.
        panelCount = Math.max(1, tag.getInt("PanelCount"));
        listPage = tag.getInt("ListPage");
        steamLinked = tag.getInt("SteamLinked");
        // Horodate l'ouverture et la fermeture du panneau pour son animation ; à la fermeture,
        // retient la face qui était ouverte.
        if (!was && panelUser != null) panelOpenedAt = Util.getMillis();
        if (was && panelUser == null) { panelClosedAt = Util.getMillis(); closedSide = oldSide; }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.saveAdditional(tag, reg);
        tag.put("Input", ContainerHelper.saveAllItems(new CompoundTag(), input.getItems(), reg));
        tag.put("FuelBox", ContainerHelper.saveAllItems(new CompoundTag(), fuelBox.getItems(), reg));
        tag.put("Output", ContainerHelper.saveAllItems(new CompoundTag(), output.getItems(), reg));
        ListTag q = new ListTag();
        for (Order o : queue) {
            CompoundTag t = new CompoundTag();
            t.putString("Alloy", o.alloy);
            t.putInt("Count", o.count);
            q.add(t);
        }
        tag.put("Queue", q);
        tag.putInt("Charges", charges);
        tag.putInt("Progress", progress);
        tag.putBoolean("Working", working);
        tag.putInt("SteamLinked", steamLinked);
        tag.putFloat("Heat", heat);
        tag.putInt("HeatTick", heatTick);
        tag.putBoolean("Blower", blower);
        tag.putInt("Total", total);
        tag.putInt("Energy", energy);
        tag.putInt("GenTick", genTick);
        tag.putBoolean("Water", water);
        if (!current.isEmpty()) tag.put("Current", current.save(reg));
        tag.putString("Status", status);
        if (user != null) tag.putUUID("User", user);
        if (!recipeSel.isEmpty()) tag.putString("Recipe", recipeSel);
        if (!note.isEmpty()) {
            tag.putString("Note", note);
            tag.putLong("NoteUntil", noteUntil);
        }
        // PanelSide is saved only while a panel is open and loads as 0 otherwise, matching
        // closePanel.
        if (panelUser != null) {
            tag.putUUID("PanelUser", panelUser);
            tag.putInt("PanelSide", panelSide);
        }
        // The stored 3D point is saved even with the panel closed, so reopening keeps its last
        // position.
        if (panelAt != null) {
            ListTag l = new ListTag();
            for (double d : panelAt) l.add(net.minecraft.nbt.DoubleTag.valueOf(d));
            tag.put("PanelAt", l);
        }
        tag.putInt("PanelCount", panelCount);
        if (listPage != 0) tag.putInt("ListPage", listPage);
        if (steamLinked != 0) tag.putInt("SteamLinked", steamLinked);
    }

    /**
     * The update tag is the complete save, so every changed() sends all containers, the queue and
     * the panel state to clients.
     */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider reg) { return saveWithoutMetadata(reg); }

    /**
     * The packet carries getUpdateTag, and the client applies it through loadAdditional.
     */
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
}
