package com.dornetor.mod.client.skills;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.client.screen.MMOInventoryScreen;

import host.Booted;
import host.Start;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The quests (J), jobs (Y) and job-skill (N) keys, pressed in the world. */
class JobAndTabKeysTest {
    private final Start s = Booted.get();

    @BeforeEach
    void noScreen() {
        s.input("tick 35");
        s.client.setScreen(null);
    }

    @AfterEach
    void closeScreen() {
        s.client.setScreen(null);
    }

    private String pressAndRead(String key) {
        s.input("key " + key);
        assertTrue(s.client.screen instanceof MMOInventoryScreen, String.valueOf(s.client.screen));
        return String.join("\n", s.input("screen"));
    }

    @Test
    void questsAndJobsKeysOpenTheirTabs() {
        String quests = pressAndRead("key.foxdeathmod.open_quests");
        assertTrue(quests.contains("  Aucune quête pour l'instant"), quests);
        s.client.setScreen(null);
        String jobs = pressAndRead("key.foxdeathmod.open_skills");
        assertTrue(jobs.contains("  COMMENT PROGRESSER") && jobs.contains("  Bûcheronnage"), jobs);
    }

    @Test
    void jobSkillKeyAsksForATool() {
        s.input("/talents ouvrir");
        s.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        List<String> shown = new ArrayList<>(s.input("key key.foxdeathmod.job_skill"));
        shown.addAll(s.input("tick 2"));
        s.input("/talents fermer");
        assertTrue(shown.contains("[action bar] Prends ta pioche, ta hache ou ta houe en main pour lancer une compétence de métier."), shown.toString());
    }
}
