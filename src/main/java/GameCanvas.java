/*
 * Runs the game's main loop and screens on a full-screen canvas. A thread started by startThread
 * loads settings and assets and shows two splash screens. It then repeats a step chosen by the
 * static state about every 100 ms, either playing (game tick, camera follow, repaint) or running
 * the menu, until state reaches 255. Key handlers only set static flags that the loop and other
 * classes read, and paint draws whatever the current state calls for. Inventory, score, level
 * numbers and settings live in static fields shared with the rest of the game, and settings plus
 * the saved level are kept in a record store.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCanvas extends FullCanvas implements Runnable
{
  // key sequence that unlocks the cheat: *, 9, 1, 1
  int[] cheatCode = {
    KEY_STAR, KEY_NUM9, KEY_NUM1, KEY_NUM1
  };
  /**
   * Position reached in cheatCode. A key that does not match resets it to 0 without being tested
   * again as the first key, so typing *, *, 9, 1, 1 does not unlock.
   */
  int cheatIndex = 0;
  public static boolean cheatUnlocked = false;
  static Random random = new Random();
  /**
   * Frame counter that throttles star and hash cycling, so a held key moves the selection on every
   * third frame.
   */
  int selectDelay;
  static ThievesDen midlet;
  /**
   * Drives both run and paint: 0 plays, 1 runs the menu, 252 to 254 show a timed splash or
   * message, and 255 ends the loop.
   */
  static int state;
  static boolean keyLeft = false;
  static boolean keyRight = false;
  static boolean keyUp = false;
  static boolean keyDown = false;
  static boolean keyFire = false;
  static boolean softLeft = false;
  static boolean softRight = false;
  static boolean keyStar = false;
  static boolean keyHash = false;
  public SoundPlayer player;
  static MenuScreen menu;
  /**
   * Three on/off options saved as the first three record bytes; settings[2] sets the backlight
   * level in run.
   */
  static boolean[] settings = {
    true, true, true
  };
  static DirectGraphics directGraphics;
  static Graphics graphics;
  static ScrollMap level;
  static GameLogic game;
  /**
   * When true, alignPlayer leaves the scroll position unchanged.
   */
  static boolean frozen;
  /**
   * Index 0 to 4 of the highlighted action slot, or -1 for none.
   */
  static byte selectedAction = -1;
  static boolean selecting = false;
  /**
   * One flag per HUD action slot. drawHud draws an icon only for true entries, and star/hash
   * cycling skips false entries while selecting is set.
   */
  static boolean[] unlockActions = {
    false, false, false, false, false
  };
  /**
   * Frame of the carried item drawn in the HUD slot, or -1 when nothing is carried.
   */
  static byte carriedItem = -1;
  static byte phase = 0;
  static int score;
  /**
   * Level byte stored as the fourth record byte.
   */
  static byte savedLevel;
  static byte currentLevel;
  Image screenImage;
  String message;
  SpriteFrame hudSprite;
  SpriteFrame digitSprite;
  SpriteFrame itemSprite;
  SpriteFrame cursorSprite;
  SpriteFrame slotSprite;
  static SpriteFrame slotItemSprite;
  Image titleImage = null;

  public GameCanvas()
  {
    state = 1;
    loadSprites();
    this.player = new SoundPlayer();
  }

  /**
   * Runs when the canvas is hidden. During play it clears every key flag so a key held at that
   * moment is not still read as pressed, and it opens menu 1 the same way the soft keys do.
   */
  protected void hideNotify()
  {
    if (state == 0)
    {
      keyLeft = false;
      keyRight = false;
      keyUp = false;
      keyDown = false;
      keyFire = false;
      keyStar = false;
      keyHash = false;
      softLeft = false;
      softRight = false;
      menu.setMenu(1);
      level.loaded = true;
      level.loadAssets();
      state = 1;
    }
  }

  protected void showNotify()
  {
  }

  /**
   * Restores the starting inventory, selection and score, then loads the map before the game
   * level. Run calls it only after level.unload, when a level has been chosen.
   */
  static void resetGame()
  {
    selectedAction = -1;
    selecting = false;
    unlockActions = new boolean[] { false, false, false, false, false };
    carriedItem = -1;
    phase = 0;
    score = 0;
    level.loadMap();
    game.loadLevel();
  }

  public void loadSprites()
  {
    try
    {
      InputStream in = getClass().getResourceAsStream("/i");
      // skip the header, whose length is stored as a little-endian short
      int low = in.read();
      int high = in.read();
      int headerSize = low + (high << 8);
      in.skip(headerSize);
      // The six sprite sets are read in sequence from one stream, so this order has to match the
      // resource's layout. The slot background gets its fixed position here, and drawHud never
      // moves it.
      this.hudSprite = new SpriteFrame(in);
      this.digitSprite = new SpriteFrame(in);
      this.itemSprite = new SpriteFrame(in);
      this.cursorSprite = new SpriteFrame(in);
      this.slotSprite = new SpriteFrame(in);
      this.slotSprite.setShift(103, 113);
      slotItemSprite = new SpriteFrame(in);
      in.close();
    }
    catch (Exception e)
    {
    }
  }

  public void startThread()
  {
    new Thread(this).start();
    System.gc();
  }

  public void run()
  {
    try
    {
      // Settings are loaded before anything else so settings[2] is known when the backlight is set
      // below.
      persistSettings(true);
      showScreen(4);
      // The title image is loaded between the two splashes, and paint overlays it on screen 0 only
      // while it is non-null; it is dropped right after.
      this.titleImage = Image.createImage("/t.png");
      showScreen(0);
      this.titleImage = null;
      System.gc();
      menu = new MenuScreen(this);
      menu.setMenu(0);
      level = new ScrollMap();
      level.loadAssets();
      DeviceControl.setLights(0, settings[2] ? 100 : 0);
      game = new GameLogic(this);
      while (state != 255)
      {
        long frameStart = System.currentTimeMillis();
        switch (state)
        {
        case 0:
          if (game == null) {
            return;
          }
          if (softLeft || softRight)
          {
            menu.setMenu(1);
            level.loaded = true;
            level.loadAssets();
            state = 1;
            break;
          }
          if (keyStar)
          {
            // While game.state[0] is 7, break leaves the switch, so this frame skips game.tick and
            // the repaint as well as the cycling.
            if (game.state[0] == 7) {
              break;
            }
            // With selectDelay at 0 or 1 nothing happens; at 2 the selection moves and the count
            // restarts, giving one step every three frames of about 100 ms.
            if (selectDelay++ > 1)
            {
              selectDelay = 0;
              selectedAction = (byte)(selectedAction - 1);
              if (selectedAction < 0) {
                selectedAction = 4;
              }
              // step back to the previous occupied slot
              while (!unlockActions[selectedAction] & selecting)
              {
                selectedAction = (byte)(selectedAction - 1);
                if (selectedAction < 0) {
                  selectedAction = 4;
                }
              }
            }
          }
          if (keyHash)
          {
            if (game.state[0] == 7) {
              break;
            }
            if (selectDelay++ > 1)
            {
              selectDelay = 0;
              selectedAction = (byte)(selectedAction + 1);
              if (selectedAction > 4) {
                selectedAction = 0;
              }
              // step forward to the next occupied slot
              while (!unlockActions[selectedAction] & selecting)
              {
                selectedAction = (byte)(selectedAction + 1);
                if (selectedAction > 4) {
                  selectedAction = 0;
                }
              }
            }
          }
          // If tick has changed state, the camera step and repaint are skipped and the next frame
          // follows the new state.
          game.tick();
          if (state != 0) {
            break;
          }
          alignPlayer();
          repaint();
          serviceRepaints();
          break;
        case 1:
          // Menu 0 and the default case leave the labelled block at once. Menus 1 and 5 fall to
          // the level-choice check below, so when update on menu 1 switches to menu 5, the level
          // menu is updated again in the same frame.
          menuTick:
          {
            switch (menu.menuId)
            {
            case 0:
              switch (menu.update())
              {
              // An update result of 999 saves the settings and sets state 255, which ends the loop
              // and quits.
              case 999:
                persistSettings(false);
                state = 255;
                break;
              }
              break menuTick;
            case 1:
              switch (menu.update())
              {
              case 1:
              // Results 1 and 100 both resume play.
              case 100:
                state = 0;
                break;
              case 999:
                persistSettings(false);
                state = 255;
                break;
              }
              break;
            case 5:
              break;
            default:
              menu.update();
              break menuTick;
            }
            if (menu.menuId == 5)
            {
              byte chosenLevel = (byte)menu.update();
              // Only a positive return starts a level, and resetGame resets inventory and score.
              if (chosenLevel > 0)
              {
                currentLevel = chosenLevel;
                // The map is unloaded before resetGame, which loads the map again.
                level.unload();
                resetGame();
                state = 0;
                this.player.stopSound();
              }
            }
          }
          repaint();
          serviceRepaints();
          break;
        }
        System.gc();
        // Frames are paced to 100 ms: a frame that took 30 ms sleeps 70 ms, and one that took 100
        // ms or more does not sleep.
        int sleepTime = 100 - (int)(System.currentTimeMillis() - frameStart);
        if (sleepTime > 0)
        {
          try
          {
            Thread.sleep(sleepTime);
          }
          catch (Exception e)
          {
          }
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    // Reached when state becomes 255, when game is null during play, or after an exception.
    ThievesDen.quit();
  }

  /**
   * Blocks the calling thread for about two seconds while paint shows a splash image or message,
   * then restores the previous state. Screens 0 and 4 use their own states 252 and 253 and the
   * others use 254; screens 1 and 2 show text instead of an image.
   */
  public void showScreen(int screen)
  {
    try
    {
      int previousState = state;
      String imageName = null;
      state = 254;
      switch (screen)
      {
      case 0:
        state = 252;
        imageName = "wd.png";
        this.player.playSound(12, 1);
        break;
      case 1:
        this.message = "Try Again";
        this.player.playSound(14, 1);
        break;
      case 2:
        this.message = "Level Done.";
        this.player.playSound(13, 1);
        break;
      case 3:
        imageName = "wd.png";
        this.player.playSound(15, 1);
        break;
      case 4:
        state = 253;
        imageName = "l.png";
        break;
      }
      if (imageName != null) {
        this.screenImage = Image.createImage("/" + imageName);
      }
      try
      {
        repaint();
        serviceRepaints();
        Thread.sleep(2000L);
      } catch (Exception e) {
      }
      // Both are cleared so the next splash starts empty, and paint draws nothing in the splash
      // states when both are null.
      this.screenImage = null;
      this.message = null;
      System.gc();
      state = previousState;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private void drawHud(Graphics g)
  {
    // Frame 1 is placed at an x equal to its own width.
    this.hudSprite.setFrame(0);
    this.hudSprite.setShift(0, 112);
    this.hudSprite.draw();
    this.hudSprite.setFrame(1);
    this.hudSprite.setShift(this.hudSprite.widths[1], 112);
    this.hudSprite.draw();
    // Slot icons are spaced 18 pixels apart, so slot 3 sits at x 54.
    for (int slot = 0; slot < 5; slot++)
    {
      if (!unlockActions[slot]) continue;
      this.itemSprite.setFrame(slot);
      this.itemSprite.setShift(18 * slot, 113);
      this.itemSprite.draw();
    }
    // The cursor is drawn only while selecting; for -1 or any index outside 0 to 4 it keeps its
    // last position.
    if (selecting)
    {
      switch (selectedAction)
      {
      case 0:
        this.cursorSprite.setShift(7, 119);
        break;
      case 1:
        this.cursorSprite.setShift(23, 119);
        break;
      case 2:
        this.cursorSprite.setShift(38, 119);
        break;
      case 3:
        this.cursorSprite.setShift(54, 119);
        break;
      case 4:
        this.cursorSprite.setShift(77, 119);
        break;
      }
      this.cursorSprite.draw();
    }
    if (carriedItem != -1)
    {
      this.slotSprite.draw();
      slotItemSprite.setFrame(carriedItem);
      slotItemSprite.setShift(104, 115);
      slotItemSprite.draw();
    }
    drawScore(119, 120, score);
  }

  public void paint(Graphics g)
  {
    // Kept in static fields for this frame's other draw calls, which take no Graphics argument.
    directGraphics = DirectUtils.getDirectGraphics(g);
    graphics = g;
    switch (state)
    {
    case 0:
      if ((level == null) | (game == null)) {
        return;
      }
      level.drawFrame();
      game.render();
      drawHud(g);
      return;
    case 1:
      // Once level.loaded is set, the menu is drawn over the full level frame; before that, it is
      // drawn over the base layer with the game's menu background.
      if (level.loaded)
      {
        level.drawFrame();
        menu.paint(g);
      }
      else
      {
        level.drawBase();
        game.updateMenuBackground();
        menu.paint(g);
      }
      return;
    case 252:
    case 253:
    case 254:
      if (this.screenImage == null && this.message == null) {
        return;
      }
      if (this.message != null)
      {
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        g.setFont(font);
        g.setColor(255, 0, 0);
        int textWidth = font.stringWidth(this.message);
        int textHeight = font.getHeight();
        // translucent box around the centred message
        int[] boxX = { 64 - (textWidth >> 1) - 3, 64 + (textWidth >> 1) + 1, 64 + (textWidth >> 1) + 1, 64 - (textWidth >> 1) - 3 };
        int[] boxY = { 56 - (textHeight >> 1) - 2, 56 - (textHeight >> 1) - 2, 56 + (textHeight >> 1) + 1, 56 + (textHeight >> 1) + 1 };
        // Corners run clockwise around the centre (64, 56). For text 60 wide and 14 high, x spans
        // 31 to 95 and y spans 47 to 64, and the outline lines below trace the same four corners.
        directGraphics.fillPolygon(boxX, 0, boxY, 0, 4, -2140246418);
        g.setColor(16777215);
        g.drawLine(boxX[0], boxY[0], boxX[1], boxY[1]);
        g.drawLine(boxX[1], boxY[1], boxX[2], boxY[2]);
        g.drawLine(boxX[2], boxY[2], boxX[3], boxY[3]);
        g.drawLine(boxX[3], boxY[3], boxX[0], boxY[0]);
        g.setColor(16777215);
        g.drawString(this.message, 64 - (textWidth >> 1), 56 - (textHeight >> 1), 0);
      }
      else
      {
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if (state == 253)
        {
          g.setColor(16777215);
          g.fillRect(0, 0, 128, 128);
          g.drawImage(this.screenImage, 0, 44, 0);
          g.setColor(5263440);
          g.drawString("www.studio.example", 64, 98, Graphics.TOP | Graphics.HCENTER);
        }
        else
        {
          g.drawImage(this.screenImage, 0, 0, 0);
          if (this.titleImage != null)
          {
            // The title image is shown only in two strips: its top 32 rows at the top, and its
            // rows 32 to 45 at the bottom, drawn 82 pixels down under a clip from 114 to 128.
            g.setClip(0, 0, 128, 32);
            g.drawImage(this.titleImage, 0, 0, 0);
            g.setClip(0, 114, 128, 14);
            g.drawImage(this.titleImage, 0, 82, 0);
            g.setClip(0, 0, 128, 128);
          }
        }
      }
      return;
    default:
      return;
    }
  }

  public void drawScore(int x, int y, int value)
  {
    // Shows up to two digits: 47 draws frame 4 at x and frame 7 one pixel after the digit width.
    if (value > 9)
    {
      this.digitSprite.setFrame(value / 10);
      this.digitSprite.setShift(x, y);
      this.digitSprite.draw();
      this.digitSprite.setFrame(value % 10);
      this.digitSprite.setShift(x + this.digitSprite.width + 1, y);
      this.digitSprite.draw();
    }
    else
    {
      this.digitSprite.setFrame(value);
      this.digitSprite.setShift(x, y);
      this.digitSprite.draw();
    }
  }

  public void keyPressed(int keyCode)
  {
    // Cheat matching stops once unlocked, but the key is still handled below.
    if (!cheatUnlocked)
    {
      if (this.cheatCode[this.cheatIndex] == keyCode)
      {
        this.cheatIndex += 1;
        if (this.cheatIndex == this.cheatCode.length) {
          cheatUnlocked = true;
        }
      }
      else
      {
        this.cheatIndex = 0;
      }
    }
    // Codes -3, -4, -1 and -2 set the left, right, up and down flags, and -6 and -7 set the two
    // soft-key flags.
    if (keyCode == -3) {
      keyLeft = true;
    }
    if (keyCode == -4) {
      keyRight = true;
    }
    if (keyCode == -1) {
      keyUp = true;
    }
    if (keyCode == -2) {
      keyDown = true;
    }
    if (keyCode == -2) {
      keyDown = true;
    }
    if (keyCode == -6) {
      softLeft = true;
    }
    if (keyCode == -7) {
      softRight = true;
    }
    if (keyCode == KEY_STAR) {
      keyStar = true;
    }
    if (keyCode == KEY_POUND) {
      keyHash = true;
    }
    // The number pad mirrors the directions and 5 acts as fire; 1 and 3 set two flags each for
    // diagonal moves.
    if (keyCode == KEY_NUM4) {
      keyLeft = true;
    }
    if (keyCode == KEY_NUM6) {
      keyRight = true;
    }
    if (keyCode == KEY_NUM2) {
      keyUp = true;
    }
    if (keyCode == KEY_NUM8) {
      keyDown = true;
    }
    if (keyCode == KEY_NUM8) {
      keyDown = true;
    }
    if (keyCode == KEY_NUM1) {
      keyLeft = true;
      keyUp = true;
    }
    if (keyCode == KEY_NUM3) {
      keyRight = true;
      keyUp = true;
    }
    if (keyCode == KEY_NUM5) {
      keyFire = true;
    }
  }

  public void keyReleased(int keyCode)
  {
    // Clears exactly the flags keyPressed sets for the same code, so releasing 1 clears both left
    // and up.
    if (keyCode == -3) {
      keyLeft = false;
    }
    if (keyCode == -4) {
      keyRight = false;
    }
    if (keyCode == -1) {
      keyUp = false;
    }
    if (keyCode == -2) {
      keyDown = false;
    }
    if (keyCode == -2) {
      keyDown = false;
    }
    if (keyCode == -6) {
      softLeft = false;
    }
    if (keyCode == -7) {
      softRight = false;
    }
    if (keyCode == KEY_STAR) {
      keyStar = false;
    }
    if (keyCode == KEY_POUND) {
      keyHash = false;
    }
    if (keyCode == KEY_NUM4) {
      keyLeft = false;
    }
    if (keyCode == KEY_NUM6) {
      keyRight = false;
    }
    if (keyCode == KEY_NUM2) {
      keyUp = false;
    }
    if (keyCode == KEY_NUM8) {
      keyDown = false;
    }
    if (keyCode == KEY_NUM8) {
      keyDown = false;
    }
    if (keyCode == KEY_NUM1) {
      keyLeft = false;
      keyUp = false;
    }
    if (keyCode == KEY_NUM3) {
      keyRight = false;
      keyUp = false;
    }
    if (keyCode == KEY_NUM5) {
      keyFire = false;
    }
  }

  // scrolls the map halfway towards keeping the player centred
  private void alignPlayer()
  {
    if (!frozen)
    {
      // The offset from the screen centre is halved with an arithmetic shift: dx 24 gives 12 steps
      // right, dx -5 gives 3 steps left, and dx 1 gives none.
      int dx = game.x[0] - ScrollMap.scrollX + 8 - 64;
      if (dx != 0)
      {
        if (dx > 0)
        {
          for (int step = dx >> 1; step > 0; step--) {
            level.stepRight();
          }
        }
        else
        {
          for (int step = dx >> 1; step < 0; step++) {
            level.stepLeft();
          }
        }
      }
      // Works the same as for x, with 56 as the vertical target.
      int dy = game.y[0] - ScrollMap.scrollY + 8 - 56;
      if (dy != 0)
      {
        if (dy > 0)
        {
          for (int step = dy >> 1; step > 0; step--) {
            level.stepDown();
          }
        }
        else
        {
          for (int step = dy >> 1; step < 0; step++) {
            level.stepUp();
          }
        }
      }
    }
  }

  /**
   * With load true it reads the four-byte record 1, or writes defaults if the store is empty. With
   * load false it writes settings and savedLevel, adding the record the first time and overwriting
   * record 1 afterwards.
   */
  static void persistSettings(boolean load)
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore("ThievesDen", true);
      int numRecords = store.getNumRecords();
      if (load)
      {
        if (numRecords == 0)
        {
          persistSettings(false);
        }
        else
        {
          byte[] record = store.getRecord(1);
          settings[0] = (record[0] == 1);
          settings[1] = (record[1] == 1);
          settings[2] = (record[2] == 1);
          // An unlocked cheat forces the loaded level to 0 instead of the stored byte.
          savedLevel = cheatUnlocked ? 0 : record[3];
        }
      }
      else
      {
        byte[] record = new byte[4];
        record[0] = (byte)(settings[0] ? 1 : 0);
        record[1] = (byte)(settings[1] ? 1 : 0);
        record[2] = (byte)(settings[2] ? 1 : 0);
        record[3] = savedLevel;
        if (numRecords == 0) {
          store.addRecord(record, 0, record.length);
        }
        else {
          store.setRecord(1, record, 0, record.length);
        }
      }
      store.closeRecordStore();
      System.gc();
    }
    catch (RecordStoreException e)
    {
    }
  }
}
