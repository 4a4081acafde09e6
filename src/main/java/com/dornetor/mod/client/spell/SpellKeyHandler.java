/*
 * Each client tick, drains the queued presses of the menu, team, mount and spell-slot keys. Every loop
 * consumes all clicks but acts only while no screen is open, so presses made over a screen are
 * dropped rather than replayed. When the intro quest locks the interface, the listed keys are
 * emptied first, leaving nothing for the loops below to act on.
 */
package com.dornetor.mod.client.spell;

import com.dornetor.mod.client.KeyBindings;
import com.dornetor.mod.client.guide.GuideScreen;
import com.dornetor.mod.client.intro.IntroQuestHud;
import com.dornetor.mod.client.screen.MMOInventoryScreen;
import com.dornetor.mod.network.SpellSlotCastPacket;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.network.PacketDistributor;

/** Client key handling for the menus, the team and mount commands and the spell slots. */
public final class SpellKeyHandler {
    private SpellKeyHandler() {}

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // Without a player nothing is consumed, so presses stay queued.
        if (mc.player == null) return;
        // While the intro quest locks the interface, presses of these keys are dropped.
        if (IntroQuestHud.locked()) {
            // OPEN_TEAM is not in this list, so the team command still works while locked.
            for (net.minecraft.client.KeyMapping key : new net.minecraft.client.KeyMapping[]{
                    KeyBindings.DRAKONIN_TOGGLE, KeyBindings.OPEN_GUIDE,
                    KeyBindings.OPEN_MAP, KeyBindings.OPEN_QUESTS,
                    KeyBindings.OPEN_SKILLS, KeyBindings.OPEN_SPELLBOOK}) {
                while (key.consumeClick()) {}
            }
        }
        while (KeyBindings.OPEN_TEAM.consumeClick()) {
            // Sent as a server command, not as a chat message.
            if (mc.screen == null) mc.player.connection.sendCommand("equipe");
        }
        while (KeyBindings.DRAKONIN_TOGGLE.consumeClick()) {
            if (mc.screen == null) mc.player.connection.sendCommand("monture");
        }
        while (KeyBindings.OPEN_GUIDE.consumeClick()) {
            if (mc.screen == null) mc.setScreen(new GuideScreen());
        }
        while (KeyBindings.OPEN_MAP.consumeClick()) {
            if (mc.screen == null) MMOInventoryScreen.openMapTab();
        }
        while (KeyBindings.OPEN_QUESTS.consumeClick()) {
            if (mc.screen == null) MMOInventoryScreen.openQuestsTab();
        }
        while (KeyBindings.OPEN_SKILLS.consumeClick()) {
            if (mc.screen == null) MMOInventoryScreen.openSkillsTab();
        }
        // Spell slots: only the slot index goes to the server, which finds the spell.
        for (int i = 0; i < KeyBindings.SPELL_SLOTS.length; i++) {
            while (KeyBindings.SPELL_SLOTS[i].consumeClick()) {
                if (mc.screen == null) PacketDistributor.sendToServer(new SpellSlotCastPacket(i));
            }
        }
    }
}
