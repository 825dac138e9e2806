package dev.obriro.colony;

import dev.obriro.ObriRoMod;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.config.ColonyConfig;
import dev.obriro.entity.CoreGuardianEntity;
import dev.obriro.entity.CoreVineEntity;
import dev.obriro.registry.ModBlocks;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Phase 8 of the colony: the Wrapping Vines and the Guardians.
 *
 * <p>The Core grows Wrapping Vines up to their cap and Guardians of levels I to IV, one growth at a
 * time, while it has the biomass for them. Phase 8 starts once enough Ascended Trees have joined.</p>
 */
public final class ColonyPhase8Creatures {

    /** How many joined Ascended Trees Phase 8 starts at, read from the server config. */
    public static int ascendedTreesNeeded() {
        return ColonyConfig.get(ColonyConfig.PHASE8_ASCENDED_TREES);
    }

    /** The live goal: the config value, unless a test overrode it. */
    public int need() {
        // Zero is a real override and does not fall back to the config; only a negative value
        // does.
        return needForTests >= 0 ? needForTests : ascendedTreesNeeded();
    }

    /** Tests lower the goal so they need not grow many trees. A negative value restores the config. */
    public void needForTests(int need) {
        this.needForTests = need;
    }

    public static final String TAG = "phase8Creatures";

    /** The spawned Wrapping Vines, as the entities' own UUIDs. */
    private final List<UUID> vines = new ArrayList<>();
    /** The spawned Guardians the same way; their levels are kept in {@link #guardianLevels}. */
    private final List<UUID> guardians = new ArrayList<>();
    /** The Ascended-Tree count a test set, or -1 for the configured goal ({@link #need()}). */
    private int needForTests = -1;
    /** How many seconds of Phase 8 have actually run. */
    private long secondsTicked;

    /** True once the colony has reached Phase 8 and until the colony is over. */
    public static boolean active(CoreBlockEntity core) {
        return core.phase().number() >= ColonyPhase.GUARDIANS.number() && !core.colonyOver();
    }

    /**
     * Start Phase 8 once the joined-tree count asks for it, and mark the Wrapping Vine upgrade once the
     * colony has enough Ascended Trees for it.
     */
    public void plan(CoreBlockEntity core, ServerLevel level) {
        // Only a colony still in SEEDING moves on to Phase 8, so this runs once; later phases
        // never fall back here.
        if (core.phase() == ColonyPhase.SEEDING && !core.colonyOver()
                && core.carcasses().joinedCount() >= need()) {
            core.enterGuardians();
        }
        // The flag is tested first, so the log line and the save mark come only once. Nothing here
        // clears it again; only load and the test hook do.
        if (!vineUpgrade && active(core) && core.carcasses().joinedCount() >= vineUpgradeTrees()) {
            vineUpgrade = true;
            core.setChanged();
            ObriRoMod.LOGGER.info("Core at {}: {} Ascended Trees - its Wrapping Vines will cocoon and come out upgraded",
                    core.seat().toShortString(), core.carcasses().joinedCount());
        }
    }

    /** How many joined Ascended Trees the colony needs before its Wrapping Vines are upgraded, read from
     *  the server config. */
    public static int vineUpgradeTrees() {
        return ColonyConfig.get(ColonyConfig.VINE_UPGRADE_TREES);
    }

    /** True once the colony has earned the upgrade, whether or not any Vine stands yet. */
    public boolean vineUpgrade() {
        return vineUpgrade;
    }

    /** A test calls this to set the upgrade state directly. */
    public void vineUpgradeForTests(boolean on) {
        vineUpgrade = on;
    }

    /** Whether the colony has earned the upgraded Wrapping Vines. */
    private boolean vineUpgrade;

    /** Run one second of Phase 8 (the caller counts seconds): grow a Vine, advance the Guardian growth,
     *  grow a Guardian. Nothing runs once Phase 8 is no longer active. */
    public void tick(CoreBlockEntity core, ServerLevel level) {
        // A colony that ends mid-growth withers the growth.
        if (growth != null && core.colonyOver()) {
            // This runs before the active check, because active() is already false once the colony
            // is over and the growth would otherwise be left standing.
            growth.wither(level);
            growth = null;
            core.setChanged();
        }
        if (!active(core)) return;
        // Counts only seconds in which Phase 8 was active.
        secondsTicked++;
        growVine(core, level);
        // The growth is advanced before the look for a new one, so a growth that opens this second
        // is already cleared when growGuardian checks.
        tickGrowth(core, level);
        growGuardian(core, level);
    }

