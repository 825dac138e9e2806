package dev.obriro.colony;

import dev.obriro.ObriRoMod;
import dev.obriro.config.ColonyConfig;
import dev.obriro.entity.MeteorEntity;
import dev.obriro.registry.ModSounds;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Brings the first Core into the world on its own. Time is counted in periods: odd periods are days,
 * even ones nights. Each period is rolled once at a random moment inside it, with a chance taken from
 * the configured arrival table; from the end of the table on the arrival is certain. When a roll comes
 * up, a meteor is aimed near a random player, preferably at dry land, and falls once the land there
 * ticks. Once a Core exists, or one has arrived, the arrival is done for the world.
 */
public final class NaturalArrival extends SavedData {
  public static final String RULE_NAME = "obriRoNaturalArrival";
  public static final GameRules.Key<GameRules.BooleanValue> RULE =
      GameRules.register(RULE_NAME, GameRules.Category.SPAWNING, GameRules.BooleanValue.create(true));
  /** Granted to every online player when the Core lands. */
  public static final ResourceLocation ADVANCEMENT = ObriRoMod.id("new_infestation");
  public static final String CRITERION = "arrived";
  public static final String MESSAGE = "Something from another world...";

  public static final long DAY = 24_000L;
  public static final long NIGHT_START = 13_000L;
  public static final long NIGHT_END = 23_000L;
  /** Chunk radius generated at once around the aim when the land is slow to load. */
  public static final int LAND_RADIUS = 3;
  private static final int TICKET_DISTANCE = 5;
  /** The first period whose arrival is certain: the length of the configured table. */
  public static int lastPeriod() {
    return ColonyConfig.arrivalTable().size();
  }
  /** How far from the chosen player the meteor may be aimed, from the config. */
  public static int maxDistance() {
    return ColonyConfig.get(ColonyConfig.ARRIVAL_MAX_DISTANCE);
  }

  private static final TicketType<ChunkPos> TICKET =
      TicketType.create("core_colony_arrival", Comparator.comparingLong(ChunkPos::toLong), 300);
  private static final int TICKET_RENEW_TICKS = 5 * 20;
  /** How long the land round the aim may take to load on its own before it is generated at once. */
  public static final int LOAD_PATIENCE = 30 * 20;
  /** Random spots tried when looking for a dry aim. */
  public static final int DRY_CANDIDATES = 32;
  /** How far round the aim the nearest dry land is searched for. */
  public static final int DRY_SEARCH = 32;
  /** How many times the aim can be moved before the meteor comes down wet. */
  public static final int MAX_MOVES = 8;
  /** After this (two minutes), a meteor that never lands is given up on. */
  private static final int FALL_WATCHDOG = 120 * 20;
  /** Far sounds are played this many blocks in front of the listener, in the direction of the source. */
  private static final double HEARD_FROM = 2.0D;
  /** Volume of the long-distance boom. */
  public static final float FAR_BOOM_VOLUME = 0.5f;

  public static final String DATA_NAME = "core_colony_arrival";

  public enum Stage { NONE, LOADING, FALLING }

  /** Facts the decision needs from the world, handed in so the rolls can be tested without a server. */
  public interface Conditions {
    boolean enabled();
    boolean coreExists();
    boolean playerPresent();
  }

  private boolean done;
  private String why = "";
  /** The world's day time made monotonic: setting the time back does not roll the clock back. */
  private boolean clockStarted;
  private long clock;
  private long lastDayTime;
  /** The period in progress; 0 until the clock first counts. */
  private int period;
  /** The moment of the current period's roll in clock ticks, or -1 while not yet planned. */
  private long moment = -1L;
  /** Whether the current period's moment has passed; the roll then waits for a player. */
  private boolean momentCame;
  /** The period whose roll brought the arrival. */
  private int cameOnPeriod;

  private Stage stage = Stage.NONE;
  @Nullable private BlockPos target;         // the fall spot while LOADING, the landing while FALLING
  @Nullable private UUID player;
  private String playerName = "";
  @Nullable private Vec3 origin;              // dry land is sought from here: where the player stood, or the forced column
  private int moves;
  private long stageStarted;
  @Nullable private BlockPos landedAt;        // where the Core is known to lie, once it did
  private long ticketsRenewed = -1L;
  private boolean loadedAtOnce;
  @Nullable private MeteorEntity meteor;      // runtime only: the meteor flying down

  /** Loads the class, and with it registers the gamerule. */
  public static void registerRule() {
    // Touching RULE runs the static initialiser, and that is what registers the gamerule.
    ObriRoMod.LOGGER.debug("Gamerule {} registered", RULE);
  }

