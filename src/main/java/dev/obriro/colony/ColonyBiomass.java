package dev.obriro.colony;

import dev.obriro.ObriRoMod;
import dev.obriro.block.ColonyVeins;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.config.ColonyConfig;
import dev.obriro.registry.ModBlocks;

import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Biomass: the colony's earned currency. Stored in tenths so that fractional rewards
 * accumulate exactly without any floating-point drift. Every amount is read live from
 * {@link ColonyConfig}. The Core's BlockEntity holds one of these and persists it.
 */
public final class ColonyBiomass {
    /** Hitbox volume at or below which a mob is worth the minimum feed biomass. */
    public static final double SMALL_BOX = 0.1;
    /** Hitbox volume at or above which a mob is worth the maximum feed biomass. */
    public static final double BIG_BOX = 1.3;
    /** Speed bonus of the fast-roads reward on Infested Ground. */
    public static final double FED_ROAD_SPEED_BONUS = 0.3;

    // ---- reward amounts --------------------------------------------------------------------

    /** Earned when the colony grows over a block that was not its own. */
    public static long perBlock() {
        return ColonyConfig.tenths(ColonyConfig.BIOMASS_PER_BLOCK);
    }

    /** Earned per food item consumed. */
    public static long perFood() {
        return ColonyConfig.tenths(ColonyConfig.BIOMASS_PER_FOOD);
    }

    /** Worm reward for leaves. */
    public static long perLeaf() {
        return ColonyConfig.tenths(ColonyConfig.WORM_LEAF_BIOMASS);
    }

    /** Worm reward for blocks. */
    public static long perWormBlock() {
        return ColonyConfig.tenths(ColonyConfig.WORM_BLOCK_BIOMASS);
    }

    /** Biomass for a mob eaten, scaled by its hitbox. */
    public static long perMob(Entity mob) {
        return perBox(mob.getBbWidth(), mob.getBbHeight());
    }

    /**
     * The biomass a mob of the given hitbox is worth: interpolates {@code feed_mob_biomass_min}→
     * {@code feed_mob_biomass_max} over the hitbox volume between {@link #SMALL_BOX} and
     * {@link #BIG_BOX}, clamped outside that range, rounded to whole biomass and returned in tenths.
     */
    public static long perBox(double width, double height) {
        double minValue = ColonyConfig.get(ColonyConfig.FEED_MOB_BIOMASS_MIN);
        // A max set below the min is raised to it, so every hitbox is then worth the min.
        double maxValue = Math.max(minValue, ColonyConfig.get(ColonyConfig.FEED_MOB_BIOMASS_MAX));
        // Negative sizes count as 0, so the volume is never negative and the weight clamps to 0.
        double volume = Math.max(0.0, width) * Math.max(0.0, width) * Math.max(0.0, height);
        // 1.2 is BIG_BOX - SMALL_BOX. A 0.6 × 0.6 × 1.8 box has volume 0.648, so the weight is
        // (0.648 - 0.1) / 1.2 ≈ 0.457; with min 1 and max 10 that is 1 + 9 × 0.457 ≈ 5.1, rounded
        // to 5, returned as 50 tenths.
        double weight = Mth.clamp((volume - SMALL_BOX) / 1.2, 0.0, 1.0);
        // Rounding happens before scaling, so mob rewards are always whole biomass, multiples of
        // 10 tenths.
        return Math.round(minValue + (maxValue - minValue) * weight) * 10L;
    }

    /** Earned for one block of Infested Ground. */
    public static long perInfestedGround() {
        return ColonyConfig.tenths(ColonyConfig.BIOMASS_PER_INFESTED_GROUND);
    }

    // ---- milestones (reaching these marks unlocks rewards one at a time) -------------------
    public static long fastRoadsMark() {
        return ColonyConfig.tenths(ColonyConfig.FAST_ROADS_MARK);
    }

    public static long moreHealthMark() {
        return ColonyConfig.tenths(ColonyConfig.MORE_HEALTH_MARK);
    }

    public static long healingMark() {
        return ColonyConfig.tenths(ColonyConfig.HEALING_MARK);
    }

    public static long quickMiasmaMark() {
        return ColonyConfig.tenths(ColonyConfig.QUICK_MIASMA_MARK);
    }

