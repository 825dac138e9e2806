package dev.obriro.block.entity;

import dev.obriro.ObriRoMod;
import dev.obriro.colony.ColonyGrove;
import dev.obriro.colony.ColonyInitialSphere;
import dev.obriro.colony.ColonyJobAsks;
import dev.obriro.colony.ColonyMaintenance;
import dev.obriro.colony.ColonyPhase;
import dev.obriro.colony.ColonyRequest;
import dev.obriro.colony.ColonySight;
import dev.obriro.colony.ColonySourceSearches;
import dev.obriro.colony.ColonyTemporaryWays;
import dev.obriro.colony.ColonyVeinAnger;
import dev.obriro.colony.CoreLaborer;
import dev.obriro.colony.CoreTargeting;
import dev.obriro.colony.UnitMind;
import dev.obriro.colony.job.ColonyActor;
import dev.obriro.colony.job.ColonyJob;
import dev.obriro.colony.job.ColonyJobQueue;
import dev.obriro.colony.job.ColonyJobState;
import dev.obriro.config.ColonyConfig;
import dev.obriro.entity.CoreBargeEntity;
import dev.obriro.entity.CoreBruteEntity;
import dev.obriro.entity.CoreWorkerEntity;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.util.TimeUtil;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Block entity of a colony's Core. It holds the job board, anger and grudges, hostility marking
 * and warnings, and acts as a container and menu provider.
 */
public final class CoreBlockEntity extends BlockEntity implements Container, MenuProvider {

    public static final int BULK_FREE_SLOTS = 2;
    public static final int STOCKPILE_KEEP = 192;
    private static final long ACCESS_COOLDOWN = 60L;
    public static final String ACCESS_DENIED = "You do not have access to this block";

    /** Open requests, claims and progress. */
    private ColonyJobQueue jobQueue = new ColonyJobQueue();

    /** Warnings: who was warned, and when the warning lapses. */
    private final Map<UUID, Long> warnedUntil = new HashMap<>();
    /** Player UUID to the time their recorded hostility lapses. */
    private final Map<UUID, Long> hostileUntil = new HashMap<>();
    /** Whether hostile marking is on for this colony. */
    private boolean hostileMarking;
    /** Current phase of the colony. */
    private ColonyPhase phase = ColonyPhase.DEVELOPMENT;
    /** Progress of the initial sphere. */
    private final ColonyInitialSphere initialSphere = new ColonyInitialSphere();
    /** Anger of single units over torn veins. */
    private final ColonyVeinAnger veinAnger = new ColonyVeinAnger();
    /** Temporary ways requested by the colony. */
    private final ColonyTemporaryWays temporaryWays = new ColonyTemporaryWays();
    @Nullable
    private BlockPos seat;

    /** Accounts for cargo a unit carries beyond what its job has recorded. */
    public void recordCarriedCargo(Entity unit, ColonyJob job, int carried) {
        // Nothing is done unless the unit carries more than the job already counts.
        if (level == null || job == null || carried <= job.inTransitCount()) return;
        int additional = carried - job.inTransitCount();
        // Stranded cargo is matched first and only the rest is recorded as a fresh pickup. With 4
        // in transit and 10 carried, 6 are extra. If 2 are recovered, 4 are recorded as picked up.
        int recovered = jobQueue.recoverStranded(job.id(), actorFor(unit), additional,
                unit.blockPosition(), level.getGameTime());
        recordJobPickup(unit, job.id(), additional - recovered, unit.blockPosition());
        if (recovered > 0) setChanged();
    }

    /** The unit gives up on the job it has claimed; the job is cancelled. */
    public void abandonJob(Entity unit, UUID jobId, String reason) {
        // Only the job the unit currently holds can be abandoned this way. A stale or foreign
        // jobId is ignored.
        if (level == null || claimedJob(unit).filter(job -> job.id().equals(jobId)).isEmpty()) return;
        UnitMind.failed(unit, "Abandoned a job: " + reason);
        jobQueue.cancel(jobId, level.getGameTime(), reason);
        setChanged();
    }

    /** A carrying unit died: its claimed job goes back to the board. */
    public void onCarrierLost(Entity unit) {
        claimedJob(unit).ifPresent(job -> {
            // A temporary-way job first gets a chance to be handled by holderDied. It is only put
            // back on the board if that declines.
            if (ColonyTemporaryWays.isJob(job)) {
                if (temporaryWays.holderDied(this, job, unit)) return;
                releaseJob(unit, job.id(), "Its holder died on its way, away from the step; back on the board");
                return;
            }
            releaseJob(unit, job.id(), "Carrier died; cargo dropped at its location");
        });
    }

