package com.tortenia.hifree.android.service;

import android.os.SystemClock;
import android.util.Log;

import com.tortenia.hifree.android.share.KKDebug;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

/**
 * Local HTTP server that streams the growing media cache file to the media player; one connection
 * is served at a time on this thread.
 */
public class KKProxy extends Thread {
	// Proxy will listen at this port
	private static final int SERVER_PORT = 8080;

	// proxy will response this URL
	private static final String MEDIA_SERVER_URL = "http://127.0.0.1:" + SERVER_PORT + "/";

	// delay 0.2 sec. after each buffer written to mediaplayer
	private static final int WRITE_BUFFER_DELAY_TIME = 200;

	// delay 1 sec when buffer is empty.
	private static final int BUFFER_WAIT_TIME = 1000;

	private static final int NO_METHOD = 0;
	private static final int GET_METHOD = 1;
	private static final int HEAD_METHOD = 2;
	private static final int RANGE_METHOD = 3;

	// this buffer is used to read from song cache file
	private static final byte[] MEDIA_BUFFER = new byte[131072];

	// true: running the server, false: server need to stop.
	private volatile boolean isRunning = true;

	private boolean isMediaOutputFinished;
	private volatile boolean isMediaOutputCancelled;

	private MediaProcessor mProcessor;
	private RandomAccessFile songRaf; 

	/**
	 * Set by checkRange for the current request and read later by outputMediaCache and the
	 * Content-Range header.
	 */
	private int _rangeStart;
	private int _rangeEnd;

	private Socket mSocket;
	private volatile ServerSocket serversocket;

	/**
	 * The server thread starts as soon as the object is built.
	 */
	public KKProxy() {
		start();
	}

	/**
	 * Stops the server. Closing the server socket frees the port and ends a wait in accept().
	 */
	public void closeServer() {
		isRunning = false;
		try {
			if (serversocket != null)
				serversocket.close();
		} catch (IOException e) {
			KKDebug.e("KKBOX: KKProxy.closeServer()", e.toString());
		}
	}

	/**
	 * Set the current MediaProcessor and reset the output finished state.
	 * 
	 * @param processor 
	 */
	public void setMediaProcessor(MediaProcessor processor) {
		mProcessor = processor;
		isMediaOutputFinished = false;
	}

	/**
	 * Only flags a cancel while the song has not been fully sent; outputMediaCache clears the flag
	 * when it sees it and when it starts a new send, so a cancel with nothing streaming is dropped.
	 */
	public void stopProxy() {
		if (!isMediaOutputFinished)
			isMediaOutputCancelled = true;
	}

	/**
	 * @return Url of the proxy server and cache file (ex. http://127.0.0.1:8080/cache124.mp3).
	 */
	public String getMediaURL() {
		// The ".mp3" suffix is appended to the cache file name, so the player sees an mp3 URL
		// while the proxy ignores the requested path.
		return MEDIA_SERVER_URL+mProcessor.getMediaCacheFile().getName()+".mp3";
	}

	@Override
	public void run() {
		try {
			// Bound to loopback only, with a backlog of 50; if the port is taken the thread logs
			// and exits without serving.
			serversocket = new ServerSocket(SERVER_PORT, 50, InetAddress.getByName("127.0.0.1"));
		} catch (Exception e) {
			KKDebug.e("KKBOX: KKProxy.run()",e.toString());
			return;
		}

		while (isRunning) {
			mSocket = null;
			BufferedReader input = null;
			DataOutputStream output = null;			
			try {
				mSocket = serversocket.accept();
				input = new BufferedReader(new InputStreamReader(mSocket.getInputStream()));
				output = new DataOutputStream(mSocket.getOutputStream());	        	
				httpHandler(input, output);
			} catch (Exception e) {
				KKDebug.e("KKBOX KKProxy.run()", e.toString());
			} finally {
				// clean resources
				try {
					if (mSocket != null)
						mSocket.close();
					if (input != null)
						input.close();
					if (output != null)
						output.close();
					// Closed here as well so a request that threw inside outputMediaCache does not
					// leave the cache file open.
					if (songRaf != null)
						songRaf.close();
				} catch(Exception e) {
					KKDebug.e("KKBOX KKProxy.run()", e.toString());
				}
				Runtime.getRuntime().gc();
			}
		}
		// Also closed here, for a closeServer that came before the socket was bound.
		closeServer();
	}

