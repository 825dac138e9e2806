package dev.obriro.debug;

import dev.obriro.ObriRoMod;
import dev.obriro.block.CoreBlock;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyCarcasses;
import dev.obriro.colony.ColonyStructurePlanner;
import dev.obriro.colony.CoreLinked;
import dev.obriro.entity.CoreBruteEntity;
import dev.obriro.entity.CoreGuardianEntity;
import dev.obriro.entity.CoreHeartEntity;
import dev.obriro.entity.GuardianWeb;
import dev.obriro.entity.InfectedCarcassEntity;
import dev.obriro.entity.SapGlobEntity;
import dev.obriro.network.ColonyNetwork;
import dev.obriro.registry.ModBlocks;
import dev.obriro.registry.ModEntities;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;

import org.jetbrains.annotations.Nullable;

/**
 * <b>Debug only.</b> Stages showcase scenes in the world around a fixed
 * origin.
 *
 * <p>Everything the showcase places is tagged {@code core_colony_showcase}.</p>
 */
@EventBusSubscriber(modid = "core_colony", bus = EventBusSubscriber.Bus.MOD)
public final class Showcase {

    /**
     * Every place method returns at once while level is null, and origin is read without a check
     * of its own, so both must be set together.
     */
    private static ServerLevel level;
    private static BlockPos origin;
    private static CoreBruteEntity brute;

    // ------------------------------------------------------------- the Guardians

    /**
     * X offsets of the first row of guardians: one pinning a pig, one among
     * scattered sap webs, a chrysalis, and four downed ones at rising values.
     */
    public static final int[] GUARDS_ROW_X = {0, 8, 15, 22, 31, 40, 49};

    /**
     * X offsets of the second row: home guardians, the first three on web
     * sheets, the last on a dirt cutting instead.
     */
    public static final int[] GUARDS_ROW2_X = {0, 7, 16, 26};

    /** X offsets further along the second row's line: home guardians on web sheets. */
    public static final int[] GUARDS_ROW3_X = {36, 43, 52, 72, 80};

    /** X and Z offset of the dome guardian's home from the core. */
    public static final int[] GUARDS_DOME_HOME = {-3, -2};

    /** X offsets of the last row of guardians. */
    public static final int[] GUARDS_ROW4_X = {0, 7, 16};

    @Nullable
    private static CoreGuardianEntity slopeGuardian;

    @Nullable
    private static Entity webPig;

    @Nullable
    private static CoreGuardianEntity webGuardian;

    public static void placeGuardians(MinecraftServer server) {
        if (level == null) return;
        BlockPos at = origin.offset(40, 0, -100);

        // A mossy wall behind the walker and the climber, higher at its east end.
        for (int x = -4; x <= 26; x++)
            for (int dy = 0; dy < (x > 17 ? 5 : 3); dy++)
                level.setBlock(at.offset(x, dy, -2),
                        Blocks.MOSSY_COBBLESTONE.defaultBlockState(), 3);
        // A strip of coarse dirt and two strips of moss across the walker's path.
        for (int z = -1; z <= 2; z++) {
            // These strips are set at the walker's own feet height, so they stand as one-block
            // bumps across its path instead of replacing its floor. Flag 3 on each setBlock
            // updates neighbours and sends the change to clients.
            level.setBlock(at.offset(5, 0, z),
                    Blocks.COARSE_DIRT.defaultBlockState(), 3);
            for (int x = 9; x <= 10; x++)
                level.setBlock(at.offset(x, 0, z),
                        Blocks.MOSS_BLOCK.defaultBlockState(), 3);
        }
        var g = ModEntities.GUARDIAN.create(level);
        if (g != null) {
            // Yaw -90 faces east, toward the far end of the walk 13 blocks along +X.
            g.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, -90F, 0F);
            g.obriRo$setCoreId(UUID.randomUUID());
            g.addTag("core_colony_showcase");
            level.addFreshEntity(g);
            // Walks back and forth along the wall.
            g.walkForShowcase(new Vec3(
                    at.getX() + 0.5, at.getY(), at.getZ() + 0.5),
                    new Vec3(
                            at.getX() + 13 + 0.5, at.getY(), at.getZ() + 0.5));
        }
        // The climber: held against the high end of the wall, facing north.
        var climber = ModEntities.GUARDIAN.create(level);
        if (climber != null) {
            // x + 22 lies in the wall's five-high part, which covers x 18 to 26. The Z works out
            // to about at.getZ() - 0.04, so the centre is 0.96 south of the wall's south face at
            // at.getZ() - 1.
            climber.moveTo(at.getX() + 22 + 0.5, at.getY() + 1.2,
                    at.getZ() - 1.0 + 0.95F + 0.01, 180F, 0F);
            // Both the current and the previous head and body yaw are set, so the first frames do
            // not turn from the default. moveTo sets only the entity's own yaw.
            climber.yHeadRotO = 180F; climber.yHeadRot = 180F;
            climber.yBodyRotO = 180F; climber.yBodyRot = 180F;
            climber.obriRo$setCoreId(UUID.randomUUID());
            climber.addTag("core_colony_showcase");
            level.addFreshEntity(climber);
            climber.climbForShowcase(Direction.NORTH);
        }

