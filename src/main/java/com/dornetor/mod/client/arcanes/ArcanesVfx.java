/*
 * Client-side rendering of the Arcanes effects. Server packets enter through handle: cooldown
 * updates feed the HUD, ripple packets feed RIPPLES, and every other packet becomes an Fx entry
 * stamped with the current game time. Each client tick spawns particles for live effects, drops
 * expired ones and decays the shake and flash. At the AFTER_LEVEL render stage the lenses are
 * drawn first, then three textured-quad passes (dark, opaque, additive), and each effect draws
 * only the parts that match the current texture. The camera event adds shake, and the GUI event
 * draws the impact flash and the staff HUD. The geometry helpers read the static cam/left/up
 * fields, so onRender or lensAt must set them before anything is drawn.
 */
package com.dornetor.mod.client.arcanes;

import com.dornetor.mod.arcanes.Arcanes;
import com.dornetor.mod.arcanes.ArcanesStaffItem;
import com.dornetor.mod.network.ArcanesPacket;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Effets visuels client des Arcanes : particules, géométrie en rendu immédiat (quads face caméra),
 * lentille de distorsion, secousse de caméra, flash et HUD du bâton.
 */
public final class ArcanesVfx {
    private ArcanesVfx() {}

    /**
     * Namespace for every texture path built by tex and for the lens shader location.
     */
    private static final String NS = "foxdeathmod";

    /** Textures des formes, dessinées en quads dans les passes sombre, opaque et additive. */
    private static final ResourceLocation GLOW = tex("glow");
    private static final ResourceLocation CORE = tex("core");
    private static final ResourceLocation RING = tex("ring");
    private static final ResourceLocation STREAK = tex("streak");
    private static final ResourceLocation TRAIL = tex("trail");
    private static final ResourceLocation HEX = tex("hex");
    private static final ResourceLocation RUNES = tex("runes");
    private static final ResourceLocation DISK = tex("disk");
    private static final ResourceLocation FANG = tex("fang");
    private static final ResourceLocation WATER = tex("water");
    private static final ResourceLocation ICE = tex("ice");
    private static final ResourceLocation THORN = tex("thorn");
    private static final ResourceLocation SLASH = tex("slash");
    private static final ResourceLocation VOID = tex("void");
    private static final ResourceLocation CRACK = tex("crack");

    /**
     * Arcane count. It sizes ICONS, hudRem and hudMax, and a kind-6 packet is accepted only if it
     * carries at least 1 + 2N values.
     */
    private static final int N = Arcanes.NAMES.length;
    /** Icônes du HUD, une par arcane. */
    private static final ResourceLocation[] ICONS = new ResourceLocation[N];
    static { for (int i = 0; i < N; i++) ICONS[i] = tex("icon_" + i); }

    /**
     * Kind value for the splash that follows a bubble. Only handle creates it, never a packet
     * directly, and both the tick switch and the light switch handle it.
     */
    private static final int ECLAT = 100;

    /**
     * Active effects in insertion order. handle caps the list at 65 entries by dropping the
     * oldest, and onClientTick removes an entry once its age passes its duration.
     */
    private static final List<Fx> FX = new ArrayList<>();
    /**
     * Shield impact points. They are pruned after 16 ticks, while egide and sphere animate them
     * over only 14.
     */
    private static final List<Ripple> RIPPLES = new ArrayList<>();
    /**
     * Camera shake strength. It is raised only through Math.max, decays by ×0.86 each tick, and
     * onCamera ignores it below 0.01.
     */
    private static float shake;
    /**
     * Full-screen flash strength. It decays by ×0.8 each tick and onGui draws it while it is above
     * 0.01, scaled to an alpha of at most 200.
     */
    private static float flash;
    /**
     * Plain RGB with no alpha byte. onGui ORs the alpha into the top byte.
     */
    private static int flashColor = 0xFFFFFF;

    /** Sélection et temps de recharge reçus, comptés à partir de hudAt. */
    private static int hudSel;
    /**
     * Game time when the last HUD packet arrived. Remaining cooldowns are shown as hudRem minus
     * the ticks elapsed since then.
     */
    private static long hudAt;
    /**
     * Ticks of cooldown left for each arcane at time hudAt.
     */
    private static final double[] hudRem = new double[N];
    /**
     * Full cooldown for each arcane, kept at least 1 because onGui divides by it to size the
     * recharge veil.
     */
    private static final double[] hudMax = new double[N];

    /** Lentille : shader + copie du frame courant (source). */
    private static ShaderInstance lens;
    /**
     * Off-screen copy of the main target that the lens shader samples. It is created lazily and
     * rebuilt when the window size changes.
     */
    private static TextureTarget copy;

    /** Caméra et repère écran de la frame en cours de rendu. */
    private static Vec3 cam;
    /**
     * Camera left and up unit vectors for the current frame. bill, bulleLight and lens build their
     * screen-facing quads from them, so they must be set before any pass runs.
     */
    private static Vector3f left;
    private static Vector3f up;
    /**
     * World up vector, used as the plane normal for every ground decal.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * Builds textures/arcanes/<n>.png under NS. For example, "icon_2" maps to
     * textures/arcanes/icon_2.png.
     */
    private static ResourceLocation tex(String n) {
        return ResourceLocation.fromNamespaceAndPath(NS, "textures/arcanes/" + n + ".png");
    }

    /**
     * One live effect. kind selects its behaviour, entity is the followed entity id (-1 for the
     * splash), duration is its length in ticks, d is a payload whose layout depends on the kind,
     * start is the game time it began, and seed gives per-instance random shapes that stay the
     * same from frame to frame.
     */
    private static final class Fx {
        final int kind, entity, duration;
        final double[] d;
        final long start, seed;
        /**
         * Keeps a one-shot impact burst from being emitted again.
         */
        boolean impactDone;
        Vec3 last; // dernier centre connu de l'entité suivie
        Fx(ArcanesPacket p, long start) { this(p.kind(), p.entity(), p.duration(), p.data(), start); }
        Fx(int kind, int entity, int duration, double[] d, long start) {
            this.kind = kind; this.entity = entity; this.duration = duration; this.d = d; this.start = start;
            // The seed is drawn once per effect. Code that re-creates a RandomSource from it gets
            // the same sequence every frame.
            this.seed = RandomSource.create().nextLong();
        }
        /**
         * Reads the i-th xyz triple from d. For example, at(1) returns (d[3], d[4], d[5]), so d
         * needs at least 3i + 3 values.
         */
        Vec3 at(int i) { return new Vec3(d[i * 3], d[i * 3 + 1], d[i * 3 + 2]); }
    }

    /**
     * An impact on the shield owned by entity id owner, with the world hit point and the game time
     * it arrived.
     */
    private record Ripple(int owner, Vec3 pos, long start) {}
    /**
     * Callback that fills the shared BufferBuilder for one textured pass.
     */
    private interface Drawer { void draw(BufferBuilder b); }

    // ==================================================================== enregistrement

    public static void registerClient(IEventBus modBus) {
        // The shader registration goes on the mod bus. The four runtime listeners go on the game
        // event bus.
        modBus.addListener(ArcanesVfx::registerShaders);
        NeoForge.EVENT_BUS.addListener(ArcanesVfx::onRender);
        NeoForge.EVENT_BUS.addListener(ArcanesVfx::onClientTick);
        NeoForge.EVENT_BUS.addListener(ArcanesVfx::onCamera);
        NeoForge.EVENT_BUS.addListener(ArcanesVfx::onGui);
    }

    /**
     * Registers the lens shader and captures the loaded instance in lens through the callback. If
     * loading throws, lens stays null, which turns off every lens path; the dark pass then draws
     * black discs for singularities instead.
     */
    private static void registerShaders(RegisterShadersEvent e) {
        try {
            e.registerShader(new ShaderInstance(e.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath(NS, "arcanes_lens"), DefaultVertexFormat.POSITION_TEX),
                    s -> lens = s);
        } catch (Exception ex) {
            System.out.println("[DorneTorMod/Arcanes] shader arcanes_lens : " + ex);
        }
    }

    // ==================================================================== réception / tick

    public static void handle(ArcanesPacket p) {
        Minecraft mc = Minecraft.getInstance();
        // Packets that arrive with no level loaded are dropped, because effects are timed against
        // the level's game time.
        if (mc.level == null) return;
        // Every start stamp comes from this clock. age, the tick loop and the HUD all subtract
        // from the same game time.
        long now = mc.level.getGameTime();
        // Kind 6 carries HUD state: d[0] is the selection, d[1..N] the remaining ticks and
        // d[N+1..2N] the full cooldowns. With N = 4 it needs 9 values; a shorter payload is
        // ignored as a whole and the old HUD state stays.
        if (p.kind() == 6) {
            double[] d = p.data();
            if (d.length >= 1 + 2 * N) {
                hudSel = (int) d[0];
                for (int i = 0; i < N; i++) {
                    hudRem[i] = d[1 + i];
                    hudMax[i] = Math.max(1, d[1 + N + i]);
                }
                hudAt = now;
            }
            return;
        }
        // A bubble packet with duration 0 is a stop message, not a new effect.
        if (p.kind() == 9 && p.duration() == 0) {
            // arrêt de la bulle : on la retire, puis l'éclat si des données suivent
            FX.removeIf(f -> f.kind == 9 && f.entity == p.entity());
            // The splash needs the centre in d[0..2] and the size flag in d[3]. It runs for 30
            // ticks and has no followed entity.
            if (p.data().length >= 4) FX.add(new Fx(ECLAT, -1, 30, p.data(), now));
            return;
        }
        // Ripples need three coordinates and go to RIPPLES, not FX. Their entity field names the
        // shield owner that egide and sphere match against.
        if (p.kind() == 5) {
            if (p.data().length >= 3) RIPPLES.add(new Ripple(p.entity(),
                    new Vec3(p.data()[0], p.data()[1], p.data()[2]), now));
            return;
        }
        // When the list holds more than 64 effects, the oldest is dropped before the new one is
        // added, so FX never holds more than 65.
        if (FX.size() > 64) FX.remove(0);
        FX.add(new Fx(p, now));
    }

    /**
     * Fractional age in ticks. For example, start 100, game time 105 and partial 0.4 give 5.4.
     * Without a level it returns 0.
     */
    private static float age(Fx f, float partial) {
        Minecraft mc = Minecraft.getInstance();
        return mc.level == null ? 0 : (mc.level.getGameTime() - f.start) + partial;
    }

    /**
     * Envelope that ramps in over in ticks and out over the last out ticks, clamped to 0..1. For
     * example, in = 8 gives 0.5 at age 4; dur = 40 and out = 12 give (40 − 34) / 12 = 0.5 at age
     * 34. in ≤ 0 means full strength from the first frame.
     */
    private static float fade(float age, float in, float out, float dur) {
        float a = in <= 0 ? 1 : Math.min(1f, age / in);
        if (age > dur - out) a *= Math.max(0f, (dur - age) / out);
        return Math.max(0f, Math.min(1f, a));
    }

    /**
     * Smoothstep on a clamped input. For example, 0.25 maps to 0.0625 × 2.5 = 0.15625 and 0.5
     * stays 0.5.
     */
    private static float smooth(float t) { t = Math.max(0f, Math.min(1f, t)); return t * t * (3f - 2f * t); }

