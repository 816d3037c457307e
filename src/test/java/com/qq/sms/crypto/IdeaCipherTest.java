package com.qq.sms.crypto;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * IdeaCipher as a library: what crypt encrypts, crypt decrypts; decrypt reads the hex form.
 */
public class IdeaCipherTest
{
    private static final String TEXT = "LIBRARY-TEST-123456";

    @Test
    public void makeKeyPadsWithZerosOrCutsTo16()
    {
        IdeaCipher cipher = new IdeaCipher();
        assertArrayEquals("abc0000000000000".getBytes(), cipher.makeKey("abc"));
        assertArrayEquals("0123456789abcdef".getBytes(), cipher.makeKey("0123456789abcdefXYZ"));
    }

    @Test
    public void cryptRoundTrip()
    {
        IdeaCipher cipher = new IdeaCipher();
        byte[] key = cipher.makeKey("roundtrip");
        byte[] plain = TEXT.getBytes();
        byte[] encrypted = cipher.crypt(key, plain, true);

        // crypt pads its input to whole 8-byte blocks, always adding 1 to 8 bytes of the pad count.
        int pad = 8 - plain.length % 8;
        assertEquals(plain.length + pad, encrypted.length);
        assertFalse(TEXT.equals(new String(encrypted, 0, plain.length)));

        // Decrypting pads again, so one more block comes back after the padded text.
        byte[] decrypted = cipher.crypt(key, encrypted, false);
        assertEquals(encrypted.length + 8, decrypted.length);

        for (int i = 0; i < encrypted.length; ++i)
        {
            assertEquals(i < plain.length ? plain[i] : (byte)pad, decrypted[i]);
        }
    }

    @Test
    public void decryptReadsHexAndDropsTheLastSixCharacters()
    {
        IdeaCipher cipher = new IdeaCipher();
        byte[] key = cipher.makeKey("hexform");
        byte[] encrypted = cipher.crypt(key, TEXT.getBytes(), true);
        StringBuffer hex = new StringBuffer();

        for (int i = 0; i < encrypted.length; ++i)
        {
            hex.append(Integer.toHexString((encrypted[i] & 255) | 256).substring(1));
        }

        // decrypt is crypt(..., false) on the bytes of the hex string, as a String, less its last
        // six characters. Behind this text come 5 pad bytes and the extra block, more than six
        // characters, so the text comes back whole at the start with some of them after it.
        String all = new String(cipher.crypt(key, IdeaCipher.hexToBytes(hex.toString().getBytes()), false));
        String result = cipher.decrypt(hex.toString());
        assertEquals(all.substring(0, all.length() - 6), result);
        assertTrue(result.startsWith(TEXT));
    }
}
