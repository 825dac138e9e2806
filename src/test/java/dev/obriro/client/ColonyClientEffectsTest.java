/*
 * Drives the client's handling of the colony payloads. Each test sends a ColonyNetwork payload to
 * the player, ticks, and then reads what the client did. That is checked by posting ViewportEvents
 * with a fixed camera, by reading static fields on ColonyNetwork.OnClient, or by counting vertices
 * in the render buffers' drawn map. The vine test goes the other way: it presses the attack key
 * and watches the server-side vine let go.
 */
package dev.obriro.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import dev.obriro.TestServer;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyCreativeEggs;
import dev.obriro.entity.CoreVineEntity;
import dev.obriro.event.CoreEvents;
import dev.obriro.network.ColonyNetwork.OnClient;
import dev.obriro.network.ColonyNetwork;
import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIf;

/** The payloads the server sends, as the client shows them: camera shake, miasma fog, the Core marker, claimed chests; the vine struggle it sends. */
@Tag("client")
@EnabledIf("dev.obriro.TestServer#clientJvm")
class ColonyClientEffectsTest {
    /**
     * One camera at the origin with no fog medium is shared by all event posts, so results reflect
     * only the handlers' state.
     */
    private static final Camera CAMERA = new Camera(Vec3.ZERO, FogType.NONE);

