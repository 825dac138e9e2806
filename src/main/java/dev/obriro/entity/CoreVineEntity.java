package dev.obriro.entity;

import dev.obriro.block.ColonyVeins;
import dev.obriro.block.InfestedGroundBlock;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyAdvancements;
import dev.obriro.colony.ColonyBloom;
import dev.obriro.colony.ColonyCarry;
import dev.obriro.colony.ColonyChunkTickets;
import dev.obriro.colony.ColonyDifficulty;
import dev.obriro.colony.ColonyThralls;
import dev.obriro.colony.ColonyWithering;
import dev.obriro.colony.CoreLinked;
import dev.obriro.colony.RivalInfections;
import dev.obriro.colony.Stun;
import dev.obriro.colony.UnitMind;
import dev.obriro.config.ColonyConfig;
import dev.obriro.network.ColonyNetwork;
import dev.obriro.registry.ModEntities;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/** The wrapping vine: a worker that travels through the colony's living veins and whips or grapples prey. */

public final class CoreVineEntity extends LivingEntity implements ColonyWithering.Withers {
  /**
   * Synced by ordinal; saved by name.
   */
  public enum Mode { ROOTED, TRAVELING }

  public enum Action { NONE, WHIP, GRAPPLE, SPIN }

  public static final float WIDTH = 0.8f;
  public static final float HEIGHT = 2.2f;
  public static final float LOW_HEIGHT = 0.5f;
  public static final float UPGRADED_HEIGHT = 1.6f;
  public static final int WHIP_TICKS = 8;
  public static final int SPIN_TICKS = 14;
  /** Ticks between looks for prey. */
  static final int LOOK_TICKS = 10;
  /** The hold breaks when the held creature is more than this many blocks from the grab point. */
  static final double HOLD_LOST = 6.0;
  /** How far off the hold target a held creature may sit before it counts as stuck, blocks. */
  static final double PULL_LOST = 1.5;
  /** How many consecutive stuck ticks before the hold breaks. */
  static final int LOST_TICKS = 60;
  /** Height of the grab point above the vine's base. */
  public static final double HOLD_UP = 0.3;
  /** How far a client-driven player may drift from the hold target before being pulled. */
  static final double PLAYER_STRAY = 2.0;
  /** How far past the allowed look cone a held player's view may stray before it is turned back, degrees. */
  static final double LOOK_STRAY = 20.0;
  static final int LOOK_STRAY_TICKS = 20;
  /** How long a creature that struggled free is safe from a grapple, ticks. */
  public static final int FREED_TICKS = 100;
  /** Minimum ticks between two counted struggles. */
  public static final int STRUGGLE_GAP = 2;
  /** Ticks the slack takes to rise after a struggle. */
  public static final int LOOSEN_TICKS = 3;
  /** Struggle time that pins the coil slack for showcases. */
  static final long STRUGGLE_HELD = Long.MAX_VALUE >> 2;
  /** Ticks after an attack before the vine may cocoon or move. */
  static final int IDLE_TICKS = 100;
  /** Ticks to wait for a held creature to reappear after a reload. */
  static final int HELD_WAIT_TICKS = 40;

  public static int cap() {
    return ColonyDifficulty.forPlayers(ColonyConfig.get(ColonyConfig.VINE_CAP));
  }

  public static int biomassCost() {
    return ColonyConfig.get(ColonyConfig.VINE_BIOMASS_COST);
  }

  public static int growTicks() {
    return ColonyConfig.ticks(ColonyConfig.VINE_GROW_SECONDS);
  }

  public static double whipReach() {
    return ColonyConfig.get(ColonyConfig.VINE_WHIP_REACH);
  }

  public static double grappleReach() {
    return ColonyConfig.get(ColonyConfig.VINE_GRAPPLE_REACH);
  }

  public static double whipDamage() {
    return ColonyConfig.get(ColonyConfig.VINE_WHIP_DAMAGE);
  }

  public static double whipPull() {
    return ColonyConfig.get(ColonyConfig.VINE_WHIP_PULL);
  }

  public static double grappleDamage() {
    return ColonyConfig.get(ColonyConfig.VINE_GRAPPLE_DAMAGE);
  }

  public static int grappleDamageAfterTicks() {
    return ColonyConfig.ticks(ColonyConfig.VINE_GRAPPLE_DAMAGE_AFTER_SECONDS);
  }

  public static int cooldownTicks() {
    return ColonyConfig.ticks(ColonyConfig.VINE_ATTACK_COOLDOWN_SECONDS);
  }

  public static double spinPush() {
    return ColonyConfig.get(ColonyConfig.VINE_SPIN_PUSH);
  }

  public static double speed() {
    return ColonyConfig.get(ColonyConfig.VINE_SPEED);
  }

  public static int spacing() {
    return ColonyConfig.get(ColonyConfig.VINE_SPACING);
  }

  public static int searchCells() {
    return ColonyConfig.get(ColonyConfig.VINE_SEARCH_CELLS);
  }

  public static int moveLookTicks() {
    return ColonyConfig.ticks(ColonyConfig.VINE_MOVE_LOOK_SECONDS);
  }

  public static int moveGain() {
    return ColonyConfig.get(ColonyConfig.VINE_MOVE_GAIN);
  }

  public static int cocoonTicks() {
    return ColonyConfig.ticks(ColonyConfig.VINE_COCOON_SECONDS);
  }

  public static double upgradedGrappleChance() {
    return ColonyConfig.get(ColonyConfig.VINE_UPGRADED_GRAPPLE_CHANCE);
  }

  public static double holdLookDegrees() {
    return ColonyConfig.get(ColonyConfig.VINE_HOLD_LOOK_DEGREES);
  }

  public static int holdForGuardianTicks() {
    return ColonyConfig.ticks(ColonyConfig.VINE_HOLD_FOR_GUARDIAN_SECONDS);
  }

  public static int struggleHits() {
    return ColonyConfig.get(ColonyConfig.VINE_STRUGGLE_HITS);
  }

  public static int struggleTicks() {
    return ColonyConfig.ticks(ColonyConfig.VINE_STRUGGLE_SECONDS);
  }

  private static final EntityDataAccessor<Byte> DATA_MODE =
      SynchedEntityData.defineId(CoreVineEntity.class, EntityDataSerializers.BYTE);
  private static final EntityDataAccessor<Byte> DATA_ACTION =
      SynchedEntityData.defineId(CoreVineEntity.class, EntityDataSerializers.BYTE);
  private static final EntityDataAccessor<Long> DATA_ACTION_AT =
      SynchedEntityData.defineId(CoreVineEntity.class, EntityDataSerializers.LONG);
  private static final EntityDataAccessor<Float> DATA_AIM =
      SynchedEntityData.defineId(CoreVineEntity.class, EntityDataSerializers.FLOAT);
  private static final EntityDataAccessor<Float> DATA_REACH =
      SynchedEntityData.defineId(CoreVineEntity.class, EntityDataSerializers.FLOAT);
  private static final EntityDataAccessor<Integer> DATA_HELD =
      SynchedEntityData.defineId(CoreVineEntity.class, EntityDataSerializers.INT);
  private static final EntityDataAccessor<Vector3f> DATA_HOLD_OFFSET =
      SynchedEntityData.defineId(CoreVineEntity.class, EntityDataSerializers.VECTOR3);
  private static final EntityDataAccessor<Float> DATA_POSE_HOLD =
      SynchedEntityData.defineId(CoreVineEntity.class, EntityDataSerializers.FLOAT);
  private static final EntityDataAccessor<Boolean> DATA_WITHERING =
      SynchedEntityData.defineId(CoreVineEntity.class, EntityDataSerializers.BOOLEAN);

  private static final EntityDataAccessor<Boolean> DATA_UPGRADED =
      SynchedEntityData.defineId(CoreVineEntity.class, EntityDataSerializers.BOOLEAN);

