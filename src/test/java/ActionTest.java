/*
 * Drives levels 3, 4 and 5 and the main menu through key presses, and checks four things: the
 * actions that items unlock, walls pushed onto switches that raise doors, walking bombs, and the
 * sound and vibration lines the game prints. Each test starts a level with play and moves the hero
 * with walkTo or holdUntil. It then polls the game's static state, mostly GameLogic arrays indexed
 * by object slot, because the game loop runs on its own thread. Printed output is read through
 * capture and captured, so capture must come before the step whose lines are checked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 10-13 and 17: actions, walls, switches and doors, walking bombs, sound and vibration. */
public class ActionTest extends GameHarness
{
    /**
     * Type codes as held in game().type; slot and wallBetween compare against them.
     */
    static final int WALL = 8, SWITCH = 9, DOOR = 10, BOMB = 13;

    /**
     * The slot of the first object of a type in the wall or bomb group, looked up anew each time:
     * walls, switches and doors change slots whenever the walls are sorted.
     */
    static int slot(int type)
    {
        // Slots 3 to 32 are scanned, but a slot counts only inside the live wall group (from 3,
        // GameLogic.wallCount long) or the live bomb group (from 23, GameLogic.bombCount long), so
        // types left in slots past either count never match.
        for (int c = 3; c < 33; c++)
            if (game().type[c] == type && (c < 3 + GameLogic.wallCount || c >= 23 && c < 23 + GameLogic.bombCount))
                return c;
        // Failing at once, instead of returning a default slot, stops a test on a level that lacks
        // the object.
        throw new AssertionError("no object of type " + type);
    }

    /** The slot of the wall between two places; the walls' slots change as they are sorted. */
    static int wallBetween(int from, int to)
    {
        // Only the wall group is searched, and the range is half-open: wallBetween(0, 200) finds
        // the wall at 72 or 88 but not the one at 248.
        for (int c = 3; c < 3 + GameLogic.wallCount; c++)
            if (game().type[c] == WALL && game().x[c] >= from && game().x[c] < to)
                return c;
        throw new AssertionError("no wall");
    }

    /**
     * Fires the selected action and waits until the hero is back in state 2 with the selection
     * moved to expectedNext, which is how the caller knows the action has ended; callers pass the
     * action they expect to be selected afterwards.
     */
    static void fire(final int expectedNext)
    {
        // 150 ms is the same tap length press uses, long enough for a frame of the game loop to
        // see the key.
        hold(FIRE, 150);
        waitFor("the action to end", 4000, new Condition()
        {
            public boolean holds()
            {
                return game().state[0] == 2 && GameCanvas.selectedAction == expectedNext;
            }
        });
        // Gives the loop a few more frames before the caller's next step.
        sleep(200);
    }

    /**
     * Holding the key lets the selection step as often as needed; the tests show STAR stepping
     * back with a wrap (0 to 4) and HASH stepping forward (4 to 0).
     */
    static void select(final int action, int key)
    {
        holdUntil(key, "action " + action + " selected", new Condition()
        {
            public boolean holds()
            {
                return GameCanvas.selectedAction == action;
            }
        });
    }

    /** Level 3: walks over the five items that unlock actions 0-4. */
    static void takeItems()
    {
        // Walking to x 120 on level 3 must leave every entry of unlockActions true and the
        // selection shown.
        play(3);
        walkTo(120);
        assertTrue(GameCanvas.selecting);
        for (boolean unlocked : GameCanvas.unlockActions)
            assertTrue(unlocked);
    }

