/*
 * Checks what the Colony Lens says and when it says it, by calling the held item's own interaction
 * methods directly rather than through player input. devWithLens arms the shared test player,
 * summoned finds the exact entity a summon command just made, and the three click helpers wrap one
 * interaction each in Said.during so the test gets back the lines sent during it. saidStarting
 * then matches a line by its text after the "[to Dev] " prefix. Each test opens its own TestServer
 * in try-with-resources, so the server is closed even when an assertion fails.
 */
package dev.obriro.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.StreamSupport;

import dev.obriro.Said;
import dev.obriro.TestServer;
import dev.obriro.entity.CoreGuardianEntity;
import dev.obriro.entity.CoreWorkerEntity;
import dev.obriro.registry.ModBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class ColonyLensTest {
    /** Dev holding a Colony Lens in the given game mode. */
    private static ServerPlayer devWithLens(TestServer game, GameType mode) {
        // Always the same player, so a second call swaps the mode and the item in place; the first
        // test relies on this to go from survival to creative.
        ServerPlayer dev = game.player();
        dev.setGameMode(mode);
        dev.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModBlocks.COLONY_LENS));
        return dev;
    }

    /** The one just summoned at x 64 z, not any the Core has hatched. */
    private static <T extends Entity> T summoned(TestServer game, Class<T> kind, String id, double x, double z) {
        // The doubles are written out as they are, so x 0.5 and z 3.5 give "summon
        // core_colony:worker 0.5 64 3.5"; no tick runs between the summon and the search, so the
        // new entity still stands at exactly that Vec3, and orElseThrow fails the test if it does
        // not.
        game.run("summon " + id + " " + x + " 64 " + z);
        return StreamSupport.stream(game.level().getAllEntities().spliterator(), false)
                .filter(e -> kind.isInstance(e) && e.position().equals(new Vec3(x, 64, z))).map(kind::cast)
                .findFirst().orElseThrow();
    }

    private static List<String> rightClick(TestServer game, LivingEntity target) {
        ServerPlayer dev = game.player();
        // The InteractionResult is thrown away here; only the captured lines are returned, which
        // is why the pig check calls the item itself.
        return Said.during(() -> dev.getMainHandItem().getItem()
                .interactLivingEntity(dev.getMainHandItem(), dev, target, InteractionHand.MAIN_HAND));
    }

    private static List<String> rightClickBlock(TestServer game, BlockPos pos) {
        ServerPlayer dev = game.player();
        // A hit on the top face at the block's centre, not from inside the block, as if the player
        // had clicked the top of that block.
        return Said.during(() -> dev.getMainHandItem().getItem().useOn(new UseOnContext(dev, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false))));
    }

    private static List<String> rightClickAir(TestServer game) {
        ServerPlayer dev = game.player();
        // With no target given, the lens must work out for itself what the player is looking at.
        return Said.during(() -> dev.getMainHandItem().getItem().use(game.level(), dev, InteractionHand.MAIN_HAND));
    }

    private static boolean saidStarting(List<String> said, String start) {
        // Detail lines start with a space, so a start of " Thinking: " matches a sent line "[to
        // Dev]  Thinking: ...", with two spaces.
        return said.stream().anyMatch(line -> line.startsWith("[to Dev] " + start));
    }

    @Test
    void aCreativePlayerGetsAUnitsDescriptionASurvivalPlayerNothing() {
        try (TestServer game = new TestServer()) {
            game.run("setblock 5 64 5 core_colony:core");
            // The Core gets 20 ticks first, so the lens has a colony to describe the worker
            // against.
            game.tick(20);
            CoreWorkerEntity worker = summoned(game, CoreWorkerEntity.class, "core_colony:worker", 0.5, 3.5);
            devWithLens(game, GameType.SURVIVAL);
            // In survival the lens sends nothing at all, not even an empty line.
            assertEquals(List.of(), rightClick(game, worker));

            devWithLens(game, GameType.CREATIVE);
            List<String> said = rightClick(game, worker);
            // The unit's short name is the first four characters of its UUID string.
            String tail = worker.getUUID().toString().substring(0, 4);
            // The worker stands at 0.5 64 3.5, so the readout is expected to give its block, 0 64
            // 3.
            assertTrue(saidStarting(said, "[Colony Lens] Gardener " + tail + " at 0 64 3, health "), said.toString());
            assertTrue(saidStarting(said, " Thinking: "), said.toString());
            assertTrue(saidStarting(said, " Route: "), said.toString());
        }
    }

    @Test
    void aGuardianGetsItsOwnReadoutAndAPlainMobIsLeftAlone() {
        try (TestServer game = new TestServer()) {
            // No Core is placed in this test, so the Guardian has no colony, which the expected
            // "no home yet" readout reflects.
            CoreGuardianEntity guardian = summoned(game, CoreGuardianEntity.class, "core_colony:guardian", 0.5, 3.5);
            Pig pig = summoned(game, Pig.class, "minecraft:pig", 3.5, 0.5);
            devWithLens(game, GameType.CREATIVE);
            List<String> said = rightClick(game, guardian);
            assertTrue(saidStarting(said, " Kind: Guardian (still being made) - "), said.toString());
            assertTrue(said.contains("[to Dev]  Home: no home yet"), said.toString());
            // For a mob that is not a colony unit, the lens returns PASS, so it does not take the
            // click.
            assertEquals(InteractionResult.PASS, game.player().getMainHandItem().getItem()
                    .interactLivingEntity(game.player().getMainHandItem(), game.player(), pig, InteractionHand.MAIN_HAND));
        }
    }

    @Test
    void onABlockTheLensDescribesTheCoreOrAGuardianGrowthCell() {
        try (TestServer game = new TestServer()) {
            // Both blocks are placed in one run call, and the growth cell is expected to report
            // that no living colony holds it even though a Core stands nearby.
            game.run("setblock 5 64 5 core_colony:core", "setblock 2 64 0 core_colony:guardian_growth");
            game.tick(20);
            devWithLens(game, GameType.CREATIVE);
            List<String> said = rightClickBlock(game, new BlockPos(5, 64, 5));
            assertTrue(saidStarting(said, "[Colony Lens] Core Tree at 5 64 5"), said.toString());
            said = rightClickBlock(game, new BlockPos(2, 64, 0));
            assertTrue(said.contains("[to Dev] [Colony Lens] Guardian Growth at 2 64 0, no Core Tree's"), said.toString());
            assertTrue(said.contains("[to Dev]  Growing: nothing: no living colony holds it"), said.toString());
            // The ground under the origin is neither kind of block, so the lens stays silent.
            assertEquals(List.of(), rightClickBlock(game, new BlockPos(0, 63, 0)));
        }
    }

    @Test
    void inTheAirTheLensDescribesWhatIsLookedAtElseTheNearestCoreElsePings() {
        try (TestServer game = new TestServer()) {
            ServerPlayer dev = devWithLens(game, GameType.CREATIVE);
            // Nothing has been placed yet, so the lens with nothing to look at reports that the
            // dimension has no Core Tree.
            assertTrue(saidStarting(rightClickAir(game), "[Colony Lens] There is no Core Tree in this dimension"));

            game.run("setblock 5 64 5 core_colony:core");
            game.tick(20);
            // Looking at the sky, so none of the Core's new units is what is looked at.
            dev.moveTo(0.5, 64, 0.5, 0.0F, -90.0F);
            assertTrue(saidStarting(rightClickAir(game), "[Colony Lens] Core Tree at 5 64 5"));

            CoreWorkerEntity worker = summoned(game, CoreWorkerEntity.class, "core_colony:worker", 0.5, 3.5);
            // Yaw 0 faces south (+z) and pitch 20 tilts the view down, so from 0.5 64 0.5 the
            // player looks toward the worker three blocks south at 0.5 64 3.5.
            dev.moveTo(0.5, 64, 0.5, 0.0F, 20.0F);
            List<String> said = rightClickAir(game);
            assertTrue(saidStarting(said, "[Colony Lens] Gardener " + worker.getUUID().toString().substring(0, 4)),
                    said.toString());
        }
    }

    @Test
    void theHeldLensNamesTheUnitUnderTheCrosshairInTheActionBar() {
        try (TestServer game = new TestServer()) {
            CoreWorkerEntity worker = summoned(game, CoreWorkerEntity.class, "core_colony:worker", 0.5, 3.5);
            // With no AI the worker stays put under the crosshair during the ticks below.
            worker.setNoAi(true);
            String name = "[to Dev, action bar] Gardener " + worker.getUUID().toString().substring(0, 4) + ": ";
            ServerPlayer dev = devWithLens(game, GameType.SURVIVAL);
            dev.moveTo(0.5, 64, 0.5, 0.0F, 20.0F);
            // The tick step command runs ten ticks and returns the lines sent; a survival player
            // holding the lens gets no action-bar name.
            assertTrue(game.run("tick step 10").stream().noneMatch(line -> line.startsWith(name)));
            // The player, the item and the view are unchanged, so only the game mode differs
            // between the two tick steps.
            dev.setGameMode(GameType.CREATIVE);
            List<String> said = game.run("tick step 10");
            assertTrue(said.stream().anyMatch(line -> line.startsWith(name)), said.toString());
        }
    }
}
