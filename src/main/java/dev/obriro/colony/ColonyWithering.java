package dev.obriro.colony;

import dev.obriro.ObriRoMod;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.debug.ColonyLens;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * The dead colonies. When a colony is over - its Core broken, or its heart
 * killed - its units do not crumble on the spot: they wither, smoke and ash
 * rising from them, and then crumble (see {@link ColonyWithering.Clock}).
 * While the Core is gone but its SubCores keep the units alive, a countdown
 * runs instead, and only when it elapses does the colony die.
 *
 * <p>A colony that died is REMEMBERED here, so a unit of it that turns up
 * later withers too.
 */
public final class ColonyWithering extends SavedData {
    /** The wither: 3 seconds for a body, 10 for a heart. */
    public static final int WITHER_TICKS = 60;
    public static final int HEART_WITHER_TICKS = 200;
    /** Records saved without a {@code whole} flag count as whole up to this stage. */
    public static final int LAST_WITHERING_STAGE = 2;

    private static final String DATA_NAME = "core_colony_withered";
    private static final String TICKS_TAG = "WitherTicks";

    /** One dead colony. {@code gameTime} is when its Core was broken or its
     * heart died; {@code withersAt} is when its units die out, and equals
     * {@code gameTime} when there was no countdown. {@code counting} is true
     * while that countdown runs (the Core is gone). {@code lostSubCores} are
     * the SubCores killed during the countdown, each of which took 2 minutes
     * off it. */
    public record Death(long gameTime, BlockPos core, int stage,
            boolean whole, boolean heart, long withersAt,
            boolean counting, List<UUID> lostSubCores) {
        /** A dead colony with no countdown. */
        public Death(long gameTime, BlockPos core, int stage,
                boolean whole, boolean heart) {
            // withersAt equals gameTime, so over() is true from the moment this death is recorded.
            this(gameTime, core, stage, whole, heart, gameTime, false, List.of());
        }

        /** Has the colony's time run out? */
        public boolean over(long now) {
            return withersAt <= now;
        }

        /** Ticks until the units crumble: the end of the countdown plus the wither. */
        public long dieOutTicks(long now) {
            // With withersAt 1000, a heart death and now 900, this gives 100 + 200 = 300 ticks,
            // which seconds() turns into 15.
            return withersAt + (heart ? HEART_WITHER_TICKS : WITHER_TICKS) - now;
        }

        Death counting(long at, boolean still, List<UUID> lost) {
            // The copy keeps the record's list apart from the list the caller goes on changing.
            return new Death(gameTime, core, stage, whole, heart, at, still, List.copyOf(lost));
        }
    }

    /** The colony about to die out, for the readout on a unit. */
    public record DieOut(UUID coreId, BlockPos core, long seconds) {}

    /**
     * Insertion order fixes the save order and breaks ties in dieOut.
     */
    private final Map<UUID, Death> deaths = new LinkedHashMap<>();

    /** A SubCore that was KILLED while its Core was NOT loaded: the Core takes
     * its boosts off the next time it runs. {@code at} is the tick it was
     * killed. */
    public record LostAway(UUID subCore, long at) {}

    /**
     * Each list grows in arrival order, which is what makes takeLostAway oldest first.
     */
    private final Map<UUID, List<LostAway>> lostAway = new LinkedHashMap<>();

    /** A unit able to wither, and the clock that withers it. */
    public interface Withers extends CoreLinked {
        ColonyWithering.Clock obriRo$wither();

        /** True to wither even when the death did not take the whole colony. */
        default boolean obriRo$withersInEveryStage() {
            return false;
        }
    }

    /** Whether this death withers this body. */
    public static boolean withersWith(Withers body, Death death) {
        // A death that did not take the whole colony withers only bodies that wither in every
        // stage.
        return death.whole() || body.obriRo$withersInEveryStage();
    }

    /** The record, kept in the overworld's data storage. */
    public static ColonyWithering get(ServerLevel level) {
        // One record for the whole server, whichever level asks for it.
        return level.getServer().overworld().getDataStorage()
                .computeIfAbsent(
                new SavedData.Factory<>(ColonyWithering::new, (tag, registries) -> load(tag)),
                DATA_NAME);
    }

