// Stand-in for Minecraft's net.minecraft.client.Options: only what the mod calls.
package net.minecraft.client;

public class Options {
    public boolean pauseOnLostFocus = true;
    public boolean hideGui;
    public final KeyMapping keyAttack = new KeyMapping();
    private final OptionInstance<Double> screenEffectScale = new OptionInstance<>(1.0);

    public OptionInstance<Double> screenEffectScale() {
        return screenEffectScale;
    }
}
