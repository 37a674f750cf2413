/*
 * Fetches a page's body over an HTTP POST, pulls an image address and a link target out of that
 * markup by plain substring search, and loads a bitmap from a URL. The two network methods catch
 * their failures and return "" or null instead of throwing. The two search methods return "" when
 * their marker or closing quote is not found.
 */
package com.tortenia.hifree.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;

public class UtilityHelper {

	/**
	 * The trimmed body is returned only for a 200 response that has an entity; any other status, a
	 * null response or an exception leaves "". The client's finish() runs whether or not the
	 * request threw.
	 */
	public static String GetHTMLSourceCode(String strURL){
		String strResult = "";

		KKHttpClient httpClient = KKHttpClient.getFreeClient();

		HttpPost httpPost = new HttpPost( strURL );

		try {

			HttpResponse response = httpClient.execute( httpPost );

			if( response != null && response.getStatusLine().getStatusCode() == 200 ){

				HttpEntity entity = response.getEntity();

				if( entity != null ){
					strResult = EntityUtils.toString( entity );
					strResult = strResult.trim();
				}
			}

		} catch ( Exception e ) {

		}

		httpClient.finish();
		return strResult;
	}

	public static String GetADImageURL(String strHTMLSourceCode){
		String strResult = "";
		int nStart = strHTMLSourceCode.indexOf("<img src=\"");
		// The test is nStart > 0, so a tag at index 0 counts as missing: "<img src=\"a.png\">"
		// gives nStart 0 and returns "".
		if( nStart > 0 ){
			String strSubCode = strHTMLSourceCode.substring(nStart + "<img src=\"".length());
			// nEnd > 0 also means an empty src value yields "".
			int nEnd = strSubCode.indexOf("\"");
			if( nEnd > 0 ){
				strResult = strSubCode.substring(0,nEnd);
			}
		}
		
		return strResult;
	}

	public static String GetADTargetURL(String strHTMLSourceCode){
		String strResult = "";
		int nStart = strHTMLSourceCode.indexOf("href=\"");
		if( nStart > 0 ){
			String strSubCode = strHTMLSourceCode.substring(nStart + "href=\"".length());
			// The link ends at the first quote followed by '>'; only a non-empty path gets the
			// fixed host prefixed.
			int nEnd = strSubCode.indexOf("\">");
			if( nEnd > 0 ){
				strResult = strSubCode.substring(0,nEnd);
				if(!"".equals(strResult))
					strResult = String.format("%1$s%2$s", "http://portal.example" ,strResult);
			}
		}

		return strResult;
	}
	
	/**
	 * Returns null when connecting, reading or decoding fails; an opened stream is closed in
	 * finally.
	 */
	public static Bitmap GetURLBitmap(URL url){
		Bitmap bmp = null;

		InputStream isCover = null;
		try {			
			URLConnection conn = url.openConnection();
			conn.connect();
			isCover = conn.getInputStream(); 

			if( isCover != null )
				bmp = BitmapFactory.decodeStream(isCover);

		} catch (IOException e) {
		} 
		catch (Exception e) {
		}
		finally {

			if( isCover != null ){
				try {
					isCover.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return bmp;
	}	
}
