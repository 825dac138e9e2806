/*
 * Checks that a summoned turret shoots a husk with bolts, and that a raised turret lets a player's
 * arrow through on repeated contacts. The turret at 40 64 5 and the husk at 46 64 5 stand well
 * away from the Core at 5 64 5. The test ticks until the husk is hurt, then identifies the
 * attacker from the husk's last-hurt record. It then posts projectile impact events straight to
 * the NeoForge bus.
 */
package dev.obriro.entity;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.TestServer;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import org.junit.jupiter.api.Test;

class CoreTurretEntityTest {
    @Test
    void aTurretsBoltHurtsAHostile() {
        try (TestServer game = new TestServer()) {
            game.player().setGameMode(GameType.CREATIVE);
            Units.core(game);
            // Far from the Core's own units: only the summoned turret reaches the husk.
            game.run("summon core_colony:turret 40 64 5", "summon minecraft:husk 46 64 5");
            // The summon command creates exactly one husk, so the first husk in the level is this
            // one.
            Husk husk = Units.all(game, Husk.class).get(0);
            boolean bolt = false;
            // Polls in 2-tick steps for at most 60 ticks and stops as soon as the husk loses
            // health. The flag is OR-ed on every step because a bolt may hit and disappear between
            // checks.
            for (int i = 0; i < 30 && husk.getHealth() == husk.getMaxHealth(); i++) {
                game.tick(2);
                bolt |= !Units.all(game, CoreBoltEntity.class).isEmpty();
            }
            assertTrue(bolt);
            assertTrue(husk.getHealth() < husk.getMaxHealth());
            assertTrue(husk.getLastHurtByMob() instanceof CoreTurretEntity);
            // The summoned turret stands 35 blocks from the Core, beyond the 20-block radius. This
            // shows the hit came from it and not from one of the Core's own units.
            assertFalse(husk.getLastHurtByMob().blockPosition().closerThan(new net.minecraft.core.BlockPos(5, 64, 5), 20));
            // Risen to fire, it takes a player's arrow on every contact.
            CoreTurretEntity turret = (CoreTurretEntity) husk.getLastHurtByMob();
            assertTrue(turret.extension() > 0.0F);
            // The arrow counts the player as its owner but never enters the world; it only carries
            // the impact events.
            Arrow arrow = new Arrow(game.level(), game.player(), new ItemStack(Items.ARROW), null);
            // The event is posted twice with the same arrow to show that a second contact is not
            // cancelled either.
            for (int contact = 0; contact < 2; contact++) {
                assertFalse(NeoForge.EVENT_BUS.post(new ProjectileImpactEvent(arrow,
                        new EntityHitResult(turret, turret.position()))).isCanceled(), "contact " + contact);
            }
        }
    }
}
