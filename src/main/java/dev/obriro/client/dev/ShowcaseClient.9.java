package dev.obriro.client.dev;
import dev.obriro.client.InfectedCarcassRenderer;
import dev.obriro.colony.ColonyCarcasses;
import dev.obriro.debug.Showcase;
import dev.obriro.entity.CoreGuardianEntity;
import dev.obriro.entity.CoreVineEntity;
import dev.obriro.registry.ModBlocks;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Client side of the showcase: stages the scenes, moves the camera and waits until the client has
 * received and drawn them before each shot.
 */
@EventBusSubscriber(modid = "core_colony", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ShowcaseClient {

    /** One queued step; returns true once it is done. */
    @FunctionalInterface
    private interface Step {
        /**
         * Called once per frame with the frame count; returning false keeps the step waiting.
         */
        boolean tick(int frame);
    }

    private static Showcase.Stage stage;

    /**
     * Plans only append to this list, so the order of the calls in a plan is the order the client
     * runs them in; a step stays queued until its tick returns true.
     */
    private static final List<Step> steps = new ArrayList<>();

    /**
     * Guardian III resting at an Ascended Tree's foot, then walking the vein trail to a second tree,
     * each by day and at midnight.
     */
    private static void planNomadShots(Showcase.Stage showcase) {
        Vec3 origin = showcase.at(10.5, 0.0, -189.5);
        Vec3 rest = origin.add(3.0, 0.6, 0.0);
        Vec3 mid = origin.add(8.0, 0.8, 0.0);
        // From the resting spot the camera is 5.5 east and 6.5 south, about 8.5 blocks away across
        // the ground, which is the 8 blocks the shot describes.
        Vec3 restEye = rest.add(5.5, 1.8, 6.5);
        Vec3 restClose = rest.add(2.8, 1.2, 3.4);
        Vec3 roadEye = mid.add(-0.5, 4.5, 14.0);
        Vec3 roadLow = mid.add(2.5, 1.5, 7.5);

        // Resting at the nearer tree's foot, by day.
        server(srv -> Showcase.setDayTime(srv, 6000L));
        // The camera moves before the scene is placed, and the wait below also requires every
        // section to be drawn, so the shot waits for the scene as seen from that camera.
        camera(restEye, rest.add(-1.5, 0.0, 0.0));
        waitTicks(60);
        server(Showcase::placeNomad);
        // Placement on the server only queues the change; the shot waits until the client holds
        // the Guardian as well.
        waitFor("the nomad to be seen", () -> entitiesNear(rest, 4.0, CoreGuardianEntity.class) >= 1
                && Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 600);
        waitTicks(40);
        shot("guardian_nomad_rest_day", "Guardian III resting at an Ascended Tree's foot by day, from 8 blocks: no web under it, the colony's veins round the tree, a second tree 16 blocks east");

        camera(restClose, rest.add(-1.2, 0.2, 0.0));
        shot("guardian_nomad_rest_close_day", "The resting Guardian III close by day: its body 3 blocks from the trunk, legs on the bare veins");

        // The same at midnight.
        server(srv -> Showcase.setDayTime(srv, 18000L));
        // 6000 is noon and 18000 midnight in the game's day clock. The pause gives the new time a
        // second to reach the client before the shot.
        waitTicks(20);
        camera(restEye, rest.add(-1.5, 0.0, 0.0));
        shot("guardian_nomad_rest_night", "Guardian III resting at the tree's foot at midnight");
        camera(restClose, rest.add(-1.2, 0.2, 0.0));
        shot("guardian_nomad_rest_close_night", "The resting Guardian III close at midnight");

        // On the road between the two trees, at midnight and then by day.
        server(Showcase::nomadOnTheRoad);
        waitTicks(50);
        camera(roadEye, mid);
        shot("guardian_nomad_road_night", "Guardian III on the road between the two trees at midnight, walking along the vein trail");
        camera(roadLow, mid);
        shot("guardian_nomad_road_low_night", "On the road, low and closer, at midnight: its legs stepping");

        server(srv -> Showcase.setDayTime(srv, 6000L));
        waitTicks(20);
        camera(roadEye, mid);
        shot("guardian_nomad_road_day", "Guardian III on the road between the two trees by day");
        camera(roadLow, mid);
        shot("guardian_nomad_road_low_day", "On the road, low and closer, by day");
    }

    /**
     * Guardian II's lair mouth: the silk lid over the pit, then sprung by a pig with the Stalker
     * coming up the ramp, by day and at midnight.
     */
    private static void planPitShots(Showcase.Stage showcase) {
        Vec3 lid = showcase.at(10.0, 6.0, -149.0);
        // 1.62 up is a standing player's eye height.
        Vec3 eyes = lid.add(0.4, 1.62, 4.0);     // 4 blocks out, eye level
        Vec3 above = lid.add(0.6, 5.5, 3.2);

        Vec3 into = lid.add(3.3, 4.3, 2.0);
        Vec3 down = lid.add(0.3, 6.5, 1.4);

        server(srv -> Showcase.setDayTime(srv, 6000L));
        camera(eyes, lid.add(0.0, 0.0, -0.5));
        waitTicks(60);
        server(Showcase::placePit);
        // There is no entity here to wait for, so the pause lets the changed blocks arrive before
        // the render check. Otherwise that check could pass on the scene as drawn before the pit
        // was placed.
        waitTicks(20);
        waitFor("the lair mouth to be drawn", () -> Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 600);
        waitTicks(40);
        shot("guardian_pit_lid_day",
                "Guardian II's lair mouth from 4 blocks away by day, a player's eyes: the silk lid over the 2 x 2 pit in front of the ramp passes for the grass round it (faint silk threads, a seam round its edge)");
        camera(above, lid.add(0.0, 0.0, -0.8));
        shot("guardian_pit_lid_above_day",
                "The lid and the lair's mouth from above by day: the ramp going down north into the mound, the lid on the ground at its top (left two columns)");
        server(srv -> Showcase.setDayTime(srv, 18000L));
        camera(eyes, lid.add(0.0, 0.0, -0.5));
        waitTicks(20);
        shot("guardian_pit_lid_night", "The lid from 4 blocks away at midnight: ground");
        // A pig springs the lid, then the Stalker comes for it.
        server(Showcase::dropPitPig);
        waitTicks(30);
        server(Showcase::pitStalkerComes);
        waitTicks(30);
        camera(into, lid.add(-0.6, -2.6, -0.9));
        shot("guardian_pit_sprung_night", "A pig walked onto the lid: it gave way, the pig is down in the pit (3 deep), and the Stalker comes up the ramp for it - at midnight, from the east");
        // Aimed 3 below the lid, the pit's depth given in the shots.
        camera(down, lid.add(0.0, -3.0, -0.6));
        shot("guardian_pit_sprung_above_night", "Straight down into the sprung pit at midnight: the pig at its bottom, the Stalker's legs on the ramp beside it");
        camera(eyes, lid.add(0.0, -0.8, -0.8));
        shot("guardian_pit_sprung_eyes_night", "The sprung pit from 4 blocks away at midnight: the hole where the lid was, the Stalker at the ramp's top");
        server(srv -> Showcase.setDayTime(srv, 6000L));
        camera(into, lid.add(-0.6, -2.6, -0.9));
        waitTicks(20);
        shot("guardian_pit_sprung_day", "The sprung pit by day: the pig in the 2 x 2 hole, the Stalker coming up the ramp beside it");
        camera(down, lid.add(0.0, -3.0, -0.6));
        shot("guardian_pit_sprung_above_day", "Straight down into the sprung pit by day");
        camera(eyes, lid.add(0.0, -0.8, -0.8));
        shot("guardian_pit_sprung_eyes_day", "The sprung pit from 4 blocks away by day");
    }

    // A vine at a hole's edge holding a pig out over the drop; the vines are placed only when asked.
    private static void planVineHangShots(Showcase.Stage showcase, boolean place) {
        Vec3 vine = showcase.at(95.5, 0.0, -59.5);
        server(srv -> Showcase.setDayTime(srv, 6000L));
        camera(vine.add(2.6, 2.7, -3.6), vine.add(1.1, -0.2, 0.0));
        // Without placing, the scene must already hold the vine and pig, since the wait below
        // still asks for both.
        if (place) {
            waitTicks(60);
            server(Showcase::placeVines);
        }
        // The pig is looked for about 1.3 east of the vine, out over the hole, where the camera
        // aims.
        waitFor("the hanging pig to be drawn", () -> entitiesNear(vine, 4.0, CoreVineEntity.class) >= 1
                && entitiesNear(vine.add(1.3, 0.0, 0.0), 2.0, Pig.class) >= 1
                && Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 600);
        waitTicks(30);
        shot("vine_hang", "The hold as a tether: a vine at the edge of a hole 3 deep holds a pig out over it - nothing under the pig, it hangs where the vine holds it (a little lower than over ground, swung a little to one side), the stalk arched over and coiled round it, the pig facing away from the vine");
        camera(vine.add(1.1, 1.6, 4.4), vine.add(1.0, -0.1, 0.0));
        shot("vine_hang_side", "The hang from the south: the vine on its root at the hole's edge (left), its stalk arched over to the coils round the pig held out over the drop (right)");
        camera(vine.add(1.2, 3.8, -1.8), vine.add(1.4, -0.8, 0.1));
        shot("vine_hang_above", "The hang from above: the hole under the pig, its walls going down three blocks");
        server(srv -> Showcase.setDayTime(srv, 18000L));
        camera(vine.add(2.6, 2.7, -3.6), vine.add(1.1, -0.2, 0.0));
        waitTicks(20);
        shot("vine_hang_night", "The hang at midnight: the vine's sap beads glowing dim over the hole");
    }

    // The vine upgrade as a trio in a row: a plain vine, one in its cocoon and an upgraded one.
    private static void planVineUpgradeShots(Showcase.Stage showcase) {
        Vec3 plain = showcase.at(70.5, 0.0, -59.5);
        Vec3 cocoon = plain.add(5.0, 0.0, 0.0);
        Vec3 upgraded = plain.add(10.0, 0.0, 0.0);
        server(srv -> Showcase.setDayTime(srv, 6000L));

        camera(cocoon.add(0.0, 2.6, -8.5), cocoon.add(0.0, 0.8, 0.0));
        // The plain and upgraded vines stand 5 blocks either side of the cocoon, so a radius of 7
        // takes in all three.
        waitFor("the vine upgrade's trio to be drawn", () -> entitiesNear(cocoon, 7.0, CoreVineEntity.class) >= 3
                && Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 300);
        waitTicks(20);
        shot("vine_upgrade_trio_day",
                "The upgrade, from the north, left to right as seen: upgraded (lower, reaching along the ground, see-through), in its cocoon, a plain rooted vine to compare");
        camera(cocoon.add(0.4, 1.4, -3.0), cocoon.add(0.0, 0.9, 0.0));
        shot("vine_cocoon_close_day",
                "In its cocoon (15 s when idle once the colony has 35 Ascended Trees): the vine wound tight round itself into an upright pod, breathing");

        camera(upgraded.add(0.9, 1.3, -3.2), upgraded.add(0.6, 0.6, 0.0));
        shot("vine_upgraded_close_day",
                "Upgraded: the stalk lower, the hook reaching out along the ground, wider, the whole vine see-through (alpha 0.6, the glow dimmed)");
        camera(upgraded.add(-2.6, 1.0, 2.0), upgraded.add(0.6, 0.5, 0.0));
        shot("vine_upgraded_back_day",
                "Upgraded from the south-west, low: the Infested Ground showing through it");

        server(srv -> Showcase.setDayTime(srv, 18000L));
        camera(cocoon.add(0.0, 2.6, -8.5), cocoon.add(0.0, 0.8, 0.0));
        waitTicks(20);
        shot("vine_upgrade_trio_night",
                "The upgrade's trio at midnight: the upgraded vine's sap beads dimmer than the plain one's");
        camera(cocoon.add(0.4, 1.4, -3.0), cocoon.add(0.0, 0.9, 0.0));
        shot("vine_cocoon_close_night", "The cocoon at midnight, close");
        camera(upgraded.add(0.9, 1.3, -3.2), upgraded.add(0.6, 0.6, 0.0));
        shot("vine_upgraded_close_night", "The upgraded vine at midnight, close");
    }

    /**
     * The Gas Mask scene: the items in frames on a wall, and the masks worn by two armour stands
     * and a zombie in front of it.
     */
    private static void planGasMaskShots(Showcase.Stage showcase) {
        Vec3 wall = showcase.at(43.5, 0.0, -129.5);
        Vec3 front = showcase.at(43.5, 0.0, -124.5);
        server(srv -> Showcase.setDayTime(srv, 6000L));
        camera(front.add(0.0, 2.4, 6.5), wall.add(0.0, 1.0, 0.0));
        waitTicks(40);
        server(Showcase::placeGasMasks);
        // Three wearers (two armour stands and the zombie, all living entities), and six frames:
        // four items below and two eggs above.
        waitFor("the masks to be seen", () -> entitiesNear(front, 4.0, LivingEntity.class) >= 3
                && entitiesNear(wall, 4.0, ItemFrame.class) >= 6
                && Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 300);
        waitTicks(40);
        shot("gasmask_wide_day",
                "The Gas Mask by day from the south: the frames on the wall (below: Gas Mask, Empty Gas Mask, Infested Sponge, Wet Infested Sponge; above: the Wrapping Vine and Guardian spawn eggs), in front an armour stand in the Gas Mask, a zombie in it, an armour stand in the Empty Gas Mask");
        camera(wall.add(0.0, 1.6, 2.6), wall.add(0.0, 1.5, 0.0));
        shot("gasmask_items_close_day",
                "The items close: the Gas Mask and the Empty Gas Mask (left), the Infested Sponge and the Wet one (right), the two new spawn eggs above");

        // Each wearer close from the front; the zombie (index 1) from slightly to its right.
        for (int i = 0; i < Showcase.MASKS_WORN_X.length; i++) {
            // Wearers are placed from x = 40 plus each offset, not from the wall's 43.5.
            Vec3 worn = showcase.at(40.0 + Showcase.MASKS_WORN_X[i], 0.0, -124.5);
            // These arrays assume at most three wearers, with the zombie at index 1.
            String[] name = {"gasmask_worn_stand_close_day", "gasmask_worn_zombie_close_day",
                    "gasmask_empty_worn_close_day"};
            String[] what = {"The Gas Mask worn, on an armour stand, close from the front",
                    "The Gas Mask worn by a zombie (a player's shape), close from the front-right",
                    "The Empty Gas Mask worn, on an armour stand, close from the front"};
            camera(worn.add(i == 1 ? 0.7 : 0.0, 1.85, 1.5), worn.add(0.0, 1.7, 0.0));
            shot(name[i], what[i]);
        }
        // The zombie's mask from its left side.
        Vec3 zombie = showcase.at(40.0 + Showcase.MASKS_WORN_X[1], 0.0, -124.5);
        camera(zombie.add(1.5, 1.8, 0.0), zombie.add(0.0, 1.7, 0.0));
        shot("gasmask_worn_zombie_side_day",
                "The Gas Mask worn by the zombie, from its left side (east): the filter and the strap");

        server(srv -> Showcase.setDayTime(srv, 18000L));
        camera(front.add(0.0, 2.4, 6.5), wall.add(0.0, 1.0, 0.0));
        waitTicks(20);
        shot("gasmask_wide_night", "The Gas Mask scene at midnight");
    }

    /**
     * A row of carcass trees whose bodies should all hang head up, shot with the trees and
     * chrysalises, then again with the bodies alone.
     */
    private static void planUprightShots(Showcase.Stage showcase) {
        server(srv -> Showcase.setDayTime(srv, 6000L));
        Vec3 cocoonRow = cocoonRow(showcase);
        int kinds = Showcase.UPRIGHT_KINDS.size();
        double treeStep = 8.0;
        // Integer division happens before the widening, so 5 kinds give half = 2, not 2.5.
        double half = (kinds / 2);
        // With 6 kinds and half = 3, tree i stands at (i - 3) * 8, from -24 to +16, so the row's
        // middle is -4, which is -0.5 * 8. This only holds for an even number of kinds.
        Vec3 rowMiddle = cocoonRow.add(-0.5 * treeStep, 0.0, 0.0);
        camera(rowMiddle.add(0.0, 6.0, 22.0), rowMiddle.add(0.0, 2.6, 0.0));

        waitTicks(60);
        server(Showcase::placeUprightRow);
        waitFor("the carcass trees to reach the client",
                () -> cocoonsNear(cocoonRow, 30.0) >= kinds, 300);
        waitFor("the trees to be drawn", () -> Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 300);
        waitTicks(40);
        shot("row_day",
                "The carcass trees from the south, left to right a sea turtle's, a cow's, a spider's, a villager's, a rabbit's, a pig's: every body the right way up");

        uprightCloseUps(cocoonRow, "", "chrysalis");
        // The same shots with only the bodies drawn, switched back off afterwards.
        steps.add((Step) frame -> { InfectedCarcassRenderer.showcaseBodiesOnly = true; return true; });
        camera(rowMiddle.add(0.0, 3.0, 14.0), rowMiddle.add(0.0, 2.0, 0.0));
        shot("bodies_row_day",
                "The same row with the trees and chrysalises hidden (showcase only): the bodies alone, each where it hangs in its cocoon, every one head up");
        uprightCloseUps(cocoonRow, "bodies_", "body alone (tree and chrysalis hidden)");
        // Switching it back off is needed, or every shot queued after this one would be drawn with
        // the bodies alone.
        steps.add((Step) frame -> { InfectedCarcassRenderer.showcaseBodiesOnly = false; return true; });
    }

    private static void uprightCloseUps(Vec3 cocoonRow, String prefix, String what) {
        // Each tree close from the front, then from its right front, framed by the tree's height.
        int kinds = Showcase.UPRIGHT_KINDS.size();
        double treeStep = 8.0;
        double half = (kinds / 2);
        for (int i = 0; i < kinds; i++) {
            // The registry path names both the shot file and the size lookup, so both follow the
            // entity type's key.
            String name = EntityType
                    .getKey(Showcase.UPRIGHT_KINDS.get(i)).getPath();
            float high = ColonyCarcasses.treeHeight(ColonyCarcasses.sizeOfKind(name));
            Vec3 at = cocoonRow.add((i - half) * treeStep, 0.0, 0.0);
            // Camera and aim scale with the tree's height. For a tree 6 tall: aim 2.82 up; front
            // camera 3 up and 5.8 south; side camera 4.3 east, 3 up and 3.7 south.
            Vec3 middle = at.add(0.0, high * 0.47, 0.0);
            camera(at.add(0.0, high * 0.5, high * 0.7 + 1.6), middle);
            shot(prefix + name + "_front_day",
                    "The " + name + "'s " + what + " close from the front ("
                            + high + " tall tree): the right way up, head toward the top");
            camera(at.add(high * 0.55 + 1.0, high * 0.5, high * 0.45 + 1.0), middle);
            shot(prefix + name + "_side_day",
                    "The " + name + "'s " + what + " from its right front: which way the body faces (its back to the trunk)");
        }
    }

    /**
     * The carcass trees by size, their crowns from above, then the SubCore beside a SubCore tree,
     * by day and at midnight.
     */
    private static void planTreeShots(Showcase.Stage showcase) {
        server(srv -> Showcase.setDayTime(srv, 6000L));
        Vec3 cocoonRow = cocoonRow(showcase);
        double treeStep = 8.0;
        double half = (Showcase.COCOON_KINDS.size() / 2);
        Vec3 rowMiddle = cocoonRow.add(-0.5 * treeStep, 0.0, 0.0);
        camera(rowMiddle.add(0.0, 6.0, 22.0), rowMiddle.add(0.0, 2.6, 0.0));

        waitTicks(60);
        server(Showcase::placeCocoons);
        // One tree per kind plus the grey one.
        waitFor("the carcass trees to reach the client",
                () -> cocoonsNear(cocoonRow, 30.0) >= Showcase.COCOON_KINDS.size() + 1, 300);
        waitFor("the trees to be drawn", () -> Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 300);
        waitTicks(40);
        shot("row_day",
                "The carcass trees from the south (small, medium, large, a grey one in front): branches of different lengths and forks, crowns full");

        // Each point lies midway between two neighbouring trees. With 6 kinds and half = 3: small
        // at -20, between trees 0 and 1; medium at -4, between 2 and 3; large at +12, between 4
        // and 5.
        Vec3 small = cocoonRow.add((0.5 - half) * treeStep, 0.0, 0.0);
        Vec3 medium = cocoonRow.add((2.5 - half) * treeStep, 0.0, 0.0);
        Vec3 large = cocoonRow.add((4.5 - half) * treeStep, 0.0, 0.0);

        camera(small.add(0.0, 2.0, 6.5), small.add(0.0, 1.3, 0.0));
        shot("small_day", "Small carcass trees (rabbit, chicken)");

        camera(medium.add(0.0, 3.0, 9.5), medium.add(0.0, 2.3, 0.0));
        shot("medium_day",
                "Medium carcass trees (pig, villager): since L2 grown - a thick trunk (1.2+ across at its flared foot) on buttress roots, the chrysalis IN the trunk between bark lips, a full crown");

        camera(large.add(0.0, 4.0, 12.5), large.add(0.0, 3.2, 0.0));
        shot("large_day", "Large carcass trees (iron golem, ravager)");

        camera(rowMiddle.add(0.0, 16.0, 8.0), rowMiddle.add(0.0, 4.0, 0.0));
        shot("crowns_above_day", "The crowns from high above: leaf masses over the whole top, no bald spot");

        // The SubCore and the SubCore tree.
        Vec3 at = showcase.at(200.5, 0.0, 124.5);
        camera(at.add(-0.5, 3.6, 13.0), at.add(-0.5, 3.0, 0.0));

        waitTicks(20);
        server(Showcase::placeTrees);
        // Two are expected: the SubCore and the SubCore tree.
        waitFor("the SubCores to reach the client", () -> subCoresNear(at) >= 2, 300);
        waitFor("the SubCore scene to be drawn", () -> Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 300);
        waitTicks(40);
        shot("subcore_tree_day",
                "Left the SubCore (its root cage), right a SubCore tree: trunk 1.8 across, the caged seed its slightly wider midsection, thinner above, an uneven full crown");

        // The SubCore stands 3 west of this point and the tree 2 east of it.
        Vec3 pod = at.add(-3.0, 0.0, 0.0);
        Vec3 tree = at.add(2.0, 0.0, 0.0);
        camera(pod.add(0.9, 1.2, 2.2), pod.add(0.0, 0.55, 0.0));
        shot("subcore_cage_day", "The SubCore close: roots climbing out of the ground weave a cage round its seed");
        camera(tree.add(0.0, 3.4, 5.5), tree.add(0.0, 3.0, 0.0));
        shot("subcore_trunk_day",
                "The SubCore tree's trunk close: since L2 thick buttresses run up the bottom third, bulge out round the caged seed and back into the trunk over it; widest at the foot");

        // The same scenes at midnight.
        server(srv -> Showcase.setDayTime(srv, 18000L));
        camera(rowMiddle.add(0.0, 6.0, 22.0), rowMiddle.add(0.0, 2.6, 0.0));
        waitTicks(30);
        shot("row_night", "The carcass trees at midnight");
        camera(at.add(-0.5, 3.6, 13.0), at.add(-0.5, 3.0, 0.0));
        shot("subcore_tree_night", "The SubCore and the SubCore tree at midnight: the seeds' glow between the roots");
        camera(pod.add(0.9, 1.2, 2.2), pod.add(0.0, 0.55, 0.0));
        shot("subcore_cage_night", "The SubCore's root cage at midnight, close");
    }

    /** Advances the dome to the given clock and waits until it has got there. */
    private static void domeAt(long clock) {
        server(srv -> Showcase.advanceDome(srv, clock));
        // Later steps run only once the clock reports the target, since the server advance is only
        // queued.
        waitFor("the dome's clock to reach " + clock, () -> Showcase.domeClock() >= clock, 600);
    }

    /** Whether the client already shows the dome's Core and the chest beside it. */
    private static boolean domeSiteShown() {
        Minecraft mc = Minecraft.getInstance();
        // No level exists until the client has joined a world.
        if (mc.level == null) {
            return false;
        }
        // Needs the stage field set before it is called. The chest is looked for 2 east and 1
        // south of the Core.
        BlockPos core = BlockPos.containing(stage.at(-56.0, 0.0, 56.0));
        return mc.level.getBlockState(core).is(ModBlocks.CORE)
                && mc.level.getBlockState(core.offset(2, 0, 1)).is(Blocks.CHEST);
    }

    /** How the egg looks at each stage, for the shot descriptions. */
    private static final String[] EGG_LOOKS = {"",   // index 0 unused: stages count from 1

            "whole, no cracks and no glow (Phase 1, Development)",

            "one crack from the pit over the south edge, a hairline over the west edge, a dim ember in the pit (Phase 2, Incubation)",

            "longer cracks with branches and two chips knocked out (Phase 3, Awakening)",

            "cracks to the ground, the Core's eye looking out of the pit, a faint hatch line where Stage 5 breaks open (Phase 4, Revelation)",

            "broken open: a ragged shell with a violet lining, its outside cracks gone dark, only the floor inside glowing (Stage 5, used later)"};

    /** Where the egg of the given stage stands; the eggs are 4 blocks apart. */
    private static Vec3 egg(Showcase.Stage dome, int condition) {
        // Stage 1 stands at x 50.5 and stage 3 at 58.5; the 0.5 centres the point on its block.
        return dome.at(50 + (condition - 1) * 4 + 0.5, 0.5, -7.5);
    }

    private static Vec3 looks(Showcase.Stage pods) {
        return pods.at(84.5, 0.0, 18.5);
    }

    private static Vec3 subCore(Showcase.Stage other) {
        return other.at(150.5, 44.0, 70.5);
    }

    private static Vec3 subCoreEggs(Showcase.Stage other) {
        return other.at(164.5, 0.0, 92.5);
    }

    private static Vec3 carcass(Showcase.Stage other) {
        return other.at(186.5, 0.0, 100.5);
    }

    private static Vec3 cocoonRow(Showcase.Stage other) {
        return other.at(186.5, 0.0, 108.5);
    }

    private static Vec3 greyCocoon(Showcase.Stage other) {
        return other.at(176.5, 0.0, 115.5);
    }

    private static Vec3 developingCocoon(Showcase.Stage other) {
        return other.at(196.5, 0.0, 115.5);
    }
}
