/*
 * Identifies a job's requester or holder by UUID and kind, and writes and reads it as an NBT
 * compound with id and type keys.
 */
package dev.obriro.colony.job;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/** Who a job is for or held by: an entity id plus its kind. */
public record ColonyActor(UUID id, Type type) {
    public enum Type { WORKER, BARGE, BRUTE, TURRET, PLAYER, UNKNOWN, CORE }

    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", id);
        tag.putString("type", type.name());
        return tag;
    }

    static ColonyActor load(CompoundTag tag) {
        // valueOf throws on a type name not in the enum, which fails the whole load.
        return new ColonyActor(tag.getUUID("id"), Type.valueOf(tag.getString("type")));
    }
}