    /** Test hook: pins the seconds between Vines and makes the next one due now. A negative value
     *  restores the configured growth time. */
    public void vineEveryForTests(int seconds) {
        vineEveryForTests = seconds;
        // A wait of 0 lets the next growVine call grow a Vine at once.
        vineWait = 0;
    }

    /** The seconds between Vines a test set, or -1 for the configured time ({@link #vineEverySeconds}). */
    private int vineEveryForTests = -1;

    /** The seconds between Vines: the configured growth time, or the override a test set. */
    private int vineEverySeconds() {
        // The configured time is in ticks, so dividing by 20 gives seconds, never below 1. For
        // example, 600 ticks give 30 s, and 10 ticks give 0, which is raised to 1.
        return vineEveryForTests >= 0 ? vineEveryForTests : Math.max(1, CoreVineEntity.growTicks() / 20);
    }

    /**
     * Negative until the first call sets it. A wait of N grows the Vine on the (N+1)th call: N
     * calls count down and the next one grows.
     */
    private int vineWait = -1;

    /** Grow a Wrapping Vine when the wait is over, the cap not reached and the biomass is there beyond
     *  what is kept for the sub-core. */
    private void growVine(CoreBlockEntity core, ServerLevel level) {
        if (vineWait < 0) vineWait = vineEverySeconds();
        if (vineWait > 0) {
            vineWait--;
            return;
        }
        // The cost is in whole biomass; the store counts tenths.
        long cost = CoreVineEntity.biomassCost() * 10L;
        // The cap and the biomass are checked before looking for a cell. The biomass must cover
        // the cost with the sub-core's share still left over.
        if (vines.size() >= CoreVineEntity.cap()
                || core.biomass().tenths() < cost + core.biomassKeptForSubCore()) {
            return;
        }
        // No free cell to come out of: look again in five seconds.
        BlockPos emerge = CoreVineEntity.emergeCell(level, core, vines.size());
        if (emerge == null) {
            vineWait = 5;
            return;
        }
        // If the spend fails, the wait stays at 0 and the next second tries again.
        if (!core.spendBiomassBeyondSubCore(cost)) return;
        if (CoreVineEntity.grow(level, core, emerge) == null) {
            core.addBiomass(cost);   // the Vine could not grow, so the biomass comes back
        }
        // The wait restarts whether or not the Vine grew.
        vineWait = vineEverySeconds();
    }

    /** How many seconds of Phase 8 have run. */
    public long secondsTicked() {
        return secondsTicked;
    }

    // --- guardians -------------------------------------------------------------------------------

    /** The level of every Guardian the colony has made; 0 while it has not been given one yet. */
    private final Map<UUID, Integer> guardianLevels = new LinkedHashMap<>();
    /** Seconds left before the next look for a Guardian growth; negative means the wait is set on the
     *  next tick. */
    private int guardianWait = -1;
    /** The Guardian being grown right now, or null - only ever one. */
    private @Nullable ColonyGuardianGrowth growth;
    /** The seconds a test pinned the Guardian growth time to, or -1 for the configured time ({@link #growthSeconds}). */
    private int growthSecondsForTests = -1;

    /** Test hook: look for a Guardian growth on the next tick. */
    public void guardianLookNowForTests() {
        // A wait of 0 makes the next growGuardian call go past the countdown.
        guardianWait = 0;
    }

    /** A test pins the growth time to a few seconds. A negative value restores the configured time. */
    public void guardianGrowthForTests(int seconds) {
        this.growthSecondsForTests = seconds;
    }

    /** The growth time the colony lives by: the configured seconds, or the override a test set. */
    public int growthSeconds() {
        return growthSecondsForTests >= 0 ? growthSecondsForTests : ColonyGuardianGrowth.growthSeconds();
    }

    /** The Guardian being grown right now, or null. */
    public @Nullable ColonyGuardianGrowth growth() {
        return growth;
    }

    /** Advance the growth by a second, and open it once it is done. */
    private void tickGrowth(CoreBlockEntity core, ServerLevel level) {
        if (growth == null) return;
        // tick returns true once the growth is done; until then only its progress changes.
        if (growth.tick(level)) {
            openGrowth(core, level);
        } else {
            // Keep the growth's progress in the save.
            core.setChanged();
        }
    }

