// Stand-in for Minecraft (net.minecraft.client.Screenshot): holds only what this mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;

public class Screenshot {
    /** The frame's pixels; nothing is rendered here, so the image is as blank as the frame. */
    public static NativeImage takeScreenshot(RenderTarget target) {
        NativeImage image = new NativeImage(target.width, target.height, false);
        image.downloadTexture(0, true);
        image.flipY();
        return image;
    }

    /** Saves the frame as a PNG under gameDirectory/screenshots and reports the outcome. */
    public static void grab(File gameDirectory, String fileName, RenderTarget target, Consumer<Component> messageConsumer) {
        File dir = new File(gameDirectory, "screenshots");
        String name = fileName != null ? fileName : new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss").format(new Date()) + ".png";
        File file = new File(dir, name);
        try (NativeImage image = takeScreenshot(target)) {
            dir.mkdirs();
            image.writeToFile(file.toPath());
            messageConsumer.accept(Component.literal("Saved screenshot as " + file.getName()));
        } catch (IOException e) {
            messageConsumer.accept(Component.literal("Couldn't save screenshot: " + e.getMessage()));
        }
    }
}
