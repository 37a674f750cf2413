/*
 * Gives app code static access to a bound KKService, its media player and its network layer.
 * bindToService starts and binds the service, and ServiceBinder stores the service instance in
 * sService once the connection arrives. It then runs any UserTask queued through addServiceTask
 * while no service was available. Most methods forward to sService.mediaService or
 * sService.networkService only when sService is set, and otherwise return a fixed default (false,
 * -1, 0, null, "" or true, depending on the method). The rest are static helpers for MD5 hex
 * strings, string reversal and whole-file reads and writes.
 */
package com.tortenia.hifree.android.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;

import com.tortenia.hifree.android.AbsGroupList;
import com.tortenia.hifree.android.share.KKDebug;
import com.tortenia.hifree.android.util.ActivityUtils;
import com.tortenia.hifree.android.util.DialogUtils;
import com.tortenia.hifree.android.util.KKArrayList;
import com.tortenia.hifree.android.util.KKHttpClient;
import com.tortenia.hifree.android.util.UserTask;
import com.tortenia.hifree.android.xml.AlbumInfo;
import com.tortenia.hifree.android.xml.LyricInfo;
import com.tortenia.hifree.android.xml.MVInfo;
import com.tortenia.hifree.android.xml.MemberInfo;
import com.tortenia.hifree.android.xml.SongInfo;
import com.tortenia.hifree.android.xml.SongInfoList;
import com.tortenia.hifree.android.xml.TicketInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

import org.apache.http.HttpEntity;

public class KKServiceUtils implements ActivityUtils.Defs {
	/**
	 * Set only in ServiceBinder.onServiceConnected and read by nearly every method below; its null
	 * check is how callers learn whether the service is available.
	 */
	private static KKService sService = null;
	/**
	 * Holds tasks given to addServiceTask before any connection arrived; onServiceConnected drains
	 * it in the order the tasks were added.
	 */
	private static ArrayList<UserTask<?, ?, ?>> serviceTaskList = new KKArrayList<UserTask<?, ?, ?>>();
	
	/**
	 * Maps each Context to the ServiceBinder it was bound with, so unbindFromService can hand the
	 * same ServiceConnection object back to unbindService. Binding the same Context twice replaces
	 * the first entry.
	 */
	private static HashMap<Context, ServiceBinder> sConnectionMap = new HashMap<Context, ServiceBinder>();

	/**
	 * Same as the two-argument form with no callback, so only the static state is updated on
	 * connection.
	 */
	public static boolean bindToService(Context context) {
		return bindToService(context, null);
	}

	/**
	 * Starts the service before binding, so it keeps running after every binding is gone until
	 * stopService calls stopSelf. Because the bind flags are 0 rather than BIND_AUTO_CREATE, the
	 * binding relies on that preceding startService call to create the service.
	 */
	public static boolean bindToService(Context context,
			ServiceConnection callback) {
		Intent intent = new Intent(context, KKService.class);
		context.startService(intent);
		ServiceBinder sb = new ServiceBinder(callback);
		// Registered before bindService so the connection can be found again by unbindFromService,
		// even if bindService returns false.
		sConnectionMap.put(context, sb);
		return context.bindService(intent, sb, 0);
	}

	/**
	 * Unbinding a Context that has no registered binder only logs an error, because passing an
	 * unknown connection to unbindService would throw IllegalArgumentException.
	 */
	public static void unbindFromService(Context context) {
		ServiceBinder sb = sConnectionMap.remove(context);
		if (sb == null) {
			KKDebug.e("ServiceUtils", "Trying to unbind for unknown Context");
		}else{
			context.unbindService(sb);
		}
	}

	/**
	 * Connection listener created once per bindToService call. It publishes the service to the
	 * static field, forwards events to the optional caller callback, then releases queued tasks.
	 */
	private static class ServiceBinder implements ServiceConnection {
		ServiceConnection mCallback;

		ServiceBinder(ServiceConnection callback) {
			KKDebug.i("ServiceBinder");
			mCallback = callback;
		}

		public void onServiceConnected(ComponentName className, IBinder service) {
			KKDebug.i("ServiceConnected");
			// The cast requires the binder to be a KKService.ServiceBinder. sService is assigned
			// before the callback runs, so the callback can already use the static forwarding
			// methods.
			sService = ((KKService.ServiceBinder) service).getService();
			
			if (mCallback != null) {
				mCallback.onServiceConnected(className, service);
			}
			
			// run the tasks queued while the service was not yet bound
			while (serviceTaskList.size() != 0) {
				serviceTaskList.remove(0).execute();
			}
		}

