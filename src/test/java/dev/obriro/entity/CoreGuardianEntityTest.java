/*
 * Tests what a Guardian does around a Core set to phase 8 with the coreco command. find scans a
 * box around a position for the first block of a kind, and homeByItsWeb waits through a Guardian's
 * early life until it sits at its large web; two tests build on this shared setup. The other tests
 * feed a Guardian to level 2 and check that a pinned body dies.
 */
package dev.obriro.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.TestServer;
import dev.obriro.block.LargeSapWebHubBlock;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyAdvancements;
import dev.obriro.colony.ColonyCreativeEggs;
import dev.obriro.colony.ColonyDome;
import dev.obriro.registry.ModBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class CoreGuardianEntityTest {
    private static BlockPos find(TestServer game, BlockPos around, Block block) {
        // The box runs 16 blocks either way on x and z and from 4 below to 8 above. betweenClosed
        // reuses one mutable position across the loop, so the hit is copied with immutable()
        // before it is returned.
        for (BlockPos pos : BlockPos.betweenClosed(around.offset(-16, -4, -16), around.offset(16, 8, 16)))
            if (game.level().getBlockState(pos).is(block)) return pos.immutable();
        // Null means no such block is in the box; callers poll until the result is non-null or
        // assert on it.
        return null;
    }

    /**
     * A Guardian I made beside a Phase-8 Core, once it is home by its large web: it feeds (10 s here, its web being
     * what counts), spends its chrysalis, finds a home and spins its large web, about 80 s. The young colony's dome,
     * still growing, may take the web down again, so the first one counts.
     */
    private static CoreGuardianEntity homeByItsWeb(TestServer game, CoreBlockEntity core) {
        game.run("coreco setphase 8");
        // The last argument here is 1, while the Guardian II test passes 2 and expects
        // guardianLevel() to be 2.
        CoreGuardianEntity guardian = CoreGuardianEntity.make(game.level(), core, new BlockPos(20, 64, 20), 1);
        // 200 ticks is the 10 s of feeding at 20 ticks a second.
        guardian.timesForTests(200, -1, -1, -1, -1, -1);
        // 1400 ticks is 70 s; after that the web is polled every 5 ticks for up to 3000 more
        // ticks.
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
            // atBottomCenterOf puts the player on the floor at the centre of the web block, now in
            // survival so the web can act on them.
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
            // The loop allows up to 100 ticks; a pounce, holding the player or pinning the player
            // each count as the leap.
            for (int t = 0; t < 100 && !leapt; t++) {
                game.tick(1);
                leapt = guardian.state() == CoreGuardianEntity.State.POUNCE || guardian.held() == game.player()
                        || guardian.pinned() == game.player();
            }
            assertTrue(leapt, "the Guardian never leapt at Dev in its web");
        }
    }

    @Test
    void aGuardianFedInPlayBecomesAGuardianIIAndLaysItsPitUnderASilkLid() {
        try (TestServer game = new TestServer()) {
            game.player().setGameMode(GameType.CREATIVE);
            CoreBlockEntity core = Units.core(game);
            game.run("coreco setphase 8");
            // The dome is polled every 20 ticks, at most 400 times, which is 8000 ticks for it to
            // complete.
            for (int i = 0; i < 400 && core.dome().stage() != ColonyDome.Stage.COMPLETE; i++) game.tick(20);
            // Its meals: eight Ascended Trees round the dome, once they join.
            for (int k = 0; k < 8; k++) {
                // k times π/4 puts the eight trees 45° apart on a circle of radius 15; for k = 1
                // the offset is round(10.61) = 11 on both x and z, and for k = 2 the cosine is
                // about 6e-17, which rounds to 0, giving the offset 0 0 15.
                double angle = Math.PI * k / 4;
                BlockPos tree = core.seat().offset((int) Math.round(Math.cos(angle) * 15), 0, (int) Math.round(Math.sin(angle) * 15));
                // carcass must report true for each tree, or the Guardian would have less to eat.
                assertTrue(ColonyCreativeEggs.carcass(game.level(), tree, Direction.NORTH, null));
            }
            // Made inside the closed dome, as out of its growth on the shell, to become a Guardian II. With the
            // default config it feeds for 300 s, then spends 90 s in its chrysalis, then digs its lair and its pit.
            CoreGuardianEntity guardian = CoreGuardianEntity.make(game.level(), core, core.seat().offset(0, 0, 5), 2);
            boolean lid = false;
            // At most 120 rounds of 100 ticks, 600 s in all, which covers the 390 s of feeding and
            // chrysalis and leaves time to dig; |= keeps lid true once a lid has been seen in the
            // 49 by 9 by 49 scan.
            for (int i = 0; i < 120 && !lid; i++) {
                game.tick(100);
                for (BlockPos pos : BlockPos.betweenClosed(core.seat().offset(-24, -6, -24), core.seat().offset(24, 2, 24)))
                    lid |= game.level().getBlockState(pos).is(ModBlocks.SILK_LID);
            }
            // The failure message lists what it ate, to show why it fell short of level 2.
            assertEquals(2, guardian.guardianLevel(), "it ate " + guardian.eaten());
            assertTrue(lid, "no silk lid over its pit");
        }
    }

    @Test
    void aPinnedBodyDiesInItsCocoon() {
        try (TestServer game = new TestServer()) {
            CoreBlockEntity core = Units.core(game);
            game.run("coreco setphase 8");
            CoreGuardianEntity guardian = CoreGuardianEntity.make(game.level(), core, new BlockPos(20, 64, 20), 1);
            // Only the sixth time is set, to 20 ticks, and the test then waits 40 ticks for the
            // pig to die.
            guardian.timesForTests(-1, -1, -1, -1, -1, 20);
            Pig pig = EntityType.PIG.create(game.level());
            // The pig stands two blocks south of the Guardian's spawn point at 20 64 20.
            pig.moveTo(new Vec3(20.5, 64, 22.5));
            game.level().addFreshEntity(pig);
            guardian.pinForTests(pig);
            game.tick(40);
            assertFalse(pig.isAlive());
        }
    }
}
