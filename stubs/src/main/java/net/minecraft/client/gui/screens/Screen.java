// Stand-in for Minecraft's net.minecraft.client.gui.screens.Screen: only what the mod calls.
package net.minecraft.client.gui.screens;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** A GUI screen: its size and the client it is shown on. It has no widgets and draws nothing. */
public abstract class Screen implements ContainerEventHandler {
    protected final Component title;
    public int width, height;
    protected Minecraft minecraft;
    protected Font font;

    protected Screen(Component title) {
        this.title = title;
    }

    /**
     * Stores the client and size only; Minecraft's also builds the screen's widgets through its
     * own init().
     */
    public void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    public boolean isPauseScreen() {
        return true;
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return List.of();
    }

    /** The item's tooltip: its name alone. */
    public static List<Component> getTooltipFromItem(Minecraft minecraft, ItemStack stack) {
        // Minecraft's gives the stack's full tooltip lines, not only the name.
        return List.of(stack.getHoverName());
    }
}
