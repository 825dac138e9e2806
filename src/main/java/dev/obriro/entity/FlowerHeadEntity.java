package dev.obriro.entity;

import dev.obriro.registry.ModEntities;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The Flower Creature that watches a colony — a stalk holding a broad bloom
 * whose centre is a single eye.
 *
 * <h2>Shape</h2>
 * <p>One shallow disc carried on a neck. The petals radiate from the eye, which
 * sits at the disc's centre; the neck runs from the entity's position to that
 * centre.
 *
 * <h2>What it shows</h2>
 * <p>{@code rise} grows the neck, {@code open} widens the bloom and {@code lid}
 * closes the eye. The colony tells it these values, and only what changed is
 * written.
 *
 * <h2>Where it points</h2>
 * <p>The server picks a player to watch and turns toward it a little each tick,
 * holding its heading as a yaw and a tilt from straight up.
 */
public final class FlowerHeadEntity extends Entity {

	public static final float WIDTH = 10f;
	public static final float HEIGHT = 6f;

	/** The disc's radius (blocks). */
	public static final double DISC_RADIUS = 5.5;
	/** How many petals radiate from the eye. */
	public static final int PETALS = 8;
	/** How far a petal reaches, out to its narrow tip (blocks). */
	public static final double PETAL_LENGTH = 11.0;
	/** A petal's width at its base (blocks). */
	public static final double PETAL_WIDTH = 9.0;
	/** The neck at rise 0 and at rise 1 — it stands from the core up to the eye. */
	public static final double NECK_SHORT = 0.6;
	public static final double NECK_LONG = 4.0;

	/** How many degrees it turns toward its heading, each server tick. */
	public static final float TURN_DEGREES = 0.5f;
	/** How far the eye can tilt away from straight up (degrees). */
	public static final float MOST_TILT = 120f;
	/** How far it tilts when it has nobody to look at. */
	public static final float WANDER_TILT = 25f;
	/** How it turns when it has nobody to look at (degrees per tick). */
	public static final float WANDER_TURN = 0.15f;
	/** How long it lasts without being told anything before it leaves (server ticks). */
	public static final int FORGET_TICKS = 100;
	/**
	 * A player must be this much nearer than the one it has before it turns away
	 * (blocks) — otherwise two of equal distance have it swinging back and forth.
	 */
	public static final double NEARER_BY = 8.0;

	/** What its eye shows. */
	public enum Eye {
		/** Asleep or dark — closed to a line. */
		SHUT,
		/** Alert — wide and quick, glancing about. */
		DART,
		/** Still and attentive. */
		SETTLE,
		/** Held on something: it stares at a player. */
		GAZE
	}