    /** The Core was broken. A colony that is not over dies at once; one that
     * is over starts its countdown, or dies at once if the countdown is
     * already up. A colony already recorded is not dealt with twice. */
    public static void coreBroken(ServerLevel level, CoreBlockEntity core) {
        if (!core.colonyStarted()) return;        // nothing ever came out of it
        // A colony not yet over is ended here before the record is checked. end() replaces any
        // death already stored for it.
        if (!core.colonyOver()) {
            end(level, core, false);
            return;
        }
        if (get(level).died(core.coreId())) return;   // already recorded
        // An end equal to now counts as up, which matches over(), where withersAt <= now means
        // over.
        if (core.withersAt() > level.getGameTime()) countdown(level, core);
        else end(level, core, true);              // the countdown is already up
    }

    /** The Core is gone but its SubCores keep its units alive: start the
     * countdown from the Core's own fields. */
    private static void countdown(ServerLevel level, CoreBlockEntity core) {
        ColonyWithering record = get(level);
        long now = level.getGameTime();
        // A countdown death always uses the heart wither of 200 ticks. It is whole, so it takes
        // every unit, and it ends at the Core's own withersAt.
        record.deaths.put(core.coreId(), new Death(now, core.seat().immutable(),
                core.phase().number(), true, true, core.withersAt(), true, List.of()));
        record.setDirty();
        ObriRoMod.LOGGER.info("Core at {}: its egg was broken while its SubCores keep its units"
                        + " alive: they die out in {} s (the countdown goes on with no Core)",
                core.seat().toShortString(),
                seconds(core.withersAt() + HEART_WITHER_TICKS - now));
    }

    // === the countdown ==================================
    /** Ends every countdown whose time has run out. */
    public static void tick(ServerLevel level) {
        ColonyWithering record = get(level);
        long now = level.getGameTime();
        // The ended ids are gathered first, so the map is written only after the walk over it.
        List<UUID> ended = new ArrayList<>();
        record.deaths.forEach((coreId, death) -> {
            if (death.counting() && death.over(now)) ended.add(coreId);
        });
        for (UUID id : ended) endCountdown(level, record, id, "its countdown is over");
    }

    /** Stop the countdown and let its colony wither; the reason only words the log. */
    private static void endCountdown(ServerLevel level, ColonyWithering record,
            UUID id, String why) {
        Death death = record.deaths.get(id);
        if (death == null || !death.counting()) return;
        // the end is never later than now
        Death over = death.counting(Math.min(death.withersAt(),
                level.getGameTime()), false, death.lostSubCores());
        record.deaths.put(id, over);
        record.setDirty();

        ServerLevel overworld = level.getServer().overworld();
        if (overworld.isLoaded(death.core()))
            overworld.playSound(null, death.core(), SoundEvents.BEACON_DEACTIVATE,
                    SoundSource.BLOCKS, 2.0F, 0.6F);

        int bodies = witherLoaded(level, id, over);
        ObriRoMod.LOGGER.info("The dead colony of the Core at {}: {}: its units, worms, growths"
                        + " and SubCores wither ({} loaded); its carcasses go grey",
                death.core().toShortString(), why, bodies);
    }

    /** Start the wither of every living body of the colony in every loaded
     * level that this death withers. Returns how many bodies started. */
    private static int witherLoaded(ServerLevel level, UUID id, Death death) {
        int count = 0;
        for (ServerLevel each : level.getServer().getAllLevels()) {
            List<Withers> bodies = new ArrayList<>();
            // Bodies are gathered before any is started, so start() does not run while the level's
            // entities are being walked.
            for (Entity entity : each.getAllEntities())
                if (entity instanceof Withers body && entity.isAlive()
                        && !body.obriRo$wither().on()
                        && id.equals(body.obriRo$getCoreId())
                        && withersWith(body, death))
                    bodies.add(body);
            for (Withers body : bodies) body.obriRo$wither().start(each);
            count += bodies.size();
        }
        return count;
    }

