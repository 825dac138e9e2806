/*
 * The client screen for the capsule's menu, drawn as one background texture with the slots and
 * tooltips over it. The constructor sets the panel's height to match the menu's slot rows and
 * moves the inventory label to suit. Each frame draws the background first and the tooltip for the
 * hovered slot last.
 */
package dev.obriro.client;

import dev.obriro.ObriRoMod;
import dev.obriro.block.entity.MessageCapsuleMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

/** A landed Message Capsule opened: its three slots in a row over the player's inventory. */
public final class MessageCapsuleScreen extends AbstractContainerScreen<MessageCapsuleMenu> {

    static final ResourceLocation TEXTURE = ObriRoMod.id("textures/gui/message_capsule.png");

    public MessageCapsuleScreen(MessageCapsuleMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The menu's rows: capsule at y 20, inventory at 51, hotbar at 109.
        this.imageHeight = 133;
        // 133 − 94 = 39, which puts the inventory label just above the inventory rows at y 51.
        this.inventoryLabelY = this.imageHeight - 94;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // The tooltip comes after the base render so it lies over the slots and items.
        this.renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // Copies the top-left imageWidth × imageHeight region of the texture to the panel's
        // corner; imageWidth keeps the base screen's default.
        graphics.blit(TEXTURE, this.leftPos, this.topPos, 0, 0, this.imageWidth, this.imageHeight);
    }
}
