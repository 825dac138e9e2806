package dev.obriro.entity;

import dev.obriro.block.LargeSapWebBlock;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyCarcasses;
import dev.obriro.colony.Stun;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The rules for the level-4 guardian, the Heartwood Colossus, taken out of
 * {@link CoreGuardianEntity}: where it makes its home inside the colony's dome,
 * what its bite does, and how it walks in and out of the dome through its four
 * gates.
 */
final class GuardianHeartwood {
	/**
	 * Holds static rules only.
	 */
	private GuardianHeartwood() {
	}

	/** True for the Heartwood Colossus — the only body these rules apply to. */
	static boolean is(CoreGuardianEntity g) {
		return g.guardianLevel() == 4;
	}

	/** A colossus whose home lies inside its core's dome. */
	static boolean byTheHeart(CoreGuardianEntity g) {
		BlockPos home = g.home();
		BlockPos seat = g.obriRo$getCorePos();
		// False when the home or the core position is unknown.
		return is(g) && home != null && seat != null && ColonyCarcasses.insideTheDome(seat, home);
	}

	/** The bite itself: hurt, and if that lands, try to stun. */
	static boolean bite(CoreGuardianEntity g, LivingEntity target) {
		// A stun is only tried when the hurt lands.
		if (!target.hurt(g.damageSources().mobAttack(g), (float) CoreGuardianEntity.biteDamage())) return false;
		return Stun.stun(target);
	}

	/**
	 * Does this landed bite seize the target? Only if it stunned, the colossus has
	 * a home and is not cocooning, and the target is not the one it just let go of.
	 */
	static boolean seizesAfterBite(CoreGuardianEntity g, LivingEntity target, boolean stunned, @Nullable UUID letGoOf) {
		// A null letGoOf matches no target.
		return stunned && is(g) && g.home() != null && !g.cocooning()
				&& !target.getUUID().equals(letGoOf);
	}

	/**
	 * Is this target within reach? A colossus at home reaches only inside its dome;
	 * anywhere else there is no limit here.
	 */
	static boolean inReach(CoreGuardianEntity g, LivingEntity target) {
		// A colossus whose home is not in the dome is never limited here.
		if (!byTheHeart(g)) return true;
		BlockPos seat = g.obriRo$getCorePos();
		return ColonyCarcasses.insideTheDome(seat, target.blockPosition());
	}

	/**
	 * May it work web at this cell? A colossus at home works only inside its dome; any other
	 * guardian only outside it, since it never walks into the dome (every cell there is shell to it).
	 */
	static boolean webCell(CoreGuardianEntity g, BlockPos pos) {
		BlockPos seat = g.obriRo$getCorePos();
		return seat == null || byTheHeart(g) == ColonyCarcasses.insideTheDome(seat, pos);
	}

	/**
	 * Bounds on the horizontal distance, in whole block offsets, from the core to a home.
	 */
	static final double HOME_MIN = 2.5;
	static final double HOME_MAX = 5.0;
	/** The ideal distance of a home from the core. */
	static final double HOME_BEST = 4.0;
	/** Each cell around a home that has no room for web costs this much. */
	static final double PER_CELL = 10.0;
	/** A home in line with a gate costs this much. */
	static final double GATE_WAY = 30.0;
	/** Each block away from {@link #HOME_BEST} costs this much. */
	static final double PER_BLOCK = 1.0;
	static final double OUT_SCORE = 10000.0;

	/**
	 * What a home at this cell costs, or -1 if it cannot be one. It must lie in
	 * the dome, on the core's level (within one block), between
	 * {@link #HOME_MIN} and {@link #HOME_MAX} across from the core, and with room
	 * for the body. Lower is better.
	 */
	static double homeScore(ServerLevel level, CoreBlockEntity core, BlockPos pos) {
		BlockPos seat = core.seat();
		if (!ColonyCarcasses.insideTheDome(seat, pos) || Math.abs(pos.getY() - seat.getY()) > 1) return -1;
		int tdx = pos.getX() - seat.getX(), tdz = pos.getZ() - seat.getZ();
		// For example, offset (3, 4) gives 5 and is allowed, while (4, 4) gives about 5.66 and is
		// not.
		double dist = Math.sqrt(tdx * tdx + tdz * tdz);
		if (dist < HOME_MIN || dist > HOME_MAX || !CoreGuardianEntity.homeCell(level, core, pos)) return -1;
		double w = CoreGuardianEntity.widthFor(4) * .5;
		// The body box is centred on the block and lifted 0.01, so the floor under it does not
		// count as a collision.
		AABB box = new AABB(pos.getX() + .5 - w, pos.getY() + .01, pos.getZ() + .5 - w,
				pos.getX() + .5 + w, pos.getY() + CoreGuardianEntity.heightFor(4), pos.getZ() + .5 + w);
		if (!level.noCollision(box)) return -1;
		int room = 0;
		int reach = CoreGuardianEntity.LARGE_WEB_RADIUS;
		// Counts the 5×5 = 25 cells around the home.
		for (int dx = -reach; dx <= reach; dx++) for (int dz = -reach; dz <= reach; dz++) {
			if (webRoom(level, core, pos.offset(dx, 0, dz))) room++;
		}
		int cells = (2 * reach + 1) * (2 * reach + 1);
		// Homes off the gate lines are free of the gate cost.
		boolean offGate = Math.abs(tdx) > 1 && Math.abs(tdz) > 1;
		// For example, (3, 3) with all 25 cells roomy costs 0 + 0 + |4.24 − 4| ≈ 0.24. The same at
		// (3, 0) costs 30 + 1 = 31.
		return (cells - room) * PER_CELL + (offGate ? 0 : GATE_WAY) + Math.abs(dist - HOME_BEST) * PER_BLOCK;
	}