        // The first row: each guardian on its own spot.
        BlockPos row = origin.offset(40, 0, -89);
        // The switch keys on the index, so reordering GUARDS_ROW_X changes which scene each spot
        // gets. Any index past 5 falls to the default, DOWNED at 2.
        for (int i = 0; i < GUARDS_ROW_X.length; i++) {
            var spot = row.offset(GUARDS_ROW_X[i], 0, 0);
            // Only the pig pinner and the sap-web guardian get a sheet. The sheet is laid before
            // the guardian is created, so it stays even when create returns null.
            if (i < 2) GuardianWeb.sheetAlone(level, spot, p -> true);
            var x = ModEntities.GUARDIAN.create(level);
            if (x == null) continue;
            x.moveTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, 0F, 0F);
            x.yHeadRotO = 0F; x.yHeadRot = 0F; x.yBodyRotO = 0F; x.yBodyRot = 0F;
            x.obriRo$setCoreId(UUID.randomUUID());
            x.addTag("core_colony_showcase");
            level.addFreshEntity(x);
            switch (i) {
                case 0 -> {
                    // A frozen pig pinned in front of the guardian.
                    x.holdForShowcase(CoreGuardianEntity.State.HOME, 1, -1F, true);
                    Pig pig = EntityType.PIG.create(level);
                    if (pig != null) {
                        // The pig stands 1.5 blocks east of the guardian's centre and faces west
                        // at yaw 90. With no gravity it keeps the 0.05 lift instead of dropping.
                        pig.moveTo(spot.getX() + 2.0, spot.getY() + 0.05,
                                spot.getZ() + 0.5, 90F, 0F);
                        pig.setNoAi(true); pig.setNoGravity(true);
                        pig.setPersistenceRequired();
                        pig.addTag("core_colony_showcase");
                        level.addFreshEntity(pig);
                        x.pinForShowcase(pig, 0.7f);
                    }
                }
                case 1 -> {
                    // Sap webs scattered around the guardian.
                    x.holdForShowcase(CoreGuardianEntity.State.HOME, 1, -1F, false);
                    // These are ten single blocks about five to six blocks from the spot, all at
                    // its own height, and whatever was there is replaced.
                    int[][] sheet = {{-5,-1},{-4,3},{4,-3},{5,2},{-3,-4},{3,4},{0,-5},{6,0},{-6,1},{1,5}};
                    for (int[] c : sheet)
                        level.setBlock(spot.offset(c[0], 0, c[1]),
                                ModBlocks.SAP_WEB.defaultBlockState(), 3);
                }
                case 2 -> x.holdForShowcase(CoreGuardianEntity.State.CHRYSALIS, 1, -1F, false);
                case 3 -> x.holdForShowcase(CoreGuardianEntity.State.DOWNED, 1, 0f, false);
                case 4 -> x.holdForShowcase(CoreGuardianEntity.State.DOWNED, 1, 0.5f, false);
                case 5 -> x.holdForShowcase(CoreGuardianEntity.State.DOWNED, 1, 1.5f, false);
                default -> x.holdForShowcase(CoreGuardianEntity.State.DOWNED, 1, 2f, false);
            }
        }

        // The second row: three on web sheets of their own, the last without.
        BlockPos row2 = origin.offset(40, 0, -80);
        // Index 3 is the dirt cutting: it alone gets no sheet and faces east at yaw -90. The
        // hold's second argument is 1 for the first guardian and 2 for the rest, and its last flag
        // is true only at index 2.
        for (int i = 0; i < GUARDS_ROW2_X.length; i++) {
            var spot = row2.offset(GUARDS_ROW2_X[i], 0, 0);
            if (i < 3) {
                GuardianWeb.sheetAlone(level, spot, p -> true);
            } else {
                // No web: dirt walls on both sides, with a gap two blocks high
                // and three wide around the spot.
                for (int dz = -4; dz <= 4; dz++)
                    for (int dy = 0; dy < 4; dy++)
                        if (Math.abs(dz) > 1 || dy > 1)
                            level.setBlock(spot.offset(0, dy, dz),
                                    Blocks.DIRT.defaultBlockState(), 3);
            }
            var x = ModEntities.GUARDIAN.create(level);
            if (x == null) continue;
            float yaw = (i == 3) ? -90F : 0F;
            x.moveTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, yaw, 0F);
            x.yHeadRotO = yaw; x.yHeadRot = yaw; x.yBodyRotO = yaw; x.yBodyRot = yaw;
            x.obriRo$setCoreId(UUID.randomUUID());
            x.addTag("core_colony_showcase");
            level.addFreshEntity(x);
            x.holdForShowcase(CoreGuardianEntity.State.HOME,
                    i == 0 ? 1 : 2, -1F, i == 2);
        }
        // Further along the second row's line, each on a web sheet.
        for (int i = 0; i < GUARDS_ROW3_X.length; i++) {
            // Index 2 faces east at yaw -90 and index 3 faces west at yaw 90, matching way below.
            // Their targets land at 52 + 7 = 59 and 72 - 7 = 65, both in the gap between those two
            // guardians.
            var spot = row2.offset(GUARDS_ROW3_X[i], 0, 0);
            GuardianWeb.sheetAlone(level, spot, p -> true);
            var x = ModEntities.GUARDIAN.create(level);
            if (x == null) continue;
            float yaw = i == 2 ? -90F : i == 3 ? 90F : 0F;
            x.moveTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, yaw, 0F);
            x.yHeadRotO = yaw; x.yHeadRot = yaw; x.yBodyRotO = yaw; x.yBodyRot = yaw;
            x.obriRo$setCoreId(UUID.randomUUID());
            x.addTag("core_colony_showcase");
            level.addFreshEntity(x);
            x.holdForShowcase(CoreGuardianEntity.State.HOME,
                    i == 0 ? 2 : 3, -1F, i == 4);

            if (i == 2 || i == 3) {
                // A target seven blocks off to the side the guardian faces:
                // an infected pig carcass for one, a frozen brute for the other.
                int way = i == 2 ? 1 : -1;
                var at2 = spot.offset(way * 7, 0, 0);
                Entity patient;
                if (i == 2) {
                    patient = InfectedCarcassEntity
                            .ofKind(level, at2, EntityType.PIG, false, null);
                    ((InfectedCarcassEntity) patient)
                            .bornTicksAgoForShowcase(200);
                    patient.addTag("core_colony_showcase");
                    level.addFreshEntity(patient);
                } else {
                    // This local hides the static brute field, which is not set here. A null
                    // create skips the rest of the iteration, so no glob is placed for this target
                    // either.
                    var brute = ModEntities.BRUTE.create(level);
                    if (brute == null) continue;
                    brute.moveTo(at2.getX() + 0.5, at2.getY(),
                            at2.getZ() + 0.5, -90F, 0F);
                    Showcase.face(brute, -90F, 0F);
                    ((CoreLinked) brute)
                            .obriRo$setCoreId(UUID.randomUUID());
                    brute.setNoAi(true);
                    brute.setPersistenceRequired();
                    brute.addTag("core_colony_showcase");
                    level.addFreshEntity(brute);
                    patient = brute;
                }
                // A sap glob frozen part way along its arc from the guardian's
                // mouth to the target.
                Vec3 mouth = x.position().add(way * 1.0, 0.9, 0),
                    aim = patient.position().add(0, patient.getBbHeight() * 0.5, 0);
                // A parabola over the straight line: at fraction t the lift is rise * 4t(1 - t),
                // which peaks at rise when t is 0.5. Here t is 0.45, so the lift is 0.99 of rise.
                // A distance of 6 gives rise 1.2 + 0.72 = 1.92 and a lift of about 1.90.
                double flight = 0.45, rise = 1.2 + 0.12 * mouth.distanceTo(aim);
                SapGlobEntity b = ModEntities.SAP_GLOB.create(level);
                if (b != null) {
                    var mid = mouth.lerp(aim, flight).add(0,
                            rise * 4 * flight * (1 - flight), 0);
                    b.moveTo(mid.x, mid.y, mid.z, 0F, 0F);
                    b.addTag("core_colony_showcase");
                    level.addFreshEntity(b);
                    b.holdForShowcase(mid);
                }
            }
        }
        // The last row, each on a web sheet.
        BlockPos row4 = origin.offset(40, 0, -71);
        for (int i = 0; i < GUARDS_ROW4_X.length; i++) {
            var spot = row4.offset(GUARDS_ROW4_X[i], 0, 0);
            GuardianWeb.sheetAlone(level, spot, p -> true);
            var x = ModEntities.GUARDIAN.create(level);
            if (x == null) continue;
            x.moveTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, 0F, 0F);
            x.yHeadRotO = 0F; x.yHeadRot = 0F; x.yBodyRotO = 0F; x.yBodyRot = 0F;
            x.obriRo$setCoreId(UUID.randomUUID());
            x.addTag("core_colony_showcase");
            level.addFreshEntity(x);
            x.holdForShowcase(CoreGuardianEntity.State.HOME, i == 0 ? 3 : 4, -1F, i == 2);
        }

        placeHeartwoodHome();
        ObriRoMod.LOGGER.info("Showcase: the Guardians placed at {}", at.toShortString());
    }

    /**
     * A finished core at its last stage with a heart inside, the north half of
     * its shell, and a guardian on a web sheet inside the dome pinning a pig.
     */
    private static void placeHeartwoodHome() {
        BlockPos center = origin.offset(80, 0, -116);
        // Only the shell's north half, so the inside stays visible from the south.
        for (var p : ColonyStructurePlanner
                .shell(center)) {
            // North is -Z, so keeping z at or below the centre keeps the north half plus the
            // centre row.
            if (p.pos().getZ() <= center.getZ())
                level.setBlock(p.pos(), p.state(center), 3);
        }
        level.setBlock(center, ModBlocks.CORE.defaultBlockState().setValue(
                CoreBlock.STAGE, 5), 3);
        // If no CoreBlockEntity sits there, the core is left as placed and nothing is logged.
        if (level.getBlockEntity(center)
                instanceof CoreBlockEntity home)
            home.standStillForShowcase();
        var core = ModEntities.HEART.create(level);
        if (core != null) {
            core.moveTo(center.getX() + 0.5, center.getY() + 0.5, center.getZ() + 0.5, 0F, 0F);
            core.yHeadRotO = 0F; core.yHeadRot = 0F; core.yBodyRotO = 0F; core.yBodyRot = 0F;
            core.obriRo$setCoreId(UUID.randomUUID());
            core.holdForShowcase();
            core.addTag("core_colony_showcase");
            level.addFreshEntity(core);
        }
        var at = center.offset(GUARDS_DOME_HOME[0], 0, GUARDS_DOME_HOME[1]);
        // The sheet stays inside the dome.
        GuardianWeb.sheetAlone(level, at,
                p -> ColonyCarcasses.insideTheDome(center, p));
        var x = ModEntities.GUARDIAN.create(level);
        if (x == null) return;
        float yaw = -35F;

        x.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, yaw, 0F);
        x.yHeadRotO = yaw; x.yHeadRot = yaw; x.yBodyRotO = yaw; x.yBodyRot = yaw;
        x.obriRo$setCoreId(UUID.randomUUID());
        x.addTag("core_colony_showcase");
        level.addFreshEntity(x);
        x.holdForShowcase(CoreGuardianEntity.State.HOME, 4, -1F, false);
        var pig = EntityType.PIG.create(level);
        if (pig != null) {
            // The pig is 1.6 blocks west of the guardian's centre, on the same Z line.
            pig.moveTo(at.getX() - 1.1, at.getY() + 0.05, at.getZ() + 0.5, 90F, 0F);
            pig.setNoAi(true); pig.setNoGravity(true);
            pig.setPersistenceRequired();
            pig.addTag("core_colony_showcase");
            level.addFreshEntity(pig);
            x.pinForShowcase(pig, 0.4f);
        }
    }

    /**
     * Guardian I's large web: two oak trees either side of the hub and a
     * guardian spinning its web between them.
     */
    public static void placeWeb(MinecraftServer server) {
        if (level == null) return;
        BlockPos hub = origin.offset(10, 0, -100);
        for (int side : new int[]{-4, 4})
            tree(hub.offset(side, 0, 0), 8);
        var x = ModEntities.GUARDIAN.create(level);
        if (x == null) return;
        x.moveTo(hub.getX() + 0.5, hub.getY(), hub.getZ() + 0.5, 0F, 0F);
        x.obriRo$setCoreId(UUID.randomUUID());
        x.addTag("core_colony_showcase");
        level.addFreshEntity(x);
        x.holdForShowcase(CoreGuardianEntity.State.HOME, 1, -1F, true);
        x.spinForShowcase(hub);
        // A failed seat is only logged. The guardian stays in place and is still kept for showWeb
        // and stickWebItems.
        if (!x.seatForShowcase())
            ObriRoMod.LOGGER.warn("Showcase: no orb between the two trees at {}", hub.toShortString());
        webGuardian = x;
        ObriRoMod.LOGGER.info("Showcase: Guardian I's large web placed at {}: {}", hub.toShortString(),
                x.webPlan());
    }

    /** A plain oak: a trunk of the given height and a persistent leaf crown. */
    private static void tree(BlockPos foot, int trunk) {
        for (int dy = 0; dy < trunk; dy++)
            level.setBlock(foot.above(dy), Blocks.OAK_LOG.defaultBlockState(), 3);
        BlockState leaves = Blocks.OAK_LEAVES.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true);
        // Three layers of radius 2 run from the top log upward, then one of radius 1 sits at trunk
        // + 2. Only air is replaced, so the top log at trunk - 1 stays.
        for (int dy = trunk - 1; dy <= trunk + 2; dy++) {
            int r = dy >= trunk + 2 ? 1 : 2;
            for (int dx = -r; dx <= r; dx++)
                for (int dz = -r; dz <= r; dz++) {
                    // The wide layers leave their corners out.
                    if (Math.abs(dx) != r || Math.abs(dz) != r || r != 2) {
                        BlockPos at = foot.offset(dx, dy, dz);
                        if (level.getBlockState(at).isAir())
                            level.setBlock(at, leaves, 3);
                    }
                }
        }
    }

    /**
     * This does nothing until placeWeb has stored a guardian. The hold's last flag is the inverse
     * of shown, and the seat result is ignored here.
     */
    public static void showWeb(boolean shown) {
        if (webGuardian == null) return;
        webGuardian.webShownForShowcase(shown);
        webGuardian.holdForShowcase(CoreGuardianEntity.State.HOME, 1, -1F, !shown);
        webGuardian.seatForShowcase();
    }

    /** A guardian spinning a ground sheet over a slope that rises eastward. */
    public static void placeSheetSlope(MinecraftServer server) {
        if (level == null) return;
        BlockPos middle = origin.offset(10, 0, -121);
        for (int dx = -6; dx <= 6; dx++)
            for (int dz = -6; dz <= 6; dz++) {
                // Column height by dx is 0 up to -2, 1 for -1 and 0, 2 for 1 and 2, and 3 from 3
                // on. floorDiv rounds toward minus infinity, so dx = -6 gives -2, which clamps to
                // 0. The top block of each column is grass.
                int h = Math.max(0, Math.min(3, Math.floorDiv(dx + 3, 2)));
                for (int dy = 0; dy < h; dy++)
                    level.setBlock(middle.offset(dx, dy, dz),
                            (dy == h - 1 ? Blocks.GRASS_BLOCK : Blocks.DIRT).defaultBlockState(), 3);
            }
        // At dx 0 the column is one block high, so one above the middle stands on its grass.
        BlockPos home = middle.above(1);
        var x = ModEntities.GUARDIAN.create(level);
        if (x == null) return;
        x.moveTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5, 200F, 0F);
        x.yHeadRotO = 200F; x.yHeadRot = 200F; x.yBodyRotO = 200F; x.yBodyRot = 200F;
        x.obriRo$setCoreId(UUID.randomUUID());
        x.addTag("core_colony_showcase");
        level.addFreshEntity(x);
        x.holdForShowcase(CoreGuardianEntity.State.HOME, 1, -1F, false);
        x.spinForShowcase(home);
        slopeGuardian = x;
        ObriRoMod.LOGGER.info("Showcase: a ground sheet over the slope at {}: {}", home.toShortString(),
                x.webPlan());
    }

    public static void showSlopeWeb(boolean shown) {
        if (slopeGuardian != null)
            slopeGuardian.webShownForShowcase(shown);
    }

    public static void placeWebPig(MinecraftServer server) {
        placeWebPig(1.9, 0.5);
    }

    public static void placeWebPigNorthWest(MinecraftServer server) {
        placeWebPig(-1.4, 0.5);
    }

    /** A pig that cannot walk, placed at the given offset from the web's hub. */
    private static void placeWebPig(double dx, double dz) {
        if (level == null) return;
        BlockPos hub = origin.offset(10, 0, -100);
        Pig pig = EntityType.PIG.create(level);
        if (pig == null) return;
        // The half-block terms cancel, so the pig stands at the hub block's corner plus the
        // offset: 1.9, 0.5 gives x + 1.9, z + 0.5.
        pig.moveTo(hub.getX() + 0.5 + dx - 0.5, hub.getY(), hub.getZ() + 0.5 + dz - 0.5, 150F, 0F);
        pig.yHeadRotO = 150F; pig.yHeadRot = 150F; pig.yBodyRotO = 150F; pig.yBodyRot = 150F;
        // Speed 0 keeps the pig in place while its AI and gravity still run, unlike the frozen
        // pigs elsewhere.
        AttributeInstance speed = pig.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null)
            speed.setBaseValue(0.0);
        pig.setPersistenceRequired();
        pig.addTag("core_colony_showcase");
        level.addFreshEntity(pig);
        // A second call replaces this reference without removing the earlier pig, so takeWebPig
        // discards only the last one placed.
        webPig = pig;
    }

    public static void stickWebItems(MinecraftServer server) {
        if (webGuardian == null) return;
        webGuardian.stickForShowcase(new ItemStack(Items.DIAMOND_SWORD));
        webGuardian.stickForShowcase(new ItemStack(Items.APPLE));
    }

    /** A chest beside the web's hub, sent to every player as claimed. */
    public static void placeClaimedChest(MinecraftServer server) {
        if (level == null) return;
        BlockPos hub = origin.offset(10, 0, -100);
        BlockPos chest = hub.offset(-1, 0, 5);
        // An existing chest is left as it is, with its contents and facing. The payload goes out
        // on every call, but only to players online at that moment.
        if (!level.getBlockState(chest).is(Blocks.CHEST))
            level.setBlock(chest,
                    Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, Direction.SOUTH), 3);
        var payload = new ColonyNetwork.ClaimedChests(hub, List.of(chest));
        for (ServerPlayer player : server.getPlayerList().getPlayers())
            ColonyNetwork.send(player, payload);
    }

    public static void takeWebPig(MinecraftServer server) {
        if (webPig != null)
            webPig.discard();
        // The reference is cleared after the discard, so a second call does nothing.
        webPig = null;
    }
}
