package dev.obriro.colony;

import dev.obriro.ObriRoMod;
import dev.obriro.block.CoreBlock;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.block.entity.CoreCrafterBlockEntity;
import dev.obriro.config.ColonyConfig;
import dev.obriro.entity.CoreWorkerEntity;
import dev.obriro.registry.ModBlocks;

import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Rebuilding a dead Core. When a Core's egg is broken, its Grafting Root keeps the Core's memory, and a Worker of the
 * colony can rebuild the Core in its old place, paid out of the biomass it kept.
 */
public final class ColonyCoreRebuild {
    /** Distance in blocks from which a Worker works on the Grafting Root. */
    static final double REACH = 3.0;
    /** Ticks a Worker counts as rebuilding after its last step toward it. */
    static final long REBUILDING_TICKS = 40L;

    private ColonyCoreRebuild() {}

    /** Workers on their way to rebuild, with the tick until which they count as rebuilding. */
    private static final Map<Mob, Long> REBUILDERS = new WeakHashMap<>();
    /** Cores whose rebuild journey has already been logged. */
    private static final Set<UUID> LOGGED = new HashSet<>();

    public static long cost(int phase) { return cost(phase, 0); }

    /**
     * Biomass, in tenths, a rebuild costs: {@code per_phase × phase × growth^rebuildsBefore}, capped at 1e10.
     */
    public static long cost(int phase, int rebuildsBefore) {
        // A growth below 1 is raised to 1, so later rebuilds never cost less. With 1,000 tenths
        // per phase, phase 3, growth 1.5 and 2 rebuilds before, the cost is 1,000 × 3 × 2.25 =
        // 6,750 tenths.
        double growth = Math.max(1.0, ColonyConfig.get(ColonyConfig.CORE_REBUILD_GROWTH));
        long amount = ColonyConfig.tenths(ColonyConfig.CORE_REBUILD_BIOMASS_PER_PHASE);
        // phase counts as at least 1 and rebuildsBefore as at least 0.
        double raw = (double) amount * Math.max(1, phase)
                * Math.pow(growth, Math.max(0, rebuildsBefore));
        // The cap also absorbs a pow that overflows to infinity, keeping the rounded long in
        // range.
        return Math.round(Math.min(raw, 1E10));
    }

    /** The cost for a kept memory; a Core held by its root pays as if never rebuilt before. */
    public static long cost(CompoundTag memory) {
        return cost(phase(memory).number(), heldByItsRoot(memory) ? 0 : rebuildsBefore(memory));
    }

    public static boolean heldByItsRoot(CompoundTag memory) {
        return ColonyDeepRoot.rootedIn(memory);
    }

    private static ColonyPhase phase(CompoundTag memory) {
        // A missing or unknown phase reads as HATCHING.
        try { if (memory.contains("phase")) return ColonyPhase.valueOf(memory.getString("phase")); }
        catch (IllegalArgumentException ignored) {}
        return ColonyPhase.HATCHING;
    }

    /** Rebuilds already spent on this Core, read from its memory. */
    public static int rebuildsBefore(CompoundTag memory) {
        // A missing key reads as 0, and a negative count is raised to 0.
        return Math.max(0, memory.getInt("rebuilds"));
    }

    /** The rebuild's price as shown to players, e.g. "1,200 biomass (its 2nd rebuild)". */
    public static String price(CompoundTag memory) {
        return ColonyBiomass.grouped(cost(memory)) + " biomass (its " + ordinal(rebuildsBefore(memory) + 1) + " rebuild"
                + (heldByItsRoot(memory) && rebuildsBefore(memory) > 0 ? ", held by its root to bedrock" : "") + ")";
    }

    static String ordinal(int number) {
        // 11, 12 and 13 in any hundred take "th", as in 11th and 112th, but 21st and 102nd do not.
        int tens = number % 100;
        String end;
        if (tens >= 11 && tens <= 13) {
            end = "th";
        } else {
            switch (number % 10) {
                case 1 -> end = "st";
                case 2 -> end = "nd";
                case 3 -> end = "rd";
                default -> end = "th";
            }
        }
        return number + end;
    }

    public static boolean rebuilding(Mob unit) {
        Long until = REBUILDERS.get(unit);
        // True through the stored tick; put at tick 100, a Worker counts as rebuilding up to tick
        // 140.
        return until != null && until >= unit.level().getGameTime();
    }

    /**
     * When a Core's colony is over and its death is still counting, hands the Core's memory to its Grafting Root so a
     * Worker can rebuild it later, and logs whether the kept biomass covers the rebuild.
     */
    public static void keep(ServerLevel level, CoreBlockEntity core) {
        UUID id = core.coreId();
        long now = level.getGameTime();
        // Only a Core whose colony is over and whose death is counting and not yet over hands on
        // its memory.
        if (!core.colonyOver() || ColonyWithering.get(level).death(id)
                .filter(death -> death.counting() && !death.over(now)).isEmpty()) return;
        BlockPos where = core.coreCrafterSpot();
        // The loaded check comes first, so an unloaded spot is not read.
        if (!level.hasChunkAt(where) || !(level.getBlockEntity(where) instanceof CoreCrafterBlockEntity crafter)) {
            ObriRoMod.LOGGER.info("Core at {}: its egg was broken and it has no {}: no Worker can rebuild it",
                    core.seat().toShortString(), "Grafting Root");
            return;
        }
        // Holds the Core's own data without the block id or position.
        CompoundTag memory = core.saveWithoutMetadata();
        crafter.keepDeadCore(id, memory);
        long stored = CoreCrafterBlockEntity.biomassTenths(memory);
        ObriRoMod.LOGGER.info("Core at {}: its {} at {} keeps its memory (biomass {}): {}",
                core.seat().toShortString(), "Grafting Root", where.toShortString(),
                ColonyBiomass.whole(stored),
                stored >= cost(memory)
                        ? "a Worker of the colony can rebuild it for " + price(memory)
                        : "under the " + price(memory) + " a rebuild needs: no rebuild, its units die out");
    }

