package dev.obriro.debug;

import dev.obriro.ObriRoMod;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyWithering;
import dev.obriro.entity.CoreGuardianEntity;
import dev.obriro.entity.CoreVineEntity;
import dev.obriro.entity.InfectedCarcassEntity;
import dev.obriro.entity.VineHold;
import dev.obriro.registry.ModBlocks;
import dev.obriro.registry.ModEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;

import org.jetbrains.annotations.Nullable;

/**
 * Debug showcase scenes, placed around a fixed origin in the level.
 */
@EventBusSubscriber(modid = "core_colony", bus = EventBusSubscriber.Bus.MOD)
public final class Showcase {

    public static final int[] GROWTH_STAGES = { 20, 600, 1160 };

    /**
     * Every scene returns early while level is null.
     */
    private static ServerLevel level;
    private static BlockPos origin;

    /**
     * The Guardian resting by the trees, walked along the road by {@link #nomadOnTheRoad}.
     */
    @Nullable
    private static CoreGuardianEntity nomad;

    /**
     * The Guardian in the pit's lair, brought up by {@link #pitStalkerComes}.
     */
    @Nullable
    private static CoreGuardianEntity pitStalker;

    public static void placeNomad(MinecraftServer server) {
        if (level == null) {
            return;
        }
        // This anchor must match the one in nomadOnTheRoad.
        BlockPos a = origin.offset(10, 0, -190);
        // Infested ground: a disc around each of the two trees and a trail between them.
        for (int dx = -4; dx <= 16 + 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                // A radius of √10 includes (3, 1) (9 + 1 = 10) but not (3, 2) (13). The loop
                // bounds leave a block of margin around both discs.
                boolean disc = dx * dx + dz * dz <= 10
                        || (dx - 16) * (dx - 16) + dz * dz <= 10;
                boolean trail = Math.abs(dz) <= 1 && dx >= 0 && dx <= 16;
                if (disc || trail) {
                    // Flag 3 updates neighbours and sends the change to clients. The mound and
                    // lair use 2, which only sends the change to clients.
                    level.setBlock(a.offset(dx, -1, dz), ModBlocks.INFESTED_GROUND.defaultBlockState(), 3);
                }
            }
        }
        // A pig tree and a cow tree, 16 blocks apart.
        EntityType<?>[] kinds = { EntityType.PIG, EntityType.COW };
        for (int i = 0; i < kinds.length; i++) {
            InfectedCarcassEntity tree = InfectedCarcassEntity.ofKind(level, a.offset(i * 16, 0, 0), kinds[i], false,
                    null);
            tree.bornTicksAgoForShowcase(200);
            tree.addTag("core_colony_showcase");
            level.addFreshEntity(tree);
        }
        CoreGuardianEntity guardian = (CoreGuardianEntity) ModEntities.GUARDIAN.create(level);
        // If creation fails, nomad keeps its earlier value.
        if (guardian == null) {
            return;
        }
        // Three blocks east of the first tree, turned off the road's axis.
        guardian.moveTo(a.getX() + 3 + 0.5, a.getY(), a.getZ() + 0.5, 45.0F, 0.0F);
        // The previous-tick rotations are set as well as the current ones, so the first rendered
        // frame does not turn in from another angle.
        guardian.yHeadRotO = 45.0F;
        guardian.yHeadRot = 45.0F;
        guardian.yBodyRotO = 45.0F;
        guardian.yBodyRot = 45.0F;
        guardian.obriRo$setCoreId(UUID.randomUUID());
        guardian.addTag("core_colony_showcase");
        level.addFreshEntity(guardian);
        guardian.holdForShowcase(CoreGuardianEntity.State.HOME, 3, -1f, false);
        nomad = guardian;
        ObriRoMod.LOGGER.info("Showcase: Guardian III resting by an Ascended Tree at {}",
                a.toShortString());
    }

    /** Walks the resting Guardian along the road towards the second tree. */
    public static void nomadOnTheRoad(MinecraftServer server) {
        if (level == null || nomad == null) {
            return;
        }
        BlockPos a = origin.offset(10, 0, -190);
        // The walk starts at the Guardian's spawn x (a + 3) and stops 3 blocks short of the second
        // tree (a + 13), a 10-block walk.
        double from = a.getX() + 3;
        double to = a.getX() + 16 - 3;
        nomad.walkForShowcase(new Vec3(from + 0.5, a.getY(), a.getZ() + 0.5),
                new Vec3(to + 0.5, a.getY(), a.getZ() + 0.5), 3);
    }

    /**
     * Places the pit scene: a mound with a lair dug into it, and a Guardian at home inside.
     */
    public static void placePit(MinecraftServer server) {
        if (level == null) {
            return;
        }
        BlockPos at = origin.offset(10, 0, -150);
        // A mound of dirt, grassed on top, for the lair to be dug into.
        for (int dx = -12; dx <= 12; dx++) {
            for (int dz = -14; dz <= 10; dz++) {
                // The mound spans dy 0 to 5 with grass at dy 5, so at.above(6) is the first air
                // above the top. The pit, the dropped pig and the stalker's height all assume this
                // depth.
                for (int dy = 0; dy < 6; dy++) {
                    level.setBlock(at.offset(dx, dy, dz),
                            (dy == 5 ? Blocks.GRASS_BLOCK : Blocks.DIRT).defaultBlockState(), 2);
                }
            }
        }
        // The lair: a chamber hollowed out of the mound.
        BlockPos chamber = at.offset(0, 0, -8);
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                for (int dy = 0; dy < 4; dy++) {
                    level.setBlock(chamber.offset(dx, dy, dz), Blocks.AIR.defaultBlockState(), 2);
                }
            }
        }
        // Steps rising south from the chamber up to the surface.
        for (int step = 0; step < 5; step++) {
            for (int dx = -1; dx <= 1; dx++) {
                // Each step clears one block less from the bottom. Step 0 (chamber.z + 3) is open
                // from dy 1 to dy 5, and step 4 (chamber.z + 7) only at dy 5, the grass layer,
                // where the stair opens to the surface.
                for (int dy = 1 + step; dy < 6; dy++) {
                    level.setBlock(chamber.offset(dx, dy, 3 + step), Blocks.AIR.defaultBlockState(), 2);
                }
            }
        }
        CoreGuardianEntity guardian = (CoreGuardianEntity) ModEntities.GUARDIAN.create(level);
        if (guardian == null) {
            return;
        }
        // Inside the chamber, facing south.
        BlockPos home = chamber.offset(0, 0, 1);
        // Yaw 0 faces south, towards the stair.
        guardian.moveTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5, 0.0F, 0.0F);
        guardian.yHeadRotO = 0.0F;
        guardian.yHeadRot = 0.0F;
        guardian.yBodyRotO = 0.0F;
        guardian.yBodyRot = 0.0F;
        guardian.obriRo$setCoreId(UUID.randomUUID());
        guardian.addTag("core_colony_showcase");
        level.addFreshEntity(guardian);
        guardian.holdForShowcase(CoreGuardianEntity.State.HOME, 2, -1f, true);
        // The Guardian opens its own pit in the mound's top.
        boolean pit = guardian.pitForShowcase(at.above(6), Direction.SOUTH);
        // This is kept even when no pit was opened, and the log then shows "none".
        pitStalker = guardian;
        ObriRoMod.LOGGER.info("Showcase: Guardian II's lair mouth at {}, its pit {}",
                at.above(6).toShortString(), pit ? guardian.pitLid() : "none");
    }

    /**
     * Drops a pig onto the pit from the surface of the mound.
     */
    public static void dropPitPig(MinecraftServer server) {
        if (level == null) {
            return;
        }
        BlockPos at = origin.offset(10, 6, -150);
        Pig pig = EntityType.PIG.create(level);
        if (pig == null) {
            return;
        }
        // This is on the mound's top surface, the same level as the pit at at.above(6).
        pig.moveTo(at.getX() + 0.0, at.getY() + 0.02, at.getZ() + 1, 160.0F, 0.0F);
        pig.yHeadRotO = 160.0F;
        pig.yHeadRot = 160.0F;
        pig.yBodyRotO = 160.0F;
        pig.yBodyRot = 160.0F;
        pig.setPersistenceRequired();
        pig.addTag("core_colony_showcase");
        level.addFreshEntity(pig);
    }

    /**
     * Brings the pit's Guardian up beside the pit and holds it hunting.
     */
    public static void pitStalkerComes(MinecraftServer server) {
        if (level == null || pitStalker == null) {
            return;
        }
        BlockPos at = origin.offset(10, 3, -150);
        // The point at.z - 2.6 lies in block at.z - 3, which is step 2 of the stair (chamber.z + 3
        // + 2). That step is cleared from dy 3 up, so at y + 3 the Guardian stands on the step's
        // dirt. Changing the stair or chamber layout moves this spot into solid ground.
        pitStalker.moveTo(at.getX() + 0.5, at.getY(), at.getZ() - 2.6, 10.0F, 0.0F);
        pitStalker.yHeadRotO = 10.0F;
        pitStalker.yHeadRot = 10.0F;
        pitStalker.yBodyRotO = 10.0F;
        pitStalker.yBodyRot = 10.0F;
        pitStalker.holdForShowcase(CoreGuardianEntity.State.HUNT, 2, -1f, false);
    }

    /** The struggle hits given to each vine of {@link #placeVineStruggle}. */
    public static final int[] VINES_STRUGGLE_HITS = { 0, 2, 3 };

    /**
     * Places the Wrapping Vines: three rooted vines in different states, five held in different
     * poses, and one hanging over a drop.
     */
    public static void placeVines(MinecraftServer server) {
        if (level == null) {
            return;
        }
        BlockPos at = origin.offset(40, 0, -60);
        // Rooted vines stand at x 30, 35 and 40, posed vines at 0 to 20, and the hang at 55 with
        // its drop at 56 to 58, all on this strip from -3 to 60.
        for (int x = -3; x <= 60; x++) {
            for (int z = -2; z <= 2; z++) {
                level.setBlock(at.offset(x, -1, z), ModBlocks.INFESTED_GROUND.defaultBlockState(), 3);
            }
        }
        // Yaw -90 faces east.
        float east = -90.0F;
        float aimEast = 0;
        // Three rooted vines: a plain one, a cocooned one and an upgraded one, the last two set
        // through their saved data.
        for (int i = 0; i < 3; i++) {
            CoreVineEntity vine = ModEntities.WRAPPING_VINE.create(level);
            if (vine == null) {
                continue;
            }
            vine.moveTo(at.getX() + 0.5 + (6 + i) * 5, at.getY(), at.getZ() + 0.5, east, 0.0F);
            vine.yHeadRotO = east;
            vine.yHeadRot = east;
            vine.yBodyRotO = east;
            vine.yBodyRot = east;
            vine.obriRo$setCoreId(UUID.randomUUID());
            vine.addTag("core_colony_showcase");
            level.addFreshEntity(vine);
            if (i > 0) {
                // The vine's current save data is written, one key is changed and the data is read
                // back, so its other fields keep their values. This runs after the vine is in the
                // level.
                CompoundTag nbt = new CompoundTag();
                vine.addAdditionalSaveData(nbt);
                if (i == 1) {
                    nbt.putInt("CocoonLeft", 72000);
                } else {
                    nbt.putBoolean("Upgraded", true);
                }
                vine.readAdditionalSaveData(nbt);
            }
            vine.holdPoseForShowcase(CoreVineEntity.Mode.ROOTED, CoreVineEntity.Action.NONE,
                    aimEast, 0f, -1f, null);
        }
        // Five vines, each held in a different pose; the middle one grapples a husk.
        for (int i = 0; i < 5; i++) {
            CoreVineEntity vine = ModEntities.WRAPPING_VINE.create(level);
            if (vine == null) {
                continue;
            }
            double x = at.getX() + 0.5 + i * 5;
            double z = at.getZ() + 0.5;
            vine.moveTo(x, at.getY(), z, east, 0.0F);
            vine.yHeadRotO = east;
            vine.yHeadRot = east;
            vine.yBodyRotO = east;
            vine.yBodyRot = east;
            vine.obriRo$setCoreId(UUID.randomUUID());
            vine.addTag("core_colony_showcase");
            Husk husk = null;
            if (i == 2) {
                Husk zombie = EntityType.HUSK.create(level);
                if (zombie != null) {
                    // Held in the air east of the vine, clear of it by half the husk's width.
                    double out = 0.4F + zombie.getBbWidth() * 0.5 + 0.10;
                    // Yaw 90 faces west, back towards the vine.
                    zombie.moveTo(x + out, at.getY() + 0.30, z, 90.0F, 0.0F);
                    zombie.yHeadRotO = 90.0F;
                    zombie.yHeadRot = 90.0F;
                    zombie.yBodyRotO = 90.0F;
                    zombie.yBodyRot = 90.0F;
                    zombie.setNoAi(true);
                    zombie.setNoGravity(true);
                    zombie.setPersistenceRequired();
                    zombie.addTag("core_colony_showcase");
                    level.addFreshEntity(zombie);
                    husk = zombie;
                }
            }
            // The husk is in the level before the vine is added and before it is passed to the
            // grapple pose.
            level.addFreshEntity(vine);
            switch (i) {
                case 0 -> vine.holdPoseForShowcase(CoreVineEntity.Mode.ROOTED, CoreVineEntity.Action.NONE,
                        aimEast, 0f, -1f, null);
                case 1 -> vine.holdPoseForShowcase(CoreVineEntity.Mode.ROOTED, CoreVineEntity.Action.WHIP,
                        aimEast, 3.2F, 0.50F, null);
                case 2 -> vine.holdPoseForShowcase(CoreVineEntity.Mode.ROOTED, CoreVineEntity.Action.GRAPPLE,
                        aimEast, 1.0F, -1f, husk);
                case 3 -> {
                    vine.holdPoseForShowcase(CoreVineEntity.Mode.TRAVELING, CoreVineEntity.Action.NONE,
                            aimEast, 0f, -1f, null);
                    // The box is recomputed so it matches the travelling mode set just above.
                    vine.refreshDimensions();
                }
                default -> vine.holdPoseForShowcase(CoreVineEntity.Mode.ROOTED, CoreVineEntity.Action.NONE,
                        aimEast, 0f, -1f, null);
            }
            // The last one is shown withered.
            if (i == 4) {
                vine.obriRo$wither().holdForShowcase();
            }
        }
        placeVineHang(at.offset(55, 0, 0), east, aimEast);
        ObriRoMod.LOGGER.info("Showcase: the Wrapping Vines placed at {}", at.toShortString());
    }

    /**
     * Places vines grappling pigs, each after a different number of struggle hits.
     */
    public static void placeVineStruggle(MinecraftServer server) {
        if (level == null) {
            return;
        }
        BlockPos at = origin.offset(110, 0, -60);
        // With three entries this covers x from -3 to 14: vines at 0, 5 and 10 plus a margin. It
        // grows with the length of VINES_STRUGGLE_HITS.
        for (int x = -3; x <= 5 * (VINES_STRUGGLE_HITS.length - 1) + 4; x++) {
            for (int z = -2; z <= 2; z++) {
                level.setBlock(at.offset(x, -1, z), ModBlocks.INFESTED_GROUND.defaultBlockState(), 3);
            }
        }
        // Yaw -90 faces east.
        float east = -90.0F;
        for (int i = 0; i < VINES_STRUGGLE_HITS.length; i++) {
            CoreVineEntity vine = ModEntities.WRAPPING_VINE.create(level);
            Pig pig = EntityType.PIG.create(level);
            if (vine == null || pig == null) {
                continue;
            }
            double x = at.getX() + 0.5 + i * 5;
            double z = at.getZ() + 0.5;
            vine.moveTo(x, at.getY(), z, east, 0.0F);
            vine.yHeadRotO = east;
            vine.yHeadRot = east;
            vine.yBodyRotO = east;
            vine.yBodyRot = east;
            vine.obriRo$setCoreId(UUID.randomUUID());
            vine.addTag("core_colony_showcase");

            double out = 0.4F + pig.getBbWidth() * 0.5 + 0.10;
            pig.moveTo(x + out, at.getY() + 0.30, z, east, 0.0F);
            pig.yHeadRotO = east;
            pig.yHeadRot = east;
            pig.yBodyRotO = east;
            pig.yBodyRot = east;
            pig.setNoAi(true);
            pig.setNoGravity(true);
            pig.setPersistenceRequired();
            pig.addTag("core_colony_showcase");
            level.addFreshEntity(pig);

            level.addFreshEntity(vine);
            vine.holdPoseForShowcase(CoreVineEntity.Mode.ROOTED, CoreVineEntity.Action.GRAPPLE,
                    0f, (float) out, -1f, pig);
            vine.struggleForShowcase(VINES_STRUGGLE_HITS[i]);
        }
        ObriRoMod.LOGGER.info("Showcase: the Wrapping Vines' struggle placed at {}", at.toShortString());
    }

    /**
     * A vine at the edge of a dug-out drop, holding a pig over the gap.
     */
    private static void placeVineHang(BlockPos hang, float east, float aimEast) {
        // This digs a 3 by 3 by 3 drop east of the vine, from the ground layer (dy -1) down to dy
        // -3. The vine's own block at dx 0 keeps its ground.
        for (int dx = 1; dx <= 3; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int dy = -1; dy >= -3; dy--) {
                    level.setBlock(hang.offset(dx, dy, dz), Blocks.AIR.defaultBlockState(), 3);
                }
            }
        }
        CoreVineEntity vine = ModEntities.WRAPPING_VINE.create(level);
        Pig pig = EntityType.PIG.create(level);
        if (vine == null || pig == null) {
            return;
        }
        double x = hang.getX() + 0.5;
        double z = hang.getZ() + 0.5;
        vine.moveTo(x, hang.getY(), z, east, 0.0F);
        vine.yHeadRotO = east;
        vine.yHeadRot = east;
        vine.yBodyRotO = east;
        vine.yBodyRot = east;
        vine.obriRo$setCoreId(UUID.randomUUID());
        vine.addTag("core_colony_showcase");

        double out = 0.4F + pig.getBbWidth() * 0.5 + 0.10;
        Vec3 spot = new Vec3(x + out, hang.getY() + 0.30, z);
        // The pig goes where VineHold.target puts it, not at the raw spot, because the ground east
        // of the vine has been dug away.
        Vec3 held = VineHold.target(level, spot, new Vec3(1, 0, 0), pig.getBbWidth(), 10L);
        pig.moveTo(held.x, held.y, held.z, east, 0.0F);
        pig.yHeadRotO = east;
        pig.yHeadRot = east;
        pig.yBodyRotO = east;
        pig.yBodyRot = east;
        pig.setNoAi(true);
        pig.setNoGravity(true);
        pig.setPersistenceRequired();
        pig.addTag("core_colony_showcase");
        level.addFreshEntity(pig);

        level.addFreshEntity(vine);
        vine.holdPoseForShowcase(CoreVineEntity.Mode.ROOTED, CoreVineEntity.Action.GRAPPLE,
                aimEast, (float) out, -1f, pig);
    }

    /** X offsets of the mask wearers: two armor stands with a zombie between them. */
    public static final double[] MASKS_WORN_X = { 1.5, 3.5, 5.5 };

    public static final int GROVE_X = 80;
    public static final int GROVE_Z = -250;
    public static final int GROVE_UP = 12;
    public static final int GROVE_PLATFORM = 18;
    @Nullable
    private static CoreBlockEntity groveCore;
    public static final int STAGES_X = 0;
    public static final int STAGES_Z = -360;
    public static final int STAGES_UP = 12;
    public static final int STAGES_APART = 100;
    public static final int STAGES_PLATFORM = 22;
    public static final int STAGES_BUD_TICKS = 2000;

    /**
     * Places the Gas Mask scene: the items in frames on a wall, and masks worn in front of it.
     */
    public static void placeGasMasks(MinecraftServer server) {
        if (level == null) {
            return;
        }
        BlockPos at = origin.offset(40, 0, -130);
        // The wall the item frames hang on.
        for (int x = 0; x < 7; x++) {
            for (int y = 0; y < 3; y++) {
                level.setBlock(at.offset(x, y, 0), Blocks.POLISHED_DEEPSLATE.defaultBlockState(), 3);
            }
        }

        // Masks and filters along the lower row, with a gap between the two pairs.
        Item[] low = { ModBlocks.GAS_MASK, ModBlocks.EMPTY_GAS_MASK, ModBlocks.GAS_MASK_FILTER,
                ModBlocks.USED_GAS_MASK_FILTER };
        for (int i = 0; i < low.length; i++) {
            // These land at x 1, 2, 4 and 5, leaving x 3 empty. The eggs above sit at 2 and 4.
            rotFrame(at.offset(1 + i + (i >= 2 ? 1 : 0), 1, 1), low[i]);
        }
        // The spawn eggs in the upper row.
        rotFrame(at.offset(2, 2, 1), ModEntities.WRAPPING_VINE_SPAWN_EGG);
        rotFrame(at.offset(4, 2, 1), ModEntities.GUARDIAN_SPAWN_EGG);

        for (int i = 0; i < MASKS_WORN_X.length; i++) {
            LivingEntity wearer = i == 1 ? EntityType.ZOMBIE.create(level) : new ArmorStand(EntityType.ARMOR_STAND, level);
            if (wearer == null) {
                continue;
            }
            wearer.moveTo(at.getX() + MASKS_WORN_X[i], at.getY(), at.getZ() + 5 + 0.5, 0.0F, 0.0F);
            wearer.yHeadRotO = 0.0F;
            wearer.yHeadRot = 0.0F;
            wearer.yBodyRotO = 0.0F;
            wearer.yBodyRot = 0.0F;
            wearer.setItemSlot(EquipmentSlot.HEAD,
                    new ItemStack(i == 2 ? ModBlocks.EMPTY_GAS_MASK : ModBlocks.GAS_MASK));
            wearer.setInvulnerable(true);
            wearer.addTag("core_colony_showcase");
            // Only the zombie passes this test; armor stands are not mobs.
            if (wearer instanceof Mob mob) {
                // Kept still and quiet, and never dropping its mask.
                mob.setNoAi(true);
                mob.setSilent(true);
                mob.setPersistenceRequired();
                mob.setDropChance(EquipmentSlot.HEAD, 0f);
            }
            level.addFreshEntity(wearer);
        }
        ObriRoMod.LOGGER.info("Showcase: the Gas Masks placed at {}", at.toShortString());
    }

    /**
     * Where the egg of the given stage stands: four blocks apart per stage.
     */
    public static BlockPos eggPos(int stage) {
        // Stage 1 is at x 50, stage 2 at 54 and stage 3 at 58. This uses origin without a check,
        // so origin must be set first.
        return origin.offset(50 + (stage - 1) * 4, 0, -8);
    }

    private static volatile WitherStage witherStage;

    /** The entity ids of the withered and the living bodies of the withering scene. */
    public record WitherStage(List<Integer> withered, List<Integer> living) {

    }

    /** The bodies placed by the withering scene, discarded by {@link #clearWithering}. */
    private static final List<Entity> witherBodies = new ArrayList<>();

    /**
     * Places the withering scene: a withered row in front and the same bodies alive behind it.
     */
    public static void placeWithering(MinecraftServer server) {
        // A second call does nothing until clearWithering has reset witherStage. Without this
        // check the bodies and the perch blocks would be placed twice.
        if (level == null || witherStage != null) {
            return;
        }
        ArrayList<Integer> withered = new ArrayList<>();
        ArrayList<Integer> living = new ArrayList<>();
        for (int row = 0; row < 2; row++) {
            // The front row is withered, the back row alive.
            boolean dead = row == 0;
            // The front row is at z 14.5 and the back row at 18.5, relative to origin.
            double z = 14.5 + row * 4.0;
            List<LivingEntity> bodies = new ArrayList<>();
            bodies.add(posedAt(ModEntities.WORKER, witherX(row, 0), z, 0, ItemStack.EMPTY));
            bodies.add(posedAt(ModEntities.BRUTE, witherX(row, 1), z, 0, ItemStack.EMPTY));
            bodies.add(posedAt(ModEntities.BARGE, witherX(row, 2), z, 0, new ItemStack(Items.BOW)));
            // The turret stands one block up, on an obsidian perch.
            BlockPos perch = witherPerch(row);
            level.setBlock(perch, Blocks.OBSIDIAN.defaultBlockState(), 3);
            // The perch is the block containing the slot-3 point, so adding 0.5 centres the turret
            // on it. Subtracting origin turns the position back into the origin-relative x and z
            // that the other calls pass.
            bodies.add(posedAt(ModEntities.TURRET, perch.getX() + 0.5 - origin.getX(),
                    perch.getZ() + 0.5 - origin.getZ(), 1, ItemStack.EMPTY));
            // A Brute still growing.
            bodies.add(growth(ModEntities.BRUTE, witherX(row, 4), z, 0, GROWTH_STAGES[1], true));
            for (LivingEntity body : bodies) {
                if (dead) {
                    ((ColonyWithering.Withers) body).obriRo$wither().holdForShowcase();
                }
                (dead ? withered : living).add(body.getId());
                witherBodies.add(body);
            }
        }
        // This is published only after every body is placed and recorded. The lists are immutable
        // copies, so whoever reads this volatile field sees the full scene or null.
        witherStage = new WitherStage(List.copyOf(withered), List.copyOf(living));
        ObriRoMod.LOGGER.info("Showcase: withering scene placed at {}: {} withered in front, {} alive behind",
                origin.offset(50, 0, 14).toShortString(), withered.size(), living.size());
    }

    /**
     * Removes the withering scene: its bodies and the turrets' perches.
     */
    public static void clearWithering(MinecraftServer server) {
        // This runs even while level is null, so bodies left from an earlier placement are still
        // discarded.
        for (Entity body : witherBodies) {
            body.discard();
        }
        witherBodies.clear();
        // The perch positions are recomputed from origin, so origin must still be the one used
        // when they were placed.
        if (level != null && origin != null) {
            for (int row = 0; row < 2; row++) {
                level.setBlock(witherPerch(row), Blocks.AIR.defaultBlockState(), 3);
            }
        }
        witherStage = null;
        ObriRoMod.LOGGER.info("Showcase: withering scene cleared");
    }

    private static BlockPos witherPerch(int row) {
        // The perch stands at slot 3 of the row, on the row's own z (14.5 + row * 4.0), and needs
        // origin to be set.
        return BlockPos.containing(origin.getX() + witherX(row, 3), origin.getY(),
                origin.getZ() + 14.5 + row * 4.0);
    }
}
