package com;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import util.GameUtil;

public class MainMidlet extends MIDlet
{
    private GameCanvas canvas;
    private boolean destroyed;

    protected void startApp()
    {
        // startApp runs again on each resume after pauseApp. Only the first call builds the canvas
        // and starts the game.
        if (canvas == null)
        {
            canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            // The display shows the canvas through its event queue; the game starts after that.
            Display.getDisplay(this).callSerially(new Runnable()
            {
                public void run()
                {
                    canvas.start();
                }
            });
        }
        else
        {
            // On resume the existing canvas is shown again; its game is not started a second time.
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp()
    {
        GameUtil.pauseSound();
    }

    /**
     * Reached from GameCanvas.stop() once the game loop has ended, or from the AMS, which also
     * ends the loop.
     */
    public void destroyApp(boolean unconditional)
    {
        // Both GameCanvas.stop() and the AMS can reach here, so notifyDestroyed is called at most
        // once.
        if (destroyed)
        {
            return;
        }

        destroyed = true;

        if (canvas != null)
        {
            // This only flags the loop to end; the game thread is not waited for here.
            canvas.stopRequested = true;
        }

        GameUtil.stopSound();
        notifyDestroyed();
    }
}