    /** What a new unit costs in biomass. */
    public static long unitCost() {
        return ColonyConfig.tenths(ColonyConfig.UNIT_COST);
    }

    /** What a stockpile costs in biomass. */
    public static long stockpileCost() {
        return ColonyConfig.tenths(ColonyConfig.STOCKPILE_COST);
    }

    /** What growing into an empty cell costs. */
    public static long regrowCost() {
        return ColonyConfig.tenths(ColonyConfig.REGROW_COST);
    }

    /** Options on the reward NUMBERS (not the marks): */
    public static double extraHealth() {
        return ColonyConfig.get(ColonyConfig.EXTRA_HEALTH);
    }

    public static int healTicks() {
        return ColonyConfig.get(ColonyConfig.HEAL_EVERY_TICKS);
    }

    public static float heal() {
        return (float) ColonyConfig.get(ColonyConfig.HEAL_AMOUNT);
    }

    /** Id of the permanent max-health modifier the health reward adds. */
    private static final ResourceLocation EXTRA_HEALTH_ID = ObriRoMod.id("biomass_health");

    public enum Earned {
        VEINS,
        WORMS,
        FED,
        CARCASS,
        GROUND_ITEMS
    }

    /** The four marks, in unlock order (same order as {@link #mark}). */
    private static final int MARKS = 4;

    /** The total the mark at {@code index} needs, in unlock order. */
    private static long mark(int index) {
        return switch (index) {
            case 0 -> fastRoadsMark();
            case 1 -> moreHealthMark();
            case 2 -> healingMark();
            default -> quickMiasmaMark();
        };
    }

    private long tenths;
    private int marks;

    public long tenths() {
        return tenths;
    }

    public double value() {
        return tenths / 10.0;
    }

    public int marksReached() {
        return marks;
    }

    // ---- the rewards themselves: one accessor per effect

    public boolean fastRoads() {
        return marks >= 1;
    }

    public boolean moreHealth() {
        return marks >= 2;
    }

    public boolean healing() {
        return marks >= 3;
    }

    public boolean quickMiasma() {
        return marks >= 4;
    }

    // ---- digestion -------------------------------------------------------------------------
    // earn() only adds to the undigested inbox (capped by the backlog); digestion then moves
    // that inbox into the spendable total at a per-minute rate, crossing milestones on the way.

    public static long digestBase() {
        return ColonyConfig.tenths(ColonyConfig.DIGEST_BASE_PER_MINUTE);
    }

    public static double digestPhaseScale() {
        return ColonyConfig.get(ColonyConfig.DIGEST_PHASE_SCALE);
    }

    public static long digestPerSubCore() {
        return ColonyConfig.tenths(ColonyConfig.DIGEST_PER_SUBCORE_PER_MINUTE);
    }

    public static long digestPerTree() {
        return ColonyConfig.tenths(ColonyConfig.DIGEST_PER_TREE_PER_MINUTE);
    }

    /** How much undigested biomass may pile up: earning past it is not accepted. Tenths. */
    public static long backlogMax() {
        return ColonyConfig.tenths(ColonyConfig.DIGEST_BACKLOG_MAX);
    }

    /** The digestion multiplier for a phase: 1 below phase 3, then 1 + (phase - 1) × the
     *  phase scale (negative scales count as 0). */
    public static double phaseMultiplier(int phase) {
        // Phases 1 and 2 give 1; at phase 3 the multiplier jumps straight to 1 + 2 × scale. With
        // scale 0.25, phase 3 is x1.5 and phase 4 is x1.75.
        return phase < 3 ? 1.0 : 1.0 + (phase - 1) * Math.max(0.0, digestPhaseScale());
    }

    /** The digestion rate (tenths/min): the phase-scaled base plus sub-cores and joined trees,
     *  passed through the difficulty. */
    public static long digestRate(int phaseHighest, int subCores, int joinedTrees) {
        // Rounded to whole tenths before the flat per-sub-core and per-tree amounts are added;
        // negative counts add nothing.
        long phaseBase = Math.round(digestBase() * phaseMultiplier(phaseHighest));
        long flat = phaseBase + digestPerSubCore() * Math.max(0, subCores) + digestPerTree() * Math.max(0, joinedTrees);
        return ColonyDifficulty.digestion(flat);
    }

