/*
 * Holds the state of one member login against the service and builds the URLs the client sends to
 * it. setInfo parses a server XML reply into public fields, picks the login type from which
 * identifiers are present, collects sub-member entries and derives an MD5 session code, while
 * clear() resets that state. The URL builders pick a host from server_type and fill positional
 * format templates. The login, CHTID and device-member builders first compute "others" strings and
 * MD5 checksums into shared fields. getFttxsLoginURL should run before the CHTID and device-member
 * builders, because only its setup fills client_rand and imei_mixcode, which they read.
 */
package com.tortenia.hifree.android.xml;

import com.tortenia.hifree.android.service.KKServiceUtils;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FttxsLoginInfo {	
	/**
	 * setInfo picks the login type, and it decides which field getUserID and getUserPwd return and
	 * which limit isOverMember checks.
	 */
	public enum MemberLoginType 	{ MLT_NON,	MLT_HN, MLT_SIM, MLT_CHTID }
	/**
	 * ST_API and ST_API2 share the live templates and differ only in host, while ST_API_TEST
	 * switches to the test host, the test templates, the test status and mv_test_chsm.
	 */
	public enum APIServerType		{ ST_API, ST_API2, ST_API_TEST }

    // SITE_ID
    private static final String SITE_ID = "98";   
    
    // SECRET_KEY
    public static final String SECRET_KEY = "YOUR_SECRET_KEY";

    // DEVICE_MEMBER_VERSION
    private static final String DEVICE_MEMBER_VERSION = "1.0";   
    
    // SESSIONID
    private static final String DEVICE_MEMBER_SESSIONID = "";    
    
    // STATUS
    private static final String MEMBER_VERIFY_TEST_STATUS = "1";
    /**
     * Sent with the live DeviceVerify template and hashed into mv_chsm. The test status above goes
     * into mv_test_chsm instead, so the checksum and the URL must use the same status.
     */
    private static final String MEMBER_VERIFY_STATUS = "3";
    
    
    private String getCURL() {
    	String strCURL = null;
    	  switch (server_type) {
    	    case ST_API:
    		    strCURL = String.format("%1$s%2$s", FTTXS_API_HOST, FTTXS_MEMBER_VERIFY_URL);
    	      break;
    	    case ST_API2:
    		    strCURL = String.format("%1$s%2$s", FTTXS_API2_HOST, FTTXS_MEMBER_VERIFY_URL);
    	      break;
    	    case ST_API_TEST:
    		    strCURL = String.format("%1$s%2$s", FTTXS_API_TEST_HOST, FTTXS_MEMBER_VERIFY_URL);
    	      break;
          default:
    		    strCURL = String.format("%1$s%2$s", FTTXS_API_HOST, FTTXS_MEMBER_VERIFY_URL);
    		    break;
    	  }
    	return strCURL;

    }
    
    /**
     * Same host choice as getCURL, but for the CHTID login path; an unmatched type falls back to
     * the live API host.
     */
    private String getCHTIDLoginURL() {
    	String strCURL = null;
    	  switch (server_type) {
    	    case ST_API:
    		    strCURL = String.format("%1$s%2$s", FTTXS_API_HOST, FTTXS_CHTID_LOGIN_URL);
    	      break;
    	    case ST_API2:
    		    strCURL = String.format("%1$s%2$s", FTTXS_API2_HOST, FTTXS_CHTID_LOGIN_URL);
    	      break;
    	    case ST_API_TEST:
   			    strCURL = String.format("%1$s%2$s", FTTXS_API_TEST_HOST, FTTXS_CHTID_LOGIN_URL);
    	      break;
          default:
    		    strCURL = String.format("%1$s%2$s", FTTXS_API_HOST, FTTXS_CHTID_LOGIN_URL);
    		    break;
    	  }
    	return strCURL;
    }
    
    /**
     * Same host choice as getCURL, but for the device-member path.
     */
    private String getDeviceMemberCURL() {
    	String strCURL = null;
    	  switch (server_type) {
    	    case ST_API:
    		    strCURL = String.format("%1$s%2$s", FTTXS_API_HOST, FTTXS_DEVICE_MEMBER_URL);
    	      break;
    	    case ST_API2:
    		    strCURL = String.format("%1$s%2$s", FTTXS_API2_HOST, FTTXS_DEVICE_MEMBER_URL);
    	      break;
    	    case ST_API_TEST:
   			    strCURL = String.format("%1$s%2$s", FTTXS_API_TEST_HOST, FTTXS_DEVICE_MEMBER_URL);
    	      break;
          default:
    		    strCURL = String.format("%1$s%2$s", FTTXS_API_HOST, FTTXS_DEVICE_MEMBER_URL);
    		    break;
    	  }
    	return strCURL;
    }
    
    
    // MEMBERVERIFY
    private static final int CLIENTRAND_LENGTH = 16;
    /**
     * Host names without scheme; each is joined directly to a path that starts with "/".
     */
    private static final String FTTXS_API_HOST = "api.service.example";
    private static final String FTTXS_API2_HOST = "api2.service.example";
    private static final String FTTXS_API_TEST_HOST = "admin.test-service.example";
    
    private static final String FTTXS_MEMBER_VERIFY_URL = "/fttx_service/ApiMember.do";
    private static final String FTTXS_DEVICE_MEMBER_URL = "/fttx_service/ApiDeviceMember.do";    
    private static final String FTTXS_API_URL = "/fttx_service/ApiTrans.do";
    private static final String FTTXS_CHTID_LOGIN_URL = "/fttx_service/ApiMemberLogin.do";
    
    /**
     * Each cmd template takes only the host-and-path string from getFttxsAPIURL as its single
     * argument.
     */
    private static final String FTTXS_SELECT_MEMBER_URL = "http://%1$s?cmd=FTTXS_SELECT_MEMBER";
    private static final String FTTXS_LOGOUT_URL = "http://%1$s?cmd=FTTXS_MEMBER_LOGOUT";
    /**
     * Needs five arguments in order: host and path, session id, client_rand, session_mixcode and
     * device name.
     */
    private static final String FTTXS_USERLOG_URL = "http://%1$s?cmd=FTTXS_CROSS_USER_LOG&sessionid=%2$s&clientRand=%3$s&mixcode=%4$s&device=%5$s";
    private static final String FTTXS_RINGLOG_URL = "http://%1$s?cmd=FTTXS_RING_LOG";
    
    private static final String FTTXS_MEDIA_CONTENT_URL = "http://%1$s?cmd=FTTXS_CROSS_MEDIA_CONTENT";
    private static final String FTTXS_MEDIA_LIST_URL = "http://%1$s?cmd=FTTXS_CROSS_MEDIA_LIST";

    private static final String FTTXS_MV_URL = "http://%1$s?cmd=FTTXS_DOWNLOAD_DELIVER";
    
    
    
    /**
     * Both curl and channelurl receive the same prefixed CHTID login URL, and the checksum
     * concatenates it twice in that order.
     */
    private static final String CHTID_LOGIN_TEST_URL = "http://mbr.telecom-test.example/HiReg/checkcookieservlet?version=%1$s&curl=%2$s&siteid=%3$s&channelurl=%4$s&others=%5$s&checksum=%6$s&formtype=hami&sso=no";
    private static final String CHTID_LOGIN_URL = "https://member.telecom.example/HiReg/checkcookieservlet?version=%1$s&curl=%2$s&siteid=%3$s&channelurl=%4$s&others=%5$s&checksum=%6$s&formtype=hami&sso=no";

    /**
     * Takes eight positional arguments. The sessionid slot gets DEVICE_MEMBER_SESSIONID, and
     * finish_channelurl gets the device-member URL plus "?cmd=" and the action's others string.
     */
    private static final String CHT_DEVICE_MEMBER_TEST_URL = "http://mbr.telecom-test.example/HiReg/checkcookieservlet?version=%1$s&curl=%2$s&siteid=%3$s&sessionid=%4$s&channelurl=%5$s&others=%6$s&checksum=%7$s&formtype=hifree&sso=no&finish_channelurl=%8$s";
    private static final String CHT_DEVICE_MEMBER_URL = "https://member.telecom.example/HiReg/checkcookieservlet?version=%1$s&curl=%2$s&siteid=%3$s&sessionid=%4$s&channelurl=%5$s&others=%6$s&checksum=%7$s&formtype=hifree&sso=no&finish_channelurl=%8$s";
    /**
     * Used as channelurl and inside every device-member checksum, whatever the server type.
     */
    private static final String CHT_DEVICE_MEMBER_CHANNEL_URL = "http://channel.telecom-test.example/ChannelTesting/Success.jsp";
    
    /**
     * Five arguments: site id, callback URL, status, others and checksum. The test form is paired
     * with MEMBER_VERIFY_TEST_STATUS and mv_test_chsm.
     */
    private static final String CHT_MEMBER_LOGIN_TEST_URL = "http://mbr.telecom.example/HiReg/DeviceVerify?siteid=%1$s&curl=%2$s&status=%3$s&others=%4$s&chsm=%5$s";
    private static final String CHT_MEMBER_LOGIN_URL = "https://member.telecom.example/HiReg/DeviceVerify?siteid=%1$s&curl=%2$s&status=%3$s&others=%4$s&chsm=%5$s";
    
    // DEVICE_MEMBER
    public static final int DEVICE_MEMBER_ACTION_LOGIN = 	0;
    /**
     * Action codes for getFttxsDeviceMemberURL; any other value makes it return an empty string.
     */
    public static final int DEVICE_MEMBER_ACTION_ADD = 		1;
    public static final int DEVICE_MEMBER_ACTION_DEL = 		2;
 
    // API RESPONSE
	public static final int STATUS_OK = 0;
	/**
	 * Compared ignoring case against rtncode in isError.
	 */
	public static final String RETURN_OK = "E000";
    
	public String client_ip;
	
	public MemberLoginType login_type = MemberLoginType.MLT_NON;
	/**
	 * Until a caller changes it, every builder targets the test host and test templates. clear()
	 * leaves it untouched.
	 */
	public APIServerType server_type = APIServerType.ST_API_TEST;

	public String client_hn;                                                   // ClientHn
	public String client_sim;                                                  // ClientSim
                                       
	public String smembersn;                                                   // SMemberSN
	public String smemberuid;                                                  // SMemberUID

	public String mixcode;
	public String mixcode1;
	                                                         
	public String chtid_login_others;
	public String chtid_login_chsm;

	public String dm_add_others;
	public String dm_add_chsm;
	public String dm_del_others;
	public String dm_del_chsm;
	public String dm_login_others;
	public String dm_login_chsm;
	
	
	/**
	 * -1 marks "not parsed"; setInfo keeps -1 when the STATUS element is absent.
	 */
	public int status = -1;
	
	public String hinet_status;
	
	/**
	 * Derived from HINETSTATUS in setInfo: only "P" in any case makes it false, and it decides how
	 * smemberuid is overwritten.
	 */
	public boolean b_PrivateNetwork;                                           // true: private network

	/**
	 * Sub-member entries appended by setInfo. Its size is compared against simmax or hnmax in
	 * isOverMember.
	 */
	public ArrayList<MemberInfo> arMemberList = new ArrayList<MemberInfo>();

	public String session_id;                                                  // SessionID
	public String session_vail;                                                // SessionVail

	/**
	 * Upper-cased MD5 of session_id followed by SECRET_KEY, sent as mixcode in the user-log URL.
	 */
	public String session_mixcode;                                             // SessionID + SECRET_KEY + MD5
	
	public String quality_type;
	public String connect_type;
	public String connect_rate;
	public String client_addr;
    public String server_time;

    public String strErrorMsg = "";
	public String rtncode;
	public String rtndes;
	
	
	
	/**
	 * Set only by InitParam when an IMEI is available; the CHTID and device-member builders reuse
	 * it without recomputing.
	 */
	public String client_rand;                                                  // padded IMEI
	public String mv_test_chsm;												// MV CHECKSUM FOR TEST
	public String mv_chsm;														// MV CHECKSUM FOR STAGE or LIVE
	public String mv_others;
	
	public String imei_mixcode;
	
	/**
	 * First sub-member serial with non-empty SN and UID. It is only set while still empty and is
	 * embedded in every device-member others string.
	 */
	public String first_member_sn = "";
	  
	/**
	 * Zero until setInfo fills them, so before parsing isOverMember reports true for SIM and HN
	 * logins even with an empty list.
	 */
	public int simmax = 0;
	public int hnmax = 0;

	/**
	 * Returns null for MLT_NON, and isError treats that as a failure.
	 */
	public String getUserID () {
		String strUserID = null;
		if(login_type == MemberLoginType.MLT_SIM) {
			strUserID = client_sim;
		}
		else if(login_type == MemberLoginType.MLT_HN) {
			strUserID = client_hn;
		}
		else if(login_type == MemberLoginType.MLT_CHTID) {
			strUserID = smemberuid;
		}
		
		return strUserID;
	}
	
	/**
	 * CHTID logins use the second mixcode field and every other type the first. isError checks
	 * only the first, so a CHTID login with MIXCODE absent still counts as an error.
	 */
	public String getUserPwd() {
		if(login_type == MemberLoginType.MLT_CHTID) {
			return mixcode1;
		}
		else {
			return mixcode;
		}
	}	
	public int getStatus() {
		return status;
	}
	
	/**
	 * With the parsed default simmax of 1, a SIM login holding one member is already over. With
	 * hnmax 5, an HN login is over at five members. MLT_NON and MLT_CHTID are never over.
	 */
	public boolean isOverMember() {
		if(login_type == MemberLoginType.MLT_SIM) {
			return (arMemberList.size() >= simmax);
		}

		else if(login_type == MemberLoginType.MLT_HN) {
			return (arMemberList.size() >= hnmax);
		}

		return false;
	}
	
	/**
	 * All five checks must pass: status 0, a user ID for the current login type, a session id, a
	 * mixcode and rtncode equal to "E000" ignoring case. Any single miss reports an error.
	 */
	public boolean isError() {
		boolean bStatusOK = (status == STATUS_OK);
		boolean bHasUserID = (getUserID () != null);
		boolean bHasSession = (session_id != null);
		boolean bHasMixCode = (mixcode != null);
		boolean bCodeOK =  ((rtncode != null) && (rtncode.compareToIgnoreCase(RETURN_OK) == 0));

		return ((bStatusOK == false) ||
				(bHasUserID == false) ||
				(bHasSession == false) ||
				(bHasMixCode == false) ||
				(bCodeOK == false));
	}
	
	
	/**
	 * Resets parsed fields and the login type. server_type, client_rand, imei_mixcode and the
	 * checksum and others fields from the Init methods are left as they were.
	 */
	public void clear() {
		client_hn = null;           
		client_sim = null;	
		smembersn = null;          
		smemberuid = null;
		status = -1;
		hinet_status = null;
		session_id = null; 
		session_vail = null;
		client_ip = null;
		quality_type = null;
		connect_type = null;
		connect_rate = null;
		client_addr = null;	
        server_time = null;
		mixcode = null;               
		mixcode1 = null;               
        rtncode = null;                 
        rtndes = null;
        strErrorMsg = "";
        
        first_member_sn = "";
        	
		arMemberList.clear();
		
		b_PrivateNetwork = true;
		
		simmax = 0;
		hnmax = 0;
		
		session_mixcode = null;
		
		login_type = MemberLoginType.MLT_NON;
	}	
	
	public void setInfo(Document doc) {
		setInfo(doc, false);
	}
	
	/**
	 * useCHTID is auto-unboxed, so it must not be null. A null doc changes nothing. Members are
	 * appended to the existing list, and first_member_sn is set only while empty, so a second call
	 * without clear() keeps earlier entries and the earlier first member.
	 */
	public void setInfo(Document doc, Boolean useCHTID) {

        if(doc != null) {
			client_hn = XMLUtils.getNodeText(doc, "CLIENTHN");
			if(client_hn == null) client_hn = "";
			client_sim = XMLUtils.getNodeText(doc, "CLIENTSIM");
			if(client_sim == null) client_sim = "";        
	 
			// A missing or empty HNMAX defaults to 5 and SIMMAX to 1. A non-numeric value throws
			// NumberFormatException from Integer.parseInt and stops parsing midway.
			String strHNMAX = XMLUtils.getNodeText(doc, "HNMAX");
			if(strHNMAX != null && strHNMAX.length() > 0)
				hnmax = Integer.parseInt(strHNMAX);   
			else hnmax = 5;
			
			String strSIMMAX = XMLUtils.getNodeText(doc, "SIMMAX");
			if(strSIMMAX != null && strSIMMAX.length() > 0)
				simmax = Integer.parseInt(strSIMMAX);   
			else simmax = 1;
			
			smembersn = XMLUtils.getNodeText(doc, "SMEMBERSN");
			if(smembersn == null) smembersn = "";
			
			smemberuid = XMLUtils.getNodeText(doc, "SMEMBERUID");  
			if(smemberuid == null) smemberuid = "";
			
			// The CHTID flag wins. Otherwise a SIM of exactly 10 characters gives MLT_SIM, then an
			// HN of exactly 8 characters gives MLT_HN. A 9-character SIM with an 8-character HN
			// therefore yields MLT_HN.
			if(useCHTID) {
				login_type = MemberLoginType.MLT_CHTID;
			}
		    else if((client_sim != null) && (client_sim.length() == 10)) {
		        login_type = MemberLoginType.MLT_SIM;
		    }
			else if(((client_hn != null) && (client_hn.length() == 8))) {           
			    login_type = MemberLoginType.MLT_HN;
			}
		    else {
		        login_type = MemberLoginType.MLT_NON;
		    }			
			
			String strStatus = XMLUtils.getNodeText(doc, "STATUS");
			// An absent STATUS keeps -1; any non-integer text throws NumberFormatException.
			status = (strStatus == null) ? -1 : Integer.parseInt(strStatus);

			hinet_status = XMLUtils.getNodeText(doc, "HINETSTATUS");    
        	// Missing or any value other than "P" counts as a private network.
        	if(hinet_status == null) b_PrivateNetwork =true;  
        	else if(("P".equalsIgnoreCase(hinet_status))) b_PrivateNetwork = false;
        	else b_PrivateNetwork =true;  
        	        	        	    
			session_id = XMLUtils.getNodeText(doc, "SESSIONID");  
			session_vail = XMLUtils.getNodeText(doc, "SESSIONVAIL"); 	
			
			client_ip = XMLUtils.getNodeText(doc, "CLIENTIP");
			quality_type = XMLUtils.getNodeText(doc, "QUALITYTYPE");
			connect_type = XMLUtils.getNodeText(doc, "CONNETTYPE");
			connect_rate = XMLUtils.getNodeText(doc, "CONNETRATE");
			client_addr = XMLUtils.getNodeText(doc, "CLIENTADDR");
	        server_time = XMLUtils.getNodeText(doc, "SERVERTIME");
			mixcode  = XMLUtils.getNodeText(doc, "MIXCODE");
			mixcode1  = XMLUtils.getNodeText(doc, "MIXCODE1");	                                   
			rtncode = XMLUtils.getNodeText(doc, "RTNCODE");
	        rtndes = XMLUtils.getNodeText(doc, "RTNDESC");
	        
        	// If SESSIONID was absent, Java string concatenation hashes the text "null" followed
        	// by the key, so session_mixcode is still non-null.
        	String strSessionCode = session_id + SECRET_KEY;
        	session_mixcode = KKServiceUtils.getMd5Hash(strSessionCode).toUpperCase();

			// Each MEMBER element is read independently; getElementsByTagName finds them at any
			// depth in the document.
			NodeList memberList = doc.getElementsByTagName("MEMBER");
			for(int i = 0; i < memberList.getLength(); i++){
				String strSN = null;
				String strUID = null;
				NodeList itemChilds = memberList.item(i).getChildNodes();
				for(int j = 0; j < itemChilds.getLength(); j++) {
					Node child = itemChilds.item(j);
					// Only direct children are inspected. If a child name repeats, the last
					// occurrence wins.
					if(("MEMBERSN".equals(child.getNodeName()))) strSN = XMLUtils.getNodeText(child);
					else if(("MEMBERUID".equals(child.getNodeName()))) strUID = XMLUtils.getNodeText(child);
				}
				
				if ((strSN != null) && (strUID != null)) {
					if((strSN.length() > 0) && (strUID.length() > 0)) {
						// remember the first sub account
						if(first_member_sn.equalsIgnoreCase("") == true) {
							first_member_sn = strSN;
						}
						
						// Entries lacking either value, or with an empty one, are skipped entirely
						// and cannot become first_member_sn.
						arMemberList.add(new MemberInfo(strSN, strUID, MemberInfo.LIST_TYPE_DATA));
						// When a member's SN matches SMEMBERSN ignoring case, its UID replaces
						// smemberuid. A later duplicate SN overrides an earlier one.
						if(strSN.equalsIgnoreCase(smembersn)) 
							smemberuid = strUID;
					}
				}
			}
			
			// On a private network only an empty smemberuid is replaced. On a public network any
			// parsed or matched UID is overwritten, which makes MemberStatus report OK whenever
			// members exist and smembersn is non-empty.
			if (b_PrivateNetwork){
				if ("".equals(smemberuid))
				{
					smemberuid = "CHT User";
				}
				
			}
			else
			{
				smemberuid = "Public CHT User";
			}
				
		}
	}
	
	/**
	 * No members gives NO_MEMBER. Members with an empty or null selected SN or UID give NO_SELECT.
	 * Otherwise the result is OK.
	 */
	public int MemberStatus(){
		int nStatus = MemberInfo.MEMBER_STATUS_NO_MEMBER;
		
		if(arMemberList == null || arMemberList.size() < 1){
			nStatus = MemberInfo.MEMBER_STATUS_NO_MEMBER; //no member
		}
		else {
			if (smembersn == null || smemberuid == null || "".equalsIgnoreCase(smembersn) || "".equalsIgnoreCase(smemberuid)){
				nStatus = MemberInfo.MEMBER_STATUS_NO_SELECT; //aleady login master id
			}
			else {
				nStatus = MemberInfo.MEMBER_STATUS_OK; //aleady login sub member
			}
		}
		
		return nStatus;
	}
	
	public void setValue(String fieldName, String value) {

	}

	
	/**
	 * Requires KKServiceUtils.getIMEI to return non-null; otherwise client_rand, imei_mixcode,
	 * mv_others and both checksums keep their previous values.
	 */
	private void InitParam()
	{
		
		String strIMEI = KKServiceUtils.getIMEI();
	    if((strIMEI != null))
	    {
	    	// Forces exactly CLIENTRAND_LENGTH characters: a 20-character value is cut to its
	    	// first 16, and a 15-character one gets one leading "H".
	    	if(strIMEI.length() > CLIENTRAND_LENGTH)
	    		strIMEI = strIMEI.substring(0, CLIENTRAND_LENGTH);
	    	else {
	    		while(strIMEI.length() < CLIENTRAND_LENGTH) {
	    			strIMEI = "H" + strIMEI;
	    		}
	    	}
	    	
	    	client_rand = strIMEI;	    	
	    	String strIMEICode = strIMEI + SECRET_KEY;
	    	imei_mixcode = KKServiceUtils.getMd5Hash(strIMEICode).toUpperCase();
	    	// Format is padded IMEI, ",android," and the upper-cased IMEI hash; the same value
	    	// goes into the URL, so the checksum covers exactly what is sent.
	    	mv_others = strIMEI + ",android," + imei_mixcode;
	    	
	    	String strCURL = ("http://" + getCURL());
	    	
        	// Only one checksum field is written per call. The test branch leaves mv_chsm stale,
        	// and the live branches leave mv_test_chsm stale. Unlike imei_mixcode, neither
        	// checksum is upper-cased here.
        	switch (server_type) {
        	  case ST_API:
        	  case ST_API2:
		          	// MD5 for official SERVER
		          	mv_chsm = KKServiceUtils.getMd5Hash(SITE_ID + strCURL + MEMBER_VERIFY_STATUS + mv_others + "chtdevice"); 
        	    break;
        	  case ST_API_TEST:
        	    	// MD5 for TEST SERVER
			      	mv_test_chsm = KKServiceUtils.getMd5Hash(SITE_ID + strCURL + MEMBER_VERIFY_TEST_STATUS + mv_others + "chtdevice");
        	        break;
        	    default:
		          	mv_chsm = KKServiceUtils.getMd5Hash(SITE_ID + strCURL + MEMBER_VERIFY_STATUS + mv_others + "chtdevice"); 
        	        break;
        	}
          
	    }

	}
	
	/**
	 * Reads client_rand and imei_mixcode from InitParam. If that has not run, both are null and
	 * concatenate as the text "null".
	 */
	private void InitCHTIDLoginParam()
	{
		String strIMEI = client_rand;
	  	chtid_login_others = strIMEI + ",android," + imei_mixcode;
		String strCLCURL = ("http://" + getCHTIDLoginURL());
		// Field order matches the CHTID template's version, curl, siteid and channelurl slots,
		// then the others value. The URL appears twice because it fills both curl and channelurl.
		String strChsm = DEVICE_MEMBER_VERSION + strCLCURL + SITE_ID + strCLCURL + chtid_login_others;
	  	chtid_login_chsm = KKServiceUtils.getMd5Hash(strChsm); 		

	}
	
	/**
	 * Builds all three actions' others strings and checksums at once. It also depends on
	 * client_hn, client_sim and first_member_sn from setInfo, so it should run after parsing.
	 */
	private void InitDeviceMemberParam()
	{
		String strIMEI = client_rand;
	   	dm_add_others = strIMEI + "," + client_hn + "," + client_sim + ",ADD," + first_member_sn + "," + imei_mixcode;
	   	dm_del_others = strIMEI + "," + client_hn + "," + client_sim + ",DEL," + first_member_sn + "," + imei_mixcode;
	   	dm_login_others = strIMEI + "," + client_hn + "," + client_sim + ",LOGIN," + first_member_sn + "," + imei_mixcode;
     	
		String strCLCURL = ("http://" + getDeviceMemberCURL());

     	// Concatenates version, callback URL, site id, channel URL and others. The empty
     	// session-id slot of the template is not part of the hash.
     	String strChsm = DEVICE_MEMBER_VERSION + strCLCURL + SITE_ID + CHT_DEVICE_MEMBER_CHANNEL_URL + dm_add_others;    	
	    dm_add_chsm = KKServiceUtils.getMd5Hash(strChsm);   	

	    strChsm = DEVICE_MEMBER_VERSION + strCLCURL + SITE_ID + CHT_DEVICE_MEMBER_CHANNEL_URL + dm_del_others;    	
	    dm_del_chsm = KKServiceUtils.getMd5Hash(strChsm);   	
	    
	    strChsm = DEVICE_MEMBER_VERSION + strCLCURL + SITE_ID + CHT_DEVICE_MEMBER_CHANNEL_URL + dm_login_others;    	
	    dm_login_chsm = KKServiceUtils.getMd5Hash(strChsm);   	
	    
	}
	
	/**
	 * Runs InitParam first, so each call re-reads the IMEI and refreshes client_rand,
	 * imei_mixcode, mv_others and the checksum for the current server_type.
	 */
	public String getFttxsLoginURL() {
	    
		String strFttxsLoginURL = "";
		InitParam();
    
		String strCURL = ("http://" + getCURL());
      	switch (server_type) {
      	  case ST_API:
    		  strFttxsLoginURL = String.format(CHT_MEMBER_LOGIN_URL, SITE_ID, strCURL, MEMBER_VERIFY_STATUS, mv_others, mv_chsm);  
    	    break;
      	  case ST_API2:
    		  strFttxsLoginURL = String.format(CHT_MEMBER_LOGIN_URL, SITE_ID, strCURL, MEMBER_VERIFY_STATUS, mv_others, mv_chsm);  
        	  break;
    	  case ST_API_TEST:
    		  strFttxsLoginURL = String.format(CHT_MEMBER_LOGIN_TEST_URL, SITE_ID, strCURL, MEMBER_VERIFY_TEST_STATUS, mv_others, mv_test_chsm);
    	    break;
    	    default:
    		  strFttxsLoginURL = String.format(CHT_MEMBER_LOGIN_URL, SITE_ID, strCURL, MEMBER_VERIFY_STATUS, mv_others, mv_chsm);  
    	    break;
      	}
       
     	return strFttxsLoginURL;
	}
	
	/**
	 * Recomputes the CHTID others and checksum from the current client_rand and imei_mixcode
	 * before formatting.
	 */
	public String getFttxsCHTIDLoginURL() {
	    
		String strFttxsCHTIDLoginURL = "";
		InitCHTIDLoginParam();
    
		String strCURL = ("http://" + getCHTIDLoginURL());
      	switch (server_type) {
      	  case ST_API:
      		strFttxsCHTIDLoginURL = String.format(CHTID_LOGIN_URL, DEVICE_MEMBER_VERSION, strCURL, SITE_ID, strCURL, chtid_login_others, chtid_login_chsm);  
    	    break;
      	  case ST_API2:
      		strFttxsCHTIDLoginURL = String.format(CHTID_LOGIN_URL, DEVICE_MEMBER_VERSION, strCURL, SITE_ID, strCURL, chtid_login_others, chtid_login_chsm);  
        	  break;
    	  case ST_API_TEST:
    	    	strFttxsCHTIDLoginURL = String.format(CHTID_LOGIN_TEST_URL, DEVICE_MEMBER_VERSION, strCURL, SITE_ID, strCURL, chtid_login_others, chtid_login_chsm);  
        	    break;
    	    default:
      		strFttxsCHTIDLoginURL = String.format(CHTID_LOGIN_URL, DEVICE_MEMBER_VERSION, strCURL, SITE_ID, strCURL, chtid_login_others, chtid_login_chsm);  
        	    break;
      	}
      

      
     	return strFttxsCHTIDLoginURL;
	}	
	
	/**
	 * Runs InitDeviceMemberParam on every call, even for an unknown action, and then uses only the
	 * chosen action's others and checksum.
	 */
	public String getFttxsDeviceMemberURL(int nAction) {
	    
		String strFttxsDeviceMemberURL = "";
		InitDeviceMemberParam();
    
		String strCURL = ("http://" + getDeviceMemberCURL());

		String strFinishChannelURL;
		
		switch (nAction) {
		
		case DEVICE_MEMBER_ACTION_ADD:
			// The finish URL appends the raw others string after "?cmd=" without encoding, so its
			// commas reach the template as they are.
			strFinishChannelURL = strCURL + "?cmd=" + dm_add_others;
          	switch (server_type) {
          	  case ST_API:
    	    		strFttxsDeviceMemberURL = String.format(CHT_DEVICE_MEMBER_URL, DEVICE_MEMBER_VERSION, strCURL, SITE_ID, DEVICE_MEMBER_SESSIONID, CHT_DEVICE_MEMBER_CHANNEL_URL, dm_add_others, dm_add_chsm,strFinishChannelURL);  
        	    break;
          	  case ST_API2:
    		    strFttxsDeviceMemberURL = String.format(CHT_DEVICE_MEMBER_URL, DEVICE_MEMBER_VERSION, strCURL, SITE_ID, DEVICE_MEMBER_SESSIONID, CHT_DEVICE_MEMBER_CHANNEL_URL, dm_add_others, dm_add_chsm,strFinishChannelURL);  
        	    break;
          	  case ST_API_TEST:
    		    strFttxsDeviceMemberURL = String.format(CHT_DEVICE_MEMBER_TEST_URL, DEVICE_MEMBER_VERSION, strCURL, SITE_ID, DEVICE_MEMBER_SESSIONID, CHT_DEVICE_MEMBER_CHANNEL_URL, dm_add_others, dm_add_chsm,strFinishChannelURL);
        	    break;
          	    default:
    		    strFttxsDeviceMemberURL = String.format(CHT_DEVICE_MEMBER_URL, DEVICE_MEMBER_VERSION, strCURL, SITE_ID, DEVICE_MEMBER_SESSIONID, CHT_DEVICE_MEMBER_CHANNEL_URL, dm_add_others, dm_add_chsm,strFinishChannelURL);  
        	    break;
          	}			
		
			break;
		case DEVICE_MEMBER_ACTION_DEL:
			strFinishChannelURL = strCURL + "?cmd=" + dm_del_others;
          	switch (server_type) {
          	  case ST_API:
    	    		strFttxsDeviceMemberURL = String.format(CHT_DEVICE_MEMBER_URL, DEVICE_MEMBER_VERSION, strCURL, SITE_ID, DEVICE_MEMBER_SESSIONID, CHT_DEVICE_MEMBER_CHANNEL_URL, dm_del_others, dm_del_chsm,strFinishChannelURL);  
        	    break;
          	  case ST_API2:
    		    strFttxsDeviceMemberURL = String.format(CHT_DEVICE_MEMBER_URL, DEVICE_MEMBER_VERSION, strCURL, SITE_ID, DEVICE_MEMBER_SESSIONID, CHT_DEVICE_MEMBER_CHANNEL_URL, dm_del_others, dm_del_chsm,strFinishChannelURL);  
        	    break;
          	  case ST_API_TEST:
    		    strFttxsDeviceMemberURL = String.format(CHT_DEVICE_MEMBER_TEST_URL, DEVICE_MEMBER_VERSION, strCURL, SITE_ID, DEVICE_MEMBER_SESSIONID, CHT_DEVICE_MEMBER_CHANNEL_URL, dm_del_others, dm_del_chsm,strFinishChannelURL);
        	    break;
          	    default:
    		    strFttxsDeviceMemberURL = String.format(CHT_DEVICE_MEMBER_URL, DEVICE_MEMBER_VERSION, strCURL, SITE_ID, DEVICE_MEMBER_SESSIONID, CHT_DEVICE_MEMBER_CHANNEL_URL, dm_del_others, dm_del_chsm,strFinishChannelURL);  
        	    break;
          	}						
			break;
		case DEVICE_MEMBER_ACTION_LOGIN:
			strFinishChannelURL = strCURL + "?cmd=" + dm_login_others;
          	switch (server_type) {
          	  case ST_API:
    	    		strFttxsDeviceMemberURL = String.format(CHT_DEVICE_MEMBER_URL, DEVICE_MEMBER_VERSION, strCURL, SITE_ID, DEVICE_MEMBER_SESSIONID, CHT_DEVICE_MEMBER_CHANNEL_URL, dm_login_others, dm_login_chsm,strFinishChannelURL);  
        	    break;
          	  case ST_API2:
    		    strFttxsDeviceMemberURL = String.format(CHT_DEVICE_MEMBER_URL, DEVICE_MEMBER_VERSION, strCURL, SITE_ID, DEVICE_MEMBER_SESSIONID, CHT_DEVICE_MEMBER_CHANNEL_URL, dm_login_others, dm_login_chsm,strFinishChannelURL);  
        	    break;
          	  case ST_API_TEST:
    		    strFttxsDeviceMemberURL = String.format(CHT_DEVICE_MEMBER_TEST_URL, DEVICE_MEMBER_VERSION, strCURL, SITE_ID, DEVICE_MEMBER_SESSIONID, CHT_DEVICE_MEMBER_CHANNEL_URL, dm_login_others, dm_login_chsm,strFinishChannelURL);
        	    break;
          	    default:
    		    strFttxsDeviceMemberURL = String.format(CHT_DEVICE_MEMBER_URL, DEVICE_MEMBER_VERSION, strCURL, SITE_ID, DEVICE_MEMBER_SESSIONID, CHT_DEVICE_MEMBER_CHANNEL_URL, dm_login_others, dm_login_chsm,strFinishChannelURL);  
        	    break;
          	}					
			break;
			
		// Unknown action codes leave the result as the empty string set above.
		default:
				break;
		}
    
     	return strFttxsDeviceMemberURL;
	}	
	
	public String getFttxsSelectMemberURL() {
		return String.format(FTTXS_SELECT_MEMBER_URL, getFttxsAPIURL());
	}
	
	public String getFttxsLogoutURL() {
		return String.format(FTTXS_LOGOUT_URL, getFttxsAPIURL());
	}
	
	/**
	 * Uses session_id and session_mixcode from setInfo and client_rand from InitParam, so both
	 * must have run for non-null values.
	 */
	public String getFttxsUserLogURL() {		
		return String.format(FTTXS_USERLOG_URL, getFttxsAPIURL(), session_id, client_rand, session_mixcode, "android");
	}
	
	public String getRingLogURL() {		
		return String.format(FTTXS_RINGLOG_URL, getFttxsAPIURL());
	}
	
	public String getFttxsAPIURL() {
		String strFttxsAPIURL = null;
	    
      	switch (server_type) {
      	  case ST_API:
      	    strFttxsAPIURL = String.format("%1$s%2$s", FTTXS_API_HOST, FTTXS_API_URL); 
      	    break;
      	  case ST_API2:
      	    strFttxsAPIURL = String.format("%1$s%2$s", FTTXS_API2_HOST, FTTXS_API_URL); 
      	      break;
      	  case ST_API_TEST:
        	    strFttxsAPIURL = String.format("%1$s%2$s", FTTXS_API_TEST_HOST, FTTXS_API_URL);
      	    break;
      	    default:
      	    strFttxsAPIURL = String.format("%1$s%2$s", FTTXS_API_HOST, FTTXS_API_URL); 
      	    break;
      	}
      	       
        return strFttxsAPIURL;
	}
	
	public String getMediaContentURL() {		
		return String.format(FTTXS_MEDIA_CONTENT_URL, getFttxsAPIURL());
	}
	
	public String getMediaListURL() {		
		return String.format(FTTXS_MEDIA_LIST_URL, getFttxsAPIURL());
	}
	
	/**
	 * Fills the download-deliver command template with the transaction host and path for the
	 * current server_type.
	 */
	public String getMVURL() {
	    return String.format(FTTXS_MV_URL, getFttxsAPIURL());        
	}
	
}
