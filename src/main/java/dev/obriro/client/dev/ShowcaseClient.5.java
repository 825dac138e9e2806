package dev.obriro.client.dev;

import dev.obriro.block.ColonyVeins;
import dev.obriro.debug.Showcase;
import dev.obriro.entity.CoreGuardianEntity;
import dev.obriro.registry.ModBlocks;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * The class is registered on the mod bus for the client only, since it drives the client's camera
 * and screenshots.
 */
@EventBusSubscriber(modid = "core_colony", bus = EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class ShowcaseClient {

    // The stage the scene is staged at.
    private static Showcase.Stage stage;

    // --- Tendrils ---

    /** Stage 4's tendrils by day and at night, then the large root under the platform. */
    private static void tendrilShots(Showcase.Stage s) {
        // The .5 parts of the coordinates centre the view on a block. Heights and offsets below
        // are relative to this point.
        Vec3 core = s.at(-95.5, 46.0, -95.5);
        // From high above the south: the disc and all four arms.
        Vec3 armsEye = core.add(0.0, 36.0, 30.0);
        Vec3 armsLook = core.add(0.0, 0.0, -1.0);
        // From under the platform's south-east side: the root.
        Vec3 rootEye = core.add(26.0, -20.0, 18.0);
        Vec3 rootLook = core.add(0.0, -22.0, 0.0);

        server(server -> Showcase.setDayTime(server, 6_000L));
        waitFor("day to reach the client", () -> {
            // getDayTime keeps counting across days, so it is reduced modulo 24000 (30000 becomes
            // 6000). A window of 1000 either side of the target is accepted, because the server's
            // new time reaches the client later and may have moved on by the time it is checked.
            long time = Minecraft.getInstance().level.getDayTime() % 24_000L;
            return time >= 5_000L && time <= 7_000L;
        }, 100);
        camera(armsEye, armsLook);
        waitTicks(40);
        server(Showcase::placeTendrils);
        waitFor("the tendrils' site to reach the client", ShowcaseClient::tendrilSiteShown, 200);
        // Once the tendrils have started, their clock is moved on to 4900 (about 4 minutes in).
        waitFor("the tendrils to start", () -> Showcase.tendrilClock() >= 0L, 100);
        // 4900 clock ticks is about 4 minutes at 20 ticks a second (4900 / 20 = 245 s).
        server(server -> Showcase.advanceTendrils(server, 4_900L));
        waitFor("the tendrils' clock to reach 4900", () -> Showcase.tendrilClock() >= 4_900L, 600);
        waitTicks(40);
        shot("tendrils_arms_day",
                "Stage 4's tendrils grown (about 4 minutes in), from high above the south: the disc"
                        + " of infested ground round the dome (to 11 blocks from the Core) and the four"
                        + " arms on the diagonals between the gates, 5 wide at the disc to a point 32"
                        + " blocks out, ragged edges; the north-west arm goes round the oak's trunk"
                        + " (left, behind), the south-west arm stops at the pond and goes on past it"
                        + " (left, front)");

        // The south-east arm and the disc from close.
        camera(core.add(17.0, 5.0, 21.0), core.add(9.0, -1.0, 10.0));
        waitTicks(40);
        shot("tendrils_veins_day",
                "The core veins by day from close (Oct 11, L1): tuff-like dark grey speckled"
                        + " stone with faint thin magenta-violet veins running on from block to block");

        server(server -> Showcase.setDayTime(server, 18_000L));
        waitFor("night to reach the client", () -> {
            long time = Minecraft.getInstance().level.getDayTime() % 24_000L;
            return time >= 17_000L && time <= 19_000L;
        }, 100);
        // The same close angle at night.
        camera(core.add(17.0, 5.0, 21.0), core.add(9.0, -1.0, 10.0));
        waitTicks(40);
        shot("tendrils_veins_night",
                "The core veins at night (Oct 11, L1): the south-east arm and the disc from close,"
                        + " the faint vein network glowing and pulsing slowly (light 3), joined from"
                        + " block to block");

        camera(armsEye, armsLook);
        waitTicks(20);
        shot("tendrils_arms_night",
                "The whole X at night from high above the south: the disc and the four arms glowing"
                        + " magenta");

        // The root shot is taken by day, so the time is set back from night and the wait confirms
        // the client has it before the camera moves.
        server(server -> Showcase.setDayTime(server, 6_000L));
        waitFor("day to reach the client", () -> {
            long time = Minecraft.getInstance().level.getDayTime() % 24_000L;
            return time >= 5_000L && time <= 7_000L;
        }, 100);
        // The stone round the large root cut away for the picture, night vision for the shade.
        server(Showcase::cutAwayRoot);
        // Night vision lights the root in its shade. It is turned off again after the shot so it
        // does not stay on past this scene.
        server(server -> Showcase.nightVision(server, true));
        camera(rootEye, rootLook);
        waitTicks(40);
        shot("tendrils_root_day",
                "The large tendril, down like a root, seen from under the platform's south-east"
                        + " side (the stone round it taken away for the picture, night vision for"
                        + " the shade): 40 layers of infested ground from under the dome's floor,"
                        + " 7 wide at the top narrowing to 1, bent about 6 blocks over in one curve");
        server(server -> Showcase.nightVision(server, false));
    }

    /** Whether the tendrils' site has reached the client: the Core in place with veins under it. */
    private static boolean tendrilSiteShown() {
        Minecraft mc = Minecraft.getInstance();
        // With no client level yet, the check answers false, so the wait keeps polling instead of
        // failing.
        if (mc.level == null) return false;
        // This reads the static stage field, not the Stage handed to tendrilShots, so that field
        // must already hold the same stage before this check is polled. -96.0 names the same block
        // as the camera's -95.5, since containing floors both to -96.
        BlockPos core = BlockPos.containing(stage.at(-96.0, 46.0, -96.0));
        return mc.level.getBlockState(core).is(ModBlocks.CORE)
                && mc.level.getBlockState(core.below()).is(ColonyVeins.TAG);
    }

    // --- The dome ---

    /** The dome's growth from its site to complete, by day and at night, then the vine's
     *  and the Guardians' shots. */
    private static void domeShots(Showcase.Stage s) {
        Vec3 dome = s.at(-55.5, 0.0, 56.5);
        // From inside, north-west of the Core.
        Vec3 insideEye = dome.add(-4.5, 3.5, -4.5);
        Vec3 insideLook = dome.add(2.0, 0.5, 2.0);
        // At a player's eye height inside, by the north gate.
        Vec3 floorEye = dome.add(-1.5, 1.9, -5.5);
        Vec3 floorLook = dome.add(0.0, 0.4, 1.0);
        // Close to the east gate at eye height.
        Vec3 gateEye = dome.add(14.5, 2.4, -2.5);
        Vec3 gateLook = dome.add(8.5, 1.2, 0.0);
        // From the south-west.
        Vec3 farSideEye = dome.add(-14.0, 10.0, 14.0);
        // From above the north-east.
        Vec3 aboveEye = dome.add(5.5, 13.5, -5.5);
        Vec3 aboveLook = dome.add(0.0, -1.0, 0.0);
        // From the north-east, far enough out to fit the dome and the site.
        Vec3 wideEye = dome.add(12.5, 9.5, -12.5);
        Vec3 wideLook = dome.add(0.0, 2.5, 0.0);

        server(Showcase::placeDome);
        waitFor("the dome's site to reach the client", ShowcaseClient::domeSiteShown, 100);

        camera(wideEye, wideLook);
        waitTicks(20);
        shot("dome_site_before_day",
                "The dome's site in daylight, from the north-east, just before Stage 3 begins:"
                        + " the Core (stage 3 egg) with two chests, a furnace and a Core Crafter"
                        + " by it; a player's plank house across where the south-east wall will"
                        + " rise (left), a grassy hill with a birch across the north-west wall"
                        + " (right), an oak inside south of the Core, one across the south-west"
                        + " wall and one well outside (both behind)");

        // domeAt calls must not begin before the clock reads 0 or more, so the wake is confirmed
        // first.
        server(Showcase::wakeDome);
        waitFor("the dome to start", () -> Showcase.domeClock() >= 0L, 100);

        // The floor creeping out from under the Core, then laid whole.
        camera(aboveEye, aboveLook);
        // domeAt values are dome clock ticks at 20 a second. 125 is 6.25 s and 300 is 15 s,
        // matching the captions.
        domeAt(125L);
        shot("dome_floor_creeping_day",
                "The floor creeping out from under the Core (6 s in: four rings of Infested"
                        + " Ground, a ring every 2 s), from above the north-east");
        domeAt(300L);
        shot("dome_floor_done_day",
                "The whole floor laid (15 s in, all eight rings), under the trees, the hill and"
                        + " the house's corner inside; no wall yet");

        // The walls rising, from outside and once from inside.
        camera(wideEye, wideLook);
        // The wall captions fit walls starting near tick 315 and taking 10 ticks a block. (1500 −
        // 315) / 10 ≈ 118, (2600 − 315) / 10 ≈ 228, and 315 + 369 × 10 = 4005, the closing tick
        // used below.
        domeAt(1500L);
        shot("dome_walls_low_day",
                "The walls rising from the ground (75 s in, about 118 of 369 blocks, a block every"
                        + " half second): the bottom rows round the floor's rim, through the house"
                        + " and the hill");
        domeAt(2600L);
        shot("dome_walls_half_day",
                "The walls part way up (130 s in, about 228 of 369): row after row with a ragged top"
                        + " edge, the north and east gates' Core Mesh in them, the wall through the"
                        + " house (left) and the hill (right)");
        camera(insideEye, insideLook);
        // No domeAt call comes before this shot, so it shows the same moment as the shot before,
        // seen from inside.
        shot("dome_walls_half_inside_day",
                "The same moment from inside, north-west of the Core: the ragged edge against the"
                        + " sky, the house's corner in the south-east wall, the oak inside still"
                        + " standing, the chests, furnace and Crafter by the Core");
        camera(wideEye, wideLook);
        domeAt(3600L);
        shot("dome_walls_nearly_closed_day",
                "Nearly closed (180 s in, about 328 of 369): only the top rows left, the crown last");

        // Closed, then hollowed out from the top down.
        domeAt(4005L);
        shot("dome_closed_day",
                "Closed (200 s in, all 369 blocks): the house and the hill cut off at the wall,"
                        + " their outer parts and the birch left as they were");
        camera(insideEye, insideLook);
        // 4105 is 100 ticks (5 s) after closing at 4005. At one layer a second, that is five
        // layers hollowed.
        domeAt(4105L);
        shot("dome_hollowing_inside_day",
                "Hollowing (205 s in): the inside is eaten a layer a second from the top down;"
                        + " the top five layers are gone, so the oak inside is down to its trunk"
                        + " and lowest leaves, the house's corner to its walls, and the hill"
                        + " (three high) not reached yet");
        // 4221 ticks is about 211 s, the "3.5 min" of the caption.
        domeAt(4221L);
        shot("dome_complete_inside_day",
                "Complete (3.5 min in): air above the Core, Infested Ground under it, the two"
                        + " chests, the furnace and the Core Crafter untouched; daylight comes in"
                        + " through the four mesh gates");

        // The complete dome at eye height inside, then from outside and at the east gate.
        camera(floorEye, floorLook);
        shot("dome_complete_floor_day",
                "Complete, at a player's eye height inside, from by the north gate: the Core in"
                        + " the middle of its Infested Ground floor, the two chests (left), the"
                        + " Core Crafter and the furnace (right) kept; the south gate's mesh"
                        + " behind");
        camera(wideEye, wideLook);
        shot("dome_complete_day",
                "Complete from the north-east: the dome over the Core, the house's outer part"
                        + " (left) and the hill's outer half with its birch (right) left standing"
                        + " against it; a turret's growth starts on the crown");
        camera(farSideEye, wideLook);
        shot("dome_complete_far_side_day",
                "Complete from the south-west: the oak the south-west wall grew through, its"
                        + " outer half left; the oak well outside (left) untouched");
        camera(gateEye, gateLook);
        shot("dome_gate_close_day",
                "The east gate close up: the 3x3 Core Mesh, its porch of Infested Ground laid"
                        + " in front and its lane open, the house's end to the left");

        // Night: the complete dome from outside and from inside.
        server(server -> Showcase.setDayTime(server, 18_000L));
        waitFor("night to reach the client", () -> {
            long time = Minecraft.getInstance().level.getDayTime() % 24_000L;
            return time >= 17_000L && time <= 19_000L;
        }, 100);
        camera(wideEye, wideLook);
        waitTicks(20);
        shot("dome_complete_night",
                "The complete dome at midnight from the north-east, the house's torch by its door");

        camera(insideEye, insideLook);
        shot("dome_complete_inside_night", "Inside the complete dome at midnight: lit only by the Core's glow");

        planVineShots(s);

        planGuardianShots(s);
    }

    /** The Guardians: the walker, the wall climber, the row's forms, Guardians II to IV,
     *  then the night glow. */
    private static void planGuardianShots(Showcase.Stage s) {
        Vec3 path = s.at(47.0, 0.0, -99.5);
        Vec3 row = s.at(50.5, 0.0, -88.5);
        server(server -> Showcase.setDayTime(server, 6_000L));
        camera(path.add(0.0, 6.0, 16.0), path.add(0.0, 0.8, 4.0));
        waitTicks(60);
        server(Showcase::placeGuardians);
        // Wait until at least five Guardians are near and every section has rendered.
        waitFor("the Guardians to be seen",
                () -> entitiesNear(path.add(0.0, 0.0, 6.0), 24.0, CoreGuardianEntity.class) >= 5
                        && Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 600);
        waitTicks(40);
        shot("guardians_wide_day",
                "The Guardians by day from the south: the walker by its mossy wall (back),"
                        + " the row (front): hiding on its web, on its web among Sap Webs,"
                        + " chrysalis, fallen, twitching, dying, dead");

        for (int i = 0; i < 6; i++) {
            // The camera is placed relative to the walker again before every frame, because it
            // moves between frames. The two-tick wait comes after each placement and before
            // shotNow.
            cameraOnWalkingGuardian(s, new Vec3(0.0, 1.6, 5.2), new Vec3(0.0, 0.6, -0.6));
            waitTicks(2);
            shotNow("guardian_walk_side_" + i,
                    "The walker from the south, frame " + (i + 1) + " of 6 (4 ticks apart): its"
                            + " feet planted or mid-step, alternating sets of four");
            waitTicks(4);
        }
        cameraOnWalkingGuardian(s, new Vec3(2.6, 1.0, 2.6), new Vec3(0.0, 1.0, -1.6));
        waitTicks(2);
        shotNow("guardian_wall_close",
                "Close from the south-east: its left (north) feet gripping the mossy wall's face");
        waitTicks(6);
        cameraOnWalkingGuardian(s, new Vec3(0.2, 7.0, 0.6), new Vec3(0.0, 0.0, 0.0));
        waitTicks(2);
        shotNow("guardian_walk_top",
                "From above: the eight legs round the body, the knees high, the feet on the"
                        + " ground and the wall");
        waitTicks(6);
        cameraOnWalkingGuardian(s, new Vec3(-3.4, 0.9, 2.4), new Vec3(0.0, 0.8, 0.0));
        waitTicks(2);
        shotNow("guardian_front_low",
                "Low from the front-left: its eye bumps, chelicerae and the small lumpy"
                        + " abdomen behind (the box model)");

        // G2e climbing the mossy wall, from three sides.
        Vec3 climb = s.at(62.5, 0.0, -100.5);
        camera(climb.add(0.0, 2.0, 6.5), climb.add(0.0, 1.9, -0.5));
        shot("guardian_wall_climb",
                "G2e climbing the mossy wall, straight on from the south: its body along the"
                        + " face, head up; every foot gripping the face at or below its hip,"
                        + " none reaching up over the body");
        camera(climb.add(6.5, 2.0, 1.0), climb.add(0.0, 1.9, 0.6));
        shot("guardian_wall_climb_side",
                "G2e from the east along the wall: the body lying along the face, its knees"
                        + " bent out from it");
        camera(climb.add(3.6, 2.6, 5.6), climb.add(0.0, 2.0, 0.0));
        shot("guardian_wall_climb_three_quarter", "G2e from the south-east: the climber on the face");

        // Row Guardians stand at x 40 plus their GUARDS_ROW_X offset, plus 0.5 for the block's
        // centre. names and what hold seven entries each and are indexed by the same i, so
        // GUARDS_ROW_X must not have more than seven entries or names[i] throws
        // ArrayIndexOutOfBoundsException. Reordering the row means reordering both arrays with it.
        for (int i = 0; i < Showcase.GUARDS_ROW_X.length; i++) {
            Vec3 at = s.at(40 + Showcase.GUARDS_ROW_X[i] + 0.5, 0.0, -88.5);
            String[] names = {"guardian_hidden_web_close", "guardian_on_web_close",
                    "guardian_chrysalis_close", "guardian_death_fallen_close",
                    "guardian_death_twitch_close",
                    "guardian_death_dying_close", "guardian_death_dead_close"};
            String[] what = {"Hiding on its large web: nearly invisible (faint), the pale web"
                            + " round it plainly visible, a pig wound in a blocky silk cocoon"
                            + " on the web (east)",
                    "On its large web, seen: the pale sheet under it, pale Sap Webs round it",
                    "The chrysalis: a lumpy growth of boxes wrapped in roots, its cracks"
                            + " glowing",
                    "G2d fallen (revivable): on its back in the death curl, the legs curled in"
                            + " over the belly, feet near the middle, eyes dark",
                    "G2d fallen, a leg mid-twitch (its front-left middle leg flung out and "
                            + "up)",
                    "G2d dead for good: halfway through the vanilla death tilt, still curled",
                    "G2d dead for good: at the end of the death tilt, on its side, still "
                            + "curled (then gone with the vanilla poof)"};
            // Only the hiding Guardian's view is shifted 1 block east, so the cocoon on its web,
            // east of it, stays in frame.
            camera(at.add(i == 0 ? 1.0 : 0.0, 2.4, 5.0), at.add(i == 0 ? 1.0 : 0.0, 0.5, 0.0));
            shot(names[i], what[i]);
            // The fallen Guardian (index 3) gets two extra views, from its side and from above,
            // before the loop moves on.
            if (i == 3) {
                camera(at.add(4.4, 1.5, 0.3), at.add(0.0, 0.8, 0.0));
                shot("guardian_death_fallen_side",
                        "G2d fallen, from its left side (east): the body on its back, the legs"
                                + " folded over it, knees bent, feet tucked in");
                camera(at.add(0.3, 5.0, 1.2), at.add(0.0, 0.6, 0.0));
                shot("guardian_death_fallen_top",
                        "G2d fallen, from above: the eight legs curled in round the belly");
            }
        }

        // Guardian II: beside Guardian I, close, from above, low from the front, hiding on
        // its web, then in the breach it broke.
        Vec3 pair = s.at(40.0 + Showcase.GUARDS_ROW2_X[1] / 2.0 + 0.5, 0.0, -79.5);
        Vec3 two = s.at(40 + Showcase.GUARDS_ROW2_X[1] + 0.5, 0.0, -79.5);
        Vec3 twoHidden = s.at(40 + Showcase.GUARDS_ROW2_X[2] + 0.5, 0.0, -79.5);
        Vec3 breach = s.at(40 + Showcase.GUARDS_ROW2_X[3] + 0.5, 0.0, -79.5);
        camera(pair.add(0.0, 3.4, 8.0), pair.add(0.0, 0.6, 0.0));
        shot("guardian_ii_beside_i", "Guardian II (right) beside a Guardian I (left), each on its large web: the"
                + " same creature; II's own markings - bone ridges by the thorax groove,"
                + " broad bruise bands and bone knobs on the abdomen, bone-banded legs");
        camera(two.add(2.8, 2.0, 3.8), two.add(0.0, 0.6, 0.0));
        shot("guardian_ii_close",
                "Guardian II close from the south-east: the bone ridges and the scar on its"
                        + " thorax, the bruise bands, the bone claws");
        camera(two.add(0.3, 5.0, 1.0), two.add(0.0, 0.6, 0.0));
        shot("guardian_ii_top", "Guardian II from above: the two bone ridges either side of the groove,"
                + " the scar across the plates, the bruise bands and bone knobs");
        camera(two.add(-1.4, 1.0, 3.4), two.add(0.0, 0.9, 0.0));
        shot("guardian_ii_front", "Guardian II low from the front: the bone brow over its eyes, its longer"
                + " fangs");
        camera(twoHidden.add(0.0, 2.4, 5.0), twoHidden.add(0.0, 0.5, 0.0));
        shot("guardian_ii_hidden_close", "Guardian II hiding on its large web: nearly invisible, the web"
                + " plainly visible (Guardian I's ambush rules)");
        camera(breach.add(-4.2, 2.2, 4.2), breach.add(0.4, 0.8, 0.0));
        shot("guardian_ii_breach",
                "Guardian II in the breach it broke through a dirt wall hunting, from the"
                        + " west: the hole its body's size, the wall round it standing");

        // Guardian III: beside Guardian II, close, from above, low from the front, spitting
        // sap, then hiding on its web.
        Vec3 pair3 = s.at(
                40.0 + (Showcase.GUARDS_ROW3_X[0] + Showcase.GUARDS_ROW3_X[1]) / 2.0 + 0.5, 0.0, -79.5);
        Vec3 three = s.at(40 + Showcase.GUARDS_ROW3_X[1] + 0.5, 0.0, -79.5);
        // The ±3.5 puts each camera target halfway between Guardian III and what it spits at, 7
        // blocks away, so both fit in one frame. The tree lies east of X[2] and the Brute west of
        // X[3].
        Vec3 spitTree = s.at(40 + Showcase.GUARDS_ROW3_X[2] + 3.5 + 0.5, 0.0, -79.5);
        Vec3 spitBrute = s.at(40 + Showcase.GUARDS_ROW3_X[3] - 3.5 + 0.5, 0.0, -79.5);
        Vec3 threeHidden = s.at(40 + Showcase.GUARDS_ROW3_X[4] + 0.5, 0.0, -79.5);
        camera(pair3.add(0.0, 3.4, 8.0), pair3.add(0.0, 0.6, 0.0));
        shot("guardian_iii_beside_ii", "Guardian III (right) beside a Guardian II (left), each on its large web: the"
                + " same creature; III's own markings - moss and lichen on its plates,"
                + " bark-grain ridges, pale sap bands and sap-swollen galls on the abdomen,"
                + " moss-banded legs");
        camera(three.add(2.8, 2.0, 3.8), three.add(0.0, 0.6, 0.0));
        shot("guardian_iii_close",
                "Guardian III close from the south-east: the moss on its plates and legs, the"
                        + " pale sap bands, the sap-swollen galls");
        camera(three.add(0.3, 5.0, 1.0), three.add(0.0, 0.6, 0.0));
        shot("guardian_iii_top", "Guardian III from above: the bark-grain ridges either side of the groove,"
                + " moss and lichen, the sap bands across the abdomen");
        camera(three.add(-1.4, 1.0, 3.4), three.add(0.0, 0.9, 0.0));
        shot("guardian_iii_front", "Guardian III low from the front: the moss brow over its eyes, its sap-wet"
                + " fang tips");
        // Spitting sap at an Ascended Tree to the east and a Brute Guard to the west, each
        // 7 blocks away, seen from the south.
        camera(spitTree.add(0.0, 2.6, 7.5), spitTree.add(0.0, 1.2, 0.0));
        shot("guardian_iii_spit_tree", "Guardian III (left) spitting a sap glob (green, mid-arc) at an"
                + " Ascended Tree (right) 7 blocks east, to mend it");
        camera(spitBrute.add(0.0, 2.6, 7.5), spitBrute.add(0.0, 1.2, 0.0));
        shot("guardian_iii_spit_brute", "Guardian III (right) spitting a sap glob (green, mid-arc) at a Brute"
                + " Guard (left) 7 blocks west, to heal it");
        camera(threeHidden.add(0.0, 2.4, 5.0), threeHidden.add(0.0, 0.5, 0.0));
        shot("guardian_iii_hidden_close", "Guardian III hiding on its large web (nothing to heal): nearly"
                + " invisible, the web plainly visible (Guardian I's ambush rules)");

        // Guardian IV: the same creature, a heartwood skin and a bite that stuns.
        Vec3 pair4 = s.at(40.0 + Showcase.GUARDS_ROW4_X[1] / 2.0 + 0.5, 0.0, -70.5);
        Vec3 four = s.at(40 + Showcase.GUARDS_ROW4_X[1] + 0.5, 0.0, -70.5);
        Vec3 fourHidden = s.at(40 + Showcase.GUARDS_ROW4_X[2] + 0.5, 0.0, -70.5);
        // By the heart, inside the dome with its south half left off.
        Vec3 dome = s.at(80.5, 0.0, -115.5);
        // GUARDS_DOME_HOME gives the x offset at index 0 and the z offset at index 1, both
        // relative to the dome's centre.
        Vec3 heartHome = dome.add(Showcase.GUARDS_DOME_HOME[0], 0.0, Showcase.GUARDS_DOME_HOME[1]);
        camera(pair4.add(0.0, 3.4, 8.0), pair4.add(0.0, 0.6, 0.0));
        shot("guardian_iv_beside_iii", "Guardian IV (right) beside a Guardian III (left), each on its large web: the"
                + " same creature; IV's own markings - dark heartwood-red plates with"
                + " growth-ring grain, bruise heart veins down its sides, the growth rings "
                + "of"
                + " a cut trunk on its abdomen, heartwood-banded legs");
        camera(four.add(2.8, 2.0, 3.8), four.add(0.0, 0.6, 0.0));
        shot("guardian_iv_close",
                "Guardian IV close from the south-east: the heartwood plates, the bruise"
                        + " veins on its sides, the rings on its abdomen, the heartwood knots");
        camera(four.add(0.3, 5.0, 1.0), four.add(0.0, 0.6, 0.0));
        shot("guardian_iv_top", "Guardian IV from above: the growth-ring grain round the front of its"
                + " thorax, the cut-trunk rings across its abdomen");
        camera(four.add(-1.4, 1.0, 3.4), four.add(0.0, 0.9, 0.0));
        shot("guardian_iv_front",
                "Guardian IV low from the front: the heartwood brow over its eyes, its bone"
                        + " fangs with bruise tips (the stunning bite)");
        camera(fourHidden.add(0.0, 2.4, 5.0), fourHidden.add(0.0, 0.5, 0.0));
        shot("guardian_iv_hidden_close", "Guardian IV hiding on its large web: nearly invisible, the web"
                + " plainly visible (Guardian I's ambush rules)");
        camera(dome.add(2.0, 4.5, 13.0), dome.add(-1.5, 0.8, -1.5));
        shot("guardian_iv_by_the_heart", "Guardian IV at home by the heart, inside the dome (its south half left"
                + " off for the picture): on its large web on the dome's floor beside the"
                + " Core and its heart, a pig pinned on the web, cocooning");
        // The eye is placed relative to the dome, but the look is aimed at the Guardian's home, so
        // the heart and the web share the frame.
        camera(dome.add(-0.4, 2.4, 3.6), heartHome.add(0.0, 0.6, 0.0));
        shot("guardian_iv_by_the_heart_close", "Guardian IV by the heart, close from the south-east: the heart"
                + " (left), the Guardian IV on its web, the pinned pig's cocoon behind it");

        server(server -> Showcase.setDayTime(server, 18_000L));
        camera(row.add(0.0, 5.0, 12.0), row.add(0.0, 0.5, -4.0));
        waitTicks(20);
        shot("guardians_wide_night",
                "The Guardians at midnight: their eyes, pores and the chrysalis cracks glowing"
                        + " dim sickly yellow-green");
        // Each pair together for the glow.
        camera(pair.add(0.0, 3.0, 7.0), pair.add(0.0, 0.6, 0.0));
        shot("guardian_ii_night",
                "Guardian I and Guardian II at midnight: the same eyes and pores glowing");
        camera(pair3.add(0.0, 3.0, 7.0), pair3.add(0.0, 0.6, 0.0));
        shot("guardian_iii_night",
                "Guardian II and Guardian III at midnight: the same eyes and pores glowing");
        camera(pair4.add(0.0, 3.0, 7.0), pair4.add(0.0, 0.6, 0.0));
        shot("guardian_iv_night",
                "Guardian III and Guardian IV at midnight: the same eyes and pores glowing");
        cameraOnWalkingGuardian(s, new Vec3(0.0, 1.4, 4.6), new Vec3(0.0, 0.7, 0.0));
        waitTicks(2);
        shotNow("guardian_walk_night", "The walker at midnight, close");
    }
}
