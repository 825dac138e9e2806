/*
 * Checks that a sap glob spat by a guardian heals its target only when it lands. The guardian is
 * made for the Core. The glob is aimed at one of the Core's starting turrets, which stands still,
 * so the glob's flight time is fixed.
 */
package dev.obriro.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.TestServer;
import dev.obriro.block.entity.CoreBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;

class SapGlobEntityTest {
    @Test
    void aWardensGlobFliesItsArcAndHealsThePatient() {
        try (TestServer game = new TestServer()) {
            game.player().setGameMode(GameType.CREATIVE);
            CoreBlockEntity core = Units.core(game);
            // The guardian is made at 5 64 20, 15 blocks from the Core, with the level argument 3.
            CoreGuardianEntity warden = CoreGuardianEntity.make(game.level(), core, new BlockPos(5, 64, 20), 3);
            // A turret stays where it stands, so the glob's arc ends on it.
            CoreTurretEntity patient = Units.all(game, CoreTurretEntity.class).get(0);
            // Health 10 gives a known starting value for the heal.
            patient.setHealth(10);
            // The heal amount is 6, so a landed glob raises health from 10 to 16.
            SapGlobEntity glob = SapGlobEntity.spit(game.level(), warden, patient, 6f, null, false, core.seat());
            // Two ticks before the glob lands, the patient must still have 10 health.
            game.tick(glob.flightTicks() - 2);
            assertEquals(10, patient.getHealth());
            game.tick(4);
            assertTrue(glob.isRemoved());
            // After landing: 10 + 6 = 16.
            assertEquals(16, patient.getHealth());
        }
    }
}
