// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics: only what the mod calls.
package net.minecraft.client.gui;

import java.util.List;
import java.util.Optional;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/** Draws the GUI: it keeps a pose stack and draws nothing. */
public class GuiGraphics {
    private final PoseStack pose = new PoseStack();

    public PoseStack pose() {
        return pose;
    }

    public int guiWidth() {
        return Minecraft.getInstance().getWindow().getGuiScaledWidth();
    }

    public int guiHeight() {
        return Minecraft.getInstance().getWindow().getGuiScaledHeight();
    }

    /**
     * Every draw call here does nothing, unlike Minecraft's, which buffers it for the frame; this
     * drawString also returns nothing where Minecraft's returns the end x.
     */
    public void drawString(Font font, Component text, int x, int y, int color) {
    }

    public void drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
    }

    public void drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
    }

    public void blit(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {
    }

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight) {
    }

    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {
    }

    public void blitSprite(ResourceLocation sprite, int spriteWidth, int spriteHeight, int u, int v, int x, int y,
                           int width, int height) {
    }

    public void renderItem(ItemStack stack, int x, int y) {
    }

    public void renderFakeItem(ItemStack stack, int x, int y) {
    }

    public void renderTooltip(Font font, List<Component> lines, Optional<?> image, int x, int y) {
    }
}
