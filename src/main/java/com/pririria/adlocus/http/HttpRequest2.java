/*
 * Sends form-encoded parameters to one URL, trying up to a set number of attempts, then passes the
 * last status code and body to an optional listener and to the onResult hook. Callers configure
 * the request with chained setters and addParam, then call run, either directly or on another
 * thread. On each attempt run opens a fresh connection, writes the encoded parameters as the body,
 * and may add Basic auth. It reads the body only on status 200, unzipping it when the server
 * reports gzip.
 */
package com.pririria.adlocus.http;

import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.util.CharArrayBuffer;

public class HttpRequest2 implements Runnable {
    private String url;
    private boolean failed = false;
    /**
     * -999 means no response code has been read yet; each attempt resets it to this value, and an
     * attempt that throws sets it to -2.
     */
    private int statusCode = -999;
    private int maxRetries = 3;
    private boolean debugEnabled = false;
    /**
     * Guards assigning the connection and disconnecting it.
     */
    private Object lock = new Object();
    private int timeoutMillis = 15000;
    /**
     * Maps each parameter name to its value; entries with a null name or value are skipped when
     * encoding.
     */
    private HashMap params = new HashMap();
    private String username = null;
    private String password = null;
    /**
     * When true, run sends the built-in account instead of username and password.
     */
    private boolean useDefaultCredentials = false;
    private String response = null;
    /**
     * Used by readBody when the response has no Charset header; if this is also null, UTF-8 is
     * used.
     */
    private String defaultCharset = null;
    private ResponseListener listener = null;

    /**
     * Holds the current attempt's connection; it is null between attempts.
     */
    HttpURLConnection connection = null;
    
    public static String LOG_TAG = "HxRequest";

    public HttpRequest2(final String url) {
        this.url = url;
    }

    public HttpRequest2() {
    }

    /**
     * Decodes the whole stream into one string and closes it. The charset comes from the
     * response's Charset header, then defaultCharset, then UTF-8.
     */
    private String readBody(final InputStream is) throws IOException {
        int len = connection.getContentLength();
        // The content length only sets the buffer's starting capacity; when it is unknown (-1),
        // 4096 is used instead.
        if (len < 0) {
            len = 4096;
        }

        String charset = connection.getHeaderField("Charset");
        if (charset == null) {
            charset = defaultCharset;
        }
        if (charset == null) {
            charset = "UTF-8";
        }

        final Reader reader = new InputStreamReader(is, charset);
        final CharArrayBuffer buffer = new CharArrayBuffer(len);
        final char[] tmp = new char[1024];
        int l;
        while ((l = reader.read(tmp)) != -1) {
            buffer.append(tmp, 0, l);
        }
        reader.close();
        is.close();
        return buffer.toString();
    }

    /**
     * Messages of 256 characters or more are logged in 256-character pieces. For example, a
     * 600-character message logs 0-256, then 256-512, then 512-600.
     */
    private void logDebug(String msg) {
        if (debugEnabled) {
            int end = msg.length();
            if (end < 256) {
                Log.d(LOG_TAG, msg);
            } else {
                int i = 0;
                int size = 256;
                while (i + size < end) {
                    Log.d(LOG_TAG, msg.substring(i, i + size));
                    i += size;
                }
                Log.d(LOG_TAG, msg.substring(i, end));
            }
        }
    }

    /**
     * Splits long messages the same way as logDebug, attaching the throwable to every piece.
     */
    private void logError(String msg, Throwable tr) {
        if (debugEnabled) {
            int end = msg.length();
            if (end < 256) {
                Log.e(LOG_TAG, msg, tr);
            } else {
                int i = 0;
                int size = 256;
                while (i + size < end) {
                    Log.e(LOG_TAG, msg.substring(i, i + size), tr);
                    i += size;
                }
                Log.e(LOG_TAG, msg.substring(i, end), tr);
            }
        }
    }
    
    /**
     * Writes the bytes in 1024-byte slices, flushing after each, then closes the stream. For
     * example, 2500 bytes go out as 1024, 1024 and 452.
     */
    private static void writeChunked(byte[] bytes, OutputStream output) throws IOException {
        int i = 0;
        int size = 1024;
        int len = bytes.length;
        while (i < len) {
            output.write(bytes, i, (i + size >= len) ? (len - i) : size);
            output.flush();
            i += size;
        }
        output.close();
    }

