package dev.obriro.entity;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.TestServer;
import dev.obriro.block.LargeSapWebHubBlock;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyAdvancements;
import dev.obriro.registry.ModBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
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

    @Test
    void aGuardianSpinsItsLargeWebAndTheWebCatchesAPlayer() {
        try (TestServer game = new TestServer()) {
            game.player().setGameMode(GameType.CREATIVE);
            CoreBlockEntity core = Units.core(game);
            game.run("coreco setphase 8");
            CoreGuardianEntity.make(game.level(), core, new BlockPos(20, 64, 20), 1);
            // It feeds, spends its chrysalis, finds a home and spins its large web: about 80 s. The
            // young colony's dome, still growing, may take the web down again, so the first one counts.
            game.tick(1400);
            BlockPos web = null;
            for (int i = 0; i < 600 && web == null; i++) {
                game.tick(5);
                web = find(game, core.seat(), ModBlocks.LARGE_SAP_WEB);
            }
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
    void aPinnedBodyDiesInItsCocoon() {
        try (TestServer game = new TestServer()) {
            CoreBlockEntity core = Units.core(game);
            game.run("coreco setphase 8");
            CoreGuardianEntity guardian = CoreGuardianEntity.make(game.level(), core, new BlockPos(20, 64, 20), 1);
            guardian.timesForTests(-1, -1, -1, -1, -1, 20);
            Pig pig = EntityType.PIG.create(game.level());
            pig.moveTo(new Vec3(20.5, 64, 22.5));
            game.level().addFreshEntity(pig);
            guardian.pinForTests(pig);
            game.tick(40);
            assertFalse(pig.isAlive());
        }
    }
}
