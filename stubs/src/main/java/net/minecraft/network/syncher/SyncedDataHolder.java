// Stand-in for Minecraft's net.minecraft.network.syncher.SyncedDataHolder: only what the mod calls.
package net.minecraft.network.syncher;

/** What owns a SynchedEntityData and hears when one of its values changes. */
public interface SyncedDataHolder {
    void onSyncedDataUpdated(EntityDataAccessor<?> accessor);
}
