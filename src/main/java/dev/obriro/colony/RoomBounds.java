/*
 * Wraps the vanilla BoundingBox with room names, giving an inclusive containment test and a
 * footprint overlap test that ignores height.
 */
package dev.obriro.colony;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** An inclusive block box a room reserves: a bounding box with the room's own names. */
public final class RoomBounds extends BoundingBox {
    public RoomBounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        super(minX, minY, minZ, maxX, maxY, maxZ);
    }

    public boolean contains(BlockPos pos) {
        return isInside(pos);
    }

    /** Whether the two boxes share a column, whatever their heights. */
    public boolean intersectsHorizontally(RoomBounds other) {
        // Only X and Z are passed, so two rooms stacked far apart vertically still intersect.
        return intersects(other.minX(), other.minZ(), other.maxX(), other.maxZ());
    }
}