    // === a countdown under the Core, paid for one SubCore at a time =========
    /** A SubCore of this colony was killed: while the colony's countdown runs,
     * two minutes come off it, and when less was left the colony withers now.
     * A SubCore is counted once. Returns whether the countdown took the loss. */
    public static boolean subCoreLost(ServerLevel level, UUID coreId, UUID subCore) {
        ColonyWithering record = get(level);
        // A null id finds no death, and the call reports no loss taken.
        Death death = coreId == null ? null : record.deaths.get(coreId);
        long now = level.getGameTime();
        if (death == null || !death.counting() || death.over(now)) return false;
        // Each SubCore takes its two minutes off only once.
        if (death.lostSubCores().contains(subCore)) return false;        // already counted
        // The stored list is unmodifiable once copied, so it is copied again to grow it.
        List<UUID> lost = new ArrayList<>(death.lostSubCores());
        lost.add(subCore);
        // 2400 ticks is two minutes at 20 ticks a second. With withersAt 10000 and now 9000, the
        // end becomes max(9000, 7600) = 9000, so the countdown ends on this very call.
        long at = Math.max(now, death.withersAt() - 2400L);             // two minutes off, never before now
        record.deaths.put(coreId, death.counting(at, true, lost));
        record.setDirty();
        ObriRoMod.LOGGER.info("The dead colony of the Core at {}: a SubCore was killed: its 2 minutes"
                        + " go, its units die out in {} s",
                death.core().toShortString(), seconds(at + HEART_WITHER_TICKS - now));
        // The loss is still reported as taken when it ends the countdown outright.
        if (at <= now) endCountdown(level, record, coreId, "its last SubCore's time went with it");
        return true;
    }

    // === a SubCore KILLED while its Core is not loaded ========
    /** A SubCore was killed while its Core is NOT loaded in the overworld:
     * remember it, once, so the Core takes its boosts off when it next runs. */
    public static void lostAway(ServerLevel level, @Nullable BlockPos corePos,
            UUID coreId, UUID subCore) {
        if (corePos == null || coreId == null || subCore == null) return;
        // a loaded Core deals with it itself
        if (level.getServer().overworld().isLoaded(corePos)) return;
        ColonyWithering record = get(level);
        List<LostAway> list = record.lostAway.computeIfAbsent(coreId, id -> new ArrayList<>());
        // A SubCore already remembered for this Core is not added twice.
        if (list.stream().anyMatch(lost -> lost.subCore().equals(subCore))) return;
        list.add(new LostAway(subCore, level.getGameTime()));
        record.setDirty();
        ObriRoMod.LOGGER.info("A SubCore of the Core {} was killed while its Core is not loaded:"
                + " its boosts come off when the Core next runs", coreId);
    }

    /** Takes this colony's SubCores killed while it was not loaded, oldest
     * first, and forgets them. */
    public static List<LostAway> takeLostAway(ServerLevel level, UUID coreId) {
        ColonyWithering record = get(level);
        if (record.lostAway.isEmpty() || coreId == null) return List.of();
        // The removed list itself is handed over, and the record no longer holds it.
        List<LostAway> list = record.lostAway.remove(coreId);
        if (list == null) return List.of();
        record.setDirty();
        return list;
    }

    // === a Core placed again ===============================
    /** A Core was placed again for this colony: a colony still in its
     * countdown comes back, and the countdown is struck off its record and
     * returned. */
    public static Optional<Death> rebuilt(ServerLevel level, UUID coreId) {
        ColonyWithering record = get(level);
        Death death = coreId == null ? null : record.deaths.get(coreId);
        // only a colony STILL in its countdown comes back
        if (death == null || !death.counting()) return Optional.empty();
        record.deaths.remove(coreId);
        record.setDirty();
        return Optional.of(death);
    }

    // === the readout on a unit ==============================================
    /** The LATEST colony about to die out that has this position in reach (or
     * any colony at all, with no range given). */
    public static Optional<DieOut> dieOut(ServerLevel level, BlockPos from, int range) {
        long now = level.getGameTime();
        Map.Entry<UUID, Death> latest = null;
        for (Map.Entry<UUID, Death> entry : get(level).deaths.entrySet()) {
            Death death = entry.getValue();
            // Colonies whose units have already crumbled are left out of the readout.
            if (death.dieOutTicks(now) <= 0) continue;
            if (range > 0) {
                double dx = death.core().getX() - from.getX();
                double dz = death.core().getZ() - from.getZ();
                // Distance is measured on X and Z only, so height does not matter. The cast keeps
                // range * range from overflowing int. A range of 0 or below skips this test.
                if (dx * dx + dz * dz > (double) range * range) continue;
            }
            // The test is strict, so between equal death times the one later in map order wins. A
            // put on an existing key keeps its first place.
            if (latest != null && death.gameTime() < latest.getValue().gameTime()) continue;
            latest = entry;
        }
        return latest == null ? Optional.empty()
                : Optional.of(new DieOut(latest.getKey(), latest.getValue().core(),
                seconds(latest.getValue().dieOutTicks(now))));
    }

