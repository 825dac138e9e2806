package dev.obriro.colony;

import dev.obriro.config.ColonyConfig;
import dev.obriro.entity.CoreTurretEntity;
import dev.obriro.registry.ModBlocks;

import it.unimi.dsi.fastutil.longs.Long2FloatOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.pathfinder.PathfindingContext;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Navegação terrestre dos andarilhos Core: evita torretas e colegas parados,
 * não sai por bordas sem apoio e avança nós do caminho já ultrapassados.
 */
public final class CoreGroundNavigation extends GroundPathNavigation
{
    final CoreNarrowPassage.Ahead passageAhead = new CoreNarrowPassage.Ahead();

    public CoreGroundNavigation(Mob mob, Level level)
    {
        super(mob, level);
        setCanFloat(true);
    }

    /** Destinos a mais de 16 blocos recebem o dobro do orçamento de nós. */
    @Override
    protected Path createPath(Set<BlockPos> targets, int regionOffset, boolean offsetUpward,
                              int accuracy, float followRange)
    {
        double farthest = 0;
        for (BlockPos target : targets) {
            farthest = Math.max(farthest, target.distSqr(mob.blockPosition()));
        }
        // farthest is a squared distance, so 16 * 16 means 16 blocks. A target 17 blocks away
        // gives 289, which gets the doubled budget.
        setMaxVisitedNodesMultiplier(farthest > 16 * 16 ? 2f : 1f);
        return super.createPath(targets, regionOffset, offsetUpward, accuracy, followRange);
    }

    @Override
    protected PathFinder createPathFinder(int maximumNodes)
    {
        nodeEvaluator = new TurretAwareNodes();
        nodeEvaluator.setCanPassDoors(true);
        return new PathFinder(this.nodeEvaluator, maximumNodes);
    }

    @Override
    public boolean canCutCorner(PathType type)
    {
        // Corners are never cut, whatever the path type.
        return false;
    }

    @Override
    protected boolean canUpdatePath()
    {
        // Também permite recalcular o caminho enquanto está no ar.
        return super.canUpdatePath()
                || !mob.onGround() && !mob.isInWaterOrBubble() && !mob.isInLava() && !mob.isPassenger();
    }

