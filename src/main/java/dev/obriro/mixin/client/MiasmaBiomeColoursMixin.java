/*
 * While MiasmaWeatherClient.colourFade is positive, replaces the miasma biome's sky and fog
 * colours with a blend of the biome's own special-effects colour and a fixed tint, weighted by
 * that fade. Every other biome keeps the vanilla value, and so does every biome when the fade is
 * zero or less.
 */
package dev.obriro.mixin.client;

import dev.obriro.client.MiasmaWeatherClient;

import net.minecraft.world.level.biome.Biome;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Blends the miasma biome's sky and fog colours toward fixed tints while the
 * miasma weather's colour fade is above zero.
 */
@Mixin(Biome.class)
public abstract class MiasmaBiomeColoursMixin {

    @Inject(method = "getSkyColor", at = @At("HEAD"), cancellable = true)
    private void obriRo$rainSky(CallbackInfoReturnable<Integer> cir) {
        float f = MiasmaWeatherClient.colourFade();
        // The fade is checked first, so a zero fade costs one call and leaves vanilla untouched.
        if (f <= 0f) return;
        Biome self = (Biome) (Object) this;
        // This is an identity compare: only the exact Biome instance that
        // MiasmaWeatherClient.miasma returns is tinted.
        if (self != MiasmaWeatherClient.miasma()) return;
        int vanilla = self.getSpecialEffects().getSkyColor();
        cir.setReturnValue(MiasmaWeatherClient.blend(vanilla, MiasmaWeatherClient.PLAIN_SKY, f));
    }

    @Inject(method = "getFogColor", at = @At("HEAD"), cancellable = true)
    private void obriRo$rainFog(CallbackInfoReturnable<Integer> cir) {
        float f = MiasmaWeatherClient.colourFade();
        if (f <= 0f) return;
        Biome self = (Biome) (Object) this;
        if (self != MiasmaWeatherClient.miasma()) return;
        int vanilla = self.getSpecialEffects().getFogColor();
        cir.setReturnValue(MiasmaWeatherClient.blend(vanilla, MiasmaWeatherClient.PLAIN_FOG, f));
    }
}
