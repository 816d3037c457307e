package com;

import static com.Emu.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import util.GameUtil;

/** From launch to the main menu and through every main-menu entry, as a player keys it. */
@RunWith(Emu.class)
public class FrontEndTest
{
    @Test
    public void launchToMenuAndEveryEntry() throws Exception
    {
        GameCanvas c = start();
        waitState(1, 100);
        // State 1 is the loader; state 2 asks whether to turn music on.
        waitState(2, 100);
        press(SOFT_RIGHT);   // "打开音乐？" no: sound off at volume 0
        assertEquals(4, c.state);
        assertFalse(GameUtil.soundEnabled);
        assertEquals(0, GameUtil.volumeLevel);

        // Nine presses from entry 0 would pass entry 7; the cursor stops there and does not wrap.
        press(RIGHT, 9);     // the menu stops at its last entry
        assertEquals(7, c.cursor);
        press(LEFT, 4);
        assertEquals(3, c.cursor);

        press(OK);           // 游戏设置: right raises the volume up to 5, turning sound on; left lowers it
        assertEquals(8, c.state);
        press(RIGHT);
        assertTrue(GameUtil.soundEnabled);
        // The first RIGHT raised the volume to 1, so five more would make 6; it stays at 5.
        press(RIGHT, 5);
        assertEquals(5, GameUtil.volumeLevel);
        press(LEFT);
        assertEquals(4, GameUtil.volumeLevel);
        press(SOFT_RIGHT);
        assertEquals(4, c.state);
        // Leaving settings restores the cursor to the entry it was opened from.
        assertEquals(3, c.cursor);

        int[] pages = {7, 9};   // 帮助信息 and 关于我们: down scrolls a line on while text is left, up back
        int line = GameUtil.charWidth;
        // With charWidth 16 the box is (20 - 4) * 16 = 256. With defaultCharWidth 13, (240 - 32) /
        // 13 = 16 characters fit per line.
        int box = (320 / line - 4) * line;
        int perLine = (240 - 2 * line) / GameUtil.defaultCharWidth;
        for (int i = 0; i < 2; i++)
        {
            press(RIGHT);
            press(OK);
            assertEquals(pages[i], c.state);
            int lines = 0;
            for (int k = 0; k < c.pageTexts.length; k++)
            {
                // Rounds up: a 17-character paragraph at 16 per line takes 2 lines.
                lines += (c.pageTexts[k].length() + perLine - 1) / perLine;
            }
            assertEquals(box, c.scrollOffset);
            press(DOWN, 3);
            // Scrolling stops at the text's full height but never goes below the box. With 18
            // lines of 16 pixels: min(304, max(256, 288)) = 288.
            assertEquals(Math.min(box + 3 * line, Math.max(box, lines * line)), c.scrollOffset);
            press(UP, 3);
            assertEquals(box, c.scrollOffset);
            // Help closes with the left soft key, about with the right.
            press(i == 0 ? SOFT_LEFT : SOFT_RIGHT);
            assertEquals(4, c.state);
        }

        // The cursor is at 5 after the two pages, so three LEFTs reach entry 2.
        press(LEFT, 3);      // 精品游戏: three pages, left soft key asks for the page's Tj<n>Url
        press(OK);
        assertEquals(26, c.state);
        press(RIGHT);
        press(SOFT_LEFT);
        // The URL comes from game.jad's Tj2Url for the second page.
        assertEquals("http://localhost/tj2", requests.lastElement());
        press(RIGHT, 2);
        // Right from the last of the three pages wraps to page 0.
        assertEquals(0, c.cursor);
        press(SOFT_RIGHT);
        assertEquals(4, c.state);

        press(RIGHT, 4);     // the game centre entry
        press(OK);
        assertEquals("http://gamecenter.example/", requests.lastElement());
        // The menu stays because platformRequest returned false.
        assertEquals(4, c.state);

        press(LEFT, 5);      // 继续游戏: two empty slots
        press(OK);
        assertEquals(22, c.state);
        // Both slots read "0" because the in-memory RMS holds no saves.
        assertArrayEquals(new String[] {"0", "0"}, GameUtil.savedParts);
        press(OK);
        assertEquals("当前无记录！", GameCanvas.dialogLines[0]);
        press(DOWN);
        assertEquals(1, c.cursor);
        press(SOFT_RIGHT);
        assertEquals(4, c.state);

        press(RIGHT, 6);     // 退出游戏
        // press would wait for frames that never come once the loop ends, so the key is sent
        // directly.
        c.keyPressed(OK);    // the loop ends, so no more frames run
        for (int i = 0; i < 100 && !destroyed; i++)
        {
            Thread.sleep(10);
        }
        assertTrue(destroyed);
        assertNull(c.gameThread);
    }
}