  public static NaturalArrival get(ServerLevel level) {
    // The record is kept on the Overworld's storage whichever level is passed, so the server has
    // one record.
    return level.getServer().overworld().getDataStorage().computeIfAbsent(
        new SavedData.Factory<>(NaturalArrival::new, (tag, registries) -> load(tag)), DATA_NAME);
  }

  /** The configured chance that the arrival has come by the end of a period, a fraction in [0,1]; certain past the table. */
  public static double byPeriod(int period) {
    if (period < 1) return 0.0;
    List<? extends Number> table = ColonyConfig.arrivalTable();
    if (period >= table.size()) return 1.0;
    // Table entries are percentages, and period p reads entry p - 1: an entry of 10 gives 0.1.
    // Period 0 means counting has not begun.
    return Math.max(0.0, Math.min(1.0, table.get(period - 1).doubleValue() / 100.0));
  }

  /** The chance of this period's roll, given that no earlier roll came up, so that the rolls together follow byPeriod. */
  public static double chance(int period) {
    if (period < 1) return 0.0;
    if (period >= lastPeriod()) return 1.0;
    double survived = byPeriod(period - 1);
    // When the earlier periods already add up to certainty, the division below would be by zero.
    if (survived >= 1.0) return 1.0;
    // The rolls multiply out to byPeriod. With byPeriod(p-1) = 0.1 and byPeriod(p) = 0.28, this
    // roll is 1 - 0.72 / 0.9 = 0.2. A table that goes down from one period to the next gives 0
    // here instead of a negative chance.
    return Math.max(0.0, Math.min(1.0, 1.0 - (1.0 - byPeriod(period)) / (1.0 - survived)));
  }

  public static boolean isNight(int period) {
    return period % 2 == 0;
  }

  public static int dayOf(int period) {
    return (period + 1) / 2;
  }

  public static String name(int period) {
    return (isNight(period) ? "night " : "day ") + dayOf(period);
  }

  /** Where a period starts on the clock: a night at nightfall, a day at the previous dawn. */
  public static long periodStart(int period) {
    long day = dayOf(period) - 1L;
    return isNight(period)
        ? day * DAY + NIGHT_START
        : (day - 1L) * DAY + NIGHT_END;
  }

  /** Where a period ends: the start of the next one. */
  public static long periodEnd(int period) {
    return periodStart(period + 1);
  }

  /** The period counted time is in. */
  public static int periodAt(long time) {
    long day = Math.floorDiv(time, DAY);
    long timeOfDay = Math.floorMod(time, DAY);
    // This is the inverse of periodStart: time 0 gives period 1, 13000 gives 2 and 23000 gives 3.
    // floorDiv and floorMod keep negative times on the same pattern.
    long period = timeOfDay < NIGHT_START
        ? 2 * day + 1
        : timeOfDay < NIGHT_END ? 2 * day + 2 : 2 * day + 3;
    // The period is kept at least 1, with room left for period + 1 and period + 2, so periodEnd
    // and nextPeriod cannot overflow an int.
    return (int) Math.max(1, Math.min(Integer.MAX_VALUE - 2, period));
  }

  /** The clock of a night's start and of its end. */
  public static long nightStart(int night) {
    return (night - 1L) * DAY + NIGHT_START;
  }

  public static long nightEnd(int night) {
    return (night - 1L) * DAY + NIGHT_END;
  }

  /**
   * The clock's rolls: true exactly when the arrival comes now, with cameOnPeriod set. Periods that
   * passed before their moment came are rolled on the spot; otherwise each period is rolled at its
   * planned moment, or as soon after it as a player is present. While disabled, time is counted but
   * nothing is rolled.
   */
  public boolean decide(long dayTime, Conditions world, RandomSource random) {
    if (done || stage != Stage.NONE) return false;
    long now = advance(dayTime);
    // This is checked before any roll, and an existing Core closes the arrival for good.
    if (world.coreExists()) {
      claim("a Core already stood in the world");
      return false;
    }
    if (period == 0) begin(now);
    if (!world.enabled()) {
      while (now >= periodEnd(period)) nextPeriod();
      if (moment >= 0L || momentCame) {
        moment = -1;
        momentCame = false;
        setDirty();
      }
      return false;
    }
    while (now >= periodEnd(period)) {
      // A period that ends before its moment came is rolled on the spot. One whose moment came
      // while no player was present ends unrolled. Either way, it is rolled only if a player is
      // present now.
      boolean jumpedOver = !momentCame;
      int was = period;
      nextPeriod();
      if (jumpedOver && world.playerPresent() && roll(was, random)) return came(was);
    }
    // After a roll at its moment the period has already moved on, and the next period may not have
    // started yet.
    if (now < periodStart(period)) return false;
    if (moment < 0L) {
      moment = planMoment(period, now, random);
      setDirty();
    }
    if (now < moment) return false;
    if (!momentCame) {
      momentCame = true;
      setDirty();
    }
    if (!world.playerPresent()) return false;
    int was = period;
    // The period moves on before the roll, so a failed roll is never repeated for the same period.
    nextPeriod();
    return roll(was, random) && came(was);
  }

