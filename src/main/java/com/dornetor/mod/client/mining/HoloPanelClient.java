/*
 * Drives client control of a hologram panel while it is open to the local player. Each client tick
 * finds that panel and forces first-person view. It then casts a ray from the eye onto the panel
 * frame and streams the cursor position to the server. Clicks on the panel are swallowed and
 * turned into click packets, except tab ids, which only change local display state, while a right
 * click off the panel sends a close request. The crosshair and block-highlight handlers read the
 * hovered field set by the tick handler, and cursor echoes from the server are applied only for
 * other players' use of a panel.
 */
package com.dornetor.mod.client.mining;

import com.dornetor.mod.client.FoxSounds;
import com.dornetor.mod.client.net.ClientSend;
import com.dornetor.mod.client.ship.DockPanelRenderer;
import com.dornetor.mod.mining.HoloHost;
import com.dornetor.mod.mining.HoloPanel;
import com.dornetor.mod.network.HoloClickPacket;
import com.dornetor.mod.network.HoloCursorEchoPacket;
import com.dornetor.mod.network.HoloCursorPacket;

import java.util.Iterator;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/** Commandes client de la face hologramme, si et seulement si le panneau est ouvert à vous. */
@EventBusSubscriber(modid = "foxdeathmod", value = Dist.CLIENT)
public final class HoloPanelClient {

    private HoloPanelClient() {
    }

    /** Position du panneau quand le curseur le vise, sinon null. */
    private static BlockPos hovered;

    /**
     * Last picked panel coordinates, or -1 for both when the ray misses; -1 is also what gets sent
     * to say the cursor left the panel.
     */
    private static double hx = -1;
    private static double hy = -1;
    /**
     * Coordinates and game tick of the last cursor packet; starting at -9 puts them 8 away from
     * the -1 off value, so even a first tick with nothing hovered counts as moved and is sent.
     */
    private static double sentX = -9;
    private static double sentY = -9;
    private static long sentAt;

    /** Dernière attaque acceptée (anti double clic). */
    private static long lastAttack;

    /** Vue d'avant, tant que le panneau est ouvert en première personne. */
    private static CameraType viewBefore;
    /**
     * Open state seen by the previous view() call; only a change of it touches the camera.
     */
    private static boolean wasOpen;

    /**
     * Le panneau ouvert À MOI — null si aucun, ou s'il est ouvert à un autre joueur. Purge au passage les positions mortes
     * afin que {@link HoloPanel#CLIENT_OPEN} ne gonfle jamais.
     */
    private static HoloHost mine(Minecraft mc) {
        // Without a level or player nothing can be open to me, and CLIENT_OPEN is left as it is.
        if (mc.level == null || mc.player == null) {
            return null;
        }
        for (Iterator<BlockPos> it = HoloPanel.CLIENT_OPEN.iterator(); it.hasNext(); ) {
            BlockPos p = it.next();
            // Entries whose block is gone, is no longer a HoloHost, or has no user are removed;
            // panels held by other players stay in the set.
            if (!(mc.level.getBlockEntity(p) instanceof HoloHost be) || be.panelUser() == null) {
                it.remove();
                continue;
            }
            // The first entry held by this player wins and iteration stops, so stale entries after
            // it wait for a later call to be purged.
            if (mc.player.getUUID().equals(be.panelUser())) {
                return be;
            }
        }
        return null;
    }

    private static BlockPos posOf(HoloHost h) {
        return ((BlockEntity) h).getBlockPos();
    }

    /** Point visé {x,y} si le rayon regarde le cartouche, sinon null. */
    private static double[] pick(Minecraft mc, HoloHost be) {
        HoloPanel.Frame fr = be.panelFrame();
        // Ray from the view eye along the look vector at partial tick 1; the frame does the hit
        // test, with the host's panelLeftPx passed through.
        return fr == null ? null : fr.pick(eye(mc, 1f), mc.player.getViewVector(1f), 6, be.panelLeftPx());
    }

    /** Œil au point de vue de la caméra en première personne, sinon l'œil du joueur. */
    public static Vec3 eye(Minecraft mc, float pt) {
        Camera cam = mc.gameRenderer.getMainCamera();
        // In first person the camera position keeps the ray on what is drawn; it is used only when
        // the camera is initialised and follows the local player.
        return mc.options.getCameraType().isFirstPerson() && cam.isInitialized() && cam.getEntity() == mc.player
                ? cam.getPosition()
                : mc.player.getEyePosition(pt);
    }

    /** Force la première personne tant que le panneau est ouvert, puis rétablit la vue d'avant. */
    private static void view(Minecraft mc, boolean open) {
        // Acting only on a change of open state means a view the player picks while the panel
        // stays open is not overridden every tick.
        if (open == wasOpen) {
            return;
        }
        wasOpen = open;
        if (open) {
            CameraType cur = mc.options.getCameraType();
            // viewBefore stays null when the player was already in first person, so nothing is
            // restored on close.
            viewBefore = cur.isFirstPerson() ? null : cur;
            if (viewBefore != null) {
                mc.options.setCameraType(CameraType.FIRST_PERSON);
            }
        } else {
            // Restore only if still in first person, so a view the player switched to meanwhile is
            // kept.
            if (viewBefore != null && mc.options.getCameraType().isFirstPerson()) {
                mc.options.setCameraType(viewBefore);
            }
            viewBefore = null;
        }
    }