	/**
	 * Check if there has a request header for range (ex. Range: bytes=0-5000).
	 * If it has, set _rangeStart and  _rangeEnd.
	 * 
	 * @param input
	 * @param _contentLen
	 * @return Is there a request header for range.
	 */
	private boolean checkRange(BufferedReader input, long _contentLen) {
		boolean isRangeCmd = false;
		String cmdLine;	
		try {
			// Reads header lines until the blank line that ends the request header, or end of
			// stream.
			while ((cmdLine = input.readLine()) != null) {
				if (cmdLine.length() > 0) {
					KKDebug.i(">>>>>" + cmdLine);
					if (cmdLine.startsWith("Range")) {
						int startIdx = cmdLine.indexOf("=");
						// For "Range: bytes=0-5000" this gives start 0 and end 5000, both
						// included; for "bytes=100-" the end becomes the last byte, and
						// "bytes=-500" asks for the last 500 bytes.
						int endIdx = cmdLine.indexOf("-");

						String rangeStartStr = cmdLine.substring(startIdx + 1, endIdx).trim();
						String rangeEndStr = cmdLine.substring(endIdx + 1, cmdLine.length()).trim();

						if (rangeStartStr.length() > 0)
							_rangeStart = Integer.parseInt(rangeStartStr);
						else {
							_rangeStart = (int)_contentLen - Integer.parseInt(rangeEndStr);
							rangeEndStr = "";
						}

						if (rangeEndStr.length() > 0)
							_rangeEnd = Integer.parseInt(rangeEndStr);
						else
							_rangeEnd = (int)_contentLen - 1;
						KKDebug.i("has Range: "+_rangeStart +", "+_rangeEnd );
						isRangeCmd = true;
					}	
				} else
					break;
			}
		} catch (Exception e) {
			KKDebug.e(Log.getStackTraceString(e));
		}
		return isRangeCmd;
	}

	/**
	 * @param input
	 * @return differe method (ex. GET/HEAD) when media player do buffering
	 */
	private int getMethod(BufferedReader input, DataOutputStream output, long _contentLen) {
		try {
			String cmdLine = input.readLine(); // parse first line only
			KKDebug.i(">>>>>" + cmdLine);
			// The result is discarded, so the method match below stays case-sensitive.
			cmdLine.toUpperCase();
			if (cmdLine.startsWith("GET")) {
				boolean isRangeCmd = checkRange(input,_contentLen);
				if (isRangeCmd)
					return RANGE_METHOD;
				else
					return GET_METHOD;
			} else if (cmdLine.startsWith("HEAD"))
				return HEAD_METHOD;
		} catch(Exception e) {
			KKDebug.e("KKBOX: KKProxy.getMethod()",e.toString());
		}
		return NO_METHOD;
	}