  /** Set while the colony is hushed: the vine lies flat. */
  private static final EntityDataAccessor<Boolean> DATA_FLAT =
      SynchedEntityData.defineId(CoreVineEntity.class, EntityDataSerializers.BOOLEAN);

  /** Game time the cocoon was wrapped (-1 when not wrapped), and the cocoon length in ticks. */
  private static final EntityDataAccessor<Long> DATA_COCOON_AT =
      SynchedEntityData.defineId(CoreVineEntity.class, EntityDataSerializers.LONG);
  private static final EntityDataAccessor<Integer> DATA_COCOON_LENGTH =
      SynchedEntityData.defineId(CoreVineEntity.class, EntityDataSerializers.INT);
  /** Current struggle count and the game time of the latest struggle, mirrored for the coil animation. */
  private static final EntityDataAccessor<Integer> DATA_STRUGGLE =
      SynchedEntityData.defineId(CoreVineEntity.class, EntityDataSerializers.INT);
  private static final EntityDataAccessor<Long> DATA_STRUGGLE_AT =
      SynchedEntityData.defineId(CoreVineEntity.class, EntityDataSerializers.LONG);

  private final ColonyWithering.Clock wither = new ColonyWithering.Clock(this, DATA_WITHERING);
  /** Vines that have ticked on the server. */
  private static final Set<CoreVineEntity> LOADED = java.util.Collections.newSetFromMap(new WeakHashMap<>());

  /** Creatures currently held by any vine. */
  private static final Set<Entity> HELD = java.util.Collections.newSetFromMap(new WeakHashMap<>());

  private BlockPos corePos;
  private UUID coreId;
  /** null while travelling. */
  @Nullable
  private BlockPos root;
  /** Vein cells of the current walk. */
  private final List<BlockPos> path = new ArrayList<>();
  private int pathAt;
  private double along;
  private int cooldown;
  @Nullable
  private LivingEntity held;
  @Nullable
  private UUID heldId;
  /** Grab point the held creature is tethered to. */
  @Nullable
  private Vec3 holdSpot;
  private int heldTicks;
  private int heldMissing;
  /** Consecutive ticks the held creature sat further than [PULL_LOST] off the hold target. */
  private int farTicks;
  private int lookStrayTicks;
  private int holdForGuardianTicksForTests = -1;
  /** Game times of recent struggles, oldest first. */
  private final ArrayDeque<Long> struggles = new ArrayDeque<>();
  /**
   * Half of Long.MIN_VALUE, so now - lastStruggle stays positive. With Long.MIN_VALUE itself the
   * subtraction would overflow and the first struggle would be refused.
   */
  private long lastStruggle = Long.MIN_VALUE / 2;
  /** Creatures that struggled free, safe from a grapple until this game time. */
  private final Map<UUID, Long> freedUntil = new HashMap<>();
  /** Test override for the Guardian hold check; null consults the real one. */
  @Nullable
  private Boolean keepForTests;
  /** Game time of the next move planning. */
  private long nextMoveLook;
  /**
   * Half of Long.MIN_VALUE for the same reason: now - lastAttack must not overflow, so a fresh
   * vine counts as idle.
   */
  private long lastAttack = Long.MIN_VALUE / 2;
  /** Tick of the next look for prey. */
  private int lookAt;
  /** Set by showcase posing: the vine stops its own logic. */
  private boolean heldForShowcase;
  /** Test seam: forces the grapple chance. */
  private double grappleChanceForTests = -1;
  /** Ticks left wrapped in a cocoon; 0 when not wrapped. */
  private int cocoonLeft;
  /** Test seam: pins the cocoon length (0 = hatch instantly). */
  private int cocoonTicksForTests = -1;
  /** Client-side coil animation state. */
  private float slack, slackO, slackPeak, jolt, joltO;
  private long slackPeakAt = Long.MIN_VALUE;

  public CoreVineEntity(EntityType<? extends CoreVineEntity> type, Level level) {
    super(type, level);
  }

  public static AttributeSupplier.Builder createAttributes() {
    return LivingEntity.createLivingAttributes()
        .add(Attributes.MAX_HEALTH, 30.0)
        .add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
  }

  @Override
  public ColonyWithering.Clock obriRo$wither() {
    return wither;
  }

