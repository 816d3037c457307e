package com;

import javax.microedition.lcdui.Graphics;

import util.GameUtil;

/**
 * The splash shown in state 0. Nothing updates it, so each paint is one tick; after 20 ticks
 * (about 1.4 s) it sets finished and the canvas moves on to the loader.
 */
public class IntroScreen
{
    public boolean finished = false;
    private int ticks = 0;

    public void paint(Graphics g)
    {
        int width = GameUtil.maxScreenWidth / 2;
        // With a 240-pixel screen the bar is 120 wide at x = 60.
        int x = (GameUtil.maxScreenWidth - width) / 2;
        int y = GameUtil.maxScreenHeight / 2 - 4;

        g.setColor(16777215);
        g.drawRect(x, y, width, 8);
        // The fill grows by a twentieth per tick: at tick 10 a 120-pixel bar fills 60. min stops
        // later paints overflowing the frame.
        g.fillRect(x, y, width * Math.min(ticks, 20) / 20, 8);

        // The 21st paint draws the bar full and sets finished.
        if (++ticks > 20)
        {
            finished = true;
        }
    }
}
