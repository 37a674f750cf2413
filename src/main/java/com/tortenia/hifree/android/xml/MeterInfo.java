/*
 * Plain pair of a song id and an integer count, defaulting to an empty id and zero.
 */
package com.tortenia.hifree.android.xml;

public class MeterInfo
{
	public String m_strSongID = "";
	public int m_nCount = 0;
	
	public MeterInfo()
	{
		
	}
	
	public MeterInfo(String strSongID, int nCount)
	{
		this.m_strSongID = strSongID;
		this.m_nCount = nCount;
	}
}
