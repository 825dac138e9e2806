package dev.obriro.command;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import dev.obriro.TestServer;
import org.junit.jupiter.api.Test;

class CoreCommandsTest {
    @Test
    void pingWithoutACoreSaysSo() {
        try (TestServer game = new TestServer()) {
            List<String> said = game.run("execute as Dev run coreco ping");
            assertTrue(said.contains("[to Dev] There is no Core Tree in this dimension."), said.toString());
        }
    }
}