  /**
   * Moves the clock on: forward steps are added as they are, a step back in day time is taken
   * modulo a day, so the clock never goes back.
   */
  private long advance(long dayTime) {
    long now = clockAt(dayTime);
    // Only a fresh start or a step back changes how day time maps to the clock. A forward step is
    // not marked dirty: after a reload from an older save, the same step is added again from the
    // saved LastDayTime and gives the same clock.
    if (!clockStarted || dayTime < lastDayTime) setDirty();
    clockStarted = true;
    clock = now;
    lastDayTime = dayTime;
    return now;
  }

  /** The clock a given day time would read on, without taking it. */
  private long clockAt(long dayTime) {
    if (!clockStarted) return dayTime;
    long step = dayTime - lastDayTime;
    // A step back is taken as going forward to the same time of day. A last day time of 30000 set
    // to 1000 is a step of -29000, counted as +19000.
    return clock + (step >= 0L ? step : Math.floorMod(step, DAY));
  }

  /** Starts counting at the period the clock is in. */
  private void begin(long now) {
    period = periodAt(now);
    moment = -1;
    momentCame = false;
    setDirty();
  }

  /** A random moment between now (or the period's start) and the period's end; right away past the table. */
  private static long planMoment(int period, long now, RandomSource random) {
    long from = Math.max(now, periodStart(period));
    if (period > lastPeriod()) return from;
    // from is below periodEnd here, since decide has moved past every ended period, so the bound
    // is positive: at most 14000 for a day and 10000 for a night. The table's last period still
    // gets a random moment; only those after it roll at once.
    return from + random.nextInt((int) (periodEnd(period) - from));
  }

  private static boolean roll(int was, RandomSource random) {
    return random.nextDouble() < chance(was);
  }

  /** Notes the period whose roll came up. */
  private boolean came(int was) {
    cameOnPeriod = was;
    setDirty();
    return true;
  }

  private void nextPeriod() {
    period++;
    moment = -1;
    momentCame = false;
    setDirty();
  }

  /** Closes the book; false if it was already closed. */
  public boolean claim(String reason) {
    if (done) return false;
    done = true;
    why = reason;
    setDirty();
    ObriRoMod.LOGGER.info("Natural arrival: done ({})", reason);
    return true;
  }

  /** Called every tick from ObriRoMod. */
  public static void tick(ServerLevel level) {
    if (level.dimension() != Level.OVERWORLD) return; // the Core comes to the Overworld alone
    NaturalArrival arrival = get(level);
    // This is checked before done, because claim comes before start, so done is already true while
    // the meteor is loading or falling.
    if (arrival.stage != Stage.NONE) {
      arrival.carryOn(level);
      return;
    }
    if (arrival.done) return;
    if (arrival.decide(level.getDayTime(), conditions(level), level.random)) {
      ServerPlayer chosen = pickPlayer(level.players(), level.random);
      int period = arrival.cameOnPeriod;
      String when = period < lastPeriod()
          ? "came on " + name(period) + " (" + percent(chance(period)) + " then)"
          : "came on " + name(period) + " (certain from " + name(lastPeriod()) + " on)";
      // The claim is made before the start, and only the claim that closes the book starts a
      // meteor.
      if (chosen != null && arrival.claim(when)) arrival.start(level, chosen, spotFor(level, chosen, level.random));
    }
  }

  /** The clock's question to the world: reads the gamerule, the config and the Core ledgers. */
  public static Conditions conditions(ServerLevel level) {
    return new Conditions() {
      @Override public boolean enabled() {
        return level.getGameRules().getBoolean(RULE) && ColonyConfig.get(ColonyConfig.ARRIVAL_ENABLED);
      }
      @Override public boolean coreExists() {
        return !LoadedCoreIndex.loaded(level).isEmpty() || CoreChunkResidency.get(level).any();
      }
      @Override public boolean playerPresent() {
        return level.players().stream().anyMatch(NaturalArrival::canBeChosen);
      }
    };
  }

  /** Who the Core can come for: a living player who is not a spectator. */
  public static boolean canBeChosen(ServerPlayer player) {
    return player.isAlive() && !player.isSpectator();
  }

