/*
 * Acts as the network layer of an Android Service. It logs in to two backends, one held in
 * LoginInfo and one in FttxsLoginInfo, and fetches channel, song and MV lists, MV playback URLs,
 * play tickets, covers and lyrics; it also posts play counts, user logs and ring logs. Long
 * operations run as UserTask subclasses that show a progress dialog, fill shared fields
 * (songInfos, mvInfos, m_strCurrentMVURL) in the background, then broadcast one reused Intent with
 * a completion or failure action. Most Fttxs requests are XML strings that are Base64-encoded and
 * posted with an uppercase MD5 mix code. The owning Service must call onCreate before anything
 * else and onDestroy at the end, and each successful login or relogin schedules the next relogin
 * ten minutes later.
 */
package com.tortenia.hifree.android.service;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.tortenia.hifree.android.AbsGroupList;
import com.tortenia.hifree.android.NowPlaying;
import com.tortenia.hifree.android.R;
import com.tortenia.hifree.android.io.Rc4OutputStream;
import com.tortenia.hifree.android.share.KKDebug;
import com.tortenia.hifree.android.util.ActivityUtils;
import com.tortenia.hifree.android.util.Base64Coder;
import com.tortenia.hifree.android.util.ContentId;
import com.tortenia.hifree.android.util.DialogUtils;
import com.tortenia.hifree.android.util.KKArrayList;
import com.tortenia.hifree.android.util.KKHttpClient;
import com.tortenia.hifree.android.util.StringCrypt;
import com.tortenia.hifree.android.util.UserTask;
import com.tortenia.hifree.android.xml.FttxsLoginInfo;
import com.tortenia.hifree.android.xml.KKXMLEventHandler;
import com.tortenia.hifree.android.xml.KKXMLParser;
import com.tortenia.hifree.android.xml.LoginInfo;
import com.tortenia.hifree.android.xml.LyricInfo;
import com.tortenia.hifree.android.xml.MVInfo;
import com.tortenia.hifree.android.xml.MemberInfo;
import com.tortenia.hifree.android.xml.MeterInfo;
import com.tortenia.hifree.android.xml.SongInfo;
import com.tortenia.hifree.android.xml.SongInfoList;
import com.tortenia.hifree.android.xml.TicketInfo;
import com.tortenia.hifree.android.xml.UserLog;
import com.tortenia.hifree.android.xml.XMLUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Has no lifecycle of its own: the owning Service drives it, and _loginInfo, _fttxsloginInfo and
 * both receivers exist only after onCreate, so calling a login, state or fetch method before that
 * dereferences null fields.
 */
public class KKNetService implements ActivityUtils.Defs {
	public static final String KKBOX_WIDGET_PACKAGE = "com.tortenia.kkbox.android.widget";
	public static final String LOGIN_STATUS_CHANGED = "kkbox.login_status_changed";
	
	public static final String DOWNLOAD_SONGLIST_COMPLETED = "kkbox.songlist_download_completed";
	public static final String DOWNLOAD_SONGLIST_FAIL = "kkbox.songlist_download_fail";
	
	public static final String DOWNLOAD_MVLIST_COMPLETED = "kkbox.mvlist_download_completed";
	public static final String DOWNLOAD_MVLIST_FAIL = "kkbox.mvlist_download_fail";
	
	public static final String DOWNLOAD_MVURL_COMPLETED = "kkbox.mvurl_download_completed";
	public static final String DOWNLOAD_MVURL_FAIL = "kkbox.mvurl_download_fail";
	
	public static final String DOWNLOAD_SELECT_MEMBER_COMPLETED = "kkbox.select_member_completed";
	public static final String DOWNLOAD_SELECT_MEMBER_FAIL = "kkbox.select_member_fail";
	
	public static final String LOGIN_DEVICE_MEMBER_COMPLETED = "kkbox.login_device_member_completed";
	public static final String LOGIN_DEVICE_MEMBER_FAIL = "kkbox.login_device_member_fail";
	
	public static final String ADD_DEVICE_MEMBER_COMPLETED = "kkbox.add_device_member_completed";
	public static final String ADD_DEVICE_MEMBER_FAIL = "kkbox.add_device_member_fail";
	
	public static final String DELETE_DEVICE_MEMBER_COMPLETED = "kkbox.delete_device_member_completed";
	public static final String DELETE_DEVICE_MEMBER_FAIL = "kkbox.delete_device_member_fail";
	
	public static final String FTTXS_LOGIN_STATUS_CHANGED = "fttxs.login_status_changed";
	public static final String CHTID_LOGIN_COMPLETED = "fttxs.chtid_login_completed";
	
	/**
	 * Shared song list: GetSongListTask clears it and the XML handler appends to it, while the
	 * history methods and getCurrentSongInfoList read it; the getter hands out this live list, not
	 * a copy.
	 */
	protected ArrayList<SongInfo> songInfos = new KKArrayList<SongInfo>();
	protected ArrayList<MVInfo> mvInfos = new KKArrayList<MVInfo>();
	/**
	 * Emptied at the start of each MV URL task and set from the DOWNLOADURL element, so a
	 * non-empty value after the task is what counts as success.
	 */
	protected String m_strCurrentMVURL = "";
	
	public static final boolean USE_MAC_V1 = false;
	
	/**
	 * Used only as the RC4 key in getKKID.
	 */
	private static final byte[] KKID_RC4_KEY = "<KKID_RC4_KEY>".getBytes();
	/**
	 * The two SIM operator codes that the operator check compares against the SIM's operator
	 * string.
	 */
	private static final String OPERATOR_CHUNG_HWA = "46692";
	private static final String OPERATOR_CHUNG_HWA_LDM = "46611";
	
	/**
	 * Milliseconds that getHttpEntity sleeps after a failed attempt before recursing with one
	 * fewer retry.
	 */
	public static final long RETRY_WAITING_TIME = 2000;
	/**
	 * Passed as the starting retry count; with 1 there is a single request attempt, followed by
	 * one 2000 ms wait if it fails (see the private getHttpEntity).
	 */
	public static final int CONNECT_RETRY_CNT = 1;
	private static final int TIMEOUT = 20 * 1000;
	
	private LoginInfo _loginInfo;
	private FttxsLoginInfo _fttxsloginInfo;
	/**
	 * Created on the thread that constructs this object, and the relogin runnable is posted to it,
	 * so that thread needs a Looper.
	 */
	private Handler mHandler = new Handler();
	/**
	 * One Intent reused for every broadcast: each sender overwrites only its action, and no extras
	 * are ever put on it, so receivers learn results by calling back into this object.
	 */
	private Intent mIntent = new Intent();
	/**
	 * 10 * 60 * 1000 = 600000 ms, the delay before each relogin and before rechecking while
	 * offline.
	 */
	private static final long RELOGIN_WAITING_TIME = 10 * 60 * 1000;
	
	private SharedPreferences mLoginPrefs;
	private TelephonyManager telephonyManager;
	private Service _service;
	/**
	 * Per-song play counts: AddMeter increments or adds entries, and getMeteringDataString
	 * serializes them for Metering.
	 */
	private ArrayList<MeterInfo> arMeter = new ArrayList<MeterInfo>();
	public static final String TIME_PRINT_FORMAT = "%Y-%m-%dT %H:%M:%S";
	
	/**
	 * Opened after a successful login and closed by SendUserLog; ChannelLog and VideoLog record
	 * plays into it in between.
	 */
	private UserLog userLog = new UserLog();
	
	/**
	 * Written only by the connectivity receiver, so all three stay false until the first
	 * connectivity broadcast arrives.
	 */
	private boolean noConnectivity;
	private boolean useMobileNetwork;
	private boolean useWifiNetwork;
	
	/**
	 * Background POST of play counts to the metering URL; the data string comes from
	 * KKServiceUtils, not from this object's arMeter.
	 */
	private class MeteringTask extends UserTask<String, Void, Void> {
		private KKHttpClient httpClient = KKHttpClient.getFreeClient();
		
		@Override
		protected String getUserTaskID() {
			return "MeteringTask";
		}

		@Override
		public void onCancelled() {
			httpClient.cancel();
		}

		@Override
		public Void doInBackground(String... params) {
			String raw_data = KKServiceUtils.getMeteringDataString();
			// No counts recorded means no request is made.
			if (raw_data.equals("")) return null;

			String md5_data = KKServiceUtils.getMd5Hash(raw_data);
			if (md5_data == null) return null;

			// The 16 characters at positions 10 through 25 of the hash string become the sid2 part
			// of the metering URL, so the hash must be at least 26 characters long.
			String sid2 = md5_data.substring(10, 26);
			// The raw counts are scrambled by StringCrypt and then Base64-encoded so they fit in a
			// form field.
			String enc_data = Base64Coder.encodeString(StringCrypt.crypt(raw_data.getBytes()));

			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
			postParams.add(new BasicNameValuePair("mode", "hfs"));
			postParams.add(new BasicNameValuePair("tdls", enc_data));
			
			HttpPost httpPost = null;
			try {
				httpPost = new HttpPost(_loginInfo.getMeteringURL(sid2));
				httpPost.setEntity(new UrlEncodedFormEntity(postParams));
				// Checked just before sending, so a task cancelled while the request was being
				// built sends nothing.
				if (httpClient.isCancelled())
					return null;
				httpClient.executeRequest(httpPost);
			} 
			catch (Exception e) {
				KKDebug.e("KKBOX: MeteringTask(POST method)", e.toString());
			} 
			finally {
				// Runs on success and on exception alike, releasing the connection held by the
				// POST.
				if (httpPost != null)
					httpPost.abort();	
			}			
			
			return null;
		}

		@Override
		public void onPostExecute(Void v) {
			// The client is returned in onPostExecute, so a cancelled task relies on onCancelled
			// calling cancel() instead.
			httpClient.finish();
		}
	}
	
	/**
	 * Event callbacks for KKXMLParser: a song_info start creates a SongInfo, each child end tag
	 * copies the last text into it by tag name, and the song_info end tag appends it to songInfos.
	 */
	private class SongInfoListXMLHandler implements KKXMLEventHandler {
		private SongInfo curSongInfo;
		private boolean inParsingSongInfo;
			
		private int refreshViewCnt;
		
		private final int REFRESH_VIEW_OFFSET = 10;
		