    /** Files a request for a unit, recording the unit as requester. Before
     *  the colony is revealed the unit must be within hearing of the Core. */
    public boolean submitItemRequest(Entity requester, Item item, int count,
                                     ColonyRequest.Priority priority, String reason) {
        if (!ownsUnit(requester) || item == null || count < 1) return false;
        // Before the reveal a unit must have heard the Core to file anything.
        if (!phase.revealed() && !heard(requester)) return false;
        // Unlike submitColonyRequest, the unit is recorded as the requester.
        ensureRequest(item, count, priority, reason, actorFor(requester));
        return true;
    }

    /** Files a request for the colony as a whole, on a unit's word. */
    public boolean submitColonyRequest(Entity requester, Item item, int count,
                                       ColonyRequest.Priority priority, String reason) {
        if (!ownsUnit(requester) || item == null || count < 1) return false;
        if (!phase.revealed() && !heard(requester)) return false;
        ensureRequest(item, count, priority, reason);
        return true;
    }

    /** The work order a unit is currently carrying out, if any. */
    public Optional<ColonyJob> claimedJob(Entity assignee) {
        ColonyActor actor = actorFor(assignee);
        // Without a level the lookup uses time zero.
        long now = level == null ? 0L : level.getGameTime();
        return jobQueue.activeJobFor(actor, now);
    }

    /** Claims the next job the unit is able to do. */
    public Optional<ColonyJob> claimNextJob(Entity assignee, Predicate<ColonyJob> capability) {
        return claimNextJob(assignee, capability, null);
    }

    public Optional<ColonyJob> claimNextJob(Entity assignee, Predicate<ColonyJob> capability,
                                            Comparator<ColonyJob> preference) {
        if (!ownsUnit(assignee) || capability == null) return Optional.empty();
        // A unit out of hearing before the reveal only gets remote work.
        var allowed = remoteEarly(assignee)
                ? capability.and(this::remotelyAssignable) : capability;
        ColonyActor actor = actorFor(assignee);
        long now = level.getGameTime();
        jobQueue.maintain(now);
        // A keep-working loop must not forfeit work it already holds.
        Optional<ColonyJob> existing = jobQueue.activeJobFor(actor, now);
        // A held job gets its lease renewed by 6000 ticks and is returned as it is, without
        // re-testing the capability. At 20 ticks a second that is five minutes.
        if (existing.isPresent() && jobQueue.renewClaim(existing.get().id(), actor, now, 6000L)) {
            setChanged();
            return existing;
        }
        // Skip the search unless the job asks allow another look (ColonyJobAsks).
        if (!jobAsks.mayLook(assignee, capability, now, () -> jobAskSignature(assignee))) return Optional.empty();
        Optional<ColonyJob> claimed = jobQueue.claimNext(actor, now, 6000L, allowed, preference);
        if (claimed.isPresent()) {
            jobAsks.found(assignee);
            chimeJobTaken(assignee);
            setChanged();
        }
        return claimed;
    }

    /** Tracks when idle units may look for work again (ColonyJobAsks). */
    private final ColonyJobAsks jobAsks = new ColonyJobAsks();

    /** What a unit's re-asks are keyed to: the open board, whether it is
     *  limited to remote work, storage changes, and what it holds and carries. */
    private long jobAskSignature(Entity assignee) {
        // Rolling hash with factor 31. Long overflow wraps silently, and two different states can
        // share a value, which then looks unchanged.
        long signature = jobQueue.openings();
        signature = signature * 31 + (remoteEarly(assignee) ? 1 : 0);
        signature = signature * 31 + storageChanges;
        if (assignee instanceof LivingEntity living) {
            // Items are registry singletons, so the identity hash stays stable for the same item
            // within one run. It is not stable across runs.
            signature = signature * 31 + System.identityHashCode(living.getMainHandItem().getItem());
            signature = signature * 31 + System.identityHashCode(living.getOffhandItem().getItem());
        }
        if (assignee instanceof CoreLaborer laborer) {
            var pack = laborer.inventory();
            for (int s = 0; s < pack.getContainerSize(); s++) {
                var stack = pack.getItem(s);
                signature = signature * 31 + (stack.isEmpty() ? 0
                        : (long) System.identityHashCode(stack.getItem()) * 64 + stack.getCount());
            }
        }
        return signature;
    }