  /** A random player among those who can be chosen; null when none can. */
  @Nullable
  public static ServerPlayer pickPlayer(List<ServerPlayer> players, RandomSource random) {
    List<ServerPlayer> choice = players.stream().filter(NaturalArrival::canBeChosen).toList();
    return choice.isEmpty() ? null : choice.get(random.nextInt(choice.size()));
  }

  /** A random column less than maxDistance() blocks from the given point. */
  public static BlockPos pickTarget(Vec3 from, RandomSource random) {
    double angle = random.nextDouble() * Math.PI * 2.0;
    // The distance is uniform in radius, not in area, so spots lie denser near the player. The
    // column keeps the player's y; only x and z matter to its callers.
    double distance = random.nextDouble() * (maxDistance() - 1);
    return BlockPos.containing(from.x + Math.cos(angle) * distance, from.y, from.z + Math.sin(angle) * distance);
  }

  /** A random column that looks dry, out of DRY_CANDIDATES tries; null when none does. */
  @Nullable
  public static BlockPos pickDryTarget(ServerLevel level, Vec3 from, RandomSource random) {
    for (int i = 0; i < DRY_CANDIDATES; i++) {
      BlockPos column = pickTarget(from, random);
      if (looksDry(level, column.getX(), column.getZ())) return column;
    }
    return null;
  }

  /** Whether a column has no water or lava on top: read from the chunk if loaded, otherwise asked of the generator. */
  public static boolean looksDry(ServerLevel level, int x, int z) {
    if (level.hasChunk(SectionPos.blockToSectionCoord(x), SectionPos.blockToSectionCoord(z))) {
      return dryColumn(level, x, z);
    }
    ServerChunkCache chunks = level.getChunkSource();
    return dryByGenerator(chunks.getGenerator(), chunks.randomState(), level, x, z);
  }

