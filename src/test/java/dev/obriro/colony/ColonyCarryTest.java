/*
 * Follows one captive from the blow that ties it to the Core that eats it. A Core, a brute and an
 * AI-less zombie next to the brute are set up, and a lethal hit is credited to the brute.
 */
package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.TestServer;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.entity.CoreBruteEntity;
import dev.obriro.registry.ModEntities;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

class ColonyCarryTest {
    @Test
    void aBruteCarriesItsTiedCaptiveToTheCoreWhichEatsIt() {
        try (TestServer game = new TestServer()) {
            CoreBlockEntity core = Colony.core(game);
            CoreBruteEntity brute = Colony.summon(game, ModEntities.BRUTE, 5, 17);
            Zombie prey = Colony.summon(game, EntityType.ZOMBIE, 5, 18);
            prey.setNoAi(true);
            // Adds digested tenths to undigested feed, so the gain is seen whether or not the Core
            // has digested the captive by the last check.
            long biomass = core.biomass().tenths() + core.biomass().undigestedFed();
            // 1000 damage would kill a plain zombie outright, yet the next assertion requires it
            // to stay alive as a tied captive.
            prey.hurt(game.level().damageSources().mobAttack(brute), 1000);
            assertTrue(prey.isAlive() && ColonyCarry.isTied(prey));
            assertSame(prey, ColonyCarry.carried(brute), "the brute does not carry its captive");
            // Up to 40 steps of 20 ticks; removal of the captive marks that it reached the Core.
            for (int t = 0; t < 40 && !prey.isRemoved(); t++) game.tick(20);
            assertTrue(prey.isRemoved(), "the captive never reached the Core; brute at " + brute.blockPosition());
            assertTrue(core.biomass().tenths() + core.biomass().undigestedFed() > biomass, "the Core gained nothing from it");
        }
    }
}
