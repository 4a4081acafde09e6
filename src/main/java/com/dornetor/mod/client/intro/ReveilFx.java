/*
 * Plays a client-side wake-up cutscene that a server JSON message starts. start stores the ship id
 * and the anchors. onTick waits until the intro dimension is shown with its loading screen gone,
 * then begin stamps the clock and opens ReveilScreen. After that, each tick pins the player to the
 * deck, fires one-shot cues through the fx bitmask and moves the falling double. camera and
 * ReveilScreen.render read the same elapsed time from el(). Every position is ship-local and goes
 * through w on each use, so it follows a moving ship. stop undoes everything and can notify the
 * server.
 */
package com.dornetor.mod.client.intro;

import com.dornetor.mod.client.cine.CineDouble;
import com.dornetor.mod.client.faille.GouffreFx;
import com.dornetor.mod.client.story.StoryClient;
import com.dornetor.mod.ship.ShipEntity;
import com.google.gson.JsonObject;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;

/**
 * « Le Réveil » (fin de l'intro), déclenché par le serveur.
 *
 * <p><b>Tout est géré ICI, côté client</b>, en coordonnées locales du vaisseau (via
 * {@code ShipEntity.toWorld}) : caméra scriptée, position du joueur, double qui tombe
 * du portail, voiles, cinémascope, paupières et tout le bruitage. Le réseau ne sert
 * qu'à DÉCLENCHER (coords du vaisseau en local) et à CONCLURE (« intro.reveil.fin »).
 *
 * <p>La séquence ne démarre qu'une fois dans la dimension d'intro, l'écran de
 * chargement RETIRÉ.
 */
@EventBusSubscriber(modid = "foxdeathmod", value = Dist.CLIENT)
public final class ReveilFx {

    private ReveilFx() {
    }

    /**
     * True from start until stop, including the waiting phase before begin; cameraActive is the
     * narrower test for the scripted view.
     */
    public static boolean active() {
        return active;
    }

    private static boolean active;
    private static long recvMs;        // horloge murale de réception (timeout)
    private static long startMs = -1;  // début de la séquence ; -1 = en attente du monde

    // Référent : le vaisseau (suivi live), ou l'ancre d'origine à défaut :
    private static int shipId;
    /**
     * deck() offsets are added to this point, and the fallback in w subtracts it again, so offsets
     * are always measured from this spot on the deck.
     */
    private static Vec3 deckL;         // un point du pont en local (ancre des pieds)
    private static Vec3 abs;           // ancre d'origine (secours si pas de vaisseau client)
    private static float absYaw;
    private static ClientLevel level;  // monde où la séquence a démarré
    /**
     * Null until cue bit 2 fires and again after removeDouble; the fall code in onTick runs only
     * while it is set.
     */
    private static CineDouble dbl;
    private static boolean prevHideGui;
    /**
     * Reset only in start, so each of the cues 1 to 10 plays at most once per sequence even though
     * onTick tests them every tick.
     */
    private static int fx;             // bits des événements déjà joués
    /**
     * Camera jitter amplitude in blocks: set to 0.35 on impact and multiplied by 0.82 each tick,
     * so it drops below the 0.001 cutoff after about 30 ticks.
     */
    private static float shake;

    /**
     * All T_ constants are seconds on the el() clock, counted from begin.
     */
    private static final float T_PORTAL = 0.5f; // lueur du portail du gouffre
    private static final float T_FALL = 2.7f;   // chute « du ciel » de la double
    private static final float FALL = 1.0f;     // durée de la chute
    private static final float T_LAND = 3.7f;   // impact
    private static final float T_CLOSE = 4.05f; // le portail se referme
    /**
     * The camera cuts from the wide shot to the close-up 0.3 s after the impact, just before the
     * portal starts closing at T_CLOSE.
     */
    private static final float T_CLOSE_UP = 4.0f;
    private static final float T_FP = 5.5f;     // passage à la 1ère personne
    private static final float FP_LEN = 4.7f;   // durée de la 1ère personne
    /**
     * Equals T_FP + FP_LEN (5.5 + 4.7), so the first-person part runs for its full length before
     * stop.
     */
    private static final float T_END = 10.2f;   // fin de la cinématique réveil

    /**
     * Fixed id so that removeDouble can remove the double by id without keeping a separate handle.
     */
    private static final int DOUBLE_ID = -424_243;
    /**
     * Eye height used as the end of the first-person camera path when there is no local player.
     */
    private static final float EYE = 1.62f;