    private static void onClientTick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel lvl = mc.level;
        // The decays run even without a level. After 10 ticks a shake of 1.0 falls to about 0.22
        // and a flash of 1.0 to about 0.11.
        shake *= 0.86f;
        flash *= 0.8f;
        // Leaving the world discards all pending effects and ripples.
        if (lvl == null) {
            FX.clear();
            RIPPLES.clear();
            return;
        }
        long now = lvl.getGameTime();
        // A ripple is dropped after 16 ticks, or if its start lies in the future because the game
        // clock went back.
        RIPPLES.removeIf(r -> now - r.start() > 16 || now < r.start());
        RandomSource rnd = lvl.random;
        // Camera position that kick uses to weaken shake and flash with distance.
        Vec3 eye = mc.gameRenderer.getMainCamera().getPosition();
        Iterator<Fx> it = FX.iterator();
        while (it.hasNext()) {
            Fx f = it.next();
            long age = now - f.start;
            // An effect still ticks at age == duration and is removed on the next tick. A negative
            // age, from a clock that went back, removes it at once.
            if (age > f.duration || age < 0) { it.remove(); continue; }
            switch (f.kind) {
                // Dawn: d[0..2] is the centre. For 80 ticks it spawns 6 rising particles per tick,
                // with radius sqrt(u)·6 so they spread evenly over the area of a disc of radius 6.
                case 0 -> { // aube
                    Vec3 c = f.at(0);
                    if (age < 80) for (int i = 0; i < 6; i++) {
                        double a = rnd.nextDouble() * Math.PI * 2, r = Math.sqrt(rnd.nextDouble()) * 6;
                        part(lvl, i % 3 == 0 ? ParticleTypes.WAX_ON : ParticleTypes.END_ROD,
                                c.x + Math.cos(a) * r, c.y + 0.15, c.z + Math.sin(a) * r, 0, 0.04 + rnd.nextDouble() * 0.1, 0);
                    }
                }
                // Singularity: for 60 ticks particles are thrown out from the centre and sparks
                // circle at radius 1.3 every other tick. At tick 60 the impact burst fires once.
                case 1 -> { // singularité
                    Vec3 c = f.at(0);
                    if (age < 60) {
                        for (int i = 0; i < 12; i++) {
                            Vec3 dir = new Vec3(rnd.nextGaussian(), rnd.nextGaussian() * 0.6, rnd.nextGaussian())
                                    .normalize().scale(5.0 + rnd.nextDouble() * 5.0);
                            part(lvl, ParticleTypes.PORTAL, c.x, c.y, c.z, dir.x, dir.y, dir.z);
                        }
                        if (age % 2 == 0) { // étincelles en anneau autour du centre
                            double a = rnd.nextDouble() * Math.PI * 2;
                            part(lvl, ParticleTypes.ELECTRIC_SPARK, c.x + Math.cos(a) * 1.3,
                                    c.y + rnd.nextGaussian() * 0.15, c.z + Math.sin(a) * 1.3, 0, 0, 0);
                        }
                    } else if (age == 60 && !f.impactDone) {
                        f.impactDone = true;
                        part(lvl, ParticleTypes.EXPLOSION_EMITTER, c.x, c.y, c.z, 0, 0, 0);
                        part(lvl, ParticleTypes.FLASH, c.x, c.y, c.z, 0, 0, 0);
                        for (int i = 0; i < 70; i++) {
                            Vec3 v = new Vec3(rnd.nextGaussian(), rnd.nextGaussian() * 0.5, rnd.nextGaussian())
                                    .normalize().scale(0.6 + rnd.nextDouble() * 0.6);
                            part(lvl, i % 2 == 0 ? ParticleTypes.END_ROD : ParticleTypes.REVERSE_PORTAL,
                                    c.x, c.y, c.z, v.x, v.y, v.z);
                        }
                        kick(c, eye, 1.1f, 0.45f, 0xE8D8FF);
                    }
                }
                // Comet: d[0..2] is the start, d[3..5] the target, and the optional d[6] the fall
                // time in ticks (22 by default). The head follows k^1.5, so it speeds up; at k =
                // 0.5 it is about 35% of the way.
                case 2 -> { // astre
                    int fall = f.d.length > 6 ? (int) f.d[6] : 22;
                    Vec3 s = f.at(0), t = f.at(1);
                    if (age < fall) {
                        float k = age / (float) fall;
                        Vec3 head = s.lerp(t, Math.pow(k, 1.5));
                        for (int i = 0; i < 6; i++)
                            part(lvl, ParticleTypes.FLAME, head.x + rnd.nextGaussian() * 0.5,
                                    head.y + rnd.nextGaussian() * 0.5, head.z + rnd.nextGaussian() * 0.5, 0, 0, 0);
                        for (int i = 0; i < 3; i++)
                            part(lvl, ParticleTypes.LARGE_SMOKE, head.x + rnd.nextGaussian() * 0.6,
                                    head.y + rnd.nextGaussian() * 0.6, head.z + rnd.nextGaussian() * 0.6, 0, 0.02, 0);
                        if (rnd.nextInt(2) == 0) part(lvl, ParticleTypes.LAVA, head.x, head.y, head.z, 0, 0, 0);
                    } else if (!f.impactDone) {
                        f.impactDone = true;
                        // Ground is sampled half a block under the target, then one block lower if
                        // that is air. If both are air, only flames are spawned.
                        BlockPos bp = BlockPos.containing(t.x, t.y - 0.5, t.z);
                        BlockState ground = lvl.getBlockState(bp);
                        if (ground.isAir()) ground = lvl.getBlockState(bp.below());
                        for (int i = 0; i < 140; i++) {
                            double a = rnd.nextDouble() * Math.PI * 2, sp = 0.25 + rnd.nextDouble() * 0.75;
                            // Two out of every three debris particles use the ground block when
                            // there is one; the rest are flames.
                            ParticleOptions o = !ground.isAir() && i % 3 != 2
                                    ? new BlockParticleOption(ParticleTypes.BLOCK, ground) : ParticleTypes.FLAME;
                            part(lvl, o, t.x, t.y + 0.3, t.z, Math.cos(a) * sp, 0.35 + rnd.nextDouble() * 0.9, Math.sin(a) * sp);
                        }
                        for (int i = 0; i < 24; i++)
                            part(lvl, ParticleTypes.LAVA, t.x, t.y + 0.4, t.z, 0, 0, 0);
                        for (int i = 0; i < 8; i++)
                            part(lvl, ParticleTypes.EXPLOSION, t.x + rnd.nextGaussian() * 2, t.y + 0.6, t.z + rnd.nextGaussian() * 2, 0, 0, 0);
                        for (int i = 0; i < 14; i++) // colonnes de fumée
                            part(lvl, ParticleTypes.CAMPFIRE_SIGNAL_SMOKE, t.x + rnd.nextGaussian() * 1.6,
                                    t.y + 0.3, t.z + rnd.nextGaussian() * 1.6, 0, 0.08, 0);
                        kick(t, eye, 1.5f, 0.6f, 0xFFD8A0);
                    }
                }
                // Arc: d holds a polyline of points. On its first tick, 14 sparks burst at every
                // point except the first, and the shake starts from the first point.
                case 3 -> { // arc
                    if (age == 0) {
                        int n = f.d.length / 3;
                        for (int i = 1; i < n; i++) {
                            Vec3 p = f.at(i);
                            for (int k = 0; k < 14; k++)
                                part(lvl, ParticleTypes.ELECTRIC_SPARK, p.x, p.y, p.z,
                                        rnd.nextGaussian() * 0.25, rnd.nextGaussian() * 0.25, rnd.nextGaussian() * 0.25);
                        }
                        kick(f.at(0), eye, 0.3f, 0.12f, 0xD8F0FF);
                    }
                }
                // Shield: while the owner is loaded and the shield is younger than 130 ticks, two
                // particles per tick appear on a radius-4.5 sphere. The absolute y keeps them on
                // the upper half.
                case 4 -> { // égide : particules sur la sphère autour du lanceur
                    Entity owner = lvl.getEntity(f.entity);
                    if (owner != null && age < 130) {
                        Vec3 c = owner.position().add(0, 1, 0);
                        for (int i = 0; i < 2; i++) {
                            Vec3 n = new Vec3(rnd.nextGaussian(), Math.abs(rnd.nextGaussian()), rnd.nextGaussian())
                                    .normalize().scale(4.5);
                            part(lvl, ParticleTypes.END_ROD, c.x + n.x, c.y + n.y, c.z + n.z, 0, 0.01, 0);
                        }
                    }
                }
                // These kinds have their own tick methods, which receive the integer age and the
                // shared random source.
                case 7 -> tickGouffre(lvl, f, age, rnd, eye);
                case 8 -> tickGueule(lvl, f, age, rnd, eye);
                case 9 -> tickBulle(lvl, f, age, rnd);
                case 10 -> tickRonces(lvl, f, age, rnd);
                case 11 -> tickGivre(lvl, f, age, rnd, eye);
                case 12 -> tickTranche(lvl, f, age, rnd, eye);
                // Splash: emitted only on its first tick. d[3] > 0.5 marks a big splash, which
                // doubles the droplet count and strengthens the shake and flash.
                case ECLAT -> {
                    if (age == 0) {
                        Vec3 c = f.at(0);
                        boolean big = f.d[3] > 0.5;
                        for (int i = 0; i < (big ? 120 : 60); i++) {
                            Vec3 v = new Vec3(rnd.nextGaussian(), Math.abs(rnd.nextGaussian()) * 0.8, rnd.nextGaussian())
                                    .normalize().scale(0.3 + rnd.nextDouble() * 0.5);
                            part(lvl, i % 3 == 0 ? ParticleTypes.FALLING_WATER : ParticleTypes.SPLASH,
                                    c.x + v.x, c.y + v.y, c.z + v.z, v.x, v.y, v.z);
                        }
                        for (int i = 0; i < 30; i++)
                            part(lvl, ParticleTypes.BUBBLE_POP, c.x + rnd.nextGaussian(), c.y + rnd.nextGaussian(),
                                    c.z + rnd.nextGaussian(), 0, 0.05, 0);
                        kick(c, eye, big ? 0.6f : 0.25f, big ? 0.15f : 0.06f, 0xB8E4FF);
                    }
                }
                default -> { }
            }
        }
    }

    /** Bloc sous un point, ou celui d'en dessous si c'est de l'air. */
    private static BlockState groundAt(ClientLevel lvl, double x, double y, double z) {
        BlockPos bp = BlockPos.containing(x, y - 0.5, z);
        BlockState s = lvl.getBlockState(bp);
        // Both blocks may be air, so callers check isAir() before building block particles.
        return s.isAir() ? lvl.getBlockState(bp.below()) : s;
    }

    /** Gouffre : le sol est projeté à l'ouverture, portail au fond pendant la vie, retombée à la fermeture. */
    private static void tickGouffre(ClientLevel lvl, Fx f, long age, RandomSource rnd, Vec3 eye) {
        Vec3 c = f.at(0);
        // Chasm payload: d[0..2] is the centre, d[3] the radius, d[4] the depth and d[5] the open
        // time in ticks. The closing burst fires at age == life, so duration has to reach life for
        // it to appear.
        double R = f.d[3], depth = f.d[4];
        int life = (int) f.d[5];
        if (age == 0) { // ouverture : le sol jaillit du puits
            for (int i = 0; i < 160; i++) {
                // Particle colour comes from the ground 0.6 beyond the rim, while the particles
                // rise from inside the pit at random depths.
                double a = rnd.nextDouble() * Math.PI * 2, r = R * (0.3 + rnd.nextDouble() * 0.8);
                BlockState g = groundAt(lvl, c.x + Math.cos(a) * (R + 0.6), c.y, c.z + Math.sin(a) * (R + 0.6));
                ParticleOptions o = g.isAir() ? ParticleTypes.LARGE_SMOKE : new BlockParticleOption(ParticleTypes.BLOCK, g);
                part(lvl, o, c.x + Math.cos(a) * r, c.y - rnd.nextDouble() * depth, c.z + Math.sin(a) * r,
                        Math.cos(a) * 0.15, 0.4 + rnd.nextDouble() * 0.6, Math.sin(a) * 0.15);
            }
            kick(c, eye, 1.2f, 0.25f, 0x6A3A9A);
        } else if (age < life) { // fond du puits + flammes sur le bord
            for (int i = 0; i < 3; i++) {
                double a = rnd.nextDouble() * Math.PI * 2, r = rnd.nextDouble() * R * 0.6;
                part(lvl, ParticleTypes.REVERSE_PORTAL, c.x + Math.cos(a) * r, c.y - depth + 0.2,
                        c.z + Math.sin(a) * r, 0, 0.08 + rnd.nextDouble() * 0.1, 0);
            }
            if (age % 3 == 0) {
                double a = rnd.nextDouble() * Math.PI * 2;
                part(lvl, ParticleTypes.SOUL_FIRE_FLAME, c.x + Math.cos(a) * R, c.y + 0.1, c.z + Math.sin(a) * R, 0, 0.03, 0);
            }
        } else if (age == life) { // fermeture : poussière et explosions
            for (int i = 0; i < 120; i++) {
                double a = rnd.nextDouble() * Math.PI * 2, r = rnd.nextDouble() * R;
                BlockState g = groundAt(lvl, c.x + Math.cos(a) * r, c.y, c.z + Math.sin(a) * r);
                if (!g.isAir())
                    part(lvl, new BlockParticleOption(ParticleTypes.BLOCK, g), c.x + Math.cos(a) * r, c.y + 0.2,
                            c.z + Math.sin(a) * r, rnd.nextGaussian() * 0.2, 0.3 + rnd.nextDouble() * 0.5, rnd.nextGaussian() * 0.2);
            }
            for (int i = 0; i < 6; i++)
                part(lvl, ParticleTypes.EXPLOSION, c.x + rnd.nextGaussian() * R * 0.5, c.y + 0.5,
                        c.z + rnd.nextGaussian() * R * 0.5, 0, 0, 0);
            kick(c, eye, 1.4f, 0.3f, 0xD9A066);
        }
    }

    /** Gueule : la terre se soulève à l'ouverture, puis le claquement à 22 tics (sang + coups critiques). */
    private static void tickGueule(ClientLevel lvl, Fx f, long age, RandomSource rnd, Vec3 eye) {
        Vec3 c = f.at(0);
        // d[3] is the jaw radius. The tick-22 snap lines up with the tilt timeline in gueuleTeeth
        // and the glow window in gueuleLight.
        double R = f.d[3];
        if (age == 0) { // la terre se soulève
            for (int i = 0; i < 120; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                BlockState g = groundAt(lvl, c.x + Math.cos(a) * R, c.y, c.z + Math.sin(a) * R);
                if (!g.isAir())
                    part(lvl, new BlockParticleOption(ParticleTypes.BLOCK, g), c.x + Math.cos(a) * R, c.y + 0.1,
                            c.z + Math.sin(a) * R, Math.cos(a) * 0.1, 0.3 + rnd.nextDouble() * 0.4, Math.sin(a) * 0.1);
            }
            // A flash strength of 0 makes kick add shake only, with no flash and no colour change.
            kick(c, eye, 0.7f, 0, 0);
        } else if (age == 22) { // claquement
            DustParticleOptions blood = new DustParticleOptions(new Vector3f(0.55f, 0.02f, 0.05f), 1.6f);
            for (int i = 0; i < 70; i++)
                part(lvl, blood, c.x + rnd.nextGaussian() * R * 0.5, c.y + 0.5 + rnd.nextDouble() * 2,
                        c.z + rnd.nextGaussian() * R * 0.5, rnd.nextGaussian() * 0.3, rnd.nextDouble() * 0.4, rnd.nextGaussian() * 0.3);
            for (int i = 0; i < 30; i++)
                part(lvl, ParticleTypes.CRIT, c.x, c.y + 1.2, c.z, rnd.nextGaussian() * 0.6, rnd.nextDouble() * 0.6, rnd.nextGaussian() * 0.6);
            kick(c, eye, 1.3f, 0.3f, 0x500008);
        }
    }

    // ==================================================================== Fx suivis

    /** Centre de l'entité suivie ; dernier centre connu si elle n'est plus chargée (null si jamais vue). */
    private static Vec3 followed(Fx f, float partial) {
        Minecraft mc = Minecraft.getInstance();
        Entity e = mc.level == null ? null : mc.level.getEntity(f.entity);
        if (e != null) f.last = e.getPosition(partial).add(0, e.getBbHeight() / 2, 0);
        return f.last;
    }

    /** Bulle : bulles qui éclatent en surface, gouttes sous le fond, éclaboussure à l'apparition. */
    private static void tickBulle(ClientLevel lvl, Fx f, long age, RandomSource rnd) {
        // The tick samples with partial 0; the render passes pass the frame's partial tick.
        Vec3 c = followed(f, 0);
        if (c == null) return;
        // d[0] is the bubble radius. Particles sit on the sphere surface, drips hang just under
        // the bottom, and the splash appears only on the first tick.
        float r = (float) f.d[0];
        for (int i = 0; i < 2; i++) {
            Vec3 n = new Vec3(rnd.nextGaussian(), rnd.nextGaussian(), rnd.nextGaussian()).normalize().scale(r);
            part(lvl, ParticleTypes.BUBBLE_POP, c.x + n.x, c.y + n.y, c.z + n.z, 0, 0.02, 0);
        }
        if (age % 2 == 0) part(lvl, ParticleTypes.DRIPPING_WATER,
                c.x + rnd.nextGaussian() * r * 0.4, c.y - r * 0.95, c.z + rnd.nextGaussian() * r * 0.4, 0, 0, 0);
        if (age == 0) for (int i = 0; i < 40; i++) // éclaboussure à l'apparition de la bulle
            part(lvl, ParticleTypes.SPLASH, c.x + rnd.nextGaussian() * r, c.y - r + rnd.nextDouble() * r,
                    c.z + rnd.nextGaussian() * r, 0, 0.2, 0);
    }

    /** Ronces : le sol se soulève sous chaque cible, sève pendant la prise, pétales à 70 tics. */
    private static void tickRonces(ClientLevel lvl, Fx f, long age, RandomSource rnd) {
        // d[0..2] is the centre that roncesLight uses; d[3..] are target entity ids stored as
        // doubles and rounded back to int.
        int n = f.d.length - 3;
        for (int i = 0; i < n; i++) {
            Entity e = lvl.getEntity((int) Math.round(f.d[3 + i]));
            if (e == null) continue;
            if (age == 0) { // le sol sous la cible
                BlockState g = groundAt(lvl, e.getX(), e.getY() + 0.1, e.getZ());
                for (int k = 0; k < 30; k++) {
                    ParticleOptions o = g.isAir() ? ParticleTypes.COMPOSTER : new BlockParticleOption(ParticleTypes.BLOCK, g);
                    part(lvl, o, e.getX() + rnd.nextGaussian() * 0.6, e.getY() + 0.1,
                            e.getZ() + rnd.nextGaussian() * 0.6, 0, 0.25 + rnd.nextDouble() * 0.3, 0);
                }
            } else if (age % 5 == 0 && age < 85) { // sève le long du corps
                part(lvl, ParticleTypes.COMPOSTER, e.getX() + rnd.nextGaussian() * 0.5,
                        e.getY() + rnd.nextDouble() * e.getBbHeight(), e.getZ() + rnd.nextGaussian() * 0.5, 0, 0.02, 0);
            }
            if (age == 70) // la prise se défait en pétales
                for (int k = 0; k < 8; k++)
                    part(lvl, ParticleTypes.CHERRY_LEAVES, e.getX() + rnd.nextGaussian() * 0.5,
                            e.getY() + e.getBbHeight(), e.getZ() + rnd.nextGaussian() * 0.5, 0, 0, 0);
        }
    }

    // ---- givre -----------------------------------------------------------------------------

    /** Ligne de givre : d[0..1] = direction au sol, puis un point (x, y, z) par pointe. */
    private static int givreCount(Fx f) { return (f.d.length - 2) / 3; }
    /**
     * Point i is stored at d[2 + 3i .. 4 + 3i], after the two direction components.
     */
    private static Vec3 givrePt(Fx f, int i) { return new Vec3(f.d[2 + i * 3], f.d[3 + i * 3], f.d[4 + i * 3]); }

    /** Givre : les pointes éclosent une par tic le long de la ligne, puis volent en éclats. */
    private static void tickGivre(ClientLevel lvl, Fx f, long age, RandomSource rnd, Vec3 eye) {
        // While age < n, exactly one point hatches per tick, in line order. Only the first hatch
        // shakes the camera.
        int n = givreCount(f);
        BlockParticleOption ice = new BlockParticleOption(ParticleTypes.BLOCK, Blocks.PACKED_ICE.defaultBlockState());
        if (age < n) { // éclosion : neige + glace
            Vec3 p = givrePt(f, (int) age);
            for (int k = 0; k < 14; k++)
                part(lvl, ParticleTypes.SNOWFLAKE, p.x + rnd.nextGaussian() * 1.2,
                        p.y + rnd.nextDouble() * 2, p.z + rnd.nextGaussian() * 1.2, 0, 0.05, 0);
            for (int k = 0; k < 6; k++)
                part(lvl, ice, p.x + rnd.nextGaussian() * 0.8, p.y + 0.2, p.z + rnd.nextGaussian() * 0.8, 0, 0.3, 0);
            if (age == 0) kick(p, eye, 0.3f, 0, 0);
        }
        // Each point is checked on every tick, so a point shatters on exactly one tick. Several
        // points can share that tick.
        for (int i = 0; i < n; i++) if (age == givreShatter(i)) { // l'éclat
            Vec3 p = givrePt(f, i);
            for (int k = 0; k < 16; k++)
                part(lvl, ice, p.x + rnd.nextGaussian() * 0.9, p.y + rnd.nextDouble() * 2.2,
                        p.z + rnd.nextGaussian() * 0.9, rnd.nextGaussian() * 0.1, 0.1, rnd.nextGaussian() * 0.1);
        }
    }

    /** Tic auquel la pointe i vole en éclats. */
    private static int givreShatter(int i) { return 22 + 36 + (int) (i * 0.6f); }

    // ---- tranche ---------------------------------------------------------------------------

    /** Tranche : déchirure entre les deux points, puis impact sur chaque cible à 12 tics. */
    private static void tickTranche(ClientLevel lvl, Fx f, long age, RandomSource rnd, Vec3 eye) {
        Vec3 a = f.at(0), b = f.at(1);
        if (age == 0) { // la déchirure apparaît le long du segment
            for (int k = 0; k < 60; k++) {
                Vec3 p = a.lerp(b, rnd.nextDouble());
                part(lvl, k % 2 == 0 ? ParticleTypes.REVERSE_PORTAL : ParticleTypes.SMOKE,
                        p.x + rnd.nextGaussian() * 0.3, p.y + rnd.nextGaussian() * 0.5,
                        p.z + rnd.nextGaussian() * 0.3, 0, 0, 0);
            }
            kick(a, eye, 0.25f, 0.32f, 0x2A1748);
        } else if (age == 12) { // impacts sur les cibles
            for (int i = 6; i < f.d.length; i++) {
                Entity e = lvl.getEntity((int) Math.round(f.d[i]));
                if (e == null) continue;
                Vec3 m = e.position().add(0, e.getBbHeight() / 2, 0);
                part(lvl, ParticleTypes.SWEEP_ATTACK, m.x, m.y, m.z, 0, 0, 0);
                for (int k = 0; k < 14; k++)
                    part(lvl, ParticleTypes.ENCHANTED_HIT, m.x, m.y, m.z,
                            rnd.nextGaussian() * 0.5, rnd.nextGaussian() * 0.5, rnd.nextGaussian() * 0.5);
            }
            kick(b, eye, 0.8f, 0.28f, 0xF0E6FF);
        }
    }

    // ==================================================================== particules, secousse, flash

    private static void part(ClientLevel lvl, ParticleOptions o, double x, double y, double z,
                             double vx, double vy, double vz) {
        // Every particle in this class goes through this single call, so the addParticle arguments
        // stay the same everywhere.
        lvl.addParticle(o, true, x, y, z, vx, vy, vz);
    }

    /**
     * Public entry point for shake. A weaker request never cancels a stronger shake already
     * running.
     */
    public static void shake(float power) { shake = Math.max(shake, power); }

    /**
     * Shake and flash fall off linearly to zero at 48 blocks. For example, power 1.5 at 12 blocks
     * gives k = 0.75 and a shake of 1.125. The colour changes only when the new flash is stronger
     * than the current one.
     */
    private static void kick(Vec3 at, Vec3 eye, float power, float flashPower, int color) {
        double dist = at.distanceTo(eye);
        float k = (float) Math.max(0, 1 - dist / 48); // atténué jusqu'à 48 blocs
        shake = Math.max(shake, power * k);
        if (flashPower * k > flash) { flash = flashPower * k; flashColor = color; }
    }

    /**
     * Adds three sine waves with different frequencies and phases to yaw, pitch and roll, each
     * with amplitude shake·1.6 degrees (roll at 70%). Below 0.01 the view is left as it is.
     */
    private static void onCamera(ViewportEvent.ComputeCameraAngles e) {
        if (shake < 0.01f) return;
        double t = (Minecraft.getInstance().level == null ? 0 : Minecraft.getInstance().level.getGameTime())
                + e.getPartialTick();
        float s = shake * 1.6f;
        e.setYaw(e.getYaw() + (float) (Math.sin(t * 2.9) * s));
        e.setPitch(e.getPitch() + (float) (Math.sin(t * 3.7 + 1.3) * s));
        e.setRoll(e.getRoll() + (float) (Math.sin(t * 2.3 + 2.1) * s * 0.7));
    }

    // ==================================================================== rendu

    private static void onRender(RenderLevelStageEvent e) {
        // Draws once per frame at the AFTER_LEVEL stage, and skips the whole setup when no effect
        // is active.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || FX.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        float partial = e.getPartialTick().getGameTimeDeltaPartialTick(false);
        Camera camera = e.getCamera();
        // The camera position and basis are stored for the frame, because v, bill, ribbon and lens
        // all read these static fields.
        cam = camera.getPosition();
        left = new Vector3f(camera.getLeftVector());
        up = new Vector3f(camera.getUpVector());

        // la pile modèle-vue prend la vue du niveau le temps du rendu, restaurée dans le finally
        Matrix4fStack mv = RenderSystem.getModelViewStack();
        mv.pushMatrix();
        mv.set(e.getModelViewMatrix());
        RenderSystem.applyModelViewMatrix();
        // Copies of the event matrices, used for the screen projection the lenses need.
        Matrix4f proj = new Matrix4f(e.getProjectionMatrix());
        Matrix4f view = new Matrix4f(e.getModelViewMatrix());
        try {
            // Depth testing stays on so terrain hides effects, but depth writes are off so
            // translucent quads do not hide one another. Culling is off so one-sided quads show
            // from both sides.
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            // lentilles : seulement sans pack de shaders et si le shader est chargé
            boolean packs = shaderPackInUse();
            // Lenses are drawn before any effect quad, so each lens bends a copy of the world
            // without the other effects' geometry in it.
            for (Fx f : FX)
                if (f.kind == 1) drawLens(f, age(f, partial), proj, view, packs);
            if (!packs && lens != null)
                for (Fx f : FX)
                    if (f.kind == 9) { // bulle : lentille à sa surface
                        Vec3 c = followed(f, partial);
                        if (c != null) lens(c, (float) f.d[0] * 1.02f, -1f, Math.min(1f, age(f, partial) / 6f), 0.3f, proj, view);
                    }
            // The lens draw changes the shader and blend, so the default blend function is
            // restored before the quad passes.
            RenderSystem.defaultBlendFunc();

            // passe I : formes sombres
            pass(GLOW, b -> { for (Fx f : FX) dark(f, age(f, partial), b); });

            // passe II : géométrie opaque, l'eau en dernier
            for (ResourceLocation t : new ResourceLocation[] { VOID, CRACK, RING, FANG, THORN, ICE, WATER })
                pass(t, b -> { for (Fx f : FX) solid(f, age(f, partial), partial, t, b); });

            // passe III : lumières en additif
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
            // Each texture is one draw call, and every effect is asked to draw for each one;
            // effects compare t by identity and emit only their matching parts. The list order is
            // the draw order within the additive pass.
            for (ResourceLocation t : new ResourceLocation[] { RUNES, RING, DISK, HEX, WATER, ICE,
                    TRAIL, STREAK, SLASH, GLOW, CORE })
                pass(t, b -> { for (Fx f : FX) light(f, age(f, partial), partial, t, b); });
        } finally {
            // The finally block restores blend, depth writes, culling and the model-view stack
            // even if a draw throws, so later rendering is not left in this state.
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            mv.popMatrix();
            RenderSystem.applyModelViewMatrix();
        }
    }

    /** Une passe de quads texturés : une texture par passe. */
    private static void pass(ResourceLocation texture, Drawer d) {
        // The position-tex-color shader matches the vertex format used below. The shader colour is
        // reset to white so only the per-vertex colour tints the texture.
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, texture);
        RenderSystem.setShaderColor(1, 1, 1, 1);
        BufferBuilder b = Tesselator.getInstance()
                .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        d.draw(b);
        // build returns no mesh when the drawer added no vertex, for example when no effect uses
        // this texture; then nothing is drawn.
        MeshData mesh = b.build();
        if (mesh != null) BufferUploader.drawWithShader(mesh);
    }

    // ---- helpers de géométrie (coordonnées monde → relatif caméra) ----

    private static void v(BufferBuilder b, double x, double y, double z, float u, float vv,
                          float r, float g, float bl, float a) {
        // Vertices are made camera-relative before the cast to float, so large world coordinates
        // keep their precision. Alpha is clamped to 0..1 here, so callers may pass values outside
        // that range.
        b.addVertex((float) (x - cam.x), (float) (y - cam.y), (float) (z - cam.z))
                .setUv(u, vv).setColor(r, g, bl, Math.max(0, Math.min(1, a)));
    }

    /** Sprite face caméra, tourné de rot radians dans le plan écran. */
    private static void bill(BufferBuilder b, Vec3 c, float size, float rot,
                             float r, float g, float bl, float a) {
        // Nearly transparent or zero-size sprites are skipped and add no vertices.
        if (a <= 0.003f || size <= 0) return;
        float h = size / 2, cs = (float) Math.cos(rot), sn = (float) Math.sin(rot);
        // The screen axes rotated by rot and scaled to half-size. At rot = 0, ax = left·h and ay =
        // up·h; at rot = π/2, ax = up·h and ay = −left·h.
        Vector3f ax = new Vector3f(left).mul(cs).add(new Vector3f(up).mul(sn)).mul(h);
        Vector3f ay = new Vector3f(up).mul(cs).sub(new Vector3f(left).mul(sn)).mul(h);
        // The corners wind around the centre, with texture v = 1 on the bottom edge and 0 on the
        // top.
        v(b, c.x - ax.x - ay.x, c.y - ax.y - ay.y, c.z - ax.z - ay.z, 0, 1, r, g, bl, a);
        v(b, c.x + ax.x - ay.x, c.y + ax.y - ay.y, c.z + ax.z - ay.z, 1, 1, r, g, bl, a);
        v(b, c.x + ax.x + ay.x, c.y + ax.y + ay.y, c.z + ax.z + ay.z, 1, 0, r, g, bl, a);
        v(b, c.x - ax.x + ay.x, c.y - ax.y + ay.y, c.z - ax.z + ay.z, 0, 0, r, g, bl, a);
    }

    /** Sprite dans le plan de normale n, tourné de rot. */
    private static void plane(BufferBuilder b, Vec3 c, Vec3 n, float size, float rot,
                              float r, float g, float bl, float a) {
        if (a <= 0.003f || size <= 0) return;
        Vec3 nn = n.normalize();
        // A different helper vector is used when the normal is near vertical, because crossing
        // parallel vectors gives zero. For the normal UP, t1 = (1,0,0), ex = (0,0,1) and ey =
        // (1,0,0).
        Vec3 t1 = Math.abs(nn.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 ex = t1.cross(nn).normalize(), ey = nn.cross(ex);
        double cs = Math.cos(rot), sn = Math.sin(rot);
        double h = size / 2;
        Vec3 ax = ex.scale(cs).add(ey.scale(sn)).scale(h);
        Vec3 ay = ey.scale(cs).subtract(ex.scale(sn)).scale(h);
        v(b, c.x - ax.x - ay.x, c.y - ax.y - ay.y, c.z - ax.z - ay.z, 0, 1, r, g, bl, a);
        v(b, c.x + ax.x - ay.x, c.y + ax.y - ay.y, c.z + ax.z - ay.z, 1, 1, r, g, bl, a);
        v(b, c.x + ax.x + ay.x, c.y + ax.y + ay.y, c.z + ax.z + ay.z, 1, 0, r, g, bl, a);
        v(b, c.x - ax.x + ay.x, c.y - ax.y + ay.y, c.z - ax.z + ay.z, 0, 0, r, g, bl, a);
    }

    /** Ruban face caméra entre deux points ; v0/v1 = coordonnée V de la texture à chaque bout. */
    private static void ribbon(BufferBuilder b, Vec3 p0, Vec3 p1, float w0, float w1,
                               float v0, float v1, float r, float g, float bl, float a0, float a1) {
        // A zero-length segment has no direction, so nothing is drawn.
        Vec3 dir = p1.subtract(p0);
        if (dir.lengthSqr() < 1e-8) return;
        Vec3 mid = p0.add(p1).scale(0.5);
        // The width axis is perpendicular to both the segment and the view ray from its midpoint,
        // so the strip faces the camera. If the camera looks straight along the segment the cross
        // product vanishes and the ribbon is skipped.
        Vec3 side = dir.cross(cam.subtract(mid));
        if (side.lengthSqr() < 1e-8) return;
        side = side.normalize();
        Vec3 s0 = side.scale(w0 / 2), s1 = side.scale(w1 / 2);
        v(b, p0.x - s0.x, p0.y - s0.y, p0.z - s0.z, 0, v0, r, g, bl, a0);
        v(b, p0.x + s0.x, p0.y + s0.y, p0.z + s0.z, 1, v0, r, g, bl, a0);
        v(b, p1.x + s1.x, p1.y + s1.y, p1.z + s1.z, 1, v1, r, g, bl, a1);
        v(b, p1.x - s1.x, p1.y - s1.y, p1.z - s1.z, 0, v1, r, g, bl, a1);
    }

    /** Colonne verticale face caméra, plus fine au sommet. */
    private static void pillar(BufferBuilder b, Vec3 base, float height, float width,
                               float r, float g, float bl, float a) {
        if (height <= 0.01f || a <= 0.003f) return;
        // The top is 60% of the base width, and texture v runs from 0 at the base to 1 at the top.
        ribbon(b, base, base.add(0, height, 0), width, width * 0.6f, 0, 1, r, g, bl, a, a);
    }

    // ---- passe I : formes sombres ----

    private static void dark(Fx f, float age, BufferBuilder b) {
        // Comet shadow: appears only after landing, holds at 0.7 alpha for the first 40% of the
        // remaining time, then fades out. At e = 0.7 the alpha is 0.7 × 0.5 = 0.35.
        if (f.kind == 2) { // astre : ombre autour de l'impact
            int fall = f.d.length > 6 ? (int) f.d[6] : 22;
            if (age < fall) return;
            float e = (age - fall) / (f.duration - fall);
            Vec3 t = f.at(1).add(0, 0.04, 0);
            plane(b, t, UP, 9f, 0, 0.05f, 0.03f, 0.02f, 0.7f * (1f - Math.max(0f, (e - 0.4f) / 0.6f)));
        } else if (f.kind == 8) { // gueule : disque sombre au sol
            float rise = gueuleRise(age);
            plane(b, f.at(0).add(0, 0.03, 0), UP, (float) f.d[3] * 2.3f, 0, 0.03f, 0, 0.01f,
                    0.95f * rise);
        } else if (f.kind == 1 && (shaderPackInUse() || lens == null)) {
            // singularité sans lentille : disque noir à la place
            float s = singScale(age);
            // Two black sprites stand in for the lens when no lens can be drawn, scaled with the
            // same singScale curve.
            if (s > 0) {
                bill(b, f.at(0), 3.6f * s, 0, 0f, 0f, 0f, 1f);
                bill(b, f.at(0), 3.0f * s, 0, 0f, 0f, 0f, 1f);
            }
        }
    }

    /** Échelle de la singularité : apparition sur 9 tics, disparition entre 60 et 65. */
    private static float singScale(float age) {
        // Appears over 9 ticks and collapses between 60 and 65. For example, age 4.5 gives
        // smooth(0.5) = 0.5, age 62.5 gives 0.5, and from age 65 on it is 0.
        float g = smooth(age / 9f);
        if (age > 60) g *= Math.max(0f, 1f - (age - 60f) / 5f);
        return g;
    }

    /** Passe lumière : textures en luminance, couleur par forme. */
    private static void light(Fx f, float age, float partial, ResourceLocation t, BufferBuilder b) {
        // Called once for each additive texture. Every handler draws only the pieces that belong
        // to t, so one effect is spread over several draw calls.
        switch (f.kind) {
            case 0 -> aube(f, age, t, b);
            case 1 -> singularite(f, age, t, b);
            case 2 -> astre(f, age, t, b);
            case 3 -> arc(f, age, t, b);
            case 4 -> egide(f, age, partial, t, b);
            case 7 -> gouffreLight(f, age, t, b);
            case 8 -> gueuleLight(f, age, t, b);
            case 9 -> bulleLight(f, age, partial, t, b);
            case 10 -> roncesLight(f, age, partial, t, b);
            case 11 -> givreLight(f, age, t, b);
            case 12 -> trancheLight(f, age, partial, t, b);
            case ECLAT -> eclat(f, age, t, b);
            default -> { }
        }
    }

    /** Aube : runes au sol, anneaux qui s'élèvent, colonnes autour et halo. */
    private static void aube(Fx f, float age, ResourceLocation t, BufferBuilder b) {
        Vec3 c = f.at(0);
        // Fades in over 8 ticks and out over the last 12. grow reaches full size at tick 11.
        float a = fade(age, 8, 12, f.duration);
        float grow = smooth(age / 11f);
        if (t == RUNES) {
            // Two rune discs turn in opposite directions at different speeds.
            plane(b, c.add(0, 0.06, 0), UP, 12.5f * grow, age * 0.018f, 1f, 0.76f, 0.32f, 0.6f * a);
            plane(b, c.add(0, 0.08, 0), UP, 7.2f * grow, -age * 0.034f, 1f, 0.9f, 0.6f, 0.7f * a);
        } else if (t == RING) { // anneaux qui montent l'un après l'autre
            for (int k = 0; k < 8; k++) {
                // Ring k starts at tick 10k and rises for 18 ticks. For example, at age 25 ring 1
                // has e ≈ 0.83 and ring 2 has e ≈ 0.28, while the others are skipped.
                float e = (age - k * 10) / 18f;
                if (e < 0 || e > 1) continue;
                plane(b, c.add(0, 0.1 + e * 0.6, 0), UP, 14f * e, 0, 1f, 0.85f, 0.5f, (1 - e) * 0.85f * a);
            }
        } else if (t == TRAIL) { // 8 colonnes autour + la colonne centrale
            for (int i = 0; i < 8; i++) {
                // The eight outer columns turn slowly around the centre and rise 1.5 ticks apart.
                // A sine wobbles their height between 70% and 100%.
                double ang = i * Math.PI / 4 + age * 0.012;
                Vec3 base = c.add(Math.cos(ang) * 6 * grow, 0.05, Math.sin(ang) * 6 * grow);
                float h = 4.8f * smooth((age - i * 1.5f) / 12f) * (0.85f + 0.15f * (float) Math.sin(age * 0.5 + i));
                pillar(b, base, h, 0.75f, 1f, 0.84f, 0.5f, 0.6f * a);
            }
            pillar(b, c, 9.5f * grow, 2.2f, 1f, 0.9f, 0.65f, (0.26f + 0.1f * (float) Math.sin(age * 0.35)) * a);
        } else if (t == GLOW) { // halo + lueur au sol
            bill(b, c.add(0, 1.1, 0), 3.4f, 0, 1f, 0.88f, 0.55f, 0.45f * a);
            plane(b, c.add(0, 0.12, 0), UP, 13f * grow, 0, 1f, 0.8f, 0.4f, 0.1f * a);
        }
    }

    /** Singularité : disques et anneau pendant la vie, puis l'éclat après 60 tics. */
    private static void singularite(Fx f, float age, ResourceLocation t, BufferBuilder b) {
        Vec3 c = f.at(0);
        float s = singScale(age);

        // orientation stable tirée du seed, légèrement inclinée
        RandomSource rr = RandomSource.create(f.seed);
        double phi = rr.nextDouble() * Math.PI * 2;
        Vec3 n = new Vec3(Math.sin(0.38) * Math.cos(phi), Math.cos(0.38), Math.sin(0.38) * Math.sin(phi));

        if (s > 0) {
            if (t == DISK) { // deux disques contrarotatifs, orange et violet
                plane(b, c, n, 9.2f * s, age * 0.16f, 1f, 0.55f, 0.25f, 0.85f);
                plane(b, c, n, 6.5f * s, -age * 0.27f, 0.75f, 0.45f, 1f, 0.6f);
            } else if (t == RING) { // anneau scintillant
                float fl = 0.8f + 0.2f * (float) Math.sin(age * 1.7);
                bill(b, c, 3.45f * s, age * 0.1f, 1f, 0.78f, 0.5f, 0.85f * fl);
            } else if (t == GLOW) { // halo
                bill(b, c, 10f * s, 0, 0.5f, 0.22f, 0.85f, 0.28f);
            }
        }
        // After tick 60 the burst grows from 0 to 1 in e over the rest of the duration, so
        // duration must be greater than 60 for the burst to show.
        if (age > 60) { // l'éclat
            float e = (age - 60f) / (f.duration - 60f);
            if (t == CORE) bill(b, c, 2f + e * 15f, 0, 1f, 0.92f, 1f, (float) Math.pow(1 - e, 1.5));
            else if (t == RING) {
                plane(b, c, UP, e * 30f, 0, 0.8f, 0.6f, 1f, (1 - e) * 0.9f);
                bill(b, c, e * 22f, 0, 1f, 1f, 1f, (1 - e) * 0.6f);
            }
        }
    }

    /** Astre : la comète en vol (noyau + traîne), puis l'impact (halo, anneaux, colonne). */
    private static void astre(Fx f, float age, ResourceLocation t, BufferBuilder b) {
        // Uses the same fall default and the same k^1.5 path as the tick and dark passes, so the
        // drawn head matches the particles.
        int fall = f.d.length > 6 ? (int) f.d[6] : 22;
        Vec3 s = f.at(0), tg = f.at(1);
        if (age < fall) {
            float k = age / (float) fall;
            Vec3 head = s.lerp(tg, Math.pow(k, 1.5));
            // The tail points back toward the start. Its length is the distance flown so far,
            // capped at 18 blocks.
            Vec3 back = s.subtract(tg).normalize();
            float len = (float) Math.min(18, s.distanceTo(head) + 0.01);
            Vec3 tail = head.add(back.scale(len));
            if (t == TRAIL) { // la traîne : large + cœur clair
                ribbon(b, head, tail, 2.8f, 0.6f, 0, 1, 1f, 0.55f, 0.22f, 0.95f, 0.95f);
                ribbon(b, head, head.add(back.scale(len * 0.6)), 1f, 0.2f, 0, 1, 1f, 0.95f, 0.8f, 1f, 1f);
            } else if (t == CORE) bill(b, head, 2.4f, 0, 1f, 0.97f, 0.85f, 1f);
            else if (t == GLOW) {
                bill(b, head, 5.5f, 0, 1f, 0.55f, 0.2f, 0.9f);
                bill(b, head, 10f, 0, 1f, 0.3f, 0.1f, 0.35f);
            } else if (t == RUNES) { // marqueur au sol qui pulse
                float pulse = 0.6f + 0.4f * (float) Math.sin(age * 0.7);
                plane(b, tg.add(0, 0.06, 0), UP, 6f, -age * 0.06f, 1f, 0.32f, 0.15f, 0.75f * pulse);
            } else if (t == RING) plane(b, tg.add(0, 0.08, 0), UP, 4f + 12f * (1 - k), 0, 1f, 0.42f, 0.2f, 0.8f);
        } else {
            // After landing, e runs from 0 to 1 over the remaining ticks and drives the growing,
            // fading rings, halo and column.
            float e = (age - fall) / (f.duration - fall);
            if (t == GLOW) bill(b, tg.add(0, 1, 0), 5f + e * 12f, 0, 1f, 0.58f, 0.25f, (float) Math.pow(1 - e, 2));
            else if (t == CORE) bill(b, tg.add(0, 0.8, 0), 3.5f + e * 7f, 0, 1f, 0.95f, 0.82f, (float) Math.pow(1 - e, 3));
            else if (t == RING) {
                plane(b, tg.add(0, 0.15, 0), UP, e * 40f, 0, 1f, 0.55f, 0.3f, (1 - e) * 0.95f);
                plane(b, tg.add(0, 0.25, 0), UP, e * 24f, 0, 1f, 0.82f, 0.6f, (1 - e) * 0.6f);
            } else if (t == TRAIL) pillar(b, tg, 16f * (1 - e), 3.4f, 1f, 0.5f, 0.2f, (1 - e) * 0.75f);
        }
    }

    /** Arc : éclair en zigzag qui s'efface, avec ramifications. */
    private static void arc(Fx f, float age, ResourceLocation t, BufferBuilder b) {
        // Only the streak, glow and core passes draw anything for an arc.
        if (t != STREAK && t != GLOW && t != CORE) return;
        // Fades linearly over the duration. For the first 6 ticks, frames where floor(age·3) is
        // even are dimmed to 55%; for example, age 0.2 is dimmed and age 0.4 is not.
        float a = Math.max(0, 1f - age / f.duration);
        if (age < 6 && ((int) (age * 3)) % 2 == 0) a *= 0.55f; // clignotement au départ
        int n = f.d.length / 3;
        // The seed changes only when floor(age/2) changes, so the zigzag stays the same for two
        // ticks and then changes.
        RandomSource rnd = RandomSource.create(f.seed + (long) (age / 2)); // forme renouvelée tous les 2 tics
        for (int i = 0; i + 1 < n; i++) {
            Vec3 p0 = f.at(i), p1 = f.at(i + 1);
            if (t == STREAK) {
                List<Vec3> pts = jag(p0, p1, rnd, 9, 0.11);
                for (int k = 0; k + 1 < pts.size(); k++) { // halo bleu + cœur blanc
                    ribbon(b, pts.get(k), pts.get(k + 1), 0.6f, 0.6f, 0, 1, 0.4f, 0.72f, 1f, 0.5f * a, 0.5f * a);
                    ribbon(b, pts.get(k), pts.get(k + 1), 0.15f, 0.15f, 0, 1, 0.93f, 0.97f, 1f, a, a);
                }
                for (int br = 0; br < 2; br++) { // deux branches depuis un point au hasard
                    // The branch starts at an interior point of the zigzag. Math.max keeps the
                    // bound passed to nextInt at least 1.
                    Vec3 from = pts.get(1 + rnd.nextInt(Math.max(1, pts.size() - 2)));
                    Vec3 dir = p1.subtract(p0).normalize().add(rnd.nextGaussian() * 0.8,
                            rnd.nextGaussian() * 0.8, rnd.nextGaussian() * 0.8).normalize();
                    // Each branch reaches 22% of its segment's length, in a direction scattered
                    // around the segment's own.
                    Vec3 to = from.add(dir.scale(p0.distanceTo(p1) * 0.22));
                    List<Vec3> bp = jag(from, to, rnd, 3, 0.15);
                    for (int k = 0; k + 1 < bp.size(); k++)
                        ribbon(b, bp.get(k), bp.get(k + 1), 0.1f, 0.04f, 0, 1, 0.7f, 0.9f, 1f, 0.6f * a, 0.2f * a);
                }
            } else if (t == GLOW) bill(b, p1, 2.4f * a + 0.6f, 0, 0.5f, 0.8f, 1f, 0.7f * a);
            else { // CORE : point blanc à l'impact, et au départ au début
                bill(b, p1, 0.9f, 0, 0.9f, 0.97f, 1f, a);
                if (i == 0 && age < 4) bill(b, p0, 0.22f, 0, 0.9f, 0.97f, 1f, a);
            }
        }
    }

    /** Ligne brisée entre deux points, écartée au milieu et jointe aux bouts. */
    private static List<Vec3> jag(Vec3 p0, Vec3 p1, RandomSource rnd, int segs, double amp) {
        // Returns segs + 1 points with both ends exact. The offset limit is min(0.9, amp·len)
        // scaled by sin(kπ); for example, a 5-block segment with amp 0.11 allows up to 0.55 at its
        // middle.
        List<Vec3> out = new ArrayList<>();
        Vec3 d = p1.subtract(p0);
        double len = d.length();
        Vec3 n1 = d.cross(UP);
        // For a vertical segment the cross product with UP is zero, so the X axis is used as the
        // first offset direction.
        if (n1.lengthSqr() < 1e-6) n1 = new Vec3(1, 0, 0);
        n1 = n1.normalize();
        Vec3 n2 = d.normalize().cross(n1).normalize();
        out.add(p0);
        double m = Math.min(0.9, amp * len);
        for (int i = 1; i < segs; i++) {
            double k = i / (double) segs;
            double sw = Math.sin(k * Math.PI); // s'écarte au milieu, rejoint les bouts
            out.add(p0.add(d.scale(k)).add(n1.scale(rnd.nextGaussian() * m * sw))
                    .add(n2.scale(rnd.nextGaussian() * m * sw)));
        }
        out.add(p1);
        return out;
    }

    /** Égide : la sphère (HEX), l'anneau au sol et les ondulations d'impact (RING), 6 points en orbite (CORE). */
    private static void egide(Fx f, float age, float partial, ResourceLocation t, BufferBuilder b) {
        Minecraft mc = Minecraft.getInstance();
        Entity owner = mc.level == null ? null : mc.level.getEntity(f.entity);
        // Follows the owner while it is loaded, and otherwise uses d[0..2]; both are raised 1
        // block to the body centre.
        Vec3 c = (owner != null ? owner.getPosition(partial) : f.at(0)).add(0, 1, 0);
        // Pops in with overshoot over 8 ticks. In the last 10 ticks it swells by 15% while its
        // alpha drops to 0.
        float s = age < 8 ? backOut(age / 8f) : 1f;
        float a = 1f;
        if (age > f.duration - 10) { float e = (age - (f.duration - 10)) / 10f; s = 1f + 0.15f * e; a = 1f - e; }
        float r = 4.5f * s;
        if (t == HEX) {
            sphere(b, c, r, age, a, f.entity);
        } else if (t == RING) { // anneau au sol + ondulations d'impact sur la surface
            plane(b, c.add(0, -0.95, 0), UP, r * 2.05f, 0, 0.5f, 0.95f, 1f, 0.4f * a);
            for (Ripple rp : RIPPLES) {
                if (rp.owner() != f.entity) continue;
                // A ripple plays out over 14 ticks. The extra ticks it stays in RIPPLES only fall
                // into the e > 1 skip.
                float e = (mc.level.getGameTime() - rp.start() + partial) / 14f;
                if (e < 0 || e > 1) continue;
                Vec3 n = rp.pos().subtract(c);
                // A hit exactly at the centre has no direction, so the ripple is placed at the top
                // of the sphere.
                if (n.lengthSqr() < 1e-4) n = UP;
                Vec3 on = c.add(n.normalize().scale(r));
                plane(b, on, n, 0.6f + e * 3.4f, 0, 0.8f, 1f, 1f, (1 - e) * 0.95f * a);
            }
        } else if (t == CORE) { // 6 points en orbite
            for (int i = 0; i < 6; i++) {
                double ang = age * 0.05 + i * Math.PI / 3;
                bill(b, c.add(Math.cos(ang) * r, Math.sin(age * 0.07 + i) * 0.4,
                        Math.sin(ang) * r), 0.55f, 0, 0.7f, 1f, 1f, 0.85f * a);
            }
        }
    }

    /**
     * Ease-out with overshoot: 0 maps to 0 and 1 to 1, but in between it goes past 1. For example,
     * x = 0.8 gives about 1.047.
     */
    private static float backOut(float x) {
        float c1 = 1.70158f, c3 = c1 + 1;
        return 1 + c3 * (float) Math.pow(x - 1, 3) + c1 * (float) Math.pow(x - 1, 2);
    }

    /** Sphère du bouclier : plus opaque sur les bords, renforcée près des impacts, fondue sous l'équateur. */
    private static void sphere(BufferBuilder b, Vec3 c, float r, float age, float a, int owner) {
        Minecraft mc = Minecraft.getInstance();
        // A latitude/longitude grid of 18 × 36 quads. Each quad computes its four corners on its
        // own, so shared vertices are worked out more than once.
        int lat = 18, lon = 36;
        float uRep = 8f;
        // Scales v so a hexagonal texture cell keeps its aspect ratio; with uRep = 8 this is about
        // 4.62 repeats from pole to pole.
        float vRep = (float) (uRep * 0.5 / Math.sqrt(3.0) * 2.0); // rapport d'aspect d'une maille hexagonale
        float scroll = age * 0.0025f;
        long now = mc.level == null ? 0 : mc.level.getGameTime();
        List<Ripple> rs = new ArrayList<>();
        // Ripples are filtered to this owner once, not for every vertex.
        for (Ripple rp : RIPPLES) if (rp.owner() == owner) rs.add(rp);
        for (int i = 0; i < lat; i++) {
            double t0 = Math.PI * i / lat, t1 = Math.PI * (i + 1) / lat;
            for (int j = 0; j < lon; j++) {
                double p0 = Math.PI * 2 * j / lon, p1 = Math.PI * 2 * (j + 1) / lon;
                double[][] q = { { t0, p0 }, { t0, p1 }, { t1, p1 }, { t1, p0 } };
                for (double[] tp : q) {
                    Vec3 nn = new Vec3(Math.sin(tp[0]) * Math.cos(tp[1]), Math.cos(tp[0]), Math.sin(tp[0]) * Math.sin(tp[1]));
                    Vec3 p = c.add(nn.scale(r));
                    Vec3 toCam = cam.subtract(p).normalize();
                    // Fresnel term: 0 where the surface faces the camera and 1 on the silhouette,
                    // so alpha runs from 0.05 at the centre to 0.67 at the edge.
                    float fres = 1f - (float) Math.abs(nn.dot(toCam));
                    float al = 0.05f + 0.62f * (float) Math.pow(fres, 2.6);
                    float boost = 0;
                    for (Ripple rp : rs) { // renfort près des impacts récents
                        float e = (now - rp.start()) / 14f;
                        if (e < 0 || e > 1) continue;
                        Vec3 rn = rp.pos().subtract(c);
                        if (rn.lengthSqr() < 1e-4) continue;
                        double dd = c.add(rn.normalize().scale(r)).distanceTo(p);
                        // Gaussian falloff around each hit point on the sphere. A fresh hit adds 1
                        // at distance 0 and about 0.37 at 1.6 blocks, and the boost shrinks
                        // linearly over 14 ticks.
                        boost += (1 - e) * (float) Math.exp(-dd * dd / 2.6);
                    }
                    // Past a fixed polar angle below the equator, alpha falls linearly to zero
                    // over a fixed angular span; above that angle it stays at 1.
                    float below = tp[0] > 1.9477874452256718 // fondu sous l'équateur
                            ? (float) Math.max(0, 1 - (tp[0] - 1.9477874452256718) / 0.6283185307179586) : 1f;
                    // u wraps uRep times around the sphere and scrolls slowly with age, so the
                    // pattern drifts.
                    float u = (float) (tp[1] / (Math.PI * 2)) * uRep + scroll;
                    float vv = (float) (tp[0] / Math.PI) * vRep;
                    // Ripples push the red channel and alpha up. The alpha may go above 1 here,
                    // because v clamps it.
                    v(b, p.x, p.y, p.z, u, vv, 0.45f + boost * 0.5f, 0.9f, 1f, (al + boost * 0.9f) * a * below);
                }
            }
        }
    }

    // ---- passe II : géométrie opaque ----

    /** Passe opaque : fond du gouffre, crevasses, crocs, ronces, glace et eau. */
    private static void solid(Fx f, float age, float partial, ResourceLocation t, BufferBuilder b) {
        // Opaque pass dispatch, called once for each texture in the second pass. Blending is still
        // on with the default blend function, so alpha below 1 stays translucent.
        switch (f.kind) {
            case 8 -> {
                Vec3 c = f.at(0);
                float R = (float) f.d[3], rise = gueuleRise(age);
                if (t == CRACK) plane(b, c.add(0, 0.02, 0), UP, R * 4.2f, 1.1f, 1f, 1f, 1f,
                        0.8f * fade(age, 3, 12, f.duration));
                else if (t == RING) plane(b, c.add(0, 0.05, 0), UP, R * 2.25f, 0, 0.42f, 0.04f, 0.07f, 0.95f * rise);
                else if (t == FANG) gueuleTeeth(f, age, b);
            }
            case 10 -> { if (t == THORN) roncesVines(f, age, partial, b, false); } // les ronces opaques
            case 9 -> { if (t == WATER) { // la masse d'eau de la bulle
                Vec3 c = followed(f, partial);
                // The water body is drawn tinted at low alpha here; bulleLight adds the additive
                // reflection.
                if (c != null) waterSphere(b, c, (float) f.d[0], age, 0.16f, false);
            } }
            case 11 -> { if (t == ICE) givreSpikes(f, age, b, false); }
            case 7 -> {
                Vec3 c = f.at(0);
                // Opens over 8 ticks and closes over 4 after life. For example, at life + 2 the
                // open value is 1 − smooth(0.5) = 0.5.
                float R = (float) f.d[3], depth = (float) f.d[4], life = (float) f.d[5];
                float open = smooth(age / 8f) * (age > life ? 1f - smooth((age - life) / 4f) : 1f);
                if (t == VOID) // le fond du puits
                    plane(b, c.add(0, -depth + 0.04, 0), UP, R * 1.6f * open, age * 0.01f, 1f, 1f, 1f, open);
                else if (t == CRACK)
                    plane(b, c.add(0, 0.03, 0), UP, R * 3.6f, 0.3f, 1f, 1f, 1f,
                            0.85f * fade(age, 4, 14, f.duration));
            }
            default -> { }
        }
    }

    /** Montée des crocs : sortie en 10 tics, tenue, affaissement à partir de 36. */
    private static float gueuleRise(float age) {
        // Rises over 10 ticks, holds, then sinks from tick 36. For example, age 45 gives 1 −
        // smooth(0.5) = 0.5, and from 54 on it is 0.
        if (age < 10) return smooth(age / 10f);
        if (age > 36) return 1f - smooth((age - 36f) / 18f);
        return 1f;
    }

    /** Les 28 crocs : 16 à l'extérieur + 12 à l'intérieur (décalés), qui se dressent, claquent et s'affaissent. */
    private static void gueuleTeeth(Fx f, float age, BufferBuilder b) {
        Vec3 c = f.at(0);
        float R = (float) f.d[3], rise = gueuleRise(age);
        if (rise <= 0.01f) return;
        // Tilt in radians: 0.05 until tick 10, then leaning in toward about 1.1 by tick 22 (×1.1
        // after 18), held at 1.25 until 26, then easing back to 0.8 by 34.
        float tilt = // 0 = debout ; 1.25 = penchés vers le centre (le claquement)
                age < 10 ? 0.05f : age < 22 ? 0.05f + 1.0f * smooth((age - 10f) / 12f) * (age > 18 ? 1.1f : 1f)
                : age < 26 ? 1.25f : 1.25f - 0.45f * smooth((age - 26f) / 8f);
        for (int ring = 0; ring < 2; ring++) {
            int n = ring == 0 ? 16 : 12;
            float rad = ring == 0 ? R : R * 0.7f, h = ring == 0 ? 3.4f : 2.3f;
            float w = ring == 0 ? 0.95f : 0.7f, sh = ring == 0 ? 1f : 0.82f;
            for (int i = 0; i < n; i++) {
                double a = (i + (ring == 0 ? 0 : 0.5)) * Math.PI * 2 / n;
                Vec3 radial = new Vec3(Math.cos(a), 0, Math.sin(a));
                Vec3 tang = new Vec3(-Math.sin(a), 0, Math.cos(a));
                float hh = h * (0.85f + 0.15f * (float) Math.sin(i * 2.3)); // hauteurs inégales
                // The base sinks by (1 − rise)·hh, so a fang comes up out of the ground instead of
                // growing in place. The extra 0.15 hides its foot.
                Vec3 base = c.add(radial.scale(rad)).add(0, -hh * (1f - rise) - 0.15, 0);
                float tl = tilt * (ring == 0 ? 1f : 0.8f);
                // Tilting the up axis against the radial direction leans every fang toward the
                // centre of the jaw.
                Vec3 axis = UP.scale(Math.cos(tl)).add(radial.scale(-Math.sin(tl))); // s'incline vers le centre
                Vec3 tip = base.add(axis.scale(hh));
                fangQuad(b, base, tip, tang, w, sh);
                // A second quad crosses the first, so the fang still has width when seen edge-on.
                fangQuad(b, base, tip, radial.scale(Math.cos(tl)).add(UP.scale(Math.sin(tl))), w * 0.8f, sh * 0.9f);
            }
        }
    }

    /**
     * Opaque quad from base to tip, w wide along side and shaded a flat grey sh. Texture v is 1 at
     * the base and 0 at the tip.
     */
    private static void fangQuad(BufferBuilder b, Vec3 base, Vec3 tip, Vec3 side, float w, float sh) {
        Vec3 s = side.normalize().scale(w / 2);
        v(b, base.x - s.x, base.y - s.y, base.z - s.z, 0, 1, sh, sh, sh, 1f);
        v(b, base.x + s.x, base.y + s.y, base.z + s.z, 1, 1, sh, sh, sh, 1f);
        v(b, tip.x + s.x, tip.y + s.y, tip.z + s.z, 1, 0, sh, sh, sh, 1f);
        v(b, tip.x - s.x, tip.y - s.y, tip.z - s.z, 0, 0, sh, sh, sh, 1f);
    }

    // ---- passe III : lumières (additif, texture = couleur) ----

    /** Gouffre : anneau du bord, disque et halo du fond, colonnes dans le puits. */
    private static void gouffreLight(Fx f, float age, ResourceLocation t, BufferBuilder b) {
        Vec3 c = f.at(0);
        float R = (float) f.d[3], depth = (float) f.d[4], life = (float) f.d[5];
        // Same opening and closing curve as the opaque chasm pass, so the lights follow the pit.
        float open = smooth(age / 8f) * (age > life ? 1f - smooth((age - life) / 4f) : 1f);
        float pulse = 0.75f + 0.25f * (float) Math.sin(age * 0.4);
        Vec3 bottom = c.add(0, -depth + 0.08, 0);
        if (t == RING) {
            plane(b, c.add(0, 0.06, 0), UP, R * 2.15f * open, 0, 1f, 0.5f, 0.2f, 0.75f * pulse * open);
            // After closing, a wave grows from 2R by up to 22 blocks and fades as e goes from 0 at
            // life to 1 at duration.
            if (age > life) { // onde à la fermeture
                float e = (age - life) / (f.duration - life);
                plane(b, c.add(0, 0.2, 0), UP, R * 2f + e * 22f, 0, 1f, 0.7f, 0.4f, (1 - e) * 0.9f);
            }
        } else if (t == DISK) {
            plane(b, bottom, UP, R * 1.7f * open, age * 0.05f, 0.65f, 0.3f, 1f, 0.75f * open);
        } else if (t == GLOW) {
            plane(b, bottom.add(0, 0.05, 0), UP, R * 2.6f * open, 0, 0.55f, 0.2f, 1f, 0.55f * open);
            bill(b, bottom.add(0, 0.6, 0), R * 1.4f * open, 0, 0.6f, 0.3f, 1f, 0.35f * pulse * open);
        } else if (t == TRAIL) {
            for (int i = 0; i < 5; i++) { // colonnes qui montent du fond
                double a = i * Math.PI * 2 / 5 + age * 0.03;
                pillar(b, bottom.add(Math.cos(a) * R * 0.45, 0, Math.sin(a) * R * 0.45),
                        (depth + 3f) * open, 0.6f, 0.6f, 0.35f, 1f, 0.35f * open);
            }
        }
    }

    /** Gueule : lueur rouge à la base, puis éclat rouge au claquement. */
    private static void gueuleLight(Fx f, float age, ResourceLocation t, BufferBuilder b) {
        Vec3 c = f.at(0);
        float R = (float) f.d[3];
        // The red snap burst lasts from tick 22 to 34 and grows and fades linearly over those 12
        // ticks.
        if (age >= 22 && age < 34) { // claquement
            float e = (age - 22f) / 12f;
            if (t == GLOW) bill(b, c.add(0, 1.4, 0), 6f + e * 4f, 0, 1f, 0.15f, 0.1f, (1 - e) * 0.8f);
            else if (t == RING) plane(b, c.add(0, 0.1, 0), UP, R * 2f + e * 14f, 0, 1f, 0.3f, 0.2f, (1 - e) * 0.8f);
        }
        if (t == GLOW && age < 22) // lueur rouge à la base
            plane(b, c.add(0, 0.08, 0), UP, R * 2.4f, 0, 0.8f, 0.1f, 0.05f, 0.25f * gueuleRise(age));
    }

    // ---- bulle --------------------------------------------------------------------------------

    /** L'eau : sphère en latitudes/longitudes ondulante, masse teintée ou reflet additif.
     *  Elle enfle à l'apparition (backOut sur 7 tics). */
    private static void waterSphere(BufferBuilder b, Vec3 c, float r, float age, float a, boolean additive) {
        int lat = 14, lon = 26;
        // Swells with overshoot over 7 ticks and then stays at full radius.
        float grow = backOut(Math.min(1f, age / 7f));
        for (int i = 0; i < lat; i++) {
            double t0 = Math.PI * i / lat, t1 = Math.PI * (i + 1) / lat;
            for (int j = 0; j < lon; j++) {
                double p0 = Math.PI * 2 * j / lon, p1 = Math.PI * 2 * (j + 1) / lon;
                double[][] q = { { t0, p0 }, { t0, p1 }, { t1, p1 }, { t1, p0 } };
                for (double[] tp : q) {
                    // Wobbles the radius by up to ±4.5%, with latitude and longitude waves moving
                    // at different speeds.
                    double wob = 1 + 0.045 * Math.sin(3 * tp[0] + age * 0.31) * Math.sin(2 * tp[1] + age * 0.23);
                    Vec3 nn = new Vec3(Math.sin(tp[0]) * Math.cos(tp[1]), Math.cos(tp[0]), Math.sin(tp[0]) * Math.sin(tp[1]));
                    Vec3 p = c.add(nn.scale(r * wob * grow));
                    float fres = 1f - (float) Math.abs(nn.dot(cam.subtract(p).normalize())); // 1 sur les bords
                    float u = (float) (tp[1] / Math.PI) * 2f + age * 0.01f;
                    float vv = (float) (tp[0] / Math.PI) * 1.5f + age * 0.006f;
                    if (additive) // reflet : blanc-bleu sur les bords
                        v(b, p.x, p.y, p.z, u, vv, 0.55f, 0.85f, 1f,
                                (0.1f + 0.75f * (float) Math.pow(fres, 2.2)) * a);
                    else // la masse d'eau, plus opaque sur les bords
                        v(b, p.x, p.y, p.z, u, vv, 0.2f, 0.5f, 0.85f, a * (0.6f + 0.6f * fres));
                }
            }
        }
    }

    /** Bulle : reflet de la surface (WATER), tache spéculaire et halo (GLOW). */
    private static void bulleLight(Fx f, float age, float partial, ResourceLocation t, BufferBuilder b) {
        // Uses the same followed position as the lens and the opaque water, so all layers of the
        // bubble stay together.
        Vec3 c = followed(f, partial);
        if (c == null) return;
        float r = (float) f.d[0];
        if (t == WATER) waterSphere(b, c, r, age, 1f, true);
        else if (t == GLOW) { // tache spéculaire en haut à gauche + halo
            // The highlight is moved toward the screen's left and up along the camera basis, so it
            // stays in the same screen corner whatever the view angle.
            Vec3 spec = c.add(new Vec3(left).scale(r * 0.38)).add(new Vec3(up).scale(r * 0.42));
            bill(b, spec, r * 0.4f, 0, 1f, 1f, 1f, 0.55f);
            bill(b, c, r * 2.6f, 0, 0.3f, 0.6f, 1f, 0.12f);
        }
    }

    // ---- ronces -------------------------------------------------------------------------------

    /** Ronces : par cible, 4 racines qui glissent au sol vers elle puis s'enroulent en spirale
     *  jusqu'au sommet ; elles flétrissent et s'effacent à la fin.
     *  @param glow true = version élargie en additif. */
    private static void roncesVines(Fx f, float age, float partial, BufferBuilder b, boolean glow) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // Timeline: spirals grow for 10 ticks, the colour withers from tick 78 over 18 ticks, and
        // everything fades from tick 86 to nothing at tick 98.
        float grow = smooth(age / 10f);
        float wither = age > 78 ? smooth((age - 78f) / 18f) : 0f;
        float cr = 1f - 0.35f * wither, cg = 1f - 0.6f * wither, cb = 1f - 0.7f * wither;
        // Before tick 86 the argument is negative, smooth clamps it to 0, and a stays at 1.
        float a = 1f - smooth((age - 86f) / 12f); // effacement final
        if (a <= 0) return;
        for (int i = 3; i < f.d.length; i++) { // d[3..] = identifiants des cibles
            Entity e = mc.level.getEntity((int) Math.round(f.d[i]));
            if (e == null) continue;
            Vec3 base = e.getPosition(partial);
            float h = e.getBbHeight() * 1.1f, rr = e.getBbWidth() * 0.55f + 0.3f;
            for (int k = 0; k < 4; k++) {
                // Adding the index i to the phase turns each target's four roots to different
                // angles.
                double ph = k * Math.PI / 2 + i;
                Vec3 root0 = base.add(Math.cos(ph) * (rr + 1.3), 0.05, Math.sin(ph) * (rr + 1.3));
                Vec3 root1 = base.add(Math.cos(ph) * rr, 0.08, Math.sin(ph) * rr);
                float rg = smooth(age / 4f); // la racine glisse au sol vers la cible
                // prev carries over from the last root segment into the spiral, so the root and
                // the spiral form one continuous vine.
                Vec3 prev = root0;
                for (int s = 1; s <= 4; s++) { // la racine
                    Vec3 p = root0.lerp(root1, (s / 4.0) * rg).add(0, Math.sin(s * 0.8) * 0.06, 0);
                    vine(b, prev, p, 0.42f, 0.38f, (s - 1) / 3f, s / 3f, cr, cg, cb, a, glow);
                    prev = p;
                }
                int segs = 24; // la spirale
                for (int s = 1; s <= segs; s++) {
                    float u = (float) s / segs;
                    // The spiral shows only up to the grow fraction and winds 1.2 turns, narrowing
                    // by 20% toward the top.
                    if (u > grow) break;
                    double ang = ph + u * Math.PI * 2.4;
                    float rad = rr * (1f - 0.2f * u);
                    Vec3 p = base.add(Math.cos(ang) * rad, u * h, Math.sin(ang) * rad);
                    vine(b, prev, p, 0.4f - 0.14f * u, 0.4f - 0.14f * u, (s - 1) / 5f, s / 5f, cr, cg, cb, a, glow);
                    prev = p;
                }
            }
        }
    }

    private static void vine(BufferBuilder b, Vec3 p0, Vec3 p1, float w0, float w1,
                             float v0, float v1, float r, float g, float bl, float a, boolean glow) {
        // The glow version ignores the given v range and colour, and draws a wide faint green
        // strip.
        if (glow) { // plus large, vert et faible
            ribbon(b, p0, p1, w0 * 2.4f, w1 * 2.4f, 0, 1, 0.3f, 1f, 0.35f, 0.18f * a, 0.18f * a);
        } else {
            ribbon(b, p0, p1, w0, w1, v0, v1, r, g, bl, a, a);
        }
    }

    /** Ronces : runes au sol, lueur des tiges, bourgeons roses après 70 tics. */
    private static void roncesLight(Fx f, float age, float partial, ResourceLocation t, BufferBuilder b) {
        Vec3 c = f.at(0);
        // Fades in over 6 ticks and out over the last 20 ticks of the duration.
        float a = fade(age, 6, 20, f.duration);
        if (t == RUNES) {
            plane(b, c.add(0, 0.06, 0), UP, 13f * smooth(age / 8f), age * 0.01f, 0.35f, 1f, 0.35f, 0.45f * a);
        } else if (t == STREAK) {
            roncesVines(f, age, partial, b, true);
        } else if (t == CORE && age > 70) { // bourgeons roses au sommet
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null) return;
            // Buds open over 8 ticks after tick 70 and follow the overall fade.
            float bloom = smooth((age - 70f) / 8f) * a;
            for (int i = 3; i < f.d.length; i++) {
                Entity e = mc.level.getEntity((int) Math.round(f.d[i]));
                if (e == null) continue;
                Vec3 base = e.getPosition(partial);
                float h = e.getBbHeight() * 1.05f, rr = e.getBbWidth() * 0.6f + 0.25f;
                for (int k = 0; k < 3; k++) {
                    double ang = k * Math.PI * 2 / 3 + i + 8.168140899333462;
                    bill(b, base.add(Math.cos(ang) * rr * 0.75, h, Math.sin(ang) * rr * 0.75),
                            0.45f * bloom, 0, 1f, 0.3f, 0.45f, bloom);
                }
            }
        }
    }

    // ---- givre : les pointes ----

    /** Pointes de glace : 3 par point de la ligne, chacune faite de trois pans croisés.
     *  @param glow true = halo additif au pied des pointes. */
    private static void givreSpikes(Fx f, float age, BufferBuilder b, boolean glow) {
        int n = givreCount(f);
        // The spike row runs along dir; side lies across it in the horizontal plane.
        Vec3 dir = new Vec3(f.d[0], 0, f.d[1]), side = new Vec3(-dir.z, 0, dir.x);
        for (int i = 0; i < n; i++) {
            // Point i appears at tick i, the same one-per-tick order as the snow and ice bursts in
            // tickGivre.
            if (age < i) break;
            // Each spike shoots up with overshoot over 3 ticks, then shrinks to nothing over the 3
            // ticks after its shatter tick.
            float g = backOut(Math.min(1f, (age - i) / 3f));
            float sh = age > givreShatter(i) ? 1f - smooth((age - givreShatter(i)) / 3f) : 1f;
            float s = g * sh;
            if (s <= 0.01f) continue;
            Vec3 p = givrePt(f, i);
            // Re-seeded for each point every call, so a given pass draws the same spikes every
            // frame.
            RandomSource rr = RandomSource.create(f.seed + i * 31L); // forme stable d'une frame à l'autre
            for (int k = -1; k <= 1; k++) { // 3 pointes, la centrale plus haute
                double off = k * 1.05 + rr.nextGaussian() * 0.2;
                float h = (float) ((1.3 + rr.nextDouble() * 1.3) * (k == 0 ? 1.35 : 1)) * s;
                Vec3 base = p.add(side.scale(off)).add(dir.scale(rr.nextGaussian() * 0.25)).add(0, -0.15, 0);
                Vec3 axis = UP.add(side.scale(k * 0.3 + rr.nextGaussian() * 0.12))
                        .add(dir.scale(0.22)).normalize();
                Vec3 tip = base.add(axis.scale(h));
                float w = 0.55f * (float) Math.sqrt(h + 0.2);
                if (glow) {
                    bill(b, base.add(0, 0.25, 0), w * 2.2f, 0, 0.5f, 0.85f, 1f, 0.35f * s);
                } else {
                    for (int q = 0; q < 3; q++) { // trois pans espacés de 60°, décalés au hasard
                        double qa = q * Math.PI / 3 + rr.nextDouble();
                        Vec3 sd = side.scale(Math.cos(qa)).add(dir.scale(Math.sin(qa)));
                        fangQuad(b, base, tip, sd, w, 0.85f + 0.15f * q);
                    }
                }
            }
        }
    }

    /**
     * Only the glow pass draws frost light: halos at the spike feet plus a blue ground disc under
     * every point that has appeared.
     */
    private static void givreLight(Fx f, float age, ResourceLocation t, BufferBuilder b) {
        if (t == GLOW) {
            givreSpikes(f, age, b, true);
            int n = givreCount(f);
            // No fade-in: full strength from the first tick, then fading over the last 20 ticks.
            float a = fade(age, 0, 20, f.duration);
            for (int i = 0; i < n; i++) { // lueur bleutée au sol sous chaque point éclos
                if (age < i) continue;
                plane(b, givrePt(f, i).add(0, 0.04, 0), UP, 3.2f, 0, 0.6f, 0.85f, 1f, 0.28f * a);
            }
        }
    }

    // ---- tranche ----

    /** Tranche : la déchirure qui s'efface en 12 tics, puis la marque sur chaque cible. */
    private static void trancheLight(Fx f, float age, float partial, ResourceLocation t, BufferBuilder b) {
        Vec3 a0 = f.at(0), b0 = f.at(1);
        // The tear fades linearly over its 12 ticks.
        if (age < 12) { // la déchirure
            float k = 1f - age / 12f;
            if (t == STREAK) {
                ribbon(b, a0, b0, 2.4f, 2.4f, 0, 1, 0.55f, 0.25f, 1f, 0.55f * k, 0.55f * k); // aura
                ribbon(b, a0, b0, 0.3f, 0.3f, 0, 1, 0.95f, 0.9f, 1f, k, k); // fil central
                for (int i = 1; i <= 5; i++) { // traits verticaux le long de la coupe
                    Vec3 p = a0.lerp(b0, i / 6.0).add(0, -0.05, 0);
                    // The vertical strokes brighten along the cut, from 1/6 strength near the
                    // first end to 5/6 near the second.
                    ribbon(b, p.add(0, -0.95, 0), p.add(0, 0.85, 0), 0.75f, 0.6f, 0, 1, 0.5f, 0.3f, 1f, 0.5f * k * (i / 6f), 0.3f * k * (i / 6f));
                }
            } else if (t == GLOW) bill(b, b0, 3.2f * k, 0, 0.6f, 0.3f, 1f, 0.6f * k);
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || (t != SLASH && t != GLOW)) return;
        for (int i = 6; i < f.d.length; i++) {
            Entity e = mc.level.getEntity((int) Math.round(f.d[i]));
            if (e == null) continue;
            Vec3 m = e.getPosition(partial).add(0, e.getBbHeight() / 2, 0);
            float h = Math.max(1.2f, e.getBbHeight());
            // Each target index gets its own fixed slash angle, the same every frame.
            float rot = (float) (i * 2.399 % (Math.PI * 2)); // angle stable, différent par cible
            // From tick 2 the slash sprite grows over 6 ticks. From 12 to 22 the mark grows by 1.6
            // of the target height and fades, with a violet glow behind it.
            if (age >= 2 && age < 12) {
                if (t == SLASH) {
                    float g = smooth((age - 2f) / 6f);
                    bill(b, m, h * 1.5f * g, rot, 0.9f, 0.8f, 1f, 0.9f);
                }
            } else if (age >= 12 && age < 22) { // la marque grandit et s'efface
                float e2 = (age - 12f) / 10f;
                if (t == SLASH) bill(b, m, h * (1.8f + e2 * 1.6f), rot, 1f, 1f, 1f, 1f - e2);
                else bill(b, m, h * (1.5f + e2 * 2.0f), 0, 0.6f, 0.3f, 1f, (1 - e2) * 0.6f);
            }
        }
    }

    // ---- éclat ----

    private static void eclat(Fx f, float age, ResourceLocation t, BufferBuilder b) {
        Vec3 c = f.at(0);
        // e runs from 0 to 1 over the splash's 30 ticks. The rings start at 1 block and grow to 10
        // or 6 blocks depending on the size flag.
        float e = age / f.duration;
        boolean big = f.d[3] > 0.5;
        if (t == RING) {
            plane(b, c, UP, (big ? 9f : 5f) * e + 1f, 0, 0.6f, 0.85f, 1f, (1 - e) * 0.9f);
            bill(b, c, (big ? 6f : 3.5f) * e + 1f, 0, 0.7f, 0.9f, 1f, (1 - e) * 0.6f);
        } else if (t == GLOW && age < 8) { // halo bref au centre
            bill(b, c, big ? 5f : 3f, 0, 0.5f, 0.8f, 1f, (1 - age / 8f) * 0.7f);
        }
    }

    // ==================================================================== la lentille

    private static void drawLens(Fx f, float age, Matrix4f proj, Matrix4f view, boolean packs) {
        if (!packs && lens != null) { // lentille de la singularité
            float s = singScale(age);
            if (s <= 0.01f) return;
            // The lens radius follows singScale, and its strength reaches 1 slightly before full
            // size.
            lens(f.at(0), 4.6f * s, 0.27173913f, Math.min(1f, s * 1.1f), 1f, proj, view);
            return;
        }
    }

    /** Lentille en un point donné ; false si le shader manque ou si un pack de shaders est actif. */
    public static boolean lensAt(Vec3 c, float worldR, float horizonFrac, float strength, float swirl,
                                 Camera camera, Matrix4f proj, Matrix4f view) {
        // Public entry point that may be called outside onRender, so it sets the camera fields
        // itself before drawing.
        if (lens == null || shaderPackInUse()) return false;
        cam = camera.getPosition(); left = new Vector3f(camera.getLeftVector()); up = new Vector3f(camera.getUpVector());
        lens(c, worldR, horizonFrac, strength, swirl, proj, view);
        return true;
    }

    private static void lens(Vec3 c, float worldR, float horizonFrac, float strength, float swirl,
                             Matrix4f proj, Matrix4f view) {
        Minecraft mc = Minecraft.getInstance();
        RenderTarget main = mc.getMainRenderTarget();
        // The screen radius comes from projecting the centre and a point worldR to its left; if
        // either is behind the camera, nothing is drawn.
        float[] sc = screen(c, proj, view, main);
        if (sc == null) return;
        float[] se = screen(c.add(left.x() * worldR, left.y() * worldR, left.z() * worldR), proj, view, main);
        if (se == null) return;
        float radPx = (float) Math.hypot(se[0] - sc[0], se[1] - sc[1]);
        // Lenses under 2 pixels across are skipped, which saves the frame copy.
        if (radPx < 2f) return; // trop petite à l'écran

        // The copy is rebuilt whenever the main target's size changes, and the old buffers are
        // freed first.
        if (copy == null || copy.width != main.width || copy.height != main.height) {
            if (copy != null) copy.destroyBuffers();
            copy = new TextureTarget(main.width, main.height, false, Minecraft.ON_OSX);
        }
        // copie du frame courant : lecture = main, écriture = copy, tampon couleur, filtrage au plus proche
        GlStateManager._glBindFramebuffer(36008, main.frameBufferId);
        GlStateManager._glBindFramebuffer(36009, copy.frameBufferId);
        GlStateManager._glBlitFrameBuffer(0, 0, main.width, main.height, 0, 0, copy.width, copy.height,
                16384, 9728);
        // The main target is bound for writing again so the lens quad draws into the visible
        // frame.
        main.bindWrite(false);

        RenderSystem.setShader(() -> lens);
        // The shader samples the frozen copy while drawing into the main target, so it never reads
        // the pixels it is writing.
        RenderSystem.setShaderTexture(0, copy.getColorTextureId());
        lens.safeGetUniform("LensCenter").set(sc[0], sc[1]);
        lens.safeGetUniform("LensScreen").set(main.width, main.height);
        lens.safeGetUniform("LensRadius").set(radPx);
        lens.safeGetUniform("LensHorizon").set(horizonFrac);
        lens.safeGetUniform("LensStrength").set(strength);
        lens.safeGetUniform("LensSwirl").set(swirl);
        RenderSystem.defaultBlendFunc();

        // The UVs run from −1 to 1 across the quad, so the shader gets coordinates centred on the
        // lens.
        float h = worldR * 1.08f; // quad un peu plus grand que le disque
        Vector3f ax = new Vector3f(left).mul(h), ay = new Vector3f(up).mul(h);
        BufferBuilder b = Tesselator.getInstance()
                .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        float x = (float) (c.x - cam.x), y = (float) (c.y - cam.y), z = (float) (c.z - cam.z);
        b.addVertex(x - ax.x - ay.x, y - ax.y - ay.y, z - ax.z - ay.z).setUv(-1, -1);
        b.addVertex(x + ax.x - ay.x, y + ax.y - ay.y, z + ax.z - ay.z).setUv(1, -1);
        b.addVertex(x + ax.x + ay.x, y + ax.y + ay.y, z + ax.z + ay.z).setUv(1, 1);
        b.addVertex(x - ax.x + ay.x, y - ax.y + ay.y, z - ax.z + ay.z).setUv(-1, 1);
        MeshData mesh = b.build();
        if (mesh != null) BufferUploader.drawWithShader(mesh);
    }

    /** Projection d'un point monde en pixels écran (null si derrière la caméra). */
    private static float[] screen(Vec3 p, Matrix4f proj, Matrix4f view, RenderTarget main) {
        Vector4f v = new Vector4f((float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z), 1f);
        view.transform(v);
        proj.transform(v);
        // Points behind or almost at the camera have w near zero or negative; they are rejected
        // instead of being divided by a tiny w.
        if (v.w <= 0.05f) return null;
        float nx = v.x / v.w, ny = v.y / v.w;
        // Maps normalized device coordinates to pixels, with y counted from the bottom. For
        // example, nx = 0 gives width/2.
        return new float[] { (nx * 0.5f + 0.5f) * main.width, (ny * 0.5f + 0.5f) * main.height };
    }

    /**
     * Reflection state: the lookup is done once, and a null irisApi afterward means the API is not
     * available.
     */
    private static boolean irisLooked;
    private static Object irisApi;
    private static Method irisInUse;

    /** Un pack Iris est-il actif ? (API par réflexion, sans dépendance à Iris). */
    private static boolean shaderPackInUse() {
        // The first call tries the lookup; any failure, including the class being absent, leaves
        // irisApi null and the check then always returns false.
        if (!irisLooked) {
            irisLooked = true;
            try {
                Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                irisApi = api.getMethod("getInstance").invoke(null);
                irisInUse = irisApi.getClass().getMethod("isShaderPackInUse");
            } catch (Throwable ignored) {
                irisApi = null;
            }
        }
        if (irisApi == null) return false;
        // If invoking the method fails, the check reports no shader pack.
        try { return (boolean) irisInUse.invoke(irisApi); }
        catch (Throwable ignored) { return false; }
    }

    // ==================================================================== HUD + flash

    private static void onGui(RenderGuiEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        GuiGraphics g = e.getGuiGraphics();
        int w = g.guiWidth(), h = g.guiHeight();
        // The flash is drawn whether or not the staff is held. For example, a flash of 0.45 gives
        // an alpha of 90 out of 255.
        if (flash > 0.01f) { // le flash d'impact
            int al = (int) (Math.min(1f, flash) * 200);
            g.fill(0, 0, w, h, (al << 24) | flashColor);
        }
        // The arcane bar shows only when a player exists, the GUI is not hidden and the main hand
        // holds the staff.
        if (mc.player == null || mc.options.hideGui
                || !(mc.player.getMainHandItem().getItem() instanceof ArcanesStaffItem)) return;
        // Without a level, now equals hudAt, so the cooldowns are shown as last received.
        long now = mc.level == null ? hudAt : mc.level.getGameTime();
        // More than five arcanes switch to smaller icons and tighter gaps to keep the bar short.
        int size = N > 5 ? 16 : 20, gap = N > 5 ? 2 : 3;
        int total = N * size + (N - 1) * gap;
        // The bar sits to the right of the hotbar. If it would pass the screen edge it is centred
        // above the hotbar.
        int x0 = w / 2 + 98, y0 = h - size - 3; // à droite de la barre d'action
        if (x0 + total > w - 2) { x0 = w / 2 - total / 2; y0 = h - 22 - size - 26; } // sinon au-dessus
        for (int i = 0; i < N; i++) {
            // The selected icon is raised 3 pixels and gets a gold frame.
            int x = x0 + i * (size + gap), y = y0 - (i == hudSel ? 3 : 0);
            g.fill(x - 1, y - 1, x + size + 1, y + size + 1,
                    i == hudSel ? 0xFFFFC860 : 0xAA000000); // cadre doré si sélectionné
            g.fill(x, y, x + size, y + size, 0xE0141218);
            g.blit(ICONS[i], x + 1, y + 1, 0, 0, size - 2, size - 2, size - 2, size - 2);
            // Remaining ticks are the received value minus the elapsed ticks. For example, 100
            // received 30 ticks ago leaves 70, shown as ceil(70 / 20) = 4 seconds with a veil of
            // ceil(size·70/max) pixels.
            double rem = Math.max(0, hudRem[i] - (now - hudAt));
            if (rem > 0) {
                int hh = (int) Math.ceil(size * rem / hudMax[i]); // voile de recharge
                g.fill(x, y, x + size, y + Math.min(size, hh), 0xB0000000);
                String sec = String.valueOf((int) Math.ceil(rem / 20.0));
                g.drawString(mc.font, sec, x + size / 2 - mc.font.width(sec) / 2, y + size / 2 - 4, 0xFFFFFFFF, true);
            }
        }
        // The selection is clamped for the name lookup so an out-of-range index cannot overrun
        // NAMES.
        String name = Arcanes.NAMES[Math.max(0, Math.min(N - 1, hudSel))];
        int nx = x0 + hudSel * (size + gap) + size / 2 - mc.font.width(name) / 2;
        // The label is centred over the selected icon and kept at least 2 pixels inside both
        // screen edges.
        g.drawString(mc.font, name, Math.max(2, Math.min(w - mc.font.width(name) - 2, nx)), y0 - 14, 0xFFFFD27A, true);
    }
}
