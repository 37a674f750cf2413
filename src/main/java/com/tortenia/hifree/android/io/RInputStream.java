/*
 * Decodes a stream in two regions by absolute position. In the first NO_CRYPT_SIZE bytes, each
 * byte at a multiple of CRYPT_DIV_IDX has its bits inverted. Every later byte goes through the
 * inherited RC4 decoder. curPos tracks the absolute position, so the keystream advances only for
 * bytes in the RC4 region. skip and mark keep that alignment.
 */
package com.tortenia.hifree.android.io;

import java.io.IOException;
import java.io.InputStream;

public class RInputStream extends Rc4InputStream {
   /*
     Within the first NO_CRYPT_SIZE bytes only every CRYPT_DIV_IDX-th byte is inverted;
     bytes beyond that range are RC4 decrypted.
   */
   public static final int NO_CRYPT_SIZE = 1024000;
   public static final int CRYPT_DIV_IDX = 64;
   /**
    * Absolute count of bytes read or skipped so far. It decides which region the next bytes fall
    * in.
    */
   private int curPos;

   public RInputStream(InputStream oriIs, byte key[]) {
      super(oriIs,key);
   }

   @Override
   public int read() throws IOException {
      throw new RuntimeException("KKBOX: RInputStream not supported.");
   }

   @Override
   public int read(byte[] b, int off, int len) throws IOException {
      int result = is.read(b, off, len);  // result: actual read out bytes

      if(result != -1){
         if (curPos <= NO_CRYPT_SIZE) {
            // Offset within b of the first byte whose absolute position is a multiple of 64. For
            // curPos 100, this gives (64 - 36) % 64 = 28, which is absolute position 128. For
            // curPos 128, it gives 0.
            int startIdx = (CRYPT_DIV_IDX - curPos % CRYPT_DIV_IDX) % CRYPT_DIV_IDX;
            if (curPos + result > NO_CRYPT_SIZE) {
               // The chunk straddles the boundary, so bytes before relative index NO_CRYPT_SIZE -
               // curPos are treated as the inverted region and the rest as RC4.
               for (int i = startIdx; i < (NO_CRYPT_SIZE - curPos); i += CRYPT_DIV_IDX) {
                  // The compound assignment narrows back to byte, so this flips all eight bits.
                  b[off + i] ^= 0xFFFFFFFF;
               }
               int cryptSize = curPos + result - NO_CRYPT_SIZE;
               decoder.crypt(b, off + NO_CRYPT_SIZE - curPos, cryptSize);
            } else {
               for (int i = startIdx; i < result; i += CRYPT_DIV_IDX) {
                  b[off + i] ^= 0xFFFFFFFF;
               }
            }
         } else {
            // Once curPos is past the boundary, the whole chunk is RC4 decoded.
            decoder.crypt(b, off, result);
         }
         curPos = curPos + result;
      }
      return result;
   }

   @Override
   public int read(byte[] buf) throws IOException {
      return read(buf, 0, buf.length);
   }

   @Override
   public void mark(int readlimit) {
      is.mark(readlimit);
      // The keystream only matters past the boundary, so its state is saved only there.
      if( curPos > NO_CRYPT_SIZE) {
         decoder.mark();
      }
   }

   @Override
   public long skip(long numBytes) throws IOException {
      long numBytesSkipped = is.skip(numBytes);

      if( curPos <= NO_CRYPT_SIZE ) {
         // Only the skipped bytes beyond NO_CRYPT_SIZE advance the keystream. For curPos 1023000
         // and 2000 bytes skipped, it advances by 1000.
         if (curPos + numBytesSkipped > NO_CRYPT_SIZE) {
            long cryptSize = curPos + numBytesSkipped - NO_CRYPT_SIZE;
            decoder.skip(cryptSize);
         }
      } else {
         // Uses the count actually skipped, not the count requested, so the keystream stays
         // aligned with the data.
         decoder.skip(numBytesSkipped);
      }
      curPos += numBytesSkipped;

      return numBytesSkipped;
   }
}