    /** Counts storage changes; part of the re-ask signature. */
    private long storageChanges;

    private final ColonySourceSearches sourceSearches = new ColonySourceSearches();

    public ColonySourceSearches sourceSearches() { return sourceSearches; }

    private long lastJobChimeAt = Long.MIN_VALUE;
    private int jobChimes;

    /** How many chimes have sounded for jobs taken by units. */
    public int jobChimes() { return jobChimes; }

    /** Plays a chime when a worker, brute or barge takes a job, at most once every 10 ticks. */
    private void chimeJobTaken(Entity assignee) {
        if (!(level instanceof ServerLevel server)
                || !(assignee instanceof CoreWorkerEntity
                || assignee instanceof CoreBruteEntity
                || assignee instanceof CoreBargeEntity)) return;
        long now = server.getGameTime();
        // Long.MIN_VALUE means no chime yet; checking it first keeps now - lastJobChimeAt from
        // overflowing. If the last chime was at 100, a job at 105 stays silent and one at 110
        // chimes. A clock earlier than the last chime always chimes.
        if (lastJobChimeAt != Long.MIN_VALUE && now >= lastJobChimeAt && now - lastJobChimeAt < 10L) return;
        lastJobChimeAt = now;
        jobChimes++;
        server.playSound(null, worldPosition, SoundEvents.NOTE_BLOCK_PLING.value(), SoundSource.BLOCKS, 0.6F, 1.0F);
    }

    /** Whether the unit is limited to remote work: the colony is not yet
     *  revealed and the unit has not heard the Core. */
    private boolean remoteEarly(Entity assignee) {
        return !phase.revealed() && !heard(assignee);
    }

    // Jobs a unit out of hearing may take before the reveal.
    private boolean remotelyAssignable(ColonyJob job) {
        // Shell maintenance counts as remote work only until the initial sphere is COMPLETE.
        return isFeedOrder(job) || ColonyGrove.isJob(job) || ColonyInitialSphere.isJob(job)
                || (initialSphere.stage() != ColonyInitialSphere.Stage.COMPLETE
                        && ColonyMaintenance.isShellJob(job));
    }

    /** Whether pending work this unit could do is held back until it is at the Core. */
    public boolean awaitsAtCore(Entity assignee, Predicate<ColonyJob> capability) {
        if (!ownsUnit(assignee) || !remoteEarly(assignee)) return false;
        // Only PENDING jobs count; claimed or finished work never holds a unit back.
        return jobQueue.snapshot().stream()
                .anyMatch(job -> job.state() == ColonyJobState.PENDING
                        && !remotelyAssignable(job) && capability.test(job));
    }

    /** Whether this unit may take this job only at the Core. */
    public boolean takenOnlyAtCore(Entity assignee, ColonyJob job) {
        return remoteEarly(assignee) && !remotelyAssignable(job);
    }

    public void renewJobClaim(Entity assignee, UUID jobId) {
        // Only a successful renewal is saved.
        if (level != null && jobQueue.renewClaim(jobId, actorFor(assignee), level.getGameTime(), 6000L)) {
            setChanged();
        }
    }

    public int recordJobPickup(Entity assignee, UUID jobId, int amount, BlockPos position) {
        if (level == null) return 0;
        int accepted = jobQueue.recordPickup(jobId, actorFor(assignee), amount, position, level.getGameTime());
        // A unit counts as having worked only when the queue accepted some amount.
        if (accepted > 0) { UnitMind.worked(assignee); setChanged(); }
        return accepted;
    }

    public int recordJobDelivery(Entity assignee, UUID jobId, int amount, BlockPos position) {
        if (level == null) return 0;
        int accepted = jobQueue.recordDelivery(jobId, actorFor(assignee), amount, position, level.getGameTime());
        if (accepted > 0) { UnitMind.worked(assignee); setChanged(); }
        return accepted;
    }

    public int advanceJob(Entity assignee, UUID jobId, int amount, BlockPos position) {
        if (level == null) return 0;
        int accepted = jobQueue.advanceProgress(jobId, actorFor(assignee), amount, position, level.getGameTime());
        if (accepted > 0) { UnitMind.worked(assignee); setChanged(); }
        return accepted;
    }

