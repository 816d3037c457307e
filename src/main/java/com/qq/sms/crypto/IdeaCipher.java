/*
 * Implements the IDEA block cipher on 8-byte blocks with a 16-byte key. makeKey stores the key
 * bytes, and decrypt hex-decodes its input and hands it with that key to crypt, which pads the
 * data and runs each block through processBlock. processBlock builds 52 subkeys with expandKey,
 * inverts them with invertKey when decrypting, and applies eight rounds plus an output step in
 * cipherRounds. makeKey must run before decrypt; otherwise the key is null and decrypt returns an
 * empty string.
 */
package com.qq.sms.crypto;

public final class IdeaCipher {
   /**
    * Set only by makeKey and read by decrypt.
    */
   private byte[] key = null;

   /**
    * E.g. "abc" becomes "abc0000000000000"; the result is that text's bytes in the default
    * charset.
    */
   public final byte[] makeKey(String keyText) {
      int length;
      if ((length = keyText.length()) < 16) {
         // short keys are padded with '0' up to 16 characters
         for(int i = 0; i < 16 - length; ++i) {
            keyText = keyText.concat("0");
         }
      } else {
         keyText = keyText.substring(0, 16);
      }

      this.key = keyText.getBytes();
      return this.key;
   }

   /**
    * Returns "" on any failure: odd length, non-hex pairs or a null key. The last six characters
    * of the decrypted text are dropped, so text shorter than six fails too.
    */
   public final String decrypt(String hex) {
      String result = "";

      try {
         String plain = new String(this.crypt(this.key, hexToBytes(hex.getBytes()), false));
         int end = plain.length() - 6;
         result = plain.substring(0, end);
      } catch (Exception e) {
         e.printStackTrace();
      }

      return result;
   }

   /**
    * Subkeys are rebuilt on every call, so the key is expanded afresh for each block.
    */
   private byte[] processBlock(byte[] keyBlock, byte[] input, boolean encrypt) {
      byte[] output = new byte[8];
      this.cipherRounds(this.getSubkeys(encrypt, keyBlock), input, output);
      return output;
   }

   /**
    * Reads a big-endian unsigned 16-bit value; the masks strip the sign of Java bytes, e.g. 0xFF,
    * 0x80 give 65408.
    */
   private int readShort(byte[] data, int offset) {
      return ((data[offset] << 8) & '\uff00') + (data[offset + 1] & 255);
   }

   /**
    * Keeps the low 16 bits, big-endian; higher bits vanish in the byte casts, so callers may pass
    * unmasked sums.
    */
   private void writeShort(int value, byte[] data, int offset) {
      data[offset] = (byte)(value >>> 8);
      data[offset + 1] = (byte)value;
   }

   // multiplication modulo 65537, where 0 stands for 65536
   private int mulMod(int left, int right) {
      // A zero operand stands for 65536, which is -1 mod 65537, so the product is 65537 minus the
      // other value; mulMod(0, 1) gives 65536, masked to 0.
      if (left == 0) {
         left = 65537 - right;
      } else if (right == 0) {
         left = 65537 - left;
      } else {
         // The product may exceed int range, but the unsigned shift still yields its high half;
         // low minus high, plus 1 on borrow, is the product mod 65537. E.g. 2*3: low 6, high 0,
         // result 6.
         left = left * right;
         right = left & '\uffff';
         left >>>= 16;
         left = right - left + (right < left ? 1 : 0);
      }

      return left & '\uffff';
   }

