/*
 * Streams a song from a ticket URL into a local cache file while an Android media player plays
 * that same file, and fetches the album cover and lyrics alongside. prepareMedia starts
 * PrepareMediaTask, which waits for earlier tasks and checks the song info. For login states 2 and
 * 3 it then gets a ticket, starts PlaySongTask, and creates cover and lyric tasks that
 * loadCoverLyric runs later. PlaySongTask reads the HTTP stream in chunks into the cache through
 * one RandomAccessFile, while the player reads it through another (mediaIS); it prepares the
 * player once enough bytes exist and switches buffering on when loading falls too close to
 * playback. A monitor task times blocked reads and forces a prepare retry or a replay on timeout,
 * while flags such as prepareCancelled, loadPos and isBuffering are shared between these tasks and
 * the public getters.
 */
package com.tortenia.hifree.android.service;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.tortenia.hifree.android.R;
import com.tortenia.hifree.android.io.ROutputStream;
import com.tortenia.hifree.android.share.BitmapUtils;
import com.tortenia.hifree.android.share.KKDebug;
import com.tortenia.hifree.android.util.ActivityUtils;
import com.tortenia.hifree.android.util.KKHttpClient;
import com.tortenia.hifree.android.util.UserTask;
import com.tortenia.hifree.android.xml.LyricInfo;
import com.tortenia.hifree.android.xml.SongInfo;
import com.tortenia.hifree.android.xml.TicketInfo;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpEntity;

public class MediaProcessor implements ActivityUtils.Defs{

    private static final int SAFE_BUF_SIZE = 30 * 1024;
    /**
     * Buffering switches on when fewer than this many loaded bytes (40,960) lie ahead of the
     * estimated playback position.
     */
    private static final int MIN_BUF_SIZE = 40 * 1024;
    /**
     * Once buffering starts, it ends after this many more bytes (204,800) have loaded, capped at
     * the content length.
     */
    private static final int LOAD_BUF_SIZE = 200 * 1024;
    /**
     * Size of the shared read buffer, so one readMedia call copies at most 196,608 bytes.
     */
    private static final int ONLINE_BUF_SIZE = 192 * 1024;
    /**
     * Bytes that must be cached before the first prepare (122,880). initVars does not reset
     * initBufSize, so a later song starts with whatever value monitorBufProcess last set.
     */
    private static final int DEFAULT_INIT_BUF_SIZE = 120 * 1024;
    /**
     * After the player is prepared, one read blocked this long (counted by the monitor in 1 s
     * steps) makes the song replay.
     */
    public static final long READ_TIME_OUT = 120 * 1000;
    /**
     * Before the player is prepared, the monitor's blocked-read count or the wall time since
     * readStartTime reaching 30 s requests a prepare retry.
     */
    public static final long PREPARE_TIME_OUT = 30 * 1000;
    private static final long MONITOR_DELAY_TIME = 1 * 1000;
    private static final long STREAM_LAZY_DELAY_TIME = 300;
    private static final long STREAM_BUSY_DELAY_TIME = 100;
    /**
     * Total time buffering may wait before the song is replayed; waitCacheTime grows by
     * streamDelayTime on each bufferWait call.
     */
    private static final long PLAYER_TIME_OUT = 2 * 60 * 1000;
    
    public static final int HEADER_SIZE = 512;
    /**
     * prepareRetry checks the count with "greater than", so counts 0 through 5 each allow one more
     * attempt: six retries after the first try.
     */
    public static final int MAX_PREPARE_RETRY_TIMES = 5;

    /**
     * At 16 bytes per ms, 60,000 ms of playback maps to 960,000 bytes.
     */
    private static final int MP3_PER_MS_BYTES = 16; //128kbps/8

    /**
     * Message codes for the static handler, sent by skip() to change track on the handler's
     * thread.
     */
    private static final int PLAY_PREV = 1;
    private static final int PLAY_NEXT = 2;
    
    private KKMediaPlayer mPlayer;
    private MediaService mService;
    
    /**
     * Set by cancelAllTask and PrepareMediaTask.onCancelled. The read loop, the monitor and the
     * post-execute callbacks poll it to stop work early.
     */
    private boolean prepareCancelled;
    /**
     * Set to false in PlaySongTask.doInBackground; it picks file or network error messages and
     * turns off the network timeouts in monitorRead.
     */
    private boolean isMediaFromFile;
    private boolean isLazyLoading;
    private boolean isSystemBusy;
    /**
     * Sleep between read-loop passes, recomputed whenever the lazy or busy flag changes.
     */
    private long streamDelayTime;
    private long initBufSize = DEFAULT_INIT_BUF_SIZE;

    /**
     * True from PlaySongTask.doInBackground until that task's onPostExecute or onCancelled.
     */
    private boolean isMediaLoading;
    /** in bytes */
    private long _contentLen;
    /**
     * Count of bytes written to the cache, which is also the offset of the next write.
     */
    private int loadPos;
    /** in milliseconds */
    private int mediaDuration;
    /**
     * Holds the running PlaySongTask. The cover and lyric tasks are only constructed by
     * PrepareMediaTask and run through loadCoverLyric; their onPostExecute sets the field back to
     * null.
     */
    private UserTask<?, ?, ?> songTask;
    private UserTask<?, ?, ?> coverTask;
    private UserTask<?, ?, ?> lyricTask;
    private boolean isSkip;
    /**
     * Stored by prepareMedia and read by skip(): "case_prev" goes back one song; anything else
     * goes forward.
     */
    private String act;
    
