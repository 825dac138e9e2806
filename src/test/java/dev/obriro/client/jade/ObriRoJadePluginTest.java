package dev.obriro.client.jade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import dev.obriro.TestServer;
import dev.obriro.colony.ColonyCreativeEggs;
import dev.obriro.entity.CoreGrowthEntity;
import dev.obriro.entity.CoreGuardianEntity;
import dev.obriro.entity.Phase8Readout;
import dev.obriro.registry.ModEntities;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.EntityHitResult;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIf;
import snownee.jade.api.Accessor;
import snownee.jade.api.BlockAccessor;
import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.IEntityComponentProvider;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.JadeIds;
import snownee.jade.api.ui.IBoxElement;
import snownee.jade.api.ui.IElement;

/** The Jade plugin as Jade runs it: providers registered on both sides, a tooltip built for what the player looks at. */
@Tag("client")
@EnabledIf("dev.obriro.TestServer#clientJvm")
class ObriRoJadePluginTest {
    /** Jade's tooltip: lines in order, tagged lines by their tag. */
    private static final class Lines implements ITooltip {
        /**
         * Insertion-ordered, so the whole map can be compared against the expected tag set at the
         * end.
         */
        final Map<ResourceLocation, Component> tagged = new LinkedHashMap<>();
        final List<String> lines = new ArrayList<>();

        @Override public void add(Component line) { lines.add(line.getString()); }
        /**
         * Writes only over a tag that is already present, so a tag must be seeded before a
         * provider can replace it. A replace of an absent tag leaves the map unchanged.
         */
        @Override public void replace(ResourceLocation tag, Component line) { if (tagged.containsKey(tag)) tagged.put(tag, line); }
        @Override public void remove(ResourceLocation tag) { tagged.remove(tag); }
    }

    /** A guardian looked at with its spawn egg as the picked item: its readout lines come from the server, its kind titles it, no egg icon. */
    @Test
    void aGuardiansTooltipShowsItsKindAndTheServersReadout() {
        // The resource closes when the block ends, which stops the game even when an assertion
        // fails.
        try (TestServer game = new TestServer(true)) {
            game.run("summon core_colony:guardian 3 64 3");
            game.tick(1);
            // Takes the first guardian within 10 blocks of the player's box. get(0) throws if the
            // summon at 3 64 3 made none.
            CoreGuardianEntity guardian = game.level().getEntitiesOfClass(CoreGuardianEntity.class, game.player().getBoundingBox().inflate(10)).get(0);
            Map<Class<?>, IServerDataProvider<EntityAccessor>> serverData = new HashMap<>();
            ObriRoJadePlugin plugin = new ObriRoJadePlugin();
            // Only entity data providers are kept. Block providers are accepted and dropped.
            plugin.register(new IWailaCommonRegistration() {
                @Override public void registerEntityDataProvider(IServerDataProvider<EntityAccessor> provider, Class<? extends Entity> type) {
                    serverData.put(type, provider);
                }
                @Override public void registerBlockDataProvider(IServerDataProvider<BlockAccessor> provider, Class<? extends Block> type) {}
            });
            List<BiConsumer<IBoxElement, Accessor<?>>> collected = new ArrayList<>();
            Map<Class<?>, IEntityComponentProvider> components = clientComponents(plugin, collected);
            // The same tag goes to the accessor and to appendServerData, which is how the server's
            // readout reaches the client component.
            CompoundTag data = new CompoundTag();
            EntityAccessor looking = looking(guardian, game.player(), data, new ItemStack(ModEntities.GUARDIAN_SPAWN_EGG));
            // This has to run before appendTooltip, or the component would read an empty tag.
            serverData.get(CoreGuardianEntity.class).appendServerData(data, looking);
            Lines tooltip = new Lines();
            // Both tags are seeded as a built tooltip would carry them. The assertion below then
            // expects the icon tag removed and the name replaced by the guardian's kind.
            tooltip.tagged.put(JadeIds.CORE_ROOT_ICON, Component.literal("egg"));
            tooltip.tagged.put(JadeIds.CORE_OBJECT_NAME, guardian.getName());
            components.get(CoreGuardianEntity.class).appendTooltip(tooltip, looking, null);
            // The slot starts with a non-null placeholder, so a null at the end shows that a
            // callback called setIcon(null).
            List<IElement> icon = new ArrayList<>(List.of(new IElement() {}));
            IBoxElement box = new IBoxElement() {
                @Override public ITooltip getTooltip() { return tooltip; }
                @Override public void setIcon(IElement element) { icon.set(0, element); }
            };
            // The callbacks run after the tooltip is complete, matching the order the
            // registrations imply.
            collected.forEach(callback -> callback.accept(box, looking));
            assertFalse(Phase8Readout.lines(guardian).isEmpty());
            assertEquals(Phase8Readout.lines(guardian), tooltip.lines);
            assertEquals(Map.of(JadeIds.CORE_OBJECT_NAME, Component.literal(Phase8Readout.kind(guardian))), tooltip.tagged);
            assertEquals(null, icon.get(0));
        }
    }