		/**
		 * Only the callback is told. sService keeps its reference, so the null checks elsewhere
		 * still pass after a disconnection.
		 */
		public void onServiceDisconnected(ComponentName className) {
			if (mCallback != null) {
				mCallback.onServiceDisconnected(className);
			}
		}
	}

	/**
	 * Stops playback before stopSelf so the player is halted explicitly rather than left to
	 * service teardown. It does nothing if no connection has ever been made.
	 */
	public static void stopService() {
		if(sService != null){
			sService.mediaService.stopPlayer();
			sService.stopSelf();
		}
	}
	
	/**
	 * Lets callers start a task without knowing the binding state. If sService is set the task
	 * executes at once; otherwise it waits in serviceTaskList until onServiceConnected executes
	 * it.
	 */
	public static void addServiceTask(UserTask<?, ?, ?> task) {
		if(sService != null){
			task.execute();
		}else{
			serviceTaskList.add(task);
		}
	}

	/**
	 * Returns null when the service is not bound, the same as when the service has no current
	 * dialog.
	 */
	public static DialogUtils.KKDialog getCurDialog(){
		DialogUtils.KKDialog ret = null;
		
		if(sService != null){
			ret = sService.getCurDialog();
		}
		
		return ret;
	}
	
	public static void setCurDialog(DialogUtils.KKDialog dialog){
		if(sService != null){
			sService.setCurDialog(dialog);
		}
	}
	
	/**
	 * Unlike its neighbours this has no null check, so it requires a prior connection; before one
	 * it throws NullPointerException.
	 */
	public static void addUnauthorizedList(String songID){
		sService.mediaService.addUnauthorizedList(songID);
	}
	
	/**
	 * Same precondition as addUnauthorizedList: sService must already be set.
	 */
	public static void clearUnauthorizedList(){
		sService.mediaService.clearUnauthorizedList();
	}
	
	/**
	 * Requires a connected service for the same reason as addUnauthorizedList.
	 */
	public static TreeSet<String> getUnauthorizedList(){
		return sService.mediaService.getUnauthorizedList();
	}
	
	public static void setHeadsetOwner(){
		if(sService != null){
			sService.mediaService.setHeadsetOwner();
		}
	}
	
	public static void stopMediaLoadingFromNet() {
		if(sService != null){
			sService.mediaService.stopMediaLoadingFromNet();
		}
	}
	
	public static void stopMediaLoadingFromFile() {
		if(sService != null){
			sService.mediaService.stopMediaLoadingFromFile();
		}		
	}
	
	/**
	 * Reports false when unbound, so callers cannot tell "no service" from "not loading".
	 */
	public static boolean isMediaLoadingFromNet() {
		boolean ret = false;
		
		if(sService != null){
			ret = sService.mediaService.isMediaLoadingFromNet();
		}
		
		return ret;
	}
	
	public static void setShortVersion(boolean isShortVersion) {
		if(sService != null){
			sService.mediaService.setShortVersion(isShortVersion);
		}
	}
	
	public static boolean isShortVersion() {
		boolean ret = false;
		
		if(sService != null){
			ret = sService.mediaService.isShortVersion();
		}
		
		return ret;
	}
	
	public static boolean isPrivateNetwork() {
		boolean ret = false;
		
		if(sService != null){
			ret = sService.networkService.isPrivateNetwork();
		}
		
		return ret;
	}
	
	public static void replayAndShowToast(){
		if(sService != null){
		}
	}
	public static void showPlayerError(String errMsg, String tag) {
		if(sService != null){
			sService.mediaService.showPlayerError(errMsg, tag);
		}
	}

	public static boolean canSkip() {
		boolean ret = false;
		
		if(sService != null){
			ret = sService.mediaService.canSkip();
		}
		
		return ret;
	}
	
	public static boolean isUnPrepared() {
		boolean ret = false;
		
		if(sService != null){
			ret = sService.mediaService.isUnPrepared();
		}
		
		return ret;
	}
	
	public static boolean isPrepared() {
		boolean ret = false;
		
		if(sService != null){
			ret = sService.mediaService.isPrepared();
		}
		
		return ret;
	}

	public static boolean isPreparing() {
		boolean ret = false;
		
		if(sService != null){
			ret = sService.mediaService.isPreparing();
		}
		
		return ret;
	}
	