    // ======================== curseur ========================

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        HoloHost be = mine(mc);
        // Called before the null check so closing the panel restores the view on the same tick.
        view(mc, be != null);
        if (be == null) {
            hovered = null;
            return;
        }
        // Pas de rayon derrière un écran ouvert.
        double[] p = mc.screen == null ? pick(mc, be) : null;
        BlockPos pos = posOf(be);
        // Clearing hovered on a miss is what brings back the crosshair and the block outline.
        hovered = p == null ? null : pos;
        hx = p == null ? -1 : p[0];
        hy = p == null ? -1 : p[1];

        // Envoi du curseur : vite s'il bouge, sinon rafraîchi de temps en temps tant qu'il vise le panneau.
        long now = mc.level.getGameTime();
        if (now < sentAt) {
            sentAt = now - 40;
        }
        // Example: last sent (10, 10), now (10.8, 10); 0.8 > 0.6 counts as moved.
        boolean moved = Math.abs(hx - sentX) > 0.6 || Math.abs(hy - sentY) > 0.6;
        // && binds before ||: a moving cursor is sent at most every 2 ticks, a still cursor on the
        // panel is re-sent every 40. When the ray leaves, hx and hy drop to -1, which counts as
        // moved, so one (-1, -1) packet goes out and then nothing while it stays off.
        if (moved && now - sentAt >= 2 || p != null && now - sentAt >= 40) {
            ClientSend.toServer(new HoloCursorPacket(pos, (float) hx, (float) hy));
            sentX = hx;
            sentY = hy;
            sentAt = now;
        }
    }

    // ======================== clic ========================

    // On ne consomme le clic que là où le panneau est vraiment visé.
    @SubscribeEvent
    public static void onClick(InputEvent.InteractionKeyMappingTriggered e) {
        // Le pick-block n'est jamais intercepté.
        if (e.isPickBlock()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        HoloHost be = mine(mc);
        // No panel open to me: the click passes untouched.
        if (be == null) {
            return;
        }
        double[] p = pick(mc, be);
        if (p == null) {
            // Clic droit hors du cartouche = « fermer ». L'attaque à vide passe.
            if (e.isUseItem()) {
                // The offhand use is cancelled as well but sends nothing, so the close goes out
                // once per gesture.
                e.setCanceled(true);
                e.setSwingHand(false);
                if (e.getHand() == InteractionHand.MAIN_HAND) {
                    ClientSend.toServer(new HoloClickPacket(posOf(be), "close", false, false));
                }
            }
            return;
        }
        // On the panel both attack and use are cancelled for either hand without an arm swing, so
        // nothing in the world is hit through it.
        e.setCanceled(true);
        e.setSwingHand(false);
        // Main principale uniquement : sinon le même geste serait envoyé deux fois.
        if (e.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        long now = mc.level.getGameTime();
        if (e.isAttack()) {
            // Attacks within 6 game ticks of the last accepted one are dropped; uses are never
            // throttled.
            if (now >= lastAttack && now - lastAttack < 6) {
                return;
            }
            lastAttack = now;
        }
        // Panel point to element id; null means empty space, and the click stays consumed.
        String id = be.panelElementAt(p[0], p[1]);
        if (id == null) {
            return;
        }
        // Les onglets ne traversent pas le réseau : l'onglet est pur état d'affichage.
        if (id.startsWith("tab:")) {
            // The prefix is stripped, so "tab:x" selects tab "x" for this panel position.
            DockPanelRenderer.tab(posOf(be), id.substring(4));
            FoxSounds.play("ui.dialogue_choice");
            return;
        }
        // The sneak key state and the attack flag travel with the id so the server can tell the
        // gestures apart.
        ClientSend.toServer(new HoloClickPacket(posOf(be), id, mc.options.keyShift.isDown(), e.isAttack()));
    }

    // Pas d'accroupissement tant que le panneau est ouvert.
    @SubscribeEvent
    public static void onInput(MovementInputUpdateEvent e) {
        Minecraft mc = Minecraft.getInstance();
        if (mine(mc) != null) {
            // Clearing the flag on every input update keeps the player from crouching while the
            // panel is open, wherever they look.
            e.getInput().shiftKeyDown = false;
        }
    }

    // Réticule caché quand le panneau est visé.
    @SubscribeEvent
    public static void onCrosshair(RenderGuiLayerEvent.Pre e) {
        // hovered comes from the last client tick, so this lags the ray by at most one tick.
        if (hovered != null && e.getName().equals(VanillaGuiLayers.CROSSHAIR)) {
            e.setCanceled(true);
        }
    }

    /**
     * The block outline is hidden on the same hovered test as the crosshair.
     */
    @SubscribeEvent
    public static void onHighlight(RenderHighlightEvent.Block e) {
        if (hovered != null) {
            e.setCanceled(true);
        }
    }

    // ======================== panneau distant ========================

    /** Curseur d'un autre joueur sur le panneau, reçu pour être rendu. */
    public static void echo(HoloCursorEchoPacket p) {
        Minecraft mc = Minecraft.getInstance();
        // Echoes for a position that is no longer a HoloHost, or arriving with no level, are
        // dropped.
        if (mc.level == null || !(mc.level.getBlockEntity(p.pos()) instanceof HoloHost be)) {
            return;
        }
        // l'utilisateur a son propre curseur local : l'écho ferait cligner les deux.
        if (mc.player != null && mc.player.getUUID().equals(be.panelUser())) {
            return;
        }
        be.echoCursor(p.x(), p.y());
    }

}
