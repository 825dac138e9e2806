package dev.obriro.entity;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyCarcasses;
import dev.obriro.colony.ColonyLookup;
import dev.obriro.colony.ColonyWithering;
import dev.obriro.colony.CoreLaborer;
import dev.obriro.colony.CoreLinked;
import dev.obriro.colony.UnitMind;
import dev.obriro.config.ColonyConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The guardian's warden branch (guardian level 3): it spits sap globs that heal hurt bodies of its
 * colony and the cocoons of the colony's Ascended Trees, and between patients it rests by one of
 * those trees or roams the Sap Web band.
 */
final class GuardianWarden {
    static final int LOOK_TICKS = 10;
    static final double MOUTH_FORWARD = 1.0; // blocks ahead of the guardian
    static final double MOUTH_UP = 0.9;      // blocks above its feet

    static boolean is(CoreGuardianEntity guardian) {
        return guardian.guardianLevel() == 3;
    }

    static float healAmount() {
        return (float) ColonyConfig.get(ColonyConfig.GUARDIAN_HEAL_AMOUNT);
    }

    static int healRange() {
        return ColonyConfig.get(ColonyConfig.GUARDIAN_HEAL_RANGE);
    }

    static int spitTicks() {
        // Held at 1 tick or more, so a cooldown of 0 seconds still spaces spits a tick apart.
        return Math.max(1, ColonyConfig.ticks(ColonyConfig.GUARDIAN_SPIT_SECONDS));
    }

    /** @param target the body or cocoon being mended; {@code tree} is the cocoon's tree, null for a body
     *  @param relight the glob re-lights the tree when it lands
     *  @param need how sorely it wants mending, 0 = whole */
    record Patient(Entity target, @Nullable BlockPos tree, boolean relight, double need) {}

    private final CoreGuardianEntity guardian;
    private long nextSpit;
    /**
     * A far-past start makes the first tend() look at once, and now - lookedAt cannot overflow.
     */
    private long lookedAt = Long.MIN_VALUE / 4;
    /** The one being mended; null = nobody needs a glob. */
    @Nullable
    private Patient patient;
    /** Bodies a glob couldn't reach, with the tick until they're worth another look. */
    private final java.util.Map<java.util.UUID, Long> unreachable = new java.util.HashMap<>();
    /** The body the last glob is carrying, and until when, so the guardian doesn't mend the same wound twice. */
    @Nullable
    private java.util.UUID coming;
    private long comingUntil;
    /** Globs thrown. */
    private int spits;

    int spits() {
        return spits;
    }

    /** The patient chosen by the last look, or null. */
    @Nullable
    Entity patientNow() {
        return patient == null ? null : patient.target();
    }

    /** Globs landed for this warden. */
    private int heals;

    GuardianWarden(CoreGuardianEntity guardian) {
        this.guardian = guardian;
    }

    int heals() {
        return heals;
    }

    /**
     * Returns whether the guardian is mending someone. It faces the chosen patient and spits at it
     * whenever the spit cooldown has run out. The look is redone every {@link #LOOK_TICKS} ticks,
     * when the patient is gone, or when a spit is due.
     */
    boolean tend(ServerLevel level, CoreBlockEntity core) {
        long now = level.getGameTime();
        // The look is redone when the held patient died or was removed, when 10 ticks have passed
        // since the last look, or when a spit is due. The lookedAt != now guard stops a due spit
        // from forcing a second look in the same tick.
        if (patient != null && !stillThere(patient) || now - lookedAt >= LOOK_TICKS || patient != null && now >= nextSpit && lookedAt != now) {
            patient = look(level, core);
            lookedAt = now;
        }
        if (patient == null) {
            return false;
        }
        guardian.faceToward(patient.target().position());
        if (now >= nextSpit) {
            spit(level, core, patient);
            // The next look comes one tick later: with lookedAt set 10 back, now + 1 - lookedAt is
            // 11, which passes the 10-tick test.
            nextSpit = now + spitTicks();
            // Look again on the next tick.
            lookedAt = now - LOOK_TICKS;
        }
        return true;
    }

