// Stand-in for Minecraft's net.minecraft.util.StringRepresentable: only what the mod calls.
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
