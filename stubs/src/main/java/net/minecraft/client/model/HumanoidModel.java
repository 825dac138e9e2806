// Stand-in for Minecraft's net.minecraft.client.model.HumanoidModel: only what the mod calls.
package net.minecraft.client.model;

public class HumanoidModel<T> {
}