    /** A multiplier readable as is: "x1.5", "x1.35", "x2" (two decimals, trailing zeros trimmed). */
    public static String multiplierText(double multiplier) {
        // Locale.ROOT keeps '.' as the separator the regexes expect. %.2f always prints a point,
        // so only decimals are trimmed: 1.50 gives "1.5", 2.00 gives "2." and then "2", and 10.00
        // gives "10".
        String text = String.format(Locale.ROOT, "%.2f", multiplier).replaceAll("0+$", "").replaceAll("\\.$", "");
        return "x" + text;
    }

    /** What one digestion went through: the total, and how much of it was earned as fed. */
    public record Digested(long total, long fed) {
        public static final Digested NONE = new Digested(0, 0);
    }

    private long undigested;

    /** The part of the backlog that was earned as fed. */
    private long undigestedFed;

    public long undigested() {
        return undigested;
    }

    public long undigestedFed() {
        return undigestedFed;
    }

    /**
     * Earns into the digestion inbox, capped by the backlog. Returns how much was actually
     * accepted; the rest is dropped. {@code fed} marks the accepted part as fed. Tenths.
     */
    public long earn(long amount, boolean fed) {
        if (amount <= 0) return 0;
        // Floored at 0 so a backlog limit lowered below the current inbox accepts nothing rather
        // than a negative amount. The inbox itself is not cut.
        long room = Math.max(0, backlogMax() - undigested);
        long took = Math.min(amount, room);
        undigested += took;
        if (fed) undigestedFed += took;
        return took;
    }

    /** When digestion last ran, in world ticks; -1 = never. */
    private long digestedToAge = -1L;
    public static final long TICKS_PER_MINUTE = 1200L;

    /**
     * Digests the world ticks that passed since the last call at {@code ratePerMinute} (tenths
     * per minute). Fractions carry over as a credit, which is dropped whenever the inbox is empty.
     */
    public Digested digest(long ageNow, double ratePerMinute) {
        // Nothing is digested for the time before the first call or across a clock that went
        // backwards.
        if (digestedToAge < 0 || ageNow < digestedToAge) {
            // First run, or the clock went back: just restart the count from now.
            digestedToAge = ageNow;
            return Digested.NONE;
        }
        long elapsed = ageNow - digestedToAge;
        digestedToAge = ageNow;
        // A zero gap or a non-positive rate keeps the credit; only an empty inbox clears it.
        if (undigested <= 0 || elapsed == 0 || ratePerMinute <= 0) {
            if (undigested <= 0) digestCredit = 0;
            return Digested.NONE;
        }
        // Fractions carry over in the credit: at 30 tenths/min over 50 ticks, 30 × 50 / 1200 =
        // 1.25, so 1 tenth moves and 0.25 is kept for the next call.
        double wanted = digestCredit + ratePerMinute * elapsed / (double) TICKS_PER_MINUTE;
        // An infinite rate makes wanted infinite, so the whole inbox moves at once; that is the
        // "all at once" case in digestNote.
        long whole = wanted >= (double) undigested ? undigested : (long) Math.floor(wanted);
        digestCredit = whole >= undigested ? 0 : wanted - whole; // drained: no banked saving for later
        return move(whole);
    }

    /** The fractional remainder of the digestion credit, carried between calls. */
    private double digestCredit;

    /** Test-only switch, off by default. */
    public static volatile boolean testsDigestAtOnce = false;

    /** Ticks before a unit that found no healing ground looks again. */
    static final int SEEK_AGAIN_TICKS = 100;

    /** Digests the whole inbox at once. */
    public Digested digestAll() {
        return move(undigested);
    }

    /** Moves {@code whole} out of the inbox into the spendable total, fed part first. */
    private Digested move(long whole) {
        if (whole <= 0) return Digested.NONE;
        // The fed part leaves first and never exceeds whole, which keeps undigestedFed <=
        // undigested.
        long fed = Math.min(undigestedFed, whole);
        undigested -= whole;
        undigestedFed -= fed;
        tenths += whole;
        reach();
        return new Digested(whole, fed);
    }

