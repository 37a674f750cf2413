/*
 * Decodes a byte stream one chunk at a time with a substitution table (map2) and a running xor
 * state that carries across calls. The first non-empty read seeds that state from map3, indexed by
 * the first raw byte. After that, each read(byte[], int, int) decodes the chunk in place through
 * act(). Chunks must therefore arrive in stream order. Mark, reset, skip, available and close go
 * straight to the wrapped stream.
 */
package com.tortenia.hifree.android.io;

import com.tortenia.hifree.android.share.KKDebug;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * KKTInputStream class for decrypt.
 *
 */
public class KKTInputStream extends InputStream {

   /**
    * input map 2
    */
   private static final char[] map2 = {};
   /**
    * input map 3
    */
   private static final char[] map3 = {};
   /**
    * current byte Position
    */
   private int bytePosition;
   /**
    * Running xor state, seeded from map3 by the first byte
    */
   private int xorState;
   /**
    * true if the xor state has been initialized
    */
   private boolean hasInitFirstByte = false;

   /**
    * Wrapped source stream; it supplies the raw bytes that read decodes.
    */
   private InputStream is;

   public KKTInputStream(InputStream oriIs) {
      this.is = oriIs;
   }

   /**
    * To decrypt data
    */
   public byte[] act(byte[] input) {
      KKDebug.i("act 1 !!!!");
      int len = input.length;
      byte[] output = new byte[len];
      int n;
      for (n = 0; n < len; ++n) {
         // Masking makes the byte unsigned (0..255) so that it can index map2.
         int ch = input[n] & 0xff;
         // Bytes below 32 are copied unchanged and do not advance bytePosition or xorState.
         if (ch < 32) {
            output[n] = (byte) ch;
            continue;
         }
         // Adding 448 (two times 224) before the modulo keeps the sum non-negative. The result
         // always falls in 32..255.
         output[n] = (byte) ((map2[ch] - xorState + 448 - 32) % 224 + 32 & 0xff);
         // The & binds tighter than ^. The new state is ((xorState ^ (bytePosition & 0xff)) &
         // 0xff) ^ ch, using the raw input byte, not the decoded one.
         xorState = (xorState ^ bytePosition++ & 0xff) & 0xff ^ ch;
      }
      KKDebug.i("act 4 !!!!");
      // Builds a debug dump of the decoded signed byte values. It does not affect the result.
      String s = "";
      for (n = 0; n < len; ++n) {
         s += (int) output[n] + ", ";
      }
      KKDebug.i("act output: " + s);
      return output;
   }

   @Override
   public int read() throws IOException {
      throw new RuntimeException("KKBOX: KKTInputStream.read() not supported.");
   }

   @Override
   public int read(byte[] b, int off, int len) throws IOException {
      KKDebug.i("read 1 !!!!");
      int result = is.read(b, off, len);
      // End of stream (-1) and zero-length reads return before the state is touched, so only real
      // data can seed it.
      if (result <= 0) {
         return result;
      }

      if( !hasInitFirstByte ) {
         KKDebug.i("read 2 !!!!");
         // The first raw byte picks the starting state. That byte is then decoded along with the
         // rest of the chunk.
         xorState = map3[b[off] & 0xff];
         bytePosition = 153;
         hasInitFirstByte = true;
      }
      KKDebug.i("read 3 !!!!");
      // act() works on a copy of just the bytes read, and its output overwrites them in place.
      // Bytes past off + result stay untouched.
      System.arraycopy(act(Arrays.copyOfRange(b, off, off + result)), 0, b, off, result);
      return result;
   }

   @Override
   public int read(byte[] buf) throws IOException {
      return read(buf, 0, buf.length);
   }

   @Override
   public void close() throws IOException {
      is.close();
   }

   @Override
   public void mark(int readlimit) {
      is.mark(readlimit);
   }

   @Override
   public boolean markSupported() {
      return is.markSupported();
   }

   @Override
   public void reset() throws IOException {
      is.reset();
   }

   @Override
   public int available() throws IOException {
      return is.available();
   }

   @Override
   public long skip(long numBytes) throws IOException {
      return is.skip(numBytes);
   }
}
