/*
 * Raises a Core to phase 4 with 5000 biomass and checks that it first upgrades its Grafting Root,
 * then gains every ColonyCrafterUpgrades.Upgrade in turn.
 */
package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.TestServer;
import dev.obriro.block.entity.CoreBlockEntity;
import org.junit.jupiter.api.Test;

class ColonyCrafterUpgradesTest {
    @Test
    void aRichRevealedColonyUpgradesItsRootThenMakesEachUpgradeInTurn() {
        try (TestServer game = new TestServer()) {
            CoreBlockEntity core = Colony.core(game);
            game.run("execute as Dev run coreco setphase 4",
                    "execute as Dev run coreco biomass set 5000");
            // Polls up to 60 times, 100 ticks apart, for the root upgrade; the status string
            // becomes the failure message.
            for (int i = 0; i < 60 && !core.crafterUpgrades().upgraded(); i++) game.tick(100);
            assertTrue(core.crafterUpgrades().upgraded(), core.crafterUpgrades().status());
            // Allows one 100-tick slot per upgrade plus one spare; for example, three upgrades
            // gives 400 ticks.
            game.tick(100 * (ColonyCrafterUpgrades.Upgrade.values().length + 1));
            for (ColonyCrafterUpgrades.Upgrade upgrade : ColonyCrafterUpgrades.Upgrade.values()) {
                assertTrue(core.crafterUpgrades().has(upgrade), core.crafterUpgrades().status());
            }
        }
    }
}