    @Override
    public void tick()
    {
        // Called every tick so this mob's entry in STANDING_SINCE stays current for the planners
        // of nearby colleagues. The entry is dropped while a path is active.
        standingFor(mob, level.getGameTime());
        watchFooting();
        if (!isDone()) {
            // Advances the index before super.tick, so the base movement aims at the updated node.
            advanceReplannedRetreatStart();
            advanceReachedWaypoint();
        }
        // droppedTo is only kept while the mob stands in that block; holdStill recentres only
        // there.
        if (droppedTo != null && mob.onGround() && !mob.blockPosition().equals(droppedTo)) {
            droppedTo = null;
        }

        if (!isDone() && !CoreNarrowPassage.mayAdvance(mob, path)) {
            holdStill();
            return;
        }

        // Pára atrás de um colega que esteja no trajeto imediato à frente.
        if (!isDone() && mob.onGround() && mob.getTarget() == null) {
            Vec3 heading = path.getNextEntityPos(mob).subtract(mob.position()).multiply(1, 0, 1);
            if (heading.lengthSqr() > 1.0E-4) {
                Vec3 direction = heading.normalize();
                Boolean wideLevelGround = null;
                double rise = getGroundY(path.getNextEntityPos(mob)) - mob.getY();
                // The vertical sweep covers the drop below or the rise above, with 0.25 extra when
                // climbing and 0.05 slack either way.
                double sweptMinY = mob.getBoundingBox().minY + Math.min(0, rise) - 0.05;
                double sweptMaxY = mob.getBoundingBox().maxY + Math.max(0, rise)
                        + (rise > 0.05 ? 0.25 : 0) + 0.05;
                // Descending more than half a block, the sweep reaches up to 0.15 past the node,
                // to match the overshoot aimed for after super.tick. It is capped so the body edge
                // stays inside the node's block: width 0.6 gives 0.5 - 0.3 - 0.01 = 0.19, capped
                // to 0.15.
                double overAim = rise < -0.5
                        ? Math.max(0, Math.min(0.15, 0.5 - mob.getBbWidth() / 2 - 0.01))
                        : 0;
                Vec3 travel = heading.add(direction.scale(overAim));
                AABB horizontalSweep = mob.getBoundingBox().expandTowards(
                        travel.x, 0, travel.z);
                // Widens the sweep by 0.05 on the axis across the direction of travel only.
                AABB sweptBody = new AABB(horizontalSweep.minX, sweptMinY, horizontalSweep.minZ,
                        horizontalSweep.maxX, sweptMaxY, horizontalSweep.maxZ)
                        .inflate(Math.abs(direction.z) * 0.05, 0,
                                Math.abs(direction.x) * 0.05);
                for (Mob other : level.getEntitiesOfClass(Mob.class,
                        mob.getBoundingBox().inflate(1.8),
                        unit -> unit != mob && unit.isAlive()
                                && unit instanceof CoreLinked
                                && !(unit instanceof CoreTurretEntity))) {
                    // A grounded colleague counts only inside the swept body; an airborne one is
                    // always tested by position.
                    if (other.onGround() && !sweptBody.intersects(other.getBoundingBox())) {
                        continue;
                    }
                    Vec3 offset = other.position().subtract(mob.position()).multiply(1, 0, 1);
                    double forward = offset.dot(direction);
                    // Ignores colleagues more than 1.5 blocks up or down, no more than 0.15 ahead,
                    // or 0.9 or more to the side (0.81 = 0.9 squared).
                    if (Math.abs(other.getY() - mob.getY()) > 1.5
                            || forward <= 0.15 || offset.lengthSqr() - forward * forward >= 0.81) {
                        continue;
                    }
                    boolean sameHeight = Math.abs(other.getY() - mob.getY()) < 0.05;
                    if (sameHeight && wideLevelGround == null) {
                        wideLevelGround = isWideLevelLeg();
                    }
                    // On a wide level leg, the mob stops only when nearly touching. Two 0.6-wide
                    // bodies give 0.6 + 0.15 = 0.75. Elsewhere it keeps 1.7 blocks of distance.
                    double gap = sameHeight && wideLevelGround ? (mob.getBbWidth()
                            + other.getBbWidth()) * 0.5 + 0.15 : 1.7;
                    if (forward < gap) {
                        // Only the walker holding the narrow passage asks a non-holder to clear
                        // it.
                        if (CoreNarrowPassage.owns(mob) && !CoreNarrowPassage.owns(other)) {
                            CoreTraffic.requestPassageClearance(mob, other, mob.blockPosition());
                        }
                        holdStill();
                        return;
                    }
                }
            }
        }

        // Não caminha para fora da borda: pára se um dos próximos nós não tiver apoio.
        if (!isDone() && mob.onGround() && !mob.isInWaterOrBubble() && !mob.isInLava()) {
            // Checks the next node and the one after it, at most two.
            int end = Math.min(path.getNodeCount(), path.getNextNodeIndex() + 2);
            for (int i = path.getNextNodeIndex(); i < end; i++) {
                BlockPos support = path.getNodePos(i).below();
                // A support in an unloaded chunk counts as exposed. Otherwise it is exposed only
                // with no fluid and an empty collision shape.
                boolean exposed = level.hasChunkAt(support)
                        ? level.getFluidState(support).isEmpty()
                        && level.getBlockState(support)
                                .getCollisionShape(level, support, CollisionContext.of(mob)).isEmpty()
                        : true;
                if (exposed) {
                    stop();
                    // Wanting the current position at speed 0 halts the move control this tick.
                    mob.getMoveControl().setWantedPosition(mob.getX(), mob.getY(), mob.getZ(), 0);
                    return;
                }
            }
        }

        super.tick();

        // Rente ao centro de um nó um bloco abaixo, aponta um pouco além para descer de facto.
        if (!isDone() && mob.onGround()) {
            Vec3 target = path.getNextEntityPos(mob);
            double drop = mob.getY() - getGroundY(target);
            Vec3 toward = new Vec3(target.x - mob.getX(), 0, target.z - mob.getZ());
            // A drop in (0.5, 1.01] is one block down. Within 0.3 of the node centre (0.09 = 0.3
            // squared), the mob aims 0.15 past it so the move control does not settle on the
            // ledge.
            if (drop > 0.5 && drop <= 1.01 && toward.horizontalDistanceSqr() > 1.0E-4
                    && toward.horizontalDistanceSqr() < 0.09
                    && CoreMovement.canStandForWork(mob, path.getNextNodePos())
                    && !nothingUnder()) {
                Vec3 exit = target.add(toward.normalize().scale(0.15));
                mob.getMoveControl().setWantedPosition(exit.x, getGroundY(target),
                        exit.z, speedModifier);
            }
            return;
        }
    }

    private long wideAt = Long.MIN_VALUE;
    private boolean wideGround;
    /** Onde os pés pousaram pela última vez, e o caminho que andava —
     *  para separar uma travessia planeada de uma queda de suporte. */
    private BlockPos footing;
    private Path footingPath;
    private int footingIndex;
    private Fall fall;
    /** Durante quantos ticks uma queda fica lembrada. */
    private static final long FALL_TICKS = 1200;
    private Path complexityOf;
    private byte[] complexity;
    static final double TURN_COS = 0.64;
    static final int NODE_SPACING = 5;
    static final double NODE_REACH = 1.5;
    private static final double UNITS_NEAR = 2.0;

    /** A perna até ao próximo nó é plana e com chão firme à volta de ambas as pontas? */
    private boolean isWideLevelLeg()
    {
        BlockPos start = mob.blockPosition();
        BlockPos next = path.getNextNodePos();
        // Only same-height legs can count as wide.
        if (Math.abs(mob.getY() - next.getY()) >= 0.05) {
            return false;
        }
        // Resposta guardada por 10 ticks para o mesmo par de blocos.
        long now = level.getGameTime();
        // The result is reused for up to 10 ticks: computed at tick 100, it is reused through tick
        // 109.
        if (start.equals(wideFrom) && next.equals(wideTo)
                && now >= wideAt && now - wideAt < 10) {
            return wideGround;
        }
        wideFrom = start;
        wideTo = next;
        wideAt = now;
        wideGround = wideGround(start, next);
        return wideGround;
    }

