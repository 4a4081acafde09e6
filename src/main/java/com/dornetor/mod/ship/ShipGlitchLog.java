/*
 * Keeps the last 60 collision-solver lines in a static ring and appends them to
 * logs/ship_glitch.txt in the game directory when afterTick sees a glitch. collision fills the
 * ring each time it is called. afterTick compares the player with the state saved on its previous
 * call, and all of that state is static.
 */
package com.dornetor.mod.ship;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalTime;
import java.util.ArrayDeque;
import java.util.Locale;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Flight recorder for the ship-collision glitch. Records a per-tick trace of the ship-player collision
 * (inputs + outcome of {@link ShipCollisions}) and, as soon as a glitch is detected, writes the last ticks
 * to logs/ship_glitch.txt.
 *
 * Detection: a sudden vertical drop of the player relative to the ship while standing on it, or a step
 * that lifted him.
 */
public final class ShipGlitchLog {
	private ShipGlitchLog() {}
	private static final ArrayDeque<String> RING = new ArrayDeque<>();

	/**
	 * dumps caps writes at 40 per run, and cooldown keeps them at least 20 afterTick calls apart.
	 */
	private static int dumps;
	private static int cooldown;
	/**
	 * Set by collision, then read and cleared by the next afterTick.
	 */
	private static boolean lifted;
	private static double prevLocalY = Double.NaN;
	private static ShipEntity prevShip;
	private static boolean prevGround;

	/** Records the inputs and outcome of the collision solver for one ship, keeping the last 60 lines. */
	static void collision(ShipEntity ship, boolean movedPose, Vec3 local, Vec3 move,
						  double mx, double my, double mz, double lift, boolean ground,
						  boolean climbTried, boolean climbDone) {
		if (lift > 0) lifted = true; // a step-up lifted the player
		String line = String.format(Locale.ROOT,
				"t%d ship=%d poseAvant=%s yaw=%.2f vit=(%.3f,%.3f) | local(%.3f,%.3f,%.3f) mv(%.3f,%.3f,%.3f) -> (%.3f,%.3f,%.3f) lift=%.3f sol=%s marche=%s/%s",
				ShipCollisions.clientTick, ship.getId(), movedPose, ship.getYRot(),
				ship.getX() - ship.xo, ship.getZ() - ship.zo,
				local.x, local.y, local.z, move.x, move.y, move.z, mx, my, mz, lift, ground, climbTried, climbDone);
		RING.add(line);
		while (RING.size() > 60) RING.poll();
	}

	/** Checks the player's motion relative to the ship after a tick and dumps the trace on a glitch. */
	public static void afterTick(ShipEntity on, Entity player) {
		if (cooldown > 0) cooldown--;
		String reason = null;

		if (on != null) {
			Vec3 l = on.toLocal(player.position());
			// A drop of more than 0.35 between two ticks while standing on the same ship counts as a glitch.
			if (on == prevShip && !Double.isNaN(prevLocalY) && prevGround
					&& (prevLocalY - l.y) > 0.35 && player.getDeltaMovement().y < 0) {
				reason = String.format(Locale.ROOT, "chute de %.2f bloc sur le pont", prevLocalY - l.y);
			}
			// Leaving the ship sets this to NaN, so the next boarding starts without a comparison.
			// Example: 2.0 then 1.5 is a 0.5 drop.
			prevLocalY = l.y;
		} else {
			prevLocalY = Double.NaN;
		}
		if (reason == null && lifted) reason = "remont\u00e9 sur une marche (le joueur \u00e9tait dedans)";

		// Tracking state is saved before the dump check, so a skipped dump still advances it.
		lifted = false;
		prevShip = on;
		prevGround = player.onGround();

		if (reason == null || cooldown > 0 || dumps >= 40) return;
		cooldown = 20;
		dumps++;
		StringBuilder sb = new StringBuilder("\n=== ").append(LocalTime.now().withNano(0))
				.append(" : ").append(reason)
				.append(" (joueur ").append(String.format(Locale.ROOT, "%.2f %.2f %.2f",
						player.getX(), player.getY(), player.getZ())).append(") ===\n");
		// The ring is not cleared, so two dumps close together can repeat lines.
		for (String l : RING) sb.append(l).append('\n');
		try {
			Path file = FMLPaths.GAMEDIR.get().resolve("logs").resolve("ship_glitch.txt");
			// APPEND keeps earlier dumps. A missing logs folder or any write error throws
			// IOException, which is dropped.
			Files.writeString(file, sb.toString(), StandardCharsets.UTF_8,
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException ignored) {
			// Diagnostics must never crash a tick.
		}
	}
}
