/*
 * An RC4 stream cipher whose key schedule runs in setKey. Every crypt, skip and getNextOutput call
 * advances one shared keystream (engineState, streamIndex, keyIndex). mark() copies that state
 * aside, and reset() restores it, so a stretch of the keystream can be replayed. Encryption and
 * decryption are the same XOR operation.
 */
package com.tortenia.hifree.android.io;

/**
 * Implementation of Rc4 with added mark(), reset() function.
 *
 */
public class Rc4 {
   private final int   PERM_LENGTH = 256;
   private byte engineState[]      = new byte[PERM_LENGTH];
   private int streamIndex         = 0,
               keyIndex            = 0;
   private byte engineStateMarked[]   = new byte[PERM_LENGTH];
   private int  streamIndexMarked     = 0,
                keyIndexMarked        = 0;

   public Rc4(byte key[]) {
      setKey(key);
   }

   private void setKey(byte key[]) {
      int maxKeySize = key.length;
      // Only the first 256 key bytes are used. An empty key makes n % maxKeySize throw
      // ArithmeticException.
      if (maxKeySize > PERM_LENGTH) {
         maxKeySize = PERM_LENGTH;
      }

      int n;

      for (n = 0; n < PERM_LENGTH; n++) {
         engineState[n] = (byte) n;
      }

      int index = 0;
      for (n = 0; n < PERM_LENGTH; n++) {
         // The key scheduling step, with indices kept in 0..255 by & 0xFF and bytes masked to
         // unsigned.
         index = (index + (key[n % maxKeySize] & 0xFF) + (engineState[n] & 0xFF)) & 0xFF;
         byte swap = engineState[n];
         engineState[n]     = engineState[index];
         engineState[index] = swap;
      }

      streamIndex = 0;
      keyIndex = 0;
   }

   /**
    * XORs each char with one keystream byte, so only the low eight bits of each char change.
    */
   public String crypt(String src) {
      char[] dst = new char[src.length()];
      int index = 0;
      for (;(index < src.length()) && (index < dst.length); index++) {
         dst[index] = (char)(src.charAt(index) ^ getNextOutput());
      }
      return new String(dst);
   }

   /**
    * Writes src XOR keystream into dst. When src and dst are the same array, the ranges may
    * overlap exactly, because each byte is read before it is written.
    */
   public void crypt(byte src[], int src_offset, byte dst[], int dst_offset, int length) {
      for (int counter = 0; counter < length; ++counter) {
         streamIndex = ((streamIndex + 1) & 0xFF);
         keyIndex = ((keyIndex + (engineState[streamIndex] & 0xFF)) & 0xFF);
         byte swap = engineState[streamIndex];
         engineState[streamIndex] = engineState[keyIndex];
         engineState[keyIndex] = swap;
         dst[dst_offset+counter] = (byte)
            (src[src_offset+counter] ^ engineState[((engineState[streamIndex] & 0xFF) + (engineState[keyIndex] & 0xFF)) & 0xFF]);
      }
   }

   /**
    * In-place form: overwrites length bytes starting at src_offset.
    */
   public void crypt(byte src[], int src_offset, int length) {
      for (int counter = 0; counter < length; ++counter) {
         streamIndex = ((streamIndex + 1) & 0xFF);
         keyIndex = ((keyIndex + (engineState[streamIndex] & 0xFF)) & 0xFF);
         byte swap = engineState[streamIndex];
         engineState[streamIndex] = engineState[keyIndex];
         engineState[keyIndex] = swap;
         src[src_offset+counter] = (byte)
            (src[src_offset+counter] ^ engineState[((engineState[streamIndex] & 0xFF) + (engineState[keyIndex] & 0xFF)) & 0xFF]);
      }
   }

   /**
    * Advances the keystream by numBytes without producing output. The cost grows with numBytes.
    */
   public void skip(long numBytes) {
      for (long counter = 0L; counter < numBytes; counter++) {
         streamIndex = ((streamIndex + 1) & 0xFF);
         keyIndex = ((keyIndex + (engineState[streamIndex] & 0xFF)) & 0xFF);
         byte swap = engineState[streamIndex];
         engineState[streamIndex] = engineState[keyIndex];
         engineState[keyIndex] = swap;
      }
   }

   /**
    * Snapshot of the full permutation and both indices. It is overwritten on each call.
    */
   public void mark() {
      for(int i = 0; i < PERM_LENGTH; i++) {
         engineStateMarked[i] = engineState[i];
      }
      streamIndexMarked = streamIndex;
      keyIndexMarked = keyIndex;
   }

   /**
    * Before any mark(), this restores an all-zero permutation with both indices at 0, not the
    * keyed state.
    */
   public void reset() {
      for(int i = 0; i < PERM_LENGTH; i++) {
         engineState[i] = engineStateMarked[i];
      }
      streamIndex = streamIndexMarked;
      keyIndex = keyIndexMarked;
   }

   /**
    * Returns the next keystream byte as 0..255 and advances the state by one step.
    */
   public int getNextOutput() {
      streamIndex = ((streamIndex + 1) & 0xFF);
      keyIndex    = ((keyIndex + (engineState[streamIndex] & 0xFF)) & 0xFF);

      byte swap                = engineState[streamIndex];
      engineState[streamIndex] = engineState[keyIndex];
      engineState[keyIndex]    = swap;

      return engineState[((engineState[streamIndex] & 0xFF) + (engineState[keyIndex] & 0xFF)) & 0xFF] & 0xFF;
   }
}
