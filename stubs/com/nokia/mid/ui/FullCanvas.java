/*
 * Stand-in for the Nokia UI API (no registry serves it): the device's full-screen canvas, here a
 * MIDP Canvas put in full-screen mode.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