    /**
     * Read handle whose descriptor is given to the player; the download writes through a separate
     * handle (rafOut), so the two file pointers move independently.
     */
    private RandomAccessFile mediaIS;
    /**
     * Static, so every MediaProcessor instance shares it; readMedia fills it and copies the bytes
     * straight to the cache and the optional download stream.
     */
    private static final byte mediaInBuf[] = new byte[ONLINE_BUF_SIZE];
        
    /**
     * True once the stream ends with loadPos at or past the content length; isComplete returns
     * false until then.
     */
    private boolean loadFinished;
    private boolean isBuffering;

    /**
     * Deletes every file in the cache directory at construction, so no stale cache file from an
     * earlier instance remains.
     */
    public MediaProcessor(KKMediaPlayer apPlayer, MediaService apService) {
        mPlayer = apPlayer;
        mService = apService;
        clearMediaCache();
    }
    
    public boolean loadFinished() {
        return loadFinished;
    }
    public boolean isBuffering() {
        return isBuffering;
    }
    
    public boolean isMediaLoadingFromNet() {
        return isMediaLoading && !isMediaFromFile;
    }
    public boolean isMediaLoadingFromFile() {
        return isMediaLoading && isMediaFromFile;
    }
    public boolean isMediaFromFile() {
        return isMediaFromFile;
    }
    
    /** true makes streaming use the longer delay between reads */
    public void setLazyLoading(boolean apLazy) {
        isLazyLoading = apLazy;
        refreshStreamDelayTime();
    }
    public boolean isSystemBusy() {
        return isSystemBusy;
    }
    public void setSystemBusy(boolean apBusy) {
        isSystemBusy = apBusy;
        refreshStreamDelayTime();
    }
    /**
     * The 100 ms delay applies only when neither lazy loading nor system busy is set. For example,
     * lazy true and busy false gives 300 ms.
     */
    public void refreshStreamDelayTime() {
        streamDelayTime = !isLazyLoading && !isSystemBusy ?
                STREAM_BUSY_DELAY_TIME : STREAM_LAZY_DELAY_TIME;
    }

    public long getContentLen() {
        return _contentLen;
    }
    public int getLoadPos() {
        return loadPos;
    }
    /**
     * Deletes every file directly under the service's files directory, whatever its name;
     * File.delete does not remove a directory that still has contents.
     */
    private void deleteWidgetCoverFiles() {
        File lParent = mService._service.getFilesDir();
        if (lParent != null) {
            File[] lChildren = lParent.listFiles();
            for (File lFile : lChildren) {
                if (lFile != null && lFile.exists()) {
                    lFile.delete();
                }
            }
        }
    }
    /**
     * Spins without sleeping until the task is cancelled or finished, blocking the calling thread;
     * a null task returns at once.
     */
    private void waitTaskCancelled(UserTask<?, ?, ?> apTask) {
        while (apTask != null && !apTask.isCancelled() && !apTask.isFinished()) {}
    }
    /**
     * Called at the start of PrepareMediaTask.doInBackground, so the wait for the song, cover and
     * lyric tasks happens off the caller's thread.
     */
    public void waitAllTasksCancelled() {
        waitTaskCancelled(songTask);
        waitTaskCancelled(coverTask);
        waitTaskCancelled(lyricTask);
    }
    /**
     * Only tasks that report themselves unfinished are cancelled; cancel is passed true.
     */
    private void cancelTask(UserTask<?, ?, ?> apTask) {
        if (apTask != null && apTask.isNotFinished()) {
            apTask.cancel(true);
        }
    }
    /**
     * The flag is set before the tasks are cancelled, so loops that poll it stop even if a cancel
     * callback comes late.
     */
    public void cancelAllTask() {
        prepareCancelled = true;
        KKDebug.traceStream(">>>>>>>>>>> cancelAllTask: prepareCancelled = true");
        deleteWidgetCoverFiles();
        cancelTask(songTask);
        cancelTask(coverTask);
        cancelTask(lyricTask);
    }

