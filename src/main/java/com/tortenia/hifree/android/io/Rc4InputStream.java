/*
 * Decrypts bytes as they are read from the wrapped stream by XORing each one with the next RC4
 * keystream byte. Every read and skip consumes exactly as many keystream bytes as stream bytes, so
 * the decoder stays aligned with the writer's encoder when both start from the same key.
 */
package com.tortenia.hifree.android.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decrypts the wrapped stream with RC4 as it is read; no buffering of its own.
 */
public class Rc4InputStream extends InputStream {
   protected InputStream is;
   protected Rc4 decoder;

   public Rc4InputStream(InputStream oriIs, byte key[]) {
      is = oriIs;
      decoder = new Rc4(key);
   }

   @Override
   public int read() throws IOException {
      int b = is.read();
      // At end of stream the keystream is not advanced. Masking with 0xFF keeps the result in
      // 0..255 so that -1 still means only the end.
      return b == -1 ? -1 : (b ^ decoder.getNextOutput()) & 0xFF;
   }

   @Override
   public int read(byte[] b, int off, int len) throws IOException {
      int result = is.read(b, off, len);
      if (result > 0) {
         // Only the count actually read is decrypted, so a short read leaves the keystream
         // positioned for the next byte.
         decoder.crypt(b, off, result);
      }
      return result;
   }

   @Override
   public long skip(long numBytes) throws IOException {
      long skipped = is.skip(numBytes);
      // Advancing by the count really skipped, not the count asked for, keeps later bytes
      // decrypting correctly.
      decoder.skip(skipped);
      return skipped;
   }

   @Override
   public void close() throws IOException {
      is.close();
   }
}
