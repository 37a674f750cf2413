/*
 * Sends a request on the calling thread and returns its body, which is null unless the status was
 * 200. The request uses a 15-second timeout, two attempts and the shared ApiConfig listener.
 */
package com.pririria.adlocus.http;

import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;

public final class HttpUtil {
    public static String post(String url, List params) {
        HttpRequest2 request = new HttpRequest2(url);
        request.setListener(com.pririria.adlocus.util.ApiConfig.listener);
        request.clearCredentials();
        request.setTimeout(15000);
        request.setRetries(2);
        // Null params sends the request with no body.
        if (params!=null){
            Iterator param = params.iterator();
            while(param.hasNext()) {
                NameValuePair pair = (NameValuePair)param.next();
                request.addParam(pair.getName(), pair.getValue());
            }
        }
        request.run();
        return request.getResponse();
    }
}
