/*
 * Checks that a Core at phase 9 sends its bloom state to the player within 100 ticks.
 */
package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.TestServer;
import dev.obriro.network.ColonyNetwork;
import org.junit.jupiter.api.Test;

class ColonyBloomTest {
    @Test
    void aFloweringCoreTellsNearbyPlayersItsBloom() {
        try (TestServer game = new TestServer()) {
            game.run("setblock 10 64 10 core_colony:core");
            game.tick(2);
            game.run("coreco setphase 9");
            game.tick(100);
            // Matches any sent BloomState whose bulb is above the seat at the same x and z.
            assertTrue(ColonyNetwork.sentTo(game.player()).stream().anyMatch(sent -> sent instanceof ColonyNetwork.BloomState bloom
                    && bloom.bulb().getX() == 10 && bloom.bulb().getZ() == 10 && bloom.bulb().getY() > 64), "no bloom_state sent");
        }
    }
}
