package dev.obriro.entity;

import dev.obriro.ObriRoMod;
import dev.obriro.block.LargeSapWebBlock;
import dev.obriro.block.LargeSapWebHubBlock;
import dev.obriro.block.SapWebBlock;
import dev.obriro.block.SilkLidBlock;
import dev.obriro.block.StalkBarkBlock;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.block.entity.LargeWebBlockEntity;
import dev.obriro.colony.AcidicSap;
import dev.obriro.colony.ColonyBloom;
import dev.obriro.colony.ColonyCarcasses;
import dev.obriro.colony.ColonyCarry;
import dev.obriro.colony.ColonyChunkTickets;
import dev.obriro.colony.ColonyDifficulty;
import dev.obriro.colony.ColonySight;
import dev.obriro.colony.ColonyThralls;
import dev.obriro.colony.ColonyWithering;
import dev.obriro.colony.CoreLinked;
import dev.obriro.colony.CoreMovement;
import dev.obriro.colony.LoadedCoreIndex;
import dev.obriro.colony.UnitMind;
import dev.obriro.config.ColonyConfig;
import dev.obriro.registry.ModBlocks;
import dev.obriro.registry.ModEntities;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongListIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.fluids.FluidType;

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

    /** Damage type of a death in a guardian's cocoon. */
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
        /** At home, by its large web. */
        HOME,
        /** An arced leap at its prey. */
        POUNCE,
        /** Dragging a catch to its large web. */
        DRAG,
        /** Fighting a foe. */
        FIGHT,
        /** Down rather than dead (guardian level above zero). */
        DOWNED,
        REVIVING,
        FORAGE,
        SPIN,
        /** Hunting a quarry. */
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

    /** The synched state, by ordinal. */
    private static final EntityDataAccessor<Byte> DATA_STATE = SynchedEntityData.defineId(CoreGuardianEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Byte> DATA_LEVEL =
            SynchedEntityData.defineId(CoreGuardianEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Long> DATA_STATE_AT =
            SynchedEntityData.defineId(CoreGuardianEntity.class, EntityDataSerializers.LONG);

    /** Entity id of the body it holds. */
    private static final EntityDataAccessor<Integer> DATA_HELD = SynchedEntityData.defineId(CoreGuardianEntity.class, EntityDataSerializers.INT);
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
    /** Synced crouch flag, set while the colony's bloom hushes this Guardian. */
    private static final EntityDataAccessor<Boolean> DATA_CROUCH =
        SynchedEntityData.defineId(CoreGuardianEntity.class, EntityDataSerializers.BOOLEAN);

    private boolean perched;
    @Nullable
    private BlockPos perch;
    /** The face this Guardian clings to, as its 3D data value, or -1 when none. */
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

    /** Withering clock; while it runs, the Guardian does nothing else. */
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

    /**
     * May be null: moveHome and pinSpot check it before use.
     */
    @Nullable private BlockPos corePos;
    /** Identity of the core it belongs to. */
    @Nullable private UUID coreId;

    /** Growth currency: how much it has eaten. */
    private int eaten;

    /** The level it is growing toward. */
    private int targetLevel = 1;
    private int stateTicks;

    /** Where it sits between trips. */
    @Nullable private BlockPos home;

    /**
     * Positions of its small webs, stored as packed BlockPos longs.
     */
    private final LongOpenHashSet webs = new LongOpenHashSet();

    /**
     * Cells of its large web in order, as packed longs.
     */
    private final LongArrayList largeWeb = new LongArrayList();
    /** {@code largeWeb} as a set: the break hooks ask "is this one ours?". */
    private final LongOpenHashSet largeWebSet = new LongOpenHashSet();

    /** The live web the guardian lays: an orb between anchors if it can, a sheet over the ground. */
    @Nullable private GuardianWeb.Plan web;

    /** The game time the next orb search may run: searching for anchors is the expensive part,
     *  so a sheet only looks for an orb now and then. */
    private long nextOrbLook;
    /** On the orb web this tick; reset each tick before the state step. */
    private boolean onOrb;

    /** Whether it was on its orb before. */
    private boolean wasOnOrb;

    /**
     * Set on load when large web cells exist but the plan is missing or carries no version.
     */
    private boolean oldWeb;

    /** Whether its large web shows; mirrored in the hub block's SHOWN state. */
    private boolean webShown;

    /** The game time its web hides again: touching the web keeps it on show for a while. */
    private long webShownUntil;
    /**
     * Items stuck to it. Server truth; the first eight are synced in
     * {@link #DATA_STUCK}.
     */
    private final List<ItemStack> stuck = new ArrayList<>();
    /** A leap's mark. */
    @Nullable
    private LivingEntity prey;
    /** The entity being dragged. */
    @Nullable private LivingEntity held;
    /** What it has pinned on its large web to cocoon. */
    @Nullable
    private LivingEntity pinned;
    /** What it is fighting. */
    @Nullable private LivingEntity target;
    @Nullable
    private Entity meal;
    // Ids to find the bodies again when the references are lost.
    @Nullable
    private UUID heldId;
    /** The pinned entity's id, kept while the entity itself is not at hand. */
    @Nullable private UUID pinnedId;
    @Nullable
    private UUID targetId;
    /** The body it let go of while dragging. */
    @Nullable
    private UUID letGoOf;
    /** Damage taken while dragging: past {@code letGoDamage()} it lets go and shrieks. */
    private float dragDamage;
    /** Ticks the pinned body has hung on the web. */
    private int pinTicks;
    /** Ticks the pinned body has been unresolvable. */
    private int pinLost;
    /** Ticks until the next bite. */
    private int biteCooldown;
    /** Ticks since its last bite: no bite for thirty seconds and it gives up. */
    private int fightIdle;
    private int webWait;
    /** Ticks of healing left, at {@link #healPerTick} each. */
    private int healLeft;
    private int tendTicks;
    /** stateTicks at which the Core paid for the revival; -1 until paid. */
    private int paidAt = -1;
    /** Half of max health, spread over reviveHealTicks(). */
    private float healPerTick;
    /** Set once it dies for good; lethal damage can arrive through multiple paths. */
    private boolean forGood;
    /** A showcase body: takes no damage and springs no webs. */
    private boolean heldForShowcase;
    /** The horizontal face this Guardian clings to, or null. */
    @Nullable private Direction wall;
    @Nullable
    private Direction skirtWay;
    private int skirtTurn;   // +1 clockwise, -1 counter-clockwise; kept until skirtHeldUntil has passed
    private int skirtTicks;
    private int skirtHeldUntil;   // tick before which skirtTurn is not picked again
    /** The wall a Guardian born from a growth is emerging on, or null once it has emerged. */
    @Nullable private Direction emergeFace;
    private int emergeTicks;
    /** Ticks an emerging Guardian holds still at its exit before it starts to climb. */
    private int emergeHold = EMERGE_HOLD_TICKS;
    @Nullable
    private Vec3 emergeAt;
    /** The last tick this Guardian was on the ground. */
    private int groundTick;
    /** Test support: a granted home is kept and not searched for. */
    private boolean homeHeldForTests;
    /** When the next home search is allowed. */
    private long nextHomeLook;
    /** Where a leap in progress started. */
    @Nullable private Vec3 leapFrom;
    /** Closest distance yet reached toward the current goal; {@link #noGain} counts ticks without progress. */
    private double bestDistance = Double.MAX_VALUE;
    @Nullable
    private Vec3 lastWayHome;
    private int noGain;
    /** The ground cell the guardian is heading to in order to spin a web. */
    @Nullable
    private BlockPos spinAt;
    /** The ring slot being spun, so a failed spin can mark it without re-deriving it. */
    private int spinSlot = -1;
    /** Ticks spent standing at the spot before the web is spun. */
    private int spinFor;

    /** The live hunt's target, if any. */
    @Nullable private LivingEntity quarry;
    /** The web cell that caught the quarry, or null when hunting an intruder. */
    @Nullable
    private BlockPos quarryWeb;
    /** Whether the quarry is being hunted from its pit. */
    private boolean quarryFromPit;
    private final Map<Integer, Long> badSlots = new HashMap<>();
    /** Number of catches its Sap Webs have made. */
    private int catches;
    // How many times it has leapt and shrieked.
    private int leaps;
    private int shrieks;
    /** Set while it removes its own web cells, so the break hook ignores them. */
    private boolean takingDown;
    // Digs in progress: a lair plan and a pit.
    @Nullable
    private GuardianLair.Plan dig;

    /** Its burrow plan. */
    @Nullable private GuardianLair.Plan lair;
    private int digWait;
    /** Its pit, if it has one. */
    @Nullable
    private GuardianPit.Pit pit;

    /** The pit being dug, if any. */
    @Nullable private GuardianPit.Pit pitDig;

    /** The game time its pit's lid opens; -1 when none is pending. */
    private long lidOpenAt = -1L;

    /** The next time it may look for a pit spot. */
    private long nextPitLook;

    /** Set while it is taking the lid down, so the pit events that fire meanwhile stay quiet. */
    private boolean lidQuiet;
    private int lidsSprung;

    /** How many catches it has made from its pit. */
    private int pitCatches;
    private boolean descending;

    /** Its warden behaviour. */
    private final GuardianWarden warden = new GuardianWarden(this);
    /** Showcase only: the two walk endpoints; both null in the colony. */
    @Nullable private Vec3 walkA;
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
    /**
     * These overrides are -1 to use the config value. Any value >= 0, including 0, replaces it.
     */
    private int feedTicksForTests = -1;
    private int windowForTests = -1;
    private int tendForTests = -1;
    private int reviveChrysalisForTests = -1;
    private int healForTests = -1;
    /** Overrides the cocoon time when not negative; for tests. */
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

    /** Spawns a feeding Guardian at a cell for the given Core, or returns null if it could not be added. */
    @Nullable
    public static CoreGuardianEntity make(ServerLevel level, CoreBlockEntity core, BlockPos cell, int targetLevel) {
        CoreGuardianEntity guardian = ModEntities.GUARDIAN.create(level);
        if (guardian == null) {
            return null;
        }
        guardian.corePos = core.seat().immutable();
        guardian.coreId = core.coreId();
        // Out-of-range requests become level 1 or level 4.
        guardian.targetLevel = Mth.clamp(targetLevel, 1, 4);
        guardian.moveTo(cell.getX() + 0.5, cell.getY(), cell.getZ() + 0.5, level.random.nextFloat() * 360.0f, 0.0f);
        guardian.setState(State.FEEDING);
        // On failure nothing has been registered yet, so neither LOADED nor the Core keeps a
        // Guardian that does not exist.
        if (!level.addFreshEntity(guardian)) {
            return null;
        }
        LOADED.add(guardian);
        core.phase8Creatures().addGuardian(core, guardian.getUUID());
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, level.getBlockState(cell.below())),
            guardian.getX(), guardian.getY() + 0.3, guardian.getZ(), 40, 0.8, 0.2, 0.8, 0.08);
        UnitMind.think(guardian, "Made to become a Guardian "
            + roman(guardian.targetLevel) + ": fed up to " + guardian.goal() + " meals in "
            + (guardian.feedTicks() / 20) + " s", null);
        return guardian;
    }

    /**
     * Spawns a Guardian climbing out of a growth onto the shell's wall: it starts flush on the
     * wall, turned away from it, holds at the exit for a while and then climbs.
     */
    @Nullable
    public static CoreGuardianEntity bornFromGrowth(ServerLevel level, CoreBlockEntity core,
                                                     Vec3 at, Direction wall, int targetLevel) {
        CoreGuardianEntity guardian = ModEntities.GUARDIAN.create(level);
        if (guardian == null) {
            return null;
        }
        guardian.corePos = core.seat().immutable();
        guardian.coreId = core.coreId();
        guardian.targetLevel = Mth.clamp(targetLevel, 1, 4);
        float yaw = wall.getOpposite().toYRot();
        guardian.moveTo(at.x, at.y - 0.65F, at.z, yaw, 0.0f);
        guardian.face(yaw);
        // Step toward the shell's centre until the body fully fits.
        Vec3 in = new Vec3(core.seat().getX() + 0.5 - at.x, 0, core.seat().getZ() + 0.5 - at.z);
        // This skips normalizing a near-zero vector, which would give NaN when the point lies on
        // the seat's centre column.
        if (in.lengthSqr() > 0.0001) {
            in = in.normalize().scale(0.25);
        }
        // At most 8 steps of 0.25, that is 2 blocks inward. The body may still collide after that.
        for (int s = 0; s < 8 && !level.noCollision(guardian, guardian.getBoundingBox()); s++) {
            guardian.setPos(guardian.getX() + in.x, guardian.getY(), guardian.getZ() + in.z);
        }
        double gap = guardian.gapTo(wall, 2.5, true, false);
        // Moves the body against the wall with 0.01 to spare. Gaps of 0.02 or less, and negative
        // gaps, leave the position as it is.
        if (gap > 0.02) {
            guardian.setPos(guardian.getX() + wall.getStepX() * (gap - 0.01),
                guardian.getY(), guardian.getZ() + wall.getStepZ() * (gap - 0.01));
        }
        guardian.setState(State.FEEDING);
        // Hold at the exit, then climb.
        guardian.emergeFace = wall;
        // This must match the 160 used in emergeHolding, which measures the hold from this
        // starting value.
        guardian.emergeTicks = EMERGE_TICKS;
        guardian.emergeAt = guardian.position();
        guardian.wall = wall;
        // Set before the entity is added, so the wall is part of its first synced state.
        guardian.entityData.set(DATA_WALL, (byte) wall.get3DDataValue());
        if (!level.addFreshEntity(guardian)) {
            return null;
        }
        LOADED.add(guardian);
        core.phase8Creatures().addGuardian(core, guardian.getUUID());
        UnitMind.think(guardian, "Climbed out of its growth onto the shell's wall, to become a Guardian "
            + roman(guardian.targetLevel) + ": fed up to " + guardian.goal() + " meals in "
            + (guardian.feedTicks() / 20) + " s", null);
        return guardian;
    }

    /** Whether this Guardian is still emerging from its growth. */
    public boolean emerging() {
        return emergeFace != null;
    }

    /** The wall an emerging Guardian is climbing, or null. */
    @Nullable public Direction emergingFace() {
        return emergeFace;
    }

    private boolean emergeHolding() {
        // emergeTicks starts at 160 and counts down, so the Guardian holds for the first
        // emergeHold ticks. With the default 20, it holds while the count is 160 down to 141 and
        // climbs for the rest.
        return emergeFace != null && emergeAt != null && emergeTicks > EMERGE_TICKS - emergeHold;
    }

    /** Set how long an emerging Guardian holds at its exit, clamped inside the emerge window. */
    public void emergeHoldForShowcase(int ticks) {
        // Keeping the hold between 1 and 159 leaves it shorter than the 160-tick window, so some
        // climbing time always remains. At 159 the hold lasts until the count reaches 1.
        emergeHold = Mth.clamp(ticks, 1, EMERGE_TICKS - 1);
    }

    /** While holding at the exit, stay put at the exit point. */
    @Override
    public void travel(Vec3 input) {
        if (emergeHolding()) {
            setDeltaMovement(Vec3.ZERO);
            if (emergeAt != null && position().distanceToSqr(emergeAt) > 1.0E-6) {
                setPos(emergeAt);
            }
            return;
        }
        super.travel(input);
    }

    @Override
    public void tick() {
        // While withering, nothing else runs, not even chunk tickets or the base entity tick.
        // Anything pinned or held is let go, on the server only.
        if (wither.tick()) {
            if (!level().isClientSide && (pinned != null || pinnedId != null || held != null)) {
                unpin();
                releaseHeld();
            }
            return;
        }
        ColonyChunkTickets.keep(this, coreId);
        super.tick();
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        if (isDeadOrDying()) {
            wall = null;
            return;
        }
        LOADED.add(this);
        // The clearing asked for on an earlier tick happens here, before the web checks below.
        if (oldWeb) {
            oldWeb = false;
            clearLargeWeb(level);
        }
        // A Guardian that does not ambush keeps no large web: drop what is stuck in it and clear it.
        if (guardianLevel() > 0 && !ambushes() && (!largeWeb.isEmpty() || !stuck.isEmpty())) {
            dropStuck(level, home != null ? Vec3.atCenterOf(home) : position(), "No large web for a Guardian "
                + roman(guardianLevel()) + " (a nomad)");
            clearLargeWeb(level);
        }
        // Sync the web hub only while a home and its web stand.
        entityData.set(DATA_WEB_HUB, home != null && web != null && !largeWeb.isEmpty()
            ? java.util.Optional.of(web.hub()) : java.util.Optional.empty());
        // Hide the shown web once its time is up.
        if (webShown && level.getGameTime() >= webShownUntil) {
            setWebShown(level, false);
        }
        // A showcase hold also freezes the state clock, cooldowns and healing, since it returns
        // before them.
        if (heldForShowcase) {
            setDeltaMovement(Vec3.ZERO);
            return;
        }
        CoreBlockEntity core = obriRo$getCore(level).orElse(null);
        // Brutes break weak blocks while fighting or hunting, and shove others aside.
        if (GuardianBrute.is(this)) {
            State now = state();
            if (now == State.FIGHT || now == State.HUNT) {
                GuardianBrute.breakWeak(this, level, core);
            }
            GuardianBrute.shove(this, level);
        }
        updateWall();
        // A showcase walk replaces the whole state machine, and stateTicks does not advance.
        if (walkA != null && walkB != null) {
            showcaseWalk();
            return;
        }
        stateTicks++;
        if (biteCooldown > 0) {
            biteCooldown--;
        }
        // Heal over time, paused while downed.
        if (healLeft > 0 && state() != State.DOWNED) {
            healLeft--;
            heal(healPerTick);
        }
        // Every 200 ticks, reapply the base health for the level and the brute's body.
        if (tickCount % 200 == 0) {
            ColonyConfig.baseHealth(this, healthForLevel());
            GuardianBrute.applyBody(this);
        }
        if (pinned != null || pinnedId != null) {
            pinStep(level);
        }
        // A hushed Guardian crouches and stands still, unless downed, reviving or in its chrysalis.
        boolean hushed = ColonyBloom.hushes(coreId, level);
        if (entityData.get(DATA_CROUCH) != hushed) {
            entityData.set(DATA_CROUCH, hushed);
        }
        // stateTicks and the bite cooldown still advance while hushed. Only a downward fall is
        // kept, so a hushed Guardian never rises.
        if (hushed && state() != State.DOWNED && state() != State.REVIVING && state() != State.CHRYSALIS) {
            stop();
            setDeltaMovement(0, Math.min(0, getDeltaMovement().y), 0);
            return;
        }
        // State steps set onOrb while on the web, and the value from the previous tick shows
        // whether the web was just left.
        wasOnOrb = onOrb;
        onOrb = false;
        switch (state()) {
            case FEEDING -> feedStep(level, core);
            case CHRYSALIS -> chrysalisStep(core);
            case HOME -> homeStep(level, core);
            case POUNCE -> pounceStep(level);
            case DRAG -> dragStep(level);
            case FIGHT -> fightStep(level);
            case DOWNED -> downedStep(level, core);
            case REVIVING -> revivingStep();
            case FORAGE -> forageStep(level, core);
            case SPIN -> spinStep(level, core);
            case HUNT -> huntStep(level);
            case DIG -> digStep(level, core);
        }
        // Leaving the web restores physics and gravity, unless mid-pounce.
        if (wasOnOrb && !onOrb && state() != State.POUNCE) {
            noPhysics = false;
            setNoGravity(false);
        }
        // NaN marks "not on the web" for clients.
        entityData.set(DATA_WEB_FACING, onOrb && web != null ? (float) Math.atan2(web.nz(), web.nx()) : Float.NaN);
    }

    private double walkTo(Vec3 to, double speedMul) {
        double dx = to.x - getX();
        double dz = to.z - getZ();
        double d = Math.sqrt(dx * dx + dz * dz);
        // Within 0.05 counts as arrived. The Guardian stops, but the distance is still returned.
        if (d < 0.05) {
            stop();
            return d;
        }
        // Heartwood Guardians route through the dome; others inside the dome or its gate route out first.
        Vec3 way = to;
        if (corePos != null && GuardianHeartwood.is(this)) {
            way = GuardianHeartwood.domeWay(corePos, position(), to);
        } else if (corePos != null && GuardianHeartwood.inDomeOrGate(corePos, position())) {
            way = GuardianHeartwood.wayOut(corePos, position(), to);
        }
        // A perched Guardian aims straight at the waypoint without routing around the shell.
        Vec3 aim = perched ? way : aroundShell(way);
        // While clinging, no steering or speed is set this tick.
        if (cling(aim)) {
            return d;
        }
        aim = skirt(aim);
        // Minecraft yaw 0 faces +Z, so 90 is subtracted from the math angle. A target due east
        // gives atan2(0, 1) = 0, which becomes yaw -90, the east heading.
        float yaw = (float) (Mth.atan2(aim.z - getZ(), aim.x - getX()) * Mth.RAD_TO_DEG) - 90.0f;
        // Turn at most 25 degrees a tick.
        float facing = Mth.approachDegrees(getYRot(), yaw, TURN_STEP);
        face(facing);
        // Slow the stride while the body still faces away from the heading.
        double off = Math.abs(Mth.wrapDegrees(yaw - facing));
        // Up to 30 degrees off, the stride is full. At 60 off it falls to cos 60 = 0.5, and from
        // about 78 degrees on it stays at the 0.2 floor, since cos keeps shrinking and turns
        // negative past 90.
        double slow = off <= TURN_FREE ? 1.0 : Math.max(TURN_SLOWEST, Math.cos(Math.toRadians(off)));
        setSpeed((float) (speed() * speedMul * slow));
        zza = 1.0f;
        return d;
    }

    /**
     * Like {@link #walkTo}, but a Guardian that has made no progress for 100 ticks, or is buried,
     * moves toward the target in 0.2-block steps through blocks, unless that step would enter the
     * shell. Returns the remaining distance.
     */
    private double goTo(Vec3 to, double speedMul) {
        double dx = to.x - getX();
        double dz = to.z - getZ();
        double d = Math.sqrt(dx * dx + dz * dz);
        // Count ticks without closing in; climbing a wall counts as progress.
        boolean climbingOn = wall != null && Math.abs(getY() - yo) > 0.05;
        // Progress counts only when the Guardian gets at least 0.5 closer than its best distance,
        // so jitter near one spot still adds to noGain. Any vertical move over 0.05 while on a
        // wall resets the count.
        if (d < bestDistance - 0.5 || climbingOn) {
            bestDistance = Math.min(bestDistance, d);
            noGain = 0;
        } else {
            noGain++;
        }
        // Phasing through blocks starts only after 100 ticks without progress, or at once when the
        // body already overlaps a block.
        if (noGain < STUCK_TICKS && !buried()) {
            noPhysics = false;
            return walkTo(to, speedMul);
        }
        Vec3 here = position();
        Vec3 step = to.subtract(here);
        double length = step.length();
        Vec3 next = length <= SLIDE_SPEED
            ? to
            : here.add(step.scale(SLIDE_SPEED / length));
        // Never phase into the shell: walk instead, with a fresh count.
        if (!perched && inShell(getBoundingBox().move(next.subtract(here)))) {
            noGain = 0;
            noPhysics = false;
            return walkTo(to, speedMul);
        }
        stop();
        noPhysics = true;
        setPos(next);
        setDeltaMovement(Vec3.ZERO);
        face((float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0f);
        // d is horizontal while the step is three-dimensional, so this is only an estimate. It
        // never goes below zero.
        return Math.max(0.0, d - SLIDE_SPEED);
    }

    /** Whether the body overlaps a block. */
    private boolean buried() {
        // The slight shrink keeps surfaces that only touch the body from counting as overlap.
        return !level().noCollision(this, getBoundingBox().deflate(0.001));
    }

    /** Reset the progress watch, physics and the skirting count. */
    private void resetProgress() {
        bestDistance = Double.MAX_VALUE;
        noGain = 0;
        noPhysics = false;
        skirtTicks = 0;
    }

    private void stop() {
        zza = 0.0f;
        setSpeed(0.0f);
    }

    /** Set yaw, body and head to one heading. */
    private void face(float yaw) {
        setYRot(yaw);
        yBodyRot = yaw;
        yHeadRot = yaw;
    }

    /** Turn to look at a world point. */
    void faceToward(Vec3 at) {
        double dx = at.x - getX();
        double dz = at.z - getZ();
        if (dx * dx + dz * dz > 1.0E-4) {
            face((float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0f);
        }
    }

    GuardianWarden warden() {
        return warden;
    }

    /** Whether this Guardian may climb walls: level four or lower, in a roaming, web or fighting state. */
    private boolean climbs() {
        State now = state();
        return guardianLevel() <= 4
            && (now == State.FEEDING || now == State.HOME || now == State.FIGHT
            || now == State.FORAGE || now == State.SPIN || now == State.HUNT);
    }

    /** Track the face this Guardian clings to and sync it. */
    private void updateWall() {
        if (onGround()) {
            groundTick = tickCount;
        }
        if (emergeFace != null) {
            // An emerging Guardian keeps its wall while it holds or is off the ground.
            if (emergeTicks > 0) {
                emergeTicks--;
            }
            // The decrement runs first. An emerging Guardian keeps its wall until the count runs
            // out or, after the hold, it touches the ground.
            if (emergeTicks > 0 && (emergeHolding() || !onGround())) {
                wall = emergeFace;
                entityData.set(DATA_WALL, (byte) (onGround() ? -1 : wall.get3DDataValue()));
                return;
            }
            emergeFace = null;
            emergeAt = null;
        }
        // On the orb web, the face is against the web's facing.
        if (onOrb && web != null) {
            // The clung face points against the web's normal, for example a normal of (1, 0) gives
            // WEST.
            wall = Direction.getNearest((float) -web.nx(), 0.0f, (float) -web.nz());
            entityData.set(DATA_WALL, (byte) wall.get3DDataValue());
            return;
        }
        Direction face = null;
        if (climbs()) {
            boolean holding = wall != null;
            // A face is looked for only when bumping into something horizontally, or when already
            // holding on in the air.
            if (horizontalCollision || (holding && !onGround())) {
                face = faceWithin(WALL_TOUCH, false, false);
            }
            // A new wall is only taken from the ground, and only when it is worth climbing.
            if (face != null && !holding && (!onGround() || !worthClimbing(face))) {
                face = null;
            }
        }
        wall = face;
        // The wall stays tracked on the ground but syncs as -1, so clients see clinging only while
        // airborne.
        entityData.set(DATA_WALL, (byte) (wall != null && !onGround() ? wall.get3DDataValue() : -1));
    }

    /**
     * Whether a wall met on the ground is worth climbing: it blocks at the feet and above a step,
     * there is no way round it within three blocks, and nothing blocks straight above before the
     * space over the wall opens (within 24 blocks).
     */
    private boolean worthClimbing(Direction face) {
        AABB box = getBoundingBox();
        Level level = level();
        double fx = face.getStepX();
        double fz = face.getStepZ();
        // The wall must block at the feet and still block after rising by the step height. A block
        // the Guardian can step onto is never worth climbing.
        if (!faceAtFeet(face) || level.noCollision(this, box.move(fx * 0.20, maxUpStep(), fz * 0.20))) {
            return false;
        }
        if (roundSide(face, null) != 0) {
            return false;
        }
        // Rising block by block, a ceiling found before open space past the wall rejects the
        // climb. Running out of the 24 blocks still accepts it.
        for (int up = 1; up <= CLIMB_LOOK; up++) {
            AABB raised = box.move(0.0, up, 0.0);
            if (!level.noCollision(this, raised)) {
                return false;
            }
            if (level.noCollision(this, raised.move(fx * 0.60, 0.0, fz * 0.60))) {
                return true;
            }
        }
        // Reached only when 24 blocks were free above but never open past the wall.
        return true;
    }

    /**
     * Which way round a wall: 1 for the clockwise side, -1 for the other, 0 when neither opens
     * within three blocks. When both open at once, the aim decides; without one, clockwise wins.
     */
    private int roundSide(Direction face, @Nullable Vec3 aim) {
        Direction clockwize = face.getClockWise();
        for (int out = 1; out <= ROUND_REACH; out++) {
            boolean right = openPast(face, clockwize, out);
            boolean left = openPast(face, clockwize.getOpposite(), out);
            if (right && left && aim != null) {
                // The sign of the aim's offset along the clockwise axis picks the side. An offset
                // of exactly zero goes clockwise.
                return clockwize.getStepX() * (aim.x - getX()) + clockwize.getStepZ() * (aim.z - getZ()) >= 0 ? 1 : -1;
            }
            if (right) {
                return 1;
            }
            if (left) {
                return -1;
            }
        }
        return 0;
    }

    /** Whether something solid stands against the face at feet level, up to half a block high. */
    private boolean faceAtFeet(Direction face) {
        AABB box = getBoundingBox();
        return !level().noCollision(this, new AABB(box.minX, box.minY + 0.01, box.minZ,
            box.maxX, box.minY + 0.5, box.maxZ).move(face.getStepX() * 0.20, 0.0, face.getStepZ() * 0.20));
    }

    /** Whether the body slides sideways {@code out} blocks freely and finds open space past the wall there, level or a step up. */
    private boolean openPast(Direction face, Direction side, int out) {
        AABB box = getBoundingBox();
        AABB moved = box.move(side.getStepX() * out, 0.0, side.getStepZ() * out);
        Level level = level();
        // Every cell swept on the way out must be clear, not just the end point. The 0.02
        // horizontal shrink stops blocks merely touching the sides from counting.
        if (!level.noCollision(this, box.minmax(moved).deflate(0.02, 0.0, 0.02))) {
            return false;
        }
        AABB past = moved.move(face.getStepX(), 0.0, face.getStepZ());
        return level.noCollision(this, past)
            || level.noCollision(this, past.move(0.0, maxUpStep(), 0.0));
    }

    /** Climbable while clinging to a wall, or while able to climb and pressed against stalk bark. */
    @Override
    public boolean onClimbable() {
        return wall != null || climbs() && StalkBarkBlock.pressedAgainst(this);
    }

    /**
     * While off the ground with the aim at least 1.5 below and no floor within 1.5 beneath, hold
     * onto a wall instead of dropping: the current wall unless the aim lies out past it, or the
     * wall behind. Returns whether it clung.
     */
    private boolean cling(Vec3 aim) {
        // Clinging needs a drop of at least 1.5 to the aim and no floor within 1.5 below the feet.
        if (!climbs() || onGround() || aim.y > getY() - CLIMB_DOWN_DROP) {
            return false;
        }
        AABB box = getBoundingBox();
        if (!level().noCollision(this, new AABB(box.minX + 0.001, box.minY - CLIMB_DOWN_DROP, box.minZ + 0.001,
            box.maxX - 0.001, box.minY, box.maxZ - 0.001))) {
            return false;
        }
        // Only a Guardian already on a wall, or just off the ground, takes hold.
        if (wall == null && tickCount - groundTick > 2) {
            return false;
        }
        // The current wall is let go when the aim lies on its far side, meaning a positive dot
        // product with the face's step.
        Direction face = wall != null
            ? wall.getStepX() * (aim.x - getX()) + wall.getStepZ() * (aim.z - getZ()) > 0 ? null : wall
            : behindFace(aim);
        if (face == null) {
            return false;
        }
        double gap = gapTo(face, CLING_REACH, false, true);
        // A negative gap means no wall within 1.5 on that face.
        if (gap < 0) {
            return false;
        }
        if (gap > 0.02) {
            setPos(getX() + face.getStepX() * (gap - 0.01), getY(), getZ() + face.getStepZ() * (gap - 0.01));
        }
        // Horizontal motion is cancelled and vertical motion kept, so climbing code decides the
        // height.
        setDeltaMovement(0, getDeltaMovement().y, 0);
        stop();
        face(face.getOpposite().toYRot());
        wall = face;
        entityData.set(DATA_WALL, (byte) face.get3DDataValue());
        return true;
    }

    /** The side behind this Guardian, read from its last move (or away from the aim when it has not moved); null when no wall is in reach there. */
    @Nullable
    private Direction behindFace(Vec3 aim) {
        double bx = xo - getX();
        double bz = zo - getZ();
        // When there has been practically no move since the last tick, the side facing away from
        // the aim is used.
        if (bx * bx + bz * bz < 1.0E-4) {
            bx = getX() - aim.x;
            bz = getZ() - aim.z;
        }
        Direction main = Math.abs(bx) >= Math.abs(bz)
            ? bx >= 0 ? Direction.EAST : Direction.WEST
            : bz >= 0 ? Direction.SOUTH : Direction.NORTH;
        if (gapTo(main, CLING_REACH, false, true) >= 0) {
            return main;
        }
        double minor = Math.abs(bx) >= Math.abs(bz) ? bz : bx;
        double major = Math.max(Math.abs(bx), Math.abs(bz));
        // The cross axis is tried only when the move is clearly diagonal. With bx = 1 and bz = 0.2
        // the minor part is under 0.3 of the major, so the result is null.
        if (Math.abs(minor) < major * 0.3) {
            return null;
        }
        Direction other = Math.abs(bx) >= Math.abs(bz)
            ? bz >= 0 ? Direction.SOUTH : Direction.NORTH
            : bx >= 0 ? Direction.EAST : Direction.WEST;
        return gapTo(other, CLING_REACH, false, true) >= 0 ? other : null;
    }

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
            Direction face = faceWithin(WALL_TOUCH, true, false);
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
                skirtTicks = SKIRT_TICKS;
                skirtHeldUntil = tickCount + SKIRT_HOLD_TICKS;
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
        if (corePos == null || Math.abs(getY() - corePos.getY()) > SHELL_KEEP) return to;

        double cx = corePos.getX() + 0.5, cz = corePos.getZ() + 0.5;
        double px = getX() - cx, pz = getZ() - cz;
        double tx = to.x - cx, tz = to.z - cz;
        double r = Math.sqrt(px * px + pz * pz);
        // Already near the core, or the target is: go straight there.
        if (r < SHELL_KEEP || tx * tx + tz * tz < SHELL_KEEP * SHELL_KEEP) return to;
        // Closest point of the straight segment to the core; if it stays outside 11 blocks the way is clear.
        {
            double wx = tx - px, wz = tz - pz;
            double length = wx * wx + wz * wz;
            // t is where the closest point falls along the segment from here to the target,
            // clamped to the segment's ends. A zero-length segment uses its start.
            double t = length < 1e-6 ? 0 : Mth.clamp(-(px * wx + pz * wz) / length, 0, 1);
            double nx = px + wx * t, nz = pz + wz * t;
            if (nx * nx + nz * nz >= SHELL_KEEP * SHELL_KEEP) return to;
        }

        // A waypoint on a 12-block circle, turned toward the target's side.
        double radius = 12;
        // The turn is the angle from the core at which a line from here touches the 12-block
        // circle, but never less than 0.35 rad. At r = 24 it is acos(12/24) ≈ 1.05 rad, and near r
        // = 12 it falls to the 0.35 floor. The sign of the cross product picks the side of the
        // core the target lies on.
        double turn = Math.max(Math.acos(Math.min(1.0, radius / r)), ROUND_STEP);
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
        if (close(meal, EAT_REACH)) {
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
        var core = obriRo$getCore(level).orElse(null); return core != null && eat(level, core, mob);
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

    /** A candidate home cell and its score. */
    record Home(BlockPos cell, double score) {}

    private void homeStep(ServerLevel level, @Nullable CoreBlockEntity core) {
        // Warden Guardians roam and never keep to the home, web or pit routine below.
        if (GuardianWarden.is(this)) {
            nomadStep(level, core);
            return;
        }
        if (core != null) {
            lookForHome(level, core);
        }
        if (state() != State.HOME) {
            return;
        }
        // The forage check runs only on every 10th tick.
        if (core != null && !cocooning() && stateTicks % 10 == 0 && goForage(level, core)) {
            return;
        }
        if (home == null) {
            setHidden(false);
            stop();
            return;
        }
        // A pit that already exists is watched even while the Guardian is away. A new pit is
        // planned only once it is home.
        if (livesInCaves() && pit != null && pitStep(level, core)) {
            return;
        }
        if (!atHome()) {
            setHidden(false);
            if (!descending && !startDescent()) {
                if (!climbOrb()) {
                    goTo(wayHome(), 1.0);
                }
            } else {
                descend();
            }
            return;
        }
        descending = false;
        resetProgress();
        if (orb()) {
            sitOnOrb();
        } else {
            stop();
        }
        // The large web is respun when empty and every 100 ticks.
        if (largeWeb.isEmpty() || stateTicks % WEB_MEND_TICKS == 0) {
            spinLargeWeb(level, core);
        }
        if (livesInCaves() && pit == null && pitStep(level, core)) {
            return;
        }
        // The thought is logged only when the Guardian first hides, not on every tick.
        if (!entityData.get(DATA_HIDDEN)) {
            UnitMind.think(this, "Lying in wait on its large web", home);
        }
        setHidden(true);
        if (ambushStep(level)) {
            return;
        }
        // The web timer counts down only on ticks that reach this point at home.
        if (core != null && spinsWebs() && !cocooning() && --webWait <= 0) {
            webWait = webRegenTicks();
            goSpin(level, core);
        }
    }

    private void nomadStep(ServerLevel level, @Nullable CoreBlockEntity core) {
        if (core != null) {
            warden.roam(level, core, homeHeldForTests);
        }
        setHidden(false);
        descending = false;
        if (home == null) {
            stop();
            return;
        }
        if (core != null && warden.tend(level, core)) {
            stop();
            resetProgress();
            return;
        }
        if (!cocooning() && stateTicks % 10 == 0 && huntOnSight(level)) {
            return;
        }
        if (!atHome()) {
            goTo(wayHome(), 1.0);
            return;
        }
        stop();
        resetProgress();
    }

    /** Starts a hunt on the nearest free prey in range that it can see. */
    private boolean huntOnSight(ServerLevel level) {
        double range = GuardianWarden.huntRange();
        // The search reaches only 3 blocks up and down. The distance filter then trims the box to
        // a sphere.
        List<LivingEntity> near = level.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(range, 3.0, range),
                candidate -> preyable(candidate) && !PINNED.containsKey(candidate)
                        && distanceToSqr(candidate) <= range * range);
        if (near.isEmpty()) {
            return false;
        }
        // The nearest prey it can see wins; hidden prey is skipped for the next one.
        near.sort(Comparator.comparingDouble(this::distanceToSqr));
        for (LivingEntity body : near) {
            if (!hasLineOfSight(body)) {
                continue;
            }
            quarry = body;
            quarryWeb = null;
            quarryFromPit = false;
            setHidden(false);
            resetProgress();
            setState(State.HUNT);
            playSound(SoundEvents.SPIDER_AMBIENT, 1.5F, 0.6F);
            UnitMind.think(this,
                    "Saw " + body.getName().getString() + " " + Math.round(distanceTo(body))
                    + " blocks off: stalking it", body.blockPosition());
            return true;
        }
        return false;
    }

    void restAt(BlockPos cell) {
        home = cell.immutable();
        resetProgress();
    }

    private boolean goForage(ServerLevel level, CoreBlockEntity core) {
        if (mealsWanted() == 0) {
            return false;
        }
        Entity found = findMeal(level, core);
        if (found == null) {
            return false;
        }
        meal = found;
        setHidden(false);
        resetProgress();
        setState(State.FORAGE);
        UnitMind.think(this, "Hurt: out to eat " + found.getName().getString(), found.blockPosition());
        return true;
    }

    /**
     * Picks the Guardian's home: a bloom perch when it has one, otherwise a lair (cave dwellers),
     * a heartwood home or a plain home near the Core. Fallback homes score 10000 worse.
     */
    private void lookForHome(ServerLevel level, CoreBlockEntity core) {
        if (!homeHeldForTests && !cocooning()) {
            // The bloom perch is refreshed every 20 ticks, or at once when there is none.
            if (perch == null || stateTicks % 20 == 0) {
                perch = core.bloom().perchFor(core, guardianLevel());
            }
            // A perch overrides everything else and also switches off cave dwelling.
            perched = perch != null;
            if (perched) {
                if (!perch.equals(home)) {
                    moveHome(level, perch);
                }
                return;
            }
            long now = level.getGameTime();
            boolean due = home == null || now >= nextHomeLook;
            if (!due && stateTicks % HOME_CHECK_TICKS != 0) {
                return;
            }
            boolean caves = livesInCaves();
            boolean heart = GuardianHeartwood.is(this);
            double current = home == null ? -1.0
                    : caves ? lairScoreOrSurface(level, core, home)
                    : heart ? heartScoreOrOut(level, core, home) : homeScore(level, core, home, this);
            // An existing valid home is kept between searches. The exception is a plain surface
            // home scoring 4000 or more, which is re-checked on every 100th tick.
            if (!due && current >= 0.0 && (caves || heart || current < MIASMA_SCORE)) {
                return;
            }
            // 600 ticks is the 30 s retry named in the message below.
            nextHomeLook = now + HOME_LOOK_TICKS;
            Home found = caves ? GuardianLair.bestLair(level, core, this)
                    : heart ? GuardianHeartwood.bestHome(level, core) : bestHome(level, core, this);
            if (heart && found == null) {
                found = bestHome(level, core, this);
                if (found != null) {
                    // Lower scores are better. The 10000 added to fallback homes ranks them below
                    // any real heartwood home.
                    found = new Home(found.cell(), found.score() + GuardianHeartwood.OUT_SCORE);
                }
            }
            if (caves && found == null) {
                // Scores under 10000 are real lairs, not surface fallbacks, so a cave dweller
                // keeps a real lair rather than digging a new one.
                if (current >= 0.0 && current < SURFACE_SCORE) {
                    return;
                }
                if (goDig(level, core)) {
                    return;
                }
                found = bestHome(level, core, this);
                if (found != null) {
                    found = new Home(found.cell(), found.score() + SURFACE_SCORE);
                }
            }
            if (found == null && home == null) {
                UnitMind.think(this, "No home it can take near the Core yet: it looks again in 30 s", null);
            }
            if (found != null && !found.cell().equals(home)) {
                // A new home must score at least 6 lower than the current one. This stops the
                // Guardian hopping between near-equal homes.
                if (current < 0.0 || found.score() + HOME_BETTER <= current) {
                    moveHome(level, found.cell());
                }
                return;
            }
            return;
        }
    }

    public boolean livesInCaves() {
        return guardianLevel() == 2 && !perched;
    }

    public boolean crouching() {
        return entityData.get(DATA_CROUCH);
    }

    public boolean perched() {
        return perched;
    }

    private double heartScoreOrOut(ServerLevel level, CoreBlockEntity core, BlockPos cell) {
        double heartScore = GuardianHeartwood.homeScore(level, core, cell);
        if (heartScore >= 0.0) {
            return heartScore;
        }
        double out = homeScore(level, core, cell, this);
        // -1 marks a cell that serves as neither kind of home.
        return out < 0.0 ? -1.0 : out + GuardianHeartwood.OUT_SCORE;
    }

    private double lairScoreOrSurface(ServerLevel level, CoreBlockEntity core, BlockPos cell) {
        double lairScore = GuardianLair.lairScore(level, core, cell, this);
        if (lairScore >= 0.0) {
            return lairScore;
        }
        double surface = homeScore(level, core, cell, this);
        return surface < 0.0 ? -1.0 : surface + SURFACE_SCORE;
    }

    public boolean atHome() {
        if (orb()) {
            // 0.1225 is 0.35 squared, so on an orb the Guardian counts as home only within 0.35
            // blocks of the seat.
            return position().distanceToSqr(seat()) <= ORB_SEAT_NEAR * ORB_SEAT_NEAR;
        }
        Vec3 spot = homeSpot();
        // 1.44 is 1.2 squared: within 1.2 blocks across and 2.5 blocks up or down of the home
        // spot.
        return flatDistanceSqr(position(), spot) <= HOME_NEAR * HOME_NEAR && Math.abs(getY() - spot.y) <= HOME_HIGH;
    }

    private Vec3 wayHome() {
        Vec3 spot = homeSpot();
        if (home == null) {
            return spot;
        }
        if (lair != null && home.equals(lair.home())) {
            // On the lair's way the Guardian heads for the home spot. Off it, the Guardian first
            // lines up with the way.
            return freshWay(lair.onWay(position()) ? spot : lair.lineUp(position()));
        }
        // A cave dweller more than 2.5 blocks above its home first walks, at its own height, to
        // the descent point.
        if (livesInCaves() && !(getY() - spot.y <= HOME_HIGH)) {
            Vec3 over = descentPoint();
            return new Vec3(over.x, getY(), over.z);
        }
        return spot;
    }

    /** Resets the progress watch whenever the target moves by more than a block. */
    private Vec3 freshWay(Vec3 to) {
        // Progress is reset only when the target moves more than a block, and not when the first
        // target is set.
        if (lastWayHome == null || lastWayHome.distanceToSqr(to) > 1.0) {
            if (lastWayHome != null) {
                resetProgress();
            }
            lastWayHome = to;
        }
        return to;
    }

    /** The point above the home, pushed out to at least 12 blocks from the Core's column. */
    private Vec3 descentPoint() {
        Vec3 spot = homeSpot();
        if (corePos == null) {
            return spot;
        }
        double cx = corePos.getX() + 0.5;
        double cz = corePos.getZ() + 0.5;
        double dx = spot.x - cx;
        double dz = spot.z - cz;
        double r = Math.sqrt(dx * dx + dz * dz);
        double out = 12.0;
        if (r >= out) {
            return spot;
        }
        // If the spot sits on the Core's column the direction is undefined, so +x is taken to
        // avoid dividing by zero.
        if (r < 0.001) {
            dx = 1.0;
            dz = 0.0;
            r = 1.0;
        }
        // This pushes the point out along the line from the Core's column to the spot. With the
        // Core centre at x 0.5 and the spot 3 blocks east, the result is 12 blocks east at the
        // spot's height.
        return new Vec3(cx + dx / r * out, spot.y, cz + dz / r * out);
    }

    private boolean startDescent() {
        // Lair homes are reached by their dug way, so they never use the straight drop.
        if (livesInCaves() && home != null && (lair == null || !home.equals(lair.home()))
                && !(getY() - homeSpot().y <= HOME_HIGH)) {
            // 2.25 is 1.5 squared: the drop starts only within 1.5 blocks across of the descent
            // point. Until then it walks there normally.
            if (flatDistanceSqr(position(), descentPoint()) > 2.25) {
                return false;
            }
            descending = true;
            UnitMind.think(this, "Down to its lair in the cave at " + home.toShortString(), home);
            return true;
        }
        return false;
    }

    /** Moves straight down through the ground, then across to the home spot, without physics. */
    private void descend() {
        Vec3 spot = homeSpot();
        Vec3 over = descentPoint();
        // The Guardian first sinks to the spot's height under the descent point, then moves across
        // to the spot itself.
        Vec3 to = Math.abs(getY() - spot.y) > 0.05 ? new Vec3(over.x, spot.y, over.z) : spot;
        Vec3 here = position();
        Vec3 step = to.subtract(here);
        double length = step.length();
        stop();
        // Without physics the Guardian passes through solid ground. Physics comes back only when
        // it reaches the spot.
        noPhysics = true;
        // It moves at most 0.2 blocks per tick and snaps to the target on the last step.
        setPos(length <= 0.2 ? to : here.add(step.scale(0.2 / length)));
        setDeltaMovement(Vec3.ZERO);
        // The identity check works because the target is only ever the spot object itself on the
        // second leg.
        if (to == spot && length <= 0.2) {
            noPhysics = false;
            descending = false;
        }
    }

    private boolean goDig(ServerLevel level, CoreBlockEntity core) {
        GuardianLair.Plan plan = GuardianLair.planLair(level, core);
        if (plan == null) {
            return false;
        }
        dig = plan;
        digWait = 0;
        setHidden(false);
        resetProgress();
        setState(State.DIG);
        UnitMind.think(this,
                "No cave under the Core: digging a lair "
                + (corePos == null ? 0 : corePos.getY() - plan.chamber().getY()) + " blocks under it, its mouth at "
                + plan.mouth().toShortString(), plan.mouth());
        return true;
    }

    private void digStep(ServerLevel level, @Nullable CoreBlockEntity core) {
        GuardianLair.Plan plan = dig;
        // The dig is abandoned after 6000 ticks in this state. With nothing left to dig it ends
        // without a logged reason.
        if (plan == null && pitDig == null || core == null || stateTicks > DIG_GIVE_UP_TICKS) {
            endDig(plan == null && pitDig == null ? null : "it took too long");
            return;
        }
        if (plan == null) {
            pitDigStep(level, core);
            return;
        }
        BlockPos next = plan.next(level);
        if (next == null) {
            dig = null;
            moveHome(level, plan.home());
            lair = plan;
            resetProgress();
            UnitMind.think(this, "Dug its lair under the Core: home at " + plan.home().toShortString(), plan.home());
            // Once the lair is finished, a pit trap is tried straight away at its mouth.
            GuardianPit.Planned planned = GuardianPit.atMouth(level, core, plan.mouth(), plan.way());
            if (planned.pit() != null) {
                goDigPit(planned.pit());
                return;
            }
            UnitMind.think(this, "No pit trap at its lair's mouth: " + planned.why(), plan.mouth());
            // 600 ticks is the 30 s between pit searches.
            nextPitLook = level.getGameTime() + 600L;
            setState(State.HOME);
            return;
        }
        if (!GuardianLair.diggable(level, core, next, level.getBlockState(next))) {
            endDig("it may not dig " + next.toShortString());
            return;
        }
        Vec3 at = Vec3.atCenterOf(next);
        // The 0.65 offset measures reach from above the feet. Once noGain reaches 40 it stops
        // walking and digs from where it stands, even out of reach.
        if (position().add(0.0, 0.6499999761581421, 0.0).distanceTo(at) > DIG_REACH && noGain < DIG_STUCK_TICKS) {
            digWait = 0;
            goTo(plan.onWay(position()) ? plan.standFor(next) : Vec3.atBottomCenterOf(plan.mouth()), 1.0);
            return;
        }
        stop();
        // The conversion from radians to degrees, minus 90, turns the direction into an entity
        // yaw.
        face((float) (Mth.atan2(at.z - getZ(), at.x - getX()) * 57.2957763671875) - 90.0F);
        // One block breaks every second tick.
        if (++digWait < DIG_TICKS) {
            return;
        }
        digWait = 0;
        swing(InteractionHand.MAIN_HAND);
        level.destroyBlock(next, false, this);
        resetProgress();
    }

    private void endDig(@Nullable String why) {
        if (why != null) {
            UnitMind.think(this, "Stopped digging its lair: " + why, null);
        }
        dig = null;
        pitDig = null;
        resetProgress();
        // Zero forces a fresh home search on the next look.
        nextHomeLook = 0L;
        setState(State.HOME);
    }

    @Nullable
    private GuardianPit.Planned planPit(ServerLevel level, @Nullable CoreBlockEntity core) {
        if (livesInCaves() && home != null) {
            if (lair != null && home.equals(lair.home())) {
                return GuardianPit.atMouth(level, core, lair.mouth(), lair.way());
            }
            if (core != null && GuardianLair.lairScore(level, core, home, this) >= 0.0) {
                return GuardianPit.inCave(level, core, home);
            }
            return null;
        }
        return null;
    }

    /**
     * Plans, repairs and watches the pit trap. Returns true when the Guardian went off to dig or
     * hunt because of it.
     */
    private boolean pitStep(ServerLevel level, @Nullable CoreBlockEntity core) {
        long now = level.getGameTime();
        if (pit == null) {
            if (now >= nextPitLook && !cocooning()) {
                nextPitLook = now + 600L;
                GuardianPit.Planned planned = planPit(level, core);
                if (planned == null) {
                    return false;
                }
                if (planned.pit() == null) {
                    UnitMind.think(this, "No pit trap at its lair: " + planned.why(), home);
                    return false;
                }
                goDigPit(planned.pit());
                return true;
            }
            return false;
        }
        if (stateTicks % 10 != 0) {
            return false;
        }
        // A pit with cells still to dig, for example after blocks were put back, sends the
        // Guardian to dig again.
        if (pit.next(level) != null) {
            goDigPit(pit);
            return true;
        }
        if (!cocooning()) {
            List<LivingEntity> fallen = GuardianPit.bodies(level, pit,
                    body -> preyable(body) && !PINNED.containsKey(body));
            if (!fallen.isEmpty()) {
                huntInPit(fallen.get(0), "lies in its pit");
                return true;
            }
        }
        if (pit.whole(level)) {
            // A whole lid clears the open timer. It is respun every 100 ticks so it keeps passing
            // for the rim's ground.
            lidOpenAt = -1L;
            if (stateTicks % 100 == 0) {
                GuardianPit.spin(level, pit, GuardianPit.rimGround(level, pit));
            }
            return false;
        }
        if (lidOpenAt < 0L) {
            lidOpenAt = now;
        }
        // The lid is respun only after the respin delay and only while no body of any kind lies in
        // the pit.
        if (now - lidOpenAt >= lidRespinTicks() && GuardianPit.bodies(level, pit, body -> true).isEmpty()) {
            SilkLidBlock.Ground ground = GuardianPit.rimGround(level, pit);
            int spun = GuardianPit.spin(level, pit, ground);
            lidOpenAt = -1L;
            if (spun > 0) {
                UnitMind.think(this,
                        "Spun its pit's lid back (" + spun + " cell(s), passing for " + ground.getSerializedName() + ")",
                        pit.northWest());
            }
            return false;
        }
        return false;
    }

    private void goDigPit(GuardianPit.Pit plan) {
        pitDig = plan;
        dig = null;
        digWait = 0;
        setHidden(false);
        resetProgress();
        setState(State.DIG);
        UnitMind.think(this,
                "Digging its pit trap (2 x 2, " + plan.depth() + " deep) at " + plan.northWest().toShortString(),
                plan.northWest());
    }

    private void pitDigStep(ServerLevel level, CoreBlockEntity core) {
        GuardianPit.Pit plan = pitDig;
        BlockPos next = plan.next(level);
        if (next == null) {
            pitDig = null;
            pit = plan;
            SilkLidBlock.Ground ground = GuardianPit.rimGround(level, plan);
            GuardianPit.spin(level, plan, ground);
            lidOpenAt = -1L;
            resetProgress();
            setState(State.HOME);
            UnitMind.think(this,
                    "Dug its pit trap and spun its silk lid over it, passing for " + ground.getSerializedName(),
                    plan.northWest());
            return;
        }
        BlockState state = level.getBlockState(next);
        // An undiggable cell drops the pit plan, and no new plan is made for 600 ticks.
        if (!GuardianPit.diggable(level, core, next, state)) {
            pit = null;
            nextPitLook = level.getGameTime() + 600L;
            endDig("it may not dig its pit at " + next.toShortString());
            return;
        }
        Vec3 at = Vec3.atCenterOf(next);
        // The reach here is 6.5 blocks, against 4.5 for the lair, and the Guardian always walks to
        // the pit's stand cell.
        if (position().add(0.0, 0.6499999761581421, 0.0).distanceTo(at) > 6.5 && noGain < DIG_STUCK_TICKS) {
            digWait = 0;
            goTo(Vec3.atBottomCenterOf(plan.stand()), 1.0);
            return;
        }
        stop();
        face((float) (Mth.atan2(at.z - getZ(), at.x - getX()) * 57.2957763671875) - 90.0F);
        if (++digWait < DIG_TICKS) {
            return;
        }
        digWait = 0;
        swing(InteractionHand.MAIN_HAND);
        level.destroyBlock(next, false, this);
        resetProgress();
    }

    /** A body stepped on a silk lid: springs the owning Guardian's pit, or just opens the lid. */
    public static void lidStepped(ServerLevel level, BlockPos pos, LivingEntity body) {
        for (CoreGuardianEntity guardian : LOADED) {
            if (guardian.level() == level && !guardian.isRemoved() && guardian.pit != null && guardian.pit.lidCell(pos)) {
                guardian.lidSprung(level, body);
                return;
            }
        }
        // A lid no loaded Guardian owns just opens around the cell.
        GuardianPit.openAround(level, pos);
    }

    public static void lidBroken(ServerLevel level, BlockPos pos) {
        for (CoreGuardianEntity guardian : LOADED) {
            if (guardian.level() == level && !guardian.isRemoved() && guardian.pit != null && guardian.pit.lidCell(pos)) {
                // Cells the Guardian breaks itself are not reported, and no other Guardian is
                // checked.
                if (guardian.lidQuiet) {
                    return;
                }
                // The earliest break time is kept, so later breaks do not delay the respin.
                if (guardian.lidOpenAt < 0L) {
                    guardian.lidOpenAt = level.getGameTime();
                }
                UnitMind.think(guardian, "A cell of its pit's lid went at " + pos.toShortString(), pos);
                return;
            }
        }
    }

    private void lidSprung(ServerLevel level, LivingEntity body) {
        GuardianPit.Pit trap = pit;
        List<LivingEntity> falling = new ArrayList<>(GuardianPit.onLid(level, trap));
        // The body that stepped on the lid is added once if the lid scan missed it.
        if (!falling.contains(body)) {
            falling.add(body);
        }
        // The finally block clears the flag even if opening throws, so later breaks are still
        // reported.
        lidQuiet = true;
        int opened;
        try {
            opened = GuardianPit.open(level, trap.lid());
        } finally {
            lidQuiet = false;
        }
        // If no cell opened, nothing is dropped and the spring is not counted.
        if (opened == 0) {
            return;
        }
        GuardianPit.dropIn(trap, falling);
        lidOpenAt = level.getGameTime();
        lidsSprung++;
        if (!heldForShowcase && isAlive()) {
            UnitMind.think(this, "Its pit's lid gave way under " + body.getName().getString(), trap.northWest());
            // Only free prey that this Guardian is not already holding, eating or hunting is
            // chased.
            if (preyable(body) && !PINNED.containsKey(body) && body != held && body != prey && body != quarry) {
                if (state() == State.HOME && home != null && !cocooning()) {
                    huntInPit(body, "fell into its pit");
                    return;
                }
                // Busy elsewhere: the Core sends its web squad to the pit instead.
                CoreBlockEntity core = obriRo$getCore(level).orElse(null);
                if (core != null) {
                    core.phase8Creatures()
                            .webSquad(core, level, trap.northWest(), body,
                            "its Guardian is "
                            + (cocooning() ? "cocooning a catch" : state().name().toLowerCase(Locale.ROOT)));
                }
                return;
            }
            return;
        }
    }

    /**
     * Hands {@code body} to the hunt and drops into the HUNT state, counted as a pit catch.
     */
    private void huntInPit(LivingEntity body, String why) {
        quarry = body;
        // Without a pit the hunt counts from where the body stands.
        quarryWeb = pit == null ? body.blockPosition() : pit.northWest();
        // Marked as from the pit, and counted as a catch, even when no pit exists.
        quarryFromPit = true;
        setHidden(false);
        resetProgress();
        setState(State.HUNT);
        pitCatches++;
        playSound(SoundEvents.SPIDER_AMBIENT, 1.5F, 0.5F);
        // For example, a squared distance of 30 reads as 5 blocks.
        UnitMind.think(this, body.getName().getString() + " " + why + " "
                + Math.round(Math.sqrt(distanceToSqr(body))) + " blocks off: going for it",
                body.blockPosition());
    }

    /**
     * Takes the pit's lid down and forgets the pit; the pit itself stays dug.
     */
    private void takeDownLid(ServerLevel level) {
        if (pit == null) {
            return;
        }
        UnitMind.think(this, "Took its pit trap's lid down (the pit stays dug)", pit.northWest());
        // The try/finally keeps the pit events from staying silenced if the take-down throws.
        lidQuiet = true;
        try {
            GuardianPit.takeDown(level, pit);
        } finally {
            lidQuiet = false;
        }
        pit = null;
        pitDig = null;
        lidOpenAt = -1L;
        // With 0 the next pit search is not held back by an old wait.
        nextPitLook = 0L;
    }

    /** Squared flat distance between two positions, y ignored. */
    private static double flat(BlockPos core, BlockPos pos) {
        // For example, (0, 64, 0) and (3, 70, 4) give 9 + 16 = 25; y plays no part.
        double dx = pos.getX() - core.getX();
        double dz = pos.getZ() - core.getZ();
        return dx * dx + dz * dz;
    }

    /** Squared flat distance between two points, y ignored. */
    private static double flatDistanceSqr(Vec3 a, Vec3 b) {
        double dx = a.x - b.x;
        double dz = a.z - b.z;
        return dx * dx + dz * dz;
    }

    /** Whether {@code pos} lies in the carcasses' miasma or the tree stage's mist. */
    public static boolean inMiasma(CoreBlockEntity core, BlockPos pos) {
        return core.carcasses().inMiasma(pos) || core.treeStage().inMist(core, pos);
    }

    /**
     * How deep in the miasma {@code cell} sits; above 0 only inside it.
     */
    public static double homeMiasmaDepth(CoreBlockEntity core, BlockPos cell) {
        return core.carcasses().miasmaDepth(cell);
    }

    /**
     * Whether the guardian could stand at {@code cell}: air or sap web with air above, no fluid,
     * a sturdy floor below, and clear of the tendrils.
     */
    static boolean homeCell(ServerLevel level, CoreBlockEntity core, BlockPos cell) {
        // An unloaded cell is refused rather than read.
        if (!level.hasChunkAt(cell)) {
            return false;
        }
        BlockState here = level.getBlockState(cell);
        BlockState up = level.getBlockState(cell.above());
        BlockState under = level.getBlockState(cell.below());
        // A sap web may stand in the cell. Both the cell and its floor must be clear of the
        // tendrils.
        return (here.isAir() || SapWebBlock.sapWeb(here)) && up.isAir()
                && here.getFluidState().isEmpty()
                && under.isFaceSturdy(level, cell.below(), Direction.UP)
                && !core.tendrilsKeepOff(cell) && !core.tendrilsKeepOff(cell.below());
    }

    /**
     * Whether {@code pos} is inside the home band around the core, with a block of grace either side.
     */
    static boolean inHomeBand(BlockPos core, BlockPos pos) {
        // For example, with a ring of 6 to 10 this accepts r from 5 to 11.
        double r = Math.sqrt(flat(core, pos));
        return r >= homeRingMin() - 1.0 && r <= homeRingMax() + 1.0;
    }

    /**
     * The farthest out a home is worth settling, in blocks from the Seat: 16 past the home band.
     */
    public static int homeFarthest() {
        return homeRingMax() + HOME_STRETCH;
    }

    /** Whether {@code cell} is the colony's own land; with no claims at all, every cell counts. */
    static boolean onColonyLand(CoreBlockEntity core, BlockPos cell) {
        // An empty claim set makes all land colony land.
        return core.claims().size() == 0 || core.claims().claimed(cell);
    }

    /**
     * The score for a home cell, lower is better, or -1 if it does not qualify: {@link #homeCell},
     * the distance limits and a place held by another guardian refuse it outright. The band beats
     * the far shell, colony land beats other land, and any spot out of the miasma beats one in it.
     */
    static double homeScore(ServerLevel level, CoreBlockEntity core, BlockPos cell,
                            @Nullable CoreGuardianEntity self) {
        if (!homeCell(level, core, cell) || takenHome(level, cell, self)) {
            return -1.0;
        }
        double r = Math.sqrt(flat(core.seat(), cell));
        // One block of grace past the ends.
        if (r < homeRingMin() - 1.0 || r > homeFarthest() + 1.0) {
            return -1.0;
        }
        boolean inBand = r <= homeRingMax() + 1.0;
        double depth = homeMiasmaDepth(core, cell);
        if (depth > 0.0) {
            // In the miasma only the band is acceptable, and only as a last resort.
            return inBand ? MIASMA_SCORE + depth * 4.0 : -1.0;
        }
        boolean land = onColonyLand(core, cell);
        // Tiers are 1000 apart and r never exceeds homeFarthest() + 1, so while that stays under
        // 1000 a tier always beats any r in a worse tier. For example, r = 12: band on colony land
        // scores 12, band off it 1012, shell on colony land 2012, shell off it 3012.
        return (inBand ? (land ? 0.0 : 1_000.0) : (land ? 2_000.0 : 3_000.0)) + r;
    }

    /** The gap held between homes: two ambush radii plus two blocks. */
    public static double homeSpacing() {
        // For example, an ambush radius of 5 gives 12 blocks.
        return 2.0 * ambushRadius() + 2.0;
    }

    /** The best home for this core, or null if none qualifies. */
    @Nullable
    public static BlockPos findHome(ServerLevel level, CoreBlockEntity core) {
        return findHome(level, core, null);
    }

    /**
     * The best home for this core, or null if none qualifies; {@code self} is not counted as
     * holding a place.
     */
    @Nullable
    public static BlockPos findHome(ServerLevel level, CoreBlockEntity core,
                                    @Nullable CoreGuardianEntity self) {
        Home best = bestHome(level, core, self);
        return best == null ? null : best.cell();
    }

    /**
     * The best qualifying cell on rings from the band out to the far shell, ranked by
     * {@link #homeScore}. A score under 1000 returns at once, before sweeping farther.
     */
    @Nullable
    static Home bestHome(ServerLevel level, CoreBlockEntity core,
                         @Nullable CoreGuardianEntity self) {
        BlockPos c = core.seat();
        Home best = null;
        for (int out = homeRingMin(); out <= homeFarthest(); out += 2) {
            // About one bearing per two blocks of circumference, at least 16 per ring.
            int bearings = Math.max(16, (int) Math.round(out * Math.PI / 2.0));
            for (int turn = 0; turn < bearings; turn++) {
                // The out * 0.37 offset turns each ring's starting bearing, so bearings on
                // successive rings do not line up.
                double angle = turn * Math.PI * 2.0 / bearings + out * 0.37;
                BlockPos at = new BlockPos(
                        c.getX() + (int) Math.round(Math.cos(angle) * out), c.getY(),
                        c.getZ() + (int) Math.round(Math.sin(angle) * out));
                if (!level.hasChunkAt(at)) {
                    continue;
                }
                // The sampled cell takes the heightmap surface height, not the seat's y, whenever
                // the chunk is loaded.
                BlockPos cell = column(level, at.getX() + 0.5, at.getZ() + 0.5, c.getY());
                double score = homeScore(level, core, cell, self);
                // The strict < keeps the earlier of two equal scores, which is the inner ring.
                if (score < 0.0 || (best != null && score >= best.score())) {
                    continue;
                }
                best = new Home(cell, score);
                // Rings are swept inside out, so the first band cell on colony land is returned
                // without comparing later bearings of the same ring.
                if (score < 1_000.0) {
                    return best;
                }
            }
        }
        return best;
    }

    /** Whether another guardian already keeps a place within {@link #homeSpacing} of {@code cell}:
     *  its home, or, without one, where it stands if it has a level. */
    static boolean takenHome(ServerLevel level, BlockPos cell, @Nullable CoreGuardianEntity self) {
        double spacing = homeSpacing();
        for (CoreGuardianEntity other : LOADED) {
            if (other == self || other.level() != level
                    || !other.isAlive() || other.isRemoved()
                    // Guardians by the heart do not claim homes.
                    || GuardianHeartwood.byTheHeart(other)) {
                continue;
            }
            // A guardian with no home holds its standing spot only from guardianLevel 1 up.
            BlockPos at = other.home != null ? other.home
                    : other.guardianLevel() > 0 ? other.blockPosition() : null;
            // Compares squared distances to avoid a root. For example, a spacing of 12 blocks
            // compares against 144.
            if (at != null && flat(at, cell) < spacing * spacing) {
                return true;
            }
        }
        return false;
    }

    /** The surface cell in that column by the motion-blocking heightmap, or the guessed height
     *  when the chunk is not loaded. */
    private static BlockPos column(ServerLevel level, double x, double z, int guessY) {
        int bx = Mth.floor(x);
        int bz = Mth.floor(z);
        BlockPos at = new BlockPos(bx, guessY, bz);
        // This heightmap gives the first y above the highest motion-blocking non-leaf block, so
        // leaves do not count as ground.
        return level.hasChunkAt(at)
                ? new BlockPos(bx, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz), bz)
                : at;
    }

    /**
     * Takes a new home: takes down its large web and its pit lid, drops a lair planned for
     * another home, and says why it moved.
     */
    private void moveHome(ServerLevel level, BlockPos found) {
        BlockPos was = home;
        // The web and the lid belong to the old home. They are taken down before home changes, so
        // the take-down thought still names the old home.
        clearLargeWeb(level);
        takeDownLid(level);
        // Stored immutable, since the found position may be a mutable one.
        home = found.immutable();
        // A lair planned for this same home is kept.
        if (lair != null && !home.equals(lair.home())) {
            lair = null;
        }
        resetProgress();
        CoreBlockEntity core = obriRo$getCore(level).orElse(null);
        // The first home gives no reason.
        String why = was == null ? ""
                : core != null && homeMiasmaDepth(core, was) > 0.0
                ? " (the miasma reached its old one)" : " (a better spot)";
        // Without a core position the distance reads 0.
        UnitMind.think(this, "Its home, " + Phase8Readout.homePlace(this) + ": "
                        + Math.round(corePos == null ? 0 : Math.sqrt(flat(corePos, home)))
                        + " blocks from the Core, at " + home.toShortString()
                        + (core != null && homeMiasmaDepth(core, home) > 0.0
                        ? ", in the miasma (nowhere out of it near the Core)" : "")
                        + why, home);
    }

    /** Where the body rests at home: its own position without a home, under the seat at the web's
     *  ground level on an orb, otherwise the home cell's bottom centre. */
    public Vec3 homeSpot() {
        if (home == null) {
            return position();
        }
        if (orb()) {
            Vec3 seat = seat();
            // orb() has proved web non-null here.
            return new Vec3(seat.x, web.ground(), seat.z);
        }
        return new Vec3(home.getX() + 0.5, home.getY(), home.getZ() + 0.5);
    }

    /** True while a plan is up and it is the orb kind. */
    public boolean orb() {
        return web != null && web.kind() == LargeWebBlockEntity.Kind.ORB;
    }

    /** The spot its feet belong on: on an orb, half a body width off its centre along the normal;
     *  otherwise the home spot. */
    public Vec3 seat() {
        if (!orb()) {
            return homeSpot();
        }
        Vec3 c = web.centre();
        double half = getBbWidth() * 0.5;
        // Half a body width along the normal and half a height down. For example, a width of 1.4
        // and a height of 0.9 give 0.7 out and 0.45 down.
        return new Vec3(c.x + web.nx() * half, c.y - getBbHeight() * 0.5, c.z + web.nz() * half);
    }

    /**
     * Climbs straight toward the seat when it is on the orb or close under it, no pathing involved.
     * False when it should walk normally.
     */
    private boolean climbOrb() {
        if (!orb()) {
            return false;
        }
        Vec3 seat = seat();
        boolean under = flatDistanceSqr(position(), seat) <= 1.0
                && getY() >= web.ground() - 1.5 && getY() <= seat.y + 1.0;
        // Once on the orb it keeps climbing from anywhere; from the ground it only starts when it
        // stands under the seat.
        if (!wasOnOrb && !under) {
            return false;
        }
        stop();
        // With no physics and no gravity, the web cells' collision and falling do not fight the
        // direct step.
        noPhysics = true;
        setNoGravity(true);
        Vec3 step = seat.subtract(position());
        double length = step.length();
        // Moves at most 0.15 blocks a call and snaps once within that. For example, 0.6 blocks
        // away takes four calls.
        setPos(length <= ORB_CLIMB_SPEED ? seat : position().add(step.scale(ORB_CLIMB_SPEED / length)));
        setDeltaMovement(Vec3.ZERO);
        // It faces against the normal while climbing; sitOnOrb turns it to face along the normal.
        face(yawToward(-web.nx(), -web.nz()));
        onOrb = true;
        return true;
    }

    /** Holds the guardian on its seat, turning it gradually to face along the orb's normal. */
    private void sitOnOrb() {
        stop();
        noPhysics = true;
        setNoGravity(true);
        setPos(seat());
        setDeltaMovement(Vec3.ZERO);
        // Turns at most 12 degrees a call, so a half turn takes 15 calls.
        face(Mth.approachDegrees(getYRot(), yawToward(web.nx(), web.nz()), 12.0F));
        onOrb = true;
    }

    /** Minecraft's facing convention: south is zero, west ninety, and so on round the compass. */
    private static float yawToward(double x, double z) {
        // For example, (0, 1) gives atan2 = 90, minus 90 = 0 (south), and (-1, 0) gives 180 - 90 =
        // 90 (west).
        return (float) (Mth.atan2(z, x) * Mth.RAD_TO_DEG) - 90.0F;
    }

    /** Whether it ambushes from a large web at its level. */
    public boolean ambushes() {
        int lvl = guardianLevel();
        // Only levels 1, 2 and 4 ambush; any other level never spins a large web.
        return lvl == 1 || lvl == 2 || lvl == 4;
    }

    /**
     * Where its pin stands beside home: toward the warden's rest tree if it has one, off the orb
     * along its plane, or else a step out from home away from the core. A blocked spot moves to
     * the nearest cell of its large web.
     */
    public Vec3 pinSpot() {
        Vec3 spot = homeSpot();
        BlockPos tree = GuardianWarden.is(this) ? warden.restTree() : null;
        if (tree != null && home != null) {
            double tx = tree.getX() + 0.5 - spot.x;
            double tz = tree.getZ() + 0.5 - spot.z;
            double tl = Math.sqrt(tx * tx + tz * tz);
            // Guards the division when the tree stands on the spot itself.
            if (tl > 0.001) {
                return new Vec3(spot.x + tx / tl * 1.5, spot.y + 0.05, spot.z + tz / tl * 1.5);
            }
        }
        if (orb() && home != null) {
            Vec3 c = web.centre();
            return new Vec3(c.x + web.ux() * 1.3, web.ground() + 0.05, c.z + web.uz() * 1.3);
        }
        // Points east when there is no core position, no home, or the home sits on the core.
        double ax = 1.0;
        double az = 0.0;
        if (corePos != null && home != null) {
            double dx = home.getX() - corePos.getX();
            double dz = home.getZ() - corePos.getZ();
            double l = Math.sqrt(dx * dx + dz * dz);
            if (l > 0.001) {
                ax = dx / l;
                az = dz / l;
            }
        }
        Vec3 pin = new Vec3(spot.x + ax * 1.5, spot.y + 0.05, spot.z + az * 1.5);
        BlockPos cell = BlockPos.containing(pin);
        // The pin only moves when its cell is loaded and has a collision shape.
        if (home != null && !largeWeb.isEmpty() && level().isLoaded(cell)
                && !level().getBlockState(cell).getCollisionShape(level(), cell).isEmpty()) {
            BlockPos best = null;
            double bestD = Double.MAX_VALUE;
            LongListIterator iterator = largeWeb.iterator();
            while (iterator.hasNext()) {
                long key = iterator.nextLong();
                BlockPos at = BlockPos.of(key);
                // The home cell is skipped so the pin never lands on the guardian's own spot.
                if (at.equals(home)) {
                    continue;
                }
                double d = Vec3.atBottomCenterOf(at).distanceToSqr(pin);
                if (d < bestD) {
                    best = at;
                    bestD = d;
                }
            }
            return best == null ? pin : Vec3.atBottomCenterOf(best).add(0.0, 0.05, 0.0);
        }
        return pin;
    }

    /**
     * Plans and lays its large web at home: the same orb again if it still fits, a new orb when
     * the search is due, otherwise a sheet over the ground. Cave dwellers only spin sheets.
     */
    private void spinLargeWeb(ServerLevel level, @Nullable CoreBlockEntity core) {
        // LOADED is a set, so adding on every spin leaves a single entry.
        LOADED.add(this);
        // A guardian without a home or not ambushing leaves its current web as it is.
        if (home != null && ambushes()) {
            Predicate<BlockPos> mayTake = cell -> (core == null || !core.tendrilsKeepOff(cell))
                    && GuardianHeartwood.webCell(this, cell);
            double reach = 8.0;
            List<InfectedCarcassEntity> trees = level.getEntitiesOfClass(InfectedCarcassEntity.class,
                    new AABB(home).inflate(reach, 4.0, reach), tree -> tree.isAlive() && !tree.isRemoved());
            GuardianWeb.Plan plan = null;
            if (!livesInCaves()) {
                // The same two anchors are tried first, so a standing orb is refitted rather than
                // searched again.
                if (orb() && web.a() != null && web.b() != null) {
                    plan = GuardianWeb.orbOn(level, home, web.a(), web.b(), corePos, mayTake);
                }
                long now = level.getGameTime();
                // The orb search runs when there is no plan yet, when an orb could not be
                // refitted, or when a sheet's wait is over.
                if (plan == null && (web == null || orb() || now >= nextOrbLook)) {
                    // 1200 ticks is one minute at 20 ticks a second.
                    nextOrbLook = now + ORB_LOOK_TICKS;
                    boolean heart = GuardianHeartwood.byTheHeart(this);
                    plan = GuardianWeb.orb(level, home,
                            GuardianWeb.anchors(level, home, GuardianWeb.ORB_REACH, trees, heart ? corePos : null), heart, corePos, mayTake);
                }
            }
            if (plan == null) {
                plan = GuardianWeb.sheet(level, home, mayTake, trees);
            }
            lay(level, plan);
        }
    }

    /**
     * Brings the world in line with {@code plan}: removes its old cells the plan no longer holds,
     * places the hub and the cells, and remembers them. A null plan takes the web down.
     */
    private void lay(ServerLevel level, @Nullable GuardianWeb.Plan plan) {
        if (plan == null) {
            if (!largeWeb.isEmpty()) {
                clearLargeWeb(level);
            }
            return;
        }
        LongOpenHashSet want = new LongOpenHashSet();
        for (BlockPos cell : plan.cells()) {
            want.add(cell.asLong());
        }
        // Set before any removal, so largeWebBroken ignores the cells this pass removes; the
        // finally clears it even if a block change throws.
        takingDown = true;
        try {
            // Iterates a copy of the list, since the list is only replaced after all blocks are
            // placed.
            for (long key : largeWeb.toLongArray()) {
                if (!want.contains(key)) {
                    BlockPos pos = BlockPos.of(key);
                    // Only a cell that is still a large web block is removed; unloaded chunks are
                    // skipped, not read.
                    if (level.hasChunkAt(pos) && LargeSapWebBlock.is(level.getBlockState(pos))) {
                        level.removeBlock(pos, false);
                    }
                }
            }
            BlockState hubState = LargeSapWebHubBlock.hub(plan.plane(), webShown);
            BlockState there = level.getBlockState(plan.hub());
            if (!there.equals(hubState)) {
                // Flag 2 only sends the change to clients, and is used when one hub state replaces
                // another; flag 3 also updates neighbours, and is used when a different block is
                // replaced.
                level.setBlock(plan.hub(), hubState, there.getBlock() instanceof LargeSapWebHubBlock ? 2 : 3);
            }
            if (level.getBlockEntity(plan.hub()) instanceof LargeWebBlockEntity hub
                    && !hub.same(plan.kind(), plan.strands())) {
                hub.set(plan.kind(), plan.strands(), plan.spots(), plan.ux(), plan.uz(), plan.centre(), plan.radius());
            }
            BlockState cell = LargeSapWebBlock.cell(plan.plane());
            for (BlockPos pos : plan.cells()) {
                // The hub was placed above with its own state.
                if (pos.equals(plan.hub())) {
                    continue;
                }
                BlockState state = level.getBlockState(pos);
                if (!state.equals(cell)) {
                    level.setBlock(pos, cell, LargeSapWebBlock.is(state) ? 2 : 3);
                }
            }
        } finally {
            takingDown = false;
        }
        // The bookkeeping is replaced only after placement; it includes the hub cell.
        largeWeb.clear();
        largeWebSet.clear();
        for (BlockPos pos : plan.cells()) {
            largeWeb.add(pos.asLong());
            largeWebSet.add(pos.asLong());
        }
        // The thought fires only when the kind or hub changes, so refits of the same web stay
        // quiet.
        if (web == null || web.kind() != plan.kind() || !web.hub().equals(plan.hub())) {
            UnitMind.think(this,
                    plan.kind() == LargeWebBlockEntity.Kind.ORB
                    ? "Strung its large web, an orb " + Math.round(plan.radius() * 2.0) + " blocks across between "
                    + anchorName(plan.a()) + " and " + anchorName(plan.b()) + " (" + plan.cells().size() + " cells)"
                    : "Spun its large web, a sheet over the ground (" + plan.cells().size()
                    + " cells; no two anchors near)", plan.hub());
        }
        web = plan;
    }

    /** How an anchor reads in the guardian's thoughts. */
    private static String anchorName(@Nullable GuardianWeb.Anchor anchor) {
        if (anchor == null) {
            return "nothing";
        }
        return switch (anchor.kind()) {
            case TRUNK -> "a trunk";
            case POST -> "a post";
            case WALL -> "a wall";
            case SHELL -> "the shell";
            case TREE -> "an Ascended Tree";
            case STRAND -> "a strand from the roof";
        };
    }

    /** Shows or hides its large web, updating the hub block when it is loaded. */
    private void setWebShown(ServerLevel level, boolean shown) {
        webShown = shown;
        // With the hub unloaded only the field changes; the next lay places the hub with it.
        if (web != null && level.isLoaded(web.hub())) {
            BlockState state = level.getBlockState(web.hub());
            if (state.getBlock() instanceof LargeSapWebHubBlock
                    && state.getValue(LargeSapWebHubBlock.SHOWN) != shown) {
                level.setBlock(web.hub(), state.setValue(LargeSapWebHubBlock.SHOWN, shown), 2);
            }
        }
    }

    /** Something touched its web: it shows for {@link #webShownTicks} from now. */
    private void webTouchedShow(ServerLevel level) {
        // Each touch pushes the deadline out; the block changes only on the first show.
        webShownUntil = level.getGameTime() + webShownTicks();
        if (!webShown) {
            setWebShown(level, true);
        }
    }

    /**
     * The highest open cell over a sturdy floor within {@code reach} blocks up or down of
     * {@code near}, or null if none or a chunk is not loaded.
     */
    @Nullable
    static BlockPos groundCell(ServerLevel level, BlockPos near, int reach) {
        BlockPos.MutableBlockPos cell = new BlockPos.MutableBlockPos();
        // Scans top down, so the first hit is the highest.
        for (int dy = reach; dy >= -reach; dy--) {
            cell.set(near.getX(), near.getY() + dy, near.getZ());
            // One unloaded cell in the column ends the whole search with null.
            if (!level.hasChunkAt(cell)) {
                return null;
            }
            BlockState state = level.getBlockState(cell);
            // && binds tighter than ||, so a cell is open when it is air, a sap web, or a
            // replaceable block with no fluid in it.
            boolean open = state.isAir() || SapWebBlock.sapWeb(state)
                    || state.canBeReplaced() && state.getFluidState().isEmpty();
            BlockPos below = cell.below();
            if (open && level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) {
                return cell.immutable();
            }
        }
        return null;
    }

    /** Removes every cell of its large web and forgets the plan. */
    private void clearLargeWeb(ServerLevel level) {
        if (!largeWeb.isEmpty()) {
            UnitMind.think(this, "Took its large web down (" + largeWeb.size() + " cells)", home);
        }
        takingDown = true;
        try {
            for (long key : largeWeb.toLongArray()) {
                BlockPos pos = BlockPos.of(key);
                if (level.hasChunkAt(pos) && LargeSapWebBlock.is(level.getBlockState(pos))) {
                    level.removeBlock(pos, false);
                }
            }
        } finally {
            takingDown = false;
        }
        largeWeb.clear();
        largeWebSet.clear();
        web = null;
        // A cleared web is next laid with its hub hidden.
        webShown = false;
    }

    /**
     * A large web cell at {@code pos} broke: its owner forgets the cell, drops what was stuck,
     * and either takes the whole web down (the hub broke) or cuts the strand at the hub.
     */
    public static void largeWebBroken(ServerLevel level, BlockPos pos) {
        long key = pos.asLong();
        for (CoreGuardianEntity guardian : LOADED) {
            if (guardian.level() == level && !guardian.isRemoved() && guardian.largeWebSet.contains(key)) {
                // The guardian's own removals, made while takingDown is set, end the hook here,
                // before the cell is forgotten and before any other guardian is checked.
                if (guardian.takingDown) {
                    return;
                }
                // rem removes the key by value, not by index.
                guardian.largeWeb.rem(key);
                guardian.largeWebSet.remove(key);
                if (guardian.stuck.isEmpty()) {
                    UnitMind.think(guardian, "Its large web was broken: it spins it again at home", pos);
                }
                guardian.dropStuck(level, Vec3.atCenterOf(pos), "Its large web was broken at " + pos.toShortString());
                GuardianWeb.Plan web = guardian.web;
                // Breaking the hub takes the whole web down; any other cell only cuts that strand
                // at the hub.
                if (web != null && pos.equals(web.hub())) {
                    guardian.clearLargeWeb(level);
                } else if (web != null && level.isLoaded(web.hub())
                        && level.getBlockEntity(web.hub()) instanceof LargeWebBlockEntity hub) {
                    hub.cut(pos);
                }
                return;
            }
        }
    }

    private void dropStuck(ServerLevel level, Vec3 at, String why) {
        if (stuck.isEmpty()) return;
        // The count is taken before the list is cleared, for the record.
        int n = stuck.size();
        for (ItemStack stack : stuck) {
            ItemEntity ie = new ItemEntity(level, at.x, at.y, at.z, stack);
            ie.setDefaultPickUpDelay();
            level.addFreshEntity(ie);
        }
        stuck.clear();
        // Clients are synced only after the list is emptied.
        syncStuck();
        UnitMind.think(this, why + ": " + n + " stuck item(s) dropped", BlockPos.containing(at));
    }

    /** Only a level-one guardian spins Sap Webs. */
    public boolean spinsWebs() {
        return guardianLevel() == 1;
    }

    /** Squared flat distance from the core's centre, or from the guardian itself when it has no core. */
    private double flatFromCore(double x, double z) {
        double cx = corePos == null ? getX() : corePos.getX() + 0.5;
        double cz = corePos == null ? getZ() : corePos.getZ() + 0.5;
        // The result is squared, so callers take the square root for blocks.
        return (x - cx) * (x - cx) + (z - cz) * (z - cz);
    }

    /** Where ring slot {@code k} of {@code n} sits: evenly spread angles turned by a per-core seed, at a seeded radius within the web ring. */
    public Vec3 slotSpot(int k, int n) {
        // The seed comes only from the core's id, else its position, else 0, so the same core
        // always yields the same slot spots with no random state involved.
        long seed = coreId != null ? coreId.getMostSignificantBits() * 31L + coreId.getLeastSignificantBits()
            : corePos == null ? 0L : corePos.asLong();
        // Slots are spaced 2π/n apart and the whole set is turned by one seeded angle. With n = 4
        // the slots are 90° apart. Math.max(1, n) keeps a cap of zero from dividing by zero.
        double turn = unit(seed) * Math.PI * 2.0 + k * Math.PI * 2.0 / Math.max(1, n);
        double min = webRingMin(), max = webRingMax();
        // The fraction 0.2 + 0.6 * unit stays in [0.2, 0.8), so a slot sits in the middle of the
        // ring. With a ring of 10 to 20, the radius falls in [12, 18).
        double r = min + (max - min) * (0.2 + 0.6 * unit(seed + 7146057691288625177L * (k + 1L)));
        double cx = corePos == null ? getX() : corePos.getX() + 0.5;
        double cz = corePos == null ? getZ() : corePos.getZ() + 0.5;
        return new Vec3(cx + Math.cos(turn) * r, 0, cz + Math.sin(turn) * r);
    }

    /** A splitmix-style hash of {@code seed}, mapped to [0, 1): a stable, well-spread per-spot fraction independent of any RandomSource. */
    private static double unit(long seed) {
        long z = seed + 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        z = z ^ (z >>> 31);
        // The top 53 bits times 2^-53 give a double in [0, 1) with no rounding up to 1; the
        // largest result is (2^53 - 1) / 2^53.
        return (z >>> 11) * (1.0 / (1L << 53));
    }

    /** Whether one of this guardian's webs lies within flat distance {@code reach} of (x, z). */
    private boolean nearWeb(double x, double z, double reach) {
        for (long key : webs) {
            BlockPos pos = BlockPos.of(key);
            double dx = pos.getX() + 0.5 - x, dz = pos.getZ() + 0.5 - z;
            if (dx * dx + dz * dz < reach * reach) return true;
        }
        return false;
    }

    /** Forgets owned cells in loaded chunks that no longer hold a Sap Web, takes down webs outside the ring, and adopts the core's orphaned webs up to the cap. */
    void pruneWebs(ServerLevel level, @Nullable CoreBlockEntity core) {
        // The one block of slack on each side is wider than webCell's bounds, so webs spun at the
        // ring's edge are not taken down.
        double min = webRingMin() - 1, max = webRingMax() + 1;
        // This iterates a copy, because cells are removed from the set inside the loop.
        for (long key : webs.toLongArray()) {
            BlockPos pos = BlockPos.of(key);
            // A cell in an unloaded chunk is kept as owned, since its block can't be checked.
            if (!level.hasChunkAt(pos)) continue;
            if (!level.getBlockState(pos).is(ModBlocks.SAP_WEB)) {
                webs.remove(key);
                continue;
            }
            double r = Math.sqrt(flatFromCore(pos.getX() + 0.5, pos.getZ() + 0.5));
            // With no core position, distances are measured from the guardian itself, so the ring
            // check is skipped.
            if (corePos != null && (r < min || r > max)) {
                webs.remove(key);
                level.removeBlock(pos, false);
                UnitMind.think(this, "Took down its Sap Webs outside its ring", pos);
            }
        }
        // Orphan webs are adopted only up to the gap below the cap.
        if (core != null && webs.size() < webCap())
            webs.addAll(core.phase8Creatures().takeOrphanWebs(core, level, webCap() - webs.size()));
    }

    /** The nearest ring slot that is not marked bad and has none of its webs close by, or -1. */
    int nextWebSlot(ServerLevel level) {
        int n = webCap();
        int best = -1;
        double bestD = Double.MAX_VALUE;
        long now = level.getGameTime();
        for (int k = 0; k < n; k++) {
            // Skip slots marked bad until their time runs out.
            Long blockedUntil = badSlots.get(k);
            // A slot becomes usable again at exactly its stored game time.
            if (blockedUntil != null && blockedUntil > now) continue;
            Vec3 spot = slotSpot(k, n);
            // A slot with one of its webs within 5 blocks counts as already spun.
            if (nearWeb(spot.x, spot.z, SLOT_TAKEN)) continue;
            double d = flatDistanceSqr(position(), spot);
            if (d < bestD) {
                best = k;
                bestD = d;
            }
        }
        return best;
    }

    /** Marks a spot to stay out of for a while. */
    private void badSlot(ServerLevel level, int slot) {
        // A slot of -1 means no slot, so nothing is marked. 6000 ticks is five minutes at 20 ticks
        // a second.
        if (slot >= 0)
            badSlots.put(slot, level.getGameTime() + BAD_SLOT_TICKS);
    }

    /** A web cell within three columns of {@code spot}, searched in growing square rings; prefers one outside the miasma, else the first inside it, else null. */
    @Nullable
    BlockPos webCellNear(ServerLevel level, CoreBlockEntity core, Vec3 spot) {
        int cx = net.minecraft.util.Mth.floor(spot.x), cz = net.minecraft.util.Mth.floor(spot.z);
        BlockPos inMiasma = null;
        for (int d = 0; d <= WEB_SEARCH; d++)
            for (int dx = -d; dx <= d; dx++)
                for (int dz = -d; dz <= d; dz++) {
                    // Only cells on the edge of the square at Chebyshev distance d are taken, so
                    // nearer columns are tried first. Rings 0 to 3 cover 1 + 8 + 16 + 24 = 49
                    // columns.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != d) continue;
                    BlockPos cell = webCell(level, core, cx + dx, cz + dz);
                    if (cell == null) continue;
                    // The first cell outside the miasma wins at once. The first one inside it is
                    // only kept as a fallback.
                    if (!inMiasma(core, cell)) return cell;
                    if (inMiasma == null) inMiasma = cell;
                }
        return inMiasma;
    }

    /** The web cell a guardian would spin in column (x, z), or null if that column can't hold one: unloaded, off the ring, too close to another of its webs, already a web, not free, no sturdy ground below, or kept off by the core's tendrils. */
    @Nullable
    private BlockPos webCell(ServerLevel level, CoreBlockEntity core, int x, int z) {
        // Only the column's chunk is checked, so the y of 0 does not matter.
        if (!level.hasChunkAt(new BlockPos(x, 0, z))) return null;
        double r = Math.sqrt(flatFromCore(x + 0.5, z + 0.5));
        if (r < webRingMin() || r > webRingMax()) return null;
        if (nearWeb(x + 0.5, z + 0.5, webSpacing())) return null;
        BlockPos cell = column(level, x + 0.5, z + 0.5, 0);
        BlockPos below = cell.below();
        BlockState here = level.getBlockState(cell);
        if (SapWebBlock.sapWeb(here)) return null;
        // Only air, or a replaceable block holding no fluid, can take the web.
        if (!(here.isAir() || (here.canBeReplaced() && here.getFluidState().isEmpty()))) return null;
        if (!level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) return null;
        // Both the web cell and the block under it must be clear of the tendrils.
        return core.tendrilsKeepOff(cell) || core.tendrilsKeepOff(below) ? null : cell;
    }

    /** Heads out to spin a Sap Web at the nearest free ring slot, if it has fewer webs than its cap. */
    private boolean goSpin(ServerLevel level, CoreBlockEntity core) {
        // Pruning comes first so the cap is checked against webs that still exist.
        pruneWebs(level, core);
        if (webs.size() >= webCap()) return false;
        int slot = nextWebSlot(level);
        if (slot < 0) return false;
        // This passes webCap() as n, the same as nextWebSlot, so the slot index maps to the same
        // spot.
        Vec3 spot = slotSpot(slot, webCap());
        spinSlot = slot;
        // The ground cell at the slot's spot.
        spinAt = column(level, spot.x, spot.z, home == null ? getBlockY() : home.getY());
        spinFor = 0;
        setHidden(false);
        resetProgress();
        setState(State.SPIN);
        UnitMind.think(this, "Out to spin a Sap Web (" + webs.size() + " of " + webCap() + ") at " + spinAt.toShortString(), spinAt);
        return true;
    }

    /** Crawls to the chosen spot, stands there a moment, then spins a web in a free cell around it; gives up on a spot it cannot reach. */
    private void spinStep(ServerLevel level, @Nullable CoreBlockEntity core) {
        if (core == null || spinAt == null || !spinsWebs()) { endSpin(); return; }
        // After a minute without reaching the spot, mark it bad and go home.
        if (stateTicks > SPIN_GIVE_UP_TICKS) {
            badSlot(level, spinSlot);
            UnitMind.think(this, "Could not reach its Sap Web's spot at " + spinAt.toShortString() + ": home", spinAt);
            endSpin();
            return;
        }
        // Every 10 ticks, re-find the ground under the spot.
        if ((stateTicks % 10) == 0)
            spinAt = column(level, spinAt.getX() + 0.5, spinAt.getZ() + 0.5, spinAt.getY());
        Vec3 to = Vec3.atBottomCenterOf(spinAt);
        // Not yet within 1.5 blocks of the spot: keep walking.
        if (flatDistanceSqr(position(), to) > SPIN_REACH * SPIN_REACH) {
            // Leaving the spot resets the count, so the 20 ticks must be spent standing there
            // without a break.
            spinFor = 0;
            goTo(to, 1.0);
            return;
        }
        stop();
        resetProgress();
        // 20 ticks of standing at the spot (about a second) to lay the block.
        if (++spinFor < SPIN_TICKS) return;
        // The search is around the spot itself, within three columns, not only its exact cell.
        BlockPos cell = webCellNear(level, core, to);
        if (cell == null) {
            badSlot(level, spinSlot);
            UnitMind.think(this, "No ground for a Sap Web round " + spinAt.toShortString() + ": another spot next time", spinAt);
        } else
            spinWeb(level, cell);
        // Success or not, each trip ends after one attempt.
        endSpin();
    }

    private void endSpin() {
        spinAt = null;
        spinSlot = -1;
        spinFor = 0;
        resetProgress();
        setState(State.HOME);
    }

    /** Lays the Sap Web block and claims the cell. */
    private void spinWeb(ServerLevel level, BlockPos cell) {
        // Joining LOADED is what lets webTouched find this guardian's webs.
        LOADED.add(this);
        // Flag 3 updates neighbours and sends the change to clients.
        level.setBlock(cell, ModBlocks.SAP_WEB.defaultBlockState(), 3);
        webs.add(cell.asLong());
        level.playSound(null, cell, net.minecraft.sounds.SoundEvents.HONEY_BLOCK_PLACE, net.minecraft.sounds.SoundSource.HOSTILE, 0.8F, 0.6F);
        UnitMind.think(this, "Spun a Sap Web " + Math.round(Math.sqrt(flatFromCore(cell.getX() + 0.5, cell.getZ() + 0.5))) + " blocks out (" + webs.size() + " of " + webCap() + ")", cell);
    }

    /** A body touched the Sap Web at {@code pos}: the living guardian that owns it answers, or else a core holding it as an orphan web sends a squad. */
    public static void webTouched(ServerLevel level, BlockPos pos, LivingEntity body) {
        long key = pos.asLong();
        // The first live guardian in this level that owns the cell answers. Dead, removed or
        // other-level guardians are passed over.
        for (CoreGuardianEntity guardian : LOADED) {
            if (guardian.level() != level || !guardian.isAlive() || guardian.isRemoved()) continue;
            if (guardian.webs.contains(key)) {
                guardian.webCatch(level, pos, body);
                return;
            }
        }
        // A cell owned by no guardian and no core is ignored.
        for (CoreBlockEntity core : LoadedCoreIndex.loaded(level))
            if (core.phase8Creatures().orphanWeb(key)) {
                core.phase8Creatures().webSquad(core, level, pos, body, "its Guardian is dead");
                return;
            }
    }

    /** Whether this guardian can go after a catch: at home or spinning, with a home, not cocooning, and a web spinner. */
    public boolean canAnswer() {
        State now = state();
        return
            (now == State.HOME || now == State.SPIN) && home != null && !cocooning() && spinsWebs();
    }

    private void webCatch(ServerLevel level, BlockPos web, LivingEntity body) {
        // Bodies this guardian is already handling, or that any guardian has pinned, are ignored.
        if (!preyable(body) || PINNED.containsKey(body) || body == held || body == prey || body == quarry) return;
        if (canAnswer()) {
            hunt(body, web);
            return;
        }
        CoreBlockEntity core = obriRo$getCore(level).orElse(null);
        if (core != null)
            core.phase8Creatures().webSquad(core, level, web, body, "its Guardian is " + (cocooning() ? "cocooning a catch" : state().name().toLowerCase(java.util.Locale.ROOT)));
    }

    /** Sends every living guardian of {@code core} that will go after {@code body}; returns how many went. */
    public static int huntRival(ServerLevel level, CoreBlockEntity core, LivingEntity body) {
        int went = 0;
        for (UUID id : core.phase8Creatures().guardians())
            if (level.getEntity(id) instanceof CoreGuardianEntity guardian && guardian.isAlive() && guardian.goForRival(body)) went++;
        return went;
    }

    /** Starts hunting {@code body} if it is prey within {@link #fightRange} of its rest and this guardian is at home or spinning, has a home and is not cocooning. */
    private boolean goForRival(LivingEntity body) {
        // A false result keeps this guardian out of huntRival's count.
        if (body == quarry || body == prey || body == held || body == pinned || body == target) return false; // already on it
        State now = state();
        if ((now != State.HOME && now != State.SPIN) || cocooning() || home == null) return false;
        if (!preyable(body) || PINNED.containsKey(body)) return false;
        // Range is measured from its rest spot, not from the guardian.
        if (flatDistanceSqr(body.position(), homeSpot()) > (double) fightRange() * fightRange()) return false;
        quarry = body;
        // A null quarryWeb marks an intruder hunt, for which huntStep checks distance from the
        // rest spot and sight instead of the web.
        quarryWeb = null;
        quarryFromPit = false;
        // Dropping a spin part-way restarts the web wait and clears the target spot.
        if (now == State.SPIN) {
            spinAt = null;
            spinSlot = -1;
            webWait = webRegenTicks();
        }
        setHidden(false);
        resetProgress();
        setState(State.HUNT);
        playSound(net.minecraft.sounds.SoundEvents.SPIDER_AMBIENT, 1.5F, 0.6F);
        UnitMind.think(this, "An intruder in its colony's land (" + body.getName().getString() + "): hunting it", body.blockPosition());
        return true;
    }

    private void hunt(LivingEntity body, BlockPos web) {
        quarry = body;
        quarryWeb = web.immutable();
        quarryFromPit = false;
        if (state() == State.SPIN) {
            spinAt = null;
            spinSlot = -1;
            webWait = webRegenTicks();
        }
        setHidden(false);
        resetProgress();
        setState(State.HUNT);
        // Only web catches are counted, never rival hunts.
        catches++;
        playSound(net.minecraft.sounds.SoundEvents.SPIDER_AMBIENT, 1.5F, 0.6F);
        UnitMind.think(this, "Its Sap Web caught " + body.getName().getString() + " " + Math.round(Math.sqrt(distanceToSqr(Vec3.atCenterOf(web)))) + " blocks off: going for it", web);
    }

    private void huntStep(ServerLevel level) {
        LivingEntity body = quarry;
        String lost = null;
        // The first matching reason is the one recorded.
        if (body == null || !body.isAlive() || body.isRemoved() || body.level() != level)
            lost = "gone";
        else if (!preyable(body) || PINNED.containsKey(body))
            lost = "no longer prey";
        else if (quarryWeb != null && flatDistanceSqr(body.position(), Vec3.atBottomCenterOf(quarryWeb)) > HUNT_LEASH * HUNT_LEASH)
            lost = "away from the web";
        else if (quarryWeb == null && !quarryFromPit && flatDistanceSqr(body.position(), homeSpot()) > (double) fightRange() * fightRange())
            lost = "too far from its rest";
        else if (stateTicks > HUNT_GIVE_UP_TICKS)
            lost = "out of reach";
        else if (home == null)
            lost = "homeless";
        else if (quarryWeb == null && !quarryFromPit && ColonySight.lost(this, body))
            lost = "out of sight";
        if (lost != null) {
            UnitMind.think(this, (quarryWeb == null && !quarryFromPit ? "Its prey is " : "Its catch is ") + lost + ": home", quarryWeb);
            quarry = null;
            quarryWeb = null;
            quarryFromPit = false;
            resetProgress();
            setState(State.HOME);
            return;
        }
        // A body held in its pit can be pounced on without line of sight.
        boolean inPit = pit != null && pit.holds(body);
        // Within reach and seen (or in its pit): pounce; otherwise keep closing in.
        if (distanceTo(body) <= pounceReach() && (hasLineOfSight(body) || inPit)) {
            // The pit flag is read before the hunt fields are cleared.
            boolean fromPit = quarryFromPit;
            quarry = null;
            quarryWeb = null;
            quarryFromPit = false;
            pounce(body, fromPit ? "fell into its pit" : (GuardianWarden.is(this) ? "was stalked" : "was caught in its Sap Web"));
            return;
        }
        goTo(body.position(), 1.3);
    }

    public boolean cocooning() {
        // Either a live reference or just a stored id counts as cocooning.
        return pinned != null || pinnedId != null;
    }

    public boolean preyable(LivingEntity body) {
        return body != this
            && body.isAlive() && !body.isRemoved()
            && !(body instanceof dev.obriro.colony.CoreLinked)
            && !(body instanceof net.minecraft.world.entity.decoration.ArmorStand)
            && body.isAttackable() && !body.isInvulnerable()
            && !(body instanceof Player player && (player.isCreative() || player.isSpectator()))
            && !ColonyCarry.isTied(body)
            && !ColonyCarry.captured(body)
            && !ColonyThralls.is(body)
            && !body.getType().is(Tags.EntityTypes.BOSSES);
    }
    /** True when {@code body}'s view vector points at the guardian within {@link #ambushFacingDegrees}. */
    public boolean facing(LivingEntity body) {
        Vec3 look = body.getViewVector(1.0F);
        Vec3 to = position().add(0.0, getBbHeight() * 0.5, 0.0).subtract(body.getEyePosition());
        double len = to.length();
        // An eye almost at the guardian's centre counts as facing, which avoids normalising a
        // near-zero vector.
        if (len < 1.0E-3) return true;
        // The dot product of unit vectors is the cosine of the angle between them. A 60° limit
        // needs a dot of at least 0.5.
        return look.dot(to.scale(1.0 / len)) >= Math.cos(Math.toRadians(ambushFacingDegrees()));
    }

    /** True when {@code body}'s hitbox is within {@link #ambushClose} of the guardian's hitbox. */
    public boolean tooClose(LivingEntity body) {
        double c = ambushClose();
        // A closeness of zero or less turns this rule off.
        return c > 0.0 && gap(getBoundingBox(), body.getBoundingBox()) <= c;
    }

    /** The shortest distance between two boxes, zero when they overlap. */
    private static double gap(AABB a, AABB b) {
        // Each axis gap is zero where the boxes overlap on that axis. On x, [0, 1] and [3, 4] give
        // 2.
        double dx = Math.max(0.0, Math.max(a.minX - b.maxX, b.minX - a.maxX));
        double dy = Math.max(0.0, Math.max(a.minY - b.maxY, b.minY - a.maxY));
        double dz = Math.max(0.0, Math.max(a.minZ - b.maxZ, b.minZ - a.maxZ));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** True when {@code body} stands in one of this guardian's large webs. */
    public boolean onLargeWeb(ServerLevel level, LivingEntity body) {
        BlockPos at = body.blockPosition();
        // A cell counts only while it is both owned and still a large web block.
        if (largeWebSet.contains(at.asLong()) && LargeSapWebBlock.is(level.getBlockState(at))) return true;
        // With the orb, any large web cell the body's box overlaps counts.
        if (!orb()) return false;
        AABB box = body.getBoundingBox();
        // Subtracting 1e-7 keeps a box edge that lies exactly on a block boundary from reaching
        // into the next cell. A maxX of 2.0 gives floor(1.9999999) = 1.
        for (BlockPos cell : BlockPos.betweenClosed(net.minecraft.util.Mth.floor(box.minX), net.minecraft.util.Mth.floor(box.minY), net.minecraft.util.Mth.floor(box.minZ), net.minecraft.util.Mth.floor(box.maxX - 1.0E-7), net.minecraft.util.Mth.floor(box.maxY - 1.0E-7), net.minecraft.util.Mth.floor(box.maxZ - 1.0E-7)))
            if (largeWebSet.contains(cell.asLong()) && LargeSapWebBlock.is(level.getBlockState(cell))) return true;
        return false;
    }

    /** Why the guardian ambushes {@code body}, or null: it stands on a large web, or, within {@link GuardianHeartwood} reach, it came {@link #tooClose} or within {@link #ambushRadius} of the web without {@link #facing} it. */
    @Nullable
    public String ambushReason(ServerLevel level, LivingEntity body) {
        if (onLargeWeb(level, body)) return "stepped onto its large web";
        if (!GuardianHeartwood.inReach(this, body)) return null;
        if (tooClose(body)) return "came within " + blocks(ambushClose()) + " of it";
        Vec3 web = homeSpot();
        double r = ambushRadius();
        // The body must also be within 3 blocks of the web's height.
        if (flatDistanceSqr(body.position(), web) > r * r || Math.abs(body.getY() - web.y) > AMBUSH_HEIGHT) return null;
        if (facing(body)) return null;
        return "came within " + blocks(r) + " of its web, not facing it";
    }

    /** Formats a distance for the record: whole numbers without the trailing ".0". */
    private static String blocks(double n) {
        // 4.0 prints as "4 blocks" and 2.5 as "2.5 blocks".
        return (n == Math.rint(n) ? String.valueOf((long) n) : String.valueOf(n)) + " blocks";
    }

    /** The nearest prey around its web that has an {@link #ambushReason} and is on a large web or in line of sight, or null. */
    @Nullable
    LivingEntity ambushTarget(ServerLevel level) {
        Vec3 web = homeSpot();
        // The search box is sized so bodies that trip either the radius rule or the closeness rule
        // fall inside it, with a block of margin.
        double reach = Math.max(ambushRadius(), ambushClose() + getBbWidth() + 1.2) + 1.0;
        java.util.List<LivingEntity> near = level.getEntitiesOfClass(LivingEntity.class, new AABB(web.x - reach, web.y - AMBUSH_HEIGHT, web.z - reach, web.x + reach, web.y + AMBUSH_HEIGHT + 1.0, web.z + reach),
            cand -> preyable(cand) && !PINNED.containsKey(cand));
        // Sorting by distance to the guardian makes the nearest qualifying body the target.
        near.sort(java.util.Comparator.comparingDouble(this::distanceToSqr));
        for (LivingEntity body : near) {
            if (ambushReason(level, body) == null) continue;
            if (onLargeWeb(level, body) || hasLineOfSight(body)) return body;
        }
        return null;
    }

    /** Every 5 ticks while not cocooning, pounces on an ambush target if there is one; returns true when it did. */
    private boolean ambushStep(ServerLevel level) {
        if (cocooning()) return false;
        // Scanning only on every fifth tick limits entity queries.
        if ((stateTicks % AMBUSH_LOOK_TICKS) != 0) return false;
        LivingEntity body = ambushTarget(level);
        if (body == null) return false;
        String why = ambushReason(level, body);
        pounce(body, why == null ? "came near" : why);
        return true;
    }

    /** Hidden at home, ready to ambush. */
    public boolean lyingInWait() {
        // Hidden at home with a web free of a pinned body.
        return state() == State.HOME && entityData.get(DATA_HIDDEN) && ambushes() && !cocooning();
    }

    /**
     * A large web has been touched: its guardian shows it, and pounces if it
     * lies in wait for prey not already pinned.
     */
    public static void largeWebTouched(ServerLevel level, BlockPos pos, LivingEntity body) {
        long key = pos.asLong();
        for (CoreGuardianEntity guardian : LOADED) {
            // LOADED spans all levels, so a guardian in another level with the same packed
            // position is skipped.
            if (guardian.level() != level || !guardian.isAlive() || guardian.isRemoved()
                    || !guardian.largeWebSet.contains(key)) continue;
            guardian.webTouchedShow(level);
            if (guardian.lyingInWait() && !guardian.heldForShowcase
                    && guardian.preyable(body) && !PINNED.containsKey(body)) {
                guardian.pounce(body, "stepped onto its large web");
            }
            // Only the first guardian whose web holds the block reacts, even when it does not
            // pounce.
            return;
        }
    }

    private void pounce(LivingEntity body, String why) {
        prey = body;
        leapFrom = position();
        setHidden(false);
        stop();
        resetProgress();
        noPhysics = true;
        setNoGravity(true);
        setState(State.POUNCE);
        leaps++;
        playSound(SoundEvents.SPIDER_AMBIENT, 2, 0.4f);
        UnitMind.think(this, body.getName().getString() + " " + why + ": it leaps", body.blockPosition());
    }

    /** POUNCE: an arced leap at the prey. */
    private void pounceStep(ServerLevel level) {
        LivingEntity body = prey;
        if (body == null || !body.isAlive() || body.level() != level
                || !preyable(body) || leapFrom == null) {
            UnitMind.think(this, "Its leap's mark "
                    + (body == null || body.level() != level ? "is gone"
                    : !body.isAlive() ? "died"
                    : !preyable(body) ? "is no longer prey" : "is lost") + ": home", home);
            endLeap();
            setState(State.HOME);
            return;
        }
        // Ten ticks of flight, with noPhysics so terrain does not stop it.
        double t = Math.min(1.0, stateTicks / (double) LEAP_TICKS);
        Vec3 to = body.position();
        // Land just short of the prey, arcing up by leapHeight() at the middle.
        Vec3 dir = to.subtract(leapFrom);
        double flatLength = Math.sqrt(dir.x * dir.x + dir.z * dir.z);
        // Gap kept between the two bodies when it lands: half of each width plus 0.2. For example,
        // widths 1.0 and 0.6 give 0.5 + 0.3 + 0.2 = 1.0.
        double stopShort = getBbWidth() * 0.5 + body.getBbWidth() * 0.5 + 0.2;
        // When the prey is already within that gap, the end point is the start, so the leap only
        // rises and falls in place.
        Vec3 end = flatLength > stopShort
                ? to.subtract(dir.x / flatLength * stopShort, 0, dir.z / flatLength * stopShort)
                : leapFrom;
        // Rises by 4·t·(1 − t) times leapHeight(): zero at take-off and landing, the full height
        // at t = 0.5 (4 × 0.5 × 0.5 = 1), and three quarters of it at t = 0.25.
        Vec3 at = leapFrom.lerp(end, t).add(0, leapHeight() * 4 * t * (1 - t), 0);
        setPos(at);
        setDeltaMovement(Vec3.ZERO);
        // Converts radians to degrees and subtracts 90 to match the entity yaw convention. The
        // guard skips the turn when the prey is straight above or below, where the angle has no
        // meaning.
        if (flatLength > 0.001) face((float) (Mth.atan2(dir.z, dir.x) * 57.295776F) - 90);
        if (t < 1.0) return;
        endLeap();
        if (distanceTo(body) <= catchReach() + body.getBbWidth()) {
            if (GuardianHeartwood.is(this)) GuardianHeartwood.bite(this, body);
            grab(body);
        } else {
            // Missed: back home.
            UnitMind.think(this, body.getName().getString() + " got away: home", body.blockPosition());
            resetProgress();
            setState(State.HOME);
        }
    }

    private void endLeap() {
        noPhysics = false;
        setNoGravity(false);
        leapFrom = null;
        prey = null;
        // Step it out of any block the leap ended in.
        unstick();
    }

    private void unstick() {
        // Lifts it at most three whole blocks, one at a time, until its box collides with nothing.
        for (int up = 0; up < 3 && !level().noCollision(this, getBoundingBox()); up++) {
            setPos(getX(), Math.floor(getY()) + 1, getZ());
        }
    }

    /** Seize a body and drag it to the large web. */
    private void grab(LivingEntity body) {
        held = body;
        heldId = body.getUUID();
        dragDamage = 0;
        prey = null;
        entityData.set(DATA_HELD, body.getId());
        resetProgress();
        setState(State.DRAG);
        UnitMind.think(this, "Seized " + body.getName().getString() + ": dragging it to its large web", home);
    }

    private void dragStep(ServerLevel level) {
        LivingEntity body = held;
        // Finds the catch again by its id after the reference is lost.
        if (body == null && heldId != null && level.getEntity(heldId) instanceof LivingEntity found) {
            body = found;
            held = found;
        }
        if (body == null || !body.isAlive() || body.isRemoved() || body.level() != level
                || !preyable(body) || home == null) {
            UnitMind.think(this, "Let go of " + (body == null ? "its catch" : body.getName().getString()) + " on the way home: "
                    + (body == null || body.isRemoved() || body.level() != level
                    ? "gone" : !body.isAlive() ? "dead" : !preyable(body) ? "no longer prey" : "it has no home"), home);
            releaseHeld();
            resetProgress();
            setState(State.HOME);
            return;
        }
        // Walk to the pin spot with the catch held in front.
        double left = goTo(pinSpot(), DRAG_SPEED);
        putInFront(body);
        // Keeps walking until within 1.6 blocks of the pin spot.
        if (left > PIN_REACH) return;
        releaseHeld();
        // Only one body is cocooned at a time; with one already pinned, it fights the catch.
        if (cocooning()) {
            fight(body, "Its web is taken (a body pinned on it already): fighting " + body.getName().getString());
        } else {
            pin(level, body);
            unstick();
            resetProgress();
            setState(State.HOME);
        }
    }

    /** Hold the catch just in front of it. */
    private void putInFront(LivingEntity body) {
        // Forward from the yaw is (−sin, cos). The catch sits half of each width plus 0.25 ahead
        // and 0.25 up.
        double yaw = Math.toRadians(getYRot());
        double out = getBbWidth() * 0.5 + body.getBbWidth() * 0.5 + 0.25;
        put(body, new Vec3(getX() - Math.sin(yaw) * out,
                getY() + 0.25, getZ() + Math.cos(yaw) * out), 0.4);
    }

    /**
     * Move a body to a spot and stop it. A player is teleported only when
     * further than {@code slack} from the spot.
     */
    private static void put(LivingEntity body, Vec3 spot, double slack) {
        // Being carried builds up no fall damage.
        body.fallDistance = 0;
        if (body instanceof ServerPlayer player) {
            // A player's position is driven by its client, so it is moved through the connection.
            // This happens only past slack, compared squared, so it is not teleported every tick
            // for tiny drifts.
            if (player.position().distanceToSqr(spot) > slack * slack) {
                player.connection.teleport(spot.x, spot.y, spot.z,
                        player.getYRot(), player.getXRot());
            }
            player.setDeltaMovement(Vec3.ZERO);
            return;
        }
        body.setPos(spot.x, spot.y, spot.z);
        body.setDeltaMovement(Vec3.ZERO);
        // Stops the mob's path so it does not walk away from the spot.
        if (body instanceof Mob mob) mob.getNavigation().stop();
    }

    private void releaseHeld() {
        held = null;
        heldId = null;
        dragDamage = 0;
        entityData.set(DATA_HELD, -1);
    }

    /** Hit too hard while dragging: drop the catch, shriek and fight it. */
    private void letGo() {
        LivingEntity body = held;
        float dealt = dragDamage;
        // releaseHeld() clears held and dragDamage, so both are read before it.
        releaseHeld();
        shrieks++;
        playSound(SoundEvents.SCULK_SHRIEKER_SHRIEK, 2f, 1.4f);
        if (body != null && preyable(body)) {
            UnitMind.think(this, "Hit for " + Math.round(dealt) + " while dragging: let go of "
                    + body.getName().getString() + ", shrieked, attacking", body.blockPosition());
            // Remembered so a Heartwood can tell, in seizesAfterBite, whether this foe was the
            // catch it dropped.
            letGoOf = body.getUUID();
            fight(body, null);
        } else {
            resetProgress();
            setState(State.HOME);
        }
    }

    /** How long a pinned body hangs before the cocoon kills it. */
    public int cocoonTicks() {
        // A value of zero or more overrides the configured time.
        return cocoonForTests >= 0 ? cocoonForTests
                : ColonyConfig.ticks(ColonyConfig.GUARDIAN_COCOON_SECONDS);
    }

    /** Pin a body on its large web to cocoon it. */
    private void pin(ServerLevel level, LivingEntity body) {
        pinned = body;
        pinnedId = body.getUUID();
        pinTicks = 0;
        pinLost = 0;
        PINNED.put(body, this);
        entityData.set(DATA_PINNED, body.getId());
        entityData.set(DATA_PIN_AT, level.getGameTime());
        put(body, pinSpot(), 0.1);
        playSound(SoundEvents.SLIME_SQUISH, 1.5f, 0.5f);
        UnitMind.think(this, "Pinned " + body.getName().getString() + " on its large web: cocooning it", BlockPos.containing(pinSpot()));
    }

    private void pinStep(ServerLevel level) {
        LivingEntity body = pinned;
        if (body == null) {
            // Find the body again by its id; give up after 40 ticks without it.
            if (pinnedId == null || !(level.getEntity(pinnedId) instanceof LivingEntity found)) {
                if (++pinLost > PIN_LOST_TICKS) unpin();
                return;
            }
            pinned = found;
            body = found;
            // Registers the found body again, since the new reference is a different key in
            // PINNED.
            PINNED.put(found, this);
            entityData.set(DATA_PINNED, found.getId());
        }
        if (!body.isAlive() || body.isRemoved() || body.level() != level
                || body instanceof Player player && (player.isCreative() || player.isSpectator())) {
            unpin();
            return;
        }
        put(body, pinSpot(), 0.1);
        // With cocoonTicks() at 200, the first lethal blow comes on the 200th tick the body hangs.
        if (++pinTicks < cocoonTicks()) return;
        // Float.MAX_VALUE is given as the amount so any body that can be killed dies in one hit.
        // It is dealt every tick from cocoonTicks() on until the body dies.
        body.hurt(new DamageSource(level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(COCOONED), this), Float.MAX_VALUE);
        // A body that survives the blow is let go 20 ticks past the cocoon time, so it is never
        // held forever.
        if (!body.isAlive() || pinTicks > cocoonTicks() + 20) unpin();
    }

    private void unpin() {
        // Removed from PINNED before the reference is cleared; otherwise the map keeps the body.
        if (pinned != null) PINNED.remove(pinned);
        pinned = null;
        pinnedId = null;
        pinTicks = 0;
        pinLost = 0;
        entityData.set(DATA_PINNED, -1);
    }

    @Nullable
    public static CoreGuardianEntity pinnedBy(LivingEntity body) { return PINNED.get(body); }

    /**
     * A pinned body uses the item in its hand: with a guardian that does not
     * ambush it drops at the pin spot, otherwise it sticks to the guardian.
     * Returns whether the body is pinned.
     */
    public static boolean stickToWeb(LivingEntity body, InteractionHand hand) {
        CoreGuardianEntity guardian = PINNED.get(body);
        if (guardian == null) return false;
        ItemStack stack = body.getItemInHand(hand);
        // The item sticks to the guardian when the guardian ambushes or the level is not a server
        // level. An empty hand changes nothing, yet still counts as pinned.
        if (stack.isEmpty() || guardian.ambushes() || !(body.level() instanceof ServerLevel level)) {
            if (!stack.isEmpty()) {
                // At most 64 items are kept; only the first eight are ever shown.
                if (guardian.stuck.size() < STUCK_MAX) guardian.stuck.add(stack.copy());
                body.setItemInHand(hand, ItemStack.EMPTY);
                guardian.syncStuck();
            }
            return true;
        }
        Vec3 at = guardian.pinSpot();
        ItemEntity item = new ItemEntity(level, at.x, at.y + 0.2, at.z, stack.copy());
        // The dropped item gets the default pickup delay before anything can pick it up.
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
        body.setItemInHand(hand, ItemStack.EMPTY);
        return true;
    }

    /**
     * Mirror the stuck list into the fixed synced slots. A slot is written
     * only when its item actually differs.
     */
    private void syncStuck() {
        for (int i = 0; i < STUCK_SHOWN; i++) {
            ItemStack want = i < stuck.size() ? stuck.get(i) : ItemStack.EMPTY;
            ItemStack now = entityData.get(DATA_STUCK[i]);
            // Writes only changed slots, so unchanged items are not sent again. It writes a copy
            // so that later edits to stuck do not alter the synced value.
            if (!ItemStack.matches(want, now)) {
                entityData.set(DATA_STUCK[i], want.copy());
            }
        }
    }

    /** The synced stuck items the body shows. */
    public List<ItemStack> stuckShown() {
        List<ItemStack> shown = new ArrayList<>();
        for (EntityDataAccessor<ItemStack> slot : DATA_STUCK) {
            ItemStack stack = entityData.get(slot);
            if (!stack.isEmpty()) shown.add(stack);
        }
        return shown;
    }

    /** The large web it defends, if any. */
    public Optional<BlockPos> webHub() {
        return entityData.get(DATA_WEB_HUB);
    }

    /** Showcase-only hook: stick an item on the body. */
    public void stickForShowcase(ItemStack stack) {
        if (stuck.size() < STUCK_MAX) stuck.add(stack.copy());
        syncStuck();
    }

    private void fight(LivingEntity body, @Nullable String why) {
        if (why != null) UnitMind.think(this, why, body.blockPosition());
        target = body;
        targetId = body.getUUID();
        fightIdle = 0;
        setHidden(false);
        resetProgress();
        setState(State.FIGHT);
    }

    private void fightStep(ServerLevel level) {
        LivingEntity body = target;
        if (body == null && targetId != null && level.getEntity(targetId) instanceof LivingEntity found) {
            body = found;
            target = found;
        }
        Vec3 web = homeSpot();
        // Gives up when the foe is gone, dead or no longer prey, after 600 ticks without a bite
        // (30 s at 20 ticks a second), or when the foe is past fightRange() from home in flat
        // distance, compared squared.
        if (body == null || !body.isAlive() || body.isRemoved() || body.level() != level
                || !preyable(body) || ++fightIdle > FIGHT_IDLE_TICKS
                || flatDistanceSqr(body.position(), web) > (double) fightRange() * fightRange()) {
            String foe = body == null ? "its foe" : body.getName().getString();
            // The reasons are checked in the same order as the conditions above, so the message
            // names the first one that held.
            UnitMind.think(this, body == null || body.isRemoved() || body.level() != level
                    ? "Lost " + foe + ": home"
                    : !body.isAlive() ? "Killed " + foe + ": home"
                    : !preyable(body) ? foe + " is no longer prey: home"
                    : fightIdle > FIGHT_IDLE_TICKS ? "No bite on " + foe + " for 30 s: gave up, home"
                    : foe + " got " + fightRange() + " blocks from its web: gave up, home", home);
            target = null;
            targetId = null;
            letGoOf = null;
            resetProgress();
            setState(State.HOME);
            return;
        }
        // Closes in at speed 1.3 until within 1.0 of the foe.
        if (!close(body, 1.0)) {
            walkTo(body.position(), 1.3);
            return;
        }
        stop();
        // Face the foe before the bite.
        face((float) (Mth.atan2(body.getZ() - getZ(), body.getX() - getX()) * 57.295776F) - 90);
        if (biteCooldown == 0) {
            // A bite at most every 20 ticks; only a bite resets fightIdle.
            biteCooldown = BITE_TICKS;
            fightIdle = 0;
            swing(InteractionHand.MAIN_HAND);
            boolean stunned = bite(body);
            playSound(SoundEvents.SPIDER_HURT, 1f, 0.5f);
            // A Heartwood may seize a foe its bite stunned.
            if (GuardianHeartwood.seizesAfterBite(this, body, stunned, letGoOf)) {
                target = null;
                targetId = null;
                UnitMind.think(this, "Stunned " + body.getName().getString()
                        + " with its bite: seizing it", body.blockPosition());
                grab(body);
            }
        }
    }

    /**
     * One bite. Returns whether it stunned, which only a Heartwood's bite can;
     * the plain bite doses acidic sap when it lands.
     */
    private boolean bite(LivingEntity body) {
        // The first matching variant decides the bite; only the plain bite doses acidic sap, and
        // only when the hit lands.
        if (GuardianBrute.is(this)) {
            GuardianBrute.bite(this, body);
        } else if (GuardianWarden.is(this)) {
            body.hurt(damageSources().mobAttack(this), (float) biteDamage());
        } else if (GuardianHeartwood.is(this)) {
            return GuardianHeartwood.bite(this, body);
        } else if (body.hurt(damageSources().mobAttack(this), (float) biteDamage())) {
            AcidicSap.dose(body);
        }
        return false;
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // It never suffocates in walls.
        return source.is(DamageTypes.IN_WALL) || super.isInvulnerableTo(source);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // The client and a showcase body never take damage here.
        if (level().isClientSide || heldForShowcase) return false;
        State was = state();
        // Downed: only damage that bypasses invulnerability gets through, and
        // it kills for good.
        if (was == State.DOWNED) {
            if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) dieForGood(source);
            return false;
        }
        // Whether it was hidden when hit decides how it answers at home.
        boolean hiding = entityData.get(DATA_HIDDEN);
        // Health before the hit; dealt is the drop, clamped at zero, not the raw amount.
        float before = getHealth();
        if (!super.hurt(source, amount)) return false;
        // A hit that killed or downed it gets no answer.
        if (!isAlive() || state() == State.DOWNED) return true;
        float dealt = Math.max(0, before - getHealth());
        Entity by = source.getEntity();
        // Only a preyable living striker is answered; other damage changes nothing.
        LivingEntity attacker = by instanceof LivingEntity living && preyable(living) ? living : null;
        switch (was) {
            case FORAGE, SPIN, HUNT, DIG -> {
                // Busy: drop the job and fight the striker.
                if (attacker != null) {
                    meal = null;
                    spinAt = null;
                    spinSlot = -1;
                    quarry = null;
                    quarryWeb = null;
                    dig = null;
                    pitDig = null;
                    fight(attacker, attacker.getName().getString() + " hit it: dropped what it was doing to fight back");
                }
            }
            case HOME -> {
                // At home: pounce from hiding or fight back.
                if (attacker == null) break;
                struck(attacker, hiding);
            }
            case DRAG -> {
                // Damage from a source with an entity adds up; past the
                // threshold it lets go and shrieks.
                if (by != null) {
                    // For example, with letGoDamage() at 10, hits of 4, 4 and 3 make it let go on
                    // the third.
                    dragDamage += dealt;
                    if (dragDamage >= letGoDamage()) letGo();
                }
            }
            default -> {}
        }
        return true;
    }

    private void struck(LivingEntity attacker, boolean hiding) {
        // Hidden, ambushing and with the striker in reach and sight, it
        // pounces; otherwise it fights back.
        if (hiding && ambushes() && !cocooning()
                && distanceTo(attacker) <= leapReach()
                && hasLineOfSight(attacker)
                && GuardianHeartwood.inReach(this, attacker)) {
            pounce(attacker, "hit it");
        } else {
            fight(attacker, attacker.getName().getString() + " hit it at home: fighting back");
        }
    }

    @Override
    public void die(DamageSource source) {
        // On the client, or once dying for good, the vanilla death runs.
        if (level().isClientSide || forGood || !(level() instanceof ServerLevel level)) {
            super.die(source);
            return;
        }
        // One that can fall goes down instead of dying; otherwise it dies for good.
        if (canFall()) {
            goDown(level, source);
            return;
        }
        // Set before clean-up and the vanilla death, so a second lethal path does not down it
        // again.
        forGood = true;
        cleanUpForGood(level);
        super.die(source);
    }

    /**
     * Whether a lethal blow downs it rather than killing it: only with a
     * guardian level above zero, and not while feeding, in a chrysalis,
     * downed or reviving.
     */
    private boolean canFall() {
        // With guardian level zero, every lethal blow kills it for good. The switch covers every
        // state, so a new state must be added here.
        return guardianLevel() > 0 && switch (state()) {
            case HOME, POUNCE, DRAG, FIGHT, FORAGE, SPIN, HUNT, DIG -> true;
            case FEEDING, CHRYSALIS, DOWNED, REVIVING -> false;
        };
    }

    private void goDown(ServerLevel level, DamageSource source) {
        // Health 1 keeps it alive while downed. Only dieForGood takes it to 0.
        setHealth(1.0F);
        // The leap, held body and pin are ended before anything else, so nothing stays attached to
        // a body lying on its back.
        if (leapFrom != null) endLeap();
        releaseHeld();
        unpin();
        target = null;
        targetId = null;
        prey = null;
        meal = null;
        spinAt = null;
        spinSlot = -1;
        quarry = null;
        quarryWeb = null;
        dig = null;
        pitDig = null;
        stop();
        resetProgress();
        setHidden(false);
        // Tending, payment and healing counters start fresh each time it goes down, before
        // setState zeroes stateTicks and starts the window.
        tendTicks = 0;
        paidAt = -1;
        healLeft = 0;
        setState(State.DOWNED);
        playSound(SoundEvents.SPIDER_DEATH, 2.0F, 0.5F);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, level.getBlockState(blockPosition().below())),
                getX(), getY() + 0.2, getZ(), 50, 1.0, 0.2, 1.0, 0.1);
        UnitMind.think(this, "Fallen (" + source.getMsgId() + "): on its back; "
                + gardenersNeeded() + " Gardeners have " + reviveWindowTicks() / 20 + " s to begin reviving it", null);
    }

    /** Down window: how long Gardeners have to begin reviving it. */
    public int reviveWindowTicks() {
        return windowForTests >= 0 ? windowForTests : ColonyConfig.ticks(ColonyConfig.GUARDIAN_REVIVE_SECONDS);
    }

    /** How long Gardeners must tend it. */
    public int reviveTendTicks() {
        return tendForTests >= 0 ? tendForTests : ColonyConfig.ticks(ColonyConfig.GUARDIAN_REVIVE_TEND_SECONDS);
    }

    /** How long it stays back in its chrysalis after tending. */
    public int reviveChrysalisTicks() {
        return reviveChrysalisForTests >= 0 ? reviveChrysalisForTests : ColonyConfig.ticks(ColonyConfig.GUARDIAN_REVIVE_CHRYSALIS_SECONDS);
    }

    public int reviveHealTicks() {
        return healForTests >= 0 ? healForTests : ColonyConfig.ticks(ColonyConfig.GUARDIAN_REVIVE_HEAL_SECONDS);
    }

    /** Gardeners required: at least one, even when reviveGardeners is set to 0. */
    public static int gardenersNeeded() {
        return Math.max(1, reviveGardeners());
    }

    /** Downed: once {@code gardenersNeeded()} Gardeners stand beside it within the
     *  window, the Core pays and tending begins; after {@code reviveTendTicks()} of
     *  tending it goes back into its chrysalis. Otherwise it is gone for good. */
    private void downedStep(ServerLevel level, @Nullable CoreBlockEntity core) {
        stop();
        // Keeps falling but never rises or drifts sideways while downed.
        setDeltaMovement(0, Math.min(0, getDeltaMovement().y), 0);
        // All downed logic runs once a second. Each check adds 20 tending ticks, so
        // reviveTendTicks() effectively rounds up to whole seconds.
        if (stateTicks % 20 != 0) return; // checked once a second
        boolean paid = paidAt >= 0;
        if (core != null) {
            callGardeners(level, core);
            // Counts any living worker of this Core nearby, drafted or not.
            if (gardenersBeside(level, core) >= gardenersNeeded()) {
                if (paid) {
                    // The second that pays does not add tending, because this branch is skipped
                    // until the next check. With reviveTendTicks() of 0, the revival happens on
                    // the paying second.
                    tendTicks += 20;
                } else if (stateTicks <= reviveWindowTicks()) {
                    if (core.spendBiomass(reviveBiomassTenths())) {
                        paid = true;
                        paidAt = stateTicks;
                        UnitMind.think(this, "Its Gardeners are here: the Core paid "
                                + reviveBiomassTenths() / 10L + " biomass, the tending begins", null);
                    }
                }
                if (paid && tendTicks >= reviveTendTicks()) {
                    releaseTenders();
                    setState(State.REVIVING);
                    playSound(SoundEvents.SLIME_BLOCK_PLACE, 1.5F, 0.4F);
                    UnitMind.think(this, "Tended " + tendTicks / 20 + " s: back in its chrysalis for "
                            + reviveChrysalisTicks() / 20 + " s", null);
                    return;
                }
            }
        }
        // Once paid, the window counts again from the payment.
        if (paid ? stateTicks - paidAt >= reviveWindowTicks() : stateTicks >= reviveWindowTicks()) {
            UnitMind.think(this, paid ? "Its tending never finished: gone for good"
                    : "Not revived in time: gone for good", null);
            dieForGood(damageSources().generic());
        }
    }

    /** Living Gardeners of this Core standing close around it. */
    private int gardenersBeside(ServerLevel level, CoreBlockEntity core) {
        // The box reaches 3.5 blocks sideways and 2 up and down from its bounding box, wider than
        // the 10.0 squared distance at which a worker starts tending.
        return level.getEntitiesOfClass(CoreWorkerEntity.class,
                getBoundingBox().inflate(TEND_REACH, 2.0, TEND_REACH),
                worker -> worker.isAlive() && core.ownsUnit(worker)).size();
    }

    /** Drops tenders that are gone, then calls the nearest free workers of this Core until enough are on the way. */
    private void callGardeners(ServerLevel level, CoreBlockEntity core) {
        // Drops only this guardian's drafts whose worker is dead or not found in this level.
        // Drafts to other guardians are left alone.
        TENDERS.entrySet().removeIf(entry -> entry.getValue() == this
                && !(level.getEntity(entry.getKey()) instanceof CoreWorkerEntity worker && worker.isAlive()));
        int want = gardenersNeeded();
        int have = 0;
        for (CoreGuardianEntity other : TENDERS.values()) {
            if (other == this) have++;
        }
        if (have >= want) return;
        double range = reviveCallRange();
        List<CoreWorkerEntity> near = level.getEntitiesOfClass(CoreWorkerEntity.class,
                getBoundingBox().inflate(range, range * 0.5, range),
                worker -> worker.isAlive() && core.ownsUnit(worker) && !TENDERS.containsKey(worker.getUUID()));
        // The nearest workers are drafted first.
        near.sort(Comparator.comparingDouble(this::distanceToSqr));
        for (CoreWorkerEntity worker : near) {
            if (have >= want) break;
            TENDERS.put(worker.getUUID(), this);
            have++;
        }
    }

    private void releaseTenders() {
        // Removing by value drops every draft to this guardian and leaves other guardians' drafts.
        TENDERS.values().removeIf(guardian -> guardian == this);
    }

    /** Called from the worker's own tick: true while it is drafted to a downed
     *  guardian, walking there or tending it. A draft whose guardian is no longer
     *  downed here is dropped. */
    public static boolean tend(Mob worker, CoreBlockEntity core) {
        CoreGuardianEntity guardian = TENDERS.get(worker.getUUID());
        if (guardian == null) return false; // not drafted
        // A stale draft, for a guardian dead, removed, in another level or no longer downed, is
        // dropped so the worker goes back to its own work.
        if (!guardian.isAlive() || guardian.isRemoved()
                || guardian.level() != worker.level()
                || guardian.state() != State.DOWNED) {
            TENDERS.remove(worker.getUUID());
            return false;
        }
        // A squared distance of 10.0 is about 3.16 blocks.
        if (worker.distanceToSqr(guardian) <= 10.0) {
            worker.getNavigation().stop();
            worker.getLookControl().setLookAt(guardian);
            // Adding the entity id staggers the swings, so tending workers don't all swing on the
            // same tick.
            if ((worker.tickCount + worker.getId()) % 15 == 0) worker.swing(InteractionHand.MAIN_HAND);
            UnitMind.think(worker, "Tending the fallen Guardian", guardian.blockPosition());
            return true;
        }
        CoreMovement.moveToWorkPosition(worker, guardian.blockPosition()); // Rush to the fallen guardian
        UnitMind.think(worker, "Rushing to the fallen Guardian", guardian.blockPosition());
        return true;
    }

    private void revivingStep() {
        stop();
        // Waits out the chrysalis time counted from setState(REVIVING).
        if (stateTicks < reviveChrysalisTicks()) return;
        setHealth(getMaxHealth() * 0.5F);
        int ticks = reviveHealTicks();
        healLeft = ticks;
        // The second half of max health is spread evenly. For example, max 40 over 200 ticks heals
        // 0.2 a tick. With no heal time it goes straight to full health, avoiding a division by
        // zero.
        healPerTick = ticks <= 0 ? 0 : getMaxHealth() * 0.5F / ticks;
        if (ticks <= 0) setHealth(getMaxHealth());
        resetProgress();
        setState(State.HOME);
        playSound(SoundEvents.SPIDER_AMBIENT, 1.5F, 0.5F);
        UnitMind.think(this, "Revived at half health, healing", null);
    }

    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        // No vanilla death loot: dieForGood drops what it carried.
    }

    /** Death for good: settles what it carried and spun, then dies. */
    private void dieForGood(DamageSource source) {
        // Guards against a second call, so stuck items are dropped and webs handed over only once.
        if (forGood) return;
        forGood = true;
        if (level() instanceof ServerLevel level) {
            // Cleanup runs before die(), while the guardian is still alive in the level.
            cleanUpForGood(level);
        }
        setHealth(0);
        die(source);
    }

    /** Drops what it carried, releases what it held and its tenders, and takes down or hands over its silk. */
    private void cleanUpForGood(ServerLevel level) {
        releaseHeld();
        unpin();
        releaseTenders();
        // Stuck items drop at its pin spot when it has a home, otherwise where it stands.
        dropStuck(level, home != null ? pinSpot() : position(), "Gone for good");
        clearLargeWeb(level);
        takeDownLid(level);
        leaveWebs(level);
    }

    /** Hands its spun webs to its Core as orphans. */
    private void leaveWebs(ServerLevel level) {
        if (webs.isEmpty()) return;
        // The copy is what the Core receives, so clearing the set afterwards does not empty the
        // list handed over.
        List<Long> left = new ArrayList<>(webs); // copy before clearing
        webs.clear();
        obriRo$getCore(level).ifPresent(core -> core.phase8Creatures().orphanWebs(core, left));
    }

    private void setState(State state) {
        // Descending only survives a switch into HOME.
        if (state != State.HOME) descending = false;
        entityData.set(DATA_STATE, (byte) state.ordinal());
        // The game time at the switch is synced, so clients can time the state themselves.
        entityData.set(DATA_STATE_AT, level().getGameTime());
        // stateTicks counts from every switch, including a switch into the same state.
        stateTicks = 0;
        // Downed, reviving and chrysalis states start with no motion.
        boolean still = state == State.DOWNED || state == State.REVIVING || state == State.CHRYSALIS;
        if (still) setDeltaMovement(Vec3.ZERO);
    }

    private void setHidden(boolean hidden) {
        // Only writes the synced flag when it changes.
        if (entityData.get(DATA_HIDDEN) != hidden) entityData.set(DATA_HIDDEN, hidden);
    }

    @Override
    public boolean isInvisible() {
        // Hidden keeps it invisible even when the vanilla invisible flag is off.
        return super.isInvisible() || entityData.get(DATA_HIDDEN);
    }

    public State state() {
        return State.values()[net.minecraft.util.Mth.clamp(entityData.get(DATA_STATE), 0, State.values().length - 1)]; // Clamp synced byte: a bad id never throws
    }

    /** The growth level, synced. */
    public int guardianLevel() {
        return entityData.get(DATA_LEVEL);
    }

    public long stateAt() {
        return entityData.get(DATA_STATE_AT);
    }

    public int heldEntityId() {
        return entityData.get(DATA_HELD);
    }

    public int pinnedEntityId() {
        return entityData.get(DATA_PINNED);
    }

    public long pinnedAt() {
        return entityData.get(DATA_PIN_AT);
    }

    public float poseHold() {
        return entityData.get(DATA_POSE_HOLD);
    }

    public double healthForLevel() {
        // A level of 0 or less is read as level 1.
        return maxHealthFor(Math.max(1, guardianLevel()));
    }

    public int eaten() {
        return eaten;
    }

    public int stateTicks() {
        return stateTicks;
    }

    @Nullable public BlockPos home() {
        return home;
    }

    /** The spun webs, as packed cells. */
    public Set<Long> webs() {
        // A read-only view, so later spins and removals show through it.
        return Collections.unmodifiableSet(webs);
    }

    /** The large web, as packed cells. */
    public List<Long> largeWeb() {
        return Collections.unmodifiableList(largeWeb);
    }

    /** Whether the spun large web is shown. */
    public boolean webShown() {
        return webShown;
    }

    @Nullable public GuardianWeb.Plan webPlan() {
        return web;
    }

    public boolean onOrb() {
        return onOrb;
    }

    public float webFacing() {
        return entityData.get(DATA_WEB_FACING);
    }

    public List<ItemStack> stuckItems() {
        return Collections.unmodifiableList(stuck);
    }

    @Nullable public LivingEntity held() {
        return held;
    }

    @Nullable public LivingEntity pinned() {
        return pinned;
    }

    /** Whom it is fighting. */
    @Nullable public LivingEntity fighting() {
        return target;
    }

    public int catches() {
        return catches;
    }

    public int leaps() {
        return leaps;
    }

    public int shrieks() {
        return shrieks;
    }

    @Nullable public LivingEntity hunting() {
        return quarry;
    }

    @Nullable public BlockPos spinningAt() {
        return spinAt;
    }

    public float dragDamage() {
        return dragDamage;
    }

    /** Whether it is still healing after a revival. */
    public boolean healing() {
        return healLeft > 0;
    }

    /** Whether the Core has paid and the tending has begun. */
    public boolean reviveBegun() {
        return paidAt >= 0;
    }

    public int tendedTicks() {
        return tendTicks;
    }

    /** Whether this worker is currently drafted to this guardian. */
    public boolean tended(Mob worker) {
        // Reference comparison: true only for a draft to this very guardian.
        return TENDERS.get(worker.getUUID()) == this;
    }

    /** The level shows in its name, e.g. "Guardian III". */
    @Override
    protected Component getTypeName() {
        int lvl = guardianLevel();
        // At level 0 the plain vanilla type name is used.
        return lvl > 0
                ? Component.translatable("entity.core_colony.guardian").append(" " + roman(lvl))
                : super.getTypeName();
    }

    // ── Test support: compressed timers, so gates run in seconds ──────────

    public void timesForTests(int feed, int window, int tend, int reviveChrysalis, int heal, int cocoon) {
        feedTicksForTests = feed;
        windowForTests = window;
        tendForTests = tend;
        reviveChrysalisForTests = reviveChrysalis;
        healForTests = heal;
        cocoonForTests = cocoon;
    }

    /** Grow an adult in place at the given home. */
    public void grownForTests(int level, BlockPos homeCell) {
        // The synced level is clamped to 1..4 and stored as a byte.
        entityData.set(DATA_LEVEL, (byte) net.minecraft.util.Mth.clamp(level, 1, 4));
        // The base health is set before setHealth(getMaxHealth()), so it starts at the new
        // maximum.
        ColonyConfig.baseHealth(this, maxHealthFor(level));
        GuardianBrute.applyBody(this);
        setHealth(getMaxHealth());
        home = homeCell.immutable();
        homeHeldForTests = true;
        // The web regen wait starts full, so no new web is spun right away.
        webWait = webRegenTicks();
        moveTo(homeSpot().x, homeSpot().y, homeSpot().z, getYRot(), 0.0F);
        setState(State.HOME);
        if (level() instanceof ServerLevel serverLevel)
            spinLargeWeb(serverLevel, obriRo$getCore(serverLevel).orElse(null));
    }

    /** Test support: allow the next home search. */
    public void homeLookForTests() {
        homeHeldForTests = false;
        nextHomeLook = 0;
    }

    /** Test support: when the spun web shows, in ticks. */
    public void webShownForTests(int ticks) {
        webShownForTests = ticks;
    }

    /** Test support: web regen time, in ticks. */
    public void webRegenForTests(int ticks) {
        webRegenForTests = ticks;
        // Restarts the regen wait with the new time.
        webWait = webRegenTicks();
    }

    /** Test support: spin the next web slot now; true if it took. */
    public boolean spinNextWebForTests(ServerLevel level, CoreBlockEntity core) {
        // Pruning first lets lost webs free their slots before the cap is checked.
        pruneWebs(level, core);
        if (webs.size() >= webCap()) return false;
        int slot = nextWebSlot(level);
        if (slot < 0) return false; // no slot left
        BlockPos cell = webCellNear(level, core, slotSpot(slot, webCap()));
        if (cell == null) {
            // A slot with no usable cell is marked bad, so the next call tries another slot.
            badSlot(level, slot);
            return false;
        }
        spinWeb(level, cell);
        return true;
    }

    /** Test support: spin a web cell directly. */
    public void spinWebForTests(BlockPos cell) {
        if (level() instanceof ServerLevel serverLevel) spinWeb(serverLevel, cell.immutable());
    }

    /** Test support: pin its meal count. */
    public void eatenForTests(int eaten) {
        this.eaten = eaten;
    }

    public int sapSpits() {
        return warden.spits();
    }

    public int sapHeals() {
        return warden.heals();
    }

    /** Test support: begin fighting a body directly. */
    public void fightForTests(LivingEntity body) {
        fight(body, null);
    }

    /** Test support: one bite on a body. */
    public boolean biteForTests(LivingEntity body) {
        return bite(body);
    }

    /** Test support: where the dig stands and why. */
    public String digStatusForTests() {
        if (dig == null || !(level() instanceof ServerLevel lv)) return "not digging";
        BlockPos n = dig.next(lv);
        return "next " + (n == null ? "none" : n.toShortString() + " stand " + dig.standFor(n))
                + ", onWay " + dig.onWay(position()) + ", noGain " + noGain
                + ", onGround " + onGround()
                + ", mouth " + dig.mouth().toShortString() + ", chamber " + dig.chamber().toShortString()
                + ", way " + dig.way();
    }

    @Nullable public BlockPos diggingAt() {
        return dig == null ? null : dig.home();
    }

    @Nullable public BlockPos lairChamber() {
        return lair == null ? null : lair.chamber();
    }

    @Nullable public BlockPos lairMouth() {
        return lair == null ? null : lair.mouth();
    }

    @Nullable Entity mealNow() {
        return meal;
    }

    @Nullable LivingEntity preyNow() {
        return prey;
    }

    int pinTicksNow() {
        return pinTicks;
    }

    boolean descendingNow() {
        return descending;
    }

    boolean quarryFromPitNow() {
        return quarryFromPit;
    }

    /** Its quarry was sighted, not caught in a web or taken from the pit. */
    boolean quarryOnSightNow() {
        return quarry != null && quarryWeb == null && !quarryFromPit;
    }

    @Nullable public BlockPos restTree() {
        return warden.restTree();
    }

    @Nullable public BlockPos lastTree() {
        return warden.lastTree();
    }

    public boolean restReached() {
        return warden.reached();
    }

    public boolean byRestTree() {
        return warden.byRestTree();
    }

    public int rests() {
        return warden.rests();
    }

    public List<BlockPos> pitLid() {
        return pit == null ? List.of() : pit.lid();
    }

    public List<BlockPos> pitCells() {
        return pit == null ? List.of() : pit.cells();
    }

    @Nullable public BlockPos pitDiggingAt() {
        return pitDig == null ? null : pitDig.northWest();
    }

    public int lidsSprung() {
        return lidsSprung;
    }

    public int pitCatches() {
        return pitCatches;
    }

    @Nullable public LivingEntity quarry() {
        return quarry;
    }

    /** Test support: lid respin time, in ticks. */
    public void lidRespinForTests(int ticks) {
        lidRespinForTests = ticks;
    }

    /** Test support: dig its lair at once and move in; true if a lair could be planned. */
    public boolean lairDugForTests() {
        if (!(level() instanceof ServerLevel serverLevel)) return false;
        CoreBlockEntity core = obriRo$getCore(serverLevel).orElse(null);
        GuardianLair.Plan plan = core == null ? null : GuardianLair.planLair(serverLevel, core);
        if (plan == null) return false;
        // Flag 3 updates neighbours and sends the change to clients.
        for (BlockPos c : plan.cells()) serverLevel.setBlock(c, Blocks.AIR.defaultBlockState(), 3);
        moveHome(serverLevel, plan.home());
        lair = plan;
        // Any dig in progress is dropped, since the lair is now done.
        dig = null;
        moveTo(homeSpot().x, homeSpot().y, homeSpot().z, getYRot(), 0);
        resetProgress();
        setState(State.HOME);
        spinLargeWeb(serverLevel, core);
        return true;
    }

    /**
     * Hooks that reach grab and pin directly; pinning happens only on a server level.
     */
    public void grabForTests(LivingEntity victim) {
        grab(victim);
    }

    public void pinForTests(LivingEntity carried) {
        if (level() instanceof ServerLevel sl) pin(sl, carried);
    }

    /** Freezes it in a given state, size and pose for display. */
    public void holdForShowcase(State shownState, int shownLevel, float pose, boolean inside) {
        heldForShowcase = true;
        entityData.set(DATA_LEVEL, (byte) shownLevel);
        entityData.set(DATA_STATE, (byte) shownState.ordinal());
        entityData.set(DATA_POSE_HOLD, pose);
        setHidden(inside);
        setNoGravity(true);
    }

    /** Spins its large web around the given home at once. */
    public void spinForShowcase(BlockPos at) {
        home = at.immutable();
        web = null;
        if (level() instanceof ServerLevel sl) spinLargeWeb(sl, null);
    }

    /** Shows or hides the web at once, for good. */
    public void webShownForShowcase(boolean appearing) {
        if (!(level() instanceof ServerLevel sl)) return;
        // Long.MAX_VALUE is never reached and 0 has always passed, so the state set here holds.
        webShownUntil = appearing ? Long.MAX_VALUE : 0L;
        setWebShown(sl, appearing);
    }

    /** Seats it in its orb web, turned along the web's normal. */
    public boolean seatForShowcase() {
        if (!orb()) return false;
        Vec3 seat = seat();
        float yaw = yawToward(web.nx(), web.nz());
        moveTo(seat.x, seat.y, seat.z, yaw, 0);
        // The previous rotations are set equal to the new ones so the first frame does not turn
        // from the old facing.
        yHeadRotO = yHeadRot = yaw;
        yBodyRotO = yBodyRot = yaw;
        noPhysics = true;
        setNoGravity(true);
        // The wall is the horizontal direction nearest to the reverse of the web's normal. The web
        // facing is that normal's angle in radians.
        wall = Direction.getNearest((float) -web.nx(), 0, (float) -web.nz());
        entityData.set(DATA_WALL, (byte) wall.get3DDataValue());
        entityData.set(DATA_WEB_FACING, (float) Math.atan2(web.nz(), web.nx()));
        return true;
    }

    /** Digs a pit at the given mouth and spins its web, for display. */
    public boolean pitForShowcase(BlockPos anyCell, Direction into) {
        if (!(level() instanceof ServerLevel sl)) return false;
        // If no pit can be planned, the reason is logged and nothing changes.
        GuardianPit.Planned planned = GuardianPit.atMouth(sl, null, anyCell, into);
        if (planned.pit() == null) { ObriRoMod.LOGGER.warn("Showcase: no pit at {}: {}", anyCell.toShortString(), planned.why()); return false; }
        // The lid and pit cells are cleared before spinning. Flag 3 notifies neighbours and sends
        // the change to clients.
        for (BlockPos cell : planned.pit().lid()) sl.setBlock(cell, Blocks.AIR.defaultBlockState(), 3);
        for (BlockPos cell : planned.pit().cells()) sl.setBlock(cell, Blocks.AIR.defaultBlockState(), 3);
        pit = planned.pit();
        GuardianPit.spin(sl, pit, GuardianPit.rimGround(sl, pit));
        return true;
    }

    /** Shows the body pinned, the given fraction of the way through its cocoon. */
    public void pinForShowcase(LivingEntity body, float fraction) {
        entityData.set(DATA_PINNED, body.getId());
        // This backdates the pin start so the cocoon looks part done. With a fraction of 0.25 and
        // cocoonTicks() of 200, it starts 50 ticks ago.
        entityData.set(DATA_PIN_AT, level().getGameTime() - Math.round(fraction * cocoonTicks()));
    }

    /** Paces back and forth between two points. */
    public void walkForShowcase(Vec3 to, Vec3 fro) { walkForShowcase(to, fro, 1); }

    /** The same, at a chosen size. */
    public void walkForShowcase(Vec3 to, Vec3 fro, int shownLevel) {
        heldForShowcase = false;
        setNoGravity(false);
        entityData.set(DATA_POSE_HOLD, -1f);
        walkA = to;
        walkB = fro;
        // A walking display is clamped to sizes 1..4.
        entityData.set(DATA_LEVEL, (byte) Mth.clamp(shownLevel, 1, 4));
        setState(State.HOME);
    }

    /** Holds it clinging to a wall with the given face. */
    public void climbForShowcase(Direction out) {
        // This also clears hidden and turns gravity off before the wall is set.
        holdForShowcase(State.HOME, 1, -1f, false);
        face(out.toYRot());
        float yaw = out.toYRot();
        // The previous rotations are matched here for the same reason.
        yHeadRotO = yBodyRotO = yRotO = yaw;
        entityData.set(DATA_WALL, (byte) out.get3DDataValue());
    }

    private void showcaseWalk() {
        Vec3 to = walkToB ? walkB : walkA;
        // Within 0.6 of the target it turns round and heads for the other point.
        if (walkTo(to, 0.8D) < 0.6D) walkToB = !walkToB;
    }

    @Override
    public void makeStuckInBlock(BlockState block, Vec3 speed) {
        if (SapWebBlock.sapWeb(block) || block.is(Blocks.COBWEB)) return;   // webs never slow it
        super.makeStuckInBlock(block, speed);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Field initializers run only after the super constructor returns, and that constructor
        // can already report synched data. At that point wither is still null.
        if (wither != null) wither.synced(key);
        // A level change alters the size, so the box is rebuilt on whichever side receives the new
        // level.
        if (DATA_LEVEL.equals(key)) refreshDimensions();
    }

    @Override
    protected EntityDimensions getDefaultDimensions(Pose pose) {
        int lvl = guardianLevel();
        return EntityDimensions.scalable(widthFor(lvl), heightFor(lvl)).withEyeHeight(eyeHeightFor(lvl));
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        double reach = drawScale(); // the model is drawn this much bigger than its box, so the cull must reach further
        return getBoundingBox().inflate(3.5 * reach, 1.5 * reach, 3.5 * reach);
    }

    @Override
    public void remove(RemovalReason reason) {
        // All of this cleanup is server side; the client only removes its copy.
        if (!level().isClientSide) {
            LOADED.remove(this);
            unpin();
            releaseTenders();
            // Webs are left and the core forgets it only when the removal destroys the entity. A
            // chunk unload only drops it from LOADED and lets go of what it holds.
            if (reason.shouldDestroy() && level() instanceof ServerLevel sl) {
                leaveWebs(sl);
                obriRo$getCore(sl).ifPresent(core -> core.phase8Creatures().forget(core, getUUID()));  // drop it from its core's records
            }
        }
        super.remove(reason);
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState block) {
        playSound(SoundEvents.SPIDER_STEP, 0.3f, 0.6f);
    }

    @Override
    public boolean canBeCollidedWith() { return isAlive(); }

    @Override
    public void push(Entity other) {
        if (!holds(other)) super.push(other);
    }

    @Override
    protected void doPush(Entity other) {
        // Whatever it holds or has pinned is never shoved, so the body stays where it is carried.
        if (holds(other)) return;
        super.doPush(other);
        // After the normal push it adds a shove along whichever axis overlaps least, capped at
        // 0.3. For example, with 0.2 of overlap on x and 0.5 on z, the other entity moves 0.2
        // along x, away from the guardian's centre.
        AABB guard = getBoundingBox();
        AABB them = other.getBoundingBox();
        if (!guard.intersects(them) || other.noPhysics || noPhysics) return;
        double ox = other.getX() >= getX() ? guard.maxX - them.minX : them.maxX - guard.minX;
        double oz = other.getZ() >= getZ() ? guard.maxZ - them.minZ : them.maxZ - guard.minZ;
        double sx = other.getX() >= getX() ? 1.0D : -1.0D;
        double sz = other.getZ() >= getZ() ? 1.0D : -1.0D;
        if (ox <= oz) other.push(sx * Math.min(EJECT, ox), 0.0D, 0.0D);
        else other.push(0.0D, 0.0D, sz * Math.min(EJECT, oz));
    }

    /**
     * This compares entity ids, not UUIDs, against the synched held and pinned ids.
     */
    private boolean holds(Entity other) {
        int eid = other.getId();
        return eid == entityData.get(DATA_HELD) || eid == entityData.get(DATA_PINNED);
    }

    @Override
    public boolean isPushedByFluid(FluidType type) {
        // A brute ignores fluid flow, pushes and piston moves.
        return !GuardianBrute.is(this) && super.isPushedByFluid(type);
    }

    @Override
    public void push(double x, double y, double z) {
        if (!GuardianBrute.is(this)) super.push(x, y, z);
    }

    @Override
    public void move(MoverType type, Vec3 movement) {
        if (type == MoverType.PISTON && GuardianBrute.is(this)) return;
        super.move(type, movement);
    }

    @Override
    public boolean shouldShowName() { return false; }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) { return SoundEvents.SPIDER_HURT; }
    @Override
    protected SoundEvent getDeathSound() { return SoundEvents.SPIDER_DEATH; }

    @Override
    public Iterable<ItemStack> getArmorSlots() { return List.of(); }
    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) { return ItemStack.EMPTY; }
    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { }
    @Override
    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }
    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) { return false; }

    @Override public BlockPos obriRo$getCorePos() { return corePos; }

    @Override
    public void obriRo$setCorePos(BlockPos pos) {
        // The position is copied to an immutable form before the core identity is rebound.
        corePos = pos == null ? null : pos.immutable();
        obriRo$bindIdentity(level());
    }

    @Override public UUID obriRo$getCoreId() { return coreId; }
    @Override public void obriRo$setCoreId(UUID id) { coreId = id; }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (corePos != null) tag.putLong("CorePos", corePos.asLong());
        if (coreId != null) tag.putUUID("CoreIdentity", coreId);
        tag.putString("State", state().name());
        tag.putInt("Level", guardianLevel());
        tag.putInt("Eaten", eaten);
        tag.putInt("Target", targetLevel);
        tag.putInt("StateTicks", stateTicks);
        if (home != null) tag.putLong("Home", home.asLong());
        tag.put("Webs", new LongArrayTag(webs.toLongArray()));
        tag.put("LargeWeb", new LongArrayTag(largeWeb.toLongArray()));
        // The web version is always written as 2. Loading checks only that the key exists.
        tag.putInt("WebV", 2);
        if (web != null) tag.put("WebPlan", saveWeb(web));
        if (!stuck.isEmpty()) {
            ListTag list = new ListTag();
            for (ItemStack s : stuck) list.add(s.save(registryAccess()));
            tag.put("Stuck", list);
        }
        if (pinnedId != null) {
            tag.putUUID("Pinned", pinnedId);
            tag.putInt("PinTicks", pinTicks);
        }
        tag.putInt("TendTicks", tendTicks);
        tag.putInt("PaidAt", paidAt);
        tag.putInt("HealLeft", healLeft);
        tag.putFloat("HealPerTick", healPerTick);
        if (lair != null) {
            tag.putLong("LairChamber", lair.chamber().asLong());
            tag.putLong("LairHome", lair.home().asLong());
            tag.putLong("LairMouth", lair.mouth().asLong());
            tag.putInt("LairWay", lair.way().get2DDataValue());
        }
        if (pit != null) tag.put("Pit", pit.save());
        tag.putLong("LidOpenAt", lidOpenAt);
        warden.save(tag);
        wither.save(tag);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Tag type 4 is a long. A missing or mistyped CorePos leaves the guardian without a core
        // position.
        corePos = tag.contains("CorePos", 4) ? BlockPos.of(tag.getLong("CorePos")) : null;
        coreId = tag.hasUUID("CoreIdentity") ? tag.getUUID("CoreIdentity") : null;
        State state = State.FEEDING;
        // A missing or unknown state name falls back to FEEDING.
        try { state = State.valueOf(tag.getString("State")); } catch (IllegalArgumentException ignored) { }
        // Transient states are not resumed after a reload: it starts again at home
        if (state == State.POUNCE || state == State.DRAG || state == State.FIGHT
                || state == State.FORAGE || state == State.SPIN || state == State.HUNT || state == State.DIG) state = State.HOME;
        entityData.set(DATA_STATE, (byte) state.ordinal());
        // The saved level is clamped to 0..4 so that its byte and its dimensions stay in range.
        entityData.set(DATA_LEVEL, (byte) Mth.clamp(tag.getInt("Level"), 0, 4));
        eaten = Math.max(0, tag.getInt("Eaten"));
        // Without a Target, a Goal count is turned into a level by levelFor. Either way the result
        // is clamped to 1..4.
        targetLevel = Mth.clamp(tag.contains("Target") ? tag.getInt("Target") : tag.contains("Goal") ? levelFor(Math.max(1, tag.getInt("Goal"))) : 1, 1, 4);
        stateTicks = Math.max(0, tag.getInt("StateTicks"));
        home = tag.contains("Home", 4) ? BlockPos.of(tag.getLong("Home")) : null;
        webs.clear();
        for (long key : tag.getLongArray("Webs")) webs.add(key);
        largeWeb.clear();
        largeWebSet.clear();
        // The list keeps the web cells in order and the set mirrors it for lookups, so both must
        // be filled from the same keys.
        for (long key : tag.getLongArray("LargeWeb")) {
            largeWeb.add(key);
            largeWebSet.add(key);
        }
        // Must run after the LargeWeb loop above, because loadWeb takes the plan's cells from
        // largeWeb. Tag type 10 is a compound.
        web = tag.contains("WebPlan", 10) ? loadWeb(tag.getCompound("WebPlan")) : null;
        // A saved web without a readable plan, or saved before the web version, counts as old.
        oldWeb = !largeWeb.isEmpty() && (!tag.contains("WebV") || web == null);
        // After a load the web counts as shown, and the until-time already lies in the past.
        webShown = true;
        webShownUntil = 0;
        stuck.clear();
        for (Tag t : tag.getList("Stuck", 10)) ItemStack.parse(registryAccess(), t).ifPresent(stuck::add);
        // The stuck list is synched again only after it has been refilled.
        syncStuck();
        pinnedId = tag.hasUUID("Pinned") ? tag.getUUID("Pinned") : null;
        pinTicks = tag.getInt("PinTicks");
        tendTicks = tag.getInt("TendTicks");
        // When PaidAt is absent it falls back to the same -1 that a new guardian starts with.
        paidAt = tag.contains("PaidAt") ? tag.getInt("PaidAt") : -1;
        healLeft = Math.max(0, tag.getInt("HealLeft"));
        healPerTick = tag.getFloat("HealPerTick");
        lair = null;
        if (tag.contains("LairChamber", 4) && tag.contains("LairHome", 4) && tag.contains("LairMouth", 4)) {
            // Only the four saved fields are restored; the plan's list comes back empty.
            Direction way = Direction.from2DDataValue(tag.getInt("LairWay"));
            lair = new GuardianLair.Plan(BlockPos.of(tag.getLong("LairChamber")), BlockPos.of(tag.getLong("LairHome")),
                    BlockPos.of(tag.getLong("LairMouth")), way, List.of());
        }
        pit = tag.contains("Pit", 10) ? GuardianPit.Pit.load(tag.getCompound("Pit")) : null;
        pitDig = null;     // an unfinished dig is not resumed
        // When LidOpenAt is absent, -1 means the lid is not open.
        lidOpenAt = tag.contains("LidOpenAt", 4) ? tag.getLong("LidOpenAt") : -1;
        warden.load(tag);
        wither.load(tag);
    }

    // ─── Persistence ─────────────────────────────────────────────────────

    private static CompoundTag saveWeb(GuardianWeb.Plan plan) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Kind", plan.kind().name());
        tag.putLong("Hub", plan.hub().asLong());
        tag.putDouble("X", plan.centre().x);
        tag.putDouble("Y", plan.centre().y);
        tag.putDouble("Z", plan.centre().z);
        tag.putDouble("UX", plan.ux());
        tag.putDouble("UZ", plan.uz());
        tag.putDouble("NX", plan.nx());
        tag.putDouble("NZ", plan.nz());
        tag.putDouble("Ground", plan.ground());
        tag.putDouble("Radius", plan.radius());
        if (plan.a() != null) tag.put("A", saveAnchor(plan.a()));
        if (plan.b() != null) tag.put("B", saveAnchor(plan.b()));
        return tag;
    }

    private static CompoundTag saveAnchor(GuardianWeb.Anchor a) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Kind", a.kind().name());
        tag.putDouble("X", a.x());
        tag.putDouble("Z", a.z());
        tag.putDouble("R", a.r());
        tag.putDouble("Bottom", a.bottom());
        tag.putDouble("Top", a.top());
        return tag;
    }

    /** An unreadable plan is not restored. */
    @Nullable
    private GuardianWeb.Plan loadWeb(CompoundTag tag) {
        // valueOf throws IllegalArgumentException on a missing or unknown kind, including inside
        // loadAnchor. Any bad name drops the whole plan rather than half of it.
        try {
            LargeWebBlockEntity.Kind kind = LargeWebBlockEntity.Kind.valueOf(tag.getString("Kind"));
            List<BlockPos> cells = new ArrayList<>();
            for (long key : largeWeb) cells.add(BlockPos.of(key));
            return new GuardianWeb.Plan(kind, BlockPos.of(tag.getLong("Hub")), cells, List.of(), List.of(),
                    new Vec3(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z")),
                    tag.getDouble("UX"), tag.getDouble("UZ"), tag.getDouble("NX"), tag.getDouble("NZ"),
                    tag.getDouble("Ground"), tag.getDouble("Radius"),
                    loadAnchor(tag, "A"), loadAnchor(tag, "B"));
        } catch (IllegalArgumentException broken) {
            return null;
        }
    }

    @Nullable
    private static GuardianWeb.Anchor loadAnchor(CompoundTag parent, String key) {
        // A plan may lack either anchor; a missing one is read back as null.
        if (!parent.contains(key, 10)) return null;
        CompoundTag tag = parent.getCompound(key);
        return new GuardianWeb.Anchor(GuardianWeb.AnchorKind.valueOf(tag.getString("Kind")),
                tag.getDouble("X"), tag.getDouble("Z"), tag.getDouble("R"),
                tag.getDouble("Bottom"), tag.getDouble("Top"));
    }

    @Override
    public ItemStack getPickResult() { return new ItemStack(ModEntities.GUARDIAN_SPAWN_EGG); }
}
