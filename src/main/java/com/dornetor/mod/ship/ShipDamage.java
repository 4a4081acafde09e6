/*
 * Keeps a ship's damage state on the server (breaches, cracks, fires, hold water, sinking) and
 * mirrors it to tracking clients. Damage comes in through hit() for shots, ram() for collisions,
 * scriptedBreach() and fire aging. It goes out through held plank repairs, crew repairs, bucket
 * scoops and dousing. tick() runs each server tick: it advances repair jobs, checks beaching every
 * second, adds water from breaches, ages fires, starts sinking when the hold is full, and sends a
 * packet when state changed, at most every 5 ticks. Until analyze() finds an interior column, the
 * defaults apply: floor 0, deck 1, capacity 8, scale 1. State is saved through save()/load() and
 * rebuilt on clients by apply().
 */
package com.dornetor.mod.ship;

import com.dornetor.mod.network.ShipDamagePacket;
import com.dornetor.mod.server.map.MapPresence;
import com.dornetor.mod.sound.ModSounds;
import com.dornetor.mod.story.StoryNet;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.AbstractBannerBlock;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.ChainBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.FlowerPotBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.StainedGlassPaneBlock;
import net.minecraft.world.level.block.TorchBlock;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * <b>Intégrité : coque, cale, feu.</b>
 *
 * <p>Un tir perce l'enveloppe : à ou sous {@link #deckFloor}, c'est une brèche qui laisse
 * entrer l'eau ; au-dessus, une fissure. La cale se remplit, la vitesse chute, et une cale
 * pleine fait couler le navire. Les <b>planches</b> (clic droit maintenu) réparent brèches
 * et fissures ; le <b>seau</b> écope. Munition incendiaire : feu qui se propage, à éteindre.</p>
 *
 * <p>Découverte du plancher par colonne intérieure : le plancher le plus bas (2 blocs libres
 * au-dessus) → {@link #holdFloor()} ; le suivant s'il est à ≤ 4 blocs → {@link #deckFloor()}.</p>
 */
public final class ShipDamage {

    /**
     * Owning ship: its block map, hull marks, dry cells, tick counter and toWorld conversion are
     * read throughout, and breakPart removes entries from its block map.
     */
    private final ShipEntity ship;

    /** Brèches (enveloppe trouée, eau en entrée). Valeur = profondeur restante 1..3. */
    final Map<BlockPos, Integer> breaches = new HashMap<>();
    /** Fissures (enveloppe au-dessus de l'eau, réparables à la planche). Valeur = profondeur 1..3. */
    final Map<BlockPos, Integer> cracks = new HashMap<>();
    /** Incendies. Valeur = âge en ticks. */
    final Map<BlockPos, Integer> fires = new HashMap<>();
    /** Brèches à demi bouchées : débit d'entrée réduit de moitié. */
    final Set<BlockPos> shielded = new HashSet<>();
    /** Parties pulvérisées (cloisons, décor) — clients synchronisés. */
    final Set<BlockPos> broken = new HashSet<>();

    /**
     * Server-side water volume, in the same units as capacity; pour, the tick inflow and addWater
     * keep it at or below capacity, and water() turns it into a 0..1 fraction.
     */
    private float waterCells;
    /**
     * -1 means afloat; from 0 upward it counts the ticks since sinking began, and sinking() only
     * tests that it is non-negative.
     */
    private int sinkTicks = -1;
    /**
     * Wall-clock deadline in milliseconds (System.currentTimeMillis) at which the sink ends; 0
     * means no deadline is set yet, which sinkTick repairs.
     */
    private long sinkEndAt;
    /**
     * Set by every state change; tick sends a packet only when this is set and at least 5 ticks
     * have passed since lastSync.
     */
    private boolean dirty;
    /**
     * ship.tickCount at the last broadcast, used for the 5-tick throttle in tick.
     */
    private int lastSync;
    /**
     * Fill fraction received in the last packet; water() returns it on the client, where
     * waterCells is never updated.
     */
    private float clientWater;

    /**
     * Plancher de carène (fond de la cale) et niveau du pont.
     * Une brèche à ou sous {@code deckFloor} fait entrer l'eau.
     */
    int holdFloor = 0;
    /**
     * Defaults apply only until analyze() sees at least one interior column.
     */
    int deckFloor = 1;
    /**
     * Denominator of the fill fraction. It stays 8 while analyze finds no interior column; once
     * one is found, analyze ends by setting it to 100, so hold size does not change how much water
     * fills it.
     */
    private float capacity = 8F;
    /** Échelle du navire (racine du nombre de colonnes intérieures / 30, bornée 1..3). */
    private float scale = 1F;
    /**
     * Packed (x, z) keys mirroring the interior list, so interiorCol can answer in constant time
     * instead of scanning the list.
     */
    private final Set<Long> interiorSet = new HashSet<>();

    /** Positions intérieures (monde relatif) — pour répandre l'eau / les flaques. */
    final List<long[]> interior = new ArrayList<>();
    /**
     * Incremented by repairTick each time a held plank repair completes a step.
     */
    public int playerRepairs;
    public int playerScoops;

    /**
     * Built by the ship with a back reference; every method reads the ship's current block map
     * rather than a copy.
     */
    ShipDamage(ShipEntity ship) {
        this.ship = ship;
    }

    /** Part maximale de la cale que l'eau peut remplir (0..1). */
    public float waterCap = 1F;
    /** Multiplicateur du débit d'entrée des brèches. */
    public float inflow = 1F;

    // ---- Accesseurs ----------------------------------------------------------------------

    public float water() {
        // Example on the server: waterCells 50 with capacity 100 gives 0.5; the clamp keeps the
        // result within 0..1 even if capacity were smaller than the stored water.
        return ship.level().isClientSide ? clientWater : Mth.clamp(waterCells / capacity, 0F, 1F);
    }

    /**
     * Also true on clients, where apply() sets sinkTicks from the packet flag.
     */
    public boolean sinking() {
        return sinkTicks >= 0;
    }

    /**
     * Returns the live map itself, so callers that modify it change the damage state without
     * marking it dirty.
     */
    public Map<BlockPos, Integer> breaches() {
        return breaches;
    }

    public Map<BlockPos, Integer> cracks() {
        return cracks;
    }

    public Map<BlockPos, Integer> fires() {
        return fires;
    }

    public int holdFloor() {
        return holdFloor;
    }

    public int deckFloor() {
        return deckFloor;
    }

    public List<long[]> interior() {
        return interior;
    }

    public float scale() {
        return scale;
    }

    /**
     * Reflects only the most recent analyze() call; before any, every column answers false.
     */
    public boolean interiorCol(int x, int z) {
        return interiorSet.contains(col(x, z));
    }

    /** Vitesse réduite si la cale est pleine (caisse gorgée qui traîne). */
    public float speedFactor() {
        // Linear in the fill fraction: an empty hold gives 1, half full gives 0.725, a full hold
        // 0.45.
        return 1F - 0.55F * water();
    }

    /** Enfoncement du navire selon le remplissage de la cale. */
    public float settle() {
        // Scales with the deck height: deckFloor 3 and a half-full hold give 0.5 × 4 = 2.0.
        return water() * (deckFloor + 1F);
    }

    /** Une brèche à ou sous le pont laisse-t-elle entrer l'eau ? */
    public boolean leaking() {
        // Stops at the first breach found at or below the deck; cracks are never counted.
        for (BlockPos p : breaches.keySet()) {
            if (p.getY() <= deckFloor) {
                return true;
            }
        }
        return false;
    }

    // ---- Découverte de la carène ---------------------------------------------------------

    /**
     * Repère les colonnes intérieures (voisines sur les quatre côtés) et en déduit
     * les planchers de cale et de pont, la capacité et l'échelle.
     */
    void analyze(Map<BlockPos, BlockState> blocks) {
        // Groups every block height under its packed (x, z) column key, so each column's vertical
        // profile can be examined in one pass.
        Map<Long, List<Integer>> cols = new HashMap<>();
        for (BlockPos p : blocks.keySet()) {
            cols.computeIfAbsent(col(p.getX(), p.getZ()), k -> new ArrayList<>()).add(p.getY());
        }

        List<Integer> holds = new ArrayList<>();
        List<Integer> decks = new ArrayList<>();
        interior.clear();

        // Only columns surrounded on all four horizontal sides count as interior; edge columns of
        // the hull are skipped.
        for (var e : cols.entrySet()) {
            // Reverses col(): the high 32 bits give x, and casting the long to int keeps the low
            // 32 bits as z, sign included.
            int x = (int) (e.getKey() >> 32), z = (int) (long) e.getKey();
            boolean inner = cols.containsKey(col(x + 1, z)) && cols.containsKey(col(x - 1, z))
                    && cols.containsKey(col(x, z + 1)) && cols.containsKey(col(x, z - 1));
            if (!inner) {
                continue;
            }
            // A floor is a height with no block at y+1 and y+2. Example: heights {0,1,4,5} give
            // floors 1 and 5, because 1 and 4 have blocks directly above them; 5 is 4 above 1, so
            // the deck becomes 5.
            Set<Integer> ys = new HashSet<>(e.getValue());
            List<Integer> floors = new ArrayList<>();
            for (int y : ys) {
                if (!ys.contains(y + 1) && !ys.contains(y + 2)) {
                    floors.add(y);
                }
            }
            // A column with no two-block gap anywhere adds nothing to the floor lists or the
            // interior.
            if (floors.isEmpty()) {
                continue;
            }
            // Ascending order, so index 0 is the lowest floor of the column, taken as the hold
            // floor.
            floors.sort(null);
            holds.add(floors.get(0));
            // Pont = deuxième plancher s'il est proche (≤ 4), sinon le fond.
            decks.add(floors.size() > 1 && floors.get(1) - floors.get(0) <= 4 ? floors.get(1) : floors.get(0));
            interior.add(new long[]{x, z});
        }
        // With no interior column, the floors, capacity, scale and interiorSet keep their previous
        // values, while the interior list has already been emptied.
        if (holds.isEmpty()) {
            return;
        }
        // Both lists are sorted and the element at size/2 is taken: the median, or the upper
        // middle value for even counts, e.g. [0,0,1,2] gives 1. This keeps odd columns such as a
        // raised cabin from shifting the floors.
        holds.sort(null);
        decks.sort(null);
        holdFloor = holds.get(holds.size() / 2);
        deckFloor = decks.get(decks.size() / 2);
        // Capacité = volume de la cale (colonnes × profondeur) ×0.9.
        int depth = Math.max(1, deckFloor - holdFloor);
        capacity = Math.max(8F, interior.size() * depth * 0.9F);
        // Cellules sèches connues : le fond de cale et la capacité se calent dessus.
        if (!ship.dryCells().isEmpty()) {
            int low = Integer.MAX_VALUE;
            int in = 0;
            for (BlockPos c : ship.dryCells()) {
                low = Math.min(low, c.getY());
            }
            for (BlockPos c : ship.dryCells()) {
                if (c.getY() < low + 3) {
                    in++;
                }
            }
            holdFloor = low - 1;
            capacity = Math.max(8F, in * 0.9F);
        }
        // Capacité fixe : la cale se remplit sur quelques brèches, quelle que soit la taille.
        capacity = 100F;
        // Square root of interior columns over 30, clamped to 1..3: 30 columns give 1, 120 give 2,
        // 270 or more give 3. The tick inflow and scoop() divide by it.
        scale = Mth.clamp((float) Math.sqrt(interior.size() / 30F), 1F, 3F);
        // Rebuilt after the list so the lookup set never holds columns from an earlier analysis.
        interiorSet.clear();
        for (long[] c : interior) {
            interiorSet.add(col((int) c[0], (int) c[1]));
        }
    }

    /**
     * x goes in the high 32 bits; z is masked to its low 32 bits so a negative z does not
     * sign-extend over x. Example: col(1, -1) is 0x00000001FFFFFFFF.
     */
    private static long col(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    // ---- Tir -----------------------------------------------------------------------------

    /** Munition : normale / incendiaire / empoisonnée. */
    public enum Ammo {
        /**
         * NORMAL cracks or breaches, FIRE starts a fire (and cracks above the waterline), POISON
         * mostly cracks and sometimes breaches.
         */
        NORMAL, FIRE, POISON
    }


    /**
     * Le projectile touche la coque : fissure, brèche (sous la ligne de flottaison) ou feu.
     */
    public BlockPos hit(Vec3 at, Ammo ammo) {
        // Only on the server and only while afloat; null tells the caller nothing was struck.
        if (!(ship.level() instanceof ServerLevel sl) || sinking()) {
            return null;
        }
        BlockPos best = null;
        // The impact point is compared directly with block coordinates, so it is in ship-local
        // space. Only the 3×3×3 neighbourhood is searched, and the start distance of 9 (squared)
        // keeps only blocks within 3 of the point.
        double bd = 9.0;
        int bx = Mth.floor(at.x + 0.5), by = Mth.floor(at.y), bz = Mth.floor(at.z + 0.5);
        for (int dx = -1; dx <= 1; dx++)
            for (int dy = -1; dy <= 1; dy++)
                for (int dz = -1; dz <= 1; dz++) {
                    BlockPos p = new BlockPos(bx + dx, by + dy, bz + dz);
                    if (!ship.blocks.containsKey(p)) {
                        continue;
                    }
                    // Vise le centre du bloc (à mi-hauteur) et garde l'impact proche du point.
                    double d = new Vec3(p.getX(), p.getY() + 0.5, p.getZ()).distanceToSqr(at);
                    if (d < bd) {
                        bd = d;
                        best = p;
                    }
                }
        // No ship block near the impact: nothing is damaged and no effects play.
        if (best == null) {
            return null;
        }
        // Quartier : le navire est décorum, pas de dégâts.
        if (MapPresence.inQuartier(ship)) {
            return best;
        }

        // Pièce mobile / décor fragile : pulvérisé sans percer la coque.
        BlockState hitState = ship.blocks.get(best);
        // Classification decides whether the block is hull, a panel that lets the shot through, or
        // decor that simply shatters.
        Guard guard = guard(hitState);
        // Decor is removed from the ship and never leads to a breach or crack.
        if (guard == Guard.DECOR) {
            breakPart(sl, best);
            dirty = true;
            return best;
        }
        boolean through = false;
        // A panel shatters and the shot continues one block inward. When a block is there, the
        // damage lands on it with through set; when not, the panel is the only loss.
        if (guard == Guard.PANEL) {
            breakPart(sl, best);
            BlockPos behind = inward(best);
            if (ship.blocks.containsKey(behind)) {
                best = behind;            // le projectile file vers la coque derrière
                through = true;
            } else {
                dirty = true;
                return best;              // trappe dans le vide : rien derrière
            }
        }

        // Un navire à coque désignée est percé au bloc-coque le plus proche ; sinon
        // on retombe sur le plancher sous la ligne de flottaison.
        boolean hullOnly = false;
        boolean marked = false;
        // Ships with designated hull blocks always take the damage on the nearest marked block
        // within 8 (squared 64) of the impact. With none in reach, only particles and a thud play
        // and the struck block is returned undamaged.
        if (hasHull()) {
            BlockPos h = nearestHull(at, 8);
            if (h == null) {
                // aucun bloc-coque à portée : impact visible, sans dégât
                Vec3 w0 = ship.toWorld(best.getX(), best.getY() + 0.5, best.getZ());
                sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ship.blocks.get(best)),
                        w0.x, w0.y, w0.z, 16, 0.3, 0.3, 0.3, 0.15);
                sl.playSound(null, w0.x, w0.y, w0.z, SoundEvents.ZOMBIE_ATTACK_WOODEN_DOOR,
                        SoundSource.BLOCKS, 1f, 0.8f);
                return best;
            }
            best = h;
            marked = true;
        }
        // Decides breach versus crack: a marked hull block always counts as below the waterline,
        // any other block only when it is at or below deckFloor.
        boolean low = marked || (!hullOnly && best.getY() <= deckFloor);
        // Bloc réellement touché, avant tout report sur un jumeau.
        BlockPos hitBlock = best;
        // Every merge adds to an existing depth and caps it at 3, so repeated hits on a depth-3
        // cell change nothing.
        switch (ammo) {
            case NORMAL -> {
                if (!low) {
                    // Enveloppe au-dessus de l'eau : fissure, jamais d'entrée d'eau.
                    cracks.merge(best, 1, (a, b) -> Math.min(3, a + b));
                } else if (through && !breaches.containsKey(best)) {
                    breaches.put(best, 1);
                    shielded.add(best.immutable());
                } else {
                    // Any further hit deepens the breach (1 → 2 → 3) and removes the half shield,
                    // so the hole flows at full rate.
                    breaches.merge(best, 1, (a, b) -> Math.min(3, a + b));
                    shielded.remove(best);
                }
            }
            case FIRE -> {
                // The fire is placed at the top of the struck column, at most 6 blocks up;
                // putIfAbsent keeps the age of a fire already burning there. Incendiary shots
                // never open a breach directly, but fireTick later turns a fire into one.
                fires.putIfAbsent(top(best), 0);
                if (!low) {
                    cracks.merge(best, 1, (a, b) -> Math.min(3, a + b));
                }
            }
            // Poison : fêlure le plus souvent, parfois brèche sous la flottaison
            case POISON -> {
                // Poison opens a breach with 35% chance, and only on a low cell not reached
                // through a panel; otherwise it deepens a crack.
                if (low && !through && sl.random.nextFloat() < 0.35f) {
                    breaches.merge(best, 1, (a, b) -> Math.min(3, a + b));
                } else {
                    cracks.merge(best, 1, (a, b) -> Math.min(3, a + b));
                }
            }
        }
        // Brèche : on troue aussi la paroi jumelle.
        if (breaches.containsKey(hitBlock)) {
            twinBreach(hitBlock);
        }

        // Traces — explosion, gravats de la coque, impact.
        Vec3 w = ship.toWorld(best.getX(), best.getY() + 0.5, best.getZ());
        sl.sendParticles(ParticleTypes.EXPLOSION, w.x, w.y, w.z, 1, 0, 0, 0, 0);
        sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ship.blocks.get(best)),
                w.x, w.y, w.z, 30, 0.4, 0.4, 0.4, 0.2);
        sl.playSound(null, w.x, w.y, w.z, SoundEvents.ZOMBIE_BREAK_WOODEN_DOOR,
                SoundSource.BLOCKS, 1.4f, 0.7f);
        // Coque qui craque : plus fort et plus grave dès que percée
        boolean holed = breaches.containsKey(best);
        sl.playSound(null, w.x, w.y, w.z, SoundEvents.WOOD_BREAK,
                SoundSource.BLOCKS, holed ? 2.2f : 1.4f, holed ? 0.5f : 0.7f);
        sl.playSound(null, w.x, w.y, w.z, SoundEvents.ZOMBIE_ATTACK_WOODEN_DOOR,
                SoundSource.BLOCKS, holed ? 1.6f : 1.0f, holed ? 0.55f : 0.75f);
        // L'eau qui entre : éclaboussure
        if (low && ammo != Ammo.FIRE && breaches.containsKey(best)) {
            sl.playSound(null, w.x, w.y, w.z, SoundEvents.GENERIC_SPLASH,
                    SoundSource.BLOCKS, 1.2f, 0.8f);
        }
        dirty = true;
        return best;
    }

    /**
     * NONE is hull, PANEL is a piece the shot passes through, DECOR shatters with no hull damage.
     */
    private enum Guard { NONE, PANEL, DECOR }

    /** Le navire a-t-il des blocs-coque désignés ? */
    private boolean hasHull() {
        return !ship.hullMarks.isEmpty();
    }

    /** Bloc-coque le plus proche de l'impact, dans un rayon — ou null. */
    private BlockPos nearestHull(Vec3 at, double max) {
        // Starts from the squared radius, so nothing farther than max is accepted. Marks whose
        // block has been removed are skipped, and ties keep the first mark met in iteration.
        BlockPos best = null;
        double bd = max * max;
        for (BlockPos p : ship.hullMarks) {
            if (!ship.blocks.containsKey(p)) {
                continue;
            }
            double d = new Vec3(p.getX(), p.getY() + 0.5, p.getZ()).distanceToSqr(at);
            if (d < bd) {
                bd = d;
                best = p;
            }
        }
        return best;
    }

    /** Classe un bloc touché : pièce mobile (PANEL), décor fragile (DECOR) ou coque (NONE). */
    private static Guard guard(BlockState s) {
        // An unknown state is treated as hull.
        if (s == null) {
            return Guard.NONE;
        }
        var b = s.getBlock();
        var id = BuiltInRegistries.BLOCK.getKey(b);
        // Checked first, so a block whose id path starts with "ship_" is always hull, even if its
        // name also matches a panel or glass rule below.
        if (id.getPath().startsWith("ship_")) {
            return Guard.NONE;
        }
        // Pièce mobile : se brise sans percer la coque.
        if (id.getPath().endsWith("_panel") || b instanceof TrapDoorBlock) {
            return Guard.PANEL;
        }
        // Décor fragile : jamais de brèche, mais pulvérisé par un tir exact.
        if (b instanceof FenceBlock || b instanceof WallBlock || b instanceof FenceGateBlock
                || b instanceof LanternBlock
                || b instanceof IronBarsBlock || b instanceof ChainBlock || b instanceof TorchBlock
                || b instanceof FlowerPotBlock
                || b instanceof AbstractBannerBlock || b instanceof ButtonBlock
                || b instanceof SignBlock || b instanceof CarpetBlock || b instanceof CandleBlock
                || b instanceof TransparentBlock || b instanceof StainedGlassPaneBlock
                || id.getPath().contains("window") || id.getPath().contains("glass")) {
            return Guard.DECOR;
        }
        return Guard.NONE;
    }

    /**
     * Perce aussi le bloc jumeau de la paroi (intérieur, sinon extérieur) avec
     * la même profondeur que la brèche {@code b}.
     */
    private void twinBreach(BlockPos b) {
        // Prefers the inner twin and falls back to the outer one. The twin gets the same depth via
        // put, overwriting any depth it had, and copies the shield state so both walls flow alike.
        BlockPos t = innerTwin(b);
        if (t == null) {
            t = outerOf(b);
        }
        if (t == null) {
            return;
        }
        breaches.put(t, breaches.get(b));
        // Le jumeau d'une brèche à demi bouchée l'est aussi.
        if (shielded.contains(b)) {
            shielded.add(t);
        } else {
            shielded.remove(t);
        }
    }

    /** Jumeau extérieur du bloc intérieur {@code p} (un cran vers l'extérieur), ou null. */
    BlockPos outerOf(BlockPos p) {
        // Valid only when the block one step outward exists and nothing lies beyond it, so out is
        // the outermost layer of a two-block wall. At x = 0 and z = 0 the step is zero and null is
        // returned. Non-hull states such as decor are refused.
        BlockPos out = outward(p);
        if (out.equals(p) || !ship.blocks.containsKey(out)
                || ship.blocks.containsKey(outward(out))) {
            return null; // pas une paroi double, ou pas le bord
        }
        BlockState s = ship.blocks.get(out);
        return (s != null && !s.isAir() && guard(s) == Guard.NONE) ? out : null;
    }

    /** Cran vers l'extérieur : sur l'axe x si x ≠ 0, sinon sur l'axe z. */
    private static BlockPos outward(BlockPos p) {
        // Moves one block away from the local origin along x whenever x is non-zero, otherwise
        // along z: (3,1,-2) gives (4,1,-2), (0,1,-2) gives (0,1,-3).
        if (p.getX() != 0) {
            return p.offset(Integer.signum(p.getX()), 0, 0);
        }
        return p.offset(0, 0, Integer.signum(p.getZ()));
    }

    /** Jumeau intérieur de la cloison extérieure {@code p}, ou null. */
    BlockPos innerTwin(BlockPos p) {
        // Requires a block one step inward and no block beyond it, so walls thicker than two
        // blocks have no twin. At the origin column the step is zero and null is returned.
        BlockPos in = inward(p);
        if (in.equals(p) || !ship.blocks.containsKey(in) || ship.blocks.containsKey(inward(in))) {
            return null; // pas une paroi double
        }
        BlockState s = ship.blocks.get(in);
        return (s != null && !s.isAir()) ? in : null;
    }

    /** Brèche extérieure dont {@code p} est le jumeau intérieur, ou null. */
    BlockPos outerTwin(BlockPos p) {
        // Inverse of innerTwin: returns the outer neighbour only if it is itself a breach whose
        // inner twin is p. tick() uses this to count a double-wall breach once.
        BlockPos out = p.getX() != 0 ? p.offset(Integer.signum(p.getX()), 0, 0)
                : p.offset(0, 0, Integer.signum(p.getZ()));
        return (breaches.containsKey(out) && p.equals(innerTwin(out))) ? out : null;
    }

    /**
     * Mirror of outward: one block toward the local origin along x when x is non-zero, otherwise
     * along z.
     */
    private static BlockPos inward(BlockPos p) {
        if (p.getX() != 0) {
            return p.offset(-Integer.signum(p.getX()), 0, 0);
        }
        return p.offset(0, 0, -Integer.signum(p.getZ()));
    }

    /** Pulvérise une partie (retirée du build, enregistrée pour les clients). */
    private void breakPart(ServerLevel sl, BlockPos p) {
        // Nothing happens if the block is already gone. Otherwise all damage at that spot is
        // dropped, and the position is remembered in broken so every later packet tells clients to
        // remove it too.
        BlockState st = ship.blocks.remove(p);
        if (st == null) {
            return;
        }
        broken.add(p.immutable());
        breaches.remove(p);
        cracks.remove(p);
        fires.remove(p);
        shielded.remove(p);
        Vec3 w = ship.toWorld(p.getX(), p.getY() + 0.5, p.getZ());
        sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, st), w.x, w.y, w.z,
                24, 0.3, 0.3, 0.3, 0.15);
        sl.playSound(null, w.x, w.y, w.z, st.getSoundType().getBreakSound(), SoundSource.BLOCKS, 1.2f, 0.8f);
    }

    /**
     * Climbs while the block above belongs to the ship, at most 6 steps, so a fire lands on the
     * highest surface of a short column.
     */
    private BlockPos top(BlockPos p) {
        BlockPos q = p;
        for (int i = 0; i < 6 && ship.blocks.containsKey(q.above()); i++) {
            q = q.above();
        }
        return q;
    }

    /** Cellule de dommage à portée de main du joueur (impact visé, voisin, ou le plus proche). */
    private BlockPos near(Map<BlockPos, Integer> m, BlockPos o) {
        // Tries three ways in turn: the exact cell, then the first entry within Manhattan distance
        // 1 in map iteration order, then the entry nearest by squared distance among those within
        // Manhattan distance 2. Beyond that it returns null.
        if (m.containsKey(o)) {
            return o;
        }
        for (BlockPos p : m.keySet()) {
            if (p.distManhattan(o) <= 1) {
                return p;
            }
        }
        // Tolérance « visée » : jusqu'à 2 de distance, on prend la plus proche.
        BlockPos best = null;
        for (BlockPos p : m.keySet()) {
            if (p.distManhattan(o) <= 2 && (best == null || p.distSqr(o) < best.distSqr(o))) {
                best = p;
            }
        }
        return best;
    }

    // ---- Réparation à la planche — progressive, annulée si le joueur lâche ----------------

    /** Réparation en cours : la planche se maintient au clic droit. */
    private static final class Job {
        /**
         * b is the damaged cell, breach selects which map it lives in, progress counts held ticks
         * toward REPAIR_TICKS, last is the tickCount of the last click or hold, and paused records
         * that the pause notice was already sent.
         */
        final BlockPos b;
        final boolean breach;
        int progress;
        int last;
        boolean paused;
        Job(BlockPos b, boolean breach, int progress, int now) {
            this.b = b; this.breach = breach; this.progress = progress; this.last = now;
        }
    }

    /**
     * At most one job per player, keyed by UUID; repairTick removes it on completion or
     * abandonment.
     */
    private final Map<UUID, Job> jobs = new HashMap<>();
    /** Progression restée entre deux coups de planche (par position, éphémère). */
    private final Map<BlockPos, Integer> partial = new HashMap<>();

    /**
     * 40 held ticks, about two seconds, remove one depth level from a breach or crack.
     */
    private static final int REPAIR_TICKS = 40;
    /** Au-delà, un relâchement met la réparation en PAUSE — pas d'annulation. */
    private static final int HOLD_GAP = 8;
    /** Lâché plus longtemps : le chantier est abandonné. */
    private static final int HOLD_DROP = 100;

    /** Eau retirée par un seau (avant division par l'échelle). */
    public static final float BUCKET = 3F;

    /** Clic-droit à la planche : démarre / entretient la réparation (maintien requis). */
    boolean repair(ServerPlayer p, BlockPos o) {
        // Cible la plus proche : brèches d'abord, puis fissures
        BlockPos target = null; boolean isBreach = false;
        // Breaches are searched first, so a breach within reach wins even over a crack at the
        // exact aimed cell.
        for (var m : List.of(breaches, cracks)) {
            BlockPos b = near(m, o);
            if (b != null) { target = b.immutable(); isBreach = (m == breaches); break; }
        }
        Job cur = jobs.get(p.getUUID());
        // Déjà occupé sur la même cellule (Manhattan ≤ 1) ou pas de cible neuve : maintien.
        if (cur != null && (target == null || cur.b.distManhattan(target) <= 1)) {
            cur.last = ship.tickCount;
            return true;
        }
        if (target == null) {
            return false;
        }
        // Switching to another target stores the old job's progress so it can be resumed later.
        if (cur != null) {
            partial.put(cur.b, cur.progress);
        }
        // Reprise (même ou autre cible) : on conserve l'avancement accumulé
        int done = Math.min(REPAIR_TICKS - 1, partial.getOrDefault(target, 0));
        partial.remove(target);
        jobs.put(p.getUUID(), new Job(target, isBreach, done, ship.tickCount));
        Vec3 w = ship.toWorld(target.getX(), target.getY() + 0.5, target.getZ());
        ((ServerLevel) ship.level()).playSound(null, w.x, w.y, w.z, ModSounds.SHIP_REPAIR,
                SoundSource.BLOCKS, 1f, 1f);
        // Sends the current depth of the target and the progress already done, so the client bar
        // starts from the right spot.
        repairUi(p, "start", (isBreach ? breaches : cracks).get(target), done);
        return true;
    }

    /** Garde la main posée : appelé si le joueur tient déjà le clic sans re-cliquer. */
    public void holdRepair(ServerPlayer p) {
        // Only refreshes the timestamp; without an active job it does nothing.
        Job cur = jobs.get(p.getUUID());
        if (cur != null) {
            cur.last = ship.tickCount;
        }
    }

    /**
     * JSON with state s, duration d (always 40), progress p, remaining depth left and the entity
     * id, sent on the "ship.repair" StoryNet channel.
     */
    private void repairUi(ServerPlayer p, String state, int left, int done) {
        var o = new JsonObject();
        o.addProperty("s", state);
        o.addProperty("d", REPAIR_TICKS);
        o.addProperty("p", done);
        o.addProperty("left", left);
        o.addProperty("id", ship.getId());
        StoryNet.send(p, "ship.repair", o.toString());
    }

    /** Chaque tick serveur : un coup de rabot par job si le joueur est là, sinon annulé. */
    private void repairTick(ServerLevel sl) {
        // Every 100 ticks, saved progress for cells that no longer carry a breach or crack is
        // discarded.
        if (ship.tickCount % 100 == 0) {
            partial.keySet().removeIf(b -> !breaches.containsKey(b) && !cracks.containsKey(b));
        }
        if (jobs.isEmpty()) {
            return;
        }
        var it = jobs.entrySet().iterator();
        while (it.hasNext()) {
            var en = it.next();
            Job j = en.getValue();
            var pl = sl.getPlayerByUUID(en.getKey());
            var m = j.breach ? breaches : cracks;
            Vec3 w = ship.toWorld(j.b.getX(), j.b.getY() + 0.5, j.b.getZ());
            boolean gone = !m.containsKey(j.b);
            // The job ends when the player is gone or not a ServerPlayer, the damage vanished, the
            // player is more than 6 blocks away (squared 36), is not holding planks, or has not
            // held for over 100 ticks. Progress is kept for a later resume.
            if (!(pl instanceof ServerPlayer p) || gone || p.distanceToSqr(w) > 36
                    || !p.getMainHandItem().is(ItemTags.PLANKS)
                    || ship.tickCount - j.last > HOLD_DROP) {
                // Planche lâchée assez longtemps / joueur parti : l'avancement reste, le chantier s'efface
                if (!gone) {
                    partial.put(j.b, j.progress);
                }
                if (pl instanceof ServerPlayer p2) {
                    repairUi(p2, "stop", m.getOrDefault(j.b, 0), j.progress);
                }
                it.remove();
                continue;
            }
            // After 9 to 100 ticks without a hold the job pauses without losing progress; the
            // notice is sent only once per pause.
            if (ship.tickCount - j.last > HOLD_GAP) {
                // Relâchement court : pause en attendant la reprise.
                if (!j.paused) {
                    j.paused = true;
                    repairUi(p, "pause", m.get(j.b), j.progress);
                    p.displayClientMessage(Component.literal(
                            "Maintiens le clic droit pour réparer").withStyle(ChatFormatting.GOLD), true);
                }
                continue;
            }
            // The first held tick after a pause restarts the client bar before progress resumes.
            if (j.paused) {
                j.paused = false;
                repairUi(p, "start", m.get(j.b), j.progress);
            }
            // One unit per held tick, so a fresh repair needs 40 consecutive held ticks.
            j.progress++;
            if (j.progress >= REPAIR_TICKS) {
                it.remove();
                // The new depth is taken from the job cell and written to both walls: depth 2
                // leaves both at 1, depth 1 removes both and their half shields.
                int left = m.get(j.b) - 1;
                // Répare aussi le jumeau (brèche à double paroi).
                BlockPos twin = j.breach
                        ? (innerTwin(j.b) != null && breaches.containsKey(innerTwin(j.b))
                            ? innerTwin(j.b) : outerTwin(j.b))
                        : null;
                for (BlockPos b : (twin == null ? List.of(j.b) : List.of(j.b, twin))) {
                    partial.remove(b);
                    if (!m.containsKey(b)) {
                        continue;
                    }
                    if (left <= 0) {
                        m.remove(b);
                        if (j.breach) {
                            shielded.remove(b);
                        }
                    } else {
                        m.put(b, left);
                    }
                }
                // One plank is consumed per completed step, except in creative mode (instabuild).
                if (!p.getAbilities().instabuild) {
                    p.getMainHandItem().shrink(1);
                }
                sl.playSound(null, w.x, w.y, w.z, ModSounds.SHIP_REPAIR,
                        SoundSource.BLOCKS, 1.1f, 1.15f);
                sl.playSound(null, w.x, w.y, w.z, SoundEvents.WOOD_PLACE, SoundSource.BLOCKS, 0.7f, 0.8f);
                sl.sendParticles(ParticleTypes.HAPPY_VILLAGER, w.x, w.y, w.z, 6, 0.3, 0.3, 0.3, 0);
                repairUi(p, "done", Math.max(0, left), REPAIR_TICKS);
                playerRepairs++;
                dirty = true;
            } else if (j.progress % 10 == 0) {
                sl.playSound(null, w.x, w.y, w.z, ModSounds.SHIP_REPAIR,
                        SoundSource.BLOCKS, 0.9f, 0.9f + sl.random.nextFloat() * 0.2f);
                sl.playSound(null, w.x, w.y, w.z, SoundEvents.WOOD_HIT, SoundSource.BLOCKS, 0.7f,
                        0.75f + sl.random.nextFloat() * 0.1f);
                sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ship.blocks.get(j.b)),
                        w.x, w.y, w.z, 6, 0.25, 0.25, 0.25, 0.05);
                p.swing(InteractionHand.MAIN_HAND, true);
            }
        }
    }

    /** Planche de l'équipage : répare d'un cran la brèche (sinon la fissure) la plus basse. Null si rien. */
    public BlockPos crewRepair() {
        // Breaches come first; within a map the lowest cell wins, ties going to the first found.
        // One call removes one depth level at once, with the same twin handling as a player repair
        // and no plank.
        for (var m : List.of(breaches, cracks)) {
            BlockPos b = null;
            for (BlockPos p : m.keySet()) {
                if (b == null || p.getY() < b.getY()) {
                    b = p;
                }
            }
            if (b == null) {
                continue;
            }
            int left = m.get(b) - 1;
            BlockPos twin = (m == breaches)
                    ? (innerTwin(b) != null && breaches.containsKey(innerTwin(b))
                        ? innerTwin(b) : outerTwin(b))
                    : null;
            for (BlockPos x : (twin == null ? List.of(b) : List.of(b, twin))) {
                if (!m.containsKey(x)) {
                    continue;
                }
                if (left <= 0) {
                    m.remove(x);
                    if (m == breaches) {
                        shielded.remove(x);
                    }
                } else {
                    m.put(x, left);
                }
            }
            dirty = true;
            return b.immutable();
        }
        return null;
    }

    /** Écope un seau pour l'équipage : vrai si de l'eau a été retirée. */
    public boolean crewBail() {
        // True only if scoop() removed water, i.e. the hold was not empty and the ship is not
        // sinking.
        return scoop() > 0;
    }

    /** Écope d'un seau, divisée par l'échelle : un grand navire se vide plus lentement. */
    float scoop() {
        // Holds under 0.01 and sinking ships give nothing. Each bucket takes BUCKET divided by
        // scale: scale 1.5 removes 2 units, or whatever is left if less.
        if (waterCells <= 0.01f || sinking()) {
            return 0;
        }
        float a = Math.min(waterCells, BUCKET / scale);
        waterCells -= a;
        dirty = true;
        return a;
    }

    /** Verse de l'eau dans la cale. */
    void pour(float a) {
        // Ignores zero or negative amounts and sinking ships; the result is capped at full
        // capacity, not at the waterCap share, so tick() can start sinking next tick.
        if (a <= 0 || sinking()) {
            return;
        }
        waterCells = Math.min(capacity, waterCells + a);
        dirty = true;
    }

    /** Éteint les foyers autour du point visé (et juste au-dessus). */
    boolean douse(BlockPos o) {
        // Iterates over a copy of the keys so removing fires inside the loop is allowed. Fires
        // within Manhattan distance 1 of the aimed block or of the block above it are put out.
        boolean any = false;
        for (BlockPos b : new ArrayList<>(fires.keySet())) {
            if (b.distManhattan(o) <= 1 || b.distManhattan(o.above()) <= 1) {
                fires.remove(b);
                any = true;
            }
        }
        if (any) {
            dirty = true;
        }
        return any;
    }

    /** Dernier choc enregistré (anti-spam : un seul choc par 1.5 s). */
    private int lastRam = -100;
    /** Navire échoué : l'eau ne monte plus. */
    private boolean beached;

    /**
     * Le navire a heurté quelque chose. Dégâts gradués selon la force :
     * faible → craquement + gravats ; plus fort → brèche (ou fissure hors coque) ;
     * très fort → brèche large + brèches voisines. Quartier : intact.
     */
    void ram(BlockPos contact, float force) {
        // Server only, and a sinking ship ignores further collisions.
        if (!(ship.level() instanceof ServerLevel sl) || sinking()) {
            return;
        }
        // 30 ticks, 1.5 seconds, between counted collisions; hits in between do nothing at all.
        if (ship.tickCount - lastRam < 30) {
            return; // 1.5 s d'entracte
        }
        lastRam = ship.tickCount;
        // Force is clamped to 0..1.2; it scales the crack volume (0.5 + force) and the particle
        // count (10 + 40 × force).
        force = Mth.clamp(force, 0F, 1.2F);

        // Traces : craquement toujours, particules au choc exact.
        BlockState cs = ship.blocks.get(contact);
        Vec3 w = ship.toWorld(contact.getX(), contact.getY() + 0.5, contact.getZ());
        sl.playSound(null, w.x, w.y, w.z, SoundEvents.ZOMBIE_BREAK_WOODEN_DOOR,
                SoundSource.BLOCKS, 0.5f + force, 0.55f);
        if (cs != null) {
            sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, cs),
                    w.x, w.y, w.z, 10 + Math.round(40 * force), 0.5, 0.4, 0.5, 0.2);
        }

        // Choc léger : gravats seuls (ci-dessus).
        if (force < 0.35f || MapPresence.inQuartier(ship)) {
            return;
        }
        // Force 0.85 or more gives depth 3, 0.6 or more depth 2, otherwise 1: force 0.7 gives 2.
        int size = force >= 0.85f ? 3 : force >= 0.6f ? 2 : 1;
        // La brèche va au bloc-coque le plus proche du choc (6 blocs au plus).
        Vec3 c = new Vec3(contact.getX(), contact.getY() + 0.5, contact.getZ());
        // With hull marks the breach goes to the nearest marked block within 6; without them, to
        // the contact block only if it is at or below the deck. Otherwise only a crack of the same
        // size is added at the contact.
        BlockPos at = hasHull() ? nearestHull(c, 6) : (contact.getY() <= deckFloor ? contact : null);
        if (at == null) {
            // Pas de coque touchée : simple fissure au contact.
            cracks.merge(contact, size, (a, b) -> Math.min(3, a + b));
            dirty = true;
            return;
        }
        breaches.merge(at, size, (a, b) -> Math.min(3, a + b));
        shielded.remove(at);
        twinBreach(at);
        // Choc fort : brèches supplémentaires à proximité, selon la force.
        if (hasHull() && size >= 2) {
            List<BlockPos> near = new ArrayList<>();
            for (BlockPos m : ship.hullMarks) {
                if (!m.equals(at) && ship.blocks.containsKey(m) && !breaches.containsKey(m)
                        && new Vec3(m.getX(), m.getY() + 0.5, m.getZ()).distanceToSqr(c) <= 16) {
                    near.add(m);
                }
            }
            near.sort(Comparator.comparingDouble(m -> new Vec3(m.getX(), m.getY() + 0.5,
                    m.getZ()).distanceToSqr(c)));
            for (int i = 0; i < Math.min(size - 1, near.size()); i++) {
                BlockPos m = near.get(i);
                // Blocks that are already the inner wall of a breach, or the twin of the main
                // breach, are skipped, and a skipped block still uses up one of the size − 1
                // places.
                if (outerTwin(m) != null || m.equals(innerTwin(at)) || m.equals(outerOf(at))) {
                    continue;
                }
                breaches.put(m.immutable(), Math.max(1, size - 1));
                shielded.remove(m);
                twinBreach(m);
            }
        }
        // Rupture audible
        sl.playSound(null, w.x, w.y, w.z, SoundEvents.WOOD_BREAK, SoundSource.BLOCKS, 1.5f + force, 0.5f);
        sl.playSound(null, w.x, w.y, w.z, SoundEvents.GENERIC_SPLASH, SoundSource.BLOCKS, 1.2f, 0.7f);
        dirty = true;
    }

    /** Éteint les foyers voisins (Manhattan ≤ 1) du point visé. */
    boolean extinguish(ServerPlayer p, BlockPos o) {
        // Only fires within Manhattan distance 1 of the aimed block are put out, unlike douse
        // which also checks the block above; the sound and cloud play one block above the aim.
        boolean any = false;
        for (BlockPos b : new ArrayList<>(fires.keySet())) {
            if (b.distManhattan(o) <= 1) {
                fires.remove(b);
                any = true;
            }
        }
        if (!any) {
            return false;
        }
        Vec3 w = ship.toWorld(o.getX(), o.getY() + 1, o.getZ());
        ServerLevel sl = (ServerLevel) ship.level();
        sl.playSound(null, w.x, w.y, w.z, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 1f, 1f);
        sl.sendParticles(ParticleTypes.CLOUD, w.x, w.y, w.z, 14, 0.4, 0.2, 0.4, 0.02);
        dirty = true;
        return true;
    }

    // ---- Tick serveur --------------------------------------------------------------------

    /** Chaque tick serveur. */
    void tick() {
        // Clients never run the simulation; they only receive packets.
        if (!(ship.level() instanceof ServerLevel sl)) {
            return;
        }
        // Once sinking, only the sink animation runs: no repairs, inflow, fires or further sync
        // checks.
        if (sinking()) {
            sinkTick(sl);
            return;
        }
        repairTick(sl);
        // The beach test scans every block, so it runs once a second rather than every tick.
        if (ship.tickCount % 20 == 0) {
            beached = checkBeached(sl);
        }

        // L'eau entre au rythme des brèches (une brèche doublée à l'extérieur ne compte qu'une fois).
        float in = 0F;
        if (!beached) {
            for (var e : breaches.entrySet()) {
                // The inner wall of a double-wall breach is skipped; its outer breach counts for
                // both.
                if (outerTwin(e.getKey()) != null) {
                    continue; // double paroi : comptée par la brèche extérieure
                }
                int size = e.getValue();
                // Débit selon la taille, réduit par l'échelle et de moitié si à demi bouchée.
                float rate = size >= 3 ? 0.45f : size == 2 ? 0.25f : 0.12f;
                in += (rate / scale) * (shielded.contains(e.getKey()) ? 0.5f : 1f);
            }
        }
        in *= inflow;
        if (in > 0) {
            // Plafonnée par waterCap ; jamais de baisse par ce chemin.
            waterCells = Math.max(waterCells, Math.min(capacity * Math.min(1f, waterCap),
                    Math.min(capacity, waterCells + in / 20f)));
            // Inflow alone marks the state dirty only every 10 ticks, which limits packet traffic
            // while the hold slowly rises.
            dirty |= ship.tickCount % 10 == 0;
        }

        // Fires age once a second; fireTick adds 20 ticks of age per run to match.
        if (!fires.isEmpty() && ship.tickCount % 20 == 0) {
            fireTick(sl);
        }

        // Inflow capped by a waterCap noticeably below 1 cannot reach this threshold; a full hold
        // from any source starts the sink.
        if (waterCells >= capacity - 0.01f) {
            startSink(sl);
        }
        // Changes are batched: at most one broadcast every 5 ticks, and startSink also syncs
        // directly.
        if (dirty && ship.tickCount - lastSync >= 5) {
            sync();
        }
    }

    /** Vieillissement des foyers : extinction par la pluie, percée de la coque, propagation, brûlures. */
    private void fireTick(ServerLevel sl) {
        // Rain is checked once for the whole ship, 3 blocks above its position.
        boolean rain = sl.isRainingAt(ship.blockPosition().above(3));
        List<BlockPos> list = new ArrayList<>(fires.keySet());
        for (BlockPos b : list) {
            int age = fires.get(b) + 20;
            // Pluie directe : risque de s'éteindre seul
            if (rain && sl.random.nextFloat() < 0.08f) {
                fires.remove(b);
                dirty = true;
                continue;
            }
            // Au bout d'~30 s, le feu perce la coque là où il a pris.
            if (age >= 600) {
                fires.remove(b);
                if (b.getY() <= deckFloor) {
                    breaches.merge(b, 1, (a, c) -> Math.min(3, a + c));
                } else {
                    cracks.merge(b, 2, (a, c) -> Math.min(3, a + c));
                }
                dirty = true;
                continue;
            }
            fires.put(b, age);
            // Propagation bornée à un voisin horizontal.
            if (age % 100 == 0 && fires.size() < 10 && sl.random.nextFloat() < 0.35f) {
                BlockPos n = b.relative(Direction.Plane.HORIZONTAL
                        .getRandomDirection(sl.random));
                if (ship.blocks.containsKey(n) || ship.blocks.containsKey(n.below())) {
                    // Le feu grimpe au sommet de la colonne voisine.
                    n = top(ship.blocks.containsKey(n) ? n : n.below());
                    if (!fires.containsKey(n)) {
                        fires.put(n, 0);
                        dirty = true;
                    }
                }
            }
            // Le foyer enflamme les joueurs à son aplomb
            Vec3 w = ship.toWorld(b.getX(), b.getY() + 1, b.getZ());
            // Players inside a box 0.8 wide and 1 high around the point above the fire are set
            // alight for 3 seconds, once per second per fire.
            for (Player p : sl.getEntitiesOfClass(Player.class,
                    new AABB(w, w).inflate(0.8, 1, 0.8))) {
                p.igniteForSeconds(3);
            }
        }
    }

    /**
     * Débit de fuite selon la hauteur h : 1.35 à h ≤ 0, puis décroissance linéaire
     * par paliers (0.6 à 1, 0.2 à 2) jusqu'à 0 à h ≥ 3.
     */
    public static float leakAt(float h) {
        // Piecewise linear between the points (0, 1.35), (1, 0.6), (2, 0.2) and (3, 0): h 0.5
        // gives 0.975, h 1.5 gives 0.4, negative heights give 1.35.
        if (h <= 0) {
            return 1.35f;
        }
        if (h <= 1) {
            return Mth.lerp(h, 1.35f, 0.6f);
        }
        if (h <= 2) {
            return Mth.lerp(h - 1f, 0.6f, 0.2f);
        }
        if (h <= 3) {
            return Mth.lerp(h - 2f, 0.2f, 0f);
        }
        return 0f;
    }

    /** Navire échoué ? */
    public boolean beached() {
        return beached;
    }

    /**
     * Échoué = une part suffisante de la quille (couche la plus basse) repose
     * sur un sol solide et sec.
     */
    private boolean checkBeached(ServerLevel sl) {
        // Only the lowest layer of the ship counts as keel. Each keel block tests the world block
        // half a block below it, converted through toWorld.
        int minY = Integer.MAX_VALUE;
        for (BlockPos p : ship.blocks.keySet()) {
            minY = Math.min(minY, p.getY());
        }
        int keel = 0, ground = 0;
        for (BlockPos p : ship.blocks.keySet()) {
            if (p.getY() != minY) {
                continue;
            }
            keel++;
            BlockPos below = BlockPos.containing(ship.toWorld(p.getX(), minY - 0.5, p.getZ()));
            BlockState st = sl.getBlockState(below);
            // Ground means no fluid and a non-empty collision shape, so sand under water does not
            // count.
            if (st.getFluidState().isEmpty() && !st.getCollisionShape(sl, below).isEmpty()) {
                ground++;
            }
        }
        // Au moins un tiers de la quille (et 2 blocs minimum) sur du sol sec.
        return keel > 0 && ground >= Math.max(2, keel / 3);
    }

    // ---- Ambiance carène : le bois vivant craque avec l'eau ------------------------------

    /** Craquements aléatoires dans la cale — d'autant plus fréquents et forts que l'eau monte. */
    private void creak(ServerLevel sl) {
        // Silent below 15% fill. The chance per call is 0.004 + 0.03 × w², about 3.4% with a full
        // hold.
        float w = water();
        if (w < 0.15f) {
            return;
        }
        if (sl.random.nextFloat() > 0.004f + 0.03f * w * w) {
            return;
        }
        // A random interior column places the sound at deck height; without interior columns it
        // plays at the local origin.
        long[] c = interior.isEmpty() ? new long[]{0, 0}
                : interior.get(sl.random.nextInt(interior.size()));
        Vec3 at = ship.toWorld(c[0], deckFloor, c[1]);
        float pitch = .45f + sl.random.nextFloat() * .2f;
        // The heavy crack becomes likelier as water rises (25% + 40% × w); otherwise a door or
        // trapdoor sound plays, 0.1 lower in pitch.
        if (sl.random.nextFloat() < .25f + .4f * w) {
            // craquage sourd, proche de la rupture
            sl.playSound(null, at.x, at.y, at.z, SoundEvents.WOOD_BREAK,
                    SoundSource.BLOCKS, .5f + .6f * w, pitch);
        } else {
            sl.playSound(null, at.x, at.y, at.z,
                    sl.random.nextBoolean() ? SoundEvents.WOODEN_DOOR_OPEN : SoundEvents.WOODEN_TRAPDOOR_CLOSE,
                    SoundSource.BLOCKS, .4f + .5f * w, pitch - .1f);
        }
    }

    /**
     * Shown in the action bar to players riding the ship or for whom ShipCollisions.overDeck is
     * true with the value 8.
     */
    private void warnCrew() {
        float w = water();
        if (beached) {
            // Échoué : l'eau ne monte plus, message apaisé.
            String m = "§e" + breaches.size() + " brèche" + (breaches.size() > 1 ? "s" : "")
                    + " · navire échoué : l'eau ne monte plus §7— répare et écope tranquillement";
            for (var p : ((ServerLevel) ship.level()).players()) {
                if (p.getVehicle() == ship || ShipCollisions.overDeck(ship, p, ship.getX(), ship.getY(), ship.getZ(), ship.getYRot(), 8)) {
                    p.displayClientMessage(Component.literal(m), true);
                }
            }
            return;
        }
        // Rounds the fill to a whole percentage; above 60% the hint gives way to the sinking
        // warning.
        String msg = "§c" + breaches.size() + " brèche" + (breaches.size() > 1 ? "s" : "")
                + " · cale à " + Math.round(w * 100) + " %"
                + (w > .6f ? " §4— le navire coule !" : " §7— planches pour réparer, seau pour écoper");
        for (var p : ((ServerLevel) ship.level()).players()) {
            if (p.getVehicle() == ship || ShipCollisions.overDeck(ship, p, ship.getX(), ship.getY(), ship.getZ(), ship.getYRot(), 8)) {
                p.displayClientMessage(Component.literal(msg), true);
            }
        }
    }

    // ---- Événements scénarisés ----------------------------------------------------------

    /** Perce la coque à l'endroit donné (profondeur donnée).
     *  @return vrai si la brèche a été posée. */
    public boolean scriptedBreach(BlockPos at, int size) {
        // Refused on clients, while sinking, or when the position is not a ship block; no hull
        // redirection or quartier check applies here.
        if (!(ship.level() instanceof ServerLevel sl) || sinking() || !ship.blocks.containsKey(at)) {
            return false;
        }
        {
            // Adds to an existing depth with the cap of 3, clears any half shield and breaks the
            // paired wall to the same depth.
            breaches.merge(at.immutable(), size, (a, b) -> Math.min(3, a + b));
            shielded.remove(at);
            twinBreach(at); // la deuxième paroi casse aussi
            Vec3 w = ship.toWorld(at.getX(), at.getY() + 0.5, at.getZ());
            sl.sendParticles(ParticleTypes.EXPLOSION, w.x, w.y, w.z, 1, 0, 0, 0, 0);
            sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ship.blocks.get(at)),
                    w.x, w.y, w.z, 40, 0.5, 0.5, 0.5, 0.25);
            sl.playSound(null, w.x, w.y, w.z, SoundEvents.WOOD_BREAK, SoundSource.BLOCKS, 2.4f, 0.5f);
            sl.playSound(null, w.x, w.y, w.z, SoundEvents.ZOMBIE_BREAK_WOODEN_DOOR, SoundSource.BLOCKS, 1.8f, 0.6f);
            sl.playSound(null, w.x, w.y, w.z, SoundEvents.GENERIC_SPLASH, SoundSource.BLOCKS, 1.5f, 0.7f);
            dirty = true;
            return true;
        }
    }

    /** Remplit une fraction de la cale (0..1). */
    public void addWaterFraction(float f) {
        // The fraction is of the full capacity: 0.25 with capacity 100 adds 25 units, still capped
        // by waterCap in addWater.
        addWater(f * capacity);
    }

    /**
     * The argument is added in waterCells units, capped at capacity × waterCap; sinking is not
     * started here but by the next tick if the hold is full.
     */
    public void addWater(float pct) {
        if (sinking()) {
            return;
        }
        waterCells = Math.min(capacity * Math.min(1f, waterCap), waterCells + pct);
        dirty = true;
    }

    /** Coule le navire séance tenante (naufrage scénarisé). */
    public void forceSink() {
        // Does nothing if already sinking or on a client.
        if (!sinking() && ship.level() instanceof ServerLevel sl) {
            startSink(sl);
        }
    }

    /** Disparition propre : retire aussi la fiche de naufrage. */
    public void vanish() {
        // The sink record is cleared before the entity is discarded.
        SinkRegistry.finished(ship);
        ship.discard();
    }

    // ---- Naufrage ------------------------------------------------------------------------

    private void startSink(ServerLevel sl) {
        // The sink lasts 13 seconds of wall-clock time, recorded in SinkRegistry so the deadline
        // holds independently of ticks. Passengers are ejected and clients learn at once that the
        // ship is sinking.
        sinkTicks = 0;
        sinkEndAt = System.currentTimeMillis() + 13000L;
        SinkRegistry.put(ship, sinkEndAt);
        ship.ejectPassengers();
        sl.playSound(null, ship.getX(), ship.getY(), ship.getZ(), SoundEvents.WOOD_BREAK,
                SoundSource.BLOCKS, 2f, 0.5f);
        sl.playSound(null, ship.getX(), ship.getY(), ship.getZ(), SoundEvents.ZOMBIE_BREAK_WOODEN_DOOR,
                SoundSource.BLOCKS, 1.5f, 0.4f);
        sync();
    }

    private void sinkTick(ServerLevel sl) {
        sinkTicks++;
        // Repli au décompte local si aucune date de fin n'est posée.
        if (sinkEndAt <= 0L) {
            // Covers a sink with no deadline, e.g. loaded without a SinkEnd entry, where getLong
            // gives 0. The deadline becomes the rest of a 260-tick countdown at 50 ms a tick: at
            // tick 60 that is 200 × 50 = 10,000 ms.
            sinkEndAt = System.currentTimeMillis() + Math.max(0, 260 - sinkTicks) * 50L;
        }
        // La date de fin enregistrée prime sur le décompte local.
        if (sinkTicks % 20 == 0) {
            // Once a second the registry is refreshed with the same deadline.
            SinkRegistry.put(ship, sinkEndAt);
        }
        // When the deadline has passed, the registry entry is cleared and ShipWreck.finish takes
        // over; nothing else runs this tick.
        if (System.currentTimeMillis() >= sinkEndAt) {
            SinkRegistry.finished(ship);
            // Fin du naufrage : la carcasse prend le relais.
            ShipWreck.finish(ship);
            return;
        }
        // Enfoncement : on descend le navire tant que le fond n'est pas atteint.
        BlockPos under = BlockPos.containing(ship.getX(), ship.getY() - 1.2, ship.getZ());
        var below = sl.getBlockState(under);
        if (!below.getFluidState().isEmpty() || below.getCollisionShape(sl, under).isEmpty()) {
            ship.setPos(ship.getX(), ship.getY() - (0.03 + 0.0006 * sinkTicks), ship.getZ());
        }
        // Bubbles and splashes every 4 ticks, spread over half the ship's radius.
        if (sinkTicks % 4 == 0) {
            Vec3 c = ship.position();
            sl.sendParticles(ParticleTypes.BUBBLE_COLUMN_UP, c.x, c.y + 1, c.z, 30,
                    ship.radius() * .5, .5, ship.radius() * .5, .1);
            sl.sendParticles(ParticleTypes.SPLASH, c.x, c.y + 2, c.z, 30,
                    ship.radius() * .5, .2, ship.radius() * .5, .2);
        }
        // Clients receive the sinking state once a second during the sink.
        if (sinkTicks % 20 == 0) {
            sync();
        }
        // Both the 260-tick count and the wall-clock deadline must be reached for this path to
        // finish the wreck.
        if (sinkTicks >= 260 && System.currentTimeMillis() >= sinkEndAt) {
            SinkRegistry.finished(ship);
            ShipWreck.finish(ship);
        }
    }

    /** Remise à neuf : cale vide, plus aucune brèche. */
    void reset() {
        // Only damage, water and sink state are cleared; floors, capacity, scale, repair jobs and
        // saved partial progress stay. repairTick drops jobs whose cell is gone.
        breaches.clear();
        cracks.clear();
        fires.clear();
        shielded.clear();
        broken.clear();
        waterCells = 0;
        sinkTicks = -1;
        sinkEndAt = 0L;
        dirty = true;
    }

    // ---- Réseau --------------------------------------------------------------------------

    /** Diffuse aux clients suivants. */
    void sync() {
        // Clearing dirty and stamping lastSync restarts the 5-tick throttle in tick().
        dirty = false;
        lastSync = ship.tickCount;
        PacketDistributor.sendToPlayersTrackingEntity(ship, packet());
    }

    /** Envoie l'état à un joueur qui vient de s'abonner au navire. */
    void syncTo(ServerPlayer p) {
        // Sent to a single player and leaves the throttle state untouched.
        PacketDistributor.sendToPlayer(p, packet());
    }

    /**
     * water() is the fraction on the server, so clients receive 0..1 rather than raw volume;
     * broken positions travel as packed longs.
     */
    private ShipDamagePacket packet() {
        return new ShipDamagePacket(ship.getId(),
                ShipDamagePacket.pack(breaches), ShipDamagePacket.pack(cracks),
                ShipDamagePacket.pack(fires), water(), sinking(), broken.stream().mapToLong(BlockPos::asLong).toArray());
    }

    /** Applique l'état reçu (côté client). */
    public void apply(ShipDamagePacket p) {
        // The three maps are rebuilt from the packet through ShipDamagePacket.unpack.
        ShipDamagePacket.unpack(p.breaches(), breaches);
        ShipDamagePacket.unpack(p.cracks(), cracks);
        ShipDamagePacket.unpack(p.fires(), fires);
        clientWater = p.water();
        // While sinking, a local tick count already running is kept and otherwise starts at 0; a
        // non-sinking packet resets it to -1.
        sinkTicks = p.sinking() ? Math.max(0, sinkTicks) : -1;
        // Parties pulvérisées : retirées du build pour les clients abonnés
        for (long l : p.broken()) {
            ship.blocks.remove(BlockPos.of(l));
        }
    }

    // ---- Persistance ---------------------------------------------------------------------

    void save(CompoundTag tag) {
        // Only the three damage maps, the raw water volume and, when sinking, the end deadline are
        // written; shields, broken parts and repair progress are not.
        CompoundTag d = new CompoundTag();
        d.put("Breaches", list(breaches));
        d.put("Cracks", list(cracks));
        d.put("Fires", list(fires));
        d.putFloat("Water", waterCells);
        if (sinking()) {
            d.putBoolean("Sinking", true);
            // Date de fin absolue : un naufrage échu au rechargement est traité au tick suivant.
            d.putLong("SinkEnd", sinkEndAt);
        }
        tag.put("Damage", d);
    }

    /**
     * Without a Damage tag the current state is left as it is.
     */
    void load(CompoundTag tag) {
        if (!tag.contains("Damage")) {
            return;
        }
        CompoundTag d = tag.getCompound("Damage");
        // Each read clears its map first, so entries from before the load do not survive.
        read(d.getList("Breaches", Tag.TAG_COMPOUND), breaches);
        read(d.getList("Cracks", Tag.TAG_COMPOUND), cracks);
        read(d.getList("Fires", Tag.TAG_COMPOUND), fires);
        waterCells = d.getFloat("Water");
        if (d.getBoolean("Sinking")) {
            // Restarting the count at 0 leaves the end time to the saved deadline; a deadline
            // already past ends the sink on the next tick.
            sinkTicks = 0; // déjà entamé
            sinkEndAt = d.getLong("SinkEnd"); // coulage en cours : on conserve sa date
        }
    }

    /**
     * One compound per entry: P is the packed position, V the depth or fire age.
     */
    private static ListTag list(Map<BlockPos, Integer> m) {
        ListTag l = new ListTag();
        m.forEach((p, v) -> {
            CompoundTag c = new CompoundTag();
            c.putLong("P", p.asLong());
            c.putInt("V", v);
            l.add(c);
        });
        return l;
    }

    /**
     * Clears the target first; an absent list reads as empty, so the map ends up empty.
     */
    private static void read(ListTag l, Map<BlockPos, Integer> m) {
        m.clear();
        for (Tag t : l) {
            CompoundTag c = (CompoundTag) t;
            m.put(BlockPos.of(c.getLong("P")), c.getInt("V"));
        }
    }
}
