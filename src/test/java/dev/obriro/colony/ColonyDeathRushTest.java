/*
 * Checks that when the heart dies while a SubCore still stands, the colony's units neither wither
 * nor stay peaceful. A freshly summoned brute ignores the unharmed player at phase 5, then targets
 * the player once the colony is over.
 */
package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.TestServer;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.entity.CoreBruteEntity;
import dev.obriro.entity.CoreHeartEntity;
import dev.obriro.registry.ModEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import org.junit.jupiter.api.Test;

class ColonyDeathRushTest {
    @Test
    void whenTheHeartDiesWhileSubCoresStandItsUnitsFightAnyone() {
        try (TestServer game = new TestServer()) {
            CoreBlockEntity core = Colony.core(game);
            game.run("execute as Dev run coreco setphase 5");
            game.tick(20);
            ColonyCreativeEggs.subCore(game.level(), new BlockPos(25, 64, 5), Direction.NORTH, null);
            assertEquals(1, core.subCores().standing());
            // Discards the brutes already present, so the only brute checked is the one summoned
            // next at 2, 2.
            Colony.all(game, CoreBruteEntity.class).forEach(CoreBruteEntity::discard);
            CoreBruteEntity brute = Colony.summon(game, ModEntities.BRUTE, 2, 2);
            game.tick(40);
            // 40 ticks gives the brute time to choose a target; while the colony lives it must
            // choose none.
            assertNull(brute.getTarget(), "a Phase-5 brute went for a player who did it no harm");
            CoreHeartEntity heart = core.heart();
            heart.hurt(heart.damageSources().fellOutOfWorld(), 100_000);
            game.tick(40);
            assertTrue(core.colonyOver());
            // withering must be false, showing that the SubCore counted by standing() above keeps
            // the brute alive after colonyOver.
            assertFalse(ColonyWithering.withering(brute), "the standing SubCore did not keep the brute alive");
            assertSame(game.player(), brute.getTarget());
        }
    }
}
