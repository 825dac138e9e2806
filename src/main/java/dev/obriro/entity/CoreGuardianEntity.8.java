package dev.obriro.entity;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyWithering;
import dev.obriro.colony.CoreMovement;
import dev.obriro.colony.UnitMind;
import dev.obriro.config.ColonyConfig;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A colony guardian whose life runs as a synced State machine. Downed guardians live on at 1
 * health until Gardeners revive them, or are removed for good with their silk and stuck items
 * settled.
 */
public final class CoreGuardianEntity extends LivingEntity implements ColonyWithering.Withers {

    /** The guardian's life. Setting a state restarts its clock. */
    public enum State { FEEDING, CHRYSALIS, HOME, POUNCE, DRAG, FIGHT, DOWNED, REVIVING, FORAGE, SPIN, HUNT, DIG }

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
    private static final EntityDataAccessor<Boolean> DATA_HIDDEN =
            SynchedEntityData.defineId(CoreGuardianEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Float> DATA_WEB_FACING;

    /** Workers called to a downed guardian: worker UUID -> the guardian they tend. */
    private static final Map<UUID, CoreGuardianEntity> TENDERS;

    private int eaten;
    private int stateTicks;
    @Nullable private BlockPos home;

    /** The spun guardian web, as packed cells. */
    private final LongOpenHashSet webs = new LongOpenHashSet();
    /** The large web, as packed cells. */
    private final LongArrayList largeWeb = new LongArrayList();
    /** The large-web plan. */
    @Nullable private GuardianWeb.Plan web;
    private boolean onOrb;
    /** Whether the spun large web is shown. */
    private boolean webShown;
    /** Items stuck in its web, dropped when the guardian is gone for good. */
    private final List<ItemStack> stuck = new ArrayList<>();
    @Nullable private LivingEntity prey;
    @Nullable private LivingEntity held;
    @Nullable private LivingEntity pinned;
    /** What it is fighting. */
    @Nullable private LivingEntity target;
    @Nullable private Entity meal;
    @Nullable private UUID targetId;
    private float dragDamage;
    private int pinTicks;
    private int webWait;
    /** Regen ticks left after a revival. */
    private int healLeft;
    private int tendTicks;
    /** stateTicks at which the Core paid for the revival; -1 until paid. */
    private int paidAt = -1;
    /** Half of max health, spread over reviveHealTicks(). */
    private float healPerTick;
    private boolean forGood;
    /** Test support: a granted home is kept and not searched for. */
    private boolean homeHeldForTests;
    /** When the next home search is allowed. */
    private long nextHomeLook;
    /** Where a leap in progress started. */
    @Nullable private Vec3 leapFrom;
    private int noGain;
    @Nullable private BlockPos spinAt;
    private int spinSlot = -1;
    @Nullable private LivingEntity quarry;
    @Nullable private BlockPos quarryWeb;
    private boolean quarryFromPit;
    private int catches;
    private int leaps;
    private int shrieks;
    @Nullable private GuardianLair.Plan dig;
    @Nullable private GuardianLair.Plan lair;
    @Nullable private GuardianPit.Pit pit;
    @Nullable private GuardianPit.Pit pitDig;
    private int lidsSprung;
    private int pitCatches;
    private boolean descending;
    private final GuardianWarden warden = new GuardianWarden(this);
    /**
     * These overrides are -1 to use the config value. Any value >= 0, including 0, replaces it.
     */
    private int feedTicksForTests = -1;
    private int windowForTests = -1;
    private int tendForTests = -1;
    private int reviveChrysalisForTests = -1;
    private int healForTests = -1;
    private int cocoonForTests = -1;
    private int webRegenForTests = -1;
    private int webShownForTests = -1;
    private int lidRespinForTests = -1;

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
                getBoundingBox().inflate(3.5, 2.0, 3.5),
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

}
