/*
 * Checks that rain sinks the miasma below a standing player's eyes and that clear sky lifts it
 * again. setWeatherParameters with 0, 24000, true starts rain for a day, and 24000, 0, false
 * clears it. Each wait is SINK_SECONDS or RISE_SECONDS plus two, times 20 ticks. lensLine is shown
 * when an assertion fails.
 */
package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.TestServer;
import dev.obriro.block.entity.CoreBlockEntity;
import org.junit.jupiter.api.Test;

class ColonyWeatherTest {
    @Test
    void rainSinksTheMiasmaBelowAStandingPlayersEyesAndClearSkyLiftsIt() {
        try (TestServer game = new TestServer()) {
            CoreBlockEntity core = Colony.core(game);
            assertTrue(core.weather().reaches(game.player()), "clear sky: the miasma fills the air");
            game.level().setWeatherParameters(0, 24000, true, false);
            game.tick(20 * (ColonyWeather.SINK_SECONDS + 2));
            assertFalse(core.weather().reaches(game.player()), "rain left the miasma at eye height: " + core.weather().lensLine());
            game.level().setWeatherParameters(24000, 0, false, false);
            game.tick(20 * (ColonyWeather.RISE_SECONDS + 2));
            assertTrue(core.weather().reaches(game.player()), "the miasma did not rise again: " + core.weather().lensLine());
        }
    }
}
