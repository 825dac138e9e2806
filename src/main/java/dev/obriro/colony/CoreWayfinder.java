/*
 * Lets colony workers dig, bridge, pillar and stair their own way to a goal, and later take their
 * pillars back down. Each worker gets a State in a weak map: tick creates it, gathers filler from
 * storage or nearby ground, plans, and then carries out one Step at a time. Planning tries a
 * straight two-wide tunnel first, then a bounded A* over moves priced by digging and placing, and
 * falls back to a walk-only search that neither digs nor builds. The static site fields and the
 * occupied set are written by tick and plan and read by placeable, diggable and supportCost, so
 * those helpers see whichever core was served last. A failure starts a per-worker cooldown before
 * a new plan is made.
 */
package dev.obriro.colony;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class CoreWayfinder {

  /**
   * Extra search cost of a move that needs a filler block placed under it; it is priced as eight
   * plain walk steps.
   */
  private static final double PLACE_COST = 8.0;
  /**
   * Divisor that turns a block's break ticks into walk-step units in bodyCost; see the worked
   * example there.
   */
  private static final double WALK_TICKS = 4.63284688441047;
  /**
   * Heuristic weight for tunnels that start buried or head to deep ore. Other tunnels use 6 and
   * plain walks use 1, so a higher weight pulls the search harder toward the goal.
   */
  private static final double TUNNEL_WEIGHT = 14.0;

  /**
   * Horizontal reach of the building search from its start cell, in blocks; moves beyond it are
   * not expanded.
   */
  private static final int RADIUS = 56;
  private static final int BUDGET = 5000;

  /**
   * Narrow building plans are redone after this many ticks, so the route follows blocks that
   * changed since it was planned.
   */
  private static final int REPLAN_TICKS = 60;

  /**
   * Time limit for a whole attempt, tripled for mining and tunnels; a quarter of it (600 ticks)
   * without progress also ends the attempt.
   */
  private static final int GIVE_UP_TICKS = 2400;
  private static final int SITE_RADIUS = 11;

  /**
   * Upper bound on the extra cost that digging the second tunnel column can add to one search
   * move.
   */
  private static final double SECOND_COLUMN_CAP = 20.0;
  /**
   * Counts of wide plans that came from straightTunnel and of those that fell back to the A*
   * search; tunnelPlans reports them.
   */
  private static final java.util.concurrent.atomic.AtomicInteger STRAIGHT_PLANS =
      new java.util.concurrent.atomic.AtomicInteger();
  private static final java.util.concurrent.atomic.AtomicInteger SEARCHED_PLANS =
      new java.util.concurrent.atomic.AtomicInteger();

  /**
   * Builds a status line from the two counters and each straight-plan failure reason, sorted by
   * text, e.g. "3 straight, 5 searched [on the surface 2, too long 1]".
   */
  public static String tunnelPlans() {
    var reasons = new ArrayList<String>();
    STRAIGHT_FAILS.forEach((why, count) -> reasons.add(why + " " + count.get()));
    reasons.sort(String::compareTo);
    return STRAIGHT_PLANS + " straight, " + SEARCHED_PLANS + " searched"
        + (reasons.isEmpty() ? "" : " " + reasons);
  }
  /**
   * Failure reasons of straightTunnel with their counts, filled by notStraight.
   */
  private static final Map<String, java.util.concurrent.atomic.AtomicInteger> STRAIGHT_FAILS =
      new java.util.concurrent.ConcurrentHashMap<>();

  /**
   * Gates sit this far from the core seat along each horizontal axis; at 81 squared they lie just
   * outside the protected zone, whose squared limit is 72.
   */
  private static final int PROTECTED_RADIUS = 9;
  private static final int PROTECTED_SQR = 72;

  /**
   * Minimum gap between two plans made for workers of the same core, so several workers do not run
   * large searches on the same tick.
   */
  private static final int PLAN_SPACING_TICKS = 10;

  /**
   * Counts the reason and returns null, so straightTunnel can report a failed straight plan in a
   * single return.
   */
  private static @Nullable java.util.List<Step> notStraight(String why) {
    STRAIGHT_FAILS.computeIfAbsent(why, f -> new java.util.concurrent.atomic.AtomicInteger())
        .incrementAndGet();
    return null;
  }
  /**
   * Last tick on which any worker of a core planned, keyed by the core's seat.
   */
  private static final Map<BlockPos, Long> LAST_PLAN = new java.util.HashMap<>();

  /**
   * Block items placed as bridges, stairs and pillars; logs are added only as a last resort in
   * fillerSlot and fillerCount.
   */
  static final Set<Item> FILLER = Set.of(
      Items.DIRT, Items.COARSE_DIRT, Items.COBBLESTONE, Items.COBBLED_DEEPSLATE, Items.ANDESITE,
      Items.DIORITE, Items.GRANITE, Items.TUFF, Items.NETHERRACK, Items.STONE, Items.ROOTED_DIRT,
      Items.SANDSTONE, Items.RED_SANDSTONE);

  /**
   * Bounds of the walk-only search: wider and with more nodes than the building search, but
   * limited to 24 blocks up or down.
   */
  private static final int LONG_WAY_RADIUS = 96;
  private static final int LONG_WAY_BUDGET = 8000;
  private static final int LONG_WAY_VERTICAL = 24;

  /**
   * Move types: WALK stays level, STEP_UP climbs one block, DROP goes down, PILLAR rises in place
   * by placing a block under itself.
   */
  private enum Kind {
    WALK, STEP_UP, DROP, PILLAR
  }

  /**
   * One leg of a plan: from and foot are foot cells; side, when set, points at the second column
   * that a two-wide tunnel digs beside the body.
   */
  private record Step(BlockPos from, BlockPos foot, Kind kind, @Nullable Direction side) {
    Step(BlockPos from, BlockPos foot, Kind kind) {
      this(from, foot, kind, null);
    }

  }

  /**
   * Per-worker plan and progress; tick owns it and finish, fail or stop remove it.
   */
  private static final class State {
    BlockPos goal;
    /**
     * Set when viaGate swapped the goal for a gate; arrival then means standing level beside the
     * gate.
     */
    boolean gate;
    /**
     * The goal is a solid block to be mined, so arrival means standing beside it, not on it.
     */
    boolean mining;
    boolean tunnel;
    /**
     * Two-wide tunnelling: the plan digs a side column beside the body and tries straightTunnel
     * first.
     */
    boolean wide;
    boolean forDescend;
    int startY;
    List<Step> steps = List.of();
    int index;
    long plannedAt;
    long startedAt;
    /**
     * Tick before which tick does nothing, letting a dig, jump or placement settle.
     */
    long busyUntil;
    long lastProgressAt;
    /**
     * Set once the worker has jumped to pillar up and cleared when it lands or reaches the next
     * step; it suppresses replanning and off-step checks mid-air.
     */
    boolean pillarJumped;
    String doing = "";
    /**
     * Filler the worker tries to carry before building: placements plus a margin of four, capped
     * at STOCK_CAP.
     */
    int stock;
    /**
     * Filler that must be held before tick stops digging for any source it can find; between need
     * and stock only second-column cells are dug.
     */
    int need;
    Kind kindPlacing = Kind.WALK;
    /**
     * Storage had nothing usable this plan, so tick goes straight to digging.
     */
    boolean noStored;
    /**
     * Set while fetching from storage; once that ends the plan is dropped so it is remade from
     * wherever the worker now stands.
     */
    boolean toStore;
    /**
     * The goal is a ledge back onto the way the worker fell from, chosen by backToItsWay.
     */
    boolean backToWay;
    /**
     * The current steps come from the walk-only search, so perform must not dig or place.
     */
    boolean longWay;
  }

  public static boolean longWayNow(LivingEntity unit) {
    var s = STATES.get(unit);
    return s != null && s.longWay;
  }

  public static String wayThought(LivingEntity unit, BlockPos goal) {
    return longWayNow(unit)
        ? "Taking the long way round to " + goal.toShortString() + " (a walk, nothing built)"
        : "Building its own way to " + goal.toShortString() + " (dig, bridge, stairs)";
  }

  public static boolean backToItsWayNow(LivingEntity unit) {
    var s = STATES.get(unit);
    return s != null && s.backToWay;
  }

  /**
   * Offers a way back up only when the fall is at least 100 ticks old and ordinary navigation has
   * stopped.
   */
  public static @Nullable BlockPos holed(Mob unit) {
    var fall = CoreGroundNavigation.fallenOffItsWay(unit);
    if (fall != null
        && unit.level().getGameTime() - fall.at() >= 100L
        && unit.getNavigation().isDone()) {
      return stuckBackToItsWay(unit);
    }
    return null;
  }

  /**
   * Returns a ledge to build back to only if the unit has not worked for 100 ticks and plain
   * navigation cannot reach that ledge.
   */
  static @Nullable BlockPos stuckBackToItsWay(LivingEntity unit) {
    if (unit instanceof Mob mob
        && UnitMind.sinceWorked(mob) >= 100L) {
      var back = backToItsWay(mob);
      return back != null && !routeOut(mob, back) ? back : null;
    }
    return null;
  }

  /**
   * Cached result of a navigation check: target, tick and whether a full path was found.
   */
  private record RouteOut(BlockPos to, long at, boolean found) {}
  private static final Map<LivingEntity, RouteOut> ROUTES_OUT = new WeakHashMap<>();

  private static final int BACK_TO_WAY_REACH = 12;

  /**
   * Reuses a path check for the same target within 20 ticks, so callers that ask every tick do not
   * rebuild a path each time.
   */
  private static boolean routeOut(Mob mob, BlockPos to) {
    long now = mob.level().getGameTime();
    var last = ROUTES_OUT.get(mob);
    if (last != null && last.to().equals(to) && now - last.at() < 20L) {
      return last.found();
    }
    var path = mob.getNavigation().createPath(to, 0);
    boolean found = path != null && path.canReach();
    ROUTES_OUT.put(mob, new RouteOut(to.immutable(), now, found));
    return found;
  }

  /**
   * Looks through the cells of the way the unit fell from, plus its ledge, for loaded cells above
   * the unit's feet where it can stand. It keeps the nearest one below a squared distance of 145,
   * so about twelve blocks at most.
   */
  static @Nullable BlockPos backToItsWay(LivingEntity unit) {
    if (!(unit instanceof Mob mob)) {
      return null;
    }
    var fall = CoreGroundNavigation.fallenOffItsWay(mob);
    if (fall == null) {
      return null;
    }
    BlockPos feet = CoreMovement.feet(mob);
    BlockPos best = null;
    double nearest = 145.0;
    var cells = new ArrayList<>(fall.way());
    cells.add(fall.ledge());
    for (BlockPos cell : cells) {
      if (cell.getY() <= feet.getY()
          || !mob.level().hasChunkAt(cell)
          || !CoreMovement.canStandForWork(mob, cell)) {
        continue;
      }
      double distance = cell.distSqr(feet);
      if (distance < nearest) {
        nearest = distance;
        best = cell;
      }
    }
    return best;
  }

  /**
   * Active wayfinding per worker; weak keys let the entry go with the entity.
   */
  private static final Map<LivingEntity, State> STATES = new WeakHashMap<>();
  /**
   * Blocks this worker placed, oldest first, capped at 64 in place; filler and side digging skip
   * them so the worker does not undo its own work.
   */
  private static final Map<LivingEntity, LinkedHashSet<BlockPos>> PLACED = new WeakHashMap<>();
  /**
   * Most filler a plan asks the worker to carry before it starts.
   */
  private static final int STOCK_CAP = 16;

  private record Failure(BlockPos goal, long at) {
  }

  /**
   * Last failed goal per worker; tick and descend refuse a new state for COOLDOWN_TICKS after it.
   */
  private static final Map<LivingEntity, Failure> FAILURES = new WeakHashMap<>();
  private static final int COOLDOWN_TICKS = 400;
  /**
   * Site values refreshed by tick and read by placeable and diggable to keep the core's protected
   * zone intact.
   */
  private static BlockPos siteCenter;
  private static @Nullable dev.obriro.block.entity.CoreBlockEntity siteCore;
  private static boolean siteProtected = true;
  /**
   * Cells filled by other living bodies; plan sets it only around its searches and clears it
   * afterwards, so supportCost will not plan a block into them.
   */
  private static Set<BlockPos> occupied = Set.of();
  /**
   * Set by tick while mining before the initial shell is done; diggable then refuses blocks below
   * seat level within twelve blocks of the seat.
   */
  private static boolean mineOutOfSite;

  private CoreWayfinder() {
  }

  public static boolean engaged(LivingEntity unit) {
    return STATES.containsKey(unit);
  }

  public static @Nullable String doing(LivingEntity unit) {
    State state = STATES.get(unit);
    return state == null ? null : state.doing;
  }

  public static void stop(LivingEntity unit) {
    STATES.remove(unit);
  }

  /**
   * Tells whether pos is the floor under a remaining step, counting the step just passed, so a
   * caller can keep that block.
   */
  public static boolean routesOver(LivingEntity unit, BlockPos pos) {
    var state = STATES.get(unit);
    if (state == null) return false;
    for (int i = Math.max(0, state.index - 1); i < state.steps.size(); i++) {
      if (state.steps.get(i).foot().below().equals(pos)) return true;
    }
    return false;
  }

  /**
   * Block under removal, the tick this removal began and the last tick it was worked; a gap over
   * 40 ticks counts as a fresh start.
   */
  private record TakeDown(BlockPos block, long since, long touched) {}

  private static final Map<net.minecraft.world.entity.Mob, TakeDown> TAKING_DOWN =
      new WeakHashMap<>();

  /**
   * Tick until which takeDownOwnFooting does nothing for a worker after giving up or failing to
   * step off.
   */
  private static final Map<net.minecraft.world.entity.Mob, Long> TAKE_DOWN_PAUSED =
      new WeakHashMap<>();
  /**
   * Time allowed on one pillar block; giving up pauses take-downs for twice this long.
   */
  private static final long TAKE_DOWN_TICKS = 600L;

  /**
   * Spot beside the pillar the worker is walking to, and the tick the attempt expires.
   */
  private record StepOff(BlockPos spot, long until) {}
  private static final Map<net.minecraft.world.entity.Mob, StepOff> STEPPING_OFF =
      new WeakHashMap<>();
  private static final int WAY_HOME_BUDGET = 2500;

  private static final int WAY_HOME_RADIUS = 48;
  private static final int HOME_REACH = 3;
  /**
   * Ticks spent stuck, or held up near one place, before traffic stops deferring a worker.
   */
  static final long HELD_TICKS = 1200L;
  static final double HELD_REACH = 4.0;

  /**
   * Answers whether a walker could get home from feet if the cells in gone were removed: walkBody
   * treats them as air and floorOf refuses them as floors. Reaching the core, reaching 47 blocks
   * out, or using up the whole budget counts as yes, since a search that ran out cannot show there
   * is no way. The heuristic is 1.5 times the smaller of the distance home and the distance to
   * that edge.
   */
  static boolean wayHome(net.minecraft.world.entity.Mob unit,
      dev.obriro.block.entity.CoreBlockEntity core, BlockPos feet, Set<BlockPos> gone) {
    if (!(unit.level() instanceof ServerLevel level)) {
      return true;
    }
    BlockPos home = core.seat();
    BlockPos from = feet.immutable();
    var result = dev.obriro.thirdparty.baritone.BoundedAStarSearch.search(
        from,
        pos -> atHome(pos, home) || horizontal(pos, from) >= WAY_HOME_RADIUS - 1,
        pos -> 1.5 * Math.min(Math.sqrt(pos.distSqr(home)),
            Math.max(0.0, WAY_HOME_RADIUS - horizontal(pos, from))),
        cell -> walkMoves(unit, level, from, cell, WAY_HOME_RADIUS, 24, gone),
        WAY_HOME_BUDGET);
    return result.reachedGoal() || result.expandedNodes() >= WAY_HOME_BUDGET;
  }

  /**
   * Within three blocks horizontally and two vertically: offsets (2, 2) give 8 and count as home,
   * (3, 1) give 10 and do not.
   */
  private static boolean atHome(BlockPos pos, BlockPos core) {
    int dx = pos.getX() - core.getX();
    int dz = pos.getZ() - core.getZ();
    return dx * dx + dz * dz <= HOME_REACH * HOME_REACH
        && Math.abs(pos.getY() - core.getY()) <= 2;
  }

  /**
   * Collects the worker's own pillar from top downwards, at most 32 blocks, stopping at the first
   * block that it did not build as reach filler, that is not standing, that lacks a sturdy block
   * below, or that holds back fluid.
   */
  private static java.util.List<BlockPos> ownColumn(ServerLevel level,
      dev.obriro.colony.ColonyTemporaryWays ways, net.minecraft.world.entity.Mob unit,
      BlockPos top) {
    var column = new ArrayList<BlockPos>();
    BlockPos block = top.immutable();
    while (column.size() < 32
        && ways.builtBy(block, unit) && ways.reach(block) && ways.filler(block)
        && ways.standing(level, block)
        && sturdy(level, block.below()) && !CoreMovement.holdsBackFluid(level, block)) {
      column.add(block);
      block = block.below();
    }
    return column;
  }

  /**
   * Looks for a standing spot within two blocks across and one up or down, not over the pillar
   * column, and tries the eight nearest. A spot is taken only if home stays reachable without the
   * column and navigation finds a full path; the worker then has 200 ticks to walk there. With no
   * such spot, take-downs pause for 1200 ticks.
   */
  private static boolean stepOff(net.minecraft.world.entity.Mob unit,
      dev.obriro.block.entity.CoreBlockEntity core, java.util.List<BlockPos> column,
      long now) {
    BlockPos feet = unit.blockPosition();
    var gone = new HashSet<>(column);
    var spots = new ArrayList<BlockPos>();
    for (BlockPos spot : BlockPos.betweenClosed(feet.offset(-2, -1, -2), feet.offset(2, 1, 2))) {
      if (spot.getX() == feet.getX() && spot.getZ() == feet.getZ()) {
        continue;
      }
      if (gone.contains(spot.below())) {
        continue;
      }

      if (!CoreMovement.canStandForWork(unit, spot)) {
        continue;
      }
      spots.add(spot.immutable());
    }
    spots.sort(java.util.Comparator.comparingDouble(s -> s.distSqr(feet)));
    for (int i = 0; i < Math.min(8, spots.size()); i++) {
      BlockPos spot = spots.get(i);
      if (!wayHome(unit, core, spot, gone)) {
        continue;
      }
      var path = unit.getNavigation().createPath(spot, 0);
      if (path != null && path.canReach()) {
        STEPPING_OFF.put(unit, new StepOff(spot, now + 200L));
        unit.getNavigation().moveTo(path, 1.0);
        UnitMind.think(unit,
            "Stepping off its pillar: taken down from on top it would leave it "
                + "stuck below (it comes down from beside it)", spot);
        return true;
      }
    }

    TAKE_DOWN_PAUSED.put(unit, now + TAKE_DOWN_TICKS * 2);
    UnitMind.failed(unit, "Its pillar at " + column.get(0).toShortString()
        + " stays for now: taken down, it would leave it no way home");
    return false;
  }

  /**
   * Called repeatedly to dig out the filler block under the worker once its job there is done, one
   * block per completed break and then the one below. Returns true while it is busy with this,
   * false when it declines or gives up.
   */
  public static <T extends net.minecraft.world.entity.Mob & dev.obriro.colony.CoreLaborer>
      boolean takeDownOwnFooting(T unit, dev.obriro.block.entity.CoreBlockEntity core) {
    if (!(unit.level() instanceof ServerLevel level)) {
      return false;
    }
    // Only when calm, standing on ground and dry; a fight or a fall would make digging the floor
    // unsafe.
    if (unit.getTarget() != null || !unit.onGround() || unit.isInWater()) {
      return false;
    }
    long now = level.getGameTime();
    Long paused = TAKE_DOWN_PAUSED.get(unit);
    if (paused != null && now < paused) {
      return false;
    }
    BlockPos feet = unit.blockPosition();
    BlockPos under = feet.below();
    var ways = core.temporaryWays();
    // The block underfoot must be reach filler this worker placed and still standing; otherwise
    // any take-down or step-off in progress is dropped.
    if (!ways.builtBy(under, unit) || !ways.reach(under) || !ways.filler(under)
        || !ways.standing(level, under)) {
      TAKING_DOWN.remove(unit);
      STEPPING_OFF.remove(unit);
      return false;
    }

    // While stepping off, keep walking to the spot until the window ends; on expiry give up and
    // pause take-downs.
    var off = STEPPING_OFF.get(unit);
    if (off != null) {
      if (now <= off.until()) {
        if (unit.getNavigation().isDone()) {
          var toSpot = unit.getNavigation().createPath(off.spot(), 0);
          if (toSpot != null) {
            unit.getNavigation().moveTo(toSpot, 1.0);
          }
        }
        return true;
      }
      STEPPING_OFF.remove(unit);
      TAKE_DOWN_PAUSED.put(unit, now + TAKE_DOWN_TICKS * 2);
      return false;
    }
    // Needs a sturdy block below so the worker lands on something, and leaves blocks that hold
    // back fluid.
    if (!sturdy(level, under.below()) || CoreMovement.holdsBackFluid(level, under)) {
      TAKING_DOWN.remove(unit);
      return false;
    }
    // wanted is the goal the pillar was built for; next is what the unit's mind wants to do now.
    BlockPos wanted = ways.goal(under);
    var state = STATES.get(unit);
    var mind = UnitMind.peek(unit);
    BlockPos next = mind == null ? null : mind.goal();
    var doing = TAKING_DOWN.get(unit);
    // A recent removal in the same column means the worker is working down its own pillar, so the
    // checks below run only for the first block.
    boolean goingOn = doing != null && now - doing.touched() <= 40L
        && doing.block().getX() == under.getX() && doing.block().getZ() == under.getZ();
    if (!goingOn) {

      // The unit may leave early only if its mind is stuck with a next goal and the work it built
      // for is out of reach; the floorMod test lets this happen on one tick in 20, offset per
      // unit.
      boolean leaving = mind != null && next != null && mind.stuck(now)
          && Math.floorMod(now + unit.getId(), 20L) == 0L
          && (wanted == null || !workInReach(unit, level, wanted));

      // While the block it built for is still solid the work is unfinished, so the pillar stays.
      if (!leaving && wanted != null && !passable(level, wanted)) {
        return false;
      }
      // A current wayfinding goal above the feet that is still solid needs this pillar to reach
      // it.
      if (state != null && state.goal.getY() > feet.getY()
          && !passable(level, state.goal)) {
        return false;
      }

      // Logs or sensed resources left around the wanted goal keep the pillar for further work.
      if (!leaving && wanted != null && workLeftNear(level, wanted)) {
        return false;
      }

      // Keep the pillar while the next goal is open, more than one block above the feet, reachable
      // from here, or at most four blocks away horizontally, since it may still serve.
      if (next != null && (passable(level, next)
          || next.getY() > feet.getY() + 1
          || CoreHarvestReach.canReach(unit, next)
          || Math.max(Math.abs(next.getX() - feet.getX()),
             Math.abs(next.getZ() - feet.getZ())) <= 4)) {
        return false;
      }
      // Check from the bottom of the column, with the column removed, that a way home remains;
      // otherwise step off and take it down from beside.
      var column = ownColumn(level, ways, unit, under);
      if (!wayHome(unit, core, column.get(column.size() - 1), new HashSet<>(column))) {
        return stepOff(unit, core, column, now);
      }
    }
    // Never dig out a block that another living body stands in or on.
    if (!level.getEntitiesOfClass(LivingEntity.class,
        new net.minecraft.world.phys.AABB(under).expandTowards(0, 1, 0),
        e -> e != unit && e.isAlive()).isEmpty()) {
      return false;
    }
    // A new block restarts the time limit; touched is refreshed on every call.
    if (doing == null || !doing.block().equals(under)) {
      doing = new TakeDown(under.immutable(), now, now);
    }
    TAKING_DOWN.put(unit, doing = new TakeDown(doing.block(), doing.since(), now));
    if (now - doing.since() > TAKE_DOWN_TICKS) {
      TAKING_DOWN.remove(unit);
      TAKE_DOWN_PAUSED.put(unit, now + TAKE_DOWN_TICKS * 2);
      UnitMind.failed(unit, "Could not take down its own pillar at "
          + under.toShortString() + "; the cleanup will");
      return false;
    }
    // The pillar the plan relies on is going away, so any wayfinding state is dropped first.
    if (state != null) {
      STATES.remove(unit);
    }
    unit.getNavigation().stop();
    UnitMind.think(unit, "Taking down its own pillar"
        + (goingOn ? "" : ": done with "
        + (wanted == null ? "what it went up for" : wanted.toShortString())
        + (next == null ? "" : ", next " + next.toShortString())), under);
    BlockState block = level.getBlockState(under);
    if (!UnitTools.breaks(unit, block)) {
      TAKING_DOWN.remove(unit);
      TAKE_DOWN_PAUSED.put(unit, now + TAKE_DOWN_TICKS * 2);
      UnitMind.failed(unit, "Its claws cannot break its own pillar at "
          + under.toShortString() + " yet; the cleanup will");
      return false;
    }

    // Drops are taken before breaking, while the block is still there, and each must fit the pack,
    // so nothing is dropped on the ground.
    var drops = Block.getDrops(block, level, under, null, unit, ItemStack.EMPTY);
    for (ItemStack st : drops) {
      if (!SharedStorage.canInsert(inventory(unit), st)) {
        UnitMind.blocked(unit, "Its pack has no room for its pillar's block");
        return false;
      }
    }
    // Break progress builds over calls; until the block is ready the take-down just continues.
    if (!UnitBlockBreaking.ready(unit, under)) {
      return true;
    }
    if (!level.destroyBlock(under, false, unit)) {
      return true;
    }
    for (ItemStack st : drops) {
      ItemStack left = SharedStorage.insert(inventory(unit), st);
      if (!left.isEmpty()) {
        Block.popResource(level, under, left);
      }
    }
    inventory(unit).setChanged();
    // Once broken, the block is removed from the core's temporary ways and from this worker's
    // placed set.
    ways.forget(core, under);
    var mine = PLACED.get(unit);
    if (mine != null) {
      mine.remove(under);
    }

    // Points at the block below, so the next call continues down the same column.
    TAKING_DOWN.put(unit, new TakeDown(under.below().immutable(), now, now));
    UnitMind.worked(unit);
    return true;
  }

  /**
   * Searches a box two blocks across and six up and down around the goal for logs or dry sensed
   * resources that this unit can reach from where it is.
   */
  private static boolean workInReach(
      net.minecraft.world.entity.Mob unit, ServerLevel level, BlockPos goal) {
    for (BlockPos p : BlockPos.betweenClosed(goal.offset(-2, -6, -2), goal.offset(2, 6, 2))) {
      if (!level.hasChunkAt(p)) {
        continue;
      }
      BlockState state = level.getBlockState(p);
      boolean work = state.is(net.minecraft.tags.BlockTags.LOGS)
          || (ColonyWorldSense.kindOf(state) != null && state.getFluidState().isEmpty());
      if (work && CoreHarvestReach.canReach(unit, p)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Same box as workInReach, but any such block counts, whether or not it can be reached.
   */
  private static boolean workLeftNear(ServerLevel level, BlockPos goal) {
    for (BlockPos p : BlockPos.betweenClosed(goal.offset(-2, -6, -2), goal.offset(2, 6, 2))) {
      if (!level.hasChunkAt(p)) {
        continue;
      }
      BlockState state = level.getBlockState(p);
      boolean work = state.is(net.minecraft.tags.BlockTags.LOGS)
          || (ColonyWorldSense.kindOf(state) != null && state.getFluidState().isEmpty());
      if (work) {
        return true;
      }
    }
    return false;
  }

  public static @Nullable BlockPos goal(LivingEntity unit) {
    State state = STATES.get(unit);
    return state == null ? null : state.goal;
  }

  /**
   * Decides whether wayfinding should take over. A unit stuck off its way always qualifies;
   * otherwise the goal or worker must be outside the site, the worker below the seat, or the core
   * still in an early phase. Traffic around the worker holds it back in both cases.
   */
  public static boolean worthTrying(dev.obriro.block.entity.CoreBlockEntity core,
      BlockPos goal, LivingEntity worker) {

    if (goal != null && stuckBackToItsWay(worker) != null) {
      return !heldUpByTraffic(worker);
    }

    return goal != null
        && (outsideSite(core, goal)
            || outsideSite(core, worker.blockPosition())
            || worker.blockPosition().getY() < core.seat().getY()
            || openGround(core))
        && !heldUpByTraffic(worker);
  }

  public static boolean tunnellingToOre(LivingEntity unit) {
    State state = STATES.get(unit);
    return state != null && state.mining && state.wide;
  }

  /**
   * Phases numbered below 2 have no protected zone: tick clears siteProtected and diggable skips
   * its protected check.
   */
  private static boolean openGround(
      dev.obriro.block.entity.CoreBlockEntity core) {
    return core.phase().number() < 2;
  }

  /**
   * Where a worker was held up, since when, and the last tick it asked.
   */
  private record Held(Vec3 at, long since, long asked) {}

  private static final Map<LivingEntity, Held> HELD = new WeakHashMap<>();

  private static final int STRAIGHT_MAX = 48;

  private static final long TRIP_GAP_TICKS = 40L;

  private static final int NO_ROUTE_TICKS = 160;

  private static final double FILLER_STORAGE_WALK = 24.0;

  private static final int STORED_COBBLESTONE_KEPT = 16;

  private static final long STORE_TRIP_TICKS = 600L;

  /**
   * Returns true while other core-linked mobs, turrets excepted, stand within 1.5 blocks, asking
   * any idle one that is not in traffic to step aside. The hold restarts if the last ask was over
   * 600 ticks ago, the worker moved over four blocks, or it worked since the hold began. After
   * 1200 ticks held, or stuck or pinned that long, it stops deferring.
   */
  public static boolean heldUpByTraffic(LivingEntity worker) {

    var mind = UnitMind.peek(worker);
    long now = worker.level().getGameTime();
    if (mind != null && (mind.stuckTicks(now) >= HELD_TICKS
        || mind.pinnedTicks(now) >= HELD_TICKS)) {
      return false;
    }
    var beside = worker.level().getEntitiesOfClass(Mob.class,
        worker.getBoundingBox().inflate(1.5),
        m -> m != worker && m.isAlive()
            && m instanceof dev.obriro.colony.CoreLinked
            && !(m instanceof dev.obriro.entity.CoreTurretEntity));
    if (beside.isEmpty()) {
      return false;
    }
    var held = HELD.get(worker);
    if (held == null || now - held.asked() > 600L
        || now < held.since()
        || worker.position().distanceTo(held.at()) > HELD_REACH
        || now - UnitMind.sinceWorked(worker) > held.since()) {
      held = new Held(worker.position(), now, now);
    } else {
      held = new Held(held.at(), held.since(), now);
    }
    HELD.put(worker, held);
    // Held long enough in one place: let the worker build past the crowd.
    if (now - held.since() >= HELD_TICKS) {
      return false;
    }
    for (Mob other : beside) {

      if (other.getNavigation().isDone() && !UnitMind.inTraffic(other, now)) {
        dev.obriro.colony.CoreTraffic.askToStepOff(other, worker.blockPosition());
      }
    }
    return true;
  }

  /**
   * Once the initial sphere is building or complete, a worker outside the protected zone whose
   * goal is inside it is sent to the nearest of four gates nine blocks north, east, south or west
   * of the seat. With the seat at (0, 64, 0) and a worker at (20, 64, 3), it goes to the east gate
   * (9, 64, 0).
   */
  static BlockPos viaGate(dev.obriro.block.entity.CoreBlockEntity core,
      Mob worker, BlockPos goal) {
    BlockPos center = core.seat();

    var ph = core.initialSphere().stage();
    if (ph != ColonyInitialSphere.Stage.BUILD
        && ph != ColonyInitialSphere.Stage.COMPLETE) {
      return goal;
    }
    if (goal.distSqr(center) > PROTECTED_SQR
        || worker.blockPosition().distSqr(center) <= PROTECTED_SQR) {
      return goal;
    }

    BlockPos best = goal;
    double bestSqr = Double.MAX_VALUE;
    for (Direction d : Direction.Plane.HORIZONTAL) {
      BlockPos gate = center.relative(d, PROTECTED_RADIUS);
      double sqr = gate.distSqr(worker.blockPosition());
      if (sqr < bestSqr) {
        bestSqr = sqr;
        best = gate;
      }
    }
    return best;
  }

  /**
   * Beyond twelve blocks, measured in three dimensions, from the core seat.
   */
  public static boolean outsideSite(
      dev.obriro.block.entity.CoreBlockEntity core, BlockPos pos) {
    return pos.distSqr(core.seat()) > 144.0;
  }

  /**
   * Logs and leaves: tunnels avoid cutting through them, and a mining goal of this kind stays
   * one-wide.
   */
  private static boolean softGoal(BlockState state) {
    return state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES);
  }

  /**
   * Starts or continues a downward tunnel toward goal, under the same failure cooldown, then runs
   * tick with no goal so the stored one is used.
   */
  public static boolean descend(Mob unit,
      dev.obriro.block.entity.CoreBlockEntity core,
      BlockPos goal) {
    State state = STATES.get(unit);
    if (state == null || !state.goal.equals(goal)) {
      STATES.remove(unit);
      Failure failure = FAILURES.get(unit);
      if (failure != null && unit.level().getGameTime() < failure.at() + COOLDOWN_TICKS) {
        return false;
      }
      state = new State();
      state.goal = goal.immutable();
      state.tunnel = true;
      state.forDescend = true;
      state.startY = unit.getBlockY();
      state.startedAt = state.lastProgressAt = unit.level().getGameTime();
      STATES.put(unit, state);
    }
    return tick(unit, core, null);
  }

  /**
   * Runs one tick of wayfinding. True means it is driving the worker this tick; false means it
   * finished, failed or declined, and the caller should act on its own.
   */
  public static boolean tick(Mob worker,
      dev.obriro.block.entity.CoreBlockEntity core, @Nullable BlockPos goal) {
    if (!(worker.level() instanceof ServerLevel level)) {
      return false;
    }
    long now = level.getGameTime();
    // Cleared at the start of each tick so that a failure return does not leave the previous
    // worker's value in place.
    mineOutOfSite = false;
    State state = STATES.get(worker);
    if (goal == null) {
      if (state == null) {
        return false;
      }
      goal = state.goal;
    }
    // A recent failure blocks a fresh state, unless the unit now needs a back-to-way ledge other
    // than the goal that failed.
    if (state == null) {

      BlockPos back = stuckBackToItsWay(worker);
      Failure failure = FAILURES.get(worker);
      if (failure != null && now < failure.at() + COOLDOWN_TICKS
          && (back == null || failure.goal().equals(back))) {
        return false;
      }
      state = new State();
      if (back != null) {
        state.goal = back.immutable();
        state.backToWay = true;
        goal = state.goal;
      } else {
        state.goal = viaGate(core, worker, goal).immutable();
        state.gate = !state.goal.equals(goal);
      }
      // Mining applies when the goal is solid and diggable. Tunnelling applies to a buried worker
      // outside the site that is not mining. Two-wide applies to tunnels and to mining anything
      // but logs or leaves.
      state.mining = !passable(level, goal)
          && diggable(worker, core, level, goal, level.getBlockState(goal));
      state.tunnel = !state.mining && buried(level, worker.blockPosition())
          && outsideSite(core, worker.blockPosition());
      state.wide = state.mining && !softGoal(level.getBlockState(goal)) || state.tunnel;
      state.startY = worker.getBlockY();
      state.lastProgressAt = now;
      state.startedAt = now;
      STATES.put(worker, state);
    } else if (!state.backToWay && !state.goal.equals(goal)
        && !state.goal.equals(viaGate(core, worker, goal))
        && goal.distSqr(state.goal) > 9) {

      // The caller switched to a goal more than three blocks from the current one and not reached
      // through its gate, so the plan is dropped.
      STATES.remove(worker);
      return false;
    }
    // The site fields are set before any helper that reads them runs.
    siteCenter = core.seat();
    siteCore = core;
    siteProtected = !openGround(core);

    mineOutOfSite = state.mining && !openGround(core) && !core.initialShellComplete();
    // Arrival counts only on ground; a back-to-way arrival also clears the record of the fall.
    if (arrived(state, worker.blockPosition()) && worker.onGround()) {
      if (state.backToWay) {
        CoreGroundNavigation.forgetFall(worker);
      }
      return finish(worker, "arrived");
    }
    // Mining and tunnels get 7200 ticks, other trips 2400, and 600 ticks without progress fails
    // either.
    if (now - state.startedAt > (state.mining || state.tunnel ? GIVE_UP_TICKS * 3 : GIVE_UP_TICKS)
        || now - state.lastProgressAt > GIVE_UP_TICKS / 4) {
      return fail(worker, level, "no progress building a way to " + state.goal.toShortString());
    }
    if (now < state.busyUntil) {
      return true;
    }

    // A tunnel out of the ground ends once its plan is used up and the worker stands at or above
    // the ground.
    if (state.wide && state.tunnel
        && state.index >= state.steps.size() && !state.steps.isEmpty()
        && worker.onGround() && atSurface(level, worker.blockPosition())) {
      return finish(worker, "out of the ground");
    }

    if (state.longWay
        && state.index >= state.steps.size() && !state.steps.isEmpty()
        && worker.onGround() && closeEnough(worker.blockPosition(), state.goal)) {
      return finish(worker, "walked the long way round");
    }
    // Replan when the steps are used up, or when a narrow building plan is over 60 ticks old and
    // the worker is settled. Only one worker of a core plans per ten ticks; a worker that must
    // wait keeps doing its current step. The now >= last test keeps a stored tick from the future
    // from blocking planning for good.
    if (state.index >= state.steps.size()
        || ((!state.wide && !state.longWay) && now - state.plannedAt > REPLAN_TICKS
            && worker.onGround() && !state.pillarJumped)) {
      Long last = LAST_PLAN.get(core.seat());
      if (last != null && now - last < PLAN_SPACING_TICKS && now >= last) {
        state.doing = "waiting its turn to plan a way";
        if (state.index < state.steps.size()) {
          return perform(worker, core, level, state, state.steps.get(state.index), now);
        }
        return true;
      }
      LAST_PLAN.put(core.seat().immutable(), now);
      if (!plan(worker, core, state, now)) {
        return fail(worker, level,
            "no way to dig or build to " + state.goal.toShortString() + " (" + state.doing + ")");
      }
      // With 3 placements the stock is 7 and need 3; with 20 the stock is capped at 16 and need is
      // 16; with none nothing is gathered.
      int placements = placements(level, state.steps);
      state.stock = placements == 0 ? 0 : Math.min(STOCK_CAP, placements + 4);
      state.need = Math.min(state.stock, placements);
      state.noStored = false;
    }
    if (state.index >= state.steps.size()) {
      return fail(worker, level, "the planned way is empty");
    }
    if (state.stock > 0) {

      // Storage is tried first; digging for filler comes after, or when storage has nothing.
      if (worker.onGround() || state.toStore) {

        int have = fillerCount(worker);

        if (have < state.stock && !state.noStored) {
          Take try_ = takeStoredFiller(worker, core, state.stock - have);
          if (try_ != Take.NONE) {
            state.toStore = true;
            state.doing = "gathering blocks to build with (" + have + " of "
                + state.stock + ") from storage";
            state.lastProgressAt = now;
            if (try_ == Take.TAKEN) {
              state.busyUntil = now + 4;
            }
            return true;
          }
          state.noStored = true;
        }
        // A storage trip has ended, so the old plan may start far from here; drop it and replan.
        if (state.toStore) {
          state.toStore = false;
          state.steps = List.of();
          return true;
        }

        // Full stock needs nothing; below need, any nearby filler source; between need and stock
        // only the tunnel's next side cells, which the plan digs anyway.
        BlockPos source = have >= state.stock ? null
            : have < state.need ? fillerSource(worker, core, level, state)
                : secondColumnFiller(worker, core, level, state);
        if (source != null) {
          BlockState dug = level.getBlockState(source);
          state.doing = "gathering blocks to build with (" + have + " of "
              + state.stock + "): digging " + name(dug) + " at " + source.toShortString();
          state.lastProgressAt = now;
          if (!UnitBlockBreaking.ready(worker, source)) {
            return true;
          }
          dig(worker, core, level, source);
          state.busyUntil = now + 4;
          return true;
        }

        // Nothing left to gather: build with what it holds and stop gathering for this plan.
        state.stock = 0;
      }
    }
    Step step = state.steps.get(state.index);
    BlockPos at = worker.blockPosition();
    // A step counts as done once the worker is on its foot cell and standing or swimming.
    if (at.equals(step.foot()) && (worker.onGround() || worker.isInWater())) {
      state.index++;
      state.pillarJumped = false;
      state.lastProgressAt = now;
      if (state.longWay) {
        UnitMind.steppedOnItsWay(worker);
      }
      UnitMind.observe(worker);
      return true;
    }

    // Knocked off the route while on the ground: drop the plan so the next tick replans from here.
    if (worker.onGround() && offItsStep(at, step.from(), step.foot())
        && !state.pillarJumped) {
      state.steps = List.of();
      return true;
    }
    return perform(worker, core, level, state, step, now);
  }

  /**
   * Carries out one step: clears blocking cells one per call, digs the side column, places
   * support, and finally moves.
   */
  private static boolean perform(Mob worker, dev.obriro.block.entity.CoreBlockEntity core,
      ServerLevel level, State state, Step step, long now) {
    BlockPos from = step.from();
    BlockPos foot = step.foot();

    // Walk-only steps must not dig or build, so a blocked cell or a missing floor drops the plan.
    if (state.longWay) {
      for (BlockPos cell : clearance(from, step, tall(worker))) {
        if (!passable(level, cell)) {
          state.steps = List.of();
          return true;
        }
      }
      if (!surface(level, foot) && !sturdy(level, foot.below())) {
        state.steps = List.of();
        return true;
      }
    }

    // One cell is dug per call, in clearance order; the worker then rests two ticks.
    List<BlockPos> body = clearance(from, step, tall(worker));
    for (BlockPos cell : body) {
      BlockState blocking = level.getBlockState(cell);
      if (passable(level, cell)) {
        continue;
      }
      if (!diggable(worker, core, level, cell, blocking)) {

        // Backdating the plan makes the next tick replan at once; half of Long.MIN_VALUE keeps now
        // minus plannedAt from overflowing.
        state.plannedAt = Long.MIN_VALUE / 2;
        state.steps = List.of();
        return true;
      }
      state.doing = "digging " + name(blocking) + " at " + cell.toShortString();
      state.lastProgressAt = now;
      if (!UnitBlockBreaking.ready(worker, cell)) {
        return true;
      }
      dig(worker, core, level, cell);
      state.busyUntil = now + 2;
      return true;
    }
    BlockPos second = sideCellToDig(worker, core, level, state, step, body);
    if (second != null) {

      BlockState blocking = level.getBlockState(second);
      state.doing = "digging " + name(blocking) + " at " + second.toShortString()
          + " (the tunnel's second column)";
      state.lastProgressAt = now;
      if (!UnitBlockBreaking.ready(worker, second)) {
        return true;
      }
      dig(worker, core, level, second);
      state.busyUntil = now + 2;
      return true;
    }
    // A pillar fills the cell the worker jumps out of; other steps need the floor under their
    // foot.
    BlockPos support = step.kind() == Kind.PILLAR ? from : foot.below();

    if (step.kind() == Kind.PILLAR) {

      // The jump happens only when centred within 0.05 of the column and with room above;
      // otherwise the worker is steered to the centre.
      if (worker.onGround() && !state.pillarJumped) {

        Vec3 centre = Vec3.atBottomCenterOf(from);
        double off = Math.max(Math.abs(worker.getX() - centre.x),
            Math.abs(worker.getZ() - centre.z));
        if (!(off > 0.05) && level.noCollision(worker, worker.getBoundingBox().move(0, 1.25, 0))) {
          state.doing = "jumping to pillar up at " + from.toShortString();
          worker.getJumpControl().jump();
          state.pillarJumped = true;
          state.busyUntil = now + 2;
          return true;
        }
        worker.getMoveControl().setWantedPosition(centre.x, centre.y, centre.z, 0.5);
        state.doing = "centring under its pillar at " + from.toShortString();
        return true;
      }
      // Once the feet are above the support's top and clear of its box, the block goes in
      // underneath.
      if (state.pillarJumped && worker.getY() >= support.getY() + 1
          && placeable(level, support)
          && !worker.getBoundingBox().intersects(new net.minecraft.world.phys.AABB(support))) {
        state.kindPlacing = Kind.PILLAR;
        if (!place(worker, core, level, support, state, now)) {
          return true;
        }
        state.doing = "pillared up at " + support.toShortString();
        return true;
      }

      // Landed without placing: clear the flag so the next tick centres and jumps again.
      if (worker.onGround() && state.pillarJumped) {
        state.pillarJumped = false;
      }
      return true;
    }
    // A missing floor is bridged or stepped; water at the surface counts as floor, and a cell that
    // cannot take a block drops the plan.
    if (!surface(level, foot) && !sturdy(level, support)) {
      if (!placeable(level, support)) {
        state.steps = List.of();
        return true;
      }
      state.kindPlacing = step.kind();
      if (!place(worker, core, level, support, state, now)) {
        return true;
      }
      state.doing = (step.kind() == Kind.STEP_UP ? "building a stair step at " : "bridging at ")
          + support.toShortString();
      return true;
    }
    state.doing = "stepping to " + foot.toShortString();
    Vec3 center = Vec3.atBottomCenterOf(foot);
    worker.getMoveControl().setWantedPosition(center.x, center.y, center.z, 1.0);
    boolean footing = worker.onGround() || worker.isInWater();
    // A climb jumps when it bumps into the step, or when within about 1.1 blocks of the foot's
    // centre.
    if (step.kind() == Kind.STEP_UP && footing && worker.horizontalCollision) {
      worker.getJumpControl().jump();
    }
    if (step.kind() == Kind.STEP_UP && footing && horizontalDistanceSqr(worker, center) < 1.2) {
      worker.getJumpControl().jump();
    }
    return true;
  }

  /**
   * Picks the first cell beside the body, in the step's side direction, that still needs digging.
   * It skips the goal, open cells, temporary ways, its own placed blocks, logs and leaves, and
   * floors of later steps.
   */
  private static @Nullable BlockPos sideCellToDig(Mob worker,
      dev.obriro.block.entity.CoreBlockEntity core, ServerLevel level, State state,
      Step step, List<BlockPos> body) {
    if (!state.wide || step.side() == null) {
      return null;
    }
    LinkedHashSet<BlockPos> placed = PLACED.get(worker);
    for (BlockPos cell : body) {
      BlockPos side = cell.relative(step.side());
      if (side.equals(state.goal) || passable(level, side)
          || core.temporaryWays().contains(side)
          || placed != null && placed.contains(side)) {
        continue;
      }
      BlockState block = level.getBlockState(side);
      if (softGoal(block)) {
        continue;
      }

      if (laterFloor(state, side)) {
        continue;
      }
      if (diggable(worker, core, level, side, block)) {
        return side;
      }
    }
    return null;
  }

  /**
   * Digging the floor of a later non-pillar step would take away footing the plan still needs.
   */
  private static boolean laterFloor(State state, BlockPos pos) {
    for (int i = state.index; i < state.steps.size(); i++) {
      Step s = state.steps.get(i);
      if (s.kind() != Kind.PILLAR && s.foot().below().equals(pos)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Where the body's cells are already open, a side column would only widen a cave, so the step
   * becomes one-wide.
   */
  private static Step oneWideIfOpen(ServerLevel level, Step step, int tall) {
    if (step.side() == null) {
      return step;
    }
    for (BlockPos cell : clearance(step.from(), step, tall)) {
      if (!passable(level, cell)) {
        return step;
      }
    }
    return new Step(step.from(), step.foot(), step.kind(), null);
  }

  private static boolean open(ServerLevel level, List<BlockPos> cells) {
    for (BlockPos cell : cells) {
      if (!passable(level, cell)) {
        return false;
      }
    }
    return true;
  }

  private static double horizontalDistanceSqr(Mob worker, Vec3 point) {
    double dx = worker.getX() - point.x;
    double dz = worker.getZ() - point.z;
    return dx * dx + dz * dz;
  }

  /**
   * Counts the steps that will need a block: every pillar and any step whose foot has neither
   * water at the surface nor a sturdy floor. The count is taken at planning time.
   */
  private static int placements(ServerLevel level, java.util.List<Step> steps) {
    int count = 0;
    for (Step step : steps) {
      if (step.kind() == Kind.PILLAR
          || !(surface(level, step.foot()) || sturdy(level, step.foot().below()))) {
        count++;
      }
    }
    return count;
  }

  /**
   * Places one filler block at pos and returns true only if it did. With no filler in the pack it
   * digs a nearby source instead, falling back to held logs and then to logs in the world for
   * units that cannot break stone. It also waits for bodies to clear the cell.
   */
  private static boolean place(Mob worker, dev.obriro.block.entity.CoreBlockEntity core,
      ServerLevel level, BlockPos pos, State state, long now) {
    int slot = fillerSlot(worker, false);
    BlockPos source = null;
    // A nearby source is looked for only when the pack has no filler, and held logs are used only
    // if there is no such source.
    if (slot < 0 && (source = fillerSource(worker, core, level, state)) == null
        && logsForFiller(worker)) {
      slot = fillerSlot(worker, true);
    }
    if (slot < 0 && source == null) {
      source = logFillerSource(worker, core, level, state);
    }
    if (slot < 0) {
      if (source == null) {
        state.steps = List.of();
        state.doing = "out of filler and nothing to dig for it";
        return false;
      }
      BlockState dug = level.getBlockState(source);
      state.doing = "digging " + name(dug) + " for filler at " + source.toShortString();
      state.lastProgressAt = now;
      if (!UnitBlockBreaking.ready(worker, source)) {
        return false;
      }
      dig(worker, core, level, source);
      state.busyUntil = now + 4;
      return false;
    }
    ItemStack stack = inventory(worker).getItem(slot);
    Block block = ((BlockItem) stack.getItem()).getBlock();

    java.util.List<LivingEntity> occupants = level.getEntitiesOfClass(
        LivingEntity.class, new net.minecraft.world.phys.AABB(pos),
        LivingEntity::isAlive);
    if (!occupants.isEmpty()) {
      // If the worker alone overlaps the cell but stands elsewhere, it is nudged to the centre of
      // its own cell to clear room.
      if (occupants.size() == 1 && occupants.get(0) == worker
          && !worker.blockPosition().equals(pos)) {
        Vec3 middle = Vec3.atBottomCenterOf(worker.blockPosition());
        worker.getMoveControl().setWantedPosition(middle.x, middle.y, middle.z, 0.6);
        state.doing = "stepping back to make room for a block at " + pos.toShortString();
      }
      state.busyUntil = now + 5;
      return false;
    }
    if (smallPlant(level, pos, level.getBlockState(pos))) {
      level.destroyBlock(pos, false, worker);
    }
    if (!level.setBlock(pos, block.defaultBlockState(), 3)) {
      return false;
    }
    dev.obriro.colony.UnitBlockPlacing.placed(worker, pos);

    // Reach marks blocks that takeDownOwnFooting may later remove: every pillar, and stair steps
    // within one block of the goal while mining a log, leaf or a goal more than one above the
    // start height.
    boolean reach = state.kindPlacing == Kind.PILLAR
        || state.kindPlacing == Kind.STEP_UP && state.mining
            && (softGoal(level.getBlockState(state.goal))
                || state.goal.getY() > state.startY + 1)
            && Math.max(Math.abs(pos.getX() - state.goal.getX()),
            Math.abs(pos.getZ() - state.goal.getZ())) <= 1;
    core.temporaryWays().record(core, pos, block, worker.getUUID(), reach, state.goal, true);
    LinkedHashSet<BlockPos> placed = PLACED.computeIfAbsent(worker, w -> new LinkedHashSet<>());
    placed.add(pos.immutable());
    // Keeps the memory at 64 blocks by evicting the oldest.
    if (placed.size() > 64) {
      placed.remove(placed.iterator().next());
    }
    stack.shrink(1);
    inventory(worker).setChanged();
    state.busyUntil = now + 6;
    state.lastProgressAt = now;
    return true;
  }

  /**
   * Assumes every worker given to this class is a CoreLaborer; any other mob fails the cast.
   */
  private static SimpleContainer inventory(Mob unit) {
    return ((dev.obriro.colony.CoreLaborer) unit).inventory();
  }

  /**
   * Drops are computed before the block goes, including its block entity; what does not fit the
   * pack is dropped at the spot.
   */
  private static void dig(Mob worker,
      dev.obriro.block.entity.CoreBlockEntity core, ServerLevel level,
      BlockPos pos) {
    BlockState state = level.getBlockState(pos);
    java.util.List<ItemStack> drops = Block.getDrops(state, level, pos,
        level.getBlockEntity(pos), worker, ItemStack.EMPTY);
    if (!level.destroyBlock(pos, false, worker)) {
      return;
    }
    for (ItemStack stack : drops) {
      ItemStack left = SharedStorage.insert(
          inventory(worker), stack);
      if (!left.isEmpty()) {
        Block.popResource(level, pos, left);
      }
    }
    dev.obriro.colony.UnitMind.worked(worker);
  }

  /**
   * First slot holding a placeable filler item, or with logs set a placeable log; -1 if none.
   */
  private static int fillerSlot(Mob worker, boolean logs) {
    for (int i = 0; i < inventory(worker).getContainerSize(); i++) {
      ItemStack stack = inventory(worker).getItem(i);
      if (stack.isEmpty()
          || !(logs ? lastResortFiller(stack) : FILLER.contains(stack.getItem()))
          || !(stack.getItem() instanceof BlockItem)) {
        continue;
      }
      return i;
    }
    return -1;
  }

  static boolean lastResortFiller(ItemStack stack) {
    return stack.is(net.minecraft.tags.ItemTags.LOGS);
  }

  /**
   * Logs become filler only for units that cannot break stone.
   */
  private static boolean logsForFiller(Mob worker) {
    return !UnitTools.breaks(worker, Blocks.STONE.defaultBlockState());
  }

  public static int fillerCount(Mob worker) {
    return fillerCount(worker, logsForFiller(worker));
  }

  private static int fillerCount(Mob worker, boolean logs) {
    int total = 0;
    for (int i = 0; i < inventory(worker).getContainerSize(); i++) {
      ItemStack stack = inventory(worker).getItem(i);
      if (FILLER.contains(stack.getItem())
          || logs && lastResortFiller(stack)) {
        total += stack.getCount();
      }
    }
    return total;
  }

  /**
   * Nearest block within six blocks to dig for filler: dirt (not mud or moss) or stone the unit
   * can break, touching air. It skips route cells, blocks under falling blocks, protected ground,
   * fluid walls, its own or temporary blocks, room blocks and anything straight below the worker.
   * Upcoming side cells are tried first, and storage is preferred to digging on the surface.
   */
  private static @Nullable BlockPos fillerSource(Mob worker,
      dev.obriro.block.entity.CoreBlockEntity core, ServerLevel level, State state) {
    BlockPos ahead = secondColumnFiller(worker, core, level, state);
    if (ahead != null) {
      return ahead;
    }
    BlockPos from = worker.blockPosition();

    if (!buried(level, from) && storedFiller(worker, core) != null) {
      return null;
    }
    BlockPos best = null;
    double bestSqr = Double.MAX_VALUE;
    for (BlockPos pos : BlockPos.betweenClosed(
        from.offset(-5, -3, -5), from.offset(5, 2, 5))) {
      if (pos.equals(from.below()) || pos.distSqr(from) > 36) {
        continue;
      }
      BlockState block = level.getBlockState(pos);

      boolean soft = block.is(BlockTags.DIRT)
          && !block.is(Blocks.MUD)
          && !block.is(Blocks.MOSS_BLOCK);
      boolean stone = block.is(BlockTags.BASE_STONE_OVERWORLD)
          && UnitTools.breaks(worker, block);
      if (!soft && !stone
          || onRoute(state, pos) || !exposed(level, pos)
          || level.getBlockState(pos.above()).getBlock() instanceof FallingBlock
          || core.initialSphere().protectsGround(core.seat(), pos)
          || CoreMovement.holdsBackFluid(level, pos)
          || PLACED.getOrDefault(worker, new LinkedHashSet<>()).contains(pos)
          || core.temporaryWays().contains(pos)
          || pos.getX() == from.getX() && pos.getZ() == from.getZ() && pos.getY() < from.getY()) {
        continue;
      }
      double d = pos.distSqr(from);
      if (d < bestSqr && !core.isColonyRoomBlock(pos)
          && !core.isReservedRoomConstruction(pos)) {
        bestSqr = d;
        best = pos.immutable();
      }
    }
    return best;
  }

  /**
   * Nearest log within six blocks, for units that cannot break stone, skipping logs owned by the
   * grove and the unit's own blocks.
   */
  private static @Nullable BlockPos logFillerSource(Mob worker,
      dev.obriro.block.entity.CoreBlockEntity core, ServerLevel level, State state) {
    if (!logsForFiller(worker)) {
      return null;
    }
    BlockPos from = worker.blockPosition();
    BlockPos best = null;
    double bestSqr = Double.MAX_VALUE;
    for (BlockPos pos : BlockPos.betweenClosed(
        from.offset(-5, -3, -5), from.offset(5, 2, 5))) {
      double d = pos.distSqr(from);
      if (d > 36 || d >= bestSqr) {
        continue;
      }
      BlockState block = level.getBlockState(pos);
      if (!block.is(BlockTags.LOGS) || !UnitTools.breaks(worker, block)
          || onRoute(state, pos) || !exposed(level, pos)
          || core.grove().owner(pos) != null
          || core.temporaryWays().contains(pos)
          || PLACED.getOrDefault(worker, new LinkedHashSet<>()).contains(pos)
          || pos.getX() == from.getX() && pos.getZ() == from.getZ()
              && pos.getY() < from.getY()) {
        continue;
      }
      bestSqr = d;
      best = pos.immutable();
    }
    return best;
  }

  /**
   * Side cells of the next four steps that are dirt or stone, diggable and within reach; digging
   * them widens the tunnel and yields filler in one go.
   */
  private static @Nullable BlockPos secondColumnFiller(Mob worker,
      dev.obriro.block.entity.CoreBlockEntity core, ServerLevel level, State state) {
    if (!state.wide) {
      return null;
    }
    int tall = tall(worker);
    for (int i = state.index; i < state.steps.size() && i < state.index + 4; i++) {
      Step step = state.steps.get(i);
      if (step.side() == null) {
        continue;
      }
      for (BlockPos cell : clearance(step.from(), step, tall)) {
        BlockPos side = cell.relative(step.side());
        BlockState block = level.getBlockState(side);

        boolean soft = block.is(BlockTags.DIRT)
            && !block.is(Blocks.MUD)
            && !block.is(Blocks.MOSS_BLOCK);
        if (side.equals(state.goal)
            || !soft && !block.is(BlockTags.BASE_STONE_OVERWORLD)
            || core.temporaryWays().contains(side) || laterFloor(state, side)
            || !diggable(worker, core, level, side, block)
            || !CoreHarvestReach.canReach(worker, side)) {
          continue;
        }
        return side.immutable();
      }
    }
    return null;
  }

  /**
   * A position is on the route if it is the floor, foot or head cell of a remaining step, counting
   * the one just passed.
   */
  private static boolean onRoute(State state, BlockPos pos) {
    for (int i = Math.max(0, state.index - 1); i < state.steps.size(); i++) {
      BlockPos foot = state.steps.get(i).foot();
      if (pos.equals(foot.below()) || pos.equals(foot) || pos.equals(foot.above())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Only blocks that touch air are dug for filler, so the worker does not burrow into solid ground
   * for them.
   */
  private static boolean exposed(ServerLevel level, BlockPos pos) {
    for (Direction d : Direction.values()) {
      if (level.getBlockState(pos.relative(d)).isAir()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Body height in whole blocks, at least two: heights 0.9 and 2.0 give 2, height 2.9 gives 3.
   */
  static int tall(Mob unit) {
    return Math.max(2, (int) Math.ceil(unit.getBbHeight() - 0.001));
  }

  private static List<BlockPos> column(BlockPos base, int from, int to) {
    var cells = new ArrayList<BlockPos>(to - from + 1);
    for (int dy = from; dy <= to; dy++) {
      cells.add(base.above(dy));
    }
    return cells;
  }

  /**
   * Cells the body passes through on a step. A climb also needs headroom above its start: with
   * tall 2, stepping from (0, 64, 0) to (1, 65, 0) needs (0, 65, 0), (0, 66, 0), (1, 65, 0) and
   * (1, 66, 0). A drop clears the foot's column from the start height plus tall minus one down to
   * the foot.
   */
  private static List<BlockPos> clearance(BlockPos from, Step step, int tall) {
    BlockPos foot = step.foot();
    return switch (step.kind()) {
      case WALK -> column(foot, 0, tall - 1);
      case STEP_UP -> {
        var cells = new ArrayList<>(column(from, 1, tall));
        cells.addAll(column(foot, 0, tall - 1));
        yield cells;
      }
      case DROP -> {
        var cells = new ArrayList<BlockPos>();
        BlockPos edge = new BlockPos(foot.getX(), from.getY(), foot.getZ());
        for (BlockPos cell = edge.above(tall - 1); cell.getY() >= foot.getY(); cell = cell.below()) {
          cells.add(cell);
        }
        yield cells;
      }
      case PILLAR -> column(from, 1, tall);
    };
  }

  /**
   * Water at the head cell or deep water at the feet rules the move out; otherwise cell costs are
   * added, stopping once they reach 100.
   */
  private static double bodyCost(Mob worker,
      dev.obriro.block.entity.CoreBlockEntity core, ServerLevel level,
      List<BlockPos> cells) {
    if (!cells.isEmpty() && level.getFluidState(cells.get(cells.size() - 1)).is(FluidTags.WATER)) {
      return 1000.0;
    }

    if (!cells.isEmpty() && deep(level, cells.get(0))) {
      return 1000.0;
    }
    double cost = 0.0;
    for (BlockPos cell : cells) {
      cost += bodyCost(worker, core, level, cell);
      if (cost >= 100.0) {
        return cost;
      }
    }
    return cost;
  }

  /**
   * An airborne worker plans from the first open cell up to two below it that stands on a sturdy
   * block, so the plan does not start in mid-air.
   */
  public static BlockPos planStart(Mob worker) {
    BlockPos at = worker.blockPosition();
    if (worker.onGround() || worker.isInWater() || worker.isInLava() || worker.onClimbable()) {
      return at;
    }
    if (!(worker.level() instanceof ServerLevel level)) {
      return at;
    }
    for (int down = 0; down <= 2; down++) {
      BlockPos cell = at.below(down);
      if (!passable(level, cell)) {
        break;
      }
      if (sturdy(level, cell.below())) {
        return cell;
      }
    }
    return at;
  }

  /**
   * True when the worker stands somewhere other than the step's start and is either more than one
   * block away from it or more than one block below its foot.
   */
  public static boolean offItsStep(BlockPos at, BlockPos from, BlockPos foot) {
    return !at.equals(from)
        && (at.distManhattan(from) > 1 || foot.getY() > at.getY() + 1);
  }

  /**
   * Fills state.steps and returns false with state.doing set when nothing works. A narrow walk
   * with no filler in the pack tries the long way first. Wide plans try a straight tunnel, then
   * all plans run the weighted A* search, and walks retry goal-first with a larger budget. A short
   * partial path is accepted on long trips, and the long way is the last resort.
   */
  private static boolean plan(Mob worker,
      dev.obriro.block.entity.CoreBlockEntity core, State state, long now) {
    ServerLevel level = (ServerLevel) worker.level();
    BlockPos start = planStart(worker);
    BlockPos goal = state.goal;
    state.longWay = false;

    boolean digsRock = UnitTools.breaks(worker, Blocks.STONE.defaultBlockState());

    boolean steep = Math.abs(goal.getY() - start.getY()) > 8;

    // Only narrow trips that are neither tunnels, descents nor returns to the way, and that are
    // not mining a log or leaf, may be walked instead.
    boolean walkable = !state.wide && !state.tunnel && !state.backToWay && !state.forDescend
        && (!state.mining || !softGoal(level.getBlockState(goal)));
    boolean triedLongWay = walkable && fillerCount(worker, false) == 0;
    if (triedLongWay && longWay(worker, level, state, start, now)) {
      return true;
    }
    // Filler can be had if it is held, stored nearby, or diggable nearby as ground or logs.
    boolean canFill = fillerCount(worker) > 0 || storedFiller(worker, core) != null
        || fillerSource(worker, core, level, state) != null
        || logFillerSource(worker, core, level, state) != null
        || storedLogFiller(worker, core) != null;
    if (state.wide) {
      occupied = bodiesAround(worker, level);
      var straight = straightTunnel(worker, core, level, state, start, canFill);
      occupied = Set.of();
      if (straight != null) {
        STRAIGHT_PLANS.incrementAndGet();
        state.plannedAt = now;
        state.index = 0;
        state.steps = straight;
        return true;
      }
      SEARCHED_PLANS.incrementAndGet();
    }
    boolean tunnel = digsRock && (state.mining || state.tunnel || steep);

    boolean deepOre = state.mining && start.getY() - goal.getY() > 8;
    double weight = !tunnel ? 1.0
        : buried(level, start) || deepOre ? TUNNEL_WEIGHT : 6.0;
    // Tunnels may range 72 blocks up or down; other trips allow the height difference plus eight,
    // and at least 16.
    int vertical = tunnel ? 72 : Math.max(16, Math.abs(goal.getY() - start.getY()) + 8);
    occupied = bodiesAround(worker, level);

    // Tunnels weigh the distance to the goal more heavily, so the search heads straight for it.
    var result = dev.obriro.thirdparty.baritone.BoundedAStarSearch.search(
        start,
        pos -> arrived(state, pos),
        pos -> weight * Math.sqrt(pos.distSqr(goal)),
        from -> moves(worker, core, level, start, from, canFill, vertical, state.wide),
        tunnel ? 8000 : BUDGET);
    String more = "";
    // A walk that fell short: search again goal-first, with a larger budget.
    if (!result.reachedGoal() && !tunnel) {
      var alternative = dev.obriro.thirdparty.baritone.BoundedAStarSearch.search(
          start,
          pos -> arrived(state, pos),
          pos -> 6.0 * Math.sqrt(pos.distSqr(goal)),
          from -> moves(worker, core, level, start, from, canFill, vertical, state.wide),
          8000);
      if (alternative.reachedGoal()) {
        result = alternative;
      } else {
        more = " and " + alternative.expandedNodes() + " goal-first";
      }
    }
    occupied = Set.of();
    state.plannedAt = now;
    state.index = 0;
    state.steps = List.of();
    // A bounded search returns its nearest partial path; long trips accept it if it got closer.
    boolean partial = !result.reachedGoal() && result.path().size() >= 2
        && horizontal(start, goal) > RADIUS - 8.0
        && horizontal(result.path().get(result.path().size() - 1), goal)
            < horizontal(start, goal) - 8.0;
    if (!result.reachedGoal() && !partial || result.path().size() < 2) {
      if (walkable && !triedLongWay && longWay(worker, level, state, start, now)) {
        return true;
      }
      state.doing = "searched " + result.expandedNodes() + " cells" + more
          + " from " + start.toShortString() + (tunnel ? " as a tunnel" : "")
          + (canFill ? "" : ", nothing to build with")
          + ", got no nearer than "
          + (result.path().isEmpty() ? start : result.path().get(result.path().size() - 1)).toShortString();
      return false;
    }
    var steps = new ArrayList<Step>();
    // Pillar steps use the heading toward the goal for their side column; a goal straight above or
    // below gives no horizontal heading, so north is used.
    Direction ahead = Direction.getNearest(goal.getX() - start.getX(), 0,
        goal.getZ() - start.getZ());
    if (!ahead.getAxis().isHorizontal()) {
      ahead = Direction.NORTH;
    }
    int tall = tall(worker);
    for (int i = 1; i < result.path().size(); i++) {
      BlockPos a = result.path().get(i - 1);
      BlockPos b = result.path().get(i);
      Kind kind = b.getX() == a.getX() && b.getZ() == a.getZ() ? Kind.PILLAR
          : b.getY() > a.getY() ? Kind.STEP_UP : b.getY() < a.getY() ? Kind.DROP : Kind.WALK;
      // The second column lies to the right of each move, turned clockwise from its direction.
      Direction side = !state.wide ? null
          : kind == Kind.PILLAR ? ahead.getClockWise()
              : Direction.getNearest(b.getX() - a.getX(), 0, b.getZ() - a.getZ())
                  .getClockWise();
      steps.add(oneWideIfOpen(level, new Step(a, b, kind, side), tall));
    }
    state.steps = steps;
    return true;
  }

  /**
   * Tries a direct L-shaped run for two-wide tunnels: the longer horizontal axis first, then the
   * shorter one, rising, staying level or sinking one block per column. Heading out of the ground
   * it takes the first workable height, preferring up, and stops at the surface. Mining keeps the
   * cheapest height that can still reach the ore in time. Returns null with a counted reason when
   * it fails.
   */
  private static @Nullable List<Step> straightTunnel(Mob worker,
      dev.obriro.block.entity.CoreBlockEntity core, ServerLevel level, State state,
      BlockPos start, boolean canFill) {
    BlockPos goal = state.goal;
    boolean out = !state.mining; // heading out of the ground rather than to an ore
    if (out && atSurface(level, start)) {
      return notStraight("on the surface");
    }
    int dx = goal.getX() - start.getX();
    int dz = goal.getZ() - start.getZ();
    if (dx == 0 && dz == 0) {
      return notStraight("straight up or down");
    }
    boolean alongX = Math.abs(dx) >= Math.abs(dz);
    int mainRun = Math.abs(alongX ? dx : dz);
    int otherRun = Math.abs(alongX ? dz : dx);
    Direction main = alongX ? (dx > 0 ? Direction.EAST : Direction.WEST)
        : (dz > 0 ? Direction.SOUTH : Direction.NORTH);
    Direction other = otherRun == 0 ? null
        : alongX ? (dz > 0 ? Direction.SOUTH : Direction.NORTH)
            : (dx > 0 ? Direction.EAST : Direction.WEST);
    var heading = new ArrayList<Direction>();
    if (state.mining && other == null) {
      // Target directly ahead: stop one short; it's the block the unit mines once beside it.
      for (int i = 0; i < mainRun - 1; i++) {
        heading.add(main);
      }
    } else {
      for (int i = 0; i < mainRun; i++) {
        heading.add(main);
      }
      for (int i = 0; i < otherRun - (state.mining ? 1 : 0); i++) {
        heading.add(other);
      }
    }
    if (heading.isEmpty() || heading.size() > STRAIGHT_MAX) {
      return notStraight(heading.isEmpty() ? "beside it already" : "too long");
    }
    // A goal above the start is aimed at one block below it, since arrival also counts the
    // worker's head beside the ore.
    int targetY = goal.getY() <= start.getY() ? goal.getY() : goal.getY() - 1;
    // Each column changes height by at most one, so a 12-column run can sink at most 11 blocks.
    if (!out && Math.abs(start.getY() - targetY) > heading.size() - 1) {
      return notStraight("deeper than the run");
    }
    int tall = tall(worker);
    var steps = new ArrayList<Step>();
    BlockPos at = start;
    Direction leg = null;
    Direction side = null;
    for (int index = 0; index < heading.size(); index++) {
      Direction direction = heading.get(index);
      if (direction != leg) {
        leg = direction;
        side = tunnelSide(worker, core, level, at, direction,
            state.mining && direction == main ? other : null);
      }
      int after = heading.size() - index - 1;
      BlockPos column = at.relative(direction);
      Step best = null;
      double bestCost = Double.MAX_VALUE;
      for (int dy : out ? new int[] { 1, 0, -1 } : new int[] { 0, -1, 1 }) {
        BlockPos foot = column.above(dy);
        // The remaining columns must still cover the height left: with 3 columns to go after this
        // one, the foot may be at most 2 from the target height.
        if (!out && Math.abs(foot.getY() - targetY) > Math.max(0, after - 1)) {
          continue;
        }
        var step = new Step(at, foot, dy > 0 ? Kind.STEP_UP : dy < 0 ? Kind.DROP : Kind.WALK, side);
        double cost = straightCost(worker, core, level, state, step, tall, canFill);
        if (cost >= 100.0) {
          continue;
        }
        if (out) {
          best = step;
          break;
        }
        // Near-equal costs keep the earlier option, so level beats down, and down beats up.
        if (cost < bestCost - 1e-6) {
          bestCost = cost;
          best = step;
        }
      }
      if (best == null) {
        return notStraight((out ? "out: " : "") + blocking(worker, core, level, state,
            new Step(at, column, Kind.WALK, side), tall, canFill));
      }
      steps.add(oneWideIfOpen(level, best, tall));
      at = best.foot();
      if (out && atSurface(level, at)) {
        return steps;
      }
    }
    return !out && arrived(state, at) ? steps : notStraight(out ? "out: not out of the ground" : "not beside the ore");
  }

  /**
   * Rules out a step that cuts the goal, a tree, or the floor under the goal, or that ends with
   * water at head height or deep water underfoot; otherwise digging plus floor cost.
   */
  private static double straightCost(Mob worker, dev.obriro.block.entity.CoreBlockEntity core,
      ServerLevel level, State state, Step step, int tall, boolean canFill) {
    double cost = 0.0;
    for (BlockPos cell : clearance(step.from(), step, tall)) {
      if (cell.equals(state.goal)) {
        return 1000.0;
      }

      if (!passable(level, cell) && softGoal(level.getBlockState(cell))) {
        return 1000.0;
      }
      cost += bodyCost(worker, core, level, cell);
      if (cost >= 100.0) {
        return 1000.0;
      }
    }
    if (level.getFluidState(step.foot().above(tall - 1)).is(FluidTags.WATER)
        || deep(level, step.foot())) {
      return 1000.0;
    }
    BlockPos support = step.foot().below();
    if (support.equals(state.goal)) {
      return 1000.0;
    }
    return cost + supportCost(level, support, canFill);
  }

  /**
   * Names why a column was unworkable, for the failure count: the ore, a tree, fluid beside an
   * undiggable cell, a forbidden block, or a missing floor.
   */
  private static String blocking(Mob worker, dev.obriro.block.entity.CoreBlockEntity core, ServerLevel level,
      State state, Step step, int tall, boolean canFill) {
    for (BlockPos cell : clearance(step.from(), step, tall)) {
      if (cell.equals(state.goal)) {
        return "the ore in the way";
      }
      BlockState block = level.getBlockState(cell);
      if (passable(level, cell)) {
        continue;
      }
      if (softGoal(block)) {
        return "a tree in the way";
      }
      if (bodyCost(worker, core, level, cell) >= 100.0) {
        for (Direction d : Direction.values()) {
          if (!level.getFluidState(cell.relative(d)).isEmpty()) {
            return "water or lava beside";
          }
        }
        return "may not dig " + name(block);
      }
    }
    var support = step.foot().below();
    if (!sturdy(level, support) && !(canFill && placeable(level, support))) {
      return "no floor";
    }
    return "deeper than the run";
  }

  /**
   * The second column goes toward the ore's side offset on a mining main leg, otherwise to the
   * right; it flips to the other side when the first cell there is a tree or cannot be dug.
   */
  private static Direction tunnelSide(Mob worker, dev.obriro.block.entity.CoreBlockEntity core, ServerLevel level,
      BlockPos at, Direction heading, @Nullable Direction toward) {
    Direction preferred = toward != null ? toward : heading.getClockWise();
    BlockPos first = at.relative(heading).relative(preferred);
    BlockState block = level.getBlockState(first);
    return passable(level, first) || !softGoal(block) && diggable(worker, core, level, first, block)
        ? preferred
        : preferred.getOpposite();
  }

  private static boolean atSurface(ServerLevel level, BlockPos feet) {
    return feet.getY() >= groundFeet(level, feet.getX(), feet.getZ());
  }

  /**
   * Takes the top of the motion-blocking heightmap and sinks past logs and leaves, giving the feet
   * level of whoever stands on the ground beneath trees.
   */
  public static int groundFeet(ServerLevel level, int x, int z) {
    int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
    while (y > level.getMinBuildHeight()) {
      BlockState state = level.getBlockState(new BlockPos(x, y, z));
      if (state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES)) {
        y--;
      } else {
        break;
      }
    }
    return y + 1;
  }

  public static boolean desertStone(BlockState state) {
    return state.is(Blocks.SANDSTONE) || state.is(Blocks.RED_SANDSTONE);
  }

  private static double horizontal(BlockPos a, BlockPos b) {
    double dx = a.getX() - b.getX();
    double dz = a.getZ() - b.getZ();
    return Math.sqrt(dx * dx + dz * dz);
  }

  /**
   * Back-to-way arrival is at or above the ledge within one block; gate arrival is at the gate's
   * height within one block; walks use closeEnough; mining needs the feet or the head cell
   * directly beside the ore.
   */
  private static boolean arrived(State state, BlockPos foot) {
    if (state.backToWay) {
      return foot.getY() >= state.goal.getY()
          && Math.abs(foot.getX() - state.goal.getX())
              + Math.abs(foot.getZ() - state.goal.getZ()) <= 1;
    }
    if (state.gate) {
      return foot.getY() == state.goal.getY() && foot.distManhattan(state.goal) <= 1;
    }
    if (!state.mining) {
      return closeEnough(foot, state.goal);
    }
    return state.goal.distManhattan(foot) == 1 || state.goal.distManhattan(foot.above()) == 1;
  }

  /**
   * Horizontal offsets up to (2, 1) count, since 4 plus 1 is 5, and the feet may be up to 3 below
   * or 2 above the goal.
   */
  private static boolean closeEnough(BlockPos foot, BlockPos goal) {
    int dx = foot.getX() - goal.getX();
    int dz = foot.getZ() - goal.getZ();
    int dy = goal.getY() - foot.getY();
    return dx * dx + dz * dz <= 5 && dy >= -2 && dy <= 3;
  }

  /**
   * Expands one search node. Each horizontal side offers a level move, a climb, a dug-out descent
   * and open drops of up to three, and a pillar rise is added when filler is available. Costs add
   * digging, floors to place and, for wide plans, the second column, which is charged only where
   * the main cells need digging.
   */
  private static List<dev.obriro.thirdparty.baritone.BoundedAStarSearch.Move<BlockPos>>
      moves(Mob worker, dev.obriro.block.entity.CoreBlockEntity core, ServerLevel level,
          BlockPos start, BlockPos from, boolean canFill, int vertical, boolean wide) {
    var moves = new ArrayList<dev.obriro.thirdparty.baritone.BoundedAStarSearch.Move<BlockPos>>(16);
    int horizontal = from.getX() - start.getX();
    int depth = from.getZ() - start.getZ();
    if (horizontal * horizontal + depth * depth > RADIUS * RADIUS
        || Math.abs(from.getY() - start.getY()) > vertical) {
      return moves;
    }
    int tall = tall(worker);
    boolean swims = worker.getNavigation().canFloat();
    for (Direction direction : Direction.Plane.HORIZONTAL) {
      BlockPos side = from.relative(direction);

      double second = wide ? secondColumnCost(worker, core, level,
          side.relative(direction.getClockWise()), tall) : 0.0;

      List<BlockPos> walkCells = column(side, 0, tall - 1);
      double body = bodyCost(worker, core, level, walkCells);
      double support = swims && surface(level, side)
          ? 0.0 : supportCost(level, side.below(), canFill);
      if (body < 100.0 && support < 100.0) {

        moves.add(new dev.obriro.thirdparty.baritone.BoundedAStarSearch.Move<>(side, 1.0 + body + support
            + (second > 0 && !open(level, walkCells) ? second : 0)));
      }
      BlockPos up = side.above();

      List<BlockPos> jumpCells = column(from, 1, tall);
      List<BlockPos> upCells = column(up, 0, tall - 1);
      double upBody = bodyCost(worker, core, level, jumpCells)
          + bodyCost(worker, core, level, upCells);
      double upSupport = supportCost(level, side, canFill);
      if (upBody < 100.0 && upSupport < 100.0) {
        moves.add(new dev.obriro.thirdparty.baritone.BoundedAStarSearch.Move<>(up, 1.5 + upBody + upSupport
            + (second > 0 && (!open(level, jumpCells) || !open(level, upCells)) ? second : 0)));
      }
      BlockPos lower = side.below();
      List<BlockPos> downCells = column(lower, 0, tall);
      double downBody = bodyCost(worker, core, level, downCells);
      double downSupport = swims && surface(level, lower)
          ? 0.0 : supportCost(level, lower.below(), canFill);
      // This move covers descents that need digging or pass through water; clear open drops come
      // from the drop loop below.
      if (downBody > 0.0 && downBody < 100.0 && downSupport < 100.0) {
        moves.add(new dev.obriro.thirdparty.baritone.BoundedAStarSearch.Move<>(lower, 1.2 + downBody + downSupport
            + (second > 0 && !open(level, downCells) ? second : 0)));
      }
      if (!column(side, 0, tall - 1).stream().allMatch(c -> passable(level, c))) {
        continue;
      }
      for (int drop = 1; drop <= 3; drop++) {
        BlockPos down = side.below(drop);
        if (!passable(level, down) || !passable(level, down.above())) {
          break;
        }
        if (surface(level, down)) {
          if (swims) {
            moves.add(new dev.obriro.thirdparty.baritone.BoundedAStarSearch.Move<>(down, 1.0 + drop * 0.5
                + 2.0));
          }
          break;
        }
        if (sturdy(level, down.below())) {
          moves.add(new dev.obriro.thirdparty.baritone.BoundedAStarSearch.Move<>(down, 1.0 + drop * 0.5));
          break;
        }
        // Only a one-block drop may get a placed floor under it.
        if (drop == 1 && canFill && placeable(level, down.below())) {
          moves.add(new dev.obriro.thirdparty.baritone.BoundedAStarSearch.Move<>(down, 1.0 + drop * 0.5
              + PLACE_COST));
        }
      }
    }
    // A pillar turns the current cell into a block, so that cell must take one and must not be
    // water.
    if (canFill) {
      double head = bodyCost(worker, core, level, from.above(tall));
      if (head < 100.0 && placeable(level, from)
          && !level.getFluidState(from).is(FluidTags.WATER)) {
        moves.add(new dev.obriro.thirdparty.baritone.BoundedAStarSearch.Move<>(from.above(), 10.0 + head
            + (wide && buried(level, from) ? 16.0 : 0.0)));
      }
    }
    return moves;
  }

  /**
   * Plans a route that neither digs nor builds, through the open world within 96 blocks, accepting
   * a partial path on long trips as plan does. On success it replaces the steps and marks them
   * walk-only.
   */
  private static boolean longWay(Mob worker, ServerLevel level, State state, BlockPos start,
      long now) {
    BlockPos goal = state.goal;
    var result = dev.obriro.thirdparty.baritone.BoundedAStarSearch.search(
        start,
        pos -> state.gate ? arrived(state, pos) : closeEnough(pos, goal),
        pos -> Math.sqrt(pos.distSqr(goal)),
        from -> walkMoves(worker, level, start, from,
            LONG_WAY_RADIUS, LONG_WAY_VERTICAL, Set.of()),
        LONG_WAY_BUDGET);

    boolean partial = !result.reachedGoal() && result.path().size() >= 2
        && horizontal(start, goal) > LONG_WAY_RADIUS - 8.0
        && horizontal(result.path().get(result.path().size() - 1), goal)
        < horizontal(start, goal) - 8.0;
    if (!(result.reachedGoal() || partial) || result.path().size() < 2) {
      return false;
    }
    var steps = new ArrayList<Step>();
    for (int i = 1; i < result.path().size(); i++) {
      BlockPos a = result.path().get(i - 1);
      BlockPos b = result.path().get(i);
      steps.add(new Step(a, b,
          b.getY() > a.getY() ? Kind.STEP_UP : b.getY() < a.getY() ? Kind.DROP : Kind.WALK));
    }
    state.steps = steps;
    state.index = 0;
    state.plannedAt = now;
    state.longWay = true;
    state.doing = "walking the long way round: " + steps.size() + " steps (searched "
        + result.expandedNodes() + " cells)";
    return true;
  }

  /**
   * Walk-only expansion: level moves on a floor, drops of up to three onto a floor or the water
   * surface, and one-block climbs with headroom above the start. Cells in gone count as air.
   */
  private static List<dev.obriro.thirdparty.baritone.BoundedAStarSearch.Move<BlockPos>> walkMoves(
      Mob worker, ServerLevel level, BlockPos start, BlockPos from, int radius, int vertical,
      Set<BlockPos> gone) {
    var moves = new ArrayList<dev.obriro.thirdparty.baritone.BoundedAStarSearch.Move<BlockPos>>(12);
    int dx = from.getX() - start.getX();
    int dz = from.getZ() - start.getZ();
    if (dx * dx + dz * dz > radius * radius
        || Math.abs(from.getY() - start.getY()) > vertical) {
      return moves;
    }
    int tall = tall(worker);
    boolean swims = worker.getNavigation().canFloat();
    for (Direction direction : Direction.Plane.HORIZONTAL) {
      BlockPos side = from.relative(direction);
      double body = walkBody(level, column(side, 0, tall - 1), gone);
      if (body >= 0.0) {
        if (swims && surface(level, side) || floorOf(level, side.below(), gone)) {
          moves.add(new dev.obriro.thirdparty.baritone.BoundedAStarSearch.Move<>(side, 1.0 + body));
        } else {
          for (int drop = 1; drop <= 3; drop++) {
            BlockPos down = side.below(drop);
            if (walkBody(level, column(down, 0, 1), gone) < 0.0) {
              break;
            }
            if (surface(level, down)) {
              if (swims) {
                moves.add(new dev.obriro.thirdparty.baritone.BoundedAStarSearch.Move<>(down,
                    1.0 + drop * 0.5 + 2.0));
              }
              break;
            }
            if (floorOf(level, down.below(), gone)) {
              moves.add(new dev.obriro.thirdparty.baritone.BoundedAStarSearch.Move<>(down, 1.0 + drop * 0.5));
              break;
            }
          }
        }
      }
      BlockPos up = side.above();
      if (floorOf(level, side, gone)) {
        double upBody = walkBody(level, column(up, 0, tall - 1), gone);
        if (upBody >= 0.0 && walkBody(level, column(from, 1, tall), gone) >= 0.0) {
          moves.add(new dev.obriro.thirdparty.baritone.BoundedAStarSearch.Move<>(up, 1.5 + upBody));
        }
      }
    }
    return moves;
  }

  /**
   * Returns -1 for a blocked or unloaded cell, water at the head or deep water at the feet;
   * otherwise 2 per water cell and nothing for air.
   */
  private static double walkBody(ServerLevel level, List<BlockPos> cells, Set<BlockPos> gone) {
    BlockPos head = cells.get(cells.size() - 1);
    if (!level.hasChunkAt(head) || level.getFluidState(head).is(FluidTags.WATER)
        || deep(level, cells.get(0))) {
      return -1.0;
    }
    double cost = 0.0;
    for (BlockPos cell : cells) {
      if (gone.contains(cell)) {
        continue;
      }
      if (!level.hasChunkAt(cell) || !passable(level, cell)) {
        return -1.0;
      }
      if (level.getFluidState(cell).is(FluidTags.WATER)) {
        cost += 2.0;
      }
    }
    return cost;
  }

  private static boolean floorOf(ServerLevel level, BlockPos pos, Set<BlockPos> gone) {
    return !gone.contains(pos) && level.hasChunkAt(pos) && sturdy(level, pos);
  }

  /**
   * Digging cost of the side column, skipping logs, leaves and cells that cannot be dug, which are
   * left standing, and capped at 20.
   */
  private static double secondColumnCost(Mob worker,
      dev.obriro.block.entity.CoreBlockEntity core,
      ServerLevel level, BlockPos base, int tall) {
    double cost = 0.0;
    for (int up = 0; up < tall && cost < SECOND_COLUMN_CAP; up++) {
      BlockPos pos = base.above(up);
      if (!level.hasChunkAt(pos) || softGoal(level.getBlockState(pos))) {
        continue;
      }
      double cell = bodyCost(worker, core, level, pos);
      if (cell >= 100.0) {
        continue;
      }
      cost += cell;
    }
    return Math.min(SECOND_COLUMN_CAP, cost);
  }

  static boolean surface(ServerLevel level, BlockPos pos) {
    return level.getFluidState(pos).is(FluidTags.WATER)
        && !level.getFluidState(pos.above()).is(FluidTags.WATER);
  }

  private static boolean deep(ServerLevel level, BlockPos pos) {
    return level.getFluidState(pos).is(FluidTags.WATER)
        && level.getFluidState(pos.above()).is(FluidTags.WATER);
  }

  /**
   * Unloaded cells, lava and fire cannot be crossed; open cells cost nothing, or 2 in water. A
   * block that takes 20 ticks to break costs 1 plus 22 over WALK_TICKS, about 5.75.
   */
  private static double bodyCost(Mob worker,
      dev.obriro.block.entity.CoreBlockEntity core, ServerLevel level, BlockPos pos) {
    if (!level.hasChunkAt(pos)) {
      return 1000.0;
    }
    BlockState state = level.getBlockState(pos);
    if (state.getFluidState().is(FluidTags.LAVA)
        || state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE)) {
      return 1000.0;
    }
    if (passable(level, pos)) {
      return state.getFluidState().is(FluidTags.WATER) ? 2.0 : 0.0;
    }
    if (!diggable(worker, core, level, pos, state)) {
      return 1000.0;
    }
    return 1.0 + (UnitBlockBreaking.ticksToBreak(worker, pos, state) + 2) / WALK_TICKS;
  }

  /**
   * A sturdy floor is free; otherwise a block must be placeable and not inside another body, at
   * PLACE_COST.
   */
  private static double supportCost(ServerLevel level, BlockPos pos, boolean canFill) {
    if (!level.hasChunkAt(pos)) {
      return 1000.0;
    }
    if (sturdy(level, pos)) {
      return 0.0;
    }
    if (occupied.contains(pos)) {
      return 1000.0;
    }
    return canFill && placeable(level, pos) ? PLACE_COST : 1000.0;
  }

  /**
   * Boxes are shrunk slightly so a body touching a block edge does not claim the neighbouring
   * cell.
   */
  private static Set<BlockPos> bodiesAround(Mob unit, ServerLevel level) {
    var cells = new HashSet<BlockPos>();
    var others = level.getEntitiesOfClass(LivingEntity.class,
        unit.getBoundingBox().inflate(RADIUS, 24.0, RADIUS), other -> other != unit
            && other.isAlive() && !other.isSpectator());
    for (LivingEntity other : others) {
      var box = other.getBoundingBox().deflate(0.001);
      for (BlockPos cell : BlockPos.betweenClosed(
          BlockPos.containing(box.minX, box.minY, box.minZ),
          BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
        cells.add(cell.immutable());
      }
    }
    return cells;
  }

  /**
   * More than three blocks under the heightmap top: with the top at 70, only Y 66 and below are
   * buried.
   */
  static boolean buried(ServerLevel level, BlockPos pos) {
    return level.hasChunkAt(pos)
        && pos.getY() < level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.getX(),
        pos.getZ()) - 3;
  }

  /**
   * The core mesh can be passed through; otherwise a cell needs no collision and no lava, fire,
   * berry bush or powder snow.
   */
  private static boolean passable(ServerLevel level, BlockPos pos) {
    BlockState state = level.getBlockState(pos);
    if (state.is(dev.obriro.registry.ModBlocks.CORE_MESH)) {
      return true;
    }
    return state.getCollisionShape(level, pos).isEmpty()
        && !state.getFluidState().is(FluidTags.LAVA)
        && !state.is(Blocks.FIRE) && !state.is(Blocks.SOUL_FIRE)
        && !state.is(Blocks.SWEET_BERRY_BUSH) && !state.is(Blocks.POWDER_SNOW);
  }

  private static boolean sturdy(ServerLevel level, BlockPos pos) {
    BlockState state = level.getBlockState(pos);
    return state.isFaceSturdy(level, pos, Direction.UP) || state.is(BlockTags.STAIRS);
  }

  /**
   * Inside the protected zone, nothing goes at or above seat level, and the layer just below only
   * where the block under it is sturdy. Elsewhere the cell must be air, replaceable, a small plant
   * or a water block, and must not hold lava or a block entity.
   */
  private static boolean placeable(ServerLevel level, BlockPos pos) {
    if (siteProtected && siteCenter != null
        && pos.distSqr(siteCenter) <= PROTECTED_SQR
        && pos.getY() >= siteCenter.getY()) {
      return false;
    }
    if (siteProtected && siteCenter != null
        && pos.distSqr(siteCenter) <= PROTECTED_SQR
        && pos.getY() == siteCenter.getY() - 1
        && !level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)) {
      return false;
    }
    BlockState state = level.getBlockState(pos);
    return (state.isAir() || state.canBeReplaced() || smallPlant(level, pos, state)
            || state.getFluidState().is(FluidTags.WATER) && state.getBlock() == Blocks.WATER)
        && !state.getFluidState().is(FluidTags.LAVA) && level.getBlockEntity(pos) == null;
  }

  public static boolean smallPlant(BlockGetter level, BlockPos pos, BlockState state) {
    return state.getBlock() instanceof BushBlock && !(state.getBlock() instanceof CropBlock)
        && state.getFluidState().isEmpty()
        && state.getCollisionShape(level, pos).isEmpty();
  }

  /**
   * Decides whether a worker may break this block, in this order: no air, block entities or
   * unbreakable blocks; nothing in the protected zone unless the worker is escaping up or working
   * below the floor; no blocks from the core_colony namespace, core cobblestone or room blocks; no
   * cobblestone unless escaping. It then refuses sphere access blocks, blocks under falling blocks
   * and blocks beside lava or water. Only natural ground, plants and listed ores are allowed, and
   * only if the unit's claws break them.
   */
  private static boolean diggable(Mob worker,
      dev.obriro.block.entity.CoreBlockEntity core, ServerLevel level, BlockPos pos,
      BlockState state) {
    if (state.isAir() || level.getBlockEntity(pos) != null
        || state.getDestroySpeed(level, pos) < 0.0F) {
      return false;
    }
    BlockPos feet = worker.blockPosition();
    BlockPos overHead = feet.above(Math.max(1, net.minecraft.util.Mth.ceil(worker.getBbHeight() - 0.001)));
    boolean boxedIn = worker.getY() < core.seat().getY() - 0.5
        && !level.getBlockState(overHead).getCollisionShape(level, overHead).isEmpty();
    // Escaping up means the block sits just below seat level within one block of a worker that is
    // below it or has no headroom.
    boolean escapeUp = pos.getY() == core.seat().getY() - 1
        && (worker.getY() < core.seat().getY() - 1 || boxedIn)
        && Math.abs(pos.getX() - worker.getBlockX()) <= 1
        && Math.abs(pos.getZ() - worker.getBlockZ()) <= 1;
    boolean underFloor = pos.getY() < core.seat().getY() - 1
        && worker.getY() < core.seat().getY() - 1;
    if (!openGround(core) && pos.distSqr(core.seat()) <= PROTECTED_SQR
        && !escapeUp && !underFloor) {
      return false;
    }
    if (state.getBlock().builtInRegistryHolder().key()
        .location().getNamespace().equals("core_colony")) {
      return false;
    }
    if (state.is(dev.obriro.registry.ModBlocks.CORE_COBBLESTONE)
        || (core.isColonyRoomBlock(pos) || core.isReservedRoomConstruction(pos))) {
      return false;
    }

    if (mineOutOfSite && pos.getY() < core.seat().getY()) {
      int dx = pos.getX() - core.seat().getX();
      int dz = pos.getZ() - core.seat().getZ();
      if (dx * dx + dz * dz <= 144) {
        return false;
      }
    }

    if (state.is(Blocks.COBBLESTONE) && !escapeUp) {
      return false;
    }
    if (core.initialSphere().ownsAccess(pos)) {
      return false;
    }
    if (level.getBlockState(pos.above()).getBlock() instanceof FallingBlock) {
      return false;
    }

    boolean wetUnderground = level.getFluidState(feet).is(FluidTags.WATER)
        && buried(level, feet);
    for (Direction d : Direction.values()) {
      BlockPos side = pos.relative(d);
      FluidState fluid = level.getFluidState(side);
      if (fluid.is(FluidTags.LAVA)) {
        return false;
      }
      // Water beside the block is tolerated only when the worker already stands in underground
      // water and that water is its own feet or head cell.
      if (fluid.is(FluidTags.WATER)
          && (!wetUnderground || !side.equals(feet) && !side.equals(feet.above()))) {
        return false;
      }
    }
    boolean natural = state.is(BlockTags.DIRT) || state.is(BlockTags.SAND)
        || state.is(Blocks.GRAVEL) || state.is(BlockTags.LEAVES)
        || state.is(BlockTags.LOGS)
        || state.is(Blocks.SNOW_BLOCK) || state.is(Blocks.SNOW)
        || state.is(Blocks.CLAY) || state.is(BlockTags.REPLACEABLE)
        || state.is(Blocks.VINE)
        || state.is(BlockTags.FLOWERS) || state.is(BlockTags.BASE_STONE_OVERWORLD)
        || state.is(BlockTags.COAL_ORES)
        || state.is(BlockTags.IRON_ORES) || state.is(Blocks.RAW_IRON_BLOCK)
        || state.is(BlockTags.COPPER_ORES)
        || state.is(Blocks.MOSSY_COBBLESTONE)
        || desertStone(state);
    if (!natural) {
      return false;
    }
    return UnitTools.breaks(worker, state);
  }

  /**
   * NONE: storage cannot help; WORKING: walking to storage; TAKEN: items were moved into the pack.
   */
  private enum Take { NONE, WORKING, TAKEN }

  /**
   * A storage trip's start tick, its last call and how many calls in a row found no route.
   */
  private record StoreTrip(long since, long touched, int noRoute) { }
  private static final Map<Mob, StoreTrip> STORE_TRIPS = new WeakHashMap<>();

  /**
   * Tick until which storage is not used after a failed trip.
   */
  private static final Map<Mob, Long> STORE_AWAY = new WeakHashMap<>();

  /**
   * Dirt first, then cobblestone while more than 16 are stored, from a storage source within 24
   * blocks.
   */
  private static @Nullable Item storedFiller(
      Mob unit, dev.obriro.block.entity.CoreBlockEntity core) {
    if (!(unit.level() instanceof ServerLevel level)) return null;
    Long away = STORE_AWAY.get(unit);
    if (away != null && level.getGameTime() < away) return null;
    for (Item item : List.of(Items.DIRT, Items.COBBLESTONE)) {
      if (item == Items.COBBLESTONE && core.countStored(item) <= STORED_COBBLESTONE_KEPT) {
        continue;
      }
      BlockPos source = core.storageSource(item).orElse(null);
      if (source == null) {
        continue;
      }
      boolean near = source.distSqr(unit.blockPosition())
          <= FILLER_STORAGE_WALK * FILLER_STORAGE_WALK;
      if (near) {
        return item;
      }
    }
    return null;
  }

  private static @Nullable Item storedLogFiller(
      Mob unit, dev.obriro.block.entity.CoreBlockEntity core) {
    if (!logsForFiller(unit)) return null;
    for (net.minecraft.core.Holder<Item> tag : net.minecraft.core.registries.BuiltInRegistries.ITEM
        .getTagOrEmpty(net.minecraft.tags.ItemTags.LOGS)) {
      Item item = tag.value();
      if (core.countStored(item) <= 0) {
        continue;
      }
      BlockPos source = core.storageSource(item).orElse(null);
      if (source == null) {
        continue;
      }
      boolean near = source.distSqr(unit.blockPosition())
          <= FILLER_STORAGE_WALK * FILLER_STORAGE_WALK;
      if (near) {
        return item;
      }
    }
    return null;
  }

  /**
   * Walks to storage and takes filler. Calls more than 40 ticks apart start a new trip, a trip
   * over 600 ticks or more than 160 calls without a route gives up, and storage is then skipped
   * for 600 ticks. At most 16 are taken: with 20 cobblestone stored, 16 kept and 7 wanted, 4 are
   * taken.
   */
  private static Take takeStoredFiller(Mob unit,
      dev.obriro.block.entity.CoreBlockEntity core, int wanted) {
    if (!(unit instanceof dev.obriro.colony.CoreLaborer) || wanted <= 0
        || unit.getTarget() != null || !(unit.level() instanceof ServerLevel level)) {
      return Take.NONE;
    }
    Item item = storedFiller(unit, core);
    if (item == null) {
      item = storedLogFiller(unit, core);
    }
    BlockPos source = item == null ? null : core.storageSource(item).orElse(null);
    long now = level.getGameTime();
    if (source == null) {
      STORE_TRIPS.remove(unit);
      return Take.NONE;
    }
    var trip = STORE_TRIPS.get(unit);
    boolean going = trip != null && now - trip.touched() <= TRIP_GAP_TICKS;
    long since = going ? trip.since() : now;
    STORE_TRIPS.put(unit, new StoreTrip(since, now, going ? trip.noRoute() : 0));
    if (now - since > STORE_TRIP_TICKS) {
      STORE_TRIPS.remove(unit);
      STORE_AWAY.put(unit, now + STORE_TRIP_TICKS);
      UnitMind.failed(unit, "Could not get blocks to build with from storage within half a minute");
      return Take.NONE;
    }
    if (!core.storageInReach(unit, source)) {
      UnitMind.think(unit, "Fetching blocks to build with from storage", source);
      CoreMovement.moveToWorkPosition(unit, source);
      int noRoute = CoreMovement.noRoute(unit, source) ? STORE_TRIPS.get(unit).noRoute() + 1 : 0;
      if (noRoute > NO_ROUTE_TICKS) {
        STORE_TRIPS.remove(unit);
        STORE_AWAY.put(unit, now + STORE_TRIP_TICKS);
        UnitMind.failed(unit, "No way to storage from here for blocks to build with");
        return Take.NONE;
      }
      STORE_TRIPS.put(unit, new StoreTrip(since, now, noRoute));
      return Take.WORKING;
    }
    int spare = item == Items.COBBLESTONE
        ? core.countStored(item) - STORED_COBBLESTONE_KEPT : wanted;
    var taken = core.takeStoredNear(unit, item,
        Math.max(1, Math.min(Math.min(wanted, spare), 16)));
    STORE_TRIPS.remove(unit);
    if (taken.isEmpty()) {
      return Take.NONE;
    }
    var left = SharedStorage.insert(inventory(unit), taken);
    if (!left.isEmpty()) {
      unit.spawnAtLocation(left);
    }
    return Take.TAKEN;
  }

  /**
   * Hardness times 30 over tool speed, kept between 4 and 40: hardness 1.5 at speed 1 gives 45 and
   * is capped to 40, at speed 4 it gives 11.
   */
  static int digTicks(Mob worker, BlockState state) {
    float hardness = state.getDestroySpeed(worker.level(), worker.blockPosition());
    float speed = Math.max(1.0F, UnitTools.claws(worker).speed(state));
    return Math.max(4, Math.min(40, (int) (hardness * 30.0F / speed)));
  }

  private static String name(BlockState state) {
    return state.getBlock().builtInRegistryHolder().key().location().getPath();
  }

  private static boolean finish(Mob worker, String why) {
    STATES.remove(worker);
    return false;
  }

  /**
   * Records the goal, or the worker's cell when there is no state, so tick and descend hold off
   * for COOLDOWN_TICKS.
   */
  private static boolean fail(Mob worker, ServerLevel level, String why) {
    State state = STATES.remove(worker);
    FAILURES.put(worker, new Failure(state == null ? worker.blockPosition() : state.goal,
        level.getGameTime()));
    UnitMind.failed(worker, "Could not build its way: " + why);
    return false;
  }
}
