/*
 * Stand-in for the Nokia UI API (no registry serves it): told when a Sound changes state; event 1
 * means the sound has stopped.
 */
package com.nokia.mid.sound;

public interface SoundListener
{
    void soundStateChanged(Sound sound, int event);
}
