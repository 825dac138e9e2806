// Stand-in for NeoForge's net.neoforged.neoforge.client.event.GatherEffectScreenTooltipsEvent: only what the mod calls.
package net.neoforged.neoforge.client.event;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;
import net.neoforged.bus.api.Event;

/** Gathers the tooltip lines of an effect hovered in the inventory; listeners may add lines. */
public class GatherEffectScreenTooltipsEvent extends Event {
    private final MobEffectInstance effect;
    private final List<Component> tooltip;

    public GatherEffectScreenTooltipsEvent(MobEffectInstance effect, List<Component> tooltip) {
        this.effect = effect;
        this.tooltip = tooltip;
    }

    public MobEffectInstance getEffectInstance() {
        return effect;
    }

    public List<Component> getTooltip() {
        return tooltip;
    }
}
