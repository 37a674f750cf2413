/*
 * Wraps a list of SongInfo together with the status fields of a song-list XML response. setInfo
 * reads the top-level sid_errno, status, err_msg and ma_name texts. It then builds one SongInfo
 * per song_info element and replaces each song's status with the value from KKServiceUtils.
 * isError and isSidError interpret the stored fields.
 */
package com.tortenia.hifree.android.xml;

import com.tortenia.hifree.android.service.KKServiceUtils;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SongInfoList
{
	public ArrayList<SongInfo> songInfos;

	public String sid_errno;
	public String status;
	public String err_msg;
	public String list_name;

	public SongInfoList(ArrayList<SongInfo> songInfos)
	{
		this.songInfos = songInfos;
	}

	protected void setListName(String strName)
	{
		list_name = strName;
	}

	protected void setSongInfos(ArrayList<SongInfo> songInfos)
	{
		this.songInfos = songInfos;
	}

	/**
	 * This is an error unless status parses to a positive number, so a missing status counts as an
	 * error. Status must be numeric text, or parseInt throws.
	 */
	public boolean isError()
	{
		boolean bResult = true;
		if (status != null) {
			int nStatus = Integer.parseInt(status);
			if(nStatus > 0)
				bResult = false;
		}

		return bResult;
	}

	public boolean isSidError()
	{
		if (sid_errno != null)
			return true;
		else
			return false;
	}

	/**
	 * sid_errno is not reset here, and songInfos must be non-null.
	 */
	public void clear()
	{
		status = null;
		err_msg = null;
		list_name = null;

		songInfos.clear();
	}

	/**
	 * Songs are appended to the existing list, so clear must run first to avoid duplicates when a
	 * list object is reused.
	 */
	public void setInfo(Document doc)
	{
		if (doc != null) {
			sid_errno = XMLUtils.getNodeText(doc, "sid_errno");
			status = XMLUtils.getNodeText(doc, "status");
			err_msg = XMLUtils.getNodeText(doc, "err_msg");
			list_name = XMLUtils.getNodeText(doc, "ma_name");

			NodeList nl = doc.getElementsByTagName("song_info");
			for (int i = 0;i < nl.getLength(); i++) {
				Node item = nl.item(i);
				NodeList item_nl = item.getChildNodes();
				SongInfo info = new SongInfo(item_nl);
				// The status comes from KKServiceUtils by song id, overriding any song_status text
				// in the XML.
				info.song_status = KKServiceUtils.getSongStatus(info.song_id);
				songInfos.add(info);
			}
		}
	}

	public void setValue(String strName, String strText)
	{
		if (strName.equals("sid_errno")) {
			sid_errno = strText;
		} else if(strName.equals("status")) {
			status = strText;
		} else if(strName.equals("err_msg")) {
			err_msg = strText;
		} else if(strName.equals("ma_name")) {
			list_name = strText;
		}
	}
}
