package dev.obriro.entity;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.TestServer;
import dev.obriro.block.LargeSapWebHubBlock;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyAdvancements;
import dev.obriro.registry.ModBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class CoreGuardianEntityTest {
    private static BlockPos find(TestServer game, BlockPos around, Block block) {
        for (BlockPos pos : BlockPos.betweenClosed(around.offset(-16, -4, -16), around.offset(16, 8, 16)))
            if (game.level().getBlockState(pos).is(block)) return pos.immutable();
        return null;
    }

    /**
     * A Guardian I made beside a Phase-8 Core, once it is home by its large web: it feeds, spends its chrysalis,
     * finds a home and spins its large web, about 80 s. The young colony's dome, still growing, may take the web
     * down again, so the first one counts.
     */
    private static CoreGuardianEntity homeByItsWeb(TestServer game, CoreBlockEntity core) {
        game.run("coreco setphase 8");
        CoreGuardianEntity guardian = CoreGuardianEntity.make(game.level(), core, new BlockPos(20, 64, 20), 1);
        game.tick(1400);
        for (int i = 0; i < 600 && find(game, core.seat(), ModBlocks.LARGE_SAP_WEB) == null; i++) game.tick(5);
        // Home within 15 s, between its trips to spin Sap Webs.
        for (int i = 0; i < 60 && !guardian.atHome(); i++) game.tick(5);
        assertTrue(guardian.atHome(), "the Guardian never reached its home by its web");
        return guardian;
    }

    @Test
    void aGuardianSpinsItsLargeWebAndTheWebCatchesAPlayer() {
        try (TestServer game = new TestServer()) {
            game.player().setGameMode(GameType.CREATIVE);
            CoreBlockEntity core = Units.core(game);
            homeByItsWeb(game, core);
            BlockPos web = find(game, core.seat(), ModBlocks.LARGE_SAP_WEB);
            assertNotNull(web);
            // A body caught in the web shows it (the colony's own walkers may have shown it already).
            BlockPos hub = find(game, core.seat(), ModBlocks.LARGE_SAP_WEB_HUB);
            game.player().setGameMode(GameType.SURVIVAL);
            game.player().moveTo(Vec3.atBottomCenterOf(web));
            game.tick(1);
            assertTrue(game.level().getBlockState(hub).getValue(LargeSapWebHubBlock.SHOWN));
            assertTrue(ColonyAdvancements.has(game.player(), ColonyAdvancements.SEEN_GUARDIAN));
        }
    }

    @Test
    void aGuardianLeapsAtAPlayerWhoStepsOntoItsWeb() {
        try (TestServer game = new TestServer()) {
            game.player().setGameMode(GameType.CREATIVE);
            CoreBlockEntity core = Units.core(game);
            CoreGuardianEntity guardian = homeByItsWeb(game, core);
            BlockPos web = find(game, core.seat(), ModBlocks.LARGE_SAP_WEB);
            game.player().setGameMode(GameType.SURVIVAL);
            game.player().moveTo(Vec3.atBottomCenterOf(web));
            boolean leapt = false;
            for (int t = 0; t < 100 && !leapt; t++) {
                game.tick(1);
                leapt = guardian.state() == CoreGuardianEntity.State.POUNCE || guardian.held() == game.player()
                        || guardian.pinned() == game.player();
            }
            assertTrue(leapt, "the Guardian never leapt at Dev in its web");
        }
    }
}
