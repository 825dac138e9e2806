package dev.obriro.colony;

import dev.obriro.ObriRoMod;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.job.ColonyJob;
import dev.obriro.config.ColonyConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Contained local social behavior for obstacle yielding and personal space.
 */
public final class CoreTraffic {
	/** One transient reservation per approach space and unit. */
	private record Lease(UUID unit, long expires) {}

	/**
	 * Leases are kept per level, so one level's reservations never block a cell in another.
	 */
	private static final Map<Level, Map<BlockPos, Lease>> APPROACHES = new WeakHashMap<>();

	/**
	 * A request to step aside from a station. The chain holds every unit
	 * already involved, so a dependency is never asked back into it.
	 */
	private record YieldRequest(BlockPos station, Vec3 requesterPosition, Set<UUID> chain, long expires) {}

	/**
	 * Each unit's mailbox, keyed by its UUID, holds at most one request per level.
	 */
	private static final Map<Level, Map<UUID, YieldRequest>> REQUESTS = new WeakHashMap<>();

	private Vec3 progressAnchor;
	private long nextProgressCheck;
	private int blockedTicks;
	private BlockPos yieldTarget;
	private long yieldingUntil;
	/** The request currently owned by this unit; retained while recipients recurse. */
	private YieldRequest pendingClearance;
	/**
	 * Earliest slot at which this unit may cash a suppressed {@link #pendingClearance}.
	 */
	private long nextClearanceRetry;
	private BlockPos lastRequestedStation;
	private Vec3 lastRequesterPosition;
	private String yieldSearch = "not searched";
	private Vec3 stillAnchor;
	private long stillSince;

	/**
	 * After standing still this long, a yield path whose first body
	 * obstruction sits on its first node may skip that node by cutting
	 * the corner.
	 */
	private static final long CORNER_CUT_AFTER_TICKS = 200;

	public String plainReason(Mob mob) {
		long now = mob.level().getGameTime();
		if (yieldTarget != null) {
			return "stepping aside to "
					+ yieldTarget.toShortString()
					+ " so another unit can pass ("
					+ Math.max(0, (yieldingUntil - now) / 20) + " s left)";
		}
		if (pendingClearance != null) {
			return "waiting for " + pendingClearance.chain.size() + " unit(s) to clear the way to "
					+ pendingClearance.station.toShortString();
		}
		if (blockedTicks > 0) {
			return "its way has been blocked by another body for " + blockedTicks / 20 + " s";
		}
		return "sorting out a meeting with a nearby unit";
	}

	/** Complete tactical reading for investigation when the plain answer is not enough. */
	public String diagnostic(Mob mob) {
		return "yield=" + yieldTarget
			+ " ttl=" + (yieldingUntil - mob.level().getGameTime())
			+ " blocked=" + blockedTicks
			+ " anchor=" + progressAnchor
			+ " checkIn=" + (nextProgressCheck - mob.level().getGameTime())
			+ " request=" + lastRequestedStation
			+ " from=" + lastRequesterPosition
			+ " search=" + yieldSearch
			+ " dependency=" + (pendingClearance == null
					? "none"
					: pendingClearance.chain.size()
						+ " units/" + (pendingClearance.expires
							- mob.level().getGameTime()) + " ticks")
			+ " holding=" + (heldAt == mob.level().getGameTime())
			+ " ignoring=" + Math.max(0, ignoreUntil - mob.level().getGameTime())
			+ " episodes=" + wayEpisodes.size()
			+ " uphill=" + Direction.Plane.HORIZONTAL.stream().map(side -> {
				BlockPos foot = mob.blockPosition().relative(side).above();
				return foot.toShortString() + ":"
					+ CoreMovement.canStandForWork(mob, foot)
					+ "/" + available(mob, foot)
					+ "/" + CoreNarrowPassage.clearYieldPosition(mob, foot);
			}).toList();
	}

	public static boolean available(Mob mob, BlockPos pos) {
		Map<BlockPos, Lease> leases = APPROACHES.computeIfAbsent(mob.level(), ignored -> new HashMap<>());
		long now = mob.level().getGameTime();
		// Expired leases are pruned here; a lease whose expiry equals now already counts as gone.
		leases.entrySet().removeIf(entry -> entry.getValue().expires <= now);
		Lease lease = leases.get(pos);
		// A cell is free only if the passage allows it, no other unit's lease holds it, and no
		// other live linked body stands within 0.1 of it.
		return CoreNarrowPassage.available(mob, pos)
			&& (lease == null || lease.unit.equals(mob.getUUID()))
			&& mob.level().getEntitiesOfClass(Mob.class, new AABB(pos).inflate(0.1),
				other -> other != mob && other.isAlive() && other instanceof CoreLinked).isEmpty();
	}