	public static boolean isPlaying() {
		boolean ret = false;
		
		if(sService != null){
			ret = sService.mediaService.isPlaying();
		}
		
		return ret;
	}

	/**
	 * The -1 default separates "no service" from a real position of 0 at the start of a track.
	 */
	public static int getCurrentPosition() {
		int ret = -1;
		
		if(sService != null){
			ret = sService.mediaService.getCurrentPosition();
		}
		
		return ret;
	}

	/**
	 * -1 when unbound, which a caller can tell apart from a real duration of 0.
	 */
	public static int getDuration() {
		int ret = -1;
		
		if(sService != null){
			ret = sService.mediaService.getDuration();
		}
		
		return ret;
	}
	
	/**
	 * -1 when unbound. A real value reported by the media service is the prepared percentage.
	 */
	public static int getPreparedPercent() {
		int ret = -1;
		
		if(sService != null){
			ret = sService.mediaService.getPreparedPercent();
		}
		
		return ret;
	}

	/**
	 * Dropped silently when unbound; the seek is not queued for later.
	 */
	public static void seekTo(int progress) {
		if(sService != null){
			sService.mediaService.seekTo(progress);
		}
	}
	
	/**
	 * The list passes straight to the media service. Nothing is added when no service is bound.
	 */
	public static void addToPlayList(ArrayList<SongInfo> checkList) {
		if(sService != null){
			sService.mediaService.addToPlayList(checkList);
		}
	}

	public static void removeFromPlayList(ArrayList<SongInfo> checkList, ArrayList<Integer> delCheckNumbers){
		if(sService != null){
			sService.mediaService.removeFromPlayList(checkList, delCheckNumbers);
		}
	}

	/**
	 * Replaces the play list with infos and selects songIndex under listTitle. The index-only
	 * overload below reselects within the current list.
	 */
	public static void refreshPlayList(ArrayList<SongInfo> infos, int songIndex, String listTitle) {
		if(sService != null){
			sService.mediaService.refreshPlayList(infos, songIndex, listTitle);
		}
	}

	public static void refreshPlayList(int songIndex) {
		if(sService != null){
			sService.mediaService.refreshPlayList(songIndex);
		}
	}
	
	/**
	 * null when unbound, the same as when nothing is current.
	 */
	public static SongInfo getCurSongInfo(){
		SongInfo ret = null;
		
		if(sService != null){
			ret = sService.mediaService.getCurSongInfo();
		}
		
		return ret;
	}
	
	public static boolean isCurSongInfo(int position) {
		boolean ret = false;
		
		if(sService != null){
			ret = sService.mediaService.isCurSongInfo(position);
		}
		
		return ret;
	}
	
	/**
	 * Fills the caller's list through mediaService.getSongInfos; when unbound the list is left
	 * exactly as passed in.
	 */
	public static void getCurSongInfos(ArrayList<SongInfo> songInfos) {
		if(sService != null){
			sService.mediaService.getSongInfos(songInfos);
		}
	}

	public static String getCurSongListTitle(){
		String ret = null;
		
		if(sService != null){
			ret = sService.mediaService.getCurSongListTitle();
		}
		
		return ret;
	}
	
	public static void clearCurSongList(){
		if(sService != null){
			sService.mediaService.clearCurSongList();
		}
	}
	
	public static void setSongHistory(int index) {
		if(sService != null){
			sService.networkService.setSongHistory(index);
		}
	}
	
	/**
	 * Defaults to 0, unlike getCurrentPosition's -1, so callers cannot tell "unbound" from a real
	 * index of 0.
	 */
	public static int getSongHistoryIndex(){
		int ret = 0;
		
		if(sService != null){
			ret = sService.networkService.getSongHistoryIndex();
		}
		
		return ret;
	}

	public static int getMVHistoryIndex(){
		int ret = 0;
		
		if(sService != null){
			ret = sService.networkService.getMVHistoryIndex();
		}
		
		return ret;
	}

	/**
	 * false when unbound, the same value the media service may return when there is no previous
	 * track.
	 */
	public static boolean playPrev() {
		boolean ret = false;
		
		if(sService != null){
			ret = sService.mediaService.playPrev();
		}
		
		return ret;
	}

	public static boolean playNext() {
		boolean ret = false;
		
		if(sService != null){
			ret = sService.mediaService.playNext();
		}
		
		return ret;
	}

	public static void switchPlayPause() {	
		if(sService != null){
			sService.mediaService.switchPlayPause();
		}
	}

