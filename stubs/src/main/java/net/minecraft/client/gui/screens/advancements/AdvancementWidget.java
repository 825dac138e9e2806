// Stand-in for Minecraft's net.minecraft.client.gui.screens.advancements.AdvancementWidget: only what the mod calls.
package net.minecraft.client.gui.screens.advancements;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.advancements.AdvancementNode;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.FormattedCharSequence;

/** One advancement's frame in a tab. The mod's client mixin reads these fields and replaces the drawing. */
public class AdvancementWidget {
    private final AdvancementTab tab;
    private final AdvancementNode advancementNode;
    private final DisplayInfo display;
    private final FormattedCharSequence title;
    private final int width;
    private final List<FormattedCharSequence> description;
    private final Minecraft minecraft;
    private AdvancementWidget parent;
    private final List<AdvancementWidget> children = new ArrayList<>();
    private AdvancementProgress progress;
    private final int x;
    private final int y;

    public AdvancementWidget(AdvancementTab tab, Minecraft minecraft, AdvancementNode advancementNode, DisplayInfo display,
                             FormattedCharSequence title, List<FormattedCharSequence> description, int width, int x, int y) {
        this.tab = tab;
        this.minecraft = minecraft;
        this.advancementNode = advancementNode;
        this.display = display;
        this.title = title;
        this.description = description;
        this.width = width;
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void draw(GuiGraphics graphics, int scrollX, int scrollY) {
        // Only the children are visited; Minecraft's also draws this frame and its icon.
        for (AdvancementWidget child : children) child.draw(graphics, scrollX, scrollY);
    }

    /**
     * Draws no lines, unlike Minecraft's, which joins each frame to its parent.
     */
    public void drawConnectivity(GuiGraphics graphics, int scrollX, int scrollY, boolean outline) {
    }

    public void drawHover(GuiGraphics graphics, int scrollX, int scrollY, float alpha, int width, int height) {
    }
}
