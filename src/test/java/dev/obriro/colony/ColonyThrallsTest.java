/*
 * Checks the thrall life cycle. A thrall turns into its colony's carcass when thrall_seconds run
 * out, and it stays a thrall tied to the same Core through a save and restart. A mob it kills
 * becomes a thrall of that Core, and a thrall killed outright turns at once. Carcasses are counted
 * both on the Core's books and as InfectedCarcassEntity entities. Death by falling out of the
 * world leaves none.
 */
package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.TestServer;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.config.ColonyConfig;
import dev.obriro.entity.InfectedCarcassEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

class ColonyThrallsTest {
    @Test
    void aThrallBecomesItsColonysCarcassWhenItsTimeIsUp() {
        try (TestServer game = new TestServer()) {
            // At 2 seconds the thrall lives 40 ticks: alive at tick 20 and gone by tick 60.
            ColonyConfig.THRALL_SECONDS.set(2);
            CoreBlockEntity core = Colony.core(game);
            Pig thrall = Colony.thrall(game, core, EntityType.PIG, 5, 30);
            game.tick(20);
            assertTrue(thrall.isAlive() && ColonyThralls.is(thrall), "turned before its time");
            game.tick(40);
            assertTrue(thrall.isRemoved(), "the thrall outlived thrall_seconds");
            assertEquals(1, core.carcasses().count());
            assertEquals(1, Colony.all(game, InfectedCarcassEntity.class).size());
        }
    }

    @Test
    void aThrallSavedAndLoadedIsStillAThrall() {
        try (TestServer before = new TestServer()) {
            ColonyConfig.THRALL_SECONDS.set(2);
            CoreBlockEntity core = Colony.core(before);
            Pig thrall = Colony.thrall(before, core, EntityType.PIG, 5, 30);
            try (TestServer game = before.restart()) {
                // The thrall is found in the restarted server's level by its UUID, so the same
                // entity has to come back from the save.
                Pig loaded = (Pig) game.level().getEntity(thrall.getUUID());
                assertTrue(ColonyThralls.is(loaded), "it loaded as a plain pig");
                // The Core is matched by coreId, since the loaded block entity is a different
                // object.
                assertTrue(game.level().getBlockEntity(core.getBlockPos()) instanceof CoreBlockEntity kept
                        && kept.coreId().equals(core.coreId()), "its Core was not kept");
                // 80 ticks is twice the 40-tick lifetime, enough for the loaded thrall to turn.
                game.tick(80);
                assertTrue(loaded.isRemoved(), "it loaded without its mind");
                assertEquals(1, Colony.all(game, InfectedCarcassEntity.class).size());
            }
        }
    }

    @Test
    void whatAThrallKillsJoinsItsColonyAndAKilledThrallTurnsAtOnce() {
        try (TestServer game = new TestServer()) {
            CoreBlockEntity core = Colony.core(game);
            Pig thrall = Colony.thrall(game, core, EntityType.PIG, 5, 30);
            Zombie prey = Colony.summon(game, EntityType.ZOMBIE, 7, 30);
            // The mob attack credits the thrall with the kill. 1000 damage far exceeds a zombie's
            // health, yet the prey must survive as a thrall of this Core.
            prey.hurt(game.level().damageSources().mobAttack(thrall), 1000);
            assertTrue(prey.isAlive() && ColonyThralls.is(prey), "the thrall's kill died");
            assertEquals(core.coreId(), ColonyThralls.of(prey).coreId().orElseThrow());

            game.tick(20);
            // No tick runs between the hit and the checks, so the carcass has to appear at the
            // moment of death.
            thrall.hurt(game.level().damageSources().generic(), 1000);
            assertTrue(thrall.isRemoved());
            assertEquals(1, core.carcasses().count());
            // The prey is now a thrall, yet out-of-world damage kills it without adding to the
            // count of one.
            prey.hurt(game.level().damageSources().fellOutOfWorld(), 1000);
            assertFalse(prey.isAlive());
            assertEquals(1, core.carcasses().count(), "a thrall fallen out of the world left a carcass");
        }
    }
}
