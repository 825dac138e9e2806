package dev.obriro.client.jade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import dev.obriro.TestServer;
import dev.obriro.entity.CoreGuardianEntity;
import dev.obriro.entity.Phase8Readout;
import dev.obriro.registry.ModEntities;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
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
        final Map<ResourceLocation, Component> tagged = new LinkedHashMap<>();
        final List<String> lines = new ArrayList<>();

        @Override public void add(Component line) { lines.add(line.getString()); }
        @Override public void replace(ResourceLocation tag, Component line) { if (tagged.containsKey(tag)) tagged.put(tag, line); }
        @Override public void remove(ResourceLocation tag) { tagged.remove(tag); }
    }

    /** A guardian looked at with its spawn egg as the picked item: its readout lines come from the server, its kind titles it, no egg icon. */
    @Test
    void aGuardiansTooltipShowsItsKindAndTheServersReadout() {
        try (TestServer game = new TestServer(true)) {
            game.run("summon core_colony:guardian 3 64 3");
            game.tick(1);
            CoreGuardianEntity guardian = game.level().getEntitiesOfClass(CoreGuardianEntity.class, game.player().getBoundingBox().inflate(10)).get(0);
            Map<Class<?>, IServerDataProvider<EntityAccessor>> serverData = new HashMap<>();
            Map<Class<?>, IEntityComponentProvider> components = new HashMap<>();
            List<BiConsumer<IBoxElement, Accessor<?>>> collected = new ArrayList<>();
            ObriRoJadePlugin plugin = new ObriRoJadePlugin();
            plugin.register(new IWailaCommonRegistration() {
                @Override public void registerEntityDataProvider(IServerDataProvider<EntityAccessor> provider, Class<? extends Entity> type) {
                    serverData.put(type, provider);
                }
                @Override public void registerBlockDataProvider(IServerDataProvider<BlockAccessor> provider, Class<? extends Block> type) {}
            });
            plugin.registerClient(new IWailaClientRegistration() {
                @Override public void registerEntityComponent(IEntityComponentProvider provider, Class<? extends Entity> type) {
                    components.put(type, provider);
                }
                @Override public void registerBlockComponent(IBlockComponentProvider provider, Class<? extends Block> type) {}
                @Override public void addTooltipCollectedCallback(BiConsumer<IBoxElement, Accessor<?>> callback) { collected.add(callback); }
            });
            CompoundTag data = new CompoundTag();
            ItemStack egg = new ItemStack(ModEntities.GUARDIAN_SPAWN_EGG);
            EntityAccessor looking = new EntityAccessor() {
                @Override public Entity getEntity() { return guardian; }
                @Override public Level getLevel() { return game.level(); }
                @Override public Player getPlayer() { return game.player(); }
                @Override public CompoundTag getServerData() { return data; }
                @Override public boolean isServerConnected() { return true; }
                @Override public ItemStack getPickedResult() { return egg; }
            };
            serverData.get(CoreGuardianEntity.class).appendServerData(data, looking);
            Lines tooltip = new Lines();
            tooltip.tagged.put(JadeIds.CORE_ROOT_ICON, Component.literal("egg"));
            tooltip.tagged.put(JadeIds.CORE_OBJECT_NAME, guardian.getName());
            components.get(CoreGuardianEntity.class).appendTooltip(tooltip, looking, null);
            List<IElement> icon = new ArrayList<>(List.of(new IElement() {}));
            IBoxElement box = new IBoxElement() {
                @Override public ITooltip getTooltip() { return tooltip; }
                @Override public void setIcon(IElement element) { icon.set(0, element); }
            };
            collected.forEach(callback -> callback.accept(box, looking));
            assertFalse(Phase8Readout.lines(guardian).isEmpty());
            assertEquals(Phase8Readout.lines(guardian), tooltip.lines);
            assertEquals(Map.of(JadeIds.CORE_OBJECT_NAME, Component.literal(Phase8Readout.kind(guardian))), tooltip.tagged);
            assertEquals(null, icon.get(0));
        }
    }
}