    // ------------------------------------------------------------- entrée

    public static void start(JsonObject o) {
        // A new trigger first tears down any running or pending sequence, without telling the
        // server.
        stop(false);
        active = true;
        recvMs = System.currentTimeMillis();
        // -1 puts onTick into the waiting phase until the intro world is ready.
        startMs = -1;
        // A missing "ship" key gives -1, which makes ship() return null and w fall back to abs.
        // The other keys are read without checks, so they must be present.
        shipId = o.has("ship") ? o.get("ship").getAsInt() : -1;
        deckL = new Vec3(o.get("lx").getAsDouble(), o.get("ly").getAsDouble(), o.get("lz").getAsDouble());
        abs = new Vec3(o.get("x").getAsDouble(), o.get("y").getAsDouble(), o.get("z").getAsDouble());
        absYaw = o.get("yaw").getAsFloat();
        fx = 0;
        shake = 0f;
    }

    // --- référent vaisseau + conversion local → monde -----------------

    private static ShipEntity ship() {
        Minecraft mc = Minecraft.getInstance();
        // The ship is looked up again on every call, so conversions follow the live entity and
        // drop to the fallback as soon as it disappears.
        if (mc.level == null || shipId < 0) return null;
        net.minecraft.world.entity.Entity e = mc.level.getEntity(shipId);
        return e instanceof ShipEntity s ? s : null;
    }

    private static float yaw() {
        ShipEntity s = ship();
        // Falls back to the yaw stored at trigger time when the ship entity is absent.
        return s != null ? s.getYRot() : absYaw;
    }

    /** Local → monde. Vaisseau présent (suivi live) ou repli sur l'ancre d'origine. */
    private static Vec3 w(double lx, double ly, double lz) {
        // With the ship present, its own transform converts the point. Otherwise the offset from
        // deckL is rotated by absYaw around abs through the static toWorld.
        ShipEntity s = ship();
        if (s != null) return s.toWorld(lx, ly, lz);
        return ShipEntity.toWorld(abs.x, abs.y, abs.z, absYaw,
                lx - deckL.x, ly - deckL.y, lz - deckL.z);
    }

    /** Point du pont en local, exprimé relativement au {@code deckL}. */
    private static Vec3 deck(double dx, double dy, double dz) {
        // Takes offsets from deckL, unlike w, which takes raw ship-local coordinates.
        return w(deckL.x + dx, deckL.y + dy, deckL.z + dz);
    }

    // --- horloge ------------------------------------------------------

    private static float el() {
        // Wall-clock seconds since begin, so the pacing does not depend on the tick rate. It stays
        // 0 while waiting.
        return startMs < 0 ? 0f : (System.currentTimeMillis() - startMs) / 1000f;
    }

    /**
     * Smoothstep: 0 up to a, 1 from b onward, and 3x² − 2x³ in between. For example, sm(0, 4, 2)
     * gives x = 0.5 and returns 0.5.
     */
    private static float sm(float a, float b, float t) {
        float x = Mth.clamp((t - a) / (b - a), 0f, 1f);
        return x * x * (3 - 2 * x);
    }

    public static boolean cameraActive() {
        // True only after begin has stamped startMs, so camera and hand hiding stay off during the
        // loading wait.
        return active && startMs >= 0;
    }

