/*
 * Plain holder for a member's SN and UID strings plus an int type, alongside named int constants
 * for member status and list row kinds.
 */
package com.tortenia.hifree.android.xml;

public class MemberInfo
{
	public static final int MEMBER_STATUS_NO_MEMBER = 0;
	public static final int MEMBER_STATUS_NO_SELECT = 1;
	public static final int MEMBER_STATUS_OK = 2;
	
	public static final int LIST_TYPE_TITLE = 0;
	public static final int LIST_TYPE_BUTTON = 1;
	public static final int LIST_TYPE_DATA = 2;
	
	public String m_strMemberSN;
	public String m_strMemberUID;
	/**
	 * Stays 0 when the no-argument constructor is used.
	 */
	public int m_nType = 0;
	
	public MemberInfo()
	{
	}
	
	public MemberInfo(String strMemberSN, String strMemberUID, int nType)
	{
		this.m_strMemberSN = strMemberSN;
		this.m_strMemberUID = strMemberUID;
		this.m_nType = nType;
	}
}
