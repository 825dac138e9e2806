package dev.obriro.entity;

import dev.obriro.ObriRoMod;
import dev.obriro.colony.ColonyDifficulty;
import dev.obriro.colony.ColonyWithering;
import dev.obriro.config.ColonyConfig;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Both synced data and the withering clock come from this class, so every accessor defined here
 * must also get a default in defineSynchedData.
 */
public final class CoreGuardianEntity extends LivingEntity implements ColonyWithering.Withers {

    public static final float WIDTH = 1.9f;
    public static final float HEIGHT = 1.3f;
    public static final float EYE_HEIGHT = 0.9f;
    public static final float GATE_FIT = 2.4f;
    public static final float LAIR_FIT = 2f;

    static final int LOOK_TICKS = 10;
    static final int AMBUSH_LOOK_TICKS = 5;
    public static final int LEAP_TICKS = 10;
    static final double CATCH_REACH = 3.2;
    static final double LEAP_HEIGHT = 1.4;
    static final double AMBUSH_HEIGHT = 3.0;
    static final double DRAG_SPEED = 0.9;
    static final double PIN_REACH = 1.6;
    static final int PIN_LOST_TICKS = 40;
    static final int WEB_MEND_TICKS = 100;
    static final int HOME_LOOK_TICKS = 600;
    static final int HOME_CHECK_TICKS = 100;
    static final int HOME_STRETCH = 16;
    static final double HOME_BETTER = 6.0;
    static final double MIASMA_SCORE = 4000.0;
    static final double HOME_NEAR = 1.2;
    static final int ORB_LOOK_TICKS = 1200;
    static final double ORB_FOOT_REACH = 1.0;
    static final double ORB_CLIMB_SPEED = 0.15;
    static final double ORB_SEAT_NEAR = 0.35;
    public static final int LARGE_WEB_RADIUS = 2;
    static final int STUCK_TICKS = 100;
    static final double SLIDE_SPEED = 0.2;
    static final double WALL_TOUCH = 0.1;
    static final double CLING_REACH = 1.5;
    static final double CLIMB_DOWN_DROP = 1.5;
    static final double SHELL_KEEP = 11;
    static final double ROUND_STEP = 0.35;
    static final int SKIRT_TICKS = 8;
    static final int SKIRT_HOLD_TICKS = 60;
    static final float TURN_STEP = 25f;
    static final float TURN_FREE = 30f;
    static final double TURN_SLOWEST = 0.2;
    static final int ROUND_REACH = 3;
    static final int CLIMB_LOOK = 24;
    static final int EMERGE_HOLD_TICKS = 20;
    static final int EMERGE_TICKS = 160;
    static final double EJECT = 0.3;
    static final int FIGHT_IDLE_TICKS = 600;
    static final int BITE_TICKS = 20;
    static final double TEND_REACH = 3.5;
    static final double EAT_REACH = 1.5;
    static final int STUCK_MAX = 64;
    public static final ResourceKey<DamageType> COCOONED =
            ResourceKey.create(Registries.DAMAGE_TYPE, ObriRoMod.id("cocooned"));
    static final int DIG_TICKS = 2;
    static final int DIG_STUCK_TICKS = 40;
    static final int DIG_GIVE_UP_TICKS = 6000;
    static final double DIG_REACH = 4.5;
    static final double HOME_HIGH = 2.5;
    static final int SPIN_TICKS = 20;
    static final int SPIN_GIVE_UP_TICKS = 1200;
    static final double SPIN_REACH = 1.5;
    static final double SLOT_TAKEN = 5;
    static final int WEB_SEARCH = 3;
    static final long BAD_SLOT_TICKS = 6000L;
    static final double POUNCE_REACH = 5.0;
    static final double HUNT_LEASH = 8.0;
    static final int HUNT_GIVE_UP_TICKS = 1200;

    public enum State {
        FEEDING,
        CHRYSALIS,
        HOME,
        POUNCE,
        DRAG,
        FIGHT,
        DOWNED,
        REVIVING,
        FORAGE,
        SPIN,
        HUNT,
        DIG
    }