    /**
     * One step of a Worker's rebuild: walks it to the Grafting Root and rebuilds the Core there. Returns whether the
     * Worker is busy rebuilding.
     */
    public static boolean step(CoreWorkerEntity worker, ServerLevel level) {
        UUID id = worker.obriRo$getCoreId();
        BlockPos world = worker.obriRo$getCorePos();
        long now = level.getGameTime();
        ColonyWithering.Death death = ColonyWithering.get(level).death(id)
                .filter(line -> line.counting() && !line.over(now)).orElse(null);
        CoreCrafterBlockEntity crafter = death == null || ColonyWithering.withering(worker)
                ? null : crafter(level, death.core(), id);
        CompoundTag memory = crafter == null ? null : crafter.deadCore(id);
        // Any failing condition also ends the rebuilding mark at once, not after REBUILDING_TICKS.
        if (memory == null || CoreCrafterBlockEntity.biomassTenths(memory) < cost(memory) || world == null) {
            REBUILDERS.remove(worker);
            return false;
        }
        // Renewed on each step, so the mark lasts as long as the Worker keeps rebuilding.
        REBUILDERS.put(worker, now + REBUILDING_TICKS);
        // A rebuilding Worker drops any fight.
        if (worker.getTarget() != null) worker.setTarget(null);
        BlockPos seat = crafter.getBlockPos();
        // add succeeds only once per Core, so the journey is logged once until the rebuild
        // succeeds.
        if (LOGGED.add(id)) ObriRoMod.LOGGER.info("""
                The dead colony of the Core at {}: a Worker sets off to rebuild it at its {} at {} for {}""",
                death.core().toShortString(), "Grafting Root", seat.toShortString(),
                price(memory));
        // Compared squared: within 3 blocks of the root's centre, a squared distance of 9.
        if (worker.distanceToSqr(Vec3.atCenterOf(seat)) > REACH * REACH) {
            UnitMind.think(worker, "Its heart died: going to the Grafting Root to rebuild the Core for " + price(memory), seat);
            CoreMovement.moveToWorkPosition(worker, seat);
            return true;
        }
        worker.getLookControl().setLookAt(Vec3.atCenterOf(seat));
        worker.swing(InteractionHand.MAIN_HAND);
        // While the spot stays taken the step still returns true, so the Worker stays at the root.
        if (!rebuild(level, crafter, id, death.core())) UnitMind.think(worker, "Its heart died: the Core's spot is taken, it cannot rebuild the Core", death.core());
        return true;
    }

    /** The crafter next to the dead Core's place that keeps this Core's memory, if loaded. */
    @Nullable static CoreCrafterBlockEntity crafter(ServerLevel level, BlockPos home, UUID id) {
        // Only two spots are searched, three blocks north of the Core's place and two south; spots
        // in unloaded chunks are skipped.
        for (BlockPos spot : new BlockPos[]{
                home.offset(0, 0, -3), home.offset(0, 0, 2)}) {
            if (level.hasChunkAt(spot) && level.getBlockEntity(spot) instanceof CoreCrafterBlockEntity crafter
                    && crafter.deadCore(id) != null) return crafter;
        }
        return null;
    }

    /**
     * Sets the Core back in its old place at stage 5 and loads its kept memory, if the place is free and the death is
     * still counting. Returns whether the Core was rebuilt.
     */
    static boolean rebuild(ServerLevel level, CoreCrafterBlockEntity crafter, UUID id, BlockPos where) {
        CompoundTag memory = crafter.deadCore(id);
        BlockState there = level.getBlockState(where);
        // Only air or a replaceable block may be overwritten.
        if (memory == null || (!there.isAir() && !there.canBeReplaced())) return false;
        // Checks counting only; step has already required the death not to be over.
        if (ColonyWithering.get(level).death(id).filter(ColonyWithering.Death::counting).isEmpty()) return false;
        level.setBlock(where, ModBlocks.CORE.defaultBlockState().setValue(CoreBlock.STAGE, 5), Block.UPDATE_ALL);
        if (level.getBlockEntity(where) instanceof CoreBlockEntity core) {
            Optional<ColonyWithering.Death> priced = ColonyWithering.rebuilt(level, id);
            if (priced.isEmpty()) return false;
            // Read before the memory is loaded and the crafter forgets it.
            long cost = cost(memory);
            String price = price(memory);
            core.load(memory);
            crafter.forgetDeadCore();
            // Lets a later death of this Core be logged again.
            LOGGED.remove(id);
            core.rebuilt(level, cost, priced.get().lostSubCores());
            ObriRoMod.LOGGER.info("""
                    Core at {}: a Worker rebuilt it at its {} for {} (its id {} kept, {} SubCore(s) lost since its egg broke left off): its heart breaks out""",
                    where.toShortString(), "Grafting Root", price, id, priced.get().lostSubCores().size());
            return true;
        }
        ObriRoMod.LOGGER.warn("""
                The dead colony of the Core at {}: its Core block could not be set back""", where.toShortString());
        return false;
    }

}
