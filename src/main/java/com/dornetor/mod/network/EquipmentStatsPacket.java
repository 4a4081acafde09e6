/*
 * Sends a fixed block of 23 doubles describing equipment-derived character stats under the
 * "equipment_stats_sync" path. There are no length prefixes or names on the wire: each value's
 * meaning comes only from its position, so encode and decode must list the fields in exactly the
 * record's declaration order. Every double takes eight bytes, so the payload body is always 23 × 8
 * = 184 bytes.
 */
package com.dornetor.mod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record EquipmentStatsPacket(
        double pointsDeVie, double mana, double armor, double armorReductionPercent, double blockPercent,
        double force, double endurance, double agilite, double intelligence,
        double damage, double physicalDamageBonus, double magicDamageBonus,
        double critChancePercent, double critDamagePercent, double hastePercent,
        double versatilityPercent, double manaRegenPercent, double hpRegenPercent, double lifestealPercent,
        double moveSpeedPercent, double armorPenetrationPercent,
        double dodgePercent, double doubleShotPercent
) implements CustomPacketPayload {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("foxdeathmod", "equipment_stats_sync");
    public static final Type<EquipmentStatsPacket> TYPE = new Type<>(ID);
    /**
     * The number of writes per line here does not match the number of reads per line in decode
     * (encode groups them 2, 3, 4, 3, 3, 4, 2, 2, decode groups them 5, 4, 3, 3, 4, 4), so check
     * any change by counting positions, not by comparing lines.
     */
    public static void encode(RegistryFriendlyByteBuf buf, EquipmentStatsPacket p) {
        buf.writeDouble(p.pointsDeVie()); buf.writeDouble(p.mana());
        buf.writeDouble(p.armor()); buf.writeDouble(p.armorReductionPercent()); buf.writeDouble(p.blockPercent());
        buf.writeDouble(p.force()); buf.writeDouble(p.endurance()); buf.writeDouble(p.agilite()); buf.writeDouble(p.intelligence());
        buf.writeDouble(p.damage()); buf.writeDouble(p.physicalDamageBonus()); buf.writeDouble(p.magicDamageBonus());
        buf.writeDouble(p.critChancePercent()); buf.writeDouble(p.critDamagePercent()); buf.writeDouble(p.hastePercent());
        buf.writeDouble(p.versatilityPercent()); buf.writeDouble(p.manaRegenPercent()); buf.writeDouble(p.hpRegenPercent()); buf.writeDouble(p.lifestealPercent());
        buf.writeDouble(p.moveSpeedPercent()); buf.writeDouble(p.armorPenetrationPercent());
        buf.writeDouble(p.dodgePercent()); buf.writeDouble(p.doubleShotPercent());
    }
    public static EquipmentStatsPacket decode(RegistryFriendlyByteBuf buf) {
        // These are positional reads that run left to right into the canonical constructor. A
        // field added to the record needs a matching writeDouble at the same position in encode
        // and one more readDouble here; otherwise every later stat shifts.
        return new EquipmentStatsPacket(
                buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble()
        );
    }
    public static final StreamCodec<RegistryFriendlyByteBuf, EquipmentStatsPacket> STREAM_CODEC = StreamCodec.of(EquipmentStatsPacket::encode, EquipmentStatsPacket::decode);
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