  public static boolean dryByGenerator(ChunkGenerator generator, RandomState random,
      LevelHeightAccessor heights, int x, int z) {
    int surface = generator.getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, heights, random);
    int floor = generator.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, heights, random);
    // WORLD_SURFACE_WG stops on fluid but OCEAN_FLOOR_WG only on solid ground, so a surface above
    // the floor means fluid on top.
    return surface <= floor;
  }

  private static boolean dryColumn(ServerLevel level, int x, int z) {
    int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
    // The block just under the heightmap top is the topmost one. Any fluid there, waterlogged
    // blocks included, makes the column wet.
    return level.getBlockState(new BlockPos(x, top - 1, z)).getFluidState().isEmpty();
  }

  /**
   * The column nearest the aim, within DRY_SEARCH blocks, whose loaded 3x3 surroundings are all dry
   * and which stays within maxDistance() of where the player stood; null when there is none.
   */
  @Nullable
  public static BlockPos nearestDryLanding(ServerLevel level, BlockPos target, Vec3 from) {
    int reach = DRY_SEARCH;
    // With reach 32, side is 67, covering x and z from target - 33 to target + 33. Every column
    // within reach therefore has its full 3x3 inside the grid.
    int side = 2 * reach + 3; // ring of one column of slack around the square
    boolean[] dry = new boolean[side * side];
    for (int i = 0; i < side; i++) {
      for (int j = 0; j < side; j++) {
        int x = target.getX() - reach - 1 + i;
        int z = target.getZ() - reach - 1 + j;
        // Columns in unloaded chunks count as wet.
        dry[i * side + j] = level.hasChunk(SectionPos.blockToSectionCoord(x), SectionPos.blockToSectionCoord(z))
            && dryColumn(level, x, z);
      }
    }
    BlockPos best = null;
    int bestDistance = Integer.MAX_VALUE;
    for (int dx = -reach; dx <= reach; dx++) {
      for (int dz = -reach; dz <= reach; dz++) {
        int distance = dx * dx + dz * dz;
        // The strict comparisons keep the first column found on a tie, the one with the smaller
        // dx, then the smaller dz. Columns outside the circle of radius 32 never count.
        if (distance > reach * reach || distance >= bestDistance) continue;
        boolean all = true;
        for (int ox = -1; ox <= 1 && all; ox++) {
          for (int oz = -1; oz <= 1 && all; oz++) {
            // The grid index is offset by reach + 1: dx + ox runs from -33 to 33 and maps to 0 to
            // 66.
            all = dry[(dx + ox + reach + 1) * side + (dz + oz + reach + 1)];
          }
        }
        if (!all) continue;
        BlockPos column = target.offset(dx, 0, dz);
        if (horizontal(from, column) > maxDistance()) continue; // stay within reach of where the player stood
        best = column;
        bestDistance = distance;
      }
    }
    return best;
  }

  /**
   * Forces an arrival (/coreco arrival), outside the clock, aimed at dry land near the player if
   * any is found. Null when one is already under way.
   */
  @Nullable
  public static BlockPos force(ServerLevel level, ServerPlayer near, RandomSource random) {
    NaturalArrival arrival = forcing(level, near);
    if (arrival == null) return null;
    // The meteor always comes to the Overworld, whichever level the command ran in.
    ServerLevel overworld = level.getServer().overworld();
    return arrival.start(overworld, near, spotFor(overworld, near, random));
  }

  /** A dry spot near the player, or any spot when no dry one was found. */
  private static BlockPos spotFor(ServerLevel level, ServerPlayer near, RandomSource random) {
    BlockPos column = pickDryTarget(level, near.position(), random);
    return column != null ? column : pickTarget(near.position(), random);
  }

  /**
   * Forces an arrival aimed at the given column (/coreco arrival <x> <z>), without looking for dry
   * land first. Null when one is already under way.
   */
  @Nullable
  public static BlockPos forceAt(ServerLevel level, ServerPlayer near, BlockPos column) {
    NaturalArrival arrival = forcing(level, near);
    if (arrival == null) return null;
    // The column is used as given, in the Overworld; dry land near it, when it is wet, is measured
    // from the column rather than from where the player stood.
    arrival.start(level.getServer().overworld(), near, column);
    arrival.origin = Vec3.atBottomCenterOf(column);
    return column;
  }

  /** Both forcers' precondition: refuse while a meteor is under way, otherwise claim the world in the player's name. */
  @Nullable
  private static NaturalArrival forcing(ServerLevel level, ServerPlayer near) {
    NaturalArrival arrival = get(level);
    if (arrival.stage != Stage.NONE) return null;
    // Forcing claims the world too, so a forced Core also ends the natural clock. A second force
    // only rewrites the reason.
    if (!arrival.claim("forced with /coreco arrival by " + near.getGameProfile().getName())) {
      arrival.why = "forced again with /coreco arrival by " + near.getGameProfile().getName();
      arrival.setDirty();
    }
    return arrival;
  }

  private BlockPos start(ServerLevel level, ServerPlayer near, BlockPos column) {
    stage = Stage.LOADING;
    target = column;
    player = near.getUUID();
    playerName = near.getGameProfile().getName();
    origin = near.position();
    moves = 0;
    stageStarted = level.getGameTime();
    landedAt = null;
    // Every runtime field is reset, since a forced arrival can follow an earlier one.
    meteor = null;
    loadedAtOnce = false;
    ticketsRenewed = -1L;
    // The ticket goes on at once, so the land starts loading before the first carryOn.
    holdLand(level);
    setDirty();
    ObriRoMod.LOGGER.info("Natural arrival: a meteor comes for {} at {}: aimed at {} {}, {} blocks away",
        playerName, near.blockPosition().toShortString(), column.getX(), column.getZ(),
        String.format(Locale.ROOT, "%.0f", horizontal(near.position(), column)));
    return column;
  }

  /** An arrival in progress, once per tick: keeps the land loaded, lets the meteor fall when it ticks, and gives up on a fall that never lands. */
  private void carryOn(ServerLevel level) {
    if (target == null) {
      stage = Stage.NONE; // nothing to aim at
      setDirty();
      return;
    }
    long now = level.getGameTime();
    // The ticket is renewed every 100 ticks and lives 300, so it holds for the whole arrival and
    // lapses within 300 ticks after it ends.
    if (ticketsRenewed < 0L || now - ticketsRenewed >= TICKET_RENEW_TICKS) holdLand(level);
    if (stage == Stage.LOADING) {
      long waited = now - stageStarted;
      // The timeline per aim: once the land ticks, move or fall. At 600 ticks, generate the land
      // at once. At 1200 ticks, move or fall even though the land does not tick yet.
      if (landTicks(level, target)) {
        if (!moveToDryLand(level)) fall(level);
      } else if (waited >= LOAD_PATIENCE && !loadedAtOnce) {
        loadAtOnce(level, target);
      } else if (waited >= (long) LOAD_PATIENCE * 2 && !moveToDryLand(level)) {
        fall(level);
      }
      return;
    }
    // FALLING: give up on a meteor that never lands.
    long since = now - stageStarted;
    // This is measured from the fall's start in game time, which is saved, so a reload does not
    // restart the two minutes.
    if (since >= FALL_WATCHDOG) {
      ObriRoMod.LOGGER.warn("Natural arrival: the meteor for {} has not come down after {} s; given up",
          target.toShortString(), since / 20);
      stage = Stage.NONE;
      meteor = null;
      setDirty();
    }
  }

  /**
   * Moves the aim off water or lava: to the nearest dry land in reach, else to a new dry spot, at
   * most MAX_MOVES times. Returns false when the meteor should fall where it is aimed.
   */
  private boolean moveToDryLand(ServerLevel level) {
    Vec3 from = origin != null ? origin : Vec3.atBottomCenterOf(target);
    BlockPos dry = nearestDryLanding(level, target, from);
    // When the nearest dry landing is the aim itself, the aim and its surroundings are already
    // dry.
    if (dry != null && dry.getX() == target.getX() && dry.getZ() == target.getZ()) return false; // the aim is dry
    // When no dry land is found near the aim, a fresh random dry spot round where the player stood
    // is tried, but only while moves are left.
    BlockPos next = dry != null ? dry : (moves < MAX_MOVES ? pickDryTarget(level, from, level.random) : null);
    if (next == null || moves >= MAX_MOVES) {
      ObriRoMod.LOGGER.info("Natural arrival: {} {} is water or lava and {}; the meteor comes down on it",
          target.getX(), target.getZ(),
          moves >= MAX_MOVES ? "the aim has moved " + moves + " times already" : "no dry land was found within 550 blocks");
      return false;
    }
    ObriRoMod.LOGGER.info("Natural arrival: {} {} is water or lava; the meteor is aimed at {} {} instead ({})",
        target.getX(), target.getZ(), next.getX(), next.getZ(),
        dry != null ? "the nearest dry land" : "a new spot");
    target = next;
    moves++;
    // Each move restarts the load timeline and allows one more immediate load at the new aim.
    stageStarted = level.getGameTime();
    loadedAtOnce = false;
    holdLand(level);
    setDirty();
    return true;
  }

  private void holdLand(ServerLevel level) {
    if (target == null) return;
    ChunkPos chunk = new ChunkPos(target);
    level.getChunkSource().addRegionTicket(TICKET, chunk, TICKET_DISTANCE, chunk);
    ticketsRenewed = level.getGameTime();
  }

  /** Whether the aim and the eight points 40 blocks round it are all entity-ticking. */
  public static boolean landTicks(ServerLevel level, BlockPos target) {
    if (landNeverTicksForTests) return false;
    // The nine points lie on a 3x3 grid 40 blocks apart, an 80 by 80 block square centred on the
    // aim.
    for (int dx = -40; dx <= 40; dx += 40) {
      for (int dz = -40; dz <= 40; dz += 40) {
        if (!level.isPositionEntityTicking(target.offset(dx, 0, dz))) return false;
      }
    }
    return true;
  }

  /** Set by tests to keep the land from ever counting as ticking. */
  public static volatile boolean landNeverTicksForTests;

  /** Generates the chunks round the aim right away, once per aim. */
  private void loadAtOnce(ServerLevel level, BlockPos at) {
    loadedAtOnce = true;
    ChunkPos centre = new ChunkPos(at);
    ObriRoMod.LOGGER.info("Natural arrival: the land round {} did not load in {} s; loading it now",
        at.toShortString(), LOAD_PATIENCE / 20);
    // LAND_RADIUS 3 means 7 by 7, or 49 chunks, each fetched synchronously within this tick.
    for (int dx = -LAND_RADIUS; dx <= LAND_RADIUS; dx++) {
      for (int dz = -LAND_RADIUS; dz <= LAND_RADIUS; dz++) {
        level.getChunk(centre.x + dx, centre.z + dz);
      }
    }
  }

  /** Calls the meteor down onto the surface of the aimed column. */
  private void fall(ServerLevel level) {
    BlockPos column = target;
    BlockPos aim = new BlockPos(column.getX(),
        level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column.getX(), column.getZ()),
        column.getZ());
    stage = Stage.FALLING;
    stageStarted = level.getGameTime();
    // From here on, target is the surface point and no longer the column at the player's height.
    target = aim; // carryOn watches the real fall point
    setDirty();
    MeteorEntity.Landing landing = MeteorEntity.callDown(level, aim);
    meteor = landing.meteor();
    if (meteor != null) meteor.markArrival();
    // Players within the sound's range are left out only while a live meteor exists; otherwise
    // everyone gets the far copy.
    scream(level, ModSounds.METEOR_APPEARING, 1.0f, screamFrom(), meteor != null && !meteor.isRemoved());
    ObriRoMod.LOGGER.info("Natural arrival: the meteor is falling toward {} (its Core will stand at {})",
        aim.toShortString(), landing.spot().toShortString());
    // With no meteor the landing is handled at once, and the far boom then goes to every player,
    // near or far.
    if (meteor == null) landed(level, landing.spot(), false); // no meteor: the Core is down at once
  }

  /** Where the live meteor is, or a point high over the aim when there is none. */
  private Vec3 screamFrom() {
    if (meteor != null && !meteor.isRemoved()) return meteor.position();
    return target == null ? Vec3.ZERO
        : Vec3.atCenterOf(target).add(0.0, 35.0, 0.0);
  }

  /** The Core came down: ends the fall, sounds the far boom and grants the advancement. */
  public static void landed(ServerLevel level, BlockPos spot, boolean impactSounded) {
    NaturalArrival arrival = get(level);
    // The update goes through get, so the shared Overworld record is the one ended whichever level
    // is passed, and carryOn stops.
    arrival.stage = Stage.NONE;
    arrival.landedAt = spot.immutable();
    arrival.meteor = null;
    arrival.setDirty();
    // The long-distance boom, quieter, for those too far to have heard the impact itself.
    scream(level, ModSounds.METEOR_IMPACT, FAR_BOOM_VOLUME, MeteorEntity.impactPoint(spot), impactSounded);
    AdvancementHolder advancement = level.getServer().getAdvancements().get(ADVANCEMENT);
    if (advancement == null) {
      ObriRoMod.LOGGER.warn("Natural arrival: the advancement {} is missing", ADVANCEMENT);
    } else {
      for (ServerPlayer each : level.getServer().getPlayerList().getPlayers()) {
        each.getAdvancements().award(advancement, CRITERION);
      }
    }
    ObriRoMod.LOGGER.info("Natural arrival: the Core came down at {}", spot.toShortString());
  }

  /** Plays a sound to every Overworld player, whatever the distance; with skipNear, those in the sound's own range are left out. */
  public static void scream(ServerLevel level, SoundEvent sound, float volume, Vec3 source, boolean skipNear) {
    Holder<SoundEvent> holder = BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound);
    ServerLevel overworld = level.getServer().overworld();
    if (level != overworld) return;
    for (ServerPlayer listener : new ArrayList<>(overworld.players())) {
      if (skipNear && hearsFromTheMeteor(listener, source, sound)) continue;
      Vec3 ear = listener.getEyePosition();
      Vec3 way = source.subtract(ear);
      // Played just in front of the listener, toward the source, so it is heard from the right direction.
      Vec3 at = way.lengthSqr() < HEARD_FROM * HEARD_FROM
          ? source
          : ear.add(way.normalize().scale(HEARD_FROM));
      listener.connection.send(new ClientboundSoundPacket(holder, SoundSource.HOSTILE,
          at.x, at.y, at.z, volume, 1.0f, level.random.nextLong()));
    }
  }

  /** Whether the player is within the sound's own range of its source. */
  public static boolean hearsFromTheMeteor(ServerPlayer player, Vec3 source, SoundEvent sound) {
    double range = sound.getRange(1.0f);
    double dx = source.x - player.getX();
    double dy = source.y - player.getY();
    double dz = source.z - player.getZ();
    return dx * dx + dy * dy + dz * dz < range * range;
  }

  private static double horizontal(Vec3 from, BlockPos column) {
    return Math.hypot(column.getX() + 0.5 - from.x, column.getZ() + 0.5 - from.z);
  }

  private static String percent(double chance) {
    return String.format(Locale.ROOT, "%.1f%%", chance * 100.0);
  }

  /** The command's answer, as lines ready to tell. */
  public static List<String> status(ServerLevel level) {
    NaturalArrival arrival = get(level);
    List<String> lines = new ArrayList<>();
    ServerLevel overworld = level.getServer().overworld();
    long dayTime = overworld.getDayTime();
    // clockAt reads the clock without moving it, so asking for status changes nothing.
    long time = arrival.clockAt(dayTime);
    long worldDay = Math.floorDiv(dayTime, DAY) + 1;
    long day = Math.floorDiv(time, DAY) + 1;
    lines.add("Natural arrival (gamerule " + RULE_NAME + ": "
        + (overworld.getGameRules().getBoolean(RULE) ? "on" : "off")
        + (ColonyConfig.get(ColonyConfig.ARRIVAL_ENABLED) ? "" : "; off in the config, [arrival] arrival_enabled")
        + "). Today is day " + day + ", time of day " + Math.floorMod(time, DAY)
        + (day != worldDay ? " (the world's clock says day " + worldDay + ": it was set back, and the arrival counts on)" : "")
        + ".");
    if (arrival.stage != Stage.NONE && arrival.target != null) {
      lines.add("A meteor is " + (arrival.stage == Stage.LOADING ? "about to fall" : "falling")
          + " for " + arrival.playerName + ", aimed at " + arrival.target.getX() + " "
          + arrival.target.getZ() + ".");
    }
    if (arrival.done) {
      lines.add("It has come: " + arrival.why
          + (arrival.landedAt == null ? "." : "; its Core came down at " + arrival.landedAt.toShortString() + "."));
      return lines;
    }
    // Before counting has begun, this shows the period the clock would start in.
    int next = arrival.period == 0 ? periodAt(time) : arrival.period;
    String moment = arrival.moment >= 0L
        ? ", at time of day " + Math.floorMod(arrival.moment, DAY)
        : ", at a random moment";
    lines.add("Waiting: next roll on " + name(next) + " ("
        + (next >= lastPeriod() ? "certain" : percent(chance(next)) + " chance") + moment
        + (arrival.momentCame ? ", as soon as a player is in the Overworld" : "") + ").");
    return lines;
  }

  // Read-only accessors for the command and the tests.
  public boolean done() { return done; }
  public String why() { return why; }
  public int period() { return period; }
  public long moment() { return moment; }
  /**
   * Returns -1 until the clock first counts.
   */
  public long clock() { return clockStarted ? clock : -1L; }
  public int moves() { return moves; }
  public int cameOnPeriod() { return cameOnPeriod; }
  public Stage stage() { return stage; }
  public boolean underWay() { return stage != Stage.NONE; }
  @Nullable public BlockPos target() { return target; }
  @Nullable public UUID player() { return player; }
  @Nullable public BlockPos landedAt() { return landedAt; }
  @Nullable public MeteorEntity meteor() { return meteor; }

  @Override
  public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
    tag.putBoolean("Done", done);
    tag.putString("Why", why);
    // The clock fields are written only once counting has begun. Without them, load leaves
    // clockStarted false and the clock restarts from the day time.
    if (clockStarted) {
      tag.putLong("Clock", clock);
      tag.putLong("LastDayTime", lastDayTime);
    }
    tag.putInt("Period", period);
    tag.putLong("Moment", moment);
    tag.putBoolean("MomentCame", momentCame);
    tag.putInt("CameOnPeriod", cameOnPeriod);
    tag.putString("Stage", stage.name());
    if (target != null) tag.putLong("Target", target.asLong());
    if (player != null) tag.putUUID("Player", player);
    tag.putString("PlayerName", playerName);
    if (origin != null) {
      tag.putDouble("OriginX", origin.x);
      tag.putDouble("OriginY", origin.y);
      tag.putDouble("OriginZ", origin.z);
    }
    tag.putInt("Moves", moves);
    tag.putLong("StageStarted", stageStarted);
    if (landedAt != null) tag.putLong("LandedAt", landedAt.asLong());
    return tag;
  }

  /** Tolerant of missing fields: a stage without a target becomes NONE. */
  public static NaturalArrival load(CompoundTag tag) {
    NaturalArrival data = new NaturalArrival();
    data.done = tag.getBoolean("Done");
    data.why = tag.getString("Why");
    data.clockStarted = tag.contains("Clock", Tag.TAG_LONG) && tag.contains("LastDayTime", Tag.TAG_LONG);
    data.clock = tag.getLong("Clock");
    data.lastDayTime = tag.getLong("LastDayTime");
    // Older saves counted nights only ("Night", "CameOnNight").
    data.period = tag.contains("Period", Tag.TAG_INT) ? tag.getInt("Period") : 2 * Math.max(0, tag.getInt("Night"));
    data.moment = tag.contains("Moment", Tag.TAG_LONG) ? tag.getLong("Moment") : -1L;
    data.momentCame = tag.getBoolean("MomentCame");
    data.cameOnPeriod = tag.contains("CameOnPeriod", Tag.TAG_INT)
        ? tag.getInt("CameOnPeriod") : 2 * Math.max(0, tag.getInt("CameOnNight"));
    try {
      // An empty or unknown name, as in a save without a stage, throws and is read as NONE.
      data.stage = Stage.valueOf(tag.getString("Stage"));
    } catch (IllegalArgumentException missing) {
      data.stage = Stage.NONE;
    }
    data.target = tag.contains("Target", Tag.TAG_LONG) ? BlockPos.of(tag.getLong("Target")) : null;
    data.player = tag.hasUUID("Player") ? tag.getUUID("Player") : null;
    data.playerName = tag.getString("PlayerName");
    data.origin = tag.contains("OriginX", Tag.TAG_DOUBLE)
        ? new Vec3(tag.getDouble("OriginX"), tag.getDouble("OriginY"), tag.getDouble("OriginZ")) : null;
    data.moves = tag.getInt("Moves");
    data.stageStarted = tag.getLong("StageStarted");
    data.landedAt = tag.contains("LandedAt", Tag.TAG_LONG) ? BlockPos.of(tag.getLong("LandedAt")) : null;
    if (data.stage != Stage.NONE && data.target == null) data.stage = Stage.NONE;
    return data;
  }
}
