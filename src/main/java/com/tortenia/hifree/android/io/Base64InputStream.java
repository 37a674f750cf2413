package com.tortenia.hifree.android.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * InputStream wrapper whose read() passes the underlying bytes through unchanged.
 *
 */
public class Base64InputStream extends InputStream {

   protected InputStream  is;

   public Base64InputStream(InputStream oriIs) {
      this.is = oriIs;
   }

   @Override
   public int read() throws IOException {
      return is.read();
   }
}
