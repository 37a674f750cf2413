/*
 * Wraps the Apache HTTP client with fixed timeouts, a retry policy and in-use and cancelled flags,
 * so a caller takes a fresh client from getFreeClient, runs executeRequest, then calls finish or
 * cancel. All instances share one static parameter set and scheme registry but each builds its own
 * thread-safe connection manager, which finish and cancel shut down, so a client is not meant to
 * send again after either. executeRequest keeps the request so abort can stop it. In debug builds
 * it also starts a background watchdog that reports elapsed time while _inExcute stays true.
 */
package com.tortenia.hifree.android.util;

import android.os.SystemClock;

import com.tortenia.hifree.android.share.KKDebug;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

public class KKHttpClient extends DefaultHttpClient implements HttpRequestRetryHandler {


    /**
     * Milliseconds; used for the socket connect timeout, for the wait for a pooled connection and
     * as the watchdog's stopping point.
     */
    private final static int CONNECTION_TIME_OUT = 20000;
    /**
     * Read timeout of two minutes between data packets once connected.
     */
    private final static int SO_TIME_OUT = 120000;
    private final static int CONNECTION_POOL_SIZE = 10;
    private final static long MONITOR_DELAY_TIME = 1000;
    private final static int MAX_RETRY_COUNT = 3;
    
    /**
     * Set by use and cleared by cancel and finish; callers read it through inUse.
     */
    private boolean _inUse = false;
    private boolean _inExcute = false;
    /**
     * Stays true after cancel until finish resets it.
     */
    private boolean _isCancelled = false;
    private HttpUriRequest _request;
    private String _execFrom;
    
    private static final HttpParams params;
    private static final SchemeRegistry schemeRegistry = new SchemeRegistry();
    