    @Test
    public void itemsUnlockActionsThatStarAndHashCycleAndFiveFires()
    {
        takeItems();
        assertEquals("the first item taken is selected", 0, GameCanvas.selectedAction);
        // From action 0: HASH gives 1, STAR gives 0, STAR again wraps to 4, HASH wraps back to 0.
        select(1, HASH);
        select(0, STAR);
        select(4, STAR);
        select(0, HASH);

        // From x 152 the block at column 11, row 8 lies ahead; blockX and blockY put it at pixel
        // 168, 136, and it starts as tile 244.
        walkTo(152);
        int x = PlayTest.blockX(11), y = PlayTest.blockY(8);
        assertEquals(244, tileAt(x, y));
        // The first laser spends action 0 and leaves action 1 selected; the block's left cell
        // becomes tile 1 and the cell 8 pixels right becomes tile 2.
        fire(1);
        assertEquals("the laser cuts the block", 1, tileAt(x, y));
        assertEquals(2, tileAt(x + 8, y));
        assertFalse("a used action is spent", GameCanvas.unlockActions[0]);
        // The second laser moves the selection on to 2 and empties the cell to tile 0 with
        // attribute 0, so it no longer blocks.
        fire(2);
        assertEquals("the second laser clears it", 0, tileAt(x, y));
        assertEquals(0, GameCanvas.level.getTileAttr(x, y));
    }

    @Test
    public void mechanismsCutAndClearABlockAndTheBulletKillsAWalkingBomb()
    {
        takeItems();
        // One HASH from action 0 selects action 2, the first mechanism.
        select(2, HASH);
        walkTo(200);
        // Column 14, row 7 is pixel 216, 120, where tile 248 starts.
        int x = PlayTest.blockX(14), y = PlayTest.blockY(7);
        assertEquals(248, tileAt(x, y));
        // Action 2 turns the 16-pixel block's four 8-pixel cells into tiles 5 to 8 (top left 5,
        // bottom right 7) and keeps attribute 6, so action 3 can still break it and clear the
        // attribute.
        fire(3);
        assertEquals("cut: tiles 5-8", 5, tileAt(x, y));
        assertEquals(7, tileAt(x + 8, y + 8));
        assertEquals("still breakable", 6, GameCanvas.level.getTileAttr(x, y));
        fire(4);
        assertEquals(0, GameCanvas.level.getTileAttr(x, y));
        // The bomb's slot is read before firing: once the bullet removes the bomb, slot(BOMB)
        // would throw.
        final int bomb = slot(BOMB);
        // Action 4 is the bullet; with 2, 3 and 4 spent the selection wraps to action 0, still
        // unlocked.
        fire(0);
        assertTrue("the selection wraps to the unlocked action 0", GameCanvas.selecting);
        // The hit shows as state 6, or as an empty bomb group if the bomb was already removed
        // between two polls.
        waitFor("the bullet to hit the bomb", 3000, new Condition()
        {
            public boolean holds()
            {
                return game().state[bomb] == 6 || GameLogic.bombCount == 0;
            }
        });
        // Slot 2 is where these tests watch the bullet; its show flag clears when it stops.
        waitFor("the bullet to stop", 3000, new Condition()
        {
            public boolean holds()
            {
                return !game().show[2];
            }
        });
        waitFor("the bomb to be removed", 5000, new Condition()
        {
            public boolean holds()
            {
                return GameLogic.bombCount == 0;
            }
        });
    }

    @Test
    public void theBulletStopsAtAWall()
    {
        takeItems();
        // STAR from action 0 wraps to action 4, the bullet.
        select(4, STAR);
        walkTo(60);
        // Holding LEFT only until reverse[0] is 0 turns the hero without walking him far.
        holdUntil(LEFT, "facing left", new Condition()
        {
            public boolean holds()
            {
                return game().reverse[0] == 0;
            }
        });
        fire(0);
        waitFor("the bullet to stop", 2000, new Condition()
        {
            public boolean holds()
            {
                return !game().show[2];
            }
        });
        // An x of 8 or less means the bullet reached the left wall before it stopped.
        assertTrue("stopped at the left wall", game().x[2] <= 8);
    }

