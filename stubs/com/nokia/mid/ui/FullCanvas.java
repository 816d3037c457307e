/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a Canvas in full-screen
 * mode. Key codes come from the host as they are (arrows -1..-4, centre -5, soft keys -6/-7).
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