    /** Whether the held patient is still alive; otherwise it is picked anew. */
    private static boolean stillThere(Patient patient) {
        Entity target = patient.target();
        return target.isAlive() && !target.isRemoved();
    }

    /** The one the warden would spit at: the most hurt mendable colony body or tree cocoon in
     *  range, as a {@link Patient}, or null. */
    @Nullable
    Patient look(ServerLevel level, CoreBlockEntity core) {
        long now = level.getGameTime();
        // Lapsed blacklists give the bodies another look.
        unreachable.values().removeIf(until -> until <= now);
        double range = healRange();
        Patient best = null;
        for (LivingEntity body : level.getEntitiesOfClass(LivingEntity.class,
                guardian.getBoundingBox().inflate(range),
                candidate -> patientBody(level, core, candidate))) {
            if (!reachable(body, range)) {
                continue;
            }
            // Sap already in flight counts as healed.
            double need = 1.0 - (body.getHealth() + comingTo(body, now)) / body.getMaxHealth();
            // Need is the missing fraction of max health after sap in flight. For example, 12 of
            // 20 health with 4 coming gives 1 - 16/20 = 0.2. The 0.0001 margin skips bodies the
            // glob in flight will fill.
            if (need > 0.0001) {
                best = better(best, new Patient(body, null, false, need));
            }
        }
        // The cocoons of the colony's Ascended Trees in range.
        for (ColonyCarcasses.WardenTree tree : core.carcasses().treesNear(level, guardian.position(), range)) {
            InfectedCarcassEntity cocoon = tree.cocoon();
            if (!reachable(cocoon, range)) {
                continue;
            }
            float coming = comingTo(cocoon, now);
            // Cocoon health is measured against 40. For example, 30 health with nothing in flight
            // gives a need of 0.25, raised to 0.5 when the tree is relightable.
            double need = 1.0 - (cocoon.health() + coming) / 40.0F;
            // A relightable tree counts as at least RELIGHT_NEED hurt, unless a glob is already on its way.
            boolean relight = tree.relightable() && coming == 0.0F;
            if (relight) {
                need = Math.max(need, RELIGHT_NEED);
            }
            if (need > 0.0001) {
                best = better(best, new Patient(cocoon, tree.pos(), relight, need));
            }
        }
        return best;
    }

    /** Keeps the worse wound; a nearer body wins a tie, so choices don't flutter between
     *  near-equal needs. */
    private Patient better(@Nullable Patient best, Patient next) {
        // Needs within 1e-6 of each other count as equal.
        if (best == null || next.need() > best.need() + 1e-6) {
            return next;
        }
        if (next.need() < best.need() - 1e-6) {
            return best;
        }
        // Equal distances keep the current best.
        return guardian.distanceToSqr(next.target()) < guardian.distanceToSqr(best.target()) ? next : best;
    }

    /** Whether this body is a living, hurt, non-withering body of the guardian's colony. */
    boolean patientBody(ServerLevel level, CoreBlockEntity core, LivingEntity body) {
        // Full-health bodies are excluded here, so both look() and wholeNear() pass over them.
        if (body == guardian || !body.isAlive() || body.isRemoved() || body.getHealth() >= body.getMaxHealth()
                // Withering bodies are not mended.
                || ColonyWithering.withering(body)) {
            return false;
        }
        boolean kind = body instanceof CoreLaborer || body instanceof CoreVineEntity || body instanceof CoreWormEntity
                // Ranked guardians, unless downed, reviving or in a chrysalis.
                || body instanceof CoreGuardianEntity other
                && other.guardianLevel() > 0
                && other.state() != CoreGuardianEntity.State.DOWNED
                && other.state() != CoreGuardianEntity.State.REVIVING
                && other.state() != CoreGuardianEntity.State.CHRYSALIS;
        // Tree cocoons are handled separately in look().
        if (!kind) {
            return false;
        }
        // Bodies of this colony only.
        return body instanceof CoreLinked linked && linked.obriRo$getCore(level).orElse(null) == core;
    }

    /** In range, off the blacklist, and in line of sight. */
    private boolean reachable(net.minecraft.world.entity.Entity target, double range) {
        return guardian.distanceToSqr(target) <= range * range
                && !unreachable.containsKey(target.getUUID())
                && guardian.hasLineOfSight(target);
    }

