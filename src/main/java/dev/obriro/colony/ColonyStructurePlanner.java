/*
 * Computes where the Core's spherical shell, its lower half and its cross of roads go, and plans,
 * builds, inspects and dismantles the colony's rooms. A site search samples candidate centers on
 * rings around the Core, rejects unsuitable terrain or overlaps, scores the rest and keeps the
 * lowest score. A room's concrete blueprint comes from its type and blueprint version, gains a
 * road to the Core's gateway and is cached on the room project. Replanning moves a project to a
 * new site and hands back the old placements the colony recorded, which dismantling then removes
 * and passes to a recovery sink. Static state is limited to two blueprint counters and a map of
 * site rejection reasons.
 */
package dev.obriro.colony;

import dev.obriro.ObriRoMod;
import dev.obriro.block.ColonyVeins;
import dev.obriro.block.CoreMeshBlock;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.registry.ModBlocks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.common.Tags;

import org.jetbrains.annotations.Nullable;

/**
 * Geometry for the Core's dome shell and for the colony's rooms: where they
 * go, what they are made of and how they are taken apart again.
 */
public final class ColonyStructurePlanner {
    /**
     * Radius of the dome sphere in blocks; the shell and lower shell scan a cube from -8 to 8 on
     * every axis around the Core.
     */
    public static final int SHELL_RADIUS = 8;
    /**
     * Shell cells below this height relative to the Core are left to lowerShell, which starts one
     * layer lower at -2.
     */
    public static final int FLOOR_OFFSET = -1;

    /**
     * Half the legacy floor width, giving an 11 x 11 floor from -5 to 5; it also sizes the site
     * sample area and the search start distance.
     */
    public static final int STORAGE_ROOM_HALF_SIZE = 5;
    /**
     * Depth of the support columns under a room; room bounds reach this far below the floor
     * center.
     */
    public static final int STORAGE_ROOM_FOUNDATION_DEPTH = 4;
    /**
     * Room bounds reach this far above the floor center; the legacy lintel ring sits at this
     * height and its pillars end one block lower.
     */
    public static final int STORAGE_ROOM_HEIGHT = 5;

    /**
     * Used as the largest allowed vertical gap between a candidate site's surface height and the
     * Core's Y.
     */
    private static final int STORAGE_SITE_BASE_DISTANCE = 16;
    /**
     * Candidate centers per ring, spaced 360 / 16 = 22.5 degrees apart.
     */
    private static final int STORAGE_SITE_DIRECTIONS = 16;
    private static final int STORAGE_SITE_RINGS = 4;
    /**
     * Distance between rings, and also how far each failed relocation pushes the whole search
     * outward.
     */
    private static final int STORAGE_SITE_RING_STEP = 4;
    /**
     * Largest allowed difference between the highest and lowest sampled surface heights of a site.
     */
    private static final int MAX_TERRAIN_VARIATION = 4;

    public static final int PLOT_MAX_CUT = 4;
    /** Saved rooms keep the blueprint version they were planned with. */
    public static final int CURRENT_BLUEPRINT_VERSION = 3;
    /** From this version on, rooms are grown by {@link GrownRoomShapes}. */
    public static final int GROWN_BLUEPRINT_VERSION = 4;
    public static final int SWOLLEN_BULB_VERSION = 5;

    private static final int GROWN_STORAGE_REACH = STORAGE_ROOM_HALF_SIZE + 2;

    private ColonyStructurePlanner() {
    }

    /**
     * Builds the dome from the six-connected sphere boundary plus doorway cells, then cuts away
     * everything below FLOOR_OFFSET and the gate tips. For example (8,0,0) lies on the boundary
     * but is an outer gate tip and is skipped, while (7,0,0) is not on the boundary yet is kept as
     * a doorway mesh cell.
     */
    public static List<ShellPlacement> shell(BlockPos core) {
        List<ShellPlacement> result = new ArrayList<>();
        int radius = SHELL_RADIUS;
        int radiusSquared = radius * radius;

        for (int x = -radius; x <= radius; x++) {
            for (int y = -radius; y <= radius; y++) {
                for (int z = -radius; z <= radius; z++) {
                    // Three-high, three-wide doorways on the four horizontal faces;
                    // the outermost gate cells in front of them stay open.
                    boolean doorway = y >= 0 && y <= 2
                            && ((Math.abs(x) == radius - 1 && Math.abs(z) <= 1)
                            || (Math.abs(z) == radius - 1 && Math.abs(x) <= 1));
                    // Boundary cells directly outside each doorway, at distance exactly 8 on the
                    // axis, are left open so the gate passes through.
                    boolean outerGateTip = y >= 0 && y <= 2
                            && ((Math.abs(x) == radius && Math.abs(z) <= 1)
                            || (Math.abs(z) == radius && Math.abs(x) <= 1));
                    // The gate-tip test comes before the boundary test because gate tips are
                    // themselves boundary cells.
                    if (y < FLOOR_OFFSET || outerGateTip) {
                        continue;
                    }
                    // Doorway cells lie inside the sphere and would fail the boundary test, so
                    // they are kept regardless of it.
                    if (!doorway && !isSphereBoundary(x, y, z, radiusSquared)) {
                        continue;
                    }
                    result.add(new ShellPlacement(core.offset(x, y, z), doorway));
                }
            }
        }

        // Sorting by height first, then by distance to the Core, lists the lowest layer first so
        // placing in list order builds the dome upward from its floor.
        result.sort(Comparator.comparingInt((ShellPlacement placement) -> placement.pos().getY())
                .thenComparingDouble(placement -> placement.pos().distSqr(core)));
        return List.copyOf(result);
    }

