/*
 * Server tests for the Core block entity, each in a fresh world with a core placed at SEAT by
 * command. A new core starts in DEVELOPMENT with its four starting units and some vein blocks
 * nearby. Feeding takes rotten flesh but not stone, digests it into biomass, and after a fed day
 * moves the core to INCUBATION. While the colony lives only creative players may open the core: a
 * survival player is warned once and marked hostile on a second try. Once the heart dies, anyone
 * may open it.
 */
package dev.obriro.block.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import dev.obriro.Said;
import dev.obriro.TestServer;
import dev.obriro.block.ColonyVeins;
import dev.obriro.colony.ColonyPhase;
import dev.obriro.entity.CoreBargeEntity;
import dev.obriro.entity.CoreBruteEntity;
import dev.obriro.entity.CoreTurretEntity;
import dev.obriro.entity.CoreWorkerEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.core.Direction;
import org.junit.jupiter.api.Test;

class CoreBlockEntityTest {
    /**
     * Package-visible so other tests in this package can place the core at the same spot.
     */
    static final BlockPos SEAT = new BlockPos(10, 64, 10);

    /**
     * Returns the block entity at SEAT two ticks after the setblock; the cast throws if no core
     * entity is there.
     */
    static CoreBlockEntity placeCore(TestServer game) {
        game.run("setblock 10 64 10 core_colony:core");
        game.tick(2);
        return (CoreBlockEntity) game.level().getBlockEntity(SEAT);
    }

    @Test
    void aPlacedCoreStartsItsColony() {
        try (TestServer game = new TestServer()) {
            CoreBlockEntity core = placeCore(game);
            assertEquals(ColonyPhase.DEVELOPMENT, core.phase());
            List<Class<?>> units = new java.util.ArrayList<>();
            // Collects the class of every entity; containsAll ignores extra and repeated entries.
            game.level().getAllEntities().forEach(e -> units.add(e.getClass()));
            assertTrue(units.containsAll(List.of(CoreBruteEntity.class, CoreBargeEntity.class,
                    CoreTurretEntity.class, CoreWorkerEntity.class)), units.toString());
            // Counts blocks carrying the vein tag in a box grown by 6 around the core's block.
            long roots = BlockPos.betweenClosedStream(new net.minecraft.world.phys.AABB(SEAT).inflate(6))
                    .filter(pos -> game.level().getBlockState(pos).is(ColonyVeins.TAG)).count();
            assertTrue(roots > 0, "no root cell grew");
        }
    }

    @Test
    void fedMatterDigestsAndAFedDayStepsThePhase() {
        try (TestServer game = new TestServer()) {
            CoreBlockEntity core = placeCore(game);
            // Biomass is compared in raw tenths before and after digesting.
            long before = core.biomass().tenths();
            assertTrue(core.feed(new ItemStack(Items.ROTTEN_FLESH, 64)));
            // feed answers whether it took the stack; stone is refused.
            assertFalse(core.feed(new ItemStack(Items.STONE, 64)), "stone is no living matter");
            game.tick(100);
            assertTrue(core.biomass().tenths() > before, "nothing digested: " + core.digestNote());
            // 100 ticks of digesting alone does not change the phase.
            assertEquals(ColonyPhase.DEVELOPMENT, core.phase(), "fed but not a day old");
            // The console skips a day forward, then 2000 ticks let the phase step; a failure
            // message shows the fed amount.
            game.run("coreco advance_days 1");
            game.tick(2000);
            assertEquals(ColonyPhase.INCUBATION, core.phase(), "fed " + core.phase1Fed());
        }
    }

    @Test
    void onlyCreativeOrAnOverColonyOpensTheCore() {
        try (TestServer game = new TestServer()) {
            CoreBlockEntity core = placeCore(game);
            game.run("coreco setphase 4");
            // Phase 4 with hostile marking on, so a survival player is refused.
            core.setHostileMarking(true);
            var player = game.player();
            BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(SEAT), Direction.UP, SEAT, false);
            player.setGameMode(GameType.SURVIVAL);
            // The menu open before the attempt, kept to show a refused attempt leaves it
            // unchanged.
            var inventory = player.containerMenu;
            assertTrue(open(game, hit).contains("[to Dev, action bar] You do not have access to this block"));
            assertSame(inventory, player.containerMenu);
            assertFalse(core.isPlayerHostile(player), "one refusal only warns");
            // 60 ticks, or 3 s, pass before the second try, which marks the player hostile.
            game.tick(60);
            open(game, hit);
            assertTrue(core.isPlayerHostile(player), "trying again marks hostile");
            player.setGameMode(GameType.CREATIVE);
            // In creative the core opens silently and a new menu replaces the old one.
            assertTrue(open(game, hit).isEmpty());
            assertNotSame(inventory, player.containerMenu);
        }
    }

    @Test
    void aDeadColonysCoreOpensToAnyone() {
        try (TestServer game = new TestServer()) {
            CoreBlockEntity core = placeCore(game);
            game.run("coreco setphase 5");
            // Killing the heart and waiting 100 ticks ends the colony, which the next line checks.
            core.heart().kill();
            game.tick(100);
            assertTrue(core.colonyOver(), "the colony outlived its heart");
            game.player().setGameMode(GameType.SURVIVAL);
            var inventory = game.player().containerMenu;
            assertTrue(open(game, new BlockHitResult(Vec3.atCenterOf(SEAT), Direction.UP, SEAT, false)).isEmpty());
            assertNotSame(inventory, game.player().containerMenu);
        }
    }

    /**
     * Uses the core block with an empty hand as Dev and returns the chat lines printed meanwhile.
     */
    private static List<String> open(TestServer game, BlockHitResult hit) {
        return Said.during(() -> game.level().getBlockState(SEAT).useWithoutItem(game.level(), game.player(), hit));
    }
}
