// Stand-in for Minecraft's net.minecraft.client.gui.screens.advancements.AdvancementTab: only what the mod calls.
package net.minecraft.client.gui.screens.advancements;

import java.util.List;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementNode;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/** One tab of the advancements window: a tree under one root, panned by scrolling. */
public class AdvancementTab {
    private final AdvancementsScreen screen;
    private final AdvancementNode rootNode;
    private final DisplayInfo display;
    /** The root's widget; the stand-in lays out no tree, so it stands at the map's corner. */
    private final AdvancementWidget root;
    // The pan, read by the mod through reflection.
    private double scrollX, scrollY;

    public AdvancementTab(AdvancementsScreen screen, AdvancementNode rootNode) {
        this.screen = screen;
        this.rootNode = rootNode;
        this.display = rootNode.advancement().display().orElseThrow();
        this.root = new AdvancementWidget(this, Minecraft.getInstance(), rootNode, display, new FormattedCharSequence(), List.of(), 0, 0, 0);
    }

    public AdvancementsScreen getScreen() {
        return screen;
    }

    public AdvancementNode getRootNode() {
        return rootNode;
    }

    public void scroll(double dragX, double dragY) {
        // Unbounded here; Minecraft's clamps the pan to the tree's extent and leaves an axis alone
        // when the tree fits in it.
        scrollX += dragX;
        scrollY += dragY;
    }

    /** The widget of an advancement in this tab; none are laid out here. */
    public AdvancementWidget getWidget(AdvancementHolder advancement) {
        return null;
    }

    /** The map in the window's inner area at (x, y): the background's 16-pixel tiles following the scroll, then the tree's lines and frames. */
    public void drawContents(GuiGraphics graphics, int x, int y) {
        int left = Mth.floor(scrollX), top = Mth.floor(scrollY);
        // No scissor clips the map to the inner area, unlike Minecraft's.
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0);
        ResourceLocation background = display.getBackground().orElse(null);
        for (int column = -1; column <= 15 && background != null; column++) {
            for (int row = -1; row <= 8; row++) {
                graphics.blit(background, left % 16 + 16 * column, top % 16 + 16 * row, 0.0F, 0.0F, 16, 16, 16, 16);
            }
        }
        root.drawConnectivity(graphics, left, top, true);
        root.drawConnectivity(graphics, left, top, false);
        root.draw(graphics, left, top);
        graphics.pose().popPose();
    }
}
