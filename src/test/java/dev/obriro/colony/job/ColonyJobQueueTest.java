/*
 * Checks the Core's job board: a claimed job goes to one worker only, a claim goes stale once its
 * worker is gone, and the board survives a save and load. The test waits for a hungry Core to post
 * a job and makes two workers with no AI through the Core. It then claims the job with a predicate
 * that accepts only that job and copies the Core's saved tag into a fresh block entity.
 */
package dev.obriro.colony.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.StreamSupport;

import dev.obriro.TestServer;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.entity.CoreWorkerEntity;
import dev.obriro.event.CoreEvents;
import dev.obriro.registry.ModEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.Test;

class ColonyJobQueueTest {
    /**
     * The worker is created without AI so it never acts on a claim by itself, and
     * spawnReinforcement places it at x 64 9 for the Core.
     */
    private static CoreWorkerEntity worker(TestServer game, CoreBlockEntity core, int x) {
        CoreWorkerEntity worker = ModEntities.WORKER.create(game.level());
        worker.setNoAi(true);
        core.spawnReinforcement(worker, new BlockPos(x, 64, 9));
        return worker;
    }

    @Test
    void aClaimRunsOutBackToTheBoardAndTheBoardIsSavedWithTheCore() {
        try (TestServer game = new TestServer()) {
            game.run("setblock 5 64 5 core_colony:core");
            game.tick(20);
            // Every mob is discarded, including the workers the Core spawned, so the only
            // claimants are the two made below.
            StreamSupport.stream(game.level().getAllEntities().spliterator(), false)
                    .filter(e -> e instanceof Mob).forEach(Entity::discard);
            CoreBlockEntity core = CoreEvents.findNearestCore(game.level(), BlockPos.ZERO, 96).orElseThrow();
            // A hungry Core puts up orders for living matter to feed it.
            for (int i = 0; i < 100 && core.colonyJobs().isEmpty(); i++) game.tick(100);
            // The loop just above ticks in rounds of 100, up to 100 rounds, until the Core has
            // posted at least one job, and the first job's id is taken here.
            UUID id = core.colonyJobs().get(0).id();
            // Workers able to do that one order only.
            Predicate<ColonyJob> fetching = job -> job.id().equals(id);
            CoreWorkerEntity first = worker(game, core, 3);
            CoreWorkerEntity second = worker(game, core, 7);

            // The first claim takes the job, and the second worker then finds nothing it may
            // claim.
            assertEquals(id, core.claimNextJob(first, fetching).orElseThrow().id());
            assertTrue(core.claimNextJob(second, fetching).isEmpty());
            assertTrue(game.run("execute as Dev run coreco jobs")
                    .contains("[to Dev] - item minecraft:oak_log 0/16 [claimed, worker] Living matter to feed the Core (logs, leaves, crops, bread...)"));

            // The first worker never comes back for it: five minutes on, the job is the second's.
            first.discard();
            // The first worker is discarded first. 6001 ticks is five minutes of 6000 ticks plus
            // one, enough for its claim to lapse so that the second worker can take the job.
            game.tick(6001);
            ColonyJob taken = core.claimNextJob(second, fetching).orElseThrow();
            assertEquals(id, taken.id());
            assertEquals(second.getUUID(), taken.claim().assignee().id());

            // A new block entity at the same position, loaded from the saved tag, must hold the
            // same job with its claimed state, its assignee and its item.
            CoreBlockEntity loaded = new CoreBlockEntity(core.getBlockPos(), core.getBlockState());
            loaded.loadWithComponents(core.saveWithoutMetadata(game.level().registryAccess()), game.level().registryAccess());
            ColonyJob kept = loaded.colonyJobs().stream().filter(job -> job.id().equals(id)).findFirst().orElseThrow();
            assertEquals(ColonyJobState.CLAIMED, kept.state());
            assertEquals(second.getUUID(), kept.claim().assignee().id());
            assertEquals("minecraft:oak_log", kept.itemId().toString());
        }
    }
}
