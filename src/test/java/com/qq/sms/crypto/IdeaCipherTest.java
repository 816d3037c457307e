/*
 * Checks IdeaCipher from outside. makeKey turns a string into a 16-byte key, padding with '0'
 * characters or cutting off the rest. Data encrypted by crypt comes back unchanged through crypt
 * with the same key. decrypt takes the ciphertext as lowercase hex and returns the text without
 * its last six characters.
 */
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
        byte[] encrypted = cipher.crypt(key, TEXT.getBytes(), true);
        // The 19 text bytes are padded to three 8-byte blocks, which gives 24.
        assertEquals("padded to whole blocks", 24, encrypted.length);
        assertFalse(TEXT.equals(new String(encrypted, 0, TEXT.length())));
        assertArrayEquals(TEXT.getBytes(), cipher.crypt(key, encrypted, false));
    }

    @Test
    public void decryptReadsHexAndDropsTheLastSixCharacters()
    {
        IdeaCipher cipher = new IdeaCipher();
        byte[] encrypted = cipher.crypt(cipher.makeKey("hexform"), TEXT.getBytes(), true);
        StringBuffer hex = new StringBuffer();

        for (int i = 0; i < encrypted.length; ++i)
        {
            // OR-ing in 256 forces three hex digits, so substring(1) keeps two with any leading
            // zero: 0x0a becomes "10a" and then "0a".
            hex.append(Integer.toHexString((encrypted[i] & 255) | 256).substring(1));
        }

        // Dropping the last six characters, "123456", from the 19-character text leaves
        // "LIBRARY-TEST-".
        assertEquals("LIBRARY-TEST-", cipher.decrypt(hex.toString()));
    }
}
