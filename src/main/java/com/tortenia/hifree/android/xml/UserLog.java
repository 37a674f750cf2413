/*
 * Records app open and close times, channel play durations and video plays, then renders them as
 * an XML request string. Open and Close must both run before GetUserLogString, which returns null
 * until both times are set. PlayChannel times the current channel and appends a record for the
 * previous one when switching; Logout appends the final record. Clear empties the play history but
 * keeps the open and close times.
 */
package com.tortenia.hifree.android.xml;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UserLog
{
	/**
	 * Epoch milliseconds. A value of 0 means not yet recorded, which GetUserLogString checks.
	 */
	private Long m_lOpenTime = 0L; 
	private Long m_lCloseTime = 0L;
	private Date m_dtOpenTime = new Date();
	private Date m_dtCloseTime = new Date();
	
	/**
	 * Epoch seconds, not milliseconds, at which the current channel started; 0 means none is
	 * running.
	 */
	private Long m_lCurrentChannelOpenTime = 0L;
	private String m_strCurrentChannelID = "";
	/**
	 * Accumulated RECORD lines of the form "id:seconds", each prefixed with tabs and ended with a
	 * newline.
	 */
	private String m_strChannelPlayedLog = "";
	private String m_strVideoPlayedLog = "";
	
	/**
	 * Filled by Open and Close as 14 digits in the pattern yyyyMMddHHmmss.
	 */
	private String m_strOpenTime = "";
	private String m_strCloseTime = "";
	
	
	public UserLog()
	{
	}
	
	public void Open()
	{
		m_dtOpenTime = new Date();
		m_lOpenTime = m_dtOpenTime.getTime();
	    SimpleDateFormat sdfOpenTime = new SimpleDateFormat("yyyyMMddHHmmss");
	    m_strOpenTime = sdfOpenTime.format(m_dtOpenTime);
	}
	
	public void Close()
	{
		m_dtCloseTime = new Date();
		m_lCloseTime = m_dtCloseTime.getTime();
	    SimpleDateFormat sdfCloseTime = new SimpleDateFormat("yyyyMMddHHmmss");
	    m_strCloseTime = sdfCloseTime.format(m_dtCloseTime);
	}
	
	public void Clear()
	{		
		m_lCurrentChannelOpenTime = 0L;
		m_strCurrentChannelID = "";
		m_strChannelPlayedLog = "";
        m_strVideoPlayedLog = "";
	}
	
	/** Starts timing a channel; records how long the previous one played (seconds). */
	public void PlayChannel(String strChannelID)
	{
		
		// A null or empty id is ignored without touching the current timing.
		if (strChannelID == null || strChannelID.compareToIgnoreCase("") == 0)
			return;
		
		// With no channel running, this only starts timing and logs nothing.
		if (m_strCurrentChannelID == null || m_strCurrentChannelID.compareToIgnoreCase("") == 0 || m_lCurrentChannelOpenTime <= 0)
		{
			m_strCurrentChannelID = strChannelID;
			m_lCurrentChannelOpenTime = System.currentTimeMillis();
			m_lCurrentChannelOpenTime = m_lCurrentChannelOpenTime / 1000L;			
		}
		else
		{
			
			Long lNowTime = System.currentTimeMillis();
			// Example: a channel started at second 1000 and switched at second 1005 gives a
			// difference of 5, so "A:5" is logged. Plays of one second or less are dropped.
			// Passing the same id again also logs and restarts its timing.
			Long lDiffTime = lNowTime / 1000L - m_lCurrentChannelOpenTime;
			if (lDiffTime > 1)
				m_strChannelPlayedLog = m_strChannelPlayedLog + "\t\t\t<RECORD>" + m_strCurrentChannelID.toString() + ":" + lDiffTime.toString() + "</RECORD>\n";
			m_strCurrentChannelID = strChannelID;
			m_lCurrentChannelOpenTime = System.currentTimeMillis();
			m_lCurrentChannelOpenTime = m_lCurrentChannelOpenTime / 1000L;
		}
		
		
	}
	
	public void PlayVideo(String strVideoID)
	{
		
		if (strVideoID == null || strVideoID.compareToIgnoreCase("") == 0)
			return;
		m_strVideoPlayedLog = m_strVideoPlayedLog + "\t\t\t<RECORD>" + strVideoID + "</RECORD>\n";
		
	}
	
	public void Logout()
	{
		// Does nothing when no channel has been started.
		if (m_strCurrentChannelID == null || m_strCurrentChannelID.length() <= 0)
			return;
		Long lNowTime = System.currentTimeMillis();
		// The current channel and its start time are not reset, so a later call still measures
		// from the same start.
		Long lDiffTime = lNowTime / 1000L - m_lCurrentChannelOpenTime;
		if (lDiffTime > 1)
			m_strChannelPlayedLog = m_strChannelPlayedLog + "\t\t\t<RECORD>" + m_strCurrentChannelID.toString() + ":" + lDiffTime.toString() + "</RECORD>";
		
	}
	
	
	public String GetUserLogString(String strSession, String strClientRand, String strMixCode, String strHN, String strSim, String strSN)
	{
		// The Long fields unbox for comparison with 0, so this holds until both Open and Close
		// have run.
		if (m_lOpenTime == 0 || m_lCloseTime == 0)
			return null;
			
		// Trimming removes the leading tabs and trailing newline of the accumulated records, so
		// the code below supplies its own indentation around them.
		String strVideoPlay = m_strVideoPlayedLog.trim();
		String strChannelPlay = m_strChannelPlayedLog.trim();
		
		String strRes = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
		strRes = strRes + "<FTTXS_CROSS_USER_LOG>\n\t<Request>\n\t\t<SESSIONID>";
		// Parameters are inserted as given, with no XML escaping.
		strRes = strRes + strSession;
		strRes = strRes + "</SESSIONID>\n\t\t<CLIENTRAND>";
		strRes = strRes + strClientRand;
		strRes = strRes + "</CLIENTRAND>\n";
		strRes = strRes + "\t\t<HN>";
		strRes = strRes + strHN;
		strRes = strRes + "</HN>\n";
		strRes = strRes + "\t\t<SIM>";
		strRes = strRes + strSim;
		strRes = strRes + "</SIM>\n";
		strRes = strRes + "\t\t<SN>";
		strRes = strRes + strSN;
		strRes = strRes + "</SN>\n";
		strRes = strRes + "\t\t<OPENAPP>";
		strRes = strRes + m_strOpenTime;
		strRes = strRes + "</OPENAPP>\n\t\t<CLOSEAPP>";
		strRes = strRes + m_strCloseTime;
		strRes = strRes + "</CLOSEAPP>\n\t\t<MUSIC>\n\t\t\t<RECORD>";
		// Session length in whole seconds. Example: open at 10,000 ms and close at 75,500 ms gives
		// 65500 / 1000 = 65.
		strRes = strRes + ((m_lCloseTime - m_lOpenTime) / 1000L) ;
		strRes = strRes + "</RECORD>\n\t\t</MUSIC>\n\t\t<VIDEO></VIDEO>\n\t\t<LIFE></LIFE>\n\t\t<FINANCE></FINANCE>\n\t\t<GAME></GAME>\n";
		// An empty video log yields an empty element; otherwise the records are wrapped on their
		// own lines.
		if ("".equals(strVideoPlay))
			strRes = strRes + "\t\t<VIDOE_PLAYED></VIDOE_PLAYED>\n";
		else
		{
			strRes = strRes + "\t\t<VIDOE_PLAYED>\n\t\t\t";
			strRes = strRes + strVideoPlay;
			strRes = strRes + "\n\t\t</VIDOE_PLAYED>\n";
		}
		strRes = strRes + "\t\t<AIR_PLAYED></AIR_PLAYED>\n\t\t<GAME_PLAYED></GAME_PLAYED>\n\t\t<NEWSPAPER_PLAYED></NEWSPAPER_PLAYED>\n\t\t<WEATHER_PLAYED></WEATHER_PLAYED>\n";
		// The channel log follows the same empty-or-wrapped rule as the video log.
		if ("".equals(strChannelPlay))
			strRes = strRes + "\t\t<CHANNEL_PLAYED></CHANNEL_PLAYED>\n";
		else
		{
			strRes = strRes + "\t\t<CHANNEL_PLAYED>\n\t\t\t";
			strRes = strRes + strChannelPlay;
			strRes = strRes + "\n\t\t</CHANNEL_PLAYED>\n";
		}
		strRes = strRes + "\t\t<CUSTOMIZE_STOCK>0</CUSTOMIZE_STOCK>\n\t\t<MIXCODE>";
		strRes = strRes + strMixCode;
		strRes = strRes + "</MIXCODE>\n\t</Request>\n</FTTXS_CROSS_USER_LOG>";
		
		return strRes;
	}
    	
}