	public static void reserve(Mob mob, BlockPos pos) {
		Map<BlockPos, Lease> leases = APPROACHES.computeIfAbsent(mob.level(), ignored -> new HashMap<>());
		// A unit holds at most one lease, so reserving a new cell frees its old one. The lease
		// lasts 40 ticks and must be renewed.
		leases.entrySet().removeIf(entry -> entry.getValue().unit.equals(mob.getUUID()));
		// Stored immutable because the key must not change after insertion.
		leases.put(pos.immutable(), new Lease(mob.getUUID(), mob.level().getGameTime() + 40));
	}

	public static boolean canYieldAlong(Mob mob, Path path) {
		return CoreNarrowPassage.canYieldAlong(mob, path) && firstBodyObstruction(mob, path) == null;
	}

	/**
	 * The first unit whose body the swept route runs into, the node where
	 * it happens and whether the route crosses it or fails to move away.
	 */
	private record BodyObstruction(Mob blocker, int node, String reason) {}

	private static BodyObstruction firstBodyObstruction(Mob mob, Path path) {
		return firstBodyObstruction(mob, path, mob.getNavigation() instanceof CoreGroundNavigation navigation
				? navigation.firstWalkingNode(path)
				: path.getNextNodeIndex());
	}

	private static BodyObstruction firstBodyObstruction(Mob mob, Path path, int first) {
		Vec3 from = mob.position();
		// The other body's box is grown by half this body's width plus 0.05, so testing one point
		// of this body against it stands for a full overlap test. With a width of 0.6 the box
		// grows 0.35 on each side.
		double halfWidth = mob.getBbWidth() * 0.5 + 0.05;
		for (int index = first; index < path.getNodeCount(); index++) {
			Vec3 to = path.getEntityPosAtNode(mob, index);
			Vec3 travel = to.subtract(from);
			// Legs shorter than 0.01 blocks are skipped; from stays where it is.
			if (travel.lengthSqr() < 0.0001) {
				continue;
			}
			// A rising leg gets extra vertical room for the jump.
			AABB body = mob.getBoundingBox().move(from.subtract(mob.position()));
			double jumpClearance = travel.y > 0.05 ? 0.25 : 0.0;
			AABB sweep = body.expandTowards(travel)
				.inflate(0.05, jumpClearance + 0.05, 0.05);
			for (Mob other : mob.level().getEntitiesOfClass(Mob.class, sweep,
				unit -> unit != mob && unit.isAlive() && unit instanceof CoreLinked)) {
				AABB bounds = other.getBoundingBox();
				// The box reaches down by this body's height plus any jump room, so feet below the
				// other body still count when the head would overlap it.
				AABB obstacle = new AABB(
					bounds.minX - halfWidth,
					bounds.minY - mob.getBbHeight() - jumpClearance - 0.05,
					bounds.minZ - halfWidth,
					bounds.maxX + halfWidth,
					bounds.maxY + 0.05,
					bounds.maxZ + halfWidth);
				if (obstacle.contains(from)) {
					// away points from the other body to the leg start. A leg pointing toward it,
					// or one that ends no farther from it, is rejected.
					Vec3 away = from.subtract(other.position());
					// Steering out of contact is legal. Continuing into it is not.
					if (travel.dot(away) < -0.0001
						|| to.distanceToSqr(other.position()) <= from.distanceToSqr(other.position())) {
						return new BodyObstruction(other, index, "nonseparating");
					}
					continue;
				}
				// The clip test catches legs that pass through the box with both ends outside it.
				if (obstacle.contains(to) || obstacle.clip(from, to).isPresent()) {
					return new BodyObstruction(other, index, "crossing");
				}
			}
			// Legs chain node to node from the unit's own position.
			from = to;
		}
		return null;
	}

