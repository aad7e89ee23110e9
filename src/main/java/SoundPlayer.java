/*
 * Plays short tone clips through one Nokia Sound object under a priority rule and drives the
 * vibra, each gated by a settings flag. The constructor loads sixteen clips from "/s" and
 * registers itself as listener. playSound replaces the playing clip only with one of higher
 * priority, and the stopped event (1) resets the state so any clip can follow.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DeviceControl;

import java.io.DataInputStream;
import java.io.InputStream;

@SuppressWarnings("all")
public class SoundPlayer implements SoundListener
{

    private Sound sound;    
    /**
     * 1 when stopped, 0 while playing; written by playSound and by the listener callback.
     */
    private volatile int playState = 1;
    private volatile int currentPriority = 0;
        
    static byte[][] soundData = new byte[16][];
    /**
     * Byte length of each clip, in the order they lie back to back in "/s".
     */
    final int[] soundLengths = {60, 34, 40, 34, 19, 28, 19, 88, 31, 50, 36, 49, 229, 56, 34, 77};
    byte soundPriorities[] = new byte[]{12, 11, 9, 9, 10, 10, 10, 10, 8, 6, 12, 7, 14, 14, 14, 14};
    public static int instances;
    
    @Override
    public void soundStateChanged(Sound sound, int event)
    {
        if ((sound == this.sound) && (event == 1))
        {
            this.setPlayState(1);
            this.currentPriority = 0;
        }
    }

    private synchronized void setPlayState(int i)
    {
        this.playState = i;
    }
    
    public void stopSound()
    {
        this.sound.stop();
        this.currentPriority = 0;        
    }

    public void playSound(int identifier, int loopCount)
    {
        if (GameCanvas.settings[0] == false)
            return;
        
        // Priority-14 clips start only when nothing is playing, so they never interrupt.
        if (this.soundPriorities[identifier] == 14 && this.playState != 1)
            return;
        
        // Equal priority does not interrupt: clip 2 (9) blocks clip 3 (9), but clip 0 (12)
        // replaces it.
        if (this.soundPriorities[identifier] > this.currentPriority)
        {
            try
            {
                if (this.playState == 0)
                    this.sound.stop();
                
                // Type 1 is the Nokia tone format.
                this.sound.init(soundData[identifier], 1);
                this.sound.setGain(255);
                this.sound.play(loopCount);
                this.setPlayState(0);
                this.currentPriority = this.soundPriorities[identifier];
            }
            catch (Exception e)
            {
            }
        }
    }
    
    void vibrate(int strength, long duration)
    {
        // Vibration follows settings[1], the Vibra flag of the settings menu.
        if (GameCanvas.settings[1] == false)
            return;
        
        try
        {
            DeviceControl.startVibra(strength, duration);
        }
        catch (Exception e) {}
    }

    public void loadSounds()
    {
        InputStream stream = null;
        try
        {
            stream = this.getClass().getResourceAsStream("/s");
            DataInputStream data = new DataInputStream(stream);

            for (int i = 0; i < 16; i++)
            {
                soundData[i] = new byte[this.soundLengths[i]];
                // A short resource makes readFully throw, ending the load with the later clips
                // null.
                data.readFully(soundData[i]);
            }

            stream.close();
            stream = null;
            System.gc();
        } catch (Exception e) { }
    }
            
    public SoundPlayer()
    {
        this.loadSounds();        
        this.sound = new Sound(soundData[0], 1);
        this.sound.setSoundListener(this);
        this.currentPriority = 0;
    }
    
}
