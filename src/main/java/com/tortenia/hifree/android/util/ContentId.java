package com.tortenia.hifree.android.util;

/**
 * The content id a ticket is asked for: the artist, album and song ids joined by ':' and Base64
 * encoded, so the ticket server can split them back.
 */
public class ContentId {

	public static String encode(String artistID, String albumID, String songID) {
		// For example "a", "b" and "c" give "a:b:c", encoded as "YTpiOmM=".
		return Base64Coder.encodeString(artistID + ":" + albumID + ":" + songID);
	}
}
