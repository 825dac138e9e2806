/*
 * Checks how the bloom suspends a core. After phase 9 and a forced suspend, the core block entity
 * must report the bulb above its seat as its position. The level must return that very object at
 * the new position. The seat must hold a core shell, and the core must still remember the seat.
 */
package dev.obriro.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.TestServer;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyBloom;
import dev.obriro.event.CoreEvents;
import dev.obriro.registry.ModBlocks;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

class BlockEntityPositionAccessorTest {
    /** When the bloom hangs the Core up in its bulb, the same Core moves there, its seat left behind as shell. */
    @Test
    void theCoreHungInItsBulbIsTheSameCoreAtItsNewPlace() {
        try (TestServer game = new TestServer()) {
            BlockPos seat = new BlockPos(10, 64, 10);
            game.run("setblock 10 64 10 core_colony:core");
            game.tick(2);
            CoreBlockEntity core = CoreEvents.findNearestCore(game.level(), seat, 16).orElseThrow();
            // The phase is set first; suspendNowForTests then suspends at once rather than waiting
            // for the bloom to do it.
            game.run("coreco setphase 9");
            core.bloom().suspendNowForTests(core, game.level());
            BlockPos hung = ColonyBloom.suspendedAt(core);
            // The bulb lies SUSPEND_UP blocks straight above the seat (10, 64, 10).
            assertEquals(seat.above(ColonyBloom.SUSPEND_UP), hung);
            assertEquals(hung, core.getBlockPos());
            // assertSame rather than assertEquals: the block entity must be moved, not replaced by
            // a copy.
            assertSame(core, game.level().getBlockEntity(hung));
            assertTrue(game.level().getBlockState(seat).is(ModBlocks.CORE_SHELL));
            // seat() keeps the original position even though getBlockPos now reports the bulb.
            assertEquals(seat, core.seat());
        }
    }
}
