// Stand-in for Minecraft's net.minecraft.world.level.saveddata.SavedData: only what the mod calls.
package net.minecraft.world.level.saveddata;

public class SavedData {
    public static class Factory {
    }
}
