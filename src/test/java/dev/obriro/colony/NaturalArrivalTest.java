/*
 * Checks the natural arrival of a Core by meteor. Once the day count is well past the arrival
 * table, the arrival must happen: it grants its advancement, reports itself in the status command,
 * leaves a started Core and sends a screen shake. The arrival table is read from the server config
 * file on each status call, so an edit on disk shows up without a restart. The gamerule named by
 * NaturalArrival.RULE_NAME holds the arrival back while it is false.
 */
package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import dev.obriro.TestServer;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.network.ColonyNetwork;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

class NaturalArrivalTest {
    @Test
    void onceCertainAMeteorBringsTheCoreNearAPlayer() {
        try (TestServer game = new TestServer()) {
            game.tick(20);
            assertFalse(game.run("coreco arrival status").toString().contains("It has come"));
            // Far past the table's last period the arrival is certain.
            game.level().setDayTime(NaturalArrival.DAY * 30);
            game.tick(200);
            assertTrue(ColonyAdvancements.has(game.player(), NaturalArrival.ADVANCEMENT.getPath()));
            List<String> status = game.run("coreco arrival status");
            assertTrue(status.toString().contains("It has come"), status.toString());
            // The Core is searched for from the origin out to the arrival's maximum distance plus
            // 8 blocks.
            CoreBlockEntity core = LoadedCoreIndex.nearest(game.level(), BlockPos.ZERO, NaturalArrival.maxDistance() + 8).orElseThrow();
            assertTrue(core.colonyStarted());
            // The screen shake is looked for among the packets sent to the player, since the
            // impact is not otherwise visible to the test.
            assertTrue(ColonyNetwork.sentTo(game.player()).stream().anyMatch(ColonyNetwork.ScreenShake.class::isInstance),
                    "the impact shook no screen");
        }
    }

    @Test
    void aTableEditedOnDiskIsUsedWithoutARestart() throws IOException {
        try (TestServer game = new TestServer()) {
            // Under the default table the status reports a 10.0% chance.
            assertTrue(game.run("coreco arrival status").toString().contains("(10.0% chance"));
            Path file = game.server.getWorldData().folder().resolve("serverconfig").resolve("core_colony-server.toml");
            // The regex replaces the whole arrival_table line with a single entry of 100, and the
            // status run straight after must report the arrival as certain.
            Files.writeString(file, Files.readString(file).replaceFirst("arrival_table = \\[.*]", "arrival_table = [100]"));
            List<String> status = game.run("coreco arrival status");
            assertTrue(status.toString().contains("(certain"), status.toString());
        }
    }

    @Test
    void theGameruleHoldsTheArrivalBack() {
        try (TestServer game = new TestServer()) {
            // With the rule off, 200 ticks past day 30 must bring no arrival; once the rule is
            // back on, another 200 ticks must bring it.
            game.run("gamerule " + NaturalArrival.RULE_NAME + " false");
            game.level().setDayTime(NaturalArrival.DAY * 30);
            game.tick(200);
            assertFalse(ColonyAdvancements.has(game.player(), NaturalArrival.ADVANCEMENT.getPath()), "came while off");
            game.run("gamerule " + NaturalArrival.RULE_NAME + " true");
            game.tick(200);
            assertTrue(ColonyAdvancements.has(game.player(), NaturalArrival.ADVANCEMENT.getPath()), "never came once on");
        }
    }
}
