package dev.obriro.colony;

import dev.obriro.ObriRoMod;
import dev.obriro.config.ColonyConfig;
import dev.obriro.entity.CoreHeartEntity;

import java.lang.ref.WeakReference;
import java.util.Locale;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * The player-count rule and the difficulty setting. Both scaling paths read {@link #players()},
 * which counts only non-spectators, plus loaded rival infections counted as players.
 */
public final class ColonyDifficulty {
    private ColonyDifficulty() {
    }/**
     * Easy, normal, hard: multipliers for heart HP, revival time, smother time, thrall anger,
     * digestion and the thrall cap.
     */
    public enum Setting {
        /**
         * Column order: heart, revival, smother, anger, digestion, thralls.
         */
        EASY(0.6, 1.5, 2.0, 2.0, 0.75, 0.5),
        NORMAL(1.0, 1.0, 1.0, 1.0, 1.0, 1.0), HARD(1.5, 0.75, 0.75, 0.5, 1.25, 1.5);

        public final double heart;
        public final double revival, smother, anger, digestion, thralls;

        Setting(final double heart, final double revival, final double smother, final double anger, final double digestion, final double thralls) {
            this.heart = heart;
            this.revival = revival;
            this.smother = smother;
            this.anger = anger;
            this.digestion = digestion;
            this.thralls = thralls;
        }
    }

    private static final ResourceLocation HEART_SCALE_ID = ObriRoMod.id("difficulty_health");

    /** Game-test hook: overrides the live player count only while positive. */
    public static volatile int testsPlayers;

    /** Last non-spectator count seen on the server thread; what callers from other threads get. */
    private static volatile int lastCount = 1;
    /** Tick count of the last time the player list was walked. */
    private static volatile int lastLook = Integer.MIN_VALUE;

    /**
     * Weak, so a stopped server is not kept alive. A different server instance resets the count.
     */
    private static volatile WeakReference<MinecraftServer> lastServer =
            new WeakReference<>(null);

    public static Setting setting() {
        return ColonyConfig.difficulty();
    }

    /** The scale curve, read from the config every use. {@code base + per * (count - 1)}, capped, floored. */
    public static double scaleBase() {
        return ColonyConfig.get(ColonyConfig.PLAYERS_SCALE_BASE);
    }

    public static double scalePerPlayer() {
        return ColonyConfig.get(ColonyConfig.PLAYERS_SCALE_PER_PLAYER);
    }

    public static int scaleMaxPlayers() {
        // At least 1, so the clamp in playerScale has a valid range.
        return Math.max(1, ColonyConfig.get(ColonyConfig.PLAYERS_SCALE_MAX_PLAYERS));
    }

    /**
     * The player multiplier for a count, clamped to 1..{@link #scaleMaxPlayers()}, rounded to six
     * decimals and never below 0.05.
     */
    public static double playerScale(final int count) {
        // A count of 0 or less is treated as 1.
        final int players = Mth.clamp(count, 1, scaleMaxPlayers());
        // Example: base 1.0, per 0.5, three players gives 2.0.
        return Math.max(0.05, Math.round((scaleBase() + scalePerPlayer() * (players - 1)) * 1_000_000.0) / 1_000_000.0);
    }

    /** The scale right now: players plus the loaded rivals counted as players. */
    public static double playerScale() {
        return playerScale(players() + rivalPlayers());
    }

    /** Each loaded rival infection weighs as the configured number of extra players. */
    public static int rivalPlayers() {
        // Multiplied as long to avoid int overflow. A negative setting counts as 0, and the result
        // is capped at 100000.
        final long raw = (long) rivalsLoaded() * Math.max(0, ColonyConfig.get(ColonyConfig.RIVAL_COUNTS_AS_PLAYERS));
        return (int) Math.min(100_000L, raw);
    }

    /** The number of loaded rival infection mods. */
    public static int rivalsLoaded() {
        return RivalInfections.modsLoaded().size();
    }

    /**
     * The player count: a test override wins; on the server thread the player list is walked at
     * most every {@link #LOOK_TICKS} ticks, otherwise the last count is returned.
     */
    public static int players() {
        // The volatile is read once so the check and the return agree.
        final int forced = testsPlayers;
        if (forced > 0) return forced;
        final MinecraftServer server = ServerLifecycleHooks
                .getCurrentServer();
        // Off the server thread the list is never walked; the last stored count is used.
        if (server != null && server.isSameThread()) look(server);
        return lastCount;
    }

    private static void look(final MinecraftServer server) {
        final int now = server.getTickCount();
        final boolean sameServer = lastServer.get() == server;
        // The first call on a new server always walks, because sameServer is false. A tick count
        // lower than the last look also forces a walk.
        if (sameServer && now >= lastLook && now - lastLook < LOOK_TICKS) return;
        if (!sameServer) { // A new server: start again from one player.
            lastServer = new WeakReference<>(server);
            lastCount = 1;
        }
        lastLook = now;
        int n = 0;
        for (final ServerPlayer p : server.getPlayerList().getPlayers()) if (!p.isSpectator()) n++;
        if (n > 0) lastCount = n; // Nobody online keeps the last known count.
    }

    /** How often the player list is walked, in ticks. */
    public static final int LOOK_TICKS = 200;

    public static double heartScale() {
        return setting().heart * playerScale();
    }

    public static long revivalTicks(final long base) {
        return Math.round(base * setting().revival);
    }

    public static long smotherTicks(final long base) {
        return Math.round(base * setting().smother);
    }

    public static long digestion(final long base) {
        return Math.round(base * setting().digestion);
    }

    /** Thrall cap: scaled by difficulty and player count. */
    public static int thrallsAlive(final int base) {
        return cap(base, setting().thralls * playerScale());
    }

    /** Scaled by player count alone. */
    public static int forPlayers(final int base) {
        return cap(base, playerScale());
    }

    /** The anger setting scaled by difficulty and divided by the player scale, at least 1. */
    public static int angerAt(final int wances) {
        // More players lower the anger threshold. Values of 0 or less pass through unchanged.
        // Example: 10 on HARD (0.5) at scale 2 rounds 2.5 to 3.
        return wances <= 0 ? wances : (int) Math.max(1, Math.round(wances * setting().anger / playerScale()));
    }

    private static int cap(final int base, final double factor) {
        // Positive bases never round below 1. Values of 0 or less pass through unchanged.
        return base <= 0 ? base : (int) Math.max(1, Math.round(base * factor));
    }

    /** Sets the heart's health modifier from the difficulty and player scale. */
    public static void scaleHeart(final CoreHeartEntity heart) {
        // ADD_MULTIPLIED_TOTAL multiplies by 1 + amount, so a scale of 1.5 adds 0.5 for x1.5
        // health.
        heart.healthModifier(HEART_SCALE_ID, heartScale() - 1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    /** Status line: the difficulty (unless normal), the player count and the scale. */
    public static String statusNote() {
        final int n = players();
        final Setting s = setting();
        // The shown count is players only, but the factor includes rivals.
        return (s == Setting.NORMAL ? "" : "difficulty " + s.name() + ", ")
                + "scaled for " + n + (n == 1 ? " player" : " players")
                + " (x" + factor(playerScale(n + rivalPlayers())) + ")";
    }

    /** The factor with two decimals, one trailing zero dropped: 1.4, 2.0, 0.85. */
    static String factor(final double f) {
        final String s = String.format(Locale.ROOT, "%.2f", f);
        // Only one zero is dropped: "2.00" becomes "2.0" and "1.40" becomes "1.4", while "0.85"
        // stays.
        return s.endsWith("0") ? s.substring(0, s.length() - 1) : s;
    }
}
