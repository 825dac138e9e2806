package dev.obriro.colony;

import dev.obriro.ObriRoMod;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.job.ColonyActor;
import dev.obriro.colony.job.ColonyJob;
import dev.obriro.colony.job.ColonyJobPriority;
import dev.obriro.colony.job.ColonyJobType;
import dev.obriro.entity.CoreWorkerEntity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * The stockpile for death: the Core spends spare biomass once to save a fixed reserve of units,
 * held until it is used and then saved again when affordable.
 */
public final class ColonyStockpile {
    /** A colony job the Core posts to save the stockpile, addressed by this id. */
    public static final ResourceLocation JOB =
            ResourceLocation.fromNamespaceAndPath("core_colony", "stockpile_for_death");
    /** What the stockpile holds. */
    public static final String SET = "Brute Guard, Scout Guard, 2 " + ColonyNames.plural("Gardener");
    /**
     * Squared so it compares directly with distanceToSqr without a square root: 5 blocks gives 25.
     */
    private static final double REACH_SQR = 5.0 * 5.0;

    private boolean saved;

    public boolean saved() {
        return saved;
    }

    public static boolean isJob(final ColonyJob job) {
        return job != null && JOB.equals(job.targetId());
    }

    /** Status text: what the stockpile holds, if anything. */
    public String status() {
        return saved ? "saved (" + SET + ")" : "not saved";
    }

    /**
     * Posts the MINE job that saves the stockpile for hatched colonies with the biomass to spare
     * beyond what is kept for a sub-Core. When it is no longer wanted, an unclaimed open job is
     * withdrawn rather than left waiting.
     */
    public void plan(final CoreBlockEntity core) {
        if (!(core.getLevel() instanceof final ServerLevel level)) {
            return;
        }
        final ColonyJob open = core.colonyJobs().stream()
                .filter(job -> isJob(job) && !job.state().isTerminal())
                .findFirst()
                .orElse(null);
        // Both costs add onto the biomass tenths, so the stockpile is saved only when it can be
        // paid without touching what is kept for a sub-Core.
        final boolean wanted = core.hatched()
                && !saved
                && core.biomass().tenths()
                        >= ColonyBiomass.stockpileCost() + core.biomassKeptForSubCore();
        if (!wanted) {
            // Only an unclaimed job is withdrawn. A claimed one is left to its worker, and perform
            // cancels it on arrival for the same reasons.
            if (open != null && open.claim() == null) {
                core.cancelJob(open, saved
                        ? "The stockpile is saved" : "Not enough biomass for the stockpile");
            }
            return;
        }
        // At most one open stockpile job at a time.
        if (open != null) {
            return;
        }
        core.addStockpileJob(ColonyJob.builder(
                        UUID.randomUUID(),
                        new ColonyActor(core.coreId(), ColonyActor.Type.CORE),
                        ColonyJobType.MINE,
                        1)
                .targetId(JOB)
                .destination(core.seat())
                .priority(ColonyJobPriority.DEVELOPMENT)
                .description("Stockpile for death (" + SET + ", "
                        + ColonyBiomass.whole(ColonyBiomass.stockpileCost()) + " biomass)")
                .createdAtTick(level.getGameTime())
                .build());
    }

    /**
     * Carries the saving through when the worker reaches the seat. True when the job resolves
     * (stock saved, or the job cancelled because it is already saved or the biomass is short).
     */
    public boolean perform(
            final CoreBlockEntity core, final CoreWorkerEntity worker, final ColonyJob job) {
        // False leaves the job pending, so a wrong job, a foreign or dead worker, or a worker
        // still walking changes nothing.
        if (!isJob(job) || !core.ownsUnit(worker) || !worker.isAlive()) {
            return false;
        }
        if (worker.distanceToSqr(Vec3.atCenterOf(core.seat())) > REACH_SQR) {
            return false;
        }
        // The check and the spend are repeated on arrival, because biomass can be spent or the
        // stockpile saved between posting and arrival. Cancelling still counts as resolved.
        if (saved || !core.spendBiomassBeyondSubCore(ColonyBiomass.stockpileCost())) {
            core.cancelJob(job, saved
                    ? "The stockpile is saved" : "Not enough biomass for the stockpile");
            return true;
        }
        saved = true;
        core.advanceJob(worker, job.id(), 1, core.seat());
        core.setChanged();
        ObriRoMod.LOGGER.info(
                "Core at {}: stockpile for death saved ({}) for {} biomass",
                core.seat().toShortString(), SET, ColonyBiomass.whole(ColonyBiomass.stockpileCost()));
        return true;
    }

    /** The reserve is spent: the next plan saves a fresh one when affordable. */
    public void used() {
        saved = false;
    }

    /** Test hook: arm the reserve without spending biomass first. */
    public void setSavedForTest(final boolean value) {
        saved = value;
    }

    public void save(final CompoundTag tag) {
        // Only true is written. getBoolean reads a missing key as false, so an unsaved stockpile
        // loads as unsaved.
        if (saved) {
            tag.putBoolean("stockpileForDeath", true);
        }
    }

    public void load(final CompoundTag tag) {
        saved = tag.getBoolean("stockpileForDeath");
    }
}