    /** Rounded up, and never negative. */
    public static long seconds(long ticks) {
        // Adding 19 before dividing rounds up: 21 ticks give 2 s and 20 give 1 s. Java's division
        // truncates toward zero, and the max catches what is left below 0.
        return Math.max(0L, (ticks + 19) / 20);
    }

    /** Test hook: set a live countdown's end. */
    public static void countdownForTests(ServerLevel level, UUID coreId, long at) {
        ColonyWithering record = get(level);
        Death death = record.deaths.get(coreId);
        if (death == null || !death.counting())
            throw new IllegalStateException("No countdown for " + coreId);
        record.deaths.put(coreId, death.counting(at, true, death.lostSubCores()));
        record.setDirty();
    }

    /** The colony's time ran out: it dies at once. */
    public static void colonyOver(ServerLevel level, CoreBlockEntity core) {
        end(level, core, true);
    }

    private static void end(ServerLevel level, CoreBlockEntity core, boolean heart) {
        UUID id = core.coreId();
        ColonyWithering record = get(level);
        Death death = new Death(level.getGameTime(), core.seat().immutable(),
                core.phase().number(), true, heart);
        record.deaths.put(id, death);
        record.setDirty();

        level.playSound(null, core.seat(), SoundEvents.BEACON_DEACTIVATE,
                SoundSource.BLOCKS, 2.0F, 0.6F);

        witherLoaded(level, id, death);

        // The carcasses go grey and the miasma is released only when a colony dies at once, not
        // when a countdown begins.
        core.carcasses().colonyWithered(core, level);

        // its miasma goes with it
        if (core.getLevel() instanceof ServerLevel own)
            ColonyMiasmaBiome.releaseAll(own, id);
    }

    /** A Core was placed where this colony died: life returns. */
    public static void revived(ServerLevel level, CoreBlockEntity core) {
        ColonyWithering record = get(level);
        if (record.deaths.remove(core.coreId()) != null) record.setDirty();
    }

    // === the questions a unit answers with =================================
    public boolean died(UUID coreId) {
        // A null id is never recorded as dead.
        return coreId != null && deaths.containsKey(coreId);
    }

    public Optional<Death> death(UUID coreId) {
        return coreId == null ? Optional.empty() : Optional.ofNullable(deaths.get(coreId));
    }

    /** The colony died AND its time has run out - NOT merely that its
     * countdown runs. */
    public boolean witheredBy(UUID coreId, long now) {
        return death(coreId).filter(death -> death.over(now)).isPresent();
    }

    /** Whether this body's colony died in a way that withers it and its time has run out. */
    public static boolean colonyDied(ServerLevel level, Entity body) {
        // A body with no Core id never counts as having died with a colony.
        if (!(body instanceof Withers withers) || withers.obriRo$getCoreId() == null) return false;
        long now = level.getGameTime();
        return get(level).death(withers.obriRo$getCoreId()).filter(death -> withersWith(withers, death) && death.over(now)).isPresent();
    }

    /** A body whose Core is gone from every home it could stand in, loaded,
     * while its colony is in no record of dead colonies: the colony is
     * recorded dead now, and true is returned. */
    static boolean orphaned(ServerLevel level, Entity body) {
        if (!(body instanceof Withers withers)) return false;
        BlockPos corePos = withers.obriRo$getCorePos();
        UUID id = withers.obriRo$getCoreId();
        if (corePos == null || id == null) return false;
        // the Core may stand in the body's own level or in the overworld;
        // an unloaded home, or one still holding the Core, proves nothing
        ServerLevel overworld = level.getServer().overworld();
        // In the overworld the one home is checked once.
        for (ServerLevel home : level == overworld ? List.of(level) : List.of(level, overworld))
            if (!home.isLoaded(corePos)
                    || ColonyLookup.findCore(home, corePos).orElse(null) instanceof CoreBlockEntity core
                    && id.equals(core.coreId())) return false;
        ColonyWithering record = get(level);
        if (record.died(id)) return false;     // already recorded
        // Stage 0, not a heart: the body wither of 60 ticks. The end equals the death time, so the
        // colony is over at once.
        record.deaths.put(id, new Death(level.getGameTime(), corePos.immutable(), 0, true, false));
        record.setDirty();
        ObriRoMod.LOGGER.info("{} at {}: its Core at {} is gone and its colony is in no record of"
                        + " dead colonies (a save from before 1.8.7): the colony withers",
                ColonyLens.shortName(body), body.blockPosition().toShortString(), corePos.toShortString());
        return true;
    }

