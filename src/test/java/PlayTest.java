/*
 * Plays levels 1, 2, 3, 5 and 10 through key presses and checks the map and the start position,
 * the camera and the HUD digits. It also checks the sprite-sheet reader, running, jumping,
 * falling, rails and crouching, bonuses and the ghost that ends a level, the saved level, pausing,
 * and the tile attributes. blockX and blockY turn a map block's column and row into a pixel in the
 * objects' coordinates, which getTileAttr and the harness's tileAt take. Positions are checked
 * after walkTo or a waited-for hero state, because the game runs on its own thread.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Jobs 7, 8, 9 and 14: playing the levels from the level select. */
public class PlayTest extends GameHarness
{
    /** Pixel of the top-left corner of a map block, in the objects' coordinates. */
    static int blockX(int column)
    {
        // Blocks are 16 pixels wide and x is shifted 8 left: column 11 gives 168.
        return 16 * column - 8;
    }

    static int blockY(int row)
    {
        // y is shifted 8 down instead: row 8 gives 136.
        return 16 * row + 8;
    }

    @Test
    public void aLevelShowsItsMapObjectsAndHudAndTheCameraFollowsTheHero()
    {
        play(1);
        // Level 1's map is 40 by 24 cells, and the hero starts at 24, 112.
        assertEquals(40, ScrollMap.mapCols);
        assertEquals(24, ScrollMap.mapRows);
        assertEquals(24, game().x[0]);
        assertEquals(112, game().y[0]);
        assertEquals("two bonuses", 2, GameLogic.itemCount);
        // The score is the number of bonuses still to take.
        assertEquals("bonuses left, shown in the HUD", 2, GameCanvas.score);
        assertEquals(2, GameCanvas.phase);
        assertEquals(-1, GameCanvas.carriedItem);
        int scroll = ScrollMap.scrollX;
        walkTo(80);
        assertTrue("the camera moves with the hero", ScrollMap.scrollX > scroll);
        sleep(500);
        // Half a second after the walk, the camera has caught up, and the hero sits 56 pixels
        // right of scrollX, give or take 1.
        assertEquals("the hero is kept in the middle", 56, game().x[0] - ScrollMap.scrollX, 1);
        assertTrue(game().show[0 + 33]);
        toMenu();
        // drawScore with 10 leaves the digit sprite on frame 0, so 10 is drawn as two digits
        // ending in 0.
        canvas().drawScore(119, 120, 10);
        assertEquals("ten is drawn as 1 and 0", 0, canvas().digitSprite.currentFrame);
    }

    @Test
    public void sheetsAreReadWholeFromAStreamThatGivesOneByteARead() throws Exception
    {
        InputStream whole = getClass().getResourceAsStream("/o");
        // This stream returns at most one byte per read, so equal results show that SpriteFrame
        // keeps reading until each sheet is whole.
        InputStream piecemeal = new FilterInputStream(getClass().getResourceAsStream("/o"))
        {
            public int read(byte[] b, int off, int len) throws IOException
            {
                return super.read(b, off, Math.min(len, 1));
            }
        };
        for (InputStream in : new InputStream[] { whole, piecemeal })
            in.skip(in.read() + (in.read() << 8));
        for (int sheet = 0; sheet < 16; sheet++)
        {
            // Sixteen sheets are read from both streams and compared by frame count, widths and
            // origins.
            SpriteFrame expected = new SpriteFrame(whole), read = new SpriteFrame(piecemeal);
            assertEquals(expected.frameCount, read.frameCount);
            assertArrayEquals(expected.widths, read.widths);
            assertArrayEquals(expected.originY, read.originY);
        }
    }

