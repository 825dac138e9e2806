/*
 * Builds the placement list for the grown storage bulb that every room type uses. The first pass
 * covers a 15-by-15 square one level below the centre, laying soil, floor, gate steps, a road stub
 * and surrounding ground. The second pass walks the bulb's layers from the radius profile and
 * keeps only cells with an open neighbour, turning them into gate mesh, light pods or shell.
 * Fourteen chests then fill the inside. The version chooses between the swollen profile and one
 * capped at the floor radius. The result names the gate's entrance, the road stub and the chest
 * cells.
 */
package dev.obriro.colony;

import dev.obriro.block.CoreMeshBlock;
import dev.obriro.registry.ModBlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;

/**
 * The grown rooms, from blueprint version 4: a bulb standing on its floor in the ground, its skin
 * of Core Shell closing to a tip, its gate of Core Mesh toward the Core. From
 * {@link ColonyStructurePlanner#SWOLLEN_BULB_VERSION} its belly swells one block wider.
 */
public final class GrownRoomShapes {
    /** The bulb's radius at each height over its floor; the last is its tip. */
    private static final int[] PROFILE = {5, 6, 6, 6, 6, 6, 5, 5, 4, 4, 3, 2, 1, 0};
    /** Heights of the two rings of Glow Pods in the skin. */
    private static final int[] LIGHT_RINGS = {3, 7};
    /** How far out the Infested Ground reaches; the road's stub lies at its edge, in front of the gate. */
    private static final int REACH = 7;

    private GrownRoomShapes() {
    }

    /** The newest shape. */
    public static RoomBlueprint blueprint(ColonyRoomType type, BlockPos center, BlockPos core,
                                          RoomMaterialPalette palette) {
        // Always builds the swollen shape; older versions are reached only through the
        // five-argument overload.
        return blueprint(type, center, core, palette, ColonyStructurePlanner.SWOLLEN_BULB_VERSION);
    }

    public static List<RoomPlacement> placements(ColonyRoomType type, BlockPos center, BlockPos core) {
        return blueprint(type, center, core, RoomMaterialPalette.CORE).placements();
    }

