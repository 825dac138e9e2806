/*
 * Places a message capsule by command and uses it with an empty hand as Dev. It then checks that
 * the player's open menu is the capsule menu and that the capsule advancement was granted.
 */
package dev.obriro.block;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.TestServer;
import dev.obriro.block.entity.MessageCapsuleMenu;
import dev.obriro.colony.ColonyAdvancements;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class MessageCapsuleBlockTest {
    @Test
    void openingTheCapsuleShowsItsHoldAndEarnsTheAdvancement() {
        try (TestServer game = new TestServer()) {
            BlockPos at = new BlockPos(3, 64, 0);
            game.run("setblock 3 64 0 core_colony:message_capsule");
            // Calls useWithoutItem on the block state directly with a hit at the block's centre,
            // so no reach or hand checks run.
            game.level().getBlockState(at).useWithoutItem(game.level(), game.player(),
                    new BlockHitResult(Vec3.atCenterOf(at), Direction.UP, at, false));
            assertInstanceOf(MessageCapsuleMenu.class, game.player().containerMenu);
            assertTrue(ColonyAdvancements.has(game.player(), ColonyAdvancements.CAPSULE));
        }
    }
}