    /** Open the current growth and record the Guardian that comes out of it, if any. */
    private void openGrowth(CoreBlockEntity core, ServerLevel level) {
        ColonyGuardianGrowth opening = growth;
        // Cleared first, so a growth is opened only once.
        growth = null;
        core.setChanged();
        // Null when there was no growth to open, as from the test hook.
        if (opening == null) return;
        CoreGuardianEntity guardian = opening.open(level, core);
        if (guardian != null) {
            // Level 0 marks a Guardian that came out but has not been given its level yet.
            // wantedLevel skips 0, and guardianLevel reports 0 for it. Load keeps levels only for
            // ids in the guardians list, so an entry whose id is not yet listed is dropped on
            // reload.
            guardianLevels.put(guardian.getUUID(), 0);
        }
    }

    /** Test hook: open the growth now instead of waiting out its time. */
    public void openGrowthNowForTests(CoreBlockEntity core, ServerLevel level) {
        openGrowth(core, level);
    }

    /** Showcase only: start a level I growth now at the given spot and grow it fully at once. */
    public boolean growForShowcase(CoreBlockEntity core, ServerLevel level, int spot, int seconds) {
        ColonyGuardianGrowth started = ColonyGuardianGrowth.startAt(level, core, spot, 1, seconds);
        if (started == null) return false;
        growth = started;
        // Integer.MAX_VALUE is enough to finish any growth in one call.
        growth.grow(level, Integer.MAX_VALUE);
        core.setChanged();
        return true;
    }

    private void growGuardian(CoreBlockEntity core, ServerLevel level) {
        // The look interval in seconds, from a tick count: ticks / 20, at least 1.
        int every = Math.max(1, CoreGuardianEntity.lookTicks() / 20);
        if (guardianWait < 0) guardianWait = every;
        if (guardianWait > 0) {
            guardianWait--;
            return;
        }
        // The wait is reset before the checks, so a look that fails for any reason waits a full
        // interval.
        guardianWait = every;
        int want = wantedLevel();
        // want == 0 means all four levels are held. Only one Guardian is made at a time, and
        // nothing starts once the cap is reached.
        if (want == 0 || beingMade() || guardians.size() >= CoreGuardianEntity.cap()) return;
        // The Guardian's price, on top of what is kept for the sub-core.
        long cost = CoreGuardianEntity.mobBiomassTenths() * CoreGuardianEntity.fewestFor(want);
        if (core.biomass().tenths() < cost + core.biomassKeptForSubCore()) return;
        // No place for a Guardian: nothing is spent and the next look waits a full interval.
        if (CoreGuardianEntity.findHome(level, core) == null) return;
        ColonyGuardianGrowth started = ColonyGuardianGrowth.start(level, core, want, growthSeconds());
        if (started == null) return;
        growth = started;
        core.setChanged();
        ObriRoMod.LOGGER.info("Core at {}: a Guardian growth on the shell's inside at {} ({} cells), to hold a Guardian {} for {} s",
                core.seat().toShortString(), BlockPos.containing(started.center()).toShortString(), started.cells().size(),
                CoreGuardianEntity.roman(want), started.secondsLeft());
        // A growth time of 0 (a test may set it) opens the growth in the same second.
        if (started.secondsLeft() <= 0) openGrowth(core, level);
    }

    /** The smallest Guardian level (1 to 4) nobody has yet, or 0 if all four are taken. */
    public int wantedLevel() {
        for (int lvl = 1; lvl <= 4; lvl++) {
            // Levels are filled lowest first. If II is forgotten while III and IV stand, the next
            // growth is a II.
            if (!guardianLevels.containsValue(lvl)) return lvl;
        }
        return 0;
    }

    /** True while a growth runs or a listed Guardian has not been given a level yet. */
    public boolean beingMade() {
        if (growth != null) return true;
        for (UUID id : guardians) {
            if (guardianLevel(id) == 0) return true;
        }
        return false;
    }

    /** Called when a Guardian has been made: counted, its level recorded. */
    public void guardianMade(CoreBlockEntity core, UUID id, int lvl) {
        if (!guardians.contains(id)) guardians.add(id);
        guardianLevels.put(id, lvl);
        core.setChanged();
    }

    /** The level of a Guardian: 1..4 made, 0 listed but without a level yet, -1 not one of this Core's. */
    public int guardianLevel(UUID id) {
        Integer lvl = guardianLevels.get(id);
        // The level map is asked first, so an id recorded by openGrowth but not yet listed still
        // reports 0.
        return lvl != null ? lvl : (guardians.contains(id) ? 0 : -1);
    }

    // --- sap webs --------------------------------------------------------------------------------

    /** Sap Webs handed to the Core that no creature holds any more, as packed block positions. */
    private final LongOpenHashSet orphanWebs = new LongOpenHashSet();

