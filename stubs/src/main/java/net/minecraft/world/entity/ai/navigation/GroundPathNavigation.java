// Stand-in for Minecraft's net.minecraft.world.entity.ai.navigation.GroundPathNavigation: only what the mod calls.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.Vec3;

public class GroundPathNavigation extends PathNavigation {
    public GroundPathNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    @Override
    protected PathFinder createPathFinder(int maxVisitedNodes) {
        nodeEvaluator = new WalkNodeEvaluator();
        nodeEvaluator.setCanPassDoors(true);
        return new PathFinder(nodeEvaluator, maxVisitedNodes);
    }

    @Override
    protected boolean canUpdatePath() {
        return mob.onGround() || mob.isInWaterOrBubble() || mob.isInLava() || mob.isPassenger();
    }

    @Override
    protected Vec3 getTempMobPos() {
        // Plain block Y here; Minecraft rounds Y and, for a floating mob in water, climbs to the
        // surface.
        return new Vec3(mob.getX(), mob.getBlockY(), mob.getZ());
    }

    @Override
    protected double getGroundY(Vec3 pos) {
        BlockPos at = BlockPos.containing(pos);
        return level.getBlockState(at.below()).isAir() ? pos.y : at.getY();
    }
}
