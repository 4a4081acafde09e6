/*
 * Decides whether non-admin players may join the server, and kicks them at login with a message
 * about when it opens. The state is three volatile fields: a mode ("ouvert", "ferme" or
 * "horaire"), a closed window [debut, fin) in epoch milliseconds, and a custom message. A
 * server-tick handler polls the remote API roughly every 30 seconds and overwrites the fields from
 * the response. The /acces command changes the fields locally and pushes them with a PUT.
 * Operators at permission 2 and a fixed set of lower-case names always get through.
 */
package com.dornetor.mod.server.survie;

import com.google.gson.JsonObject;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Le verrou du SMP.
 *
 * <p>Trois modes : <b>horaire</b> (fermé entre {@code debut} et {@code fin} — par défaut jusqu'au
 * 27 nov 2026 à 20 h Paris ; quand l'heure passe, on entre tout seul), <b>ouvert</b> (entrée par liste
 * blanche), <b>fermé</b> (seuls les admins entrent).</p>
 *
 * <p>L'état est lu sur {@code /world/acces} (GET) toutes les 30 s et renvoyé (PUT) par la commande
 * {@code /acces}. Les opérateurs (permission 2) et la liste {@link #ADMINS} passent toujours.</p>
 */
@EventBusSubscriber(modid = "foxdeathmod")
public final class AccessLock {
	private AccessLock() {}

	/** Fuseau de référence. */
	private static final ZoneId PARIS = ZoneId.of("Europe/Paris");
	/** L'heure d'ouverture par défaut : 27 novembre 2026, 20 h, Paris. */
	private static final long OUVERTURE = java.time.ZonedDateTime
			.of(2026, 11, 27, 20, 0, 0, 0, PARIS).toInstant().toEpochMilli();
	/** Entrent toujours, ouvert ou non (complète les opérateurs). */
	private static final Set<String> ADMINS = Set.of("admin_alpha", "admin_beta");

	/**
	 * Volatile because apply runs in the HTTP callback, which may not be the server thread that
	 * reads these fields at login.
	 */
	private static volatile String mode = "horaire";
	/**
	 * The defaults keep the server closed from the epoch until OUVERTURE until the first poll
	 * replaces them.
	 */
	private static volatile long debut = 0, fin = OUVERTURE;
	private static volatile String message = "";
	/**
	 * Server tick counter, touched only from onTick.
	 */
	private static int tick;

	/** Fermé MAINTENANT ? */
	public static boolean locked() {
		// Modes other than "ferme" and "horaire" (in practice "ouvert") never lock. In "horaire"
		// mode a window with fin=0 is never closed.
		long now = System.currentTimeMillis();
		return switch (mode) {
			case "ferme" -> true;
			case "horaire" -> now >= debut && now < fin; // fermé dans la fenêtre, s'ouvre avec l'horloge
			default -> false;
		};
	}

	private static String opening() {
		if (!"horaire".equals(mode)) return null;
		// fin is shown as Paris wall-clock time: a whole hour is written as "20 h", and other
		// times with two-digit minutes, such as "20 h 05".
		var z = java.time.Instant.ofEpochMilli(fin).atZone(PARIS);
		String h = z.getMinute() == 0 ? z.getHour() + " h"
				: String.format("%d h %02d", z.getHour(), z.getMinute());
		// If the opening falls on today's Paris date it reads "aujourd'hui à …"; otherwise it
		// reads as day/month without zero padding, for example "le 3/7 à 9 h".
		return z.toLocalDate().equals(java.time.LocalDate.now(PARIS))
				? "aujourd'hui à " + h
				: "le " + z.getDayOfMonth() + "/" + z.getMonthValue() + " à " + h;
	}

	private static boolean admin(ServerPlayer p) {
		// The game profile name is lower-cased with the ROOT locale before the lookup, so the
		// ADMINS entries must be lower-case.
		return p.hasPermissions(2) || ADMINS.contains(p.getGameProfile().getName().toLowerCase(java.util.Locale.ROOT));
	}

	// ---------------------------------------------------------------------------------- login

	@SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.HIGHEST)
	public static void onLogin(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent e) {
		// Runs at highest priority so locked players are removed before normal login handlers.
		if (!(e.getEntity() instanceof ServerPlayer p) || !locked() || admin(p)) return;
		String when = opening();
		Component msg = Component.literal("WYNXUS SMP\n\n")
				.withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)
				.append(Component.literal(when == null
								? "Le serveur est fermé pour le moment."
								: "Le serveur ouvre " + when + " !")
						.withStyle(s -> s.withBold(false).withColor(ChatFormatting.WHITE)))
				.append(Component.literal("\n\n" + (message.isBlank()
								? "Tout est prêt de ton côté : reviens à l'heure, on t'attend."
								: message))
						.withStyle(s -> s.withBold(false).withColor(ChatFormatting.GRAY)));
		// The text shows the opening time only in "horaire" mode; otherwise it gives a generic
		// closed line. A blank message falls back to a default invitation.
		p.connection.disconnect(msg);
	}

	// ---------------------------------------------------------------------------------- sync

	@SubscribeEvent
	public static void onTick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post e) {
		// The pre-increment makes the poll fire on ticks 1, 601, 1201 and so on. At 20 ticks per
		// second that is every 30 s, with the first poll on the first tick.
		if (++tick % 600 != 1 || !SurvieApi.enabled()) return; // ~30 s
		// The request is asynchronous, and non-OK or shapeless responses are ignored, so the last
		// known state stays in force.
		SurvieApi.side("GET", "/world/acces", null).thenAccept(r -> {
			if (r.ok() && r.body() != null && r.body().isJsonObject()
					&& r.body().getAsJsonObject().has("mode"))
				apply(r.body().getAsJsonObject());
		});
	}

	private static void apply(JsonObject o) {
		String m = o.get("mode").getAsString();
		// An unknown mode rejects the whole response, so debut, fin and message stay unchanged.
		if (!Set.of("ouvert", "ferme", "horaire").contains(m)) return;
		mode = m;
		debut = o.has("debut") && !o.get("debut").isJsonNull() ? o.get("debut").getAsLong() : 0;
		// A missing or null bound becomes 0, so a response without "fin" leaves "horaire" mode
		// unlocked.
		fin = o.has("fin") && !o.get("fin").isJsonNull() ? o.get("fin").getAsLong() : 0;
		message = o.has("message") && !o.get("message").isJsonNull() ? o.get("message").getAsString() : "";
	}

	private static void push() {
		// All four fields are always sent, so switching to ouvert or ferme also resends the
		// existing debut and fin.
		SurvieApi.side("PUT", "/world/acces",
				SurvieApi.obj("mode", mode, "debut", debut, "fin", fin, "message", message));
	}

	// ---------------------------------------------------------------------------------- /acces

	private static String state() {
		String when = opening();
		return switch (mode) {
			case "ouvert" -> "Accès : OUVERT à tous (liste blanche)";
			case "ferme" -> "Accès : FERMÉ (admins seulement)";
			// In "horaire" mode the text depends on whether the window is currently active.
			default -> locked()
					? "Accès : fermé jusqu'à " + (when == null ? "?" : when) + " (admins seulement)"
					: "Accès : ouvert (horaire passé : " + (when == null ? "?" : when) + ")";
		};
	}

	@SubscribeEvent
	public static void onCommands(RegisterCommandsEvent e) {
		// Only permission level 2 can use it. Bare /acces reports the state, and the subcommands
		// change it and broadcast the result to admins.
		e.getDispatcher().register(Commands.literal("acces").requires(s -> s.hasPermission(2))
				.executes(c -> {
					c.getSource().sendSuccess(() -> Component.literal(state()), false);
					return 1;
				})
				.then(Commands.literal("ouvrir").executes(c -> {
					mode = "ouvert";
					push();
					c.getSource().sendSuccess(() -> Component.literal(state()), true);
					return 1;
				}))
				.then(Commands.literal("fermer").executes(c -> {
					mode = "ferme";
					push();
					c.getSource().sendSuccess(() -> Component.literal(state()), true);
					return 1;
				}))
				.then(Commands.literal("horaire").then(Commands.argument("heure", StringArgumentType.greedyString())
						.executes(c -> {
							String h = StringArgumentType.getString(c, "heure");
							LocalTime t;
							try {
								// A four-character time such as "8:30" is padded to "08:30" so
								// LocalTime.parse accepts it. Anything else that fails parsing is
								// rejected with a usage hint.
								t = LocalTime.parse(h.length() == 4 ? "0" + h : h);
							} catch (Exception ex) {
								c.getSource().sendFailure(Component.literal("Heure attendue : HH:mm (ex. 20:00)"));
								return 0;
							}
							var z = java.time.ZonedDateTime.of(
									java.time.LocalDate.now(PARIS), t, PARIS);
							// A time already past today moves to tomorrow. For example, running
							// "20:00" at 21:00 locks until 20:00 the next day.
							if (z.isBefore(java.time.ZonedDateTime.now(PARIS))) z = z.plusDays(1);
							mode = "horaire";
							debut = 0; // ferme tout de suite, s'ouvre à l'heure dite
							fin = z.toInstant().toEpochMilli();
							push();
							c.getSource().sendSuccess(() -> Component.literal(state()), true);
							return 1;
						}))));
	}
}
