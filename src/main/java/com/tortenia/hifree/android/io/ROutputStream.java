/*
 * Encodes as RInputStream decodes: the same two regions, the same inversion positions and RC4 past
 * the boundary.
 */
package com.tortenia.hifree.android.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * OutputStream counterpart of RInputStream: inverts every CRYPT_DIV_IDX-th byte
 * within the first NO_CRYPT_SIZE bytes and RC4 encrypts the rest.
 *
 */
public class ROutputStream extends Rc4OutputStream {
   /**
    * Absolute count of bytes written so far. It must match the reader's position for the output to
    * decode.
    */
   private int curPos;

   public ROutputStream(OutputStream oriOs, byte key[]) {
      super(oriOs, key);
   }

   @Override
   public void write(int b) throws IOException {
      throw new RuntimeException("KKBOX: ROutputStream not supported.");
   }

   @Override
   public void write(byte[] b, int off, int len) throws IOException {

      // Encoding happens in place in the caller's array before writing, so the caller's bytes are
      // changed afterwards.
      if (curPos <= RInputStream.NO_CRYPT_SIZE) {
         // Same offset formula as RInputStream.read. For example, curPos 100 gives 28.
         int startIdx = (RInputStream.CRYPT_DIV_IDX - curPos % RInputStream.CRYPT_DIV_IDX) % RInputStream.CRYPT_DIV_IDX;
         if (curPos + len > RInputStream.NO_CRYPT_SIZE) {
            for (int i = startIdx; i < RInputStream.NO_CRYPT_SIZE - curPos; i += RInputStream.CRYPT_DIV_IDX) {
               b[off + i] ^= 0xFFFFFFFF;
            }
            int cryptSize = curPos + len - RInputStream.NO_CRYPT_SIZE;
            encoder.crypt(b, off + RInputStream.NO_CRYPT_SIZE - curPos, cryptSize);
         } else {    // don't exceed NO_CRYPT_SIZE.
            for (int i = startIdx; i < len; i += RInputStream.CRYPT_DIV_IDX) {
               b[off + i] ^= 0xFFFFFFFF;
            }
         }
      } else {
         encoder.crypt(b, off, len);
      }

      // The position advances before the underlying write. If that write throws, the count has
      // already moved.
      curPos += len;
      os.write(b, off, len);
   }

   @Override
   public void write(byte[] b) throws IOException {
      write(b, 0, b.length);
   }
}