    public static int cap() {
        return ColonyConfig.get(ColonyConfig.GUARDIAN_CAP);
    }

    public static int lookTicks() {
        return ColonyConfig.ticks(ColonyConfig.GUARDIAN_LOOK_SECONDS);
    }

    public static int maxMobs() {
        return ColonyConfig.get(ColonyConfig.GUARDIAN_MAX_MOBS);
    }

    public static long mobBiomassTenths() {
        return ColonyConfig.tenths(ColonyConfig.GUARDIAN_MOB_BIOMASS);
    }

    public static int feedRange() {
        return ColonyConfig.get(ColonyConfig.GUARDIAN_FEED_RANGE);
    }

    public static int treeFloor() {
        return ColonyConfig.get(ColonyConfig.GUARDIAN_TREE_FLOOR);
    }

    public static double speed() {
        return ColonyConfig.get(ColonyConfig.GUARDIAN_SPEED);
    }

    public static int homeRingMin() {
        return ColonyConfig.get(ColonyConfig.GUARDIAN_HOME_RING_MIN);
    }

    public static int homeRingMax() {
        // The max is floored at the min, so a config with max below min collapses the ring to the
        // min radius instead of an empty range.
        return Math.max(homeRingMin(), ColonyConfig.get(ColonyConfig.GUARDIAN_HOME_RING_MAX));
    }

    public static int webCap() {
        return ColonyConfig.get(ColonyConfig.SAP_WEB_CAP);
    }

    public int webRegenTicks() {
        // Any negative override, including the -1 it starts with, falls back to the config.
        return webRegenForTests >= 0 ? webRegenForTests : ColonyConfig.ticks(ColonyConfig.SAP_WEB_REGEN_SECONDS);
    }

    public int webShownTicks() {
        return webShownForTests >= 0 ? webShownForTests : ColonyConfig.ticks(ColonyConfig.WEB_SHOWN_SECONDS);
    }

    public int lidRespinTicks() {
        return lidRespinForTests >= 0 ? lidRespinForTests : ColonyConfig.ticks(ColonyConfig.GUARDIAN_LID_RESPIN_SECONDS);
    }

    public static int webRingMin() {
        return ColonyConfig.get(ColonyConfig.GUARDIAN_WEB_RING_MIN);
    }

    public static int webRingMax() {
        // Floored at the min for the same reason as homeRingMax.
        return Math.max(webRingMin(), ColonyConfig.get(ColonyConfig.GUARDIAN_WEB_RING_MAX));
    }

    public static int webSpacing() {
        return ColonyConfig.get(ColonyConfig.SAP_WEB_SPACING);
    }

    public static double ambushRadius() {
        return ColonyConfig.get(ColonyConfig.GUARDIAN_AMBUSH_RADIUS);
    }

    public static int ambushFacingDegrees() {
        return ColonyConfig.get(ColonyConfig.GUARDIAN_AMBUSH_FACING_DEGREES);
    }

    public static double ambushClose() {
        return ColonyConfig.get(ColonyConfig.GUARDIAN_AMBUSH_CLOSE);
    }

    public static double letGoDamage() {
        return ColonyConfig.get(ColonyConfig.GUARDIAN_LET_GO_DAMAGE);
    }

    public static double leapReach() {
        // For example, an ambush radius of 6 gives a leap reach of 9.
        return ambushRadius() + 2 + 1;
    }

    public static double biteDamage() {
        return ColonyConfig.get(ColonyConfig.GUARDIAN_BITE_DAMAGE);
    }

    public static int fightRange() {
        return ColonyConfig.get(ColonyConfig.GUARDIAN_FIGHT_RANGE);
    }

    public static long reviveBiomassTenths() {
        return ColonyConfig.tenths(ColonyConfig.GUARDIAN_REVIVE_BIOMASS);
    }

    public static int reviveGardeners() {
        return ColonyConfig.get(ColonyConfig.GUARDIAN_REVIVE_GARDENERS);
    }

    public static int reviveCallRange() {
        return ColonyConfig.get(ColonyConfig.GUARDIAN_REVIVE_CALL_RANGE);
    }

