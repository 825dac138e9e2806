// Stand-in for Minecraft's net.minecraft.world.phys.shapes.VoxelShape: only what the mod calls.
package net.minecraft.world.phys.shapes;

import java.util.List;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

// A shape as boxes in the block's own 0..1 space.
public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    public boolean isEmpty() { return boxes.isEmpty(); }
    public List<AABB> toAabbs() { return boxes; }

    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB out = boxes.get(0);
        for (AABB b : boxes) out = out.minmax(b);
        return out;
    }

    public double max(Direction.Axis axis) {
        if (boxes.isEmpty()) return Double.NEGATIVE_INFINITY;
        AABB b = bounds();
        return switch (axis) {
            case X -> b.maxX;
            case Y -> b.maxY;
            case Z -> b.maxZ;
        };
    }

    public VoxelShape move(double dx, double dy, double dz) {
        return new VoxelShape(boxes.stream().map(b -> b.move(dx, dy, dz)).toList());
    }

    // The nearest box the segment meets, with the face it enters by.
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        BlockHitResult best = null;
        double bestDist = Double.MAX_VALUE;
        for (AABB box : boxes) {
            AABB placed = box.move(pos);
            Optional<Vec3> hit = placed.clip(from, to);
            if (hit.isEmpty() || hit.get().distanceToSqr(from) >= bestDist) continue;
            Vec3 at = hit.get();
            bestDist = at.distanceToSqr(from);
            boolean inside = placed.contains(from);
            // A start inside the box gives UP and this box's clip point here, while Minecraft
            // reports the face opposite the travel direction, at a point just past the start.
            best = new BlockHitResult(at, inside ? Direction.UP : face(placed, at), pos, inside);
        }
        return best;
    }

    private static Direction face(AABB b, Vec3 at) {
        double e = 1.0E-7;
        if (Math.abs(at.x - b.minX) < e) return Direction.WEST;
        if (Math.abs(at.x - b.maxX) < e) return Direction.EAST;
        if (Math.abs(at.y - b.minY) < e) return Direction.DOWN;
        if (Math.abs(at.y - b.maxY) < e) return Direction.UP;
        return Math.abs(at.z - b.minZ) < e ? Direction.NORTH : Direction.SOUTH;
    }
}