    public void releaseJob(Entity assignee, UUID jobId, String reason) {
        if (level != null && jobQueue.releaseClaim(jobId, actorFor(assignee), level.getGameTime(), reason)) {
            UnitMind.failed(assignee, "Gave up a job: " + reason);
            setChanged();
        }
    }

    /** Whether hostile marking is on for this colony. */
    public boolean hostileMarking() {
        return hostileMarking;
    }

    public void setHostileMarking(boolean on) {
        hostileMarking = on;
        setChanged();
    }

    /**
     * Whether this player is hostile to the colony: every survival player is
     * before the reveal, afterwards only one with recorded hostility.
     */
    public boolean isPlayerHostile(Player player) {
        // Creative and spectator players are never hostile. Before the reveal every other player
        // is.
        if (player.isCreative() || player.isSpectator()) return false;
        if (!phase.revealed()) return true;
        return hasRecordedHostility(player);
    }

    /** Mobs that attacked the colony, with the time their grudge lapses. */
    private final Map<UUID, Long> aggressors = new HashMap<>();

    /** How long a mob's grudge lasts, in ticks. */
    private static long aggressorMemory() {
        return ColonyConfig.ticks(ColonyConfig.MOB_GRUDGE_SECONDS);
    }

    private final Map<UUID, Integer> angryAt = new HashMap<>();
    private int universalAnger;
    private static final int ANGER_CHECK_TICKS = 20;

    private static int angerTime(RandomSource random) {
        int min = ColonyConfig.get(ColonyConfig.ANGER_CALM_MIN_SECONDS);
        // The maximum is raised to the minimum so a config with max below min still gives a valid
        // range. The sample is in ticks.
        int max = Math.max(min, ColonyConfig.get(ColonyConfig.ANGER_CALM_MAX_SECONDS));
        return TimeUtil.rangeOfSeconds(min, max).sample(random);
    }

    /** Records an attack on a unit (victim) or on the colony itself (no
     *  victim): players anger the Core, other mobs are remembered as
     *  aggressors, and idle guards near the victim may turn on the attacker. */
    public void recordAggressor(LivingEntity attacker, @Nullable LivingEntity victim) {
        recordAggressor(attacker, victim, false);
    }

    private void recordAggressor(LivingEntity attacker, @Nullable LivingEntity victim,
                                 boolean viaOwner) {
        // Self-hits and attacks by the colony's own units are ignored.
        if (level == null || attacker == victim || ownsUnit(attacker)) return;
        if (attacker instanceof Player p) {
            if (p.isCreative() || p.isSpectator()) return;
            // Hitting a unit and mining the colony each have their own setting.
            if (!ColonyConfig.get(
                    victim != null ? ColonyConfig.ANGER_WHEN_HIT
                            : ColonyConfig.ANGER_WHEN_MINED)) return;
            angerAt(p, viaOwner);
        } else {
            // Each new attack restarts the grudge from the current time.
            aggressors.put(attacker.getUUID(), level.getGameTime() + aggressorMemory());
        }
        // Idle guards near the victim take the attacker as target if targeting
        // allows it and either the victim or the guard can see it.
        boolean victimSees = victim != null && ColonySight.sees(victim, attacker);
        if (victim != null && level instanceof ServerLevel server) {
            // Guards are owned, living, non-worker mobs within 32 blocks of the victim that have
            // no target yet. Guards that are already busy keep their target.
            for (var guard : server.getEntitiesOfClass(Mob.class,
                    victim.getBoundingBox().inflate(32),
                    g -> g.isAlive() && ownsUnit(g)
                            && !(g instanceof CoreWorkerEntity)
                            && g.getTarget() == null)) {
                if (CoreTargeting.shouldAttack(guard, attacker)
                        && (victimSees || ColonySight.mayChoose(guard, attacker))) {
                    guard.setTarget(attacker);
                }
            }
        }
        // A pet's owner is held responsible too.
        if (attacker instanceof OwnableEntity pet
                && pet.getOwner() instanceof LivingEntity owner && owner != attacker) {
            recordAggressor(owner, victim, true);
        }
    }

    /** Is this mob a remembered aggressor right now? Expired entries are
     *  removed here. */
    public boolean isAggressor(LivingEntity target) {
        Long until = aggressors.get(target.getUUID());
        if (until == null || level == null) return false;
        // Expiry is strict, so a grudge still holds on the tick it ends.
        if (until < level.getGameTime()) {
            aggressors.remove(target.getUUID());
            return false;
        }
        return true;
    }

