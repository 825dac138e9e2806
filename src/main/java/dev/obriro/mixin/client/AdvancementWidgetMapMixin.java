/*
 * Takes over drawing for the advancement widgets whose node AdvancementMapClient.ours accepts.
 * Through the MapWidget interface it exposes each widget's node, earned state, parent and
 * children, so that class can walk the widget tree. Each of the three draw hooks runs at the head
 * of its vanilla method. For other nodes a hook returns at once and vanilla draws; for ours it
 * hands off to AdvancementMapClient and cancels vanilla.
 */
package dev.obriro.mixin.client;

import dev.obriro.client.AdvancementMapClient;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.advancements.AdvancementNode;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.advancements.AdvancementTab;
import net.minecraft.client.gui.screens.advancements.AdvancementWidget;
import net.minecraft.util.FormattedCharSequence;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The drawing half of the advancement map ({@link TreeNodePositionMapMixin}
 * positions the nodes). Widgets for our own nodes are drawn by
 * {@link AdvancementMapClient}; all other widgets keep vanilla drawing.
 */
@Mixin(AdvancementWidget.class)
public abstract class AdvancementWidgetMapMixin implements AdvancementMapClient.MapWidget {

    /**
     * Shadowed vanilla fields let the hooks read the widget's tab, node, display, text, size and
     * tree links directly.
     */
    @Shadow @Final private AdvancementTab tab;
    @Shadow @Final private AdvancementNode advancementNode;
    @Shadow @Final private DisplayInfo display;
    @Shadow @Final private FormattedCharSequence title;
    @Shadow @Final private int width;
    @Shadow @Final private List<FormattedCharSequence> description;
    @Shadow @Final private Minecraft minecraft;
    @Shadow @Nullable private AdvancementWidget parent;
    @Shadow @Final private List<AdvancementWidget> children;
    @Shadow @Nullable private AdvancementProgress progress;
    /**
     * x and y are the widget's offset within the tab; the hooks add the scroll values to these to
     * place it on screen.
     */
    @Shadow @Final private int x;
    @Shadow @Final private int y;

    @Override
    public AdvancementNode obriRo$node() {
        return advancementNode;
    }

    @Override
    public boolean obriRo$earned() {
        // A null progress counts as not earned.
        return progress != null && progress.isDone();
    }

    @Override
    @Nullable
    public AdvancementWidget obriRo$parent() {
        return parent;
    }

    @Override
    public List<AdvancementWidget> obriRo$children() {
        return children;
    }

    @Inject(method = "draw", at = @At("HEAD"), cancellable = true)
    private void obriRo$draw(GuiGraphics graphics, int scrollX, int scrollY, CallbackInfo ci) {
        if (!AdvancementMapClient.ours(advancementNode)) return;
        // A hidden node is drawn only once earned; a visible node is always drawn.
        if (!display.isHidden() || obriRo$earned()) {
            AdvancementMapClient.drawWidget(graphics, scrollX + x, scrollY + y,
                    display.getType(), display.getIcon(), obriRo$earned());
        }
        // Children are drawn with the same scroll offsets whether or not this widget was drawn, so
        // a hidden, unearned parent doesn't hide its subtree.
        for (AdvancementWidget child : children) {
            child.draw(graphics, scrollX, scrollY);
        }
        ci.cancel();
    }

    @Inject(method = "drawConnectivity", at = @At("HEAD"), cancellable = true)
    private void obriRo$veins(GuiGraphics graphics, int scrollX, int scrollY, boolean outline,
            CallbackInfo ci) {
        if (!AdvancementMapClient.ours(advancementNode)) return;
        // The whole widget is passed so veins can reach its parent and children through MapWidget.
        AdvancementMapClient.veins(graphics, (AdvancementWidget) (Object) this, scrollX, scrollY, outline);
        ci.cancel();
    }

    @Inject(method = "drawHover", at = @At("HEAD"), cancellable = true)
    private void obriRo$hover(GuiGraphics graphics, int scrollX, int scrollY, float alpha,
            int width, int height, CallbackInfo ci) {
        if (!AdvancementMapClient.ours(advancementNode)) return;
        // The width parameter hides the field, so this.width supplies the widget's own width; the
        // screen width comes from the tab's screen.
        AdvancementMapClient.drawHover(graphics, minecraft.font, tab.getScreen().width,
                scrollX, scrollY, width, x, y, this.width, title, description,
                display.getType(), display.getIcon(), obriRo$earned());
        ci.cancel();
    }
}
