package dev.obriro.client;

import dev.obriro.colony.ColonyMiasmaBiome;
import dev.obriro.colony.ColonyWeather;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;

import org.jetbrains.annotations.Nullable;

/**
 * The client read of the miasma weather.
 *
 * <p>One float, {@link #condensed}: how far the condensed weather has set in around the player. It
 * rises while condensing rain falls where the player stands and sinks otherwise. Everything
 * weather-shaped on the client reads this one number instead of asking the level again.</p>
 *
 * <p>Also holds the {@link ColonyMiasmaBiome miasma biome} of the current level, and
 * {@link #colourFade}, how far world colours are faded.</p>
 */
public final class MiasmaWeatherClient {

    /** Plain sky colour. */
    public static final int PLAIN_SKY = 0x78A7FF;
    /** Plain fog colour. */
    public static final int PLAIN_FOG = 0xC0D8FF;

    private static float condensed;

    @Nullable private static Biome miasma;
    @Nullable private static ClientLevel miasmaFor;

    private MiasmaWeatherClient() {
    }

    /** 0 with no condensed weather, up to 1 when it has fully set in. */
    public static float condensed() {
        return condensed;
    }

    /**
     * How far world colours are faded: the condensed weather's share (unless colours show in rain)
     * or the bloom hush, whichever is greater.
     */
    public static float colourFade() {
        // When colours show in rain, the condensed level adds nothing and only the bloom hush can
        // fade colours.
        return Math.max(ColonyWeather.coloursInRain() ? 0f : condensed, BloomClient.hushFade());
    }

    /** The miasma biome, resolved once per level, or null when the registry doesn't have it. */
    @Nullable
    public static Biome miasma() {
        return miasma;
    }

    static void tick(Minecraft mc) {
        ClientLevel level = mc.level;
        // Without a level or player, all state resets, the same as forget().
        if (level == null || mc.player == null) {
            condensed = 0f;
            miasma = null;
            miasmaFor = null;
            return;
        }

        // The biome is looked up again only when the level object changes, and stays null when the
        // registry lacks the key.
        if (miasmaFor != level) {
            miasmaFor = level;
            miasma = level.registryAccess().registry(Registries.BIOME)
                    .flatMap(biomes -> biomes.getOptional(ColonyMiasmaBiome.KEY))
                    .orElse(null);
        }

        BlockPos at = mc.player.blockPosition();
        // Any precipitation other than NONE at the player's block counts, so snow counts too.
        boolean wet = ColonyWeather.condenses()
                && level.isRaining()
                && level.getBiome(at).value().getPrecipitationAt(at) != Biome.Precipitation.NONE;
        // At these rates the weather takes 200 ticks to set in fully and 600 ticks to clear.
        float step = wet ? 0.005f : -0.0016666667f;
        condensed = Mth.clamp(condensed + step, 0f, 1f);
    }

    static void forget() {
        condensed = 0f;
        miasma = null;
        miasmaFor = null;
    }

    /** Linear blend of two RGB colours by {@code k}, clamped to [0, 1]. */
    public static int blend(int from, int to, float k) {
        float t = Mth.clamp(k, 0f, 1f);
        // Only the low 24 bits are read, and the result has no alpha byte. For example,
        // blend(0x000000, 0xFFFFFF, 0.5f) rounds 127.5 up to give 0x808080.
        int r = Math.round(Mth.lerp(t, (from >> 16) & 0xFF, (to >> 16) & 0xFF));
        int g = Math.round(Mth.lerp(t, (from >> 8) & 0xFF, (to >> 8) & 0xFF));
        int b = Math.round(Mth.lerp(t, from & 0xFF, to & 0xFF));
        return r << 16 | g << 8 | b;
    }
}
