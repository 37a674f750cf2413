/*
 * Holds one song's fields parsed from XML, along with local state (song_status, progress). setInfo
 * walks a node list and sends each node's name and text to setValue, which maps several
 * alternative tag names onto the same field. The predicates interpret those string fields: flags
 * count only when they are exactly "1", and "-1" or null marks data still to be fetched. Equality
 * depends only on song_id.
 */
package com.tortenia.hifree.android.xml;

import com.tortenia.hifree.android.util.ActivityUtils;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SongInfo implements ActivityUtils.Defs
{
	public boolean isTitle;

	public String genre_id;
	public String genre_name;

	public String artist_id;
	public String artist_name;

	public String album_id;
	public String album_name;

	public String song_id;
	public String song_name;
	public String song_length;

	public String short_version;
	public String url_clip;
	public String song_idx;
	public String is_lyrics;		// "1" when lyrics are available
	public String song_is_tdl;		// "1" when the song is a TDL song
	public String album_photo_md5;
	public String rbt_url;
	public String ptl_sno;

	public int song_status;
	public int progress;

	public SongInfo()
	{
	}


	public SongInfo(NodeList nl)
	{
		setInfo(nl);
	}

	/**
	 * Names match case-sensitively; unknown names are ignored. Aliases share a field: "genre_ids",
	 * "artist_ids", "artist_names", "text" and "song_lyrics_valid" fill genre_id, artist_id,
	 * artist_name, song_name and is_lyrics.
	 */
	public void setValue(String strName, String strText)
	{
		if (strName.equals("genre_id") || strName.equals("genre_ids"))
		{
			genre_id = strText;
		}
		else if (strName.equals("genre_name"))
		{
			genre_name = strText;
		}
		else if (strName.equals("artist_id") || strName.equals("artist_ids"))
		{
			artist_id = strText;
		}
		else if (strName.equals("artist_name") || strName.equals("artist_names"))
		{
			artist_name = strText;
		}
		else if (strName.equals("album_id"))
		{
			album_id = strText;
		}
		else if (strName.equals("album_name"))
		{
			album_name = strText;
		}
		else if (strName.equals("song_id"))
		{
			song_id = strText;
		}
		else if(strName.equals("song_status"))
		{
			// A missing text leaves the previous status in place.
			if (strText == null)
				return;

			// Text that is not an integer is swallowed, so song_status keeps its earlier value
			// rather than being reset.
			try
			{
				song_status = Integer.parseInt(strText);
			}
			catch(Exception e)
			{
			}
		}
		else if(strName.equals("song_name") || strName.equals("text"))
		{
			song_name = strText;
		}
		else if(strName.equals("song_length"))
		{
			song_length = strText;
		}
		else if(strName.equals("short_version"))
		{
			short_version = strText;
		}
		else if(strName.equals("url_clip"))
		{
			url_clip = strText;
		}
		else if(strName.equals("song_idx"))
		{
			song_idx = strText;
		}
		else if(strName.equals("is_lyrics") || strName.equals("song_lyrics_valid"))
		{
			is_lyrics = strText;
		}
		else if(strName.equals("ptl_sno"))
		{
			ptl_sno = strText;
		}
		else if(strName.equals("song_is_tdl"))
		{
			song_is_tdl = strText;
		}
		else if(strName.equals("rbt_url"))
		{
			rbt_url = strText;
		}
	}

	/**
	 * Fields are overwritten in place, so calling this again merges new nodes over the existing
	 * values.
	 */
	public void setInfo(NodeList nl)
	{
		for (int i = 0;i < nl.getLength(); i++)
		{
			Node node = nl.item(i);
			setValue(node.getNodeName(), XMLUtils.getNodeText(node));
		}
	}
	
	public void setStatus(int status)
	{
		song_status = status;
	}

	/** True when a ring-back-tone URL is present. */
	public boolean isRbt()
	{
		boolean bResult = true;
		// Both null and an empty string count as having no URL.
		if (rbt_url == null || rbt_url.length() <= 0)
			bResult = false;

		return bResult;
	}

	public boolean isDownloaded()
	{
		boolean bResult = false;
		// 4 = downloaded
		if (song_status == STATUS_DOWNLOADED)
		{
			bResult = true;
		}

		return bResult;
	}

	public boolean isDownloading(){
		boolean bResult = false;
		// 3 = downloading
		if (song_status == STATUS_DOWNLOADING)
		{
			bResult = true;
		}
		
		return bResult;
	}
	
	/** Album or artist id is missing or "-1". */
	public boolean needGetSongInfo(){
		// The null checks come first, so equals is never called on a null id.
		if ((null == album_id)
				|| (null == artist_id)
				|| album_id.equals("-1")
				|| artist_id.equals("-1"))
			return true;
		
		return false;
	}
	
	public boolean needGetSongLength(){
		return song_length == null || song_length.equals("-1");
	}
	
	public boolean needRefreshTDL(){
		// Only a missing value triggers a refresh; "0" counts as already known.
		return song_is_tdl == null;
	}
	
	public boolean hasLyrics(){
		boolean result = false;
		if (is_lyrics != null && is_lyrics.equals("1"))
			result = true;
			
		return result;
	}
	
	public boolean isTDL(){
		boolean result = false;
		if (song_is_tdl != null && song_is_tdl.equals("1"))
			result = true;
		
		return result;
	}
	
	/** Two SongInfo objects are equal when their song_id matches. */
	public boolean equals(Object obj){
		// If either song_id is null the objects never compare equal.
		if(obj != null && obj instanceof SongInfo)
		{
			String strSongID = ((SongInfo)obj).song_id;
			if(null != strSongID)
				if(strSongID.equals(song_id))
					return true;
		}
		return false;
	}

	/**
	 * Builds a new object through the no-argument constructor and copies the listed fields one by
	 * one. Strings are immutable, so sharing their references leaves the copies independent for
	 * those fields.
	 */
	public SongInfo clone(){
		SongInfo info = new SongInfo();
		info.isTitle = isTitle;

		info.genre_id = genre_id;
		info.genre_name = genre_name;

		info.artist_id = artist_id;
		info.artist_name = artist_name;

		info.album_id = album_id;
		info.album_name = album_name;

		info.song_id = song_id;
		info.song_name = song_name;
		info.song_length = song_length;

		info.short_version = short_version;
		info.url_clip = url_clip;
		info.song_idx = song_idx;
		info.is_lyrics = is_lyrics;
		info.album_photo_md5 = album_photo_md5;
		info.rbt_url = rbt_url;

		info.song_status = song_status;
		info.progress = progress;

		return info;
	}
}