	public static void stopPlayer() {
		if(sService != null){
			sService.mediaService.stopPlayer();
		}
	}
	
	//album info
	public static String getCurAlbumID() {
		String ret = null;
		
		if(sService != null){
			ret = sService.mediaService.getCurAlbumID();
		}
		
		return ret;
	}
	
	/**
	 * The overload below takes no album ID and lets the media service decide from its own current
	 * album.
	 */
	public static boolean needSetAlbumCover(String albumID) {
		boolean ret = false;
		
		if(sService != null){
			ret = sService.mediaService.needSetAlbumCover(albumID);
		}
		
		return ret;
	}

	public static boolean needSetAlbumCover() {
		boolean ret = false;
		
		if(sService != null){
			ret = sService.mediaService.needSetAlbumCover();
		}
		
		return ret;
	}

	/**
	 * null when unbound; callers must check before indexing the array.
	 */
	public static Bitmap[] getCurCoverBitmaps() {
		Bitmap[] ret = null;
		
		if(sService != null){
			ret = sService.mediaService.getCurCoverBitmaps();
		}
		
		return ret;
	}
	
	public static Bitmap getDftCoverMirror() {
		Bitmap ret = null;
		
		if(sService != null){
			ret = sService.mediaService.getDftCoverMirror();
		}
		
		return ret;
	}

	//song info
	public static String getCurSongID() {
		String ret = null;
		
		if(sService != null){
			ret = sService.mediaService.getCurSongID();
		}
		
		return ret;
	}
	
	public static boolean needSetLyricList(String songID) {
		boolean ret = false;
		
		if(sService != null){
			ret = sService.mediaService.needSetLyricList(songID);
		}
		
		return ret;
	}

	public static ArrayList<MediaService.LyricItem> getCurLyricList() {
		ArrayList<MediaService.LyricItem> ret = null;
		
		if(sService != null){
			ret = sService.mediaService.getCurLyricList();
		}
		
		return ret;
	}
		
	
	public static void preLoginAndShowLoginDialog() {
		if(sService != null){
		}
	}
	
	public static void showLoginDialog(UserTask<?, ?, ?> loginSuccessTask) {
		if(sService != null){
		}
	}
	
	public static void showNeedLoginDialog(String msg,
			UserTask<?, ?, ?> loginSuccessTask) {
		if(sService != null){
		}
	}
	
	/**
	 * Unlike the two overloads above, this one does forward to the network service with the task
	 * to run after a successful login.
	 */
	public static void showNeedLoginDialog(UserTask<?, ?, ?> loginSuccessTask) {
		if(sService != null){
			sService.networkService.showNeedLoginDialog(loginSuccessTask);
		}
	}
	
	public static String getIMEI(){
		String ret = null;
		
		if(sService != null){
			ret = sService.networkService.getIMEI();
		}
		
		return ret;
	}
	
	public static boolean isChunghwaOperator(){
		boolean ret = false;
		
		if(sService != null){
			ret = sService.networkService.isChunghwaOperator();
		}
		
		return ret;
	}	
	
	public static boolean noConnectivity(){
		boolean ret = false;
		
		if(sService != null){
		}
		
		return ret;
	}
	
	public static void browsePwForgetURL(){
		if(sService != null){
		}
	}	
	
	public static boolean isOverMember(){
		boolean ret = false;
		
		if(sService != null){
			ret = sService.networkService.isOverMember();
		}
		
		return ret;
	}	

	public static String getCHTIDLoginURL(){
		String ret = null;
		
		if(sService != null){
			ret = sService.networkService.getCHTIDLoginURL();
		}
		
		return ret;			
	}
	
	public static String getDeviceMemberURL(int nAction){
		String ret = null;
		
		if(sService != null){
			ret = sService.networkService.getDeviceMemberURL(nAction);
		}
		
		return ret;			
	}
	
	/**
	 * Defaults to 0 when unbound; the meaning of the status codes is set by the network service.
	 */
	public static int MemberStatus() {
		int ret = 0;

		if (sService != null) {
			ret = sService.networkService.MemberStatus();
		}

		return ret;
	}

	/**
	 * null when unbound rather than an empty list.
	 */
	public static ArrayList<MemberInfo> getMemberList() {
		ArrayList<MemberInfo> ret = null;
		
		if(sService != null){
			ret = sService.networkService.getMemberList();
		}
		
		return ret;
	}
	
	public static void setCHTIDLoginParam(){
		if(sService != null){
			sService.networkService.setCHTIDLoginParam();
		}		
	}
	