   /**
    * Eight rounds use six subkeys each and the output step the last four, so subkeys needs 52
    * entries.
    */
   private void cipherRounds(int[] subkeys, byte[] input, byte[] output) {
      int keyIndex = 0;
      int x1 = this.readShort(input, 0);
      int x2 = this.readShort(input, 2);
      int x3 = this.readShort(input, 4);
      int x4 = this.readShort(input, 6);

      for(int round = 0; round < 8; ++round) {
         int y1 = this.mulMod(x1, subkeys[keyIndex++]);
         int y2 = (x2 + subkeys[keyIndex++]) & '\uffff';
         int y3 = (x3 + subkeys[keyIndex++]) & '\uffff';
         int y4 = this.mulMod(x4, subkeys[keyIndex++]);
         int t1 = this.mulMod(y3 ^ y1, subkeys[keyIndex++]);
         int t2 = this.mulMod(((y2 ^ y4) + t1) & '\uffff', subkeys[keyIndex++]);
         int t3 = (t1 + t2) & '\uffff';
         x1 = y1 ^ t2;
         x4 = y4 ^ t3;
         // The middle words cross here; the output step swaps them back by writing x3 before x2.
         x2 = t2 ^ y3;
         x3 = t3 ^ y2;
      }

      this.writeShort(this.mulMod(x1, subkeys[keyIndex++]), output, 0);
      this.writeShort(x3 + subkeys[keyIndex++], output, 2);
      this.writeShort(x2 + subkeys[keyIndex++], output, 4);
      this.writeShort(this.mulMod(x4, subkeys[keyIndex]), output, 6);
   }

   private int[] expandKey(byte[] keyBytes) {
      int[] subkeys = new int[52];
      // Shorter keys are right-aligned in zero bytes; only the first 16 bytes are read.
      if (keyBytes.length < 16) {
         byte[] padded = new byte[16];
         System.arraycopy(keyBytes, 0, padded, padded.length - keyBytes.length, keyBytes.length);
         keyBytes = padded;
      }

      int i;
      for(i = 0; i < 8; ++i) {
         subkeys[i] = this.readShort(keyBytes, i * 2);
      }

      for(i = 8; i < 52; ++i) {
         if ((i & 7) < 6) {
            // Each group of eight subkeys is the previous 128 key bits rotated left by 25; the
            // three branches pick source words across group edges.
            subkeys[i] = ((subkeys[i - 7] & 127) << 9 | subkeys[i - 6] >> 7) & '\uffff';
         } else if ((i & 7) == 6) {
            subkeys[i] = ((subkeys[i - 7] & 127) << 9 | subkeys[i - 14] >> 7) & '\uffff';
         } else {
            subkeys[i] = ((subkeys[i - 15] & 127) << 9 | subkeys[i - 14] >> 7) & '\uffff';
         }
      }

      return subkeys;
   }

   // multiplicative inverse modulo 65537
   private int mulInverse(int value) {
      // 0, standing for 65536, and 1 are their own inverses. For 2: t1 is 32768, remainder 1, so
      // the loop is skipped and 32769 returned; 2*32769 = 65538, which is 1 mod 65537.
      if (value < 2) {
         return value;
      }

      int t0 = 1;
      int t1 = 65537 / value;
      int remainder = 65537 % value;

      // Extended Euclid on 65537 and value, swapping roles each half-step and keeping the
      // coefficients in 16 bits.
      while(remainder != 1) {
         int quotient = value / remainder;
         value %= remainder;
         t0 = t0 + t1 * quotient & '\uffff';
         if (value == 1) {
            return t0;
         }

         quotient = remainder / value;
         remainder %= value;
         t1 = t1 + t0 * quotient & '\uffff';
      }

      return 1 - t1 & '\uffff';
   }

   private int addInverse(int value) {
      return (0 - value) & '\uffff';
   }