    /** When each Web last sent a squad, for the per-Web cooldown. */
    private final Map<Long, Long> webSquadAt = new HashMap<>();
    /** Catches counted, for the status line and the tests. */
    private int webSquads;

    /** Add Sap Webs to the orphaned set. */
    public void orphanWebs(CoreBlockEntity core, Collection<Long> webs) {
        if (webs.isEmpty()) return;
        // A set, so a Web handed over twice is kept once.
        orphanWebs.addAll(webs);
        core.setChanged();
    }

    /** True while the Web at this cell is an orphaned one. */
    public boolean orphanWeb(long key) {
        return orphanWebs.contains(key);
    }

    /** The orphaned Web cells, read-only. */
    public Set<Long> orphanWebs() {
        return Collections.unmodifiableSet(orphanWebs);
    }

    /** Take up to {@code count} orphaned Webs. Cells in unloaded chunks stay in the set; loaded ones
     *  leave it, and are returned only if a Sap Web still stands there. */
    public List<Long> takeOrphanWebs(CoreBlockEntity core, ServerLevel level, int count) {
        List<Long> taken = new ArrayList<>();
        if (orphanWebs.isEmpty() || count <= 0) return taken;
        // Iterates over a copy, so removing from the set inside the loop is allowed.
        for (long key : orphanWebs.toLongArray()) {
            if (taken.size() >= count) break;
            BlockPos pos = BlockPos.of(key);
            // An unloaded cell stays for a later call and does not count toward count.
            if (!level.hasChunkAt(pos)) continue;
            // A loaded cell leaves the set even when its Sap Web is gone, so a missing Web is
            // dropped for good.
            orphanWebs.remove(key);
            if (level.getBlockState(pos).is(ModBlocks.SAP_WEB)) taken.add(key);
        }
        core.setChanged();
        return taken;
    }

    /** The ticks a Web must wait before the same Web may send another squad, read from the server
     *  config. */
    public static int webSquadTicks() {
        return ColonyConfig.ticks(ColonyConfig.SAP_WEB_SQUAD_SECONDS);
    }

    /** Something got caught in one of the colony's Sap Webs: send units to the Web. The cooldown is per
     *  Web, so a body standing in one cannot summon a squad every tick. */
    public boolean webSquad(CoreBlockEntity core, ServerLevel level, BlockPos web, LivingEntity body, String why) {
        if (core.colonyOver()) return false;
        long now = level.getGameTime();
        Long last = webSquadAt.get(web.asLong());
        // The cooldown is in game ticks; exactly webSquadTicks() after the last squad is already
        // allowed.
        if (last != null && now - last < webSquadTicks()) return false;
        // The time is stored before the squad is sent, so the cooldown starts even if no unit goes
        // out.
        webSquadAt.put(web.asLong(), now);
        // Past 128 Webs, only expired entries are dropped; the map can stay larger while all of
        // them are still cooling down.
        if (webSquadAt.size() > 128) {
            webSquadAt.values().removeIf(at -> now - at >= webSquadTicks());
        }
        if (!(body instanceof Player)) {
            // Players are not recorded as aggressors here.
            core.recordAggressor(body, null);
        }
        webSquads++;
        int out = core.breaches().webCatch(core, level, web, body);
        ObriRoMod.LOGGER.info("Core at {}: {} caught in a Sap Web at {} ({}): {} unit(s) on the way",
                core.seat().toShortString(), body.getName().getString(), web.toShortString(), why, out);
        return true;
    }

    /** Catches counted, for status lines and tests. */
    public int webSquads() {
        return webSquads;
    }

    // --- the creatures the colony lives with -----------------------------------------------------

    public List<UUID> vines() {
        return Collections.unmodifiableList(vines);
    }

    public List<UUID> guardians() {
        return Collections.unmodifiableList(guardians);
    }

    /** Add a Wrapping Vine to the list; false if it was already there. */
    public boolean addVine(CoreBlockEntity core, UUID id) {
        return add(core, vines, id);
    }

    /** Add a Guardian to the list; false if it was already there. */
    public boolean addGuardian(CoreBlockEntity core, UUID id) {
        return add(core, guardians, id);
    }

    /** Drop a creature from the lists and its Guardian level; true if it was listed. */
    public boolean forget(CoreBlockEntity core, UUID id) {
        guardianLevels.remove(id);
        // The non-short-circuit | removes the id from both lists even when the first one held it.
        boolean was = vines.remove(id) | guardians.remove(id);
        if (was) core.setChanged();
        return was;
    }

