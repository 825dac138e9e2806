// Stand-in for Minecraft's net.minecraft.network.codec.ByteBufCodecs: only what the mod calls.
package net.minecraft.network.codec;

public class ByteBufCodecs {
}