   // builds the decryption subkeys from the encryption subkeys
   private int[] invertKey(int[] keys) {
      int in = 0;
      int out = 52;
      int[] inverted = new int[52];
      int t1 = this.mulInverse(keys[in++]);
      int t2 = this.addInverse(keys[in++]);
      int t3 = this.addInverse(keys[in++]);
      int t4 = this.mulInverse(keys[in++]);
      inverted[--out] = t4;
      inverted[--out] = t3;
      inverted[--out] = t2;
      inverted[--out] = t1;

      // Middle rounds also swap the two additive subkeys, matching the crossover of the middle
      // words in cipherRounds.
      for(int round = 1; round < 8; ++round) {
         t1 = keys[in++];
         t2 = keys[in++];
         inverted[--out] = t2;
         inverted[--out] = t1;
         t1 = this.mulInverse(keys[in++]);
         t2 = this.addInverse(keys[in++]);
         t3 = this.addInverse(keys[in++]);
         t4 = this.mulInverse(keys[in++]);
         inverted[--out] = t4;
         inverted[--out] = t2;
         inverted[--out] = t3;
         inverted[--out] = t1;
      }

      t1 = keys[in++];
      t2 = keys[in++];
      inverted[--out] = t2;
      inverted[--out] = t1;
      t1 = this.mulInverse(keys[in++]);
      t2 = this.addInverse(keys[in++]);
      t3 = this.addInverse(keys[in++]);
      t4 = this.mulInverse(keys[in]);
      inverted[--out] = t4;
      inverted[--out] = t3;
      inverted[--out] = t2;
      inverted[--out] = t1;
      return inverted;
   }

   private int[] getSubkeys(boolean encrypt, byte[] keyBytes) {
      return encrypt ? this.expandKey(keyBytes) : this.invertKey(this.expandKey(keyBytes));
   }

   /**
    * Always adds 1 to blockSize bytes, each equal to the count: 5 bytes to block 8 gain three
    * bytes of 3; 8 bytes gain eight bytes of 8.
    */
   private byte[] padToBlockSize(byte[] data, int blockSize) {
      int length = data.length;
      int padding = blockSize - length % blockSize;
      byte[] padded;
      System.arraycopy(data, 0, padded = new byte[length + padding], 0, length);

      for(int i = length; i < padded.length; ++i) {
         padded[i] = (byte)padding;
      }

      return padded;
   }

   public final byte[] crypt(byte[] keyBytes, byte[] data, boolean encrypt) {
      // A 16-byte key becomes 32 bytes but only the first 16 are used; a shorter key is filled
      // with its pad count, not zeros.
      byte[] paddedKey = this.padToBlockSize(keyBytes, 16);
      // only plain text is padded; cipher text is whole blocks already
      if (encrypt) {
         data = this.padToBlockSize(data, 8);
      }

      // When decrypting, trailing bytes past a multiple of 8 are not processed and stay zero in
      // result.
      int blockCount = data.length / 8;
      byte[] result = new byte[data.length];

      for(int block = 0; block < blockCount; ++block) {
         byte[] keyBlock = new byte[16];
         byte[] inputBlock = new byte[8];
         System.arraycopy(paddedKey, 0, keyBlock, 0, 16);
         System.arraycopy(data, block * 8, inputBlock, 0, 8);
         byte[] outputBlock = this.processBlock(keyBlock, inputBlock, encrypt);
         System.arraycopy(outputBlock, 0, result, block * 8, 8);
      }

      if (!encrypt) {
         // the last byte counts the padding added when encrypting
         byte[] plain = new byte[result.length - result[result.length - 1]];
         System.arraycopy(result, 0, plain, 0, plain.length);
         result = plain;
      }

      return result;
   }

   /**
    * Each pair of ASCII hex digits becomes one byte, e.g. "0aff" gives 0x0A, 0xFF; a non-hex pair
    * throws NumberFormatException.
    */
   public static final byte[] hexToBytes(byte[] hex) {
      if (hex.length % 2 != 0) {
         throw new IllegalArgumentException("Length Not Double Num");
      } else {
         byte[] result = new byte[hex.length / 2];

         for(int i = 0; i < hex.length; i += 2) {
            String pair = new String(hex, i, 2);
            result[i / 2] = (byte)Integer.parseInt(pair, 16);
         }

         return result;
      }
   }
}
