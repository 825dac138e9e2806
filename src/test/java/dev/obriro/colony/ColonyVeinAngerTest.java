/*
 * Checks that breaking veins near a phase-3 colony turns nearby units on the player once
 * ColonyVeinAnger.nearbyAt breaks are reached. veins() collects the first count vein-tagged blocks
 * near the seat, and breakVein posts a break event naming the player. All but the last break leave
 * the brute without a target; the last one makes the player its target.
 */
package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import dev.obriro.TestServer;
import dev.obriro.block.ColonyVeins;
import dev.obriro.entity.CoreBruteEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import org.junit.jupiter.api.Test;

class ColonyVeinAngerTest {
    static List<BlockPos> veins(TestServer game, int count) {
        // The seat's box inflated by 6 spans 13 blocks each way. The immutable copies are needed
        // because betweenClosedStream reuses one mutable position.
        return BlockPos.betweenClosedStream(new AABB(Colony.SEAT).inflate(6))
                .filter(p -> game.level().getBlockState(p).is(ColonyVeins.TAG)).limit(count).map(BlockPos::immutable).toList();
    }

    static void breakVein(TestServer game, BlockPos pos) {
        // Only the event is posted and the block is left in place, so the test counts breaks as
        // the colony sees them.
        NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(game.level(), pos, game.level().getBlockState(pos), game.player()));
    }

    /** A Phase-3 colony: it leaves players alone unless they are hostile to it. */
    static void awakening(TestServer game) {
        game.run("setblock 5 64 5 core_colony:core");
        game.tick(20);
        game.run("execute as Dev run coreco setphase 3");
        game.tick(20);
    }

    @Test
    void theThirdBrokenVeinSetsTheUnitsNearbyOnThePlayer() {
        try (TestServer game = new TestServer()) {
            awakening(game);
            CoreBruteEntity brute = Colony.all(game, CoreBruteEntity.class).get(0);
            List<BlockPos> veins = veins(game, ColonyVeinAnger.nearbyAt());
            for (BlockPos vein : veins.subList(0, veins.size() - 1)) breakVein(game, vein);
            assertNull(brute.getTarget(), "turned before the threshold");
            breakVein(game, veins.get(veins.size() - 1));
            assertSame(game.player(), brute.getTarget());
        }
    }
}
