// Stand-in for Minecraft's net.minecraft.network.chat.ComponentContents: what a component says, before its siblings.
package net.minecraft.network.chat;

public interface ComponentContents {
    String text();
}