	public static void login(){
		if(sService != null){
			sService.networkService.login();
		}		
	}

	public static void Fttxslogin(){
		if (sService != null){
			sService.networkService.Fttxslogin();
		}
	}

	/**
	 * The overload taking a result string forwards it to the network service's matching
	 * Fttxslogin.
	 */
	public static void Fttxslogin(String result){
		if (sService != null){
			sService.networkService.Fttxslogin(result);
		}
	}

	public static void SendUserLog(){
		if (sService != null){
			sService.networkService.SendUserLog();
		}
	}

	public static void Metering(){
		if (sService != null){
			sService.networkService.Metering();
		}
	}

	public static void Fttxslogout(){
		if (sService != null){
			sService.networkService.Fttxslogout();
		}
	}
	
	public static void logout(){
		if(sService != null){
			sService.networkService.logout();
		}		
	}

	public static void DarlingLog() {
		if (sService != null) {
			sService.networkService.DarlingLog();
		}
	}
	
	//-------------------------------Artist/Album-----------------------------------//
	
	public static void clearAllArtistList(){
		if(sService != null){
		}		
	}
	
	public static void getArtistList(KKHttpClient httpClient, String genreID, String indexType,
			String index) {
		if(sService != null){
		}		
	}
	
	//-------------------------------Song-----------------------------------//
	
	public static void getSongList(KKHttpClient httpClient, Handler handler, String artistID, String genreID,
			String albumID, ArrayList<SongInfo> songList) {
		if(sService != null){
		}		
	}
	
	public static SongInfoList getSongInfoList(KKHttpClient httpClient, Handler handler, String topicID,
			String articleID, SongInfoList infoList){
		SongInfoList ret = null;
		
		if(sService != null){
		}
		
		return ret;
	}
	
	public static SongInfoList getSongInfoList(KKHttpClient httpClient, String topicID,
			String articleID){
		SongInfoList ret = null;
		
		if(sService != null){
		}
		
		return ret;
	}
	
	public static void getAlbumList(KKHttpClient httpClient, String artistID, String genreID,
			ArrayList<AlbumInfo> albumList) {
		if(sService != null){
		}		
	}

	//-------------------------------MV-----------------------------------//
	
	public static void getMVList(KKHttpClient httpClient, String channelID, ArrayList<MVInfo> listItems){
		if(sService != null){
			sService.networkService.getMVList(httpClient, channelID, listItems);
		}
	}
	
	/**
	 * Returns "" when unbound, unlike most String getters here, which return null.
	 */
	public static String getFttxsMVURL(){
		return sService != null ? sService.networkService.getCurrentFttxsMVURL() : "";
	}
	
	//-------------------------------Search-----------------------------------//
	
	public static void getLastSearchSongList(ArrayList<SongInfo> songInfos) {
		if(sService != null){
		}		
	}
	
	public static void getSearchSongList(KKHttpClient httpClient, Handler handler, String songName,
			ArrayList<SongInfo> songInfos) {
		if(sService != null){
		}		
	}
	
	//-------------------------------Download/Caching-----------------------------------//
	
	public static HttpEntity getAlbumCoverEntity(KKHttpClient httpClient,String albumID) {
		HttpEntity ret = null;
		
		if(sService != null){
			ret = sService.networkService.getAlbumCoverEntity(httpClient, albumID);
		}
		
		return ret;
	}
	
	public static Bitmap getAlbumCoverBitmap(KKHttpClient httpClient,String albumID) {
		Bitmap ret = null;
		
		if(sService != null){
			ret = sService.networkService.getAlbumCoverBitmap(httpClient, albumID);
		}
		
		return ret;
	}

	public static Bitmap getMVCoverBitmap(KKHttpClient httpClient, String mvPicURL){
		Bitmap ret = null;
		
		if (sService != null) {
			ret = sService.networkService.getMVCoverBitmap(httpClient, mvPicURL);
		}
		
		return ret;
	}
	
	public static HttpEntity getLyricEntity(KKHttpClient httpClient,String song_id, String contentLang) {
		HttpEntity ret = null;
		
		if(sService != null){
			ret = sService.networkService.getLyricEntity(httpClient, song_id, contentLang);
		}
		
		return ret;
	}	
	
	/**
	 * Fills in the content language from getContentLang() and delegates to the three-argument
	 * overload, so both share the same null-service handling.
	 */
	public static HttpEntity getLyricEntity(KKHttpClient httpClient,String song_id) {
		return getLyricEntity(httpClient, song_id, getContentLang());
	}
	
