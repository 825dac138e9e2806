/*
 * Draws the mod's own look for the advancement map: each widget's frame and icon, the tendrils
 * linking parent to child, the tiled backdrop and the hover box. Widgets are read through
 * MapWidget, which gives each one's node, earned flag, parent and children. The tendril walk
 * starts at a root and recurses down the children. Its outline pass comes first, and in the colour
 * pass dormant edges are drawn before lit ones so lit ones stay on top. The frame sprite ids are
 * built per advancement type when the class loads.
 */
package dev.obriro.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.obriro.ObriRoMod;
import dev.obriro.colony.ColonyAdvancementMap;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.advancements.AdvancementNode;
import net.minecraft.advancements.AdvancementType;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.advancements.AdvancementWidget;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public final class AdvancementMapClient {
    private AdvancementMapClient() {}

    /**
     * The view the map code needs of a widget; the tendril walk depends on a root returning a null
     * parent and each widget listing its children.
     */
    public interface MapWidget {
        AdvancementNode obriRo$node();

        boolean obriRo$earned();

        @Nullable AdvancementWidget obriRo$parent();

        List<AdvancementWidget> obriRo$children();
    }

    /**
     * Throws ClassCastException at run time for any widget that does not implement MapWidget.
     */
    private static MapWidget map(AdvancementWidget widget) {
        return (MapWidget) (Object) widget;
    }

    public static final ResourceLocation BACKDROP = ObriRoMod.id("textures/gui/advancements/backdrop.png");
    /** The backdrop's size, in texels. */
    public static final int BACKDROP_SIZE = 256;
    public static final ResourceLocation LOCK = ObriRoMod.id("advancements/lock");

    private static final ResourceLocation BOX_EARNED = ObriRoMod.id("advancements/box_earned");
    private static final ResourceLocation BOX_LOCKED = ObriRoMod.id("advancements/box_locked");
    private static final ResourceLocation TITLE_BOX = ObriRoMod.id("advancements/title_box");
    /**
     * The static block below fills both maps with one entry per AdvancementType, so get(type)
     * finds a sprite for every type.
     */
    private static final Map<AdvancementType, ResourceLocation> FRAME_EARNED = new EnumMap<>(AdvancementType.class);
    private static final Map<AdvancementType, ResourceLocation> FRAME_LOCKED = new EnumMap<>(AdvancementType.class);

    static {
        for (AdvancementType type : AdvancementType.values()) {
            // For the type serialized as "goal" this gives "advancements/goal_frame_earned".
            FRAME_EARNED.put(type, ObriRoMod.id("advancements/" + type.getSerializedName() + "_frame_earned"));
            FRAME_LOCKED.put(type, ObriRoMod.id("advancements/" + type.getSerializedName() + "_frame_locked"));
        }
    }

    /** What the player sees of an advancement they have not earned. */
    public static final Component LOCKED_TITLE = Component.literal("???");

    /** Colour of the outline drawn around the tendrils. */
    private static final int OUTLINE = 0xff0c0908;
    /**
     * Dormant colours mark edges to unearned advancements and lit colours edges to earned ones;
     * spine edges get the brighter shade of each.
     */
    private static final int VEIN_DORMANT = 0xff3f2145;
    private static final int SPINE_DORMANT = 0xff5b3360;
    private static final int VEIN_LIT = 0xff96a43c;
    private static final int SPINE_LIT = 0xffb8c94a;

    /** Colour of the locked title. */
    private static final int LOCKED_WORDS = 0xffa89f8c;

    public static boolean ours(AdvancementNode node) {
        return ColonyAdvancementMap.ours(node);
    }

    /**
     * Compares only id paths, so the namespace is ignored; both ends must be on the spine.
     */
    public static boolean spine(AdvancementNode parent, AdvancementNode child) {
        return ColonyAdvancementMap.SPINE.contains(parent.holder().id().getPath())
            && ColonyAdvancementMap.SPINE.contains(child.holder().id().getPath());
    }


    public static void drawWidget(GuiGraphics graphics, int x, int y, AdvancementType type, ItemStack icon, boolean earned) {
        // The 26-pixel frame sits 3 pixels in. The 16-pixel icon or lock at +8,+5 is centred in
        // it, because 3 + (26 - 16) / 2 = 8 and (26 - 16) / 2 = 5.
        graphics.blitSprite((earned ? FRAME_EARNED : FRAME_LOCKED).get(type), x + 3, y, 26, 26);
        if (earned) {
            graphics.renderFakeItem(icon, x + 8, y + 5);
        } else {
            graphics.blitSprite(LOCK, x + 8, y + 5, 16, 16);
        }
    }

    /**
     * All the tendrils under one root: the outline in a single pass, otherwise the dormant ones first
     * and the lit ones drawn over them.
     */
    public static void veins(GuiGraphics graphics, AdvancementWidget top, int scrollX, int scrollY, boolean outline) {
        if (outline) {
            veins(graphics, top, scrollX, scrollY, true, false);
        } else {
            veins(graphics, top, scrollX, scrollY, false, false);
            veins(graphics, top, scrollX, scrollY, false, true);
        }
    }

    private static void veins(GuiGraphics graphics, AdvancementWidget widget, int scrollX, int scrollY,
            boolean outline, boolean litPass) {
        // Each widget draws the edge from its parent, so a root draws none. An edge's colour
        // follows its child's earned flag.
        AdvancementWidget parent = map(widget).obriRo$parent();
        // In a colour pass only edges whose child's earned flag matches litPass are drawn, so each
        // edge is filled exactly once across the two passes.
        if (parent != null && (outline || map(widget).obriRo$earned() == litPass)) {
            vein(graphics, scrollX + parent.getX(), scrollY + parent.getY(), scrollX + widget.getX(), scrollY + widget.getY(),
                outline, spine(map(parent).obriRo$node(), map(widget).obriRo$node()), map(widget).obriRo$earned());
        }
        for (AdvancementWidget child : map(widget).obriRo$children()) {
            veins(graphics, child, scrollX, scrollY, outline, litPass);
        }
    }

    public static void vein(GuiGraphics graphics, int px, int py, int cx, int cy, boolean outline, boolean spine, boolean lit) {
        // Half-thickness: a plain fill is 1 pixel wide and a spine fill 3. The outline adds 1 on
        // each side, so a spine outline is 5 wide and peeks out around the fill.
        int half = (spine ? 1 : 0) + (outline ? 1 : 0);
        int colour = outline ? OUTLINE
            : lit ? (spine ? SPINE_LIT : VEIN_LIT) : (spine ? SPINE_DORMANT : VEIN_DORMANT);
        // Bend just past the parent's right edge when the child lies to the right, otherwise at its left edge.
        int elbow = cx >= px ? px + 30 : px + 1;
        // 13 is the vertical middle of a 26-pixel frame; likewise px + 16 is the frame's
        // horizontal middle (3 + 13).
        int parentRow = py + 13;
        int childRow = cy + 13;
        // From the parent's middle across to the bend, along the bend to the child's row, then across
        // to the child's middle.
        across(graphics, px + 16, elbow, parentRow, half, colour);
        // min and max let the vertical leg run either up or down; the +1 is needed because fill's
        // far bounds are exclusive.
        graphics.fill(elbow - half, Math.min(parentRow, childRow) - half, elbow + half + 1, Math.max(parentRow, childRow) + half + 1, colour);
        across(graphics, elbow, cx + 16, childRow, half, colour);
    }

    private static void across(GuiGraphics graphics, int from, int to, int row, int half, int colour) {
        // For example, from 10 to 4 with half 1 fills x from 3 up to 12 exclusive, covering
        // columns 3 to 11.
        graphics.fill(Math.min(from, to) - half, row - half, Math.max(from, to) + half + 1, row + half + 1, colour);
    }

    /** Tiles the backdrop across the map, following the scroll. */
    public static void drawBackdrop(GuiGraphics graphics, int scrollX, int scrollY) {
        // floorMod keeps the start in [-256, 0) even for negative scroll. For scrollX -300 it
        // gives 212 - 256 = -44, so tiles at -44 and 212 cover the map's 234-pixel width.
        int startX = Math.floorMod(scrollX, BACKDROP_SIZE) - BACKDROP_SIZE;
        int startY = Math.floorMod(scrollY, BACKDROP_SIZE) - BACKDROP_SIZE;
        for (int x = startX; x < 234; x += BACKDROP_SIZE) {
            for (int y = startY; y < 113; y += BACKDROP_SIZE) {
                graphics.blit(BACKDROP, x, y, 0, 0, BACKDROP_SIZE, BACKDROP_SIZE, BACKDROP_SIZE, BACKDROP_SIZE);
            }
        }
    }

    /**
     * Hover box for one of the mod's advancements. A locked one shows only its frame, a lock and the
     * locked title; an earned one shows its title, description and icon.
     */
    public static void drawHover(GuiGraphics graphics, Font font, int screenWidth, int scrollX, int scrollY, int screenLeft,
            int x, int y, int width, FormattedCharSequence title, List<FormattedCharSequence> description,
            AdvancementType type, ItemStack icon, boolean earned) {
        RenderSystem.enableBlend();

        if (!earned) {
            // The bar is sized to the locked title, not to the real one.
            int barWidth = 29 + font.width(LOCKED_TITLE) + 3 + 5;
            // Flips when the bar would reach the screen's right edge. The flipped left puts the
            // bar's right end at x + 32, just past the frame.
            boolean flip = screenLeft + scrollX + x + barWidth + 26 >= screenWidth;
            int left = flip ? scrollX + x - barWidth + 26 + 6 : scrollX + x;
            bar(graphics, BOX_LOCKED, left, scrollY + y, barWidth);
            graphics.blitSprite(FRAME_LOCKED.get(type), scrollX + x + 3, scrollY + y, 26, 26);
            graphics.drawString(font, LOCKED_TITLE, flip ? left + 5 : scrollX + x + 32, scrollY + y + 9, LOCKED_WORDS);
            graphics.blitSprite(LOCK, scrollX + x + 8, scrollY + y + 5, 16, 16);
            return;
        }

        boolean flip = screenLeft + scrollX + x + width + 26 >= screenWidth;
        // True when the space below the frame within the 113-pixel map can't fit the lines. For
        // example, at scrollY + y = 70 only 17 pixels remain, while 3 lines need 33, so the box is
        // drawn above the bar instead.
        boolean tooTall = 113 - scrollY - y - 26 <= 6 + description.size() * 9;
        int left = flip ? scrollX + x - width + 26 + 6 : scrollX + x;
        // 32 pixels of bar and padding plus 9 per description line.
        int boxHeight = 32 + description.size() * 9;

        if (!description.isEmpty()) {
            // Drawn before the bar so the bar and frame overlay its top or bottom.
            graphics.blitSprite(TITLE_BOX, left, tooTall ? scrollY + y + 26 - boxHeight : scrollY + y, width, boxHeight);
        }
        bar(graphics, BOX_EARNED, left, scrollY + y, width);
        graphics.blitSprite(FRAME_EARNED.get(type), scrollX + x + 3, scrollY + y, 26, 26);
        graphics.drawString(font, title, flip ? left + 5 : scrollX + x + 32, scrollY + y + 9, 0xffffffff);
        for (int line = 0; line < description.size(); line++) {
            // Above: lines start 7 pixels into the raised box. Below: they start under the
            // 26-pixel bar.
            int lineY = tooTall ? scrollY + y + 26 - boxHeight + 7 + line * 9 : scrollY + y + 9 + 17 + line * 9;
            graphics.drawString(font, description.get(line), left + 5, lineY, 0xffaaaaaa, false);
        }
        graphics.renderFakeItem(icon, scrollX + x + 8, scrollY + y + 5);
    }

    /** Draws a bar of the given width from the left and right ends of a 200-wide sprite. */
    private static void bar(GuiGraphics graphics, ResourceLocation sprite, int left, int top, int width) {
        // The left half comes from the sprite's start and the rest from its end, so both borders
        // show at any width up to 200. A width of 55 takes 27 from u 0 and 28 from u 172.
        int half = width / 2;
        graphics.blitSprite(sprite, 200, 26, 0, 0, left, top, half, 26);
        graphics.blitSprite(sprite, 200, 26, 200 - (width - half), 0, left + half, top, width - half, 26);
    }
}
