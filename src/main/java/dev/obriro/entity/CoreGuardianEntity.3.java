package dev.obriro.entity;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyCarcasses;
import dev.obriro.colony.ColonyCarry;
import dev.obriro.colony.ColonyThralls;
import dev.obriro.colony.ColonyWithering;
import dev.obriro.colony.CoreLinked;
import dev.obriro.colony.UnitMind;
import dev.obriro.config.ColonyConfig;
import dev.obriro.registry.ModBlocks;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.Tags;

import org.jetbrains.annotations.Nullable;

public final class CoreGuardianEntity extends LivingEntity implements ColonyWithering.Withers {
    public enum State { FEEDING, CHRYSALIS, HOME, POUNCE, DRAG, FIGHT, DOWNED, REVIVING, FORAGE, SPIN, HUNT, DIG }

    private static final EntityDataAccessor<Byte> DATA_LEVEL = SynchedEntityData.defineId(CoreGuardianEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Byte> DATA_WALL = SynchedEntityData.defineId(CoreGuardianEntity.class, EntityDataSerializers.BYTE);

    private BlockPos corePos;

    private int eaten;
    private int targetLevel = 1;

    private int stateTicks;
    private @Nullable BlockPos home;
    private @Nullable LivingEntity target;
    private @Nullable Entity meal;
    private int healLeft;
    private boolean heldForShowcase;
    private @Nullable Direction wall;

    // Sideways leg taken to walk along a wall it has bumped into.
    private @Nullable Direction skirtWay;
    private int skirtTurn;   // +1 clockwise, -1 counter-clockwise; kept until skirtHeldUntil has passed
    private int skirtTicks;
    private int skirtHeldUntil;   // tick before which skirtTurn is not picked again
    private @Nullable Direction emergeFace;
    private long nextHomeLook;

    private int feedTicksForTests = -1;   // overrides feedTicks() when not negative

    @Override
    protected float tickHeadTurn(float yRot, float animStep) {
        // On a wall the client keeps the body aligned with its yaw instead of turning the head.
        if (level().isClientSide && climbingFace() != null) {
            yBodyRot = getYRot();
            return animStep;
        }
        return super.tickHeadTurn(yRot, animStep);
    }

    private Vec3 skirt(Vec3 aim) {
        // Digging handles the wall itself.
        if (state() == State.DIG) return aim;

        if (horizontalCollision && onGround() && wall == null) {
            Direction face = faceWithin(0.10, true, false);
            // Only a face touching at its feet starts a skirt.
            if (face != null && faceAtFeet(face)) {
                // A turn picked within the last 60 ticks is reused, so repeated bumps keep the
                // same side. Each bump pushes skirtHeldUntil forward again.
                if (tickCount > skirtHeldUntil) {
                    int round = roundSide(face, aim);
                    Direction clockwise = face.getClockWise();
                    if (round != 0) skirtTurn = round;
                    else skirtTurn = clockwise.getStepX() * (aim.x - getX()) + clockwise.getStepZ() * (aim.z - getZ()) >= 0 ? 1 : -1;
                }
                skirtWay = skirtTurn > 0 ? face.getClockWise() : face.getCounterClockWise();
                skirtTicks = 8;
                skirtHeldUntil = tickCount + 60;
            }
        }
        if (skirtTicks > 0 && skirtWay != null) {
            skirtTicks--;
            // Give up the skirt early once the way to the aim is open.
            if (skirtTicks < 6 && openToward(aim)) {
                skirtTicks = 0;
                return aim;
            }
            // Two blocks along the wall.
            return position().add(skirtWay.getStepX() * 2.0, 0, skirtWay.getStepZ() * 2.0);
        }
        return aim;
    }

    private boolean openToward(Vec3 aim) {
        double dx = aim.x - getX(), dz = aim.z - getZ();
        double d = Math.sqrt(dx * dx + dz * dz);
        // Within 0.001 of the aim, the way counts as open.
        if (d < 0.001) return true;
        AABB ahead = getBoundingBox().move(dx / d, 0, dz / d);
        // The box is moved one block toward the aim. A collision there still counts as open if the
        // spot one step height up is free.
        return level().noCollision(this, ahead) || level().noCollision(this, ahead.move(0, maxUpStep(), 0));
    }

    private Vec3 aroundShell(Vec3 to) {
        // Steers around the core when the straight way would pass within 11 blocks of it.
        if (corePos == null || Math.abs(getY() - corePos.getY()) > 11) return to;

        double cx = corePos.getX() + 0.5, cz = corePos.getZ() + 0.5;
        double px = getX() - cx, pz = getZ() - cz;
        double tx = to.x - cx, tz = to.z - cz;
        double r = Math.sqrt(px * px + pz * pz);
        // Already near the core, or the target is: go straight there.
        if (r < 11 || tx * tx + tz * tz < 121) return to;
        // Closest point of the straight segment to the core; if it stays outside 11 blocks the way is clear.
        {
            double wx = tx - px, wz = tz - pz;
            double length = wx * wx + wz * wz;
            // t is where the closest point falls along the segment from here to the target,
            // clamped to the segment's ends. A zero-length segment uses its start.
            double t = length < 1e-6 ? 0 : Mth.clamp(-(px * wx + pz * wz) / length, 0, 1);
            double nx = px + wx * t, nz = pz + wz * t;
            if (nx * nx + nz * nz >= 121) return to;
        }

        // A waypoint on a 12-block circle, turned toward the target's side.
        double radius = 12;
        // The turn is the angle from the core at which a line from here touches the 12-block
        // circle, but never less than 0.35 rad. At r = 24 it is acos(12/24) ≈ 1.05 rad, and near r
        // = 12 it falls to the 0.35 floor. The sign of the cross product picks the side of the
        // core the target lies on.
        double turn = Math.max(Math.acos(Math.min(1.0, radius / r)), 0.35);
        double angle = Math.atan2(pz, px) + (px * tz - pz * tx >= 0 ? turn : -turn);
        return new Vec3(cx + Math.cos(angle) * radius, to.y, cz + Math.sin(angle) * radius);
    }

    // The side whose nearest block is closest, or null if nothing is within reach -- ties go to the face it is looking at.
    private @Nullable Direction faceWithin(double reach, boolean shellToo, boolean belowToo) {
        Direction best = null;
        double bestGap = Double.MAX_VALUE, bestAlong = -2;
        double fx = -Mth.sin(getYRot() * Mth.DEG_TO_RAD), fz = Mth.cos(getYRot() * Mth.DEG_TO_RAD);
        for (Direction side : Direction.Plane.HORIZONTAL) {
            double gap = gapTo(side, reach, shellToo, belowToo);   // -1 means nothing there
            if (gap < 0) continue;
            double along = side.getStepX() * fx + side.getStepZ() * fz;
            // A side wins if it is at least 0.01 closer. Within 0.01 the side most in line with
            // the facing vector wins. That vector is (-sin yaw, cos yaw), so each along value lies
            // in -1..1 and the -2 start never wins a tie.
            if (gap < bestGap - 0.01 || (gap < bestGap + 0.01 && along > bestAlong)) {
                best = side;
                bestGap = gap;
                bestAlong = along;
            }
        }
        return best;
    }

    private double gapTo(Direction side, double reach, boolean shellToo, boolean belowToo) {
        AABB box = getBoundingBox();
        // With belowToo the strip reaches one block under the feet.
        double lowY = box.minY + (belowToo ? -1 : 0.001), highY = box.maxY;
        // The 0.001 insets keep blocks flush with the other faces out of the strip. The switch
        // then widens the chosen side by reach.
        double minX = box.minX + 0.001, maxX = box.maxX - 0.001, minZ = box.minZ + 0.001, maxZ = box.maxZ - 0.001;
        switch (side) {
            case EAST -> { minX = box.maxX; maxX = box.maxX + reach; }
            case WEST -> { minX = box.minX - reach; maxX = box.minX; }
            case SOUTH -> { minZ = box.maxZ; maxZ = box.maxZ + reach; }
            default -> { minZ = box.minZ - reach; maxZ = box.minZ; }
        }
        double gap = -1;
        Level level = level();
        BlockPos.MutableBlockPos cell = new BlockPos.MutableBlockPos();
        for (int x = Mth.floor(minX); x <= Mth.floor(maxX); x++)
            for (int z = Mth.floor(minZ); z <= Mth.floor(maxZ); z++)
                for (int y = Mth.floor(lowY); y <= Mth.floor(highY); y++) {
                    cell.set(x, y, z);
                    // Unloaded cells count as empty.
                    if (!level.isLoaded(cell)) continue;
                    BlockState state = level.getBlockState(cell);
                    if (state.isAir()) continue;
                    VoxelShape shape = state.getCollisionShape(level, cell);
                    // With shellToo false, shell blocks are skipped as if open.
                    if (shape.isEmpty() || (!shellToo && shell(cell, state))) continue;
                    for (AABB part : shape.toAabbs()) {
                        AABB at = part.move(x, y, z);
                        if (at.maxY <= lowY || at.minY >= highY || at.maxX <= minX || at.minX >= maxX || at.maxZ <= minZ || at.minZ >= maxZ) continue;
                        double g = switch (side) {
                            case EAST -> at.minX - box.maxX;
                            case WEST -> box.minX - at.maxX;
                            case SOUTH -> at.minZ - box.maxZ;
                            default -> box.minZ - at.maxZ;
                        };
                        // Parts lying more than 0.01 behind the near face, which overlap the body,
                        // are ignored. The gap keeps only the smallest value and never goes below
                        // 0.
                        if (g < -0.01 || (gap >= 0 && g >= gap)) continue;
                        gap = Math.max(0, g);
                    }
                }
        return gap;
    }

    private boolean shell(BlockPos cell, BlockState state) {
        return state.is(ModBlocks.CORE_SHELL) || state.is(ModBlocks.CORE_MESH)
                || state.is(ModBlocks.CORE) || (corePos != null && ColonyCarcasses.insideTheDome(corePos, cell));
    }

    // Package-level access to shell().
    boolean shellAt(BlockPos cell, BlockState state) {
        return shell(cell, state);
    }

    private boolean inShell(AABB box) {
        for (BlockPos cell : BlockPos.betweenClosed(Mth.floor(box.minX), Mth.floor(box.minY), Mth.floor(box.minZ),
                Mth.floor(box.maxX), Mth.floor(box.maxY), Mth.floor(box.maxZ))) {
            BlockState state = level().getBlockState(cell);
            // Only cells whose block has a collision shape count as shell.
            if (!state.getCollisionShape(level(), cell).isEmpty() && shell(cell, state)) return true;
        }
        return false;
    }

    // The horizontal face it is climbing, as synced in DATA_WALL, or null when it is not on a wall.
    @Nullable
    public Direction climbingFace() {
        int value = entityData.get(DATA_WALL);
        // Only 3D data values 2..5, the four horizontal faces, mean a wall. 0, 1 or anything else
        // means none.
        return value >= 2 && value <= 5 ? Direction.from3DDataValue(value) : null;
    }

    public int feedTicks() { return feedTicksForTests >= 0 ? feedTicksForTests : ColonyConfig.ticks(ColonyConfig.GUARDIAN_FEED_SECONDS); }
    public int target() { return targetLevel; }
    /** Meals it accepts while feeding: what the target level needs, capped by maxMobs(). */
    public int goal() { return Math.min(mostFor(targetLevel), Math.max(1, maxMobs())); }

    private void feedStep(ServerLevel level, @Nullable CoreBlockEntity core) {
        if (emergeFace != null) {
            // Not eating while it is still emerging.
            stop();
            return;
        }
        // Being full is checked first, so a Guardian that fills up on its last tick reports what
        // it ate.
        boolean full = eaten >= maxMobs();
        boolean spent = stateTicks >= feedTicks();
        if (full || spent) {
            // Integer division: 30 ticks shows as 1 s.
            toChrysalis(full ? "it ate " + eaten : "its " + feedTicks() / 20 + " s are up");
            return;
        }
        if (core != null && mealsWanted() > 0 && seekMeal(level, core)) return;
        meal = null;
        stop();
    }

    private void toChrysalis(String why) {
        stop();
        resetProgress();
        meal = null;
        int level1 = levelFor(eaten);
        entityData.set(DATA_LEVEL, (byte) level1);
        setState(State.CHRYSALIS);
        playSound(SoundEvents.SLIME_BLOCK_PLACE, 1.5f, 0.4f);
        UnitMind.think(this, "Chrysalis (" + why + "): " + eaten + " eaten, Guardian "
                + roman(level1) + " in " + chrysalisTicks(level1) / 20 + " s", null);
    }

    private void chrysalisStep(@Nullable CoreBlockEntity core) {
        stop();
        // A synced level of 0 still hatches as level one.
        int level = Math.max(1, guardianLevel());
        if (stateTicks < chrysalisTicks(level)) return;
        // Base health and body are set before setHealth so that healing fills the new maximum.
        ColonyConfig.baseHealth(this, maxHealthFor(level));
        GuardianBrute.applyBody(this);
        setHealth(getMaxHealth());
        // The core is told only after the body is final, so it records the hatched level.
        if (core != null) core.phase8Creatures().guardianMade(core, getUUID(), level);
        nextHomeLook = 0;
        setState(State.HOME);
        playSound(SoundEvents.SPIDER_AMBIENT, 1.5f, 0.5f);
        UnitMind.think(this, "Out of its chrysalis: Guardian " + roman(level) + " ("
                + (int) getMaxHealth() + " health)", null);
    }

    /** How many more meals this Guardian could usefully accept. */
    public int mealsWanted() {
        if (!isAlive() || isRemoved() || heldForShowcase) return 0;
        State now = state();
        // While feeding it wants meals up to goal(). Never negative.
        if (now == State.FEEDING) return Math.max(0, goal() - eaten);
        // Outside feeding, only a hurt level-one Guardian at home, foraging or fighting wants one meal.
        return guardianLevel() == 1 && getHealth() < getMaxHealth()
                && (now == State.HOME || now == State.FORAGE || now == State.FIGHT) ? 1 : 0;
    }

    // A mob meal costs mobBiomassTenths() of the core's biomass.
    public static boolean canPayForMob(CoreBlockEntity core) {
        long cost = mobBiomassTenths();
        // A cost of 0 or less makes every mob affordable.
        return cost <= 0 || core.biomass().tenths() >= cost;
    }

    /** Total meals the colony's Guardians still want, capped by how many mobs the biomass can pay for. */
    public static int mobsWanted(ServerLevel level, CoreBlockEntity core) {
        int meals = 0;
        for (var id : core.phase8Creatures().guardians())
            if (level.getEntity(id) instanceof CoreGuardianEntity guardian) meals += guardian.mealsWanted();
        long cost = mobBiomassTenths();
        // Integer division caps meals by how many the biomass can buy. For example, 25 tenths at a
        // cost of 10 allows 2. A cost of 0 or less means no cap.
        if (cost > 0 && meals != 0) meals = (int) Math.min(meals, core.biomass().tenths() / cost);
        return meals;
    }

    /** The hungry Guardian nearest to {@code near}, or null if none wants a meal or the core cannot pay for one. */
    @Nullable
    public static CoreGuardianEntity wantingMob(ServerLevel level, CoreBlockEntity core, Entity near) {
        // Checked once up front. The search itself never weighs cost again.
        if (!canPayForMob(core)) return null;
        CoreGuardianEntity best = null;
        double bestD = Double.MAX_VALUE;
        for (var id : core.phase8Creatures().guardians()) {
            if (!(level.getEntity(id) instanceof CoreGuardianEntity guardian) || guardian.mealsWanted() <= 0) continue;
            double d = guardian.distanceToSqr(near);
            // With a strict <, the first Guardian found wins a tie.
            if (d < bestD) {
                bestD = d;
                best = guardian;
            }
        }
        return best;
    }

    /** Whether a held mob is edible, affordable and within feed range of a hungry Guardian. */
    public static boolean wantsHeldMob(ServerLevel level, CoreBlockEntity core, LivingEntity body) {
        if (!edible(body) || !canPayForMob(core)) return false;
        double range = feedRange();
        for (var id : core.phase8Creatures().guardians())
            if (level.getEntity(id) instanceof CoreGuardianEntity guardian && guardian.mealsWanted() > 0
                    && guardian.distanceToSqr(body) <= range * range) return true;
        return false;
    }

    /** A tree may be eaten only while more than treeFloor() trees are joined. */
    public static boolean canSpareTree(CoreBlockEntity core) {
        return core.carcasses().joinedCount() > treeFloor();
    }
    private static boolean canEatTree(CoreBlockEntity core, InfectedCarcassEntity cocoon) {
        return canSpareTree(core) && core.carcasses().joinedTree(cocoon);
    }

    /** The nearest affordable mob within feed range (held by a vine, tied or captured), else the nearest joined tree that can be spared. */
    @Nullable Entity findMeal(ServerLevel level, CoreBlockEntity core) {
        double range = feedRange();
        if (canPayForMob(core)) {
            LivingEntity best = null;
            // Starting at range squared keeps only meals within feed range. With <=, a later
            // candidate at equal distance wins, so tied or captured mobs beat vine-held ones on
            // ties.
            double bestD = range * range;
            for (var id : core.phase8Creatures().vines()) {
                if (!(level.getEntity(id) instanceof CoreVineEntity vine) || vine.held() == null || !edible(vine.held())) continue;
                double d = distanceToSqr(vine.held());
                if (d <= bestD) { bestD = d; best = vine.held(); }
            }
            // The search box reaches 8 blocks up and down, but close() still needs the meal within
            // 3 blocks vertically.
            for (Mob mob : level.getEntitiesOfClass(Mob.class, getBoundingBox().inflate(range, 8, range),
                    body -> (ColonyCarry.isTied(body) || ColonyCarry.captured(body)) && edible(body))) {
                double d = distanceToSqr(mob);
                if (d <= bestD) { bestD = d; best = mob; }
            }
            if (best != null) return best;
        }
        // Trees are considered only when no affordable mob was found.
        return canSpareTree(core) ? core.carcasses().nearestJoinedTree(level, position(), range) : null;
    }

    private static boolean stillMeal(ServerLevel level, CoreBlockEntity core, Entity food) {
        if (!food.isAlive() || food.isRemoved() || food.level() != level) return false;
        if (food instanceof InfectedCarcassEntity cocoon) return canEatTree(core, cocoon);
        return food instanceof LivingEntity body && edible(body) && canPayForMob(core);
    }

    private boolean seekMeal(ServerLevel level, CoreBlockEntity core) {
        // Drop a meal that is no longer valid, and look again every 10 ticks.
        if (meal != null && !stillMeal(level, core, meal)) meal = null;
        // Rescanning every 10 ticks may switch to a nearer meal. Progress is reset only when the
        // meal actually changes.
        if (meal == null || stateTicks % 10 == 0) {
            Entity found = findMeal(level, core);
            if (found != meal) resetProgress();
            meal = found;
        }
        if (meal == null) { stop(); return false; }
        if (close(meal, 1.5)) {
            // The field is cleared before eating because eat may discard the entity.
            Entity food = meal;
            meal = null;
            stop();
            resetProgress();
            eat(level, core, food);
            return true;
        }
        goTo(meal.position(), 1.2);
        return true;
    }

    /** Eats a tree, or a mob paid for with biomass. While feeding the meal counts toward growth; otherwise it heals to full. */
    private boolean eat(ServerLevel level, CoreBlockEntity core, Entity food) {
        // Mid-body height for the particles.
        Vec3 at = food.position().add(0, food.getBbHeight() * 0.5, 0);
        String what;
        if (food instanceof InfectedCarcassEntity cocoon) {
            if (!canEatTree(core, cocoon) || !core.carcasses().eatenByGuardian(core, level, cocoon)) return false;
            what = "an Ascended Tree";
        } else if (food instanceof Mob mob && edible(mob)) {
            long cost = mobBiomassTenths();
            // Biomass is spent only for a positive cost. If paying fails, nothing is eaten.
            if (cost > 0 && !core.spendBiomass(cost)) return false;
            // Vines holding the mob let go before it is removed.
            for (var id : core.phase8Creatures().vines())
                if (level.getEntity(id) instanceof CoreVineEntity vine && vine.held() == mob) vine.letGo("a Guardian took it to eat");
            // The mob is detached from mounts and riders before discard so they are not left
            // attached to a removed entity.
            mob.stopRiding();
            mob.ejectPassengers();
            what = mob.getName().getString();
            mob.discard();
        } else return false;

        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.NETHER_WART_BLOCK.defaultBlockState()), at.x, at.y, at.z, 32, 0.4, 0.5, 0.4, 0.1);
        playSound(SoundEvents.GENERIC_EAT, 1.3f, 0.45f);
        // Only meals eaten while feeding count toward the level. At any other time a meal heals to
        // full and clears pending healing.
        if (state() == State.FEEDING) {
            eaten++;
            UnitMind.think(this, "Ate " + what + " (" + eaten + " of " + goal() + ")", BlockPos.containing(at));
        } else {
            healLeft = 0;
            setHealth(getMaxHealth());
            UnitMind.think(this, "Ate " + what + ": healed to full (" + (int) getMaxHealth() + ")", BlockPos.containing(at));
        }
        return true;
    }

    /** Hands a mob straight to this Guardian if it wants a meal and the mob is edible. */
    public boolean offer(ServerLevel level, Mob mob) {
        if (mealsWanted() == 0 || !edible(mob)) return false;
        var core = (CoreBlockEntity) obriRo$getCore(level).orElse(null); return core != null && eat(level, core, mob);
    }

    private void forageStep(ServerLevel level, @Nullable CoreBlockEntity core) {
        if (core != null && mealsWanted() > 0 && seekMeal(level, core)) return;
        UnitMind.think(this, mealsWanted() == 0 ? "Healed: home" : "Nothing its colony holds for it to eat: home, still hurt", home);
        meal = null;
        resetProgress();
        setState(State.HOME);
    }

    // Touching within reach horizontally, and no more than 3 blocks apart vertically.
    private boolean close(Entity body, double reach) {
        double dx = body.getX() - getX(), dz = body.getZ() - getZ();
        // The reach is measured from edge to edge. Two 1-wide bodies with reach 1.5 touch within
        // 2.5 blocks of their centres.
        double touch = getBbWidth() * 0.5 + body.getBbWidth() * 0.5 + reach;
        return dx * dx + dz * dz <= touch * touch && Math.abs(body.getY() - getY()) <= 3;
    }

    /** Any living mob except colony-linked ones, bosses, pets, thralls and pinned mobs. */
    public static boolean edible(LivingEntity body) {
        return body instanceof Mob && body.isAlive() && !body.isRemoved()
                && !(body instanceof CoreLinked)
                && !body.getType().is(Tags.EntityTypes.BOSSES)
                && !ColonyThralls.pet(body) && !ColonyThralls.is(body)
                && !PINNED.containsKey(body);
    }

    private static final Map<LivingEntity, CoreGuardianEntity> PINNED;

}
