// Stand-in for Minecraft's net.minecraft.client.gui.LayeredDraw: only what the mod calls.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;

public class LayeredDraw {
    /** One layer of the HUD. */
    public interface Layer {
        void render(GuiGraphics graphics, DeltaTracker delta);
    }
}
