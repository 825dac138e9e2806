// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.NodeEvaluator: only what the mod calls.
package net.minecraft.world.level.pathfinder;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;

/** Turns cells into search nodes for one mob during one search. */
public abstract class NodeEvaluator {
    @Nullable
    protected PathfindingContext currentContext;
    protected Mob mob;
    protected final Long2ObjectMap<Node> nodes = new Long2ObjectOpenHashMap<>();
    protected int entityWidth;
    protected int entityHeight;
    protected int entityDepth;
    protected boolean canPassDoors = true;
    protected boolean canFloat;

    public void prepare(PathNavigationRegion region, Mob mob) {
        this.currentContext = new PathfindingContext(region, mob);
        this.mob = mob;
        nodes.clear();
        entityWidth = (int) Math.floor(mob.getBbWidth() + 1.0F);
        entityHeight = (int) Math.floor(mob.getBbHeight() + 1.0F);
        entityDepth = entityWidth;
    }

    public void done() {
        currentContext = null;
        mob = null;
    }

    protected Node getNode(int x, int y, int z) { return nodes.computeIfAbsent(BlockPos.asLong(x, y, z), k -> new Node(x, y, z)); }

    @Nullable
    public abstract Node getStart();

    public abstract int getNeighbors(Node[] neighbors, Node current);

    public abstract PathType getPathTypeOfMob(PathfindingContext context, int x, int y, int z, Mob mob);

    public abstract PathType getPathType(PathfindingContext context, int x, int y, int z);

    public void setCanPassDoors(boolean canPassDoors) { this.canPassDoors = canPassDoors; }

    public void setCanFloat(boolean canFloat) { this.canFloat = canFloat; }

    public boolean canFloat() { return canFloat; }

    public static boolean isBurningBlock(BlockState state) {
        // Any campfire counts here, lit or not, and a lava cauldron does not; Minecraft's version
        // counts only lit campfires and does count lava cauldrons.
        return state.getBlock() instanceof BaseFireBlock || state.is(Blocks.MAGMA_BLOCK) || state.is(Blocks.CAMPFIRE)
            || state.getFluidState().is(Fluids.LAVA);
    }
}
