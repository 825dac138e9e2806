/*
 * Checks, through a forged impact event, when colony arrows pass through an entity. passes returns
 * true when a listener cancels the impact, meaning the arrow goes through. The tests show a
 * barge's shot passing its gardener and hitting a zombie, and any arrow that touches a withering
 * brute again passing it after the first hit.
 */
package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import dev.obriro.TestServer;
import dev.obriro.entity.CoreBargeEntity;
import dev.obriro.entity.CoreBruteEntity;
import dev.obriro.entity.CoreWorkerEntity;
import dev.obriro.registry.ModEntities;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import org.junit.jupiter.api.Test;

class ColonyArrowsTest {
    static boolean passes(TestServer game, Arrow arrow, Entity target) {
        return NeoForge.EVENT_BUS.post(new ProjectileImpactEvent(arrow, new EntityHitResult(target, target.position()))).isCanceled();
    }

    /**
     * Returns the first entity of the class in the level's iteration order, alive or not. It
     * throws if there is none.
     */
    static <T extends Entity> T first(TestServer game, Class<T> kind) {
        List<T> found = new ArrayList<>();
        game.level().getAllEntities().forEach(e -> { if (kind.isInstance(e)) found.add(kind.cast(e)); });
        return found.get(0);
    }

    @Test
    void aBargesArrowPassesItsGardenerAndHitsTheZombieBehind() {
        try (TestServer game = new TestServer()) {
            Colony.core(game);
            // All three stand on z 20 at x 0, 3 and 6, so the gardener is directly in the line of
            // fire.
            CoreBargeEntity barge = Colony.summon(game, ModEntities.BARGE, 0, 20);
            CoreWorkerEntity gardener = Colony.summon(game, ModEntities.WORKER, 3, 20);
            Zombie zombie = Colony.summon(game, EntityType.ZOMBIE, 6, 20);
            barge.performRangedAttack(zombie, 1.0F);
            // Ten ticks give the arrow time to fly the six blocks.
            game.tick(10);
            assertNull(gardener.getLastHurtByMob(), "the arrow hit the gardener");
            assertSame(barge, zombie.getLastHurtByMob());
        }
    }

    @Test
    void anyArrowGlancesOffAWitheringBodyAfterTheFirstContact() {
        try (TestServer game = new TestServer()) {
            game.run("setblock 10 64 10 core_colony:core");
            game.tick(2);
            // Removing the Core leaves its brute withering.
            game.run("setblock 10 64 10 minecraft:air");
            game.tick(1);
            LivingEntity brute = first(game, CoreBruteEntity.class);
            assertTrue(ColonyWithering.withering(brute));
            Arrow shot = new Arrow(game.level(), game.player(), new ItemStack(Items.ARROW), null);
            assertFalse(passes(game, shot, brute), "the first contact is a hit");
            // The same arrow touching a second time is cancelled and passes.
            assertTrue(passes(game, shot, brute));
            assertFalse(passes(game, new Arrow(game.level(), game.player(), new ItemStack(Items.ARROW), null), brute),
                    "another arrow's first contact");
        }
    }
}
