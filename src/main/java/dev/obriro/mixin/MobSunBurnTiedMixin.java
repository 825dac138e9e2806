/*
 * Makes a mob skip sun burning whenever ColonyCarry.sunProof accepts it, by answering the
 * daylight-burn check before vanilla runs; other mobs get the vanilla result.
 */
package dev.obriro.mixin;

import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mobs that the colony marks as sun-proof don't burn in daylight.
 */
@Mixin(Mob.class)
public abstract class MobSunBurnTiedMixin {

    @Inject(method = "isSunBurnTick", at = @At("HEAD"), cancellable = true)
    private void obriRo$notWhileTied(CallbackInfoReturnable<Boolean> cir) {
        if (dev.obriro.colony.ColonyCarry.sunProof((Mob) (Object) this)) {
            // Returning false at the head cancels the call, so vanilla's own daylight test is
            // never reached.
            cir.setReturnValue(false);
        }
    }
}