    private static float yaw() {
        // The angles are posted as zero, so any yaw that comes back is the shake's own offset.
        return NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(CAMERA, 0.0, 0.0F, 0.0F, 0.0F)).getYaw();
    }

    /** screen_shake wobbles the camera for its ticks; a weaker shake meanwhile neither replaces nor lengthens it. */
    @Test
    void aScreenShakeWobblesTheCameraUntilItsEnd() {
        try (TestServer game = new TestServer(true)) {
            // A full-strength shake lasting 20 ticks.
            ColonyNetwork.send(game.player(), new ColonyNetwork.ScreenShake(BlockPos.ZERO, 1.0F, 20));
            game.tick(1);
            assertNotEquals(0.0F, yaw());
            // A weaker shake with a longer span, sent while the first still runs.
            ColonyNetwork.send(game.player(), new ColonyNetwork.ScreenShake(BlockPos.ZERO, 0.1F, 200));
            // One tick plus 19 makes 20 ticks since the first shake, so it has ended. A zero yaw
            // proves the weaker shake neither took over nor stretched the shake to its 200 ticks.
            game.tick(19);
            assertEquals(0.0F, yaw());
        }
    }

    /** miasma_shift tints the fog sick green and draws it in, eased in over ticks; logging out clears the haze. */
    @Test
    void theMiasmaShiftTintsAndClosesTheFogUntilLoggingOut() {
        try (TestServer game = new TestServer(true)) {
            ColonyNetwork.send(game.player(), new ColonyNetwork.MiasmaShift(1.0F));
            // Ten ticks let the shift ease in far enough to show.
            game.tick(10);
            // A neutral grey of 0.5 per channel goes in, so a green above 0.5 and a blue below it
            // show the tint.
            ViewportEvent.ComputeFogColor colour = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFogColor(CAMERA, 0.0, 0.5F, 0.5F, 0.5F));
            assertTrue(colour.getGreen() > 0.5F && colour.getBlue() < 0.5F, colour.getGreen() + " " + colour.getBlue());
            // The handler must cancel the event to apply its own distances, pull the far plane in
            // from 192, and keep the near plane no farther than the far one.
            ViewportEvent.RenderFog fog = NeoForge.EVENT_BUS.post(new ViewportEvent.RenderFog(CAMERA, 0.0, FogType.NONE, 192.0F, 160.0F));
            assertTrue(fog.isCanceled() && fog.getFarPlaneDistance() < 192.0F && fog.getNearPlaneDistance() <= fog.getFarPlaneDistance());
            // A camera in water must get its fog colour left alone: green stays 0.5.
            ViewportEvent.ComputeFogColor water = NeoForge.EVENT_BUS.post(
                    new ViewportEvent.ComputeFogColor(new Camera(Vec3.ZERO, FogType.WATER), 0.0, 0.5F, 0.5F, 0.5F));
            assertEquals(0.5F, water.getGreen());
        }
        // Checked after the try block has closed the server, so the reset on logging out has
        // happened.
        assertEquals(0.0F, OnClient.miasmaShift);
    }

    /** core_marker: a ping marks the nearest Core's seat on the client, counting down each client tick. */
    @Test
    void aPingMarksTheCoreForAWhile() {
        try (TestServer game = new TestServer(true)) {
            game.run("setblock 5 64 5 core_colony:core");
            game.tick(20);
            // The nearest Core within 96 blocks of the origin is the one just placed at (5, 64,
            // 5).
            CoreBlockEntity core = CoreEvents.findNearestCore(game.level(), BlockPos.ZERO, 96).orElseThrow();
            // The ping runs as the player named Dev, so the marker goes to that player's client.
            game.run("execute as Dev run coreco ping");
            assertEquals(core.seat(), OnClient.markerCore);
            int left = OnClient.markerTicksLeft;
            game.tick(5);
            // Five client ticks lower the countdown by exactly five.
            assertEquals(left - 5, OnClient.markerTicksLeft);
        }
    }

    /** claimed_chests: the client keeps each Core's claimed chests and draws roots over each; an empty list clears that Core's entry. */
    @Test
    void claimedChestsAreKeptPerCoreDrawnWithRootsAndClearedByAnEmptyList() {
        try (TestServer game = new TestServer(true)) {
            BlockPos core = new BlockPos(5, 64, 5), other = new BlockPos(50, 64, 5);
            // Two Cores, each with one claimed chest, so clearing one can be told apart from
            // clearing both.
            ColonyNetwork.send(game.player(), new ColonyNetwork.ClaimedChests(core, List.of(new BlockPos(8, 64, 8))));
            ColonyNetwork.send(game.player(), new ColonyNetwork.ClaimedChests(other, List.of(new BlockPos(52, 64, 5))));
            // Read before any tick: the map is already filled when the send returns.
            assertEquals(List.of(new BlockPos(8, 64, 8)), OnClient.claimedChests.get(core));
            // One tick renders a frame whose vertices can then be counted.
            game.tick(1);
            int twoChests = rootVertices();
            assertTrue(twoChests > 0);
            ColonyNetwork.send(game.player(), new ColonyNetwork.ClaimedChests(core, List.of()));
            // An empty list removes the Core from both the chest map and claimedAt, rather than
            // storing an empty entry.
            assertTrue(!OnClient.claimedChests.containsKey(core) && !OnClient.claimedAt.containsKey(core));
            assertEquals(List.of(new BlockPos(52, 64, 5)), OnClient.claimedChests.get(other));
            game.tick(1);
            // Each chest draws the same number of root vertices, so one chest left gives half the
            // earlier count.
            assertEquals(twoChests / 2, rootVertices());
            ColonyNetwork.send(game.player(), new ColonyNetwork.ClaimedChests(other, List.of()));
            game.tick(1);
            assertEquals(0, rootVertices());
        }
    }

    /** The vertices the last frame drew in the roots' skin (the root worms'; there are no worms here). */
    private static int rootVertices() {
        // The roots are drawn in the worm texture's render type, keyed by that type's string. With
        // no worms in the world, every vertex there comes from chest roots, and a missing key
        // counts as zero.
        return Minecraft.getInstance().renderBuffers().bufferSource().drawn
                .getOrDefault(RenderType.entityCutoutNoCull(WormRenderer.TEXTURE).toString(), List.of()).size();
    }

    /** A player held by a vine struggles against it with each press of attack; the last of the struggles it takes frees them. */
    @Test
    void attackPressesFreeAPlayerHeldByAVine() {
        try (TestServer game = new TestServer(true)) {
            game.player().setGameMode(GameType.SURVIVAL);
            ColonyCreativeEggs.vine(game.level(), new BlockPos(2, 64, 0), Direction.NORTH, game.player());
            CoreVineEntity vine = game.level().getEntitiesOfClass(CoreVineEntity.class, new AABB(-10, 50, -10, 10, 80, 10)).get(0);
            // A grapple chance of 1.0 makes the vine grab on its first try, so the test does not
            // depend on chance.
            vine.grappleChanceForTests(1.0);
            // Two ticks let the vine seize the player before the presses start.
            game.tick(2);
            KeyMapping attack = Minecraft.getInstance().options.keyAttack;
            for (int press = 0; press < CoreVineEntity.struggleHits(); press++) {
                // The player must still be held before every press, including the last one, so no
                // press frees them early.
                assertEquals(game.player().getId(), vine.heldEntityId(), "held after " + press + " presses");
                attack.setDown(true);
                game.tick(1);
                // Releasing the key between presses makes each iteration a separate press.
                attack.setDown(false);
                game.tick(1);
            }
            // After struggleHits presses the vine holds nothing, shown by -1.
            assertEquals(-1, vine.heldEntityId());
        }
    }
}
