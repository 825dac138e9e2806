// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.Node: only what the mod calls.
package net.minecraft.world.level.pathfinder;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;

/** A cell of a search: its place, costs so far and the node it was reached from. */
public class Node {
    public final int x;
    public final int y;
    public final int z;
    public float g;
    public float h;
    public float f;
    @Nullable
    public Node cameFrom;
    public boolean closed;
    public float walkedDistance;
    public float costMalus;
    public PathType type = PathType.BLOCKED;

    public Node(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float distanceTo(Node other) {
        float dx = other.x - x, dy = other.y - y, dz = other.z - z;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public float distanceTo(BlockPos pos) {
        float dx = pos.getX() - x, dy = pos.getY() - y, dz = pos.getZ() - z;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public BlockPos asBlockPos() { return new BlockPos(x, y, z); }

    @Override
    public boolean equals(Object o) { return o instanceof Node n && n.x == x && n.y == y && n.z == z; }

    @Override
    public int hashCode() { return Long.hashCode(BlockPos.asLong(x, y, z)); }

    @Override
    public String toString() { return "Node{x=" + x + ", y=" + y + ", z=" + z + "}"; }
}
