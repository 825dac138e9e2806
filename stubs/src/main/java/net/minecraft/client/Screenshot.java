// Stand-in for Minecraft's net.minecraft.client.Screenshot: only what the mod calls.
package net.minecraft.client;

import java.io.File;
import java.util.function.Consumer;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.network.chat.Component;

public class Screenshot {
    /** Nothing is drawn, so no file is written; the callback hears that at once. */
    public static void grab(File gameDirectory, String name, RenderTarget target, Consumer<Component> callback) {
        callback.accept(Component.translatable("screenshot.failure"));
    }
}
