/*
 * Draws the full-screen madness wash and the heartbeat pulse, and adds description lines to effect
 * tooltips. overlay reads the latest MadnessSense from ColonyNetwork.OnClient and drops it once it
 * is stale. It then fills the screen with the wash, the red-black pulse or both, with alpha scaled
 * by pulse. pulse keeps the last beat's client tick in lastBeat, which moves only when pulse is
 * called. effectTooltip listens for effect tooltips on the client.
 */
package dev.obriro.client;

import dev.obriro.colony.ColonyInsanity;
import dev.obriro.colony.ColonyThralls;
import dev.obriro.colony.CoreMustGrow;
import dev.obriro.network.ColonyNetwork;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.GatherEffectScreenTooltipsEvent;

/**
 * The madness seen from inside, from the server's {@link ColonyNetwork.MadnessSense}: while mad,
 * the thralls' green-purple wash over the view, swelling on each heartbeat; inside the Core's reach,
 * where it hurts, a red-black pulse on the beat. Heartbeats come faster nearer the Core.
 */
@EventBusSubscriber(modid = "core_colony", value = Dist.CLIENT)
public final class MadnessClient {
    private MadnessClient() {}

    /** The heartbeat's phase the showcase holds, 1 at its top; -1 leaves it to play. */
    public static float showcasePulse = -1.0F;
    /** Holds the red-black pulse on for the showcase. */
    public static boolean showcaseHurting;

    /** A sense older than this, in client ticks, is no longer believed. */
    static final int FRESH = 40;
    /** Heartbeats are this many ticks apart at most and at least; in between, one per block to the Core. */
    static final int SLOWEST = 40, FASTEST = 8;
    /** Ticks a beat takes to fade. */
    static final float THUMP = 6.0F;
    /**
     * An RGB value with no alpha; overlay shifts the alpha in on each frame.
     */
    static final int RED_BLACK = 0x3A0000;
    static final int HURT_ALPHA = 0x90;

    static void overlay(GuiGraphics graphics, DeltaTracker delta) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) return;
        ColonyNetwork.MadnessSense sense = ColonyNetwork.OnClient.madness;
        // A sense more than FRESH ticks old counts as absent: not hurting, with the slowest beat.
        if (sense != null && ColonyNetwork.OnClient.clientTicks - ColonyNetwork.OnClient.madnessAt > FRESH) sense = null;
        boolean mad = minecraft.player.hasEffect(ColonyInsanity.effect());
        // showcaseHurting forces the red-black pulse even with no sense.
        boolean hurting = showcaseHurting || sense != null && sense.hurting();
        // Nothing is drawn, and pulse is not advanced, unless the player is mad or hurting.
        if (!mad && !hurting) return;
        float pulse = showcasePulse >= 0.0F ? showcasePulse : pulse(sense, delta.getGameTimeDeltaPartialTick(false));
        int width = graphics.guiWidth(), height = graphics.guiHeight();
        // The alpha goes in the top byte and the colour in the low 24 bits. The wash is drawn
        // first, so the red-black pulse lies over it.
        if (mad) {
            // Twice as strong at a beat's top as between beats.
            graphics.fill(0, 0, width, height, (int) (ObriRoClient.INSANITY_ALPHA * (1.0F + pulse)) << 24 | ColonyThralls.TINT);
        }
        if (hurting) {
            // HURT_ALPHA × pulse is 0x90 at a beat's top and 0 between beats; for example, pulse
            // 0.5 gives 72.
            graphics.fill(0, 0, width, height, (int) (HURT_ALPHA * pulse) << 24 | RED_BLACK);
        }
    }

    /** The client tick of the last heartbeat. */
    private static long lastBeat;

    /**
     * The heartbeat now: 1 as it beats, fading to 0 over {@link #THUMP} ticks. Each beat comes its interval
     * after the last one, so a change of distance moves the next beat rather than the phase.
     */
    static float pulse(ColonyNetwork.MadnessSense sense, float partialTick) {
        // With no sense or NO_CORE the interval is 40 ticks. Otherwise it is the distance clamped
        // to 8 through 40: 20 blocks gives a beat every 20 ticks, 3 blocks gives 8, and 100 gives
        // 40.
        int every = sense == null || sense.coreDistance() == ColonyNetwork.MadnessSense.NO_CORE
                ? SLOWEST : (int) Mth.clamp(sense.coreDistance(), FASTEST, SLOWEST);
        long now = ColonyNetwork.OnClient.clientTicks;
        // A beat starts on the first call at least every ticks after the last one. After a gap
        // with no calls, the next call beats at once.
        if (now - lastBeat >= every) lastBeat = now;
        // For example, 3 ticks after a beat with partialTick 0 this gives 1 - 3/6 = 0.5. From 6
        // ticks on it stays at 0.
        return Math.max(0.0F, 1.0F - (now - lastBeat + partialTick) / THUMP);
    }

    /**
     * The lines an effect of the mod shows under its name and time: its description, or for a
     * rooted body's growth the rooted one. None for other effects.
     */
    public static List<Component> descriptionLines(MobEffectInstance effect, boolean rooted) {
        String key = effect.getEffect().value().getDescriptionId();
        // Only effects whose description id carries the mod's prefix get a line.
        if (!key.startsWith("effect.core_colony.")) return List.of();
        // The .rooted line replaces the description only for CoreMustGrow.EFFECT when rooted is
        // true.
        boolean rootedGrowth = rooted && effect.getEffect().is(CoreMustGrow.EFFECT);
        return List.of(Component.translatable(key + (rootedGrowth ? ".rooted" : ".description"))
                .withStyle(ChatFormatting.GRAY));
    }

    /** Adds the description lines to the inventory's effect tooltips. */
    @SubscribeEvent
    public static void effectTooltip(GatherEffectScreenTooltipsEvent event) {
        ColonyNetwork.MadnessSense sense = ColonyNetwork.OnClient.madness;
        // rooted comes from the latest sense, and is false when none has arrived.
        event.getTooltip().addAll(descriptionLines(event.getEffectInstance(), sense != null && sense.rooted()));
    }
}