    /** Every room type grows the storage bulb; {@code center} is the first cell above its floor. */
    public static RoomBlueprint blueprint(ColonyRoomType type, BlockPos center, BlockPos core,
                                          RoomMaterialPalette palette, int version) {
        // The gate faces the Core on the side the connector road leaves from, with its tie rules.
        int toX = core.getX() - center.getX();
        int toZ = core.getZ() - center.getZ();
        // Picks the axis on which the Core is farther off, with ties going east-west. A Core 5
        // east and 5 north gives toX 5 and toZ -5, so the gate faces EAST.
        Direction gate = Math.abs(toX) >= Math.abs(toZ)
                ? (toX >= 0 ? Direction.EAST : Direction.WEST)
                : (toZ >= 0 ? Direction.SOUTH : Direction.NORTH);
        // across is the gate turned clockwise; along and side below are each cell's offsets on
        // these two axes.
        Direction across = gate.getClockWise();
        boolean swollen = version >= ColonyStructurePlanner.SWOLLEN_BULB_VERSION;
        // The swollen bulb has a taller gate, with mesh on layers 0 to 2 instead of 0 to 1.
        int gateHeight = swollen ? 3 : 2;
        // The floor disc uses the bottom radius, 5; the entrance is the cell 5 out toward the gate
        // at centre height.
        int floor = PROFILE[0];
        BlockState ground = ModBlocks.INFESTED_GROUND.defaultBlockState();
        List<RoomPlacement> placements = new ArrayList<>();
        List<BlockPos> storage = new ArrayList<>();
        // The road stub sits 7 blocks out in front of the gate, at floor level.
        BlockPos stub = center.relative(gate, REACH).below();

        // Soil where the ground falls away under the floor, the floor in the ground, stairs up to the
        // gate, the road's stub and Infested Ground round the foot.
        for (int x = -REACH; x <= REACH; x++) {
            for (int z = -REACH; z <= REACH; z++) {
                int distance = x * x + z * z;
                int along = x * gate.getStepX() + z * gate.getStepZ();
                int side = x * across.getStepX() + z * across.getStepZ();
                BlockPos at = center.offset(x, -1, z);
                // The limit r squared plus r rounds the disc outward. With r = 5 the limit is 30,
                // so (5,2) at 29 is in and (4,4) at 32 is out.
                if (distance <= floor * floor + floor) {
                    // Soil under each floor cell is TERRAIN_SUPPORT, so it is laid only where the
                    // ground lacks a block.
                    placements.add(new RoomPlacement(at.below(), Blocks.DIRT.defaultBlockState(),
                            RoomPlacement.Role.SOIL, RoomPlacement.Policy.TERRAIN_SUPPORT));
                    placements.add(new RoomPlacement(at, ground, RoomPlacement.Role.FLOOR, RoomPlacement.Policy.REQUIRED));
                } else if (along == REACH - 1 && Math.abs(side) <= 1) {
                    // Stairs take the row at along 6, three cells wide. That row lies outside the
                    // floor disc and just short of the stub at 7, and the stairs face back toward
                    // the centre.
                    placements.add(new RoomPlacement(at, ModBlocks.INFESTED_GROUND_STAIRS.defaultBlockState()
                            .setValue(StairBlock.FACING, gate.getOpposite()),
                            RoomPlacement.Role.STEP, RoomPlacement.Policy.REQUIRED));
                } else if (at.equals(stub)) {
                    // The stub alone uses the palette's foundation block; the rest of the ground
                    // is always Infested Ground.
                    placements.add(new RoomPlacement(at, palette.foundation(), RoomPlacement.Role.ROAD,
                            RoomPlacement.Policy.REQUIRED));
                } else if (distance <= REACH * REACH) {
                    // The remaining disc out to squared distance 49 gets Infested Ground on GROUND
                    // policy; the square's corners stay untouched.
                    placements.add(new RoomPlacement(at, ground, RoomPlacement.Role.EDGE, RoomPlacement.Policy.GROUND));
                }
            }
        }

        // The skin, layer by layer: the cells of the bulb with a side open to the outside.
        int top = PROFILE.length - 1;
        for (int y = 0; y <= top; y++) {
            // Each layer is scanned over a square of its radius, and inside() trims the square to
            // the rounded disc.
            int radius = radius(y, swollen);
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    if (!inside(x, y, z, swollen)) {
                        continue;
                    }
                    BlockPos at = center.offset(x, y, z);
                    // A cell is skin when any of its six neighbours lies outside the bulb. Layers
                    // below 0 count as inside, so bottom-layer cells are not skin just for resting
                    // on the floor.
                    boolean skin = !inside(x + 1, y, z, swollen) || !inside(x - 1, y, z, swollen)
                            || !inside(x, y, z + 1, swollen) || !inside(x, y, z - 1, swollen)
                            || !inside(x, y + 1, z, swollen) || !inside(x, y - 1, z, swollen);
                    int along = x * gate.getStepX() + z * gate.getStepZ();
                    int side = x * across.getStepX() + z * across.getStepZ();
                    if (!skin) {
                        // One Glow Pod hangs under the tip.
                        if (y == top - 1 && x == 0 && z == 0) {
                            placements.add(new RoomPlacement(at, ModBlocks.GLOW_POD.defaultBlockState(),
                                    RoomPlacement.Role.LIGHT, RoomPlacement.Policy.REQUIRED));
                        }
                    } else if (along > 0 && Math.abs(side) <= 1 && y < gateHeight) {
                        // Gate mesh replaces the skin on the Core's side, three cells wide and
                        // gateHeight layers tall, facing out toward the Core.
                        placements.add(new RoomPlacement(at, ModBlocks.CORE_MESH.defaultBlockState()
                                .setValue(CoreMeshBlock.FACING, gate), RoomPlacement.Role.GATE, RoomPlacement.Policy.REQUIRED));
                    } else if ((y == LIGHT_RINGS[0] || y == LIGHT_RINGS[1]) && (x == 0 || z == 0)
                            && distance(x, z) == radius * radius) {
                        // Pods at layers 3 and 7 go where an axis meets the layer's exact circle,
                        // so each ring has four pods. At radius 6 those are (±6,0) and (0,±6).
                        placements.add(new RoomPlacement(at, ModBlocks.GLOW_POD.defaultBlockState(),
                                RoomPlacement.Role.LIGHT, RoomPlacement.Policy.REQUIRED));
                    } else {
                        placements.add(new RoomPlacement(at, ModBlocks.CORE_SHELL.defaultBlockState(),
                                RoomPlacement.Role.WALL, RoomPlacement.Policy.REQUIRED));
                    }
                }
            }
        }

        // Fourteen Infested Chests: a double chest in the middle facing the gate, and double chests
        // two high against the back and both sides.
        chests(placements, storage, at(center, gate, 0, 0, 0), gate);
        // Positions come from at() in gate-relative offsets, so the layout turns with the gate.
        // The back pair sits at along -3 and the side pairs at side 3 and -3, each stacked on
        // layers 0 and 1.
        for (int y = 0; y <= 1; y++) {
            chests(placements, storage, at(center, gate, -3, 0, y), gate);
            // Facing toward the centre, this pair's right half lands at along 0, so it covers
            // along -1 and 0.
            chests(placements, storage, at(center, gate, -1, 3, y), across.getOpposite());
            // Facing across, this pair's right half falls at along -1, so it spans the same two
            // cells along the gate as the opposite pair.
            chests(placements, storage, at(center, gate, 0, -3, y), across);
        }

        // Bounds cover the whole 15-by-15 ground square, from the soil layer two below the centre
        // up to the tip layer.
        RoomBounds bounds = new RoomBounds(center.getX() - REACH, center.getY() - 2, center.getZ() - REACH,
                center.getX() + REACH, center.getY() + top, center.getZ() + REACH);
        // There is one entrance and one road connection, both keyed by the gate direction; the
        // final true marks the blueprint as grown.
        return new RoomBlueprint(type, center, bounds, Map.of(gate, center.relative(gate, floor)), Map.of(gate, stub),
                storage, palette, placements, true);
    }

    private static int radius(int y, boolean swollen) {
        // Without swelling, every layer is capped at the floor's radius 5, so the 6-wide belly
        // becomes straight while the narrower upper layers keep their profile.
        return swollen ? PROFILE[y] : Math.min(PROFILE[y], PROFILE[0]);
    }

    /** Inside the bulb; below its first layer is the floor. */
    private static boolean inside(int x, int y, int z, boolean swollen) {
        if (y < 0) return true;
        // Nothing above the tip is inside, so the tip layer is always skin.
        if (y >= PROFILE.length) return false;
        int radius = radius(y, swollen);
        return distance(x, z) <= radius * radius + radius;
    }

    private static int distance(int x, int z) {
        return x * x + z * z;
    }

    private static BlockPos at(BlockPos center, Direction gate, int along, int side, int y) {
        // Offsets run along the gate, then clockwise across it, then up: at(c, EAST, -3, 0, 1) is
        // three west of c and one block up.
        return center.relative(gate, along).relative(gate.getClockWise(), side).above(y);
    }

    /** A double chest facing {@code facing}: its left half here, its right half beside it. */
    private static void chests(List<RoomPlacement> placements, List<BlockPos> storage, BlockPos left, Direction facing) {
        BlockState chest = ModBlocks.INFESTED_CHEST.defaultBlockState().setValue(ChestBlock.FACING, facing);
        // Vanilla chests pair a LEFT half with the block clockwise of its facing, which is where
        // the RIGHT half goes.
        BlockPos right = left.relative(facing.getClockWise());
        placements.add(new RoomPlacement(left, chest.setValue(ChestBlock.TYPE, ChestType.LEFT),
                RoomPlacement.Role.STORAGE, RoomPlacement.Policy.REQUIRED));
        placements.add(new RoomPlacement(right, chest.setValue(ChestBlock.TYPE, ChestType.RIGHT),
                RoomPlacement.Role.STORAGE, RoomPlacement.Policy.REQUIRED));
        // Both halves go into storage, so each double chest adds two positions.
        storage.add(left);
        storage.add(right);
    }
}