	/**
	 * Read media cache file and write byte to the DataOutputStream and let it be
	 * play by media player.
	 * 
	 * @param startPos
	 * @param endPos
	 * @throws IOException 
	 */
	private void outputMediaCache(long startPos, long endPos, long _contentLen, DataOutputStream output) throws IOException {

		// Out-of-range positions, or a song already fully sent, close the socket without sending
		// any body.
		if (isMediaOutputFinished || startPos > _contentLen  || endPos > _contentLen) {
			KKDebug.e("outputMediaCache: error pos" + " > " + startPos + "-" + endPos
					+", isMediaOutputFinished="+isMediaOutputFinished);
			mSocket.close();
			return;
		}

		Runtime.getRuntime().gc();

		songRaf = new RandomAccessFile(mProcessor.getMediaCacheFile(), "rw");

		isMediaOutputCancelled = false;
		long pos = startPos;
		while (pos < endPos) {
			if (isMediaOutputCancelled) {
				isMediaOutputCancelled = false;
				break;
			}

			int loadPos = mProcessor.getLoadPos();
			// Bytes downloaded so far beyond the current position; zero or less means the player
			// is ahead of the download.
			int diff = (int) (loadPos - pos);

			// Waits here until more data is loaded; only a cancel leaves the loop while the
			// download is stalled.
			if (diff <= 0) {
				// buffer empty, wait a second
				SystemClock.sleep(BUFFER_WAIT_TIME);
				continue;
			}

			int readBytes;				
			if (diff > MEDIA_BUFFER.length)
				readBytes = MEDIA_BUFFER.length;
			else
				readBytes = diff;

			songRaf.seek(pos);
			readBytes = songRaf.read(MEDIA_BUFFER, 0, readBytes);

			if (readBytes == -1) {
				// buffer empty, wait a second
				SystemClock.sleep(BUFFER_WAIT_TIME);
				continue;
			}

			// write to media player
			output.write(MEDIA_BUFFER, 0, readBytes);
			output.flush();
			pos += readBytes;
			// Paces output to at most one 128 KiB chunk every 0.2 s.
			SystemClock.sleep(WRITE_BUFFER_DELAY_TIME);
			KKDebug.i("<<<<< pos="+pos);
		}

		// Only a send that reaches the very end marks the song finished, so later requests for it
		// are refused.
		if (pos == _contentLen)
			isMediaOutputFinished = true;

		songRaf.close();
		mSocket.close();
		System.gc();
	}

	/**
	 * @param input
	 * @param output
	 */
	private void httpHandler(BufferedReader input, DataOutputStream output) {
		// Read before parsing, so a MediaProcessor must be set before the first connection.
		long _contentLen = mProcessor.getContentLen();
		try {			
			switch (getMethod(input, output, _contentLen)) {
			case NO_METHOD:
				// (Not Implemented)
				String returnStr = constructHttpHeader(501);
				output.writeBytes(returnStr);
				break;
			case GET_METHOD:
				String headerStr = constructHttpHeader(200, _contentLen);
				output.writeBytes(headerStr);
				// A full GET sends the whole file from 0 to the content length.
				outputMediaCache(0, _contentLen, _contentLen, output);
				break;
			case HEAD_METHOD:
				// (OK)
				returnStr = constructHttpHeader(200, _contentLen);
				output.writeBytes(returnStr);
				break;
			case RANGE_METHOD:
				// (Partial Content) Content-Range carries the requested span.
				String returnRangeStr = constructHttpHeader(206, _contentLen, true);
				output.writeBytes(returnRangeStr);
				outputMediaCache(_rangeStart, _rangeEnd + 1, _contentLen, output);
				break;
			default:
				break;
			}
		} catch(SocketException se) {
			KKDebug.e(Log.getStackTraceString(se));
		} catch (Exception e) {
			KKDebug.e("KKBOX: KKProxy.httpHandler():"+e.toString());
		}
	}

	private String constructHttpHeader(int return_code, long contentLen, boolean hasRange) {
		String s = "HTTP/1.0 ";

		switch (return_code) {
		case 200:
			s = s + "200 OK";
			break;
		case 206:
			s = s + "206 Partial Content";
			break;
		case 400:
			s = s + "400 Bad Request";
			break;
		case 403:
			s = s + "403 Forbidden";
			break;
		case 404:
			s = s + "404 Not Found";
			break;
		case 500:
			s = s + "500 Internal Server Error";
			break;
		case 501:
			s = s + "501 Not Implemented";
			break;
		}

		s = s + "\r\n" ;
		s = s + "Content-Type:audio/mpeg\r\n";	
		s = s + "Accept-Ranges:bytes\r\n";

		if (hasRange)
			s = s + "Content-Range:bytes "+_rangeStart+"-"+_rangeEnd+"/"+contentLen+"\r\n";

		// A range response declares the length of its span.
		s = s + "Content-Length:"+(hasRange ? _rangeEnd - _rangeStart + 1 : contentLen)+"\r\n" ;
		s = s + "\r\n" ; // this denotes end of the header

		return s;
	}

	private String constructHttpHeader(int return_code, long contentLen) {
		return constructHttpHeader(return_code, contentLen, false);
	}

	private String constructHttpHeader(int return_code) {
		// Content length 0 lets error responses end with an empty body.
		return constructHttpHeader(return_code, 0);
	}
}
