/*
 * Checks seven things: the start-up splash sequence, menu navigation, the level select, the
 * settings and their saved record, the help and about text, exiting and restarting the MIDlet, and
 * the cheat code. It also checks the running figures on the menu background, and pausing and
 * resuming. Tests reach a known menu through mainMenu or play, send keys with menuKey and choose,
 * and read state from GameCanvas.menu and GameCanvas's statics. Statics such as savedLevel,
 * settings and cheatUnlocked persist across tests in the one running MIDlet, so several tests set
 * them back at the end.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** Jobs 1-6, 15, 16 and 18: the start, the menus and the MIDlet's life. */
public class MenuTest extends GameHarness
{
    /**
     * MenuScreen.labels holds the entries from index 1 on, so itemCount labels are copied from
     * there.
     */
    private static String[] entries()
    {
        String[] entries = new String[GameCanvas.menu.itemCount];
        System.arraycopy(MenuScreen.labels, 1, entries, 0, entries.length);
        return entries;
    }

    @Test
    public void startShowsTheLogoPageThenTheTitleSplashThenTheMainMenu()
    {
        mainMenu();
        // Exiting first makes the restart below run the whole start sequence.
        exit();
        capture();
        // The old game object tells the new start apart: the loop ends once a new game exists and
        // the main menu is up.
        GameLogic before = game();
        ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
        List<String> seen = new ArrayList<String>();
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && !(GameCanvas.state == 1 && game() != before))
        {
            // Each distinct splash state is recorded once, with state 252 tagged when the title
            // image is loaded; polling every 10 ms catches short phases, giving 253, then 252 with
            // the title.
            String now = GameCanvas.state + (GameCanvas.state == 252 && canvas().titleImage != null ? "+title" : "");
            if (GameCanvas.state >= 252 && (seen.isEmpty() || !seen.get(seen.size() - 1).equals(now)))
                seen.add(now);
            sleep(10);
        }
        assertEquals("[253, 252+title]", seen.toString());
        // The start plays a 229-byte clip.
        assertTrue(captured().contains("Sound: clip of 229 bytes"));
        assertEquals(0, GameCanvas.menu.menuId);
        assertArrayEquals(new String[] { "Start", "Settings", "Help", "About", "Exit" }, entries());
    }

    @Test
    public void menusMoveTheHighlightSelectAndGoBack()
    {
        mainMenu();
        highlight(0);
        menuKey(DOWN);
        assertEquals(1, GameCanvas.menu.selectedItem);
        menuKey(UP);
        assertEquals(0, GameCanvas.menu.selectedItem);
        highlight(4);
        // With the highlight on the fifth entry, the list scrolls up, so scrollTarget goes
        // negative.
        assertTrue("the list scrolls to show the last entry", GameCanvas.menu.scrollTarget < 0);
        // Back does nothing on the main menu (menuId 0), but from Settings (menuId 2) it returns
        // there.
        menuKey(SOFT_RIGHT);
        assertEquals("no Back on the main menu", 0, GameCanvas.menu.menuId);
        choose(1);
        assertEquals(2, GameCanvas.menu.menuId);
        menuKey(SOFT_RIGHT);
        assertEquals(0, GameCanvas.menu.menuId);
    }

    @Test
    public void levelSelectListsUpToTheSavedLevelPlusOneAndStartsTheChosenOne()
    {
        mainMenu();
        // savedLevel 10 would list 11 levels, but the list is capped at ten.
        GameCanvas.savedLevel = 10;
        choose(0);
        assertEquals("never more than ten", 10, GameCanvas.menu.itemCount);
        menuKey(SOFT_RIGHT);
        // savedLevel 2 lists levels 1 to 3 and preselects entry 2, so SOFT_LEFT starts level 3
        // without moving the highlight.
        GameCanvas.savedLevel = 2;
        choose(0);
        assertArrayEquals(new String[] { "Level 1", "Level 2", "Level 3" }, entries());
        assertEquals("the highest is preselected", 2, GameCanvas.menu.selectedItem);
        menuKey(SOFT_LEFT);
        waitFor("level 3", 3000, new Condition()
        {
            public boolean holds()
            {
                return GameCanvas.state == 0;
            }
        });
        assertEquals(3, GameCanvas.currentLevel);
    }

    @Test
    public void settingsToggleAreSavedAndReadBackAtTheNextStart() throws Exception
    {
        mainMenu();
        capture();
        choose(1);
        assertArrayEquals(new String[] { "Sound On", "Vibra On", "Light On", "Reset" }, entries());
        // Entries 0 and 2 toggle sound and light; turning the light off prints a level-0 light
        // line.
        choose(0);
        choose(2);
        assertArrayEquals(new String[] { "Sound Off", "Vibra On", "Light Off", "Reset" }, entries());
        assertTrue(captured().contains("DeviceControl: light 0 set to level 0"));
        // Reset, entry 3, sets savedLevel to 0. The record then holds sound, vibra and light as 0
        // or 1, followed by the saved level: 0, 1, 0, 0.
        GameCanvas.savedLevel = 3;
        choose(3);
        assertEquals(0, GameCanvas.savedLevel);
        assertArrayEquals(new byte[] { 0, 1, 0, 0 }, settingsRecord());

        exit();
        // All three are set true before the restart, so reading false, true, false afterwards
        // proves the values came from the record; the light is also set off again at start.
        GameCanvas.settings = new boolean[] { true, true, true };
        capture();
        startAgain();
        assertArrayEquals(new boolean[] { false, true, false }, GameCanvas.settings);
        assertTrue(captured().contains("DeviceControl: light 0 set to level 0"));
        // Toggling sound and light back gives record 1, 1, 1, 0, so later tests run with sound and
        // light on.
        choose(1);
        choose(0);
        choose(2);
        assertArrayEquals(new byte[] { 1, 1, 1, 0 }, settingsRecord());
    }

    @Test
    public void resetIsHiddenInTheSettingsOfThePauseMenu()
    {
        play(1);
        toMenu();
        // In the pause menu, Settings is entry 2 and lists only the three toggles; Back returns to
        // the pause menu, menuId 1.
        choose(2);
        assertArrayEquals(new String[] { "Sound On", "Vibra On", "Light On" }, entries());
        menuKey(SOFT_RIGHT);
        assertEquals(1, GameCanvas.menu.menuId);
    }

    @Test
    public void helpAndAboutPagesWrapTheirTextAndScroll()
    {
        mainMenu();
        choose(2);
        assertEquals(3, GameCanvas.menu.menuId);
        assertTrue("wrapped into many lines", GameCanvas.menu.itemCount > 12);
        // Each help line, labels 1 to itemCount, trimmed, must be narrower than 110 pixels in font
        // 1.
        for (int line = 1; line <= GameCanvas.menu.itemCount; line++)
            assertTrue(GameCanvas.menu.fonts[1].stringWidth(MenuScreen.labels[line].trim()) < 110);
        menuKey(DOWN);
        // Lines are 10 pixels apart: help scrolls six lines per key (-60), about scrolls one
        // (-10).
        assertEquals("help scrolls by six lines", -60, GameCanvas.menu.scrollTarget);
        menuKey(UP);
        assertEquals(0, GameCanvas.menu.scrollTarget);
        menuKey(SOFT_RIGHT);
        assertEquals(0, GameCanvas.menu.menuId);
        choose(3);
        assertEquals(4, GameCanvas.menu.menuId);
        int last = GameCanvas.menu.itemCount;
        // The last two about lines joined would reach 110 pixels, so the wrap broke there only for
        // lack of room.
        assertTrue("the last line is cut only where it does not fit",
            GameCanvas.menu.fonts[1].stringWidth(MenuScreen.labels[last - 1] + MenuScreen.labels[last]) >= 110);
        menuKey(DOWN);
        assertEquals("about scrolls by one line", -10, GameCanvas.menu.scrollTarget);
        menuKey(SOFT_RIGHT);
        assertEquals(0, GameCanvas.menu.menuId);
    }

    @Test
    public void exitSavesTheSettingsAndDestroysTheMidlet() throws Exception
    {
        mainMenu();
        GameCanvas.savedLevel = 4;
        exit();
        // Byte 3 of the record is the saved level, written during the exit; after destroy the
        // MIDlet has no context.
        assertEquals("saved on the way out", 4, settingsRecord()[3]);
        assertEquals(null, MIDletBridge.getMIDletContext(GameCanvas.midlet));
        // Starting again leaves a running MIDlet for the following tests.
        startAgain();
    }

    @Test
    public void theCheatListsAllTenLevels()
    {
        mainMenu();
        GameCanvas.savedLevel = 0;
        try
        {
            // STAR 9 2 1 1 leaves the cheat locked; STAR 9 1 1 then unlocks it, and the level
            // select lists ten levels even with savedLevel 0.
            for (int key : new int[] { STAR, '9', '2', '1', '1' })
                press(key);
            assertFalse("a wrong key starts the code again", GameCanvas.cheatUnlocked);
            for (int key : new int[] { STAR, '9', '1', '1' })
                press(key);
            assertTrue(GameCanvas.cheatUnlocked);
            choose(0);
            assertEquals(10, GameCanvas.menu.itemCount);
            menuKey(SOFT_RIGHT);
        }
        finally
        {
            // Clearing the flag and the code position in finally keeps later level-select tests on
            // the real saved level.
            GameCanvas.cheatUnlocked = false;
            canvas().cheatIndex = 0;
        }
    }

    @Test
    public void figuresRunAcrossTheMenuBackgroundUntilALevelIsLoaded()
    {
        mainMenu();
        // The main menu has no level loaded; objects 78 and 79 run across its background, and one
        // must appear within ten seconds and then move.
        assertFalse(GameCanvas.level.loaded);
        final GameLogic game = game();
        waitFor("a running figure", 10000, new Condition()
        {
            public boolean holds()
            {
                return game.show[78] || game.show[79];
            }
        });
        final int figure = game.show[78] ? 78 : 79;
        final int start = game.x[figure];
        waitFor("the figure to move", 2000, new Condition()
        {
            public boolean holds()
            {
                return game.x[figure] != start;
            }
        });
    }

    @Test
    public void pauseAndResumeKeepTheRunningCanvasAndANewStartBuildsTheGameAgain()
    {
        play(1);
        GameCanvas running = canvas();
        MIDletAccess access = MIDletBridge.getMIDletAccess(GameCanvas.midlet);
        // Pausing and starting through MIDletAccess must keep the same canvas and level; a full
        // exit and restart must build a new canvas.
        access.pauseApp();
        try
        {
            access.startApp();
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
        assertSame(running, canvas());
        assertEquals(1, GameCanvas.currentLevel);
        exit();
        startAgain();
        assertNotSame(running, canvas());
        // Counts the threads with GameCanvas.run on their stack, so exactly one game loop is left
        // after the restart.
        int loops = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : stack)
                if (frame.getClassName().equals("GameCanvas") && frame.getMethodName().equals("run"))
                    loops++;
        assertEquals("one game loop", 1, loops);
    }
}
