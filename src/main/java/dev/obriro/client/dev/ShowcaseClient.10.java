package dev.obriro.client.dev;

import dev.obriro.ObriRoMod;
import dev.obriro.block.ColonyVeins;
import dev.obriro.block.CoreBlock;
import dev.obriro.colony.ColonyWithering;
import dev.obriro.debug.Showcase;
import dev.obriro.entity.CoreBoltEntity;
import dev.obriro.entity.CoreBruteEntity;
import dev.obriro.entity.CoreHeartEntity;
import dev.obriro.entity.CoreTurretEntity;
import dev.obriro.entity.InfectedCarcassEntity;
import dev.obriro.entity.MeteorEntity;
import dev.obriro.entity.OfferingTendrilEntity;
import dev.obriro.registry.ModBlocks;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Client side of the showcase: walks a queue of steps that place the camera, wait for the staged
 * world to reach each pose, grab screenshots and finally quit the game.
 */
@EventBusSubscriber(modid = "core_colony", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ShowcaseClient {

    private enum Phase { TITLE, LOADING, RUNNING, FINISHING, DONE }

    /**
     * One queued action. Returning true moves on to the next step; false tries it again later.
     */
    @FunctionalInterface
    private interface Step {
        boolean tick(int ticks);
    }

    private static Phase phase = Phase.TITLE;
    private static int finishTicks;
    private static int shots;
    private static String worldName;
    private static Showcase.Stage stage;
    private static final List<Step> steps = new ArrayList<>();
    private static final AtomicInteger writing = new AtomicInteger();
    private static boolean pauseOnLostFocus = true;
    private static Vec3 eye;
    private static float yaw;
    private static float pitch;
    private static boolean trackMeteor;
    private static Vec3 chaseOffset;

    private static int cocoonsNear(Vec3 at, double reach) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return 0;
        return mc.level.getEntitiesOfClass(InfectedCarcassEntity.class,
                new AABB(at, at).inflate(reach, 3.0, reach)).size();
    }

    private static boolean carcassShown() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return false;
        BlockPos pos = BlockPos.containing(carcass(stage));
        return cocoonsNear(carcass(stage), 0.8) >= 1
                && mc.level.getBlockState(pos.below()).is(ColonyVeins.TAG)
                && mc.level.getBlockState(pos.below().east(11)).is(ColonyVeins.TAG);
    }

    private static boolean subCoreShown() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return false;
        // Only the egg 6 blocks east of the egg spot is checked.
        BlockPos egg = BlockPos.containing(subCoreEggs(stage)).east(6);
        BlockPos root = BlockPos.containing(subCore(stage)).below();
        return mc.level.getBlockState(egg).is(ModBlocks.SUB_CORE_EGG)
                && mc.level.getBlockState(root).is(ColonyVeins.TAG);
    }

    /** Where the grown core stands on the stage. */
    private static Vec3 grown(Showcase.Stage s) {
        return s.at(140.5, 0.0, 10.5);
    }

    /** The grown core is shown once a glow pod sits twelve blocks above its base. */
    private static boolean grownShown() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return false;
        BlockPos tip = BlockPos.containing(grown(stage)).above(12);
        return mc.level.getBlockState(tip).is(ModBlocks.GLOW_POD);
    }

    private static boolean looksShown() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return false;
        AABB box = new AABB(BlockPos.containing(looks(stage))).inflate(12.0);
        // Needs at least one tendril and two bolts within 12 blocks.
        return !mc.level.getEntitiesOfClass(OfferingTendrilEntity.class, box).isEmpty()
                && mc.level.getEntitiesOfClass(CoreBoltEntity.class, box).size() >= 2;
    }

    /** Where the stage-5 core with its heart stands. */
    private static Vec3 heart(Showcase.Stage s) {
        return s.at(84.5, 0.0, -7.5);
    }

    private static boolean heartShown() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return false;
        Vec3 at = heart(stage);
        BlockState state = mc.level.getBlockState(BlockPos.containing(at));
        return state.is(ModBlocks.CORE) && state.getValue(CoreBlock.STAGE) == 5
                && !mc.level.getEntitiesOfClass(CoreHeartEntity.class, new AABB(at, at).inflate(2.0)).isEmpty();
    }

    /** Each of the five eggs is a core at its own stage, 1 to 5. */
    private static boolean eggsShown() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return false;
        for (int n = 1; n <= 5; n++) {
            BlockState state = mc.level.getBlockState(BlockPos.containing(egg(stage, n)));
            // Egg n must be a core at exactly stage n. A single mismatch fails the whole check.
            if (!state.is(ModBlocks.CORE) || state.getValue(CoreBlock.STAGE) != n) return false;
        }
        return true;
    }

    /** Every living actor of the withering scene is loaded and every withered one is withering. */
    private static boolean witheringShown() {
        Showcase.WitherStage scene = Showcase.witherStage();
        if (scene == null) return false;
        // Living actors only need to be loaded. Every withered actor must already be withering.
        for (int id : scene.living()) if (!known(id)) return false;
        for (int id : scene.withered()) if (!ColonyWithering.withering(entity(id))) return false;
        return true;
    }

    /** No living entity is left in the withering scene. */
    private static boolean witheringGone() {
        Minecraft mc = Minecraft.getInstance();
        // With no level nothing can be left, so this counts as gone.
        if (mc.level == null) return true;
        // The box runs 2 blocks past the first and last wither positions in x, from z 12.5 to 20.5
        // and y -1 to 3.
        Vec3 from = stage.at(Showcase.witherX(1, 0) - 2.0, -1.0, 12.5);
        Vec3 to = stage.at(Showcase.witherX(1, 4) + 2.0, 3.0, 20.5);
        return mc.level.getEntitiesOfClass(LivingEntity.class, new AABB(from, to)).isEmpty();
    }

    /** The first living meteor in the client level, or null. */
    private static MeteorEntity meteor() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return null;
        // The first alive meteor in rendering order wins; any others are ignored.
        for (Entity entity : mc.level.entitiesForRendering()) {
            if (entity instanceof MeteorEntity meteor && meteor.isAlive()) return meteor;
        }
        return null;
    }

    /** Height of the meteor above {@code landing}, or Double.MAX_VALUE while there is none. */
    private static double meteorHeight(Vec3 landing) {
        MeteorEntity meteor = meteor();
        // With no meteor the height is huge, so a check like "lower than h" stays false until a
        // meteor exists.
        return meteor == null ? Double.MAX_VALUE : meteor.getY() - landing.y;
    }

    /** Horizontal unit direction from the meteor to {@code landing}; south when there is no meteor
     *  or it is straight above. */
    private static Vec3 awayFromMeteor(Vec3 landing) {
        MeteorEntity meteor = meteor();
        if (meteor == null) return new Vec3(0.0, 0.0, 1.0);
        Vec3 away = new Vec3(landing.x - meteor.getX(), 0.0, landing.z - meteor.getZ());
        // Normalizing a near-zero vector would give a meaningless direction. Anything closer than
        // 0.01 blocks horizontally falls back to south.
        return away.lengthSqr() < 1.0e-4 ? new Vec3(0.0, 0.0, 1.0) : away.normalize();
    }

    /** Turn the camera to the meteor's center while a camera position or chase offset is set. */
    private static void aimAtMeteor() {
        MeteorEntity meteor = meteor();
        // Without a camera position or chase offset the camera is left alone.
        if (meteor == null || (eye == null && chaseOffset == null)) return;
        Vec3 rock = meteor.getBoundingBox().getCenter();
        // A chase keeps the camera at a fixed offset from the falling meteor.
        if (chaseOffset != null) eye = rock.add(chaseOffset);
        look(eye, rock);
    }

    /** Queue moving the camera to {@code from}, looking at {@code lookAt}. */
    private static void camera(Vec3 from, Vec3 lookAt) {
        steps.add(ticks -> {
            eye = from;
            look(from, lookAt);
            return true;
        });
    }

    private static int entitiesNear(Vec3 at, double reach, Class<? extends Entity> type) {
        Minecraft mc = Minecraft.getInstance();
        return mc.level == null ? 0
                : mc.level.getEntitiesOfClass(type, new AABB(at, at).inflate(reach)).size();
    }

    /** Queue framing a Brute walking the lane, waiting up to 60 ticks for one to show up. */
    private static void cameraOnWalkingBrute(Showcase.Stage s) {
        steps.add(ticks -> {
            Minecraft mc = Minecraft.getInstance();
            Vec3 lane = s.at(-18.5, 0.0, 0.5);
            List<CoreBruteEntity> brutes = mc.level == null ? List.of()
                    : mc.level.getEntitiesOfClass(CoreBruteEntity.class,
                    new AABB(lane, lane).inflate(2.5, 3.0, 7.0));
            if (brutes.isEmpty()) {
                // Below 60 ticks the step is retried. After that the shot goes ahead with the
                // camera where it was.
                if (ticks < 60) return false;
                ObriRoMod.LOGGER.warn("Showcase: no walking Brute in sight; the next shot is taken anyway");
                return true;
            }
            Vec3 at = brutes.get(0).position();
            // The eye sits 3.4 blocks east of the Brute and 1.3 up, aimed one block above its
            // feet.
            eye = at.add(3.4, 1.3, 0.0);
            look(eye, at.add(0.0, 1.0, 0.0));
            return true;
        });
    }

    /** Aim the camera: the direction becomes yaw and pitch in degrees. */
    private static void look(Vec3 from, Vec3 lookAt) {
        double dx = lookAt.x - from.x;
        double dy = lookAt.y - from.y;
        double dz = lookAt.z - from.z;
        // Minecraft's yaw is 0 when facing south (+z) and grows clockwise, so the maths angle from
        // +x is shifted by 90 degrees. Example: a target straight south gives dx 0, dz 1, so atan2
        // is 90 and yaw is 0. The constant converts radians to degrees.
        yaw = (float) (Mth.atan2(dz, dx) * 57.2957763671875) - 90.0F;
        // Pitch is negated because Minecraft pitch is negative when looking up. A target 1 up and
        // 1 across gives -45.
        pitch = (float) -(Mth.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * 57.2957763671875);
    }

    private static void waitTicks(int count) {
        steps.add(ticks -> ticks >= count);
    }

    /** Hold until the condition holds; after {@code timeout} ticks warn and go on. */
    private static void waitFor(String what, BooleanSupplier condition, int timeout) {
        steps.add(ticks -> {
            if (condition.getAsBoolean()) return true;
            if (ticks < timeout) return false;
            ObriRoMod.LOGGER.warn("Showcase: gave up waiting for {} after {} s; the next shot is taken anyway",
                    what, timeout / 20);
            return true;
        });
    }

    /** Queue running {@code action} on the integrated server's thread. */
    private static void server(Consumer<MinecraftServer> action) {
        steps.add(ticks -> {
            IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
            // The action is only handed to the server thread. The step finishes at once without
            // waiting for it, and the action is dropped when there is no integrated server.
            if (server != null) server.execute(() -> action.accept(server));
            return true;
        });
    }

    /** Wait ten ticks, then grab a screenshot. */
    private static void shot(String name, String description) {
        waitTicks(10);
        shotNow(name, description);
    }

    /** Grab a screenshot right away; the pending write is counted so {@link #finish} can wait for it. */
    private static void shotNow(String name, String description) {
        steps.add(ticks -> {
            Minecraft mc = Minecraft.getInstance();
            // shots is incremented first, so numbering starts at 01. World "w", third shot "eggs"
            // gives "w_03_eggs.png".
            String file = String.format("%s_%02d_%s.png", worldName, ++shots, name);
            // The count goes up before the grab and down in the callback whether or not the save
            // worked. finish() therefore waits for failed writes too.
            writing.incrementAndGet();
            Screenshot.grab(mc.gameDirectory, file, mc.getMainRenderTarget(), message -> {
                if (message.getContents() instanceof TranslatableContents text
                        && "screenshot.success".equals(text.getKey())) {
                    ObriRoMod.LOGGER.info("Showcase shot: {} = {}", file, description);
                } else {
                    ObriRoMod.LOGGER.warn("Showcase shot {} was not saved: {}", file, message.getString());
                }
                writing.decrementAndGet();
            });
            return true;
        });
    }

    /** Ready once all sections are drawn and the stage's actors are known for 20 ticks running,
     *  after at least 60 ticks; gives up after 600 ticks. */
    private static Step settle() {
        int[] steady = {0};
        return ticks -> {
            Minecraft mc = Minecraft.getInstance();
            boolean ready = mc.levelRenderer.hasRenderedAllSections()
                    && known(stage.worker()) && known(stage.brute()) && known(stage.barge())
                    && known(stage.turret()) && known(stage.walkingWorker())
                    && known(stage.walkingBrute());
            // Any tick that is not ready resets the run, so the 20 ticks must come in a row. The
            // one-element array lets the lambda keep its count, and each settle() call gets a
            // fresh counter.
            steady[0] = ready ? steady[0] + 1 : 0;
            // Even when ready at once, at least 60 ticks pass. 600 ticks is the 30 s named in the
            // warning.
            if (ticks >= 60 && steady[0] >= 20) return true;
            if (ticks < 600) return false;
            ObriRoMod.LOGGER.warn("Showcase: the world was still not fully drawn after 30 s; shooting anyway");
            return true;
        };
    }

    /** The client level's entity with this id, or null. */
    private static Entity entity(int id) {
        Minecraft mc = Minecraft.getInstance();
        return mc.level == null ? null : mc.level.getEntity(id);
    }

    /** Whether the client level has the entity with this id yet. */
    private static boolean known(int id) {
        return entity(id) != null;
    }

    /** The stage's turret, or null while it is not loaded. */
    private static CoreTurretEntity turret() {
        return entity(stage.turret()) instanceof CoreTurretEntity turret ? turret : null;
    }

    /** The turret's extension, or 0 without a turret. */
    private static float turretRise() {
        CoreTurretEntity turret = turret();
        return turret == null ? 0.0F : turret.extension();
    }

    /** An entity crossing the scene: moved since its last tick. */
    private static boolean walking(int id) {
        Entity walker = entity(id);
        if (walker == null) return false;
        double dx = walker.getX() - walker.xo;
        double dz = walker.getZ() - walker.zo;
        // 0.0025 is 0.05 squared, so a walker must move more than 0.05 blocks horizontally per
        // tick. Vertical motion is ignored.
        return dx * dx + dz * dz > 0.0025;
    }

    /** The walker is moving and within a block of the stage's middle lane along z. */
    private static boolean passing(int id) {
        Entity walker = entity(id);
        return walker != null && walking(id)
                && Math.abs(walker.getZ() - (stage.origin().getZ() + 0.5)) < 1.0;
    }

    private static void finish(Minecraft mc) {
        // Screenshots are written in the background; wait up to 200 ticks for them before quitting.
        if (writing.get() > 0 && ++finishTicks < 200) return;
        if (writing.get() > 0) {
            ObriRoMod.LOGGER.warn("Showcase: {} screenshots were still being written", writing.get());
        }
        ObriRoMod.LOGGER.info("Showcase: done, {} screenshots in {}; quitting the game", shots,
                new File(mc.gameDirectory, "screenshots").getAbsolutePath());
        quit(mc);
    }

    private static void quit(Minecraft mc) {
        phase = Phase.DONE;
        eye = null;
        trackMeteor = false;
        mc.getEntityRenderDispatcher().setRenderHitBoxes(false);
        // The pause-on-lost-focus setting is restored from the saved value, and the GUI and
        // hitboxes are put back before stopping.
        mc.options.pauseOnLostFocus = pauseOnLostFocus;
        mc.options.hideGui = false;
        mc.stop();
    }
}