	/**
	 * Whether a grounded unit still on the first node may skip it and walk
	 * straight to the second: a level step of one cell, standable corner
	 * cells for a diagonal, no block in the way and no body past it.
	 */
	public static boolean cutsUnreachedCorner(Mob mob, Path path) {
		// Only before any node is reached, and only with a second node to skip to.
		if (!mob.onGround() || path.getNextNodeIndex() != 0 || path.getNodeCount() < 2) {
			return false;
		}
		BlockPos start = path.getNodePos(0);
		BlockPos next = path.getNodePos(1);
		int dx = next.getX() - start.getX();
		int dz = next.getZ() - start.getZ();
		// The unit must stand in the first node's cell, within 0.05 of its floor, and step level
		// to one of the eight neighbouring cells.
		if (!mob.blockPosition().equals(start)
			|| next.getY() != start.getY()
			|| Math.abs(dx) > 1 || Math.abs(dz) > 1
			|| (dx == 0 && dz == 0) || Math.abs(mob.getY() - start.getY()) >= 0.05
			|| !CoreMovement.canStandForWork(mob, next)) {
			return false;
		}
		// A diagonal step needs both cells beside the corner to be standable.
		if (dx != 0 && dz != 0
			&& (!CoreMovement.canStandForWork(mob, start.offset(dx, 0, 0))
				|| !CoreMovement.canStandForWork(mob, start.offset(0, 0, dz)))) {
			return false;
		}
		// The leg is flattened so only horizontal block collisions along the sweep are tested.
		Vec3 leg = Vec3.atBottomCenterOf(next).subtract(mob.position()).multiply(1.0, 0.0, 1.0);
		if (mob.level().getBlockCollisions(mob, mob.getBoundingBox().expandTowards(leg)).iterator().hasNext()) {
			return false;
		}
		// Body checks start at node 1 because node 0 is skipped.
		return firstBodyObstruction(mob, path, 1) == null;
	}

	public static void release(Mob mob) {
		Map<BlockPos, Lease> leases = APPROACHES.get(mob.level());
		if (leases != null) {
			leases.entrySet().removeIf(entry -> entry.getValue().unit.equals(mob.getUUID()));
		}
	}

	/** Whether a live lease holds this position. */
	public static boolean isReserved(Level level, BlockPos pos) {
		Map<BlockPos, Lease> leases = APPROACHES.get(level);
		Lease lease = leases == null ? null : leases.get(pos);
		// No pruning here; expiry is checked directly.
		return lease != null && lease.expires > level.getGameTime();
	}

