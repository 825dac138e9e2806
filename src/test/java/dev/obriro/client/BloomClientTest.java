/*
 * Sends BloomState payloads to the test player through ColonyNetwork, ticks the client, and checks
 * what BloomClient makes of them. The tests cover the hush flag and its fade, the miasma biome's
 * sky and fog blended toward the plain colours by MiasmaWeatherClient.blend, and which
 * PlaySoundEvents still carry a sound after the event bus has run. A state with its third value at
 * 400 starts the hush, and one with 0 ends it. The tests end the hush with a 0 state before
 * checking that sounds come back.
 */
package dev.obriro.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import dev.obriro.ObriRoMod;
import dev.obriro.TestServer;
import dev.obriro.colony.ColonyMiasmaBiome;
import dev.obriro.network.ColonyNetwork;
import dev.obriro.registry.ModSounds;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.biome.Biome;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIf;

/** bloom_state: an open bloom's hush near its bulb: the miasma biome's colours, the sounds. */
@Tag("client")
@EnabledIf("dev.obriro.TestServer#clientJvm")
class BloomClientTest {
    /** Within reach of a hushed bulb the hush fades in, and the miasma biome's sky and fog fade toward the plain ones. */
    @Test
    void aBloomsHushFadesInAndPalesTheMiasmaBiome() {
        try (TestServer game = new TestServer(true)) {
            Biome miasma = game.level().registryAccess().registryOrThrow(Registries.BIOME).get(ColonyMiasmaBiome.KEY);
            // The bulb sits at (0, 64, 20); the third value of 400 is what turns the hush on.
            ColonyNetwork.send(game.player(), new ColonyNetwork.BloomState(new BlockPos(0, 64, 20), 90, 400, -1));
            game.tick(40);
            assertTrue(BloomClient.hushed());
            float fade = BloomClient.hushFade();
            // After 40 ticks the fade must sit strictly between 0.2 and 0.3, which pins how fast
            // the hush eases in; a much faster or slower ramp fails here.
            assertTrue(fade > 0.2F && fade < 0.3F, "fade " + fade);
            // The expected sky is the biome's stored sky colour blended toward PLAIN_SKY by the
            // current fade, while getSkyColor returns the colour the game actually uses.
            assertEquals(MiasmaWeatherClient.blend(miasma.getSpecialEffects().getSkyColor(), MiasmaWeatherClient.PLAIN_SKY, fade),
                    miasma.getSkyColor());
            assertEquals(MiasmaWeatherClient.blend(miasma.getSpecialEffects().getFogColor(), MiasmaWeatherClient.PLAIN_FOG, fade),
                    miasma.getFogColor());
            Biome plains = game.level().registryAccess().registryOrThrow(Registries.BIOME)
                    .get(net.minecraft.world.level.biome.Biomes.PLAINS);
            // Plains must come back unchanged, so only the miasma biome is paled.
            assertEquals(plains.getSpecialEffects().getSkyColor(), plains.getSkyColor());
            ColonyNetwork.send(game.player(), new ColonyNetwork.BloomState(new BlockPos(0, 64, 20), 90, 0, -1));
            game.tick(1);
            // The hushed flag must clear within one tick, but the fade only has to have dropped,
            // not reached zero.
            assertTrue(!BloomClient.hushed() && BloomClient.hushFade() < fade);
        }
    }
    /** Within the stalk music's reach of an open bloom's bulb, the music the game selects is the stalk's, and it plays. */
    @Test
    void nearABloomTheStalkTrackIsChosen() {
        try (TestServer game = new TestServer(true)) {
            List<ResourceLocation> played = new ArrayList<>();
            // The listener is registered at the lowest priority and skips cancelled events, so it
            // records only sounds that every other listener let through.
            NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, PlaySoundEvent.class, event -> {
                if (event.getSound() != null) played.add(event.getSound().getLocation());
            });
            // A state with 0 in the third slot leaves the bloom open without a hush, which is
            // enough for the stalk track.
            ColonyNetwork.send(game.player(), new ColonyNetwork.BloomState(new BlockPos(0, 64, 20), 90, 0, -1));
            game.tick(1);
            // Exactly one sound, the stalk music, must be chosen within a single tick.
            assertEquals(List.of(ModSounds.MUSIC_STALK.getLocation()), played);
        }
    }

    /**
     * Posts a positioned, non-looping sound and reports whether any listener cleared it; a true
     * result means the sound still plays.
     */
    private static boolean kept(ResourceLocation id, SoundSource source, double x, double y, double z) {
        return NeoForge.EVENT_BUS.post(new PlaySoundEvent(new SimpleSoundInstance(id, source, false, x, y, z))).getSound() != null;
    }

    /** While hushed: ambient sounds anywhere and creature or block sounds within 128 blocks of the bulb go quiet, the mod's own only but its music. */
    @Test
    void theHushSilencesTheWorldNearTheBulb() {
        try (TestServer game = new TestServer(true)) {
            ResourceLocation cave = ResourceLocation.withDefaultNamespace("ambient.cave"), growl = ResourceLocation.withDefaultNamespace("entity.zombie.ambient");
            // Baseline: without a hush the cave ambience plays.
            assertTrue(kept(cave, SoundSource.AMBIENT, 0, 64, 0));
            ColonyNetwork.send(game.player(), new ColonyNetwork.BloomState(new BlockPos(0, 64, 20), 90, 400, -1));
            game.tick(1);
            // At 500 blocks from the bulb an ambient sound is still silenced, so ambient sounds
            // are cut at any distance.
            assertFalse(kept(cave, SoundSource.AMBIENT, 500, 64, 0));
            // A hostile sound at z 100 is 80 blocks from the bulb at z 20, inside the 128-block
            // reach, so it is cut.
            assertFalse(kept(growl, SoundSource.HOSTILE, 0, 64, 100));
            // At z 200 the distance is 180 blocks, beyond 128, so the same sound is kept.
            assertTrue(kept(growl, SoundSource.HOSTILE, 0, 64, 200));
            // Players' sounds are kept even right at the bulb.
            assertTrue(kept(growl, SoundSource.PLAYERS, 0, 64, 20));
            // The mod's own sound is silenced even far away on the neutral source.
            assertFalse(kept(ObriRoMod.id("worker_step"), SoundSource.NEUTRAL, 500, 64, 0));
            // Music, here the silence track, still passes while hushed.
            assertTrue(NeoForge.EVENT_BUS.post(new PlaySoundEvent(SimpleSoundInstance.forMusic(ModSounds.MUSIC_SILENCE))).getSound() != null);
            ColonyNetwork.send(game.player(), new ColonyNetwork.BloomState(new BlockPos(0, 64, 20), 90, 0, -1));
            game.tick(1);
            // Once the hush ends, the cave ambience plays again.
            assertTrue(kept(cave, SoundSource.AMBIENT, 0, 64, 0));
        }
    }
}
