package dev.obriro.client.dev;

import com.mojang.blaze3d.platform.Window;

import dev.obriro.ObriRoMod;
import dev.obriro.colony.ColonyAdvancements;
import dev.obriro.colony.ColonyGuardianGrowth;
import dev.obriro.colony.NaturalArrival;
import dev.obriro.debug.Showcase;
import dev.obriro.entity.CoreGuardianEntity;
import dev.obriro.registry.ModBlocks;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.gui.screens.advancements.AdvancementTab;
import net.minecraft.client.gui.screens.advancements.AdvancementWidget;
import net.minecraft.client.gui.screens.advancements.AdvancementsScreen;
import net.minecraft.client.multiplayer.ClientAdvancements;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Client-only subscriber on the mod bus. Each plan method only queues steps into the shared list,
 * in call order, so the order of calls in a plan is the order things happen on screen.
 */
@EventBusSubscriber(modid = "core_colony", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ShowcaseClient {

    // The steps of the screenshot run, in order.
    private static final List<Step> steps = new ArrayList<>();

    /**
     * A step that returns false is ticked again on the next tick, and the list waits on it. So a
     * step that cannot finish holds up every step after it.
     */
    @FunctionalInterface
    private interface Step {
        /** Runs the step for a tick; returns true when it is done. */
        boolean tick(int ticks);
    }

    private static void planWebShots(Showcase.Stage stage) {
        Vec3 c = stage.at(10.5, 0.0, -99.5);
        Vec3 eye = c.add(0.0, 3.2, 0.0);
        // 1.62 above the ground is a standing player's eye height, and 8.5 south of the web
        // matches the "from 8 blocks" shots.
        Vec3 fromAhead = c.add(0.0, 1.62, 8.5);
        Vec3 sides = c.add(1.3, 2.6, 4.3);
        Vec3 aside = c.add(6.0, 2.4, 3.6);
        Vec3 below = c.add(-2.2, 0.6, 4.6);

        // The orb web hidden, by day.
        server(s -> Showcase.setDayTime(s, 6000L));
        camera(fromAhead, eye);
        waitTicks(60);
        server(Showcase::placeWeb);
        // The Guardian must be near and every section drawn before shooting, so no chunk is half
        // drawn. The wait is capped at 600 ticks, 30 seconds.
        waitFor("the web's Guardian to be seen", () ->
                entitiesNear(eye, 4.0, CoreGuardianEntity.class) >= 1
                        && Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 600);
        waitTicks(40);
        shot("web_orb_hidden_day", "Guardian I's orb web strung between two oak trunks, from 8 blocks by day, a player's eyes: hidden - faint sap-grey threads in the air between the trees, the Guardian hiding at its hub");
        camera(sides, eye);
        shot("web_orb_hidden_close_day", "The hidden orb close, by day: the radials, the spiral and the frame barely there, the Guardian a ghost at the hub");

        // The orb shown, by day.
        server(s -> Showcase.showWeb(true));
        waitTicks(20);
        camera(fromAhead, eye);
        shot("web_orb_shown_day", "The orb shown (as after a touch) and its Guardian seen, from 8 blocks by day: a round web of pale sap silk upright between the trunks, moored to them, a guy line to the ground, the orb weaver head down at its hub");
        camera(sides, eye);
        shot("web_orb_shown_close_day", "The shown orb close by day: radials from the hub's knot, the capture spiral with dew beads, the frame; the Guardian spread on the web");
        camera(aside, eye);
        shot("web_orb_shown_side_day", "The shown orb from the side by day: thin threads in a plane in the air, the moorings to the trunks - a real web, not a picture");
        camera(below, eye.add(0.0, 0.4, 0.0));
        shot("web_orb_shown_below_day", "The shown orb from below by day, looking up at the Guardian at its hub against the sky");

        // A pig caught in the orb's foot.
        server(Showcase::placeWebPig);
        waitTicks(20);
        camera(fromAhead, eye);
        shot("web_orb_pig_day", "A pig caught in the orb's foot by day (it walked into the strands: held, stuck in sap)");
        // The pig is removed before the midnight shots, which show the web without it.
        server(Showcase::takeWebPig);

        // At midnight: shown, then hidden again.
        server(s -> Showcase.setDayTime(s, 18000L));
        waitTicks(20);
        shot("web_orb_shown_night", "The shown orb from 8 blocks at midnight: the silk glowing faintly");
        camera(sides, eye);
        shot("web_orb_shown_close_night", "The shown orb close at midnight");
        // Hides the web again for the last night shot.
        server(s -> Showcase.showWeb(false));
        waitTicks(20);
        camera(fromAhead, eye);
        shot("web_orb_hidden_night", "The hidden orb from 8 blocks at midnight: you would walk into it");

        // A ground sheet over a slope of steps, hidden and then shown.
        Vec3 slope = stage.at(10.5, 1.0, -120.5);
        // Three views of the slope: south-west, low from the south, and nearly straight down.
        Vec3 sw = slope.add(-4.6, 3.4, 5.6);
        Vec3 fromSouth = slope.add(0.4, 1.9, 6.2);
        Vec3 overhead = slope.add(0.3, 7.5, 1.6);
        server(s -> Showcase.setDayTime(s, 6000L));
        camera(sw, slope.add(0.5, 0.3, 0.0));
        server(Showcase::placeSheetSlope);
        waitFor("the slope's Guardian to be seen", () ->
                entitiesNear(slope, 4.0, CoreGuardianEntity.class) >= 1
                        && Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 600);
        waitTicks(40);
        shot("web_sheet_slope_hidden_day", "A Guardian I's ground sheet over a slope of steps (no anchors near), hidden, by day from the south-west: faint threads lying on each step");
        server(s -> Showcase.showSlopeWeb(true));
        waitTicks(20);
        shot("web_sheet_slope_shown_day", "The sheet shown by day from the south-west: its strands follow the steps block by block, rising to each step's top edge, guy lines to the ground past its rim");
        camera(fromSouth, slope.add(0.5, 0.4, 0.0));
        shot("web_sheet_slope_shown_low_day", "The shown sheet low from the south: the strands climbing the steps, never a flat picture across them");
        camera(overhead, slope.add(0.4, 0.5, 0.0));
        shot("web_sheet_slope_shown_above_day", "The shown sheet from above: one radial web - hub, radials, spiral, frame - over the 5 x 5");
        server(s -> Showcase.setDayTime(s, 18000L));
        camera(sw, slope.add(0.5, 0.3, 0.0));
        waitTicks(20);
        shot("web_sheet_slope_shown_night", "The shown sheet over the slope at midnight");

    }

    private static void planWebItemShots(Showcase.Stage stage) {
        Vec3 c = stage.at(10.5, 0.0, -99.5);
        Vec3 eye = c.add(0.6, 1.62, 5.5);
        Vec3 above = c.add(0.8, 3.6, 4.0);
        Vec3 low = c.add(-1.4, 0.8, 3.0);

        server(s -> Showcase.setDayTime(s, 6000L));

        camera(eye, c);
        waitTicks(60);
        server(Showcase::placeWeb);
        waitFor("the web's Guardian to be seen", () ->
                entitiesNear(c, 4.0, CoreGuardianEntity.class) >= 1
                        && Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 600);

        // Two items stuck to the hidden web.
        server(Showcase::stickWebItems);
        waitTicks(40);
        shot("web_items_hidden_eyes_day", "Two items stuck to Guardian I's hidden large web, from 4.5 blocks away by day: a diamond sword and an apple lying flat on its rim");
        camera(above, c);
        shot("web_items_hidden_above_day", "The same from above: the sword on the east rim, the apple on the south rim, flat on the faint threads");

        // A pig on the web shows it.
        server(Showcase::placeWebPigNorthWest);
        waitTicks(30);
        shot("web_items_shown_above_day", "A pig on the web (north-west) shows it whole: the two items lying on the silk");
        camera(low, c.add(0.4, 0.05, 0.2));
        shot("web_items_shown_low_day", "Low from the south-west: the sword and the apple on the web's sheet");
        server(Showcase::takeWebPig);

        // A chest the colony claimed, roots over its sides and lid.
        Vec3 chest = c.add(-1.0, 0.4, 5.0);
        server(Showcase::placeClaimedChest);
        camera(chest.add(1.6, 1.3, 2.4), chest);
        waitTicks(30);
        shot("claimed_chest_roots_day", "A chest the colony claimed, 3 blocks off by day: roots up its sides and over its lid (no words)");
        camera(chest.add(-0.4, 2.4, 1.2), chest);
        shot("claimed_chest_roots_above_day", "The claimed chest from above: the roots meeting on the lid at the sap node");
        // ...and at midnight.
        server(s -> Showcase.setDayTime(s, 18000L));
        // The chest is placed again after the time change, before the night shot.
        server(Showcase::placeClaimedChest);
        camera(chest.add(1.6, 1.3, 2.4), chest);
        waitTicks(20);
        shot("claimed_chest_roots_night", "The claimed chest at midnight");
    }

    /** Pigs walked at a Guardian's middle stop against its body instead of walking through it. */
    private static void planCollisionShots(Showcase.Stage stage) {
        Vec3 c = stage.at(70.5, 0.0, -189.5);
        server(s -> Showcase.setDayTime(s, 6000L));

        camera(c.add(5.0, 3.5, 6.0), c.add(0.0, 0.5, 0.0));
        waitTicks(60);
        server(Showcase::placeCollision);
        // All eight pigs must be within 7 blocks before the walk-in time starts.
        waitFor("the Guardian and its pigs to be seen", () ->
                entitiesNear(c, 4.0, CoreGuardianEntity.class) >= 1
                        && entitiesNear(c, 7.0, Pig.class) >= 8
                        && Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 600);
        // Six seconds for the pigs to walk at it.
        waitTicks(120);
        shot("guardian_collision_slant_day", "A Guardian I with eight pigs walked at its middle for 6 s, from 8 blocks at a slant: the pigs crowd against its body all round and stop there, none walks into it or through it; its legs reach out over them");
        camera(c.add(-4.2, 1.6, 3.4), c.add(0.0, 0.6, 0.0));
        shot("guardian_collision_low_day", "The same from a player's height on the other side: pigs pressed to its sides, its body between them");
        camera(c.add(0.2, 9.0, 0.6), c);
        shot("guardian_collision_top_day", "Straight down: the pigs in a ring round its body's box (1.9 across), none inside it");

    }

    /** The four Guardian species side by side, from the front, the side and close. */
    private static void planSpeciesShots(Showcase.Stage stage) {
        Vec3 row = stage.at(100.5, 0.0, -189.5);
        // The middle of the row, halfway between the first and the last species' offsets. For
        // example, offsets of 0 and 12 give 6.
        double mid = (Showcase.SPECIES_AT[0] + Showcase.SPECIES_AT[3]) * 0.5;
        Vec3 centre = row.add(mid, 1.0, 0.0);

        server(s -> Showcase.setDayTime(s, 6000L));

        camera(centre.add(0.0, 4.0, 16.0), centre);
        waitTicks(60);
        server(Showcase::placeSpecies);
        waitFor("the four Guardians to be seen", () ->
                entitiesNear(centre, 20.0, CoreGuardianEntity.class) >= 4
                        && Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 600);
        waitTicks(60);
        shot("guardian_species_front_day", "The four Guardian spiders by day, facing the camera, left to right: I the orb weaver (1.0), II the trapdoor spider (1.3), III the wolf spider (1.15), IV the tarantula (1.6)");
        // The whole row from about 20 blocks.
        camera(centre.add(0.0, 5.0, 22.0), centre);
        shot("guardian_species_front_far_day", "The same from about 20 blocks: each must read as a different spider from here");
        // Turned a quarter, so their sides show.
        server(s -> Showcase.faceSpecies(s, -90.0F));
        camera(centre.add(0.0, 3.0, 16.0), centre);
        waitTicks(40);
        shot("guardian_species_side_day", "Turned east, their left sides to the camera by day: the round abdomen and long legs of I, the flat low body and heavy front legs of II, the long runner III, the big hairy IV");
        camera(centre.add(0.0, 4.5, 22.0), centre);
        shot("guardian_species_side_far_day", "The side view from about 20 blocks");
        // At midnight.
        server(s -> Showcase.setDayTime(s, 18000L));
        camera(centre.add(0.0, 3.0, 16.0), centre);
        waitTicks(30);
        shot("guardian_species_side_night", "The side view at midnight: their eyes glow");
        server(s -> Showcase.faceSpecies(s, 0.0F));
        camera(centre.add(0.0, 4.0, 16.0), centre);
        waitTicks(40);
        shot("guardian_species_front_night", "The front view at midnight: the eyes of each, the wolf spider's two big ones");
        server(s -> Showcase.setDayTime(s, 6000L));
        server(s -> Showcase.faceSpecies(s, -90.0F));
        waitTicks(60);
        // Each one close by day, the camera's distance scaled to its size.
        String[] slots = {"I_orb_weaver", "II_trapdoor", "III_wolf", "IV_tarantula"};
        // Indexed like SPECIES_AT, so slots, scales and positions must stay in the same order. The
        // scales match the sizes in the front shot's caption.
        double[] scales = {1.0, 1.3, 1.15, 1.6};
        for (int i = 0; i < 4; i++) {
            // Aims at the body's middle, 0.9 up scaled by size.
            Vec3 spider = row.add(Showcase.SPECIES_AT[i], 0.9 * scales[i], 0.0);
            // The camera backs off in proportion. The tarantula at 1.6 is shot from 5.6 × 1.6 =
            // 8.96 blocks south.
            camera(spider.add(-1.0 * scales[i], 1.6 * scales[i], 5.6 * scales[i]), spider);
            shot("guardian_species_close_side_" + slots[i], "Guardian " + slots[i].replace('_', ' ') + " close from the side, by day");
            camera(spider.add(4.4 * scales[i], 2.0 * scales[i], 3.6 * scales[i]), spider);
            shot("guardian_species_close_front_" + slots[i], "Guardian " + slots[i].replace('_', ' ') + " close, three-quarters from the front");
        }

    }

    /** A Guardian growth on a dome's shell, by day and by night, then split open and the Guardian climbing down. */
    private static void planGuardianGrowthShots(Showcase.Stage stage) {
        Vec3 plot = stage.at(130.5, 12.0, -249.5);
        // The growth on the dome's shell.
        Vec3 sac = plot.add(ColonyGuardianGrowth.middleOffset(0)).add(0.0, 0.5, 0.0);
        server(s -> Showcase.setDayTime(s, 6000L));

        camera(plot.add(20.0, 14.0, 20.0), plot);
        waitTicks(40);
        server(Showcase::placeGuardianGrowth);
        waitFor("the dome and the growth to be placed and drawn", () ->
                Minecraft.getInstance().level != null
                        && Minecraft.getInstance().level.getBlockState(BlockPos.containing(sac))
                        .is(ModBlocks.GUARDIAN_GROWTH)
                        && Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 600);
        Vec3 eye = plot.add(-2.8, 1.7, -2.2);
        Vec3 close = plot.add(0.9, 2.1, 0.3);
        camera(eye, sac);
        waitTicks(60);
        shot("guardian_growth_inside_day",
                "Inside a Phase 8 dome by day, from across it: the Guardian growth on the shell's inside (south-east) - a swollen veined sac about 4 blocks across, pressed into the wall over the floor, holding a forming Guardian for 2.5 minutes");
        camera(close, sac);
        waitTicks(30);
        shot("guardian_growth_close_day",
                "The growth closer by day: bruised membrane, dark sunk veins with a faint sap-green light in them");
        server(s -> Showcase.setDayTime(s, 18000L));
        camera(eye, sac);
        waitTicks(40);
        shot("guardian_growth_inside_night",
                "The same at midnight: the dome lit by its Glow Pods, the growth's veins glowing (their light pulses slowly)");
        camera(close, sac);
        waitTicks(30);
        shot("guardian_growth_close_night", "The growth closer at midnight");
        // Split open, by day.
        server(s -> Showcase.setDayTime(s, 6000L));
        camera(eye, sac);
        waitTicks(20);
        server(Showcase::openGuardianGrowth);
        // Eight ticks, so the burst is still in the air when the shot is taken.
        waitTicks(8);
        shot("guardian_growth_opened_day",
                "The moment after it split at its time (by day, to see it): the sac gone in a burst of its stuff, drips falling, and the Guardian climbing out on the shell's wall where it hung");
        camera(close, sac);
        waitTicks(20);
        shot("guardian_growth_opened_close_day",
                "The Guardian on the shell's wall just out of its growth, closer: its body along the face, its legs gripping it");
        server(s -> Showcase.setDayTime(s, 18000L));
        waitTicks(10);
        shot("guardian_growth_opened_close_night", "The same at midnight");
        server(s -> Showcase.setDayTime(s, 6000L));
        // Time for it to climb down to the dome's floor.
        waitTicks(190);
        camera(eye, sac.add(0.0, -2.5, 0.0));
        waitTicks(20);
        shot("guardian_growth_down_day",
                "A few seconds later by day: it has climbed down the wall to the dome's floor (being made: it feeds now, then leaves by a gate)");

    }

    /** The advancements screen on our tab: the map, its two ends, and a locked and an earned advancement under the mouse. */
    private static void planAdvancementShots(Showcase.Stage stage) {
        // The GUI is what gets captured; the camera only needs a place.
        server(srv -> Showcase.setDayTime(srv, 6000L));
        // Only the GUI is captured here, so the camera needs only a place.
        camera(stage.at(1.5, 2.4, -7.5), stage.at(1.5, 1.0, 0.5));

        // Set the players' advancements to a known progress, then make them spectators.
        waitTicks(60);
        // The commands go through each player's own source with permission 4, so the advancement
        // command runs. Output is suppressed so no chat lines appear in the shots.
        server(srv -> srv.getPlayerList().getPlayers().forEach(player -> {
            CommandSourceStack origin = player.createCommandSourceStack().withPermission(4).withSuppressedOutput();
            // Order matters: the revoke from the root clears the tree first, then the grants set
            // the known state. Running the revoke later would undo them.
            for (String command : List.of(
                    "advancement revoke @s from core_colony:new_infestation",
                    "advancement grant @s until core_colony:phase_awakening",
                    "advancement grant @s only core_colony:seen_gardener",
                    "advancement grant @s only core_colony:something_from_another_world",
                    "advancement grant @s only core_colony:growth")) {
                srv.getCommands().performPrefixedCommand(origin, command);
            }
            // Set only after the commands have run for this player.
            player.setGameMode(GameType.SPECTATOR);
        }));
        waitTicks(20);

        // Open the advancements screen on our tab.
        steps.add(t -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null) {
                // With no player there is no connection to read advancements from. The step ends,
                // and the wait for our tab runs out.
                return true;
            }
            ClientAdvancements advancements = mc.player.connection.getAdvancements();
            mc.setScreen(new AdvancementsScreen(advancements));
            // Runs after setScreen, so the screen just opened is the one that learns of the
            // selection.
            advancements.setSelectedTab(advancements.get(NaturalArrival.ADVANCEMENT), true);
            return true;
        });
        waitFor("our advancements tab", () -> mapTab() != null, 100);
        // Keep the mouse off the map.
        mouseAway();
        shot("advancements_map",
                "The advancements screen on our tab as it opens: on Offerings (the furthest phase earned); the spine of phases left to right, earned ones lit (sap-green rims, their icons, lit veins up to them), the rest locked (dim frames, a lock, dormant purple veins), on the vein-and-bark backdrop");
        // The map's far end.
        mapScroll(-2000.0, 0.0);
        shot("advancements_far_end",
                "Dragged to the map's far end: Saplings, Fog and Where there's a web... with their branches, all locked");
        // Back to the root.
        mapScroll(2000.0, 0.0);
        shot("advancements_root_end",
                "The root's end: The New Infestation with its branches on both sides (Something From Another World and Growth earned, the rest locked), That was NOT an Invitation and Eggshell earned");

        // A locked one and an earned one under the mouse.
        hoverOn("shields_up");
        shot("advancements_locked_hover",
                "The mouse over a locked one (Shields Up): a short bar that says only ???, no title, no description");
        hoverOn("seen_gardener");
        shot("advancements_earned_hover",
                "The mouse over an earned one (Plant People?): its title and its line");

        // Closes the screen so whatever runs after these shots sees the world rather than the GUI.
        steps.add(t -> {
            Minecraft.getInstance().setScreen(null);
            return true;
        });
    }

    /** The advancements tab selected on screen if it is our tab, otherwise null. */
    private static AdvancementTab mapTab() {
        // Null until the advancements screen is open, which is what the wait on our tab polls.
        if (!(Minecraft.getInstance().screen instanceof AdvancementsScreen screen)) {
            return null;
        }
        try {
            // Looked up by name on every call. If the name does not resolve, the exception below
            // yields null, and the wait for our tab gives up after its 100 ticks.
            Field selected = AdvancementsScreen.class.getDeclaredField("selectedTab");
            selected.setAccessible(true);
            AdvancementTab tab = (AdvancementTab) selected.get(screen);
            // Only our tab has NaturalArrival.ADVANCEMENT as its root, so another tab selected
            // counts as not ready.
            return tab != null && tab.getRootNode().holder().id()
                    .equals(NaturalArrival.ADVANCEMENT) ? tab : null;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /** Pans our tab's map by the given amounts. */
    private static void mapScroll(double x, double y) {
        steps.add(t -> {
            AdvancementTab tab = mapTab();
            if (tab != null) {
                tab.scroll(x, y);
            }
            return true;
        });
    }

    /** Moves the mouse to the window's corner. */
    private static void mouseAway() {
        steps.add(t -> {
            Minecraft mc = Minecraft.getInstance();
            try {
                Field xpos = MouseHandler.class.getDeclaredField("xpos");
                Field ypos = MouseHandler.class.getDeclaredField("ypos");
                xpos.setAccessible(true);
                ypos.setAccessible(true);
                xpos.set(mc.mouseHandler, 0.0);
                ypos.set(mc.mouseHandler, 0.0);
            } catch (ReflectiveOperationException e) {
                // A failed move is only logged. The step still ends and the shot is taken.
                ObriRoMod.LOGGER.warn("Showcase: could not move the mouse away", e);
            }
            return true;
        });
    }

    /**
     * Puts the mouse over the widget of the named advancement on our tab,
     * from its GUI position to window pixels.
     */
    private static void hoverOn(String path) {
        steps.add(t -> {
            Minecraft mc = Minecraft.getInstance();
            AdvancementTab tab = mapTab();
            AdvancementHolder holder = tab == null || mc.player == null ? null :
                    mc.player.connection.getAdvancements().get(ColonyAdvancements.id(path));
            AdvancementWidget widget = holder == null ? null : tab.getWidget(holder);
            // Ends the step even when the tab, advancement or widget is missing, so the run goes
            // on and the next shot is taken without the hover rather than stalling.
            if (widget == null || mc.screen == null) {
                return true;
            }
            try {
                Field scrollX = AdvancementTab.class.getDeclaredField("scrollX");
                Field scrollY = AdvancementTab.class.getDeclaredField("scrollY");
                scrollX.setAccessible(true);
                scrollY.setAccessible(true);
                // Integer division drops the odd half pixel, as the screen's own layout does.
                int windowX = (mc.screen.width - 252) / 2;
                int windowY = (mc.screen.height - 140) / 2;
                // Mirrors the screen's layout: the window is 252 by 140, centred, with the map
                // inset 9 across and 18 down. The scroll is floored as when the map is drawn, and
                // 13 moves from the widget's corner to the middle of its frame. For example, with
                // a GUI width of 427, windowX is 87 and scrollX -40.3 becomes -41.
                double guiX = windowX + 9 + Mth.floor((double) scrollX.get(tab)) + widget.getX() + 13;
                double guiY = windowY + 18 + Mth.floor((double) scrollY.get(tab)) + widget.getY() + 13;
                Window window = mc.getWindow();
                Field xpos = MouseHandler.class.getDeclaredField("xpos");
                Field ypos = MouseHandler.class.getDeclaredField("ypos");
                xpos.setAccessible(true);
                ypos.setAccessible(true);
                // The mouse handler works in window pixels.
                xpos.set(mc.mouseHandler, guiX * window.getScreenWidth() / window.getGuiScaledWidth());
                ypos.set(mc.mouseHandler, guiY * window.getScreenHeight() / window.getGuiScaledHeight());
            } catch (ReflectiveOperationException e) {
                ObriRoMod.LOGGER.warn("Showcase: could not hold the mouse over {}", path, e);
            }
            return true;
        });
    }

}
