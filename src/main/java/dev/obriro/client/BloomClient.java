package dev.obriro.client;

import dev.obriro.block.StalkBarkBlock;
import dev.obriro.colony.ColonyMiasmaBiome;
import dev.obriro.network.ColonyNetwork;
import dev.obriro.registry.ModBlocks;
import dev.obriro.registry.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.Music;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.SelectMusicEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;

/**
 * What an open bloom does to the client near it.
 *
 * <p>While the player is within reach of the bulb and the hush lasts, ambient sounds and world sounds
 * near the bulb go quiet, the mod's own sounds other than its music are dropped, and the music bed
 * gives way to the bloom's own tracks, where this install has them.
 */
@EventBusSubscriber(modid = "core_colony", value = Dist.CLIENT)
public final class BloomClient {
    private BloomClient() {}


    /**
     * Paused ticks change nothing, so the hush fade and the music flags freeze while paused.
     */
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.isPaused()) {
            return;
        }
        // With no world loaded, all bloom state is cleared so the next world starts without a
        // hush.
        if (mc.level == null || mc.player == null) {
            ColonyNetwork.OnClient.bloomBulb = null;
            hushFade = 0;
            silenceMusicPlayed = false;
            awakeningPlayedFor = null;
            return;
        }

        // Forget a bloom nothing has been heard of for a while.
        if (ColonyNetwork.OnClient.bloomBulb != null && ColonyNetwork.OnClient.clientTicks - ColonyNetwork.OnClient.bloomAt > TOLD_FOR) {
            ColonyNetwork.OnClient.bloomBulb = null;
        }

        boolean hushed = hushed();
        // The hush fades in and out over the same number of seconds.
        float step = 1.0F / (FADE_SECONDS * 20.0F);
        // The step is 1/160 per tick, so 0 to 1 takes 160 ticks, which is 8 seconds at 20 ticks a
        // second. The clamp holds the fade in 0..1.
        hushFade = Mth.clamp(hushFade + (hushed ? step : -step), 0, 1);

        // The flag clears only once bloomHushUntil has passed. Leaving reach and coming back
        // during the same hush therefore does not restart the silence track.
        if (hushed) {
            if (!silenceMusicPlayed) {
                silenceMusicPlayed = true;
                // The bed stops at once, rather than waiting for its track to end.
                mc.getMusicManager().stopPlaying();
                // Only if this install actually has the track.
                if (hasSound(ModSounds.MUSIC_SILENCE)) {
                    mc.getSoundManager().play(SimpleSoundInstance.forMusic(ModSounds.MUSIC_SILENCE));
                }
            }
        } else if (ColonyNetwork.OnClient.bloomHushUntil <= ColonyNetwork.OnClient.clientTicks) {
            // Once the hush is over, a later one may play the silence again.
            silenceMusicPlayed = false;
        }

        // The awakening track plays once per bulb.
        if (awakening() && !ColonyNetwork.OnClient.bloomBulb.equals(awakeningPlayedFor)) {
            // Recorded even when the track is missing, so the lookup is not repeated for this
            // bulb. awakening() has already ruled out a null bulb for the equals above.
            awakeningPlayedFor = ColonyNetwork.OnClient.bloomBulb;
            if (hasSound(ModSounds.MUSIC_AWAKENING)) {
                mc.getMusicManager().stopPlaying();
                mc.getSoundManager().play(SimpleSoundInstance.forMusic(ModSounds.MUSIC_AWAKENING));
            }
        }
    }

    /** Whether the current bloom is awakening. */
    static boolean awakening() {
        // A negative bloomAwakening means the bloom is not awakening.
        return ColonyNetwork.OnClient.bloomBulb != null && ColonyNetwork.OnClient.bloomAwakening >= 0;
    }

    /**
     * Whether this install has anything to play for a given sound event, so the music manager is
     * never pointed at an empty one.
     */
    static boolean hasSound(SoundEvent event) {
        if (event == null) {
            return false;
        }
        // An id with no sound definition comes back null, and one with no entries has an empty
        // list; both count as absent.
        WeighedSoundEvents events = Minecraft.getInstance().getSoundManager().getSoundEvent(event.getLocation());
        return events != null && !events.list.isEmpty();
    }

    @SubscribeEvent
    public static void onPlay(PlaySoundEvent event) {
        SoundInstance sound = event.getSound();
        // A sound already set to null is left alone, and nothing is touched outside a hush.
        if (sound == null || !hushed()) {
            return;
        }
        ResourceLocation id = sound.getLocation();
        if ("core_colony".equals(id.getNamespace())) {
            // The mod's own music plays on; its other sounds are dropped.
            if (!id.getPath().startsWith("music_")) {
                event.setSound(null);
            }
            return;
        }
        SoundSource source = sound.getSource();
        // Ambient sounds are dropped wherever they are. Hostile, neutral and block sounds are
        // dropped only within 128 blocks of the bulb (128² = 16384).
        if (source == SoundSource.AMBIENT) {
            event.setSound(null);
        } else if (source == SoundSource.HOSTILE || source == SoundSource.NEUTRAL
            || source == SoundSource.BLOCKS) {
            // World sounds go quiet only near the bulb; sounds relative to the listener are left alone.
            if (!sound.isRelative() && ColonyNetwork.OnClient.bloomBulb != null
                && Vec3.atCenterOf(ColonyNetwork.OnClient.bloomBulb).distanceToSqr(sound.getX(), sound.getY(), sound.getZ())
                <= 16384.0) {
                event.setSound(null);
            }
        }
    }

    @SubscribeEvent
    public static void selectMusic(SelectMusicEvent event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null) {
            return;
        }
        // No music is picked while hushed, or while the awakening track has the floor.
        if (hushed() || awakening() && hasSound(ModSounds.MUSIC_AWAKENING)) {
            event.setMusic(null);
            return;
        }
        // Only tracks this install actually has are picked.
        if (hasSound(ModSounds.MUSIC_STALK) && (nearBulb(player) || onStalk(player))) {
            // No delay, and the current music is replaced at once. Stalk music wins over the
            // miasma bed when both apply.
            event.setMusic(new Music(BuiltInRegistries.SOUND_EVENT.wrapAsHolder(ModSounds.MUSIC_STALK), 0, 0, true));
            return;
        }
        // If nothing matches, the event is left as it came.
        if (hasSound(ModSounds.MUSIC_MIASMA_BED) && mc.level.getBiome(player.blockPosition()).is(ColonyMiasmaBiome.KEY)) {
            event.setMusic(new Music(BuiltInRegistries.SOUND_EVENT.wrapAsHolder(ModSounds.MUSIC_MIASMA_BED), 0, 0, true));
        }
    }

    public static float hushFade() {
        return hushFade;
    }

    /** Whether the player is within reach of an open bloom's hush. */
    public static boolean hushed() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // A hush needs a known bulb, time left before bloomHushUntil, and the player within 128
        // blocks of the bulb's centre.
        if (player == null || ColonyNetwork.OnClient.bloomBulb == null || ColonyNetwork.OnClient.bloomHushUntil <= ColonyNetwork.OnClient.clientTicks) {
            return false;
        }
        return player.position().distanceToSqr(Vec3.atCenterOf(ColonyNetwork.OnClient.bloomBulb)) <= 16384.0;
    }

    /** Seconds the hush takes to fade in or out. */
    static final float FADE_SECONDS = 8.0F;

    /**
     * Runs from 0 (no hush) to 1 (full hush). It eases the miasma tint out in
     * ColonyClientEffects.shownShift.
     */
    private static float hushFade;
    /** Whether the silence track has played for the current hush. */
    private static boolean silenceMusicPlayed;
    /** The bulb the awakening track last played for. */
    private static BlockPos awakeningPlayedFor;

    /** How near the bulb, in blocks, the stalk music plays. */
    static final double STALK_MUSIC_REACH = 32.0;

    static boolean nearBulb(LocalPlayer player) {
        // Compared squared: within 32 blocks means a squared distance of at most 1024.
        return ColonyNetwork.OnClient.bloomBulb != null && player.position().distanceToSqr(Vec3.atCenterOf(ColonyNetwork.OnClient.bloomBulb)) <= STALK_MUSIC_REACH * STALK_MUSIC_REACH;
    }

    static boolean onStalk(LocalPlayer player) {
        // Counts only the block directly under the feet, or the player pressed against stalk bark.
        BlockPos under = player.blockPosition().below();
        BlockState state = player.level().getBlockState(under);
        return state.is(ModBlocks.STALK_BARK) || state.is(ModBlocks.STALK_CORE) || state.is(ModBlocks.BUD) || StalkBarkBlock.pressedAgainst(player);
    }

    /** Ticks after the bloom was last heard of that it is forgotten. */
    static final long TOLD_FOR = 100;
}
