/*
 * Creates fourteen sound events and registers each under an id made from its name, storing it in a
 * public static field. register adds a consumer that runs when the event reaches the sound
 * registry, so every field is null before then. Most events are variable range. The meteor
 * appearing and impact sounds and the two message capsule sounds use the fixed ranges declared as
 * constants here.
 */
package dev.obriro.registry;

import dev.obriro.ObriRoMod;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class ModSounds {
    public static SoundEvent CORE_CRACK;
    public static SoundEvent CORE_HATCHING;

    public static SoundEvent METEOR_APPEARING;
    public static SoundEvent METEOR_IMPACT;
    public static SoundEvent METEOR_SIZZLE;
    public static SoundEvent CORE_DEVOUR;
    public static SoundEvent MESSAGE_CAPSULE_FALLING;
    public static SoundEvent MESSAGE_CAPSULE_IMPACT;
    /**
     * Hearing distances in blocks for createFixedRangeEvent. Unlike variable range events, these
     * do not change with the volume passed at playback.
     */
    public static final float MESSAGE_CAPSULE_FALLING_RANGE = 96.0F;
    public static final float MESSAGE_CAPSULE_IMPACT_RANGE = 64.0F;
    public static SoundEvent PHASE_STING;
    public static SoundEvent HEARTBEAT;
    public static SoundEvent MUSIC_MIASMA_BED;
    public static SoundEvent MUSIC_SILENCE;
    public static SoundEvent MUSIC_AWAKENING;
    public static SoundEvent MUSIC_STALK;

    /**
     * The meteor impact reaches 192 blocks, 1.5 times the 128-block range of its appearing sound.
     */
    public static final float METEOR_APPEARING_RANGE = 128.0F;
    public static final float METEOR_IMPACT_RANGE = 192.0F;

    private ModSounds() {
    }

    /**
     * Creates a variable range event and registers it under the same id as its location, so the
     * music fields follow the same pattern as the inline pairs in register.
     */
    private static SoundEvent music(RegisterEvent.RegisterHelper<SoundEvent> helper, String name) {
        SoundEvent event = SoundEvent.createVariableRangeEvent(ObriRoMod.id(name));
        helper.register(ObriRoMod.id(name), event);
        return event;
    }

    public static void register(RegisterEvent event) {
        event.register(Registries.SOUND_EVENT, helper -> {
            // A variable range event is heard 16 blocks away at volume 1 and scales above that, so
            // volume 2 reaches 32 blocks.
            CORE_CRACK = SoundEvent.createVariableRangeEvent(ObriRoMod.id("core_crack"));
            CORE_HATCHING = SoundEvent.createVariableRangeEvent(ObriRoMod.id("core_hatching"));
            helper.register(ObriRoMod.id("core_crack"), CORE_CRACK);
            helper.register(ObriRoMod.id("core_hatching"), CORE_HATCHING);
            // These use fixed ranges of 128 and 192 blocks whatever volume they are played at.
            METEOR_APPEARING = SoundEvent.createFixedRangeEvent(ObriRoMod.id("meteor_appearing"), METEOR_APPEARING_RANGE);
            METEOR_IMPACT = SoundEvent.createFixedRangeEvent(ObriRoMod.id("meteor_impact"), METEOR_IMPACT_RANGE);
            helper.register(ObriRoMod.id("meteor_appearing"), METEOR_APPEARING);
            helper.register(ObriRoMod.id("meteor_impact"), METEOR_IMPACT);
            METEOR_SIZZLE = SoundEvent.createVariableRangeEvent(ObriRoMod.id("meteor_sizzle"));
            helper.register(ObriRoMod.id("meteor_sizzle"), METEOR_SIZZLE);
            CORE_DEVOUR = SoundEvent.createVariableRangeEvent(ObriRoMod.id("core_devour"));
            helper.register(ObriRoMod.id("core_devour"), CORE_DEVOUR);
            // Fixed at 96 and 64 blocks, so the falling sound carries half again as far as the
            // impact.
            MESSAGE_CAPSULE_FALLING = SoundEvent.createFixedRangeEvent(ObriRoMod.id("message_capsule_falling"), MESSAGE_CAPSULE_FALLING_RANGE);
            MESSAGE_CAPSULE_IMPACT = SoundEvent.createFixedRangeEvent(ObriRoMod.id("message_capsule_impact"), MESSAGE_CAPSULE_IMPACT_RANGE);
            helper.register(ObriRoMod.id("message_capsule_falling"), MESSAGE_CAPSULE_FALLING);
            helper.register(ObriRoMod.id("message_capsule_impact"), MESSAGE_CAPSULE_IMPACT);
            PHASE_STING = SoundEvent.createVariableRangeEvent(ObriRoMod.id("phase_sting"));
            helper.register(ObriRoMod.id("phase_sting"), PHASE_STING);
            HEARTBEAT = SoundEvent.createVariableRangeEvent(ObriRoMod.id("heartbeat"));
            helper.register(ObriRoMod.id("heartbeat"), HEARTBEAT);
            MUSIC_MIASMA_BED = music(helper, "music_miasma_bed");
            MUSIC_SILENCE = music(helper, "music_silence");
            MUSIC_AWAKENING = music(helper, "music_awakening");
            MUSIC_STALK = music(helper, "music_stalk");
        });
    }
}
