/*
 * Changes how an advancement tab draws its contents. A redirect wraps vanilla's tiling blit in
 * drawContents and skips it for the mod's tab. An injection before the first drawConnectivity call
 * draws the mod's backdrop in its place. Both choices test the tab's root node, so every other tab
 * draws as vanilla does, and the shadowed scroll offsets let the backdrop move as the tab is
 * dragged.
 */
package dev.obriro.mixin.client;

import dev.obriro.client.AdvancementMapClient;

import net.minecraft.advancements.AdvancementNode;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.advancements.AdvancementTab;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The backdrop of the advancement map: our tab draws {@link AdvancementMapClient#drawBackdrop} in
 * place of vanilla's background tiles, under the veins; other tabs keep their tiles.
 */
@Mixin(AdvancementTab.class)
public abstract class AdvancementTabBackdropMixin {

    /**
     * Shadowed fields read the tab's own state; rootNode tells which tab is drawing.
     */
    @Shadow @Final private AdvancementNode rootNode;
    @Shadow private double scrollX;
    @Shadow private double scrollY;

    /** Vanilla's tiles are drawn for other tabs only. */
    @Redirect(method = "drawContents", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/gui/GuiGraphics;blit(Lnet/minecraft/resources/ResourceLocation;IIFFIIII)V"))
    private void obriRo$tile(GuiGraphics graphics, ResourceLocation texture, int x, int y, float u, float v,
            int width, int height, int textureWidth, int textureHeight) {
        // With no ordinal, every blit of this signature in drawContents passes through here; other
        // tabs get the same call with the same arguments.
        if (!AdvancementMapClient.ours(rootNode)) {
            graphics.blit(texture, x, y, u, v, width, height, textureWidth, textureHeight);
        }
    }

    /** Our backdrop goes down just before the first pass of lines, scrolled as the tiles would be. */
    @Inject(method = "drawContents", at = @At(value = "INVOKE", ordinal = 0,
            target = "Lnet/minecraft/client/gui/screens/advancements/AdvancementWidget;drawConnectivity(Lnet/minecraft/client/gui/GuiGraphics;IIZ)V"))
    private void obriRo$backdrop(GuiGraphics graphics, int x, int y, CallbackInfo ci) {
        // Ordinal 0 means this runs once per draw, before the first connectivity pass; Mth.floor
        // turns the scroll into whole pixels, so -12.7 becomes -13.
        if (AdvancementMapClient.ours(rootNode)) {
            AdvancementMapClient.drawBackdrop(graphics, Mth.floor(scrollX), Mth.floor(scrollY));
        }
    }
}