    private void angerAt(Player player, boolean viaOwner) {
        angerAt(player, viaOwner ? "Your pet attacked the colony."
                : "You attacked the colony.");
    }

    public void angerAtForVeins(Player player) {
        if (level == null || player.isCreative() || player.isSpectator()) return;
        angerAt(player, "You tore at the colony's veins.");
    }

    private void angerAt(Player player, String why) {
        if (level == null) return;
        // Every new offence restarts the player's timer and the shared one. Only the first one for
        // a player is logged and shrieked.
        boolean newly = !angryAt.containsKey(player.getUUID());
        angryAt.put(player.getUUID(), angerTime(level.random));
        universalAnger = angerTime(level.random);
        setChanged();
        if (!newly) return;
        ObriRoMod.LOGGER.info("Core at {}: angry at {} ({})",
                seat().toShortString(), player.getName().getString(), why);
        level.playSound(null, worldPosition, SoundEvents.SCULK_SHRIEKER_SHRIEK,
                SoundSource.HOSTILE, 1f, 0.7f);
    }

    public boolean isAngryAt(Player player) {
        // Universal anger only counts while at least one player is on the angry list, even if
        // universalAnger still has ticks left.
        if (level == null || angryAt.isEmpty()
                || player.isCreative() || player.isSpectator()) return false;
        return angryAt.containsKey(player.getUUID())
                || (universalAnger > 0
                    && level.getGameRules().getBoolean(GameRules.RULE_UNIVERSAL_ANGER));
    }

    /** Whether the colony, or this unit over torn veins, is angry at the player. */
    public boolean irritatedBy(Player player, @Nullable Mob unit) {
        return isAngryAt(player) || (unit != null && veinAnger.angersUnit(player, unit));
    }

    public Map<UUID, Integer> angryPlayers() {
        return Collections.unmodifiableMap(angryAt);
    }

    public int universalAngerTicks() {
        return universalAnger;
    }

    /** Forgives a dead player when the forgiveDeadPlayers rule is on. */
    public void playerDied(Player player) {
        // Forgiving a death also clears vein anger. The list is only marked changed if the player
        // was on it.
        if (level == null || !level.getGameRules().getBoolean(GameRules.RULE_FORGIVE_DEAD_PLAYERS)) return;
        veinAnger.forgive(player);
        if (angryAt.remove(player.getUUID()) != null) setChanged();
    }

