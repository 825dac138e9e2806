/*
 * Checks the showcase mode both ways. Two tests start a server in a separate JVM through
 * startWithTheShowcase, which passes the showcase property, writes the console commands to the
 * server's standard input and returns the whole log once the process ends. The third starts a
 * server inside this JVM with Main.start and checks that nothing was built. Every world is a new
 * temporary directory under target/test-run, so runs do not share state.
 */
package dev.obriro.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import dev.obriro.registry.ModBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIf;

/**
 * Showcase.ENABLED is read once, when the class is first used: at the first server's start in a JVM, whose common
 * setup also adds the showcase's listeners once. A property set by a test in the shared JVM would come too late (or
 * turn the showcase on for every later test), so the showcase is started as an admin does: a server of its own,
 * started with -Dcore_colony.showcase=true.
 */
class ShowcaseTest {
    private static Path runDir() throws Exception {
        // createDirectories does nothing if the directory exists; the child process also runs in
        // this directory, so its world name, log and screenshots all resolve under it.
        return Files.createDirectories(Path.of("target", "test-run"));
    }

    /** The start in a JVM of its own (this one's agent, so a client's in the client tests), in a new world, fed {@code console}; what it printed. */
    private static String startWithTheShowcase(List<String> properties, List<String> arguments, String console) throws Exception {
        Path run = runDir();
        // Only the directory's name is passed to the server, which is enough because the server's
        // working directory is run.
        String world = Files.createTempDirectory(run, "cc_showcase_test").getFileName().toString();
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        // Only -javaagent options are copied from this JVM, so the child sees no other JVM option
        // of the test run beyond the properties added below.
        ManagementFactory.getRuntimeMXBean().getInputArguments().stream()
                .filter(argument -> argument.startsWith("-javaagent:")).forEach(command::add);
        command.add("-Dcore_colony.showcase=true");
        command.addAll(properties);
        // The child gets the test JVM's own classpath and starts Main with the new world's name.
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), Main.class.getName(), "--world", world));
        command.addAll(arguments);
        Path log = run.resolve(world + ".log");
        // Standard error is merged into standard output, and both go to the log file, so the
        // returned text holds everything the server printed.
        Process server = new ProcessBuilder(command).directory(run.toFile()).redirectErrorStream(true)
                .redirectOutput(log.toFile()).start();
        // All the input is written at once and the stream is closed; the final "stop" command is
        // what ends the server.
        server.getOutputStream().write(console.getBytes(StandardCharsets.UTF_8));
        server.getOutputStream().close();
        // A server that has not exited after 60 seconds is killed, and the partial log is still
        // read, so the test fails on its assertions instead of hanging.
        if (!server.waitFor(60, TimeUnit.SECONDS)) server.destroyForcibly();
        return Files.readString(log);
    }

    @Test
    void withThePropertyAShowcaseWorldGetsItsStage() throws Exception {
        // Forty ticks give the showcase time to build, and running the status command as Dev makes
        // its lines appear as "[to Dev]" output.
        String printed = startWithTheShowcase(List.of(), List.of("--player", "Dev"),
                "tick step 40\nexecute as Dev run coreco status\nstop\n");
        assertTrue(printed.contains("Showcase: stage built at"), printed);
        // The stage's Core stands 8 blocks east of the spawn's ground.
        assertTrue(printed.contains("[to Dev] Core Tree at 8 64 0"), printed);
        // Its sweep has taken the units the Core hatched: only the stage's turret is left of them.
        assertTrue(printed.contains("[to Dev]  Units: 1 (0 stuck)"), printed);
    }

    /**
     * The client's half, from its title screen with no world open: it creates its own showcase world and joins it, and a
     * one-scene plan runs to its end. Its server step builds the Bulb, which the client sees in the world (it gives up
     * waiting otherwise), and each shot is written.
     */
    @Test
    @Tag("client")
    @EnabledIf("dev.obriro.TestServer#clientJvm")
    void aOneScenePlanBuildsItsSceneFromTheTitleScreen() throws Exception {
        String printed = startWithTheShowcase(List.of("-Dcore_colony.showcase.only=bulb"), List.of("--client"), "tick step 400\nstop\n");
        // The group captures the world's name, such as cc_showcase_ followed by its digits, which
        // names the screenshot files.
        Matcher created = Pattern.compile("creating the superflat world (cc_showcase_\\d+)").matcher(printed);
        // find() must succeed before group(1) is used below; if it fails, the && stops the check
        // and the assertion fails first.
        assertTrue(created.find() && printed.contains("Showcase: done, 5 screenshots"), printed);
        assertFalse(printed.contains("gave up waiting"), printed);
        // The fifth shot of the bulb scene is read from screenshots/<world>_05_bulb_night.png, and
        // it must be 1280 by 720 pixels.
        BufferedImage shot = ImageIO.read(runDir().resolve("screenshots").resolve(created.group(1) + "_05_bulb_night.png").toFile());
        assertEquals(List.of(1280, 720), List.of(shot.getWidth(), shot.getHeight()));
    }

    @Test
    void withoutThePropertyNothingIsBuilt() throws Exception {
        Path run = runDir();
        // This server is started in the shared test JVM, with no showcase flag on its command
        // line.
        MinecraftServer server = Main.start(run, Files.createTempDirectory(run, "cc_showcase_test").getFileName().toString(), "Dev");
        try {
            Main.run(server, "tick step 40");
            // 8 64 0 is where a showcase world's Core stands, as the first test reads from its
            // status output.
            assertFalse(server.overworld().getBlockState(new BlockPos(8, 64, 0)).is(ModBlocks.CORE));
        } finally {
            // The server is stopped even when the assertion fails.
            Main.stop(server);
        }
    }
}
