/*
 * Describes one block of a blueprint, with its position made immutable on construction, and judges
 * an existing block by its type alone.
 */
package dev.obriro.colony;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** One block of a room blueprint: where, what, which part of the room and how strictly it is placed. */
public record RoomPlacement(BlockPos pos, BlockState state, Role role, Policy policy) {
    public RoomPlacement {
        // An immutable copy keeps a mutable position from shifting after the placement is stored.
        pos = pos.immutable();
    }

    /** The right block stands when the block matches; its properties (facing, chest halves, dead veins) may differ. */
    public boolean isSatisfiedBy(BlockState existing) {
        // Only the block type is compared, so a chest facing the wrong way still counts as placed.
        return existing.is(state.getBlock());
    }

    /** The part of the room a block is; it decides the material it costs. */
    public enum Role { ROAD, SUPPORT, STORAGE, CAPITAL, PILLAR, LINTEL, LIGHT, FLOOR, GATE, STEP, VEIN, SOIL, WALL, EDGE }

    /**
     * REQUIRED is always placed and inspected for damage; TERRAIN_SUPPORT only goes into air or
     * replaceable cells; GROUND is only laid over grass or dirt.
     */
    public enum Policy { REQUIRED, TERRAIN_SUPPORT, GROUND }
}
