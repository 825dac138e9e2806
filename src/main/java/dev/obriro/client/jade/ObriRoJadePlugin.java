/*
 * Adds core colony lines to Jade tooltips. Common registration attaches server data providers to
 * guardians, vines and the guardian growth block; these write creature readout lines or the owning
 * core's growth line under one shared key. Client registration adds the components that read that
 * data back. Growth entities and flower heads have no server provider, so their lines are built on
 * the client from the entity and the viewing player. A tooltip-collected callback then removes
 * spawn egg icons from colony creatures and puts the creature's kind in place of the title.
 */
package dev.obriro.client.jade;

import dev.obriro.ObriRoMod;
import dev.obriro.colony.ColonyGuardianGrowth;
import dev.obriro.entity.CoreGrowthEntity;
import dev.obriro.entity.CoreGuardianEntity;
import dev.obriro.entity.CoreVineEntity;
import dev.obriro.entity.FlowerHeadEntity;
import dev.obriro.entity.Phase8Readout;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.entity.PartEntity;

import snownee.jade.api.Accessor;
import snownee.jade.api.BlockAccessor;
import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.IEntityComponentProvider;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.JadeIds;
import snownee.jade.api.WailaPlugin;
import snownee.jade.api.config.IPluginConfig;
import snownee.jade.api.theme.IThemeHelper;
import snownee.jade.api.ui.IBoxElement;

/**
 * Jade tooltip providers for the core colony's living blocks and creatures.
 *
 * <p>Creature lines are computed on the server and shipped with Jade's server data; when no
 * server is connected they are derived on the client from the entity itself.</p>
 */
@WailaPlugin
public final class ObriRoJadePlugin implements IWailaPlugin {
    /**
     * Each server data provider shares its id with the client component that reads its data:
     * CREATURES for creature lines and GUARDIAN_GROWTH for the growth block.
     */
    static final ResourceLocation GROWTH = ObriRoMod.id("growth_brewing");
    static final ResourceLocation CREATURES = ObriRoMod.id("phase8_creatures");
    static final ResourceLocation GUARDIAN_GROWTH = ObriRoMod.id("guardian_growth");
    static final ResourceLocation FLOWER = ObriRoMod.id("flower_gaze");

    /**
     * The same key holds a list of strings for creatures and a single string for the growth block,
     * so each reader checks the tag type before reading.
     */
    static final String LINES = "ObriRoLines";

    /**
     * Only guardians, vines and the growth block get server data; the other components work from
     * client-side state alone.
     */
    @Override
    public void register(IWailaCommonRegistration registration) {
        registration.registerEntityDataProvider(CreatureData.INSTANCE, CoreGuardianEntity.class);
        registration.registerEntityDataProvider(CreatureData.INSTANCE, CoreVineEntity.class);
        registration.registerBlockDataProvider(GrowthData.INSTANCE, dev.obriro.block.GuardianGrowthBlock.class);
    }

    @Override
    public void registerClient(IWailaClientRegistration registration) {
        registration.registerEntityComponent(GrowthBrewing.INSTANCE, CoreGrowthEntity.class);
        registration.registerEntityComponent(CreatureLines.INSTANCE, CoreGuardianEntity.class);
        registration.registerEntityComponent(CreatureLines.INSTANCE, CoreVineEntity.class);
        registration.registerBlockComponent(GrowthLines.INSTANCE, dev.obriro.block.GuardianGrowthBlock.class);
        registration.registerEntityComponent(FlowerLines.INSTANCE, FlowerHeadEntity.class);
        // The callback runs for every collected tooltip, blocks included, and filters to entities
        // itself.
        registration.addTooltipCollectedCallback(ObriRoJadePlugin::collected);
    }

    /** Lists the growth entity's brewing lines for the viewing player. */
    enum GrowthBrewing implements IEntityComponentProvider {
        INSTANCE;

        @Override
        public void appendTooltip(ITooltip tooltip, EntityAccessor accessor, IPluginConfig config) {
            if (accessor.getEntity() instanceof CoreGrowthEntity growth) {
                for (Component line : growth.brewing(accessor.getPlayer())) {
                    tooltip.add(line);
                }
            }
        }

        @Override public ResourceLocation getUid() { return GROWTH; }
    }

    /** Computes a creature's readout lines on the server and ships them to the client. */
    enum CreatureData implements IServerDataProvider<EntityAccessor> {
        INSTANCE;

        @Override
        public void appendServerData(CompoundTag data, EntityAccessor accessor) {
            ListTag lines = new ListTag();
            // Each readout line becomes one StringTag, and their order is kept, so the client
            // shows them in the server's order.
            for (String line : Phase8Readout.lines(accessor.getEntity())) {
                lines.add(StringTag.valueOf(line));
            }
            data.put(LINES, lines);
        }

        @Override public ResourceLocation getUid() { return CREATURES; }
    }

    /** Shows a creature's readout lines, adding its kind when a custom name replaces the title. */
    enum CreatureLines implements IEntityComponentProvider {
        INSTANCE;