    private float comingTo(net.minecraft.world.entity.Entity target, long now) {
        // Only the latest glob is tracked. A glob at a second patient replaces the note, and the
        // first patient then counts as having no sap in flight.
        return target.getUUID().equals(coming) && now < comingUntil ? healAmount() : 0.0f;
    }

    /** Throws a glob at the patient and notes the heal in flight. */
    private void spit(ServerLevel level, CoreBlockEntity core, Patient patient) {
        Entity target = patient.target();
        // This resets nextSpit even when spit() threw no glob, so a failed throw waits out a full
        // cooldown before the next try.
        SapGlobEntity glob = SapGlobEntity.spit(level, guardian, target, healAmount(), patient.tree(), patient.relight(), core.seat());
        if (glob == null) {
            return;
        }
        spits++;
        coming = target.getUUID();
        // The 2 extra ticks keep the heal counted a little past the glob's flight, so look()
        // doesn't pick the body again before its health has risen.
        comingUntil = level.getGameTime() + glob.flightTicks() + 2;
        guardian.swing(InteractionHand.MAIN_HAND);
        guardian.playSound(SoundEvents.LLAMA_SPIT, 1.2F, 0.6F);
        UnitMind.think(guardian, "Spat sap at " + (patient.tree() != null ? "its Ascended Tree" : target.getName().getString()) + " "
                + Math.round(guardian.distanceTo(target)) + " blocks off"
                + (patient.relight() ? " (cut off, its trail back: to re-light it)" : ""), target.blockPosition());
    }

    /** The glob fell short: blacklist the body for a while. */
    void missed(ServerLevel level, Entity target) {
        unreachable.put(target.getUUID(), level.getGameTime() + UNREACHABLE_TICKS);
        // Clearing the in-flight note lets look() count this body's full need again once its
        // blacklist lapses.
        if (target.getUUID().equals(coming)) {
            coming = null;
        }
    }

    static final long UNREACHABLE_TICKS = 600; // half a minute
    static final double RELIGHT_NEED = 0.5; // a relightable tree counts as at least this hurt