    /** Five meals per level, capped at IV. */
    public static int levelFor(int eaten) {
        // Five meals per level: 0 to 5 gives I, 6 to 10 II, 11 to 15 III, and anything above 15
        // stays IV. Zero or negative counts give I.
        return eaten <= 5 ? 1 : eaten <= 10 ? 2 : eaten <= 15 ? 3 : 4;
    }

    /** The fewest meals a level stands for. */
    public static int fewestFor(int level) {
        return (Mth.clamp(level, 1, 4) - 1) * 5 + 1;
    }

    /** The most meals a level stands for. */
    public static int mostFor(int level) {
        return Mth.clamp(level, 1, 4) * 5;
    }

    public static double health(int level) {
        // The clamp sends any level outside 1 to 4 to the nearest configured health.
        return ColonyConfig.get(switch (Mth.clamp(level, 1, 4)) {
            case 1 -> ColonyConfig.GUARDIAN_HEALTH_1;
            case 2 -> ColonyConfig.GUARDIAN_HEALTH_2;
            case 3 -> ColonyConfig.GUARDIAN_HEALTH_3;
            default -> ColonyConfig.GUARDIAN_HEALTH_4;
        });
    }

    public static double maxHealthFor(int level) {
        // The configured health is scaled by difficulty. For example, a health of 40 with a heart
        // scale of 1.5 gives 60.
        return health(level) * ColonyDifficulty.heartScale();
    }

    /** Ticks spent in the chrysalis at this level. */
    public static int chrysalisTicks(int level) {
        // Clamped like health, so a stray level still reads a configured duration.
        return ColonyConfig.ticks(switch (Mth.clamp(level, 1, 4)) {
            case 1 -> ColonyConfig.GUARDIAN_CHRYSALIS_SECONDS_1;
            case 2 -> ColonyConfig.GUARDIAN_CHRYSALIS_SECONDS_2;
            case 3 -> ColonyConfig.GUARDIAN_CHRYSALIS_SECONDS_3;
            default -> ColonyConfig.GUARDIAN_CHRYSALIS_SECONDS_4;
        });
    }

