package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import dev.obriro.TestServer;
import dev.obriro.entity.CoreBargeEntity;
import dev.obriro.entity.CoreBruteEntity;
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

    static <T extends Entity> T first(TestServer game, Class<T> kind) {
        List<T> found = new ArrayList<>();
        game.level().getAllEntities().forEach(e -> { if (kind.isInstance(e)) found.add(kind.cast(e)); });
        return found.get(0);
    }

    @Test
    void aUnitsArrowsFlyThroughWhatItSparesAndHitTheRest() {
        try (TestServer game = new TestServer()) {
            game.run("setblock 10 64 10 core_colony:core");
            game.tick(2);
            Zombie zombie = EntityType.ZOMBIE.create(game.level());
            zombie.moveTo(10, 64, 14, 0, 0);
            game.level().addFreshEntity(zombie);
            CoreBargeEntity barge = first(game, CoreBargeEntity.class);
            Arrow shot = new Arrow(game.level(), barge, new ItemStack(Items.ARROW), null);
            assertTrue(passes(game, shot, first(game, CoreBruteEntity.class)));
            assertFalse(passes(game, shot, zombie));
        }
    }

    @Test
    void anyArrowGlancesOffAWitheringBodyAfterTheFirstContact() {
        try (TestServer game = new TestServer()) {
            game.run("setblock 10 64 10 core_colony:core");
            game.tick(2);
            game.run("setblock 10 64 10 minecraft:air");
            game.tick(1);
            LivingEntity brute = first(game, CoreBruteEntity.class);
            assertTrue(ColonyWithering.withering(brute));
            Arrow shot = new Arrow(game.level(), game.player(), new ItemStack(Items.ARROW), null);
            assertFalse(passes(game, shot, brute), "the first contact is a hit");
            assertTrue(passes(game, shot, brute));
            assertFalse(passes(game, new Arrow(game.level(), game.player(), new ItemStack(Items.ARROW), null), brute),
                    "another arrow's first contact");
        }
    }
}
