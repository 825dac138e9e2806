// Stand-in for Minecraft's net.minecraft.client.gui.screens.advancements.AdvancementTab: only what the mod calls.
package net.minecraft.client.gui.screens.advancements;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementNode;

/** One tab of the advancements window: a tree under one root, panned by scrolling. */
public class AdvancementTab {
    private final AdvancementsScreen screen;
    private final AdvancementNode rootNode;
    // The pan, read by the mod through reflection.
    private double scrollX, scrollY;

    public AdvancementTab(AdvancementsScreen screen, AdvancementNode rootNode) {
        this.screen = screen;
        this.rootNode = rootNode;
    }

    public AdvancementsScreen getScreen() {
        return screen;
    }

    public AdvancementNode getRootNode() {
        return rootNode;
    }

    public void scroll(double dragX, double dragY) {
        scrollX += dragX;
        scrollY += dragY;
    }

    /** The widget of an advancement in this tab; none are laid out here. */
    public AdvancementWidget getWidget(AdvancementHolder advancement) {
        return null;
    }
}