    /** A body joined a level: if its colony is already dead, it withers at once. */
    public static void joined(ServerLevel level, Entity entity) {
        if (!(entity instanceof Withers body) || body.obriRo$wither().on()) return;
        if (colonyDied(level, entity)) body.obriRo$wither().start(level);
    }

    public static int witherTicks(ServerLevel level, Entity body) {
        // Bodies that cannot wither get the body wither length.
        if (!(body instanceof Withers withers)) return WITHER_TICKS;
        return get(level).death(withers.obriRo$getCoreId())
                .filter(Death::heart).isPresent() ? HEART_WITHER_TICKS : WITHER_TICKS;
    }

    // === client ask ===
    /** Is this entity withering? */
    public static boolean withering(Entity entity) {
        return entity instanceof Withers body && body.obriRo$wither().on();
    }

    /** The bob clock a rendered body reads: a withering body's bob HOLDS at
     * the age it had when the wither began. */
    public static float bob(LivingEntity entity, float partialTick) {
        return entity instanceof Withers body ? body.obriRo$wither().bob(partialTick)
                : entity.tickCount + partialTick;
    }

    /** The partial tick to draw with: a withering body is drawn without interpolation. */
    public static float drawTick(Entity entity, float partialTick) {
        // 1.0 draws the body at the end of its interpolation, that is, where it now stands.
        return withering(entity) ? 1.0F : partialTick;
    }

    // === per-body clock ===
    /** A body's wither. The synced flag tells client and server it is on; the
     * server counts the ticks up to {@code limit} and then crumbles the body. */
    public static final class Clock {
        private final LivingEntity body;
        private final EntityDataAccessor<Boolean> flag;
        private int ticks;
        private int limit;   // read once when the wither starts
        // held for a showcase: it withers but never crumbles
        private boolean held;

        // the tickCount the bob freezes at, -1 until the flag syncs
        private int frozenAge = -1;

        public Clock(LivingEntity body, EntityDataAccessor<Boolean> flag) {
            this.body = body;
            this.flag = flag;
        }

        public boolean on() {
            return body.getEntityData().get(flag);
        }

        /**
         * Ticks withered so far.
         */
        public int ticks() {
            return ticks;
        }

        /** The body's bob clock: its normal animation time until the wither,
         * then frozen at the moment it began. */
        public float bob(float partialTick) {
            // Until the flag's sync arrives, frozenAge is -1 and the bob keeps running.
            return on() && frozenAge >= 0 ? frozenAge : body.tickCount + partialTick;
        }

        /** Freezes the bob clock once, when the flag arrives on. */
        public void synced(EntityDataAccessor<?> key) {
            // Set only on the first sync with the flag on; later syncs keep the age it froze at.
            if (flag.equals(key) && on() && frozenAge < 0) frozenAge = body.tickCount;
        }

        /**
         * The wither begins: flag on, silent, still, and a puff of smoke and ash.
         */
        public void start(ServerLevel server) {
            // A body already withering, or removed, is left as it is, so the count is never reset
            // mid-wither.
            if (on() || body.isRemoved()) return;
            ticks = 0;
            limit = witherTicks(server, body);
            // Entity data carries the flag to clients, so one set reaches both sides.
            body.getEntityData().set(flag, true);        // one write: it synchronizes
            body.setSilent(true);
            body.setDeltaMovement(Vec3.ZERO);
            UnitMind.think(body, "Withering: its colony is over (its Core was broken, or its heart died)", null);
            AABB box = body.getBoundingBox();
            server.sendParticles(ParticleTypes.SMOKE, body.getX(), box.minY + box.getYsize() * 0.6, body.getZ(),
                    8, box.getXsize() * 0.35, box.getYsize() * 0.3, box.getZsize() * 0.35, 0.01);
            server.sendParticles(new DustParticleOptions(ColonyWithering.ASH, 1.0F),
                    body.getX(), box.minY + box.getYsize() * 0.5, body.getZ(),
                    10, box.getXsize() * 0.4, box.getYsize() * 0.4, box.getZsize() * 0.4, 0.0);
        }

