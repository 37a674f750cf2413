/*
 * Checks that the encodings shared by the app and its services give back what went in. The song
 * cache tests write random bytes through ROutputStream with a key and read them back through
 * RInputStream with the same key, crossing the NO_CRYPT_SIZE offset. The other tests cover a
 * single-byte KKRandomAccessFile read, a StringCrypt round trip and ContentId's Base64 form. Each
 * test builds its own data, so no state is shared between them.
 */
package com.tortenia.hifree.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.tortenia.hifree.android.io.KKRandomAccessFile;
import com.tortenia.hifree.android.io.RInputStream;
import com.tortenia.hifree.android.io.ROutputStream;
import com.tortenia.hifree.android.util.ContentId;
import com.tortenia.hifree.android.util.StringCrypt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Random;

import org.junit.Test;

/** The encodings the app and its services share. */
public class CodecTest {
	@Test
	public void songCacheStreamsGiveTheBytesBackAcrossTheCryptBoundary() throws Exception {
		byte[] key = "song-key".getBytes();
		// The song runs 70000 bytes past NO_CRYPT_SIZE, so the written and read data cross that
		// offset.
		byte[] song = new byte[RInputStream.NO_CRYPT_SIZE + 70000];
		// A fixed seed gives the same bytes on every run.
		new Random(7).nextBytes(song);

		ByteArrayOutputStream stored = new ByteArrayOutputStream();
		ROutputStream out = new ROutputStream(stored, key);
		// The song is written in 30000-byte chunks, and Math.min cuts the last chunk to what is
		// left.
		for (int pos = 0; pos < song.length; pos += 30000) {
			// ROutputStream encodes the caller's buffer in place, as MediaProcessor's reads allow.
			out.write(Arrays.copyOfRange(song, pos, Math.min(song.length, pos + 30000)));
		}
		// The stream is closed before its bytes are taken, so the stored array holds the finished
		// stream.
		out.close();
		byte[] encoded = stored.toByteArray();
		// The first byte and the last 16 bytes must both differ from the input, so encoding
		// reaches both ends of the song.
		assertNotEquals(song[0], encoded[0]);
		assertNotEquals(Arrays.toString(Arrays.copyOfRange(song, song.length - 16, song.length)),
				Arrays.toString(Arrays.copyOfRange(encoded, song.length - 16, song.length)));

		RInputStream in = new RInputStream(new ByteArrayInputStream(encoded), key);
		ByteArrayOutputStream read = new ByteArrayOutputStream();
		// The 48000-byte buffer does not match the 30000-byte writes, so the reads do not line up
		// with the chunks that were written.
		byte[] buf = new byte[48000];
		int n;
		while ((n = in.read(buf)) != -1)
			read.write(buf, 0, n);
		assertArrayEquals(song, read.toByteArray());
	}

	@Test
	public void songCacheStreamsKeepTheirPlaceAcrossSlicesAndSkips() throws Exception {
		byte[] key = "song-key".getBytes();
		byte[] song = new byte[RInputStream.NO_CRYPT_SIZE + 70000];
		new Random(8).nextBytes(song);

		ByteArrayOutputStream stored = new ByteArrayOutputStream();
		ROutputStream out = new ROutputStream(stored, key);
		for (int pos = 0; pos < song.length; pos += 30000) {
			int n = Math.min(30000, song.length - pos);
			// Each slice starts with 5 unused bytes, so write(slice, 5, n) must honour the offset.
			byte[] slice = new byte[n + 5];
			System.arraycopy(song, pos, slice, 5, n);
			out.write(slice, 5, n);
		}

		RInputStream in = new RInputStream(new ByteArrayInputStream(stored.toByteArray()), key);
		// Reads land at offset 3 of the buffer for the same reason.
		byte[] buf = new byte[40003];
		int at = 0;
		// Worked through: skip 1001 and read to 41001, skip to NO_CRYPT_SIZE-20000 and read across
		// the offset to NO_CRYPT_SIZE+20000, then skip 1000 and read to NO_CRYPT_SIZE+61000, which
		// is still inside the song.
		for (long skip : new long[] { 1001, RInputStream.NO_CRYPT_SIZE - 61001, 1000 }) {
			// The position advances by the count skip returns, so a short skip still compares the
			// right slice.
			at += in.skip(skip);
			assertEquals(40000, in.read(buf, 3, 40000));
			assertArrayEquals(Arrays.copyOfRange(song, at, at + 40000), Arrays.copyOfRange(buf, 3, 40003));
			at += 40000;
		}
	}

	@Test
	public void kkRandomAccessFileReadsAFile() throws Exception {
		File file = File.createTempFile("cache", ".bin");
		Files.write(file.toPath(), new byte[] { 7 });
		try (KKRandomAccessFile raf = new KKRandomAccessFile(file)) {
			assertEquals(7, raf.read());
		}
		file.delete();
	}

	@Test
	public void stringCryptRoundTripsAndLeavesControlBytes() {
		// ISO-8859-1 maps each character to exactly one byte.
		byte[] raw = "songid_1001=2&songid_1002=1\n".getBytes(StandardCharsets.ISO_8859_1);
		byte[] coded = StringCrypt.crypt(raw);
		assertEquals('\n', coded[coded.length - 1]);
		assertNotEquals(new String(raw, StandardCharsets.ISO_8859_1), new String(coded, StandardCharsets.ISO_8859_1));
		assertArrayEquals(raw, StringCrypt.decrypt(coded));

		// The unsignedcrypt output goes through uppercase hex, and decryptHex must reverse both
		// steps.
		String hex = StringCrypt.toHexString(StringCrypt.unsignedcrypt("89012345".getBytes())).toUpperCase();
		assertEquals("89012345", new String(StringCrypt.decryptHex(hex)));
	}

	@Test
	public void contentIdSplitsBackIntoArtistAlbumAndSong() {
		// The encoded id decodes to the three parts joined by colons.
		String decoded = new String(Base64.getDecoder().decode(ContentId.encode("12", "345", "6789")));
		assertArrayEquals(new String[] { "12", "345", "6789" }, decoded.split(":"));
	}
}
