// Stand-in for Minecraft's net.minecraft.client.MouseHandler: only what the mod calls.
package net.minecraft.client;

public class MouseHandler {
    // The cursor in window pixels; the mod sets these by reflection.
    private double xpos, ypos;
    private boolean mouseGrabbed;

    public boolean isMouseGrabbed() {
        return mouseGrabbed;
    }

    public void releaseMouse() {
        // Minecraft also recentres and shows the cursor.
        mouseGrabbed = false;
    }
}