    /** A growth looked at from the client: its brewing lines show once the server has made the player creative. */
    @Test
    void aCreativeViewerSeesAGrowthsBrewing() {
        try (TestServer game = new TestServer(true)) {
            ColonyCreativeEggs.growth(game.level(), new BlockPos(3, 64, 3), Direction.NORTH, game.player());
            game.player().setGameMode(GameType.CREATIVE);
            game.tick(1);
            Minecraft client = Minecraft.getInstance();
            // Reads the growth from the client's own level, not the server's, so the tooltip sees
            // the copy the client was sent.
            CoreGrowthEntity growth = client.level.getEntitiesOfClass(CoreGrowthEntity.class, client.player.getBoundingBox().inflate(10)).get(0);
            Lines tooltip = new Lines();
            // The data tag is empty and no item is picked, so the brewing line has to come from
            // the client's copy of the entity alone.
            clientComponents(new ObriRoJadePlugin(), new ArrayList<>()).get(CoreGrowthEntity.class)
                    .appendTooltip(tooltip, looking(growth, client.player, new CompoundTag(), ItemStack.EMPTY), null);
            // The supplier prints every line only when the check fails.
            assertTrue(tooltip.lines.contains("Brewing: " + growth.kind().displayName()), tooltip.lines::toString);
        }
    }

    /** The client components the plugin registers, by the class each is for; its collected callbacks go to {@code collected}. */
    private static Map<Class<?>, IEntityComponentProvider> clientComponents(ObriRoJadePlugin plugin,
            List<BiConsumer<IBoxElement, Accessor<?>>> collected) {
        // Keyed by class. A second registration for the same class overwrites the first.
        Map<Class<?>, IEntityComponentProvider> components = new HashMap<>();
        plugin.registerClient(new IWailaClientRegistration() {
            @Override public void registerEntityComponent(IEntityComponentProvider provider, Class<? extends Entity> type) {
                components.put(type, provider);
            }
            @Override public void registerBlockComponent(IBlockComponentProvider provider, Class<? extends Block> type) {}
            // Callbacks are kept in registration order, and that is the order the first test
            // replays them in.
            @Override public void addTooltipCollectedCallback(BiConsumer<IBoxElement, Accessor<?>> callback) { collected.add(callback); }
        });
        return components;
    }

    /** What Jade hands the providers while {@code player} looks at {@code entity}, with a server connected. */
    private static EntityAccessor looking(Entity entity, Player player, CompoundTag data, ItemStack picked) {
        // Reports a connected server, and getServerData returns the exact tag the caller passed
        // in, so the caller's writes show up here.
        return new EntityAccessor() {
            @Override public Entity getEntity() { return entity; }
            @Override public Level getLevel() { return entity.level(); }
            @Override public Player getPlayer() { return player; }
            @Override public CompoundTag getServerData() { return data; }
            @Override public boolean isServerConnected() { return true; }
            @Override public ItemStack getPickedResult() { return picked; }
        };
    }
}