	/**
	 * Rise, open and lid are kept in 0..1, because tell() clamps each one before writing it.
	 */
	private static final EntityDataAccessor<Float> DATA_RISE =
			SynchedEntityData.defineId(FlowerHeadEntity.class, EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Float> DATA_OPEN =
			SynchedEntityData.defineId(FlowerHeadEntity.class, EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Float> DATA_LID =
			SynchedEntityData.defineId(FlowerHeadEntity.class, EntityDataSerializers.FLOAT);
	/**
	 * Holds the Eye ordinal as a byte, so reordering the enum changes what a stored value means.
	 * eye() clamps any byte outside the enum's range.
	 */
	private static final EntityDataAccessor<Byte> DATA_EYE =
			SynchedEntityData.defineId(FlowerHeadEntity.class, EntityDataSerializers.BYTE);
	/**
	 * Yaw is kept wrapped to -180..180 degrees. Tilt is kept in 0..MOST_TILT degrees measured from
	 * straight up.
	 */
	private static final EntityDataAccessor<Float> DATA_YAW =
			SynchedEntityData.defineId(FlowerHeadEntity.class, EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Float> DATA_TILT =
			SynchedEntityData.defineId(FlowerHeadEntity.class, EntityDataSerializers.FLOAT);
	/** The entity id of the player it is watching, or -1 for none. */
	private static final EntityDataAccessor<Integer> DATA_TARGET =
			SynchedEntityData.defineId(FlowerHeadEntity.class, EntityDataSerializers.INT);
	/** Felled ({@link #dead()}). */
	private static final EntityDataAccessor<Boolean> DATA_DEAD =
			SynchedEntityData.defineId(FlowerHeadEntity.class, EntityDataSerializers.BOOLEAN);

	/** Its colony. */
	@Nullable
	private UUID coreId;
	/** Ticks since the last telling; past {@link #FORGET_TICKS} an unheld one is gone. */
	private int sinceTold;
	/**
	 * How far across a player may be for it to turn to them (blocks). The colony
	 * hands this over with each telling; defaulted so an instance reads sanely
	 * before its first update.
	 */
	private int gazeRange = 128;
	/** Server side: the player it is watching, if any. */
	@Nullable
	private UUID gazed;
	/** Server side: held for a showcase, so it stays without being told anything. */
	private boolean held;
	/** Server side: the point a held one is made to look at, or null. */
	@Nullable
	private Vec3 lookForShowcase;
	/** Client side: last tick's state, for interpolating between snapshots. */
	public float riseO, openO, lidO, yawO, tiltO;
	/** Client side: the tick at which the eye began showing what it does, so it can blink in. */
	public float eyeSince;
	/**
	 * Starts null, so the first client tick always records eyeSince.
	 */
	@Nullable
	private Eye eyeSeen;

	public FlowerHeadEntity(EntityType<? extends FlowerHeadEntity> type, Level level) {
		super(type, level);
		// No physics and no gravity, so it stays where make() or moveTo placed it.
		this.noPhysics = true;
		this.setNoGravity(true);
	}

	/** A fresh Flower Creature for a colony. */
	public static FlowerHeadEntity make(ServerLevel level, UUID coreId, Vec3 anchor) {
		// This only builds the entity; the caller has to add it to the level.
		FlowerHeadEntity e = new FlowerHeadEntity(ModEntities.FLOWER_HEAD, level);
		e.coreId = coreId;
		// The entity's own rotation is left at zero. Its heading lives in DATA_YAW and DATA_TILT.
		e.moveTo(anchor.x, anchor.y, anchor.z, 0f, 0f);
		return e;
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		builder.define(DATA_RISE, 0f);
		builder.define(DATA_OPEN, 0f);
		builder.define(DATA_LID, 0f);
		builder.define(DATA_EYE, (byte) Eye.SHUT.ordinal());
		builder.define(DATA_YAW, 0f);
		builder.define(DATA_TILT, 0f);
		// -1 means it watches nobody, matching targetId() and target().
		builder.define(DATA_TARGET, -1);
		builder.define(DATA_DEAD, false);
	}

	// ---- The telling ----------------------------------------------------

	/**
	 * Update what it shows and keep it alive. {@code gazeRange} is how far across
	 * a player may be for it to turn to them.
	 */
	public void tell(@Nullable UUID colonyId, float rise, float open, float lid, Eye eye, boolean dead, int gazeRange) {
		// A null id keeps the colony it already has.
		if (colonyId != null) this.coreId = colonyId;
		// Resets the countdown that tick() uses to discard an entity nobody tells anything.
		this.sinceTold = 0;
		// Only write what changed: every write marks the data dirty and is sent to
		// every watcher.
		set(DATA_RISE, Mth.clamp(rise, 0f, 1f));
		set(DATA_OPEN, Mth.clamp(open, 0f, 1f));
		set(DATA_LID, Mth.clamp(lid, 0f, 1f));
		if (entityData.get(DATA_EYE) != (byte) eye.ordinal()) entityData.set(DATA_EYE, (byte) eye.ordinal());
		if (entityData.get(DATA_DEAD) != dead) entityData.set(DATA_DEAD, dead);
		// A negative range becomes 0, which only a player exactly level with it across passes.
		this.gazeRange = Math.max(0, gazeRange);
	}

	private void set(EntityDataAccessor<Float> id, float value) {
		// A change of 1e-4 or less is not written, so the stored value can trail the asked one by
		// that much. TURN_DEGREES is far above this threshold.
		if (Math.abs(entityData.get(id) - value) > 1e-4f) entityData.set(id, value);
	}

	/**
	 * Aim it directly. Sets current and previous together so it lands rather than
	 * sweeping.
	 */
	public void faceAt(float yaw, float tiltDeg) {
		// Unlike tell(), these writes always happen. Yaw 190 is stored as -170.
		entityData.set(DATA_YAW, Mth.wrapDegrees(yaw));
		entityData.set(DATA_TILT, Mth.clamp(tiltDeg, 0f, MOST_TILT));
		this.yawO = this.yaw();
		this.tiltO = this.tilt();
	}

	/**
	 * Hold it for a showcase, looking at {@code at} — or null to take no direction
	 * of its own. The aim is taken from the disc's middle, which moves as the head
	 * turns, so it is repeated a few times to converge.
	 */
	public void holdForShowcase(@Nullable Vec3 at) {
		this.held = true;
		this.lookForShowcase = at;
		if (at == null) return;
		// discMiddle() depends on the current facing, so each pass re-aims from where the last
		// pass left the disc. The loop stops early once the point sits at the middle.
		for (int i = 0; i < 4; i++) {
			Vec3 aim = at.subtract(discMiddle());
			if (aim.lengthSqr() <= 1e-6) break;
			aim = aim.normalize();
			// atan2(x, z) and acos(y) invert faceVector. For example, aim (0, 0, 1) gives yaw 0
			// and tilt 90.
			faceAt((float) Math.toDegrees(Math.atan2(aim.x, aim.z)),
					(float) Math.toDegrees(Math.acos(Mth.clamp(aim.y, -1.0, 1.0))));
		}
	}

	/** The colony it belongs to, or null. */
	@Nullable
	public UUID coreId() {
		return coreId;
	}

	public float rise() {
		return entityData.get(DATA_RISE);
	}

	public float open() {
		return entityData.get(DATA_OPEN);
	}

	public float lid() {
		return entityData.get(DATA_LID);
	}

	public Eye eye() {
		Eye[] all = Eye.values();
		return all[Mth.clamp(entityData.get(DATA_EYE), 0, all.length - 1)];
	}

	public boolean dead() {
		return entityData.get(DATA_DEAD);
	}

	public float yaw() {
		return entityData.get(DATA_YAW);
	}

	public float tilt() {
		return entityData.get(DATA_TILT);
	}

	/** The id of the player it is watching, or -1. */
	public int targetId() {
		return entityData.get(DATA_TARGET);
	}

	/** The player it is watching, resolved on this side, or null if none or unloaded. */
	@Nullable
	public Player target() {
		int id = targetId();
		// Negative ids and entities that are not loaded on this side both give null.
		return id >= 0 && level().getEntity(id) instanceof Player p ? p : null;
	}

	// ---- Orientation ------------------------------------------------------

	/**
	 * The direction a flower faces for a given heading: {@code y = cos(tilt)},
	 * {@code x = sin(tilt)·sin(yaw)}, {@code z = sin(tilt)·cos(yaw)}, with tilt
	 * measured from straight up.
	 */
	public static Vec3 faceVector(float yawDegrees, float tiltDegrees) {
		double yaw = Math.toRadians(yawDegrees);
		double tilt = Math.toRadians(tiltDegrees);
		// For example, yaw 90 and tilt 90 give (1, 0, 0). Any yaw with tilt 0 gives (0, 1, 0).
		return new Vec3(Math.sin(tilt) * Math.sin(yaw), Math.cos(tilt), Math.sin(tilt) * Math.cos(yaw));
	}

	/** Where it is looking, from its current tilt and yaw. */
	public Vec3 face() {
		return faceVector(yaw(), tilt());
	}

	/** How long its neck is at a given rise, in blocks. */
	public static double neck(float rise) {
		// At rise 0.5 the neck is 0.6 + 3.4 × 0.5 = 2.3 blocks.
		return NECK_SHORT + (NECK_LONG - NECK_SHORT) * rise;
	}

	/** The disc's middle — a point {@link #neck} out along where it looks. */
	public Vec3 discMiddle() {
		return position().add(face().scale(neck(rise())));
	}

	/**
	 * The angle, in degrees, between where it is looking and a point in the world,
	 * measured from the disc's middle, where the eye is. 180° is directly behind.
	 */
	public double angleTo(Vec3 point) {
		Vec3 to = point.subtract(discMiddle());
		// A point at the disc's middle has no direction, so it counts as straight ahead.
		if (to.lengthSqr() < 1e-6) return 0.0;
		return Math.toDegrees(Math.acos(Mth.clamp(face().dot(to.normalize()), -1.0, 1.0)));
	}

	// ---- Tick -------------------------------------------------------------

	@Override
	public void tick() {
		if (level().isClientSide) {
			// Copies the synced values before anything else this tick, so the renderer can
			// interpolate from last tick's state to the new one.
			this.riseO = rise();
			this.openO = open();
			this.lidO = lid();
			this.yawO = yaw();
			this.tiltO = tilt();
			if (eye() != eyeSeen) {
				eyeSeen = eye();
				eyeSince = tickCount;
			}
		}
		this.baseTick();
		// Everything below runs on the server only.
		if (isRemoved() || !(level() instanceof ServerLevel server)) return;

		// Nothing told it anything for a while: it leaves unless it is held.
		if (!held && ++sinceTold > FORGET_TICKS) {
			discard();
			return;
		}

		turn(server);
	}

	/** Turn toward whatever it wants to look at. Server only. */
	private void turn(ServerLevel server) {
		Eye eye = eye();
		Vec3 want = null;
		// A showcase point wins over every eye state, including when it is dead.
		if (lookForShowcase != null) {
			want = lookForShowcase.subtract(discMiddle());
		} else if (eye == Eye.GAZE && !dead()) {
			// It re-picks every 10 ticks. While it watches nobody, it re-picks every tick.
			if (tickCount % 10 == 0 || gazed == null) pickTarget(server);
			// A player who left the server resolves to null here, and it falls through to
			// wandering.
			Player who = gazed == null ? null : server.getPlayerByUUID(gazed);
			if (who != null) {
				want = who.getEyePosition().subtract(discMiddle());
			} else {
				// Nobody to look at: pan slowly and bob the tilt a little.
				float yaw = yaw() + WANDER_TURN;
				// Tilt bobs between 15 and 35 degrees, taking about 628 ticks per swing.
				float tilt = WANDER_TILT + 10.0f * Mth.sin(tickCount * 0.01f);
				want = faceVector(yaw, tilt);
			}
		} else if (eye == Eye.SHUT) {
			// A shut eye settles straight up.
			want = faceVector(yaw(), 0f);
		}
		// Losing interest clears the watched player.
		if (eye != Eye.GAZE && gazed != null) {
			gazed = null;
			entityData.set(DATA_TARGET, -1);
		}

		// A zero-length wish cannot be normalised, so it keeps its heading.
		if (want == null || want.lengthSqr() < 1e-6) return;
		turnToward(want.normalize(), TURN_DEGREES);
	}

	/**
	 * Who it would watch: the nearest player it can see. One already being watched
	 * is kept unless another is at least {@link #NEARER_BY} blocks nearer.
	 */
	private void pickTarget(ServerLevel server) {
		ServerPlayer best = null;
		double bestDist = Double.MAX_VALUE;
		// This stays at MAX_VALUE unless the watched player is still seen this pass.
		double keptDist = Double.MAX_VALUE;
		for (ServerPlayer p : server.players()) {
			if (!seen(server, p)) continue;
			double dist = across(p);
			if (p.getUUID().equals(gazed)) keptDist = dist;
			if (dist < bestDist) {
				bestDist = dist;
				best = p;
			}
		}
		// The current player is kept unless the best is NEARER_BY closer. For example, kept at 20
		// and best at 14 keeps the current one, while best at 11 switches. Nobody seen clears the
		// target.
		UUID chosen = best == null ? null
				: keptDist < Double.MAX_VALUE && keptDist - bestDist < NEARER_BY ? gazed : best.getUUID();
		gazed = chosen;
		int id = -1;
		if (chosen != null) {
			Player resolved = server.getPlayerByUUID(chosen);
			if (resolved != null) id = resolved.getId();
		}
		// Only write what changed, so an unchanged target is not resent.
		if (entityData.get(DATA_TARGET) != id) entityData.set(DATA_TARGET, id);
	}

	/** Can it see this player: alive, in this level, within range across, and under open sky. */
	public boolean seen(ServerLevel server, Player player) {
		// Compares the level object itself, not its dimension.
		if (!player.isAlive() || player.isSpectator() || player.level() != server) return false;
		// Only horizontal distance counts; height does not.
		if (across(player) > gazeRange) return false;
		// Tested at the block holding the player's eyes, so a player under a roof is not seen.
		return server.canSeeSky(BlockPos.containing(player.getEyePosition()));
	}

	/** Horizontal distance to an entity. */
	private double across(Entity player) {
		double dx = player.getX() - getX();
		double dz = player.getZ() - getZ();
		return Math.sqrt(dx * dx + dz * dz);
	}

	/**
	 * Turn up to {@code maxDegrees} along the great circle from where it looks to
	 * {@code to}, and read yaw/tilt back out at the end.
	 */
	private void turnToward(Vec3 to, float maxDegrees) {
		Vec3 from = face();
		double angle = Math.acos(Mth.clamp(from.dot(to), -1.0, 1.0));
		double maxAngle = Math.toRadians(maxDegrees);
		Vec3 next;
		// Within one step it lands exactly on the wanted direction.
		if (angle <= maxAngle) {
			next = to;
		} else {
			Vec3 axis = from.cross(to);
			// The cross product vanishes when from and to point opposite ways, so a fixed axis
			// stands in.
			if (axis.lengthSqr() < 1e-9) axis = new Vec3(1, 0, 0);
			// Because axis is perpendicular to from, Rodrigues' term along the axis is zero and is
			// left out.
			axis = axis.normalize();
			// Rodrigues' rotation of `from` about `axis` by the capped angle.
			next = from.scale(Math.cos(maxAngle))
					.add(axis.cross(from).scale(Math.sin(maxAngle)));
		}
		// After clamping, it cannot look further than 30 degrees below horizontal.
		float tiltOut = (float) Math.toDegrees(Math.acos(Mth.clamp(next.y, -1.0, 1.0)));
		// Near the poles yaw is undefined — keep the current yaw rather than snap it.
		float yawOut = Math.abs(next.x) + Math.abs(next.z) < 1e-6
				? yaw() : (float) Math.toDegrees(Math.atan2(next.x, next.z));
		set(DATA_YAW, Mth.wrapDegrees(yawOut));
		set(DATA_TILT, Mth.clamp(tiltOut, 0f, MOST_TILT));
	}

	/**
	 * One line describing what its eye is on, as seen by {@code reader}. A shut or
	 * nearly closed eye reads as shut.
	 */
	public String gazeLine(@Nullable Player reader) {
		// A lid under 0.2 reads as shut whatever the eye state is.
		if (eye() == Eye.SHUT || lid() < 0.2f) return "its eye is shut";
		// Uses the synced id as resolved on this side, so a watched player who is not loaded here
		// reads as wandering.
		Player watched = target();
		if (watched == null) return "its eye wanders";
		if (reader != null && watched.getId() == reader.getId()) return "its eye is on you";
		String name = watched.getGameProfile().getName();
		return "its eye is on " + name;
	}

	// ---- Being one ------------------------------------------------------

	@Override
	public boolean shouldBeSaved() {
		// It is recreated by its colony rather than saved.
		return false;
	}

	@Override
	public boolean isPickable() {
		// It can still be picked out by the cursor even though it takes no damage.
		return !isRemoved();
	}

	/** Nothing can damage it. */
	@Override
	public boolean isInvulnerableTo(DamageSource source) {
		return true;
	}

	/** It takes no damage, from any source. */
	@Override
	public boolean hurt(DamageSource source, float amount) {
		return false;
	}

	@Override
	public boolean isPushable() {
		return false;
	}

	@Override
	public boolean canBeCollidedWith() {
		return false;
	}

	@Override
	public AABB getBoundingBoxForCulling() {
		// The whole bloom in any orientation, out to the tips of its petals.
		double r = 21.5;
		return new AABB(getX() - r, getY() - r, getZ() - r, getX() + r, getY() + r, getZ() + r);
	}

	@Override
	public boolean shouldRenderAtSqrDistance(double distance) {
		// Compared against a squared distance, so this is 512 blocks.
		return distance < 512.0 * 512.0;
	}

	/**
	 * Nothing is stored, which fits shouldBeSaved() returning false.
	 */
	@Override
	protected void readAdditionalSaveData(CompoundTag tag) {
	}

	@Override
	protected void addAdditionalSaveData(CompoundTag tag) {
	}
}
