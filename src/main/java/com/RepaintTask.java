package com;

import java.util.TimerTask;

/**
 * Keeps the busy animation painted while the game thread loads or releases a scene.
 */
public class RepaintTask extends TimerTask
{
    private final GameCanvas canvas;

    public RepaintTask(GameCanvas canvas)
    {
        this.canvas = canvas;
    }

    public void run()
    {
        // repaint only queues a paint; the drawing happens later on the display's own thread.
        canvas.repaint();
    }
}
