// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager: only what the mod calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** The templates known by id, each read once from data/<namespace>/structure/<path>.nbt on the class path. */
public class StructureTemplateManager {
    private final Map<ResourceLocation, StructureTemplate> templates = new HashMap<>();

    public Optional<StructureTemplate> get(ResourceLocation id) {
        // A missing template is not cached here, so each call looks for it again, while Minecraft
        // also stores the empty result.
        return Optional.ofNullable(templates.computeIfAbsent(id, StructureTemplateManager::load));
    }

    private static StructureTemplate load(ResourceLocation id) {
        String path = "data/" + id.getNamespace() + "/structure/" + id.getPath() + ".nbt";
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(path)) {
            if (in == null) return null;
            CompoundTag tag = NbtIo.readCompressed(in);
            List<BlockState> palette = new ArrayList<>();
            // Only the single palette list is read, while Minecraft also accepts a palettes list
            // of variants and upgrades data saved by older versions.
            for (Tag entry : tag.getList("palette", Tag.TAG_COMPOUND)) palette.add(state((CompoundTag) entry));
            Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
            for (Tag entry : tag.getList("blocks", Tag.TAG_COMPOUND)) {
                ListTag pos = ((CompoundTag) entry).getList("pos", Tag.TAG_INT);
                blocks.put(new BlockPos(pos.getInt(0), pos.getInt(1), pos.getInt(2)), palette.get(((CompoundTag) entry).getInt("state")));
            }
            return new StructureTemplate(blocks);
        } catch (IOException e) {
            // A read error propagates as an unchecked exception, while Minecraft logs it and
            // returns an empty Optional.
            throw new UncheckedIOException(path, e);
        }
    }

    /** A palette entry: the block by Name (air if unknown), with its named Properties set. */
    private static BlockState state(CompoundTag entry) {
        Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.tryParse(entry.getString("Name")));
        BlockState state = (block == null ? Blocks.AIR : block).defaultBlockState();
        CompoundTag properties = entry.getCompound("Properties");
        for (String name : properties.getAllKeys()) {
            Property<?> property = state.getBlock().getStateDefinition().getProperty(name);
            if (property != null) state = with(state, property, properties.getString(name));
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String name) {
        return property.getValue(name).map(value -> state.setValue(property, value)).orElse(state);
    }
}
