package dev.obriro.client.dev;
import dev.obriro.debug.Showcase;
import dev.obriro.entity.CoreTurretEntity;
import dev.obriro.entity.CoreWormEntity;
import dev.obriro.registry.ModBlocks;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Drives the debug showcase from the client.
 */
@EventBusSubscriber(modid = "core_colony", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ShowcaseClient {

    /**
     * One step of the plan; it returns true once it is done.
     */
    @FunctionalInterface
    private interface Step {
        /**
         * Every step in this file ignores the argument and returns true on its first call, so each
         * one finishes the moment it runs.
         */
        boolean tick(int ticks);
    }

    /**
     * These fields are static, so a client runs only one showcase at a time.
     */
    private static int runTicks;
    private static int stepTicks;
    private static int stepIndex;
    /**
     * planShots reads this at its start. Every position below is relative to it through at.
     */
    private static Showcase.Stage stage;
    /**
     * This list is the plan, held in the order the steps are added. Each camera, shot, wait and
     * server call below appends to it.
     */
    private static final List<Step> steps = new ArrayList<>();
    /** Where the camera stands. */
    private static Vec3 eye;
    /** runTicks when the showcase placed the zombie target, or -1 before that. */
    private static int targetPlacedAt = -1;
    /** Whether the camera follows the falling meteor. */
    private static boolean trackMeteor;
    /** The offset from the meteor the following camera keeps, or null. */
    private static Vec3 chaseOffset;

    /**
     * Rebuilds the plan from scratch for the current stage. The stage must be set first: s.at is
     * called before any branch, so a null stage throws a NullPointerException.
     */
    private static void planShots() {
        // The old steps are dropped and the index and tick count reset together, so a second call
        // starts at the first step of the new plan and not part way through the old one.
        steps.clear();
        stepIndex = 0;
        stepTicks = 0;
        Showcase.Stage s = stage;
        Vec3 worker = s.at(-5, 0, 0.5);
        Vec3 brute = s.at(-0.5, 0, 0.5);
        Vec3 barge = s.at(4, 0, 0.5);
        Vec3 turret = s.at(8.5, 1, 0.5);
        // Both eyes stand 8 blocks from the row's z of 0.5, at -7.5 and 8.5, at the same height.
        // Front and back shots therefore frame the row alike.
        Vec3 frontEye = s.at(1.5, 2.4, -7.5);
        Vec3 backEye = s.at(1.5, 2.4, 8.5);
        Vec3 rowCentre = s.at(1.5, 1.0, 0.5);
        // This is the stage x of the walkers' lanes. The walking cameras stand 7 blocks east of
        // it, or on it 10 blocks north.
        double lanes = -17;
        // The turret eye is 1.7 west, 1.1 up and 2.3 north of the turret. The stowed, rising,
        // stowed-again and night turret shots all reuse it.
        Vec3 turretEye = turret.add(-1.7, 1.1, -2.3);
        Vec3 turretLook = turret.add(0.0, 0.25, 0.0);
        // A single scene can be run on its own through the core_colony.showcase.only property.
        if ("claws".equals(System.getProperty("core_colony.showcase.only"))) {
            // 6000 is noon on Minecraft's day clock. The 18000 used further down is midnight.
            server(server -> Showcase.setDayTime(server, 6000));
            camera(frontEye, rowCentre);
            steps.add(settle());
            camera(worker.add(0.9, 0.95, -1.7), worker.add(0.0, 0.45, 0.0));
            shot("claws_worker_front_day", "The Gardener's hands from the front right: three "
                    + "thorn claws out of each, no tool");
            camera(worker.add(-1.9, 0.7, -0.4), worker.add(0.0, 0.45, 0.0));
            shot("claws_worker_side_day", "The Gardener's right hand from the side: the claws bowing down and forward");
            camera(brute.add(-1.1, 1.5, -2.1), brute.add(0.0, 0.95, 0.0));
            shot("claws_brute_front_day", "The Brute Guard's hands from the front left: three "
                    + "thorn claws out of each, no sword");
            camera(brute.add(2.0, 1.2, -0.5), brute.add(0.0, 0.95, 0.0));
            shot("claws_brute_side_day", "The Brute Guard's left hand from the side");
            return;
        }
        if ("grove".equals(System.getProperty("core_colony.showcase.only"))) {
            planGroveShots(s);
            return;
        }
        if ("glow".equals(System.getProperty("core_colony.showcase.only"))) {
            planGlowShots(s);
            return;
        }
        if ("bulb".equals(System.getProperty("core_colony.showcase.only"))) {
            planBulbShots(s);
            return;
        }
        if ("stages".equals(System.getProperty("core_colony.showcase.only"))) {
            planStageShots(s);
            return;
        }
        if ("note".equals(System.getProperty("core_colony.showcase.only"))) {
            server(server -> Showcase.setDayTime(server, 6000));
            camera(frontEye, rowCentre);
            // This scene waits a flat 60 ticks (3 s) instead of adding a settle step.
            waitTicks(60);
            planNoteShots();
            return;
        }
        if ("vines".equals(System.getProperty("core_colony.showcase.only"))) {
            planVineShots(s);
            return;
        }
        if ("vinehang".equals(System.getProperty("core_colony.showcase.only"))) {
            planVineHangShots(s, true);
            return;
        }
        if ("vinestruggle".equals(System.getProperty("core_colony.showcase.only"))) {
            planVineStruggleShots(s);
            return;
        }
        // No camera is set here. The daytime change is followed by 40 ticks (2 s) before
        // capturedShots.
        if ("drag".equals(System.getProperty("core_colony.showcase.only"))) {
            server(server -> Showcase.setDayTime(server, 6000));
            waitTicks(40);
            capturedShots(s);
            return;
        }
        if ("trees".equals(System.getProperty("core_colony.showcase.only"))) {
            planTreeShots(s);
            return;
        }
        if ("capsule".equals(System.getProperty("core_colony.showcase.only"))) {
            planCapsuleShots(s);
            return;
        }
        if ("veins".equals(System.getProperty("core_colony.showcase.only"))) {
            planVeinShots(s);
            return;
        }
        if ("root".equals(System.getProperty("core_colony.showcase.only"))) {
            planRootShots(s);
            return;
        }
        if ("rain".equals(System.getProperty("core_colony.showcase.only"))) {
            planRainShots(s);
            return;
        }
        if ("stalk".equals(System.getProperty("core_colony.showcase.only"))) {
            planStalkShots(s);
            return;
        }
        if ("flower".equals(System.getProperty("core_colony.showcase.only"))) {
            planFlowerShots(s);
            return;
        }
        if ("wave".equals(System.getProperty("core_colony.showcase.only"))) {
            planWaveShots(s);
            return;
        }
        if ("readout".equals(System.getProperty("core_colony.showcase.only"))) {
            planReadoutShots(s);
            return;
        }
        if ("madness".equals(System.getProperty("core_colony.showcase.only"))) {
            planMadnessShots(s);
            return;
        }
        if ("jade".equals(System.getProperty("core_colony.showcase.only"))) {
            planJadeShots(s);
            return;
        }
        if ("namedtree".equals(System.getProperty("core_colony.showcase.only"))) {
            planNamedTreeShots(s);
            return;
        }
        if ("web".equals(System.getProperty("core_colony.showcase.only"))) {
            planWebShots(s);
            return;
        }
        if ("webitems".equals(System.getProperty("core_colony.showcase.only"))) {
            planWebItemShots(s);
            return;
        }
        if ("pit".equals(System.getProperty("core_colony.showcase.only"))) {
            planPitShots(s);
            return;
        }
        if ("collision".equals(System.getProperty("core_colony.showcase.only"))) {
            planCollisionShots(s);
            return;
        }
        if ("guardianspecies".equals(System.getProperty("core_colony.showcase.only"))) {
            planSpeciesShots(s);
            return;
        }
        if ("guardiangrowth".equals(System.getProperty("core_colony.showcase.only"))) {
            planGuardianGrowthShots(s);
            return;
        }
        if ("advancements".equals(System.getProperty("core_colony.showcase.only"))) {
            planAdvancementShots(s);
            return;
        }
        if ("nomad".equals(System.getProperty("core_colony.showcase.only"))) {
            planNomadShots(s);
            return;
        }
        if ("guardians".equals(System.getProperty("core_colony.showcase.only"))) {
            planGuardianShots(s);
            return;
        }
        if ("gasmask".equals(System.getProperty("core_colony.showcase.only"))) {
            planGasMaskShots(s);
            return;
        }
        if ("upright".equals(System.getProperty("core_colony.showcase.only"))) {
            planUprightShots(s);
            return;
        }
        // This name plans four scenes one after another, in this order, instead of one.
        if ("189".equals(System.getProperty("core_colony.showcase.only"))) {
            planVineShots(s);
            planGuardianShots(s);
            planGasMaskShots(s);
            planTreeShots(s);
            return;
        }
        // The full run. Everything from here to the end is planned only when no single scene was
        // named.
        camera(frontEye, rowCentre);
        steps.add(settle());
        shot("front_day",
                "Front in daylight: Worker (empty hands: its claws since R1, no torch since R4), "
                        + "Brute and Barge (bow) facing the camera, and the Turret stowed on top of the Core");
        camera(s.at(-6.5, 3.4, -6.5), s.at(1.5, 0.9, 0.5));
        shot("front_three_quarter_day", "Front three-quarter view from the north-west (the units' left), daylight");
        // The posed units are turned to show each side.
        camera(frontEye, rowCentre);
        // Each turn is followed by 40 ticks (2 s) before its shot, so the new facing has reached
        // the client.
        server(server -> Showcase.turnPosed(server, 90.0F));
        waitTicks(40);
        shot("side_right_day", "Right sides: the posed units turned to face west (camera's right), daylight");
        server(server -> Showcase.turnPosed(server, -90.0F));
        waitTicks(40);
        shot("side_left_day", "Left sides: the posed units turned to face east (camera's left), daylight");
        server(server -> Showcase.turnPosed(server, 180.0F));
        waitTicks(40);
        // The camera moves to the back only after the 180 turn.
        camera(backEye, rowCentre);
        shot("back_day",
                "Back in daylight: the Worker's tool box, the Brute's backpack (burl) and branch stubs, "
                        + "the Barge's seed sac (the Turret seen from the south)");
        camera(s.at(-6.0, 3.2, 7.5), s.at(1.5, 0.9, 0.5));
        shot("back_three_quarter_day", "Back three-quarter view from the south-west (the units' left), daylight");
        camera(worker.add(0.6, 1.3, -2.3), worker.add(0.0, 0.6, 0.0));
        shot("worker_front_close",
                "Worker close-up, front right: strider body, robotic arms, both hands empty (its claws)");
        camera(worker.add(-1.3, 1.45, 2.1), worker.add(0.0, 0.65, 0.0));
        shot("worker_back_close", "Worker close-up, back left: the 3D tool box on its back");
        // Hit boxes on for the next shot only.
        steps.add(tickIndex -> {
            Minecraft.getInstance().getEntityRenderDispatcher().setRenderHitBoxes(true);
            return true;
        });
        camera(worker.add(1.6, 1.25, -2.4), worker.add(0.0, 0.62, 0.0));
        shot("worker_hitbox_close", "Worker close-up with hit boxes shown: its 0.75 x 1.225 box round the body "
                + "(arms outside it), eyes at 0.92");
        steps.add(tickIndex -> {
            Minecraft.getInstance().getEntityRenderDispatcher().setRenderHitBoxes(false);
            return true;
        });
        camera(brute.add(-1.5, 2.1, -2.7), brute.add(0.0, 1.15, 0.0));
        shot("brute_front_close", "Brute close-up, front left");
        camera(brute.add(1.5, 2.2, 2.7), brute.add(0.0, 1.25, 0.0));
        shot("brute_back_close", "Brute close-up, back right: the backpack and its power cell");
        camera(barge.add(-1.5, 2.1, -2.7), barge.add(0.0, 1.15, 0.0));
        shot("barge_front_close", "Barge close-up, front left, bow in hand");
        camera(barge.add(-1.4, 2.2, 2.6), barge.add(0.0, 1.3, 0.0));
        shot("barge_back_close", "Barge close-up, back left: since 1.8.8 the seed sac on its hunched back, wrapped in roots");
        camera(worker.add(-1.7, 1.55, -1.9), worker.add(0.0, 0.75, 0.0));
        shot("plant_worker_three_quarter_close", "Worker three-quarter close, front left (E19 plan B7): the "
                + "hand-placed thorn crown on its top edges (one broken, a gap), the side thorns, dead "
                + "strands hanging off its bottom edges, the vines wound round its arms, a leaf limp at "
                + "each shoulder, root toes");
        camera(worker.add(2.4, 1.05, -0.2), worker.add(0.0, 0.7, 0.0));
        shot("plant_worker_side_close", "Worker from its right side: the bracket fungus (two shelves), "
                + "the strands, the crown from the side, the tool box behind");
        camera(brute.add(-0.9, 2.75, -1.5), brute.add(0.0, 2.1, 0.0));
        shot("plant_brute_crown_close", "Brute's head close from the front left and above: the IRREGULAR "
                + "thorn crown (8 thorns placed by hand: uneven spacing, lengths, leans and thicknesses, "
                + "a gap, one broken short with its point lying on the head)");
        camera(brute.add(2.6, 1.5, 0.3), brute.add(0.0, 1.2, 0.0));
        shot("plant_brute_side_close", "Brute from its right side: the broken branch stubs out of its back "
                + "with thorns, a bruised leaf and a moss strand, the strangling vines round its waist and "
                + "chest, the shelf fungus on its right shoulder, its arms hanging with vines and strands, "
                + "root toes");
        camera(barge.add(2.7, 1.5, 0.4), barge.add(0.0, 1.15, 0.1));
        shot("plant_barge_side_close", "Barge from its right side: hunched under the bloated veined seed "
                + "sac, wrapped in strangling roots that grip its shoulders, root strands under it, root "
                + "fingers, arm vines, toes");
        camera(barge.add(-1.8, 2.0, -2.0), barge.add(0.0, 1.2, 0.0));
        shot("plant_barge_three_quarter_close", "Barge three-quarter close, front left: the head thorns "
                + "(one broken), the sac over its shoulders, the bow in hand");
        camera(turretEye, turretLook);
        shot("turret_stowed_close", "Turret close-up, stowed: since 1.8.8 (E19 plan B9) a rotting "
                + "spore-blossom bud shut on its leaf rosette on top of the Core");
        // A zombie target brings the turret up.
        server(Showcase::spawnTarget);
        // This is recorded by a step, so the time is when this step runs, right after the spawn
        // step. It is not when the zombie reaches the client.
        steps.add(tickIndex -> {
            targetPlacedAt = runTicks;
            return true;
        });
        // Only a rise between 0.4 and 0.9 counts, so the shot shows the turret part way up rather
        // than down or fully up.
        waitFor("the turret to start rising", () -> {
            float rise = turretRise();
            return rise >= 0.4F && rise <= 0.9F;
        }, 200);
        shotNow("turret_rising_close",
                "Turret close-up, rising (a zombie came within reach): the flower opening, its petals parting");
        // The wait for a full rise is followed by 20 more ticks before the aiming shot.
        waitFor("the turret to be fully up", () -> turretRise() >= 1.0F, 100);
        waitTicks(20);
        shot("turret_aiming_close", "Turret close-up, fully up: the flower open, the petals drooping "
                + "over the Core's edges, the short pistil risen and leaning toward the zombie");
        camera(s.at(8.0, 4.0, -11.0), s.at(9.0, 0.8, -1.5));
        shot("turret_and_barge_aiming_wide",
                "Wide: the risen Turret aiming at the zombie 8 blocks away, the Barge drawing its bow on it, the Brute's arms raised");
        Vec3 bargeAimEye = barge.add(2.6, 1.9, -2.2);
        camera(bargeAimEye, barge.add(0.0, 1.4, 0.0));
        shot("barge_aiming_close", "Barge close-up, aiming its drawn bow at the zombie");
        // 120 ticks is 6 s at 20 ticks a second. The >= 0 test keeps the -1 start value from ever
        // passing.
        waitFor("6 s after the zombie appeared",
                () -> targetPlacedAt >= 0 && runTicks - targetPlacedAt >= 120, 200);
        server(Showcase::removeTarget);
        camera(turretEye, turretLook);
        // A missing turret entity keeps the wait going. The STOWED state and an extension down to
        // 0 are both needed, so a turret that is still folding does not count.
        waitFor("the turret to stow again", () -> {
            CoreTurretEntity entity = turret();
            return entity != null
                    && entity.turretState() == CoreTurretEntity.TurretState.STOWED
                    && entity.extension() <= 0.0F;
        }, 400);
        waitTicks(10);
        shot("turret_stowed_again_close", "Turret close-up, stowed again after the zombie was gone "
                + "for 5 s: the bud shut");
        // Walking: each shot waits until the walkers it shows are on the move.
        camera(s.at(lanes + 7, 2.2, 0.5), s.at(lanes, 0.9, 0.5));
        // Each walking shot waits 10 ticks after its camera move. It then waits until both walkers
        // count as walking, so a pause in their walk is never shot.
        waitTicks(10);
        waitFor("both walkers to be walking",
                () -> walking(s.walkingWorker()) && walking(s.walkingBrute()), 200);
        shotNow("walking_side", "Walking (AI on), side view: the second Worker (near) and Brute (far)");
        camera(s.at(lanes, 2.4, -10), s.at(lanes, 0.8, 0.5));
        waitTicks(10);
        waitFor("both walkers to be walking",
                () -> walking(s.walkingWorker()) && walking(s.walkingBrute()), 200);
        shotNow("walking_ends", "Walking (AI on), seen along their lanes from the north end");
        camera(s.at(-12.7, 1.4, 0.5), s.at(-15.5, 0.6, 0.5));
        waitTicks(10);
        // The limit here is 300 rather than 200, as this waits for one walker to reach one spot.
        waitFor("the walking Worker to pass the camera", () -> passing(s.walkingWorker()), 300);
        shotNow("worker_walking_close", "Worker walking, close-up from the side: the strider stride and arm swing");
        camera(s.at(-21.8, 2.1, 0.5), s.at(-18.5, 1.1, 0.5));
        waitTicks(10);
        waitFor("the walking Brute to pass the camera", () -> passing(s.walkingBrute()), 300);
        shotNow("brute_walking_close", "Brute walking, close-up from the side: its stride with the backpack on");
        // The growths: two rows of growths at their stages, one more set to burst.
        double gx = 24.5;
        double gz = 10.5;
        double step = 2.5;
        double gap = 3.0;
        // extraX = 24.5 + 4 * 2.5 = 34.5 and burstX = 24.5 + 6 * 2.5 = 39.5.
        double extraX = gx + 4 * step;
        double burstX = gx + 6 * step;
        // The growths' centre is at x (24.5 + 39.5) / 2 = 32.0 and z 10.5 + 1.5 = 12.0, midway
        // between the rows. The eye stands at z 10.5 - 6.8 = 3.7, north of the front row.
        Vec3 growthsCentre = s.at((gx + burstX) / 2.0, 0.2, gz + gap / 2.0);
        Vec3 growthsEye = s.at((gx + burstX) / 2.0, 3.6, gz - 6.8);
        // Flooring and adding 0.5 aims at the middle of the block holding extraX, so 34.5 stays
        // 34.5. It sits in the back row at z 13.5.
        Vec3 crown = s.at(Math.floor(extraX) + 0.5, 1.0, gz + gap);
        server(Showcase::plantGrowths);
        // growthStage() is null until the server step has run. Every held growth and the bursting
        // one must be known on the client before the camera moves.
        waitFor("the growths to reach the client", () -> Showcase.growthStage() != null
                && Showcase.growthStage().held().stream().allMatch(ShowcaseClient::known)
                && known(Showcase.growthStage().bursting()), 100);
        camera(growthsEye, growthsCentre);
        waitTicks(20);
        shot("growths_wide_day", "The growths in daylight, seen from the north: front row (right to "
                + "left) a Worker's just appeared, half grown, about to burst, then a Barge's half "
                + "grown; back row the same three stages of a Brute's, then a turret's about to burst "
                + "on a block of obsidian (as on the dome's crown); far left, between the rows, the "
                + "Brute's that bursts next");
        camera(s.at(gx + step, 1.6, gz - 3.2), s.at(gx + step, 0.35, gz));
        shot("growths_worker_stages_close", "Worker's growth close-up at three stages, right to left "
                + "(1.8.8, E19: the viney growth): 1 s (the knot just risen out of the ground, a tight "
                + "bud), 30 s (the knot thicker, the bud fat and bruise-dark), 58 s (the diseased bloom "
                + "opening, the unit's two dim sparks between the vines)");
        camera(s.at(gx + step - 0.6, 2.0, gz + gap + 3.9), s.at(gx + step - 0.6, 0.85, gz + gap));
        shot("growths_brute_stages_close", "Brute's growth close-up from the south at three stages, "
                + "left to right: 1 s, 30 s, 58 s; since Oct 9 the tall growth, about two blocks at "
                + "full size, sized to the Brute inside (the Worker's row behind)");
        // fullX = 24.5 + 2 * 2.5 = 29.5, the third growth of each row.
        double fullX = gx + 2 * step;
        camera(s.at(fullX + 4.4, 1.7, gz + gap / 2.0), s.at(fullX, 0.85, gz + gap / 2.0));
        shot("growths_two_sizes_close", "The two growths side by side at full size (58 s), from "
                + "the east: right a Worker's, the small one (a little smaller since Oct 9), left a "
                + "Brute's, the tall one (about two blocks); their 30 s stages behind them");
        camera(s.at(extraX - 1.6, 2.2, gz - 2.4), s.at(extraX, 0.6, gz + gap / 2.0));
        shot("growths_barge_turret_close", "A Barge's growth 30 s in (front) and a turret's 58 s "
                + "in on a block of obsidian (back), as on the dome's one-block crown");
        camera(crown.add(1.3, 0.45, -2.0), crown.add(0.0, 0.10, 0.0));
        shot("growth_turret_crown_close", "The turret's growth at full size on its block of obsidian "
                + "(the dome's crown is one block, the next ring a block lower): its roots bend down "
                + "over the block's edges instead of sticking out into the air (1.8.8: the viney knot, "
                + "its bloom open)");
        Vec3 burst = s.at(burstX, 0, gz + gap / 2.0);
        camera(burst.add(-2.0, 2.2, -3.4), burst.add(0.0, 1.0, 0.0));
        shot("growth_about_to_burst_close", "Brute's growth about to burst (58.5 s): the tall viney "
                + "growth at full size (1.8.8), its dark diseased bloom open on top - rotting purple "
                + "petals round a wet black heart - the unit's shape dark between the vines");
        server(Showcase::burstGrowth);
        // The burst is seen when the bursting growth is no longer known on the client. The 2 ticks
        // after that let the burst start showing.
        waitFor("the growth to burst", () -> Showcase.growthStage() != null
                && !known(Showcase.growthStage().bursting()), 200);
        waitTicks(2);
        shotNow("growth_bursting_close", "The burst: dark shell "
                + "fragments and the purple-red spray (Oct 9) over a smaller magenta puff, the Brute "
                + "standing where the tall growth stood");
        // 40 ticks is the 2 s the shot text gives.
        waitTicks(40);
        shotNow("growth_born_brute_close", "Two seconds after the burst: the Brute where its growth stood, nothing left behind");
        // The eggs: the Core's egg at its five stages.
        Vec3 eggsCentre = egg(s, 1).add(egg(s, 5)).scale(0.5);
        Vec3 eggsEye = eggsCentre.add(3.0, 4.0, 9.0);
        server(Showcase::placeEggs);
        waitFor("the eggs to reach the client", ShowcaseClient::eggsShown, 100);
        camera(eggsEye, eggsCentre);
        waitTicks(20);
        shot("eggs_wide_day",
                "The egg in daylight, its five stages side by side from the south-east, left to right "
                + "stage 1 (Phase 1) to stage 5 (Stage 5, later): each cracks a little more");
        camera(eggsCentre.add(-3.0, 4.0, -9.0), eggsCentre);
        shot("eggs_wide_day_northwest",
                "The same five eggs from the north-west, for their other two sides (now right to left, stage 1 to 5)");
        // n runs from 1 to 5 and indexes EGG_LOOKS directly. EGG_LOOKS therefore needs at least
        // six entries, and entry 0 is never read here.
        for (int n = 1; n <= 5; n++) {
            camera(egg(s, n).add(1.5, 1.3, 2.1), egg(s, n));
            shot("egg_stage" + n + "_close_day",
                    "Egg stage " + n + " close up in daylight, from the south-east: " + EGG_LOOKS[n]);
        }
        camera(egg(s, 1).add(1.4, 0.2, 1.9), egg(s, 1).add(0.0, -0.45, 0.0));
        shot("egg_stage1_roots_low", "Egg stage 1 from low down: the thin roots climbing its sides, "
                + "running out over the ground and diving into it");
        // The colony's heart.
        Vec3 heartAt = heart(s);
        server(Showcase::placeHeart);
        waitFor("the heart to reach the client", ShowcaseClient::heartShown, 100);
        camera(heartAt.add(4.5, 2.8, 6.0), heartAt.add(0.0, 1.4, 0.0));
        waitTicks(20);
        shot("heart_wide_day", "The colony's heart in daylight, from the south-east: since 1.8.8 "
                + "(E19 plan B8) the tree Heart in the egg's broken shell - twisted black strands "
                + "round its glowing seed, buttress roots over the rim to the ground, a broken "
                + "crown with rot leaves");
        camera(heartAt.add(0.8, 1.5, 3.2), heartAt.add(0.0, 1.2, 0.5));
        shot("heart_eye_close_day", "The heart close up from the south in daylight: the split "
                + "between the front strands and the bruise seed in it, the broken shell under it");
        camera(heartAt.add(-4.0, 2.4, 4.5), heartAt.add(0.0, 1.3, 0.0));
        shot("heart_side_day", "The heart from the south-west in daylight: its bulges and cracks, the roots over the shell's rim");
        // The looks: bolts, the feeding, chests, saplings and the rot blocks.
        Vec3 looks = looks(s);
        server(Showcase::placeLooks);
        waitFor("the looks to reach the client", ShowcaseClient::looksShown, 100);
        camera(looks.add(-3.6, 1.6, 0.7), looks.add(-5.0, 1.55, 0.7));
        waitTicks(20);
        shot("looks_bolts_day", "The turret's bolts held still, from the east, both pointing north "
                + "(right; a held bolt's turn): behind, a normal bolt, since 1.8.8 the acorn torpedo "
                + "(a dark glossy nut, a scaly black-moss cap and stalk, a pale bone point, no aura); "
                + "in front, a breaching bolt, the ridged black walnut with a bone thorn point in its "
                + "bile and bruise spore swirl");
        camera(looks.add(-3.0, 1.6, 0.0), looks.add(-5.0, 1.55, 1.2));
        shot("acorn_walnut_close_day", "The acorn (behind) and the breaching walnut (in front, in "
                + "its swirl) closer, from the north-east, both pointing right: the pale point and "
                + "the walnut's thorn (E19, plan B5)");
        camera(looks.add(3.2, 1.7, 1.3), looks.add(0.0, 1.1, 1.1));
        shot("looks_feeding_day", "Feeding the Core, from the east: a Worker holds the bread up "
                + "in both hands toward the egg, and a tendril (the worms' skin) arcs out of the "
                + "top of the egg to take it");
        camera(looks.add(2.4, 2.0, 4.6), looks.add(0.0, 1.1, 1.0));
        shot("looks_feeding_front_day", "The feeding from the south-east: the Worker's raised "
                + "arms, the bread over its head, the tendril reaching down to it from the egg");
        camera(looks.add(6.5, 2.2, 4.5), looks.add(6.0, 0.5, 0.0));
        shot("looks_infested_chests_day", "The Infested Chests from the south: left a single one with its "
                + "lid open, middle a double one, right a plain chest for comparison");
        camera(looks.add(7.5, 2.8, 12.0), looks.add(7.5, 1.4, 6.0));
        shot("looks_core_saplings_day", "The Core Saplings on a strip of Infested Ground, from the south, "
                + "left to right oak, birch, spruce, jungle, acacia and cherry (since 1.8.8 round 4's "
                + "taken-over saplings in the rot palette, no tint, the cherry no longer pink), and a "
                + "Core Oak grown on the vein (right)");
        camera(looks.add(7.0, 2.6, 25.5), looks.add(7.0, 1.1, 17.0));
        waitTicks(30);
        shot("rot_blocks_items_day", "Round 4's rot blocks and items from the south (E19): on "
                + "the Core Shell wall, top row the Lens, the Detector, the turret item, the Dead "
                + "SubCore Egg, the SubCore egg, the Core egg, the Core Oak and Cherry Saplings, "
                + "Infested Ground, the Glowing Core Shell; below the ten spawn eggs (Worker, Brute, "
                + "Barge, Turret, Worm, Mite, SubCore, Heart, Carcass, Growth); in front, left to "
                + "right, Core Shell, Core Mesh, Glowing Core Shell, Core Crafter, Observatory, "
                + "Infested Ground, Grey Infested Ground, its stairs");
        camera(looks.add(7.5, 5.0, 39.0), looks.add(7.5, -1.0, 32.5));
        shot("rot_ground_wide_day", "A field of Infested Ground BLEND 1 from the south (E19): left 7 x 7 "
                + "alive (today's stone and veins, the bark-flesh band, the woven roots), right 7 x 7 grey "
                + "(dried), a row of grass between");
        camera(looks.add(7.5, 1.6, 36.6), looks.add(7.5, -1.0, 32.0));
        shot("rot_ground_close_day", "Infested Ground close and low, alive on the left, grey on the right: "
                + "how the blend tiles from block to block");
        // The walking Brute, twice, about a third of a second apart.
        camera(s.at(-14.5, 1.6, 0.5), s.at(-18.5, 1.0, 0.5));
        waitTicks(40);
        cameraOnWalkingBrute(s);
        shotNow("brute_walking_day", "The walking Brute from its side (E19, plan B2): its arms hang and "
                + "swing as it walks, no longer held out like a zombie's");
        // 7 ticks is 0.35 s, the third of a second named in the next shot's text. The camera is
        // aimed again because the Brute has moved on.
        waitTicks(7);
        cameraOnWalkingBrute(s);
        shotNow("brute_walking_2_day", "The walking Brute a third of a second later: the arms at the "
                + "other end of their swing");
        // The root worms, the Mites and the acorn burst.
        Vec3 worm = looks.add(3.0, 0.2, 41.0);
        Vec3 greyWorm = looks.add(11.0, 0.2, 41.0);
        Vec3 mites = looks.add(-7.0, 1.4, 41.0);
        Vec3 spikes = looks.add(3.0, 1.2, 48.0);
        server(Showcase::placePlantShots);
        camera(worm.add(0.0, 0.75, 3.0), worm.add(0.0, -0.05, 0.0));
        // The point 4 blocks east of worm is halfway to greyWorm, which is 8 east, so a 9 block
        // radius holds both worms. At least 2 must be there.
        waitFor("the plant shots' worms to reach the client",
                () -> entitiesNear(worm.add(4.0, 0.0, 0.0), 9.0, CoreWormEntity.class) >= 2, 100);
        waitTicks(20);
        shot("worm_root_side_day", "The knotted root worm from the side (E19, plan B6): uneven rings, "
                + "knuckles at four joints, rootlets trailing back off its sides (some forked), five "
                + "small diseased leaves on its back, a pale growing tip at the head (right) and the "
                + "tail frayed into rootlets (left); round 3's black-brown bark with bruise nodes");
        camera(worm.add(0.4, 3.4, 1.2), worm.add(0.0, -0.1, 0.0));
        shot("worm_root_top_day", "The root worm from above: the rootlets spreading off both sides and "
                + "dragging back, the line jogging and the knuckles swelling");
        camera(worm.add(3.6, 1.4, 2.6), worm.add(0.4, 0.0, 0.0));
        shot("worm_root_three_quarter_day", "The root worm three-quarter from the front: the pale growing tip and the leaves");
        camera(greyWorm.add(0.0, 0.75, 3.0), greyWorm.add(0.0, -0.05, 0.0));
        shot("worm_withered_day", "A withered root worm (grey, held for the showcase): the dried skin, "
                + "lying along its path with no sway, half its rootlets broken short, none forked, its leaves grey and curled down");
        camera(mites.add(0.0, 0.5, 4.0), mites.add(0.0, 0.0, 0.2));
        waitTicks(20);
        shot("mites_slivers_day", "Three Mites (E19, plan B4) held still in a row, from about 4 blocks: "
                + "each a dense swarm of 60 rot slivers, yellow-green, bruise purple and muddy mixes, "
                + "thickest in the middle, shedding a few specks");
        camera(mites.add(0.55, 0.25, 1.1), mites.add(0.0, 0.0, 0.4));
        shot("mites_slivers_close_day", "One Mite close up (about 0.8 of a block): its slivers, each one "
                + "tiny quad 1/32 x 1/16 of a block facing the camera, spinning in its own plane, a few "
                + "yellow-green ones lit dimly");
        camera(mites.add(0.0, 1.0, 14.0), mites.add(0.0, 0.0, 0.0));
        shot("mites_slivers_far_day", "The Mites from about 14 blocks (30 slivers each past 8 blocks, "
                + "12 past 24): murky specks of bile and bruise");
        camera(spikes.add(3.0, 0.9, 4.2), spikes.add(0.0, -0.2, 0.0));
        waitTicks(10);
        // The first burst is shot 3 ticks in (0.15 s). The second, after 20 ticks of gap, is shot
        // 9 ticks in (0.45 s).
        server(Showcase::plantBurst);
        waitTicks(3);
        shotNow("acorn_burst_day", "The acorn torpedo's burst (E19, plan B5), about 0.15 s in: 56 dark thorns with pale bone points punching out every way, a few drops of black sap; no puff, no flash (the blast and its damage are unchanged)");
        waitTicks(20);
        server(Showcase::plantBurst);
        waitTicks(9);
        shotNow("acorn_burst_late_day", "Another burst 0.45 s in: the thorns slowed, dropping and sticking "
                + "in the grass round the spot, shrinking away");
        // The grown Bulb, outside and in.
        Vec3 bulb = grown(s);
        server(Showcase::placeGrownRooms);
        waitFor("the grown rooms to reach the client", ShowcaseClient::grownShown, 100);
        camera(bulb.add(13.0, 9.0, 15.0), bulb.add(0.0, 6.0, 0.0));
        // The camera waits until every section in view is drawn before this shot. The SubCore and
        // carcass scenes repeat the same wait.
        waitFor("the grown rooms to be drawn",
                () -> Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 100);
        waitTicks(20);
        shot("grown_bulb_storage_day", "The Bulb grown, from the south-east: the designer's storage.schem "
                + "finished, since R4 swollen to 13 across at its belly and closing to a sharp tip (14 "
                + "tall), his floor and bottom in the ground, Infested Ground round its foot, Glowing "
                + "Core Shell set in its skin in two rings and under the tip; its gate is on the far side");
        camera(bulb.add(-19.0, 5.5, 8.0), bulb.add(-5.0, 4.0, 0.0));
        shot("grown_bulb_storage_gate_day", "The bulb from the west-south-west, past the egg (left) its gate "
                + "faces: his Core Mesh gate, 3 wide and 2 high, his oak stairs up to it and a Glow Pod "
                + "over it, the road's stub in front");
        camera(bulb.add(-3.0, 2.6, -1.6), bulb.add(2.5, 2.0, 1.5));
        shot("grown_bulb_storage_inside_day", "Inside the bulb, from just inside the gate: his double chest "
                + "in the middle facing the gate and double chests two high against the other walls (14 "
                + "Infested Chests), lit only by the Glow Pods in the walls");
        camera(bulb.add(-1.8, 1.9, 1.8), bulb.add(0.2, 12.0, 0.2));
        shot("grown_bulb_storage_inside_up_day", "Inside the bulb looking up: the hollow bud closing in to "
                + "its tip, the Glow Pods' two rings and the one at the top");
        // The SubCore: its eggs, its root, its cord and its Mites.
        Vec3 subCore = subCore(s);
        Vec3 subEggs = subCoreEggs(s);
        // The cord shots aim at a point 18 west of and 16 below the SubCore.
        Vec3 cordMiddle = subCore.add(-18.0, -16.0, 0.0);
        server(Showcase::placeSubCore);
        waitFor("the SubCore to reach the client", ShowcaseClient::subCoreShown, 100);
        camera(subEggs.add(5.0, 1.7, 4.5), subEggs.add(2.0, 0.35, 0.0));
        waitFor("the SubCore's scene to be drawn",
                () -> Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 100);
        waitTicks(20);
        shot("subcore_eggs_day", "The SubCore egg, from the south-east: left a Worker holding one as it "
                + "carries it out from the Core, then the egg set down whole and cracking (crack 1 to 3, "
                + "a crack every 7.5 s; at 30 s it opens into the SubCore's growth): a small Core egg "
                + "with the egg's own cracks");
        camera(subCore.add(9.0, 1.5, 13.0), subCore.add(-1.0, -8.0, 0.0));
        shot("subcore_root_day", "A SubCore on its ground with the earth under it cut away: its root, 2/3 "
                + "of the Core's (27 blocks down, 5 wide narrowing to 1), leaning toward the Core, and "
                + "the cord leaving its middle toward the Core (left)");
        camera(cordMiddle.add(0.0, 2.0, 46.0), cordMiddle);
        shot("subcore_cord_day", "The cord with the earth cut away, from the south: right the SubCore on "
                + "its ground and its root, left the Core (hatched) and its central root 40 down; between "
                + "them the cord, a tube 5 across from the middle of the SubCore's root to the middle of "
                + "the Core's root (here with nothing in its way; underground it bends round water, the "
                + "mine and anything built)");
        camera(subCore.add(3.2, 3.6, 3.6), subCore.add(0.0, 2.2, 0.0));
        waitTicks(10);
        shot("mites_circling_day", "A SubCore's three Mites circling it with nothing to go for (2.5 blocks "
                + "out, 2.5 up): since Oct 16 each a small drifting cloud of seeds, pale with purple tips, "
                + "in a box 0.5 across, shedding a few pale specks; let out once when the SubCore first "
                + "stands, they go for the closest mob 24 blocks or more from the Core and its SubCores");
        camera(subCore.add(0.0, 3.3, 0.0), subCore.add(2.5, 2.4, 0.8));
        waitTicks(4);
        shot("mites_seeds_close_day", "Mites close up (Oct 16, \"look like a cloud of floating seeds\"): "
                + "each a cloud of seven small seeds, cream bodies with glowing purple tips, drifting and "
                + "tumbling round the middle of its box as it flies");
        // This turns the same renderer-wide hit box flag on for one shot, and the step after the
        // shot turns it off.
        steps.add(tickIndex -> {
            Minecraft.getInstance().getEntityRenderDispatcher().setRenderHitBoxes(true);
            return true;
        });
        shot("mites_hitboxes_day", "The Mites with hit boxes shown (Oct 16, \"Mites should have bigger "
                + "hitboxes\"): each box 0.5 across (the config's mite_size; 0.15 until then)");
        steps.add(tickIndex -> {
            Minecraft.getInstance().getEntityRenderDispatcher().setRenderHitBoxes(false);
            return true;
        });
        // The Infected Carcass: its disc and its trail.
        Vec3 carcass = carcass(s);
        server(Showcase::placeCarcass);
        waitFor("the carcass to reach the client", ShowcaseClient::carcassShown, 100);
        camera(carcass.add(8.0, 6.5, 12.0), carcass.add(-0.5, -0.5, -1.0));
        waitFor("the carcass's scene to be drawn",
                () -> Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 100);
        // The disc shot waits 100 ticks (5 s) after the scene is drawn.
        waitTicks(100);
        shot("carcass_disc_day", "An Infected Carcass, from the south-east: since Oct 16 evening a mini "
                + "tree (a villager's, medium) standing where the body fell, its bulge the wrapped body, "
                + "the ground within 11 round it turned into core veins ring by ring (the tendril disc), "
                + "and its worms (a villager's 3) coming up beside it to weave over the land near it");
        camera(carcass.add(16.0, 13.0, 12.0), carcass.add(11.0, -0.5, -4.5));
        waitTicks(5);
        shot("carcass_trail_day", "An Infected Carcass's trail (Oct 16), from the south-east and high: a "
                + "vein 1-2 wide leaving its disc straight-ish toward the nearest Core or SubCore (here a "
                + "spot east-north-east, clear of the other scenes), on the surface or just under it; "
                + "once it meets the colony's veins the carcass is joined, and cutting the trail cuts "
                + "the carcass off");
        // The carcass trees: one of each kind in a row, a grey one and a developing one.
        Vec3 cocoonRow = cocoonRow(s);
        Vec3 greyCocoon = greyCocoon(s);
        Vec3 developing = developingCocoon(s);
        double treeStep = 8.0;
        // Integer division happens before the value widens to double, so an odd count rounds down:
        // 7 kinds give 3.0, not 3.5. The offsets below put tree i at (i - half) * treeStep from
        // cocoonRow. With six kinds, i = 0 to 5 gives -24 to 16.
        double half = Showcase.COCOON_KINDS.size() / 2;
        server(Showcase::placeCocoons);
        // The count must reach two more than the number of kinds before the row is shot.
        // cocoonsNear counts within 30 blocks of cocoonRow.
        waitFor("the carcass trees to reach the client",
                () -> cocoonsNear(cocoonRow, 30.0) >= Showcase.COCOON_KINDS.size() + 2, 100);
        // -0.5 * 8 = -4, the middle of the row when there are six kinds.
        Vec3 rowMiddle = cocoonRow.add(-0.5 * treeStep, 0.0, 0.0);
        camera(rowMiddle.add(0.0, 6.0, 22.0), rowMiddle.add(0.0, 2.6, 0.0));
        waitTicks(10);
        shot("carcass_tree_row_day", "The carcass trees (1.8.8, E19: the big carcass tree with a "
                + "chrysalis core), from the south: left to right a rabbit's and a chicken's (small: "
                + "3 tall), a pig's and a villager's (medium: 5), an iron golem's and a ravager's "
                + "(large: 7); buttress roots, a twisted trunk, a big crown of forked limbs and leaf "
                + "cubes (olive, sickly green, some bruise purple) with dead strands hanging, and on "
                + "the trunk's front the chrysalis round the eaten body, chained with thorny vines; "
                + "in front left a grey one (its colony's units withered)");
        // These points sit midway between neighbouring trees. With six kinds, small is at (0.5 -
        // 3) * 8 = -20, between trees 0 and 1. Medium at -4 and large at 12 fall between trees 2
        // and 3 and trees 4 and 5.
        Vec3 small = cocoonRow.add((0.5 - half) * treeStep, 0.0, 0.0);
        Vec3 medium = cocoonRow.add((2.5 - half) * treeStep, 0.0, 0.0);
        Vec3 large = cocoonRow.add((4.5 - half) * treeStep, 0.0, 0.0);
        camera(small.add(0.0, 2.0, 6.5), small.add(0.0, 1.3, 0.0));
        shot("carcass_tree_small_day", "Small carcass trees (a rabbit's left, a chicken's right): "
                + "3 tall, the crown about as wide; the rabbit and the chicken stand in theirs the "
                + "right way up (after 1.8.9: by each body's drawn shape); a small body's disc is 7 "
                + "blocks and its trail 1 wide");
        camera(medium.add(0.0, 3.0, 9.5), medium.add(0.0, 2.3, 0.0));
        shot("carcass_tree_medium_day", "Medium carcass trees (a pig's left, a villager's right): "
                + "5 tall; the pig stood on its hind end in its chrysalis, its head up (after 1.8.9), "
                + "the villager stands in his, his drooping head out of its top and his feet out of "
                + "its foot; a medium body's disc is 11 blocks and its trail 2 wide");
        camera(large.add(0.0, 4.0, 12.5), large.add(0.0, 3.2, 0.0));
        shot("carcass_tree_large_day", "Large carcass trees (an iron golem's left, a ravager's "
                + "right): 7 tall, the biggest crowns; the golem stands in its chrysalis, the "
                + "ravager the right way up in its broad one (after 1.8.9); a large body's disc "
                + "is 15 blocks and its trail 3 wide");
        // This is tree index 3. With six kinds its x offset is 0.
        Vec3 villagerTree = cocoonRow.add((3 - half) * treeStep, 0.0, 0.0);
        // This is tree index 0, the first of the row. With six kinds its x offset is -24.
        Vec3 rabbitTree = cocoonRow.add(-half * treeStep, 0.0, 0.0);
        camera(villagerTree.add(0.8, 1.6, 2.5), villagerTree.add(0.0, 1.3, 0.3));
        shot("carcass_core_villager_close_day", "The villager's chrysalis close up: a swollen cocoon "
                + "of dirty woven silk on the trunk's front, shaped round him; through its splits his "
                + "own body (drained of colour) - his head hanging forward out of its top, his robe "
                + "through the big front split with his ribs across it, his arm through the side "
                + "split, his feet out of its foot - and thick thorny vines chaining it to the trunk, "
                + "the roots and the limbs");
        // This is tree index 4. With six kinds its x offset is 8.
        Vec3 golemTree = cocoonRow.add((4.0 - half) * treeStep, 0.0, 0.0);
        camera(golemTree.add(1.1, 2.2, 3.4), golemTree.add(0.0, 1.8, 0.45));
        shot("carcass_core_golem_close_day", "The iron golem's chrysalis close up: its head out of "
                + "the top, its body through the splits, its feet below, the vines thicker (a large "
                + "tree's)");
        camera(rabbitTree.add(0.5, 1.0, 1.6), rabbitTree.add(0.0, 0.75, 0.2));
        shot("carcass_core_rabbit_close_day", "The rabbit's chrysalis close up: the rabbit the right "
                + "way up in it (after 1.8.9), seen through the splits; a small tree's thinner vines");
        // The hit box flag is on for the row shot only and is turned off right after it.
        steps.add(tickIndex -> {
            Minecraft.getInstance().getEntityRenderDispatcher().setRenderHitBoxes(true);
            return true;
        });
        camera(rowMiddle.add(0.0, 6.0, 22.0), rowMiddle.add(0.0, 2.6, 0.0));
        shot("carcass_tree_hitboxes_day", "The carcass trees with hit boxes shown (07:16:24 \"again, "
                + "hitboxes matter\"): each box is the tree's trunk and chrysalis - the bulge's "
                + "width square (at least 2.2 trunks: a villager's 1.21, an iron golem's 1.69), the "
                + "tree's height tall; the roots and the crown are only drawn");
        steps.add(tickIndex -> {
            Minecraft.getInstance().getEntityRenderDispatcher().setRenderHitBoxes(false);
            return true;
        });
        camera(greyCocoon.add(1.4, 2.4, 5.0), greyCocoon.add(0.0, 2.0, 0.0));
        shot("carcass_tree_grey_day", "A grey carcass tree (a villager's) with living ones behind: when "
                + "its colony's units wither the tree goes grey - dried bark, most of its leaves fallen, "
                + "the cocoon sagging, the body greyer, no glow - and its worms wither; it lives again, "
                + "worms and all, when the colony comes back");
        server(Showcase::placeDevelopingCocoon);
        // A 0.8 block radius counts only the carcass standing at that spot.
        waitFor("the developing carcass to reach the client", () -> cocoonsNear(developing, 0.8) >= 1, 100);
        camera(developing.add(1.4, 2.4, 5.5), developing.add(0.0, 2.0, 0.0));
        // 70 ticks is 3.5 s, about a third of the 10 s growth. Adding 135 makes 205 ticks, just
        // past 10 s, for the developed shot. Both waits count from when the carcass reached the
        // client, not from its placing.
        waitTicks(70);
        shot("carcass_tree_developing_day", "A villager's carcass a third of the way grown (07:16:15 "
                + "\"develops over about 10 seconds\"): the tree rising from a stump, its roots, trunk "
                + "and limbs coming on first, the chrysalis wrapping the body from its foot up, the "
                + "leaves last");
        waitTicks(135);
        shot("carcass_tree_developed_day", "The same carcass at 10 s: the tree whole, the chrysalis "
                + "closed round the body, its head out of the top, the crown full");
        // Withering: a withered row in front of a living one.
        double wx = 50.5;
        double wz = 14.5;
        double wgap = 4.0;
        // The centre comes from Showcase, while the close-ups use the local wx and wz. The two
        // layouts have to agree.
        Vec3 witherCentre = s.at(Showcase.witherCentreX(), 0.6, wz + wgap / 2.0);
        Vec3 witherEye = s.at(Showcase.witherCentreX(), 4.2, wz - 7.5);
        server(Showcase::placeWithering);
        waitFor("the withering scene to reach the client", ShowcaseClient::witheringShown, 100);
        camera(witherEye, witherCentre);
        waitTicks(20);
        shot("withering_wide_day", "Withering in daylight, from the north: in front, right to left, a Worker, a "
                + "Brute, a Barge, a turret (on a block of obsidian) and a Brute's growth held grey and "
                + "frozen mid-withering (no glow, a little ash); behind them, each between two withered "
                + "ones, the same five alive");
        camera(s.at(wx - 0.25, 2.5, wz - 2.5), s.at(wx + 1.25, 0.6, wz + 1.0));
        shot("withering_worker_brute_close", "Withering close-up: the grey Worker (its pickaxe keeps its "
                + "colours: it is a real item and drops when it dies) and the grey Brute, the living "
                + "Worker (right) and Brute (between them) behind");
        camera(s.at(wx + 8.0, 2.0, wz - 3.5), s.at(wx + 9.0, 0.8, wz + 3.0));
        shot("withering_barge_turret_growth_close", "Withering close-up, right to left: the grey Barge, the "
                + "grey turret on its block and the grey growth, the living Barge, turret and growth behind them");
        // Midnight.
        server(server -> Showcase.setDayTime(server, 18000));
        // The day time keeps counting past 24000, so it is taken modulo 24000. The window of 17000
        // to 19000 allows for the clock having moved on before the check.
        waitFor("night to reach the client", () -> {
            long time = Minecraft.getInstance().level.getDayTime() % 24000L;
            return time >= 17000L && time <= 19000L;
        }, 100);
        camera(witherEye, witherCentre);
        waitTicks(20);
        shot("withering_wide_night",
                "Withering at midnight: the living row behind glows, the withered row in front is dark (the lights go out)");
        // The withering scene is cleared and gone from the client before the front night shot.
        server(Showcase::clearWithering);
        waitFor("the withering scene to leave the client", ShowcaseClient::witheringGone, 100);
        camera(frontEye, rowCentre);
        waitTicks(20);
        shot("front_night", "Front at midnight: the units' glow");
        camera(backEye, rowCentre);
        shot("back_night", "Back at midnight: the glow on the backs (the Brute's burl, the Barge's seed sac beads)");
        camera(barge.add(-1.8, 2.0, -2.0), barge.add(0.0, 1.2, 0.0));
        shot("plant_barge_three_quarter_night", "Barge three-quarter close at midnight: the seed sac's "
                + "beads glow dim sickly yellow-green, the parts dark");
        camera(brute.add(-1.7, 2.2, -2.2), brute.add(0.0, 1.4, 0.0));
        shot("plant_brute_three_quarter_night", "Brute three-quarter close at midnight: the crown and "
                + "vines dark, only its own glow");
        camera(turretEye, turretLook);
        shot("turret_night_close", "Turret close-up at midnight, stowed: the shut bud dark but for a speck or two");
        camera(growthsEye, growthsCentre);
        shot("growths_wide_night", "The growths at midnight: only the faint magenta glow in their "
                + "cracks, brighter the nearer they are to bursting");
        camera(heartAt.add(4.5, 2.8, 6.0), heartAt.add(0.0, 1.4, 0.0));
        shot("heart_wide_night", "The heart at midnight from the south-east: its seed glows dim "
                + "yellow-green, the split's veins bruise purple");
        camera(looks.add(-3.6, 1.6, 0.7), looks.add(-5.0, 1.55, 0.7));
        shot("looks_bolts_night", "The bolts at midnight: since 1.8.8 the acorn's seams and point and the walnut's seams glow dimly, the walnut's swirl too; no aura");
        camera(looks.add(7.0, 2.6, 25.5), looks.add(7.0, 1.1, 17.0));
        shot("rot_blocks_items_night", "Round 4's rot blocks at midnight (E19): the dim sickly yellow-green "
                + "and bruise glows of the Core Mesh, the Glowing Core Shell, the Crafter and the "
                + "Observatory's top, and the Infested Ground's veins; the grey ground dark");
        camera(looks.add(7.5, 5.0, 39.0), looks.add(7.5, -1.0, 32.5));
        shot("rot_ground_wide_night", "The Infested Ground field at midnight: the alive half's veins "
                + "glowing bruise purple and its beads and root tip sickly yellow-green, calm over the "
                + "floor; the grey half unlit");
        camera(worm.add(1.6, 1.2, 2.6), worm.add(0.2, -0.05, 0.0));
        shot("worm_root_night", "The root worm at midnight (and the withered one beyond, dark): only the "
                + "sap beads at its nodes glow, dim and sickly");
        camera(mites.add(0.0, 0.5, 4.0), mites.add(0.0, 0.0, 0.2));
        waitTicks(20);
        shot("mites_slivers_night", "The Mites at midnight: dark swarms, a few yellow-green slivers lit dimly");
        camera(looks.add(-3.0, 1.6, 0.0), looks.add(-5.0, 1.55, 1.2));
        shot("acorn_walnut_close_night", "The acorn (behind) and the breaching walnut in its spore swirl at "
                + "midnight, closer (both pointing right): only the seams, the point and the swirl glow");
        camera(spikes.add(3.0, 0.9, 4.2), spikes.add(0.0, -0.2, 0.0));
        waitTicks(10);
        server(Showcase::plantBurst);
        waitTicks(3);
        shotNow("acorn_burst_night", "The spike burst at midnight: dark thorns against the dark, the bone "
                + "points catching what light there is; nothing glows");
        camera(looks.add(3.2, 1.7, 1.3), looks.add(0.0, 1.1, 1.1));
        shot("looks_feeding_night", "The feeding at midnight: the tendril's magenta rings and the Worker's glow");
        camera(bulb.add(13.0, 9.0, 15.0), bulb.add(0.0, 6.0, 0.0));
        shot("grown_bulb_storage_night", "The Bulb at midnight: its glowing shell lit in two rings and under "
                + "the tip, the veins round its foot glimmering");
        camera(bulb.add(-3.0, 2.6, -1.6), bulb.add(2.5, 2.0, 1.5));
        shot("grown_bulb_storage_inside_night",
                "Inside the bulb at midnight: the same as by day (only the Glow Pods light it)");
        camera(subEggs.add(5.0, 1.7, 4.5), subEggs.add(2.0, 0.35, 0.0));
        shot("subcore_eggs_night", "The SubCore eggs at midnight: their cracks glow as the Core's egg's do, "
                + "brighter as they crack");
        camera(subCore.add(9.0, 1.5, 13.0), subCore.add(-1.0, -8.0, 0.0));
        shot("subcore_root_night", "The SubCore's root at midnight: the veins glow (they are alive: the cord "
                + "joins them to the Core)");
        camera(cordMiddle.add(0.0, 2.0, 46.0), cordMiddle);
        shot("subcore_cord_night", "The cord at midnight, the earth cut away: the SubCore's root, the cord "
                + "and the Core's central root glowing as one");
        // -4.0 equals rowMiddle's -0.5 * treeStep only while treeStep is 8. That keeps the night
        // row shot framed like the day one.
        Vec3 nightRow = cocoonRow.add(-4.0, 0.0, 0.0);
        camera(nightRow.add(0.0, 6.0, 22.0), nightRow.add(0.0, 2.6, 0.0));
        shot("carcass_tree_row_night", "The carcass trees at midnight: a dim sickly yellow-green glow through "
                + "the chrysalises' thin spots and their splits, pulsing slowly; the trees themselves dark; "
                + "the grey one in front is dark");
        // This matches villagerTree only while treeStep stays 8. It uses int arithmetic, so with
        // six kinds it is (3 - 3) * 8 = 0. Changing treeStep, or the villager's index, without
        // this line moves the night close-up off the villager's tree.
        Vec3 nightVillager = cocoonRow.add((3 - Showcase.COCOON_KINDS.size() / 2) * 8, 0.0, 0.0);
        camera(nightVillager.add(0.8, 1.6, 2.5), nightVillager.add(0.0, 1.3, 0.3));
        shot("carcass_core_villager_close_night", "The villager's chrysalis close up at midnight: the thin "
                + "spots of the weave and the split's wet inside glow a dim sickly yellow-green");
        camera(eggsEye, eggsCentre);
        shot("eggs_wide_night", "The egg's five stages at midnight from the south-east: the cracks keep their "
                + "glow, brighter each stage (stage 1 has none; stage 5's spent shell glows only on its "
                + "floor inside)");
        for (int n = 1; n <= 5; n++) {
            camera(egg(s, n).add(1.5, 1.3, 2.1), egg(s, n));
            shot("egg_stage" + n + "_close_night",
                    "Egg stage " + n + " close up at midnight, from the south-east: the glow of " + EGG_LOOKS[n]);
        }
        // Back to day for the meteor.
        server(server -> Showcase.setDayTime(server, 6000));
        // This is the same check as for night, with a window of 5000 to 7000 around noon.
        waitFor("day to reach the client", () -> {
            long time = Minecraft.getInstance().level.getDayTime() % 24000L;
            return time >= 5000L && time <= 7000L;
        }, 100);
        Vec3 landing = s.at(-2.5, 0.0, -21.5);
        camera(landing.add(0.0, 3.0, 16.0), landing.add(0.0, 10.0, 0.0));
        waitTicks(20);
        server(Showcase::callMeteor);
        waitFor("the meteor to reach the client", () -> meteor() != null, 100);
        // Stand on the ground away from where the meteor comes from and follow it down.
        steps.add(tickIndex -> {
            // This is worked out inside a step, when the step runs, because the meteor is known on
            // the client only after the wait above.
            Vec3 away = awayFromMeteor(landing);
            // The eye stands 16 blocks from the landing spot on the side away from the meteor, 3
            // blocks up.
            eye = landing.add(away.x * 16.0, 3.0, away.z * 16.0);
            trackMeteor = true;
            chaseOffset = null;
            return true;
        });
        waitFor("the meteor to come within 22 blocks of the ground", () -> meteorHeight(landing) <= 22.0, 120);
        shotNow("meteor_falling_wide", "A meteor coming down to bring a Core, seen from the ground: the rock "
                + "(a small copy of the dome, its own shell and mesh blocks), its glow and tail");
        // Fly beside the meteor for the close-up.
        steps.add(tickIndex -> {
            Vec3 away = awayFromMeteor(landing);
            // This takes a quarter turn of the away direction in the horizontal plane. Away (1, 0,
            // 0) gives (0, 2, 4.5): 4.5 blocks to the side and 2 up, beside the meteor's path
            // rather than along it.
            chaseOffset = new Vec3(-away.z * 4.5, 2.0, away.x * 4.5);
            return true;
        });
        waitFor("the meteor to come within 10 blocks of the ground", () -> meteorHeight(landing) <= 10.0, 60);
        shotNow("meteor_falling_close", "The meteor close up in flight: the dome's obsidian shell and its "
                + "crying-obsidian mesh gates, drawn from the dome's own blocks");
        // Tracking ends before the fixed landing camera is set.
        steps.add(tickIndex -> {
            trackMeteor = false;
            chaseOffset = null;
            return true;
        });
        camera(landing.add(6.0, 3.5, 6.0), landing.add(0.0, 0.3, 0.0));
        // Landing counts only when the meteor entity is gone and the client sees the Core block at
        // the landing spot.
        waitFor("the meteor to land", () -> meteor() == null
                && Minecraft.getInstance().level.getBlockState(BlockPos.containing(landing)).is(ModBlocks.CORE), 100);
        waitTicks(15);
        shotNow("meteor_impact", "Just after the impact: the Core in its scorched dent (blackstone, basalt), "
                + "smoke and glow round it");
        camera(landing.add(0.5, 10.0, 5.0), landing.add(0.0, 0.0, 0.5));
        shot("meteor_crater_above", "The landing site from above: the scorched ring round the new Core");
        // The remaining scenes follow in this order after the meteor. detectorShots is given the
        // landing spot.
        domeShots(s);
        tendrilShots(s);
        wormShots(s);
        roomShots(s);
        configShots();
        creativeShots();
        detectorShots(landing);
        phase7Shots(s);
        miasmaBiomeShots(s);
        capturedShots(s);
        treeStageShots(s);
        fossilShots(s);
        plantHeartShots(s);
    }

}