    /** A readout of the digestion: the rate, the phase multiplier and what is left to digest. */
    public String digestNote(double ratePerMinute, double phaseMultiplier) {
        // An infinite rate means everything is digested at once.
        String rate = Double.isInfinite(ratePerMinute) ? "all at once" : grouped(Math.round(ratePerMinute)) + "/min";
        // The phase note is left out for an infinite rate and for multipliers of 1 or less.
        String boosted = phaseMultiplier > 1.0 && !Double.isInfinite(ratePerMinute)
                ? " (phase " + multiplierText(phaseMultiplier) + ")" : "";
        if (undigested <= 0) {
            return " (nothing to digest, up to " + rate + boosted + ")";
        }
        String note = " (+" + rate + " digesting" + boosted + ", " + grouped(undigested) + " to digest";
        // Once the inbox reaches the limit, earn() accepts nothing.
        if (undigested >= backlogMax()) note += " - full, eating earns nothing";
        return note + ")";
    }

    /** Thousands-grouped biomass ("14,370", "1,437.5") from tenths. */
    public static String grouped(long tenths) {
        // Fractional tenths keep one decimal: 14375 gives "1,437.5", 143700 gives "14,370".
        if (tenths % 10 != 0) return String.format(Locale.ROOT, "%,.1f", tenths / 10.0);
        return String.format(Locale.ROOT, "%,d", tenths / 10);
    }

    /** Adds a positive amount; other amounts are ignored. */
    public void add(long amount) {
        // reach() runs even when nothing is added, so marks lowered in the config are picked up.
        if (amount > 0) tenths += amount;
        reach();
    }

    /** Sets the total. Lowering it never goes below zero unless the total is already in debt. */
    public void set(long value) {
        // Raising is always taken as is. Lowering stops at zero, or at the current debt if the
        // total is already negative: 30 set to -20 gives 0, and -50 set to -80 stays at -50.
        tenths = value >= tenths ? value : Math.max(Math.min(0L, tenths), value);
        reach();
    }

    private void reach() {
        while (marks < MARKS && tenths >= mark(marks)) marks++; // marks are only ever gained
    }

    /** Spends only when fully affordable; returns whether it was. */
    public boolean spend(long cost) {
        // A zero or negative cost spends nothing and reports false.
        if (cost <= 0 || tenths < cost) return false;
        tenths -= cost;
        return true;
    }

    /** Spends without asking; the total may go negative. */
    public void spendIntoDebt(long cost) {
        // Marks stay even when this pushes the total below zero.
        if (cost > 0) tenths -= cost;
    }

    /** Truly empty, or meant to be replaced (plants, snow cover, and the like). */
    public static boolean emptyCell(BlockState state) {
        return state.isAir() || state.canBeReplaced();
    }

    /** Growing into an empty cell costs the regrow cost; returns whether the growth may go ahead
     *  (nothing to pay, or paid). */
    public static boolean payToRegrow(CoreBlockEntity core, BlockState inCell) {
        // A cell that is not empty grows for free; an empty one grows only if the cost can be paid
        // in full.
        return !emptyCell(inCell) || core.spendBiomass(regrowCost());
    }

    /** First growth into a cell: an empty cell is charged the regrow cost even into debt; a cell
     *  that is not the colony's own earns {@link #perBlock}. */
    public static void payFirstGrowth(CoreBlockEntity core, BlockState inCell) {
        if (emptyCell(inCell)) {
            // Unlike payToRegrow, the first growth is never refused; the cost is taken even into
            // debt.
            core.biomass().spendIntoDebt(regrowCost());
            core.setChanged();
        } else if (!colonysOwn(inCell)) {
            // Blocks the colony already owns earn nothing, so regrowing over its own cells gives
            // no reward.
            core.earn(perBlock(), Earned.VEINS);
        }
    }

    /** Core Shell, Core Mesh, veins and Core Cobblestone: blocks that already belong to the colony. */
    public static boolean colonysOwn(BlockState state) {
        return state.is(ModBlocks.CORE_SHELL)
                || state.is(ModBlocks.CORE_MESH)
                || state.is(ColonyVeins.TAG)
                || state.is(ModBlocks.CORE_COBBLESTONE);
    }

    /** Genuine food: any food component. */
    public static boolean isFood(ItemStack stack) {
        return !stack.isEmpty() && stack.get(DataComponents.FOOD) != null;
    }