	public static LyricInfo getLyricInfo(KKHttpClient httpClient,String song_id) {
		LyricInfo ret = null;
		
		if(sService != null){
			ret = sService.networkService.getLyricInfo(httpClient, song_id);
		}
		
		return ret;
	}
	
	//-------------------------------DRM-----------------------------------//
	
	public static SongInfo getSongInfo(KKHttpClient httpClient, SongInfo songInfo) {
		SongInfo ret = null;
		
		if(sService != null){
		}
		
		return ret;
	}	
	
	/**
	 * All three flags pass unchanged to the network service, which builds the ticket. null when
	 * unbound.
	 */
	public static TicketInfo getTicketInfo(KKHttpClient httpClient,
			SongInfo songInfo, boolean isDownloaded, boolean fromPlayer, boolean isUnauthorizedSkip) {
		TicketInfo ret = null;
		
		if(sService != null){
			ret = sService.networkService.getTicketInfo(httpClient, songInfo, isDownloaded, fromPlayer, isUnauthorizedSkip);
		}
		
		return ret;
	}
	
	public static HttpEntity getHttpEntity(KKHttpClient httpClient,String songURL) {
		HttpEntity ret = null;
		
		if(sService != null){
			ret = sService.networkService.getHttpEntity(httpClient, songURL);
		}
		
		return ret;
	}

	public static void backupPlayListLoad(){
		if(sService != null){
		}		
	}		
	
	public static void backupPlayListUpload() {
		if(sService != null){
		}		
	}

	//外加功能	
	public static void ChannelLog(String strChannelID){
		if(sService != null){
			sService.networkService.ChannelLog(strChannelID);
		}				
	}

	public static void VideoLog(String strVideoID){
		if(sService != null){
			sService.networkService.VideoLog(strVideoID);
		}				
	}

	public static boolean noCHTUser() {
		boolean ret = false;
		
		if(sService != null){
			ret = sService.networkService.noCHTUser();
		}
		
		return ret;
	}	

	public static boolean inFttxsLoginState() {
		boolean ret = false;
		
		if(sService != null){
			ret = sService.networkService.inFttxsLoginState();
		}
		
		return ret;	
	}
	
	public static boolean inLoginState() {
		boolean ret = false;
		
		if(sService != null){
			ret = sService.networkService.inLoginState();
		}
		
		return ret;
	}
	
	/**
	 * Defaults to "" rather than null when unbound.
	 */
	public static String getContentKey(){
		String ret = "";
		
		if(sService != null){
			ret = sService.networkService.getContentKey();
		}
		
		return ret;
	}

	/**
	 * 0 when unbound; the codes of the login state come from the network service.
	 */
	public static int getLoginState(){
		int ret = 0;
		
		if(sService != null){
			ret = sService.networkService.getLoginState();
		}
		
		return ret;
	}
	
	public static boolean isOverdueMember() {
		boolean ret = false;
		
		if(sService != null){
		}
		
		return ret;
	}

	public static int getTerrID() {
		int ret = 0;
		
		if(sService != null){
		}
		
		return ret;
	}	
	
	public static boolean isFormalMember() {
		boolean ret = false;
		
		if(sService != null){
		}
		
		return ret;
	}
	
	public static boolean canDownloadSong() {
		boolean ret = false;
		
		if(sService != null){
		}
		
		return ret;
	}
	
	public static String getMemberDesc(){
		String ret = null;
		
		if(sService != null){
			ret = sService.networkService.getMemberDesc();
		}
		
		return ret;
	}

	public static String getVersionName(){
		String ret = null;
		
		if(sService != null){
			ret = sService.networkService.getVersionName();
		}
		
		return ret;
	}	

	public static String getLoginUid(){
		String ret = null;
		
		if(sService != null){
			ret = sService.networkService.getLoginUid();
		}
		
		return ret;
	}
	
	public static String getMemberUid(){
		String ret = null;
		
		if(sService != null){
			ret = sService.networkService.getMemberUid();
		}
		
		return ret;
	}		
	
	//-------------------------------Parameter-----------------------------------//
	
	public static String getPrefContentLang(){
		String ret = null;
		
		if(sService != null){
		}
		
		return ret;
	}
	
	public static void setPrefContentLang(String value){
		if(sService != null){
		}		
	}

	public static String getContentLang(){
		String ret = null;
		
		if(sService != null){
		}
		
		return ret;
	}
	