    private boolean wideGround(BlockPos start, BlockPos next)
    {
        // Both ends and all four horizontal neighbours of each end must be standable.
        for (BlockPos foot : List.of(start, next)) {
            if (!CoreMovement.canStandForWork(mob, foot)) {
                return false;
            }
            for (Direction side : Direction.Plane.HORIZONTAL) {
                if (!CoreMovement.canStandForWork(mob, foot.relative(side))) {
                    return false;
                }
            }
        }
        return true;
    }
    private BlockPos wideFrom;
    private BlockPos wideTo;

    /** Índice do primeiro nó que o andarilho ainda tem de percorrer neste caminho. */
    public int firstWalkingNode(Path candidate)
    {
        // Applies the same skip rules as tick, without changing the candidate's index.
        int index = replannedRetreatStart(candidate);
        return index < candidate.getNodeCount() && (reachedWaypoint(candidate, index)
                || climbedPast(candidate, index)) ? index + 1 : index;
    }

    private void advanceReplannedRetreatStart()
    {
        path.setNextNodeIndex(replannedRetreatStart(path));
    }

    private int replannedRetreatStart(Path candidate)
    {
        if (mob.onGround() && candidate.getNextNodeIndex() == 0 && candidate.getNodeCount() > 1) {
            BlockPos start = candidate.getNodePos(0);
            BlockPos next = candidate.getNodePos(1);
            Vec3 origin = Vec3.atBottomCenterOf(start);
            Vec3 destination = Vec3.atBottomCenterOf(next);
            Vec3 direction = destination.subtract(origin).multiply(1, 0, 1);
            Vec3 offset = mob.position().subtract(origin).multiply(1, 0, 1);
            double progress = offset.dot(direction);
            // Skips node 0 only for an axis-aligned one-block step that is level or one block
            // down. The mob must be 0.2 to 1.0 blocks along the step, still on the start block's
            // support, and less than 0.2 off the line (0.04 = 0.2 squared), unless the offset
            // descent is clear. Returning 1 keeps a fresh path from turning the mob back to the
            // start centre.
            if (Math.abs(direction.x) + Math.abs(direction.z) == 1
                    && next.getY() <= start.getY() && start.getY() - next.getY() <= 1
                    && Math.abs(mob.getY() - getGroundY(origin)) < 0.05
                    && progress > 0.2 && progress < 1.0
                    && mob.getBoundingBox().move(0, -0.01, 0).intersects(new AABB(start.below()))
                    && CoreMovement.canStandForWork(mob, next)
                    && (offset.lengthSqr() - progress * progress < 0.04
                        || clearOffsetInitialDescent(start, next, destination, direction))) {
                return 1;
            }
            if (ownCentreTaken(start, next, origin, destination)) {
                return 1;
            }
        }
        return candidate.getNextNodeIndex();
    }

    private boolean ownCentreTaken(BlockPos start, BlockPos next,
                                   Vec3 origin, Vec3 destination)
    {
        int dx = next.getX() - start.getX();
        int dz = next.getZ() - start.getZ();
        // Only for a same-level step of at most one block per axis, with the mob in the start
        // block at ground level.
        if (next.getY() != start.getY() || Math.abs(dx) > 1 || Math.abs(dz) > 1
                || !mob.blockPosition().equals(start)
                || Math.abs(mob.getY() - getGroundY(origin)) >= 0.05) {
            return false;
        }
        Vec3 toCentre = origin.subtract(mob.position()).multiply(1, 0, 1);
        // Already within 0.2 of the centre on both axes, so there is nothing to skip.
        if (Math.abs(toCentre.x) < 0.2 && Math.abs(toCentre.z) < 0.2) {
            return false;
        }
        // A diagonal step also needs both orthogonal cells standable.
        if (!CoreMovement.canStandForWork(mob, start) || !CoreMovement.canStandForWork(mob, next)
                || dx != 0 && dz != 0 && (!CoreMovement.canStandForWork(mob, start.offset(dx, 0, 0))
                        || !CoreMovement.canStandForWork(mob, start.offset(0, 0, dz)))) {
            return false;
        }
        AABB body = mob.getBoundingBox();
        // Só conta se um colega ocupa o mesmo bloco entre o andarilho e o centro.
        if (level.getEntitiesOfClass(Mob.class,
                body.expandTowards(toCentre).inflate(0.05, 0, 0.05),
                other -> other != mob && other.isAlive() && other instanceof CoreLinked
                        && !(other instanceof CoreTurretEntity)
                        && other.blockPosition().equals(start)).isEmpty()) {
            return false;
        }
        // The horizontal sweep to the destination must also be free of block collisions.
        return !level.getBlockCollisions(mob, body.expandTowards(
                destination.subtract(mob.position()).multiply(1, 0, 1))).iterator().hasNext();
    }