    /** Living matter: food, logs, leaves, saplings, flowers, and a list of crops, plants and
     *  animal products. */
    public static boolean isLivingMatter(ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (isFood(stack) || stack.is(ItemTags.LOGS) || stack.is(ItemTags.LEAVES)
                || stack.is(ItemTags.SAPLINGS) || stack.is(ItemTags.FLOWERS)) return true;
        Item item = stack.getItem();
        return item == Items.WHEAT || item == Items.WHEAT_SEEDS || item == Items.BEETROOT_SEEDS
                || item == Items.PUMPKIN_SEEDS || item == Items.MELON_SEEDS || item == Items.PUMPKIN
                || item == Items.SUGAR_CANE || item == Items.CACTUS || item == Items.VINE || item == Items.KELP
                || item == Items.BROWN_MUSHROOM || item == Items.RED_MUSHROOM
                || item == Items.BONE || item == Items.BONE_MEAL || item == Items.FEATHER
                || item == Items.LEATHER || item == Items.EGG
                || item == Items.SHORT_GRASS || item == Items.FERN
                || item == Items.TALL_GRASS || item == Items.LARGE_FERN;
    }

    /** Forage: small flowers, grass, ferns, sugar cane, pumpkins, melon slices and mushrooms. */
    public static boolean forage(ItemStack stack) {
        if (stack.isEmpty()) return false;
        Item item = stack.getItem();
        return stack.is(ItemTags.SMALL_FLOWERS)
                || item == Items.SHORT_GRASS || item == Items.FERN
                || item == Items.SUGAR_CANE || item == Items.PUMPKIN || item == Items.MELON_SLICE
                || item == Items.BROWN_MUSHROOM || item == Items.RED_MUSHROOM;
    }

    /** Tenths as plain biomass: "5", "0.5". */
    public static String whole(long tenths) {
        // 50 gives "5" and 5 gives "0.5"; no thousands grouping here.
        return tenths % 10 == 0 ? Long.toString(tenths / 10) : String.format(Locale.ROOT, "%.1f", tenths / 10.0);
    }

    /** The current value plus the next mark and what it unlocks. */
    public String status() {
        String value = String.format(Locale.ROOT, "%.1f", value());
        return switch (marks) {
            case 0 -> value + " (next: " + whole(fastRoadsMark()) + " - units 30% faster on Infested Ground)";
            // extraHealth is in health points, two to a heart, and whole() takes tenths, hence ×
            // 5: 4 extra health gives 20 tenths, shown as "2" hearts; 5 gives "2.5".
            case 1 -> value + " (next: " + whole(moreHealthMark()) + " - units +" + whole(Math.round(extraHealth() * 5)) + " hearts)";
            case 2 -> value + " (next: " + whole(healingMark()) + " - units heal on Infested Ground)";
            case 3 -> value + " (next: " + whole(quickMiasmaMark()) + " - the miasma takes hold in " + CoreMustGrow.rewardedGraceSeconds() + " s)";
            default -> value + " (every reward on)";
        };
    }

    /** Every {@link #healTicks} ticks, applies the health and healing rewards of the unit's Core. */
    public static void tickUnit(Mob unit) {
        // Adding the entity id spreads units over different ticks. healTicks() is the divisor, so
        // it has to be at least 1.
        if ((unit.tickCount + unit.getId()) % healTicks() != 0 || !(unit.level() instanceof ServerLevel level)
                || !(unit instanceof CoreLinked linked) || !unit.isAlive()) return;
        CoreBlockEntity core = linked.obriRo$getCore(level).orElse(null);
        if (core == null || core.colonyOver()) return;
        ColonyBiomass biomass = core.biomass();
        AttributeInstance health = unit.getAttribute(Attributes.MAX_HEALTH);
        if (biomass.moreHealth()) {
            AttributeModifier had = health == null ? null : health.getModifier(EXTRA_HEALTH_ID);
            double extra = extraHealth();
            // The modifier is only rebuilt when it is missing or the configured amount changed.
            if (health != null && (had == null || had.amount() != extra)) {
                double before = had == null ? 0.0 : had.amount();
                // The attribute refuses a second modifier under the same id, so the old one goes
                // first.
                if (had != null) health.removeModifier(EXTRA_HEALTH_ID);
                health.addPermanentModifier(new AttributeModifier(EXTRA_HEALTH_ID, extra, AttributeModifier.Operation.ADD_VALUE));
                // A larger bonus heals what it added; a smaller one clamps the health.
                if (extra > before) unit.heal((float) (extra - before));
                else if (unit.getHealth() > unit.getMaxHealth()) unit.setHealth(unit.getMaxHealth());
            }
        } else if (health != null && health.getModifier(EXTRA_HEALTH_ID) != null) {
            // Without the bonus the max drops, so current health is clamped to the new max.
            health.removeModifier(EXTRA_HEALTH_ID);
            if (unit.getHealth() > unit.getMaxHealth()) unit.setHealth(unit.getMaxHealth());
        }
        // Heals only while standing on a block in the veins tag, and only when below max.
        if (biomass.healing() && unit.getHealth() < unit.getMaxHealth()
                && unit.getBlockStateOn().is(ColonyVeins.TAG)) {
            unit.heal(heal());
        }
    }

