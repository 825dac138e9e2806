/*
 * Checks that a flower head, once told by its Core to gaze, fixes its eye on an exposed player,
 * loses the player under a roof, and removes itself after FORGET_TICKS without a new order. The
 * head is made above the Core, given its order with tell and only then added to the level.
 */
package dev.obriro.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.TestServer;
import dev.obriro.block.entity.CoreBlockEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class FlowerHeadEntityTest {
    @Test
    void itsEyeFollowsAPlayerUnderOpenSkyAndItLeavesWhenNoLongerTold() {
        try (TestServer game = new TestServer()) {
            game.player().setGameMode(GameType.CREATIVE);
            CoreBlockEntity core = Units.core(game);
            // The head floats at 5.5 85 5.5, about 21 blocks over the Core's seat.
            FlowerHeadEntity head = FlowerHeadEntity.make(game.level(), core.coreId(), new Vec3(5.5, 85, 5.5));
            // The order is given before the entity joins the world, so its first tick already runs
            // with it.
            head.tell(core.coreId(), 1f, 1f, 0f, FlowerHeadEntity.Eye.GAZE, false, 32);
            game.level().addFreshEntity(head);
            game.tick(2);
            assertEquals(game.player(), head.target());
            // Under a roof the player is out of its sight.
            net.minecraft.core.BlockPos at = game.player().blockPosition();
            // A single stone block 5 above the player is enough to cover them.
            game.run("setblock " + at.getX() + " " + (at.getY() + 5) + " " + at.getZ() + " minecraft:stone");
            // 11 ticks are enough for the head to drop its target once the roof is in place.
            game.tick(11);
            assertNull(head.target());
            // No further tell is sent, so after FORGET_TICKS the head removes itself.
            game.tick(FlowerHeadEntity.FORGET_TICKS);
            assertTrue(head.isRemoved());
        }
    }
}