    @Test
    public void theHeroRunsJumpsFallsLandsAndStepsBackFromAnEdge()
    {
        play(2);
        // Level 2 starts the hero at x 8; keys 6 and 4 run right and left.
        assertEquals(8, game().x[0]);
        hold('6', 400);
        assertTrue("6 runs right", game().x[0] > 8);
        int x = game().x[0];
        hold('4', 300);
        assertTrue("4 runs left", game().x[0] < x);
        // Walking back to 8 stops against the wall exactly at 8.
        walkTo(8);
        assertEquals("a wall stops the run on the grid", 8, game().x[0]);

        // At 32 the hero meets an edge: he steps back (state 8), stands again (state 2) left of
        // 32, and stays at y 96.
        walkTo(32);
        waitForHero("stepping back from the edge", 8);
        waitForHero("standing again", 2);
        assertEquals(96, game().y[0]);
        assertTrue(game().x[0] < 32);

        // Key 2 jumps straight up: state 3 with anim8 below 0, then landing at 96 again.
        hold('2', 150);
        waitForHero("a jump", 3);
        assertTrue(game().anim8[0] < 0);
        waitForHero("landing", 2);
        assertEquals(96, game().y[0]);

        x = game().x[0];
        // Key 3 jumps to the right; holding RIGHT through the fall lands him further right, on the
        // floor at 112.
        hold('3', 150);
        waitForHero("a jump to the right", 3);
        canvas().keyPressed(RIGHT);
        waitForHero("landing below", 2);
        canvas().keyReleased(RIGHT);
        waitForHero("standing", 2);
        assertTrue(game().x[0] > x);
        assertEquals("landed on the floor, on the grid", 112, game().y[0]);
    }

    @Test
    public void theHeroRidesRailsAndCrouchesUnderALowCeiling()
    {
        play(2);
        walkTo(48);
        // Walking to 48 drops the hero to the floor at 112; the cell 15 pixels right of his x at y
        // 136 has attribute 5, the foot of a rail.
        waitFor("the hero on the floor", 3000, new Condition()
        {
            public boolean holds()
            {
                return game().state[0] == 2 && game().y[0] == 112;
            }
        });
        assertEquals("the foot of the rail", 5, GameCanvas.level.getTileAttr(game().x[0] + 15, 136));
        // UP rides the rail to the ledge at 80; from 152, DOWN rides the other rail back to 112,
        // ending at x 176.
        holdUntil(UP, "the top of the rail", new Condition()
        {
            public boolean holds()
            {
                return game().state[0] == 2 && game().y[0] < 112;
            }
        });
        assertEquals("on the ledge", 80, game().y[0]);
        walkTo(152);
        holdUntil(DOWN, "the foot of the other rail", new Condition()
        {
            public boolean holds()
            {
                return game().state[0] == 2 && game().y[0] == 112;
            }
        });
        assertEquals(176, game().x[0]);

        walkTo(196);
        // At 196 the ceiling is low: the hero shows frame 18, and UP cannot lift him off 112.
        assertEquals("crouching under the ceiling", 18, game().frame[0]);
        hold(UP, 300);
        assertEquals("no jump with the head in the ceiling", 112, game().y[0]);
    }

    @Test
    public void bonusesOpenTheGhostWhoseTouchFinishesTheLevel() throws Exception
    {
        play(1);
        // savedLevel is cleared so the finish below can be seen to save 1.
        GameCanvas.savedLevel = 0;
        walkTo(72);
        // The bonus at 72 takes the score to 1 and puts a kind from 0 to 7 in the carried slot;
        // the bonus at 104 takes it to 0 and opens the ghost, whose state goes from 0 to 1.
        assertEquals(1, GameCanvas.score);
        assertTrue("the kind taken shows in the slot", GameCanvas.carriedItem >= 0 && GameCanvas.carriedItem < 8);
        assertEquals(0, game().state[1]);
        walkTo(104);
        assertEquals(0, GameCanvas.score);
        assertEquals("the ghost opens", 1, game().state[1]);
        final GameCanvas canvas = canvas();
        // Touching the ghost shows Level Done., moves to level 2 and saves 1, both in savedLevel
        // and in byte 3 of the record.
        holdUntil(RIGHT, "Level Done.", new Condition()
        {
            public boolean holds()
            {
                return "Level Done.".equals(canvas.message);
            }
        });
        assertEquals(2, GameCanvas.currentLevel);
        assertEquals(1, GameCanvas.savedLevel);
        assertEquals(1, settingsRecord()[3]);
    }