        /**
         * Hold this body withering forever, for a showcase: {@link #tick}
         * never crumbles it. Server side only.
         */
        public void holdForShowcase() {
            held = true;
            body.getEntityData().set(flag, true);
            body.setSilent(true);
        }

        /**
         * Server: find the death once a second, then count the wither and
         * crumble the body. Client: settle a withering body. Returns true
         * while the body withers.
         */
        public boolean tick() {
            if (!(body.level() instanceof ServerLevel server)) {
                if (!on()) return false;
                settle();
                return true;
            }

            if (!on()) {
                // look once a second, spread over the bodies
                if (Math.floorMod(body.tickCount + body.getId(), 20) != 0) return false;
                // orphaned() records a death whose end is now, so a body it finds starts withering
                // at once, just like one whose colony was already recorded.
                if (!ColonyWithering.colonyDied(server, body) && !ColonyWithering.orphaned(server, body))
                    return false;
                start(server);
            }
            // A removed body still reports withering but is no longer counted.
            if (body.isRemoved()) return true;
            // A held body neither counts ticks nor crumbles.
            if (held) {
                if (body.tickCount % 10 == 0) ash(server, 2);
                return true;
            }

            ticks++;
            if (ticks % 10 == 0) ash(server, 3);

            // The limit is 0 after load(), which sets the flag without start(). It is read here on
            // the first server tick. If the death is no longer recorded, witherTicks falls back to
            // the body wither.
            if (limit <= 0) limit = witherTicks(server, body);          // a body loaded mid-wither
            // The wither ends at the limit itself: 60 ticks for a body, 200 for a heart.
            if (ticks >= limit) crumble(server);
            return true;
        }

        /** The body jumps to where it was last sent, with no interpolation. */
        public void settle() {
            double x = body.lerpTargetX();
            double y = body.lerpTargetY();
            double z = body.lerpTargetZ();
            float yRot = body.lerpTargetYRot();
            float xRot = body.lerpTargetXRot();
            // Nothing is moved when the body already stands at its target, so the jump happens
            // only once.
            if (x == body.getX() && y == body.getY() && z == body.getZ()
                    && yRot == body.getYRot() && xRot == body.getXRot()) return;
            body.lerpTo(x, y, z, yRot, xRot, 0);
            body.setPos(x, y, z);
            body.setYRot(yRot);
            body.setXRot(xRot);
        }

        /** Ash over the body, and a wisp of smoke above it. */
        private void ash(ServerLevel server, int count) {
            AABB box = body.getBoundingBox();
            server.sendParticles(ParticleTypes.WHITE_ASH, body.getX(),
                    box.minY + box.getYsize() * 0.7, body.getZ(),
                    count, box.getXsize() * 0.4, box.getYsize() * 0.3, box.getZsize() * 0.4, 0.0);
            server.sendParticles(ParticleTypes.SMOKE, body.getX(), box.maxY, body.getZ(),
                    1, box.getXsize() * 0.2, 0.05, box.getZsize() * 0.2, 0.01);
        }

        /** The body crumbles to ash and dies. */
        private void crumble(ServerLevel server) {
            // scaled to the body's size
            AABB box = body.getBoundingBox();
            double volume = box.getXsize() * box.getYsize() * box.getZsize();
            double half = box.getYsize() * 0.5;
            server.sendParticles(new DustParticleOptions(ColonyWithering.ASH, 1.6F),
                    body.getX(), box.minY + half, body.getZ(),
                    Mth.clamp((int) (24.0 + volume * 30.0), 24, 80),
                    box.getXsize() * 0.45, half * 0.9, box.getZsize() * 0.45, 0.0);
            server.sendParticles(ParticleTypes.WHITE_ASH, body.getX(), box.minY + half, body.getZ(),
                    16, box.getXsize() * 0.5, half, box.getZsize() * 0.5, 0.02);
            server.sendParticles(ParticleTypes.SMOKE, body.getX(), box.minY + half, body.getZ(),
                    6, box.getXsize() * 0.3, half * 0.5, box.getZsize() * 0.3, 0.02);
            server.playSound(null, body.getX(), body.getY(), body.getZ(),
                    SoundEvents.SOUL_SAND_BREAK, body.getSoundSource(), 1.0F, 0.7F);
            // Health goes to 0 before die(), and the body is removed if die() left it in place.
            body.setHealth(0.0F);
            body.die(body.damageSources().wither());
            if (!body.isRemoved()) body.remove(Entity.RemovalReason.KILLED);
        }