    @Test
    public void wallsArePushedSixteenPixelsThenFallAndLand()
    {
        play(4);
        // Capture starts before the push, so the push clip is recorded.
        capture();
        // The wall starts at 72; a push from x 60 moves it exactly 16 pixels, to 88, by the time
        // the hero is back in state 2.
        assertEquals(72, game().x[wallBetween(0, 200)]);
        walkTo(60);
        waitFor("one push", 3000, new Condition()
        {
            public boolean holds()
            {
                return game().state[0] == 2;
            }
        });
        assertEquals(88, game().x[wallBetween(0, 200)]);
        // The push prints a 40-byte clip; the landing prints a 34-byte clip and a vibration line.
        assertTrue(captured().contains("Sound: clip of 40 bytes"));
        // Walking on to 100 sends the wall into the pit; it counts as landed when its y is 128,
        // and its x is then 120.
        walkTo(100);
        waitFor("the wall to land in the pit", 5000, new Condition()
        {
            public boolean holds()
            {
                return game().y[wallBetween(0, 200)] == 128;
            }
        });
        assertEquals(120, game().x[wallBetween(0, 200)]);
        assertTrue(captured().contains("Sound: clip of 34 bytes"));
        assertTrue(captured().contains("DeviceControl: vibra at strength 100 for 200 ms"));
        // Cell 120, 136 is 8 below the landed wall's 120, 128; the switch test clears the same
        // offset to take a wall off.
        assertEquals("its block is marked where it landed", 7, GameCanvas.level.getTileAttr(120, 136));
    }

    @Test
    public void aWallWithNoRoomBesideItStays()
    {
        play(4);
        // Walking to 100 first drops the first wall into the pit, as in the push test, so the hero
        // can reach the wall at 248.
        walkTo(100);
        walkTo(232);
        // Holding RIGHT for 1.5 s against that wall must leave it at 248 and the hero at or left
        // of 232.
        hold(RIGHT, 1500);
        assertEquals("the wall stays", 248, game().x[wallBetween(200, 400)]);
        assertTrue(game().x[0] <= 232);
    }

    @Test
    public void aWallOnTheSwitchRaisesItsDoorAndTakingItOffLowersIt()
    {
        play(4);
        // The probe point is 3 pixels in from the door's x and 13 down from its y; the loops check
        // four 8-pixel cells, 32 pixels of door.
        int doorX = game().x[slot(DOOR)] + 3, doorTop = game().y[slot(DOOR)] + 13;
        for (int y = doorTop; y < doorTop + 32; y += 8)
            assertEquals("the closed door blocks", 1, GameCanvas.level.getTileAttr(doorX, y));
        // Walking to 100 drops the wall onto the switch; the door counts up to 36 as it rises, and
        // the switch shows frame 1.
        walkTo(100);
        waitFor("the door raised", 5000, new Condition()
        {
            public boolean holds()
            {
                return game().count[slot(DOOR)] == 36;
            }
        });
        assertEquals(1, game().frame[slot(SWITCH)]);
        for (int y = doorTop; y < doorTop + 32; y += 8)
            assertEquals("the open door lets through", 0, GameCanvas.level.getTileAttr(doorX, y));
        // With the door up, the hero walks through to 190, within 4 pixels.
        walkTo(190);
        assertEquals(190, game().x[0], 4);

        int wall = wallBetween(0, 200);
        // Clearing the block type 8 below the wall takes it off the switch without moving the
        // wall, so the door counts back to 0, the switch returns to frame 0 and the door's cells
        // block again.
        GameCanvas.level.setBlockType(game().x[wall], game().y[wall] + 8, 0);
        waitFor("the door lowered", 3000, new Condition()
        {
            public boolean holds()
            {
                return game().count[slot(DOOR)] == 0;
            }
        });
        assertEquals(0, game().frame[slot(SWITCH)]);
        for (int y = doorTop; y < doorTop + 32; y += 8)
            assertEquals(1, GameCanvas.level.getTileAttr(doorX, y));
    }

