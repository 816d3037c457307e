/*
 * Checks table-driven rules against independent models: the transform-combination table against
 * matrix products of the MIDP Sprite transforms, .dat image loading against known sizes and one
 * pixel, and the key-code bitmask mapping against a list of twenty codes. No test plays a game;
 * each calls GameData or GameUtil directly.
 */
package com;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.Test;
import org.junit.runner.RunWith;

import util.GameData;
import util.GameUtil;

/** The rules the screens rest on: transform composition, .dat images, key bitmasks. */
@RunWith(Emu.class)
public class RulesTest
{
    /** MIDP transforms: {code, clockwise quarter turns, mirrored first}. */
    static final int[][] TRANSFORMS = {
        {Sprite.TRANS_NONE, 0, 0}, {Sprite.TRANS_ROT90, 1, 0}, {Sprite.TRANS_ROT180, 2, 0}, {Sprite.TRANS_ROT270, 3, 0},
        {Sprite.TRANS_MIRROR, 0, 1}, {Sprite.TRANS_MIRROR_ROT90, 1, 1}, {Sprite.TRANS_MIRROR_ROT180, 2, 1},
        {Sprite.TRANS_MIRROR_ROT270, 3, 1}};

    /** The 2x2 matrix {a, b, c, d} of a transform acting on (x, y), y pointing down. */
    static int[] matrix(int code)
    {
        // Each transform is built as an optional mirror of x followed by its quarter turns;
        // MIRROR_ROT90 gives {0, -1, -1, 0}, mapping (x, y) to (-y, -x).
        for (int i = 0; i < TRANSFORMS.length; i++)
        {
            if (TRANSFORMS[i][0] == code)
            {
                int[] m = TRANSFORMS[i][2] == 1 ? new int[] {-1, 0, 0, 1} : new int[] {1, 0, 0, 1};
                for (int q = 0; q < TRANSFORMS[i][1]; q++)
                {
                    m = times(new int[] {0, -1, 1, 0}, m);   // (x, y) -> (-y, x): a clockwise quarter turn
                }
                return m;
            }
        }
        // Reached only for a code outside the eight MIDP constants.
        throw new IllegalArgumentException("transform " + code);
    }

    static int[] times(int[] p, int[] q)
    {
        // Row-major 2x2 product, so times(p, q) applies q first and p second.
        return new int[] {p[0] * q[0] + p[1] * q[2], p[0] * q[1] + p[1] * q[3], p[2] * q[0] + p[3] * q[2], p[2] * q[1] + p[3] * q[3]};
    }

    @Test
    public void lookupTableComposesFirstThenSecond()
    {
        // a and b run over 0..7, which are exactly the eight MIDP transform codes, so every pair
        // is checked.
        for (int a = 0; a < 8; a++)
        {
            for (int b = 0; b < 8; b++)
            {
                // Applying a first and then b; the table entry [a][b] must name a transform with
                // this same matrix.
                int[] both = times(matrix(b), matrix(a));
                int c = GameData.TRANSFORM_COMBINATIONS[a][b];
                assertArrayEquals("TRANSFORM_COMBINATIONS[" + a + "][" + b + "]", both, matrix(c));
            }
        }
    }

    @Test
    public void datImagesRebuildToThePngTheyCameFrom()
    {
        Image digits = GameUtil.loadDatImage("/res/gimgs/g0");
        assertEquals(77, digits.getWidth());
        assertEquals(9, digits.getHeight());
        Image picture = GameUtil.loadDatImage("/res/gimgs/mg1");
        assertEquals(120, picture.getWidth());
        assertEquals(90, picture.getHeight());
        int[] pixel = new int[1];
        // Reads one pixel at the picture's centre; the mask drops alpha so only RGB is compared.
        picture.getRGB(pixel, 0, 1, 60, 45, 1, 1);
        assertEquals(0x408040, pixel[0] & 0xffffff);
        // A missing resource yields null rather than an exception.
        assertNull(GameUtil.loadDatImage("/res/gimgs/none"));
    }

    @Test
    public void keysMapToOneBitEachInCodesOrder()
    {
        // The order of this list fixes each code's bit: -1 gets bit 0 and '9' gets bit 19.
        int[] keys = {-1, -2, -3, -4, -5, -6, -7, -11, '#', '*', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
        assertEquals(keys.length, GameData.KEY_MASKS.length);
        for (int i = 0; i < keys.length; i++)
        {
            assertEquals(1 << i, GameUtil.keyCodeToBitmask(keys[i]));
            // Negated codes map to the same bit, so '1' (49) and -49 both give 1 << 11.
            assertEquals(1 << i, GameUtil.keyCodeToBitmask(-keys[i]));
            assertEquals(GameUtil.keyCodeToBitmask(keys[i]), GameData.KEY_MASKS[i]);
        }
        // Codes absent from the list, including 0, map to -1.
        assertEquals(-1, GameUtil.keyCodeToBitmask(-8));
        assertEquals(-1, GameUtil.keyCodeToBitmask(-10));
        assertEquals(-1, GameUtil.keyCodeToBitmask(0));
    }
}
