/*
 * Loads the UI animation bank from /ui.bin and checks that it holds what the game's screens read
 * from it. The first pass builds an Actor for each action in ACTIONS, steps through every frame of
 * each needed sequence, checks that the frame's key frame and hit boxes exist, and paints it on an
 * offscreen 240x320 image so a bad frame fails the test. The second pass uses assertBox on the
 * dialogue sequences and on each entry of BOXES, to check that one box of the given type is
 * present and large enough.
 */
package com;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import actor.ActionData;
import actor.Actor;
import actor.Animation;
import util.GameUtil;

/** /ui.bin holds what GameCanvas and the scene's uiSprites read from it. */
@RunWith(Emu.class)
public class UiBankTest
{
    /** {action, sequences it needs}. */
    static final int[][] ACTIONS = {{0, 31}, {1, 1}, {2, 1}, {3, 8}, {4, 31}, {23, 20}, {48, 10}, {53, 20}, {54, 16}};

    /** {action, sequence, frame (-1 = last), box type, minimum width, minimum height}: one box each; text boxes are at least 13 wide and one line (<= 13) high. */
    static final int[][] BOXES = {
        {0, 17, 0, 4, 13, 1}, {0, 18, 0, 4, 1, 1}, {0, 18, 0, 5, 1, 1}, {0, 19, 0, 4, 1, 1}, {0, 19, 0, 5, 1, 4},
        {0, 19, 0, 6, 13, 13}, {0, 19, 0, 7, 1, 1}, {0, 19, 0, 8, 1, 1}, {0, 19, 0, 9, 1, 1}, {0, 19, 0, 10, 1, 1},
        {0, 19, 0, 11, 1, 1}, {0, 19, 0, 12, 1, 1}, {0, 19, 0, 13, 1, 1}, {0, 22, 0, 4, 1, 5}, {0, 22, 0, 5, 1, 1},
        {0, 22, 0, 6, 43, 13}, {0, 24, 0, 4, 1, 5}, {0, 24, 0, 5, 1, 1}, {0, 24, 0, 6, 13, 13}, {0, 25, 0, 4, 1, 5},
        {0, 25, 0, 5, 13, 13}, {0, 27, 0, 4, 13, 13}, {0, 27, -1, 4, 13, 13}, {0, 28, 0, 4, 13, 13}, {1, 0, 0, 4, 1, 1},
        {2, 0, -1, 4, 13, 13}};

    @Test
    public void everySequenceLoadsAndDraws()
    {
        Animation bank = Animation.load("/ui.bin", false);
        assertTrue(bank.imageNames.length >= 6);
        assertTrue(bank.actions.length >= 55);
        Graphics g = Image.createImage(240, 320).getGraphics();
        for (int i = 0; i < ACTIONS.length; i++)
        {
            Actor actor = new Actor(bank, ACTIONS[i][0], true);
            ActionData data = bank.getAction(ACTIONS[i][0]);
            // The action must offer at least as many sequences as the table asks for, or setAction
            // below would run past them.
            assertTrue(actor.getActionCount() >= ACTIONS[i][1]);
            for (int s = 0; s < ACTIONS[i][1]; s++)
            {
                assertTrue(actor.setAction(s));
                assertTrue(actor.getFrameCount() >= 1);
                for (int f = 0; f < actor.getFrameCount(); f++)
                {
                    actor.setFrame(f);
                    // Sequence data stores one point per frame, getStride() values long, with the
                    // key frame index first; with a stride of 3, frame 2 reads entry 6.
                    int keyFrame = data.sequences[s][f * bank.getStride()];
                    assertNotNull(data.keyFrames[keyFrame]);
                    assertNotNull(data.hitBoxes[keyFrame]);
                    actor.paintAt(g, -120, -160, false);
                }
            }
        }
        for (int s = 0; s < 10; s++)
        {
            // Each of the ten dialogue sequences needs one text box at least 13 wide and two
            // character widths high, and one box of type 5.
            assertBox(bank, new int[] {48, s, 0, 4, 13, 2 * GameUtil.charWidth});
            assertBox(bank, new int[] {48, s, 0, 5, 1, 1});
        }
        for (int i = 0; i < BOXES.length; i++)
        {
            assertBox(bank, BOXES[i]);
        }
    }

    static void assertBox(Animation bank, int[] want)
    {
        Actor actor = new Actor(bank, want[0], false);
        actor.setAction(want[1]);
        // A frame of -1 in the table selects the last frame, getFrameCount() - 1.
        actor.setFrame(want[2] < 0 ? actor.getFrameCount() - 1 : want[2]);
        int[] box = new int[8];
        String where = "action " + want[0] + " sequence " + want[1] + " box " + want[3];
        // collectBoxes fills the array and returns how many boxes of the type it found; exactly
        // one is required, so duplicates fail too.
        assertEquals(where, 1, actor.collectBoxes(box, want[3]));
        assertTrue(where, box[2] >= want[4] && box[3] >= want[5] && box[3] >= 1);
    }
}
