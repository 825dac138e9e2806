/*
 * Loads the server's advancements and checks their display positions against ColonyAdvancementMap.
 * Every SPINE step must sit on the root's row, each one further right than the step before it, and
 * the capsule advancement must sit left of the root. shown fetches an advancement's display and
 * fails if it has none.
 */
package dev.obriro.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.ObriRoMod;
import dev.obriro.TestServer;
import dev.obriro.colony.ColonyAdvancementMap;
import net.minecraft.advancements.DisplayInfo;
import org.junit.jupiter.api.Test;

class TreeNodePositionMapMixinTest {
    private static DisplayInfo shown(TestServer game, String path) {
        return game.server.getAdvancements().get(ObriRoMod.id(path)).value().display().orElseThrow();
    }

    /** The loaded tree is the mod's map: the spine runs left to right on one row, with the root's left branches before it. */
    @Test
    void theModsAdvancementTreeIsLaidOutAsItsMap() {
        try (TestServer game = new TestServer()) {
            DisplayInfo root = shown(game, ColonyAdvancementMap.SPINE.get(0));
            // Starting at -1 lets the root, the first step, pass the right-of check as long as its
            // x is 0 or more.
            float column = -1;
            for (String step : ColonyAdvancementMap.SPINE) {
                DisplayInfo at = shown(game, step);
                assertTrue(at.getX() > column, step + " is not right of the step before it");
                // The y values are floats compared exactly, so every spine step must hold the very
                // same row value.
                assertEquals(root.getY(), at.getY(), step + " is off the spine's row");
                column = at.getX();
            }
            assertTrue(shown(game, "capsule").getX() < root.getX(), "no branch grows left of the root");
        }
    }
}