    static {
        // Built once per class load: ConnManagerParams.setTimeout bounds the wait for a free
        // pooled connection, while the HttpConnectionParams values bound socket connect and read.
        params = new BasicHttpParams();
        ConnManagerParams.setTimeout(params, CONNECTION_TIME_OUT);
        ConnManagerParams.setMaxTotalConnections(params, CONNECTION_POOL_SIZE);
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIME_OUT);
        HttpConnectionParams.setSoTimeout(params, SO_TIME_OUT);
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
    }
    
    public static KKHttpClient getFreeClient() {
        // Returns a new instance on each call, already flagged in use; nothing here pools or
        // reuses clients.
        return new KKHttpClient().use();
    }

    private KKHttpClient() {
        super(new ThreadSafeClientConnManager(params, schemeRegistry), params);
        
        // Sends every I/O failure during execute through retryRequest below.
        setHttpRequestRetryHandler(this);
    }
    
    public HttpResponse executeRequest(HttpUriRequest request) throws ClientProtocolException, IOException {
        KKDebug.i("XML Parser", "NET: excute start!");
        long startTime = System.currentTimeMillis();
        _inExcute = true;
        _request = request;
        // Only the path is kept, for the watchdog's debug messages.
        _execFrom = _request.getURI().getPath();
        if(KKDebug.IN_DEBUG) { // NetMonitorTask for debug
            // Cancels a watchdog left from an earlier call so only one runs per client.
            if(monitorTask != null) monitorTask.cancel(true);
            monitorTask = new NetMonitorTask().execute();
        }
        
        // Blocks until a response or an exception; if it throws, _inExcute stays true until cancel
        // or finish clears it.
        HttpResponse res = super.execute(_request);
        _inExcute = false;
        KKDebug.i("XML Parser", "NET: excute:" + (System.currentTimeMillis() - startTime));
        return res;
    }
    
    // NetMonitorTask
    private UserTask<?, ?, ?> monitorTask;
    /**
     * Counts one MONITOR_DELAY_TIME tick before each sleep and posts elapsed seconds to the debug
     * view. For example, after 20 ticks executeWaitTime reaches 20000, matches
     * CONNECTION_TIME_OUT, and the task stops even if the request is still running.
     */
    private class NetMonitorTask extends UserTask<Void, Void, Void> {
        private int executeWaitTime;
        @Override
        public Void doInBackground(Void... v) {
            // Ends as soon as executeRequest returns, cancel clears the flag, or the task itself
            // is cancelled.
            while(_inExcute && !isCancelled()) {
                executeWaitTime += MONITOR_DELAY_TIME;
                KKDebug.updateDebugView("executeWaitTime = "+((double)executeWaitTime/1000)+""+_execFrom);
                if(executeWaitTime >= CONNECTION_TIME_OUT) {
                    KKDebug.updateDebugView("executeWaitTime > CONNECTION_TIME_OUT");
                    KKDebug.i("executeWaitTime >= CONNECTION_TIME_OUT");
                    return null;
                }
                SystemClock.sleep(MONITOR_DELAY_TIME);
            }
            return null;
        }
        
        @Override
        protected String getUserTaskID() {
            return "NetMonitorTask";
        }
    }

    
    /**
     * Called by the client after each failed attempt; executionCount starts at 1 and grows with
     * each failure of the same request.
     */
    public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {

        // Allows at most three retries: a third failure (count 3) retries, a fourth (count 4)
        // gives up.
        boolean isRetry = executionCount <= MAX_RETRY_COUNT;
        if((exception instanceof NoHttpResponseException)) {// HttpServer的问题，重试
            KKDebug.updateDebugView("retryRequest: NoHttpResponseException, executionCount="+executionCount);
            KKDebug.e("retryRequest: NoHttpResponseException, executionCount="+executionCount);
        }
        else if(exception instanceof SocketTimeoutException) {// 超时，重试
            KKDebug.updateDebugView("retryRequest: SocketTimeoutException, executionCount="+executionCount);
            KKDebug.e("retryRequest: SocketTimeoutException, executionCount="+executionCount);
        }
        else if(exception instanceof UnknownHostException) {// 未知主机，重试
            KKDebug.updateDebugView("retryRequest: UnknownHostException, executionCount="+executionCount);
            KKDebug.e("retryRequest: UnknownHostException, executionCount="+executionCount);
        }
        else {
            // For any other IOException, requests carrying a body, such as POST or PUT, are never
            // resent, since a second send could repeat a side effect; other requests still follow
            // the count limit.
            HttpRequest request = (HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);      
            boolean idempotent = !(request instanceof HttpEntityEnclosingRequest);  
            
            if (!idempotent){ 
                isRetry = false;
            }
            else {
                KKDebug.updateDebugView("retryRequest: !NoHttpResponseExceptio, executionCountn="+executionCount);
                KKDebug.e("retryRequest: !NoHttpResponseException, executionCount="+executionCount);
            }
        }
        
        return isRetry;
    }
    
    /**
     * Returns this so getFreeClient can flag and hand out the instance in one step.
     */
    public KKHttpClient use() {
        _inUse = true;
        return this;
    }
    
    public boolean inUse() {
        return _inUse;
    }
    
    /**
     * Aborting makes a blocked execute fail. Clearing the reference then makes a second abort skip
     * the request.
     */
    private void abort() {
        
        if(_request != null) {
            _request.abort();
            _request = null;
        }
        
        if(monitorTask != null) monitorTask.cancel(true);
    }
    
    /**
     * Unlike finish, leaves _isCancelled true so isCancelled reports it afterwards. The connection
     * manager is shut down, so this instance is not meant to send again.
     */
    public void cancel() {
        _inUse = false;
        _isCancelled = true;
        _inExcute = false;
        
        abort();
        shutdown();
        
        if(monitorTask != null) monitorTask.cancel(true);
    }
    
    /**
     * Ends normal use: stops any request and closes connections, then resets all three flags.
     */
    public void finish() {
        KKDebug.i("KKHttpClient.finish");
        
        abort();
        shutdown();
        
        _inUse = false;
        _inExcute = false;
        _isCancelled = false;
    }
    
    public boolean isCancelled() {
        return _isCancelled;
    }
    
    public void shutdown() {
        // Closes the pooled connections of this instance's own manager.
        getConnectionManager().shutdown();
    }
}
