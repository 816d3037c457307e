package com;

import static com.Emu.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Buying silver in free play as a player keys it: right soft key opens the purchase page (27),
 * left soft key twice confirms and sends (25), a key on the answer returns to the game (6). The
 * SMS goes through Connector.open("sms://...") to the stand-in org.microemu.cldc.sms.Connection.
 */
@RunWith(Emu.class)
public class ShopScreenTest
{
    /**
     * Both tests share this canvas. Their order is not fixed, and neither depends on it, since an
     * unpaid buy leaves purchaseCount alone.
     */
    private static GameCanvas c;

    @BeforeClass
    public static void startFreePlay() throws Exception
    {
        newGame();
        c = canvas;
        assertEquals(-10, GameCanvas.gameSession.mode);
        // Only paid purchases are counted, and the bonus depends on that count.
        assertEquals(0, GameCanvas.purchaseCount);
    }

    @After
    public void unpaid()
    {
        // Resetting the answer after each test keeps a paid setting from leaking into the next
        // one.
        org.microemu.cldc.sms.Connection.answerPaid(false);
    }

    /** Sends one purchase from free play and acknowledges its answer with the given key. */
    private static void buy(int answerKey) throws Exception
    {
        assertEquals(6, c.state);
        press(SOFT_RIGHT);
        assertEquals(27, c.state);
        // Two presses are needed: one confirms and one sends.
        press(SOFT_LEFT);
        press(SOFT_LEFT);
        assertEquals(25, c.state);
        assertNotNull(ShopScreen.instance);

        // Keys are ignored until the answer is shown; the first press after that returns.
        for (int i = 0; i < 50 && c.state == 25; i++)
        {
            // This is capped at 50 presses.
            press(answerKey);
        }

        assertEquals(6, c.state);
        // The screen instance is cleared once the game resumes.
        assertNull(ShopScreen.instance);
    }

    @Test
    public void unpaidCreditsNothing() throws Exception
    {
        int silver = GameCanvas.gameSession.hero.silver;
        int count = GameCanvas.purchaseCount;
        buy(SOFT_RIGHT);
        assertEquals(silver, GameCanvas.gameSession.hero.silver);
        assertEquals(count, GameCanvas.purchaseCount);
    }

    @Test
    public void paidCreditsAndEverySecondAddsBonus() throws Exception
    {
        org.microemu.cldc.sms.Connection.answerPaid(true);
        int silver = GameCanvas.gameSession.hero.silver;
        buy(SOFT_LEFT);
        assertEquals(1, GameCanvas.purchaseCount);
        // Each paid purchase credits 30000.
        assertEquals(silver + 30000, GameCanvas.gameSession.hero.silver);
        buy(SOFT_LEFT);
        assertEquals(2, GameCanvas.purchaseCount);
        // The second purchase adds a 40000 bonus: 30000 + 30000 + 40000 = 100000.
        assertEquals(silver + 30000 + 30000 + 40000, GameCanvas.gameSession.hero.silver);
    }
}
