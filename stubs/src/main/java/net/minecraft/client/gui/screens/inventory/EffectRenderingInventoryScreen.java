// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen: only what the mod calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** A container screen that lists the player's effects beside it. */
public abstract class EffectRenderingInventoryScreen<T extends AbstractContainerMenu> extends Screen {
    /**
     * Holds no menu, unlike Minecraft's container screen.
     */
    protected EffectRenderingInventoryScreen(Component title) {
        super(title);
    }
}
