/*
 * Wraps RandomAccessFile, always opened read-only ("r"), so that each array read is logged through
 * KKDebug before the normal read runs. Single-byte reads are not logged.
 */
package com.tortenia.hifree.android.io;

import com.tortenia.hifree.android.share.KKDebug;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * RandomAccessFile that logs its read calls.
 *
 */
public class KKRandomAccessFile extends RandomAccessFile {
   public KKRandomAccessFile(File file) throws FileNotFoundException {
      super(file, "r");
   }

   /**
    * Logs the destination array's full length together with the requested offset and count, then
    * reads normally.
    */
   @Override
   public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
      KKDebug.i("KKRandomAccesFile.read:" + buffer.length + ", " + byteOffset + ", " + byteCount);
      return super.read(buffer, byteOffset, byteCount);
   }

   @Override
   public int read(byte[] buffer) throws IOException {
      KKDebug.i("KKRandomAccesFile.read:" + buffer.length);
      return super.read(buffer);
   }
}