    /** A glob lands: it heals the body or mends the cocoon, re-lighting the cocoon's tree when asked,
     *  then shows particles and plays a sound. */
    static void landed(ServerLevel level, @Nullable CoreGuardianEntity owner, Entity target, float amount, @Nullable BlockPos tree, boolean relight, @Nullable BlockPos corePos) {
        boolean healed = false;
        if (target instanceof LivingEntity body && body.isAlive()) {
            float before = body.getHealth();
            body.heal(amount);
            // A heal counts only if health actually rose, so a body already at full health gets no
            // cheer.
            healed = body.getHealth() > before;
        } else if (target instanceof InfectedCarcassEntity cocoon && cocoon.isAlive()) {
            healed = cocoon.mend(amount);
            // The core is found from the owner, or else from the core position the glob carried.
            if (relight && tree != null) {
                // The tree is re-lit only when an owning core is found. With neither an owner nor
                // corePos, nothing is re-lit.
                CoreBlockEntity owning = owner != null ? owner.obriRo$getCore(level).orElse(null)
                        : corePos != null ? ColonyLookup.findCore(level, corePos).orElse(null) : null;
                if (owning != null && owning.carcasses().relightByWarden(owning, level, tree)) {
                    healed = true;
                }
            }
        }
        if (owner != null) {
            // Counted for every landed glob that has an owner, whether or not it healed.
            owner.warden().heals++; // counted for the warden that threw it
        }
        Vec3 at = SapGlobEntity.aimOf(target);
        level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, new ItemStack(Items.SLIME_BALL)),
                at.x, at.y, at.z, 10, 0.2D, 0.2D, 0.2D, 0.08D);
        if (healed) {
            // Only a glob that healed gets the cheer.
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER, at.x, at.y + 0.3D, at.z, 5, 0.3D, 0.3D, 0.3D, 0.0D);
        }
        level.playSound(null, at.x, at.y, at.z, SoundEvents.HONEY_BLOCK_SLIDE,
                SoundSource.HOSTILE, 0.8F, 1.3F);
    }

    // -- rest trees: between patients the guardian rests by one of the colony's Ascended Trees,
    // or roams the Sap Web band when there is none to rest by.

    /** How long everything near the rest tree must stay whole before the guardian moves on. */
    static int restWholeTicks() {
        return Math.max(1, ColonyConfig.ticks(ColonyConfig.GUARDIAN_REST_WHOLE_SECONDS));
    }

    /** The guardian's leap reach. */
    static double huntRange() {
        return CoreGuardianEntity.leapReach();
    }

    @Nullable
    private BlockPos restTree;          // the tree it rests by; null while roaming
    @Nullable
    private BlockPos lastTree;          // the tree it last left
    /**
     * A far-past start makes the first roam() pick at once when roaming.
     */
    private long restPickedAt = Long.MIN_VALUE / 4; // when the rest tree or roam point was last picked
    private boolean nightSeen;          // a night has passed since the pick
    private boolean reached;            // arrived at restTree
    private long wholeSince = -1;       // since when everything near the tree is whole, or -1
    /** Trees rested by, with the tick each was last picked, oldest first; at most
     *  {@link #RESTED_KEPT} are kept. */
    private final java.util.Map<Long, Long> restedAt = new java.util.LinkedHashMap<>();
    private int rests;
    static final int RESTED_KEPT = 64;

    /** The rest tree, or null. */
    @Nullable
    BlockPos restTree() { return restTree; }
    @Nullable
    BlockPos lastTree() { return lastTree; }
    long restPickedAt() { return restPickedAt; }
    boolean reached() { return reached; }
    int rests() { return rests; }

    /** Whether the guardian stands within {@link #REST_RADIUS} of its rest tree. */
    boolean byRestTree() {
        if (restTree == null) {
            return false;
        }
        double dx = guardian.getX() - (restTree.getX() + 0.5);
        double dz = guardian.getZ() - (restTree.getZ() + 0.5);
        // 36.0 is REST_RADIUS squared (6 × 6), measured horizontally. Height may differ by up to 3
        // blocks.
        return dx * dx + dz * dz <= 36.0 && Math.abs(guardian.getY() - restTree.getY()) <= 3.0;
    }

    static final int ROAM_TICKS = 1200; // how long a roam point lasts before a new one is picked (a minute)
    static final int ROAM_TRIES = 12;
    static final int REST_LOOK_TICKS = 20;

    static final double ROAM_TURN = Math.PI / 3; // the largest bend off the current bearing
    static final double REST_TREE_REACH = 128.0;

    /** Rest bookkeeping: notes arrival at the rest tree, and picks a new tree or roam point at
     *  dawn, when the roam point grows old, when a tree turns up while roaming, when the tree is
     *  gone, or when everything near it has stayed whole long enough. */
    void roam(ServerLevel level, CoreBlockEntity core, boolean held) {
        long now = level.getGameTime();
        // This is noted before the held and cocooning return, so a night still counts while the
        // guardian is held.
        if (!level.isDay()) {
            nightSeen = true;
        }
        if (held || guardian.cocooning()) {
            return;
        }
        if (restTree != null && !reached && byRestTree()) {
            reached = true;
            UnitMind.think(guardian, "Resting by its Ascended Tree at "
                    + restTree.toShortString(), restTree);
        }
        String why = null;
        if (guardian.home() == null) {
            why = "no rest spot";
        } else if (nightSeen && level.isDay()) {
            why = "dawn";
        } else if (restTree == null) {
            // Roaming: a new point once the old one is old, or a tree as soon as one turns up.
            if (now - restPickedAt >= ROAM_TICKS) {
                why = "a new point";
            } else if (guardian.tickCount % 100 == 0 && !restTrees(level, core).isEmpty()) {
                why = "a tree to rest by";
            }
        } else if (guardian.tickCount % REST_LOOK_TICKS == 0) {
            if (!core.carcasses().colonyTreeAt(restTree)) {
                why = "its tree is gone";
            } else if (reached) {
                // The regroup clock runs only once the guardian has reached its tree.
                if (!wholeNear(level, core, net.minecraft.world.phys.Vec3.atBottomCenterOf(restTree))) {
                    wholeSince = -1;
                } else if (wholeSince < 0) {
                    wholeSince = now;
                } else if (now - wholeSince >= restWholeTicks()) {
                    // Divides by 20 ticks per second. For example, 600 ticks shows as "30 s".
                    why = "all whole for " + (restWholeTicks() / 20) + " s";
                }
            }
        }
        if (why != null) {
            pickNext(level, core, why);
        }
    }

    /** The colony's Ascended Trees within {@link #REST_TREE_REACH} of the core. */
    private static List<ColonyCarcasses.WardenTree> restTrees(ServerLevel level, CoreBlockEntity core) {
        // 128.0 is REST_TREE_REACH, measured from the core seat, not from the guardian.
        return core.carcasses().treesNear(level, net.minecraft.world.phys.Vec3.atBottomCenterOf(core.seat()), REST_TREE_REACH);
    }

    static final double REST_RADIUS = 6.0; // how near the tree counts as by it
    static final double FOOT_OUT = 3.0;    // how far from the tree the foot spot lies

    /** Picks the next rest tree, or a roam point when there is none.
     *  @param why the reason for the pick, shown in the guardian's thoughts */
    void pickNext(ServerLevel level, CoreBlockEntity core, String why) {
        long now = level.getGameTime();
        BlockPos was = restTree;
        // Every tree with a foot spot is a candidate.
        List<Choice> choices = new ArrayList<>();
        for (ColonyCarcasses.WardenTree tree : restTrees(level, core)) {
            BlockPos foot = footOf(level, core, tree.pos());
            if (foot == null) {
                continue;
            }
            // The same need as in look(), but without sap in flight.
            double need = 1.0 - tree.cocoon().health() / 40.0F;
            if (tree.relightable()) {
                need = Math.max(need, RELIGHT_NEED);
            }
            // Trees never rested by get Long.MIN_VALUE, so they rank as the oldest.
            choices.add(new Choice(tree, foot,
                    !CoreGuardianEntity.takenHome(level, foot, guardian), need,
                    restedAt.getOrDefault(tree.pos().asLong(), Long.MIN_VALUE), guardian.distanceToSqr(Vec3.atBottomCenterOf(tree.pos()))));
        }
        // Don't pick the same tree twice in a row unless it is the only one.
        if (choices.size() > 1 && was != null) {
            // The last tree is dropped before the free-spot filter, so a taken other tree still
            // beats going back to a free last tree.
            choices.removeIf(choice -> choice.tree().pos().equals(was));
        }
        // Trees with a free foot spot outrank taken ones.
        if (choices.stream().anyMatch(Choice::free)) {
            choices.removeIf(choice -> !choice.free());
        }
        // The most hurt wins; among whole trees the one rested by longest ago; ties go to the nearest.
        Choice best = null;
        for (Choice next : choices) {
            if (best == null) {
                best = next;
                continue;
            }
            // If either tree is hurt, need decides, so any hurt tree beats a whole one. Between
            // whole trees the smaller rested tick, rested by longest ago, wins.
            boolean hurt = next.need() > 1e-4 || best.need() > 1e-4;
            int order = hurt ? Double.compare(next.need(), best.need()) : Long.compare(best.rested(), next.rested());
            boolean equal = hurt ? Math.abs(next.need() - best.need()) < 1e-6 : next.rested() == best.rested();
            // Ties on need, or on rested tick, go to the nearer tree by squared distance.
            if (equal ? next.away() < best.away() : order > 0) {
                best = next;
            }
        }
        if (was != null) {
            lastTree = was;
        }
        restPickedAt = now;
        // A pick made at night counts the night as seen, so the coming dawn triggers another pick.
        nightSeen = !level.isDay(); // a night under way at the pick counts as seen
        reached = false;
        wholeSince = -1;
        if (best == null) {
            // No tree to rest by: roam the Sap Web band.
            restTree = null;
            BlockPos point = roamPoint(level, core);
            if (point != null) {
                guardian.restAt(point);
                UnitMind.think(guardian, "No Ascended Tree to rest by (" + why
                        + "): roaming the Sap Web band, to "
                        + point.toShortString(), point);
            }
            return;
        }
        // Kept across ticks, so stored as an immutable position.
        restTree = best.tree().pos().immutable();
        // Newest last, so the oldest is dropped first.
        restedAt.remove(restTree.asLong());
        restedAt.put(restTree.asLong(), now);
        // Drops the oldest entries until at most RESTED_KEPT remain.
        while (restedAt.size() > RESTED_KEPT) {
            restedAt.remove(restedAt.keySet().iterator().next());
        }
        rests++;
        guardian.restAt(best.foot());
        UnitMind.think(guardian, "Its next rest tree (" + why + "): the Ascended Tree at "
                        + restTree.toShortString() + ", "
                        + Math.round(Math.sqrt(best.away())) + " blocks off"
                        + (best.need() > 1e-4 ? ", hurt" : ""), restTree);
    }

    /** {@link #pickNext}'s per-tree scores. */
    private record Choice(ColonyCarcasses.WardenTree tree, BlockPos foot,
                          boolean free, double need, long rested, double away) {}

    /** The foot spot by a tree: a ground cell {@link #FOOT_OUT} blocks out in one of eight
     *  directions, dry, kept clear of tendrils, with room above; the nearest one not taken as
     *  another guardian's home, else the nearest, else null. */
    @Nullable
    BlockPos footOf(ServerLevel level, CoreBlockEntity core, BlockPos tree) {
        List<BlockPos> cells = new java.util.ArrayList<>(8);
        for (int i = 0; i < 8; i++) {
            // Steps of 45°. Rounding puts straight spots at (±3, 0) and diagonal ones at (±2, ±2),
            // since cos 45° × 3 is about 2.12.
            double angle = i * Math.PI / 4.0;
            BlockPos column = tree.offset((int) Math.round(Math.cos(angle) * FOOT_OUT), 0,
                    (int) Math.round(Math.sin(angle) * FOOT_OUT));
            BlockPos cell = CoreGuardianEntity.groundCell(level, column, 2);
            if (cell != null && level.getBlockState(cell).getFluidState().isEmpty()
                    && !core.tendrilsKeepOff(cell) && !core.tendrilsKeepOff(cell.below())) {
                BlockState up = level.getBlockState(cell.above());
                // There must be room above: air, or a replaceable block with no fluid.
                if (up.isAir() || up.canBeReplaced() && up.getFluidState().isEmpty()) {
                    cells.add(cell);
                }
            }
        }
        cells.sort(Comparator.comparingDouble(spot -> guardian.distanceToSqr(
                net.minecraft.world.phys.Vec3.atBottomCenterOf(spot))));
        for (BlockPos cell : cells) {
            if (!CoreGuardianEntity.takenHome(level, cell, guardian)) {
                return cell;
            }
        }
        // When every spot is taken it still returns the nearest, which is why pickNext checks
        // takenHome again.
        return cells.isEmpty() ? null : cells.get(0);
    }

    /** A point in the Sap Web band near the guardian's bearing from the core, bent by up to
     *  {@link #ROAM_TURN}, or null when {@link #ROAM_TRIES} tries find none. */
    @Nullable
    BlockPos roamPoint(ServerLevel level, CoreBlockEntity core) {
        BlockPos c = core.seat();
        // The bearing is atan2(dz, dx), matching cos for x and sin for z below.
        double heading = Math.atan2(guardian.getZ() - (c.getZ() + 0.5), guardian.getX() - (c.getX() + 0.5));
        double min = CoreGuardianEntity.webRingMin();
        double max = CoreGuardianEntity.webRingMax();
        for (int tries = 0; tries < ROAM_TRIES; tries++) {
            // The bearing stays within ±ROAM_TURN (±60°) of the current bearing, and the distance
            // is uniform across the band.
            double bearing = heading + (guardian.getRandom().nextDouble() * 2.0 - 1.0) * ROAM_TURN;
            double dist = min + guardian.getRandom().nextDouble() * (max - min);
            int x = c.getX() + (int) Math.round(Math.cos(bearing) * dist);
            int z = c.getZ() + (int) Math.round(Math.sin(bearing) * dist);
            // Columns in unloaded chunks are skipped, so the heightmap is read only where the
            // chunk is loaded.
            if (!level.hasChunkAt(new BlockPos(x, c.getY(), z))) {
                continue;
            }
            // Y is the heightmap top, ignoring leaves.
            BlockPos cell = new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
            if (CoreGuardianEntity.homeCell(level, core, cell) && !ColonyCarcasses.insideTheDome(c, cell)
                    && !CoreGuardianEntity.takenHome(level, cell, guardian)) {
                return cell;
            }
        }
        return null;
    }

    /** The regroup test: nobody mendable within reach of {@code center} and every tree whole and lit. */
    boolean wholeNear(ServerLevel level, CoreBlockEntity core, Vec3 center) {
        double range = healRange();
        for (LivingEntity body : level.getEntitiesOfClass(LivingEntity.class,
                new net.minecraft.world.phys.AABB(center, center).inflate(range),
                candidate -> patientBody(level, core, candidate))) {
            // The box is a cube, so this trims the search to a sphere of healRange.
            if (body.distanceToSqr(center) <= range * range) {
                return false;
            }
        }
        for (ColonyCarcasses.WardenTree tree : core.carcasses().treesNear(level, center, range)) {
            // A relightable tree counts as not whole even at full health. The 1e-4F allows for
            // float rounding.
            if (tree.relightable() || tree.cocoon().health() < 40.0F - 1e-4F) {
                return false;
            }
        }
        return true;
    }


    /**
     * Only rest state is written. Patient, spit timing, in-flight note and blacklist start fresh
     * after a load.
     */
    void save(CompoundTag tag) {
        if (restTree != null) { tag.putLong("RestTree", restTree.asLong()); }
        if (lastTree != null) { tag.putLong("LastTree", lastTree.asLong()); }
        tag.putLong("RestPickedAt", restPickedAt);
        tag.putBoolean("RestNight", nightSeen);
        tag.putBoolean("RestReached", reached);
        if (!restedAt.isEmpty()) {
            long[] trees = new long[restedAt.size()];
            long[] times = new long[restedAt.size()];
            int k = 0;
            for (var e : restedAt.entrySet()) { trees[k] = e.getKey(); times[k++] = e.getValue(); }
            tag.put("RestedTrees", new net.minecraft.nbt.LongArrayTag(trees));
            tag.put("RestedTimes", new net.minecraft.nbt.LongArrayTag(times));
        }
    }

    void load(CompoundTag tag) {
        // 4 is the NBT long tag type.
        restTree = tag.contains("RestTree", 4) ? BlockPos.of(tag.getLong("RestTree")) : null;
        lastTree = tag.contains("LastTree", 4) ? BlockPos.of(tag.getLong("LastTree")) : null;
        // A missing value falls back to the same far-past sentinel, so a roaming guardian picks a
        // new point at once.
        restPickedAt = tag.contains("RestPickedAt", 4)
                ? tag.getLong("RestPickedAt") : Long.MIN_VALUE / 4;
        nightSeen = tag.getBoolean("RestNight");
        reached = tag.getBoolean("RestReached");
        wholeSince = -1; // the regroup clock restarts on reload
        restedAt.clear();
        long[] trees = tag.getLongArray("RestedTrees");
        long[] times = tag.getLongArray("RestedTimes");
        // The two arrays pair by index. Extra entries in the longer one are ignored, and the saved
        // order keeps the oldest first.
        for (int k = 0; k < Math.min(trees.length, times.length); k++) {
            restedAt.put(trees[k], times[k]);
        }
    }

    /** Where globs leave the guardian: {@link #MOUTH_FORWARD} ahead along its yaw, {@link #MOUTH_UP} up. */
    static Vec3 mouth(CoreGuardianEntity guardian) {
        // Yaw converts from degrees to radians. At yaw 0 the mouth is 1 block toward +z. At yaw 90
        // it is (-1, 0.9, 0) from the feet.
        float yaw = guardian.getYRot() * (float) (Math.PI / 180.0);
        return guardian.position().add(-Mth.sin(yaw) * MOUTH_FORWARD, MOUTH_UP,
                Mth.cos(yaw) * MOUTH_FORWARD);
    }
}