        @Override
        public void appendTooltip(ITooltip tooltip, EntityAccessor accessor, IPluginConfig config) {
            Entity entity = accessor.getEntity();
            String kind = Phase8Readout.kind(entity);
            // A null kind marks an entity that is not a colony creature, so nothing is added, not
            // even server lines.
            if (kind == null) {
                return;
            }
            // A custom name keeps the title (see collected), so the kind is shown here as the
            // first line instead.
            if (entity.hasCustomName()) {
                tooltip.add(Component.literal(kind));
            }
            for (String line : lines(accessor, entity)) {
                tooltip.add(Component.literal(line));
            }
        }

        private static List<String> lines(EntityAccessor accessor, Entity entity) {
            CompoundTag data = accessor.getServerData();
            // Lines sent by the server take priority. If a server is connected but sent no list,
            // nothing is shown; the lines are only computed locally when there is no server
            // connection.
            if (data.contains(LINES, Tag.TAG_LIST)) {
                List<String> lines = new ArrayList<>();
                ListTag list = data.getList(LINES, Tag.TAG_STRING);
                for (int i = 0; i < list.size(); i++) {
                    lines.add(list.getString(i));
                }
                return lines;
            }
            return accessor.isServerConnected() ? List.of() : Phase8Readout.lines(entity);
        }

        @Override public ResourceLocation getUid() { return CREATURES; }
    }

    /** Sends the owning core's guardian growth line with the block data. */
    enum GrowthData implements IServerDataProvider<BlockAccessor> {
        INSTANCE;

        @Override
        public void appendServerData(CompoundTag data, BlockAccessor accessor) {
            // The owner lookup takes a ServerLevel, so other level types send no data.
            if (!(accessor.getLevel() instanceof net.minecraft.server.level.ServerLevel level)) {
                return;
            }
            dev.obriro.block.entity.CoreBlockEntity core =
                    dev.obriro.colony.ColonyGuardianGrowth.owner(level, accessor.getPosition());
            // With no owning core or no growth, the key is not written, and GrowthLines adds
            // nothing.
            ColonyGuardianGrowth growth =
                    core == null ? null : core.phase8Creatures().growth();
            if (growth != null) {
                data.putString(LINES, growth.line());
            }
        }

        @Override public ResourceLocation getUid() { return GUARDIAN_GROWTH; }
    }

    /** Shows the guardian growth line sent by the server. */
    enum GrowthLines implements IBlockComponentProvider {
        INSTANCE;

        @Override
        public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
            CompoundTag data = accessor.getServerData();
            // Only a string payload counts, which keeps this reader apart from the creature list
            // stored under the same key.
            if (data.contains(LINES, Tag.TAG_STRING)) {
                tooltip.add(Component.literal(data.getString(LINES)));
            }
        }

        @Override public ResourceLocation getUid() { return GUARDIAN_GROWTH; }
    }

    /** Shows a flower head's gaze line for the viewing player. */
    enum FlowerLines implements IEntityComponentProvider {
        INSTANCE;

        @Override
        public void appendTooltip(ITooltip tooltip, EntityAccessor accessor, IPluginConfig config) {
            if (accessor.getEntity() instanceof FlowerHeadEntity head) {
                tooltip.add(Component.literal(head.gazeLine(accessor.getPlayer())));
            }
        }

        @Override public ResourceLocation getUid() { return FLOWER; }
    }

    /**
     * Drops the spawn-egg icon for core colony creatures and, unless the creature has a custom
     * name, replaces the object name with its kind.
     */
    static void collected(IBoxElement root, Accessor<?> accessor) {
        // Only entity tooltips are changed; block tooltips pass through untouched.
        if (accessor instanceof EntityAccessor mob) {
            Entity entity = mob.getEntity();
            // The picked result is the item Jade shows as the icon; a spawn egg for a colony
            // creature is removed.
            if (eggIconGoes(entity, mob.getPickedResult().getItem())) {
                removeEggIcon(root);
            }
            String kind = Phase8Readout.kind(entity);
            // This works together with CreatureLines: without a custom name the kind becomes the
            // title, and with one it is shown as a tooltip line.
            if (kind != null && !entity.hasCustomName()) {
                root.getTooltip().replace(JadeIds.CORE_OBJECT_NAME, IThemeHelper.get().title(kind));
            }
            return;
        }
    }

    /**
     * True when the entity (or, for a part, its parent) belongs to the core colony and the picked
     * item is a spawn egg.
     */
    static boolean eggIconGoes(Entity entity, Item picked) {
        // A part entity is judged by its parent's type, so a multi-part creature is treated like
        // its main body.
        Entity creature = entity instanceof PartEntity<?> part ? part.getParent() : entity;
        // Colony membership is the entity type's registry namespace; the item must be a
        // CoreSpawnEggItem or a SpawnEggItem.
        return "core_colony".equals(
                BuiltInRegistries.ENTITY_TYPE.getKey(creature.getType()).getNamespace())
                && (picked instanceof dev.obriro.item.CoreSpawnEggItem
                || picked instanceof net.minecraft.world.item.SpawnEggItem);
    }

    private static void removeEggIcon(IBoxElement root) {
        // Both the root's icon and the tooltip's root icon element are cleared.
        root.setIcon(null);
        root.getTooltip().remove(JadeIds.CORE_ROOT_ICON);
    }
}
