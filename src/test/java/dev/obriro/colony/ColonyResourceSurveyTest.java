/*
 * Checks that the resource survey lists only logs inside the colony's land. One log lies inside at
 * 30 -20 and one outside at 60 0. The loop waits up to 30 seconds for a first source, and 200 more
 * ticks give the survey time to pick up anything else. Only the inside log may be listed.
 */
package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import dev.obriro.TestServer;
import dev.obriro.block.entity.CoreBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class ColonyResourceSurveyTest {
    @Test
    void theColonyKnowsTheLogsInItsLandOnly() {
        try (TestServer game = new TestServer()) {
            CoreBlockEntity core = Colony.core(game);
            // The land is the 5x5 chunks round the seat's chunk: x and z from -32 to 47.
            game.run("setblock 30 64 -20 minecraft:oak_log", "setblock 60 64 0 minecraft:oak_log");
            for (int i = 0; i < 30 && core.resourceSurvey().sources(Items.OAK_LOG).isEmpty(); i++) game.tick(20);
            game.tick(200);
            assertEquals(List.of(new BlockPos(30, 64, -20)), List.copyOf(core.resourceSurvey().sources(Items.OAK_LOG)));
        }
    }
}