    private boolean clearOffsetInitialDescent(BlockPos start, BlockPos next,
                                              Vec3 destination, Vec3 direction)
    {
        if (next.getY() >= start.getY()) {
            return false;
        }
        double drop = mob.getY() - getGroundY(destination);
        // Only a one-block drop, in (0.5, 1.01], qualifies.
        if (drop <= 0.5 || drop > 1.01) {
            return false;
        }
        // O desvio lateral tem de ficar dentro da largura do bloco de partida.
        boolean crossed = direction.x != 0
                ? mob.getZ() < start.getZ() || mob.getZ() >= start.getZ() + 1
                : mob.getX() < start.getX() || mob.getX() >= start.getX() + 1;
        if (crossed) {
            return false;
        }
        // Both supports need a sturdy top face and a non-empty collision shape.
        for (BlockPos support : List.of(start.below(), next.below())) {
            BlockState state = level.getBlockState(support);
            if (!state.isFaceSturdy(level, support, Direction.UP)
                    || state.getCollisionShape(level, support, CollisionContext.of(mob)).isEmpty()) {
                return false;
            }
        }
        Vec3 approach = destination.subtract(mob.position()).multiply(1, 0, 1);
        // The destination must lie ahead along the step.
        if (approach.dot(direction) <= 0) {
            return false;
        }
        AABB body = mob.getBoundingBox();
        // The horizontal move must be clear, and then the fall at the destination.
        return !level.getBlockCollisions(mob, body.expandTowards(approach)).iterator().hasNext()
                && !level.getBlockCollisions(mob, body.move(approach).expandTowards(
                        0, -drop, 0)).iterator().hasNext();
    }

    @Override
    protected void followThePath()
    {
        // This does not call super, so only this class's rules advance nodes; stuck detection
        // still runs.
        advanceReplannedRetreatStart();
        advanceReachedWaypoint();
        doStuckDetection(getTempMobPos());
    }

    /** Avança o próximo nó quando foi alcançado, subido, aterrado ou já ultrapassado. */
    private void advanceReachedWaypoint()
    {
        if (isDone()) {
            return;
        }
        // Matches the 0.2 tolerance used in reachedWaypoint.
        maxDistanceToWaypoint = 0.2f;
        if (reachedWaypoint(path, path.getNextNodeIndex())
                || climbedPast(path, path.getNextNodeIndex())) {
            path.advance();
        } else if (droppedInto(path, path.getNextNodeIndex())) {
            // Remembers the landing node so holdStill can recentre on it.
            droppedTo = path.getNextNodePos().immutable();
            path.advance();
        } else {
            passedOnTheWay();
        }
    }

    /** Salta nós planos já ultrapassados dentro do troço atual, se o caminho em linha reta estiver livre. */
    private void passedOnTheWay()
    {
        int index = path.getNextNodeIndex();
        int count = path.getNodeCount();
        if (index + 1 >= count || !mob.onGround() || mob.isInWaterOrBubble() || mob.isInLava()
                || mob.isPassenger()) {
            return;
        }
        long now = level.getGameTime();
        // After a refused shortcut, waits 10 ticks before testing again.
        if (now < softRetryAt) {
            return;
        }
        BlockPos here = path.getNodePos(index);
        // The mob must be within 0.25 of the current node's ground height.
        if (Math.abs(mob.getY() - getGroundY(path.getEntityPosAtNode(mob, index))) > 0.25) {
            return;
        }
        // The scan stops at the end of the current NODE_SPACING segment and at count - 2, so k + 1
        // always exists. For example, index 7 scans nodes 7 to 10.
        int last = Math.min(count - 2, (index / NODE_SPACING + 1) * NODE_SPACING);
        int passed = -1;
        for (int k = index; k <= last; k++) {
            BlockPos node = path.getNodePos(k);
            if (node.getY() != here.getY() || path.getNodePos(k + 1).getY() != here.getY()
                    || path.getNode(k).type != PathType.WALKABLE
                    || path.getNode(k + 1).type != PathType.WALKABLE) {
                break;
            }
            // passed keeps the farthest node within reach that the mob is not short of.
            if (inNodeArea(node) && notShortOf(k)) {
                passed = k;
            }
            // A complex node ends the scan but may still be the one passed.
            if (complexAt(path, k)) {
                break;
            }
        }
        if (passed < 0) {
            return;
        }
        // Jumps past only if the straight walk is clear and no colleague is within 2 blocks.
        if (clearWalk(path.getEntityPosAtNode(mob, passed + 1)) && !unitsNear()) {
            path.setNextNodeIndex(passed + 1);
            return;
        }
        softRetryAt = now + 10;
    }

    public record Fall(BlockPos ledge, List<BlockPos> way, long at) {}

    /** Regista uma queda de dois ou mais blocos que o caminho não previa. */
    private void watchFooting()
    {
        if (!mob.onGround() || mob.isInWaterOrBubble() || mob.isInLava() || mob.isPassenger()) {
            return;
        }
        BlockPos feet = CoreMovement.feet(mob);
        // A fall of two or more blocks below the last footing counts only if no nearby path node
        // explains it and the wayfinder is not engaged.
        if (footing != null && footingPath != null && feet.getY() <= footing.getY() - 2
                && !plannedDrop(feet) && !CoreWayfinder.engaged(mob)) {
            ArrayList<BlockPos> way = new ArrayList<>();
            if (footingPath != null) {
                // Keeps from one node before the old index up to 15 nodes after it.
                for (int index = Math.max(0, footingIndex - 1);
                        index < Math.min(footingPath.getNodeCount(), footingIndex + 16); index++) {
                    way.add(footingPath.getNodePos(index).immutable());
                }
            }
            fall = new Fall(footing, List.copyOf(way), level.getGameTime());
        }
        // The fall is forgotten once the feet are back within one block of the ledge height.
        if (fall != null && feet.getY() >= fall.ledge().getY() - 1) {
            fall = null;
        }
        if (!feet.equals(footing)) {
            footing = feet.immutable();
        }
        // Snapshots the path and index each grounded tick, so the next fall is judged against
        // them.
        footingPath = isDone() ? null : path;
        footingIndex = isDone() ? 0 : path.getNextNodeIndex();
    }

