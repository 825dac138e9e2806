/*
 * Holds a room's plan as an immutable record; the constructor copies its maps and lists, so later
 * changes to the caller's collections cannot reach the blueprint. The shorter constructor makes a
 * built room, while the full one can mark the room grown. createProject wraps the blueprint in a
 * new room project with a fresh random id.
 */
package dev.obriro.colony;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * The full plan of one room: its placements in build order, where its entrances, road
 * connections and chests are, and whether it is grown rather than built.
 */
public record RoomBlueprint(ColonyRoomType type, BlockPos center, RoomBounds bounds,
                            Map<Direction, BlockPos> entrances, Map<Direction, BlockPos> roadConnections,
                            List<BlockPos> storagePositions, RoomMaterialPalette palette,
                            List<RoomPlacement> placements, boolean grown) {
    public RoomBlueprint {
        // Map.copyOf and List.copyOf give unmodifiable copies and throw on null keys, values or
        // elements, so a null placement fails here.
        entrances = Map.copyOf(entrances);
        roadConnections = Map.copyOf(roadConnections);
        storagePositions = List.copyOf(storagePositions);
        placements = List.copyOf(placements);
    }

    /** A built (not grown) room. */
    public RoomBlueprint(ColonyRoomType type, BlockPos center, RoomBounds bounds,
                         Map<Direction, BlockPos> entrances, Map<Direction, BlockPos> roadConnections,
                         List<BlockPos> storagePositions, RoomMaterialPalette palette,
                         List<RoomPlacement> placements) {
        this(type, center, bounds, entrances, roadConnections, storagePositions, palette, placements, false);
    }

    /** A new room project of this Core on this blueprint, not yet grown. */
    public ColonyRoomProject createProject(BlockPos core) {
        // The Core position is made immutable, so a mutable position passed in cannot later move
        // the project's Core.
        return new ColonyRoomProject(UUID.randomUUID(), type, core.immutable(), palette, this);
    }
}