    /** The rank numeral, plain roman ("III"). */
    public static String roman(int level) {
        // Unlike the sizing helpers, this is not clamped, and any level outside 1 to 4 shows "?".
        return switch (level) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            default -> "?";
        };
    }

    private static final EntityDataAccessor<Byte> DATA_STATE =
            SynchedEntityData.defineId(CoreGuardianEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Byte> DATA_LEVEL =
            SynchedEntityData.defineId(CoreGuardianEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Long> DATA_STATE_AT =
            SynchedEntityData.defineId(CoreGuardianEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Integer> DATA_HELD =
            SynchedEntityData.defineId(CoreGuardianEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_PINNED =
            SynchedEntityData.defineId(CoreGuardianEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Long> DATA_PIN_AT =
            SynchedEntityData.defineId(CoreGuardianEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Float> DATA_POSE_HOLD =
            SynchedEntityData.defineId(CoreGuardianEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> DATA_WITHERING =
            SynchedEntityData.defineId(CoreGuardianEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_HIDDEN =
            SynchedEntityData.defineId(CoreGuardianEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_CROUCH =
            SynchedEntityData.defineId(CoreGuardianEntity.class, EntityDataSerializers.BOOLEAN);

    private boolean perched;
    @Nullable
    private BlockPos perch;
    private static final EntityDataAccessor<Byte> DATA_WALL =
            SynchedEntityData.defineId(CoreGuardianEntity.class, EntityDataSerializers.BYTE);
    /** How many stuck items are synced for display. */
    public static final int STUCK_SHOWN = 8;
    /**
     * Each slot is its own synced accessor. Raising STUCK_SHOWN adds accessors here and defaults
     * in defineSynchedData through the same loop.
     */
    private static final EntityDataAccessor<ItemStack>[] DATA_STUCK =
            new EntityDataAccessor[STUCK_SHOWN];
    static {
        for (int i = 0; i < STUCK_SHOWN; i++) {
            DATA_STUCK[i] = SynchedEntityData.defineId(CoreGuardianEntity.class, EntityDataSerializers.ITEM_STACK);
        }
    }

    private static final EntityDataAccessor<Optional<BlockPos>> DATA_WEB_HUB =
            SynchedEntityData.defineId(CoreGuardianEntity.class, EntityDataSerializers.OPTIONAL_BLOCK_POS);
    /** {@code NaN} while there is none. */
    private static final EntityDataAccessor<Float> DATA_WEB_FACING =
            SynchedEntityData.defineId(CoreGuardianEntity.class, EntityDataSerializers.FLOAT);

    private final ColonyWithering.Clock wither = new ColonyWithering.Clock(this, DATA_WITHERING);

    /**
     * Weak keys, so an entity that is no longer referenced drops out on its own. This set is not
     * synchronized.
     */
    private static final Set<CoreGuardianEntity> LOADED =
            Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * The synchronized wrapper guards single calls only. Iterating it still needs a lock on the
     * map. Keys are held weakly.
     */
    private static final Map<LivingEntity, CoreGuardianEntity> PINNED =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * A plain map with strong UUID keys, so an entry stays until it is removed explicitly.
     */
    private static final Map<UUID, CoreGuardianEntity> TENDERS =
            new HashMap<>();

    private BlockPos corePos;
    private UUID coreId;
    private int eaten;
    private int targetLevel = 1;
    private int stateTicks;
    @Nullable
    private BlockPos home;
    private final LongOpenHashSet webs = new LongOpenHashSet();
    private final LongArrayList largeWeb = new LongArrayList();
    private final LongOpenHashSet largeWebSet = new LongOpenHashSet();
    @Nullable
    private GuardianWeb.Plan web;
    private long nextOrbLook;
    private boolean onOrb;
    private boolean wasOnOrb;
    private boolean oldWeb;
    private boolean webShown;
    private long webShownUntil;
    private final List<ItemStack> stuck = new ArrayList<>();
    @Nullable
    private LivingEntity prey;
    @Nullable
    private LivingEntity held;
    @Nullable
    private LivingEntity pinned;
    @Nullable
    private LivingEntity target;
    @Nullable
    private Entity meal;
    @Nullable
    private UUID heldId;
    @Nullable
    private UUID pinnedId;
    @Nullable
    private UUID targetId;
    @Nullable
    private UUID letGoOf;
    private float dragDamage;
    private int pinTicks;
    private int pinLost;
    private int biteCooldown;
    private int fightIdle;
    private int webWait;
    private int healLeft;
    private int tendTicks;
    private int paidAt = -1;
    private float healPerTick;
    private boolean forGood;
    private boolean heldForShowcase;
    @Nullable
    private Direction wall;
    @Nullable
    private Direction skirtWay;
    private int skirtTurn;
    private int skirtTicks;
    private int skirtHeldUntil;
    @Nullable
    private Direction emergeFace;
    private int emergeTicks;
    /**
     * This starts equal to EMERGE_HOLD_TICKS.
     */
    private int emergeHold = 20;
    @Nullable
    private Vec3 emergeAt;
    private int groundTick;
    private boolean homeHeldForTests;
    private long nextHomeLook;
    @Nullable
    private Vec3 leapFrom;
    /**
     * Starting at the largest double means the first measured distance always counts as progress.
     */
    private double bestDistance = Double.MAX_VALUE;
    @Nullable
    private Vec3 lastWayHome;
    private int noGain;
    @Nullable
    private BlockPos spinAt;
    private int spinSlot = -1;
    private int spinFor;
    @Nullable
    private LivingEntity quarry;
    @Nullable
    private BlockPos quarryWeb;
    private boolean quarryFromPit;
    private final Map<Integer, Long> badSlots = new HashMap<>();
    private int catches;
    private int leaps;
    private int shrieks;
    private boolean takingDown;
    @Nullable
    private GuardianLair.Plan dig;
    @Nullable
    private GuardianLair.Plan lair;
    private int digWait;
    @Nullable
    private GuardianPit.Pit pit;
    @Nullable
    private GuardianPit.Pit pitDig;
    private long lidOpenAt = -1L;
    private long nextPitLook;
    private boolean lidQuiet;
    private int lidsSprung;
    private int pitCatches;
    private boolean descending;
    private final GuardianWarden warden = new GuardianWarden(this);
    @Nullable
    private Vec3 walkA;
    @Nullable
    private Vec3 walkB;

    /** Body scale by level. */
    public static float sizeFor(int level) {
        // Size does not grow with level: II (1.3) is larger than III (1.15). Level 0, the synced
        // default, and any other level fall to 1.0.
        return switch (level) {
            case 2 -> 1.3f;
            case 3 -> 1.15f;
            case 4 -> 1.6f;
            default -> 1.0f;
        };
    }

    public static float widthFor(int level) {
        // Width is capped so the body still fits: at 2.0 for level II and 2.4 otherwise. For
        // example, IV gives 1.9 × 1.6 = 3.04, capped to 2.4. II gives 2.47, capped to 2.0. III
        // gives 2.185 and is left as is. Height is never capped.
        return Math.min(WIDTH * sizeFor(level), level == 2 ? LAIR_FIT : GATE_FIT);
    }

    public static float heightFor(int level) {
        return HEIGHT * sizeFor(level);
    }

    public static float eyeHeightFor(int level) {
        return EYE_HEIGHT * sizeFor(level);
    }

    public float size() {
        return sizeFor(guardianLevel());
    }

    public float drawScale() {
        // This multiplies the level size by the entity's own scale attribute.
        return size() * getScale();
    }

    public double pounceReach() {
        // Reaches grow with body size. For example, at level II the pounce reach is 5.0 × 1.3 =
        // 6.5.
        return POUNCE_REACH * size();
    }

    public double catchReach() {
        return CATCH_REACH * size();
    }

    public double leapHeight() {
        return LEAP_HEIGHT * size();
    }

    private boolean walkToB = true;
    /** Test overrides; a negative value means the config decides. */
    private int feedTicksForTests = -1;
    private int windowForTests = -1;
    private int tendForTests = -1;
    private int reviveChrysalisForTests = -1;
    private int healForTests = -1;
    private int cocoonForTests = -1;
    private int webRegenForTests = -1;
    private int webShownForTests = -1;
    private int lidRespinForTests = -1;
    static final double SURFACE_SCORE = 10_000;

    public CoreGuardianEntity(EntityType<? extends CoreGuardianEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // A step height above 1.0 lets it walk up a full block. A knockback resistance of 0.8
        // removes 80% of knockback.
        return LivingEntity.createLivingAttributes()
                .add(Attributes.MAX_HEALTH, 50)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.8)
                .add(Attributes.STEP_HEIGHT, 1.05)
                .add(Attributes.MOVEMENT_SPEED, 0.3);
    }

    @Override
    public ColonyWithering.Clock obriRo$wither() {
        return wither;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder data) {
        super.defineSynchedData(data);
        data.define(DATA_STATE, (byte) 0);
        data.define(DATA_LEVEL, (byte) 0);
        data.define(DATA_STATE_AT, 0L);
        // -1 is the starting value before any entity is set.
        data.define(DATA_HELD, -1);
        data.define(DATA_PINNED, -1);
        data.define(DATA_PIN_AT, 0L);
        data.define(DATA_POSE_HOLD, -1f);
        data.define(DATA_WITHERING, false);
        data.define(DATA_HIDDEN, false);
        data.define(DATA_CROUCH, false);
        // -1 matches no Direction ordinal (0 to 5).
        data.define(DATA_WALL, (byte) -1);
        for (EntityDataAccessor<ItemStack> slot : DATA_STUCK) {
            data.define(slot, ItemStack.EMPTY);
        }
        data.define(DATA_WEB_HUB, Optional.empty());
        // Readers must test this with Float.isNaN, because NaN never equals itself.
        data.define(DATA_WEB_FACING, Float.NaN);
    }
}
