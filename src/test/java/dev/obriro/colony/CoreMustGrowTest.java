/*
 * Checks how the Core's growth passes into bodies. One test shortens the stage times and holds the
 * player in the mist until the growth seeds them and then roots. Another checks that a player who
 * dies while marked leaves exactly one carcass and loses the mark. A third checks that a mob
 * killed by the growth becomes a thrall bound to the Core, or a tree counted as a carcass once
 * thrall_max_alive is reached.
 */
package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.TestServer;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.config.ColonyConfig;
import dev.obriro.entity.InfectedCarcassEntity;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import org.junit.jupiter.api.Test;

class CoreMustGrowTest {
    @Test
    void breathingTheMistPastTheGraceSeedsTheBodyWithItsColony() {
        try (TestServer game = new TestServer()) {
            // A grace of 3 s is 60 ticks, so the check after 40 ticks falls inside it and the
            // check after 80 ticks falls past it.
            ColonyConfig.GROWTH_GRACE_SECONDS.set(3);
            ColonyConfig.GROWTH_GRACE_REWARDED_SECONDS.set(3);
            ColonyConfig.GROWTH_SEEDED_SECONDS.set(2);
            ServerPlayer dev = game.player();
            // In the mist but out of the Dome, whose growing shell would hurt Dev.
            dev.teleportTo(5.5, 64, 15.5);
            CoreBlockEntity core = Colony.treeStage(game);
            game.tick(40);
            assertFalse(CoreMustGrow.has(dev), "seeded before the grace");
            game.tick(40);
            assertTrue(CoreMustGrow.has(dev), "the mist did not seed Dev");
            assertEquals(core.seat(), CoreMustGrow.colonyOf(dev));
            assertEquals(core.coreId(), CoreMustGrow.colonyIdOf(dev));
            assertTrue(ColonyAdvancements.has(dev, ColonyAdvancements.SEEDED));
            // While only seeded, the player must still be at full health.
            assertEquals(dev.getMaxHealth(), dev.getHealth(), "hurt while only seeded");
            // Sixty more ticks (3 s) end the 2 s seeded stage, and by then the growth must be
            // hurting the player.
            game.tick(60);
            assertTrue(dev.getHealth() < dev.getMaxHealth(), "rooted, and no growth damage");
        }
    }

    @Test
    void aPlayerDyingInsaneLeavesTheColonysCarcass() {
        try (TestServer game = new TestServer()) {
            CoreBlockEntity core = Colony.core(game);
            ServerPlayer dev = game.player();
            dev.teleportTo(5.5, 64, 20.5);
            // The player is marked by this Core and struck with the growth's own damage source
            // before the final generic blow, and the test then expects exactly one carcass and no
            // mark.
            CoreMustGrow.give(dev, core, CoreMustGrow.growthTicks());
            dev.hurt(CoreMustGrow.source(game.level()), 1000);
            game.tick(20);
            dev.hurt(game.level().damageSources().generic(), 1000);
            assertFalse(dev.isAlive());
            assertEquals(1, core.carcasses().count(), "no carcass for Dev");
            assertEquals(null, CoreMustGrow.colonyOf(dev), "the mark outlived Dev");
        }
    }

    @Test
    void aMobDyingOfItBecomesAThrallOrATreeOnceTheThrallsAreFull() {
        try (TestServer game = new TestServer()) {
            CoreBlockEntity core = Colony.core(game);
            // The first pig dies of the growth under the default thrall cap, so it must survive as
            // a thrall whose core id is this Core's, with no growth mark left on it.
            Pig thrall = Colony.thrall(game, core, EntityType.PIG, 5, 20);
            assertTrue(thrall.isAlive() && ColonyThralls.is(thrall), "the pig died instead");
            assertEquals(core.coreId(), ColonyThralls.of(thrall).coreId().orElseThrow());
            assertFalse(CoreMustGrow.has(thrall));

            // With the cap at 1 and the first pig already a thrall, the second pig is over it, so
            // it must be removed and become the colony's single carcass entity.
            ColonyConfig.THRALL_MAX_ALIVE.set(1);
            Pig tree = Colony.thrall(game, core, EntityType.PIG, 14, 5);
            assertTrue(tree.isRemoved() && !ColonyThralls.is(tree), "a thrall past thrall_max_alive");
            assertEquals(1, core.carcasses().count());
            assertEquals(1, Colony.all(game, InfectedCarcassEntity.class).size());
        }
    }
}
