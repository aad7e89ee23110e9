import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts ThievesDen once in MicroEmulator's Headless host and drives it through the canvas's keys,
 * as a player would. The game runs on its own thread in real time, so the helpers wait for it.
 */
public abstract class GameHarness
{
    static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int STAR = 42, HASH = 35, FIRE = 53;

    interface Condition
    {
        boolean holds();
    }

    @BeforeClass
    public static void startOnce()
    {
        if (GameCanvas.midlet == null)
        {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "ThievesDen" });
        }
        waitFor("the main menu", 15000, new Condition()
        {
            public boolean holds()
            {
                return GameCanvas.state == 1 && GameCanvas.menu != null && GameCanvas.game != null;
            }
        });
    }

    static GameCanvas canvas()
    {
        return (GameCanvas)Display.getDisplay(GameCanvas.midlet).getCurrent();
    }

    static void waitFor(String what, long millis, Condition condition)
    {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            sleep(20);
        }
    }

    static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            throw new RuntimeException(e);
        }
    }

    /** Holds a key down for the given time. */
    static void hold(int key, long millis)
    {
        GameCanvas canvas = canvas();
        canvas.keyPressed(key);
        sleep(millis);
        canvas.keyReleased(key);
    }

    /** A tap long enough for one frame of the game loop to see it. */
    static void press(int key)
    {
        hold(key, 150);
        sleep(60);
    }

    /** Presses a menu key once the menu accepts it again and waits until it has acted. */
    static void menuKey(int key)
    {
        final MenuScreen menu = GameCanvas.menu;
        waitFor("the menu to take keys", 3000, new Condition()
        {
            public boolean holds()
            {
                return menu.actionCooldown == 0 && menu.moveCooldown == 0;
            }
        });
        press(key);
        // The frame after the one that took the key counts both cooldowns down, so by then a menu
        // that the key opened is wholly built.
        waitFor("the menu to act on the key", 3000, new Condition()
        {
            public boolean holds()
            {
                return GameCanvas.state != 1 || menu.actionCooldown < 10 && menu.moveCooldown < 4;
            }
        });
    }

    /** Moves the highlight to an entry of the current menu. */
    static void highlight(int item)
    {
        while (GameCanvas.menu.selectedItem != item)
            menuKey(GameCanvas.menu.selectedItem < item ? DOWN : UP);
    }

    static void choose(int item)
    {
        highlight(item);
        menuKey(SOFT_LEFT);
    }

    /** Goes to a menu from wherever the game is: play is paused first. */
    static void toMenu()
    {
        waitFor("the end of a splash screen", 5000, new Condition()
        {
            public boolean holds()
            {
                return GameCanvas.state < 252;
            }
        });
        if (GameCanvas.state == 0)
        {
            press(SOFT_RIGHT);
            waitFor("the pause menu", 2000, new Condition()
            {
                public boolean holds()
                {
                    return GameCanvas.state == 1 && GameCanvas.menu.menuId == 1;
                }
            });
        }
        while (GameCanvas.menu.menuId > 1)
            menuKey(SOFT_RIGHT);
    }

    /** Goes to the main menu, through an exit and a new start when play is under way. */
    static void mainMenu()
    {
        toMenu();
        if (GameCanvas.menu.menuId == 0)
            return;
        exit();
        startAgain();
    }

    /** Starts a level from the level select, which lists it once the level before is saved. */
    static void play(final int level)
    {
        toMenu();
        if (GameCanvas.savedLevel < level - 1)
            GameCanvas.savedLevel = (byte)(level - 1);
        choose(GameCanvas.menu.menuId == 0 ? 0 : 1);
        choose(level - 1);
        waitFor("level " + level, 3000, new Condition()
        {
            public boolean holds()
            {
                return GameCanvas.state == 0 && GameCanvas.currentLevel == level;
            }
        });
        sleep(300);
    }

    /** Exits from the main or pause menu and waits until the game loop has ended. */
    static void exit()
    {
        toMenu();
        choose(GameCanvas.menu.menuId == 0 ? 4 : 5);
        waitFor("the game loop to end", 3000, new Condition()
        {
            public boolean holds()
            {
                return GameCanvas.state == 255 && GameCanvas.menu.drawing == false;
            }
        });
        sleep(300);
    }

    /** Starts the MIDlet again in the same host, as the phone does after an exit. */
    static void startAgain()
    {
        final GameLogic before = GameCanvas.game;
        ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor("the game to be built again", 15000, new Condition()
        {
            public boolean holds()
            {
                return GameCanvas.game != before && GameCanvas.state == 1;
            }
        });
    }

    /** The settings record as the game saved it. */
    static byte[] settingsRecord() throws Exception
    {
        RecordStore store = RecordStore.openRecordStore("ThievesDen", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    private static final PrintStream console = System.out;
    private static ByteArrayOutputStream output;

    /** Starts keeping what the game and the stand-ins print. */
    static void capture()
    {
        output = new ByteArrayOutputStream();
        System.setOut(new PrintStream(new OutputStream()
        {
            public synchronized void write(int b)
            {
                output.write(b);
                console.write(b);
            }
        }, true));
    }

    static String captured()
    {
        System.out.flush();
        return output.toString();
    }

    static GameLogic game()
    {
        return GameCanvas.game;
    }

    /** Holds a key until the condition holds, then lets go and waits for the hero to settle. */
    static void holdUntil(int key, String what, Condition condition)
    {
        GameCanvas canvas = canvas();
        canvas.keyPressed(key);
        try
        {
            waitFor(what, 10000, condition);
        }
        finally
        {
            canvas.keyReleased(key);
        }
        sleep(250);
    }

    /** Walks the hero until x passes the given place. */
    static void walkTo(final int x)
    {
        final boolean right = game().x[0] < x;
        holdUntil(right ? RIGHT : LEFT, "the hero at x " + x, new Condition()
        {
            public boolean holds()
            {
                return right ? game().x[0] >= x : game().x[0] <= x;
            }
        });
    }

    static void waitForHero(String what, final int state)
    {
        waitFor(what, 5000, new Condition()
        {
            public boolean holds()
            {
                return game().state[0] == state;
            }
        });
    }

    /** The layer-1 tile number of the map cell at a pixel of the objects' coordinates. */
    static int tileAt(int x, int y)
    {
        int idx = (((y + 8) >> 3) * ScrollMap.mapCols + ((x + 8) >> 3)) << 1;
        return (ScrollMap.mapData[1][idx + 1] & 0xff) | ((ScrollMap.mapData[1][idx] & 1) << 8);
    }
}