	/** Whether a block supports the next few nodes of a nearby unit's active route. */
	public static boolean supportsActiveRoute(Level level, BlockPos support) {
		if (CoreNarrowPassage.supports(level, support)) {
			return true;
		}
		for (Mob mob : level.getEntitiesOfClass(Mob.class, new AABB(support).inflate(10),
			unit -> unit.isAlive() && unit instanceof CoreLinked
				&& !unit.getNavigation().isDone())) {
			var path = mob.getNavigation().getPath();
			if (path == null) {
				continue;
			}
			// The window includes the node just left, since the body may still stand on it. With
			// next index 3 it covers nodes 2 to 8, or 2 to 4 when the unit is held at an entry.
			int first = Math.max(0, path.getNextNodeIndex() - 1);
			// A unit held at a passage entry it does not own only keeps its
			// next couple of nodes supported.
			boolean heldAtEntry = mob.onGround()
				&& CoreNarrowPassage.waiting(mob)
				&& !CoreNarrowPassage.owns(mob);
			int end = Math.min(path.getNodeCount(), path.getNextNodeIndex() + (heldAtEntry ? 2 : 6));
			for (int index = first; index < end; index++) {
				// A node is the cell the body occupies, so its support is the block below.
				if (path.getNodePos(index).below().equals(support)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Ask idle units near a station to make room there. Units that still
	 * hold a claimed job away from the station are left alone.
	 */
	public static void requestClearance(Mob carrier, BlockPos station) {
		Map<UUID, YieldRequest> requests = REQUESTS.computeIfAbsent(carrier.level(), ignored -> new HashMap<>());
		long now = carrier.level().getGameTime();
		requests.entrySet().removeIf(entry -> entry.getValue().expires <= now);
		// Only idle units within 3 blocks of the station are asked: no target and no active route.
		for (Mob other : carrier.level().getEntitiesOfClass(Mob.class, new AABB(station).inflate(3),
			other -> other != carrier && other instanceof CoreLinked && other.getTarget() == null
				&& other.getNavigation().isDone() && !keepsWorking(other, station))) {
			// The chain starts with both carrier and recipient so neither is asked back in.
			enqueue(carrier.level(), other.getUUID(), new YieldRequest(station.immutable(),
				carrier.position(), Set.of(carrier.getUUID(), other.getUUID()), now + 40));
		}
	}

	/**
	 * A unit with a claimed job keeps working instead of making way, unless
	 * its body stands on the station itself.
	 */
	private static boolean keepsWorking(Mob other, BlockPos station) {
		if (!(other instanceof CoreLinked linked)
			|| !(other.level() instanceof ServerLevel server)) {
			return false;
		}
		// A body on the station itself overrides a claimed job.
		if (other.getBoundingBox().intersects(new AABB(station).inflate(0.05))) {
			return false;
		}
		return linked.obriRo$getCore(server)
			.flatMap(core -> core.claimedJob(other))
			.isPresent();
	}

	public static boolean hasPendingClearance(Mob mob) {
		Map<UUID, YieldRequest> requests = REQUESTS.get(mob.level());
		YieldRequest request = requests == null ? null : requests.get(mob.getUUID());
		return request != null && request.expires > mob.level().getGameTime();
	}

	/** Ask this unit to step off a specific cell. */
	public static void askToStepOff(Mob unit, BlockPos cell) {
		enqueue(unit.level(), unit.getUUID(),
			new YieldRequest(cell.immutable(), Vec3.atCenterOf(cell),
				Set.of(unit.getUUID()), unit.level().getGameTime() + 40));
	}

	static void requestPassageClearance(Mob owner, Mob blocker, BlockPos landing) {
		if (owner == blocker || blocker.getTarget() != null) {
			return;
		}
		enqueue(owner.level(), blocker.getUUID(), new YieldRequest(landing.immutable(),
			owner.position(), Set.of(owner.getUUID(), blocker.getUUID()),
			owner.level().getGameTime() + 40));
	}

	/** The unit's mailbox holds one request: a live one is kept, otherwise the new one replaces it. */
	private static boolean enqueue(Level level, UUID receiver, YieldRequest request) {
		long now = level.getGameTime();
		// Expired requests are refused; false tells the caller nothing was queued.
		if (request.expires <= now) {
			return false;
		}
		Map<UUID, YieldRequest> requests = REQUESTS.computeIfAbsent(level, ignored -> new HashMap<>());
		// A live earlier request wins and the new one is dropped, yet this still returns true
		// whenever the new request itself is live.
		requests.compute(receiver, (ignored, existing) -> existing != null && existing.expires > now ? existing : request);
		return true;
	}

	/** Serialize an instantaneous clearance dependency into a complete local pause. */
	private static void holdForClearance(Mob mob) {
		mob.getNavigation().stop();
		// Speed 0 at its own spot stops the move control from walking on toward an earlier target.
		mob.getMoveControl().setWantedPosition(mob.getX(), mob.getY(), mob.getZ(), 0);
	}

	/** Start of the current unbroken stretch of making way, or -1 when not making way. */
	private long makingWaySince = -1;
	/** End of the exemption from making way after pushing on. */
	private long ignoreUntil = -1;
	private static final long LIVELOCK_TICKS = 400;  // 20 s
	/** How long a unit ignores traffic after pushing on. */
	private static final long PUSH_ON_TICKS = 200;
	/** Time of the last push-on; starts far enough in the past to never count as recent. */
	private long pushedOnAt = Long.MIN_VALUE / 2;
	/** Whether the last push-on has already been followed by a give-up. */
	private boolean gaveUpSincePushOn = true;
	/** Jobs this unit has given up. */
	private int jobsGivenUp;
	/** A second push-on, or no progress, inside this window after pushing on gives the job up. */
	static final long GIVE_UP_WINDOW_TICKS = 1200;
	/** How long a unit may get no closer to its goal after pushing on before giving up its job. */
	static long giveUpTicks() {
		return ColonyConfig.ticks(ColonyConfig.MAKE_WAY_GIVE_UP_SECONDS);
	}

	public int jobsGivenUp() {
		return jobsGivenUp;
	}

	public void pushOnForTests(Mob mob) {
		pushOn(mob, mob.level().getGameTime(), "Made way 8 times in 30 s: pushing on");
	}

	/** Hands the unit's claimed job back to its Core and logs why. */
	private void giveUpJob(Mob mob, String why) {
		gaveUpSincePushOn = true;
		if (!(mob instanceof CoreLinked linked)
			|| !(mob.level() instanceof ServerLevel server)) {
			return;
		}
		CoreBlockEntity core = linked.obriRo$getCore(server).orElse(null);
		ColonyJob job = core == null ? null : core.claimedJob(mob).orElse(null);
		if (job == null) {
			return;
		}
		core.releaseJob(mob, job.id(), why);
		jobsGivenUp++;
		ObriRoMod.LOGGER.info("A {} of the Core at {} at {} gives up its job ({}{}): {}",
			mob.getType().toShortString(), core.seat().toShortString(),
			mob.blockPosition().toShortString(), job.description(),
			job.destination() == null ? "" : " at " + job.destination().toShortString(), why);
	}

	/** Start times (game ticks) of recent making-way episodes. */
	private final ArrayDeque<Long> wayEpisodes = new ArrayDeque<>();
	private boolean wasMakingWay;

	/** Episodes older than this are forgotten. */
	private static final long EPISODE_WINDOW_TICKS = 600;
	/** Episodes inside the window that make the unit push on. */
	private static final int EPISODES = 8;

	/** Score penalty for a yield cell lying between the unit and the traffic it yields to. */
	private static final double IN_LANE_COST = 2.0;
	/** Cached result of the side-lane check for a cell and side. */
	private BlockPos laneCell;
	private Direction laneSide;

	public boolean tick(Mob mob) {
		long now = mob.level().getGameTime();

		// After pushing on, give the job up if the unit still gets no closer to its goal.
		if (!gaveUpSincePushOn && now - pushedOnAt <= GIVE_UP_WINDOW_TICKS) {
			UnitMind mind = UnitMind.peek(mob);
			if (mind != null && mind.stuckTicks(now) >= giveUpTicks()) {
				giveUpJob(mob, "pushed on through other units, then no closer to "
					+ (mind.goal() == null ? "its goal" : mind.goal().toShortString())
					+ " for " + giveUpTicks() / 20 + " s");
			}
		}

		// Right after pushing on, ignore traffic entirely.
		if (now < ignoreUntil) {
			clear(mob);
			return false;
		}

		boolean handling = protocolTick(mob);
		// A new episode starts whenever making way begins.
		if (handling && !wasMakingWay) {
			wayEpisodes.addLast(now);
		}
		wasMakingWay = handling;
		// Episodes older than 600 ticks (30 s) drop off, so 8 starts within 30 s trigger a
		// push-on.
		while (!wayEpisodes.isEmpty() && now - wayEpisodes.peekFirst() > EPISODE_WINDOW_TICKS) {
			wayEpisodes.removeFirst();
		}
		if (!handling) {
			makingWaySince = -1;
		} else if (makingWaySince < 0) {
			makingWaySince = now;
		} else if (now - makingWaySince > LIVELOCK_TICKS) {
			return pushOn(mob, now, "Stopped making way after 20 s without a break: pushing on");
		}
		// Making way over and over within the window counts as a livelock too.
		if (handling && wayEpisodes.size() >= EPISODES) {
			return pushOn(mob, now, "Made way 8 times in 30 s: pushing on");
		}
		return handling;
	}

	private boolean pushOn(Mob mob, long now, String why) {
		// A second push-on within 1200 ticks (60 s) of the last one gives the job up.
		boolean again = now - pushedOnAt <= GIVE_UP_WINDOW_TICKS;
		pushedOnAt = now;
		gaveUpSincePushOn = false;
		makingWaySince = -1;
		// Counters reset, so the push-on does not trigger again at once.
		wayEpisodes.clear();
		wasMakingWay = false;
		ignoreUntil = now + PUSH_ON_TICKS;
		clear(mob);
		UnitMind.failed(mob, why);
		if (again) {
			giveUpJob(mob, "had to push on through other units twice within a minute");
		}
		return false;
	}

	/** Returns whether this tick was spent making way. */
	private boolean protocolTick(Mob mob) {
		long now = mob.level().getGameTime();
		Map<UUID, YieldRequest> requests = REQUESTS.computeIfAbsent(mob.level(), ignored -> new HashMap<>());
		// Reading empties the mailbox, so a request is consumed even if it is then ignored.
		YieldRequest request = requests.remove(mob.getUUID());
		// A live pending clearance takes precedence over whatever arrived in the mailbox.
		if (pendingClearance != null && pendingClearance.expires <= now) {
			pendingClearance = null;
		}
		if (pendingClearance != null) {
			request = pendingClearance;
		}
		boolean requested = request != null && request.expires > now;
		if (requested) {
			lastRequestedStation = request.station;
			lastRequesterPosition = request.requesterPosition;
		}

		if (mob.getTarget() != null) {
			clear(mob);
			return false;
		}
		if (!CoreWayfinder.engaged(mob) && CoreMovement.recoverEdgeFooting(mob)) {
			return true;
		}

		if (yieldTarget != null) {
			// While time remains, the target's standability is rechecked only one tick in five,
			// staggered by tick count and id.
			if (now < yieldingUntil && (Math.floorMod(mob.tickCount + mob.getId(), 5) != 0
					|| CoreMovement.canStandForWork(mob, yieldTarget))) {
				// The 40-tick lease is renewed every tick spent yielding.
				reserve(mob, yieldTarget);
				Vec3 yieldCenter = Vec3.atBottomCenterOf(yieldTarget);
				double remaining = mob.distanceToSqr(yieldCenter);
				// 0.0064 is 0.08 squared: within 0.08 blocks the unit stops.
				if (remaining < 0.0064 && mob.onGround()) {
					mob.getNavigation().stop();
					mob.getMoveControl().setWantedPosition(mob.getX(), mob.getY(), mob.getZ(), 0);
					return true;
				}
				// Within 0.6 blocks on the same floor, the move control steers to a point 0.03
				// blocks past the center along the approach.
				if (remaining < 0.36 && mob.onGround() && Math.abs(mob.getY() - yieldCenter.y) < 0.05) {
					Vec3 center = yieldCenter.add(
						yieldCenter.subtract(mob.position()).normalize().scale(0.03));
					mob.getNavigation().stop();
					mob.getMoveControl().setWantedPosition(center.x, center.y, center.z, 0.8);
					return true;
				}
				// The route is rebuilt only when navigation is idle or aimed elsewhere.
				if (mob.getNavigation().isDone() || !yieldTarget.equals(mob.getNavigation().getTargetPos())) {
					mob.getNavigation().moveTo(yieldTarget.getX() + 0.5, yieldTarget.getY(), yieldTarget.getZ() + 0.5, 1.0);
				}
				return true;
			}
			clear(mob);
			return false;
		}
		// A unit waiting on a dependency retries every 5 ticks and holds in between.
		if (pendingClearance != null && now < nextClearanceRetry) {
			holdForClearance(mob);
			return true;
		}

		// A unit queued at a narrow passage keeps waiting unless asked to move.
		if (!requested && CoreNarrowPassage.waiting(mob)) {
			return true;
		}

		// Two units heading against each other on a narrow route: the one with
		// the higher UUID yields, the other holds still while they are close.
		Vec3 heading = !mob.getNavigation().isDone() ? routeHeading(mob)
			: heldAt == now - 1 ? holdHeading : null;
		Mob opposing = requested || CoreNarrowPassage.owns(mob)
			? null : opposingOnNarrowRoute(mob, heading, now);
		if (opposing != null) {
			// The yielding unit treats the opposing unit's cell as the station to clear.
			if (mob.getUUID().compareTo(opposing.getUUID()) > 0) {
				request = new YieldRequest(opposing.blockPosition(), opposing.position(),
					Set.of(opposing.getUUID(), mob.getUUID()), now + 40);
				requested = true;
			} else if (horizontalDistance(mob, opposing) < 4.0) {
				mob.getNavigation().stop();
				mob.getMoveControl().setWantedPosition(mob.getX(), mob.getY(), mob.getZ(), 0);
				holdHeading = heading;
				heldAt = now;
				return true;
			}
		}

		if (progressAnchor == null) {
			progressAnchor = mob.position();
			nextProgressCheck = now + 20;
		}
		// Without a request, progress is checked once per 20 ticks, so blockedTicks grows in steps
		// of 20.
		if (!requested && now < nextProgressCheck) {
			return false;
		}
		nextProgressCheck = now + 20;

		// Track how long the unit has stayed in roughly one spot.
		if (stillAnchor == null || mob.position().distanceToSqr(stillAnchor) > 0.16) {
			stillAnchor = mob.position();
			stillSince = now;
		}
		boolean stalled = !mob.getNavigation().isDone()
			&& mob.position().distanceToSqr(progressAnchor) < 0.16;
		progressAnchor = mob.position();
		// A request counts as blocked long enough to act at once; otherwise
		// blocked time grows while stalled and resets on progress.
		blockedTicks = requested ? 80 : stalled ? blockedTicks + 20 : 0;
		// Acting needs at least one stalled check and ground under the feet.
		if (blockedTicks < 20 || !mob.onGround()) {
			return false;
		}

		List<Mob> neighbors = mob.level().getEntitiesOfClass(Mob.class, mob.getBoundingBox().inflate(1.25),
			other -> other != mob && other.isAlive() && other instanceof CoreLinked);
		// Blocked with no unit nearby: after a while drop the route.
		if (neighbors.isEmpty() && !requested) {
			// After three stalled checks with no neighbor, the route is dropped.
			if (blockedTicks >= 60) {
				mob.getNavigation().stop();
				release(mob);
				blockedTicks = 0;
			}
			return false;
		}
		// Ask idle units at the next node to move; a passage owner waits a while before yielding itself.
		if (blockedTicks >= 20 && !requested && !mob.getNavigation().isDone()) {
			requestClearance(mob, mob.getNavigation().getPath().getNextNodePos());
			// A passage owner keeps its route until it has been blocked for 160 ticks.
			if (CoreNarrowPassage.owns(mob) && blockedTicks < 160) {
				return false;
			}
		}
		// The lowest UUID among the neighbors holds its ground for a while longer.
		boolean hasPriority = neighbors.stream().allMatch(other -> mob.getUUID().compareTo(other.getUUID()) < 0);
		if (hasPriority && blockedTicks < 80) {
			return false;
		}
		// Neighbors cannot be empty here without a request, so the division is safe.
		Vec3 center = requested ? request.requesterPosition
			: neighbors.stream().map(Entity::position).reduce(Vec3.ZERO, Vec3::add)
				.scale(1.0 / neighbors.size());
		ArrayList<BlockPos> choices = new ArrayList<>();
		// The search covers a 7×3×7 box, keeping cells 1 to about 3.16 blocks from the feet.
		for (BlockPos candidate : BlockPos.betweenClosed(
			mob.blockPosition().offset(-3, -1, -3), mob.blockPosition().offset(3, 1, 3))) {
			double distance = mob.distanceToSqr(Vec3.atBottomCenterOf(candidate));
			if (distance < 1 || distance > 10 || !available(mob, candidate)
				|| !CoreNarrowPassage.clearYieldPosition(mob, candidate)
				|| !CoreMovement.canStandForWork(mob, candidate)) {
				continue;
			}
			choices.add(candidate.immutable());
		}
		// Prefer near cells far from the traffic; cells in the lane from the
		// traffic's center through the unit are penalised.
		Vec3 lane = new Vec3(mob.getX() - center.x, 0, mob.getZ() - center.z);
		Vec3 laneHeading = lane.lengthSqr() > 0.01 ? lane.normalize() : null;
		double bodyWidth = mob.getBbWidth();
		// Lower scores win. A cell 2 blocks from the unit and 3 from the traffic scores 4 - 4.5 =
		// -0.5, or 1.5 if it lies in the lane.
		choices.sort(Comparator.comparingDouble(pos -> mob.distanceToSqr(Vec3.atBottomCenterOf(pos))
			- 0.5 * Vec3.atBottomCenterOf(pos).distanceToSqr(center)
			+ (inLane(pos, center, laneHeading, bodyWidth) ? IN_LANE_COST : 0)));
		int attempts = 0;
		Mob clearanceDependency = null;
		StringBuilder searched = new StringBuilder();
		boolean longStill = now - stillSince >= CORNER_CUT_AFTER_TICKS;
		for (BlockPos choice : choices) {
			// At most 12 paths are built per search.
			if (++attempts > 12) {
				break;
			}
			Path path = mob.getNavigation().createPath(choice, 0);
			boolean passageClear = path != null && path.canReach()
				&& CoreNarrowPassage.canYieldAlong(mob, path);
			BodyObstruction obstruction = passageClear
				? firstBodyObstruction(mob, path) : null;
			// After standing still long enough, an obstruction at the first
			// node is ignored if the path can skip that node.
			boolean cutsCorner = false;
			// Only an obstruction at node 0 can be cut past.
			if (obstruction != null && longStill && obstruction.node == 0
				&& cutsUnreachedCorner(mob, path)) {
				obstruction = null;
				cutsCorner = true;
			}
			String outcome = path == null ? "missing"
				: !path.canReach() ? "partial"
				: !passageClear ? "passage"
				: obstruction != null ? "body"
				: "chosen";
			searched.append(choice.toShortString()).append(':').append(outcome)
				.append(cutsCorner ? " past its first corner" : "")
				.append(';');
			if (obstruction != null) {
				searched.append("node=").append(obstruction.node).append('@')
					.append(path.getNodePos(obstruction.node).toShortString())
					.append(" blocker=").append(obstruction.blocker.position())
					.append(' ').append(obstruction.reason).append(';');
			}
			// While handling a request, the first idle blocker outside the
			// chain becomes a dependency to ask in turn.
			if (requested && clearanceDependency == null && obstruction != null
				&& request.chain.size() < 8) {
				Mob blocker = obstruction.blocker;
				if (blocker.getNavigation() instanceof CoreGroundNavigation
					&& blocker.getNavigation().isDone() && blocker.getTarget() == null
					&& !request.chain.contains(blocker.getUUID())) {
					clearanceDependency = blocker;
				}
			}
			if (!outcome.equals("chosen")) {
				continue;
			}
			pendingClearance = null;
			yieldSearch = searched.toString();
			yieldTarget = choice;
			// A yield lasts 50 ticks unless renewed by a new search.
			yieldingUntil = now + 50;
			reserve(mob, choice);
			// Skip the first node when cutting its corner.
		if (cutsCorner) {
			// Node 0 is skipped so the route starts at the corner's far side.
			path.setNextNodeIndex(1);
		}
		mob.getNavigation().moveTo(path, 1.0);
		blockedTicks = 0;
		return true;
		}
		// No cell found: pass the request on to the blocking dependency and wait for it.
		yieldSearch = searched.isEmpty() ? "no candidates" : searched.toString();
		if (clearanceDependency != null) {
			// The forwarded request keeps the original expiry, so the whole chain lapses together.
			HashSet<UUID> chain = new HashSet<>(request.chain);
			chain.add(clearanceDependency.getUUID());
			if (enqueue(mob.level(), clearanceDependency.getUUID(), new YieldRequest(
				clearanceDependency.blockPosition(), mob.position(), Set.copyOf(chain), request.expires))) {
					// The unit keeps its own request as pendingClearance and retries it after the
					// dependency moves.
					pendingClearance = request;
				}
		}
		if (pendingClearance != null) {
			nextClearanceRetry = now + 5;
			holdForClearance(mob);
			return true;
		}
		return false;
	}

	private static boolean inLane(BlockPos cell, Vec3 from, Vec3 heading, double bodyWidth) {
		if (heading == null) {
			return false;
		}
		Vec3 offset = new Vec3(cell.getX() + 0.5 - from.x, 0, cell.getZ() + 0.5 - from.z);
		double along = offset.dot(heading);
		// A cell is in the lane when it lies ahead of the traffic center toward the unit, less
		// than one body width from that line.
		return along > 0 && offset.lengthSqr() - along * along < bodyWidth * bodyWidth;
	}

	private static double horizontalDistance(Mob a, Mob b) {
		double x = a.getX() - b.getX();
		double z = a.getZ() - b.getZ();
		return x * x + z * z;
	}

	private Mob opposingOnNarrowRoute(Mob mob, Vec3 heading, long now) {
		if (!mob.onGround() || heading == null) {
			return null;
		}
		// The side cells tested lie across the heading: a mostly east-west heading checks north
		// and south.
		Direction side = Math.abs(heading.x) >= Math.abs(heading.z)
			? Direction.NORTH : Direction.EAST;
		// Standable cells on both sides mean the route is not narrow.
		if (sideLanes(mob, side, now)) {
			return null;
		}
		return mob.level().getEntitiesOfClass(Mob.class, mob.getBoundingBox().inflate(3.25),
				other -> other != mob && other.isAlive() && other instanceof CoreLinked
					&& other.getTarget() == null).stream()
			// Units ahead within the corridor and heading the opposite way.
			.filter(other -> {
				Vec3 delta = new Vec3(other.getX() - mob.getX(), 0,
					other.getZ() - mob.getZ());
				double forward = delta.dot(heading);
				// The corridor runs 0.15 to 3.25 blocks ahead and about 0.89 blocks to each side,
				// since 0.80 is a squared value.
				if (forward <= 0.15 || forward > 3.25
					|| delta.lengthSqr() - forward * forward > 0.80) {
					return false;
				}
				Vec3 otherHeading = routeHeading(other);
				// A dot product below -0.5 means the headings are more than 120 degrees apart.
				return otherHeading != null && heading.dot(otherHeading) < -0.5;
			})
			.min(Comparator.comparingDouble(other -> horizontalDistance(mob, other)))
			.orElse(null);
	}

	private long laneAt = Long.MIN_VALUE;
	private boolean laneWide;
	private boolean sideLanes(Mob mob, Direction side, long now) {
		BlockPos cell = mob.blockPosition();
		// The cached answer is reused for up to 10 ticks for the same cell and side.
		if (side == laneSide && cell.equals(laneCell)
			&& now >= laneAt && now - laneAt < 10) {
			return laneWide;
		}
		laneCell = cell;
		laneSide = side;
		laneAt = now;
		laneWide = CoreMovement.canStandForWork(mob, cell.relative(side))
			&& CoreMovement.canStandForWork(mob, cell.relative(side.getOpposite()));
		return laneWide;
	}

	private static Vec3 routeHeading(Mob mob) {
		Path path = mob.getNavigation().getPath();
		if (path == null || path.isDone()) {
			return null;
		}
		Vec3 delta = path.getNextEntityPos(mob).subtract(mob.position())
			.multiply(1, 0, 1);
		// Returns null once the next node is all but reached.
		return delta.lengthSqr() > 0.0001 ? delta.normalize() : null;
	}

	/**
	 * Heading kept while holding for an opposing unit, reused on the next
	 * tick once navigation has been stopped.
	 */
	private Vec3 holdHeading;
	private long heldAt = Long.MIN_VALUE;

	/**
	 * Navigation is stopped and the lease released only if a yield was active; the mailbox is left
	 * untouched.
	 */
	private void clear(Mob mob) {
		if (yieldTarget != null) {
			mob.getNavigation().stop();
			release(mob);
		}
		yieldTarget = null;
		pendingClearance = null;
		blockedTicks = 0;
		progressAnchor = mob.position();
	}
}
