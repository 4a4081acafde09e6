/*
 * Builds a player's character sheet on the server and sends it to one viewing player. Two entry
 * points lead to build: a click on another player with an empty main hand, and the fiche command,
 * which targets the caller or a named player. build snapshots worn items, attachment slots,
 * attribute values and gear-derived stats into the record. encode and decode then move that record
 * field by field in the same order, so a new field must be added to both at the same position.
 */
package com.dornetor.mod.network;

import com.dornetor.mod.gear.Gear;
import com.dornetor.mod.gear.GearCombat;
import com.dornetor.mod.gear.GearScore;
import com.dornetor.mod.gear.GearStats;
import com.dornetor.mod.gear.GearTable;
import com.dornetor.mod.gear.Mastery;
import com.dornetor.mod.gear.PlayerClass;
import com.dornetor.mod.inventory.BookSlotContainer;
import com.dornetor.mod.inventory.EquipmentAttachmentContainer;
import com.dornetor.mod.revive.DownedService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Character sheet of a player, sent to the viewer: interact with another player with an empty
 * main hand, or run {@code /fiche [joueur]}.
 *
 * Carries everything precomputed server-side (worn items, class, mastery, GS, combat stats
 * via {@link GearCombat}) to avoid re-deriving attributes client-side.
 */