    private void calmAnger(ServerLevel server) {
        // Runs once every ANGER_CHECK_TICKS, so each pass takes off that many ticks at once.
        if (angryAt.isEmpty() || server.getGameTime() % ANGER_CHECK_TICKS != 0) return;
        GameRules rules = server.getGameRules();
        boolean forgiveDead = rules.getBoolean(GameRules.RULE_FORGIVE_DEAD_PLAYERS);
        boolean universal = rules.getBoolean(GameRules.RULE_UNIVERSAL_ANGER);
        // With forgiveDeadPlayers on, per-player entries are never counted down here; they leave
        // the map only through playerDied. The early return is taken once the shared timer is
        // spent, since nothing else remains to count down.
        if (universalAnger <= 0 && forgiveDead) return;
        // Sight is only scanned when the shared timer or the universalAnger rule needs it, because
        // the scan looks around every online player.
        boolean universalSight = (universalAnger > 0 || universal)
                && server.players().stream().anyMatch(p -> seenByColony(server, p));
        // Anger only wears off while the colony sees no one it could be angry at.
        if (universalAnger > 0 && !universalSight)
            universalAnger = Math.max(0, universalAnger - ANGER_CHECK_TICKS);
        if (!forgiveDead) {
            Iterator<Map.Entry<UUID, Integer>> it = angryAt.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Integer> entry = it.next();
                // A player is not counted down while seen, or while universalAnger is on and
                // anyone is seen. Offline players resolve to null and count as unseen, so their
                // time runs out. An entry of 100 ticks is removed after five unseen checks.
                if ((universal && universalSight) || seenByColony(server, server.getPlayerByUUID(entry.getKey()))) continue;
                int remaining = entry.getValue() - ANGER_CHECK_TICKS;
                if (remaining <= 0) it.remove(); else entry.setValue(remaining);
            }
        }
        setChanged();
    }

    /** Whether any colony unit has the player within its follow range and
     *  in line of sight. */
    private boolean seenByColony(ServerLevel server, @Nullable Player player) {
        if (player == null || !player.isAlive() || player.isSpectator() || player.isCreative()) return false;
        // Units are only searched within 96 blocks of the player. A follow range beyond that is
        // never reached.
        for (Mob unit : server.getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(96),
                what -> what.isAlive() && ownsUnit(what))) {
            double range = unit.getAttributeValue(Attributes.FOLLOW_RANGE);
            // Follow range is compared squared to avoid a square root.
            if (unit.distanceToSqr(player) <= range * range && unit.hasLineOfSight(player))
                return true;
        }
        return false;
    }

    /** Whether the player's recorded hostility has not lapsed yet. */
    public boolean hasRecordedHostility(Player player) {
        if (!hostileMarking || player.isCreative() || player.isSpectator()) return false;
        // Hostility lapses on the tick it equals the current time. It is always off while marking
        // is disabled.
        return hostileUntil.getOrDefault(player.getUUID(), 0L) > globalTime(player);
    }

    /** Dome breach: the first offence is a warning; a repeat while warned
     *  marks the player hostile. */
    public boolean onDomeBreakAttempt(ServerPlayer player) {
        // Players already hostile are not marked again by a breach.
        if (!hostileMarking || player.isCreative() || player.isSpectator()
                || !phase.revealed() || isPlayerHostile(player)) return true;
        long now = globalTime(player);
        long warned = warnedUntil.getOrDefault(player.getUUID(), 0L);
        if (warned > now) {
            markHostile(player, "Ignored the Core's dome warning");
        } else {
            // A warning lasts 24000 ticks, one in-game day. A second breach inside that window
            // marks the player hostile, while a later one only warns again.
            warnedUntil.put(player.getUUID(), now + 24000L);
            broadcastWarning(player, "Do not break the dome. Do not try again.");
            setChanged();
        }
        return true;
    }

    /** Taking from storage: a hostile or already warned player is marked
     *  hostile, anyone else is warned. */
    public void onStorageTheft(ServerPlayer player, Item item, int amount) {
        if (!hostileMarking || player.isCreative() || player.isSpectator()
                || !phase.revealed() || amount <= 0) return;
        // Unlike breaches, a theft by a hostile player marks them again.
        if (isPlayerHostile(player)) {
            markHostile(player, "Stole from colony storage");
            return;
        }
        long now = globalTime(player);
        if (warnedUntil.getOrDefault(player.getUUID(), 0L) > now) {
            markHostile(player, "Repeatedly stole from colony storage");
            return;
        }
        warnedUntil.put(player.getUUID(), now + 24000L);
        // The warning names the exact amount and item so the player knows what to return.
        String itemName = new ItemStack(item).getHoverName().getString();
        broadcastWarning(player, "Return what you took from storage: " + amount + " " + itemName + ".");
        setChanged();
    }

    /** Room breach: the same warning and hostility flow as the dome. */
    public boolean onRoomBreakAttempt(ServerPlayer player) {
        if (!hostileMarking || player.isCreative() || player.isSpectator()
                || !phase.revealed() || isPlayerHostile(player)) return true;
        long now = globalTime(player);
        if (warnedUntil.getOrDefault(player.getUUID(), 0L) > now) {
            markHostile(player, "Damaged a completed colony room");
            return true;
        }
        warnedUntil.put(player.getUUID(), now + 24000L);
        broadcastWarning(player, "Do not damage our rooms. Do not try again.");
        setChanged();
        return true;
    }

    /** Hitting a unit marks the player hostile once the colony is revealed. */
    public void onUnitAttacked(Player player) {
        if (player.level().isClientSide || !phase.revealed()) return;
        markHostile(player, "Attacked a Core unit");
    }

    /** Hitting the Core angers it, and once revealed also marks the player hostile. */
    public void onCoreAttacked(Player player) {
        if (player.level().isClientSide) return;
        // recordAggressor itself skips creative and spectator players. Hostility marking
        // additionally needs the reveal.
        recordAggressor(player, null);
        if (phase.revealed()) markHostile(player, "Attacked the Core");
    }

    /** Mining the colony's flesh angers the Core. */
    public void onFleshMined(Player player) {
        if (player.level().isClientSide) return;
        recordAggressor(player, null);
    }

    private final Map<UUID, Long> deniedAccessAt = new HashMap<>();

}
