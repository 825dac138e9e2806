// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel: only what the mod calls.
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