    private boolean plannedDrop(BlockPos feet)
    {
        if (footingPath == null) {
            return false;
        }
        // Planned if the feet match any node from index - 1 to index + 3.
        for (int index = Math.max(0, footingIndex - 1);
                index < Math.min(footingPath.getNodeCount(), footingIndex + 4); index++) {
            if (footingPath.getNodePos(index).equals(feet)) {
                return true;
            }
        }
        return false;
    }

    /** Queda recente fora do caminho, enquanto o andarilho ainda está abaixo da borda. */
    @Nullable
    public static Fall fallenOffItsWay(Mob mob)
    {
        if (!(mob.getNavigation() instanceof CoreGroundNavigation navigation) || navigation.fall == null) {
            return null;
        }
        Fall fall = navigation.fall;
        // 1200 ticks is one minute at 20 ticks per second.
        if (mob.level().getGameTime() - fall.at() <= FALL_TICKS
                && CoreMovement.feet(mob).getY() < fall.ledge().getY() - 1) {
            return fall;
        }
        return null;
    }

    public static void forgetFall(Mob mob)
    {
        if (mob.getNavigation() instanceof CoreGroundNavigation navigation) {
            navigation.fall = null;
        }
    }

    /** Versão em cache de {@link #complexNode} por caminho: 0 = por saber, 1 = simples, 2 = complexo. */
    boolean complexAt(Path route, int k)
    {
        // The cache is rebuilt when the path instance or its length changes.
        if (route != complexityOf || complexity == null || complexity.length != route.getNodeCount()) {
            complexityOf = route;
            complexity = new byte[route.getNodeCount()];
        }
        // Indices out of range count as simple.
        if (k < 0 || k >= complexity.length) {
            return false;
        }
        if (complexity[k] == 0) {
            complexity[k] = complexNode(level, mob, route, k) ? (byte) 2 : (byte) 1;
        }
        return complexity[k] == 2;
    }

    /** Nó com mudança de altura, curva apertada, corredor entre paredes ou queda ao lado. */
    public static boolean complexNode(Level level, Mob mob, Path route, int k)
    {
        int count = route.getNodeCount();
        BlockPos here = route.getNodePos(k);
        // Any non-walkable node or height change from k - 1 to k + 1 makes k complex.
        for (int j = Math.max(0, k - 1); j <= Math.min(count - 1, k + 1); j++) {
            if (route.getNode(j).type != PathType.WALKABLE) {
                return true;
            }
            if (route.getNodePos(j).getY() != here.getY()) {
                return true;
            }
        }
        BlockPos before = route.getNodePos(Math.max(0, k - 2)).subtract(here);
        BlockPos after = route.getNodePos(Math.min(count - 1, k + 2)).subtract(here);
        int inX = -before.getX();
        int inZ = -before.getZ();
        int outX = after.getX();
        int outZ = after.getZ();
        double inLength = Math.sqrt(inX * inX + inZ * inZ);
        double outLength = Math.sqrt(outX * outX + outZ * outZ);
        // A cosine below 0.64 is a turn sharper than about 50 degrees between the directions two
        // nodes back and two nodes ahead.
        if (inLength > 0 && outLength > 0
                && (inX * outX + inZ * outZ) / (inLength * outLength) < TURN_COS) {
            return true;
        }
        // The side checks use the outgoing direction if there is one, otherwise the incoming one.
        int dx = outLength > 0 ? Integer.signum(outX) : Integer.signum(inX);
        int dz = outLength > 0 ? Integer.signum(outZ) : Integer.signum(inZ);
        if (dx == 0 && dz == 0) {
            return false;
        }
        boolean walls = true;
        boolean drop = false;
        for (int side = -1; side <= 1; side += 2) {
            // (-dz, dx) is the horizontal perpendicular, so side -1 and +1 are left and right.
            BlockPos beside = here.offset(-dz * side, 0, dx * side);
            boolean wall = solid(level, mob, beside) || solid(level, mob, beside.above());
            walls &= wall;
            // A side is a drop when it has no wall and nothing solid one or two blocks below.
            if (!wall && !solid(level, mob, beside.below()) && !solid(level, mob, beside.below(2))) {
                drop = true;
            }
        }
        return walls || drop;
    }

    /** Blocos em chunks não carregados contam como sólidos. */
    private static boolean solid(Level level, Mob mob, BlockPos pos)
    {
        if (!level.hasChunkAt(pos)) {
            return true;
        }
        return !level.getBlockState(pos).getCollisionShape(level, pos, CollisionContext.of(mob)).isEmpty();
    }

