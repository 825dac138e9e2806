// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.WalkNodeEvaluator: only what the mod calls.
package net.minecraft.world.level.pathfinder;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;

/** Nodes for a walking mob: steps up one block, drops down as far as it may fall, and walks diagonals between open sides. */
public class WalkNodeEvaluator extends NodeEvaluator {
    private static final int[][] SIDES = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
    private final Long2ObjectMap<PathType> pathTypes = new Long2ObjectOpenHashMap<>();

    @Override
    public void prepare(PathNavigationRegion region, Mob mob) {
        super.prepare(region, mob);
        pathTypes.clear();
    }

    @Override
    public void done() {
        pathTypes.clear();
        super.done();
    }

    @Override
    @Nullable
    public Node getStart() {
        BlockPos at = mob.blockPosition();
        int y = at.getY();
        if (getCachedPathType(at.getX(), y, at.getZ()) == PathType.BLOCKED) y++;
        return nodeAt(at.getX(), y, at.getZ(), getCachedPathType(at.getX(), y, at.getZ()));
    }

    private Node nodeAt(int x, int y, int z, PathType type) {
        Node node = getNode(x, y, z);
        node.type = type;
        node.costMalus = Math.max(node.costMalus, mob.getPathfindingMalus(type));
        return node;
    }

    @Override
    public int getNeighbors(Node[] neighbors, Node current) {
        int count = 0;
        boolean headRoom = mob.getPathfindingMalus(getCachedPathType(current.x, current.y + 1, current.z)) >= 0.0F;
        // Stepping here climbs at most one block and needs a maxUpStep of at least 0.5;
        // Minecraft's evaluator climbs up to floor(max(1, maxUpStep)) blocks.
        int step = headRoom && mob.maxUpStep() >= 0.5F ? 1 : 0;
        Node[] sides = new Node[4];
        for (int i = 0; i < 4; i++) {
            Node next = findAcceptedNode(current.x + SIDES[i][0], current.y, current.z + SIDES[i][1], step);
            sides[i] = next;
            if (isNeighborValid(next, current)) neighbors[count++] = next;
        }
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            if (!isDiagonalValid(current, sides[i], sides[j])) continue;
            Node next = findAcceptedNode(current.x + SIDES[i][0] + SIDES[j][0], current.y, current.z + SIDES[i][1] + SIDES[j][1], step);
            if (isNeighborValid(next, current) && next.y <= current.y) neighbors[count++] = next;
        }
        return count;
    }

    private static boolean isNeighborValid(@Nullable Node next, Node current) {
        return next != null && !next.closed && (next.costMalus >= 0.0F || current.costMalus < 0.0F);
    }

    protected boolean isDiagonalValid(Node current, @Nullable Node sideA, @Nullable Node sideB) {
        return sideA != null && sideB != null && sideA.y <= current.y && sideB.y <= current.y
            && sideA.costMalus >= 0.0F && sideB.costMalus >= 0.0F;
    }

    /** The node a mob ends up on when it moves into (x, y, z): stepping up, falling or swimming as it may. */
    @Nullable
    private Node findAcceptedNode(int x, int y, int z, int step) {
        PathType type = getCachedPathType(x, y, z);
        float malus = mob.getPathfindingMalus(type);
        if (type == PathType.WALKABLE || type == PathType.DANGER_FIRE || type == PathType.DANGER_OTHER || type == PathType.WATER_BORDER) {
            return malus >= 0.0F ? nodeAt(x, y, z, type) : null;
        }
        if (type == PathType.WATER && canFloat) return malus >= 0.0F ? nodeAt(x, y, z, type) : null;
        if (type == PathType.OPEN) {
            int lowest = y - Math.max(1, mob.getMaxFallDistance());
            for (int down = y - 1; down >= lowest && down >= mob.level().getMinBuildHeight(); down--) {
                PathType below = getCachedPathType(x, down, z);
                if (below == PathType.OPEN) continue;
                if (below == PathType.BLOCKED) return null;
                return mob.getPathfindingMalus(below) >= 0.0F ? nodeAt(x, down, z, below) : null;
            }
            return null;
        }
        if (step > 0) return findAcceptedNode(x, y + 1, z, step - 1);
        return malus >= 0.0F ? nodeAt(x, y, z, type) : null;
    }

    private PathType getCachedPathType(int x, int y, int z) {
        return pathTypes.computeIfAbsent(BlockPos.asLong(x, y, z), k -> getPathTypeOfMob(currentContext, x, y, z, mob));
    }

    /** The worst type under the mob's body placed with its corner at (x, y, z). */
    @Override
    public PathType getPathTypeOfMob(PathfindingContext context, int x, int y, int z, Mob mob) {
        PathType base = getPathType(context, x, y, z);
        PathType worst = base;
        for (int dx = 0; dx < entityWidth; dx++)
            for (int dy = 0; dy < entityHeight; dy++)
                for (int dz = 0; dz < entityDepth; dz++) {
                    if (dx == 0 && dy == 0 && dz == 0) continue;
                    PathType type = getPathType(context, x + dx, y + dy, z + dz);
                    if (dy > 0 && type == PathType.WALKABLE) continue;
                    float malus = mob.getPathfindingMalus(type);
                    if (malus < 0.0F) return type;
                    if (malus > mob.getPathfindingMalus(worst)) worst = type;
                }
        return worst;
    }

    @Override
    public PathType getPathType(PathfindingContext context, int x, int y, int z) {
        PathType own = context.getPathTypeFromState(x, y, z);
        if (own != PathType.OPEN) return own;
        PathType below = context.getPathTypeFromState(x, y - 1, z);
        if (below == PathType.DAMAGE_FIRE || below == PathType.LAVA) return PathType.DAMAGE_FIRE;
        if (below == PathType.DAMAGE_OTHER) return PathType.DAMAGE_OTHER;
        if (below != PathType.BLOCKED) return below == PathType.WATER ? PathType.WATER_BORDER : PathType.OPEN;
        if (isBurningBlock(context.getBlockState(new BlockPos(x, y - 1, z)))) return PathType.DAMAGE_FIRE;
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) continue;
                PathType near = context.getPathTypeFromState(x + dx, y, z + dz);
                if (near == PathType.DAMAGE_FIRE || near == PathType.LAVA) return PathType.DANGER_FIRE;
                if (near == PathType.DAMAGE_OTHER) return PathType.DANGER_OTHER;
            }
        return PathType.WALKABLE;
    }

    public static PathType getPathTypeStatic(Mob mob, BlockPos pos) {
        return new WalkNodeEvaluator().getPathType(new PathfindingContext(mob.level(), mob), pos.getX(), pos.getY(), pos.getZ());
    }

    /** The type of a cell from its own block: open air, a fluid, something that hurts, or a blocking shape. */
    static PathType getPathTypeFromState(BlockGetter level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return PathType.OPEN;
        if (state.getFluidState().is(Fluids.LAVA)) return PathType.LAVA;
        boolean solid = !state.getCollisionShape(level, pos).isEmpty();
        if (isBurningBlock(state) && !solid) return PathType.DAMAGE_FIRE;
        // Wither roses count as DAMAGE_OTHER here; Minecraft gives them DAMAGE_CAUTIOUS, a kind
        // this enum lacks.
        if (state.is(Blocks.SWEET_BERRY_BUSH) || state.is(Blocks.CACTUS) || state.is(Blocks.WITHER_ROSE)) return PathType.DAMAGE_OTHER;
        if (!state.getFluidState().isEmpty()) return PathType.WATER;
        // Doors, fences, rails, leaves, trapdoors and powder snow have their own kinds in
        // Minecraft; here their collision shape alone makes them BLOCKED or OPEN.
        return solid ? PathType.BLOCKED : PathType.OPEN;
    }
}
