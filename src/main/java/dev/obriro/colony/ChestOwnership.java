package dev.obriro.colony;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.obriro.ObriRoMod;
import dev.obriro.block.entity.CoreBlockEntity;

import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.jetbrains.annotations.Nullable;

/**
 * A chest or barrel remembers who placed it or, for one found already in place, who first opened it.
 */
public final class ChestOwnership {
    /** Who a chest belongs to, and how they came to be recorded. */
    public record Owner(UUID player, boolean placed) {
        static final Codec<Owner> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                UUIDUtil.CODEC.fieldOf("player").forGetter(Owner::player),
                Codec.BOOL.fieldOf("placed").forGetter(Owner::placed)
        ).apply(instance, Owner::new));
    }

    /**
     * The default owner is never read through owner(), which checks hasData before getData, so a
     * nil-UUID owner is never reported.
     */
    public static final AttachmentType<Owner> OWNER = AttachmentType
            .builder(() -> new Owner(Util.NIL_UUID, false))
            .serialize(Owner.CODEC)
            .build();

    private ChestOwnership() {
    }

    public static void register(RegisterEvent event) {
        event.register(
                NeoForgeRegistries.Keys.ATTACHMENT_TYPES,
                helper -> helper.register(ObriRoMod.id("chest_owner"), OWNER)
        );
    }

    /** Whether the block entity is one that can belong to a player. */
    public static boolean kind(@Nullable BlockEntity blockEntity) {
        return blockEntity instanceof ChestBlockEntity || blockEntity instanceof BarrelBlockEntity;
    }

    /** Who owns this, or {@code null} if nobody is on record. */
    @Nullable
    public static Owner owner(@Nullable BlockEntity blockEntity) {
        // Checking hasData first keeps getData from attaching the default owner. Anything that is
        // not a chest or barrel gives null.
        return kind(blockEntity) && blockEntity.hasData(OWNER) ? blockEntity.getData(OWNER) : null;
    }

    /** The owner of the block at {@code pos}, or {@code null} if nobody owns it. */
    @Nullable
    public static UUID ownerId(ServerLevel level, BlockPos pos) {
        // Only loaded chunks are read. A position in an unloaded chunk counts as unowned.
        Owner owner = level.hasChunkAt(pos) ? owner(level.getBlockEntity(pos)) : null;
        return owner == null ? null : owner.player();
    }

    /**
     * Records whoever placed this one, replacing any owner already on record.
     */
    public static void placed(ServerLevel level, BlockPos pos, Player player) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        // Spectators never become owners. Other block entities are ignored.
        if (!kind(blockEntity) || player.isSpectator()) {
            return;
        }
        // placed=true marks an owner who placed the block. This replaces any earlier opener or
        // placer.
        blockEntity.setData(OWNER, new Owner(player.getUUID(), true));
    }

    /**
     * Records whoever first opened this one. Only for one with no owner on record yet, and not for
     * storage a nearby colony already uses.
     */
    public static void opened(ServerLevel level, BlockPos pos, Player player) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        // Once an owner is on record, later openings change nothing, so the first opener wins.
        if (!kind(blockEntity) || blockEntity.hasData(OWNER) || player.isSpectator()) {
            return;
        }
        for (CoreBlockEntity core : LoadedCoreIndex.loaded(level)) {
            // 16384 is 128 squared, so only cores within 128 blocks are checked. The cheap
            // distance test runs before the costlier colonys check.
            if (core.seat().distSqr(pos) <= 16384.0
                    && colonys(level, core, pos)) {
                // A colony's own storage stays unowned.
                return;
            }
        }
        // placed=false marks an owner recorded by first opening rather than placing.
        blockEntity.setData(OWNER, new Owner(player.getUUID(), false));
    }

    /**
     * Whether {@code pos} is the colony's storage, part of one of its rooms, or within its shared
     * storage reach (see {@link SharedStorage#withinReach}).
     */
    public static boolean colonys(ServerLevel level, CoreBlockEntity core, BlockPos pos) {
        // Any one of the three is enough to count as the colony's.
        return core.isColonyStorage(pos)
                || core.isColonyRoomBlock(pos)
                || SharedStorage.withinReach(core, pos);
    }
}