    /**
     * The loop stops at the first 200. Otherwise statusCode and failed describe the last attempt.
     * resp stays null unless a 200 body was read. The listener and onResult each run once, on the
     * calling thread, after the loop ends.
     */
    @Override
    public void run() {
        String resp = null;
        for (int i = 0; i < maxRetries; i++) {
            statusCode = -999;
            failed = false;
            try {
                Log.d(LOG_TAG,"url : " + url);
                URL u = new URL(url);
                // Resolve the host up front; a lookup failure is ignored here
                try {
                    InetAddress.getByName(u.getHost());
                } catch (UnknownHostException e) {
                }
                // Opened under the same lock that guards the disconnect in the finally block.
                synchronized (lock) {
                    if (u.getProtocol().equals("https")) {
                        connection = (HttpsURLConnection) u.openConnection();
                    } else {
                        connection = (HttpURLConnection) u.openConnection();
                    }
                }
                connection.setConnectTimeout(timeoutMillis);
                connection.setReadTimeout(timeoutMillis);                

                // The body is encoded before headers are set because its length decides both
                // doOutput and Content-Length. It is re-encoded on every attempt.
                byte[] requestBody = encodeParams().getBytes("UTF-8");

                int len = requestBody.length;
                // With no parameters, no output is requested and no body is sent.
                if (len != 0) {
                    connection.setDoOutput(true);
                }

                String user;
                String pass;
                // If either the chosen user or password is null, no authentication is sent.
                if (useDefaultCredentials) {
                    user = "adclient";
                    pass = "YOUR_API_KEY";
                } else {
                    user = username;
                    pass = password;
                }

                if (user != null && pass != null) {
                    // Credentials are given two ways: a process-wide default Authenticator for
                    // server challenges, and an up-front Basic header containing base64 of
                    // user:pass.
                    Authenticator.setDefault(new BasicAuthenticator(this,
                            user, pass));
                    String authString = user + ":" + pass;
                    // getBytes() here uses the platform's default charset.
                    byte[] authEncData = authString.getBytes();
                    String enc = android.util.Base64.encodeToString(authEncData, android.util.Base64.NO_WRAP).trim();
                    connection.setRequestProperty("Authorization", "Basic "
                            + enc);
                }
                connection.setRequestProperty("Accept-Charset", "UTF-8");
                connection.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded;charset=UTF-8");

                // Gzip is requested only on API levels above ECLAIR_MR1.
                if (Build.VERSION.SDK_INT> Build.VERSION_CODES.ECLAIR_MR1)
                connection.setRequestProperty("Accept-Encoding","gzip");
                // Set explicitly, and 0 when there are no parameters.
                connection.setRequestProperty("Content-Length", String.valueOf(len));

                if (len != 0) {
                    writeChunked(requestBody, new BufferedOutputStream(
                            connection.getOutputStream()));
                }
                statusCode = connection.getResponseCode();
                // Only 200 counts as success. Any other status, including other 2xx codes, marks
                // the attempt failed and moves on to the next one.
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    InputStream input = new BufferedInputStream(connection.getInputStream());
                        if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                            logDebug("use gzip");
                            input = new GZIPInputStream(input);
                        }
                    resp = readBody(input);
                    logDebug(u + " Response:: " + resp);
                    failed = false;
                    break;
                } else {
                    failed = true;
                    Log.e(LOG_TAG,u + " StatusCode:" + statusCode);
                }

            } catch (Exception e) {
                e.printStackTrace();
                // -2 marks an attempt that threw, such as a bad URL, a timeout or an I/O error, so
                // it can't be mistaken for an HTTP status.
                statusCode = -2;
                failed = true;
                Log.e(LOG_TAG,"run Exception : " + url + " : " + e.toString());
            } finally {
                // Runs after every attempt, whether it succeeded or not, so each retry starts with
                // connection null.
                synchronized (lock) {
                    if (connection != null) {
                        connection.disconnect();
                        connection = null;
                    }
                }
            }
        }
        // Stored so that getResponse returns the body after run has returned.
        this.response = resp;

        if (this.listener != null) {
            this.listener.onResponse(this.statusCode, resp);
        }
        this.onResult(this.statusCode, resp);
    }

    /**
     * Called after the listener with the same values; it does nothing here.
     */
    protected void onResult(final int status, final String response) {
    }

    /**
     * Applies to both the connect and read timeouts, in milliseconds.
     */
    public final HttpRequest2 setTimeout(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
        return this;
    }
    /**
     * Counts total attempts, not extra ones; zero or a negative value becomes 1.
     */
    public final HttpRequest2 setRetries(int maxRetries) {
        this.maxRetries = maxRetries;
        if (this.maxRetries <= 0) {
            this.maxRetries = 1;
        }
        return this;
    }
    public final HttpRequest2 setDebug(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
        return this;
    }
    public final HttpRequest2 setListener(ResponseListener listener) {
        this.listener = listener;
        return this;
    }
    public final String getResponse() {
        return this.response;
    }

    /**
     * Clears only the explicit username and password; the built-in credentials flag is left as it
     * is.
     */
    public final HttpRequest2 clearCredentials() {
        this.username = null;
        this.password = null;
        return this;
    }
    
    /**
     * A repeated name replaces the earlier value. A null name or value is stored but later skipped
     * by encodeParams.
     */
    public final HttpRequest2 addParam(String name, String value) {
        this.params.put(name, value);
        return this;
    }

    /**
     * Builds name=value pairs joined by &. Only values are URL-encoded in UTF-8; names are trimmed
     * but not encoded. Order follows HashMap iteration. For example, {q: "a b"} gives q=a+b.
     */
    public final String encodeParams() {
        StringBuilder buffer = new StringBuilder();
        Iterator iterator = this.params.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry param = (Map.Entry) iterator.next();
            if (param.getKey() != null && param.getValue() != null) {
                try {
                    buffer.append(((String) param.getKey()).trim()).append(
                            "=").append(
                            URLEncoder.encode((String) param.getValue(),
                                    "UTF-8").trim()).append("&");
                } catch (UnsupportedEncodingException e) {
                    logError(this.url + " PostEncodeError: " + this.params, e);
                }
            }
        }
        // Removes the & added after the last pair; with no pairs the result is empty.
        int i = buffer.lastIndexOf("&");
        if (i != -1) {
            buffer.deleteCharAt(i);
        }
        String parameters = buffer.toString().trim();
        logDebug(this.url + " PostParameters: " + parameters);
        return parameters;
    }

}
