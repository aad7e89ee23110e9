/*
 * MIDlet entry point: the first startApp resets shared static counters, gives GameCanvas this
 * midlet, starts the canvas thread and shows the canvas. Later calls, such as on resume, find
 * instance set and do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

@SuppressWarnings("all")
public class ThievesDen extends MIDlet
{
    private static ThievesDen instance = null;
    private GameCanvas canvas;

    @Override
    protected void startApp()
    {
        // Check if another instance is already loaded
        System.gc();
        if (ThievesDen.instance == null)
        {
            ThievesDen.instance = this;
            GameLogic.startFrame = 0;
            ScrollMap.frameCount = 0;
                        
            GameCanvas.midlet = this;
            MenuScreen.lastMenuId = 0;            
            SpriteFrame.instances = 0;
            SoundPlayer.instances = 0;            
            System.gc();
                        
            this.canvas = new GameCanvas();
            this.canvas.startThread();
            Display.getDisplay(this).setCurrent(this.canvas);
        }

    }

    @Override
    protected void pauseApp()
    {
        this.notifyPaused();
    }

    @Override
    protected void destroyApp(boolean arg0) 
    {
    }

    public static void quit()
    {
        ThievesDen.instance.destroyApp(true);
        ThievesDen.instance.notifyDestroyed();
        // Clearing instance lets a later startApp build a new game.
        ThievesDen.instance = null;
    }
    
}