public record PlayerInspectPacket(int entityId, String name, int level, String className, int mastery, int gs,
                                  List<ItemStack> items, Map<String, Double> stats) implements CustomPacketPayload {

    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("foxdeathmod", "player_inspect");
    public static final Type<PlayerInspectPacket> TYPE = new Type<>(ID);

    /** head, chest, legs, feet, main hand, offhand. */
    public static final EquipmentSlot[] SLOTS = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS,
            EquipmentSlot.FEET, EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND};

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void encode(RegistryFriendlyByteBuf buf, PlayerInspectPacket p) {
        buf.writeVarInt(p.entityId()); buf.writeUtf(p.name()); buf.writeVarInt(p.level());
        buf.writeUtf(p.className()); buf.writeVarInt(p.mastery()); buf.writeVarInt(p.gs());
        // The item list and the stats map are each prefixed with their size so decode knows how
        // many entries follow. Empty stacks can be sent because the optional stack codec is used.
        buf.writeVarInt(p.items().size());
        for (ItemStack s : p.items()) ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, s);
        buf.writeVarInt(p.stats().size());
        for (Map.Entry<String, Double> e : p.stats().entrySet()) {
            buf.writeUtf(e.getKey()); buf.writeDouble(e.getValue());
        }
    }

    /**
     * Reads the fields in the exact order encode writes them. The stats go into a LinkedHashMap,
     * so they keep the order in which build inserted them.
     */
    public static PlayerInspectPacket decode(RegistryFriendlyByteBuf buf) {
        int id = buf.readVarInt(); String name = buf.readUtf(); int lvl = buf.readVarInt();
        String cls = buf.readUtf(); int masteryTier = buf.readVarInt(); int gs = buf.readVarInt();
        int n = buf.readVarInt();
        List<ItemStack> items = new ArrayList<>(n);
        for (int i = 0; i < n; i++) items.add(ItemStack.OPTIONAL_STREAM_CODEC.decode(buf));
        int m = buf.readVarInt();
        Map<String, Double> stats = new LinkedHashMap<>();
        for (int i = 0; i < m; i++) stats.put(buf.readUtf(), buf.readDouble());
        return new PlayerInspectPacket(id, name, lvl, cls, masteryTier, gs, items, stats);
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, PlayerInspectPacket> STREAM_CODEC =
            StreamCodec.of(PlayerInspectPacket::encode, PlayerInspectPacket::decode);

    /* ── Interaction : joueur main vide → regarde un autre joueur ── */

    public static void onInteract(PlayerInteractEvent.EntityInteract e) {
        // The first check skips the client-side copy of the event. The hand check limits the
        // action to the main-hand pass of the interaction.
        if (e.getLevel().isClientSide || e.getHand() != InteractionHand.MAIN_HAND) return;
        if (!(e.getTarget() instanceof ServerPlayer target) || !(e.getEntity() instanceof ServerPlayer viewer)) return;
        if (DownedService.isDowned(target.getUUID())) return; // downed players can't be inspected
        if (!viewer.getMainHandItem().isEmpty()) return;        // only with an empty main hand
        PacketDistributor.sendToPlayer(viewer, build(target));
        // Cancelling with SUCCESS consumes the click, so no other interaction with the target runs
        // after the sheet is sent.
        e.setCanceled(true);
        e.setCancellationResult(InteractionResult.SUCCESS);
    }

    /* ── Commande : /fiche [joueur] (défaut : soi-même) ── */

    public static void registerCommand(RegisterCommandsEvent e) {
        // Without an argument the caller's own sheet is sent; with one, the named player's sheet
        // goes to the caller. getPlayerOrException throws when the source is not a player, so both
        // forms fail from a non-player source.
        e.getDispatcher().register(
                Commands.literal("fiche")
                        .executes(c -> {
                            ServerPlayer p = c.getSource().getPlayerOrException();
                            PacketDistributor.sendToPlayer(p, build(p));
                            return 1;
                        })
                        .then(Commands.argument("joueur", EntityArgument.player())
                                .executes(c -> {
                                    ServerPlayer p = c.getSource().getPlayerOrException();
                                    PacketDistributor.sendToPlayer(p, build(EntityArgument.getPlayer(c, "joueur")));
                                    return 1;
                                })));
    }

    /* ── Construction (tout précalculé côté serveur) ── */

    public static PlayerInspectPacket build(ServerPlayer t) {
        // Fills exactly ten stacks in a fixed order: four worn armor pieces, three jewel slots,
        // the book slot, the main hand, then the offhand. Every stack is copied, so the packet
        // keeps a snapshot instead of the player's live stacks.
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < 4; i++) items.add(t.getItemBySlot(SLOTS[i]).copy());          // armure portée
        EquipmentAttachmentContainer jewels = new EquipmentAttachmentContainer(t);
        for (int i = 0; i < 3; i++) items.add(jewels.getItem(i).copy());                  // 3 bijoux
        items.add(new BookSlotContainer(t).getItem(0).copy());                            // livre
        items.add(t.getMainHandItem().copy());
        items.add(t.getOffhandItem().copy());

        Map<String, Double> stats = new LinkedHashMap<>();
        double armor = t.getAttributeValue(Attributes.ARMOR);
        double tough = t.getAttributeValue(Attributes.ARMOR_TOUGHNESS);
        stats.put("max_health", (double) t.getMaxHealth());
        stats.put("armor", armor);
        // Each _red entry is the matching GearCombat reduction for the value stored just before
        // it, multiplied by 100.
        stats.put("armor_red", 100.0 * GearCombat.armorReduction(armor));
        stats.put("toughness", tough);
        stats.put("toughness_red", 100.0 * GearCombat.toughnessReduction(tough));

        // somme des stats de pièce sur tous les slots de GearTable
        Map<String, Double> totals = new LinkedHashMap<>();
        // Sums each stat key over the gear pieces worn in the GearTable slots. Slots whose item
        // has no gear info or no piece are skipped, and equal keys from different pieces are added
        // together.
        for (EquipmentSlot s : GearTable.SLOTS) {
            Gear.Info info = Gear.read(t.getItemBySlot(s));
            GearTable.Piece piece = info == null ? null : info.piece();
            if (piece == null) continue;
            for (Map.Entry<String, Double> e : piece.stats().entrySet()) totals.merge(e.getKey(), e.getValue(), Double::sum);
        }
        double rm = totals.getOrDefault("spell_resistance", 0.0);
        stats.put("rm", rm);
        stats.put("rm_red", 100.0 * GearCombat.magicReduction(rm));
        // Evasion is capped at 35: for example, pieces giving 20 and 25 evasion_pct sum to 45 and
        // are sent as 35.
        stats.put("evasion", Math.min(35.0, totals.getOrDefault("evasion_pct", 0.0)));
        // autres stats connues, hors celles déjà couvertes plus haut
        for (Map.Entry<String, Double> e : totals.entrySet()) {
            String k = e.getKey();
            // Keys already reported above are skipped. The rest are sent only if GearStats.STATS
            // knows them and their magnitude is at least 0.05, so a total of 0.04 or -0.03 is
            // dropped. The bonus: prefix keeps these keys apart from the fixed ones.
            if (k.equals("bonus_max_health") || k.equals("armor") || k.equals("armor_toughness")
                    || k.equals("spell_resistance") || k.equals("evasion_pct")) continue;
            if (!GearStats.STATS.containsKey(k) || Math.abs(e.getValue()) < 0.05) continue;
            stats.put("bonus:" + k, e.getValue());
        }

        // With no active class, the packet carries an empty class name and mastery 0, and
        // Mastery.tier is not called.
        PlayerClass cls = PlayerClass.active(t);
        return new PlayerInspectPacket(t.getId(), t.getGameProfile().getName(), t.experienceLevel,
                cls == null ? "" : cls.name, cls == null ? 0 : Mastery.tier(t, cls), GearScore.equipped(t),
                items, stats);
    }
}
