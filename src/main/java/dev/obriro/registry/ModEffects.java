/*
 * Registers the colony's seven mob effects in a single RegisterEvent callback for the mob effect
 * registry. Each goes under the resource location held in its class's key.
 */
package dev.obriro.registry;

import dev.obriro.colony.AcidicSap;
import dev.obriro.colony.ColonyInsanity;
import dev.obriro.colony.CoreInfection;
import dev.obriro.colony.CoreMustGrow;
import dev.obriro.colony.PleasantSmell;
import dev.obriro.colony.Stun;

import net.minecraft.core.registries.Registries;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Registers the mob effects under the keys their classes hold; each class reads its effect back
 * through its own {@code effect()}.
 */
public final class ModEffects {
    private ModEffects() {
    }

    public static void register(RegisterEvent event) {
        // The lambda runs only when the event is for the mob effect registry; other registries'
        // events skip it.
        event.register(Registries.MOB_EFFECT, helper -> {
            helper.register(CoreMustGrow.EFFECT.location(), CoreMustGrow.GROWTH_EFFECT);
            helper.register(CoreMustGrow.HIDDEN.location(), CoreMustGrow.HIDDEN_EFFECT);
            helper.register(PleasantSmell.EFFECT.location(), PleasantSmell.SMELL);
            // This effect and the last two are built here rather than taken from a static field,
            // so the registry holds their only instance.
            helper.register(CoreInfection.EFFECT.location(), new CoreInfection.Infection());
            helper.register(ColonyInsanity.EFFECT.location(), ColonyInsanity.INSANITY_EFFECT);
            helper.register(AcidicSap.STUCK_EFFECT.location(), new AcidicSap.Stuck());
            helper.register(Stun.EFFECT.location(), new Stun.Stunned());
        });
    }
}
