/*
 * Checks that the message capsule falls for a player only after its delay, that exactly one
 * capsule entity exists, and that logging in again schedules no second capsule for a player who
 * has received one.
 */
package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import dev.obriro.TestServer;
import dev.obriro.entity.MessageCapsuleEntity;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;

class MessageCapsuleTest {
    @Test
    void aCapsuleFallsOncePerPlayerAfterTheDelay() {
        try (TestServer game = new TestServer()) {
            // 1100 ticks is 55 s, still inside the 60 s delay, and the next 120 ticks bring the
            // total to 1220, or 61 s, which is past it.
            game.tick(1100);
            assertFalse(MessageCapsule.received(game.player()), "fell before the 60 s delay");
            game.tick(120);
            assertTrue(MessageCapsule.received(game.player()));
            List<Entity> capsules = new ArrayList<>();
            game.level().getAllEntities().forEach(e -> { if (e instanceof MessageCapsuleEntity) capsules.add(e); });
            assertEquals(1, capsules.size());
            // A fresh login event for the same player must leave nothing pending, because a
            // capsule has already been received.
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(game.player()));
            assertFalse(MessageCapsule.pending(game.player().getUUID()), "a second capsule was scheduled");
        }
    }
}
