/*
 * Encrypts bytes with the RC4 keystream as they are written and passes them straight on to the
 * wrapped stream. Each byte written consumes one keystream byte, so a reader that uses the same
 * key decodes the output in the same order.
 */
package com.tortenia.hifree.android.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Encrypts with RC4 what is written and passes it straight on; no buffering of its own.
 */
public class Rc4OutputStream extends OutputStream {
   protected OutputStream os;
   protected Rc4 encoder;

   public Rc4OutputStream(OutputStream oriOs, byte key[]) {
      os = oriOs;
      encoder = new Rc4(key);
   }

   @Override
   public void write(int b) throws IOException {
      // Only the low eight bits of b are encrypted and written.
      os.write((b ^ encoder.getNextOutput()) & 0xFF);
   }

   @Override
   public void write(byte[] b, int off, int len) throws IOException {
      byte[] out = new byte[len];
      // The result goes into a new len-byte array, and that array is what reaches the wrapped
      // stream.
      encoder.crypt(b, off, out, 0, len);
      os.write(out, 0, len);
   }

   @Override
   public void flush() throws IOException {
      os.flush();
   }

   @Override
   public void close() throws IOException {
      os.close();
   }
}