    @Test
    public void finishingLevelTenShowsTheFinalPictureThenTheMainMenu() throws Exception
    {
        play(10);
        final GameCanvas canvas = canvas();
        // Holding RIGHT on level 10 reaches the end: state 254 with screenImage set, then the main
        // menu with the background unloaded and 10 saved.
        holdUntil(RIGHT, "the final picture", new Condition()
        {
            public boolean holds()
            {
                return GameCanvas.state == 254 && canvas.screenImage != null;
            }
        });
        waitFor("the main menu", 5000, new Condition()
        {
            public boolean holds()
            {
                return GameCanvas.state == 1;
            }
        });
        assertEquals(0, GameCanvas.menu.menuId);
        assertEquals("the menu background is back", false, GameCanvas.level.loaded);
        assertEquals(10, settingsRecord()[3]);
    }

    @Test
    public void aLowerLevelFinishedKeepsTheSavedLevel()
    {
        // play(5) raises savedLevel to 4; finishing level 1 then leaves it at 4 instead of
        // lowering it.
        play(5);
        play(1);
        holdUntil(RIGHT, "level 2", new Condition()
        {
            public boolean holds()
            {
                return GameCanvas.currentLevel == 2 && GameCanvas.state == 0;
            }
        });
        assertEquals(4, GameCanvas.savedLevel);
    }

    @Test
    public void aSoftKeyOrHidingPausesAndContinueResumesWherePlayWas()
    {
        play(1);
        walkTo(60);
        int x = game().x[0];
        // SOFT_LEFT pauses as well, painting the pause menu over the loaded map; Continue, entry
        // 0, resumes with the hero where he was.
        press(SOFT_LEFT);
        waitFor("the pause menu", 2000, new Condition()
        {
            public boolean holds()
            {
                return GameCanvas.state == 1 && GameCanvas.menu.menuId == 1;
            }
        });
        assertTrue("painted over the map", GameCanvas.level.loaded);
        choose(0);
        assertEquals(0, GameCanvas.state);
        assertEquals(x, game().x[0]);

        GameCanvas canvas = canvas();
        Display display = Display.getDisplay(GameCanvas.midlet);
        // Showing another screen, as an incoming call would, pauses play; once the canvas is shown
        // again, Back resumes it.
        display.setCurrent(new Form("call"));
        waitFor("the pause menu", 2000, new Condition()
        {
            public boolean holds()
            {
                return GameCanvas.state == 1 && GameCanvas.menu.menuId == 1;
            }
        });
        display.setCurrent(canvas);
        menuKey(SOFT_RIGHT);
        assertEquals("Back resumes too", 0, GameCanvas.state);
        assertEquals(x, game().x[0]);
    }

    @Test
    public void layerOneTileNumbersGiveTheAttributes()
    {
        play(2);
        ScrollMap map = GameCanvas.level;
        // Left of the map and on its bottom row, getTileAttr reports 1, the same as solid.
        assertEquals("outside the map", 1, map.getTileAttr(-8, 200));
        assertEquals("below the map", 1, map.getTileAttr(blockX(3), 8 * ScrollMap.mapRows - 8));
        assertEquals("air", 0, map.getTileAttr(blockX(3), blockY(5)));
        assertEquals("solid", 1, map.getTileAttr(blockX(3), blockY(8)));
        // Attributes 2 to 5 are checked at known blocks of level 2; 5 is the rail foot that the
        // rail test stands on.
        assertEquals(2, map.getTileAttr(blockX(10), blockY(6)));
        assertEquals(1, map.getTileAttr(blockX(10), blockY(6) + 8));
        assertEquals(3, map.getTileAttr(blockX(11), blockY(8)));
        assertEquals(4, map.getTileAttr(blockX(5), blockY(6)));
        assertEquals(5, map.getTileAttr(blockX(4), blockY(8) + 8));
        play(3);
        // Level 3's block at column 11, row 8 has attribute 6 and tile 244; it is the block the
        // laser test cuts.
        assertEquals("breakable", 6, GameCanvas.level.getTileAttr(blockX(11), blockY(8)));
        assertEquals(244, tileAt(blockX(11), blockY(8)));
    }
}