		/**
		 * Holds the most recent text node; tagEnded uses it as the value of the element that just
		 * closed.
		 */
		private String text = null;
		
		@Override
		public void tagStarted(String name) {
			if (name.equals("song_info_list")) {
				inParsingSongInfo = true;
				// Resets the refresh counter each time a list starts.
				refreshViewCnt = REFRESH_VIEW_OFFSET;
			}
			else if (name.equals("song_info")) {
				curSongInfo = new SongInfo();
			}
		}
		@Override		
		public void plaintextEncountered(String t) {		
			text = t;
		}
		@Override		
		public void tagEnded(String name) {		
			// One wrapper tag name is excluded before any other tag is handled.
			if (!name.equals("KKBOX")) {
				if (name.equals("song_info_list")) {
					inParsingSongInfo = false;
					flushBufferList();
				}
				else if (name.equals("song_info") && curSongInfo != null) {
					// The song's status is looked up locally by ID before the entry is published
					// to the shared list.
					curSongInfo.song_status = KKServiceUtils.getSongStatus(curSongInfo.song_id);
					songInfos.add(curSongInfo);	
	
				}
				else if (inParsingSongInfo && curSongInfo != null){
					curSongInfo.setValue(name, text);
				}
			}
		}
		
		private void flushBufferList() {
		}
	}	
	/**
	 * Locale seen at construction or at the last language change; the configuration receiver
	 * compares against it, so changes that keep the locale are ignored.
	 */
	private Locale curLocale;
	
