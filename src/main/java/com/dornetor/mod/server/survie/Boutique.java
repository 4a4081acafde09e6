/*
 * Lets operators charge a player in survival coins and hand over items through /vendre. sell
 * checks the balance, withdraws the price and only then creates the item stacks, reporting the
 * result on the action bar and in the server log. The command handler turns the arguments into an
 * item and delegates to sell, mapping its boolean to a command result of 1 or 0.
 */
package com.dornetor.mod.server.survie;

import com.mojang.logging.LogUtils;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * La boutique du SMP : {@code /vendre} fait payer un joueur en pièces de survie
 * ({@link SurviePocket}) et lui donne l'objet acheté.
 */
@EventBusSubscriber(modid = "foxdeathmod")
public final class Boutique {
	private Boutique() {}

	/**
	 * Action bar text rather than chat, so repeated purchases do not fill the chat log.
	 */
	private static void bar(ServerPlayer p, String s) {
		p.displayClientMessage(Component.literal(s), true);
	}

	// ---------------------------------------------------------------------------------- vente

	/** Débite {@code prix} pièces au joueur puis lui donne {@code quantite} objets, par piles ;
	 *  ce qui ne rentre pas dans l'inventaire tombe à ses pieds. */
	public static boolean sell(ServerPlayer vendeur, net.minecraft.world.item.Item item, int quantite, int prix) {
		// Returns false for air, a zero or negative quantity, or a negative price, with no message
		// and no charge. A price of 0 is allowed.
		if (item == net.minecraft.world.item.Items.AIR || quantite <= 0 || prix < 0) return false;
		long solde = SurviePocket.get(vendeur.getUUID());
		// The check is repeated inside take; this first pass only gives the player a readable
		// shortfall and a refusal sound.
		if (solde < prix) {
			bar(vendeur, "§cIl te manque " + (prix - solde) + " pièces (tu en as " + solde + ").");
			vendeur.playNotifySound(net.minecraft.sounds.SoundEvents.VILLAGER_NO,
					net.minecraft.sounds.SoundSource.NEUTRAL, 0.7f, 1f);
			return false;
		}
		// Le solde se débite AVANT de rien donner : si le retrait échoue, rien n'est donné.
		if (!SurviePocket.take(vendeur.getUUID(), prix)) return false;
		SurviePocket.sound(vendeur);
		int restant = quantite;
		while (restant > 0) {
			// Items are given in full stacks. For example, 130 of an item that stacks to 64
			// becomes 64, 64 and 2.
			int part = Math.min(restant, item.getDefaultMaxStackSize());
			net.minecraft.world.item.ItemStack paquet = new net.minecraft.world.item.ItemStack(item, part);
			// A stack that does not fit in the inventory is dropped at the player.
			if (!vendeur.getInventory().add(paquet)) vendeur.drop(paquet, false);
			restant -= part;
		}
		// A fresh stack supplies the localised display name, with the count added only when it is
		// above 1.
		var dit = new net.minecraft.world.item.ItemStack(item).getHoverName().getString();
		bar(vendeur, "§6Acheté : " + (quantite > 1 ? quantite + " × " : "") + dit + " §7(−" + prix + " pièces)");
		LogUtils.getLogger().info("[Boutique] {} achète {} × {} pour {} pièces",
				vendeur.getGameProfile().getName(), quantite, net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(item), prix);
		return true;
	}

	// ---------------------------------------------------------------------------------- /vendre

	@SubscribeEvent
	public static void onCommands(net.neoforged.neoforge.event.RegisterCommandsEvent e) {
		e.getDispatcher().register(Commands.literal("vendre").requires(s -> s.hasPermission(2))
				.then(Commands.argument("joueur", net.minecraft.commands.arguments.EntityArgument.player())
				.then(Commands.argument("objet", net.minecraft.commands.arguments.ResourceLocationArgument.id())
				.then(Commands.argument("nombre", com.mojang.brigadier.arguments.IntegerArgumentType.integer(1, 640))
				.then(Commands.argument("prix", com.mojang.brigadier.arguments.IntegerArgumentType.integer(0, 1_000_000))
				.executes(c -> {
					var id = net.minecraft.commands.arguments.ResourceLocationArgument.getId(c, "objet");
					var item = net.minecraft.core.registries.BuiltInRegistries.ITEM.get(id);
					// An id that resolves to air is treated as unknown and rejected before any
					// charge.
					if (item == net.minecraft.world.item.Items.AIR) {
						c.getSource().sendFailure(Component.literal("Objet inconnu"));
						return 0;
					}
					var vendeur = net.minecraft.commands.arguments.EntityArgument.getPlayer(c, "joueur");
					// Failed sales (refused or not enough coins) return 0 and rely on the action
					// bar message from sell rather than a command failure.
					return sell(vendeur, item,
							com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(c, "nombre"),
							com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(c, "prix")) ? 1 : 0;
				}))))));
	}
}