    @Test
    public void walkingBombsPatrolAndTurnAndTouchingOneRestartsTheLevel()
    {
        play(5);
        final int bomb = slot(BOMB);
        // A change of the bomb's state is read as a turn; waiting for a change and then for the
        // first value back sees two turns.
        final int first = game().state[bomb];
        waitFor("the bomb to turn at the platform's edge", 8000, new Condition()
        {
            public boolean holds()
            {
                return game().state[bomb] != first;
            }
        });
        waitFor("the bomb to turn again", 8000, new Condition()
        {
            public boolean holds()
            {
                return game().state[bomb] == first;
            }
        });
        // After two turns the bomb is still between column 6 and column 12, pixels 88 to 184.
        assertTrue(game().x[bomb] >= PlayTest.blockX(6) && game().x[bomb] < PlayTest.blockX(12));

        // Capture comes first so the vibration printed when the hero touches the bomb is recorded.
        capture();
        walkTo(72);
        final GameCanvas canvas = canvas();
        holdUntil(RIGHT, "Try Again", new Condition()
        {
            public boolean holds()
            {
                return "Try Again".equals(canvas.message);
            }
        });
        assertTrue(captured().contains("DeviceControl: vibra at strength 100 for 200 ms"));
        waitFor("the level again, the hero back at the start", 5000, new Condition()
        {
            public boolean holds()
            {
                // The restart brings the hero back to x 24 on level 5 with the score back at 2.
                return GameCanvas.state == 0 && game().x[0] == 24;
            }
        });
        assertEquals(5, GameCanvas.currentLevel);
        assertEquals(2, GameCanvas.score);
    }

    @Test
    public void clipsPlayOnlyWithSoundOnAndVibrationOnlyWithVibraOn()
    {
        // On level 1 the bonus near x 72 plays a 34-byte clip while sound is on.
        play(1);
        capture();
        walkTo(72);
        assertTrue("the bonus clip", captured().contains("Sound: clip of 34 bytes"));
        toMenu();
        // In the pause menu, entry 2 opens settings, where entries 0 and 1 turn sound and
        // vibration off; Back returns to the pause menu.
        choose(2);
        choose(0);
        choose(1);
        menuKey(SOFT_RIGHT);
        try
        {
            // Entry 0 of the pause menu resumes play.
            choose(0);
            capture();
            // Taking the second bonus at 104 and calling vibrate directly must print nothing,
            // while the score still drops to 0.
            walkTo(104);
            canvas().player.vibrate(100, 200);
            assertEquals(0, GameCanvas.score);
            assertEquals("no clip and no vibration", "", captured());
        }
        finally
        {
            // Settings are static and outlive this test, so both are turned back on even when an
            // assertion fails; otherwise later tests would hear no clips.
            GameCanvas.settings[0] = GameCanvas.settings[1] = true;
        }
    }

    @Test
    public void aClipInterruptsOnlyALowerPriorityAndPriorityFourteenWaitsForSilence()
    {
        mainMenu();
        SoundPlayer player = canvas().player;
        // Stops any clip left from the menu so it cannot change which clip wins.
        player.stopSound();
        capture();
        // Each playSound that starts a clip prints one Sound line; clip 12 (priority 14) keeps
        // playing when clip 0 (priority 12) is asked for.
        player.playSound(12, 1);
        player.playSound(0, 1);
        assertEquals("12 (priority 14) is not cut by 0 (12)", 1, lines(captured()));
        player.stopSound();
        // Clips 2 and 3 share a priority, so 3 does not replace 2; clip 1 has a higher priority
        // and cuts in.
        player.playSound(2, 1);
        player.playSound(3, 1);
        assertEquals("equal priority keeps the clip", 2, lines(captured()));
        player.playSound(1, 1);
        assertEquals("a higher priority cuts in", 3, lines(captured()));
        // Clip 13, priority 14, is dropped while anything plays and starts only after stopSound.
        player.playSound(13, 1);
        assertEquals("priority 14 waits for silence", 3, lines(captured()));
        player.stopSound();
        player.playSound(13, 1);
        assertEquals(4, lines(captured()));
        player.stopSound();
    }

    static int lines(String text)
    {
        // Splitting with limit -1 keeps trailing empty pieces, so a match at the very end still
        // counts; empty text gives one piece and so 0.
        return text.split("Sound: ", -1).length - 1;
    }
}
