// Stand-in for Minecraft (net.minecraft.client.Options): holds only what this mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.tutorial.TutorialSteps;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.client.settings.KeyModifier;
import org.lwjgl.glfw.GLFW;

public class Options {
    private static final String MOVEMENT = "key.categories.movement";
    private static final String GAMEPLAY = "key.categories.gameplay";
    private static final String INVENTORY = "key.categories.inventory";
    private static final String MULTIPLAYER = "key.categories.multiplayer";

    public final KeyMapping keyUp = new KeyMapping("key.forward", GLFW.GLFW_KEY_W, MOVEMENT);
    public final KeyMapping keyLeft = new KeyMapping("key.left", GLFW.GLFW_KEY_A, MOVEMENT);
    public final KeyMapping keyDown = new KeyMapping("key.back", GLFW.GLFW_KEY_S, MOVEMENT);
    public final KeyMapping keyRight = new KeyMapping("key.right", GLFW.GLFW_KEY_D, MOVEMENT);
    public final KeyMapping keyJump = new KeyMapping("key.jump", GLFW.GLFW_KEY_SPACE, MOVEMENT);
    public final KeyMapping keyShift = new KeyMapping("key.sneak", GLFW.GLFW_KEY_LEFT_SHIFT, MOVEMENT);
    public final KeyMapping keySprint = new KeyMapping("key.sprint", GLFW.GLFW_KEY_LEFT_CONTROL, MOVEMENT);
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", GLFW.GLFW_KEY_E, INVENTORY);
    public final KeyMapping keyChat = new KeyMapping("key.chat", GLFW.GLFW_KEY_T, MULTIPLAYER);
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE,
            GLFW.GLFW_MOUSE_BUTTON_LEFT, GAMEPLAY);
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE,
            GLFW.GLFW_MOUSE_BUTTON_RIGHT, GAMEPLAY);
    public final KeyMapping[] keyHotbarSlots = new KeyMapping[9];
    public KeyMapping[] keyMappings;

    public boolean hideGui;
    public boolean pauseOnLostFocus = true;
    public TutorialSteps tutorialStep = TutorialSteps.MOVEMENT;

    private final OptionInstance<Integer> fov = new OptionInstance<>("options.fov", 70);
    private final OptionInstance<Double> fovEffectScale = new OptionInstance<>("options.fovEffectScale", 1.0);
    private final OptionInstance<Double> gamma = new OptionInstance<>("options.gamma", 0.5);
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>("options.renderDistance", 12);
    private final OptionInstance<Integer> simulationDistance = new OptionInstance<>("options.simulationDistance", 12);
    private final OptionInstance<Double> entityDistanceScaling = new OptionInstance<>("options.entityDistanceScaling", 1.0);
    private final OptionInstance<Boolean> backgroundForChatOnly = new OptionInstance<>("options.accessibility.text_background", true);
    private final OptionInstance<Double> textBackgroundOpacity = new OptionInstance<>("options.accessibility.text_background_opacity", 0.5);
    private final Map<SoundSource, OptionInstance<Double>> soundSources = new HashMap<>();
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final File optionsFile;

    public Options(Minecraft minecraft, File gameDirectory) {
        List<KeyMapping> all = new ArrayList<>(List.of(keyAttack, keyUse, keyUp, keyLeft, keyDown, keyRight,
                keyJump, keyShift, keySprint, keyInventory, keyChat));
        for (int i = 0; i < 9; i++) {
            keyHotbarSlots[i] = new KeyMapping("key.hotbar." + (i + 1), GLFW.GLFW_KEY_1 + i, INVENTORY);
            all.add(keyHotbarSlots[i]);
        }
        // In this stub keyMappings holds only these twenty keys. The game's list also has keys
        // such as drop, swap hands, perspective and fullscreen, plus those that mods register.
        this.keyMappings = all.toArray(new KeyMapping[0]);
        // This stub only writes options.txt in save and never reads it, while the game loads the
        // file when Options is built.
        this.optionsFile = new File(gameDirectory, "options.txt");
    }

    public OptionInstance<Integer> fov() {
        return fov;
    }

    public OptionInstance<Double> fovEffectScale() {
        return fovEffectScale;
    }

    public OptionInstance<Double> gamma() {
        return gamma;
    }

    public OptionInstance<Integer> renderDistance() {
        return renderDistance;
    }

    public OptionInstance<Integer> simulationDistance() {
        return simulationDistance;
    }

    public OptionInstance<Double> entityDistanceScaling() {
        return entityDistanceScaling;
    }

    public OptionInstance<Double> getSoundSourceOptionInstance(SoundSource source) {
        return soundSources.computeIfAbsent(source, s -> new OptionInstance<>("soundCategory." + s, 1.0));
    }

    /**
     * In this stub this is always the player's setting. The game caps it at the view distance the
     * server sends, when that is known.
     */
    public int getEffectiveRenderDistance() {
        return renderDistance.get();
    }

    public float getBackgroundOpacity(float fallback) {
        return backgroundForChatOnly.get() ? fallback : textBackgroundOpacity.get().floatValue();
    }

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
    }

    /** Writes the options and every key mapping to options.txt, one {@code name:value} a line. */
    public void save() {
        List<String> lines = new ArrayList<>();
        lines.add("fov:" + fov.get());
        lines.add("gamma:" + gamma.get());
        lines.add("renderDistance:" + renderDistance.get());
        lines.add("simulationDistance:" + simulationDistance.get());
        lines.add("pauseOnLostFocus:" + pauseOnLostFocus);
        lines.add("tutorialStep:" + tutorialStep.name().toLowerCase());
        for (KeyMapping km : keyMappings) {
            String v = km.saveString();
            lines.add("key_" + km.getName() + ":" + (km.getKeyModifier() != KeyModifier.NONE ? v + ":" + km.getKeyModifier() : v));
        }
        try {
            Files.createDirectories(optionsFile.toPath().getParent());
            Files.write(optionsFile.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // In this stub a failed write throws UncheckedIOException, while the game logs the
            // error and carries on.
            throw new java.io.UncheckedIOException(e);
        }
    }
}
