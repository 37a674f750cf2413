/*
 * Holds one music-video entry read from XML. Each constructor walks a list of DOM nodes and passes
 * every node's name and text to setValue, which stores the text in the matching field. Nodes with
 * other names are ignored, and a later node with the same name overwrites an earlier one.
 */
package com.tortenia.hifree.android.xml;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MVInfo 
{
	public String mv_id;
	public String mv_name;
	public String mv_mtime;
	public String artist_name;
	public String album_name;
	public String mv_pic;
	public String mv_url;
	
	/**
	 * The id passed in is stored before the loop, so an mv_id node in the list replaces it.
	 */
	public MVInfo(NodeList nl, String strMVID)
	{
		this.mv_id = strMVID;
		for (int i = 0;i < nl.getLength(); i++)
		{
			Node node = nl.item(i);
			setValue(node.getNodeName(), XMLUtils.getNodeText(node));
		}
	}
	public MVInfo(NodeList nl)
	{
		for (int i = 0;i < nl.getLength(); i++)
		{
			Node node = nl.item(i);
			setValue(node.getNodeName(), XMLUtils.getNodeText(node));
		}
	}
	
	/**
	 * Names match case-sensitively. "TITLE" and "mv_name" both fill mv_name, and "MRUL" and
	 * "mv_url" both fill mv_url.
	 */
	public void setValue(String strName, String strText)
	{
		if (strName.equals("mv_id"))
		{
			mv_id = strText;
		}
		else if(strName.equals("TITLE") || strName.equals("mv_name"))
		{
			mv_name = strText;
		}
		else if(strName.equals("mv_mtime"))
		{
			mv_mtime = strText;
		}
		else if(strName.equals("artist_name"))
		{
			artist_name = strText;
		}
		else if(strName.equals("album_name"))
		{
			album_name = strText;
		}
		else if(strName.equals("mv_pic"))
		{
			mv_pic = strText;
		}
		else if(strName.equals("MRUL") || strName.equals("mv_url"))
		{
			mv_url = strText;
		}
	}
	
	public String getMVID()
	{
		return mv_id;
	}
	
	public String getMVName()
	{
		return mv_name;
	}

	public String getMVMTime()
	{
		return mv_mtime;
	}
	
	public String getArtistName()
	{
		return artist_name;
	}
	
	public String getAlbumName()
	{
		return album_name;
	}
	
	public String getMVPic()
	{
		return mv_pic;
	}
	
	public String getMVURL()
	{
		return mv_url;
	}
}
