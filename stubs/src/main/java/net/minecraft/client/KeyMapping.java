// Stand-in for Minecraft's net.minecraft.client.KeyMapping: a key binding, whether it is held and the presses not yet handled.
package net.minecraft.client;

public class KeyMapping {
    private boolean isDown;
    private int clickCount;

    public boolean isDown() {
        return isDown;
    }

    /** The key goes down or up; going down is one press more for the client's tick to handle. */
    public void setDown(boolean down) {
        // Minecraft's setDown only sets the flag; KeyMapping.click counts the presses.
        if (down && !isDown) clickCount++;
        isDown = down;
    }

    /** Takes one press not yet handled, if there is one. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
}
