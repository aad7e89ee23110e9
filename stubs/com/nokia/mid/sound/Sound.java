/*
 * Stand-in for the Nokia UI API (no registry serves it): there is no speaker here, so play prints
 * one line with the clip's length and loop count. A play ends on its own after a time that grows
 * with both, or at once on stop, and then the listener hears event 1 (stopped).
 */
package com.nokia.mid.sound;

public class Sound
{
    static final int SOUND_STOPPED = 1;
    /** How long one byte of a clip lasts, in milliseconds. */
    static final int MILLIS_PER_BYTE = 8;

    private byte[] data;
    private SoundListener listener;
    private boolean playing;
    private volatile int plays;

    public Sound(byte[] data, int type)
    {
        init(data, type);
    }

    public void init(byte[] data, int type)
    {
        this.data = data;
    }

    public void setGain(int gain)
    {
    }

    public void setSoundListener(SoundListener listener)
    {
        this.listener = listener;
    }

    public void play(int loop)
    {
        final int length = data == null ? 0 : data.length;
        final long duration = (long)length * Math.max(loop, 1) * MILLIS_PER_BYTE;
        final int play;
        synchronized (this)
        {
            play = ++plays;
            playing = true;
        }
        System.out.println("Sound: clip of " + length + " bytes, " + loop + " loop(s)");
        new Thread()
        {
            public void run()
            {
                try
                {
                    Thread.sleep(duration);
                }
                catch (InterruptedException e)
                {
                }
                end(play);
            }
        }.start();
    }

    public void stop()
    {
        end(plays);
    }

    private void end(int play)
    {
        SoundListener toTell;
        synchronized (this)
        {
            if (!playing || play != plays)
                return;
            playing = false;
            toTell = listener;
        }
        if (toTell != null)
            toTell.soundStateChanged(this, SOUND_STOPPED);
    }
}