    private long softRetryAt = Long.MIN_VALUE;
    /** Nó onde o andarilho aterrou após uma descida; {@link #holdStill} recentra-o lá. */
    private BlockPos droppedTo;

    /** Ticks parado no mesmo bloco até um colega contar como obstáculo no planeamento. */
    private static final long SETTLED_TICKS = 100;

    private boolean inNodeArea(BlockPos node)
    {
        // Reach is a square, 1.5 blocks on each axis from the node centre.
        return Math.abs(mob.getX() - (node.getX() + 0.5)) <= NODE_REACH
                && Math.abs(mob.getZ() - (node.getZ() + 0.5)) <= NODE_REACH;
    }

    private boolean notShortOf(int k)
    {
        BlockPos node = path.getNodePos(k);
        double ox = mob.getX() - (node.getX() + 0.5);
        double oz = mob.getZ() - (node.getZ() + 0.5);
        BlockPos next = path.getNodePos(k + 1);
        if (!aheadOf(ox, oz, next.getX() - node.getX(), next.getZ() - node.getZ())) {
            return false;
        }
        if (k == 0) {
            return true;
        }
        BlockPos previous = path.getNodePos(k - 1);
        return aheadOf(ox, oz, node.getX() - previous.getX(), node.getZ() - previous.getZ());
    }

    private static boolean aheadOf(double ox, double oz, int dx, int dz)
    {
        double length = Math.sqrt(dx * dx + dz * dz);
        // Up to 0.1 behind the node along the segment still counts as ahead; a zero-length segment
        // always does.
        return length == 0 || (ox * dx + oz * dz) / length >= -0.1;
    }

    private boolean clearWalk(Vec3 aim)
    {
        Vec3 from = mob.position();
        double dx = aim.x - from.x;
        double dz = aim.z - from.z;
        AABB swept = mob.getBoundingBox().expandTowards(dx, 0, dz);
        if (level.getBlockCollisions(mob, swept).iterator().hasNext()) {
            return false;
        }
        if (!level.getEntitiesOfClass(CoreTurretEntity.class, swept).isEmpty()) {
            return false;
        }
        // Amostras a cada meio bloco: chão ao mesmo nível, sem fluidos nem blocos nocivos.
        int samples = Math.max(1, (int) Math.ceil(Math.sqrt(dx * dx + dz * dz) / 0.5));
        for (int sample = 1; sample <= samples; sample++) {
            double x = from.x + dx * sample / samples;
            double z = from.z + dz * sample / samples;
            // The 0.2 lift picks the feet block rather than the floor block.
            BlockPos feet = BlockPos.containing(x, mob.getY() + 0.2, z);
            BlockPos below = feet.below();
            BlockState floor = level.getBlockState(below);
            BlockState cell = level.getBlockState(feet);
            if (!level.getFluidState(feet).isEmpty() || !level.getFluidState(below).isEmpty()) {
                return false;
            }
            VoxelShape shape = floor.getCollisionShape(level, below, CollisionContext.of(mob));
            // The floor top must be within 0.1 of the feet height.
            if (shape.isEmpty()
                    || Math.abs(below.getY() + shape.max(Direction.Axis.Y) - mob.getY()) > 0.1) {
                return false;
            }
            if (floor.is(Blocks.MAGMA_BLOCK) || floor.is(BlockTags.CAMPFIRES)
                    || floor.is(Blocks.CACTUS)) {
                return false;
            }
            if (cell.is(BlockTags.FIRE) || cell.is(Blocks.SWEET_BERRY_BUSH)
                    || cell.is(Blocks.COBWEB) || cell.is(Blocks.POWDER_SNOW)
                    || cell.is(Blocks.WITHER_ROSE)) {
                return false;
            }
        }
        return true;
    }

    private boolean unitsNear()
    {
        return !level.getEntitiesOfClass(Mob.class, mob.getBoundingBox().inflate(UNITS_NEAR),
                other -> other != mob && other.isAlive()
                        && other instanceof CoreLinked
                        && !(other instanceof CoreTurretEntity)
        ).isEmpty();
    }

    /** O andarilho já subiu (ou está a subir) o degrau de um bloco para o nó seguinte? */
    private boolean climbedPast(Path candidate, int index)
    {
        if (index + 1 >= candidate.getNodeCount() || mob.isInWaterOrBubble() || mob.isInLava()) {
            return false;
        }
        BlockPos node = candidate.getNodePos(index);
        BlockPos next = candidate.getNodePos(index + 1);
        // Only a one-block climb to an orthogonal neighbour.
        if (next.getY() != node.getY() + 1
                || Math.abs(next.getX() - node.getX()) + Math.abs(next.getZ() - node.getZ()) != 1) {
            return false;
        }
        int x = Mth.floor(mob.getX());
        int z = Mth.floor(mob.getZ());
        // Once the mob is in the next node's column, it must also have gained the height;
        // otherwise the current column is judged the same way.
        if (x != node.getX() || z != node.getZ()) {
            return x == next.getX() && z == next.getZ()
                    && (mob.onGround()
                        ? mob.getY() >= getGroundY(candidate.getEntityPosAtNode(mob, index + 1)) - 0.05
                        : mob.getDeltaMovement().y > 0
                            && mob.getY() > getGroundY(candidate.getEntityPosAtNode(mob, index)) + mob.maxUpStep());
        }
        // On ground, the mob must be at or above the next node's floor; in the air, it must be
        // rising above the current floor plus its step height.
        return mob.onGround()
                ? mob.getY() >= getGroundY(candidate.getEntityPosAtNode(mob, index + 1)) - 0.05
                : mob.getDeltaMovement().y > 0
                    && mob.getY() > getGroundY(candidate.getEntityPosAtNode(mob, index)) + mob.maxUpStep();
    }