    /**
     * Together with shell, which stops at y = -1, this covers the rest of the sphere boundary down
     * to y = -8 without repeating any cell.
     */
    public static List<BlockPos> lowerShell(BlockPos core) {
        List<BlockPos> result = new ArrayList<>();
        int radius = SHELL_RADIUS;
        int radiusSquared = radius * radius;

        // Sphere boundary cells below the shell's floor level, top layer first.
        for (int y = -2; y >= -radius; y--) {
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    if (isSphereBoundary(x, y, z, radiusSquared)) {
                        result.add(core.offset(x, y, z));
                    }
                }
            }
        }
        return List.copyOf(result);
    }

    /**
     * For each of the four horizontal directions, adds distances 1 to 7 one block below the Core's
     * level, giving 28 positions that stop just inside the shell radius.
     */
    public static List<BlockPos> revelationRoad(BlockPos core) {
        List<BlockPos> result = new ArrayList<>();
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            for (int distance = 1; distance < SHELL_RADIUS; distance++) {
                result.add(core.relative(direction, distance).below());
            }
        }
        return List.copyOf(result);
    }

    public static Optional<ColonyRoomProject> planStorageRoom(ServerLevel level, BlockPos core) {
        // Defaults to the CORE palette.
        return planStorageRoom(level, core, RoomMaterialPalette.CORE);
    }

    public static Optional<ColonyRoomProject> planStorageRoom(ServerLevel level,
                                                              BlockPos core,
                                                              RoomMaterialPalette palette) {
        // No reserved bounds; the overload it calls also passes no other rooms, no excluded
        // centers and zero relocation attempts, so the search starts at its base ring distance of
        // 17.
        return planStorageRoom(level, core, palette, List.of());
    }

    public static Optional<ColonyRoomProject> planStorageRoom(ServerLevel level,
                                                              BlockPos core,
                                                              RoomMaterialPalette palette,
                                                              Collection<RoomBounds> reservedBounds) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(core, "core");
        Objects.requireNonNull(palette, "palette");
        Objects.requireNonNull(reservedBounds, "reservedBounds");

        // findRoomSite picks the site; createProject turns that blueprint into a project tied to
        // the given Core.
        return findRoomSite(level, core, ColonyRoomType.STORAGE, palette, reservedBounds,
                List.of(), Set.of(), 0)
                .map(blueprint -> blueprint.createProject(core));
    }

    /** Every room type currently uses the storage floor plan for its version. */
    public static RoomBlueprint baseBlueprint(ColonyRoomType type,
                                              BlockPos center,
                                              RoomMaterialPalette palette,
                                              int version) {
        return storageRoomBlueprint(center, palette, version);
    }

    /** As {@link #baseBlueprint(ColonyRoomType, BlockPos, RoomMaterialPalette, int)}, also given the Core position. */
    public static RoomBlueprint baseBlueprint(ColonyRoomType type,
                                              BlockPos center,
                                              RoomMaterialPalette palette,
                                              int version,
                                              BlockPos core) {
        // Versions 4 and later are grown around the Core; earlier versions fall back to the fixed
        // storage layouts, which do not need the Core position.
        if (version >= GROWN_BLUEPRINT_VERSION) {
            return GrownRoomShapes.blueprint(type, center, core, palette, version);
        }
        return baseBlueprint(type, center, palette, version);
    }

    /**
     * Incremented on every roomBlueprint call.
     */
    private static long analyticRoomBlueprintCalls;
    /**
     * Incremented only when roomBlueprint has to build a blueprint because the project had none
     * cached; calls minus builds gives the cache hits.
     */
    private static long analyticRoomBlueprintBuilds;

    public static long roomBlueprintCalls() {
        return analyticRoomBlueprintCalls;
    }

    public static long roomBlueprintBuilds() {
        return analyticRoomBlueprintBuilds;
    }

    /** The concrete plan for one room: its blueprint plus its connector. */
    public static RoomBlueprint roomBlueprint(ColonyRoomProject project) {
        Objects.requireNonNull(project, "project");
        analyticRoomBlueprintCalls++;
        // A cached blueprint already includes the connector road, so it is returned as is.
        RoomBlueprint cached = project.cachedBlueprint();
        if (cached != null) {
            return cached;
        }
        analyticRoomBlueprintBuilds++;
        // Builds the base layout for the project's saved version and then appends the road to the
        // Core for that same version.
        RoomBlueprint built = connectRoomToCore(
                baseBlueprint(project.type(), project.center(), project.palette(),
                        project.blueprintVersion(), project.corePos()),
                project.corePos(), project.blueprintVersion());
        project.cacheBlueprint(built);
        return built;
    }

    /** The blueprint indices placed at {@code pos}, via the room's cached block index. */
    public static int[] roomPlacementsAt(ColonyRoomProject project, BlockPos pos) {
        // Called first so the project holds a blueprint before its per-position index is read.
        roomBlueprint(project);
        return project.cachedPlacementsAt(pos);
    }

    /**
     * Adds a road from the room's core-facing connection through the shell's
     * gateway to the block just beside the Core.
     */
    private static RoomBlueprint connectRoomToCore(RoomBlueprint room,
                                                   BlockPos core,
                                                   int version) {
        // The room's side that faces the Core is picked from the larger horizontal offset; a tie
        // picks the east-west axis and a zero offset picks EAST or SOUTH. For a room centered 20
        // east and 5 south of the Core, dx = -20 and dz = -5, so the road leaves the room's WEST
        // connection and meets the gateway on the Core's EAST side.
        int dx = core.getX() - room.center().getX();
        int dz = core.getZ() - room.center().getZ();
        Direction roomSide = Math.abs(dx) >= Math.abs(dz)
                ? (dx >= 0 ? Direction.EAST : Direction.WEST)
                : (dz >= 0 ? Direction.SOUTH : Direction.NORTH);
        Direction fromCore = roomSide.getOpposite();
        BlockPos start = room.roadConnections().get(roomSide);
        // The gateway lies one block beyond the shell radius, nine blocks out, and one block below
        // the Core, at the shell's floor level.
        BlockPos gateway = core.relative(fromCore, SHELL_RADIUS + 1).below();
        // The road ends on the block beside the Core, one block below it.
        BlockPos end = core.relative(fromCore).below();

        List<RoomPlacement> placements = new ArrayList<>(room.placements());
        // Positions of the dome, collected so the road can skip them from version 2 on.
        Set<BlockPos> shellFloor = new HashSet<>();
        for (ShellPlacement shellPlacement : shell(core)) {
            shellFloor.add(shellPlacement.pos());
        }

        // Seeded with the room's own placements so the road never overwrites a room block, and
        // extended by each road block so segment endpoints shared by two segments are added once.
        Set<Long> occupied = new HashSet<>();
        for (RoomPlacement placement : placements) {
            occupied.add(placement.pos().asLong());
        }
        List<BlockPos> route = List.of(start, gateway, end);
        // For a connection facing along Z, the corner keeps the start's Z and takes the gateway's
        // X, so the first leg runs east-west and the second leg north-south into the gateway; the
        // X-axis case mirrors this.
        if (version >= 3 && room.type() != ColonyRoomType.STORAGE) {
            // Other rooms turn one corner to meet the gateway's axis.
            BlockPos corner = fromCore.getAxis() == Direction.Axis.Z
                    ? new BlockPos(gateway.getX(), start.getY(), start.getZ())
                    : new BlockPos(start.getX(), start.getY(), gateway.getZ());
            route = List.of(start, corner, gateway, end);
        }
        for (int segment = 1; segment < route.size(); segment++) {
            BlockPos from = route.get(segment - 1);
            BlockPos to = route.get(segment);
            // Each segment takes as many steps as its longer horizontal extent and rounds every
            // coordinate, so Y changes gradually along the way; from (0,70,0) to (4,66,0) the road
            // drops one block per step. A zero-length segment adds only its end point.
            int steps = Math.max(Math.abs(to.getX() - from.getX()),
                    Math.abs(to.getZ() - from.getZ()));
            for (int step = 0; step <= steps; step++) {
                double progress = steps == 0 ? 1.0D : step / (double) steps;
                BlockPos road = new BlockPos(
                        (int) Math.round(from.getX() + (to.getX() - from.getX()) * progress),
                        (int) Math.round(from.getY() + (to.getY() - from.getY()) * progress),
                        (int) Math.round(from.getZ() + (to.getZ() - from.getZ()) * progress));
                // From version 2 on the road skips the shell's own blocks;
                // no position is placed twice.
                if ((version >= 2 && shellFloor.contains(road))
                        || !occupied.add(road.asLong())) {
                    continue;
                }
                placements.add(new RoomPlacement(road, room.palette().foundation(),
                        RoomPlacement.Role.ROAD, RoomPlacement.Policy.REQUIRED));
            }
        }
        // Keeps every field of the room and only lengthens the placement list; the road placements
        // come after the room's own, which roadClearOfRooms relies on to find them.
        return new RoomBlueprint(room.type(), room.center(), room.bounds(), room.entrances(),
                room.roadConnections(), room.storagePositions(), room.palette(), placements,
                room.grown());
    }

    public static RoomBlueprint storageRoomBlueprint(BlockPos floorCenter, RoomMaterialPalette palette) {
        // This form always builds the current layout, never the legacy one.
        return referenceStorageRoomBlueprint(floorCenter, palette);
    }

    public static RoomBlueprint storageRoomBlueprint(BlockPos center,
                                                     RoomMaterialPalette palette,
                                                     int version) {
        // Versions 2 and 3 use the reference layout; version 4 and later are sent to
        // GrownRoomShapes before reaching here when a Core position is given.
        return version < 2
                ? legacyStorageRoomBlueprint(center, palette)
                : referenceStorageRoomBlueprint(center, palette);
    }

    /**
     * Builds a 7 x 7 floor with corner supports and pillars, four stepped entrances, a 9 x 9 roof
     * and twelve chests. Placements are listed from the ground up, which dismantling reverses.
     */
    private static RoomBlueprint referenceStorageRoomBlueprint(BlockPos center,
                                                               RoomMaterialPalette palette) {
        Map<Direction, BlockPos> entrances = new EnumMap<>(Direction.class);
        Map<Direction, BlockPos> roads = new EnumMap<>(Direction.class);
        List<RoomPlacement> placements = new ArrayList<>();
        List<BlockPos> storage = new ArrayList<>();

        // Four corner support columns and the floor.
        for (int x : new int[] {-3, 3}) {
            for (int z : new int[] {-3, 3}) {
                for (int depth = 1; depth <= STORAGE_ROOM_FOUNDATION_DEPTH; depth++) {
                    placements.add(new RoomPlacement(center.offset(x, -depth, z), palette.foundation(),
                            RoomPlacement.Role.SUPPORT, RoomPlacement.Policy.TERRAIN_SUPPORT));
                }
            }
        }
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                // Cells on the center row or column form a cross of road through the room: 13
                // foundation cells, with the other 36 of the 49 cells laid as quartz bricks.
                boolean road = x == 0 || z == 0;
                placements.add(new RoomPlacement(center.offset(x, 0, z),
                        road ? palette.foundation() : Blocks.QUARTZ_BRICKS.defaultBlockState(),
                        road ? RoomPlacement.Role.ROAD : RoomPlacement.Role.FLOOR,
                        RoomPlacement.Policy.REQUIRED));
            }
        }

        // Four entrances, each with a road connection and a row of steps.
        for (Direction side : Direction.Plane.HORIZONTAL) {
            // Each entrance is the edge floor cell's position one block up, inside the room.
            entrances.put(side, center.relative(side, 3).above());
            // The road connection sits five blocks out, one block below floor level, on the edge
            // of the room bounds.
            BlockPos road = center.relative(side, 5).below();
            roads.put(side, road);
            placements.add(new RoomPlacement(road, palette.foundation(), RoomPlacement.Role.ROAD,
                    RoomPlacement.Policy.REQUIRED));

            // A three-wide row of stairs four blocks out on each side, facing back toward the
            // center, so they step down from the floor toward the road connection.
            for (int across = -1; across <= 1; across++) {
                BlockPos stair = center.relative(side, 4).relative(side.getClockWise(), across);
                placements.add(new RoomPlacement(stair,
                        Blocks.QUARTZ_STAIRS.defaultBlockState().setValue(StairBlock.FACING, side.getOpposite()),
                        RoomPlacement.Role.CAPITAL, RoomPlacement.Policy.REQUIRED));
            }
        }

        // Four continuous four-block-high corner pillars.
        for (int x : new int[] {-3, 3}) {
            for (int z : new int[] {-3, 3}) {
                for (int y = 1; y <= 4; y++) {
                    // The top block of each pillar is a capital; pillars stand on the floor's
                    // corner cells at plus or minus 3.
                    placements.add(new RoomPlacement(center.offset(x, y, z),
                            y == 4 ? palette.capital() : palette.pillar(),
                            y == 4 ? RoomPlacement.Role.CAPITAL : RoomPlacement.Role.PILLAR,
                            RoomPlacement.Policy.REQUIRED));
                }
            }
        }

        // A 7 x 7 slab roof, edged by a ring of upside-down quartz stairs one
        // block lower that makes the roof 9 x 9.
        for (int x = -4; x <= 4; x++) {
            for (int z = -4; z <= 4; z++) {
                if (Math.abs(x) <= 3 && Math.abs(z) <= 3) {
                    placements.add(new RoomPlacement(center.offset(x, 5, z),
                            Blocks.SMOOTH_QUARTZ_SLAB.defaultBlockState(), RoomPlacement.Role.LINTEL,
                            RoomPlacement.Policy.REQUIRED));
                } else {
                    // Ring cells are assigned to a side by their larger offset, so the four
                    // corners, where both offsets are 4, face along the east-west axis.
                    Direction side = Math.abs(x) >= Math.abs(z)
                            ? (x > 0 ? Direction.EAST : Direction.WEST)
                            : (z > 0 ? Direction.SOUTH : Direction.NORTH);
                    // The ring sits at height 4, one below the slabs, beside the pillar capitals,
                    // which it does not overlap.
                    placements.add(new RoomPlacement(center.offset(x, 4, z),
                            Blocks.QUARTZ_STAIRS.defaultBlockState()
                                    .setValue(StairBlock.FACING, side.getOpposite())
                                    .setValue(StairBlock.HALF, Half.TOP),
                            RoomPlacement.Role.LINTEL, RoomPlacement.Policy.REQUIRED));
                }
            }
        }

        // Twelve chests in four three-high stacks around the center.
        for (int x : new int[] {-1, 1}) {
            for (int z : new int[] {-1, 1}) {
                for (int y = 1; y <= 3; y++) {
                    BlockPos chest = center.offset(x, y, z);
                    storage.add(chest);
                    placements.add(new RoomPlacement(chest,
                            palette.storage().setValue(ChestBlock.FACING, x > 0 ? Direction.EAST : Direction.WEST),
                            RoomPlacement.Role.STORAGE, RoomPlacement.Policy.REQUIRED));
                }
            }
        }

        // The bounds reach five blocks out on each side so they include the road connections, and
        // span from the foundation depth below to the roof height above.
        return new RoomBlueprint(ColonyRoomType.STORAGE, center,
                new RoomBounds(center.getX() - 5, center.getY() - STORAGE_ROOM_FOUNDATION_DEPTH,
                        center.getZ() - 5, center.getX() + 5,
                        center.getY() + STORAGE_ROOM_HEIGHT, center.getZ() + 5),
                entrances, roads, storage, palette, placements);
    }

    /** The storage room layout of blueprints older than version 2. */
    private static RoomBlueprint legacyStorageRoomBlueprint(BlockPos floorCenter, RoomMaterialPalette palette) {
        // Builds an 11 x 11 floor with twelve wall pillars, a lintel ring at the top edge and
        // twelve chests; entrances sit on the floor edge five out, and road connections lie six
        // out at floor level.
        Objects.requireNonNull(floorCenter, "floorCenter");
        Objects.requireNonNull(palette, "palette");

        Map<Direction, BlockPos> entrances = new EnumMap<>(Direction.class);
        Map<Direction, BlockPos> roadConnections = new EnumMap<>(Direction.class);
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            entrances.put(direction, floorCenter.relative(direction, 5).above());
            roadConnections.put(direction, floorCenter.relative(direction, 6));
        }

        // Twelve positions one block above the floor; see storagePositions.
        List<BlockPos> storagePositions = storagePositions(floorCenter);
        List<RoomPlacement> placements = new ArrayList<>();
        List<HorizontalOffset> pillars = pillarOffsets();

        for (HorizontalOffset pillar : pillars) {
            for (int depth = 1; depth <= STORAGE_ROOM_FOUNDATION_DEPTH; depth++) {
                placements.add(new RoomPlacement(
                        floorCenter.offset(pillar.x(), -depth, pillar.z()),
                        palette.foundation(),
                        RoomPlacement.Role.SUPPORT,
                        RoomPlacement.Policy.TERRAIN_SUPPORT));
            }
        }

        for (int x = -STORAGE_ROOM_HALF_SIZE; x <= STORAGE_ROOM_HALF_SIZE; x++) {
            for (int z = -STORAGE_ROOM_HALF_SIZE; z <= STORAGE_ROOM_HALF_SIZE; z++) {
                boolean road = x == 0 || z == 0;
                // As in the reference layout, the center row and column are road, here 21 of the
                // 121 floor cells.
                placements.add(new RoomPlacement(floorCenter.offset(x, 0, z),
                        road ? palette.foundation() : palette.floor(),
                        road ? RoomPlacement.Role.ROAD : RoomPlacement.Role.FLOOR,
                        RoomPlacement.Policy.REQUIRED));
            }
        }
        // One road block just outside each side of the floor.
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            placements.add(new RoomPlacement(roadConnections.get(direction), palette.foundation(),
                    RoomPlacement.Role.ROAD, RoomPlacement.Policy.REQUIRED));
        }

        for (HorizontalOffset pillar : pillars) {
            for (int y = 1; y <= STORAGE_ROOM_HEIGHT - 1; y++) {
                // Pillars rise from height 1 to 4, and the top block is the capital.
                boolean capital = y == STORAGE_ROOM_HEIGHT - 1;
                placements.add(new RoomPlacement(floorCenter.offset(pillar.x(), y, pillar.z()),
                        capital ? palette.capital() : palette.pillar(),
                        capital ? RoomPlacement.Role.CAPITAL : RoomPlacement.Role.PILLAR,
                        RoomPlacement.Policy.REQUIRED));
            }
        }
        for (int x = -STORAGE_ROOM_HALF_SIZE; x <= STORAGE_ROOM_HALF_SIZE; x++) {
            for (int z = -STORAGE_ROOM_HALF_SIZE; z <= STORAGE_ROOM_HALF_SIZE; z++) {
                // Only edge cells get a lintel, giving a 40-block ring at height 5 with an open
                // middle.
                if (Math.abs(x) == STORAGE_ROOM_HALF_SIZE || Math.abs(z) == STORAGE_ROOM_HALF_SIZE) {
                    placements.add(new RoomPlacement(floorCenter.offset(x, STORAGE_ROOM_HEIGHT, z),
                            palette.lintel(), RoomPlacement.Role.LINTEL, RoomPlacement.Policy.REQUIRED));
                }
            }
        }
        for (BlockPos storage : storagePositions) {
            // Legacy chests keep the palette's default storage state, with no facing set.
            placements.add(new RoomPlacement(storage, palette.storage(), RoomPlacement.Role.STORAGE,
                    RoomPlacement.Policy.REQUIRED));
        }

        // One block wider than the floor on every side so the bounds include the road connections
        // six out.
        RoomBounds bounds = new RoomBounds(
                floorCenter.getX() - STORAGE_ROOM_HALF_SIZE - 1,
                floorCenter.getY() - STORAGE_ROOM_FOUNDATION_DEPTH,
                floorCenter.getZ() - STORAGE_ROOM_HALF_SIZE - 1,
                floorCenter.getX() + STORAGE_ROOM_HALF_SIZE + 1,
                floorCenter.getY() + STORAGE_ROOM_HEIGHT,
                floorCenter.getZ() + STORAGE_ROOM_HALF_SIZE + 1);
        return new RoomBlueprint(ColonyRoomType.STORAGE, floorCenter, bounds, entrances,
                roadConnections, storagePositions, palette, placements);
    }

    /** The head position of a bed whose foot is at {@code pos}, or null for anything else. */
    public static @Nullable BlockPos bedHead(BlockPos pos, BlockState state) {
        // A bed's FACING points from the foot toward the head, so the head is one block in that
        // direction.
        return state.getBlock() instanceof BedBlock && state.getValue(BedBlock.PART) == BedPart.FOOT
                ? pos.relative(state.getValue(BedBlock.FACING))
                : null;
    }

    public static boolean placeRoomBlock(Level level, RoomPlacement placement) {
        // Flag 3 updates neighbours and sends the change to clients; if the first block fails, no
        // bed head is placed and false is returned.
        if (!level.setBlock(placement.pos(), placement.state(), 3)) {
            return false;
        }
        BlockPos head = bedHead(placement.pos(), placement.state());
        if (head != null) {
            // A bed needs its head half placed as well.
            level.setBlock(head, placement.state().setValue(BedBlock.PART, BedPart.HEAD), 3);
        }
        return true;
    }

    /**
     * May a grown room build over this block?
     *
     * <p>Never over a block entity or an unbreakable block; otherwise over
     * air, replaceable and clearable blocks, natural ground and core cobblestone.
     */
    public static boolean growsOver(BlockGetter level, BlockPos pos, BlockState state) {
        // The block-entity and unbreakable checks come first, so they win over every allowance
        // below, including natural ground.
        if (level.getBlockEntity(pos) != null) return false;
        // A destroy speed below zero means unbreakable.
        if (state.getDestroySpeed(level, pos) < 0) return false;
        return state.isAir() || state.canBeReplaced() || clearable(level, pos, state)
                || isNaturalSurface(state) || state.is(ModBlocks.CORE_COBBLESTONE);
    }

    /**
     * May this placement overwrite what it found? Safely replaceable blocks
     * always; a grown room may also grow over what {@link #growsOver} allows.
     */
    static boolean mayTake(ServerLevel level, RoomPlacement placement, BlockState state, boolean grown) {
        // Grown rooms get the wider growsOver allowance; other rooms only replace what
        // isSafelyReplaceableFor accepts.
        return isSafelyReplaceableFor(level, placement, state)
                || (grown && growsOver(level, placement.pos(), state));
    }

    /** Is the block here a temporary way recorded by this room's Core, still in its recorded state? */
    static boolean colonyWay(ServerLevel level, ColonyRoomProject project,
                             BlockPos pos, BlockState existing) {
        // Without a loaded Core block entity, nothing counts as a colony way.
        if (!(ColonyLookup.findCore(level, project.corePos()).orElse(null) instanceof CoreBlockEntity core)) return false;
        // The current block must still match the recorded one; a way that has since been changed
        // is not treated as the colony's.
        return core.temporaryWays().contains(pos) && existing.is(core.temporaryWays().recorded(pos));
    }

    /** Surrender a way to a room: forget it and drop the block's resources. */
    static void takeBackWay(ServerLevel level, ColonyRoomProject project,
                            BlockPos pos, BlockState existing) {
        // The way is forgotten only when the Core is found, but drops are spawned either way.
        if (ColonyLookup.findCore(level, project.corePos()).orElse(null) instanceof CoreBlockEntity core) {
            core.temporaryWays().forget(core, pos);
        }
        // Only spawns the block's drops; the block itself stays for the caller's placement to
        // overwrite.
        Block.dropResources(existing, level, pos);
        ObriRoMod.LOGGER.info("{} took the colony's own way {} at {} for its block",
                project.type().label(), existing, pos.toShortString());
    }

    static Collection<ColonyRoomProject> otherRooms(ServerLevel level, ColonyRoomProject project) {
        // Empty when the Core cannot be found, so no other room is considered.
        return ColonyLookup.findCore(level, project.corePos()).orElse(null) instanceof CoreBlockEntity core
                ? core.roomsOtherThan(project) : List.of();
    }

    /** Boolean form of {@link #replanRoom}, keeping clear of the Core's other rooms. */
    public static boolean relocateStorageRoom(ServerLevel level, ColonyRoomProject project) {
        // This form avoids other rooms and their roads, but passes no extra reserved bounds.
        return replanRoom(level, project, List.of(), otherRooms(level, project)).relocated();
    }

    /** Boolean form of {@link #replanStorageRoom(ServerLevel, ColonyRoomProject, Collection)}. */
    public static boolean relocateStorageRoom(ServerLevel level,
                                              ColonyRoomProject project,
                                              Collection<RoomBounds> reservedBounds) {
        // This form honours the given bounds but passes no other rooms, so other rooms' roads are
        // not checked.
        return replanStorageRoom(level, project, reservedBounds).relocated();
    }
    public static RelocationResult replanStorageRoom(ServerLevel level, ColonyRoomProject project) {
        return replanStorageRoom(level, project, List.of());
    }

    public static RelocationResult replanStorageRoom(ServerLevel level, ColonyRoomProject project,
                                                     Collection<RoomBounds> reservedBounds) {
        return replanRoom(level, project, reservedBounds, List.of());
    }

    /**
     * Choose and record a new site for {@code project}.
     *
     * <p>The old blueprint remains the source for later material reclamation; only
     * placements this room recorded may be returned.
     */
    public static RelocationResult replanRoom(ServerLevel level,
                                              ColonyRoomProject project,
                                              Collection<RoomBounds> reservedBounds,
                                              Collection<ColonyRoomProject> otherRooms) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(project, "project");
        Objects.requireNonNull(reservedBounds, "reservedBounds");
        // Read before the project is marked relocating, and reported in both outcomes.
        BlockPos obstruction = project.lastObstruction();
        // Taken before the move so it still describes the current site; reclaimable placements are
        // picked by index from it.
        RoomBlueprint oldBlueprint = roomBlueprint(project);
        project.markRelocating(obstruction);
        // The current center is excluded so the search cannot hand back the site being left.
        Set<Long> excluded = Set.of(horizontalKey(project.center().getX(), project.center().getZ()));
        // The attempt count moves the first ring further out; see findRoomSite.
        Optional<RoomBlueprint> replacement = findRoomSite(level, project.corePos(),
                project.type(), project.palette(), reservedBounds, otherRooms, excluded,
                project.relocationAttempts());

        if (replacement.isPresent()) {
            List<RoomPlacement> reclaimable = new ArrayList<>();
            for (int i = 0; i < oldBlueprint.placements().size(); i++) {
                // The project's placed-by-colony record is indexed like the blueprint's placement
                // list, road placements included.
                if (project.wasPlacedByColony(i)) {
                    reclaimable.add(oldBlueprint.placements().get(i));
                }
            }
            RoomBlueprint newBlueprint = replacement.get();
            // The reclaimable list is built before relocateTo so it comes from the old record.
            project.relocateTo(newBlueprint);
            return new RelocationResult(true, oldBlueprint, Optional.of(newBlueprint),
                    reclaimable, Optional.ofNullable(obstruction));
        }

        // No new site: the room stays where it is and nothing is reclaimed.
        project.noteRelocationFailure(obstruction);
        return new RelocationResult(false, oldBlueprint, Optional.empty(), List.of(),
                Optional.ofNullable(obstruction));
    }

    /** Outcome of a replanning attempt; the old blueprint stays available for reclaiming. */
    public record RelocationResult(boolean relocated, RoomBlueprint oldBlueprint,
                                   Optional<RoomBlueprint> replacement,
                                   List<RoomPlacement> reclaimablePlacements,
                                   Optional<BlockPos> obstruction) {
        public RelocationResult {
            // Null blueprint, replacement or obstruction is rejected, and List.copyOf also rejects
            // a null reclaimable list.
            oldBlueprint = Objects.requireNonNull(oldBlueprint, "oldBlueprint");
            replacement = Objects.requireNonNull(replacement, "replacement");
            reclaimablePlacements = List.copyOf(reclaimablePlacements);
            // A stored obstruction position is made immutable.
            obstruction = Objects.requireNonNull(obstruction, "obstruction").map(BlockPos::immutable);
            // Success and a present replacement must agree both ways: a success without one, or a
            // failure with one, throws.
            if (relocated != replacement.isPresent()) {
                throw new IllegalArgumentException("Successful relocation requires a replacement blueprint");
            }
        }
    }

    /** Progress and outcome for a dismantling pass. */
    public record DismantleResult(int recoveredBlocks, List<BlockPos> retained,
                                  List<BlockPos> unloaded, List<BlockPos> noLongerMatching) {
        public DismantleResult {
            // Copies the lists so later changes to the caller's lists do not reach the result.
            retained = List.copyOf(retained);
            unloaded = List.copyOf(unloaded);
            noLongerMatching = List.copyOf(noLongerMatching);
        }
        /**
         * Mismatched positions do not block finishing, because they are skipped for good; retained
         * and unloaded ones still need another pass.
         */
        public boolean finished() { return retained.isEmpty() && unloaded.isEmpty(); }
    }

    /**
     * Remove only still-matching placements that this room recorded, and hand each
     * block's item to {@code recovery}. Changed or already missing blocks are
     * skipped instead of deleted or mistaken for recovery.
     */
    public static DismantleResult dismantleRelocatedRoom(ServerLevel level,
                                                         RelocationResult relocation,
                                                         RoomMaterialRecovery recovery) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(relocation, "relocation");
        Objects.requireNonNull(recovery, "recovery");
        // A failed relocation has nothing to dismantle and reports as finished.
        if (!relocation.relocated()) {
            return new DismantleResult(0, List.of(), List.of(), List.of());
        }

        int recovered = 0;
        List<BlockPos> retained = new ArrayList<>();
        List<BlockPos> unloaded = new ArrayList<>();
        List<BlockPos> noLongerMatching = new ArrayList<>();
        List<RoomPlacement> placements = relocation.reclaimablePlacements();

        // Walking the list backward removes the last-listed placements first; in the storage
        // layouts here, chests, roof and pillars come off before the floor and supports under
        // them, and a connector road, listed last, comes off first.
        for (int i = placements.size() - 1; i >= 0; i--) {
            RoomPlacement placement = placements.get(i);
            // Blocks in unloaded chunks are left untouched and listed so a later pass can retry
            // them.
            if (!level.hasChunkAt(placement.pos())) {
                unloaded.add(placement.pos());
                continue;
            }
            BlockState existing = level.getBlockState(placement.pos());
            // A block that no longer matches its placement was changed or removed by something
            // else; it is neither cleared nor counted.
            if (!placement.isSatisfiedBy(existing)) {
                noLongerMatching.add(placement.pos());
                continue;
            }
            BlockEntity blockEntity = level.getBlockEntity(placement.pos());
            // With the default recovery, any block carrying a block entity is kept.
            if (blockEntity != null && !recovery.canRemoveBlockEntity(level, placement, blockEntity)) {
                retained.add(placement.pos());
                continue;
            }

            // The item comes from the planned block, not from the existing state; a block without
            // an item yields an empty stack and is kept.
            ItemStack reclaimed = new ItemStack(placement.state().getBlock().asItem());
            // Make sure the item can be recovered before removing the block.
            if (reclaimed.isEmpty() || !recovery.canRecover(placement, reclaimed.copy())) {
                retained.add(placement.pos());
                continue;
            }
            // If clearing to air fails, the block stays and nothing is handed over.
            if (!level.setBlock(placement.pos(), Blocks.AIR.defaultBlockState(), 3)) {
                retained.add(placement.pos());
            } else {
                recovery.recover(placement, reclaimed); // proceeds were verified before erasure
                recovered++;
            }
        }
        return new DismantleResult(recovered, retained, unloaded, noLongerMatching);
    }

    /** Where the items of dismantled room blocks go. */
    public interface RoomMaterialRecovery {
        /** May this item be recovered whole right now? */
        boolean canRecover(RoomPlacement placement, ItemStack reclaimed);

        /** Receives the item of a block that has just been removed. */
        void recover(RoomPlacement placement, ItemStack reclaimed);

        /** Whether a block carrying a block entity may be removed; by default it may not. */
        default boolean canRemoveBlockEntity(ServerLevel level, RoomPlacement placement,
                                             BlockEntity blockEntity) {
            return false;
        }
    }

    /** Result of a damage inspection; unloaded placements are not counted as damaged. */
    public record DamageReport(int damagedBlocks, int unloadedPlacements,
                               List<BlockPos> positions) {
        public DamageReport {
            positions = List.copyOf(positions);
        }
        /**
         * Only a pass with no unloaded placements saw every required block.
         */
        public boolean fullyInspected() { return unloadedPlacements == 0; }
    }

    /** Count current damage; unloaded records are neither clear nor counted. */
    public static DamageReport inspectRoomDamage(ServerLevel level, ColonyRoomProject project) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(project, "project");
        // Uses the cached blueprint, so the connector road is inspected together with the room.
        RoomBlueprint blueprint = roomBlueprint(project);
        List<BlockPos> damaged = new ArrayList<>();
        int unloaded = 0;
        for (RoomPlacement placement : blueprint.placements()) {
            // Retired road blocks and non-required placements are not inspected.
            if (placement.role() == RoomPlacement.Role.ROAD && project.roadRetired(placement.pos())) continue;
            // TERRAIN_SUPPORT and other non-required placements never count as damage.
            if (placement.policy() != RoomPlacement.Policy.REQUIRED) {
                continue;
            }
            if (!level.hasChunkAt(placement.pos())) {
                unloaded++;
                continue;
            }
            if (!placement.isSatisfiedBy(level.getBlockState(placement.pos()))) {
                damaged.add(placement.pos());
            }
        }
        // The stored damage is updated only after a complete pass, so unloaded chunks cannot make
        // the recorded count too low.
        if (unloaded == 0) {
            project.updateDamage(damaged.size());
        }
        return new DamageReport(damaged.size(), unloaded, damaged);
    }

    private static Optional<RoomBlueprint> findRoomSite(ServerLevel level,
                                                        BlockPos core,
                                                        ColonyRoomType type,
                                                        RoomMaterialPalette palette,
                                                        Collection<RoomBounds> reservedBounds,
                                                        Collection<ColonyRoomProject> otherRooms,
                                                        Set<Long> excludedCenters,
                                                        int relocationAttempts) {
        List<SiteEvaluation> candidates = new ArrayList<>();
        Set<Long> visited = new HashSet<>();

        // Other rooms' bounds are reserved, and their roads must stay clear.
        List<RoomBounds> reserved = new ArrayList<>(reservedBounds);
        Set<Long> otherRoads = new HashSet<>();
        for (ColonyRoomProject other : otherRooms) {
            reserved.add(other.bounds());
            for (RoomPlacement placement : roomBlueprint(other).placements()) {
                if (placement.role() == RoomPlacement.Role.ROAD) {
                    // Roads are keyed by column only, so another room's road at any height blocks
                    // a candidate footprint.
                    otherRoads.add(horizontalKey(placement.pos().getX(), placement.pos().getZ()));
                }
            }
        }
        // Matches the sample radius of evaluateStorageSite: the floor half size plus one.
        int halfSize = STORAGE_ROOM_HALF_SIZE + 1;

        // Each failed relocation pushes the search one ring step further out.
        int start = SHELL_RADIUS + halfSize + 3
                + Math.min(6, Math.max(0, relocationAttempts))
                * STORAGE_SITE_RING_STEP;
        for (int ring = 0; ring < STORAGE_SITE_RINGS; ring++) {
            int distance = start + ring * STORAGE_SITE_RING_STEP;
            for (int direction = 0; direction < STORAGE_SITE_DIRECTIONS; direction++) {
                // Sixteen evenly spaced angles starting due east (positive X) and turning toward
                // positive Z.
                double angle = Math.PI * 2.0D * direction / STORAGE_SITE_DIRECTIONS;
                // Rounding can map two angles to the same column on small rings; the visited set
                // evaluates each column once.
                int x = core.getX() + (int) Math.round(Math.cos(angle) * distance);
                int z = core.getZ() + (int) Math.round(Math.sin(angle) * distance);
                long key = horizontalKey(x, z);
                if (!visited.add(key) || excludedCenters.contains(key)) {
                    continue;
                }
                Optional<SiteEvaluation> candidate = evaluateStorageSite(level, core, x, z, palette, reserved);
                // A site must also keep its footprint clear of other roads and its own road clear
                // of other rooms.
                if (candidate.isPresent() && clearOfRoads(candidate.get().blueprint(), otherRoads)
                        && roadClearOfRooms(candidate.get().blueprint(), core, otherRooms)) {
                    candidates.add(candidate.get());
                }
            }
        }

        // Lowest score wins; equal scores are ordered by the center position.
        return candidates.stream()
                .min(Comparator.comparingLong(SiteEvaluation::score)
                        .thenComparingLong(candidate -> candidate.blueprint().center().asLong()))
                .map(SiteEvaluation::blueprint);
    }

    /**
     * Counts of site rejection reasons, filled only while the trace property is set.
     */
    public static final Map<String, Integer> SITE_REJECTIONS =
            new ConcurrentHashMap<>();

    private static Optional<SiteEvaluation> rejectSite(String why) {
        // Boolean.getBoolean reads a JVM system property, so counting is on only when
        // core_colony.trace is set to true.
        if (Boolean.getBoolean("core_colony.trace")) SITE_REJECTIONS.merge(why, 1, Integer::sum);
        return Optional.empty();
    }

    private static Optional<SiteEvaluation> evaluateStorageSite(ServerLevel level,
                                                                BlockPos core,
                                                                int centerX,
                                                                int centerZ,
                                                                RoomMaterialPalette palette,
                                                                Collection<RoomBounds> reservedBounds) {
        // The sample square spans 13 x 13 = 169 columns, one block wider than the legacy floor on
        // each side.
        int sampleRadius = STORAGE_ROOM_HALF_SIZE + 1;
        int minHeight = Integer.MAX_VALUE;
        int maxHeight = Integer.MIN_VALUE;
        List<Integer> heights = new ArrayList<>((sampleRadius * 2 + 1) * (sampleRadius * 2 + 1));

        for (int x = centerX - sampleRadius; x <= centerX + sampleRadius; x++) {
            for (int z = centerZ - sampleRadius; z <= centerZ + sampleRadius; z++) {
                // Sites over unloaded chunks are rejected.
                if (!level.hasChunkAt(new BlockPos(x, core.getY(), z))) {
                    return rejectSite("chunk not loaded");
                }
                // This heightmap gives the first free height above the top motion-blocking,
                // non-leaf block, so the block one below is the ground itself.
                int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                BlockPos surface = new BlockPos(x, surfaceY - 1, z);
                BlockState surfaceState = level.getBlockState(surface);
                // Each sampled ground block must be natural, dry, free of block entities and
                // breakable; one bad column rejects the whole site.
                if (!isNaturalSurface(surfaceState) || !surfaceState.getFluidState().isEmpty()
                        || level.getBlockEntity(surface) != null
                        || surfaceState.getDestroySpeed(level, surface) < 0.0F) {
                    return rejectSite("surface not natural, wet, a block entity or unbreakable");
                }
                minHeight = Math.min(minHeight, surfaceY);
                maxHeight = Math.max(maxHeight, surfaceY);
                heights.add(surfaceY);
            }
        }

        // The room stands on the highest sampled surface.
        RoomBlueprint blueprint =
                GrownRoomShapes.blueprint(ColonyRoomType.STORAGE, new BlockPos(centerX, maxHeight, centerZ), core, palette);
        // With heights from 64 to 69 the variation is 5 and the site is rejected. The foundation
        // must stay above the world's minimum build height, the grown room's top below the
        // maximum, and the site within 16 blocks of the Core's height.
        if (maxHeight - minHeight > MAX_TERRAIN_VARIATION
                || maxHeight - STORAGE_ROOM_FOUNDATION_DEPTH <= level.getMinBuildHeight()
                || blueprint.bounds().maxY() >= level.getMaxBuildHeight()
                || Math.abs(maxHeight - core.getY()) > STORAGE_SITE_BASE_DISTANCE) {
            return rejectSite("too uneven, too low, too high or too far from the Core level");
        }
        // The footprint must stay clear of the dome, with one block of margin.
        RoomBounds protectedShell = new RoomBounds(
                core.getX() - SHELL_RADIUS - 1, level.getMinBuildHeight(), core.getZ() - SHELL_RADIUS - 1,
                core.getX() + SHELL_RADIUS + 1, level.getMaxBuildHeight() - 1, core.getZ() + SHELL_RADIUS + 1);
        if (blueprint.bounds().intersectsHorizontally(protectedShell)) {
            return rejectSite("overlaps the dome");
        }
        for (RoomBounds reserved : reservedBounds) {
            if (blueprint.bounds().intersectsHorizontally(reserved)) {
                return rejectSite("overlaps another room");
            }
        }
        // Only required placements are checked against the world; supports may go wherever terrain
        // allows when built.
        for (RoomPlacement placement : blueprint.placements()) {
            if (placement.policy() == RoomPlacement.Policy.REQUIRED) {
                BlockState existing = level.getBlockState(placement.pos());
                // Every required block must already match or be allowed to take its spot.
                if (!placement.isSatisfiedBy(existing)
                        && !mayTake(level, placement, existing, blueprint.grown())) {
                    return rejectSite("a required block cannot replace what is there");
                }
            }
        }

        // Sums how far each sampled column lies below the chosen floor height, a measure of how
        // much fill the site needs.
        long supportGap = 0L;
        for (int height : heights) {
            supportGap += maxHeight - height;
        }
        long roughness = maxHeight - minHeight;
        long verticalOffset = Math.abs((long) maxHeight - core.getY());
        long horizontalDistance = Math.abs((long) centerX - core.getX()) + Math.abs((long) centerZ - core.getZ());
        // Roughness weighs most per block, then vertical offset, support gap and Manhattan
        // distance. Roughness 1, gap 30, vertical 2 and distance 20 scores 10,000 + 600 + 200 + 20
        // = 10,820. A gap can reach 169 * 4 = 676, worth 13,520, so a large gap can outweigh one
        // step of roughness.
        long score = roughness * 10_000L + supportGap * 20L + verticalOffset * 100L + horizontalDistance;
        return Optional.of(new SiteEvaluation(blueprint, score));
    }

    private record SiteEvaluation(RoomBlueprint blueprint, long score) {}

    private static boolean clearOfRoads(RoomBlueprint blueprint, Set<Long> otherRoads) {
        return clearOfRoads(blueprint.bounds(), otherRoads);
    }

    /** True if no other room's road runs through these bounds. */
    private static boolean clearOfRoads(RoomBounds bounds, Set<Long> otherRoads) {
        // Walks every column of the bounds; an 11 x 11 footprint costs 121 lookups.
        if (otherRoads.isEmpty()) return true;
        for (int x = bounds.minX(); x <= bounds.maxX(); x++)
            for (int z = bounds.minZ(); z <= bounds.maxZ(); z++)
                if (otherRoads.contains(horizontalKey(x, z))) return false;
        return true;
    }

    /** True if this room's road to the Core crosses no other room's bounds. */
    private static boolean roadClearOfRooms(RoomBlueprint blueprint, BlockPos core,
                                            Collection<ColonyRoomProject> otherRooms) {
        if (otherRooms.isEmpty()) return true;
        // The placements added by the connector are the road.
        RoomBlueprint joined = connectRoomToCore(blueprint, core, 2);
        // The connector appends its road after the room's placements, so indices from the room's
        // original size onward are the road.
        for (int i = blueprint.placements().size(); i < joined.placements().size(); i++) {
            BlockPos road = joined.placements().get(i).pos();
            for (ColonyRoomProject other : otherRooms) {
                RoomBounds b = other.bounds();
                if (road.getX() >= b.minX() && road.getX() <= b.maxX()
                        && road.getZ() >= b.minZ() && road.getZ() <= b.maxZ()) {
                    // The reason is recorded through rejectSite and its empty result ignored; only
                    // the boolean matters here.
                    rejectSite("its road crosses another room");
                    return false;
                }
            }
        }
        return true;
    }

    /** Dry, soft ground without a block entity that a room may dig out. */
    public static boolean diggable(Level level, BlockPos pos, BlockState state) {
        // Hardness up to 3 inclusive counts as soft; negative hardness means unbreakable and is
        // refused.
        float hardness = state.getDestroySpeed(level, pos);
        return roomGround(state) && state.getFluidState().isEmpty()
                && level.getBlockEntity(pos) == null
                && hardness >= 0.0F && hardness <= 3.0F
                && !CoreMovement.holdsBackFluid(level, pos);
    }

    /** Logs, natural leaves, torches and bushes that may be cleared away; never this mod's own blocks. */
    public static boolean clearable(BlockGetter level, BlockPos pos, BlockState state) {
        // Air, fluids, block entities, unbreakable blocks and anything registered under the
        // core_colony namespace are refused before the allowed kinds are checked.
        if (state.isAir() || !state.getFluidState().isEmpty() || level.getBlockEntity(pos) != null
                || state.getDestroySpeed(level, pos) < 0.0F
                || "core_colony".equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace())) {
            return false;
        }
        return state.is(BlockTags.LOGS) || ColonyInitialSphere.naturalLeaves(state)
                || state.is(Blocks.TORCH) || state.is(Blocks.WALL_TORCH)
                || state.getBlock() instanceof BushBlock;
    }

    /**
     * A cell counts when it lies inside or on the sphere and at least one of its six face
     * neighbours lies outside, which gives a shell with no face gaps. (8,0,0) has 64, not over 64,
     * and its neighbour (9,0,0) has 81, so it counts; (7,0,0) does not, because (8,0,0) is still
     * inside.
     */
    private static boolean isSphereBoundary(int x, int y, int z, int radiusSquared) {
        int distance = x * x + y * y + z * z;
        if (distance > radiusSquared) {
            return false;
        }
        for (Direction direction : Direction.values()) {
            int nx = x + direction.getStepX();
            int ny = y + direction.getStepY();
            int nz = z + direction.getStepZ();
            if (nx * nx + ny * ny + nz * nz > radiusSquared) {
                return true;
            }
        }
        return false;
    }

    /** Every second position on the four walls, including all four corners. */
    private static List<HorizontalOffset> pillarOffsets() {
        // The set removes corner repeats: coordinates -5, -3, 3 and 5 each give four offsets, 16
        // in all, but the four corners appear twice, leaving 12 pillars.
        LinkedHashSet<HorizontalOffset> result = new LinkedHashSet<>();
        for (int coordinate = -STORAGE_ROOM_HALF_SIZE;
             coordinate <= STORAGE_ROOM_HALF_SIZE;
             coordinate += 2) {
            // Leave the middle of each wall open for the entrance.
            if (Math.abs(coordinate) > 1) {
                result.add(new HorizontalOffset(coordinate, -STORAGE_ROOM_HALF_SIZE));
                result.add(new HorizontalOffset(coordinate, STORAGE_ROOM_HALF_SIZE));
                result.add(new HorizontalOffset(-STORAGE_ROOM_HALF_SIZE, coordinate));
                result.add(new HorizontalOffset(STORAGE_ROOM_HALF_SIZE, coordinate));
            }
        }
        return List.copyOf(result);
    }

    /**
     * Twelve chest positions one block above the floor: four along each of
     * the north and south rows, two along each of the east and west rows.
     */
    private static List<BlockPos> storagePositions(BlockPos center) {
        // Rows at z = plus or minus 3 take four chests each, and the side rows at x = plus or
        // minus 3 add two each, 8 + 4 = 12.
        List<BlockPos> result = new ArrayList<>(12);
        for (int z : new int[] {-3, 3}) {
            for (int x : new int[] {-3, -1, 1, 3}) {
                result.add(center.offset(x, 1, z));
            }
        }
        for (int x : new int[] {-3, 3}) {
            for (int z : new int[] {-1, 1}) {
                result.add(center.offset(x, 1, z));
            }
        }
        return List.copyOf(result);
    }

    /** Only air or replaceable blocks that are breakable and carry no block entity. */
    private static boolean isSafelyReplaceable(ServerLevel level, BlockPos pos, BlockState state) {
        return level.getBlockEntity(pos) == null
                && state.getDestroySpeed(level, pos) >= 0.0F
                && (state.isAir() || state.canBeReplaced());
    }

    private static boolean isSafelyReplaceableFor(ServerLevel level, RoomPlacement placement,
                                                  BlockState state) {
        // Anything safely replaceable is accepted for every role.
        if (isSafelyReplaceable(level, placement.pos(), state)) return true;
        // Road blocks may also replace breakable dirt, stone, sand, gravel and veins.
        return placement.role() == RoomPlacement.Role.ROAD
                && level.getBlockEntity(placement.pos()) == null
                && state.getDestroySpeed(level, placement.pos()) >= 0.0F
                && (state.is(BlockTags.DIRT) || state.is(BlockTags.BASE_STONE_OVERWORLD)
                || state.is(BlockTags.SAND) || state.is(Blocks.GRAVEL) || state.is(ColonyVeins.TAG));
    }

    /** Surface materials that may define a room's start; other terrain may still be carved inside. */
    static boolean isNaturalSurface(BlockState state) {
        // Covers overworld, nether and end ground, this mod's veins and ores, but not logs, leaves
        // or cobblestone.
        return state.is(ColonyVeins.TAG) || state.is(BlockTags.DIRT)
                || state.is(BlockTags.BASE_STONE_OVERWORLD)
                || state.is(BlockTags.BASE_STONE_NETHER)
                || state.is(BlockTags.SAND) || state.is(Blocks.GRAVEL)
                || state.is(Blocks.CLAY) || state.is(Blocks.MUD)
                || state.is(Blocks.SNOW_BLOCK) || state.is(Blocks.NETHERRACK)
                || state.is(Blocks.CRIMSON_NYLIUM) || state.is(Blocks.WARPED_NYLIUM)
                || state.is(Blocks.SOUL_SAND) || state.is(Blocks.SOUL_SOIL)
                || state.is(Blocks.END_STONE) || state.is(Tags.Blocks.ORES);
    }

    /** Natural or colony-shell terrain that a room should join rather than preserve. */
    private static boolean roomGround(BlockState state) {
        // Also accepts the Core's cobblestone and plain and mossy cobblestone, so rooms can dig
        // into the dome's own ground.
        return isNaturalSurface(state) || state.is(ModBlocks.CORE_COBBLESTONE)
                || state.is(Blocks.COBBLESTONE) || state.is(Blocks.MOSSY_COBBLESTONE);
    }

    private static long horizontalKey(int x, int z) {
        // X fills the high 32 bits and z's low 32 bits the rest; the mask stops a negative z from
        // sign-extending, so every (x, z) pair gets its own key, for example (1, -1) gives
        // 0x00000001_FFFFFFFF.
        return ((long) x << 32) ^ (z & 0xFFFF_FFFFL);
    }

    private record HorizontalOffset(int x, int z) {}

    /**
     * @param mesh whether this is a doorway mesh block rather than solid shell
     */
    public record ShellPlacement(BlockPos pos, boolean mesh) {
        public ShellPlacement {
            // Stored immutable so the record's position cannot change later.
            pos = pos.immutable();
        }

        public BlockState state(BlockPos core) {
            // Non-mesh cells are plain shell blocks and need no facing.
            if (!mesh) {
                return ModBlocks.CORE_SHELL.defaultBlockState();
            }
            // Mesh cells lie only in doorways, where one horizontal offset is 7 and the other at
            // most 1, so the tie case below never applies to them.
            int fromCoreX = pos.getX() - core.getX();
            int fromCoreZ = pos.getZ() - core.getZ();
            // The mesh faces away from the Core along its larger horizontal offset.
            Direction facing = Math.abs(fromCoreX) > Math.abs(fromCoreZ)
                    ? (fromCoreX > 0 ? Direction.EAST : Direction.WEST)
                    : (fromCoreZ > 0 ? Direction.SOUTH : Direction.NORTH);
            return ModBlocks.CORE_MESH.defaultBlockState()
                    .setValue(CoreMeshBlock.FACING, facing);
        }
    }
}
