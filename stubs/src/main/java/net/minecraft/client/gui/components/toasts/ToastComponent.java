// Stand-in for Minecraft's net.minecraft.client.gui.components.toasts.ToastComponent: only what the mod calls.
package net.minecraft.client.gui.components.toasts;

/** The pop-up notices; none are ever shown here. */
public class ToastComponent {
    public void clear() {
    }
}