    public static boolean hurtUnitsSeekVeins() { return ColonyConfig.get(ColonyConfig.HURT_UNITS_SEEK_VEINS); }

    public static int seekRange() { return ColonyConfig.get(ColonyConfig.HURT_UNIT_SEEK_RANGE); }

    /** A unit's seek state: the ground it walks to (null = none found) and when to search again. */
    private record Seek(@Nullable BlockPos ground, long lookAgainAt) {}
    /**
     * Keyed weakly, so a mob no longer referenced elsewhere drops out without being removed here.
     */
    private static final Map<Mob, Seek> SEEKS = new WeakHashMap<>();

    /**
     * Sends a hurt unit to Infested Ground to heal, once the healing reward is on:
     * <ul>
     *   <li>standing on veins → stops and heals in place, returns true</li>
     *   <li>a remembered spot that is no longer usable → forgotten and searched again</li>
     *   <li>nothing found or no route → returns false and searches again after 100 ticks</li>
     *   <li>found → walks there, retrying a finished path every 20 ticks, returns true</li>
     * </ul>
     * {@code keepNear} and {@code keepRadius}, when given, limit the search to ground within that radius.
     */
    public static boolean seekHealingGround(Mob unit, CoreBlockEntity core,
                                            @Nullable BlockPos keepNear, double keepRadius) {
        // Any of these ends the seek and clears its state, so a later seek starts fresh.
        if (!(unit.level() instanceof ServerLevel level)
                || !hurtUnitsSeekVeins() || core.colonyOver() || !core.biomass().healing()
                || unit.getHealth() >= unit.getMaxHealth() || unit.getTarget() != null
                || !unit.isAlive() || ColonyCarry.carried(unit) != null) {
            SEEKS.remove(unit);
            return false;
        }
        long now = level.getGameTime();
        if (unit.getBlockStateOn().is(ColonyVeins.TAG)) {
            if (!unit.getNavigation().isDone()) unit.getNavigation().stop();
            // Standing on veins is remembered as the found ground, so seeking() stays true while
            // it heals.
            SEEKS.put(unit, new Seek(unit.getOnPos(), now));
            UnitMind.think(unit, "Healing on Infested Ground", unit.getOnPos());
            return true;
        }
        var seek = SEEKS.get(unit);
        // A remembered spot that can no longer be stood on is dropped.
        if (seek != null && seek.ground() != null && !groundToHealOn(unit, level, seek.ground())) seek = null;
        // Search when there is no state yet, or when an empty search is due for a retry.
        if (seek == null || (seek.ground() == null && now >= seek.lookAgainAt())) {
            BlockPos ground = nearestHealingGround(unit, level, keepNear, keepRadius);
            // While ground is set, lookAgainAt is not checked; it only times the retry after an
            // empty search.
            seek = new Seek(ground, now + SEEK_AGAIN_TICKS);
            SEEKS.put(unit, seek);
            // Aims at the centre of the block above the ground, where the unit stands.
            if (ground != null && !unit.getNavigation().moveTo(ground.getX() + 0.5, ground.getY() + 1, ground.getZ() + 0.5, 1.0)) {
                SEEKS.put(unit, seek = new Seek(null, now + SEEK_AGAIN_TICKS)); // no route: retry later
            }
        }
        if (seek.ground() == null) return false;
        // A finished path is retried only every 20 ticks, spread by entity id.
        if (unit.getNavigation().isDone() && (unit.tickCount + unit.getId()) % 20 == 0
                && !unit.getNavigation().moveTo(seek.ground().getX() + 0.5, seek.ground().getY() + 1, seek.ground().getZ() + 0.5, 1.0)) {
            SEEKS.put(unit, new Seek(null, now + SEEK_AGAIN_TICKS)); // no route: retry later
            return false;
        }
        UnitMind.think(unit, "Hurt: stepping onto Infested Ground to heal", seek.ground());
        return true;
    }

