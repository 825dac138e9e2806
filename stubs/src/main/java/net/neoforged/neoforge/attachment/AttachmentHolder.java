// Stand-in for NeoForge's net.neoforged.neoforge.attachment.AttachmentHolder: the data attachments of an entity or block entity.
package net.neoforged.neoforge.attachment;

import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** Holds data by attachment type; those with a codec are saved under their registered id and read back. */
public abstract class AttachmentHolder {
    private static final String ATTACHMENTS_NBT_KEY = "neoforge:attachments";

    private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T getData(AttachmentType<T> type) {
        return (T) attachments.computeIfAbsent(type, t -> type.defaultValue());
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T setData(AttachmentType<T> type, T data) {
        // Stores null data too, unlike NeoForge, which rejects it with a NullPointerException.
        return (T) attachments.put(type, data);
    }

    public boolean hasData(AttachmentType<?> type) {
        return attachments.containsKey(type);
    }

    /** Saves the attachments that have a codec into the tag, by id under {@link #ATTACHMENTS_NBT_KEY}, if there are any. */
    @SuppressWarnings("unchecked")
    protected final void saveAttachments(CompoundTag into) {
        CompoundTag saved = new CompoundTag();
        attachments.forEach((type, data) -> {
            ResourceLocation id = NeoForgeRegistries.ATTACHMENT_TYPES.getKey(type);
            if (type.codec() == null || id == null) return;
            ((AttachmentType<Object>) type).codec().encodeStart(NbtOps.INSTANCE, data).result()
                    .ifPresent(tag -> saved.put(id.toString(), tag));
        });
        if (!saved.isEmpty()) into.put(ATTACHMENTS_NBT_KEY, saved);
    }

    /** Reads back what {@link #saveAttachments} saved; ids no longer registered are skipped. */
    @SuppressWarnings("unchecked")
    protected final void loadAttachments(CompoundTag from) {
        CompoundTag saved = from.getCompound(ATTACHMENTS_NBT_KEY);
        for (String key : saved.getAllKeys()) {
            AttachmentType<Object> type = (AttachmentType<Object>) NeoForgeRegistries.ATTACHMENT_TYPES.get(ResourceLocation.tryParse(key));
            if (type == null || type.codec() == null) continue;
            type.codec().parse(NbtOps.INSTANCE, saved.get(key)).result().ifPresent(data -> attachments.put(type, data));
        }
    }
}
