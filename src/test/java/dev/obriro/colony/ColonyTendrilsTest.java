/*
 * Checks that tendril arms grow veins past the disc round the seat and that a broken arm cell is
 * mended. After four tendril steps plus 20 ticks in phase 4, the test takes the grown cell one
 * block below the seat that lies farthest from it. That cell must lie beyond discRadius and be a
 * vein. The test then breaks it and waits up to regrowTicks plus 100 for the vein to return.
 */
package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import dev.obriro.TestServer;
import dev.obriro.block.ColonyVeins;
import dev.obriro.block.entity.CoreBlockEntity;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

class ColonyTendrilsTest {
    @Test
    void revealedArmsGrowVeinsOutwardAndMendABrokenCell() {
        try (TestServer game = new TestServer()) {
            CoreBlockEntity core = Colony.core(game);
            game.run("execute as Dev run coreco biomass set 5000", "execute as Dev run coreco setphase 4");
            game.tick(ColonyTendrils.stepTicks(core) * 4 + 20);
            assertTrue(core.tendrils().started());
            // grownCells holds packed longs, which BlockPos.of turns back into positions.
            BlockPos far = Arrays.stream(core.tendrils().grownCells()).mapToObj(BlockPos::of)
                    .filter(pos -> pos.getY() == Colony.SEAT.getY() - 1)
                    .max(java.util.Comparator.comparingDouble(pos -> pos.distSqr(Colony.SEAT))).orElseThrow();
            // Squared distance is compared with the squared radius: a radius of 8 would need
            // distSqr above 64.
            assertTrue(far.distSqr(Colony.SEAT) > ColonyTendrils.discRadius() * ColonyTendrils.discRadius(),
                    "no arm beyond the disc: " + far);
            assertTrue(game.level().getBlockState(far).is(ColonyVeins.TAG), far + " is no vein");
            game.run("setblock " + far.getX() + " " + far.getY() + " " + far.getZ() + " minecraft:air");
            // t grows by 20 each pass to match the 20 ticks run, so the bound is game time, not
            // passes.
            for (int t = 0; t < ColonyTendrils.regrowTicks() + 100 && !game.level().getBlockState(far).is(ColonyVeins.TAG); t += 20) {
                game.tick(20);
            }
            assertTrue(game.level().getBlockState(far).is(ColonyVeins.TAG), "the broken cell was not mended");
        }
    }
}