  @Override
  protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
    super.defineSynchedData(builder);
    builder.define(DATA_MODE, (byte) 0);
    builder.define(DATA_FLAT, false);
    builder.define(DATA_ACTION, (byte) 0);
    builder.define(DATA_ACTION_AT, 0L);
    builder.define(DATA_AIM, 0f);
    builder.define(DATA_REACH, 0f);
    builder.define(DATA_HELD, -1);
    builder.define(DATA_HOLD_OFFSET, new org.joml.Vector3f());
    builder.define(DATA_POSE_HOLD, -1f);
    builder.define(DATA_WITHERING, false);
    builder.define(DATA_UPGRADED, false);
    builder.define(DATA_COCOON_AT, -1L);
    builder.define(DATA_COCOON_LENGTH, 0);
    builder.define(DATA_STRUGGLE, 0);
    builder.define(DATA_STRUGGLE_AT, 0L);
  }

  @Nullable
  public static CoreVineEntity grow(ServerLevel level, CoreBlockEntity core, BlockPos cell) {
    CoreVineEntity vine = ModEntities.WRAPPING_VINE.create(level);
    if (vine == null) {
      return null;
    }
    vine.corePos = core.seat().immutable();
    vine.coreId = core.coreId();
    // Rooted before being added, so it spawns on the cell facing away from the core.
    vine.rootAt(cell, core.seat());
    vine.nextMoveLook = level.getGameTime();
    if (!level.addFreshEntity(vine)) {
      return null;
    }
    // Registered with the core only once the level has accepted the entity.
    core.phase8Creatures().addVine(core, vine.getUUID());
    level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, level.getBlockState(cell)),
        vine.getX(), vine.getY() + 0.2, vine.getZ(), 20, 0.3, 0.1, 0.3, 0.05);
    return vine;
  }

  /** A standable cell 10-24 blocks out from the core, spread around it by the golden angle. */
  @Nullable
  public static BlockPos emergeCell(ServerLevel level, CoreBlockEntity core, int seed) {
    BlockPos c = core.seat();
    BlockPos.MutableBlockPos cell = new BlockPos.MutableBlockPos();
    for (int out = 10; out <= 24; out++) {
      for (int turn = 0; turn < 16; turn++) {
        // 2.399963 rad is the golden angle, so successive seeds start at well-spread bearings. The
        // 16 turns of PI/8 then cover the full circle from that bearing.
        double angle = seed * 2.399963 + turn * Math.PI / 8;
        int x = c.getX() + (int) Math.round(Math.cos(angle) * out);
        int z = c.getZ() + (int) Math.round(Math.sin(angle) * out);
        for (int y = c.getY() + 3; y >= c.getY() - 6; y--) {
          cell.set(x, y, z);
          if (!level.hasChunkAt(cell)) {
            // An unloaded column ends only this y scan; the search moves on to the next turn
            // without loading the chunk.
            break;
          }
          if (standable(level, core, cell)) {
            return cell.immutable();
          }
        }
      }
    }
    return null;
  }

  /** A colony vein block that is not dead. */
  public static boolean livingVein(BlockState state) {
    return state.is(ColonyVeins.TAG) && !InfestedGroundBlock.dead(state);
  }

  private static boolean open(Level level, BlockPos pos) {
    BlockState state = level.getBlockState(pos);
    return state.getCollisionShape(level, pos).isEmpty() && state.getFluidState().isEmpty();
  }

  /** A cell a vine can travel: a living vein with open space above it. */
  static boolean passable(Level level, BlockPos cell) {
    return livingVein(level.getBlockState(cell)) && open(level, cell.above());
  }

  /** Passable, two blocks of headroom, and not kept off by the core's tendrils. */
  static boolean standable(Level level, @Nullable CoreBlockEntity core, BlockPos cell) {
    return passable(level, cell) && open(level, cell.above(2))
        && (core == null || (!core.tendrilsKeepOff(cell) && !core.tendrilsKeepOff(cell.above())));
  }

  @Override
  public void tick() {
    // A withering vine skips all logic. On the server it first lets go of anything it holds.
    if (wither.tick()) {
      if (!level().isClientSide && (held != null || heldId != null)) {
        letGo("it withers with its colony");
      }
      return;
    }
    // Keeps the chunk ticket refreshed before the entity tick runs.
    ColonyChunkTickets.keep(this, coreId);
    super.tick();
    if (level() instanceof ServerLevel server) {
      LOADED.add(this);
      if (heldForShowcase) {
        setDeltaMovement(Vec3.ZERO);
        return;
      }
      // While the colony is hushed the vine lies flat and does nothing.
      if (ColonyBloom.hushes(coreId, server)) {
        if (held != null || heldId != null) {
          letGo("the colony fell silent");
        }
        entityData.set(DATA_FLAT, true);
        setDeltaMovement(Vec3.ZERO);
        return;
      }
      if (entityData.get(DATA_FLAT)) {
        entityData.set(DATA_FLAT, false);
      }
      if (mode() == Mode.TRAVELING) {
        travelStep(server);
      } else {
        rootedStep(server);
      }
    } else {
      tickCoils();
    }
  }

  public boolean flat() {
    return entityData.get(DATA_FLAT);
  }

  private void rootedStep(ServerLevel level) {
    if (root != null) {
      Vec3 top = top(root);
      // A rooted vine is snapped back onto its cell whenever anything moved it.
      if (position().distanceToSqr(top) > 0.0001) {
        setPos(top);
      }
      setDeltaMovement(Vec3.ZERO);
    } else if (onGround()) {
      rootAt(blockPosition().below(), corePos);
    }
    if (cooldown > 0) {
      cooldown--;
    }
    if (cocoonLeft > 0) {
      // The cooldown keeps running while wrapped, but no attack or move happens until the vine
      // comes out.
      if (--cocoonLeft == 0) {
        comeOut(level);
      }
      return;
    }
    if (held != null || heldId != null) {
      tickHold(level);
      return;
    }
    long now = level.getGameTime();
    if (cooldown == 0 && tickCount >= lookAt) {
      lookAt = tickCount + LOOK_TICKS;
      LivingEntity prey = prey(level);
      if (prey != null) {
        attack(level, prey);
        return;
      }
      // Rooted on a vein that is no longer alive: plan a move right away.
      if (root != null && !livingVein(level.getBlockState(root)) && now < nextMoveLook) {
        // Brings the next move plan forward to now, without waiting out moveLookTicks().
        nextMoveLook = now;
      }
    }
    // Needs IDLE_TICKS without an attack. The id offset spreads the once-a-second upgrade check
    // across vines.
    if (!upgraded() && now - lastAttack >= IDLE_TICKS && (tickCount + getId()) % 20 == 0
        && obriRo$getCore(level).map(core -> core.phase8Creatures().vineUpgrade()).orElse(false)) {
      cocoon(level);
      return;
    }
    // Move planning also waits out the idle time after an attack.
    if (now >= nextMoveLook && now - lastAttack >= IDLE_TICKS) {
      nextMoveLook = now + moveLookTicks();
      planMove(level);
    }
  }

  /** The nearest fair target in whip reach and in sight, rival infections first. */
  @Nullable
  LivingEntity prey(ServerLevel level) {
    double reach = whipReach();
    AABB box = new AABB(getX() - reach, getY() - 1.5, getZ() - reach,
        getX() + reach, getY() + HEIGHT + 1.0, getZ() + reach);
    List<LivingEntity> near = level.getEntitiesOfClass(LivingEntity.class, box, this::fairGame);
    // false sorts before true, so rival infections come first, then the nearest.
    near.sort(java.util.Comparator
        .comparing((LivingEntity e) -> !RivalInfections.threat(e))
        .thenComparingDouble(this::distanceToSqr));
    for (LivingEntity e : near) {
      if (hasLineOfSight(e)) {
        return e;
      }
    }
    return null;
  }

  /** Anything a vine may strike or grapple: not itself, not colony-linked, not already held or captured. */
  public boolean fairGame(LivingEntity e) {
    return e != this && e.isAlive()
        && !(e instanceof CoreLinked) && !(e instanceof net.minecraft.world.entity.decoration.ArmorStand)
        && e.isAttackable() && !e.isInvulnerable()
        && !(e instanceof Player p && (p.isCreative() || p.isSpectator()))
        && !ColonyCarry.isTied(e) && !ColonyCarry.captured(e) && !ColonyThralls.is(e)
        && !HELD.contains(e);
  }

  private void attack(ServerLevel level, LivingEntity prey) {
    double dx = prey.getX() - getX();
    double dz = prey.getZ() - getZ();
    float aim = (float) Math.atan2(dz, dx);
    // Per-axis check, a square and not a circle: a target at dx = dz = reach is about 1.41 times
    // the reach away and still counts as close.
    boolean close = Math.abs(dx) <= grappleReach() && Math.abs(dz) <= grappleReach();
    cooldown = cooldownTicks();
    lastAttack = level.getGameTime();
    // Rival infections in reach are always grappled. Other prey is grappled only by chance, and
    // never while it is spared after struggling free.
    if (close && !freed(prey) && (RivalInfections.threat(prey) || random.nextDouble() < grappleChance())) {
      grapple(level, prey, aim);
    } else {
      whip(level, prey, aim, Math.sqrt(dx * dx + dz * dz));
    }
  }

  public double grappleChance() {
    if (grappleChanceForTests >= 0) {
      return grappleChanceForTests;
    }
    return upgraded() ? upgradedGrappleChance() : ColonyConfig.get(ColonyConfig.VINE_GRAPPLE_CHANCE);
  }

  /** Wraps the vine in a cocoon; it comes out upgraded. */
  private void cocoon(ServerLevel level) {
    int ticks = cocoonTicksForTests >= 0 ? cocoonTicksForTests : cocoonTicks();
    if (ticks <= 0) {
      comeOut(level); // a zeroed cocoon hatches instantly
      return;
    }
    cocoonLeft = ticks;
    entityData.set(DATA_COCOON_AT, level.getGameTime());
    entityData.set(DATA_COCOON_LENGTH, ticks);
    playSound(SoundEvents.CAVE_VINES_PLACE, 1f, 0.5f);
    UnitMind.think(this, "Wrapped itself in a cocoon (the colony's upgrade)", null);
  }

  private void comeOut(ServerLevel level) {
    cocoonLeft = 0;
    entityData.set(DATA_COCOON_AT, -1L);
    entityData.set(DATA_UPGRADED, true);
    level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.MOSS_BLOCK.defaultBlockState()),
        getX(), getY() + 0.7, getZ(), 24, 0.3, 0.4, 0.3, 0.05);
    playSound(SoundEvents.CAVE_VINES_BREAK, 1.2f, 0.6f);
    UnitMind.think(this, "Out of its cocoon: longer, lower, harder to see, a surer grapple", null);
  }

  /** Whether this vine has come out of its cocoon. */
  public boolean upgraded() {
    return entityData.get(DATA_UPGRADED);
  }

  /** Whether this vine is wrapped in its cocoon right now. */
  public boolean cocooned() {
    return entityData.get(DATA_COCOON_AT) >= 0;
  }

  /** Game time the cocoon was wrapped, or -1. */
  public long cocoonAt() {
    return entityData.get(DATA_COCOON_AT);
  }

  /** The cocoon's length in ticks. */
  public int cocoonLength() {
    return entityData.get(DATA_COCOON_LENGTH);
  }

  /** Ticks left wrapped; 0 when not wrapped. */
  public int cocoonLeft() {
    return cocoonLeft;
  }

  /** Test seam: pins the cocoon length; 0 means it hatches the tick it wraps. */
  public void cocoonTicksForTests(int ticks) {
    cocoonTicksForTests = ticks;
  }

  /** Test seam: forces the grapple chance. */
  public void grappleChanceForTests(double chance) {
    grappleChanceForTests = chance;
  }

  /** Whip: damage plus a pull toward the vine. */
  private void whip(ServerLevel level, LivingEntity prey, float aim, double distance) {
    setAction(Action.WHIP, aim, (float) distance);
    prey.hurt(damageSources().mobAttack(this), (float) whipDamage());
    // Pull grows with distance past 1.2 blocks and is capped at whipPull(). Example: 5 blocks
    // gives 3.8 * 0.16 = 0.608 before the cap. Within 1.2 blocks the prey only gets the 0.3 upward
    // kick.
    double pull = Math.min(whipPull(), Math.max(0, distance - 1.2) * 0.16);
    if (distance > 0.001) {
      // aim points from the vine to the prey, so the negated cosine and sine push the prey back
      // toward the vine.
      prey.setDeltaMovement(-Math.cos(aim) * pull, 0.3, -Math.sin(aim) * pull);
      // Marks the velocity to be sent to the client; a player would otherwise ignore the
      // server-side change.
      prey.hurtMarked = true;
      prey.hasImpulse = true;
    }
    playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 1f, 0.6f + random.nextFloat() * 0.2f);
    UnitMind.think(this, "Whipped " + prey.getName().getString() + " toward itself", prey.blockPosition());
  }

  /** Grapple: seize the prey and tether it to a grab point just beside the vine. */
  private void grapple(ServerLevel level, LivingEntity prey, float aim) {
    held = prey;
    heldId = prey.getUUID();
    HELD.add(prey);
    // Half the vine's width plus half the prey's width plus 0.1 keeps the two boxes from
    // overlapping. Example: a 0.6-wide player gives 0.4 + 0.3 + 0.1 = 0.8 blocks.
    double out = WIDTH / 2 + prey.getBbWidth() * 0.5 + 0.1;
    holdSpot = new Vec3(getX() + Math.cos(aim) * out, getY() + HOLD_UP, getZ() + Math.sin(aim) * out);
    heldTicks = 0;
    heldMissing = 0;
    farTicks = 0;
    lookStrayTicks = 0;
    struggles.clear();
    syncStruggle();
    entityData.set(DATA_HELD, prey.getId());
    syncHoldOffset();
    setAction(Action.GRAPPLE, aim, (float) out);
    if (prey.isPassenger()) {
      prey.stopRiding();
    }
    VineHold.unweigh(prey);
    prey.fallDistance = 0;
    playSound(SoundEvents.VINE_PLACE, 1.2f, 0.5f);
    if (prey instanceof ServerPlayer player) {
      ColonyAdvancements.award(player, "seen_vine");
    }
    boolean toGuardian = keptForGuardian(level, prey);
    UnitMind.think(this, (toGuardian ? "Holding for a Guardian " : "Wrapping and suffocating ")
        + prey.getName().getString(), prey.blockPosition());
  }

  /** Per-tick hold: re-acquire after a reload, tether, steer the view and squeeze. */
  private void tickHold(ServerLevel level) {
    // After a reload only the UUID is known; the entity is looked up again each tick until found.
    if (held == null && heldId != null && level.getEntity(heldId) instanceof LivingEntity found) {
      held = found;
      HELD.add(found);
      entityData.set(DATA_HELD, found.getId());
    }
    if (held == null) {
      // A held creature that does not turn up within HELD_WAIT_TICKS ends the hold.
      if (++heldMissing >= HELD_WAIT_TICKS) {
        UnitMind.think(this, "Let go: what it held never came back", null);
        release();
      }
      return;
    }
    LivingEntity e = held;
    // holdSpot is checked before the distance test that reads it.
    if (!e.isAlive() || e.isRemoved() || e.level() != level || holdSpot == null
        || e instanceof Player p && (p.isCreative() || p.isSpectator())
        || e.position().distanceToSqr(holdSpot) > HOLD_LOST * HOLD_LOST) {
      letGo(!e.isAlive() ? "it died"
          : e.isRemoved() || e.level() != level || holdSpot == null ? "it is gone"
              : (e instanceof Player pl && (pl.isCreative() || pl.isSpectator()))
                  ? "a creative player" : "it got away (more than " + (int) HOLD_LOST + " blocks off)");
      return;
    }
    heldTicks++;
    dropOldStruggles(level.getGameTime());
    if (heldTicks % 20 == 0) {
      boolean toGuardian = keptForGuardian(level, e);
      UnitMind.think(this, (toGuardian ? "Holding for a Guardian " : "Wrapping and suffocating ")
          + e.getName().getString(), e.blockPosition());
    }
    if (!tether(level, e)) {
      letGo("it could not draw it in (stuck behind a block)");
      return;
    }
    if (e instanceof Player pl) {
      guideView(pl);
    }
    // Rival infections are squeezed at once; everything else after a grace period, unless kept for a Guardian.
    int after = RivalInfections.threat(e) ? 0 : grappleDamageAfterTicks();
    // Squeezes every 20 ticks after the grace period, starting at after + 20. Example: with after
    // = 60, hits land at held ticks 80, 100, 120 and so on. A rival infection is first hit at tick
    // 20.
    if (heldTicks > after && (heldTicks - after) % 20 == 0 && grappleDamage() > 0
        && !keptForGuardian(level, e)) {
      e.hurt(squeeze(level), (float) grappleDamage());
    }
  }

  /** Pulls the held body toward the hold target. Returns false when it has been stuck too long. */
  private boolean tether(ServerLevel level, LivingEntity e) {
    VineHold.unweigh(e);
    e.fallDistance = 0;
    if (e.isPassenger()) {
      e.stopRiding();
    }
    Vec3 target = holdTarget(level, e);
    double off = e.position().distanceTo(target);
    // Counts consecutive ticks only; any tick within PULL_LOST resets it. The hold breaks on tick
    // LOST_TICKS + 1.
    farTicks = off > PULL_LOST ? farTicks + 1 : 0;
    if (farTicks > LOST_TICKS) {
      return false;
    }
    // Resets the server's floating counters so a held player is not taken for flying.
    if (e instanceof ServerPlayer wrapped) {
      notFlying(wrapped);
    }
    // A player with the mod client moves itself. It is pulled only when it drifts past
    // PLAYER_STRAY, and its navigation is never touched.
    if (e instanceof ServerPlayer player && ColonyNetwork.hasClient(player)) {
      if (off > PLAYER_STRAY) {
        player.setDeltaMovement(VineHold.pull(player.position(), player.getDeltaMovement(), target));
        player.hurtMarked = true;
      }
      return true;
    }
    e.setDeltaMovement(VineHold.pull(e.position(), e.getDeltaMovement(), target));
    // Stopping navigation keeps a held mob from walking against the tether.
    if (e instanceof net.minecraft.world.entity.Mob mob) {
      mob.getNavigation().stop();
    }
    return true;
  }

  /** Keeps the server from treating a held player as flying. */
  private static void notFlying(ServerPlayer player) {
    // With no connection there are no counters to reset.
    if (player.connection == null) {
      return;
    }
    player.connection.clientIsFloating = false;
    player.connection.aboveGroundTickCount = 0;
  }

  /** Where the held body should be now: the grab point, adjusted to clear space for its size. */
  public Vec3 holdTarget(Level level, LivingEntity e) {
    return holdSpot == null ? e.position()
        : VineHold.target(level, holdSpot, VineHold.away(holdSpot.subtract(position())),
            e.getBbWidth(), level.getGameTime());
  }

  /** Keeps a held player's view turned away from the vine, within the configured cone. */
  private void guideView(Player player) {
    if (holdSpot == null || Stun.stunned(player)) {
      return;
    }
    Vec3 away = VineHold.away(holdSpot.subtract(position()));
    double half = holdLookDegrees();
    if (player instanceof ServerPlayer wrapped && ColonyNetwork.hasClient(wrapped)) {
      double angle = VineHold.angle(wrapped.getYRot(), wrapped.getXRot(), away);
      // A player with the mod client steers their own view. The server corrects it only after
      // LOOK_STRAY_TICKS consecutive ticks past the cone plus LOOK_STRAY degrees, so brief glances
      // are not fought.
      lookStrayTicks = angle > half + LOOK_STRAY ? lookStrayTicks + 1 : 0;
      if (lookStrayTicks >= LOOK_STRAY_TICKS) {
        lookStrayTicks = 0;
        // Turns the view back only by the overshoot (angle - half), which leaves it on the edge of
        // the allowed cone, not at its centre.
        float[] back = VineHold.turnToward(wrapped.getYRot(), wrapped.getXRot(), away, angle - half);
        // The X, Y and Z flags mark the position as relative. The coordinates given equal the
        // current ones, so the client keeps its own position and only the view is turned.
        wrapped.connection.teleport(wrapped.getX(), wrapped.getY(), wrapped.getZ(), back[0], back[1],
            RELATIVE_PLACE);
      }
    } else {
      // Without the mod client, the view is clamped straight into the cone on every tick.
      float[] view = VineHold.guideLook(player.getYRot(), player.getXRot(), away, half, 1, Double.NaN);
      player.setYRot(view[0]);
      player.setXRot(view[1]);
      player.setYHeadRot(view[0]);
    }
  }

  private static final Set<RelativeMovement> RELATIVE_PLACE =
      EnumSet.of(RelativeMovement.X, RelativeMovement.Y, RelativeMovement.Z);

  public boolean keptForGuardianNow() {
    return level() instanceof ServerLevel s && held != null && keptForGuardian(s, held);
  }

  public int heldTicks() {
    return heldTicks;
  }

  public void keepForGuardianForTests(@Nullable Boolean keep) {
    keepForTests = keep;
  }

  /** Whether the held creature is spared the squeeze because a Guardian wants it. */
  private boolean keptForGuardian(ServerLevel level, LivingEntity prey) {
    // After holdForGuardianTicks() of holding the squeeze always resumes, whatever a Guardian
    // wants. Rival infections are never kept.
    if (heldTicks >= (holdForGuardianTicksForTests >= 0 ? holdForGuardianTicksForTests : holdForGuardianTicks())) {
      return false;
    }
    if (RivalInfections.threat(prey)) {
      return false;
    }
    if (keepForTests != null) {
      return keepForTests;
    }
    CoreBlockEntity core = obriRo$getCore(level).orElse(null);
    return core != null && CoreGuardianEntity.wantsHeldMob(level, core, prey);
  }

  private DamageSource squeeze(ServerLevel level) {
    // In-wall damage, the same type as suffocation, with this vine as the attacker.
    return new DamageSource(
        level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
            .getHolderOrThrow(DamageTypes.IN_WALL), this);
  }

  /** Publishes the grab point relative to the vine. */
  private void syncHoldOffset() {
    Vec3 offset = holdSpot == null ? Vec3.ZERO : holdSpot.subtract(position());
    // Stored relative to the vine, so the client rebuilds the grab point as its own position plus
    // this offset. Call it again whenever holdSpot changes.
    entityData.set(DATA_HOLD_OFFSET, new org.joml.Vector3f((float) offset.x, (float) offset.y, (float) offset.z));
  }

  public void letGo(String why) {
    if (held != null) {
      UnitMind.think(this, "Let go of " + held.getName().getString() + ": " + why, null);
    }
    release();
  }

  public void release() {
    // The held creature must be removed from HELD and weighed again before the reference is
    // cleared.
    if (held != null) {
      HELD.remove(held);
      VineHold.weigh(held);
    }
    held = null;
    heldId = null;
    holdSpot = null;
    heldTicks = 0;
    farTicks = 0;
    lookStrayTicks = 0;
    struggles.clear();
    syncStruggle();
    entityData.set(DATA_HELD, -1);
  }

  /** A struggle from the held creature. Enough struggles within the window break it free. */
  public boolean struggle(LivingEntity who) {
    // Only the current held creature can struggle, and only on the server while the vine lives.
    if (level().isClientSide || held == null || who != held || !isAlive()) {
      return false;
    }
    long now = level().getGameTime();
    // Struggles closer than STRUGGLE_GAP ticks are ignored. Example: after one at tick 100, tick
    // 101 is refused and tick 102 counts.
    if (now - lastStruggle < STRUGGLE_GAP) {
      return false;
    }
    lastStruggle = now;
    dropOldStruggles(now);
    struggles.addLast(now);
    // Old struggles are dropped first, so the count reflects only the current window.
    if (struggles.size() >= struggleHits()) {
      breakFree(who);
      return true;
    }
    syncStruggle();
    playSound(SoundEvents.CAVE_VINES_HIT, 1f, 0.7f + 0.1f * struggles.size());
    playSound(SoundEvents.HONEY_BLOCK_SLIDE, 1f, 0.5f + 0.05f * struggles.size());
    return true;
  }

  /** Drops struggles that have aged out of the window. */
  private void dropOldStruggles(long now) {
    int window = struggleTicks();
    int before = struggles.size();
    // A struggle exactly window ticks old has aged out.
    while (!struggles.isEmpty() && now - struggles.peekFirst() >= window) {
      struggles.pollFirst();
    }
    if (struggles.size() != before) {
      syncStruggle();
    }
  }

  private void syncStruggle() {
    entityData.set(DATA_STRUGGLE, struggles.size());
    // An emptied deque keeps the last timestamp. The client then sees only the count change and
    // does not take it for a new struggle.
    if (!struggles.isEmpty()) {
      entityData.set(DATA_STRUGGLE_AT, struggles.peekLast());
    }
  }

  /** Slack at a given age since the last struggle: it rises to the peak over the first
   *  [LOOSEN_TICKS], then falls linearly to zero by the end of the window. */
  public static float slackStep(float slack, float peak, long age, int window) {
    if (age < 0) {
      return slack;
    }
    if (age < LOOSEN_TICKS) {
      // Closes the remaining gap in equal parts over the loosen ticks. Example with slack 0 and
      // peak 3: age 0 gives 1, age 1 gives 2, age 2 gives 3. The divisor LOOSEN_TICKS - age is
      // never below 1 in this branch.
      return slack + (peak - slack) / (LOOSEN_TICKS - age);
    }
    if (age >= window) {
      return 0;
    }
    // Falls linearly from the peak to zero. Example with peak 3 and window 60: age 3 gives 3, age
    // 31 gives 3 * 29 / 57, about 1.53. The max(1, …) keeps a window of LOOSEN_TICKS or less from
    // dividing by zero.
    return peak * (window - age) / Math.max(1, window - LOOSEN_TICKS);
  }

  /** Client-side coil animation from the synced struggle count. */
  private void tickCoils() {
    slackO = slack;
    joltO = jolt;
    // The jolt fades by 40% each tick after a struggle.
    jolt *= 0.6f;
    int count = entityData.get(DATA_STRUGGLE);
    long at = entityData.get(DATA_STRUGGLE_AT);
    if (heldEntityId() < 0) {
      // Nothing held: reset.
      joltO = 0; jolt = 0; slackPeak = 0; slackO = 0; slack = 0;
      slackPeakAt = at;
      return;
    }
    // STRUGGLE_HELD lies far beyond any real game time, so only a showcase pin reaches this
    // branch. Slack is then pinned to the count with no decay.
    if (at >= STRUGGLE_HELD) { // pinned by a showcase
      slack = slackPeak = count;
      return;
    }
    // A new struggle is spotted by a change of its timestamp, not its count. When an old struggle
    // ages out and a new one comes in, the count stays the same but the vine still jolts.
    if (at != slackPeakAt) {
      slackPeakAt = at;
      slackPeak = count;
      if (count > 0) {
        jolt = 1;
      }
    }
    slack = slackStep(slack, slackPeak, level().getGameTime() - at, struggleTicks());
  }

  public float coilSlack(float partialTick) {
    // Slack as a fraction of the struggles needed. Example: 2 of 4 hits gives 0.5. The max(1, …)
    // guards a hit count of 0.
    return Mth.clamp(Mth.lerp(partialTick, slackO, slack) / Math.max(1, struggleHits()), 0, 1);
  }

  public float coilJolt(float partialTick) {
    return Mth.lerp(partialTick, joltO, jolt);
  }

  public int syncedStruggle() {
    return entityData.get(DATA_STRUGGLE);
  }

  /** Showcase: pins the synced struggle count. */
  public void struggleForShowcase(int hits) {
    entityData.set(DATA_STRUGGLE, hits);
    entityData.set(DATA_STRUGGLE_AT, STRUGGLE_HELD);
  }

  /** The held creature struggled free: let go, spin, and spare it from grapples for a while. */
  private void breakFree(LivingEntity captive) {
    long now = level().getGameTime();
    // Expired entries are pruned here so the map does not keep growing.
    freedUntil.values().removeIf(until -> until <= now);
    freedUntil.put(captive.getUUID(), now + FREED_TICKS);
    release();
    spin();
    playSound(SoundEvents.LEASH_KNOT_BREAK, 1.3f, 0.6f);
    playSound(SoundEvents.CAVE_VINES_BREAK, 1f, 0.6f);
    UnitMind.think(this, captive.getName().getString() + " struggled free: let go and spun", null);
  }

  /** Whether a body is still spared after struggling free, dropping its entry once expired. */
  public boolean freed(Entity entity) {
    Long until = freedUntil.get(entity.getUUID());
    if (until == null) {
      return false;
    }
    if (level().getGameTime() >= until) {
      freedUntil.remove(entity.getUUID());
      return false;
    }
    return true;
  }

  /** A struggle from a held player, routed to the vine holding them. */
  public static void struggleFromInside(ServerPlayer player) {
    // Iterates a copy so the set can change while the struggle is handled.
    for (CoreVineEntity vine : java.util.List.copyOf(LOADED)) {
      if (vine.held == player && vine.level() == player.level()) {
        vine.struggle(player);
        return;
      }
    }
  }

  /** Spin: push everything within grapple reach outward. */
  private void spin() {
    // A spin counts as an attack: it starts the cooldown and resets the idle timer.
    cooldown = cooldownTicks();
    lastAttack = level().getGameTime();
    setAction(Action.SPIN, entityData.get(DATA_AIM), (float) grappleReach());
    double reach = grappleReach();
    AABB box = new AABB(getX() - reach, getY() - 1.5, getZ() - reach,
        getX() + reach, getY() + HEIGHT + 1.0, getZ() + reach);
    for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class, box,
        e -> e != this && e.isAlive() && !(e instanceof CoreLinked)
            && !(e instanceof Player p && (p.isCreative() || p.isSpectator())))) {
      double dx = e.getX() - getX();
      double dz = e.getZ() - getZ();
      double length = Math.sqrt(dx * dx + dz * dz);
      // A body at the vine's centre has no direction, so it is pushed along a random unit vector.
      if (length < 0.001) {
        double angle = random.nextDouble() * Math.PI * 2;
        dx = Math.cos(angle);
        dz = Math.sin(angle);
        length = 1;
      }
      e.setDeltaMovement(dx / length * spinPush(), 0.45, dz / length * spinPush());
      e.hurtMarked = true;
      e.hasImpulse = true;
    }
    playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.5f, 0.4f);
  }

  @Override
  public boolean hurt(DamageSource source, float amount) {
    // A showcase vine and the client side take no damage.
    if (level().isClientSide || heldForShowcase) {
      return false;
    }
    Entity by = source.getEntity();
    LivingEntity holding = held;
    // A hit from the held creature counts as a struggle and does no damage.
    if (holding != null && by == holding) {
      // Returning false skips super.hurt, so the held creature's own hits never cause the
      // outside-hit release below.
      struggle(holding);
      return false;
    }
    boolean hit = super.hurt(source, amount);
    if (!hit) {
      return false;
    }
    // Hit from outside while holding: let go and spin.
    if (holding != null && by != null && by != this && isAlive()) {
      // Only a hit that actually landed from another entity breaks the hold.
      release();
      spin();
      UnitMind.think(this, "Hit from outside by " + by.getName().getString() + ": let go of "
          + holding.getName().getString() + " and spun", null);
    }
    if (by instanceof Player player && level() instanceof ServerLevel level) {
      obriRo$getCore(level).ifPresent(core -> core.onUnitAttacked(player));
    }
    return true;
  }

  public boolean isPushable() {
    return false;
  }

  @Override
  public void push(Entity entity) {
  }

  @Override
  public void push(double x, double y, double z) {
  }

  public boolean isPushedByFluid() {
    return false;
  }

  protected void pushEntities() {
  }

  public boolean shouldShowName() {
    return false;
  }

  protected SoundEvent getHurtSound(DamageSource source) {
    return SoundEvents.CAVE_VINES_BREAK;
  }

  protected SoundEvent getDeathSound() {
    return SoundEvents.ROOTS_BREAK;
  }

  public Iterable<ItemStack> getArmorSlots() {
    return List.of();
  }

  @Override
  public ItemStack getItemBySlot(EquipmentSlot slot) {
    return ItemStack.EMPTY;
  }

  @Override
  public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
  }

  public HumanoidArm getMainArm() {
    return HumanoidArm.RIGHT;
  }

  @Override
  protected net.minecraft.world.entity.EntityDimensions getDefaultDimensions(net.minecraft.world.entity.Pose pose) {
    // Dimensions can be asked for before synced data exists, so both flags fall back to false.
    boolean low = entityData != null && mode() == Mode.TRAVELING;
    boolean upgraded = entityData != null && upgraded();
    return net.minecraft.world.entity.EntityDimensions.fixed(WIDTH, low ? LOW_HEIGHT : upgraded ? UPGRADED_HEIGHT : HEIGHT)
        .withEyeHeight(low ? 0.3f : upgraded ? 1.1f : 1.6f);
  }

  public AABB getBoundingBoxForCulling() {
    return getBoundingBox().inflate(4, 1, 4);
  }

  protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
  }

  public void remove(RemovalReason reason) {
    if (!level().isClientSide) {
      // The hold ends before removal so the held creature is not left unweighed.
      release();
      LOADED.remove(this);
      // Only a destroying removal clears the vine from the core; an unload keeps its record.
      if (reason.shouldDestroy() && level() instanceof ServerLevel level) {
        obriRo$getCore(level).ifPresent(core -> core.phase8Creatures().forget(core, getUUID()));
      }
    }
    super.remove(reason);
  }

  /** The entity id of the held creature, synced; -1 when nothing is held. */
  public int heldEntityId() {
    return entityData.get(DATA_HELD);
  }

  /** Showcase pose progress, synced; -1 when no pose is held. */
  public float poseHold() {
    return entityData.get(DATA_POSE_HOLD);
  }

  @Nullable
  public LivingEntity held() {
    return held;
  }

  @Nullable
  public BlockPos root() {
    return root;
  }

  public int cooldown() {
    return cooldown;
  }

  @Nullable
  public Vec3 holdSpot() {
    return holdSpot;
  }

  /** The grab point from synced data, or null when nothing is held. */
  @Nullable
  public Vec3 syncedHoldSpot() {
    if (heldEntityId() < 0) {
      return null;
    }
    var offset = entityData.get(DATA_HOLD_OFFSET);
    return position().add(offset.x(), offset.y(), offset.z());
  }

  public int struggleCount() {
    return struggles.size();
  }

  public void holdForGuardianTicksForTests(int ticks) {
    holdForGuardianTicksForTests = ticks;
  }

  /** Showcase only: freezes the vine in a given pose, optionally holding a body. */
  public void holdPoseForShowcase(Mode mode, Action action, float aim, float reach, float progress, @Nullable LivingEntity body) {
    heldForShowcase = true;
    entityData.set(DATA_MODE, (byte) mode.ordinal());
    setNoGravity(true);
    noPhysics = true;
    entityData.set(DATA_ACTION, (byte) action.ordinal());
    entityData.set(DATA_AIM, aim);
    entityData.set(DATA_REACH, reach);
    entityData.set(DATA_POSE_HOLD, progress);
    entityData.set(DATA_HELD, body == null ? -1 : body.getId());
  }

  @Override
  public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
    super.onSyncedDataUpdated(key);
    if (wither != null) {
      wither.synced(key);
    }
    // Mode and upgrade change the box height, so the dimensions must be refreshed.
    if (DATA_MODE.equals(key) || DATA_UPGRADED.equals(key)) {
      refreshDimensions();
    }
  }

  /** Searches the vein network for the cell farthest from the core that is standable and spaced from
   *  other vines, and sets off along the way there if it gains enough distance. */
  public boolean planMove(ServerLevel level) {
    CoreBlockEntity core = obriRo$getCore(level).orElse(null);
    if (core == null) {
      return false;
    }
    BlockPos start = root != null ? root : blockPosition().below();
    // A start that is not passable falls back to the first passable cell in the surrounding 3x3x3
    // block. With none, no move is planned.
    if (!passable(level, start)) {
      BlockPos near = null;
      for (BlockPos each : BlockPos.betweenClosed(start.offset(-1, -1, -1), start.offset(1, 1, 1))) {
        if (passable(level, each)) {
          near = each.immutable();
          break;
        }
      }
      if (near == null) {
        return false;
      }
      start = near;
    }
    BlockPos c = core.seat();
    List<BlockPos> others = new ArrayList<>();
    // Other vines' destinations, not their current spots, so two vines heading out never settle
    // closer than spacing().
    for (CoreVineEntity other : LOADED) {
      if (other != this && other.isAlive() && other.level() == level && coreId != null
          && coreId.equals(other.coreId)) {
        BlockPos spot = other.destination();
        if (spot != null) {
          others.add(spot);
        }
      }
    }
    int space = spacing();
    long startKey = start.asLong();
    Long2LongOpenHashMap parent = new Long2LongOpenHashMap();
    LongOpenHashSet refused = new LongOpenHashSet();
    parent.put(startKey, startKey);
    // Farthest from the core first.
    PriorityQueue<Long> open = new PriorityQueue<>((a, b) -> Double.compare(flat(c, b), flat(c, a)));
    open.add(startKey);
    // Squared distance, like every value the queue compares. Only the gain check below takes
    // square roots.
    double here = flat(c, startKey);
    double bestD = here;
    long best = startKey;
    int budget = searchCells();
    int seen = 0;
    BlockPos.MutableBlockPos cell = new BlockPos.MutableBlockPos();
    BlockPos.MutableBlockPos next = new BlockPos.MutableBlockPos();
    // The budget counts cells taken off the queue, not cells queued, so the queue may hold more
    // than searchCells() entries.
    while (!open.isEmpty() && seen < budget) {
      long key = open.poll();
      seen++;
      cell.set(key);
      double d = flat(c, key);
      // Only the chosen end must be standable and spaced from other vines. Cells passed along the
      // way only need to be passable.
      if (d > bestD && standable(level, core, cell) && spaced(cell, others, space)) {
        best = key;
        bestD = d;
      }
      for (int dx = -1; dx <= 1; dx++) {
        for (int dz = -1; dz <= 1; dz++) {
          // Every step moves horizontally, to one of the 8 neighbours, and up to one block up or
          // down. A pure vertical step is never taken.
          if (dx == 0 && dz == 0) {
            continue;
          }
          for (int dy = -1; dy <= 1; dy++) {
            next.set(cell.getX() + dx, cell.getY() + dy, cell.getZ() + dz);
            long nk = next.asLong();
            // parent doubles as the visited set. refused remembers failed cells so they are not
            // read again from other neighbours.
            if (parent.containsKey(nk) || refused.contains(nk)) {
              continue;
            }
            // hasChunkAt comes first so the search never reads or loads blocks in unloaded chunks.
            if (level.hasChunkAt(next) && passable(level, next)) {
              parent.put(nk, key);
              open.add(nk);
            } else {
              refused.add(nk);
            }
          }
        }
      }
    }
    // Moves only to a different cell that is at least moveGain() blocks farther out, measured as
    // plain distance from the core. Example: rooted 12 blocks out with moveGain() of 4, the best
    // cell must be 16 or more blocks out (squared distance 256 or more against 144).
    if (best != startKey && !(Math.sqrt(bestD) < Math.sqrt(here) + moveGain())) {
      List<BlockPos> way = new ArrayList<>();
      // Follows the parent links back from the best cell. The start is its own parent, so the walk
      // stops there.
      for (long key = best; ; key = parent.get(key)) {
        way.add(BlockPos.of(key));
        if (key == startKey) {
          break;
        }
      }
      Collections.reverse(way);
      path.clear();
      path.addAll(way);
      pathAt = 0;
      along = 0;
      root = null;
      setMode(Mode.TRAVELING);
      BlockPos end = path.get(path.size() - 1);
      UnitMind.think(this, "Worm mode: off to the colony's edge at " + end.toShortString(), end);
      return true;
    }
    // Nothing far enough: a vine without a root roots where it stands, if the cell is standable.
    if (root == null && standable(level, core, start)) {
      rootAt(start, c);
    }
    return false;
  }

  /** Squared horizontal distance from the core to a packed cell. */
  private static double flat(BlockPos core, long key) {
    double dx = BlockPos.getX(key) - core.getX();
    double dz = BlockPos.getZ(key) - core.getZ();
    return dx * dx + dz * dz;
  }

  private static boolean spaced(BlockPos cell, List<BlockPos> others, int space) {
    for (BlockPos other : others) {
      double dx = other.getX() - cell.getX();
      double dz = other.getZ() - cell.getZ();
      if (dx * dx + dz * dz < (double) space * space) {
        return false;
      }
    }
    return true;
  }

  @Nullable
  public BlockPos destination() {
    return mode() == Mode.TRAVELING && !path.isEmpty() ? path.get(path.size() - 1) : root;
  }

  private void travelStep(ServerLevel level) {
    // A path of fewer than two cells, or one already walked, means rooting where it is.
    if (path.size() >= 2 && pathAt < path.size() - 1) {
      // speed() is blocks per tick. One tick may carry the vine across several cells.
      double step = speed();
      while (step > 0 && pathAt < path.size() - 1) {
        Vec3 a = top(path.get(pathAt));
        Vec3 b = top(path.get(pathAt + 1));
        // Two cells at the same top would give length 0; the floor keeps the division finite.
        double length = Math.max(0.001, a.distanceTo(b));
        // along is the fraction of the current segment already walked, so left is the distance in
        // blocks to the next cell.
        double left = (1 - along) * length;
        if (step < left) {
          along += step / length;
          step = 0;
        } else {
          step -= left;
          pathAt++;
          along = 0;
          // The next cell is no longer passable: cut the path here and plan again shortly.
          if (pathAt < path.size() - 1 && !passable(level, path.get(pathAt + 1))) {
            // Cuts the path after the cell just reached, so the walk ends and roots there. A new
            // plan follows 40 ticks later.
            path.subList(pathAt + 1, path.size()).clear();
            nextMoveLook = level.getGameTime() + 40;
          }
        }
      }
      Vec3 a = top(path.get(pathAt));
      Vec3 b = pathAt + 1 < path.size() ? top(path.get(pathAt + 1)) : a;
      Vec3 at = a.lerp(b, along);
      if (b.x != a.x || b.z != a.z) {
        // Minecraft yaw has 0 facing +Z and 90 facing -X, hence atan2(-dx, dz). Example: moving
        // toward +X gives atan2(-1, 0) = -90 degrees.
        face((float) (Mth.atan2(-(b.x - a.x), b.z - a.z) * Mth.RAD_TO_DEG));
      }
      setPos(at.x, at.y, at.z);
      setDeltaMovement(Vec3.ZERO);
      if (pathAt >= path.size() - 1) {
        rootAt(path.get(path.size() - 1), corePos);
      }
      return;
    }
    // A path of fewer than two cells, or one already walked, roots on its last cell, or on the
    // block below when the path is empty.
    rootAt(path.isEmpty() ? blockPosition().below() : path.get(path.size() - 1), corePos);
  }

  /** Roots on top of a cell, facing away from the core. */
  private void rootAt(BlockPos cell, @Nullable BlockPos core) {
    root = cell.immutable();
    path.clear();
    pathAt = 0;
    along = 0;
    setMode(Mode.ROOTED);
    Vec3 top = top(root);
    setPos(top.x, top.y, top.z);
    setDeltaMovement(Vec3.ZERO);
    // A cell in the core's own column has no outward bearing, so the facing is left unchanged.
    if (core != null && (core.getX() != cell.getX() || core.getZ() != cell.getZ())) {
      face((float) (Mth.atan2(-(cell.getX() - core.getX()), cell.getZ() - core.getZ()) * Mth.RAD_TO_DEG));
    }
  }

  private void face(float yaw) {
    setYRot(yaw);
    yBodyRot = yaw;
    yHeadRot = yaw;
  }

  private static Vec3 top(BlockPos cell) {
    // The standing point: centre of the cell, one block up on its top face.
    return new Vec3(cell.getX() + 0.5, cell.getY() + 1, cell.getZ() + 0.5);
  }

  private void setMode(Mode mode) {
    entityData.set(DATA_MODE, (byte) mode.ordinal());
    // While travelling the vine passes through blocks with no gravity. Once rooted it floats only
    // if it has a root; a rootless vine falls until onGround, then roots on the block below.
    noPhysics = mode == Mode.TRAVELING;
    setNoGravity(mode == Mode.TRAVELING || root != null);
  }

  private void setAction(Action action, float aim, float reach) {
    entityData.set(DATA_ACTION, (byte) action.ordinal());
    entityData.set(DATA_ACTION_AT, level().getGameTime());
    entityData.set(DATA_AIM, aim);
    entityData.set(DATA_REACH, reach);
  }

  public Mode mode() {
    // The clamp keeps a stray byte from indexing past the enum.
    return Mode.values()[Mth.clamp(entityData.get(DATA_MODE), 0, Mode.values().length - 1)];
  }

  public Action action() {
    return Action.values()[Mth.clamp(entityData.get(DATA_ACTION), 0, Action.values().length - 1)];
  }

  public long actionAt() {
    return entityData.get(DATA_ACTION_AT);
  }

  public float aim() {
    return entityData.get(DATA_AIM);
  }

  public float reach() {
    return entityData.get(DATA_REACH);
  }

  // ---- persistence ----

  public BlockPos obriRo$getCorePos() {
    return corePos;
  }

  public void obriRo$setCorePos(BlockPos pos) {
    corePos = pos == null ? null : pos.immutable();
    obriRo$bindIdentity(level());
  }

  public UUID obriRo$getCoreId() {
    return coreId;
  }

  public void obriRo$setCoreId(UUID id) {
    coreId = id;
  }

  public void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
    super.addAdditionalSaveData(tag);
    if (corePos != null) {
      tag.putLong("CorePos", corePos.asLong());
    }
    if (coreId != null) {
      tag.putUUID("CoreIdentity", coreId);
    }
    if (root != null) {
      tag.putLong("Root", root.asLong());
    }
    tag.putString("Mode", mode().name());
    if (!path.isEmpty()) {
      long[] cells = new long[path.size()];
      for (int i = 0; i < cells.length; i++) {
        cells[i] = path.get(i).asLong();
      }
      tag.put("Path", new net.minecraft.nbt.LongArrayTag(cells));
      tag.putInt("PathAt", pathAt);
      tag.putDouble("Along", along);
    }
    tag.putInt("Cooldown", cooldown);
    // The hold is saved only when both the id and the grab point exist, since the tether needs
    // both.
    if (heldId != null && holdSpot != null) {
      // The hold survives a reload: the held creature is re-acquired by id.
      tag.putUUID("Held", heldId);
      tag.putDouble("HoldX", holdSpot.x);
      tag.putDouble("HoldY", holdSpot.y);
      tag.putDouble("HoldZ", holdSpot.z);
      tag.putInt("HeldTicks", heldTicks);
    }
    if (upgraded()) {
      tag.putBoolean("Upgraded", true);
    }
    if (cocoonLeft > 0) {
      tag.putInt("CocoonLeft", cocoonLeft);
    }
    wither.save(tag);
  }

  public void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
    super.readAdditionalSaveData(tag);
    corePos = tag.contains("CorePos", Tag.TAG_LONG) ? BlockPos.of(tag.getLong("CorePos")) : null;
    coreId = tag.hasUUID("CoreIdentity") ? tag.getUUID("CoreIdentity") : null;
    root = tag.contains("Root", Tag.TAG_LONG) ? BlockPos.of(tag.getLong("Root")) : null;
    path.clear();
    for (long cell : tag.getLongArray("Path")) {
      path.add(BlockPos.of(cell));
    }
    // Saved path data is clamped to the loaded path, and along to the 0..1 segment fraction.
    pathAt = Mth.clamp(tag.getInt("PathAt"), 0, Math.max(0, path.size() - 1));
    along = Mth.clamp(tag.getDouble("Along"), 0, 1);
    // Travelling resumes only with a path of two or more cells; otherwise the vine loads rooted.
    setMode("TRAVELING".equals(tag.getString("Mode")) && path.size() >= 2 ? Mode.TRAVELING : Mode.ROOTED);
    // A negative saved cooldown loads as 0.
    cooldown = Math.max(0, tag.getInt("Cooldown"));
    held = null; // re-acquired by id on the next tick
    heldId = tag.hasUUID("Held") ? tag.getUUID("Held") : null;
    holdSpot = heldId == null ? null
        : new Vec3(tag.getDouble("HoldX"), tag.getDouble("HoldY"), tag.getDouble("HoldZ"));
    heldTicks = heldId == null ? 0 : Math.max(0, tag.getInt("HeldTicks"));
    syncHoldOffset();
    entityData.set(DATA_UPGRADED, tag.getBoolean("Upgraded"));
    cocoonLeft = Math.max(0, tag.getInt("CocoonLeft"));
    // The cocoon clock restarts at load time, with the length set to the ticks still left. The
    // synced progress therefore runs over the remainder only, not the full cocoon.
    entityData.set(DATA_COCOON_AT, cocoonLeft > 0 ? level().getGameTime() : -1L);
    entityData.set(DATA_COCOON_LENGTH, cocoonLeft);
    wither.load(tag);
  }

  public ItemStack getPickResult() {
    return new ItemStack(ModEntities.WRAPPING_VINE_SPAWN_EGG);
  }
}