    /** True while this hurt, untargeted unit is walking to healing ground. */
    public static boolean seeking(Mob unit) {
        var seek = SEEKS.get(unit);
        return seek != null && seek.ground() != null
                && unit.getHealth() < unit.getMaxHealth() && unit.getTarget() == null;
    }

    /** The nearest loaded healing ground within {@link #seekRange} (and within {@code keepRadius}
     *  of {@code keepNear} when given), by squared distance. */
    @Nullable
    static BlockPos nearestHealingGround(Mob unit, ServerLevel level,
                                         @Nullable BlockPos keepNear, double keepRadius) {
        int range = seekRange();
        BlockPos from = unit.blockPosition();
        BlockPos best = null;
        // Starts just above range², so ground exactly at the range still counts; the search is a
        // sphere, not the square the loops cover.
        double bestCost = (double) range * range + 0.01;
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        for (int dx = -range; dx <= range; dx++) {
            for (int dz = -range; dz <= range; dz++) {
                // From 3 blocks below to 2 above the block under the feet.
                for (int dy = -3; dy <= 2; dy++) {
                    double cost = dx * dx + dy * dy + dz * dz; // squared distance
                    // Checked before any block lookup. Only a strictly closer spot replaces the
                    // best, so ties keep the first found.
                    if (cost >= bestCost) continue;
                    // One below foot level is the block the unit would stand on.
                    mutable.set(from.getX() + dx, from.getY() - 1 + dy, from.getZ() + dz); // foot level - 1 = the block under it
                    if (keepNear != null && mutable.distSqr(keepNear) > keepRadius * keepRadius) continue;
                    // Unloaded chunks are skipped rather than loaded.
                    if (!level.hasChunkAt(mutable)) continue;
                    // The mutable position is reused by the loop, so the kept one is copied.
                    if (groundToHealOn(unit, level, mutable)) { bestCost = cost; best = mutable.immutable(); }
                }
            }
        }
        return best;
    }

    /** Infested Ground the unit can stand on. */
    private static boolean groundToHealOn(Mob unit, ServerLevel level, BlockPos ground) {
        return level.getBlockState(ground).is(ColonyVeins.TAG)
                && CoreMovement.canStandForWork(unit, ground.above());
    }

    /** True while this unit carries the extra-health modifier. */
    public static boolean hasExtraHealth(Mob unit) {
        var instance = unit.getAttribute(Attributes.MAX_HEALTH);
        return instance != null && instance.getModifier(EXTRA_HEALTH_ID) != null;
    }

    public void save(CompoundTag tag) {
        // Saved as a double of whole biomass; load multiplies by 10 and rounds, which restores the
        // tenths.
        tag.putDouble("biomass", value());
        tag.putInt("biomassMarks", marks);
        tag.putLong("biomassUndigested", undigested);
        tag.putLong("biomassUndigestedFed", undigestedFed);
        tag.putLong("biomassDigestedToAge", digestedToAge);
    }

    public void load(CompoundTag tag) {
        tenths = Math.round(tag.getDouble("biomass") * 10.0);
        // Clamped to 0..MARKS before reach(), which then adds any marks the loaded total has
        // passed.
        marks = Math.max(0, Math.min(MARKS, tag.getInt("biomassMarks")));
        reach(); // marks catch up with the loaded total
        undigested = Math.max(0, tag.getLong("biomassUndigested"));
        // Clamped to the inbox so the fed part never exceeds the undigested total.
        undigestedFed = Math.max(0, Math.min(undigested, tag.getLong("biomassUndigestedFed")));
        // Without a saved age the next digest only restarts the count and moves nothing.
        digestedToAge = tag.contains("biomassDigestedToAge") ? tag.getLong("biomassDigestedToAge") : -1L;
        // The credit is under one tenth after a partial digest, so at most that much is lost per
        // load.
        digestCredit = 0; // the fractional credit is not saved
    }
}