    /**
     * Returns {yaw, pitch} in Minecraft's convention: a target straight along +z gives yaw 0, and
     * a target 1 up and 1 ahead gives pitch −45 (negative looks up).
     */
    private static float[] look(Vec3 from, Vec3 to) {
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        return new float[]{
                (float) Math.toDegrees(Math.atan2(-dx, dz)),
                (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)))
        };
    }

    /**
     * Caméra scriptée du réveil en coordonnées MONDE (suit le vaisseau) + orientation
     * scriptée écrite dans {@code rot} (yaw, pitch). Enchaîne 3 temps :
     * <ol>
     *   <li>plan large : la caméra glisse en visant le portail, puis suit la chute de la double ;</li>
     *   <li>gros plan près de la double sur le pont ;</li>
     *   <li>1ère personne : la caméra monte du pont jusqu'aux yeux du joueur.</li>
     * </ol>
     */
    public static Vec3 camera(float pt, float[] rot) {
        // Both t and the ship transform are sampled at call time. The caller supplies rot with at
        // least two slots, and those slots are overwritten in every branch.
        float t = el();
        Vec3 pos;
        if (t < T_CLOSE_UP) {
            // --- plan large : la visée passe du portail au pont pendant la chute.
            float k = sm(0f, T_CLOSE_UP, t);
            // k goes from 0 to 1 over the first 4 s. These are raw ship-local coordinates for w,
            // not deck offsets, so the camera drifts from (6.2, 8.9, −13.8) to (5.2, 8.3, −11.6).
            pos = w(Mth.lerp(k, 6.2, 5.2), Mth.lerp(k, 8.9, 8.3), Mth.lerp(k, -13.8, -11.6));
            // cu stays 0 until T_FALL, so the aim holds just below the portal and then tracks the
            // fall down to the deck. At t = 3.2 it is 0.5, halfway down.
            float cu = sm(T_FALL, T_LAND, t);
            Vec3 aim = deck(Mth.lerp(cu, 0.2, 0.0), Mth.lerp(cu, 5.4, 1.2), Mth.lerp(cu, -0.4, 0.0));
            float[] r = look(pos, aim);
            rot[0] = r[0];
            rot[1] = r[1];
        } else if (t < T_FP) {
            // --- gros plan : léger rapprochement, visée sur la double au sol.
            float u = sm(T_CLOSE_UP, T_FP, t);
            // A slow dolly close to the deck, aimed just in front of the spot where the double
            // landed.
            pos = deck(Mth.lerp(u, 1.9, 1.7), Mth.lerp(u, 0.8, 0.72), Mth.lerp(u, 2.1, 1.8));
            float[] r = look(pos, deck(0, 0.2, 0.45));
            rot[0] = r[0]; rot[1] = r[1];
        } else {
            // --- 1ère personne, en coordonnées MONDE.
            float u = t - T_FP;                // 0 → FP_LEN
            // In first person the view yaw is the ship yaw plus a sway term, so the player ends up
            // facing along the ship.
            float y = yaw();
            // Trajet de la caméra : au ras du pont → au-dessus → dans les yeux du joueur.
            float b1 = sm(1.6f, 2.6f, u);
            float b2 = sm(2.6f, 3.5f, u);
            Vec3 p0 = deck(0, 0.32, 0.75);      // au ras du pont
            Vec3 p1 = deck(0, 1.0, 0.25);       // redressé
            net.minecraft.client.Minecraft mc0 = net.minecraft.client.Minecraft.getInstance();
            Vec3 p2 = mc0.player != null
                    ? mc0.player.getEyePosition(pt)   // finit dans les yeux du joueur = 1re personne
                    : deck(0, EYE, 0.0);
            // Once b2 is above 0, the first leg is finished and the second leg from p1 to the eyes
            // takes over.
            pos = b2 > 0 ? p1.lerp(p2, b2) : p0.lerp(p1, b1);
            // Pitch : regard vers le bas, puis presque à l'horizontale (64 → 30 → 6°).
            float baseP = Mth.lerp(b2, Mth.lerp(b1, 64f, 30f), 6f);
            // Léger vacillement en yaw et en pitch, amorti à la fin.
            float damp = (1f - sm(3.4f, 4.4f, u)) * sm(1.4f, 2.0f, u);
            // damp is 0 before u = 1.4, ramps in up to u = 2.0 and fades out over 3.4–4.4, so the
            // sway is gone before the handover.
            rot[0] = y + Mth.sin(u * 2.3f) * 4.5f * damp;
            rot[1] = baseP + Mth.sin(u * 3.1f + 1f) * 2.5f * damp;
        }
        // Applied after any branch: a uniform offset of up to ±shake/2 per axis.
        if (shake > 0.001f) {
            // Uses the level's random, so this relies on a client level being loaded whenever the
            // camera is queried.
            RandomSource r = net.minecraft.client.Minecraft.getInstance().level.random;
            pos = pos.add((r.nextFloat() - 0.5f) * shake, (r.nextFloat() - 0.5f) * shake,
                    (r.nextFloat() - 0.5f) * shake);
        }
        return pos;
    }

    // --------------------------------------------------------------- tick

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post e) {
        if (!active) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            stop(false); // hors du monde (retour menu) : on jette l'état
            return;
        }

        // En attente : on NE lance la séquence qu'à la fin du chargement (écran retiré).
        if (startMs < 0) {
            // Bon monde ?
            boolean intro = mc.level.dimension().location().getPath().equals("intro");
            // Milliseconds since the trigger arrived; it bounds both the 4 s wait for the ship and
            // the 12 s overall wait.
            long reçu = System.currentTimeMillis() - recvMs;
            // Giving up still sends the end message, even though nothing was shown.
            if (reçu > 12_000) { stop(true); return; } // sécurité : jamais de blocage
            // L'écran de chargement doit être RETIRÉ.
            if (intro && !(mc.screen instanceof net.minecraft.client.gui.screens.ReceivingLevelScreen)) {
                // Il faut aussi que le vaisseau existe CÔTÉ CLIENT (entité synchronisée) pour
                // que les coordonnées locales se convertissent en monde — sinon on retomberait
                // sur l'ancre d'origine. On patiente jusqu'à 4 s pour l'entité ; au-delà, repli
                // sur l'ancre.
                if (ship() == null && reçu < 4_000) return;
                // After begin, startMs is set, so later ticks skip this block and run the
                // sequence.
                begin(mc);
            }
            // Also returned from on the tick that called begin; the sequence itself starts on the
            // next tick.
            return; // attend le monde actif (ticks/particules/sons)
        }
        // A level swap after begin, such as a dimension change, aborts the sequence without
        // notifying the server.
        if (mc.level != level) { stop(false); return; }

        float t = el();
        // The decay is per tick, while the camera reads shake every frame.
        shake *= 0.82f;
        // The feet sit 0.05 above the deck point, so the player stays pinned there even while the
        // ship moves.
        Vec3 feet = deck(0, 0.05, 0);
        // Le joueur est maintenu sur le pont pendant toute la séquence.
        mc.player.setPos(feet.x, feet.y, feet.z);
        // Clearing velocity and fallDistance keeps physics from drifting or building up a fall
        // while the position is forced every tick.
        mc.player.setDeltaMovement(Vec3.ZERO);
        mc.player.fallDistance = 0f;

        // --- événements scénaristiques (une fois) ---
        if (once(1, t >= T_PORTAL)) { // la lueur du portail du gouffre s'ouvre
            // Strength 1.4 for the sky glow at the portal point; GouffreFx.skyClose and skyOff
            // later shut it.
            GouffreFx.sky(portal(), 1.4f);
            sound(mc, "minecraft:block.end_portal.spawn", 0.75f, 0.8f);
            sound(mc, "minecraft:block.beacon.activate", 0.6f, 0.7f);
            sound(mc, "minecraft:entity.lightning_bolt.thunder", 0.8f, 0.5f);
        }
        // Fires 0.1 s before the fall starts, so the double is already placed at the top when the
        // fall begins.
        if (once(2, t >= T_FALL - 0.1f)) { // la double apparaît sous le portail, juste avant la chute
            dbl = new CineDouble(mc.level, mc.player);
            dbl.setId(DOUBLE_ID);
            Vec3 p = portal().add(0, -0.4, 0);
            dbl.moveTo(p.x, p.y, p.z, yaw(), 0f);
            // Syncing the old position stops the first rendered frame from interpolating from
            // wherever the entity was made.
            dbl.setOldPosAndRot();
            dbl.setPose(Pose.SWIMMING);
            mc.level.addEntity(dbl);
            sound(mc, "minecraft:item.trident.riptide_1", 0.7f, 0.8f);
        }
        if (dbl != null) { // chute accélérée du portail au pont, en local
            // f is clamped, so after T_LAND the double keeps being placed on the deck and moves
            // with the ship until it is removed.
            float f = Mth.clamp((t - T_FALL) / FALL, 0f, 1f);
            Vec3 a = portal().add(0, -0.4, 0), b = deck(0, 0.02, 0);
            // The horizontal motion is linear but the vertical one uses f², which gives an
            // accelerating drop. At f = 0.5 it is halfway across but only a quarter of the way
            // down.
            Vec3 p = new Vec3(Mth.lerp(f, a.x, b.x), a.y + (b.y - a.y) * f * f, Mth.lerp(f, a.z, b.z));
            float yw = yaw();
            // One lerp step moves the entity to the target on the next tick without a long
            // interpolation.
            dbl.lerpTo(p.x, p.y, p.z, yw, 0f, 1);
            dbl.setYHeadRot(yw); dbl.yBodyRot = yw;
            dbl.setPose(Pose.SWIMMING);
        }
        if (once(3, t >= T_LAND)) { // impact
            Vec3 d = deck(0, 0.1, 0.3);
            sound(mc, "minecraft:entity.player.big_fall", 1f, 0.9f);
            sound(mc, "minecraft:item.mace.smash_ground", 0.85f, 0.8f);
            sound(mc, "minecraft:block.wood.break", 0.7f, 0.6f);
            // Starts the camera shake, which decays in the lines above on later ticks.
            shake = 0.35f;
            RandomSource r = mc.level.random;
            BlockParticleOption planks = new BlockParticleOption(ParticleTypes.BLOCK,
                    Blocks.SPRUCE_PLANKS.defaultBlockState());
            // 26 spruce-plank debris particles scattered around d with Gaussian spread, all with
            // an upward kick of 0.15–0.35.
            for (int i = 0; i < 26; i++) {
                mc.level.addParticle(planks, d.x + r.nextGaussian() * 0.5, d.y + 0.1,
                        d.z + r.nextGaussian() * 0.6, r.nextGaussian() * 0.1,
                        0.15 + r.nextFloat() * 0.2, r.nextGaussian() * 0.1);
            }
            for (int i = 0; i < 10; i++) {
                mc.level.addParticle(ParticleTypes.CLOUD, d.x + r.nextGaussian() * 0.6, d.y + 0.2,
                        d.z + r.nextGaussian() * 0.6, r.nextGaussian() * 0.04, 0.03, r.nextGaussian() * 0.04);
            }
        }
        if (once(4, t >= T_CLOSE)) { // le portail se referme
            GouffreFx.skyClose();
            sound(mc, "minecraft:block.beacon.deactivate", 0.7f, 0.6f);
        }
        // The double is removed and the sky shut at the cut to first person, so nothing stays in
        // the player's view.
        if (once(5, t >= T_FP)) { // passage à la 1re personne
            removeDouble(mc);
            GouffreFx.skyOff();
            sound(mc, "minecraft:entity.warden.heartbeat", 0.7f, 0.5f);
        }
        // u is negative before T_FP, so the breath, heartbeat and step cues below cannot fire
        // early.
        float u = t - T_FP;
        if (once(6, u >= 0.6f)) sound(mc, "minecraft:entity.player.breath", 0.9f, 0.8f);
        if (once(7, u >= 1.0f)) sound(mc, "minecraft:entity.warden.heartbeat", 0.75f, 0.4f);
        if (once(8, u >= 2.2f)) sound(mc, "minecraft:entity.player.breath", 1.0f, 0.7f);
        if (once(9, u >= 2.7f)) sound(mc, "minecraft:block.wood.step", 0.8f, 0.7f);
        if (once(10, u >= 3.4f)) sound(mc, "minecraft:block.wood.step", 0.9f, 0.7f);

        // --- FIN : on rend la main au joueur et on prévient le serveur. ---
        if (t >= T_END) stop(true);
    }

    /** Déclenche une fois l'effet portant ce bit. */
    private static boolean once(int bit, boolean cond) {
        // Returns true only on the first call where cond holds; for example, bit 3 sets mask 8 and
        // later calls return false.
        if (cond && (fx & (1 << bit)) == 0) { fx |= (1 << bit); return true; }
        return false;
    }

    private static Vec3 portal() {
        // The portal sits 11 blocks above the deck anchor. Its glow, the camera aim and the start
        // of the fall all use it.
        return deck(0.4, 11.0, -0.8);
    }

    private static void begin(Minecraft mc) {
        startMs = System.currentTimeMillis();
        level = mc.level;
        // hideGui is saved before it is forced on, so stop can restore the player's own setting.
        prevHideGui = mc.options.hideGui;
        mc.options.hideGui = true;
        // Si le noir de l'arrivée traînait encore, on le retire net avant que le Réveil
        // ne gère ses propres voiles.
        JsonObject off = new JsonObject();
        off.addProperty("on", false);
        // The intro overlay is switched off with the same {"on": false} message that stop sends
        // when aborting early.
        IntroOverlay.onBlack(off);
        // Les voiles, barres et paupières sont dessinés par ReveilScreen.
        mc.setScreen(new ReveilScreen());
    }

    private static void removeDouble(Minecraft mc) {
        // The entity is removed only when it lives in the current level, but dbl is cleared in
        // every case.
        if (dbl != null && mc.level != null && dbl.level() == mc.level) {
            mc.level.removeEntity(DOUBLE_ID, net.minecraft.world.entity.Entity.RemovalReason.DISCARDED);
        }
        dbl = null;
    }

    /** Masque la main pendant la caméra scriptée. */
    @SubscribeEvent
    public static void onHand(RenderHandEvent e) {
        // The held item is hidden whenever the scripted camera runs, including the close-ups.
        if (cameraActive()) e.setCanceled(true);
    }

    /**
     * Fin du Réveil. Si la séquence était lancée (post-écran-de-chargement), on retire la
     * double et la lueur, on rétablit l'interface, on oriente le joueur comme la caméra de fin
     * et on RETIRE l'écran. Si on l'interrompt pendant l'attente, on nettoie l'overlay noir.
     * Avec {@code tellServer}, le serveur est prévenu de la fin.
     */
    private static void stop(boolean tellServer) {
        // Repeated calls do nothing, which makes the many stop paths in onTick harmless.
        if (!active) return;
        Minecraft mc = Minecraft.getInstance();

        // Read before startMs is reset at the end, to choose between full cleanup and the
        // waiting-phase cleanup.
        boolean begun = startMs >= 0;
        // Cleared early so that ReveilScreen.render draws nothing if it runs before the screen
        // closes.
        active = false;
        removeDouble(mc);
        GouffreFx.skyOff();
        if (begun) {
            mc.options.hideGui = prevHideGui;
            if (mc.player != null) { // reprend l'orientation de fin de la caméra
                float y = yaw();
                mc.player.setYRot(y); mc.player.yRotO = y;
                // A pitch of 6° matches the camera's final baseP, so handing control back does not
                // snap the view.
                mc.player.setXRot(6f); mc.player.xRotO = 6f;
                mc.player.setYHeadRot(y);
            }
            // On ferme l'écran pour rendre la main.
            if (mc.screen instanceof ReveilScreen) mc.setScreen(null);
        } else {
            // An abort before begin only has to clear the black overlay left over from the
            // arrival.
            JsonObject off = new JsonObject();
            off.addProperty("on", false);
            IntroOverlay.onBlack(off);
        }
        startMs = -1;

        // Both normal completion and the 12 s timeout send this; level loss and restarts do not.
        if (tellServer) StoryClient.send("intro.reveil.fin", new JsonObject());
    }

    private static void sound(Minecraft mc, String id, float volume, float pitch) {
        // Malformed or unknown sound ids are skipped silently. forUI plays the sound without a
        // world position, taking pitch before volume.
        ResourceLocation rl = ResourceLocation.tryParse(id);
        if (rl == null) return;
        SoundEvent ev = BuiltInRegistries.SOUND_EVENT.get(rl);
        if (ev == null) return;
        mc.getSoundManager().play(SimpleSoundInstance.forUI(ev, pitch, volume));
    }

    /**
     * Fermeture des paupières (1 = fermées, 0 = ouvertes) selon le temps {@code u} écoulé
     * depuis le passage à la 1ère personne, lissée entre des clés posées à la main.
     */
    private static float lids(float u) {
        // Each key is {seconds after T_FP, closure}: 1 is fully shut and 0 is wide open.
        float[][] k = {
                {0.0f, 1.0f},
                {0.50f, 1.0f},
                {0.95f, 0.42f},
                {1.20f, 0.48f},
                {1.40f, 1.0f},
                {1.60f, 1.0f},
                {2.00f, 0.20f},
                {2.30f, 0.24f},
                {2.42f, 0.96f},   // clignement
                {2.52f, 0.96f},
                {2.72f, 0.04f},
                {3.95f, 0.0f},
                {4.05f, 1.0f},    // dernier clignement
                {4.12f, 1.0f},
                {4.30f, 0.0f}
        };
        // Before the first key the result is 1. Between keys it is a smoothstep blend; for
        // example, u = 0.725 lies halfway between 0.5 and 0.95 and gives about 0.71.
        if (u <= k[0][0]) return k[0][1];
        for (int i = 1; i < k.length; i++) {
            if (u <= k[i][0]) {
                float f = (u - k[i - 1][0]) / (k[i][0] - k[i - 1][0]);
                f = f * f * (3 - 2 * f);
                return Mth.lerp(f, k[i - 1][1], k[i][1]);
            }
        }
        // After the last key at 4.30 s, the eyes stay open.
        return 0f;
    }

    /**
     * L'écran du Réveil. Habille le JEU (qui tourne toujours) avec les barres ciné, les voiles
     * et les paupières. L'écran SE FERME dans {@link #stop} quand le Réveil se conclut.
     */
    private static final class ReveilScreen extends Screen {
        ReveilScreen() {
            super(Component.literal(""));
        }

        @Override
        public boolean isPauseScreen() {
            // The world keeps ticking under this screen, which onTick and the particles depend on.
            return false; // le jeu tourne pour de bon
        }

        @Override
        public boolean shouldCloseOnEsc() {
            // Escape does nothing; only stop closes this screen.
            return false; // bloqué jusqu'à la fin de la séquence
        }

        // Pas de fond d'écran Minecraft : le jeu reste visible.
        @Override
        public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        }

        @Override
        public void render(GuiGraphics g, int mx, int my, float pt) {
            // stop clears active before closing the screen, so a late frame draws nothing.
            if (!active) return; // l'écran va se refermer à la prochaine passe
            float t = el();
            int w = width, h = height;

            // Bandes cinémascope, seulement avant la 1ère personne.
            if (t < T_FP) {
                // Letterbox bars each cover 11% of the height until the cut to first person.
                int bar = Math.round(h * 0.11f);
                g.fill(0, 0, w, bar, 0xFF000000);
                g.fill(0, h - bar, w, h, 0xFF000000);
            }

            if (t < T_FP) {
                // --- voile noir : fondu d'ouverture au début, fondu de fermeture juste avant
                //     la 1ère personne.
                float black = 1f - sm(0f, 0.8f, t);
                // Takes the larger of the opening fade (1 down to 0 over 0.8 s) and the closing
                // fade over 5.2–5.48 s, so the screen is black right before the cut. At t = 0.4 it
                // is 0.5.
                black = Math.max(black, sm(5.2f, 5.48f, t));
                // Alpha goes in the top byte over zero RGB, which gives a translucent black.
                if (black > 0.003f) g.fill(0, 0, w, h, ((int) (black * 255) << 24));
                return;
            }

            float u = t - T_FP;
            // Flou d'arrière-plan seulement pendant l'ouverture des yeux.
            if (u < 2.42f) renderBlurredBackground(pt);

            // Voile de réveil blanc-chaud, très transparent, par-dessus le flou.
            float wash = sm(0.5f, 1.0f, u) * (1f - sm(1.0f, 3.0f, u)) * 0.38f;
            // The wash peaks at u = 1.0 with strength 0.38 (alpha 96) over the warm-white RGB,
            // then fades out by u = 3.0.
            if (wash > 0.003f) g.fill(0, 0, w, h, ((int) (wash * 255) << 24) | 0xFFF4E2);

            float e = lids(u);
            // A nearly closed lid is drawn as a full black fill, skipping the per-column loop.
            if (e >= 0.985f) {
                g.fill(0, 0, w, h, 0xFF000000);
                return;
            }
            if (e <= 0.005f) return;

            // Paupières : chaque colonne laisse une ouverture elliptique autour du centre
            // (en amande), noircit au-dessus et au-dessous, avec un dégradé au bord.
            float cy = h / 2f;
            // For h = 480 and e = 0.5, hMax is 374.4 and half is 187.2 pixels.
            float hMax = h * 0.78f;          // ouverture maximale
            float half = hMax * (1f - e);    // demi-hauteur de l'ouverture au centre
            int step = 2;
            // The soft edge is at least 4 pixels, or h/40 on taller screens.
            int soft = Math.max(4, h / 40);
            for (int x = 0; x < w; x += step) {
                // Divides by 0.72w, so the screen edge sits at |nx| ≈ 0.69 and the edge columns
                // still keep about 72% of the central opening.
                float nx = (x + step / 2f - w / 2f) / (w * 0.72f);
                int ap = Math.round(half * (float) Math.sqrt(Math.max(0f, 1f - nx * nx)));
                int top = Math.round(cy) - ap;
                int bot = Math.round(cy) + ap;
                // Solid black above the opening, then a gradient fading out over soft pixels; the
                // lower edge mirrors this.
                if (top > 0) g.fill(x, 0, x + step, top, 0xFF000000);
                g.fillGradient(x, top, x + step, top + soft, 0xFF000000, 0x00000000);
                g.fillGradient(x, bot - soft, x + step, bot, 0x00000000, 0xFF000000);
                if (bot < h) g.fill(x, bot, x + step, h, 0xFF000000);
            }
        }
    }
}
