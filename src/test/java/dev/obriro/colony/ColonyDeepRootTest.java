/*
 * Checks that at phase 8 with 5000 biomass the deep root tunnels below the taproot. It must reach
 * at least two layers, every cell of each layer around its path corners must be a vein, and its
 * tip must end below the seat's y minus ColonyTendrils.rootDepth().
 */
package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.TestServer;
import dev.obriro.block.ColonyVeins;
import dev.obriro.block.entity.CoreBlockEntity;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

class ColonyDeepRootTest {
    @Test
    void onceTheTaprootIsFullTheBigRootTunnelsDownLayerByLayer() {
        try (TestServer game = new TestServer()) {
            CoreBlockEntity core = Colony.core(game);
            game.run("execute as Dev run coreco biomass set 5000", "execute as Dev run coreco setphase 8");
            ColonyDeepRoot root = core.coreRoots().deep();
            // Up to 60 waits of 500 ticks, 30 000 ticks in all, for the second layer; the failure
            // message adds the lens line and the taproot's layer count.
            for (int i = 0; i < 60 && root.layers() < 2; i++) game.tick(500);
            assertTrue(root.layers() >= 2, root.lensLine(core) + "; taproot " + core.tendrils().rootLayers());
            for (BlockPos corner : root.pathCorners()) {
                for (BlockPos cell : ColonyDeepRoot.layer(corner)) {
                    assertTrue(game.level().getBlockState(cell).is(ColonyVeins.TAG), cell + " is no vein");
                }
            }
            // The tip must lie strictly below the taproot's full depth; for example, a seat at y
            // 64 with a depth of 10 needs a tip at 53 or lower.
            assertTrue(root.tipY() < core.seat().getY() - ColonyTendrils.rootDepth(), "tip " + root.tipY());
        }
    }
}
