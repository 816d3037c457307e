package util;

/**
 * Constants shared by the classes that implement this interface.
 */
public interface GameData
{
    /**
     * TRANSFORM_COMBINATIONS[a][b] is the MIDP Sprite transform (TRANS_* 0..7) of applying a first, then b.
     * Bit 2 mirrors x, bit 1 flips y and bit 4 then swaps x and y.
     */
    byte[][] TRANSFORM_COMBINATIONS = new byte[][] {
        {0, 1, 2, 3, 4, 5, 6, 7},
        {1, 0, 3, 2, 5, 4, 7, 6},
        {2, 3, 0, 1, 6, 7, 4, 5},
        {3, 2, 1, 0, 7, 6, 5, 4},
        {4, 6, 5, 7, 0, 2, 1, 3},
        {5, 7, 4, 6, 1, 3, 0, 2},
        {6, 4, 7, 5, 2, 0, 3, 1},
        {7, 5, 6, 4, 3, 1, 2, 0}
    };

    /**
     * Key bitmasks in GameUtil.keyCodeToBitmask order: the index of a key here is its record in
     * script table section 6 (the key-icon action).
     */
    int[] KEY_MASKS = new int[] {
        1, 2, 4, 8, 16, 32, 64, 128, 256, 512,
        1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288
    };
}