        public void save(CompoundTag tag) {
            // Since a hold is not saved, a held body reloads without withering unless its colony
            // is found dead.
            if (on() && !held) tag.putInt(TICKS_TAG, ticks);   // a showcase hold is not saved
        }

        public void load(CompoundTag tag) {
            if (!tag.contains(TICKS_TAG, Tag.TAG_INT)) return;
            // Clamped to the longest wither. A saved count at or past the body's limit crumbles it
            // on its first server tick.
            ticks = Mth.clamp(tag.getInt(TICKS_TAG), 0, HEART_WITHER_TICKS);
            // Only the flag is set, not start(), so a reloaded body does not puff smoke again,
            // reset its count or read its limit.
            body.getEntityData().set(flag, true);
        }
    }

    // === persistence ===
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        deaths.forEach((id, death) -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("id", id);
            entry.putLong("time", death.gameTime());
            entry.putLong("pos", death.core().asLong());
            entry.putInt("stage", death.stage());
            entry.putBoolean("whole", death.whole());
            // Written only when true; a missing flag reads back as false.
            if (death.heart()) entry.putBoolean("heart", true);
            // withersAt reads back as the death's time when missing
            if (death.withersAt() != death.gameTime()) entry.putLong("withersAt", death.withersAt());
            if (death.counting()) entry.putBoolean("counting", true);
            if (!death.lostSubCores().isEmpty()) {
                ListTag lost = new ListTag();
                for (UUID sub : death.lostSubCores()) lost.add(NbtUtils.createUUID(sub));
                entry.put("lostSubCores", lost);
            }
            list.add(entry);
        });
        tag.put("deaths", list);
        ListTag away = new ListTag();
        lostAway.forEach((core, lost) -> lost.forEach(each -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("core", core);
            entry.putUUID("sub", each.subCore());
            entry.putLong("at", each.at());
            away.add(entry);
        }));
        // The tag is left out when empty; load() then reads an empty list.
        if (!away.isEmpty()) tag.put("lostAway", away);
        return tag;
    }

    public static ColonyWithering load(CompoundTag tag) {
        ColonyWithering record = new ColonyWithering();
        for (Tag raw : tag.getList("deaths", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) raw;
            int stage = entry.getInt("stage");
            // records written before the `whole` flag: whole up to the last withering stage
            boolean whole = entry.contains("whole", Tag.TAG_BYTE)
                    ? entry.getBoolean("whole") : stage <= LAST_WITHERING_STAGE;
            long time = entry.getLong("time");
            long withersAt = entry.contains("withersAt", Tag.TAG_LONG)
                    ? entry.getLong("withersAt") : time;
            List<UUID> lost = new ArrayList<>();
            // UUIDs are stored as int arrays, which is the tag type read back here.
            for (Tag sub : entry.getList("lostSubCores", Tag.TAG_INT_ARRAY))
                lost.add(NbtUtils.loadUUID(sub));
            // An entry without an id is dropped.
            if (entry.hasUUID("id"))
                record.deaths.put(entry.getUUID("id"), new Death(
                        time, BlockPos.of(entry.getLong("pos")), stage, whole,
                        entry.getBoolean("heart"), withersAt, entry.getBoolean("counting"),
                        List.copyOf(lost)));
        }
        for (Tag raw : tag.getList("lostAway", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) raw;
            // Entries missing either id are skipped.
            if (!entry.hasUUID("core") || !entry.hasUUID("sub")) continue;
            record.lostAway.computeIfAbsent(entry.getUUID("core"), id -> new ArrayList<>())
                    .add(new LostAway(entry.getUUID("sub"), entry.getLong("at")));
        }
        return record;
    }

    private static final Vector3f ASH = new Vector3f(0.306F, 0.290F, 0.275F);
}