	/** Whether the ground cell near {@code pos} has room for web: air, web, or a dry replaceable block. */
	private static boolean webRoom(ServerLevel level, CoreBlockEntity core, BlockPos pos) {
		BlockPos cell = CoreGuardianEntity.groundCell(level, pos, 2);
		if (cell == null || !ColonyCarcasses.insideTheDome(core.seat(), cell) || core.tendrilsKeepOff(cell)) return false;
		BlockState state = level.getBlockState(cell);
		// && binds before ||, so "dry" applies only to replaceable blocks.
		return LargeSapWebBlock.is(state) || state.isAir()
				|| state.canBeReplaced() && state.getFluidState().isEmpty();
	}

	/**
	 * The cheapest home around the core among loaded cells, or null if there is
	 * none. Ties keep the first found.
	 */
	@Nullable static CoreGuardianEntity.Home bestHome(ServerLevel level, CoreBlockEntity core) {
		BlockPos seat = core.seat();
		int r = (int) Math.ceil(HOME_MAX);
		CoreGuardianEntity.Home best = null;
		// Layers are tried in the order core level, above, below. Because a tie keeps the first
		// found, the core's own level wins ties.
		for (int dy : new int[] {0, 1, -1}) for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
			BlockPos candidate = seat.offset(dx, dy, dz);
			// Unloaded cells are skipped rather than loaded.
			if (!level.hasChunkAt(candidate)) continue;
			double cost = homeScore(level, core, candidate);
			if (cost < 0) continue;
			if (best == null || cost < best.score()) best = new CoreGuardianEntity.Home(candidate, cost);
		}
		return best;
	}

	// ---- The dome's gates -----------------------------------

	/** Within this distance of the core it counts as inside the dome. */
	static final double INSIDE = 6.0;
	/** A target within this distance of the core counts as inside the dome. */
	static final double TARGET_INSIDE = 7.0;
	/** The innermost point on a gate line it steps to. */
	static final double INNER = 4.0;
	/** The outermost point on a gate line it steps to. */
	static final double OUTER = 12.0;
	/** How far off a gate line it may be and still count as lined up. */
	static final double LINED = 1.0;
	/** How far ahead along a gate line it steps. */
	static final double AHEAD = 2.0;
	/** Half the width of a gate. */
	static final double GATE_HALF = 1.5;
	/** How far out from the core a gate runs. */
	static final double GATE_OUT = 9.5;

	/**
	 * The next point to walk to from {@code here} toward {@code to}, going in and
	 * out of the dome only along its gate lines. A target inside the dome is
	 * reached through the gate nearest to {@code here}; a target outside is left
	 * for by the gate facing it when already inside, or by the nearest one when
	 * near the ring.
	 */
	static Vec3 domeWay(BlockPos seat, Vec3 here, Vec3 to) {
		double cx = seat.getX() + .5, cz = seat.getZ() + .5;
		double dx = here.x - cx, dz = here.z - cz;
		double d = Math.sqrt(dx * dx + dz * dz);
		boolean inHere = level(seat, here.y);
		boolean inTo = level(seat, to.y);
		double ox = to.x - cx, oz = to.z - cz;
		// Uses the literal 7, the same as TARGET_INSIDE; the constant is not read here.
		boolean toInside = inTo && ox * ox + oz * oz < 7 * 7;
		if (toInside) {
			// Outside: walk the gate line in, unless already home.
			if (!inHere || d >= INSIDE) {
				int g = nearestGate(dx, dz);
				double along = dx * GX[g] + dz * GZ[g], side = Math.abs(dx * GZ[g] - dz * GX[g]);
				// While it is not yet out past 5.5 and within 1 of the line, it first heads to the
				// gate's outer end, 12 out. Once lined up, it steps 2 inward each call. For
				// example, along 10 aims at 8, and along 6 aims at INNER 4.
				if (!inHere || along <= 5.5 || side >= LINED)
					return gatePoint(cx, cz, g, OUTER, here.y);
				return gatePoint(cx, cz, g, Math.max(INNER, along - AHEAD), to.y);
			}
			return to;
		}
		// A target outside the dome is walked to directly once it is out of the dome's height band
		// or at least 11.5 from the core.
		if (!inHere || d >= 11.5) return to;
		// Leaving: from inside take the gate toward the target, from near the ring
		// the gate we stand by.
		int g = d < INSIDE ? nearestGate(ox, oz) : nearestGate(dx, dz);
		double along = dx * GX[g] + dz * GZ[g], side = Math.abs(dx * GZ[g] - dz * GX[g]);
		// Inside, it counts as lined up anywhere on the line's outward half. Near the ring, it
		// must already be past 5.5.
		boolean aligned = side < LINED && along > (d < INSIDE ? 0 : 5.5);
		// Steps 2 further out, no nearer than 6 and no further than OUTER. For example, along 3
		// aims at 6, and along 11 aims at 12.
		if (aligned) return gatePoint(cx, cz, g, Math.min(OUTER, Math.max(along, INNER) + AHEAD), here.y);
		// Not lined up yet: square up onto the gate line well inside the dome.
		return d < INSIDE ? gatePoint(cx, cz, g, INNER, here.y) : to;
	}

	/** Level with the dome: from 1.5 below the core up to 7 above it. */
	private static boolean level(BlockPos seat, double y) {
		return y >= seat.getY() - 1.5 && y <= seat.getY() + 8 - 1;
	}

	/** Whether {@code p} is inside the dome or in one of its gates. */
	static boolean inDomeOrGate(BlockPos seat, Vec3 p) {
		if (!level(seat, p.y)) return false;
		double dx = p.x - (seat.getX() + .5), dz = p.z - (seat.getZ() + .5);
		// Inside the 7.5 radius it counts as in the dome, without any gate test.
		if (dx * dx + dz * dz < 7.5 * 7.5) return true;
		int g = nearestGate(dx, dz);
		double along = dx * GX[g] + dz * GZ[g], side = Math.abs(dx * GZ[g] - dz * GX[g]);
		// A gate is a band 3 wide running out to 9.5 from the core.
		return side < GATE_HALF && along < GATE_OUT;
	}

	/**
	 * The next point to walk to when carrying something out toward {@code to}.
	 * Already in a gate, it keeps going out along it; otherwise it steps onto the
	 * gate facing the target.
	 */
	static Vec3 wayOut(BlockPos seat, Vec3 here, Vec3 to) {
		double cx = seat.getX() + .5, cz = seat.getZ() + .5;
		double dx = here.x - cx, dz = here.z - cz;
		double ox = to.x - cx, oz = to.z - cz;
		// A target inside the dome is walked to directly.
		if (level(seat, to.y) && ox * ox + oz * oz < TARGET_INSIDE * TARGET_INSIDE) return to;
		int g = nearestGate(dx, dz);
		double along = dx * GX[g] + dz * GZ[g], side = Math.abs(dx * GZ[g] - dz * GX[g]);
		// Already well out in a gate, it keeps stepping outward 2 at a time.
		if (side < LINED && along > 5.5) return gatePoint(cx, cz, g, Math.min(OUTER, Math.max(along, INNER) + AHEAD), here.y);
		// Not in a gate: step onto the one facing the target.
		g = nearestGate(ox, oz);
		along = dx * GX[g] + dz * GZ[g];
		side = Math.abs(dx * GZ[g] - dz * GX[g]);
		// Lined up with the target's gate on the outward side, it steps outward along it.
		// Otherwise it goes to that gate's inner point first.
		if (side < LINED && along > 0) return gatePoint(cx, cz, g, Math.min(OUTER, Math.max(along, INNER) + AHEAD), here.y);
		return gatePoint(cx, cz, g, INNER, here.y);
	}

	// ---- The gates, read as vectors ----------------------------------------------

	private static final double[] GX = {1, 0, -1, 0}, GZ = {0, 1, 0, -1};

	/**
	 * Gates are +x, +z, −x, −z in that order. The largest dot product wins, and a tie keeps the
	 * lower index: (0, 0) and the diagonal (1, 1) both give gate 0.
	 */
	private static int nearestGate(double dx, double dz) {
		int best = 0;
		double bd = -Double.MAX_VALUE;
		for (int i = 0; i < 4; i++) {
			double dot = dx * GX[i] + dz * GZ[i];
			if (dot > bd) {
				bd = dot;
				best = i;
			}
		}
		return best;
	}

	/** A point out {@code r} blocks along gate {@code g}. */
	private static Vec3 gatePoint(double cx, double cz, int g, double r, double y) {
		return new Vec3(cx + GX[g] * r, y, cz + GZ[g] * r);
	}
}