	public static void setContentLang(String lang){
		if(sService != null){
		}		
	}
	
	public static String[] getLangEntries(Context context){
		String[] ret = null;
		
		if(sService != null){
		}
		
		return ret;
	}
	
	public static String[] getLangValues(){
		String[] ret = null;
		
		if(sService != null){
		}

		return ret;
	}
	
	public static String getVersionTag(){
		String ret = null;
		
		if(sService != null){
		}
		
		return ret;
	}
	
	public static boolean checkLicNowTime(){
		boolean ret = false;
		
		if(sService != null){
		}
		
		return ret;
	}

	public static boolean checkLicDueTime(){
		boolean ret = false;
		
		if(sService != null){
		}
		
		return ret;
	}
	
	public static void setLicDueTime(long dueTime){
		if(sService != null){
		}		
	}
	
	/**
	 * Reverses the UTF-16 char sequence: "abc" becomes "cba". A null argument throws
	 * NullPointerException from the StringBuffer constructor.
	 */
	public static String reverseString(String toReverse) {
		StringBuffer buffer = new StringBuffer(toReverse);
		return (buffer.reverse().toString());
	}

	/**
	 * Encodes the input with the platform default charset, so the same string can hash differently
	 * on devices with different defaults. Returns null only if the MD5 algorithm is unavailable.
	 */
	public static String getMd5Hash(String input) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] messageDigest = md.digest(input.getBytes());
			// Signum 1 makes the 16 digest bytes a non-negative number, so toString gives hex
			// digits with no minus sign.
			BigInteger number = new BigInteger(1, messageDigest);
			String md5 = number.toString(16);

			// toString(16) drops leading zeros. A digest whose first byte is 0x0a yields 31
			// digits, and one "0" is prepended to restore the fixed 32-character form.
			while (md5.length() < 32)
				md5 = "0" + md5;

			return md5;
		} catch (NoSuchAlgorithmException ex) {
			KKDebug.e("KKBOX: MD5", ex.toString());
			return null;
		}
	}

	/**
	 * Reads a whole file into memory. Returns null if the file cannot be opened or read, or if
	 * fewer bytes arrive than the length measured at the start. An empty file gives a zero-length
	 * array.
	 */
	public static byte[] getFileBytes(File file) {
		InputStream input = null;

		try {
			input = new FileInputStream(file);
			long length = file.length();
			// The buffer is sized once from the length taken before reading, so bytes appended
			// during the read are not picked up.
			byte[] bytes = new byte[(int) length];

			// Read in the bytes
			int offset = 0;
			int numRead = 0;

			// read may return fewer bytes than asked for, so the loop advances offset until the
			// buffer is full or read returns -1 at end of file.
			while (offset < bytes.length
					&& (numRead = input.read(bytes, offset, bytes.length
							- offset)) >= 0)
				offset += numRead;

			// For a file measured at 100 bytes that shrinks to 80 during the read, offset stops at
			// 80, this test fails and the method falls through to return null.
			if (offset == bytes.length)
				return bytes;

		} catch (Exception ex) {
			KKDebug.e("KKBOX: DownloadUtils.getFileBytes()", ex.toString());
		} finally {
			// Closed in finally so the descriptor is released on success, on the early return and
			// after exceptions. A close failure is logged, not thrown.
			if (input != null) {
				try {
					input.close();
				} catch (Exception ex) {
					KKDebug.e("KKBOX: DownloadUtils.getFileBytes()",
							ex.toString());
				}
			}
		}

		return null;
	}

	/**
	 * Streams an HTTP entity's content into a file. A null entity is a no-op. Errors are logged,
	 * not thrown, so a partly written file can remain.
	 */
	public static void writeFile(HttpEntity entity, File file) {
		if (entity == null)
			return;

		FileOutputStream output = null;

		try {
			// append=false truncates any existing file, so the result holds only this entity's
			// content.
			output = new FileOutputStream(file, false);
			entity.writeTo(output);
		} catch (Exception ex) {
			KKDebug.e("KKBOX: DownloadUtils.writeFile()", ex.toString());
		} finally {
			// output is null only when the constructor itself failed, and then there is nothing to
			// close.
			if (output != null) {
				try {
					output.close();
				} catch (IOException ex) {
					KKDebug.e("KKBOX: DownloadUtils.writeFile()", ex.toString());
				}
			}
		}
	}
	
	public static byte [] getSongKey(){
		byte[] ret = null;
		
		if(sService != null){
		}
		
		return ret;
	}

	public static boolean inFatalMemorySize(){
		boolean ret = false;
		
		if(sService != null){
		}
		
		return ret;
	}
	
	public static File getDownloadedSongFile(String songID){
		File ret = null;
		
		if(sService != null){
		}
		
		return ret;
	}

	public static File getCacheSongFile(String songID){
		File ret = null;
		
		if(sService != null){
		}
		
		return ret;		
	}

	public static File getSmallCoverFile(String albumID){
		File ret = null;
		
		if(sService != null){
		}
		
		return ret;
	}

	public static File getNormalCoverFile(String albumID){
		File ret = null;
		
		if(sService != null){
		}
		
		return ret;
	}	
	
	public static boolean isSDCardMounted(){
		boolean ret = false;
		
		if(sService != null){
		}
		
		return ret;
	}	
	
	/**
	 * null when unbound; otherwise the network service formats the metering data.
	 */
	public static String getMeteringDataString(){
		return sService != null ? sService.networkService.getMeteringDataString() : null;
	}
	
	public static int  getSongStatus(String songID){
		int ret = 0;
		
		if(sService != null){
		}
		
		return ret;
	}	

	public static int  getUserSongNumber(){
		int ret = 0;
		
		if(sService != null){
		}
		
		return ret;
	}	
	
	public static void  setPlayListSongInfos(ArrayList<SongInfo> infos){
		if(sService != null){
		}		
	}

	public static boolean checkMemorySize(){
		boolean ret = true;
		
		if(sService != null){
		}
		
		return ret;
	}		
	
	public static String getSongLength(String songID){
		String ret = null;
		
		if(sService != null){
		}
		
		return ret;
	}	

	public static void updateSongPlayInfos(String songID){
		if(sService != null){
		}		
	}
	
	/**
	 * Forwards to the network service's AddMeter with the song ID; nothing is recorded while
	 * unbound.
	 */
	public static void updateMeterTimes(String songID){
		if(sService != null){
			sService.networkService.AddMeter(songID);
		}		
	}

	public static String getFttxsLastError() {
		return sService != null ? sService.networkService.getFttxsLastError() : null;
	}
	
	/**
	 * Passes the chosen member record to the network service; ignored when unbound.
	 */
	public static void selectMember(MemberInfo mi) {
		if(sService != null){
			sService.networkService.selectMember(mi);
		}
	}

	/**
	 * Fills listItems through the network service using the caller's HTTP client; when unbound the
	 * list is untouched.
	 */
	public static void getChannelList(KKHttpClient httpClient,
			ArrayList<AbsGroupList.IconListItem> listItems) {
		if(sService != null){
			sService.networkService.getChannelList(httpClient,listItems);
		}
	}

	public static void getMVChannelList(KKHttpClient httpClient,
			ArrayList<AbsGroupList.IconListItem> listItems) {
		if(sService != null){
			sService.networkService.getMVChannelList(httpClient,listItems);
		}
	}

	/**
	 * Playing a channel here means asking the network service for that channel's song list; what
	 * starts playback after that is decided there.
	 */
	public static void PlayMusicChannel(String strChannelID) {
		if(sService != null){
			sService.networkService.getChannelSongList(strChannelID);
		}
	}

	/**
	 * The MV counterpart of PlayMusicChannel, calling getChannelMVList with the channel ID.
	 */
	public static void PlayMVChannel(String strChannelID) {
		if(sService != null){
			sService.networkService.getChannelMVList(strChannelID);
		}
	}
	
	/**
	 * Selects an MV by position; the overload below selects by media ID.
	 */
	public static void PlayMV(int nIndex) {
		if(sService != null){
			sService.networkService.PlayMV(nIndex);
		}
	}
	public static void PlayMV(String strMediaID) {
		if(sService != null){
			sService.networkService.PlayMV(strMediaID);
		}
	}
	
	/**
	 * null when unbound rather than an empty list.
	 */
	public static ArrayList<SongInfo> getCurrentSongList() {	
		return sService != null ? sService.networkService.getCurrentSongInfoList() : null;
	}
	public static ArrayList<MVInfo> getCurrentMVList() {	
		return sService != null ? sService.networkService.getCurrentMVInfoList() : null;
	}
	
	/**
	 * Defaults to true, treating an unbound service as having no connectivity. The return type is
	 * boxed Boolean, so unboxing at the call site is needed.
	 */
	public static Boolean isNoConnectivity() {
		return sService != null ? sService.networkService.isNoConnectivity() : true;
	}
}