    /** Pára no lugar; se acabou de aterrar num nó, recentra-se primeiro nele. */
    private void holdStill()
    {
        if (droppedTo != null && mob.onGround() && mob.blockPosition().equals(droppedTo)) {
            Vec3 middle = Vec3.atBottomCenterOf(droppedTo);
            // Recentres only when more than 0.2 off on either axis.
            if (Math.abs(mob.getX() - middle.x) >= 0.2 || Math.abs(mob.getZ() - middle.z) >= 0.2) {
                mob.getMoveControl().setWantedPosition(middle.x, mob.getY(), middle.z, speedModifier);
                return;
            }
        }
        mob.getMoveControl().setWantedPosition(mob.getX(), mob.getY(), mob.getZ(), 0);
    }

    /** O andarilho desceu do degrau anterior para este nó e não há colegas por perto? */
    private boolean droppedInto(Path candidate, int index)
    {
        if (index < 1 || index + 1 >= candidate.getNodeCount()
                || mob.isInWaterOrBubble() || mob.isInLava()) {
            return false;
        }
        BlockPos node = candidate.getNodePos(index);
        BlockPos previous = candidate.getNodePos(index - 1);
        // The previous node must be one block higher and in another column.
        if (previous.getY() != node.getY() + 1
                || previous.getX() == node.getX() && previous.getZ() == node.getZ()) {
            return false;
        }
        if (Mth.floor(mob.getX()) != node.getX() || Mth.floor(mob.getZ()) != node.getZ()) {
            return false;
        }
        double floor = getGroundY(candidate.getEntityPosAtNode(mob, index));
        // The mob has left the tread when below its height, or level with it but unsupported.
        boolean leftTread = mob.getY() < previous.getY() - 0.05
                || mob.getY() < previous.getY() + 0.05 && nothingUnder();
        // With colleagues within 3 blocks the node is not skipped by dropping.
        return leftTread
                && mob.getY() >= floor - 0.05
                && (mob.onGround() || mob.getDeltaMovement().y <= 0)
                && !inTraffic();
    }

    private boolean inTraffic()
    {
        return !level.getEntitiesOfClass(Mob.class, mob.getBoundingBox().inflate(3),
                other -> other != mob && other.isAlive()
                        && other instanceof CoreLinked
                        && !(other instanceof CoreTurretEntity)).isEmpty();
    }

    /** Nada colide numa fatia fina logo abaixo do corpo. */
    private boolean nothingUnder()
    {
        AABB body = mob.getBoundingBox();
        return level.noCollision(mob, new AABB(body.minX + 0.001, body.minY - 0.05,
                body.minZ + 0.001, body.maxX - 0.001, body.minY, body.maxZ - 0.001));
    }

    private boolean reachedWaypoint(Path candidate, int index)
    {
        Vec3 target = candidate.getEntityPosAtNode(mob, index);
        float tolerance = 0.2f;
        // Over fluid, the node's own height stands in for the ground.
        double floor = level.getFluidState(BlockPos.containing(target).below()).isEmpty()
                ? getGroundY(target) : target.y;
        return (mob.onGround() || mob.isInWaterOrBubble() || mob.isInLava())
                && Math.abs(mob.getX() - target.x) < tolerance
                && Math.abs(mob.getZ() - target.z) < tolerance
                && Math.abs(mob.getY() - floor) < 1.0;
    }

    public static boolean standingStill(Mob mob)
    {
        return mob.getNavigation().isDone()
                && mob.getDeltaMovement().horizontalDistanceSqr() < 1.0E-4;
    }

    /**
     * Shared by all walkers; weak keys let entries go with their mob.
     */
    private static final Map<Mob, long[]> STANDING_SINCE = new WeakHashMap<>();

    /** Ticks que o mob leva sem caminho no mesmo bloco. */
    static long standingFor(Mob mob, long now)
    {
        if (!mob.getNavigation().isDone()) {
            STANDING_SINCE.remove(mob);
            return 0;
        }
        long[] seen = STANDING_SINCE.get(mob);
        long here = mob.blockPosition().asLong();
        // Moving to another block restarts the count at zero.
        if (seen == null || seen[1] != here) {
            STANDING_SINCE.put(mob, new long[] {now, here});
            return 0;
        }
        return now - seen[0];
    }

    /** Avaliador de nós que bloqueia torretas e evita colegas parados e perigos de esporos. */
    private static final class TurretAwareNodes extends WalkNodeEvaluator
    {
        private List<AABB> turrets = List.of();
        private List<AABB> standing = List.of();
        private SporeCompat.Hazards spore;
        private final Long2FloatOpenHashMap sporeCosts = new Long2FloatOpenHashMap();

