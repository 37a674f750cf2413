/*
 * Parses a song-ticket XML response and derives a playable URL. setInfo copies the text fields and
 * then calls processTicket. That method either builds a full stream URL from the ticket, mkey,
 * mtime, checksum and login data, or falls back to the short_version URL and raises
 * isShortVersion. getSongUrl picks between the two by that flag, and the status code drives the
 * error and membership checks.
 */
package com.tortenia.hifree.android.xml;

import com.tortenia.hifree.android.service.KKServiceUtils;
import com.tortenia.hifree.android.share.KKDebug;

import org.w3c.dom.Document;

public class TicketInfo
{
	public static final int TICKET_UNKNOW_ERROR				= 0;
	public static final int TICKET_SID_ERROR				= -1;
	public static final int TICKET_SONG_ID_ERROR			= -2;
	
	public static final int TICKET_FORMAL_MEMBER			= 1;
	public static final int TICKET_OVERDUE_MEMBER			= 2;
	
	public String status;
	public String errmsg;
	public String ticket;
	public String album_id;
	public String mkey;
	public String mtime;
	public String content_key;
	public String ts;
	public String short_version;
	public String song_url;
	public String song_is_tdl;
	public String album_photo_md5;
	public String lyrics_exists;
	public String lyrics_editable;
	
	/**
	 * Set only by processTicket and not reset by clear.
	 */
	private boolean isShortVersion;
	
	public TicketInfo(Document doc, LoginInfo loginInfo, String mac_stream_ver)
	{
		setInfo(doc, loginInfo, mac_stream_ver);
	}
	
	/**
	 * A missing status yields TICKET_UNKNOW_ERROR (0). Non-numeric text makes parseInt throw.
	 */
	public int getStatus()
	{
		int nStatus = TICKET_UNKNOW_ERROR;
		if (status != null)
			nStatus = Integer.parseInt(status);
		
		return nStatus;				
	}
	
	public void clear()
	{
		status = null;
		errmsg = null;
		ticket = null;
		album_id = null;
		mkey = null;
		mtime = null;
		content_key = null;
		song_url = null;
		short_version = null;
		song_is_tdl = null;
		album_photo_md5 = null;
		lyrics_exists = null;
		lyrics_editable = null;
	}
	
	/** Builds the stream URL from the ticket, or falls back to the short version URL. */
	private void processTicket(LoginInfo loginInfo, String mac_stream_ver)
	{
		// The ticket takes precedence over short_version. If both are missing, nothing is built,
		// the flag stays false and getSongUrl returns song_url.
		if (ticket != null)
		{
			try
			{
				// The string joins mkey, a fixed separator, ticket characters 0–3, the separator,
				// characters 8–15 and the separator again. A ticket shorter than 16 characters
				// throws here, the exception is logged and song_url is left unchanged.
				String tmpStr = String.format("%1$s%2$s%3$s%4$s%5$s%6$s", mkey, "78913", ticket.substring(0, 4), "78913", ticket.substring(8, 16), "78913");
				// KKServiceUtils produces the MD5 hash of that string, the result is reversed, and
				// "1" is prefixed.
				String mkey2 = "1" + KKServiceUtils.reverseString(KKServiceUtils.getMd5Hash(tmpStr));
				// The host comes from loginInfo.ffs and the path version from mac_stream_ver. The
				// ts parameter carries the response's checksum text.
				song_url = String.format("http://%1$s/cht/v%2$s/%3$s.wma?enc=u&oenc=kkt&sid=%4$s&mtime=%5$s&mkey=%6$s&mkey2=%7$s&ver=1&ts=%8$s",
										 loginInfo.ffs, mac_stream_ver, ticket, loginInfo.sid, mtime, mkey, mkey2, ts);
			}
			catch(Exception e){
				KKDebug.e("KKBOX: processTicketSongURL()", e.toString());
			}
		}
		else if (short_version != null)
		{
			// The XML text still carries "&amp;" escapes, which are turned back into "&" so the
			// URL can be used.
			short_version = short_version.replace("&amp;", "&");
			isShortVersion = true;
		}
	}
	
	public void setInfo(Document doc, LoginInfo loginInfo, String mac_stream_ver)
	{
		if (doc != null)
		{
			status = XMLUtils.getNodeText(doc, "status");
			errmsg = XMLUtils.getNodeText(doc, "errmsg");
			ticket = XMLUtils.getNodeText(doc, "ticket");
			album_id = XMLUtils.getNodeText(doc, "album_id");
			mkey = XMLUtils.getNodeText(doc, "mkey");
			mtime = XMLUtils.getNodeText(doc, "mtime");
			// The "checksum" element is stored as ts and later becomes the URL's ts parameter.
			ts = XMLUtils.getNodeText(doc, "checksum");
			content_key = XMLUtils.getNodeText(doc, "content_key");
			short_version = XMLUtils.getNodeText(doc, "short_version");
			song_is_tdl = XMLUtils.getNodeText(doc, "song_is_tdl");
			album_photo_md5 = XMLUtils.getNodeText(doc, "album_photo_md5");
			lyrics_exists = XMLUtils.getNodeText(doc, "lyrics_exists");
			lyrics_editable = XMLUtils.getNodeText(doc, "lyrics_editable");
			
			processTicket(loginInfo, mac_stream_ver);
		}
	}
	
	public boolean isSidError()
	{
		boolean bResult = false;
		int nStatus = getStatus();
		if (nStatus == TICKET_SID_ERROR)
			bResult = true;
		
		return bResult;
	}
	
	/**
	 * Every status of zero or below is an error, including the SID (-1) and song-id (-2) codes.
	 * Statuses 1 and 2 are not.
	 */
	public boolean isError()
	{
		boolean bResult = false;
		int nStatus = getStatus();
		if (nStatus <= TICKET_UNKNOW_ERROR)
			bResult = true;
		
		return bResult;
	}
	
	public boolean isTDLSong()
	{
		return song_is_tdl != null && song_is_tdl.equals("1");
	}
	
	/**
	 * Requires status exactly 1 and song_is_tdl "1". An overdue member (2) gets false.
	 */
	public boolean canPlayDSong()
	{
		boolean result = false;
		int nStatus = getStatus();
		if (nStatus == TICKET_FORMAL_MEMBER)
			if (isTDLSong())
				result = true;
		
		return result;
	}
	
	/**
	 * lyrics_exists must be numeric text, or parseInt throws. A missing value gives false.
	 */
	public boolean hasLyricExists()
	{
		boolean result = false;
		if (lyrics_exists != null)
			if(Integer.parseInt(lyrics_exists) == 1)
				result = true;
			else
				result = false;
				
		return result;
	}
	
	/**
	 * Lyrics are shown only for the full stream, never for the short-version fallback.
	 */
	public boolean needShowLyric()
	{
		boolean result = false;
		if (hasLyricExists() && !isShortVersion())
			result = true;
		
		return result;
	}

	public boolean isShortVersion(){
		return isShortVersion;
	}

	public String getSongUrl(){
		if(!isShortVersion())
			return song_url;
		return short_version;
	}
}
