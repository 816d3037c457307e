package com;

import static com.Emu.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import actor.TileMap;

/** New game and play, as a player keys it. */
@RunWith(Emu.class)
public class GameplayTest
{
    static GameScene newGame() throws Exception
    {
        GameCanvas c = start();
        waitState(2, 200);
        press(SOFT_RIGHT);
        press(OK);
        waitState(6, 200);
        return GameCanvas.gameSession;
    }

    @Test
    public void newGameReachesFreePlay() throws Exception
    {
        StringBuffer log = new StringBuffer();
        GameScene s = newGame();
        for (int i = 0; i < 400 && canvas.state != 20; i++) frames(1);
        log.append("\n").append("state " + canvas.state + " msg " + canvas.messageText);
        for (int i = 0; i < 400 && canvas.scrollOffset <= canvas.viewBounds[3]; i++) frames(1);
        press(48);
        for (int i = 0; i < 200 && !GameCanvas.blockingAlert; i++) frames(1);
        log.append("\n").append("state " + canvas.state + " alert " + GameCanvas.blockingAlert + " active " + s.active);
        for (int i = 0; i < 10 && GameCanvas.blockingAlert; i++) press(OK);
        frames(5);
        log.append("\n").append("state " + canvas.state + " mode " + s.mode + " locked " + s.saveLocked + " hero " + s.hero.posX + "," + s.hero.posY + " st " + s.hero.state + " enemies " + s.enemies.size() + " partner " + s.hero.partner);
        int x = s.hero.posX;
        canvas.keyPressed(RIGHT);
        frames(10);
        canvas.keyReleased(RIGHT);
        frames(2);
        log.append("\n").append("walked " + x + " -> " + s.hero.posX + " view " + TileMap.viewX);
        assertEquals(log.toString(), -10, s.mode);
    }
}
