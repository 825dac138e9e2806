package dev.obriro.debug;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import dev.obriro.registry.ModBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;

/**
 * Showcase.ENABLED is read once, when the class is first used: at the first server's start in a JVM, whose common
 * setup also adds the showcase's listeners once. A property set by a test in the shared JVM would come too late (or
 * turn the showcase on for every later test), so the showcase is started as an admin does: a server of its own,
 * started with -Dcore_colony.showcase=true.
 */
class ShowcaseTest {
    private static Path runDir() throws Exception {
        return Files.createDirectories(Path.of("target", "test-run"));
    }

    @Test
    void withThePropertyAShowcaseWorldGetsItsStage() throws Exception {
        Path run = runDir();
        String world = Files.createTempDirectory(run, "cc_showcase_test").getFileName().toString();
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        ManagementFactory.getRuntimeMXBean().getInputArguments().stream()
                .filter(argument -> argument.startsWith("-javaagent:")).forEach(command::add);
        command.addAll(List.of("-Dcore_colony.showcase=true", "-cp", System.getProperty("java.class.path"),
                Main.class.getName(), "--world", world, "--player", "Dev"));
        Path log = run.resolve(world + ".log");
        Process server = new ProcessBuilder(command).directory(run.toFile()).redirectErrorStream(true)
                .redirectOutput(log.toFile()).start();
        server.getOutputStream().write("tick step 40\nexecute as Dev run coreco status\nstop\n".getBytes(StandardCharsets.UTF_8));
        server.getOutputStream().close();
        if (!server.waitFor(60, TimeUnit.SECONDS)) server.destroyForcibly();
        String printed = Files.readString(log);
        assertTrue(printed.contains("Showcase: stage built at"), printed);
        // The stage's Core stands 8 blocks east of the spawn's ground.
        assertTrue(printed.contains("[to Dev] Core Tree at 8 64 0"), printed);
        // Its sweep has taken the units the Core hatched: only the stage's turret is left of them.
        assertTrue(printed.contains("[to Dev]  Units: 1 (0 stuck)"), printed);
    }

    @Test
    void withoutThePropertyNothingIsBuilt() throws Exception {
        Path run = runDir();
        MinecraftServer server = Main.start(run, Files.createTempDirectory(run, "cc_showcase_test").getFileName().toString(), "Dev");
        try {
            Main.run(server, "tick step 40");
            assertFalse(server.overworld().getBlockState(new BlockPos(8, 64, 0)).is(ModBlocks.CORE));
        } finally {
            Main.stop(server);
        }
    }
}
