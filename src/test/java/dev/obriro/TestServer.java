/*
 * Test fixture that starts a dedicated server with the mod through Main.start in a fresh temporary
 * world under target/test-run, with one player named Dev. Tests use it in try-with-resources. run
 * sends console lines and captures what they print, and tick advances time with the tick step
 * command. restart stops the server and opens the same world folder again, and close stops it only
 * once.
 */
package dev.obriro;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** A dedicated server with the mod, started as the stand-in's start does, in a new world; a player Dev at spawn. */
public final class TestServer implements AutoCloseable {
    public final MinecraftServer server;
    /**
     * Set by close so a second close is harmless, for example try-with-resources closing a server
     * that restart already stopped.
     */
    private boolean stopped;

    public TestServer() {
        this(false);
    }

    /** With {@code client}, as the start's {@code --client}: a client in this process plays as Dev (the JVM must be a client's). */
    public TestServer(boolean client) {
        this(null, client);
    }

    private TestServer(Path world, boolean client) {
        try {
            Path run = Files.createDirectories(Path.of("target", "test-run"));
            // Each fresh server gets its own temporary folder, so tests never share a world;
            // restart passes the existing folder instead.
            if (world == null) world = Files.createTempDirectory(run, "world");
            // The world folder lies inside run, so its name alone is passed along with run.
            server = Main.start(run, world.getFileName().toString(), "Dev", client);
        } catch (Exception e) {
            // Startup failures become unchecked, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** Stops this server and starts its world again, as a restart does. */
    public TestServer restart() {
        close();
        // The returned server is a new object; the old one is stopped and the restart never brings
        // a client.
        return new TestServer(server.getWorldData().folder(), false);
    }

    /** Whether this JVM is a client's (its mixin agent was given --client): client tests run only there. */
    public static boolean clientJvm() {
        return org.spongepowered.asm.mixin.MixinEnvironment.getCurrentEnvironment().getSide() == org.spongepowered.asm.mixin.MixinEnvironment.Side.CLIENT;
    }

    public ServerLevel level() {
        return server.overworld();
    }

    public ServerPlayer player() {
        // The first player in the list; this throws if no player has joined.
        return server.getPlayerList().getPlayers().get(0);
    }

    /** Runs console lines and returns what was printed meanwhile (command feedback and chat), a line each. */
    public List<String> run(String... lines) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Lines run in order, and all their output is captured together.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            for (String line : lines) Main.run(server, line);
        } finally {
            System.setOut(out);
        }
        String text = printed.toString(StandardCharsets.UTF_8);
        out.print(text);
        return text.lines().toList();
    }

    public void tick(int ticks) {
        // The command's own feedback is captured and discarded.
        run("tick step " + ticks);
    }

    @Override
    public void close() {
        if (stopped) return;
        stopped = true;
        Main.stop(server);
    }
}