        @Override
        public void prepare(PathNavigationRegion region, Mob mob)
        {
            super.prepare(region, mob);
            spore = SporeCompat.hazardsFor(mob);
            sporeCosts.clear();
            // Turret boxes within 128 blocks are fixed for the whole search.
            turrets = mob.level().getEntitiesOfClass(
                    CoreTurretEntity.class, mob.getBoundingBox().inflate(128),
                    LivingEntity::isAlive).stream().map(Entity::getBoundingBox).toList();
            long now = mob.level().getGameTime();
            // Only colleagues standing in one block for 100 ticks or more become obstacles.
            standing = mob.level().getEntitiesOfClass(Mob.class,
                    mob.getBoundingBox().inflate(32),
                    other -> other != mob && other.isAlive()
                            && other instanceof CoreLinked
                            && !(other instanceof CoreTurretEntity)
                            && standingFor(other, now) >= SETTLED_TICKS).stream()
                    .map(Entity::getBoundingBox).toList();
        }

        @Override
        public void done()
        {
            turrets = List.of();
            standing = List.of();
            spore = null;
            sporeCosts.clear();
            super.done();
        }

        @Override
        public int getNeighbors(Node[] neighbors, Node current)
        {
            int count = super.getNeighbors(neighbors, current);
            int safe = 0;
            int drop = mayDrop(current);
            for (int index = 0; index < count; index++) {
                Node next = neighbors[index];
                boolean diagonal = next.x != current.x && next.z != current.z;
                // Sem quedas maiores do que o permitido e sem diagonais com mudança de altura.
                if (current.y - next.y > drop || diagonal && next.y != current.y) {
                    continue;
                }
                if (standsIn(next)) {
                    // Raises, never lowers, the malus to at least 6.
                    next.costMalus = Math.max(next.costMalus, 6);
                }
                if (spore != null) {
                    // Uses the cost stored by getPathTypeOfMob; a missing key gives 0.
                    next.costMalus = Math.max(next.costMalus,
                            sporeCosts.get(BlockPos.asLong(next.x, next.y, next.z)));
                }
                neighbors[safe++] = next;
            }
            return safe;
        }

        private int mayDrop(Node current)
        {
            if (currentContext == null) {
                return 1;
            }
            BlockPos under = new BlockPos(current.x, current.y - 1, current.z);
            return currentContext.getBlockState(under).is(ModBlocks.CORE_SHELL)
                    ? Math.max(1, ColonyConfig.get(ColonyConfig.DOME_DROP_BLOCKS)) : 1;
        }

        @Override
        protected boolean isDiagonalValid(Node current, Node sideA, Node sideB)
        {
            // A diagonal needs both side nodes at the current height and free of settled
            // colleagues.
            return sideA != null && sideB != null && current.y == sideA.y
                    && current.y == sideB.y && !occupied(sideA) && !occupied(sideB)
                    && super.isDiagonalValid(current, sideA, sideB);
        }

        private boolean standsIn(Node node)
        {
            for (AABB body : standing) {
                double x = (body.minX + body.maxX) / 2;
                double z = (body.minZ + body.maxZ) / 2;
                // Matches a colleague whose centre column is the node and whose body overlaps its
                // height.
                if (Math.floor(x) == node.x && Math.floor(z) == node.z
                        && body.minY < node.y + 1 && body.maxY > node.y) {
                    return true;
                }
            }
            return false;
        }

        private boolean occupied(Node node)
        {
            for (AABB body : standing) {
                // Any overlap with the cell, inset by 0.05, counts.
                if (body.minX < node.x + 0.95 && body.maxX > node.x + 0.05
                        && body.minZ < node.z + 0.95 && body.maxZ > node.z + 0.05
                        && body.minY < node.y + 1 && body.maxY > node.y) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public PathType getPathTypeOfMob(PathfindingContext context, int x, int y, int z,
                                         Mob mob)
        {
            CollisionGetter getter = context.level();
            // The mob's box is placed at the node's bottom centre.
            AABB bounds = mob.getBoundingBox().move(new Vec3(x + 0.5, y, z + 0.5).subtract(mob.position()));
            if (turrets.stream().anyMatch(bounds::intersects)) {
                return PathType.BLOCKED;
            }
            PathType type = super.getPathTypeOfMob(context, x, y, z, mob);
            BlockPos below = new BlockPos(x, y - 1, z);
            // A walkable type with no collision underneath is downgraded to OPEN.
            if (type == PathType.WALKABLE
                    && ((BlockGetter) getter).getBlockState(below).getCollisionShape(
                            (BlockGetter) getter, below, CollisionContext.of(mob)).isEmpty()) {
                type = PathType.OPEN;
            }
            if (spore != null && type != PathType.BLOCKED) {
                float cost = spore.bodyCost((BlockGetter) getter, x, y, z, entityWidth,
                        entityHeight, entityDepth, true);
                // A negative spore cost makes the node damaging; a positive one becomes a malus in
                // getNeighbors.
                if (cost < 0) {
                    return PathType.DAMAGE_OTHER;
                }
                if (cost > 0) {
                    sporeCosts.put(BlockPos.asLong(x, y, z), cost);
                }
            }
            return type;
        }
    }
}
