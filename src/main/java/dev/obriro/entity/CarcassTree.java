/*
 * Works out the space an Ascended Tree takes from the body it grows on and the tree's height, and
 * eases how much of the tree has grown as it develops from 0 to 1.
 */
package dev.obriro.entity;

import net.minecraft.util.Mth;

/**
 * The shape of an Ascended Tree: the body lies on the floor and the trunk rises from it into a
 * crown. Sizes are in blocks, measured from the floor and the carcass's centre.
 *
 * @param boxWidth the side of the square box the body lies in
 * @param height   the box's height: the lying body and the trunk
 * @param top      the crown's top, the highest point the tree reaches
 * @param reach    how far the crown reaches sideways from the centre
 */
public record CarcassTree(float boxWidth, float height, float top, float reach) {
    /** Builds the shape for a body of the given sides, lying down, under a tree this tall. */
    public static CarcassTree of(float bodyWidth, float bodyHeight, float treeHeight) {
        // Lying down, the body is as thick as its narrower side and as long as its longer one.
        float thick = Math.min(bodyWidth, bodyHeight);
        float box = Math.max(bodyWidth, bodyHeight);
        float height = thick + treeHeight;
        // Example for a body 0.6 wide and 1.8 tall under a tree 10 high: thick 0.6, box 1.8,
        // height 10.6, top 11.6, reach max(0.9, 4.0) = 4.0. The box/2 floor keeps the reach from
        // falling short of the body's own half-length.
        return new CarcassTree(box, height, height + treeHeight * 0.1F, Math.max(box / 2.0F, 0.5F + treeHeight * 0.35F));
    }

    /** The grown share of the tree for a development of 0-1: fast at first, slowing to full. */
    public static float grown(float developed) {
        float left = 1.0F - Mth.clamp(developed, 0.0F, 1.0F);
        // Out-of-range input is clamped, so anything at or below 0 gives 0 and anything at or
        // above 1 gives 1; developed 0.5 gives left 0.5 and a grown share of 0.75.
        return 1.0F - left * left;
    }
}
