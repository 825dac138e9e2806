// Stand-in for Minecraft's net.minecraft.client.Screenshot: only what the mod calls.
package net.minecraft.client;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.network.chat.Component;

public class Screenshot {
    /** Nothing is drawn, so the picture is blank: the window's size, written to the screenshots folder; the callback hears how it went. */
    public static void grab(File gameDirectory, String name, RenderTarget target, Consumer<Component> callback) {
        Window window = Minecraft.getInstance().getWindow();
        // A null name throws NullPointerException here; Minecraft then picks a file name from the
        // time.
        File file = new File(new File(gameDirectory, "screenshots"), name);
        try {
            file.getParentFile().mkdirs();
            ImageIO.write(new BufferedImage(window.getScreenWidth(), window.getScreenHeight(), BufferedImage.TYPE_INT_ARGB), "png", file);
            callback.accept(Component.translatable("screenshot.success", file.getName()));
        } catch (IOException e) {
            callback.accept(Component.translatable("screenshot.failure", e.getMessage()));
        }
    }
}