    /**
     * Created with the no-argument Handler constructor, so messages run on the Looper of the
     * thread that first loads this class.
     */
    public static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message apMsg) {
            switch (apMsg.what) {
            case PLAY_PREV:
                KKServiceUtils.playPrev();
                break;

            case PLAY_NEXT:
                KKServiceUtils.playNext();
                break;
            }
        }
    };

    private class PrepareMediaTask extends UserTask<Void, Void, Boolean> {
        
        private SongInfo songInfo;
        private TicketInfo ticketInfo;
        private KKHttpClient httpClient;
        private boolean isDownloaded;
        private boolean isMounted;
        private boolean hasLyrics;
    
        private PrepareMediaTask() {
            super(new Void[0]);
            httpClient = KKHttpClient.getFreeClient();
        }

        @Override
        protected String getUserTaskID() {
            return "PrepareMediaTask";
        }

        /**
         * Starts the song task at once, unlike the cover and lyric tasks, which wait for
         * loadCoverLyric.
         */
        private void playISong() {
            songTask = new PlaySongTask().execute();
        }
        /**
         * Constructs the task without executing it; loadCoverLyric runs it while it is still
         * pending.
         */
        private void loadICover() {
            coverTask = new LoadCoverTask(songInfo.album_id);
        }
        private void loadILyric() {
            // Like the cover task, it waits for loadCoverLyric.
            lyricTask = new LoadLyricTask(songInfo.song_id);
        }
        /**
         * On ticket failure it skips to the neighbouring song when isSkip is set, and otherwise
         * stops the player. On success it resets the error count and starts playback before the
         * cover and lyric tasks are created.
         */
        private void processNormalMember() {
            KKDebug.tracePrepare("processNormalMember");
            if (!setTicketInfo(false, isSkip)) {
                if (isSkip) {
                    skip();
                } else {
                    KKDebug.e("processNormalMember setTicketInfo failed!");
                    mService.stopPlayer();
                }
                return;
            }
            mService.initErrorSongNumber();
            playISong();
            loadICover();
            if (hasLyrics) {
                loadILyric();
            }
        }
        /**
         * Records an error via setErrorSongNumber and then posts the track change to the static
         * handler. act must be non-null here, because act.equals is called on it.
         */
        private void skip() {
            mService.setErrorSongNumber();
            if (act.equals("case_prev")) {
                Message msg = new Message();
                msg.what = PLAY_PREV;
                MediaProcessor.handler.sendMessage(msg);
            } else {
                Message msg = new Message();
                msg.what = PLAY_NEXT;
                MediaProcessor.handler.sendMessage(msg);
            }
        }
        /**
         * Info is fetched when either the info or only the length is missing. A logged-in user
         * gets it from the server, and a null reply fails the check. A user who is not logged in
         * fails only when the info itself is missing; a missing length alone is tolerated.
         */
        private boolean checkSongInfo() {

            boolean needGetSongInfo = songInfo.needGetSongInfo();
            if (needGetSongInfo || songInfo.needGetSongLength()) {
                if (KKServiceUtils.inLoginState()) {
                    songInfo = KKServiceUtils.getSongInfo(httpClient, songInfo);
                    if (songInfo == null) {
                        return false;
                    }
                } else if (needGetSongInfo) {
                    mService.showPlayerNeedLoginError(R.string.need_login_to_play);
                    return false;
                }
            }
            return true;
        }
        /**
         * The isDownloaded and isSkip parameters shadow the fields of the same name; the call's
         * duration is logged in milliseconds.
         */
        private boolean setTicketInfo(boolean isDownloaded, boolean isSkip) {
            KKDebug.updateDebugView("getTicketInfo...");
            long start = System.currentTimeMillis();
            ticketInfo = KKServiceUtils.getTicketInfo(httpClient, songInfo, isDownloaded, true, isSkip);
            KKDebug.i("getTicketInfo:" + (System.currentTimeMillis()-start));
            if (ticketInfo == null) {
                KKDebug.updateDebugView("getTicketInfo null");
                return false;
            } else {
                KKDebug.updateDebugView("getTicketInfo finish");
            }
            return true;
        }
        @Override
        public Boolean doInBackground(Void... params) {
            waitAllTasksCancelled();
            songInfo = mService.getCurSongInfo();
            if (songInfo == null) {
                return false;
            }
            if (!checkSongInfo()) {
                KKDebug.e("PrepareTask.chechSongInfo() failed!");
                mService.stopPlayer();
                return true;
            }
            isMounted = KKServiceUtils.isSDCardMounted();
            isDownloaded = songInfo.isDownloaded();
            hasLyrics = songInfo.hasLyrics();
            switch (KKServiceUtils.getLoginState()) {
            case 2:
            case 3:
                processNormalMember();
                break;
            }
            return true;
        }
        
        @Override
        public void onPostExecute(Boolean result) {
            if (result != null && !result && !prepareCancelled) {
            }
            if (songInfo != null) {
                KKDebug.i(songInfo.song_id+","+songInfo.song_name+","+songInfo.song_length);
            }
            httpClient.finish();
        }
        @Override
        public void onCancelled() {
            prepareCancelled = true;
            httpClient.cancel();
        }
        
        /**
         * Produces the cover plus a mirrored copy, and only when the album ID is non-null and the
         * service reports that this album's cover needs setting; otherwise it returns null.
         */
        private class LoadCoverTask extends UserTask<Void, Void, Bitmap[]> {
            
            private String albumID;
            private KKHttpClient httpClient;
            
            public LoadCoverTask(String apAlbumID) {
                super(new Void[0]);
                albumID = apAlbumID;
                httpClient = KKHttpClient.getFreeClient();
            }
            
            @Override
            protected String getUserTaskID() {
                return "LoadCoverTask";
            }
            @Override
            public Bitmap[] doInBackground(Void... arg0) {
                if (albumID != null && mService.needSetAlbumCover(albumID)) {
                    Bitmap lpCover = KKServiceUtils.getAlbumCoverBitmap(
                            httpClient, 
                            albumID);
                    Bitmap lpMirror = BitmapUtils.createMirrorBitmap(lpCover);
                    return new Bitmap[]{lpCover, lpMirror};
                }
                return null;
            }

            @Override
            public void onPostExecute(Bitmap[] apCoverMirror) {
                if (apCoverMirror != null) {
                    mService.setAlbumCover(albumID, apCoverMirror);
                }
                httpClient.finish();
                coverTask = null;
                KKDebug.tracePrepare("LoadCoverTask.finish");
            }
            @Override
            public void onCancelled() {
                httpClient.cancel();
            }
        }
        
        private class LoadLyricTask extends UserTask<Void, Void, LyricInfo> {

            private String songID;
            private KKHttpClient httpClient;

            public LoadLyricTask(String apSongID) {
                super(new Void[0]);
                songID = apSongID;
                httpClient = KKHttpClient.getFreeClient();
            }

            @Override
            protected String getUserTaskID() {
                return "LoadLyricTask";
            }
            /**
             * Tells the service that lyrics are loading before the background fetch; onPostExecute
             * always sends the finished notice, even when nothing was fetched.
             */
            @Override
            public void onPreExecute() {
                mService.sendLyricLoading();
            }
            @Override
            public LyricInfo doInBackground(Void... arg0) {
                if (mService.needSetLyricList(songID)) {
                    return KKServiceUtils.getLyricInfo(httpClient, songID);
                }
                return null;
            }

            @Override
            public void onPostExecute(LyricInfo apLyricInfo) {
                if (apLyricInfo != null && apLyricInfo.lyrics != null) {
                    mService.setLyricList(songID, apLyricInfo);
                }
                mService.sendLyricLoadFinished();
                httpClient.finish();
                lyricTask = null;
            }
            @Override
            public void onCancelled() {
                httpClient.cancel();
            }
        }
        
        /**
         * Runs the download-and-play loop for one song; prepareRetry re-enters that loop within
         * the same task, so prepareRetryTimes counts across attempts.
         */
        private class PlaySongTask extends UserTask.MediaTask<Void, Void, Boolean> {
            
            private UserTask<?, ?, ?> monitorTask;
            private boolean inMonitor;
            /**
             * True only while readMedia is blocked inside read(); the monitor counts time only
             * while it is set.
             */
            private boolean inRead;
            
            private long waitCacheTime;
            private KKHttpClient httpClient;
            private RandomAccessFile rafOut;
            private OutputStream os;
            /**
             * loadPos value at which the current buffering period ends.
             */
            private long bufOffPos;
            /**
             * Playback byte position, taken from the read handle's file pointer by
             * refreshMediaPos.
             */
            private long mediaPos;
            /**
             * Loaded bytes ahead of playback (loadPos - mediaPos), or -1 until monitorBufProcess
             * recomputes it.
             */
            private long diff;
            private int bytesRead;
            private long prepareWaitTime;
            private long readStartTime;
            private boolean hasPrepared;
            private boolean hasSetInitBufSize;
            private boolean needReplayISong;
            private boolean needPrepareRetry;
            private int prepareRetryTimes;
            private File mediaCache;
            
            private static final String MONITOR_MSG = ">>>cur Load=%,d / %,d, mediaPos=%,d, diff=%,d.";
            private static final String BUFFER_MSG = "===buffering %s: loadPos=%,d / %,d, mediaPos=%,d, diff=%,d.";
    
            /**
             * Polls once per second on its own task, so timeouts and buffering are still checked
             * while the read loop is stuck in a blocking read.
             */
            private class MediaMonitorTask extends UserTask<Void, Void, Void> {
                
                private int readWaitTime;

                private MediaMonitorTask() {
                    super(new Void[0]);
                }

                @Override
                protected String getUserTaskID() {
                    return "MediaMonitorTask";
                }
                /**
                 * Applies only to network media. Thirty ticks of a blocked read before prepare
                 * (30,000 ms) finish the client and request a retry; 120 ticks after prepare
                 * request a replay. Otherwise, once the player is prepared, it re-runs the
                 * buffering check from this thread.
                 */
                private boolean monitorRead() {
                    if (!isMediaFromFile) {
                        if (!hasPrepared) {
                            if (readWaitTime >= PREPARE_TIME_OUT) {
                                KKDebug.tracePrepare("readWaitTime >= PREPARE_TIME_OUT");
                                KKDebug.updateDebugView("readWaitTime > PREPARE_TIME_OUT");
                                httpClient.finish();
                                needPrepareRetry = true;
                                return false;
                            }
                        } else if (readWaitTime >= READ_TIME_OUT) {
                            KKDebug.tracePrepare("readWaitTime >= READ_TIME_OUT");
                            KKDebug.updateDebugView("readWaitTime > READ_TIME_OUT");
                            httpClient.finish();
                            needReplayISong = true;
                            return false;
                        } else if (mPlayer.isPrepared()) {
                            refreshMediaPos();
                            if (!monitorBufProcess()) {
                                return false;
                            }
                        }
                    }
                    return true;
                }
                @Override
                public Void doInBackground(Void... params) {
                    // The blocked time accumulates only across consecutive ticks that find inRead
                    // set, and a tick that finds it clear resets the count to zero. Each tick adds
                    // 1,000 ms before sleeping, so a read that started just before a tick counts a
                    // full second.
                    while (inMonitor && !prepareCancelled) {
                        if (inRead) {
                            readWaitTime += MONITOR_DELAY_TIME;
                            KKDebug.updateDebugView("readWaitTime = " + (double) (readWaitTime / 1000) + "s.");
                            if (!monitorRead()) {
                                return null;
                            }
                        } else {
                            readWaitTime = 0;
                        }
                        SystemClock.sleep(MONITOR_DELAY_TIME);
                    }
                    return null;
                }
            }

            protected String getUserTaskID() {
                return "PlaySongTask";
            }
            public PlaySongTask() {
                super(new Void[0]);
                httpClient = KKHttpClient.getFreeClient();
            }
            
            /**
             * Resets the per-attempt state before each pass of writeToMediaCache, including
             * retries. prepareRetryTimes and initBufSize are left as they are.
             */
            private void initVars() {
                KKDebug.updateDebugView("initVars");
                hasPrepared = false;
                isBuffering = false;
                hasSetInitBufSize = false;
                needReplayISong = false;
                needPrepareRetry = false;
                loadFinished = false;
                loadPos = 0;
                mediaPos = 0;
                bytesRead = 0;
                bufOffPos = 0;
                readStartTime = 0;
                waitCacheTime = 0;
                prepareWaitTime = 0;
                rafOut = null;
                os = null;
            }
            
            /**
             * Opens the cache file for playing and writing, and the encrypted
             * download stream if a download file is given.
             */
            private boolean initMedia(File apDownloadFile) throws IOException {
                // Both handles are sized to the full content length before any data arrives, and
                // the old handle is closed first. doInBackground passes null, so the encrypted
                // ROutputStream is opened only when a download file is given and a key is
                // returned.
                KKDebug.updateDebugView("initMedia");
                mediaCache = getMediaCacheFile();
                if (mediaCache == null) {
                    KKDebug.tracePrepare("Error in PlaySongTask.initMedia(): mediaCache == null");
                    return false;
                }
                if (mediaCache.exists()) {
                    mediaCache.delete();
                }
                closeMediaIS();
                mediaIS = new RandomAccessFile(mediaCache, "rw");
                mediaIS.setLength(_contentLen);
                mediaIS.seek(0);
                rafOut = new RandomAccessFile(mediaCache, "rw");
                rafOut.setLength(_contentLen);
                if (apDownloadFile != null) {
                    byte[] lpInputKey = KKServiceUtils.getSongKey();
                    if (lpInputKey != null) {
                        os = new ROutputStream(new FileOutputStream(apDownloadFile),
                                lpInputKey);
                    }
                }
                return true;
            }
            
            /**
             * Records the start time that monitorPrepareProcess measures its prepare timeout from.
             */
            private void monitorStart(File apDownloadFile) {
                readStartTime = System.currentTimeMillis();
                inMonitor = true;
                monitorTask = new MediaMonitorTask().execute();
            }
            /**
             * Clearing inMonitor ends the monitor loop at its next check; the cancel call covers a
             * monitor that is sleeping.
             */
            private void monitorFinish() {
                inMonitor = false;
                if (monitorTask != null) {
                    monitorTask.cancel(true);
                }
            }
            /**
             * Returns false at end of stream. If loadPos is short of the content length, network
             * media is marked for replay; otherwise loading is marked finished at 100%. Each chunk
             * is written at loadPos through rafOut, so a read of 8,192 bytes at loadPos 0 fills
             * bytes 0 to 8,191 and moves loadPos to 8,192.
             */
            private boolean readMedia(InputStream apMediaIS) throws IOException {
                long start;
                String desc = "";
                if (hasPrepared) {
                    desc = "read: ";
                } else {
                    desc = "prepare: ";
                }
                KKDebug.updateDebugView(desc);
                start = System.currentTimeMillis();
                inRead = true;
                bytesRead = apMediaIS.read(mediaInBuf);
                inRead = false;
                if (bytesRead == -1) {
                    if (loadPos < _contentLen) {
                        KKDebug.updateDebugView("read: bytesRead == -1");
                        if (!isMediaFromFile) {
                            needReplayISong = true;
                        }
                    } else {
                        KKDebug.updateDebugView("read: finish");
                        loadFinished = true;
                        mPlayer.setPreparedPercent(100);
                    }
                    return false;
                }
                rafOut.seek(loadPos);
                rafOut.write(mediaInBuf, 0, bytesRead);
                if (os != null) {
                    os.write(mediaInBuf, 0, bytesRead);
                }
                loadPos += bytesRead;
                KKDebug.updateDebugView(desc + bytesRead/1024 + "K in " + 
                        (System.currentTimeMillis() - start)/1000.0 + "s. diff=" + diff/1024 + "K");
                return true;
            }
            /**
             * A file shorter than initBufSize is ready once all of it is loaded, for example a
             * 100,000-byte song against the default 122,880.
             */
            private boolean isReadyToPrepare() {
                return loadPos >= initBufSize || loadPos == _contentLen;
            }
            /**
             * Progress is reported against initBufSize. A failed prepare, or more than 30 s of
             * wall time since readStartTime without enough data, requests a retry. An exception
             * returns false without the retry flag, so the loop ends and falls to the error
             * branch.
             */
            private boolean monitorPrepareProcess() {
                mPlayer.sendBuffering(true, getProgress(loadPos, initBufSize), "monitorPrepareProcess");
                prepareWaitTime = System.currentTimeMillis() - readStartTime;
                KKDebug.updateDebugView("prepareWaitTime = " + (double) (prepareWaitTime/1000) + "s.");
                try {
                    if (isReadyToPrepare()) {
                        if (mPlayer.prepare(mediaIS.getFD())) {
                            hasPrepared = true;
                        } else {
                            needPrepareRetry = true;
                            return false;
                        }
                    } else if (prepareWaitTime > PREPARE_TIME_OUT) {
                        KKDebug.updateDebugView("prepareWaitTime > PREPARE_TIME_OUT");
                        needPrepareRetry = true;
                        return false;
                    }
                } catch (Exception e) {
                    /** Exceptions after the task is cancelled are expected and not logged. */
                    if (!prepareCancelled) {
                        KKDebug.tracePrepareError(Log.getStackTraceString(e));
                    }
                    return false;
                }
                return true;
            }
            /**
             * Clamped to 0..100, e.g. 61,440 of 122,880 gives 50. With a zero total, 0/0 is NaN,
             * which casts to 0, and a positive load over 0 is Infinity, which casts to
             * Integer.MAX_VALUE and clamps to 100.
             */
            private int getProgress(long aiCurLoad, long aiTotal) {
                int progress = (int) ((double) aiCurLoad / aiTotal * 100);
                if (progress < 0) {
                    progress = 0;
                }
                if (progress > 100) {
                    progress = 100;
                }
                return progress;
            }
            /**
             * Turning lazy loading off drops the loop delay to 100 ms, unless the system is marked
             * busy.
             */
            private void bufferOn() {
                isBuffering = true;
                setLazyLoading(false);
                mPlayer.sendBuffering(isBuffering, 0, "bufferOn");
                KKDebug.traceStream(String.format(BUFFER_MSG, "on", loadPos, _contentLen, mediaPos, diff));
            }
            /**
             * Progress is loadPos over bufOffPos, not counted from where buffering began. Starting
             * at 100 KB gives bufOffPos 300 KB, so at 200 KB it shows 66. Reaching PLAYER_TIME_OUT
             * ends buffering and requests a replay.
             */
            private boolean bufferWait() {
                waitCacheTime += streamDelayTime;
                KKDebug.traceStream(String.format(BUFFER_MSG, "wait", loadPos, _contentLen, mediaPos, diff));
                if (waitCacheTime < PLAYER_TIME_OUT) {
                    mPlayer.sendBuffering(isBuffering, getProgress(loadPos, bufOffPos), "bufferWait");
                    return true;
                } else {
                    isBuffering = false;
                    setLazyLoading(true);
                    mPlayer.sendBuffering(isBuffering, 0, "bufferWait: waitCacheTime > PLAYER_TIME_OUT");
                    needReplayISong = true;
                    return false;
                }
            }
            /**
             * Resetting waitCacheTime gives the next buffering period the full PLAYER_TIME_OUT.
             */
            private void bufferOff() {
                KKDebug.traceStream(String.format(BUFFER_MSG, "off", loadPos, _contentLen, mediaPos, diff));
                isBuffering = false;
                setLazyLoading(true);
                waitCacheTime = 0;
                mPlayer.sendBuffering(isBuffering, 100, "bufferOff");
            }
            /**
             * The player was prepared with this handle's descriptor, and getFilePointer reports
             * that descriptor's current offset. A pointer equal to the content length keeps the
             * previous mediaPos, and an exception sets -1.
             */
            private void refreshMediaPos() {
                diff = -1;
                try {
                    long lFilePointer = mediaIS.getFilePointer();
                    if (lFilePointer != _contentLen) {
                        mediaPos = lFilePointer;
                    }
                } catch (Exception e) {
                    mediaPos = -1;
                    KKDebug.tracePrepare("Error in PlaySongTask.refreshMediaPos(): "+e);
                }
            }
            /**
             * Buffering is forced off once the whole file is loaded. Otherwise, with loadPos
             * 500,000 and mediaPos 470,000 the diff is 30,000, under 40,960, so buffering starts
             * and ends at 704,800. The first positive diff also sets initBufSize to 3% of the
             * length: 5,000,000 / 100 * 3 = 150,000, dividing first.
             */
            private boolean monitorBufProcess() {
                /** check the end of song */
                if (loadPos == _contentLen) {
                    if (isBuffering) {
                        bufferOff();
                    }
                    return true;
                }
                diff = loadPos - mediaPos;
                if (!hasSetInitBufSize && diff > 0) {
                    initBufSize = _contentLen / 100 * 3; // 3% of the content length
                    hasSetInitBufSize = true;
                }
                if (isBuffering) {
                    if (loadPos < bufOffPos) {
                        if (!bufferWait()) {
                            return false;
                        }
                    } else {
                        bufferOff();
                    }
                } else {
                    if (diff < MIN_BUF_SIZE) {
                        bufferOn();
                        bufOffPos = loadPos + LOAD_BUF_SIZE;
                        bufOffPos = bufOffPos >= _contentLen ? _contentLen : bufOffPos;
                    }
                }
                return true;
            }
            /**
             * Runs only after the whole file has loaded. A temporary player reads the cache to
             * measure the duration, e.g. 215,400 ms stored as "215". The song length and a refresh
             * notice change only when that text differs, and the player is released in finally.
             */
            private void refreshMediaDuration() {
                if (!prepareCancelled && loadPos == _contentLen) {
                    File file = getMediaCacheFile();
                    if (file == null) {
                        return;
                    }
                    MediaPlayer tmpPlayer = new MediaPlayer();
                    try (FileInputStream in = new FileInputStream(file)) {
                        tmpPlayer.setDataSource(in.getFD());
                        tmpPlayer.prepare();
                        mediaDuration = tmpPlayer.getDuration();
                        tmpPlayer.stop();
                        if (mediaDuration > 0) {
                            String newLen = Integer.toString(mediaDuration / 1000);
                            if (!newLen.equals(songInfo.song_length)) {
                                songInfo.song_length = newLen;
                                mPlayer.sendDurationRefresh();
                            }
                        }
                    } catch (Exception e) {
                        KKDebug.e("MediaServer.refreshMediaDuration()", Log.getStackTraceString(e));
                    } finally {
                        tmpPlayer.release();
                    }
                }
            }
            /**
             * File media or more than five retries shows a timeout error instead. Otherwise a new
             * HTTP client and stream are taken, and writeToMediaCache is entered again from inside
             * the current call.
             */
            private void prepareRetry(File file) throws IOException {
                if (isMediaFromFile || prepareRetryTimes > MAX_PREPARE_RETRY_TIMES) {
                    mService.showNetworkPlayerError(R.string.player_time_out, 
                            "MediaProcessor.writeToMediaCache");
                    return;
                }
                ++prepareRetryTimes;
                KKDebug.updateDebugView("prepare retry: " + prepareRetryTimes);
                KKDebug.traceStream("Preare retry: " +prepareRetryTimes);
                httpClient.finish();
                httpClient = KKHttpClient.getFreeClient();
                // initVars drops rafOut, so this attempt's handle is closed first.
                rafOut.close();
                writeToMediaCache(getISongIS(), file);
            }
            /**
             * A cancelled or null stream returns true, a failed initMedia returns false, and any
             * exception during loading returns false. Each loop pass reads one chunk, then either
             * tries to prepare or checks buffering, then sleeps. Afterwards a replay is left to
             * onPostExecute, a retry recurses, and otherwise an unfinished load with an unprepared
             * player shows an error before the duration is measured.
             */
            private boolean writeToMediaCache(InputStream apISongIS, File apDownloadFile) {
                boolean lpCacheFileValid = true;
                if (!prepareCancelled) {
                    if (apISongIS == null) {
                        if (isMediaFromFile) {
                            mService.showPlayerError(R.string.song_play_failure, 
                                    "getFSongIS == null");
                        } else {
                            mService.showNetworkPlayerError(R.string.song_play_network_failure, 
                                    "getISongIS == null");
                        }
                        return lpCacheFileValid;
                    }
                    initVars();
    
                    try {
                    	// Checked again after initVars because cancellation may arrive between the
                    	// first check and here.
                    	if (prepareCancelled) {
                    	    return true;
                    	}
                        if (!initMedia(apDownloadFile)) {
                            return false;
                        }
                        setLazyLoading(false); // streaming mp3 or download, quickly loading
                        monitorStart(apDownloadFile);
                        while (true) {
                            if (prepareCancelled) {
                                return true;
                            }
                            /********* read ********/
                            if (!readMedia(apISongIS)) {
                                break;
                            }
                            /********* prepare ********/
                            if (hasPrepared) {
                                if (mPlayer.isPrepared()) {
                                    refreshMediaPos();
                                    if (!monitorBufProcess()) {
                                        break;
                                    }
                                }
                                KKDebug.traceStream(String.format(MONITOR_MSG, loadPos, _contentLen, mediaPos, diff));
                                SystemClock.sleep(streamDelayTime);
                            } else { // waitPrepare
                                if (monitorPrepareProcess()) {
                                    KKDebug.traceStream(String.format(MONITOR_MSG, loadPos, _contentLen, mediaPos, diff));
                                    SystemClock.sleep(streamDelayTime);
                                } else {
                                    break;
                                }
                            }
                        }
                        // Stops the monitor before the follow-up step, so a retry's new monitor
                        // does not run alongside this one.
                        monitorFinish();
                        if (needReplayISong) {
                            // the replay is requested in onPostExecute()
                        } else if (needPrepareRetry) {
                            prepareRetry(apDownloadFile);
                        } else {
                            if (!loadFinished && !prepareCancelled && mPlayer.isUnPrepared()) {
                                if (isMediaFromFile) {
                                    mService.showPlayerError(R.string.song_play_failure, 
                                            "writeToMediaCache: isMediaFromFile");
                                } else {
                                    mService.showPlayerError(R.string.song_play_network_failure, 
                                            "writeToMediaCache: !isMediaFromFile");
                                }
                            }
                            refreshMediaDuration();
                        }
                    } catch (SocketException e) {
                        KKDebug.e("KKBOX: MediaProcessor.writeToMediaCache()", 
                                Log.getStackTraceString(e));
                        needReplayISong = true;
                        lpCacheFileValid = false;
                    } catch (SocketTimeoutException e) {
                        KKDebug.e("KKBOX: MediaProcessor.writeToMediaCache()", 
                                Log.getStackTraceString(e));
                        needReplayISong = true;
                        lpCacheFileValid = false;
                    } catch (Exception e) {
                        KKDebug.e("KKBOX: MediaProcessor.writeToMediaCache()", 
                                Log.getStackTraceString(e));
                        lpCacheFileValid = false;
                    } finally {
                        // Closes the network stream, both cache handles and the download stream in
                        // one try, so an exception on one close skips the closes after it.
                        try {
                            if (apISongIS != null) {
                                apISongIS.close();
                            }
                            if (mediaIS != null) {
                                mediaIS.close();
                            }
                            if (rafOut != null) {
                                rafOut.close();
                            }
                            if (os != null) {
                                os.close();
                            }
                        } catch (Exception e) {
                            KKDebug.e("KKBOX: MediaServer.writeToMediaCache.close()", e.toString());
                        }
                    }
                }
                return lpCacheFileValid;
            }
            /**
             * Returns null when there is no ticket, no entity or no content. It also updates the
             * short-version flag from the ticket and takes _contentLen from the entity's content
             * length, which the cache sizing depends on.
             */
            private InputStream getISongIS() {
                if (ticketInfo == null) {
                    return null;
                }
                HttpEntity lpEntity = KKServiceUtils.getHttpEntity(
                        httpClient, 
                        ticketInfo.getSongUrl());
                if (lpEntity == null) {
                    return null;
                }
                try {
                    KKServiceUtils.setShortVersion(ticketInfo.isShortVersion());
                    InputStream lpIS = lpEntity.getContent();
                    if (lpIS == null) {
                        return null;
                    }
                    _contentLen = lpEntity.getContentLength();
                    return lpIS;
                } catch (Exception e) {
                    KKDebug.e("KKBOX: MediaServer.getISongIS()", e.toString());
                }
                return null;
            }
            /**
             * Only the network path exists here. The duration and short-version flag are reset
             * first so values from the previous song are not reported.
             */
            @Override
            public Boolean doInBackground(Void... params) {
                isMediaLoading = true;
                mediaDuration = 0;
                KKServiceUtils.setShortVersion(false);
                isMediaFromFile = false;
                KKDebug.tracePrepare("PlaySongTask. from internet");
                return writeToMediaCache(getISongIS(), null);
            }

            @Override
            public void onPostExecute(Boolean result) {
                if (!prepareCancelled) {
                    isMediaLoading = false;
                    httpClient.finish();
                    songTask = null;
                    KKDebug.tracePrepare("PlaySongTask.finish");
                    if (needReplayISong) {
                        KKServiceUtils.replayAndShowToast();
                    } else if (result != null && !result) {
                    }
                }
            }
            @Override
            public void onCancelled() {
                isMediaLoading = false;
                monitorFinish();
                if (mediaCache != null && mediaCache.exists()) {
                    mediaCache.delete();
                }
                httpClient.cancel();
            }
        }
    }
    
    /**
     * aisSkip is unboxed on assignment, so a null value throws. Each call starts a new
     * PrepareMediaTask, which first waits for the previous tasks.
     */
    public void prepareMedia(final Boolean aisSkip, final String aAct) {
        isSkip = aisSkip;
        act = aAct;
        new PrepareMediaTask().execute();
    }
    
    /**
     * Runs the cover and lyric tasks only while they report pending. Calling it before
     * PrepareMediaTask creates them, or after they have run, does nothing.
     */
    public void loadCoverLyric() {
        if (coverTask != null && coverTask.isPending()) {
            coverTask.execute();
        }
        if (lyricTask != null && lyricTask.isPending()) {
            lyricTask.execute();
        }
    }

    /**
     * Replaces mediaIS with a fresh handle at offset 0 and returns its descriptor, so
     * refreshMediaPos follows the new handle. Returns null when there is no cache directory or the
     * open fails.
     */
    public FileDescriptor switchMediaFD() {
        FileDescriptor lpFD = null;
        closeMediaIS();
        File lpCache = getMediaCacheFile();
        if (lpCache != null) {
            try {
                mediaIS = new RandomAccessFile(lpCache, "rw");
                mediaIS.seek(0);
                lpFD = mediaIS.getFD();
            } catch (IOException e) {
                KKDebug.e("MediaServer.getMediaFD()", e.toString());
            }
        }
        return lpFD;
    }

    /**
     * The field is cleared only when close succeeds; after an IOException the old handle stays
     * referenced.
     */
    public void closeMediaIS() {
        if (mediaIS != null) {
            try {
                mediaIS.close();
                mediaIS = null;
            } catch (IOException e) {
                KKDebug.e("MediaServer.closeMediaIS()", e.toString());
            }
        }
    }

    /** estimated byte position of playback */
    private long getMediaPos() {
        // For example, 90,000 ms maps to 1,440,000 bytes, capped at the content length.
        int playMs = mPlayer.getCurrentPosition();
        int playBytes = playMs * MP3_PER_MS_BYTES;
        return playBytes < _contentLen ? playBytes : _contentLen;
    }

    /**
     * Playback counts as complete within 16,000 bytes of the end. With a length of 4,000,000 and a
     * position of 3,990,000, the gap of 10,000 gives true.
     */
    private boolean isOMXComplete() {
        boolean complete = true;
        long lMediaPos = getMediaPos();
        if (lMediaPos >= 0) {
            // more than about one second of audio left
            if (Math.abs(lMediaPos - _contentLen) > 16000L) {
                complete = false;
            }
            KKDebug.i("isComplete: " + complete + ", mediaPos: " + lMediaPos + ", _contentLen: " + _contentLen);
        }
        return complete;
    }

    /**
     * Returns false until loading has finished, however far playback has gone.
     */
    public boolean isComplete() {
        return !loadFinished ? false : isOMXComplete();
    }

    public int getMediaDuration() {
        return mediaDuration;
    }

    public boolean prepareCancelled() {
        return prepareCancelled;
    }

    /**
     * The instance's hash code keeps the name per instance; the leading slash joins it onto the
     * directory path.
     */
    private String getMediaFileName() {
        return "/kma" + hashCode();
    }

    /**
     * Returns null when the cache directory is missing; the file itself may not exist yet.
     */
    public File getMediaCacheFile() {
        File lpCache = null;
        File lpCacheDir = mService._service.getCacheDir();
        if (lpCacheDir != null && lpCacheDir.exists()) {
            lpCache = new File(lpCacheDir.getAbsolutePath() + getMediaFileName());
        }
        return lpCache;
    }

    /**
     * Deletes every file in the cache directory, not only this instance's cache file.
     */
    public void clearMediaCache() {
        File lpCacheDir = mService._service.getCacheDir();
        if (lpCacheDir != null && lpCacheDir.exists()) {
            for (File lFile : lpCacheDir.listFiles()) {
                if (lFile != null && lFile.exists()) {
                    lFile.delete();
                }
            }
        }
    }

    /**
     * Tasks are cancelled first so no loop keeps writing while the handle is closed and the cache
     * deleted.
     */
    public void close() {
        cancelAllTask();
        closeMediaIS();
        clearMediaCache();
    }
}
