/*
 * Registers eighteen entity types and thirteen items into public static fields. Those fields are
 * then used to give eleven of the types their attributes and to put twelve spawn eggs in the
 * vanilla spawn-egg creative tab. register adds two consumers to one registry event, one for
 * entity types and one for items, and each runs only when the event reaches its registry.
 * registerAttributes, spawnEggs and fillCreativeTabs read the fields directly, so they only give
 * results after both consumers have run. Before that every field is null.
 */
package dev.obriro.registry;

import dev.obriro.ObriRoMod;
import dev.obriro.colony.ColonyCreativeEggs;
import dev.obriro.entity.CoreBargeEntity;
import dev.obriro.entity.CoreBoltEntity;
import dev.obriro.entity.CoreBruteEntity;
import dev.obriro.entity.CoreGrowthEntity;
import dev.obriro.entity.CoreGuardianEntity;
import dev.obriro.entity.CoreHeartEntity;
import dev.obriro.entity.CoreMiteEntity;
import dev.obriro.entity.CoreSubCoreEntity;
import dev.obriro.entity.CoreTurretEntity;
import dev.obriro.entity.CoreVineEntity;
import dev.obriro.entity.CoreWorkerEntity;
import dev.obriro.entity.CoreWormEntity;
import dev.obriro.entity.FlowerHeadEntity;
import dev.obriro.entity.InfectedCarcassEntity;
import dev.obriro.entity.MessageCapsuleEntity;
import dev.obriro.entity.MeteorEntity;
import dev.obriro.entity.OfferingTendrilEntity;
import dev.obriro.entity.SapGlobEntity;
import dev.obriro.item.CoreSpawnEggItem;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class ModEntities {
    /**
     * Assigned once in register's entity-type consumer and null until then.
     */
    public static EntityType<CoreBruteEntity> BRUTE;
    public static EntityType<CoreBargeEntity> BARGE;
    public static EntityType<CoreWorkerEntity> WORKER;
    public static EntityType<CoreTurretEntity> TURRET;
    public static EntityType<CoreBoltEntity> BOLT;
    public static EntityType<MeteorEntity> METEOR;
    public static EntityType<MessageCapsuleEntity> MESSAGE_CAPSULE_FALL;
    public static EntityType<CoreGrowthEntity> GROWTH;
    public static EntityType<CoreHeartEntity> HEART;
    public static EntityType<CoreSubCoreEntity> SUB_CORE;
    public static EntityType<CoreWormEntity> WORM;
    public static EntityType<OfferingTendrilEntity> OFFERING_TENDRIL;
    public static EntityType<CoreMiteEntity> MITE;
    public static EntityType<CoreVineEntity> WRAPPING_VINE;
    public static EntityType<CoreGuardianEntity> GUARDIAN;
    public static EntityType<InfectedCarcassEntity> INFECTED_CARCASS;
    public static EntityType<SapGlobEntity> SAP_GLOB;
    public static EntityType<FlowerHeadEntity> FLOWER_HEAD;

    /**
     * Assigned in register's item consumer; each field from here to GUARDIAN_SPAWN_EGG appears in
     * spawnEggs.
     */
    public static Item BRUTE_SPAWN_EGG;
    public static Item BARGE_SPAWN_EGG;
    public static Item WORKER_SPAWN_EGG;
    public static Item TURRET_SPAWN_EGG;
    public static Item WORM_SPAWN_EGG;
    public static Item MITE_SPAWN_EGG;
    public static Item SUB_CORE_SPAWN_EGG;
    public static Item HEART_SPAWN_EGG;
    public static Item INFECTED_CARCASS_SPAWN_EGG;
    public static Item GROWTH_SPAWN_EGG;
    public static Item WRAPPING_VINE_SPAWN_EGG;
    public static Item GUARDIAN_SPAWN_EGG;
    /**
     * A plain item that stacks to one, not a spawn egg, so it is left out of spawnEggs and the
     * creative tab fill.
     */
    public static Item TURRET_DEPLOYMENT;

    private ModEntities() {
    }

    public static void register(RegisterEvent event) {
        event.register(Registries.ENTITY_TYPE, helper -> {
            // sized takes width then height in blocks, and clientTrackingRange is in chunks, so 10
            // lets clients see the brute out to 160 blocks. MONSTER counts it against the hostile
            // mob spawn cap.
            BRUTE = entity(helper, "brute", EntityType.Builder
                    .of(CoreBruteEntity::new, MobCategory.MONSTER)
                    .sized(0.75F, 2.15F)
                    .clientTrackingRange(10));
            BARGE = entity(helper, "barge", EntityType.Builder
                    .of(CoreBargeEntity::new, MobCategory.MONSTER)
                    .sized(0.7F, 2.15F)
                    .clientTrackingRange(10));
            WORKER = entity(helper, "worker", EntityType.Builder
                    .of(CoreWorkerEntity::new, MobCategory.CREATURE)
                    .sized(0.75F, 1.225F)
                    .eyeHeight(0.92F)
                    .clientTrackingRange(10));
            TURRET = entity(helper, "turret", EntityType.Builder
                    .of(CoreTurretEntity::new, MobCategory.MONSTER)
                    .sized(1.0F, 1.0F)
                    .clientTrackingRange(12));
            // updateInterval(1) sends the bolt's position every tick rather than the builder
            // default of every third tick.
            BOLT = entity(helper, "bolt", EntityType.Builder
                    .of(CoreBoltEntity::new, MobCategory.MISC)
                    .sized(0.3125F, 0.3125F)
                    .clientTrackingRange(12)
                    .updateInterval(1));
            // fireImmune stops the meteor burning, and noSummon blocks creating it with the summon
            // command. A range of 16 chunks tracks it out to 256 blocks. Velocity is sent to
            // clients along with position.
            METEOR = entity(helper, "meteor", EntityType.Builder
                    .of(MeteorEntity::new, MobCategory.MISC)
                    .sized(0.75F, 0.75F)
                    .fireImmune()
                    .noSummon()
                    .clientTrackingRange(16)
                    .updateInterval(1)
                    .setShouldReceiveVelocityUpdates(true));
            MESSAGE_CAPSULE_FALL = entity(helper, "message_capsule_fall", EntityType.Builder
                    .of(MessageCapsuleEntity::new, MobCategory.MISC)
                    .sized(0.8F, 0.8F)
                    .fireImmune()
                    .noSummon()
                    .clientTrackingRange(8)
                    .updateInterval(1));
            // GROWTH, HEART, SUB_CORE and WORM are all noSummon yet still get eggs below. Those
            // eggs are CoreSpawnEggItem instances built from ColonyCreativeEggs methods, not from
            // an entity-type supplier.
            GROWTH = entity(helper, "growth", EntityType.Builder
                    .of(CoreGrowthEntity::new, MobCategory.MISC)
                    .sized(1.0F, 1.45F)
                    .noSummon()
                    .clientTrackingRange(10));
            HEART = entity(helper, "heart", EntityType.Builder
                    .of(CoreHeartEntity::new, MobCategory.MISC)
                    .sized(2.0F, 2.5F)
                    .eyeHeight(1.6F)
                    .noSummon()
                    .clientTrackingRange(10));
            SUB_CORE = entity(helper, "sub_core", EntityType.Builder
                    .of(CoreSubCoreEntity::new, MobCategory.MISC)
                    .sized(1.2F, 1.5F)
                    .eyeHeight(1.0F)
                    .noSummon()
                    .clientTrackingRange(10));
            // Both hitbox sides come from CoreWormEntity.BODY_SIZE, so changing that constant
            // resizes the hitbox too. MITE does the same with DEFAULT_SIZE.
            WORM = entity(helper, "worm", EntityType.Builder
                    .of(CoreWormEntity::new, MobCategory.MISC)
                    .sized(CoreWormEntity.BODY_SIZE, CoreWormEntity.BODY_SIZE)
                    .noSummon()
                    .clientTrackingRange(10));
            OFFERING_TENDRIL = entity(helper, "offering_tendril", EntityType.Builder
                    .of(OfferingTendrilEntity::new, MobCategory.MISC)
                    .sized(0.25F, 0.25F)
                    .noSummon()
                    .clientTrackingRange(10)
                    .updateInterval(1));
            MITE = entity(helper, "mite", EntityType.Builder
                    .of(CoreMiteEntity::new, MobCategory.MISC)
                    .sized(CoreMiteEntity.DEFAULT_SIZE, CoreMiteEntity.DEFAULT_SIZE)
                    .eyeHeight(0.25F)
                    .clientTrackingRange(8)
                    .updateInterval(1));
            // updateInterval(20) sends its position once a second at 20 ticks per second, the
            // slowest rate in this class alongside FLOWER_HEAD.
            INFECTED_CARCASS = entity(helper, "infected_carcass", EntityType.Builder
                    .of(InfectedCarcassEntity::new, MobCategory.MISC)
                    .sized(0.9F, 2.25F)
                    .fireImmune()
                    .clientTrackingRange(10)
                    .updateInterval(20));
            WRAPPING_VINE = entity(helper, "wrapping_vine", EntityType.Builder
                    .of(CoreVineEntity::new, MobCategory.MISC)
                    .sized(0.8F, 2.2F)
                    .eyeHeight(1.6F)
                    .clientTrackingRange(10)
                    .updateInterval(2));
            // A range of 6 chunks, 96 blocks, is the shortest tracking range registered here.
            SAP_GLOB = entity(helper, "sap_glob", EntityType.Builder
                    .of(SapGlobEntity::new, MobCategory.MISC)
                    .sized(0.3F, 0.3F)
                    .clientTrackingRange(6)
                    .updateInterval(1));
            // At 10 by 6 blocks this is by far the largest hitbox registered in this class.
            FLOWER_HEAD = entity(helper, "flower_head", EntityType.Builder
                    .of(FlowerHeadEntity::new, MobCategory.MISC)
                    .sized(10.0F, 6.0F)
                    .fireImmune()
                    .noSummon()
                    .clientTrackingRange(10)
                    .updateInterval(20));
            GUARDIAN = entity(helper, "guardian", EntityType.Builder
                    .of(CoreGuardianEntity::new, MobCategory.MISC)
                    .sized(1.9F, 1.3F)
                    .eyeHeight(0.9F)
                    .clientTrackingRange(10)
                    .updateInterval(2));
        });

        // Building the eggs captures only suppliers or method references, so this consumer does
        // not read the entity-type fields itself. DeferredSpawnEggItem reads BRUTE and the others
        // only when it needs the type.
        event.register(Registries.ITEM, helper -> {
            // The two hex ints are the egg's base and spot colours.
            BRUTE_SPAWN_EGG = item(helper, "brute_spawn_egg", new DeferredSpawnEggItem(() -> BRUTE, 0x272020, 0x5A6328, new Item.Properties()));
            BARGE_SPAWN_EGG = item(helper, "barge_spawn_egg", new DeferredSpawnEggItem(() -> BARGE, 0x2E3621, 0x8F9A35, new Item.Properties()));
            WORKER_SPAWN_EGG = item(helper, "worker_spawn_egg", new DeferredSpawnEggItem(() -> WORKER, 0x2A1F1A, 0x9A917E, new Item.Properties()));
            TURRET_SPAWN_EGG = item(helper, "turret_spawn_egg", new DeferredSpawnEggItem(() -> TURRET, 0x3D2E25, 0x7A4A7E, new Item.Properties()));
            TURRET_DEPLOYMENT = item(helper, "turret_deployment", new Item(new Item.Properties().stacksTo(1)));
            // CoreSpawnEggItem takes its colours first and then a ColonyCreativeEggs method
            // reference in place of an entity-type supplier.
            WORM_SPAWN_EGG = item(helper, "worm_spawn_egg", new CoreSpawnEggItem(0x1A1411, 0x69752A, ColonyCreativeEggs::worm, new Item.Properties()));
            MITE_SPAWN_EGG = item(helper, "mite_spawn_egg", new CoreSpawnEggItem(0x9A917E, 0x69752A, ColonyCreativeEggs::mite, new Item.Properties()));
            SUB_CORE_SPAWN_EGG = item(helper, "sub_core_spawn_egg", new CoreSpawnEggItem(0x2A3320, 0x5B3360, ColonyCreativeEggs::subCore, new Item.Properties()));
            HEART_SPAWN_EGG = item(helper, "heart_spawn_egg", new CoreSpawnEggItem(0x3F2145, 0x96A43C, ColonyCreativeEggs::heart, new Item.Properties()));
            INFECTED_CARCASS_SPAWN_EGG = item(helper, "infected_carcass_spawn_egg", new CoreSpawnEggItem(0x2A1F1A, 0x5B3360, ColonyCreativeEggs::carcass, new Item.Properties()));
            GROWTH_SPAWN_EGG = item(helper, "growth_spawn_egg", new CoreSpawnEggItem(0x2A1630, 0x46502A, ColonyCreativeEggs::growth, new Item.Properties()));
            WRAPPING_VINE_SPAWN_EGG = item(helper, "wrapping_vine_spawn_egg", new CoreSpawnEggItem(0x555B2A, 0x5B3360, ColonyCreativeEggs::vine, new Item.Properties()));
            GUARDIAN_SPAWN_EGG = item(helper, "guardian_spawn_egg", new CoreSpawnEggItem(0x241A14, 0xCFC6A8, ColonyCreativeEggs::guardian, new Item.Properties()));
        });
    }

    /**
     * Builds a new immutable list on each call, in creative-tab order, which starts with WORKER
     * even though BRUTE is registered first. List.of throws NullPointerException on a null
     * element, so calling this before the item consumer has run fails instead of returning nulls.
     */
    public static List<Item> spawnEggs() {
        return List.of(
                WORKER_SPAWN_EGG,
                BRUTE_SPAWN_EGG,
                BARGE_SPAWN_EGG,
                TURRET_SPAWN_EGG,
                WORM_SPAWN_EGG,
                MITE_SPAWN_EGG,
                SUB_CORE_SPAWN_EGG,
                HEART_SPAWN_EGG,
                INFECTED_CARCASS_SPAWN_EGG,
                GROWTH_SPAWN_EGG,
                WRAPPING_VINE_SPAWN_EGG,
                GUARDIAN_SPAWN_EGG
        );
    }

    /**
     * Only eleven of the eighteen types get an attribute set here. BOLT, METEOR,
     * MESSAGE_CAPSULE_FALL, OFFERING_TENDRIL, INFECTED_CARCASS, SAP_GLOB and FLOWER_HEAD have no
     * entry. The fields must already be assigned when this event fires, or put receives null keys.
     */
    public static void registerAttributes(EntityAttributeCreationEvent event) {
        event.put(BRUTE, CoreBruteEntity.createAttributes().build());
        event.put(BARGE, CoreBargeEntity.createAttributes().build());
        event.put(WORKER, CoreWorkerEntity.createAttributes().build());
        event.put(TURRET, CoreTurretEntity.createAttributes().build());
        event.put(GROWTH, CoreGrowthEntity.createAttributes().build());
        event.put(HEART, CoreHeartEntity.createAttributes().build());
        event.put(SUB_CORE, CoreSubCoreEntity.createAttributes().build());
        event.put(WORM, CoreWormEntity.createAttributes().build());
        event.put(MITE, CoreMiteEntity.createAttributes().build());
        event.put(WRAPPING_VINE, CoreVineEntity.createAttributes().build());
        event.put(GUARDIAN, CoreGuardianEntity.createAttributes().build());
    }

    public static void fillCreativeTabs(BuildCreativeModeTabContentsEvent event) {
        // ResourceKey instances are interned, so an identity check matches the vanilla spawn-egg
        // tab key. Every other tab returns here with nothing added.
        if (event.getTabKey() != CreativeModeTabs.SPAWN_EGGS) {
            return;
        }
        // The event is cast to CreativeModeTab.Output so its accept(Item) overload can be passed
        // as a method reference. Eggs appear in spawnEggs order.
        spawnEggs().forEach(((CreativeModeTab.Output) event)::accept);
    }

    /**
     * Builds the type and registers it under the same id, then returns it so the caller can store
     * it in a field. For path "brute", build receives id("brute") as a string and the registry
     * name is id("brute") itself, so the two always agree.
     */
    private static <T extends Entity> EntityType<T> entity(
            RegisterEvent.RegisterHelper<EntityType<?>> helper,
            String path,
            EntityType.Builder<T> builder
    ) {
        EntityType<T> type = builder.build(ObriRoMod.id(path).toString());
        helper.register(ObriRoMod.id(path), type);
        return type;
    }

    /**
     * Registers an already built item under id(path) and hands the same instance back for the
     * field assignment.
     */
    private static Item item(RegisterEvent.RegisterHelper<Item> helper, String path, Item item) {
        helper.register(ObriRoMod.id(path), item);
        return item;
    }
}