	/**
	 * Tracks network state from CONNECTIVITY_ACTION broadcasts; the flags feed the relogin
	 * runnable, getTicketInfo and the operator check.
	 */
	private BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            	// The extra defaults to false, so a broadcast without it counts as connected.
            	noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            	NetworkInfo networkInfo = (NetworkInfo)intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            	// Exactly one of the two flags can be true for a given network type; any other
            	// type leaves both false.
            	useMobileNetwork = networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
            	useWifiNetwork = networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
            	String msg = "noConnectivity:" + noConnectivity
            				 + "\n TypeName:" + networkInfo.getTypeName() 
            				 + "\n State: " + networkInfo.getState(); 
            	KKDebug.i(msg);
            	KKDebug.showToast(_service, msg);
            }
        }
    };   
	
	/**
	 * On a system language change during a login session, returns to the home activity and asks
	 * the user to log in again.
	 */
	private BroadcastReceiver mConfigurationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
    		
            String action = intent.getAction();
            // The locale is read before the action check, so every broadcast pays for a resources
            // lookup.
            Locale systemLocale = _service.getResources().getConfiguration().locale;
            if(Intent.ACTION_CONFIGURATION_CHANGED.equals(action))
            {
            	if(!systemLocale.equals(curLocale))
            	{
            		curLocale = systemLocale;
            		if(inLoginState())
            		{
            			// Goes back home first so the dialog is shown over the home activity
            			// rather than over a screen holding data from the old session.
            			ActivityUtils.backToHomeActivity(context);
            			
                		DialogUtils.KKAlertDialog dlg = new DialogUtils.KKAlertDialog() {

							@Override
							public void onPBClick() {
								// Both outcomes log out; only the confirm button then offers the
								// login dialog.
								KKServiceUtils.logout();
								KKServiceUtils.showLoginDialog(null);
							}

							@Override
							public void onCancel() {
								KKServiceUtils.logout();
							}
                    		
                    	};           
                 	    dlg.setTitle(context.getString(R.string.kkbox_notification))
                 	       .setMsg(context.getString(R.string.system_lang_changed))
                 	       .setPBName(context.getString(R.string.confirm));
                 	    
                 	    DialogUtils.showDialog(context, dlg);              
            		}
            	}
            }
        }
    };      
	
	/**
	 * Runs a relogin when online; when offline it reposts itself, so the check repeats every
	 * 600000 ms until connectivity returns.
	 */
	private final Runnable reloginTask = new Runnable() {
		public void run() {
			if (!noConnectivity) {
				new ReloginTask().execute();
			}
			else {
				mHandler.postDelayed(reloginTask, RELOGIN_WAITING_TIME);
			}
		}
	};
	
	/**
	 * Refreshes the LoginInfo session in the background; its result goes through checkLoginResult,
	 * which schedules the next run on success.
	 */
	private class ReloginTask extends UserTask<String, Void, Boolean> {
		private KKHttpClient httpClient = KKHttpClient.getFreeClient();
			
		@Override
		protected String getUserTaskID() {
			return "ReloginTask";
		}

		@Override
		public void onCancelled() {
			httpClient.cancel();			
			// A cancelled relogin ends the whole session, unlike the other tasks, which only
			// cancel their request.
			logout();
		}
		
		@Override
		public Boolean doInBackground(String... params) {
			
			KKDebug.i("ReloginTask.doInBackground");			
			
			// A null document means network or parse failure; any returned document is loaded into
			// _loginInfo, which may itself hold an error state.
			Document doc = XMLUtils.getDocument(httpClient, _loginInfo.getReloginURL());
			if (doc != null) {
				_loginInfo.setInfo(doc);
				KKDebug.i("ReloginTask success!");
				return true;
			}
			KKDebug.i("ReloginTask failed!");
			return false;
		}

		@Override
		public void onPostExecute(Boolean loginFinished) {			
			httpClient.finish();
			// Passing through checkLoginResult closes the loop: success posts reloginTask again,
			// failure shows an error and stops the cycle.
			checkLoginResult(loginFinished, false);
		}
		
	}	
	
	/**
	 * Logs in to the LoginInfo backend with credentials taken from _fttxsloginInfo, so the Fttxs
	 * login must have filled those fields first.
	 */
	public class LoginTask extends UserTask<Void, Void, Boolean> {
		private int dialogID;		
		private KKHttpClient httpClient = KKHttpClient.getFreeClient();
		private String _uid;
		private String _pwd;
		
		@Override
		protected String getUserTaskID() {
			return "LoginTask";
		}

		@Override
		public void onPreExecute() {
			// Cancelling the progress dialog cancels the task only if it is still running.
			DialogUtils.KKProgressDialog dlg = new DialogUtils.KKProgressDialog() {

				@Override
				public void onCancel() {
					if(LoginTask.this.isNotFinished())
						LoginTask.this.cancel(true);
				}
			};
	    	
	 	    dlg.setMsg(_service.getString(R.string.logining_msg));
			// The returned ID is the only handle for dismissing this dialog in onPostExecute.
			dialogID = DialogUtils.showDialog(_service, dlg);
		}

		@Override
		public void onCancelled() {
			httpClient.cancel();
		}
		
		@Override
		public Boolean doInBackground(Void... v) {			
			String strUID = _fttxsloginInfo.getUserID();
			// For the MLT_CHTID login type the hn field is built from an empty byte array and the
			// user ID is sent separately as chtid; for other types the user ID goes into hn.
			if(_fttxsloginInfo.login_type == FttxsLoginInfo.MemberLoginType.MLT_CHTID)
			{
				// Bytes are scrambled with StringCrypt.unsignedcrypt, turned to hex and
				// uppercased; the password is only lowercased.
				_uid = StringCrypt.toHexString(StringCrypt.unsignedcrypt("".getBytes())).toUpperCase();
				_pwd = _fttxsloginInfo.getUserPwd().toLowerCase();
			}
			else
			{
				_uid = StringCrypt.toHexString(StringCrypt.unsignedcrypt(strUID.getBytes())).toUpperCase();
				_pwd = _fttxsloginInfo.getUserPwd().toLowerCase();
			}
			
			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
			postParams.add(new BasicNameValuePair("hn", _uid));
			postParams.add(new BasicNameValuePair("mixcode", _pwd));
			if(_fttxsloginInfo.login_type == FttxsLoginInfo.MemberLoginType.MLT_CHTID)
			{
				postParams.add(new BasicNameValuePair("chtid", StringCrypt.toHexString(StringCrypt.unsignedcrypt(strUID.getBytes())).toUpperCase()));
			}
			boolean loginFinished = false;
			if(_uid != null && _pwd != null)
			{
				// The second login URL is tried only when the first returns no document, and each
				// result is loaded into _loginInfo as soon as it arrives.
				Document doc = XMLUtils.getDocument(httpClient, _loginInfo.getLogin1URL(), postParams);					
				_loginInfo.setInfo(doc);
	
				if (doc == null) {		
					doc =  XMLUtils.getDocument(httpClient, _loginInfo.getLogin2URL(), postParams);
					_loginInfo.setInfo(doc);
					
					if (doc == null) {		
						// Both URLs failing returns false, which makes checkLoginResult show the
						// internet-failure message.
						return false;	
					}			
				}
				loginFinished = true;
			}
			
			return loginFinished;
		}

		@Override
		public void onPostExecute(Boolean loginFinished) {
			httpClient.finish();
			DialogUtils.dismissDialog(dialogID);			
			// On success the login uid is taken from the Fttxs user ID and the user log is opened.
			if (checkLoginResult(loginFinished, true)) {
				_loginInfo.uid = _fttxsloginInfo.getUserID();
				if (inLoginState()) {
					userLog.Open();
				}				
			}
			// Broadcast whether or not login succeeded; listeners call inLoginState to find out.
			mIntent.setAction(LOGIN_STATUS_CHANGED);
			_service.sendBroadcast(mIntent);			
		}
	}
	
	/**
	 * Fttxs login: with no argument it queries the server, trying the second API server type
	 * before the first; with a Base64 response string it parses that string instead of making a
	 * request.
	 */
	public class FttxsLoginTask extends UserTask<Void, Void, Boolean> {
		private int dialogID;
		private DefaultHttpClient httpClient;
		/**
		 * Empty means query the server; otherwise it holds a Base64-encoded XML login response.
		 */
		private String chtidResult = "";
		
		public FttxsLoginTask(){}
		public FttxsLoginTask(String result){
			chtidResult = result;
		}
		
		@Override
		protected String getUserTaskID() {
			return "FttxsLoginTask";
		}

		@Override
		public void onPreExecute() {
			DialogUtils.KKProgressDialog dlg = new DialogUtils.KKProgressDialog() {

				@Override
				public void onCancel() {
					if(FttxsLoginTask.this.isNotFinished())
						FttxsLoginTask.this.cancel(true);
				}
			};
	    	
	 	    dlg.setMsg(_service.getString(R.string.fttxslogining_msg));
			dialogID = DialogUtils.showDialog(_service, dlg);
		}

		@Override
		public void onCancelled() {
			// httpClient is assigned only in doInBackground, so it can still be null if the task
			// is cancelled before that runs.
			if (httpClient != null)
				httpClient.getConnectionManager().shutdown();
		}
		
		/**
		 * Builds a fresh client per task: HTTP/1.1, UTF-8 content, plain sockets on port 80 and
		 * SSL on 443, with a thread-safe connection manager.
		 */
		public DefaultHttpClient getDefaultHttpClient() {
            final HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "utf-8");
            // Turning off Expect: 100-continue sends POST bodies at once instead of waiting for a
            // 100 response.
            params.setBooleanParameter("http.protocol.expect-continue", false);

            final SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
            sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            registry.register(new Scheme("https", sslSocketFactory, 443));
            
            final ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, registry);
            
            return new DefaultHttpClient(manager, params);
		} 
		
		@Override
		public Boolean doInBackground(Void...v) {
			httpClient = getDefaultHttpClient();

			// Cleared before every attempt so fields from an earlier session cannot survive a
			// failed login.
			_fttxsloginInfo.clear();
			Document doc;
			
			if("".equals(chtidResult))
			{
				_fttxsloginInfo.server_type = FttxsLoginInfo.APIServerType.ST_API2;
				doc = XMLUtils.getDocument(httpClient, _fttxsloginInfo.getFttxsLoginURL(), "");
				_fttxsloginInfo.setInfo(doc);
				// ST_API2 is kept when a document came back and either rtncode is "-95" or there
				// is no error; for example a null document or any other error code falls through
				// to ST_API.
				if(!((doc != null && "-95".equals(_fttxsloginInfo.rtncode))
					|| (doc != null && !_fttxsloginInfo.isError() )))
				{
					// fall back to the first API server
					_fttxsloginInfo.clear();
					_fttxsloginInfo.server_type = FttxsLoginInfo.APIServerType.ST_API;
					doc = XMLUtils.getDocument(httpClient, _fttxsloginInfo.getFttxsLoginURL(), "");
					_fttxsloginInfo.setInfo(doc);
					if (doc == null || _fttxsloginInfo.isError()) {	
						// A second failure clears everything, so inFttxsLoginState reports false
						// and noCHTUser reports false.
						_fttxsloginInfo.clear(); 
					}			
				}
			}
			else
			{
				// Decodes and parses the supplied response locally; no HTTP request is made on
				// this path.
				doc = XMLUtils.getDocumentFromBase64(chtidResult);
				if(doc != null)
				{
					_fttxsloginInfo.server_type = FttxsLoginInfo.APIServerType.ST_API2;
					_fttxsloginInfo.setInfo(doc,Boolean.valueOf(true));
					if (_fttxsloginInfo.isError()) {	
						_fttxsloginInfo.clear();						
					}
				}
				// Emptied once consumed.
				chtidResult = "";
			}
			
			// Always true: the outcome lives in _fttxsloginInfo, and listeners query it after the
			// broadcast.
			return true;
		}

		@Override
		public void onPostExecute(Boolean loginFinished) {
			// Releases the connections of the per-task client once the login finishes.
			httpClient.getConnectionManager().shutdown();
			DialogUtils.dismissDialog(dialogID);			
			mIntent.setAction(FTTXS_LOGIN_STATUS_CHANGED);
			_service.sendBroadcast(mIntent);					
		}
	}
	
	/**
	 * Chooses one member of the Fttxs session on the server; the result is broadcast as completed
	 * or failed.
	 */
	public class SelectMemberTask extends UserTask<Void, Void, Boolean> {
		private int dialogID;		
		private KKHttpClient httpClient = KKHttpClient.getFreeClient();
		private MemberInfo _mi;

		/**
		 * Filled from the last Response element; strRtnDesc also becomes part of the error text on
		 * failure.
		 */
		String strRtnCode = "";
		String strRtnDesc = "";
		
		public SelectMemberTask(){}
		public SelectMemberTask(MemberInfo mi){
			_mi = mi;
		}				
						
		@Override
		protected String getUserTaskID() {
			return "SelectMemberTask";
		}

		@Override
		public void onPreExecute() {
			String strMsg;
			// A non-empty member UID shows the selecting message, otherwise the reselect message.
			if(_mi.m_strMemberUID != null && !"".equalsIgnoreCase(_mi.m_strMemberUID))
			{
				strMsg = _service.getString(R.string.member_selecting);
			}
			else
			{
				strMsg = _service.getString(R.string.member_reselect);
			}
			
			DialogUtils.KKProgressDialog dlg = new DialogUtils.KKProgressDialog() {

				@Override
				public void onCancel() {
					if(SelectMemberTask.this.isNotFinished())
						SelectMemberTask.this.cancel(true);
				}
			};
	    	
	 	    dlg.setMsg(strMsg);
			dialogID = DialogUtils.showDialog(_service, dlg);
		}

		@Override
		public void onCancelled() {
			httpClient.cancel();
		}
		
		@Override
		public Boolean doInBackground(Void...params) {
			// The hash input here is client_rand, then session_id, then the salt; other requests
			// use other orders, so each order must stay as it is.
			String strMixCode     = _fttxsloginInfo.client_rand + _fttxsloginInfo.session_id+"<MIXCODE_SALT>";
			String strMD5MixCode  = KKServiceUtils.getMd5Hash(strMixCode).toUpperCase();
			
			String strPostParam = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
			strPostParam+= "<FTTXS_SELECT_MEMBER_LOGIN><Request><CLIENTRAND>";
			strPostParam+= _fttxsloginInfo.client_rand;
			strPostParam+= "</CLIENTRAND><SESSIONID>";
			strPostParam+= _fttxsloginInfo.session_id;
			strPostParam+= "</SESSIONID><MEMBERSN>";
			strPostParam+= _mi.m_strMemberSN;
			strPostParam+= "</MEMBERSN><MIXCODE>";
			strPostParam+= strMD5MixCode;
			strPostParam+= "</MIXCODE></Request></FTTXS_SELECT_MEMBER_LOGIN>";
			
			// The whole XML request, not single fields, is Base64-encoded before posting.
			strPostParam=Base64Coder.encodeString(strPostParam.getBytes());

			Document doc = XMLUtils.getDocument(httpClient, _fttxsloginInfo.getFttxsSelectMemberURL(), strPostParam);
			
			boolean selectFinished = false;			
			if (doc == null)
				return selectFinished;
			
			// Scans each Response element's children for RTNCODE and RTNDESC; with several
			// Response elements the later values overwrite earlier ones.
			NodeList resList = doc.getElementsByTagName("Response");
			for (int i = 0; i < resList.getLength(); i++) {
				NodeList rtnList = resList.item(i).getChildNodes();
				
				for(int j = 0; j < rtnList.getLength(); j++){
					Node child = rtnList.item(j);
					String strNodeName = child.getNodeName();
					if ("RTNCODE".equals(strNodeName))
						strRtnCode = XMLUtils.getNodeText(child);	
					else if ("RTNDESC".equals(strNodeName))
						strRtnDesc = XMLUtils.getNodeText(child);
				}
			}
				
			// Only the code "E000", compared without case, counts as success; a missing code stays
			// "" and fails.
			if ("E000".equalsIgnoreCase(strRtnCode)) {
				selectFinished = true;
			}
			else {
				selectFinished = false;
			}			
			
			return selectFinished;
		}

		@Override
		public void onPostExecute(Boolean selectOK) {
			httpClient.finish();
			DialogUtils.dismissDialog(dialogID);
			
			if(selectOK)
				mIntent.setAction(DOWNLOAD_SELECT_MEMBER_COMPLETED);
			else
			{
				// Stored so UI code can fetch it through getFttxsLastError after the failure
				// broadcast.
				_fttxsloginInfo.strErrorMsg = _service.getString(R.string.fttxs_select_member_failure) + "\n" + strRtnDesc;
				mIntent.setAction(DOWNLOAD_SELECT_MEMBER_FAIL);
			}
			_service.sendBroadcast(mIntent);
		}
	}
	
	/**
	 * Downloads one channel's song list into songInfos and broadcasts completion when at least one
	 * song was parsed.
	 */
	private class GetSongListTask extends UserTask<Void, Void, Void> {
		private int dialogID;		
		private KKHttpClient httpClient = KKHttpClient.getFreeClient();
		private String _strChannelID;
		
		public GetSongListTask(String strChannelID){
			_strChannelID = strChannelID;
		}		
		
		@Override
		protected String getUserTaskID() {
			return "GetSongListTask";
		}

		@Override
		public void onPreExecute() {
			// Clearing on the UI thread before the download means readers see an empty list while
			// loading.
			songInfos.clear();
			DialogUtils.KKProgressDialog dlg = new DialogUtils.KKProgressDialog() {

				@Override
				public void onCancel() {
					if(GetSongListTask.this.isNotFinished())
						GetSongListTask.this.cancel(true);
				}
			};
	    	
	 	    dlg.setMsg(_service.getString(R.string.song_loading));
			dialogID = DialogUtils.showDialog(_service, dlg);
		}

		@Override
		public void onCancelled() {
			httpClient.cancel();
		}
		
		@Override
		public Void doInBackground(Void...params) {
			// getList fills songInfos through the XML handler; it does nothing when not logged in,
			// which ends in the fail broadcast.
			getList(httpClient, _loginInfo.getChannelSongListURL(_strChannelID));
			if(songInfos != null)
			{
				SongInfo songInfo;
				for(int i = 0; i < songInfos.size(); i++)
				{
					songInfo = songInfos.get(i);
					boolean hasLength = (songInfo.song_length != null);	
					// A length that parses to zero or less is replaced by a locally known length;
					// for example "0" triggers a lookup by song_id, while a null length is left as
					// it is.
					if(hasLength && Integer.parseInt(songInfo.song_length) <= 0)
						songInfo.song_length = KKServiceUtils.getSongLength(songInfo.song_id);
				}
			}
			return null;
		}

		@Override
		public void onPostExecute(Void v) {
			httpClient.finish();
			DialogUtils.dismissDialog(dialogID);
			
			// An empty list, whatever its cause, is reported as a download failure.
			if (songInfos != null && songInfos.size() > 0) {										
				mIntent.setAction(DOWNLOAD_SONGLIST_COMPLETED);	
			}
			else
			{
				mIntent.setAction(DOWNLOAD_SONGLIST_FAIL);
			}
			_service.sendBroadcast(mIntent);
		}
	}	
	
	/**
	 * Downloads one channel's MV list into mvInfos; the list is cleared in onPreExecute and
	 * getFttxsMVList appends to it.
	 */
	private class GetMVListTask extends UserTask<Void, Void, Void> {
		private int dialogID;		
		private KKHttpClient httpClient = KKHttpClient.getFreeClient();
		private String _strChannelID;
		
		public GetMVListTask(String strChannelID){
			_strChannelID = strChannelID;
		}		
		
		@Override
		protected String getUserTaskID() {
			return "GetMVListTask";
		}

		@Override
		public void onPreExecute() {
			mvInfos.clear();
			DialogUtils.KKProgressDialog dlg = new DialogUtils.KKProgressDialog() {

				@Override
				public void onCancel() {
					if(GetMVListTask.this.isNotFinished())
						GetMVListTask.this.cancel(true);
				}
			};
	    	
	 	    dlg.setMsg(_service.getString(R.string.mv_loading));
			dialogID = DialogUtils.showDialog(_service, dlg);
		}

		@Override
		public void onCancelled() {
			httpClient.cancel();
		}
		
		@Override
		public Void doInBackground(Void...params) {
			
			getFttxsMVList(httpClient, _strChannelID);

			return null;
		}

		@Override
		public void onPostExecute(Void v) {
			httpClient.finish();
			DialogUtils.dismissDialog(dialogID);
			
			// Success is judged only by the list being non-empty, as for songs.
			if (mvInfos != null && mvInfos.size() > 0) {										
				mIntent.setAction(DOWNLOAD_MVLIST_COMPLETED);	
			}
			else
			{
				mIntent.setAction(DOWNLOAD_MVLIST_FAIL);
			}
			_service.sendBroadcast(mIntent);
		}
	}	
	
	/**
	 * Resolves the playback URL of the MV at a given list position; the index wraps around the
	 * list.
	 */
	private class GetMVUrlTask extends UserTask<Void, Void, Void> {
		private int dialogID;		
		private KKHttpClient httpClient = KKHttpClient.getFreeClient();
		private int _nIndex;
		private int currentIndex;
		
		public GetMVUrlTask(int nIndex){
			_nIndex = nIndex;
			currentIndex = 0;
		}		
		
		@Override
		protected String getUserTaskID() {
			return "GetMVUrlTask";
		}

		@Override
		public void onPreExecute() {
			DialogUtils.KKProgressDialog dlg = new DialogUtils.KKProgressDialog() {

				@Override
				public void onCancel() {
					if(GetMVUrlTask.this.isNotFinished())
						GetMVUrlTask.this.cancel(true);
				}
			};
	    	
	 	    dlg.setMsg(_service.getString(R.string.mv_loading));
			dialogID = DialogUtils.showDialog(_service, dlg);
		}

		@Override
		public void onCancelled() {
			httpClient.cancel();
		}
		
		@Override
		public Void doInBackground(Void...params) {	
			m_strCurrentMVURL = "";
			// The modulo wraps out-of-range positions, for example index 7 with 5 MVs gives
			// position 2.
			currentIndex = _nIndex % mvInfos.size();
			
			getFttxsMVUrl(httpClient, currentIndex);	

			return null;
		}

		@Override
		public void onPostExecute(Void v) {
			httpClient.finish();
			DialogUtils.dismissDialog(dialogID);
			
			if (m_strCurrentMVURL != null && m_strCurrentMVURL.length() > 0) {
				// The history records the wrapped position, and only when a URL was obtained.
				setMVHistory(currentIndex);									
				mIntent.setAction(DOWNLOAD_MVURL_COMPLETED);	
			}
			else
			{
				mIntent.setAction(DOWNLOAD_MVURL_FAIL);
			}
			_service.sendBroadcast(mIntent);
		}
	}	
	
	/**
	 * Resolves a playback URL by MV ID; unlike GetMVUrlTask it leaves the MV history unchanged.
	 */
	private class GetMVUrlTaskByMVID extends UserTask<Void, Void, Void> {
		private int dialogID;		
		private KKHttpClient httpClient = KKHttpClient.getFreeClient();
		private String strMediaID;
		
		public GetMVUrlTaskByMVID(String strMVID){
			strMediaID = strMVID;
		}		
		
		@Override
		protected String getUserTaskID() {
			return "GetMVUrlTaskByMVID";
		}

		@Override
		public void onPreExecute() {
			DialogUtils.KKProgressDialog dlg = new DialogUtils.KKProgressDialog() {

				@Override
				public void onCancel() {
					if(GetMVUrlTaskByMVID.this.isNotFinished())
						GetMVUrlTaskByMVID.this.cancel(true);
				}
			};
	    	
	 	    dlg.setMsg(_service.getString(R.string.mv_loading));
			dialogID = DialogUtils.showDialog(_service, dlg);
		}

		@Override
		public void onCancelled() {
			httpClient.cancel();
		}
		
		@Override
		public Void doInBackground(Void...params) {	
			m_strCurrentMVURL = "";
				
			getFttxsMVUrl(httpClient, strMediaID);	

			return null;
		}

		@Override
		public void onPostExecute(Void v) {
			httpClient.finish();
			DialogUtils.dismissDialog(dialogID);
			
			if (m_strCurrentMVURL != null && m_strCurrentMVURL.length() > 0) {							
				mIntent.setAction(DOWNLOAD_MVURL_COMPLETED);	
			}
			else
			{
				mIntent.setAction(DOWNLOAD_MVURL_FAIL);
			}
			_service.sendBroadcast(mIntent);
		}
	}
	
	/**
	 * Sends the ring log for the current song in the background, with no dialog and no broadcast.
	 */
	private class DarlingLogTask extends UserTask<Void, Void, Void> {
		private KKHttpClient httpClient = KKHttpClient.getFreeClient();
		
		@Override
		protected String getUserTaskID() {
			return "DarlingLogTask";
		}

		@Override
		public void onPreExecute() {			
		}

		@Override
		public void onCancelled() {
			httpClient.cancel();
		}

		@Override
		public Void doInBackground(Void... params) {
			sendRingLog(httpClient);
			
			return null;
		}

		@Override
		public void onPostExecute(Void v) {
			httpClient.finish();
		}
	}	
	
	/**
	 * Records only the service and its locale; login objects and receivers are set up later in
	 * onCreate.
	 */
	public KKNetService(Service service) {
		_service = service;
		curLocale = _service.getResources().getConfiguration().locale;
	}
	
	/**
	 * Must run before any other method, since it creates the objects that the login and fetch
	 * methods read.
	 */
	public void onCreate() {
		_loginInfo = new LoginInfo(_service);
		_fttxsloginInfo = new FttxsLoginInfo();
		mLoginPrefs = _service.getSharedPreferences("pref_login", Activity.MODE_PRIVATE);
		
		IntentFilter connectivityFilter;
		connectivityFilter = new IntentFilter();
		connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Both receivers registered here are unregistered in onDestroy, so the two calls must stay
		// paired.
		_service.registerReceiver(mConnectivityReceiver, connectivityFilter);			
		
		IntentFilter configurationFilter;
		configurationFilter = new IntentFilter();
		configurationFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
		_service.registerReceiver(mConfigurationReceiver, configurationFilter);
				
	}	
	
	/**
	 * Clears both login states and the channel cache, stops the relogin cycle, tells listeners,
	 * then empties the player's state.
	 */
	public void logout() {
		_loginInfo.clear();			
		_fttxsloginInfo.clear();
		// Clearing the cache forces the next getChannelList call to download the channels again.
		channelList.clear();
		
		// Removes a pending relogin so it cannot bring back the session just cleared.
		mHandler.removeCallbacks(reloginTask);		
		mIntent.setAction(LOGIN_STATUS_CHANGED);
		_service.sendBroadcast(mIntent);	
		
		KKServiceUtils.clearUnauthorizedList();			
		KKServiceUtils.stopPlayer();
		KKServiceUtils.clearCurSongList();		
	}	
	
	/**
	 * Stops the relogin cycle and undoes the registrations made in onCreate.
	 */
	public void onDestroy() {
		mHandler.removeCallbacks(reloginTask);
		
		_service.unregisterReceiver(mConnectivityReceiver);		
		_service.unregisterReceiver(mConfigurationReceiver);
	}	
	
	public String getMemberDesc() {
		return _loginInfo.member_descr;
	}
	
	/**
	 * Saves the position and ID of the current song only when the index is in range and the song
	 * has an ID; the two values are committed separately.
	 */
	public void setSongHistory(int currentIndex)
	{
		SharedPreferences mPrefs = _service.getSharedPreferences("pref_system", Activity.MODE_PRIVATE);
		SongInfo songInfo = (currentIndex >= 0 && currentIndex < songInfos.size()) ? songInfos.get(currentIndex) : null;
		
		if(songInfo != null && currentIndex >= 0 && currentIndex < songInfos.size() && songInfo.song_id != null)
		{
			mPrefs.edit().putInt("key_song_index", currentIndex).commit();
			mPrefs.edit().putString("key_song_id", songInfo.song_id).commit();			
		}
	}
	
	/**
	 * Returns the saved position only if the song now at that position has the saved ID, ignoring
	 * case; for example saved 3 with ID "a1" and list[3].song_id "A1" gives 3, and any mismatch or
	 * out-of-range index gives 0.
	 */
	public int getSongHistoryIndex()
	{
		SharedPreferences mPrefs = _service.getSharedPreferences("pref_system", Activity.MODE_PRIVATE);
		String strSongHistoryID  = mPrefs.getString("key_song_id", "");
		int nIndex = mPrefs.getInt("key_song_index", 0);		
		
		if(nIndex >= 0 && nIndex < songInfos.size() && songInfos.size() > 0) 
		{
			String strSongID = (songInfos.get(nIndex)).song_id;
			int nIDCompare = strSongID.compareToIgnoreCase(strSongHistoryID);
			if(nIDCompare == 0)
				return nIndex;
		}
		else
			return 0;
		
		return 0;
	}
	
	/**
	 * Same rule as setSongHistory, applied to mvInfos under the MV keys.
	 */
	public void setMVHistory(int currentIndex)
	{
		SharedPreferences mPrefs = _service.getSharedPreferences("pref_system", Activity.MODE_PRIVATE);
		MVInfo mvInfo = (currentIndex >= 0 && currentIndex < mvInfos.size()) ? mvInfos.get(currentIndex) : null;
		
		if(mvInfo != null && currentIndex >= 0 && currentIndex < mvInfos.size() && mvInfo.mv_id != null)
		{
			mPrefs.edit().putInt("key_mv_index", currentIndex).commit();
			mPrefs.edit().putString("key_mv_id", mvInfo.mv_id).commit();			
		}
	}
	
	/**
	 * Same check as getSongHistoryIndex for MVs: the saved index is returned only when the MV
	 * there still has the saved ID.
	 */
	public int getMVHistoryIndex()
	{
		SharedPreferences mPrefs = _service.getSharedPreferences("pref_system", Activity.MODE_PRIVATE);
		String strHistoryMVID  = mPrefs.getString("key_mv_id", "");
		int nIndex = mPrefs.getInt("key_mv_index", 0);		
		
		if(nIndex >= 0 && nIndex < mvInfos.size() && mvInfos.size() > 0) 
		{
			String strMVID = (mvInfos.get(nIndex)).mv_id;
			int nIDCompare = strMVID.compareToIgnoreCase(strHistoryMVID);
			if(nIDCompare == 0)
				return nIndex;
		}
		else
			return 0;
		
		return 0;
	}
	
	public boolean isNoConnectivity() {
		return noConnectivity;
	}
	
	/**
	 * Null when the telephony service is unavailable.
	 */
	public String getIMSI() {
		TelephonyManager telephonyManager = getTelephonyManager();
		return telephonyManager == null ? null : telephonyManager.getSubscriberId();
	}
	
	/**
	 * Null without a telephony service; a null device ID is replaced by a fixed placeholder
	 * string.
	 */
	public String getIMEI() {
		TelephonyManager telephonyManager = getTelephonyManager();
		String imeiCode;
		if(telephonyManager == null)
			imeiCode = null;
		else{
			telephonyManager.getLine1Number();
			imeiCode = telephonyManager.getDeviceId();
			if (imeiCode == null) {
				imeiCode = "Android_Emulator";
			}
		}
		return imeiCode;
	}
	
	/**
	 * Looked up once and cached in the field; the IMSI, IMEI and SIM operator methods share it.
	 */
	private TelephonyManager getTelephonyManager(){
		if (telephonyManager == null){
			telephonyManager = (TelephonyManager)_service.getSystemService(Context.TELEPHONY_SERVICE);
		}
		return telephonyManager;
	}
	
	/**
	 * Turns each byte into two uppercase hex digits, high nibble first; for example bytes {0x0F,
	 * 0xA3} give "0FA3".
	 */
	private static String binToHex(byte[] b) {
		char[] digital = "0123456789ABCDEF".toCharArray();
		StringBuffer sb = new StringBuffer("");
		int bit;

		for (int i = 0; i < b.length; i++) {
			// Masking with 0xF0 removes the sign bits that promotion adds to negative bytes, so
			// the shift always yields 0 to 15.
			bit = (b[i] & 0x0f0) >> 4;
			sb.append(digital[bit]);
			bit = b[i] & 0x0f;
			sb.append(digital[bit]);
		}
		return sb.toString();
	}
	
	public int getLoginState() {
		return _loginInfo.getState();
	}
	
	public boolean isPrivateNetwork() {
		return _fttxsloginInfo.b_PrivateNetwork;
	}	
	
	/**
	 * Has three outcomes: no response shows the internet error, a clean LoginInfo schedules the
	 * next relogin and returns true, and an error state shows the server message or a state-based
	 * message.
	 */
	private boolean checkLoginResult(boolean loginFinished, boolean needCheckOverdue) {
		boolean loginOK = false;

		if (!loginFinished) {
			showNetworkError(_service.getString(R.string.login_failure_internet));
			KKServiceUtils.stopMediaLoadingFromNet();
		}
		else if (!_loginInfo.isError()) {
			// This is the only place that schedules relogins, so the cycle continues only while
			// logins and relogins succeed.
			mHandler.postDelayed(reloginTask, RELOGIN_WAITING_TIME);
			loginOK = true;
		}
		else {
			// A message sent by the server takes precedence over the generic text chosen from the
			// state code.
			if (_loginInfo.login_msg != null)
				showNetworkError(_loginInfo.login_msg);
			else
				showLoginError(_loginInfo.getState());
			
			KKServiceUtils.stopMediaLoadingFromNet();
		}
		
		return loginOK;
	}
	
	/**
	 * Maps the three known state codes to their messages, and any other code to the generic login
	 * failure text.
	 */
	public void showLoginError(int state) {
		
		String errMsg;
		switch (state) {
		case LoginInfo.LOGIN_USER_NOT_EXIST:
			errMsg = _service.getString(R.string.user_not_exist);
			break;
		case LoginInfo.LOGIN_PASSWORD_ERROR:
			errMsg = _service.getString(R.string.password_error);
			break;			
		case LoginInfo.LOGIN_SERVER_MANTAIN:
			errMsg = _service.getString(R.string.server_maintaining);
			break;
		default:
			errMsg = _service.getString(R.string.login_failure);
			break;
		}		
		
		if (errMsg != null) {
			DialogUtils.KKAlertDialog dlg = new DialogUtils.KKAlertDialog() {
	    		
	    		@Override
				public void onPBClick() {
	    			showLoginDialog();
				}
	    		
	    	};
	    	
	 	    dlg.setTitle(_service.getString(R.string.login_error_title))
	 	       .setMsg(errMsg)
	 	       .setPBName(_service.getString(R.string.relogin))
	 	       .setNBName(_service.getString(R.string.cancel));
	 	    DialogUtils.showDialog(_service, dlg);
		}
	}
	
	public void showLoginDialog(){}
	
	private boolean isHTCDevice() {
		return (Build.MODEL != null && Build.MODEL.contains("HTC"));
	}
	
	public String getLoginUid() {
		return _loginInfo.uid;
	}
	
	public String getMemberUid(){
		return _fttxsloginInfo.smemberuid;
	}
	
	/**
	 * RC4-encrypts the given ID bytes with KKID_RC4_KEY and hex-encodes the output; any exception
	 * is logged and the method returns null.
	 */
	private String getKKID(String android_id){
		byte[] idBytes = android_id.getBytes();
		Rc4OutputStream ros = null;
		ByteArrayOutputStream bos = null;
		try {
			bos = new ByteArrayOutputStream();
			ros = new Rc4OutputStream(bos, KKID_RC4_KEY);			
			ros.write(idBytes);
			
			// The hex string is read before the finally block closes the RC4 stream.
			return binToHex(bos.toByteArray());
		}
		catch (Exception e) {
			KKDebug.e("KKBOX: getKKID()", e.toString());
		}
		finally {
			if (ros != null) {
				try {
					ros.close();
				}
				catch (Exception e) {
					KKDebug.e("KKBOX:getKKID.close", e.toString());
				}
			}
		}
		
		return null;
	}	
	
	public void login() {
		new LoginTask().execute();
	}
	
	public void Fttxslogin(String result) {
		new FttxsLoginTask(result).execute();
	}
	
	public void Fttxslogin() {
		new FttxsLoginTask().execute();
	}
	
	public void selectMember(MemberInfo mi){
		new SelectMemberTask(mi).execute();
	}
	
	/**
	 * Adds one play for the song ID: every existing entry with that ID is incremented, otherwise a
	 * new entry starts at 1; null or empty IDs are ignored.
	 */
	public void AddMeter(String strSongID) {
		
		if(strSongID != null && strSongID.length() > 0)
		{
			boolean bNewSongID = true;
			for(int i=0; i<arMeter.size(); i++)
			{
				if(strSongID.compareTo(arMeter.get(i).m_strSongID) == 0)
				{
					arMeter.get(i).m_nCount++;
					bNewSongID = false;
				}
			}
			if(bNewSongID)
				arMeter.add(new MeterInfo(strSongID, 1));
		}
	}
	
	/**
	 * Skipped entirely when not logged in.
	 */
	public void DarlingLog(){
		if(inLoginState())
			new DarlingLogTask().execute();
	}

	/**
	 * Runs on the caller's thread and makes a blocking HTTP request, so it must not be called on
	 * the UI thread.
	 */
	public void SendUserLog()
	{

		if (inLoginState()) {
			userLog.Logout();
			userLog.Close();		
		}

		// This hash uses session_id before client_rand, the reverse of the member-selection
		// request.
		String strMixCode = _fttxsloginInfo.session_id+ _fttxsloginInfo.client_rand +"<MIXCODE_SALT>";
		String strMD5MixCode = KKServiceUtils.getMd5Hash(strMixCode).toUpperCase();

		String strPostParam = userLog.GetUserLogString(_fttxsloginInfo.session_id, _fttxsloginInfo.client_rand, strMD5MixCode, _fttxsloginInfo.client_hn, _fttxsloginInfo.client_sim, _fttxsloginInfo.smembersn);

		// An empty log string means nothing is sent.
		if(strPostParam != null && strPostParam.length() != 0)
		{
			KKHttpClient httpClient = KKHttpClient.getFreeClient();
			strPostParam=Base64Coder.encodeString(strPostParam.getBytes());

			String strUserLogURL = _fttxsloginInfo.getFttxsUserLogURL();

			XMLUtils.getDocument(httpClient, strUserLogURL, strPostParam);

			httpClient.finish();
		}
	}

	/**
	 * Blocking version of MeteringTask that uses this object's own counts; it makes the request on
	 * the calling thread.
	 */
	public void Metering() {
		String raw_data = getMeteringDataString();
		if (raw_data.equals("")) return;

		String md5_data = KKServiceUtils.getMd5Hash(raw_data);
		if (md5_data == null) return;

		String sid2 = md5_data.substring(10, 26);
		String enc_data = Base64Coder.encodeString(StringCrypt.crypt(raw_data.getBytes()));

		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("mode", "hfs"));
		postParams.add(new BasicNameValuePair("tdls", enc_data));
		
		KKHttpClient httpClient = KKHttpClient.getFreeClient();
		HttpPost httpPost = null;
		try {
			httpPost = new HttpPost(_loginInfo.getMeteringURL(sid2));
			httpPost.setEntity(new UrlEncodedFormEntity(postParams));
			if (httpClient.isCancelled())
				return;
			httpClient.executeRequest(httpPost);
		} 
		catch (Exception e) {
			KKDebug.e("KKBOX: MeteringTask(POST method)", e.toString());
		} 
		finally {
			if (httpPost != null)
				httpPost.abort();	
			// Runs on every path, including the early return on cancellation, so the client is
			// always released.
			httpClient.finish();
		}
	}
	
	/**
	 * Joins the counts as songid_<id>=<count> pairs with "&"; for example entries ("a",2) and
	 * ("b",1) give "songid_a=2&songid_b=1", and no entries give "".
	 */
	public String getMeteringDataString()
	{
		String strRawData = "";
		for(int i=0; i<arMeter.size(); i++)
		{
			String strSongCount = String.format("songid_%1$s=%2$d", arMeter.get(i).m_strSongID, arMeter.get(i).m_nCount);
			if(i < (arMeter.size()-1))
				strRawData += strSongCount + "&";
			else
				strRawData += strSongCount;
		}
				
		return strRawData;
	}
	
	/**
	 * Blocking logout request on the caller's thread; unlike the hashed requests it sends the mix
	 * code stored at login.
	 */
	public void Fttxslogout(){
		
		KKHttpClient httpClient = KKHttpClient.getFreeClient();
		String strPostParam = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
		strPostParam += "<FTTXS_MEMBER_LOGOUT><Request><SESSIONID>";
		strPostParam += _fttxsloginInfo.session_id;
		strPostParam += "</SESSIONID><MIXCODE>";
		strPostParam += _fttxsloginInfo.session_mixcode;
		strPostParam += "</MIXCODE></Request></FTTXS_MEMBER_LOGOUT>";

		strPostParam=Base64Coder.encodeString(strPostParam.getBytes());

		String strLogoutURL = _fttxsloginInfo.getFttxsLogoutURL();

		XMLUtils.getDocument(httpClient, strLogoutURL, strPostParam);
		httpClient.finish();
	}
	
	public String getFttxsLastError() {
		return _fttxsloginInfo.strErrorMsg;
	}
	
	public void setCHTIDLoginParam() {
		_fttxsloginInfo.server_type = FttxsLoginInfo.APIServerType.ST_API2;
	}
	
	public String getCHTIDLoginURL() {
		return _fttxsloginInfo.getFttxsCHTIDLoginURL();
	}
	
	public String getDeviceMemberURL(int nAction) {
		return _fttxsloginInfo.getFttxsDeviceMemberURL(nAction);
	}
	
	public boolean isOverMember() {
		return _fttxsloginInfo.isOverMember();
	}
	
	public int MemberStatus(){
		return _fttxsloginInfo.MemberStatus();
	}
	
	public ArrayList<MemberInfo> getMemberList() {
		// The clone is a new list holding the same MemberInfo objects, so the caller may reorder
		// it but shares the elements.
		return (ArrayList<MemberInfo>)_fttxsloginInfo.arMemberList.clone();
	}
	
	public void ChannelLog(String strChannelID)
	{
		userLog.PlayChannel(strChannelID);
	}
	
	public void VideoLog(String strVideoID)
	{
		userLog.PlayVideo(strVideoID);
	}
	
	/**
	 * Reflects only the LoginInfo backend; the Fttxs login has its own check in inFttxsLoginState.
	 */
	public boolean inLoginState() { 
		return !_loginInfo.isError();
	}
		
	public boolean noCHTUser() { 
		// "-95" is the Fttxs return code that the login task keeps instead of falling back to the
		// other server.
		if(_fttxsloginInfo != null && "-95".equals(_fttxsloginInfo.rtncode))
			return true;
		
		return false;
		
	}	
	
	public boolean inFttxsLoginState() {
		return !_fttxsloginInfo.isError();		
	}	
	
	
	public String getVersionName() {
		return _loginInfo.getVersionName();
	}
	
	public String getContentKey() {
		return _loginInfo.getContentKey();
	}
	
	/**
	 * The positive button starts a login only on a matching operator's SIM over mobile data;
	 * otherwise it, like the other buttons, just closes.
	 */
	public void showNeedLoginDialog(String msg, final UserTask<?, ?, ?> loginSuccessTask) {				
		DialogUtils.KKAlertDialog needLoginDialog = new DialogUtils.KKAlertDialog() {
			@Override
			public void onNBClick() {
				finish();
			}

			@Override
			public void onPBClick() {
				
				boolean bCHTUser = KKServiceUtils.isChunghwaOperator();
				if(bCHTUser)
				{
					KKServiceUtils.login();
				}
				else
				{
					finish();
				}
			}

			@Override
			public void onCancel() {
				finish();
			}
		};
		needLoginDialog.setTitle(_service.getString(R.string.login_title))
					   .setMsg(msg)
					   .setPBName(_service.getString(R.string.login))
					   .setNBName(_service.getString(R.string.cancel));
		preLoginAndShowDialog(needLoginDialog, loginSuccessTask);
	}
	
	public void preLoginAndShowDialog(DialogUtils.KKDialog nextDialog, UserTask<?, ?, ?> loginSuccessTask) {
			// Only shows the given dialog.
			DialogUtils.showDialog(_service, nextDialog);
	}
	
	public void preLoginAndShowLoginDialog() {
		preLoginAndShowDialog(null, null);
	}
	
	public void showNeedLoginDialog(UserTask<?, ?, ?> loginSuccessTask) {
		showNeedLoginDialog(_service.getString(R.string.need_to_login), loginSuccessTask);
	}
	
	public ArrayList<SongInfo> getCurrentSongInfoList() {
		return songInfos;
	}
	
	public ArrayList<MVInfo> getCurrentMVInfoList() {
		return mvInfos;
	}
	
	public String getCurrentFttxsMVURL(){
		return m_strCurrentMVURL;
	}
	
	public void showNetworkError(String errMsg) {
		DialogUtils.showDialog(_service, 
	 			new DialogUtils.KKAlertDialog()	.setTitle(_service.getString(R.string.connection_error_title))
	 			  									.setMsg(errMsg)
	 												.setPBName(_service.getString(R.string.confirm)));
	}
	
	/**
	 * True only on a mobile network with a ready SIM whose operator code equals one of the two
	 * constants; on Wi-Fi it is always false.
	 */
	public boolean isChunghwaOperator() {
		if(useMobileNetwork)
		{
			String simOptr = getSimOperator();
			if(simOptr != null)
				return simOptr.equals(OPERATOR_CHUNG_HWA) || simOptr.equals(OPERATOR_CHUNG_HWA_LDM);
		}
		
		return false;
	}	
	
	private String getSimOperator() {
		TelephonyManager telephonyManager = getTelephonyManager();
		String simOptr = null;
		
		if (telephonyManager != null){
			int simState = telephonyManager.getSimState();
			
			/** SIM_STATE_READY means that the SIM provides ICC card. */
			if (simState == TelephonyManager.SIM_STATE_READY)
				simOptr = telephonyManager.getSimOperator();
		}
		return simOptr; 
	}
	
	/**
	 * Refuses to fetch when logged out or when the URL is null, then starts the retry chain with
	 * CONNECT_RETRY_CNT.
	 */
	public HttpEntity getHttpEntity(KKHttpClient httpClient, String url) {
		if (!inLoginState() || url == null) 
		{
			return null;
		}
		return getHttpEntity(httpClient, url, CONNECT_RETRY_CNT);
	}
	
	/**
	 * Recursion with a shrinking count: with retryCnt 1 it makes one attempt, and on failure
	 * sleeps 2000 ms and calls itself with 0, which returns null at once.
	 */
	private HttpEntity getHttpEntity(KKHttpClient httpClient, String url, int retryCnt) {
		
		HttpEntity urlEntity = null;
		if (retryCnt <= 0)
			return urlEntity;
		
		HttpGet httpGet = null;
		try {
			httpGet = new HttpGet(url);
			if (httpClient.isCancelled())
				return null;
			HttpResponse response = httpClient.executeRequest(httpGet);
			if(response == null)
			{
				// A null response returns at once, without the retry or the sleep.
				return null;
			}
			else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{
				urlEntity = response.getEntity();
			}
		} 
		catch (Exception e) {
			// Aborting frees the connection after a failed request.
			if (httpGet != null)
				httpGet.abort();
			KKDebug.e("getHttpEntity()", e.toString() + "\n [url]:" + url );
		}
		
		if (urlEntity == null) {
			KKDebug.w("getHttpEntity()", "Retry count=" + retryCnt + "\n [url]:" + url );
			KKDebug.updateDebugView("getHttpEntity retry: " + retryCnt  + ", url=" + (httpGet != null ? httpGet.getURI().getPath() : url));
			// Blocks the calling thread for the retry delay, so callers must be on a background
			// thread.
			SystemClock.sleep(RETRY_WAITING_TIME);
			urlEntity = getHttpEntity(httpClient, url, retryCnt - 1);
		}
		
		return urlEntity;
	}
	
	/**
	 * Requests a play ticket for the song; failures return null and, unless isSkip is set, show a
	 * dialog whose kind depends on fromPlayer.
	 */
	public TicketInfo getTicketInfo(KKHttpClient httpClient, SongInfo songInfo, boolean isDownloaded, boolean fromPlayer, boolean isSkip) {
		if (songInfo == null)
			return null;
		
		if (!inLoginState()) {
			if (!isSkip)
				showNetworkError(_service.getString(R.string.need_login_to_play));
			return null;
		}
		
		// Offline with a downloaded copy, no ticket request is made.
		if (noConnectivity && isDownloaded) {
			return null;
		}
		
		String artistID = songInfo.artist_id;
		String albumID = songInfo.album_id;
		String songID = songInfo.song_id;
		// The artist, album and song IDs are combined into the single content_id form field.
		String contentID = ContentId.encode(artistID, albumID, songID);
		 
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("content_id", contentID));
		postParams.add(new BasicNameValuePair("type", "song"));
		postParams.add(new BasicNameValuePair("ver", "2"));
		postParams.add(new BasicNameValuePair("enc", "u"));
		postParams.add(new BasicNameValuePair("oenc", "kkt"));
		postParams.add(new BasicNameValuePair("sid", _loginInfo.sid));
		postParams.add(new BasicNameValuePair("os", "android"));
		postParams.add(new BasicNameValuePair("osx", "hifree"));
		
		// The cdn action is added only when the FFS URL contains "cdn".
		if(_loginInfo.getFFSURL().contains("cdn"))
			postParams.add(new BasicNameValuePair("act", "cdn"));
					
		Document doc = XMLUtils.getDocument(httpClient, _loginInfo.getTicketURL(), postParams);
		if (doc == null) {
			if(!isSkip)
			{
				if (!httpClient.isCancelled())
					showTicketError(_service.getString(R.string.ticket_get_failure), fromPlayer);
			}
			// The client is finished only on this path; on the other paths the caller still owns
			// it.
			httpClient.finish();
			return null;
		}
		
		TicketInfo tickInfo = new TicketInfo(doc, _loginInfo, "2");
		
		// A session-ID error is reported as such and returns null, whatever the caller type.
		if(tickInfo.isSidError())
		{
			if (!isSkip)
				showNetworkError(_service.getString(R.string.sid_error));
			return null;
		}
		
		// A ticket with an error is still returned for downloaded songs and for callers outside
		// the player; only streaming from the player reaches the status handling below.
		if(!tickInfo.isError() || isDownloaded || !fromPlayer) {
			return tickInfo;
		}
		
		switch (tickInfo.getStatus()) {
		// Status -2 puts the song on the unauthorized list before the error dialog is shown.
		case -2:
			KKServiceUtils.addUnauthorizedList(songID);
			if (!isSkip)
				showPlayerConnectError(R.string.unauthorized_error_title, _service.getString(R.string.unauthorized_song_error));
			break;
		default:
			if (!isSkip) {
				if (tickInfo.errmsg != null)
					showTicketError(tickInfo.errmsg, fromPlayer);
				else
					showTicketError(_service.getString(R.string.ticket_get_failure), fromPlayer);
			}
			break;
		}
		
		return null;
	}
	
	/**
	 * From the player the error dialog also closes the player screen; elsewhere it is a plain
	 * network error.
	 */
	private void showTicketError(String errMsg, boolean fromPlayer) {
		if (fromPlayer)
			showPlayerConnectError(errMsg);
		else
			showNetworkError(errMsg);			
	}
	
	public void showPlayerConnectError(String errMsg) {
		showPlayerConnectError(R.string.connection_error_title, errMsg);
	}
	
	public void showPlayerConnectError(int titleID, String errMsg) {
		DialogUtils.KKAlertDialog dlg = new DialogUtils.KKAlertDialog() {
			@Override
			public void onPBClick() {
				// Confirming closes the NowPlaying activity.
				finish(NowPlaying.class);
			}
		};
		dlg.setTitle(_service.getString(titleID))
		   .setMsg(errMsg)
		   .setPBName(_service.getString(R.string.confirm));
		DialogUtils.showDialog(_service, dlg);
	}	
	
	public HttpEntity getAlbumCoverEntity(KKHttpClient httpClient, String albumID) {
		// An album ID of "-1" is treated as having no cover.
		if (!inLoginState() || 
			albumID == null || albumID.equals("-1"))
			return null;
		return getHttpEntity(httpClient, _loginInfo.getAlbumCoverURL(albumID));
	}
	
	public HttpEntity getLyricEntity(KKHttpClient httpClient, String songID, String contentLang) {
		if (!inLoginState() || songID == null)
			return null;
		// Uses the language-specific lyric URL only when a content language is given.
		return getHttpEntity(httpClient, contentLang == null ? _loginInfo.getLyricURL(songID)
				: _loginInfo.getLyricURL(songID, contentLang));
	}

	public LyricInfo getLyricInfo(KKHttpClient httpClient, String songID) {
		if (!inLoginState() || songID == null)
			return null;
		Document doc = XMLUtils.getDocument(httpClient, _loginInfo.getLyricURL(songID));
		return doc == null ? null : new LyricInfo(doc);
	}
	
	/**
	 * Downloads and decodes the album cover; any failure, including a null entity or a response
	 * too short, yields null.
	 */
	public Bitmap getAlbumCoverBitmap(KKHttpClient httpClient, String albumID) {
		if (!inLoginState() || 
			albumID == null || albumID.equals("-1") )
			return null;
		
		Bitmap bitmap = null;
		HttpEntity entity = getAlbumCoverEntity(httpClient, albumID);
		try {
			long contentLen = entity.getContentLength();
			byte[] bytes = EntityUtils.toByteArray(entity);
			// Decodes only when the byte count equals the declared Content-Length, so a response
			// with unknown length (-1) is never decoded.
			if (bytes.length == contentLen)
				bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		}
		catch (OutOfMemoryError e) {
			KKDebug.e("KKBOX: BitmapFactory.decodeByteArray()", e.toString());
		}
		catch (Exception e) {
			KKDebug.e("KKBOX: getAlbumCoverBitmap()", e.toString());
		}
		
		return bitmap;
	}
	
	public Bitmap getMVCoverBitmap(KKHttpClient httpClient, String mvPicURL) {
		if (!inLoginState() || 
			mvPicURL == null )
			return null;
		
		Bitmap bitmap = null;
		HttpEntity entity = getHttpEntity(httpClient, mvPicURL);
		try {
			long contentLen = entity.getContentLength();
			byte[] bytes = EntityUtils.toByteArray(entity);
			if (bytes.length == contentLen)
			{
				// Collects garbage before and after decoding to make room for the decoded image.
				System.gc();
				bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				// Scales the cover to 80 by 80 pixels without filtering.
				bitmap = Bitmap.createScaledBitmap(bitmap, 80, 80, false);
				System.gc();
			}			
		}
		catch (OutOfMemoryError e) {
			KKDebug.e("KKBOX: BitmapFactory.decodeByteArray()", e.toString());
		}
		catch (Exception e) {
			KKDebug.e("KKBOX: getAlbumCoverBitmap()", e.toString());
		}
		
		return bitmap;
	}	
	
	/**
	 * Streams the song-list XML into songInfos through SongInfoListXMLHandler; on a failed
	 * connection or when logged out the list is left as it was.
	 */
	private void getList(KKHttpClient httpClient, String url) {
		if (!inLoginState())
		{
			return;
		}
		
		InputStream is = XMLUtils.getInputStream(httpClient, url);
		if (is == null) {
			httpClient.finish();
			return;
		}
		
		// Cleared before parsing so the result holds only this response's songs.
		songInfos.clear();			
		try {				
			KKXMLParser.parseXMLStream(httpClient, new InputStreamReader(is), new SongInfoListXMLHandler());
		}
		catch (Exception e) {
			// A list cut short by the error is dropped, so the task reports the download failed.
			songInfos.clear();
			httpClient.finish();
		}				
	}
	
	/**
	 * Posts the cross-media list request for a channel and appends one MVInfo per MEDIA element,
	 * with its ID attribute, to mvInfos.
	 */
	public void getFttxsMVList(KKHttpClient httpClient, String channelID) {
		if (!inLoginState()) {
			return;
		}


		// The mix code hashes session_id, then the channel ID, then the salt, and is uppercased
		// like the other mix codes.
		String strMixCode = _fttxsloginInfo.session_id + channelID+"<MIXCODE_SALT>";
		String strMD5MixCode = KKServiceUtils.getMd5Hash(strMixCode).toUpperCase();

		String strPostParam = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
		strPostParam += "<FTTXS_CROSS_MEDIA_LIST><Request><SESSIONID>";
		strPostParam += _fttxsloginInfo.session_id;
		strPostParam += "</SESSIONID><ITEMID>";
		strPostParam += channelID;
		strPostParam += "</ITEMID><MIXCODE>";
		strPostParam += strMD5MixCode;
		strPostParam += "</MIXCODE></Request></FTTXS_CROSS_MEDIA_LIST>";

		strPostParam = Base64Coder.encodeString(strPostParam.getBytes());

		Document doc = XMLUtils.getDocument(httpClient, _fttxsloginInfo.getMediaListURL(), strPostParam);
		if (doc == null) {
			// A cancelled request stays silent; other failures show the load error.
			if (!httpClient.isCancelled()) {
				showNetworkError(_service.getString(R.string.mv_channel_load_failure));
			}
			httpClient.finish();
			return;
		}

		NodeList mvList = doc.getElementsByTagName("MEDIA");

		for (int i = 0; i < mvList.getLength(); i++) {
			NodeList itemChilds = mvList.item(i).getChildNodes();
			mvInfos.add(new MVInfo(itemChilds, XMLUtils.getNodeAttribute(mvList.item(i), "ID")));
		}

	}
	
	/**
	 * Finds the rbtid value in the current song's rbt_url; for example "a=1&rbtid=55" gives "55",
	 * and no rbtid pair gives "".
	 */
	protected String getCurrentRingNo() {
		String strRes = "";
		String[] strGet = KKServiceUtils.getCurSongInfo().rbt_url.split("&");
		for (int i = 0; i < strGet.length; i++) {
			if (strGet[i].contains("=")) {
				String[] strParam = strGet[i].split("=");
				if (strParam[0].compareToIgnoreCase("rbtid") == 0) {
					strRes = strParam[1];
					return strRes;
				}
			}
		}
		return strRes;
	}
	
	/**
	 * Posts a ring-log entry for the current song; nothing is sent when not logged in or when the
	 * song has no ring number.
	 */
	public void sendRingLog(KKHttpClient httpClient) {
		if (!inLoginState()) {
			return;
		}
		
		String strRingNo = getCurrentRingNo();
		if (strRingNo == null || strRingNo.length() == 0) {
			return;
		}
		
		String strMixCode = _fttxsloginInfo.session_id + _fttxsloginInfo.client_rand + "<MIXCODE_SALT>";
		String strMD5MixCode = KKServiceUtils.getMd5Hash(strMixCode).toUpperCase();
		
		String strPostParam = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
		strPostParam += "<FTTXS_RING_LOG><Request><SESSIONID>";
		strPostParam += _fttxsloginInfo.session_id;
		strPostParam += "</SESSIONID><CLIENTRAND>";
		strPostParam += _fttxsloginInfo.client_rand;
		strPostParam += "</CLIENTRAND><CLIENTHNSIM>";
		// The SIM value is sent only when it is exactly 10 characters long; otherwise the element
		// stays empty.
		if (_fttxsloginInfo.client_sim != null && _fttxsloginInfo.client_sim.length() == 10)
			strPostParam += _fttxsloginInfo.client_sim;
		strPostParam += "</CLIENTHNSIM><RINGNO>";
		strPostParam += strRingNo;
		strPostParam += "</RINGNO><SENDTIME>";
		// Send time in the device's local time zone, for example 20240131235959 for one second
		// before midnight.
		strPostParam += new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		strPostParam += "</SENDTIME><MIXCODE>";
		strPostParam += strMD5MixCode;
		strPostParam += "</MIXCODE></Request></FTTXS_RING_LOG>";
		
		strPostParam = Base64Coder.encodeString(strPostParam.getBytes());
		
		XMLUtils.getDocument(httpClient, _fttxsloginInfo.getRingLogURL(), strPostParam);
	}
	
	/**
	 * Same request as getFttxsMVList, but the MVs go into the caller's list instead of mvInfos.
	 */
	public void getMVList(KKHttpClient httpClient, String channelID, ArrayList<MVInfo> listItems) {
		if (!inLoginState()) {
			return;
		}

		String strMixCode = _fttxsloginInfo.session_id + channelID+"<MIXCODE_SALT>";
		String strMD5MixCode = KKServiceUtils.getMd5Hash(strMixCode).toUpperCase();

		String strPostParam = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
		strPostParam += "<FTTXS_CROSS_MEDIA_LIST><Request><SESSIONID>";
		strPostParam += _fttxsloginInfo.session_id;
		strPostParam += "</SESSIONID><ITEMID>";
		strPostParam += channelID;
		strPostParam += "</ITEMID><MIXCODE>";
		strPostParam += strMD5MixCode;
		strPostParam += "</MIXCODE></Request></FTTXS_CROSS_MEDIA_LIST>";

		strPostParam = Base64Coder.encodeString(strPostParam.getBytes());

		Document doc = XMLUtils.getDocument(httpClient, _fttxsloginInfo.getMediaListURL(), strPostParam);
		if (doc == null) {
			if (!httpClient.isCancelled()) {
				showNetworkError(_service.getString(R.string.mv_channel_load_failure));
			}
			httpClient.finish();
			return;
		}

		NodeList mvList = doc.getElementsByTagName("MEDIA");

		for (int i = 0; i < mvList.getLength(); i++) {
			NodeList itemChilds = mvList.item(i).getChildNodes();
			listItems.add(new MVInfo(itemChilds, XMLUtils.getNodeAttribute(mvList.item(i), "ID")));
		}
	}
	
	/**
	 * Asks for the download URL of one MV and stores it in m_strCurrentMVURL; the URL stays empty
	 * on failure.
	 */
	public void getFttxsMVUrl(KKHttpClient httpClient, String strMediaID) {
		if (!inLoginState()) {
			return;
			}
		String strPostParam = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
		strPostParam += "<FTTXS_DOWNLOAD_DELIVER><Request><SESSIONID>";
		strPostParam += _fttxsloginInfo.session_id;
		strPostParam += "</SESSIONID><MEDIAID>";
		strPostParam += strMediaID;
		strPostParam += "</MEDIAID><MIXCODE>";
		strPostParam += _fttxsloginInfo.session_mixcode;
		strPostParam += "</MIXCODE></Request></FTTXS_DOWNLOAD_DELIVER>";

		strPostParam = Base64Coder.encodeString(strPostParam.getBytes());

		String strURL = _fttxsloginInfo.getMVURL();
		Document doc = XMLUtils.getDocument(httpClient, strURL, strPostParam);

		if (doc == null) {
			if (!httpClient.isCancelled()) {
				showNetworkError(_service.getString(R.string.mv_channel_load_failure));
			}
			httpClient.finish();
			return;
		}

		NodeList mvResponse = doc.getElementsByTagName("Response");
		// Only the first Response element is read.
		if((null != mvResponse)&&(mvResponse.getLength() >= 1)){

			NodeList mvDetail = mvResponse.item(0).getChildNodes();
			if((null != mvDetail)&&(mvDetail.getLength() >= 1)){

				for (int i = 0; i < mvDetail.getLength(); i++) {
					Node child = mvDetail.item(i);
					String strTagName = child.getNodeName();

					if(strTagName.compareToIgnoreCase("RTNCODE") == 0)
					{
						XMLUtils.getNodeText(child);
					}
					else if(strTagName.compareToIgnoreCase("RTNDESC") == 0)
					{
						XMLUtils.getNodeText(child);
					}
					else if(strTagName.compareToIgnoreCase("DOWNLOADURL") == 0)
					{
						// If several DOWNLOADURL elements appear, the last one wins.
						m_strCurrentMVURL = XMLUtils.getNodeText(child);
					}

				} 
			}	
		}

	}
	
	/**
	 * Looks up the MV ID at the index, which must already be within mvInfos; GetMVUrlTask wraps it
	 * first.
	 */
	public void getFttxsMVUrl(KKHttpClient httpClient, int nIndex) {
		if (!inLoginState()) {
			return;
		}
				
		String mvID = (mvInfos.get(nIndex)).mv_id; 
	
		getFttxsMVUrl(httpClient, mvID);					
	}
	
	/**
	 * Cached channel list: filled only while empty and emptied by logout.
	 */
	private ArrayList<AbsGroupList.ChannelListItem> channelList = new KKArrayList<AbsGroupList.ChannelListItem>();
	
	/**
	 * Appends one item per channel element from the LoginInfo channel list; null on failure, with
	 * the list unchanged.
	 */
	private Document getChannelListDoc(KKHttpClient httpClient) {
		Document doc = null;
		
		doc = XMLUtils.getDocument(httpClient, _loginInfo.getChannelListURL());
		if (doc == null) {
			return null;
		}
		NodeList infos = doc.getElementsByTagName("channel");
		for (int i = 0; i < infos.getLength(); i++) {
				channelList.add(new AbsGroupList.ChannelListItem(infos.item(i).getChildNodes()));
		}
		
		return doc;
	}
	
	/**
	 * Appends one item per ITEM element from the Fttxs media-content response, after any LoginInfo
	 * channels.
	 */
	private Document getFttxsChannelListDoc(KKHttpClient httpClient) {
		String strPostParam = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
		strPostParam += "<FTTXS_CROSS_MEDIA_CONTENT><Request><SESSIONID>"; 
		strPostParam += _fttxsloginInfo.session_id;
		strPostParam += "</SESSIONID><MIXCODE>";
		strPostParam += _fttxsloginInfo.session_mixcode;
		strPostParam += "</MIXCODE></Request></FTTXS_CROSS_MEDIA_CONTENT>";
		
		strPostParam=Base64Coder.encodeString(strPostParam.getBytes());

		Document doc = XMLUtils.getDocument(httpClient, _fttxsloginInfo.getMediaContentURL(), strPostParam);
		if (doc == null) {
			return null;
		}
		
		NodeList infos = doc.getElementsByTagName("ITEM");
		for (int i = 0; i < infos.getLength(); i++) {
			channelList.add(new AbsGroupList.ChannelListItem(infos.item(i)));
		}		
		
		return doc;
	}
	
	/**
	 * Downloads both sources only when the cache is empty, sorts it, then appends every cached
	 * channel to the caller's list, which still receives the cache on later calls.
	 */
	public void getChannelList(KKHttpClient httpClient, ArrayList<AbsGroupList.IconListItem> listItems) {
		if (inLoginState()) 
		{
			if (channelList.isEmpty()) 
			{
				getChannelListDoc(httpClient);
				
				getFttxsChannelListDoc(httpClient);
				
				// Called after both requests, so the same client serves the two requests.
				httpClient.finish();
			}
			
			if (channelList.size() > 0) 
			{
				// Sorting by the items' own natural order mixes the two sources into one list.
				Collections.sort(channelList);
			}
			
			for(AbsGroupList.ChannelListItem channel : channelList) 
			{
				listItems.add(channel);				
			}
		}
	}
	
	/**
	 * Not cached: every call downloads the MV channel list again and appends one item per
	 * mv_channel element.
	 */
	public void getMVChannelList(KKHttpClient httpClient, ArrayList<AbsGroupList.IconListItem> listItems) {

		if (inLoginState()) {
		
			Document doc = XMLUtils.getDocument(httpClient, _loginInfo.getMVChannelListURL());
			if (doc == null) {
				// The client is finished only when the request was cancelled.
				if (httpClient.isCancelled())
					httpClient.finish();
				return;
				}

			NodeList channels = doc.getElementsByTagName("mv_channel");

			for (int i = 0; i < channels.getLength(); i++) {
				NodeList itemChilds = channels.item(i).getChildNodes();
				listItems.add(new AbsGroupList.MVChannelListItem(itemChilds));
				}

			}
		
	}
				
	/**
	 * Starts the song-list task only when logged in; otherwise nothing is broadcast.
	 */
	public void getChannelSongList(String channelID) {		
		if (inLoginState()) {
			new GetSongListTask(channelID).execute();
		}
	}
	
	/**
	 * Same guard for the MV list: no task and no broadcast when logged out.
	 */
	public void getChannelMVList(String channelID) {
		if (inLoginState()) {
			new GetMVListTask(channelID).execute();
		}
	}
	
	/**
	 * Plays by list position; the task wraps the position with the list size.
	 */
	public void PlayMV(int nIndex) {
		if (inLoginState()) {
			new GetMVUrlTask(nIndex).execute();
		}
	}
	
	/**
	 * Plays by MV ID, which leaves the saved MV history unchanged.
	 */
	public void PlayMV(String strMediaID) {
		if (inLoginState()) {
			new GetMVUrlTaskByMVID(strMediaID).execute();
		}
	}
	
	private void checkSongInfoListError(SongInfoList infoList) {
		if (infoList.isSidError()) {
		}
		else if (infoList.isError()) {
			if (infoList.err_msg != null) {
			}
		}
	}
}
