/*
 * Checks that a broken Core's units start withering at once and are all dead within WITHER_TICKS
 * plus 40. Units are gathered as entities implementing ColonyWithering.Withers two ticks after the
 * Core is set. The Core is then replaced by air, and one tick later each unit must report
 * withering.
 */
package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import dev.obriro.TestServer;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.Test;

class ColonyWitheringTest {
    @Test
    void aBrokenCoresUnitsWitherAway() {
        try (TestServer game = new TestServer()) {
            game.run("setblock 10 64 10 core_colony:core");
            game.tick(2);
            List<Entity> units = new ArrayList<>();
            game.level().getAllEntities().forEach(e -> { if (e instanceof ColonyWithering.Withers) units.add(e); });
            assertFalse(units.isEmpty());
            game.run("setblock 10 64 10 minecraft:air");
            game.tick(1);
            assertTrue(units.stream().allMatch(ColonyWithering::withering), "not all units wither");
            game.tick(ColonyWithering.WITHER_TICKS + 40);
            assertTrue(units.stream().noneMatch(Entity::isAlive), "units outlived their colony");
        }
    }
}
