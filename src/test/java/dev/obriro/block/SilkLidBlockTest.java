/*
 * Builds a 2 by 2 silk lid on grass at y 63, one block per corner, and steps the player down onto
 * it twice. While flying the lid must stay shut. On foot the NW corner and the far SE corner must
 * both open, which shows the whole lid opens together.
 */
package dev.obriro.block;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class SilkLidBlockTest {
    @Test
    void aLidNoGuardianOwnsOpensUnderAWalkerButNotAFlyer() {
        try (TestServer game = new TestServer()) {
            var level = game.level();
            // Each corner block is placed with its own corner value; flag 3 updates neighbours and
            // clients.
            level.setBlock(new BlockPos(0, 63, 0), SilkLidBlock.lid(SilkLidBlock.Ground.GRASS, SilkLidBlock.Corner.NW), 3);
            level.setBlock(new BlockPos(1, 63, 0), SilkLidBlock.lid(SilkLidBlock.Ground.GRASS, SilkLidBlock.Corner.NE), 3);
            level.setBlock(new BlockPos(0, 63, 1), SilkLidBlock.lid(SilkLidBlock.Ground.GRASS, SilkLidBlock.Corner.SW), 3);
            level.setBlock(new BlockPos(1, 63, 1), SilkLidBlock.lid(SilkLidBlock.Ground.GRASS, SilkLidBlock.Corner.SE), 3);
            var player = game.player();
            player.setPos(0.5, 64, 0.5);
            player.getAbilities().flying = true;
            // Feet at y 64 rest on the lid's top; a small step down and aside makes contact.
            player.move(MoverType.SELF, new Vec3(0.01, -0.1, 0));
            // lid(state) is true while the block is still a closed lid.
            assertTrue(SilkLidBlock.lid(level.getBlockState(new BlockPos(0, 63, 0))), "a flyer sprang the lid");
            player.getAbilities().flying = false;
            player.move(MoverType.SELF, new Vec3(0.01, -0.1, 0));
            assertFalse(SilkLidBlock.lid(level.getBlockState(new BlockPos(0, 63, 0))), "the lid held");
            assertFalse(SilkLidBlock.lid(level.getBlockState(new BlockPos(1, 63, 1))), "the lid opened only in part");
        }
    }
}
