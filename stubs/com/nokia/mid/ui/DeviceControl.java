/*
 * Stand-in for the Nokia UI API (no registry serves it): there is no light or vibration motor
 * here, so each call prints one line saying what was asked.
 */
package com.nokia.mid.ui;

public class DeviceControl
{
    public static void setLights(int num, int level)
    {
        System.out.println("DeviceControl: light " + num + " set to level " + level);
    }

    public static void startVibra(int freq, long duration)
    {
        System.out.println("DeviceControl: vibra at strength " + freq + " for " + duration + " ms");
    }
}