    private static boolean add(CoreBlockEntity core, List<UUID> list, UUID id) {
        if (list.contains(id)) return false;
        list.add(id);
        core.setChanged();
        return true;
    }

    // --- queries ---------------------------------------------------------------------------------

    /** The goal line for this phase, held against the currently joined Ascended Trees. */
    public String goalLine(CoreBlockEntity core) {
        return "Phase 8 at " + ColonyNames.count(need(), "Ascended Tree")
                + " (" + core.carcasses().joinedCount() + " joined now)";
    }

    /** The Phase 8 status line. */
    public String status() {
        String line = "Wrapping Vines " + vines.size() + (vineUpgrade ? " (upgraded)" : "")
                + ", Guardians " + guardians.size();
        String growing = growth == null ? "" : ", " + growth.line();
        if (guardians.isEmpty()) return line + growing;
        List<String> levels = new ArrayList<>();
        for (UUID id : guardians) {
            int lvl = guardianLevel(id);
            levels.add(lvl > 0 ? CoreGuardianEntity.roman(lvl) : "being made");
        }
        return line + " (" + String.join(", ", levels) + ")" + growing;
    }

    // --- persistence -----------------------------------------------------------------------------

    /** Write the creatures, the growth and the orphaned webs; nothing is written when there is nothing
     *  to keep. */
    public void save(CompoundTag tag) {
        // secondsTicked, webSquads, the Web cooldowns and the test overrides are never written, so
        // they restart after a load.
        if (vines.isEmpty() && guardians.isEmpty() && !vineUpgrade && orphanWebs.isEmpty() && growth == null) return;
        CompoundTag own = new CompoundTag();
        if (growth != null) own.put("guardianGrowth", growth.save());
        if (!orphanWebs.isEmpty()) own.put("orphanWebs", new LongArrayTag(orphanWebs.toLongArray()));
        if (vineUpgrade) own.putBoolean("vineUpgrade", true);
        own.put("vines", ids(vines));
        own.put("guardians", ids(guardians));
        CompoundTag levels = new CompoundTag();
        for (Map.Entry<UUID, Integer> entry : guardianLevels.entrySet()) {
            levels.putInt(entry.getKey().toString(), entry.getValue());
        }
        own.put("guardianLevels", levels);
        tag.put(TAG, own);
    }

    /** After a paste the creature lists and Guardian levels start empty. */
    public void afterPaste() {
        // The orphaned Webs, the upgrade flag and any growth are kept across a paste.
        vines.clear();
        guardians.clear();
        guardianLevels.clear();
    }

    public void load(CompoundTag tag) {
        vines.clear();
        guardians.clear();
        guardianLevels.clear();
        orphanWebs.clear();
        vineUpgrade = false;
        growth = null;
        // 10 is the NBT compound type. A missing tag leaves the freshly cleared, empty state.
        if (!tag.contains(TAG, 10)) return;
        CompoundTag own = tag.getCompound(TAG);
        if (own.contains("guardianGrowth", 10)) {
            growth = ColonyGuardianGrowth.load(own.getCompound("guardianGrowth"));
        }
        // A missing key reads as an empty array, and a missing flag reads as false.
        for (long key : own.getLongArray("orphanWebs")) orphanWebs.add(key);
        vineUpgrade = own.getBoolean("vineUpgrade");
        // 11 is the NBT int-array type, the form NbtUtils stores a UUID in.
        read(own.getList("vines", 11), vines);
        read(own.getList("guardians", 11), guardians);
        guardianLevels.clear();
        CompoundTag levels = own.getCompound("guardianLevels");
        for (String key : levels.getAllKeys()) {
            try {
                UUID id = UUID.fromString(key);
                // Only levels of Guardians still in the list are kept.
                if (guardians.contains(id)) guardianLevels.put(id, levels.getInt(key));
            } catch (IllegalArgumentException e) {
                ObriRoMod.LOGGER.warn("A Guardian level whose id is not one was left out: {}", key);
            }
        }
    }

    private static ListTag ids(List<UUID> list) {
        ListTag out = new ListTag();
        for (UUID id : list) out.add(NbtUtils.createUUID(id));
        return out;
    }

    private static void read(ListTag list, List<UUID> into) {
        for (Tag each : list) {
            try {
                // An entry that does not read as a UUID is logged and skipped; the rest of the
                // list still loads.
                into.add(NbtUtils.loadUUID(each));
            } catch (IllegalArgumentException e) {
                ObriRoMod.LOGGER.warn("A Phase 8 creature id that is not one was left out: {}", each);
            }
        }
    }
}
